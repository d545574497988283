// Stand-in for the maker's dravedor.erp.framework.core.solution.SolutionDefinitionManager. Reads the
// solutions on every call: C/solutions/<solution>/Application.xml (Source, model in <root>/model) and
// C/WEB-INF/solutions/<solution>.app, a zip of Application.xml and model/<solution>.got, or an unpacked
// C/WEB-INF/solutions/<solution>/ (Package). A Source tree wins over a package of the same name; once its
// model dir is recycled it is gone.
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.GOTModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;

public class SolutionDefinitionManager {
	/** null when there is no such solution. */
	public SolutionDefinition getSolution(String name) {
		return name == null ? null : solutions().get(name);
	}

	public List<SolutionDefinition> getSolutions() {
		return new ArrayList<>(solutions().values());
	}

	public boolean haveSolutions() {
		return !solutions().isEmpty();
	}

	public boolean solutionExists(String name) {
		return getSolution(name) != null;
	}

	private Map<String, SolutionDefinition> solutions() {
		Map<String, SolutionDefinition> solutions = new TreeMap<>();
		File container = FrameworkEnvironment.getContainerDir();
		for (File root : GOTModel.roots(new File(container, "WEB-INF/solutions"), ".app")) {
			add(solutions, root, SolutionDeploymentMode.Package);
		}
		for (File root : GOTModel.roots(new File(container, "solutions"), null)) {
			if (new File(root, "model").isDirectory())
				add(solutions, root, SolutionDeploymentMode.Source);
		}
		return solutions;
	}

	private static void add(Map<String, SolutionDefinition> solutions, File root, SolutionDeploymentMode mode) {
		Element def = GOTModel.readDefinition(root, "Application.xml");
		if (def != null) {
			String name = GOTModel.nameOf(root, ".app");
			File pack = root.isFile() ? root : null;
			File modelDir = pack != null ? new SolutionLocator().getSolutionModelDir(name) : new File(root, "model");
			solutions.put(name, new SolutionDefinition(name, def.elementTextTrim("version"), mode, modelDir, pack));
		}
	}
}
