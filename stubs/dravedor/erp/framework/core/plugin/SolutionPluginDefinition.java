// Stand-in for the maker's dravedor.erp.framework.core.plugin.SolutionPluginDefinition: a plug-in as read from
// its ApplicationPlugin.xml. Its got/ holds its own entities and the solution entities it changed (root
// attribute createdLayer="app").
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.GOTModel;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SolutionPluginDefinition extends GOTModel {
	private static final Pattern ROOT_TAG = Pattern.compile("<[A-Za-z][^>]*>");

	private static final Pattern CREATED_LAYER = Pattern.compile("\\screatedLayer\\s*=\\s*[\"']app[\"']");

	private final String name;

	private final String solutionName;

	private final File dir;

	private final SolutionPluginDeploymentMode deploymentMode;

	SolutionPluginDefinition(String name, String solutionName, SolutionPluginDeploymentMode deploymentMode, File dir, File pack) {
		super(new File(dir, "model"), pack);
		this.name = name;
		this.solutionName = solutionName;
		this.dir = dir;
		this.deploymentMode = deploymentMode;
	}

	public String getName() {
		return name;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public SolutionDefinition getSolutionDefinition() {
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/** holds ApplicationPlugin.xml and model/ */
	public String getSolutionPluginDir() {
		return dir.getAbsolutePath();
	}

	/** holds got/ */
	public String getPluginModelDir() {
		return modelDir.getAbsolutePath();
	}

	public String getPluginBinaryDir() {
		return new SolutionPluginLocator().getSolutionPluginBinaryDir(solutionName, name).getAbsolutePath();
	}

	/** The plug-in's own entities. */
	@Override
	public List<byte[]> getEntityBytes(EntityType type) {
		return super.getEntityBytes(type).stream().filter(bytes -> !ofSolution(bytes)).collect(Collectors.toList());
	}

	/** The solution entities the plug-in changed. */
	public List<byte[]> getSolutionEntityBytes(EntityType type) {
		return super.getEntityBytes(type).stream().filter(SolutionPluginDefinition::ofSolution).collect(Collectors.toList());
	}

	/** All entity files of the type in the plug-in, by entity name. */
	public Map<String, File> getEntityFiles(EntityType type) {
		Map<String, File> files = new LinkedHashMap<>();
		for (File file : entityFiles(type)) {
			files.put(file.getName().substring(0, file.getName().length() - ".xml".length()), file);
		}
		return files;
	}

	private static boolean ofSolution(byte[] bytes) {
		Matcher root = ROOT_TAG.matcher(new String(bytes, StandardCharsets.UTF_8));
		return root.find() && CREATED_LAYER.matcher(root.group()).find();
	}
}
