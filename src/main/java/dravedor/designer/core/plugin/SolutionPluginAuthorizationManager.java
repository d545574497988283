/*
 * Permission checks keyed by plugin name for creating, editing or recycling a solution plugin,
 * each answering true or false.
 */
package dravedor.designer.core.plugin;

/**
 * 方案插件授权管理器
 */
public interface SolutionPluginAuthorizationManager {
	boolean canCreate(String solutionPluginName);

	boolean canEdit(String solutionPluginName);

	boolean canRecycle(String solutionPluginName);
}
