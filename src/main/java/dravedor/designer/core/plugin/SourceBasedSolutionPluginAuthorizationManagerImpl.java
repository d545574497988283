/*
 * Decides whether the designer may create, edit or recycle a solution plugin deployed as source.
 * Creation depends only on the layer name from LayerDefinationManager. Editing reads the layer
 * from LayerChainContext, then checks the plugin definition and four filesystem locations in turn.
 * Recycling reuses the edit check unchanged. Every collaborator is fetched from ObjectContainer on
 * each call, and the instance keeps no state.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.LayerChainContext;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

/**
 * 基于源码部署的方案插件授权管理器的实现
 */
public class SourceBasedSolutionPluginAuthorizationManagerImpl implements SolutionPluginAuthorizationManager {
	/*
	 * (non-Javadoc)
	 * @see dravedor.designer.core.plugin.SolutionPluginAuthorizationManager#canCreate(java.lang.String)
	 */
	@Override
	public boolean canCreate(String solutionPluginName) {
		// The plugin name is never consulted, so any name, even an unknown one, gets true in the
		// app, plg or ext layer and false in every other layer.
		String currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();

		if (!("app".equals(currentLayer) || "plg".equals(currentLayer) || "ext".equals(currentLayer))) {
			return false;
		}
		
		return true;
	}

	/* 
	 * 仅在方案插件层(plg)，且插件为源码部署、相关目录与文件均存在时，才允许修改方案插件
	 * 
	 * (non-Javadoc)
	 * @see dravedor.designer.core.plugin.SolutionPluginAuthorizationManager#canEdit(java.lang.String)
	 */
	@Override
	public boolean canEdit(String solutionPluginName) {
		SolutionPluginDefinitionManager solutionPluginManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		
		//目标方案插件不存在
		if (!solutionPluginManager.solutionPluginExists(solutionPluginName)) {
			// Existence is checked before the layer, so an unknown name raises a WARN-type
			// ERPException in every layer instead of returning false, and canRecycle inherits
			// this.
			throw new ERPException(ERPExceptionType.WARN, String.format("\u7cfb\u7edf\u4e2d\u4e0d\u5b58\u5728\u540d\u79f0\u4e3a%s\u7684\u65b9\u6848\u63d2\u4ef6\uff01", solutionPluginName));
		}
		
		// This layer comes from LayerChainContext, whereas canCreate reads LayerDefinationManager,
		// so the two methods take the current layer from different sources.
		String editorLayer = LayerChainContext.getCurrentLayer();
		
		//仅方案插件层可编辑
		if (!("plg".equals(editorLayer))) {
			return false;
		}
		
		SolutionPluginDefinition solutionPluginDefinition = solutionPluginManager.getSolutionPlugin(solutionPluginName);
		
		//不是源码部署方式
		if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
			return false;
		}
		
		// The first missing item returns false. True needs the model directory,
		// ApplicationPlugin.xml in the plugin directory, and the locator's GOT and source
		// directories all to exist.
		File solutionPluginModelDir = new File(solutionPluginDefinition.getPluginModelDir());
		
		//源码插件的资源目录不存在
		if (!solutionPluginModelDir.exists()) {
			return false;
		}
		
		File solutionPluginSignature = new File(solutionPluginDefinition.getSolutionPluginDir(), "ApplicationPlugin.xml");
		
		//插件定义文件不存在
		if (!solutionPluginSignature.exists()) {
			return false;
		}
		
		File solutionPluginGOTDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginGOTDir(solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName);
		
		//GOT目录不存在
		if (!solutionPluginGOTDir.exists()) {
			return false;
		}		
		
		File solutionPluginSrcDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName);
		
		//源码目录不存在
		if (!solutionPluginSrcDir.exists()) {
			return false;
		}		
		
		return true;
	}

	/* 
	 * 回收方案插件的条件与修改方案插件相同
	 * 
	 * (non-Javadoc)
	 * @see dravedor.designer.core.plugin.SolutionPluginAuthorizationManager#canRecycle(java.lang.String)
	 */
	@Override
	public boolean canRecycle(String solutionPluginName) {
		return canEdit(solutionPluginName);
	}

}
