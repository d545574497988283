/*
 * Read-only record of one bad reference. At construction it copies the entity, node and property
 * details out of a NodeProperty along with the error text, and it exposes them through getters.
 */
package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;

/**
 * 引用异常项（构造时记录快照）
 */
public class RefErrorItemVO {

	private final String entityId, entityName, entityType, nodeType, nodeId, nodeName;
	private final String propertyName, propertyValue, refEntityId, refInnerId, message;

	/**
	 * The property's node and that node's entity are dereferenced directly, so both must be
	 * non-null when the item is built.
	 */
	public RefErrorItemVO(NodeProperty property, String errorMsg) {
		GOTNode node = property.getGOTNode();
		EntityNode entity = node.getEntity();
		entityId = entity.getId();
		entityName = entity.getName();
		entityType = entity.getNodeType();
		nodeType = node.getNodeType();
		nodeId = node.getId();
		nodeName = node.getName();
		propertyName = property.getName();
		propertyValue = property.getValue();
		refEntityId = property.getRefEntityId();
		refInnerId = property.getRefInnerId();
		message = errorMsg;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getNodeType() {
		return nodeType;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public String getRefEntityId() {
		return refEntityId;
	}

	public String getRefInnerId() {
		return refInnerId;
	}

	public String getMessage() {
		return message;
	}
}
