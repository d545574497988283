// Stand-in for the maker's dravedor.erp.framework.core.LayerDefination: one layer as read from its Layer.xml,
// C/layers/<layer>/Layer.xml (Source) or Layer.xml in C/WEB-INF/layers/layer_<layer>.lyr (Package). The
// pseudo-layers app, plg and ext stand for the solutions, plug-ins and extensions.
package dravedor.erp.framework.core;

import dravedor.designer.core.LayerChainContext;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

public class LayerDefination extends GOTModel {
	private final String name;

	private final String namespace;

	private final String label;

	private final String version;

	private final String lowerLayer;

	private final String lowerLayerVersion;

	private final boolean enableSpec;

	String upperLayer = LayerDefinationManager.NO_MORE_LAYER;

	LayerDefination(String name, String namespace, String label, String version, String lowerLayer,
			String lowerLayerVersion, boolean enableSpec, File pack) {
		super(new File(FrameworkEnvironment.getContainerDir(), "layers/" + name), pack);
		this.name = name;
		this.namespace = namespace;
		this.label = label;
		this.version = version;
		this.lowerLayer = lowerLayer == null || lowerLayer.isEmpty() ? LayerDefinationManager.NO_MORE_LAYER : lowerLayer;
		this.lowerLayerVersion = lowerLayerVersion;
		this.enableSpec = enableSpec;
	}

	public String getLayerName() {
		return name;
	}

	public String getLayerNamespace() {
		return namespace;
	}

	public String getLayerLabel() {
		return label;
	}

	public String getLayerVersion() {
		return version;
	}

	/** Dravedor_ERP_No_More_Layer for the bottom layer. */
	public String getLowerLayer() {
		return lowerLayer;
	}

	public String getLowerLayerVersion() {
		return lowerLayerVersion;
	}

	/** The layer whose lower layer this is, else Dravedor_ERP_No_More_Layer. */
	public String getUpperLayer() {
		return upperLayer;
	}

	public boolean enableSpec() {
		return enableSpec;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return pack == null ? LayerDeploymentMode.Source : LayerDeploymentMode.Package;
	}

	/** C/layers/<layer>, holds Layer.xml */
	public String getLayerDir() {
		return modelDir.getAbsolutePath();
	}

	/** the same folder, holds got/ */
	public String getLayerModelDir() {
		return modelDir.getAbsolutePath();
	}

	/** C/WEB-INF: the compiled classes are in C/WEB-INF/classes */
	public String getLayerBinaryDir() {
		return new File(FrameworkEnvironment.getContainerDir(), "WEB-INF").getAbsolutePath();
	}

	/**
	 * In app, plg and ext an entity named <namespace>.<name> is the file of the solution, plug-in or
	 * extension of that namespace (in plg a promoted solution entity is in the current plug-in).
	 */
	@Override
	public File getEntityFile(EntityType type, String entityName) {
		int dot = entityName.lastIndexOf('.');
		if (dot <= 0 || !("app".equals(name) || "plg".equals(name) || "ext".equals(name))) {
			return super.getEntityFile(type, entityName);
		}
		String namespace = entityName.substring(0, dot);
		GOTModel model;
		if ("app".equals(name)) {
			model = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(namespace);
		} else {
			SolutionPluginDefinitionManager plugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
			SolutionPluginDefinition plugin = plugins.getSolutionPlugin(namespace);
			if ("plg".equals(name)) {
				model = plugin != null ? plugin : plugins.getSolutionPlugin(LayerChainContext.getCurrentSolutionPluginName());
			} else {
				model = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
						.getSolutionExtension(plugin != null ? plugin.getSolutionName() : namespace);
			}
		}
		return model == null ? null : model.getEntityFile(type, entityName);
	}
}
