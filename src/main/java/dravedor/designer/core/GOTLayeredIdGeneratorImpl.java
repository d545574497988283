/*
 * Allocates new GOT entity ids per layer. The layers app, plg and ext are passed to their own
 * generators. Any other layer must pass the layer edit check, after which nextId takes the stored
 * counter for the type from that layer's got/Ids.xml and writes it back incremented. nextId is
 * static synchronized, so allocations in one JVM run one at a time.
 */
package dravedor.designer.core;

import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGenerator;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 按层分配GOT实体标识：app、plg、ext分别交给方案、方案插件、方案扩展包的标识器，其它层从该层的got/Ids.xml分配不带前缀的标识
 */
public class GOTLayeredIdGeneratorImpl implements GOTIdGenerator {

	@Override
	public String getId(String layerName, String solutionName, String solutionPluginName, EntityType entityType) {
		// The delegates are registered after this class, so they are looked up on each call.
		if ("app".equals(layerName))
			return ObjectContainer.getInstance(SolutionGOTIdGenerator.class).getId(solutionName, entityType);
		// plg receives the plugin name, while app and ext both receive the solution name.
		if ("plg".equals(layerName))
			return ObjectContainer.getInstance(SolutionPluginGOTIdGenerator.class).getId(solutionPluginName, entityType);
		if ("ext".equals(layerName))
			return ObjectContainer.getInstance(SolutionExtensionGOTIdGenerator.class).getId(solutionName, entityType);

		// Edit rights are checked before Ids.xml is read, so a refused caller never advances the
		// counter.
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(layerName))
			throw new ERPException(ERPExceptionType.WARN, String.format("您并没有%s层的编辑权限！", layerName));
		String pathIds = new File(ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName).getLayerModelDir(), "got/Ids.xml").getAbsolutePath();
		// No namespace is passed, so ids from ordinary layers are the bare counter value.
		return nextId(pathIds, entityType, null);
	}

	/**
	 * Hands out the "next" counter of the type (per current user in a "multi-user" file), prefixed
	 * with "namespace." when a namespace is given, and writes the counter plus one back.
	 */
	public static synchronized String nextId(String pathIds, EntityType type, String namespace) {
		Document doc = FileIOXML.loadDocument(pathIds);
		String xpath;
		// 无type属性的旧格式：编号不区分用户
		if (doc.getRootElement().attribute("type") == null) {
			xpath = String.format("Id[@type='%s']", type);
		} else {
			if (!"multi-user".equals(doc.getRootElement().attributeValue("type")))
				throw new ERPException("Ids.xml文件的格式不正确");
			// The multi-user format keeps a separate counter per user under User elements, keyed
			// by the current user id from LayerChainContext.
			xpath = String.format("User[@id='%s']/Id[@type='%s']", LayerChainContext.getCurrentUserId(), type);
		}

		Element eId = (Element) doc.getRootElement().selectSingleNode(xpath);
		if (eId != null) {
			String sId = eId.attributeValue("next");
			// E.g. next="105" with namespace "abc" gives the id "abc.105" and stores next="106".
			// Without a namespace the id is "105".
			String id = namespace == null ? sId : namespace + "." + sId;
			// 再次检测下，当前的id是否已经存在
			if (ObjectContainer.getInstance(GOTManager.class).getEntity(id) != null)
				throw new ERPException("与之前的entityId存在重复:\n" + id + "...");
			// Long.parseLong throws NumberFormatException on a non-numeric next value before
			// anything is written.
			eId.attribute("next").setValue(String.valueOf(Long.parseLong(sId) + 1));
			// The id is returned only after the incremented counter has been saved. If the save
			// reports failure, control falls through to the error below.
			if (FileIOXML.saveDocument(pathIds, doc))
				return id;
		}
		// Reached when the type has no Id element (for this user in the multi-user format) or when
		// the save fails.
		throw new ERPException(ERPExceptionType.ERROR, String.format("无法从%s获取%s类型下一个节点编号", pathIds, type.name()));
	}
}
