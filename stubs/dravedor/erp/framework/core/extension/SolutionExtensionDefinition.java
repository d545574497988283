// Stand-in for the maker's dravedor.erp.framework.core.extension.SolutionExtensionDefinition: the extension
// of one solution, as found by its Extension.xml.
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.GOTModel;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;

import java.io.File;

public class SolutionExtensionDefinition extends GOTModel {
	private final String solutionName;

	private final File dir;

	private final SolutionExtensionDeploymentMode deploymentMode;

	SolutionExtensionDefinition(String solutionName, SolutionExtensionDeploymentMode deploymentMode, File dir, File pack) {
		super(new File(dir, "model"), pack);
		this.solutionName = solutionName;
		this.dir = dir;
		this.deploymentMode = deploymentMode;
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/** holds Extension.xml and model/ */
	public String getSolutionExtensionDir() {
		return dir.getAbsolutePath();
	}

	/** holds Extension.xml and got/ */
	public String getExtensionModelDir() {
		return modelDir.getAbsolutePath();
	}

	public SolutionDefinition getSolutionDefinition() {
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
	}
}
