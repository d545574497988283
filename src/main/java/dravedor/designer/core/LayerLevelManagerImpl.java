/*
 * Computes layer levels recursively from the lower-layer links in the layer definitions, and
 * caches each computed ordinary layer in a shared static map.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * 层级：app为4，plg为5，ext为6；其它层为其下层的级别加一，最底层（下层为Dravedor_ERP_No_More_Layer）为0。
 * 未知的层为-1。
 */
public class LayerLevelManagerImpl implements LayerLevelManager {
	// Called once per entity when listing, so known levels are cached; LayerFactoryImpl clears
	// the cache after creating or recycling a layer.
	private static final Map<String, Integer> levels = new ConcurrentHashMap<>();

	@Override
	public int getLayerLevel(String layerName) {
		if ("app".equals(layerName))
			return 4;
		if ("plg".equals(layerName))
			return 5;
		if ("ext".equals(layerName))
			return 6;
		// A blank name or an undefined layer gives -1, and that value is not cached.
		if (StringUtils.isBlank(layerName))
			return -1;
		Integer level = levels.get(layerName);
		if (level != null)
			return level;

		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = manager.getLayer(layerName);
		if (layer == null)
			return -1;
		// E.g. base has no lower layer and gets 0, mid above base gets 1 and a layer above mid
		// gets 2, each cached on the way back. An undefined lower layer gives -1 plus one, which
		// is 0.
		String lowerLayer = layer.getLowerLayer();
		if (StringUtils.isBlank(lowerLayer) || "Dravedor_ERP_No_More_Layer".equals(lowerLayer))
			level = 0;
		else
			level = getLayerLevel(lowerLayer) + 1;
		levels.put(layerName, level);
		return level;
	}

	static void clear() {
		levels.clear();
	}
}
