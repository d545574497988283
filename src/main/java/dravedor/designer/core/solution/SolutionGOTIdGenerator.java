/*
 * Returns a new GOT identifier for an entity of the given type within the named solution.
 */
package dravedor.designer.core.solution;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案GOT分配标识器
 */
public interface SolutionGOTIdGenerator {
	String getId(String solutionName, EntityType type);
}
