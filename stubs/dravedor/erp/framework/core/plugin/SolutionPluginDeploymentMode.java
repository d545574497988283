// Stand-in for the maker's dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode.
package dravedor.erp.framework.core.plugin;

public enum SolutionPluginDeploymentMode {
	/** a source tree: C/plugins/<plugin> */
	Source,
	/** deployed in binary form: C/WEB-INF/plugins/<plugin>.plg (zip) or C/WEB-INF/plugins/<plugin>/ */
	Package
}
