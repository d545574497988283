// Stand-in for the maker's dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager. Reads the
// plug-ins on every call: C/plugins/<plugin>/ApplicationPlugin.xml (Source, model in <dir>/model) and
// C/WEB-INF/plugins/<plugin>.plg, a zip of ApplicationPlugin.xml and model/<plugin>.got, or an unpacked
// C/WEB-INF/plugins/<plugin>/ (Package). The owning solution is the element solutionName. A Source plug-in
// whose model dir is recycled is neither listed nor existing; getSolutionPlugin still gives it to the
// recycle's later steps.
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.GOTModel;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class SolutionPluginDefinitionManager {
	/** null when there is no such plug-in. */
	public SolutionPluginDefinition getSolutionPlugin(String name) {
		return name == null ? null : plugins().get(name);
	}

	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		return plugins().values().stream().filter(p -> p.getSolutionName() != null && p.getSolutionName().equals(solutionName) && !recycled(p)).collect(Collectors.toList());
	}

	public boolean solutionPluginExists(String name) {
		SolutionPluginDefinition plugin = getSolutionPlugin(name);
		return plugin != null && !recycled(plugin);
	}

	private static boolean recycled(SolutionPluginDefinition plugin) {
		return plugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source && !new File(plugin.getPluginModelDir()).isDirectory();
	}

	private Map<String, SolutionPluginDefinition> plugins() {
		Map<String, SolutionPluginDefinition> plugins = new TreeMap<>();
		File container = FrameworkEnvironment.getContainerDir();
		for (File root : GOTModel.roots(new File(container, "WEB-INF/plugins"), ".plg")) {
			add(plugins, root, SolutionPluginDeploymentMode.Package);
		}
		for (File root : GOTModel.roots(new File(container, "plugins"), null)) {
			add(plugins, root, SolutionPluginDeploymentMode.Source);
		}
		return plugins;
	}

	private static void add(Map<String, SolutionPluginDefinition> plugins, File root, SolutionPluginDeploymentMode mode) {
		Element def = GOTModel.readDefinition(root, "ApplicationPlugin.xml");
		if (def != null) {
			String name = GOTModel.nameOf(root, ".plg");
			File pack = root.isFile() ? root : null;
			plugins.put(name, new SolutionPluginDefinition(name, def.elementTextTrim("solutionName"), mode,
					pack != null ? SolutionPluginLocator.getSolutionPluginDir(name) : root, pack));
		}
	}
}
