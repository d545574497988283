/*
 * Creates and recycles ordinary layers on disk. Creation checks the name, then takes the topmost
 * ordinary layer as the new layer's lower layer. It rebuilds the GOT directory with GOT.xml and an
 * Ids.xml for the next level, writes Layer.xml, makes the lib and classes directories and creates
 * the Java and client source trees. Recycling rolls back every table of the layer through entity
 * deletion, then removes its lib, model, layer, source and compiled class directories. Both
 * operations end by clearing the cached layer levels.
 */
package dravedor.designer.core;

import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * LayerFactory实现类，步骤与SolutionFactoryImpl相同；新层位于当前最上面的普通层之上。
 * The static helpers are shared with SolutionExtensionFactoryImpl.
 */
public class LayerFactoryImpl implements LayerFactory {
	private static Logger log = Logger.getLogger(LayerFactoryImpl.class);

	/**
	 * Upper-layer value that marks the end of the chain, treated like a blank upper layer.
	 */
	private static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	@Override
	public void createLayer(String layerName, String namespace, String label, boolean enableSpec) {
		log.info(String.format("开始创建层：%s", layerName));
		log.info("检查层的合法性");
		// Checks run before any directory is touched, so a rejected name leaves the file system
		// unchanged.
		checkLayerForCreate(layerName);
		// The lower layer is chosen before the new layer exists, so the new layer goes directly
		// above the current topmost ordinary layer.
		LayerDefination lowerLayer = getTopLayer();
		LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);

		log.info("创建新层的GOT目录及子目录，生成GOT.xml、Ids.xml文件");
		File gotDir = layerLocator.getLayerGOTDir(layerName);
		// Any leftover GOT directory with the same name is deleted first, so the new layer starts
		// from freshly generated files.
		delete(gotDir, String.format("未能删除%s层的GOT模型根目录！", layerName));
		// The level is the lower layer's level plus one, e.g. a lower layer at level 2 gives an
		// Ids.xml generated for level 3.
		createGOTDirs(gotDir, layerName,
				ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(lowerLayer.getLayerName()) + 1);

		log.info(String.format("在新创建层的根目录下生成层定义文件%s", "Layer.xml"));
		// The layer dir holds Layer.xml and got/, so it is the parent of the GOT dir.
		ObjectContainer.getInstance(LayerDefiner.class).defineLayer(gotDir.getParentFile().getAbsolutePath(), namespace,
				layerName, label, "1.0", lowerLayer.getLayerName(), lowerLayer.getLayerVersion(), enableSpec);
		// Cached levels are dropped once the new definition exists, so later lookups recompute
		// from the layer definitions.
		LayerLevelManagerImpl.clear();

		log.info("创建层的lib及classes目录");
		layerLocator.getLayerLibDir(layerName).mkdirs();
		// The classes directory is resolved through LayerDefinationManager, so it relies on the
		// layer just defined being found there.
		new File(ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName).getLayerBinaryDir(), "classes").mkdirs();

		log.info("在源代码目录下创建层的目录及子目录");
		File sourceDir = layerLocator.getLayerSourceDir(layerName);
		delete(sourceDir, String.format("未能删除%s层的Java源代码根目录！", layerName));
		// The Java source directories are recreated empty after any old source tree has been
		// deleted.
		createSourceDirs(sourceDir);
		File clientSourceRootDir = layerLocator.getLayerClientSourceRootDir(layerName);
		// For a layer, the package JS directory name and the package name are both the layer name
		// and the relative path is empty. The config scripts go to cfgs/<layer> beside the client
		// source root.
		createClientSourceDir(layerName, clientSourceRootDir, layerLocator.getLayerClientSourceDir(layerName),
				new File(clientSourceRootDir.getParentFile(), "cfgs/" + layerName), layerName, "");

		log.info(String.format("成功创建层：%s", layerName));
	}

	@Override
	public void recycleLayer(String layerName) {
		log.info(String.format("开始销毁（回收）层：%s", layerName));
		log.info("检查待回收层的合法性");
		// Name and permission are checked before any table is rolled back or any directory
		// removed.
		if (StringUtils.isBlank(layerName))
			throw new ERPException(ERPExceptionType.WARN, "层名不能为空字符串！");
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canRecycle(layerName))
			throw new ERPException(String.format("不允许回收%s层！", layerName));

		LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
		// Fetched before deletion because the model, layer and binary paths come from this
		// definition.
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
		log.info("处理Table，对层中的所有Table进行回滚操作");
		// Tables are rolled back while the GOT files still exist. rollbackTables throws at the
		// first failing table, which leaves every directory in place.
		rollbackTables(new File(layerLocator.getLayerGOTDir(layerName), "datadictionary/tables"));

		log.info("删除层的lib目录、模型目录、源代码目录及已编译出来的classes");
		// Deletion order is lib, model directory, layer directory, source, then compiled classes
		// under dravedor/erp/layers/<layer>. delete skips any directory that is missing.
		delete(layerLocator.getLayerLibDir(layerName), String.format("未能删除%s层的Lib根目录！", layerName));
		delete(new File(layer.getLayerModelDir()), String.format("未能删除%s层的GOT模型根目录！", layerName));
		delete(new File(layer.getLayerDir()), String.format("未能删除%s层的根目录！", layerName));
		delete(layerLocator.getLayerSourceDir(layerName), String.format("未能删除%s层的Java源代码根目录！", layerName));
		delete(new File(layer.getLayerBinaryDir(), "classes/dravedor/erp/layers/" + layerName),
				String.format("未能删除%s层的class根目录！", layerName));
		// Clears the cached levels so the removed layer is not served from the cache.
		LayerLevelManagerImpl.clear();

		log.info(String.format("成功销毁（回收）层：%s", layerName));
	}

	/**
	 * Permission is checked first, then a blank name, then a clash with app, plg, ext or an
	 * existing layer. Each failure throws.
	 */
	private void checkLayerForCreate(String layerName) {
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canCreate(layerName))
			throw new ERPException(String.format("当前层为%s，无法创建名为%s的层！", LayerChainContext.getCurrentLayer(), layerName));
		if (StringUtils.isBlank(layerName))
			throw new ERPException(ERPExceptionType.WARN, "层名不能为空字符串！");
		if (SourceBasedLayerAuthorizationManagerImpl.isSolutionLayer(layerName)
				|| ObjectContainer.getInstance(LayerDefinationManager.class).layerExists(layerName))
			throw new ERPException(String.format("层名冲突，系统中已存在名为%s的层！", layerName));
	}

	/**
	 * 从最底层沿上层查找最上面的普通层（不含app、plg、ext）
	 */
	private LayerDefination getTopLayer() {
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = manager.getRootLayer();
		// Walks upward from the root layer and stops when the upper layer is blank, the end
		// marker, a solution layer or undefined. E.g. the chain base, mid, app returns mid.
		while (true) {
			String upperLayer = layer.getUpperLayer();
			if (StringUtils.isBlank(upperLayer) || NO_MORE_LAYER.equals(upperLayer)
					|| SourceBasedLayerAuthorizationManagerImpl.isSolutionLayer(upperLayer) || !manager.layerExists(upperLayer))
				return layer;
			layer = manager.getLayer(upperLayer);
		}
	}

	/**
	 * 创建GOT目录及子目录，由模板生成GOT.xml，以Ids.xslt生成指定层及层级的Ids.xml
	 */
	public static void createGOTDirs(File gotDir, String layer, int layerLevel) {
		// Creates the fixed set of model subdirectories. mkdirs also creates gotDir itself when it
		// is missing.
		for (String dir : new String[] { "datadictionary/datatypes", "datadictionary/enums", "datadictionary/maps",
				"datadictionary/tables", "classes", "forms", "menuitems", "menus", "queries", "reports" })
			new File(gotDir, dir).mkdirs();
		try {
			// GOT.xml is copied from the classpath template /Template/GOT.xml.
			FileUtils.copyURLToFile(LayerFactory.class.getResource("/Template/GOT.xml"), new File(gotDir, "GOT.xml"));
		} catch (IOException e) {
			throw new ERPException(String.format("为%s层创建GOT.xml文件时出现错误！", layer), e);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("Layer", layer);
		params.put("LayerLevel", layerLevel);
		// Ids.xml comes from transforming an empty template document with Ids.xslt, with Layer and
		// LayerLevel passed as stylesheet parameters.
		XMLHelper.transform(LayerFactory.class.getResource("/Xslt/Solution/Ids.xslt"),
				LayerFactory.class.getResource("/Template/EMPTY.xml"), new File(gotDir, "Ids.xml").getAbsolutePath(), params);
	}

	/**
	 * 创建Java源代码目录及子目录
	 */
	public static void createSourceDirs(File sourceDir) {
		for (String dir : new String[] { "classes/base", "core", "datatypes", "enums", "forms", "jobs", "reports",
				"services", "tables/base", "utils", "imports", "menuitems" })
			new File(sourceDir, dir).mkdirs();
	}

	/**
	 * 创建前台源码目录及forms子目录，在配置目录下由/Front模板生成base.js、defaults.js、dist.js，并生成空的index.js
	 */
	public static void createClientSourceDir(String packageJsDirName, File clientSourceRootDir, File clientSourceDir,
			File configJSDir, String packageName, String relattivePath) {
		// mkdirs creates clientSourceDir as well as its forms subfolder.
		new File(clientSourceDir, "forms").mkdirs();
		// ${sourcePath} is where the client sources sit below the client root, e.g. "/a/b/layers/ext".
		String sourcePath = clientSourceDir.getAbsolutePath().substring(clientSourceRootDir.getAbsolutePath().length())
				.replace(File.separatorChar, '/');
		try {
			configJSDir.mkdirs();
			for (String name : new String[] { "base.js", "defaults.js", "dist.js" }) {
				File jsFile = new File(configJSDir, name);
				FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/" + name), jsFile);
				// Each template is copied, then read back and rewritten with its placeholders
				// replaced. E.g. packageName "ext" turns ${packageJsFileName} into "ext.js", and
				// ${relativeSourceDir} becomes the last path segment of the root directory.
				FileUtils.write(jsFile, FileUtils.readFileToString(jsFile, "UTF-8")
						.replace("${packageJsDirName}", packageJsDirName).replace("${packageJsFileName}", packageName + ".js")
						.replace("${relattivePath}", relattivePath).replace("${sourcePath}", sourcePath)
						.replace("${relativeSourceDir}", clientSourceRootDir.getName()), "UTF-8");
			}
			// index.js at the client source root is overwritten with an empty file on every call.
			FileUtils.write(new File(clientSourceRootDir, "index.js"), "", "utf-8");
		} catch (IOException e) {
			throw new ERPException(String.format("创建%s客户端源代码配置文件错误", packageJsDirName), e);
		}
	}

	/**
	 * 对目录中的所有Table进行回滚操作（同SolutionFactoryImpl），出错即停止
	 */
	public static void rollbackTables(File tablesDir) {
		// listFiles returns null when the directory is missing or unreadable, and that is treated
		// as nothing to roll back.
		File[] tables = tablesDir.listFiles();
		if (tables == null)
			return;
		log.info(String.format("有%s张Table需要进行回滚操作", tables.length));
		for (File table : tables) {
			if (!table.getName().endsWith(".xml")) {
				log.warn(String.format("%s不是合法的Table文件，跳过处理", table.getName()));
				continue;
			}
			// Cuts the name at the first ".xml", e.g. Orders.xml gives Orders.
			String tableName = table.getName().substring(0, table.getName().indexOf(".xml"));
			GOTEntityManager entityManager = ObjectContainer.getInstance(GOTEntityManager.class);
			Entity tableEntity = entityManager.getEntity(EntityOperation.Delete, EntityType.Table,
					entityManager.getEntityId(EntityType.Table, tableName));
			log.info(String.format("对%s表进行回滚操作", tableName));
			// delete(true) returns an XML fragment as text. It is wrapped in a Result element so
			// that several top-level nodes or bare text still parse.
			String result = tableEntity.delete(true);
			try {
				Element resultElement = DocumentHelper.parseText("<Result>" + result + "</Result>").getRootElement();
				// Failure means the trimmed text starts with false or the result has any Error
				// child. E.g. "true" passes, while "false" or an Error element throws and stops
				// the loop.
				if (resultElement.getTextTrim().startsWith("false") || resultElement.elements("Error").size() > 0)
					throw new ERPException(ERPExceptionType.ERROR, String.format("对%s表进行回滚操作时出现错误：%s", tableName, result));
			} catch (DocumentException e) {
				// Result text that cannot be parsed is also treated as a failed rollback.
				throw new ERPException(ERPExceptionType.ERROR, String.format("对%s表进行回滚操作时出现错误：%s", tableName, result), e);
			}
		}
	}

	/**
	 * Deletes the directory recursively only if it exists, so a missing directory is not an error.
	 * An IOException becomes an ERPException carrying the given message.
	 */
	public static void delete(File dir, String message) {
		try {
			if (dir.exists())
				FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			throw new ERPException(message, e);
		}
	}
}
