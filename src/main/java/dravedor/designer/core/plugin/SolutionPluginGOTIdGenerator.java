/*
 * Returns a new GOT identifier for an entity of the given type within the named solution plugin.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案插件GOT分配标识器
 */
public interface SolutionPluginGOTIdGenerator {
	String getId(String solutionPluginName, EntityType type);
}
