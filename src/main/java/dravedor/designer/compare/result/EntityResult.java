/*
 * Collects the differences of one entity. Its id, name and type are fixed, while the result code
 * and the node differences are set or filled after construction.
 */
package dravedor.designer.compare.result;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体差异（resultType：0 两边都存在，1 新增，2 删除）
 */
public class EntityResult {

	private final String entityId;
	private final String entityName;
	private final EntityType entityType;
	/**
	 * Stays 0 until setResultType is called, and 0 is the code for an entity present on both
	 * sides.
	 */
	private int resultType;
	/**
	 * Starts as an empty mutable list, and setNodeResult replaces it rather than appending to it.
	 */
	private List<NodeResult> nodeResult = new ArrayList<>();

	public EntityResult(String entityId, String entityName, EntityType entityType) {
		this.entityId = entityId;
		this.entityName = entityName;
		this.entityType = entityType;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public List<NodeResult> getNodeResult() {
		return nodeResult;
	}

	public void setNodeResult(List<NodeResult> nodeResult) {
		this.nodeResult = nodeResult;
	}
}
