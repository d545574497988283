// Stand-in for the maker's dravedor.erp.framework.core.dependencies.SolutionDependency.
package dravedor.erp.framework.core.dependencies;

public class SolutionDependency extends Dependency {
	private final String solutionName;

	public SolutionDependency(String solutionName, String majorVersion, String minorVersion, String patchVersion) {
		super(majorVersion, minorVersion, patchVersion);
		this.solutionName = solutionName;
	}

	public String getSolutionName() {
		return solutionName;
	}
}
