/*
 * Reads and changes the designer's edit scope held in LayerChainContext, and lists the layers,
 * solutions, solution plugins and extensions a user can choose. Layer creation, recycling and
 * packing are handed to LayerFactory and LayerSerializer. The editable solution, plugin and
 * extension lists filter only on source deployment; rights per layer are left to
 * LayerAuthorizationManager. switchEditScope validates the chosen target, writes the layer,
 * solution and plugin into the context, then reloads the GOT so later reads see the new scope.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.core.LayerSerializer;
import dravedor.designer.core.Resolver;
import dravedor.designer.services.LayerService;
import dravedor.designer.utils.ProjectConst;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 编辑范围保存在LayerChainContext。方案、方案插件、方案扩展包的授权管理器只在其所在层可编辑时才返回true，
 * 因此可编辑的方案、方案插件、扩展包列表按源码部署筛选，切换编辑范围后再由授权管理器把关。
 */
public class LayerServiceImpl implements LayerService {

	private static Logger log = Logger.getLogger(LayerServiceImpl.class);

	@Override
	public String getCurrentLayer() {
		return LayerChainContext.getCurrentLayer();
	}

	@Override
	public String getCurrentSolutionName() {
		return LayerChainContext.getCurrentSolutionName();
	}

	@Override
	public String getCurrentSolutionPluginName() {
		return LayerChainContext.getCurrentSolutionPluginName();
	}

	@Override
	public String getCuurentUserId() {
		return LayerChainContext.getCurrentUserId();
	}

	/**
	 * 从根层向上直到app、plg、ext之前的各层
	 */
	@Override
	public List<String> getLayers() {
		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		List<String> layers = new ArrayList<>();
		LayerDefination layer = layerManager.getRootLayer();
		// The walk stops at the first app, plg or ext layer, at a blank upper layer, at the
		// Dravedor_ERP_No_More_Layer marker, or when getLayer returns null. Example: root R, whose
		// upper layer is L, whose upper layer is app, gives [R, L].
		while (layer != null && !isSolutionLayer(layer.getLayerName())) {
			layers.add(layer.getLayerName());
			String upperLayer = layer.getUpperLayer();
			layer = StringUtils.isBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer) ? null : layerManager.getLayer(upperLayer);
		}
		return layers;
	}

	@Override
	public void createLayer(String layerName, String namespace, String label, boolean enableSpec) {
		ObjectContainer.getInstance(LayerFactory.class).createLayer(layerName, namespace, label, enableSpec);
	}

	@Override
	public Object recycleLayer(String layerName) {
		ObjectContainer.getInstance(LayerFactory.class).recycleLayer(layerName);
		// Returns TRUE whenever recycleLayer returns without throwing.
		return ProjectConst.TRUE;
	}

	@Override
	public void packLayer(String layerName, String version, boolean multiLayer) {
		ObjectContainer.getInstance(LayerSerializer.class).packLayer(layerName, version, multiLayer);
	}

	@Override
	public List<String> getCanEditLayerList() {
		LayerAuthorizationManager layerAuthorizationManager = ObjectContainer.getInstance(LayerAuthorizationManager.class);
		// Only the layers below the solution layers are candidates, and each is kept if the
		// authorization manager allows editing it.
		return getLayers().stream().filter(layerAuthorizationManager::canEdit).collect(Collectors.toList());
	}

	@Override
	public List<String> getCanEditSolutionList() {
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream()
				.filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Source)
				.map(SolutionDefinition::getSolutionName).collect(Collectors.toList());
	}

	@Override
	public List<String> getSolutionListForSourcePlugin() {
		// A solution is listed when it has at least one source-deployed plugin; this queries the
		// plugin manager once per solution.
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream()
				.map(SolutionDefinition::getSolutionName)
				.filter(solutionName -> !getCanEditSolutionPluginList(solutionName).isEmpty()).collect(Collectors.toList());
	}

	@Override
	public List<String> getCanEditSolutionPluginList(String sourceSolution) {
		return ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(sourceSolution).stream()
				.filter(plugin -> plugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source)
				.map(SolutionPluginDefinition::getName).collect(Collectors.toList());
	}

	@Override
	public List<String> getCanEditExtensionList() {
		SolutionExtensionDefinitionManager extensionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream()
				.map(SolutionDefinition::getSolutionName).filter(solutionName -> {
					SolutionExtensionDefinition extension = extensionManager.getSolutionExtension(solutionName);
					// Solutions with no extension definition are skipped. The result holds
					// solution names, which is the form switchEditScope expects for an extension.
					return extension != null && extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source;
				}).collect(Collectors.toList());
	}

	/**
	 * 切换编辑范围并重新加载GOT
	 * @param isAppLayerEditable "true"：编辑方案插件（plg）、扩展包（ext）或方案（app）所在层；否则回到设计器启动时的层
	 * @param solutionName 方案名称，app时必填；回到启动时的层时作为加载的方案
	 * @param solutionPlugin 方案插件名称，给出时编辑plg，方案取方案插件所属方案；回到启动时的层时作为加载的方案插件
	 * @param extension 扩展包（所扩展方案的名称），给出时编辑ext
	 */
	@Override
	public void switchEditScope(String isAppLayerEditable, String solutionName, String solutionPlugin, String extension) {
		String layerName;
		// Any value other than a case-insensitive "true", including null, returns to the start
		// layer without validating any name.
		if (!Boolean.parseBoolean(isAppLayerEditable)) {
			layerName = Resolver.getStartLayer();
		} else if (StringUtils.isNotBlank(solutionPlugin)) {
			layerName = "plg";
			if (!ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(solutionPlugin))
				throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在名称为%s的方案插件！", solutionPlugin));
			// The plugin's own solution replaces any solutionName passed in.
			solutionName = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPlugin).getSolutionName();
		} else if (StringUtils.isNotBlank(extension)) {
			layerName = "ext";
			if (!ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists(extension))
				throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在名称为%s的方案扩展包！", extension));
			solutionName = extension;
		} else {
			// With neither a plugin nor an extension, solutionName must name an existing solution,
			// or the call throws before the context changes.
			layerName = "app";
			if (!ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(solutionName))
				throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在名称为%s的方案！", solutionName));
		}

		// The context is written only after validation, so a rejected name leaves the previous
		// scope unchanged.
		LayerChainContext.setCurrentLayer(layerName);
		LayerChainContext.setCurrentSolutionName(StringUtils.trimToNull(solutionName));
		// The app and ext scopes clear the plugin name. Other layers keep the trimmed plugin name,
		// with a blank name becoming null.
		LayerChainContext.setCurrentSolutionPluginName("app".equals(layerName) || "ext".equals(layerName) ? null : StringUtils.trimToNull(solutionPlugin));
		log.info(String.format("切换编辑范围：层%s，方案%s，方案插件%s，用户%s", layerName, LayerChainContext.getCurrentSolutionName(),
				LayerChainContext.getCurrentSolutionPluginName(), LayerChainContext.getCurrentUserId()));

		// The reload comes last so the GOT is rebuilt under the new context values.
		DesignerServer.reloadGOT();
	}

	/**
	 * The solution-level layer names that end the walk in getLayers.
	 */
	private static boolean isSolutionLayer(String layerName) {
		return "app".equals(layerName) || "plg".equals(layerName) || "ext".equals(layerName);
	}
}
