/*
 * Hands out a new entity id for a type within a layer, solution and plugin.
 */
package dravedor.designer.core;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 按层（方案、方案插件、方案扩展）分配GOT实体标识
 */
public interface GOTIdGenerator {
	String getId(String layerName, String solutionName, String solutionPluginName, EntityType entityType);
}
