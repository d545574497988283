/*
 * Defines an entity as an id, name, type and a node list that can be searched by identifier or for
 * the root.
 */
package dravedor.designer.compare.entity;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * 用于比较与引用检查的实体：按唯一标识展开的节点集合
 */
public interface IEntity {

	String getId();

	String getEntityName();

	EntityType getEntityType();

	List<Node> getNodes();

	Node findNode(String identifier);

	Node findRootNode();

	void addNode(Node node);
}
