/*
 * Holds the loaded GOT model: entities by id, name or type as dom4j Elements or as EntityNode
 * objects, plus a RefEntity index of which properties point at which entity. initialize and
 * destroy bracket its life, and load problems show through getErrors and hasSafeMode. Additions
 * take entity XML, updates take both the current and the original XML, and removals take an id.
 */
package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * GOT模型数据管理器
 */
public interface GOTManager {

	void initialize();

	void destroy();

	boolean hasSafeMode();

	Map<String, Object> getErrors();

	EntityNode getEntityNode(String entityId);

	Element getEntity(String entityId);

	EntityNode getEntityNodeByName(EntityType entityType, String entityName);

	List<EntityNode> getEntityNodes(EntityType entityType);

	Element getEntityByName(EntityType entityType, String entityName);

	Map<String, Element> getEntitys(EntityType entityType);

	Map<String, Element> getEntitys();

	EntityNode addEntity(String xml);

	EntityNode updateEntity(String currentEntityXml, String originalEntityXml);

	void removeEntity(String entityId);

	RefEntity getRefEntity(String entityId);

	Collection<RefEntity> getRefEntities();

	boolean ifRefExists(String entityId);

	void removeNotExistInner(Element entity);

	Document printRefEntitys();
}
