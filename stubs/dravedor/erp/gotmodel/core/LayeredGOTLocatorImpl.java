// Stand-in for the maker's dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl: reads the whole model (base layers from
// "sys" upwards, then every solution with its plug-ins and extension) through the framework's managers, on every call.
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LayeredGOTLocatorImpl implements GOTLocator {
	@Override
	public Map<String, String> getEntityDocumentMap(EntityType type) {
		Map<String, String> map = new LinkedHashMap<>();
		LayerDefinationManager layers = ObjectContainer.getInstance(LayerDefinationManager.class);
		// up from sys to app, the upper layer of the top base layer (app, plg and ext stand for the solutions below)
		for (LayerDefination layer = layers.getLayer("sys"); layer != null && !"app".equals(layer.getLayerName());
				layer = layers.getLayer(layer.getUpperLayer()))
			put(map, layer.getEntityBytes(type));
		for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
			put(map, solution.getEntityBytes(type));
			for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
					.getSolutionPlugins(solution.getSolutionName())) {
				put(map, plugin.getEntityBytes(type));
				for (byte[] bytes : plugin.getSolutionEntityBytes(type)) {
					Element pluginEntity = parse(new String(bytes, StandardCharsets.UTF_8));
					String id = pluginEntity.attributeValue("id");
					if (!map.containsKey(id)) {
						map.put(id, pluginEntity.asXML());
						continue;
					}
					Element entity = parse(map.get(id));
					ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(entity, pluginEntity);
					for (String a : new String[] { "version", "nextInnerId", "modifiedLayer" })
						entity.addAttribute(a, pluginEntity.attributeValue(a));
					map.put(id, entity.asXML());
				}
			}
			SolutionExtensionDefinition extension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
					.getSolutionExtension(solution.getSolutionName());
			if (extension != null)
				put(map, extension.getEntityBytes(type));
		}
		return map;
	}

	private static void put(Map<String, String> map, List<byte[]> entities) {
		for (byte[] bytes : entities) {
			String xml = new String(bytes, StandardCharsets.UTF_8);
			map.put(parse(xml).attributeValue("id"), xml);
		}
	}

	private static Element parse(String xml) {
		try {
			return DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new IllegalStateException("GOT实体解析错误：" + xml, e);
		}
	}
}
