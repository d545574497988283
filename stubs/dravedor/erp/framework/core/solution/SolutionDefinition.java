// Stand-in for the maker's dravedor.erp.framework.core.solution.SolutionDefinition: a solution as read from
// its Application.xml.
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.GOTModel;

import java.io.File;

public class SolutionDefinition extends GOTModel {
	private final String name;

	private final String version;

	private final SolutionDeploymentMode deploymentMode;

	SolutionDefinition(String name, String version, SolutionDeploymentMode deploymentMode, File modelDir, File pack) {
		super(modelDir, pack);
		this.name = name;
		this.version = version;
		this.deploymentMode = deploymentMode;
	}

	public String getSolutionName() {
		return name;
	}

	public String getSolutionVersion() {
		return version;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/** holds got/ */
	public String getSolutionModelDir() {
		return modelDir.getAbsolutePath();
	}
}
