/*
 * Parses incoming entity XML and picks the entity type from the root element's name. It hands the
 * document to GOTEntityManager to get an Entity, whose save, delete, promote or sync method does
 * the work. Every public method is synchronized on this instance, so at most one runs at a time
 * per manager object. Menu order is kept apart from entities, in the GOT.xml of whichever
 * solution, plugin, extension or layer the current LayerChainContext points at.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 实体操作管理，GOT模型非事务安全，操作串行执行
 */
public class EntityManagerImpl implements EntityManager {

	@Override
	public synchronized String saveEntity(String xml) {
		return getEntity(EntityOperation.Save, xml).save();
	}

	@Override
	public synchronized String updateEntityAlone(String xml) {
		// The entity is built with the same Save operation as saveEntity; only the Entity method
		// called on it differs, as with promoteEntity.
		return getEntity(EntityOperation.Save, xml).updateAlone();
	}

	@Override
	public synchronized String deleteEntity(String xml) {
		// 当前层创建的删除，下层创建的回抽
		return getEntity(EntityOperation.Delete, xml).delete(false);
	}

	@Override
	public synchronized String promoteEntity(String xml) {
		return getEntity(EntityOperation.Save, xml).promote();
	}

	@Override
	public synchronized String syncEntity(String xml) {
		return getEntity(EntityOperation.Sync, xml).sync();
	}

	/**
	 * 同步当前层的全部该类型实体，返回未成功的结果
	 */
	@Override
	public synchronized String syncEntitys(EntityType entityType) {
		StringBuilder result = new StringBuilder();
		String currentLayer = LayerChainContext.getCurrentLayer();
		// Entities come from GOTManager, but each is rebuilt through GOTEntityManager from its own
		// document before syncing.
		for (Element element : ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType).values()) {
			// Only entities whose modifiedLayer equals the current layer are synced; entities
			// owned by other layers are skipped.
			if (currentLayer.equals(element.attributeValue("modifiedLayer"))) {
				String syncResult = ObjectContainer.getInstance(GOTEntityManager.class)
						.getEntity(EntityOperation.Sync, entityType, element.getDocument()).sync();
				// Any result other than the string true counts as a failure. For example, entity
				// Order returning no file adds the line Order: no file. An empty return means
				// everything synced or nothing matched.
				if (!"true".equals(syncResult)) {
					result.append(element.attributeValue("name")).append(": ").append(syncResult).append("\n");
				}
			}
		}
		return result.toString();
	}

	/**
	 * 菜单顺序保存在当前编辑范围GOT目录的GOT.xml中（MenuOrder/Menu）
	 */
	@Override
	public synchronized List<String> getMenuOrder() {
		List<String> menus = new ArrayList<>();
		File file = getGOTFile();
		if (file.exists()) {
			// Menus are read in document order, so the list keeps the saved order; a missing file
			// yields an empty list.
			List<Element> elements = FileIOXML.loadDocument(file.getAbsolutePath()).getRootElement().selectNodes("MenuOrder/Menu");
			for (Element element : elements) {
				menus.add(element.getText());
			}
		}
		return menus;
	}

	@Override
	public synchronized void saveMenuOrder(List<String> menus) {
		File file = getGOTFile();
		// A missing file starts a new document with a GOT root, so the first save creates GOT.xml.
		Document doc = file.exists() ? FileIOXML.loadDocument(file.getAbsolutePath()) : DocumentHelper.createDocument(DocumentHelper.createElement("GOT"));
		Element menuOrder = doc.getRootElement().element("MenuOrder");
		if (menuOrder != null) {
			// Removing the old MenuOrder first replaces the saved order instead of appending to
			// it; other children of the root are kept.
			doc.getRootElement().remove(menuOrder);
		}
		menuOrder = doc.getRootElement().addElement("MenuOrder");
		for (String menu : menus) {
			// An empty list still writes an empty MenuOrder element, which reads back as an empty
			// list.
			menuOrder.addElement("Menu").setText(menu);
		}
		// saveDocument reports failure by returning false, and that is turned here into an
		// ERPException carrying the file path.
		if (!FileIOXML.saveDocument(file.getAbsolutePath(), doc)) {
			throw new ERPException("保存菜单顺序错误：" + file.getAbsolutePath());
		}
	}

	private File getGOTFile() {
		String layer = LayerChainContext.getCurrentLayer();
		String solution = LayerChainContext.getCurrentSolutionName();
		File gotDir;
		// Layers app, plg and ext resolve to the current solution's, plugin's or extension's GOT
		// directory; any other layer uses its own GOT directory. For example, layer plg with
		// solution Sales and plugin P1 uses the plugin GOT directory for Sales and P1.
		if ("app".equals(layer)) {
			gotDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(solution);
		} else if ("plg".equals(layer)) {
			gotDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginGOTDir(solution,
					LayerChainContext.getCurrentSolutionPluginName());
		} else if ("ext".equals(layer)) {
			gotDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(solution);
		} else {
			gotDir = ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(layer);
		}
		return new File(gotDir, "GOT.xml");
	}

	private Entity getEntity(EntityOperation operation, String xml) {
		Document doc;
		try {
			// Malformed XML becomes an ERPException wrapping the dom4j error.
			doc = DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			throw new ERPException(e);
		}
		// The root element name must match an EntityType constant exactly. A root named Menu gives
		// EntityType.Menu, while an unknown name makes valueOf throw IllegalArgumentException.
		return ObjectContainer.getInstance(GOTEntityManager.class).getEntity(operation,
				EntityType.valueOf(doc.getRootElement().getName()), doc);
	}
}
