// Stand-in for the maker's dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager. A solution
// has at most one extension, found on every call by its Extension.xml: C/extensions/<solution>/Extension.xml
// (Source, model in <dir>/model) or C/WEB-INF/extensions/<solution>.app.ext, the zip the designer packs
// (Extension.xml and model/<solution>.got), or an unpacked C/WEB-INF/extensions/<solution>/ (Package).
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.GOTModel;

import java.io.File;

public class SolutionExtensionDefinitionManager {
	/** null when the solution has no extension. */
	public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		if (solutionName == null) {
			return null;
		}
		File source = SolutionExtensionLocator.getSolutionExtensionDir(solutionName);
		if (GOTModel.readDefinition(source, "Extension.xml") != null) {
			return new SolutionExtensionDefinition(solutionName, SolutionExtensionDeploymentMode.Source, source, null);
		}
		File packages = new File(FrameworkEnvironment.getContainerDir(), "WEB-INF/extensions");
		File dir = new File(packages, solutionName);
		if (GOTModel.readDefinition(dir, "Extension.xml") != null) {
			return new SolutionExtensionDefinition(solutionName, SolutionExtensionDeploymentMode.Package, dir, null);
		}
		File pack = new File(packages, solutionName + ".app.ext");
		if (GOTModel.readDefinition(pack, "Extension.xml") != null) {
			return new SolutionExtensionDefinition(solutionName, SolutionExtensionDeploymentMode.Package, source, pack);
		}
		return null;
	}

	public boolean solutionExtensionExists(String solutionName) {
		return getSolutionExtension(solutionName) != null;
	}
}
