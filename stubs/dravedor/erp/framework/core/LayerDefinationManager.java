// Stand-in for the maker's dravedor.erp.framework.core.LayerDefinationManager. Reads the layers from the
// dravedor dir on every call: C/layers/<layer>/Layer.xml (Source) and C/WEB-INF/layers/layer_<layer>.lyr
// (Package, Layer.xml at the zip root; a Source folder wins). The chain starts at the layer whose lower
// layer is Dravedor_ERP_No_More_Layer; the pseudo-layers app, plg and ext follow its top layer, in this
// order. The upper layer of each is the layer that names it as lower layer.
package dravedor.erp.framework.core;

import dravedor.designer.core.LayerChainContext;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class LayerDefinationManager {
	public static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	private static final List<String> PSEUDO_LAYERS = Arrays.asList("app", "plg", "ext");

	/** null when there is no such layer. */
	public LayerDefination getLayer(String name) {
		return name == null ? null : layers().get(name);
	}

	public boolean layerExists(String name) {
		return getLayer(name) != null;
	}

	/** The bottom layer (sys). */
	public LayerDefination getRootLayer() {
		return root(layers());
	}

	/** The layer of LayerChainContext; the root layer while none is set there. */
	public LayerDefination getCurrentLayer() {
		String name = LayerChainContext.getCurrentLayer();
		return StringUtils.isBlank(name) ? getRootLayer() : getLayer(name);
	}

	private static LayerDefination root(Map<String, LayerDefination> layers) {
		return layers.values().stream().filter(l -> NO_MORE_LAYER.equals(l.getLowerLayer()) && !PSEUDO_LAYERS.contains(l.getLayerName()))
				.findFirst().orElse(null);
	}

	private Map<String, LayerDefination> layers() {
		Map<String, LayerDefination> layers = new LinkedHashMap<>();
		File container = FrameworkEnvironment.getContainerDir();
		for (File lyr : GOTModel.roots(new File(container, "WEB-INF/layers"), ".lyr")) {
			if (lyr.isFile() && lyr.getName().startsWith("layer_")) {
				add(layers, GOTModel.nameOf(lyr, ".lyr").substring("layer_".length()), lyr, lyr);
			}
		}
		for (File dir : GOTModel.roots(new File(container, "layers"), null)) {
			add(layers, dir.getName(), dir, null);
		}
		// the pseudo-layers sit above the top of the chain that starts at the root layer
		String top = NO_MORE_LAYER;
		for (LayerDefination layer = root(layers); layer != null && !top.equals(layer.getLayerName());) {
			top = layer.getLayerName();
			String lower = top;
			layer = layers.values().stream().filter(l -> lower.equals(l.getLowerLayer())).findFirst().orElse(layer);
		}
		for (String pseudo : PSEUDO_LAYERS) {
			layers.put(pseudo, new LayerDefination(pseudo, "", pseudo, "", top, "", false, null));
			top = pseudo;
		}
		for (LayerDefination layer : layers.values()) {
			LayerDefination lower = layers.get(layer.getLowerLayer());
			if (lower != null && NO_MORE_LAYER.equals(lower.upperLayer)) {
				lower.upperLayer = layer.getLayerName();
			}
		}
		return layers;
	}

	private static void add(Map<String, LayerDefination> layers, String name, File root, File pack) {
		if (PSEUDO_LAYERS.contains(name)) {
			return;
		}
		Element def = GOTModel.readDefinition(root, "Layer.xml");
		if (def != null) {
			layers.put(name, new LayerDefination(name, def.elementTextTrim("namespace"), def.elementTextTrim("label"),
					def.elementTextTrim("version"), def.elementTextTrim("lowerLayer"), def.elementTextTrim("lowerLayerVersion"),
					"true".equals(def.elementTextTrim("enableSpec")), pack));
		}
	}
}
