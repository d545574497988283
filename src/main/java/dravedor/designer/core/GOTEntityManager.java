/*
 * Resolves GOT entity ids from a type and a name, and builds Entity objects for an operation from
 * an id or an XML document. It also reports which solution or solution plugin hosts an entity and
 * gives short forms of ids and names.
 */
package dravedor.designer.core;

import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

/**
 * GOT实体的标识、名称及实体对象的管理
 */
public interface GOTEntityManager {
	String getEntityId(EntityType entityType, String entityName);

	Entity getEntity(EntityOperation operation, EntityType entityType, String entityId);

	Entity getEntity(EntityOperation operation, EntityType entityType, Document entityDoc);

	boolean isSolutionEntityId(String entityId);

	boolean isSolutionEntityName(String entityName);

	String getEntityHostingSolution(String entityId);

	String getEntityHostingSolutionPlugin(String entityId);

	String getEntitySimpleName(String entityName);

	String getEntitySimpleId(String entityId);
}
