/*
 * Grants layer rights for source-deployed layers. app, plg and ext are passed to the solution,
 * plugin and solution extension managers for the current scope. An ordinary layer is editable only
 * if it is source-deployed and its model, Layer.xml, GOT and source directories all exist.
 * Recycling is allowed only for an editable ordinary layer with no ordinary layer above it.
 */
package dravedor.designer.core;

import dravedor.designer.core.extension.SolutionExtensionAuthorizationManager;
import dravedor.designer.core.plugin.SolutionPluginAuthorizationManager;
import dravedor.designer.core.solution.SolutionAuthorizationManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 基于源码部署的层授权管理器的实现
 */
public class SourceBasedLayerAuthorizationManagerImpl implements LayerAuthorizationManager {

	/**
	 * 只有当前层为普通层（非app、plg、ext）时才允许创建层
	 */
	@Override
	public boolean canCreate(String layerName) {
		// The result depends only on the current layer, e.g. the current layer "cust" allows
		// creating any name and "app" allows none.
		String currentLayer = LayerChainContext.getCurrentLayer();
		return StringUtils.isNotBlank(currentLayer) && !isSolutionLayer(currentLayer);
	}

	/**
	 * app、plg、ext交给当前方案、方案插件、方案扩展包的授权管理器；其它层须为源码部署，且层定义文件、模型、GOT及源码目录均存在
	 */
	@Override
	public boolean canEdit(String layerName) {
		// The solution managers are registered after this class, so they are looked up per call.
		if ("app".equals(layerName))
			return ObjectContainer.getInstance(SolutionAuthorizationManager.class).canEdit(LayerChainContext.getCurrentSolutionName());
		if ("plg".equals(layerName))
			return ObjectContainer.getInstance(SolutionPluginAuthorizationManager.class).canEdit(LayerChainContext.getCurrentSolutionPluginName());
		if ("ext".equals(layerName))
			return ObjectContainer.getInstance(SolutionExtensionAuthorizationManager.class).canEdit(LayerChainContext.getCurrentSolutionName());

		// A blank or unknown name throws instead of returning false, so callers such as canRecycle
		// see the exception as well.
		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// 目标层不存在
		if (StringUtils.isBlank(layerName) || !layerManager.layerExists(layerName))
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在名称为%s的层！", layerName));

		LayerDefination layer = layerManager.getLayer(layerName);
		// 不是源码部署方式
		if (layer.getDeploymentMode() != LayerDeploymentMode.Source)
			return false;

		LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
		// 模型目录、层定义文件、GOT目录（标识文件所在）及源码目录均须存在
		return new File(layer.getLayerModelDir()).exists() && new File(layer.getLayerDir(), "Layer.xml").exists()
				&& layerLocator.getLayerGOTDir(layerName).exists() && layerLocator.getLayerSourceDir(layerName).exists();
	}

	/**
	 * 只能回收可编辑的最上面的层，否则上层将失去其下层
	 */
	@Override
	public boolean canRecycle(String layerName) {
		// Solution layers are refused before canEdit, which would otherwise pass them on to the
		// solution managers.
		if (isSolutionLayer(layerName) || !canEdit(layerName))
			return false;
		String upperLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName).getUpperLayer();
		// E.g. in the chain base, cust, app, cust has app above it and can be recycled, while base
		// has cust above it and cannot.
		return StringUtils.isBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer) || isSolutionLayer(upperLayer);
	}

	/**
	 * Package-private, and LayerFactoryImpl uses it to exclude the three solution layers.
	 */
	static boolean isSolutionLayer(String layerName) {
		return "app".equals(layerName) || "plg".equals(layerName) || "ext".equals(layerName);
	}
}
