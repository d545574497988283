/*
 * In-memory entity model holding the entity's id, name and type, plus its nodes keyed by
 * identifier.
 */
package dravedor.designer.compare.entity;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Entity implements IEntity {

	private String id;

	private String name;

	private EntityType entityType;

	private Map<String, Node> nodes = new HashMap<String, Node>();

	public void addNode(Node node) {
		// A node whose identifier is already present replaces the earlier node.
		nodes.put(node.getIdentifier(), node);
	}

	public void addNodes(List<Node> nodes) {
		for (Node node : nodes) {
			addNode(node);
		}
	}

	public Node findNode(String identifier) {
		return nodes.get(identifier);
	}

	/**
	 * Returns a new list on each call, in HashMap order, so callers may modify it but must not
	 * rely on node order.
	 */
	public List<Node> getNodes() {
		return new ArrayList<Node>(nodes.values());
	}

	public String getId() {
		return id;
	}

	public void setEntityId(String id) {
		this.id = id;
	}

	public String getEntityName() {
		return name;
	}

	public void setEntityName(String name) {
		this.name = name;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	/**
	 * Returns the first node flagged as root in that order, or null if there is none.
	 */
	public Node findRootNode() {
		for (Node node : getNodes()) {
			if (node.isRoot())
				return node;
		}
		return null;
	}

}
