// Stand-in for the maker's dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency.
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.solution.SolutionLayerDependency;

public class SolutionPluginLayerDependency extends SolutionLayerDependency {
}
