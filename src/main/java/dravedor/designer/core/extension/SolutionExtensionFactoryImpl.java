/*
 * Creates a source-form extension package for a solution deployed as a binary package, in a fixed
 * sequence. The steps are: validate, rebuild the model directory and its GOT folders, write the
 * definition file, create the binary classes and lib folders, then rebuild the Java source and
 * client source trees. Every path comes from the SolutionExtensionLocator, and the directory
 * helpers are static methods on LayerFactoryImpl. Whatever already sits at the model and source
 * locations is deleted before being recreated.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.LayerFactoryImpl;
import dravedor.designer.utils.ProjectConst;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;

/**
 * SolutionExtensionFactory实现类，步骤与SolutionPluginFactoryImpl相同
 */
public class SolutionExtensionFactoryImpl implements SolutionExtensionFactory {
	private static Logger log = Logger.getLogger(SolutionExtensionFactoryImpl.class);

	@Override
	public void createSolutionExtension(String solutionName) {
		log.info(String.format("开始创建方案扩展包：%s", solutionName));
		log.info("检查方案扩展包的合法性");
		// Validation runs before any file work, so a rejected request leaves the disk untouched.
		checkSolutionExtensionForCreate(solutionName);
		SolutionExtensionLocator locator = ObjectContainer.getInstance(SolutionExtensionLocator.class);

		log.info("创建新方案扩展包的目录及子目录，生成GOT.xml、Ids.xml文件");
		File modelDir = locator.getSolutionExtensionModelDir(solutionName);
		// Deleting first discards leftover model content; the second argument is the error text
		// handed to the helper for a failed deletion.
		LayerFactoryImpl.delete(modelDir, String.format("未能删除%s方案扩展包的GOT模型根目录！", solutionName));
		modelDir.mkdirs();
		// The GOT folders are created for layer name ext, the same layer name used for the client
		// source further down.
		LayerFactoryImpl.createGOTDirs(locator.getSolutionExtensionGOTDir(solutionName), "ext", 6);

		log.info(String.format("在新创建方案扩展包的根目录下生成方案扩展包定义文件%s", "Extension.xml"));
		// The target is the parent of the model directory, which is the extension root; the
		// definer also writes a copy into that root's model subfolder, the modelDir created above.
		// Every new package starts at version 1.0.
		ObjectContainer.getInstance(SolutionExtensionDefiner.class).defineSolutionExtension(solutionName, "1.0",
				ProjectConst.readFrameworkVersion(), modelDir.getParentFile().getAbsolutePath());

		log.info("在binary目录下创建方案扩展包的目录及子目录");
		// The classes and lib folders are only created with mkdirs, never deleted first, so any
		// existing content in them stays.
		locator.getSolutionExtensionClassesDir(solutionName).mkdirs();
		locator.getSolutionExtensionLibDir(solutionName).mkdirs();

		log.info("在源码目录下创建方案扩展包的目录及子目录");
		File sourceDir = locator.getSolutionExtensionSourceDir(solutionName);
		// Unlike the binary folders, the source tree is deleted and then rebuilt, so it always
		// starts empty.
		LayerFactoryImpl.delete(sourceDir, String.format("未能删除%s方案扩展包的Java源代码根目录！", solutionName));
		LayerFactoryImpl.createSourceDirs(sourceDir);
		log.info(String.format("创建%s层%s方案扩展包客户端源码目录及配置文件", "ext", solutionName));
		File clientSourceRootDir = locator.getSolutionExtensionClientSourceRootDir(solutionName);
		// The config directory is two levels above the client source root plus
		// cfgs/ext/<solution>. For example, a root of /ws/web/src and solution Sales give
		// /ws/cfgs/ext/Sales.
		LayerFactoryImpl.createClientSourceDir("ext/" + solutionName, clientSourceRootDir,
				locator.getSolutionExtensionClientSourceDir(solutionName),
				new File(clientSourceRootDir.getParentFile().getParentFile(), "cfgs/ext/" + solutionName), solutionName, "/..");

		log.info(String.format("成功创建方案扩展包：%s", solutionName));
	}

	/**
	 * 只能为已存在、以二进制形式部署且尚无扩展包的方案创建方案扩展包
	 */
	private void checkSolutionExtensionForCreate(String solutionName) {
		// Authorization is checked first, so a caller in a layer without rights gets the
		// layer-name message even for a solution that does not exist.
		if (!ObjectContainer.getInstance(SolutionExtensionAuthorizationManager.class).canCreate(solutionName)) {
			throw new ERPException(String.format("当前层为%s，无法创建%s方案的扩展包！",
					ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName(), solutionName));
		}
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		if (solutionDefinition == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s不存在，无法创建方案扩展包", solutionName));
		}
		// Only the Package deployment mode passes; Source or any other mode is rejected.
		if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Package) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s非二进制形式部署，不允许创建方案扩展包", solutionName));
		}
		// Refusing a second package matters because createSolutionExtension deletes and recreates
		// the model and source directories.
		if (ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists(solutionName)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s已存在方案扩展包，无法重复创建", solutionName));
		}
	}
}
