// Stand-in for the maker's dravedor.erp.framework.license.LicenseType.
package dravedor.erp.framework.license;

public enum LicenseType {
	Dev, Production
}
