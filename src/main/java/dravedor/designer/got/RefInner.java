/*
 * Tracks the properties that point at one inner node of a referenced entity, using the same
 * owner-id-plus-path keys as RefEntity. It resolves the node through its parent RefEntity on every
 * call, either as an EntityNode child or as a fresh dom4j element.
 */
package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 实体内部节点（refinnerid）被引用信息
 */
public class RefInner {

	private final RefEntity refEntity;
	private String refInnerId;
	private final Map<String, NodeProperty> refElements = new ConcurrentHashMap<>();

	public RefInner(RefEntity refEntity, String refInnerId) {
		this.refEntity = refEntity;
		this.refInnerId = refInnerId;
	}

	public void setRefInnerId(String refInnerId) {
		this.refInnerId = refInnerId;
	}

	/**
	 * 被引用内部节点，不存在时为null
	 */
	public GOTNode getRefInnerNode() {
		EntityNode entityNode = refEntity.getEntityNode();
		// The node is looked up by the stored id among the entity node's children via
		// getChildNode.
		return entityNode == null ? null : entityNode.getChildNode(refInnerId);
	}

	/**
	 * 被引用内部节点的dom4j副本，不存在时为null
	 */
	public Element getElement() {
		EntityNode entityNode = refEntity.getEntityNode();
		return entityNode == null ? null
				: (Element) entityNode.toElement().selectSingleNode(String.format(".//*[@id='%s']", refInnerId));
	}

	public List<NodeProperty> getRefInnerPropertyList() {
		// Returns a copy, so later additions or removals do not change the list already handed
		// out.
		return new ArrayList<>(refElements.values());
	}

	public List<Element> getRefInnerPropertys() {
		// Shares RefEntity.toElements, so each owning entity is parsed once and unmatched paths
		// are dropped.
		return RefEntity.toElements(refElements.values());
	}

	public void addRefElement(NodeProperty property) {
		refElements.put(RefEntity.key(property), property);
	}

	public void removeRefElement(NodeProperty property) {
		refElements.remove(RefEntity.key(property));
	}

	public boolean containsRefElement(NodeProperty property) {
		return refElements.containsKey(RefEntity.key(property));
	}
}
