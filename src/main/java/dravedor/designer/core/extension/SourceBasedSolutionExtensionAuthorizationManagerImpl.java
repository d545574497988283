/*
 * Decides create, edit and recycle rights for solution extensions from the current layer and the
 * extension's files on disk. canCreate looks only at the layer from LayerDefinationManager.
 * canEdit takes the layer from LayerChainContext and also requires a source deployment, the model
 * folder, Extension.xml, the GOT folder and the source folder, returning false at the first failed
 * check. canRecycle gives the same answer as canEdit.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.LayerChainContext;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

@SuppressWarnings("deprecation")
public class SourceBasedSolutionExtensionAuthorizationManagerImpl implements SolutionExtensionAuthorizationManager {

	/**
	 * The result depends only on the current layer: ext, plg and app give true, any other layer
	 * false.
	 */
	@Override
	public boolean canCreate(String solution) {
		// 只有ext、plg、app层允许创建
		LayerDefinationManager layerDefinationManager = ObjectContainer
				.getInstance(LayerDefinationManager.class);
		String layerName = layerDefinationManager.getCurrentLayer().getLayerName();
		if (!"ext".equals(layerName) && !"plg".equals(layerName)
				&& !"app".equals(layerName))
			return false;

		return true;
	}

	@Override
	public boolean canEdit(String solution) {
		SolutionExtensionDefinitionManager solutionExtensionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);

		// An unknown solution throws a WARN exception instead of returning false.
		if (!solutionExtensionManager.solutionExtensionExists(solution))
			throw new ERPException(ERPExceptionType.WARN,String.format("系统中不存在名称为%s的方案！", solution));

		// 1、验证模型设计器相关目录是否存在

		// check编辑器的层次
		String editorLayer = LayerChainContext.getCurrentLayer();
		// Unlike canCreate, editing is limited to the ext layer, read from the editor's layer
		// chain context.
		if (!"ext".equals(editorLayer))
			return false;

		// 验证是否为源码形式部署
		SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionManager
				.getSolutionExtension(solution);
		// Packaged (non-source) deployments have no editable files, so they are refused.
		if (solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source)
			return false;

		// 方案扩展包对应的模型是否存在
		File modelDir = ObjectContainer.getInstance(SolutionExtensionLocator.class)
				.getSolutionExtensionModelDir(solution);
		if (!modelDir.exists())
			return false;

		// 方案扩展包的签名定义（Extension.xml）是否存在
		File extensionDefinitionFile = new File(solutionExtensionDefinition.getSolutionExtensionDir(),
				"Extension.xml");
		// Extension.xml is looked up in the extension folder, not in the model folder.
		if (!extensionDefinitionFile.exists())
			return false;

		// 方案扩展包的GOT目录是否存在，标识生成器从此目录中的标识文件生成标识，所以必须存在
		File modelIdsDir = ObjectContainer.getInstance(SolutionExtensionLocator.class)
				.getSolutionExtensionGOTDir(solution);
		if (!modelIdsDir.exists())
			return false;

		// 方案扩展包的源码目录是否存在
		File sourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class)
				.getSolutionExtensionSourceDir(solution);
		if (!sourceDir.exists())
			return false;

		return true;
	}

	/**
	 * A caller gets recycle rights exactly when canEdit succeeds, including its exception for an
	 * unknown solution.
	 */
	@Override
	public boolean canRecycle(String solution) {
		// 只要有编辑权限，即表示有回收的权限
		return canEdit(solution);
	}
}
