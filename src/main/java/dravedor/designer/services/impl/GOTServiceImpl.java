/*
 * Implements the designer's GOT service by handing entity save, delete, sync, promote and lookup
 * calls to EntityManager, GOTManager and other components fetched from ObjectContainer. After a
 * successful save, delete, revert or promote it records a matching command through
 * PluginListenerUtils. EntityManager reports results as text, and isSuccess treats a text starting
 * with "false\n" or "<Error>" as failure. Lookups by type, the visible-entity map and new ids are
 * filtered or built from the current layer, solution and solution plugin held by
 * LayerChainContext. The larger routines work on dom4j copies of entity XML: one reorders form
 * data-source fields to a table's field order, and another moves an entity to a different created
 * layer, rewriting ids, references, files and Java sources.
 */
package dravedor.designer.services.impl;

import com.alibaba.fastjson.JSONObject;
import com.ximpleware.NavException;

import dravedor.designer.compare.EntityCompare;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.result.EntityResult;
import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.GOTIdGenerator;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.got.EntityManager;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefEntity;
import dravedor.designer.got.RefInner;
import dravedor.designer.got.tracing.NodeHelper;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.KettleService;
import dravedor.designer.services.ModuleService;
import dravedor.designer.utils.DesignDoc;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.PluginListenerUtils;
import dravedor.designer.utils.ZipUtil;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds no instance fields besides the static logger; components such as EntityManager and
 * GOTManager are fetched from ObjectContainer inside each method rather than kept, so the methods
 * need no setup call first.
 */
public class GOTServiceImpl implements GOTService {
	/**
	 * 日志
	 */
	private static Logger log = Logger.getLogger(GOTServiceImpl.class);

	/**
	 * Passes the XML straight to EntityManager and, unlike saveEntity, records no plugin command
	 * whatever the result.
	 */
	@Override
	public String updateEntityAlone(String xml) {
		return ObjectContainer.getInstance(EntityManager.class).updateEntityAlone(xml);
	}

	/**
	 * The delete runs before the submitted XML is parsed, so a malformed document still reaches
	 * EntityManager and only afterwards surfaces as an ERPException; the plugin delete command,
	 * keyed by the root element name and its name attribute, is recorded only when isSuccess
	 * accepts the result text.
	 */
	@Override
	public String deleteEntity(String xml) {
		String result = ObjectContainer.getInstance(EntityManager.class).deleteEntity(xml);
		try {
			Element root = DocumentHelper.parseText(xml).getRootElement();
			if (isSuccess(result))
				PluginListenerUtils.appendDeleteEntityCommand(root.getName(), root.attributeValue("name"));
			return result;
		} catch (DocumentException e) {
			throw new ERPException(e);
		}
	}

	@Override
	public String getNodeExtends(String nodeType, String entityId, String innerId) {
		return NodeHelper.getNodeExtends(nodeType, entityId, innerId);
	}

	@Override
	public String getNodeRef(String nodeType, String entityId, String innerId) {
		return NodeHelper.getNodeRef(nodeType, entityId, innerId);
	}

	@Override
	public EntityNode getEntity(String entityId) {
		return ObjectContainer.getInstance(GOTManager.class).getEntityNode(entityId);
	}

	/**
	 * Keeps every entity of the type except those whose modifiedLayer is app, plg or ext while the
	 * current layer is outside those three. For example an entity modified in plg is returned when
	 * the current layer is ext or app, but dropped when the current layer has any other name; an
	 * entity modified in another layer is returned in every case.
	 */
	@Override
	public List<EntityNode> getEntity(EntityType entityType) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);

		String currentLayer = LayerChainContext.getCurrentLayer();

		return gotManager.getEntityNodes(entityType).stream().filter(entityNode -> {
			String modifiedLayer = null;
			// NavException is checked and the stream lambda cannot throw it, so it is rethrown as
			// a RuntimeException, which aborts the whole stream.
			try {
				modifiedLayer = entityNode.getModifiedLayer();
			} catch (NavException e) {
				throw new RuntimeException("获取实体修改层错误", e);
			}
			if ("app".equals(modifiedLayer) || "plg".equals(modifiedLayer) || "ext".equals(modifiedLayer)) {
				if ("app".equals(currentLayer) || "plg".equals(currentLayer) || "ext".equals(currentLayer)) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}).collect(Collectors.toList());
	}

	/**
	 * Builds a map from entity type to a map of entity id to entity XML, holding the entities
	 * visible from the current layer context. An entity is visible when its modifiedLayer level is
	 * no higher than the current layer's level and, for solution entities, its namespace fits the
	 * current solution or solution plugin by the per-layer rules below.
	 */
	@Override
	public Map<EntityType, Map<String, String>> getGOTEnttiys() {
		Map<EntityType, Map<String, String>> entityXmls = new HashMap<>();

		// The eight types are seeded up front so callers find these keys, with empty maps, even
		// when nothing of that type is visible.
		entityXmls.put(EntityType.Enum, new HashMap<>());
		entityXmls.put(EntityType.DataType, new HashMap<>());
		entityXmls.put(EntityType.Table, new HashMap<>());
		entityXmls.put(EntityType.Form, new HashMap<>());
		entityXmls.put(EntityType.MenuItem, new HashMap<>());
		entityXmls.put(EntityType.Menu, new HashMap<>());
		entityXmls.put(EntityType.Report, new HashMap<>());
		entityXmls.put(EntityType.Class, new HashMap<>());

		String layerName = LayerChainContext.getCurrentLayer(); // 获取当前层名称
		String solutionName = LayerChainContext.getCurrentSolutionName(); // 获取当的方案名称
		String solutionPluginName = LayerChainContext.getCurrentSolutionPluginName(); // 获取当前的方案插件名称

		// With no current layer the seeded maps are returned empty, before any level lookup is
		// attempted.
		if (StringUtils.isBlank(layerName)) { // 运行环境未设置
			return entityXmls;
		}

		int level = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(layerName); // 获取当层的层次级别

		Collection<Element> entityElements = ObjectContainer.getInstance(GOTManager.class).getEntitys().values();
		for (Element entityElement : entityElements) {
			String createdLayer = entityElement.attributeValue("createdLayer");
			String modifiedLayer = entityElement.attributeValue("modifiedLayer");
			// Entities already promoted above the current layer are hidden: with the current layer
			// at level 2, an entity whose modifiedLayer has level 3 is skipped while one at level
			// 2 or lower is kept.
			if (ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(modifiedLayer) > level) { // 已提升到上层
				continue;
			}

			String entityId = entityElement.attributeValue("id");

			if (ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(entityId)) { // 定制造化实体
				// The namespace is the id text before its last dot, so an id such as abc.100 gives
				// abc; it is compared with the current solution or solution plugin name below.
				String entityNamespace = entityId.substring(0, entityId.lastIndexOf("."));

				// In the app layer only entities whose namespace equals the current solution name
				// are kept.
				if ("app".equals(layerName)) { // 业务层，仅显示当前方案
					if (!solutionName.equals(entityNamespace)) { // 非当前方案
						continue;
					}
				} else if ("plg".equals(layerName)) { // 插件层，仅显示当前方案插件、创建层为业务层则为当前方案
					// In the plg layer an app-created entity must sit in the current solution and
					// a plg-created one in the current solution plugin; an entity created in any
					// other layer passes this part unchecked and goes straight to the plugin check
					// below.
					if ("app".equals(createdLayer)) { // 创建层为业务层
						if (!solutionName.equals(entityNamespace)) { // 创建方案与当前方案不一致
							continue;
						}
					} else if ("plg".equals(createdLayer)) { // 创建层为插件
						if (!solutionPluginName.equals(entityNamespace)) { // 创建方案插件与当前方案插件不一致
							continue;
						}
					}

					// This check looks at the current plugin, not at the entity, so when the
					// current plugin belongs to another solution every solution entity is hidden
					// in the plg layer.
					SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
					if (!solutionPlugin.getSolutionName().equals(solutionName)) { // 当前方案插件不属于当前方案
						continue;
					}
				} else if ("ext".equals(layerName)) { // 扩展层，仅显示当前方案、创建层为插件时仅显示当前方案对应的方案插件
					// In the ext layer a plugin-created entity is kept when the plugin hosting it
					// belongs to the current solution, while any other entity must carry the
					// current solution as its namespace.
					if ("plg".equals(createdLayer)) { // 创建层为插件
						String hostingSolutionPluginName = ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolutionPlugin(entityId);

						SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(hostingSolutionPluginName);
						if (!solutionPlugin.getSolutionName().equals(solutionName)) { // 当前方案插件不属于当前方案
							continue;
						}
					} else { // 创建层为非插件
						if (!solutionName.equals(entityNamespace)) { // 非当前方案
							continue;
						}
					}
				}
			}

			// The element name must match an EntityType constant, or valueOf throws
			// IllegalArgumentException; types outside the eight seeded ones get their inner map on
			// first use.
			EntityType entityType = EntityType.valueOf(entityElement.getName());
			if (!entityXmls.containsKey(entityType)) {
				entityXmls.put(entityType, new HashMap<>());
			}
			entityXmls.get(entityType).put(entityId, entityElement.asXML());
		}

		return entityXmls;
	}

	/**
	 * The id is generated for the current layer, solution and solution plugin read from
	 * LayerChainContext; adjustCreatedLayer calls the same generator with explicit target values
	 * instead.
	 */
	@Override
	public String getEntityId(EntityType entityType) {
		String layerName = LayerChainContext.getCurrentLayer();
		String solutionName = LayerChainContext.getCurrentSolutionName();
		String solutionPluginName = LayerChainContext.getCurrentSolutionPluginName();

		return ObjectContainer.getInstance(GOTIdGenerator.class).getId(layerName, solutionName, solutionPluginName, entityType);
	}

	@Override
	public String syncEntity(String xml) {
		return ObjectContainer.getInstance(EntityManager.class).syncEntity(xml);
	}

	/**
	 * Same order as deleteEntity: EntityManager saves first, then the XML is parsed for the root
	 * name and name attribute, and the plugin save command is recorded only when isSuccess accepts
	 * the result.
	 */
	@Override
	public String saveEntity(String xml) {
		String result = ObjectContainer.getInstance(EntityManager.class).saveEntity(xml);
		try {
			Element root = DocumentHelper.parseText(xml).getRootElement();
			if (isSuccess(result))
				PluginListenerUtils.appendSaveEntityCommand(root.getName(), root.attributeValue("name"));
			return result;
		} catch (DocumentException e) {
			throw new ERPException(e);
		}
	}

	@Override
	public List<String> getMenuOrder() {
		return ObjectContainer.getInstance(EntityManager.class).getMenuOrder();
	}

	@Override
	public void saveMenuOrder(List<String> menus) {
		ObjectContainer.getInstance(EntityManager.class).saveMenuOrder(menus);
	}

	@Override
	public String syncEntitys(EntityType entityType) {
		return ObjectContainer.getInstance(EntityManager.class).syncEntitys(entityType);
	}

	/**
	 * Syncs Enum, DataType and Table in that order and returns their result texts joined with no
	 * separator.
	 */
	@Override
	public String syncDataDictionary() {
		return syncEntitys(EntityType.Enum) + syncEntitys(EntityType.DataType) + syncEntitys(EntityType.Table);
	}

	/**
	 * Writes the reference dump under the container directory and returns the path relative to it;
	 * the timestamp has one-second resolution, so two calls within the same second write to the
	 * same file.
	 */
	@Override
	public String printRefGOT() {
		Document refEntitys = ObjectContainer.getInstance(GOTManager.class).printRefEntitys();
		String path = "designer/tmp/refgots/RefGOT_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".xml";
		FileIOXML.saveDocument(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsolutePath() + "/" + path, refEntitys);

		return path;
	}

	/**
	 * A new EntityCompare is created per call, so comparisons share no state.
	 */
	@Override
	public EntityResult compareEntity(IEntity nowEntity, IEntity origEntity) {
		return new EntityCompare().compareEntity(nowEntity, origEntity);
	}

	@Override
	public boolean isSafeMode() {
		return ObjectContainer.getInstance(GOTManager.class).hasSafeMode();
	}

	@Override
	public Object getErrors() {
		return DesignerServer.getErrors();
	}

	@Override
	public void setDesignDoc(String entityId, String innerId, String design, String remark) {
		DesignDoc.setDoc(entityId, innerId, design, remark);
	}

	@Override
	public String getDesignDoc(String entityId, String innerId) {
		return DesignDoc.getDoc(entityId, innerId);
	}
	
	/**
	 * Runs the data dictionary sync first, then Menu, MenuItem, Form, Report and Class,
	 * concatenating each result text in that order.
	 */
	@Override
	public String syncGOT() {
		return syncDataDictionary() + syncEntitys(EntityType.Menu) + syncEntitys(EntityType.MenuItem)
				+ syncEntitys(EntityType.Form) + syncEntitys(EntityType.Report) + syncEntitys(EntityType.Class);
	}

	/**
	 * Uses the same EntityManager delete as deleteEntity, but on failure returns the result before
	 * any parsing, and on success records a revert command that also carries the modifiedLayer
	 * attribute of the submitted XML.
	 */
	@Override
	public String revertEntity(String xml) {
		String result = ObjectContainer.getInstance(EntityManager.class).deleteEntity(xml);
		if (!isSuccess(result)) { // 删除失败,直接返回原始data
			return result;
		}
		
		try {
			Element root = DocumentHelper.parseText(xml).getRootElement();
			PluginListenerUtils.appendRevertEntityCommand(root.getName(), root.attributeValue("name"), root.attributeValue("modifiedLayer"));

			return result;
		} catch (DocumentException e) {
			throw new ERPException(e);
		}

	}

	/**
	 * The modifiedLayer of the submitted XML, read before promotion, is what the plugin command
	 * receives as the hosting layer; a parse error here stops the call before EntityManager is
	 * reached.
	 */
	@Override
	public String promoteEntity(String xml) {
		String hostingLayer = null;
		try {
			Element entityElement = DocumentHelper.parseText(xml).getRootElement();
			hostingLayer = entityElement.attributeValue("modifiedLayer");
		} catch (DocumentException e) {
			throw new ERPException(e);
		}

		// The second parse, after promotion, supplies the root name and name attribute for the
		// plugin command, which is recorded only when isSuccess accepts the result.
		String result = ObjectContainer.getInstance(EntityManager.class).promoteEntity(xml);

		try {
			Element root = DocumentHelper.parseText(xml).getRootElement();
			if (isSuccess(result))
				PluginListenerUtils.appendPromoteEntity(root.getName(), root.attributeValue("name"), hostingLayer);
			return result;
		} catch (DocumentException e) {
			throw new ERPException(e);
		}
	}

	/**
	 * Result texts mark failure by a prefix: "false\n..." or "<Error>..." give false, and any
	 * other text, the empty string included, counts as success. The check is case-sensitive and
	 * anchored at the start, so "<error>" or a leading space counts as success.
	 */
	static boolean isSuccess(String result) {
		if (result.startsWith("false\n")) {
			return false;
		}
		if (result.startsWith("<Error>")) {
			return false;
		}
		return true;
	}

	/**
	 * Reports which of the comma-separated table field ids are still referenced from elsewhere,
	 * returning null when the table has no reference record or no listed field is referenced, and
	 * otherwise a message with a line per blocking field and its reference count.
	 */
	@Override
	public String validateDeleteTableField(String tableId, String joinedTableFieldIds) {
		String[] tableFieldIds = joinedTableFieldIds.split(",");
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(tableId);

		if(refEntity == null) {
			return null;
		}
		
		if(tableFieldIds == null) {
			return null;
		}
		
		String result = null;
		for (String tableFieldId : tableFieldIds) {
			RefInner refInner = refEntity.getRefInner(tableFieldId);
			if(refInner != null) {
				// References whose grandparent element is a FormDataSourceField do not count, so a
				// field referenced three times, once from a form data-source field, reports 2; a
				// field with only such references adds no line.
				int i = 0;
				List<Element> refElements = refInner.getRefInnerPropertys();
				if(refElements.size() > 0) {
					for(Element e : refElements) {
						if(!e.getParent().getParent().getName().equals("FormDataSourceField")) {
							i++;
						}
					}
				}
				if(i != 0) {
					// The result stays null until the first blocking field, which lets the caller
					// tell "nothing to report" apart from a message.
					if(result == null) {
						result = "";
					}
					result += "\nTableField:" + refInner.getElement().attributeValue("name") + "存在" + i + "个节点间关联。";
				}
			}
		}
		
		// The closing notes are appended only when at least one field line was written.
		if(result != null) {
			result += "\n以上字段不允许被删除。";
			result += "\n注：FormDataSourceField不计入。";
		}
		return result;
	}

	@Override
	public void exportModule(String entityPrefix) {
		ObjectContainer.getInstance(ModuleService.class).exportModule(entityPrefix);
	}

	@Override
	public void importModule(String moduleFile) {
		ObjectContainer.getInstance(ModuleService.class).importModule(moduleFile);
	}

	@Override
	public void deleteModule(String entityPrefix) {
		ObjectContainer.getInstance(ModuleService.class).deleteModule(entityPrefix);
	}

	/**
	 * connectionMap is parsed as a JSON object; tables is either a JSON array of names, such as
	 * ["A","B"], which becomes a two-element array, or the literal text null, which ends up as a
	 * null array just as a real null would.
	 */
	@Override
	public void exportDataTransferScript(String connectionMap, String tables) {
		Map<String, String> map = JSONObject.parseObject(connectionMap, Map.class);
		if ("null".equals(tables)) {
			tables = null;
		}
		String[] array = null;
		if (tables != null) {
			List<String> tableList = JSONObject.parseArray(tables, String.class);
			array = tableList.toArray(new String[tableList.size()]);
		}
		ObjectContainer.getInstance(KettleService.class).exportDataTransferScript(map, array);
	}

	/**
	 * Reorders the data-source fields of every form that references the table so they follow the
	 * table's field order, saves each changed form once, then syncs the table's column order in
	 * the database and returns the saved forms' XML, concatenated and compressed. A table with no
	 * reference record still gets the database sync, and an empty form text is passed to
	 * ZipUtil.compress.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public byte[] synchronizeColumnOrder(String tableName) {
		/**
		 * 字段顺序同步步骤: 	1、根据表实体获取所有引用的表单实体 
		 * 					2、分析每个表单的每个数据源列与步骤1的表实体字段顺序关联，排序数据源列。
		 */
		//根据表实体获取所有引用的表单实体
		Element tableElement = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, tableName);
		// Forms are keyed by id, so a form reached through several data sources is reordered in
		// one copy and saved once.
		Map<String, Element> forms = new HashMap<>();

		// 未被引用的表没有要排序的表单，但仍同步数据库列的顺序
		RefEntity tableRefEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(tableElement.attributeValue("id"));
		List<Element> refElements = tableRefEntity == null ? new ArrayList<>() : tableRefEntity.getRefEntityPropertys();
		for (Element refElement : refElements) {
			Element entityElement = GOTHelper.getEntityElement(refElement);
			// A form already met through another data source is taken from the map so further
			// reorders apply to the same copy; otherwise a fresh copy is made so the element held
			// by GOTManager is not edited in place.
			Element refEntity = forms.containsKey(entityElement.attributeValue("id")) ? forms.get(entityElement.attributeValue("id")) : entityElement.createCopy();
			// The type is derived from the referencing entity's id; references from non-form
			// entities are passed over and their copies discarded.
			EntityType entityType = GOTHelper.parseEntityType(refEntity.attributeValue("id"));
			if (entityType == EntityType.Form) {
				// 分析每个表单的每个数据源列与步骤1的表实体字段顺序关联，排序数据源列。
				Element innerElement = refElement.getParent().getParent();
				if ("FormDataSource".equals(innerElement.getName())) {
					Element formDataSourceFields = (Element) refEntity
							.selectSingleNode(String.format("./FormDataSources/FormDataSource[@id='%s']/FormDataSourceFields", innerElement.attributeValue("id")));
					// A copy of the current field list is kept for lookups, then the live list
					// returned by elements() is cleared so fields can be re-added one by one in
					// table order.
					Element sourceFormDataSourceFields = formDataSourceFields.createCopy();
					formDataSourceFields.elements("FormDataSourceField").clear();
					
					// Table fields are walked in table order; for a Component field the fields for
					// its data-type array items, whose Value is fieldName.itemName, are placed
					// first, then the field's own entry whose Value is the bare field name.
					List<Element> tableFields = tableElement.selectNodes("./TableFields/TableField");
					for(int i = 0; i < tableFields.size(); i++) {
						Element tableFieldElement = tableFields.get(i);
						if (tableFieldElement.attributeValue("type").equals("Component")) {
							Element componentDataType = ObjectContainer.getInstance(GOTManager.class).getEntity(GOTHelper.getProperty(tableFieldElement, "Extends").attributeValue("refentityid"));
							List<Element> dataTypeArrayItems = componentDataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
							for(Element dataTypeArrayItem : dataTypeArrayItems) {
								// Example: for table field Amount whose component type has items
								// Currency and Rate, this looks for a data-source field whose
								// Field property references this table and field with Value
								// Amount.Currency, then one with Amount.Rate.
								Element formDataSourceField = (Element) sourceFormDataSourceFields.selectSingleNode(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s.%s']/../../..",
										tableElement.attributeValue("id"), tableFieldElement.attributeValue("id"), tableFieldElement.attributeValue("name"), dataTypeArrayItem.attributeValue("name")));
								if (formDataSourceField != null) {
									formDataSourceFields.add(formDataSourceField.createCopy());
									// Removing the matched field from the lookup copy stops a
									// later table field from matching it again.
									sourceFormDataSourceFields.remove(formDataSourceField);
								}
							}
						}
						
						Element formDataSourceField = (Element) sourceFormDataSourceFields.selectSingleNode(String.format(
								"./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s']/../../..", tableElement.attributeValue("id"),
								tableFieldElement.attributeValue("id"), tableFieldElement.attributeValue("name")));
						// Data-source fields that match no table field are not re-added, so after
						// this loop the list holds only matched fields.
						if(formDataSourceField != null) {
							formDataSourceFields.add(formDataSourceField.createCopy());
							sourceFormDataSourceFields.remove(formDataSourceField);
						}
					}

					// Only forms whose field list was rebuilt are entered, once per id.
					if (forms.get(refEntity.attributeValue("id")) == null) {
						forms.put(refEntity.attributeValue("id"), refEntity);
					}
				}
			}
		}
		
		//保存表单
		StringBuffer formBuffer = new StringBuffer();
		Iterator<Element> iterator = forms.values().iterator();
		while(iterator.hasNext()) {
			Element form = iterator.next();
			String xml = form.asXML();
			// saveEntity is used rather than EntityManager directly, so each form save also
			// records a plugin save command when it succeeds; the result text is not checked and
			// the XML is appended either way.
			saveEntity(xml);
			formBuffer.append(xml);
		}
		
		//同步表列的顺序到数据库
		Database database = ObjectContainer.getInstance(Database.class);
		// The table definition is read from the data dictionary by the entity's name attribute and
		// handed to the database, only after the forms have been saved.
		Datadictionary datadictionary = ObjectContainer.getInstance(Datadictionary.class);
		Table table = datadictionary.readerTable(tableElement.attributeValue("name"));
		database.synchronizeColumnOrder(table);
		
		// 压缩表单实体形成字节码
		return ZipUtil.compress(formBuffer.toString());
	}

	/**
	 * Moves an entity from its created layer to a target layer, provided it was never promoted,
	 * both layers are deployed from source and no reference would end up pointing from a lower
	 * layer to a higher one. Every check runs before any file is touched, and problems found by
	 * the reference checks are collected and thrown together as one warning. The move then writes
	 * a renumbered copy under a newly generated id, rewrites referencing entities, moves the Java
	 * sources and, for a renamed table, renames the database table.
	 */
	@Override
	public void adjustCreatedLayer(String entityId, String targetLayerName, String targetSolutionName, String targetSolutionPluginName) {
		Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		if (entityElement == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("无效的实体节点：%s", entityId));
		}
		
		// The simple name is the text after the last dot, so sol.Customer gives Customer; it is
		// reused for the target name and for Java file names.
		String simpleEntityName = entityElement.attributeValue("name");
		if (simpleEntityName.contains(".")) {
			simpleEntityName = simpleEntityName.substring(simpleEntityName.lastIndexOf(".") + 1);
		}
		
		String createdLayer = entityElement.attributeValue("createdLayer");
		String modifiedLayer = entityElement.attributeValue("modifiedLayer");

		// 校验层次关系
		int sourceLayerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(createdLayer);
		int targetLayerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(targetLayerName);
		// Levels are compared rather than names, so a move between two layers of equal level is
		// refused.
		if (sourceLayerLevel == targetLayerLevel) {
			throw new ERPException(ERPExceptionType.WARN, "原始层与目标层一致，无法修改创建层");
		}

		// An entity whose modifiedLayer differs from its createdLayer has been promoted and cannot
		// be moved.
		if (!createdLayer.equals(modifiedLayer)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("实体节点【%s】已被提升，无法修改创建层", entityId));
		}

		// 校验源层
		if ("app".equals(createdLayer)) {
			// For a solution, plugin or extension layer the owner name is the entity id before its
			// last dot, and that owner must be deployed from source; any other layer is looked up
			// as a plain layer definition.
			String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
			if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("应用【%s】非源码形式部署，无法修改创建层", solutionName));
			}
		} else if ("plg".equals(createdLayer)) {
			String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
			SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
			if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("应用【%s】插件【%s】非源码形式部署，无法修改创建层", solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName()));
			}
		} else if ("ext".equals(createdLayer)) {
			String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
			SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
			if (solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("应用扩展【%s】非源码形式部署，无法修改创建层", solutionName));
			}
		} else {
			LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(createdLayer);
			if (layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("层【%s】非源码形式部署，无法修改创建层", createdLayer));
			}
		}

		// 校验目标层
		if ("app".equals(targetLayerName)) {
			// Each target lookup is null-checked, so an unknown target solution, plugin, extension
			// or layer gives its own warning before the deployment mode is read.
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(targetSolutionName);
			if (solutionDefinition == null) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】不存在，无法修改创建层", targetSolutionName));
			}

			if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】非源码形式部署，无法修改创建层", targetSolutionName));
			}
		} else if ("plg".equals(targetLayerName)) {
			SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(targetSolutionPluginName);
			if (solutionPluginDefinition == null) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】插件【%s】不存在，无法修改创建层", targetSolutionName, targetSolutionPluginName));
			}

			if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】插件【%s】非源码形式部署，无法修改创建层", solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName()));
			}
		} else if ("ext".equals(targetLayerName)) {
			SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(targetSolutionName);
			if (solutionExtension == null) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用扩展【%s】不存在，无法修改创建层", targetSolutionName));
			}

			if (solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用扩展【%s】非源码形式部署，无法修改创建层", targetSolutionName));
			}
		} else {
			LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(targetLayerName);
			if (layerDefination == null) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标层【%s】不存在，无法修改创建层", targetLayerName));
			}

			if (layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标层【%s】非源码形式部署，无法修改创建层", targetLayerName));
			}
		}

		StringBuffer errorMsgBuffer = new StringBuffer();
		String lineSeparator = System.getProperty("line.separator");

		// 校验当前实体节点的引用节点
		List<Element> refEntityIdPropertys = entityElement.selectNodes(".//*[@refentityid]");
		// Outgoing references: every descendant carrying refentityid must point at an existing
		// entity and, when refinnerid is present, at an existing inner node of it, and the
		// referenced node's modifiedLayer level may not exceed the target level.
		for (Element refEntityProperty : refEntityIdPropertys) {
			String refEntityId = refEntityProperty.attributeValue("refentityid");

			Element refEntityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(refEntityId);
			if (refEntityElement == null) { // 引用实体节点不存在
				errorMsgBuffer.append(String.format("实体节点【%s】关联实体节点【%s】不存在", entityId, refEntityId)).append(lineSeparator);
				continue;
			}

			// Without refinnerid the reference is to the whole entity, so the entity's own
			// modifiedLayer is compared; with it, the inner node's modifiedLayer is used. Example:
			// with target level 2, a referenced node modified at level 3 is reported.
			if (refEntityProperty.attribute("refinnerid") == null) { // 关联实体
				int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(refEntityElement.attributeValue("modifiedLayer"));
				if (layerLevel > targetLayerLevel) {
					errorMsgBuffer.append(String.format("当前实体节点【%s】存在引用实体节点【%s】，创建层修改为【%s】层，引用关系无效（下层引用上层）", entityId, refEntityId, targetLayerName)).append(lineSeparator);
					continue;
				}
			} else {
				String refInnerId = refEntityProperty.attributeValue("refinnerid");
				// 校验引用实体内部节点是否存在
				Element refInnerElement = (Element) refEntityElement.selectSingleNode(String.format(".//*[@id='%s']", refInnerId));
				if (refInnerElement == null) {
					errorMsgBuffer.append(String.format("实体节点【%s】关联实体内部节点【%s.%s】不存在", entityId, refEntityId, refInnerId)).append(lineSeparator);
					continue;
				}

				int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(refInnerElement.attributeValue("modifiedLayer"));
				if (layerLevel > targetLayerLevel) {
					errorMsgBuffer.append(String.format("当前实体节点【%s】存在引用实体内部节点【%s.%s】，创建层修改为【%s】层，引用关系无效（下层引用上层）", entityId, refEntityId, refInnerId, targetLayerName)).append(lineSeparator);
					continue;
				}
			}
		}

		// 校验当前实体节点、内部节点是否被外部引用
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
		// Incoming references: each property pointing at this entity, or at one of its inner
		// nodes, is checked against the layer of the node owning that property.
		if (refEntity != null) {
			List<Element> refEntityElements = refEntity.getRefEntityPropertys();
			for (Element propertyElement : refEntityElements) {
				Element element = GOTHelper.getEntityElement(propertyElement);

				// The host layer is the modifiedLayer of the property's grandparent, the node
				// owning the property list; a host below the target level, such as level 1 against
				// target 2, would be referencing upward and is reported.
				String hostingLayerName = propertyElement.getParent().getParent().attributeValue("modifiedLayer");
				int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(hostingLayerName);
				if (layerLevel < targetLayerLevel) {
					errorMsgBuffer.append(String.format("当前实体节点【%s】被实体节点【%s】引用，当前节点创建层修改为【%s】层，引用关系无效（下层引用上层）", entityId, element.attributeValue("id"), targetLayerName)).append(lineSeparator);
					continue;
				}

				// 校验引用实体创建层
				if ("app".equals(hostingLayerName)) {
					// Referencing entities must also be deployed from source, since their XML is
					// rewritten below; the owner is again the referencing entity id before its
					// last dot.
					String solutionName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
					SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
					if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
						errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
					}
				} else if ("plg".equals(hostingLayerName)) {
					String solutionPluginName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
					SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
					if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
						errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
					}
				} else if ("ext".equals(hostingLayerName)) {
					String solutionName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
					SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
					if (solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
						errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
					}
				} else {
					LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(hostingLayerName);
					if (layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
						errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
					}
				}
			}

			// The same two checks are repeated for references to each inner node, with the inner
			// id named in the message.
			Iterator<Map.Entry<String, RefInner>> refInnerIterator = refEntity.getRefInners().entrySet().iterator();
			while (refInnerIterator.hasNext()) {
				Map.Entry<String, RefInner> entry = refInnerIterator.next();
				List<Element> refInnerElements = entry.getValue().getRefInnerPropertys();

				for (Element propertyElement : refInnerElements) {
					Element element = GOTHelper.getEntityElement(propertyElement);

					String hostingLayerName = propertyElement.getParent().getParent().attributeValue("modifiedLayer");
					int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(hostingLayerName);
					if (layerLevel < targetLayerLevel) {
						errorMsgBuffer.append(String.format("当前实体内部节点【%s.%s】被实体节点【%s】引用，当前节点创建层修改为【%s】层，引用关系无效（下层引用上层）", entityId, entry.getKey(), element.attributeValue("id"),
								targetLayerName)).append(lineSeparator);
						continue;
					}

					// 校验引用实体创建层
					if ("app".equals(hostingLayerName)) {
						String solutionName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
						SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
						if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
							errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
						}
					} else if ("plg".equals(hostingLayerName)) {
						String solutionPluginName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
						SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
						if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
							errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
						}
					} else if ("ext".equals(hostingLayerName)) {
						String solutionName = element.attributeValue("id").substring(0, element.attributeValue("id").lastIndexOf("."));
						SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
						if (solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
							errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
						}
					} else {
						LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(hostingLayerName);
						if (layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
							errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改", entityId, element.attributeValue("id")));
						}
					}
				}
			}
		}

		// 校验错误信息，如存在则抛出
		if (errorMsgBuffer.length() > 0) {
			// All collected problems go out in one ERPException, so nothing has been written yet
			// when any check fails.
			throw new ERPException(ERPExceptionType.WARN, errorMsgBuffer.toString());
		}

		/**
		 * 生成节点id，修改节点xml及源码
		 */

		// 生成节点id
		String targetEntityId = ObjectContainer.getInstance(GOTIdGenerator.class).getId(targetLayerName, targetSolutionName, targetSolutionPluginName, EntityType.valueOf(entityElement.getName()));
		// A blank id or -1 from the generator means no id could be produced for the target.
		if (StringUtils.isBlank(targetEntityId) || "-1".equals(targetEntityId)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("生成目标层【%s】实体编号错误", targetLayerName));
		}

		// 目标实体名
		String targetEntityName = simpleEntityName;
		// The target name takes the target id's namespace, so id plg1.200 with simple name
		// Customer gives plg1.Customer; an id without a dot leaves just Customer.
		if (targetEntityId.contains(".")) {
			targetEntityName = targetEntityId.substring(0, targetEntityId.lastIndexOf(".")) + "." + simpleEntityName;
		}

		// 实体下一内部节点id，以目标层次级别为起始
		long nextInnerId = targetLayerLevel * 10000;

		// 实体元素拷贝
		Element targetEntityElement = entityElement.createCopy();

		// 已调整的引用实体节点
		Map<String, Element> targetRefEntityMap = new HashMap<>();

		// 调整引用当前实体的外部实体节点
		if (refEntity != null) {
			// Copies of referencing entities are kept in targetRefEntityMap, one per id, so
			// several properties in one entity are rewritten on the same copy and written once at
			// the end; each property is found in the copy by its path and pointed at the new id
			// and name.
			List<Element> refEntityElements = refEntity.getRefEntityPropertys();
			for (Element propertyElement : refEntityElements) {
				Element element = GOTHelper.getEntityElement(propertyElement);

				if (!targetRefEntityMap.containsKey(element.attributeValue("id"))) {
					targetRefEntityMap.put(element.attributeValue("id"), element.createCopy());
				}

				String propertyPath = GOTHelper.getPropertyPath(propertyElement);
				Element refPropertyElement = (Element) targetRefEntityMap.get(element.attributeValue("id")).selectSingleNode(propertyPath);
				refPropertyElement.addAttribute("refentityid", targetEntityId);
				refPropertyElement.element("Value").setText(targetEntityName);
			}
		}

		// Inner ids are renumbered from the target level times 10000: with target level 3, the
		// descendants carrying an id become 30000, 30001 and so on, and nextInnerId ends one past
		// the last. The entity root itself is not matched by this query and gets its new id
		// further down.
		List<Element> innerElements = targetEntityElement.selectNodes(".//*[@id]");
		for (Element innerElement : innerElements) {
			String targetInnerId = Long.toString(nextInnerId++);

			// 调整引用此内部节点的外部实体节点
			if (refEntity != null) {
				// References from other entities to this inner node are redirected to the new
				// entity id and new inner id in the same copies used above.
				RefInner refInner = refEntity.getRefInner(innerElement.attributeValue("id"));
				if (refInner != null) {
					List<Element> refInnerElements = refInner.getRefInnerPropertys();
					for (Element propertyElement : refInnerElements) {
						Element element = GOTHelper.getEntityElement(propertyElement);

						if (!targetRefEntityMap.containsKey(element.attributeValue("id"))) {
							targetRefEntityMap.put(element.attributeValue("id"), element.createCopy());
						}

						String propertyPath = GOTHelper.getPropertyPath(propertyElement);
						Element refPropertyElement = (Element) targetRefEntityMap.get(element.attributeValue("id")).selectSingleNode(propertyPath);
						refPropertyElement.addAttribute("refentityid", targetEntityId);
						refPropertyElement.addAttribute("refinnerid", targetInnerId);
					}
				}
			}

			// 调整当前实体内引用此节点的属性
			List<Element> propertyElements = targetEntityElement.selectNodes(String.format(".//*[@innerid='%s']", innerElement.attributeValue("id")));
			// Properties inside the entity that point at the old inner id through innerid are
			// switched before the node itself is renamed; renaming first would change the id this
			// search relies on.
			for (Element propertyElement : propertyElements) {
				propertyElement.addAttribute("innerid", targetInnerId);
			}

			innerElement.addAttribute("id", targetInnerId);
		}

		// Every node carrying either layer attribute gets both set to the target layer.
		innerElements = targetEntityElement.selectNodes(".//*[@createdLayer or @modifiedLayer]");
		for (Element innerElement : innerElements) {
			innerElement.addAttribute("createdLayer", targetLayerName);
			innerElement.addAttribute("modifiedLayer", targetLayerName);
		}

		targetEntityElement.addAttribute("id", targetEntityId);
		targetEntityElement.addAttribute("name", targetEntityName);
		// version is parsed as a long and raised by one, so 5 becomes 6; a missing or non-numeric
		// version throws NumberFormatException.
		targetEntityElement.addAttribute("version", Long.toString(Long.valueOf(targetEntityElement.attributeValue("version")) + 1));
		targetEntityElement.addAttribute("nextInnerId", Long.toString(nextInnerId));
		targetEntityElement.addAttribute("createdLayer", targetLayerName);
		targetEntityElement.addAttribute("modifiedLayer", targetLayerName);

		// 保存实体文件
		File targetEntityXmlPath = GOTHelper.getEntityXmlPath(targetEntityElement);
		// The new XML is written before the old file is deleted, so a failure in between leaves
		// both files rather than neither.
		FileIOXML.saveDocument(targetEntityXmlPath.getAbsolutePath(), DocumentHelper.createDocument(targetEntityElement));

		// 删除原始实体文件
		File sourceEntityXmlPath = GOTHelper.getEntityXmlPath(entityElement);
		if (sourceEntityXmlPath.exists()) {
			sourceEntityXmlPath.delete();
		}

		// Java sources are rewritten by plain text replacement of package declarations and
		// qualified names; an IOException becomes a warning after the entity XML files have
		// already been changed.
		try {
			File sourceEntityJavaPath = GOTHelper.getEntityJavaPath(entityElement);
			File targetEntityJavaPath = GOTHelper.getEntityJavaPath(targetEntityElement);

			EntityType entityType = EntityType.valueOf(targetEntityElement.getName());

			// 枚举、菜单项实体Java文件调整
			if (entityType == EntityType.Enum || entityType == EntityType.MenuItem) {
				// Enum and MenuItem have one source file: its package line is swapped and it is
				// written to the target path before the source is removed.
				String javaCodeText = FileUtils.readFileToString(sourceEntityJavaPath, "UTF-8");
				javaCodeText = javaCodeText.replace(String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)),
						String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)));

				FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");

				if (sourceEntityJavaPath.exists()) {
					sourceEntityJavaPath.delete();
				}
			} else if (entityType == EntityType.DataType) { // 数据类型实体Java文件
				// DataType also swaps fully qualified package.SimpleName references, so references
				// to the type inside the file follow the move.
				String javaCodeText = FileUtils.readFileToString(sourceEntityJavaPath, "UTF-8");
				javaCodeText = javaCodeText
						.replace(String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)))
						.replace(String.format("%s.%s", GOTHelper.getEntityJavaPackage(entityElement), simpleEntityName), String.format("%s.%s", GOTHelper.getEntityJavaPackage(targetEntityElement), simpleEntityName));

				FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");

				if (sourceEntityJavaPath.exists()) {
					sourceEntityJavaPath.delete();
				}

			} else if (entityType == EntityType.Table || entityType == EntityType.Class) { // 表实体、类实体Java文件
				// Table and Class have a main file and a base/BaseName.java beside it; both are
				// moved, with the main file's import of the base class and the base file's
				// references to the main class rewritten.
				String javaCodeText = FileUtils.readFileToString(sourceEntityJavaPath, "UTF-8");
				// 替换原始实体包名、基础实例包名
				javaCodeText = javaCodeText
						.replace(String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)))
						.replace(String.format("%s.base.Base%s;", GOTHelper.getEntityJavaPackage(entityElement), simpleEntityName),
								String.format("%s.base.Base%s;", GOTHelper.getEntityJavaPackage(targetEntityElement), simpleEntityName));

				FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");

				if (sourceEntityJavaPath.exists()) {
					sourceEntityJavaPath.delete();
				}

				// 原始基础实例文件
				File sourceBaseJavaPath = new File(sourceEntityJavaPath.getParentFile(), String.format("/base/Base%s.java", simpleEntityName));
				javaCodeText = FileUtils.readFileToString(sourceBaseJavaPath, "UTF-8");
				// 替换原始实体包名、基础实例包名及类名
				javaCodeText = javaCodeText
						.replace(String.format("package %s.base;", GOTHelper.getEntityJavaPackage(entityElement)), String.format("package %s.base;", GOTHelper.getEntityJavaPackage(targetEntityElement)))
						.replace(String.format("%s.%s", GOTHelper.getEntityJavaPackage(entityElement), simpleEntityName), String.format("%s.%s", GOTHelper.getEntityJavaPackage(targetEntityElement), simpleEntityName));

				File targetBaseJavaPath = new File(targetEntityJavaPath.getParentFile(), String.format("/base/Base%s.java", simpleEntityName));
				FileUtils.write(targetBaseJavaPath, javaCodeText, "UTF-8");

				if (sourceBaseJavaPath.exists()) {
					sourceBaseJavaPath.delete();
				}
			} else if (entityType == EntityType.Form) { // 表单实体Java文件
				// Form and Report sources live in their own directory, which is copied whole and
				// the old one deleted with any deletion failure ignored; after the copy the files
				// are edited in place at the target.
				FileUtils.copyDirectory(sourceEntityJavaPath.getParentFile(), targetEntityJavaPath.getParentFile());

				try {
					FileUtils.deleteDirectory(sourceEntityJavaPath.getParentFile());
				} catch (Exception e) {
				}

				// Only package lines are rewritten for forms: the main file,
				// base/FormBase_Name.java, and for each data source the datasource and
				// datasource/base files named from the form and data-source names.
				String javaCodeText = FileUtils.readFileToString(targetEntityJavaPath, "UTF-8");
				javaCodeText = javaCodeText.replace(String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)),
						String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)));

				FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");

				// 基础实例文件
				File targetBaseJavaPath = new File(targetEntityJavaPath.getParentFile(), String.format("/base/FormBase_%s.java", simpleEntityName));
				javaCodeText = FileUtils.readFileToString(targetBaseJavaPath, "UTF-8");
				javaCodeText = javaCodeText.replace(String.format("package %s.base;", GOTHelper.getEntityJavaPackage(entityElement)),
						String.format("package %s.base;", GOTHelper.getEntityJavaPackage(targetEntityElement)));

				FileUtils.write(targetBaseJavaPath, javaCodeText, "UTF-8");

				// 数据源表单源文件
				List<Element> formDataSourceElements = targetEntityElement.selectNodes("./FormDataSources/FormDataSource");
				for (Element formDataSourceElement : formDataSourceElements) {
					File formDataSourceJavaPath = new File(targetEntityJavaPath.getParentFile(), String.format("/datasource/Form_%s_DataSource_%s.java", simpleEntityName, formDataSourceElement.attributeValue("name")));
					javaCodeText = FileUtils.readFileToString(formDataSourceJavaPath, "UTF-8");
					javaCodeText = javaCodeText.replace(String.format("package %s.datasource;", GOTHelper.getEntityJavaPackage(entityElement)),
							String.format("package %s.datasource;", GOTHelper.getEntityJavaPackage(targetEntityElement)));

					FileUtils.write(formDataSourceJavaPath, javaCodeText, "UTF-8");

					// 数据源表单基础文件
					File formDataSourceBaseJavaPath = new File(targetEntityJavaPath.getParentFile(), String.format("/datasource/base/Form_%s_DataSourceBase_%s.java", simpleEntityName, formDataSourceElement.attributeValue("name")));
					javaCodeText = FileUtils.readFileToString(formDataSourceBaseJavaPath, "UTF-8");
					javaCodeText = javaCodeText.replace(String.format("package %s.datasource.base;", GOTHelper.getEntityJavaPackage(entityElement)),
							String.format("package %s.datasource.base;", GOTHelper.getEntityJavaPackage(targetEntityElement)));

					FileUtils.write(formDataSourceBaseJavaPath, javaCodeText, "UTF-8");
				}

			} else if (entityType == EntityType.Report) { // 报表实体Java文件
				FileUtils.copyDirectory(sourceEntityJavaPath.getParentFile(), targetEntityJavaPath.getParentFile());

				try {
					FileUtils.deleteDirectory(sourceEntityJavaPath.getParentFile());
				} catch (Exception e) {
				}

				String javaCodeText = FileUtils.readFileToString(targetEntityJavaPath, "UTF-8");
				// 替换原始实体包名
				javaCodeText = javaCodeText.replace(String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)),
						String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)));

				FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");
			}
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.WARN, "调整Java源码错误", e);
		}

		// 保存被调整的实体
		Iterator<Map.Entry<String, Element>> iterator = targetRefEntityMap.entrySet().iterator();
		// The rewritten referencing entities are written only after the Java files, each to the
		// path GOTHelper derives from its own element.
		while (iterator.hasNext()) {
			Map.Entry<String, Element> entry = iterator.next();
			File entityXmlPath = GOTHelper.getEntityXmlPath(entry.getValue());
			FileIOXML.saveDocument(entityXmlPath.getAbsolutePath(), DocumentHelper.createDocument(entry.getValue()));
		}
		
		//如果是表修改名称，则同时修改数据库表名
		if(EntityType.valueOf(entityElement.getName()) == EntityType.Table && !entityElement.attributeValue("name").equals(targetEntityElement.attributeValue("name"))) {
			//获取新的数据库表名称
			Datadictionary datadictionary = ObjectContainer.getInstance(Datadictionary.class);
			// When a Table's name changed, both old and new elements are parsed into table
			// definitions to obtain their database table names for the rename; an unchanged name
			// skips the rename.
			Table targetTable = datadictionary.parseTable(targetEntityElement);
			Table sourceTable = datadictionary.parseTable(entityElement);
			ObjectContainer.getInstance(Database.class).renameTable(sourceTable.getDBTableName(), targetTable.getDBTableName());
		}
	}

	/**
	 * Delegates to DesignerServer, which rebuilds the GOT held by the designer.
	 */
	@Override
	public void reloadGOT() {
		DesignerServer.reloadGOT();
	}

	/**
	 * Lists the user ids configured in got/Ids.xml under the model directory of the given layer,
	 * first requiring the solution, plugin or extension to exist and be deployed from source. A
	 * missing file gives an empty list.
	 */
	@Override
	public List<String> getEditUsers(String layerName, String solutionName, String solutionPluginName) {
		List<String> identityIdUsers = new ArrayList<>();

		File idsXmlFile = null; // 层ids文件

		if ("app".equals(layerName)) { // 业务层
			SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);

			if (!solutionDefinitionManager.solutionExists(solutionName)) {
				throw new ERPException(String.format("当前环境不存在%s方案", solutionName));
			}

			SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
			if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
				throw new ERPException(String.format("%s方案不是源码部署，无法获取用户列表", solutionName));
			}
			
			idsXmlFile = new File(ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName).getSolutionModelDir(), "got/Ids.xml");
		} else if ("plg".equals(layerName)) { // 插件层
			SolutionPluginDefinitionManager pluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);

			if (!pluginDefinitionManager.solutionPluginExists(solutionPluginName)) {
				throw new ERPException(String.format("当前环境不存在%s方案插件", solutionPluginName));
			}
			
			SolutionPluginDefinition solutionPluginDefinition = pluginDefinitionManager.getSolutionPlugin(solutionPluginName);
			if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
				throw new ERPException(String.format("%s方案插件不是源码部署，无法获取用户列表", solutionPluginName));
			}
			
			idsXmlFile = new File(ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName).getPluginModelDir(), "got/Ids.xml");
		} else if ("ext".equals(layerName)) { // 扩展层
			SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);

			if (!extensionDefinitionManager.solutionExtensionExists(solutionName)) {
				throw new ERPException(String.format("当前环境不存在%s方案扩展", solutionName));
			}
			
			SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionName);
			if (extensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
				throw new ERPException(String.format("%s方案扩展不是源码部署，无法获取用户列表", solutionName));
			}
			
			idsXmlFile = new File(ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName).getExtensionModelDir(), "got/Ids.xml");
		} else {
			// Any other layer name is resolved as a plain layer definition and its model directory
			// used directly.
			idsXmlFile = new File(ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName).getLayerModelDir(), "got/Ids.xml");
		}
		
		if (idsXmlFile != null && idsXmlFile.exists() && idsXmlFile.isFile()) {
			Document doc = FileIOXML.loadDocument(idsXmlFile.getAbsolutePath());
			// A root without a type attribute yields just admin; type multi-user yields each User
			// element's id; any other type yields nothing.
			if(doc.getRootElement().attribute("type") == null) {
				identityIdUsers.add("admin");
			} else if("multi-user".equals(doc.getRootElement().attributeValue("type"))) {
				List<Element> elements = doc.getRootElement().elements("User");
				for (Element element : elements) {
					identityIdUsers.add(element.attributeValue("id"));
				}
			}
		}
		
		// Occurrences of each id are counted and ids seen more than once are collected; for
		// example [a, b, a] gives [a].
		List<String> duplicateUsers = identityIdUsers.stream()
                .collect(Collectors.groupingBy(s -> s, Collectors.collectingAndThen(Collectors.counting(), Long::intValue))) // 统计每个用户的出现次数
                .entrySet().stream()
                .filter(entry -> entry.getValue() > 1) // 过滤出现次数大于1的用户
                .map(entry -> entry.getKey())
                .collect(Collectors.toList());
		
		if(duplicateUsers.size() > 0) {
			log.warn(String.format("用户配置存在重复的用户：%s", duplicateUsers.stream().collect(Collectors.joining(","))));
		}
		
		// Every occurrence of a duplicated id is dropped, so [a, b, a] returns [b] after the
		// warning has named a.
		return identityIdUsers.stream().filter(userId -> !duplicateUsers.contains(userId)).collect(Collectors.toList());
	}

}
