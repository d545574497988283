// Stand-in for the maker's dravedor.erp.framework.core.solution.SolutionLocator (where a solution's files are;
// paths only, also for solutions not created yet). C = dravedor dir/Project/Server/DravedorERP.
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;

public class SolutionLocator {
	/** C/solutions/<solution>, holds Application.xml */
	public File getSolutionRootDir(String solution) {
		return new File(FrameworkEnvironment.getContainerDir(), "solutions/" + solution);
	}

	/** <root>/model, holds Application.xml and got/ */
	public File getSolutionModelDir(String solution) {
		return new File(getSolutionRootDir(solution), "model");
	}

	/** <root>/model/got */
	public File getSolutionGOTDir(String solution) {
		return new File(getSolutionModelDir(solution), "got");
	}

	/** <root>/model/resources */
	public File getSolutionResourceDir(String solution) {
		return new File(getSolutionModelDir(solution), "resources");
	}

	/** C/lib/<solution> */
	public File getSolutionBinaryDir(String solution) {
		return new File(FrameworkEnvironment.getContainerDir(), "lib/" + solution);
	}

	/** C/lib/<solution>/classes */
	public File getSolutionClassesDir(String solution) {
		return new File(getSolutionBinaryDir(solution), "classes");
	}

	/** C/lib/<solution>/lib */
	public File getSolutionLibDir(String solution) {
		return new File(getSolutionBinaryDir(solution), "lib");
	}

	/** C/src/<solution as path>/layers/app, package <solution>.layers.app */
	public File getSolutionSourceDir(String solution) {
		return new File(FrameworkEnvironment.getContainerDir(), "src/" + solution.replace('.', '/') + "/layers/app");
	}

	/** dravedor dir/Project/Client/DravedorERP/layers/app/<solution> */
	public File getSolutionClientSourceRootDir(String solution) {
		return new File(FrameworkEnvironment.getClientLayersDir(), "app/" + solution);
	}

	/** <client root>/<solution as path>/layers/app */
	public File getSolutionClientSourceDir(String solution) {
		return new File(getSolutionClientSourceRootDir(solution), solution.replace('.', '/') + "/layers/app");
	}
}
