/*
 * Index entry for one referenced entity: the properties in other entities that point at it, plus
 * one RefInner per inner node id for properties pointing at that node. Properties are keyed by
 * owner entity id plus property path. Adding the same property twice therefore keeps one entry,
 * and removal works with any NodeProperty for the same spot. The entity itself is fetched from
 * GOTManager on each call rather than held.
 */
package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.NodeProperty;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 实体被引用信息：引用该实体的属性及其内部节点（RefInner）的引用
 */
public class RefEntity {

	private String entityId;
	// 引用属性（键：引用实体id|属性路径）
	private final Map<String, NodeProperty> refElements = new ConcurrentHashMap<>();
	// 内部节点引用
	private final Map<String, RefInner> refInners = new ConcurrentHashMap<>();

	public RefEntity(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	/**
	 * 被引用实体节点，未加载时为null
	 */
	public EntityNode getEntityNode() {
		// The lookup happens on every call, so the result follows the current model.
		return ObjectContainer.getInstance(GOTManager.class).getEntityNode(entityId);
	}

	public List<NodeProperty> getRefEntityPropertyList() {
		// Returns a copy; later changes to the index do not show in it.
		return new ArrayList<>(refElements.values());
	}

	/**
	 * 引用属性的dom4j副本（属于引用实体文档的副本）
	 */
	public List<Element> getRefEntityPropertys() {
		return toElements(refElements.values());
	}

	public Map<String, RefInner> getRefInners() {
		// Returns the live map, so a caller's changes alter this index directly.
		return refInners;
	}

	public RefInner getRefInner(String innerId) {
		return refInners.get(innerId);
	}

	public void putRefInner(String innerId, RefInner refInner) {
		refInners.put(innerId, refInner);
	}

	public void removeRefInner(String innerId) {
		refInners.remove(innerId);
	}

	public void addRefElement(NodeProperty property) {
		refElements.put(key(property), property);
	}

	public void removeRefElement(NodeProperty property) {
		refElements.remove(key(property));
	}

	public boolean containsRefElement(NodeProperty property) {
		return refElements.containsKey(key(property));
	}

	static String key(NodeProperty property) {
		// Owner entity id E1 and property path p give the key E1|p.
		return property.getGOTNode().getEntity().getId() + "|" + GOTHelper.getPropertyPath(property);
	}

	/**
	 * 每个引用实体解析一次，返回其中对应的Property元素
	 */
	static List<Element> toElements(Collection<NodeProperty> properties) {
		Map<EntityNode, Element> roots = new HashMap<>();
		List<Element> list = new ArrayList<>();
		for (NodeProperty property : properties) {
			// Each owning entity is converted to a dom4j tree once and reused for its other
			// properties; EntityNode's equals and hashCode decide that reuse.
			Element root = roots.computeIfAbsent(property.getGOTNode().getEntity(), EntityNode::toElement);
			// The property path is evaluated as XPath against that tree; a path that no longer
			// matches is left out, so the list can be shorter than the input.
			Element element = (Element) root.selectSingleNode(GOTHelper.getPropertyPath(property));
			if (element != null) {
				list.add(element);
			}
		}
		return list;
	}
}
