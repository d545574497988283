/*
 * Decides solution permissions from the current layer and the solution's files on disk. Creation
 * depends only on the layer. Editing additionally requires a known, source-deployed solution with
 * its model, GOT and source directories plus Application.xml present. Recycling reuses the editing
 * rule unchanged.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.LayerChainContext;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

/**
 * 基于源码部署的方案授权管理器的实现
 */
public class SourceBasedSolutionAuthorizationManagerImpl implements SolutionAuthorizationManager {

	/**
	 * 只有app、plg、ext层允许创建方案，与方案名无关
	 */
	@Override
	public boolean canCreate(String solution) {
		// Unlike canEdit, this method reads the layer from LayerDefinationManager rather than from
		// LayerChainContext.
		String layerName = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		// equals is called on the literals, so a null layer name yields false instead of an
		// exception.
		return "app".equals(layerName) || "plg".equals(layerName) || "ext".equals(layerName);
	}

	/**
	 * 仅在应用层(app)，且方案为源码部署、相关目录与文件均存在时，才允许修改方案
	 */
	@Override
	public boolean canEdit(String solution) {
		// An unknown solution throws instead of returning false; callers such as the solution GOT
		// id generator therefore fail with this message for a bad name.
		SolutionDefinitionManager solutionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		// 目标方案不存在
		if (!solutionManager.solutionExists(solution))
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在名称为%s的方案！", solution));

		// 仅应用层可编辑
		if (!"app".equals(LayerChainContext.getCurrentLayer()))
			return false;

		// 不是源码部署方式
		if (solutionManager.getSolution(solution).getDeploymentMode() != SolutionDeploymentMode.Source)
			return false;

		// 模型目录、方案定义文件、GOT目录（标识文件所在）及源码目录均须存在
		SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
		// The && chain stops at the first missing path, so later locator calls are skipped once
		// one check fails.
		return solutionLocator.getSolutionModelDir(solution).exists()
				&& new File(solutionLocator.getSolutionRootDir(solution), "Application.xml").exists()
				&& solutionLocator.getSolutionGOTDir(solution).exists()
				&& solutionLocator.getSolutionSourceDir(solution).exists();
	}

	/**
	 * 回收方案的条件与修改方案相同
	 */
	@Override
	public boolean canRecycle(String solution) {
		// Because it delegates, canRecycle also throws for an unknown solution and returns false
		// outside the app layer.
		return canEdit(solution);
	}
}
