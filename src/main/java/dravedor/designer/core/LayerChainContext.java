package dravedor.designer.core;

/**
 * 设计器当前的编辑范围：当前层、方案、方案插件及用户。
 * 
 * Plain static state, not ThreadLocal: the database reader callbacks and the parallel GOT loading
 * read it from other threads. Resolver.load sets the first scope from conf/environment.cfg,
 * LayerService.switchEditScope changes it.
 */
public final class LayerChainContext {
	/**
	 * volatile, so a value written on one thread is seen by readers on others; the fields change
	 * one at a time, not together.
	 */
	private static volatile String currentLayer;

	private static volatile String currentSolutionName;

	private static volatile String currentSolutionPluginName;

	/**
	 * Defaults to admin; Resolver.load overrides it only when conf/environment.cfg sets
	 * CurrentUser.
	 */
	private static volatile String currentUserId = "admin";

	private LayerChainContext() {
	}

	public static String getCurrentLayer() {
		return currentLayer;
	}

	public static void setCurrentLayer(String layer) {
		currentLayer = layer;
	}

	public static String getCurrentSolutionName() {
		return currentSolutionName;
	}

	public static void setCurrentSolutionName(String solutionName) {
		currentSolutionName = solutionName;
	}

	public static String getCurrentSolutionPluginName() {
		return currentSolutionPluginName;
	}

	public static void setCurrentSolutionPluginName(String solutionPluginName) {
		currentSolutionPluginName = solutionPluginName;
	}

	public static String getCurrentUserId() {
		return currentUserId;
	}

	public static void setCurrentUserId(String userId) {
		currentUserId = userId;
	}
}
