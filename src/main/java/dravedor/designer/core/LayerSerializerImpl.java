/*
 * Builds a layer's deployment package. packLayer first validates the layer, then fills a fresh
 * temporary staging directory with model, binary and frontend subfolders, and packLayerPackage
 * turns that directory into the final archive. The helpers share no fields and pass work to each
 * other only through the staging directory each one writes into, so packLayerPackage must run
 * after the other three. The same three helpers are reused for lower layers that are deployed as
 * source. The staging directory is deleted afterwards, whether or not packing succeeded.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerValidator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Packs a layer's model, compiled classes, sources and frontend files into a .lyr archive, or with
 * multiLayer a .lyrs archive that also holds every lower layer, written under BakProject in the
 * Dravedor directory.
 */
public class LayerSerializerImpl implements LayerSerializer {
	private static Logger log = Logger.getLogger(LayerSerializerImpl.class);

	/**
	 * A null or empty version gives an unversioned archive name, while any other value is added to
	 * the file name and passed to the layer redefinition.
	 */
	public void packLayer(String layer, String version, boolean multiLayer) {
		log.info(String.format("开始将层%s序列化为私有协议的二进制包", layer));

		log.info("检查层的合法性及一致性");
		LayerValidator layerValidator = ObjectContainer.getInstance(LayerValidator.class);
		// Validation runs before any directory is created, so a layer that fails it leaves no
		// staging files behind.
		layerValidator.validate(layer);

		// The random UUID suffix gives each run its own staging directory, so repeated or parallel
		// packs of the same layer cannot mix files.
		File targetPath = new File(FileUtils.getTempDirectory(), "LayerPack" + UUID.randomUUID().toString());
		targetPath.mkdirs();
		try {
			packGOTResource(layer, version, new File(targetPath, "model"));
			packJavaResource(layer, new File(targetPath, "binary"));
			packFrontendResource(layer, new File(targetPath, "frontend"));

			// This zips whatever the staging directory holds at this moment, so it has to follow
			// the three resource steps.
			packLayerPackage(layer, version, targetPath, multiLayer);
		} finally {
			// A failed delete is only logged, so an exception from packing still propagates
			// unchanged, and a successful pack is not turned into a failure by clean-up.
			try {
				FileUtils.deleteDirectory(targetPath);
			} catch (IOException e) {
				log.warn(String.format("删除层打包中间过程资源目录异常：%s", targetPath.getAbsolutePath()), e);
			}
		}
	}

	/**
	 * Re-registers the layer through LayerDefiner with its current directory, namespace, name,
	 * label, lower layer and spec flag but the requested version, then zips the model folder and
	 * copies Layer.xml beside targetPath.
	 */
	private void packGOTResource(String layerName, String layerVersion, File targetPath) {
		LayerDefination layerDefination = ObjectContainer
				.getInstance(LayerDefinationManager.class).getLayer(layerName);

		// A blank lower layer name or version is passed as "" rather than as null or whitespace.
		ObjectContainer.getInstance(LayerDefiner.class).defineLayer(layerDefination.getLayerDir(),
				layerDefination.getLayerNamespace(), layerDefination.getLayerName(), layerDefination.getLayerLabel(),
				layerVersion,
				StringUtils.isNotBlank(layerDefination.getLowerLayer()) ? layerDefination.getLowerLayer() : "",
				StringUtils.isNotBlank(layerDefination.getLowerLayerVersion())
						? layerDefination.getLowerLayerVersion()
						: "",
				layerDefination.enableSpec());

		File layerModelDir = new File(layerDefination.getLayerModelDir());
		// A missing model folder raises a WARN-level ERPException, which aborts the whole pack.
		if ((!layerModelDir.exists()) || (!layerModelDir.isDirectory())) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("指定位置不存在层的模型及资源文件：%s", layerModelDir.getAbsolutePath()));
		}

		// For example, layer "sales" gives model/layer_sales.got.
		File gotPack = new File(targetPath, String.format("layer_%s%s", layerName, ".got"));
		gotPack.getParentFile().mkdirs();
		try {
			// The folder's children are passed with an empty prefix rather than the folder itself.
			ZipUtil.zipFiles(gotPack, "", layerModelDir.listFiles());
			log.info(String.format("成功打包层的GOT资源，got包位于：%s", gotPack.getAbsoluteFile()));
		} catch (IOException e) {
			throw new ERPException("将层导出为GOT包时出现错误！", e);
		}
		try {
			File layerDef = new File(layerDefination.getLayerDir(), "Layer.xml");

			// The parent of targetPath is the staging root next to model/, so Layer.xml sits at
			// the top of the layer archive; for a lower source layer it is that layer's own UUID
			// directory.
			FileUtils.copyFileToDirectory(layerDef, targetPath.getParentFile());
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("导出%s层定义文件错误", layerName), e);
		}
	}

	private void packJavaResource(String layer, File targetPath) {
		LayerSourcePacker layerSourcePacker = ObjectContainer.getInstance(LayerSourcePacker.class);
		layerSourcePacker.packLayerSource(layer, targetPath);
		log.info("成功打包层的Java资源");
	}

	/**
	 * A layer without a frontend folder is not an error: the method returns early and leaves the
	 * empty frontend directory it created.
	 */
	private void packFrontendResource(String layer, File targetPath) {
		if (!targetPath.exists()) {
			targetPath.mkdirs();
		}
		try {
			LayerDefination layerDefination = ObjectContainer
					.getInstance(LayerDefinationManager.class).getLayer(layer);
			// Frontend files are read from Project/Client/DravedorERP/layers/<layer name> under
			// the Dravedor directory.
			File frontendDir = new File(
					ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
					String.format("Project/Client/DravedorERP/layers/%s", layerDefination.getLayerName()));

			if ((!frontendDir.exists()) || (!frontendDir.isDirectory())) {
				return;
			}
			FileUtils.copyDirectory(frontendDir, targetPath, true);
		} catch (IOException e) {
			throw new ERPException(String.format("打包层%s的前端资源包时出现错误：", layer), e);
		}
	}

	/**
	 * Zips the staging directory into layer_<name>.lyr inside targetPath. It then either copies
	 * that file to BakProject, or with multiLayer first builds one .lyr per lower layer and
	 * bundles all of them into a .lyrs file.
	 */
	private void packLayerPackage(String layerName, String version, File targetPath, boolean multiLayer) {
		try {
			List<File> lyrs = new ArrayList();

			File packLayerFile = new File(targetPath, "layer_" + layerName + ".lyr");
			// listFiles is evaluated before zipFiles creates the archive, so the .lyr does not
			// contain itself.
			ZipUtil.zipFiles(packLayerFile, "", targetPath.listFiles());

			lyrs.add(packLayerFile);
			if (multiLayer) {
				LayerDefinationManager layerDefinationManager = ObjectContainer
						.getInstance(LayerDefinationManager.class);
				LayerDefination layerDefination = layerDefinationManager.getLayer(layerName);
				// Walks down the lowerLayer chain until the end marker and adds one .lyr per layer
				// to lyrs, ordered from top to bottom. The loop is skipped when the packed layer
				// is already the lowest.
				while (!"Dravedor_ERP_No_More_Layer".equals(layerDefination.getLowerLayer())) {
					layerDefination = layerDefinationManager.getLayer(layerDefination.getLowerLayer());

					packLayerFile = new File(targetPath, "layer_" + layerDefination.getLayerName() + ".lyr");

					// Source-mode layers are rebuilt like the top layer, with the top layer's
					// version. Each uses its own UUID subdirectory of targetPath, so its model,
					// binary and frontend folders do not mix with the top layer's.
					if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
						File layerPackTempDir = new File(targetPath, UUID.randomUUID().toString());

						layerPackTempDir.mkdirs();
						packGOTResource(layerDefination.getLayerName(), version, new File(layerPackTempDir, "model"));
						packJavaResource(layerDefination.getLayerName(), new File(layerPackTempDir, "binary"));
						packFrontendResource(layerDefination.getLayerName(), new File(layerPackTempDir, "frontend"));

						ZipUtil.zipFiles(packLayerFile, "", layerPackTempDir.listFiles());
					} else {
						// Other modes reuse the deployed archive under WEB-INF/layers in the
						// container directory when it exists. Otherwise the contents of the layer
						// directory are zipped.
						File layerFile = new File(ObjectContainer
								.getInstance(DravedorEnvironment.class).getContainerDir(),
								String.format("WEB-INF/layers/layer_%s.lyr",
										layerDefination.getLayerName()));
						if (layerFile.exists()) {
							FileUtils.copyFile(layerFile, packLayerFile);
						} else {
							ZipUtil.zipFiles(packLayerFile, "", new File(layerDefination.getLayerDir()).listFiles());
						}
					}
					lyrs.add(packLayerFile);
				}
				String packName;
				// For example, "sales" with version "2" gives layer_sales_2.lyrs, and with no
				// version layer_sales.lyrs.
				if ((version == null) || ("".equals(version))) {
					packName = "layer_" + layerName + ".lyrs";
				} else {
					packName = "layer_" + layerName + "_" + version + ".lyrs";
				}
				File layerPackage = new File(
						ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
						"BakProject/" + packName);
				// The .lyrs holds the layer archives themselves, the top layer first.
				ZipUtil.zipFiles(layerPackage, "", lyrs.toArray(new File[lyrs.size()]));
			} else {
				String packName;
				if ((version == null) || ("".equals(version))) {
					packName = "layer_" + layerName + ".lyr";
				} else {
					packName = "layer_" + layerName + "_" + version + ".lyr";
				}
				File layerPackage = new File(
						ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
						"BakProject/" + packName);
				// Without multiLayer, lyrs holds only the top layer's archive, so index 0 is the
				// whole package.
				FileUtils.copyFile(lyrs.get(0), layerPackage);
			}
		} catch (IOException e) {
			throw new ERPException(String.format("打包层%s的整体部署包时出现错误：", layerName), e);
		}
	}
}
