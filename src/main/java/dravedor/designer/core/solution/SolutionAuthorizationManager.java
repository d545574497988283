/*
 * Yes or no permission checks, keyed by solution name, for creating, editing or recycling a
 * solution.
 */
package dravedor.designer.core.solution;

/**
 * 方案授权管理器
 */
public interface SolutionAuthorizationManager {
	boolean canCreate(String solution);

	boolean canEdit(String solution);

	boolean canRecycle(String solution);
}
