// Stand-in for the maker's dravedor.erp.framework.license.DravedorLicense (a granted licence).
package dravedor.erp.framework.license;

public class DravedorLicense {
	private final LicenseType licenseType;

	public DravedorLicense(LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}
}
