// Stand-in for the maker's dravedor.erp.framework.license.LicenseManager. It stands in for the licence
// server and always refuses a development licence: no key, setting or date changes the answer.
package dravedor.erp.framework.license;

public class LicenseManager {
	public static DravedorLicense getFrameworkLicense() {
		return new DravedorLicense(LicenseType.Production);
	}
}
