/*
 * Hands out a GOT identifier for a new entity of the given type within a solution's extension
 * package.
 */
package dravedor.designer.core.extension;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案扩展包GOT分配标识器
 */
public interface SolutionExtensionGOTIdGenerator {
	String getId(String solutionName, EntityType type);
}
