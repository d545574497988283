// Stand-in for the maker's dravedor.erp.framework.core.plugin.SolutionPluginLocator (where a plug-in's files
// are; paths only, also for plug-ins not created yet). Plug-in names are unique, so the paths depend on the
// plug-in name alone. C = dravedor dir/Project/Server/DravedorERP.
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;

public class SolutionPluginLocator {
	/** C/plugins/<plugin>, holds ApplicationPlugin.xml */
	static File getSolutionPluginDir(String plugin) {
		return new File(FrameworkEnvironment.getContainerDir(), "plugins/" + plugin);
	}

	/** C/plugins/<plugin>/model, holds ApplicationPlugin.xml and got/ */
	public File getSolutionPluginModelDir(String solution, String plugin) {
		return new File(getSolutionPluginDir(plugin), "model");
	}

	/** <model>/got */
	public File getSolutionPluginGOTDir(String solution, String plugin) {
		return new File(getSolutionPluginModelDir(solution, plugin), "got");
	}

	/** <model>/resources */
	public File getSolutionPluginResourceDir(String solution, String plugin) {
		return new File(getSolutionPluginModelDir(solution, plugin), "resources");
	}

	/** C/lib/<plugin> */
	public File getSolutionPluginBinaryDir(String solution, String plugin) {
		return new File(FrameworkEnvironment.getContainerDir(), "lib/" + plugin);
	}

	/** C/lib/<plugin>/classes */
	public File getSolutionPluginClassesDir(String solution, String plugin) {
		return new File(getSolutionPluginBinaryDir(solution, plugin), "classes");
	}

	/** C/lib/<plugin>/lib */
	public File getSolutionPluginLibDir(String solution, String plugin) {
		return new File(getSolutionPluginBinaryDir(solution, plugin), "lib");
	}

	/** C/src/<plugin as path>: the plug-in's own part of the source tree */
	public File getSolutionPluginSourceRootDir(String solution, String plugin) {
		return new File(FrameworkEnvironment.getContainerDir(), "src/" + plugin.replace('.', '/'));
	}

	/** C/src/<plugin as path>/layers/plg, package <plugin>.layers.plg */
	public File getSolutionPluginSourceDir(String solution, String plugin) {
		return new File(getSolutionPluginSourceRootDir(solution, plugin), "layers/plg");
	}

	/** dravedor dir/Project/Client/DravedorERP/layers/plg/<plugin> */
	public File getSolutionPluginClientSourceRootDir(String solution, String plugin) {
		return new File(FrameworkEnvironment.getClientLayersDir(), "plg/" + plugin);
	}

	/** <client root>/<plugin as path>/layers/plg */
	public File getSolutionPluginClientSourceDir(String solution, String plugin) {
		return new File(getSolutionPluginClientSourceRootDir(solution, plugin), plugin.replace('.', '/') + "/layers/plg");
	}
}
