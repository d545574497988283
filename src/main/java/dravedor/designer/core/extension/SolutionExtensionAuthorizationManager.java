/*
 * Yes or no checks, keyed by solution name, for creating, editing or recycling that solution's
 * extension package.
 */
package dravedor.designer.core.extension;

/**
 * 方案扩展包授权管理器
 */
public interface SolutionExtensionAuthorizationManager {
	boolean canCreate(String solution);

	boolean canEdit(String solution);

	boolean canRecycle(String solution);
}
