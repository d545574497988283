// Stand-in for the maker's dravedor.erp.framework.core.dependencies.FrameworkDependency.
package dravedor.erp.framework.core.dependencies;

public class FrameworkDependency extends Dependency {
	public FrameworkDependency(String majorVersion, String minorVersion, String patchVersion) {
		super(majorVersion, minorVersion, patchVersion);
	}
}
