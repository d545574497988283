// Stand-in for the maker's dravedor.erp.framework.core.solution.SolutionDeploymentMode.
package dravedor.erp.framework.core.solution;

public enum SolutionDeploymentMode {
	/** a source tree: C/solutions/<solution> */
	Source,
	/** deployed in binary form: C/WEB-INF/solutions/<solution>.app (zip) or C/WEB-INF/solutions/<solution>/ */
	Package
}
