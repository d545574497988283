// Stand-in for the maker's dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode.
package dravedor.erp.framework.core.extension;

public enum SolutionExtensionDeploymentMode {
	/** a source tree: C/extensions/<solution> */
	Source,
	/** deployed in binary form: C/WEB-INF/extensions/<solution>.app.ext (zip) or C/WEB-INF/extensions/<solution>/ */
	Package
}
