// Stand-in for the maker's dravedor.erp.framework.core.dependencies.SolutionPluginDependency.
package dravedor.erp.framework.core.dependencies;

public class SolutionPluginDependency extends Dependency {
	private final String solutionName;

	private final String solutionPluginName;

	public SolutionPluginDependency(String solutionName, String solutionPluginName, String majorVersion,
			String minorVersion, String patchVersion) {
		super(majorVersion, minorVersion, patchVersion);
		this.solutionName = solutionName;
		this.solutionPluginName = solutionPluginName;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionPluginName() {
		return solutionPluginName;
	}
}
