/*
 * Builds the deployable .app.ext archive of a source-deployed solution extension.
 * packSolutionExtension stages the parts in a random temp folder: a .got file in model, Java
 * output in binary, frontend files in frontend and Extension.xml at the top. It then zips that
 * folder into BakProject. The steps must run in that order, because the final zip takes whatever
 * the staging folder holds. The staging folder is removed in a finally block whether packing
 * succeeds or throws.
 */
package dravedor.designer.core.extension;

import dravedor.designer.utils.ProjectConst;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SolutionExtensionSerializerImpl implements SolutionExtensionSerializer {
	private static Logger log = Logger.getLogger(SolutionExtensionSerializerImpl.class);

	public void packSolutionExtension(String solution, String version) {
		log.info(String.format("开始将方案扩展包%s序列化为私有协议的二进制包", solution));

		log.info("检查方案扩展包的合法性及一致性");

		//---------------------
		// 第一步：统一创建pack目录
		//---------------------
		// 在操作系统的临时目录中创建随机文件夹，其中的GOT资源打包到model子目录中，java资源打包到binary子目录中，frontend资源打包到frontend子目录中
		File packDir = new File(FileUtils.getTempDirectory(), "SolutionExtensionPack" + UUID.randomUUID().toString());
		// The random UUID suffix gives each pack run its own staging folder.
		packDir.mkdirs();

		try {
			// 模型文件就是GOT资源，因此直接打成GOT包
			packGOTResource(solution, version, new File(packDir, "model"));

			// 第二步：java类、jar包、资源文件，并保持目录结构
			// 第三步：源码打包
			packJavaResource(solution, new File(packDir, "binary"));

			// 第四步：前端资源打包：frontend
			packFrontendResource(solution, new File(packDir, "frontend"));

			// 第五步：最后将打包结果进行整体打包
			packSolutionExtensionPackage(solution, packDir);
		} finally {
			try {
				// A failed delete is only logged, so it never replaces an exception thrown by the
				// packing steps.
				FileUtils.deleteDirectory(packDir);
			} catch (IOException e) {
				log.info(String.format("删除方案扩展包打包中间过程资源目录异常：%s", packDir.getAbsolutePath()), e);
			}
		}
	}

	private void packGOTResource(String solutionName, String version, File destDir) {
		log.info(String.format("开始打包%s方案扩展包的GOT资源", solutionName));

		SolutionExtensionDefinitionManager solutionExtensionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		// 1、验证方案扩展包
		SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionManager
				.getSolutionExtension(solutionName);

		// Validation happens here, in the first packing step: a missing or non-source extension
		// throws before any files are written.
		if (solutionExtensionDefinition == null) {
			// 扩展包验证失败，直接抛出异常
			throw new ERPException(String.format("方案%s扩展未找到", solutionName));
		}
		if (solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
			// 不是以源码形式部署，直接抛出异常
			throw new ERPException(String.format("方案%s扩展非源码形式部署，不允许打包", solutionName));
		}

		File extModelRootDir = new File(solutionExtensionDefinition.getExtensionModelDir());
		if (!extModelRootDir.exists() || !extModelRootDir.isDirectory()) {
			// 验证方案扩展包模型文件是否存在，若不存在，直接抛出异常
			throw new ERPException(ERPExceptionType.WARN,String.format("指定位置不存在方案扩展包的模型及资源文件：%s", extModelRootDir.getAbsolutePath()));
		}

		// 2、以指定版本号及当前框架版本重新定义方案扩展包
		File solutionExtensionDir = new File(solutionExtensionDefinition.getSolutionExtensionDir());
		SolutionExtensionDefiner definer = ObjectContainer
				.getInstance(SolutionExtensionDefiner.class);
		// The extension is redefined with the caller's version and the framework version from
		// ProjectConst before anything is zipped.
		definer.defineSolutionExtension(solutionName, version, ProjectConst.readFrameworkVersion(),
				solutionExtensionDir.getAbsolutePath());

		// 3、将模型目录压缩为方案扩展包的模型文件，目标文件路径为：solution.got
		File gotOutputFile = new File(destDir, solutionName + ".got");
		gotOutputFile.getParentFile().mkdirs();

		try {
			// The files and folders inside the model directory become the entries of solution.got;
			// an exception here aborts the rest of the packing.
			ZipUtil.zipFiles(gotOutputFile, "", extModelRootDir.listFiles());
			log.info(String.format("成功打包方案扩展包的GOT资源，got包位于：%s", gotOutputFile.getAbsoluteFile()));
		} catch (IOException e) {
			throw new ERPException("将方案扩展包导出为GOT包时出现错误！", e);
		}

		try {
			File defFile = new File(solutionExtensionDefinition.getExtensionModelDir(), "Extension.xml");
			// destDir's parent is the staging folder, so Extension.xml sits beside model, binary
			// and frontend in the final archive.
			FileUtils.copyFileToDirectory(defFile, destDir.getParentFile());
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("导出%s扩展定义文件错误", solutionName), e);
		}
	}

	private void packJavaResource(String solutionName, File destDir) {
		log.info(String.format("开始打包%s方案扩展包的Java资源", solutionName));
		// 由SolutionExtensionSourcePacker打包类文件、源码及lib资源
		SolutionExtensionSourcePacker solutionExtensionSourcePacker = ObjectContainer
				.getInstance(SolutionExtensionSourcePacker.class);
		// The source packer creates destDir if needed and fills it with the class jar, the source
		// jar and the lib folder.
		solutionExtensionSourcePacker.packSolutionExtensionSource(solutionName, destDir);
		log.info(String.format("成功打包方案扩展包的Java资源，jar包位于：%s", destDir.getAbsoluteFile()));
	}

	private void packFrontendResource(String solutionName, File destDir) {
		if (!destDir.exists())
			destDir.mkdirs();

		try {
			// Frontend files are read from Project/Client/DravedorERP/layers/ext/<solution> under
			// the Dravedor directory; if that folder is absent nothing is copied and no error is
			// raised.
			File frontendSourceDir = new File(
					ObjectContainer
							.getInstance(DravedorEnvironment.class).getDravedorDir(),
					String.format("Project/Client/DravedorERP/layers/%s/%s", "ext", solutionName));

			// 保持目录结构不变，直接复制
			if (frontendSourceDir.exists() && frontendSourceDir.isDirectory())
				FileUtils.copyDirectory(frontendSourceDir, destDir, true);
		} catch (IOException e) {
			throw new ERPException(String.format("打包方案扩展%s的前端资源包时出现错误：", solutionName), e);
		}
	}

	private void packSolutionExtensionPackage(String solutionName, File packDir) {
		// 打包全部资源：直接按照目录结构整体打成zip包，并放到BakProject目录下，文件名为solution.app.ext
		try {
			log.info(String.format("开始打包%s方案扩展包的ext包资源", solutionName));

			File packageFile = new File(
					new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
							"BakProject"),
					solutionName + ".app.ext");
			// A package left by an earlier run is removed first so the new zip replaces it; the
			// result of delete is not checked.
			if(packageFile.exists())
			{
				packageFile.delete();
			}
			if(!packageFile.getParentFile().exists()) {
				packageFile.getParentFile().mkdirs();
			}
			// The whole staging tree, including Extension.xml, is zipped as the last step.
			ZipUtil.zipFiles(packageFile, "", packDir.listFiles());

			log.info(String.format("成功打包方案扩展包的ext包资源，ext包位于：%s", packageFile.getAbsoluteFile()));
		} catch (IOException e) {
			throw new ERPException(String.format("打包方案扩展包%s的整体部署包时出现错误：", solutionName), e);
		}
	}
}
