// Stand-in for the maker's dravedor.erp.framework.core.dependencies.Dependency (a versioned dependency of a solution or plug-in).
package dravedor.erp.framework.core.dependencies;

public abstract class Dependency {
	private final String majorVersion;

	private final String minorVersion;

	private final String patchVersion;

	protected Dependency(String majorVersion, String minorVersion, String patchVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.patchVersion = patchVersion;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	public String getPatchVersion() {
		return patchVersion;
	}
}
