/*
 * Declares lookups of a model entity by id: whether a layer has it, which lower layer holds it,
 * and its XML there.
 */
package dravedor.designer.core;

import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Element;

public interface LayeredEntityManager {
	public abstract boolean isEntityInLayer(String id, String layer);

	public abstract String getEntityUnderlyingLayer(EntityType entityType, String id);

	public abstract Element getEntity(String layer, EntityType entityType, String id);

	public abstract Element getRevertableEntity(String id);
}
