// Stand-in for the maker's dravedor.erp.framework.core.FrameworkVersion (version of the running framework: this
// stand-in's own, the one the sample's WEB-INF/lib/DravedorERPFramework.jar states in its dravedor/erp/version.txt).
package dravedor.erp.framework.core;

public class FrameworkVersion {
	private static final FrameworkVersion instance = new FrameworkVersion();

	public static FrameworkVersion getInstance() {
		return instance;
	}

	public String getVersion() {
		return "1.0.0";
	}
}
