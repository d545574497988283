/*
 * Exports, imports and deletes modules, a module being all GOT entities whose id attribute starts
 * with a given prefix. Export copies each entity's XML file unchanged into a zip under the
 * container directory. Import first requires edit rights on the current layer. It writes each .xml
 * entry back to its entity file after moving every layered element to the current layer, then
 * reloads the GOT. Delete removes the entities through EntityManager in descending type-code order
 * and reports all failures together.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.EntityManager;
import dravedor.designer.got.GOTManager;
import dravedor.designer.services.ModuleService;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 模块文件是zip，每个实体一项，项名为"实体类型/实体名称.xml"，内容为实体文件。
 */
public class ModuleServiceImpl implements ModuleService {

	private static Logger log = Logger.getLogger(ModuleServiceImpl.class);

	@Override
	public String exportModule(String entityPrefix) {
		List<Element> entityElements = getModuleEntitys(entityPrefix);
		// The file name depends only on the prefix, so exporting the same prefix again replaces
		// the earlier zip.
		String path = "designer/tmp/modules/Module_" + entityPrefix + ".zip";
		File moduleFile = new File(getContainerDir(), path);
		moduleFile.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(moduleFile))) {
			for (Element entityElement : entityElements) {
				File entityFile = GOTHelper.getEntityXmlPath(entityElement);
				// The entry folder is the entity element's tag name, and the file part is the
				// entity file's own name.
				zip.putNextEntry(new ZipEntry(entityElement.getName() + "/" + entityFile.getName()));
				zip.write(FileUtils.readFileToByteArray(entityFile));
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new ERPException("导出模块错误：" + moduleFile.getAbsolutePath(), e);
		}
		log.info(String.format("模块已导出：%s，共%d个实体", moduleFile.getAbsolutePath(), entityElements.size()));
		return path;
	}

	@Override
	public void importModule(String moduleFile) {
		String layerName = LayerChainContext.getCurrentLayer();
		// Edit rights on the current layer are checked before any file is read or written.
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(layerName)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("您并没有%s层的编辑权限！", layerName));
		}
		// A relative path is resolved against the container directory rather than the working
		// directory.
		File file = new File(moduleFile);
		if (!file.isAbsolute()) {
			file = new File(getContainerDir(), moduleFile);
		}
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				// Only .xml file entries are imported; directories and other files are skipped.
				if (entry.isDirectory() || !entry.getName().endsWith(".xml")) {
					continue;
				}
				Document document = new SAXReader().read(zip.getInputStream(entry));
				// 实体及其各节点都归入当前层
				List<Element> layeredElements = document.selectNodes("//*[@createdLayer or @modifiedLayer]");
				for (Element layeredElement : layeredElements) {
					layeredElement.addAttribute("createdLayer", layerName);
					layeredElement.addAttribute("modifiedLayer", layerName);
				}
				// The target path is derived from the document's root element, not from the zip
				// entry name.
				File entityFile = GOTHelper.getEntityXmlPath(document.getRootElement());
				if (!FileIOXML.saveDocument(entityFile.getAbsolutePath(), document)) {
					// Entries saved before a failing entry stay written, and the GOT is reloaded
					// only when every entry succeeds.
					throw new ERPException("保存实体文件错误：" + entityFile.getAbsolutePath());
				}
			}
		} catch (IOException | DocumentException e) {
			throw new ERPException("导入模块错误：" + file.getAbsolutePath(), e);
		}
		DesignerServer.reloadGOT();
	}

	@Override
	public void deleteModule(String entityPrefix) {
		EntityManager entityManager = ObjectContainer.getInstance(EntityManager.class);
		StringBuilder errors = new StringBuilder();
		// 按实体类型代码从大到小删除，引用方（菜单、表单等）先于被引用的表、数据类型、枚举
		List<Element> entityElements = getModuleEntitys(entityPrefix);
		// Sorts by the two-character type code, descending, as text. Example: ids ending in .2a01
		// and .1b05 give codes 2a and 1b, so the 2a entity is deleted first.
		entityElements.sort(Comparator.comparing((Element element) -> getEntityTypeCode(element.attributeValue("id"))).reversed());
		for (Element entityElement : entityElements) {
			// Every entity is attempted even after a failure. Failure messages are collected line
			// by line and thrown once at the end.
			String result = entityManager.deleteEntity(entityElement.asXML());
			if (!GOTServiceImpl.isSuccess(result)) {
				errors.append(result).append(System.lineSeparator());
			}
		}
		if (errors.length() > 0) {
			throw new ERPException(ERPExceptionType.WARN, errors.toString());
		}
	}

	private List<Element> getModuleEntitys(String entityPrefix) {
		List<Element> entityElements = ObjectContainer.getInstance(GOTManager.class).getEntitys().values().stream()
				.filter(element -> element.attributeValue("id").startsWith(entityPrefix)).collect(Collectors.toList());
		if (entityElements.isEmpty()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("不存在编号以%s开头的实体", entityPrefix));
		}
		return entityElements;
	}

	private static String getEntityTypeCode(String entityId) {
		// Takes the part after the last dot, or the whole id if it has no dot, then its first two
		// characters, or fewer if it is shorter.
		String simpleId = entityId.substring(entityId.lastIndexOf(".") + 1);
		return simpleId.substring(0, Math.min(2, simpleId.length()));
	}

	private File getContainerDir() {
		return ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir();
	}
}
