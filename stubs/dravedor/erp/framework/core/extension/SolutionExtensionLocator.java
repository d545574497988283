// Stand-in for the maker's dravedor.erp.framework.core.extension.SolutionExtensionLocator (where the extension
// of a solution has its files; paths only). C = dravedor dir/Project/Server/DravedorERP.
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;

public class SolutionExtensionLocator {
	/** C/extensions/<solution>, holds Extension.xml */
	static File getSolutionExtensionDir(String solution) {
		return new File(FrameworkEnvironment.getContainerDir(), "extensions/" + solution);
	}

	/** C/extensions/<solution>/model, holds Extension.xml and got/ */
	public File getSolutionExtensionModelDir(String solution) {
		return new File(getSolutionExtensionDir(solution), "model");
	}

	/** <model>/got */
	public File getSolutionExtensionGOTDir(String solution) {
		return new File(getSolutionExtensionModelDir(solution), "got");
	}

	/** C/src, the Java source root */
	public File getSolutionExtensionSourceRootDir(String solution) {
		return new File(FrameworkEnvironment.getContainerDir(), "src");
	}

	/** C/src/<solution as path>/layers/ext, package <solution>.layers.ext */
	public File getSolutionExtensionSourceDir(String solution) {
		return new File(getSolutionExtensionSourceRootDir(solution), solution.replace('.', '/') + "/layers/ext");
	}

	/** C/lib/ext/<solution>/classes */
	public File getSolutionExtensionClassesDir(String solution) {
		return new File(FrameworkEnvironment.getContainerDir(), "lib/ext/" + solution + "/classes");
	}

	/** C/lib/ext/<solution>/lib */
	public File getSolutionExtensionLibDir(String solution) {
		return new File(FrameworkEnvironment.getContainerDir(), "lib/ext/" + solution + "/lib");
	}

	/** dravedor dir/Project/Client/DravedorERP/layers/ext/<solution> */
	public File getSolutionExtensionClientSourceRootDir(String solution) {
		return new File(FrameworkEnvironment.getClientLayersDir(), "ext/" + solution);
	}

	/** <client root>/<solution as path>/layers/ext */
	public File getSolutionExtensionClientSourceDir(String solution) {
		return new File(getSolutionExtensionClientSourceRootDir(solution), solution.replace('.', '/') + "/layers/ext");
	}
}
