// Stand-in for the maker's dravedor.erp.framework.core.FrameworkManager (registers the framework's services).
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionLocator;

public class FrameworkManager {
	public static void registerObjects() {
		ObjectContainer.registerInstance(DravedorEnvironment.class, new DravedorEnvironment());
		ObjectContainer.registerInstance(LayerDefinationManager.class, new LayerDefinationManager());
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocator());
		ObjectContainer.registerInstance(LayerDefiner.class, new LayerDefiner());
		ObjectContainer.registerInstance(LayerValidator.class, new LayerValidator());
		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManager());
		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocator());
		ObjectContainer.registerInstance(SolutionEntityCombiner.class, new SolutionEntityCombiner());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManager());
		ObjectContainer.registerInstance(SolutionPluginLocator.class, new SolutionPluginLocator());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManager());
		ObjectContainer.registerInstance(SolutionExtensionLocator.class, new SolutionExtensionLocator());
	}
}
