/*
 * Wraps one GOT model entity element and carries it through save, standalone update, delete or
 * revert, sync and promote. Throughout, it keeps three things in step: the in-memory model held by
 * GOTManager, the entity's XML file, and the Java file produced from that XML by an XSLT. An
 * instance starts either from a request document or from the model by id, and original, the
 * model's copy, decides between add and update, the version check and which old file names are
 * removed. Writes follow a fixed order: permission checks that throw, validations that return a
 * message other than "true", version bump, deletion of old files, model update, then writing XML
 * before generating Java from it. File paths and package names depend on the modified layer and on
 * whether the entity belongs to a solution, and subclasses hook in through the protected validate
 * and before/after-save methods.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityAuthorizationManager;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Entity 包含所有 Entity 基本操作
 */
public class Entity {

	private static Logger log = Logger.getLogger(Entity.class);

	// 操作类型
	protected EntityOperation operation;

	// doc 用于记录其他entity中关联属性时
	protected Document doc;

	// 请求中的元素
	protected Element entityElement;

	// entity类型
	protected EntityType entityType;

	// 请求中的id
	protected String id;

	// 请求中的名称
	protected String name;

	/**
	 * 请求中的版本号
	 */
	private String version;

	// 服务器中的元素
	protected Element original;

	protected List<String> listFilesForSVN;

	// 是否是公有节点（当前层创建或者publish了），值采用用户更改
	private boolean isPublic;

	// 是否是final节点，值采用用户更改
	private boolean isFinal;

	private String validateFramework() {
		if (original == null) {
			return "true";
		}
		return "true";
	}

	/**
	 * Builds the entity from a request document whose root is entityElement, so later edits to
	 * entityElement also change doc. The root name must be an EntityType constant, or valueOf
	 * throws, and a missing createdLayer attribute throws NullPointerException at the comparison
	 * below. An entity created in the current layer is public and not final; otherwise the visible
	 * and locked attributes decide, and a missing one reads as false through Boolean.valueOf. A
	 * null original marks an entity new to the model.
	 */
	public Entity(EntityOperation operation, Document doc) {
		this.operation = operation;
		this.doc = doc;
		// 请求中的元素
		this.entityElement = doc.getRootElement();
		// 请求中的元素类型
		this.entityType = EntityType.valueOf(this.entityElement.getName());
		// 请求中的ID-可结合EntityType唯一标识元素
		this.id = this.entityElement.attributeValue("id");
		// 请求中的名称
		this.name = this.entityElement.attributeValue("name");
		// 请求中的版本号
		this.version = this.entityElement.attributeValue("version");

		// isPublic & isFinal
		if (this.entityElement.attributeValue("createdLayer").equals(LayerChainContext.getCurrentLayer())) {
			this.isPublic = true;
			this.isFinal = false;
		} else {
			this.isPublic = Boolean.valueOf(this.entityElement.attributeValue("visible"));
			this.isFinal = Boolean.valueOf(this.entityElement.attributeValue("locked"));
		}

		// 服务器中的元素
		this.original = getOrig();
	}

	/**
	 * Builds the entity from the model alone, so doc stays null. When the id is unknown the entity
	 * is treated as a new public, non-final one with no name, version or original. When it is
	 * found, entityElement and original are the same object, so entityElement.equals(original)
	 * holds until something replaces entityElement; updateAlone and needRelation both rely on that
	 * comparison.
	 */
	public Entity(EntityOperation opr, EntityType type, String id) {
		this.operation = opr;

		this.doc = null;

		// 请求中的元素类型
		this.entityType = type;
		// 请求中的ID-可结合EntityType唯一标识元素
		this.id = id;

		this.entityElement = getOrig();
		if (entityElement == null) {
			// 请求中的名称
			this.name = null;
			// 请求中的版本号
			this.version = null;

			// isPublic & isFinal
			this.isPublic = true;
			this.isFinal = false;

			// 服务器中的元素
			this.original = null;

		} else {
			// 请求中的名称
			this.name = entityElement.attributeValue("name");
			// 请求中的版本号
			this.version = entityElement.attributeValue("version");

			// isPublic & isFinal
			if (this.entityElement.attributeValue("createdLayer").equals(LayerChainContext.getCurrentLayer())) {
				this.isPublic = true;
				this.isFinal = false;
			} else {
				this.isPublic = Boolean.valueOf(this.entityElement.attributeValue("visible"));
				this.isFinal = Boolean.valueOf(this.entityElement.attributeValue("locked"));
			}

			// 服务器中的元素
			this.original = entityElement;
		}
	}

	/**
	 * 获取节点在designer端的可见性
	 * 
	 * @return
	 */
	public boolean isPublic() {
		return isPublic;
	}

	public boolean isFinal() {
		return isFinal;
	}

	/**
	 * 是解决方案节点
	 * 
	 * @return
	 */
	public boolean isSolutionEntity() {
		// Decided from the id alone through GOTEntityManager, so the answer does not depend on
		// whether the name already carries a solution prefix.
		return ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(id);
	}

	/**
	 * 是解决方案插件节点
	 * 
	 * @return
	 */
	public boolean isSolutionPluginEntity() {

		// Only solution entities created in the plg layer count; a solution entity created in app
		// and later modified in plg does not.
		return isSolutionEntity() && ("plg".equals(getCreatedLayer()));
	}

	/**
	 * 获取解决方案名称
	 * 
	 * @return
	 */
	public String getSolutionName() {
		// A plugin-defined entity takes its solution from its plugin definition; every other
		// entity asks GOTEntityManager which solution hosts its id.
		if (isSolutionPluginEntity()) {
			String solutionPluginName = getSolutionPluginName();
			SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
			return solutionPluginDefinition.getSolutionName();
		} else {
			return ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolution(id);
		}
	}

	/**
	 * 获取归属解决方案插件名称
	 * 
	 * @return
	 */
	public String getSolutionPluginName() {

		// Depends on the created layer: app-created entities take the plugin running in the
		// current LayerChainContext, plg-created ones the plugin hosting their id, and any other
		// created layer yields null.
		if ("app".equals(getCreatedLayer())) {
			return LayerChainContext.getCurrentSolutionPluginName();
		} else if ("plg".equals(getCreatedLayer())) {
			return ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolutionPlugin(id);
		} else {
			return null;
		}
	}

	/**
	 * 获取解决方案节点简单id
	 * 
	 * @return
	 */
	protected String getSimpleId() {
		return ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleId(id);
	}

	/**
	 * 获取解决方案节点简单name
	 * 
	 * @return
	 */
	protected String getSimpleName() {
		return ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////分析请求中的Entity////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	private Element getOrig() {
		// Looks the entity up in the GOTManager model by id only; both constructors read a null
		// result as an entity not yet in the model.
		return ObjectContainer.getInstance(GOTManager.class).getEntity(id);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////节点回抽////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	protected String revertEntity(boolean force) {

		// 获取当前层可回抽版本的实体节点
		Element revertableEntity = ObjectContainer.getInstance(LayeredEntityManager.class)
				.getRevertableEntity(id);

		// 验证回抽
		if (!force) {
			// The lower-layer copy was fetched above, before any file is touched; force skips
			// validateRevert, whose base version returns "true".
			String validateMsg = validateRevert();
			if (!"true".equals(validateMsg)) {
				return validateMsg;
			}
		}

		// 删除当前层的实体文件
		String strDelete = removeEntityInCurrentLayer();
		// Files are removed while entityElement still carries the current modifiedLayer, because
		// getPathXml and getPathJava derive their directories from it; swapping in the lower copy
		// first would point the deletes at the lower layer's files.
		if (!strDelete.equals("true")) {
			return strDelete;
		}

		// 更新实体节点
		entityElement = revertableEntity;
		// From here on the entity is the lower layer's version, and the refreshed name lets
		// saveRelation push it back into referencing entities when it differs from original's
		// name.
		name = entityElement.attributeValue("name");

		// 更新 --- 代码修改在原entity基础上
		if (original == null) // 添加
		{
			// A null original means the model had no entry, so the reverted copy is added;
			// otherwise it replaces the current-layer copy in the model.
			ObjectContainer.getInstance(GOTManager.class).addEntity(entityElement.asXML());
		} else // 更新
		{
			ObjectContainer.getInstance(GOTManager.class).updateEntity(entityElement.asXML(), original.asXML());
		}
		// 关联
		String strSaveRelation = saveRelation();

		// 解引用
		ObjectContainer.getInstance(GOTManager.class).removeNotExistInner(entityElement);

		// The caller receives the reverted XML followed by whatever the cascaded saves of
		// referencing entities returned, or just the XML when no cascade ran.
		return entityElement.asXML() + strSaveRelation;
	}

	/**
	 * 设置Entity节点中创建日期与时间，修改日期与时间
	 */
	private void appendCreatedModifiedDateAndUser(Element ps) {
		// 获取系统日期
		Calendar ca = Calendar.getInstance();
		// One timestamp serves every field, so the created and modified date and time written in
		// the same call agree.
		Date now = ca.getTime();

		// Created fields are stamped only for an entity new to the model; updates keep the created
		// values already in the element. Each named Property must exist under ps with a Value
		// child, or selectSingleNode returns null and the setText call throws.
		if (this.original == null) {
			String xpath = "Property[Name/text()='CreatedDate']";
			Element createdDate = (Element) ps.selectSingleNode(xpath);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String nowDate = sdf.format(now);
			createdDate.element("Value").setText(nowDate);

			xpath = "Property[Name/text()='CreatedTime']";
			Element createdTime = (Element) ps.selectSingleNode(xpath);
			sdf = new SimpleDateFormat("HH:mm:ss");
			String nowTime = sdf.format(now);
			createdTime.element("Value").setText(nowTime);

			xpath = "Property[Name/text()='CreatedBy']";
			Element createdBy = (Element) ps.selectSingleNode(xpath);
			String userId = LayerChainContext.getCurrentUserId();
			createdBy.element("Value").setText(userId);
		}

		// Modified date, time and user are rewritten on every call, using the patterns yyyy-MM-dd
		// and HH:mm:ss and the current user id from LayerChainContext.
		String xpath = "Property[Name/text()='ModifiedDate']";
		Element modifiedDate = (Element) ps.selectSingleNode(xpath);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String nowDate = sdf.format(now);
		modifiedDate.element("Value").setText(nowDate);

		xpath = "Property[Name/text()='ModifiedTime']";
		Element modifiedTime = (Element) ps.selectSingleNode(xpath);
		sdf = new SimpleDateFormat("HH:mm:ss");
		String nowTime = sdf.format(now);
		modifiedTime.element("Value").setText(nowTime);

		xpath = "Property[Name/text()='ModifiedBy']";
		Element modifiedBy = (Element) ps.selectSingleNode(xpath);
		String userId = LayerChainContext.getCurrentUserId();
		modifiedBy.element("Value").setText(userId);

	}

	/**
	 * Chooses the PackagePrefix handed to the XSLT. The app layer uses the solution name and plg
	 * the plugin name. ext uses the solution of the plugin that defined the entity, or else the
	 * entity's own solution. Every other layer uses the fixed dravedor.erp prefix.
	 */
	protected String getLayerPackage() {
		String layerPackage = null;

		// 对于Solution插件定义的节点进行特殊处理
		String modifiedLayer = getModifiedLayer();
		if ("app".equals(modifiedLayer)) {
			layerPackage = getSolutionName();
		} else if ("plg".equals(modifiedLayer)) {
			layerPackage = getSolutionPluginName();
		} else if ("ext".equals(modifiedLayer)) {
			if (isSolutionPluginEntity()) {
				String solutionPluginName = getSolutionPluginName();
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
				layerPackage = solutionPluginDefinition.getSolutionName();
			} else {
				layerPackage = getSolutionName();
			}
		} else {
			layerPackage = "dravedor.erp";
		}
		return layerPackage;
	}

	/**
	 * Picks a format by entity type. Solution entities get two %s slots (owning name, then layer)
	 * and all others one slot (layer). Form and Report append the simple name, so each form or
	 * report gets its own package. Any other type leaves the format null and the method returns
	 * null.
	 */
	protected String getEntityPackage(String entitySimpleName) {
		String entityTypePackage = null;
		String packageFormat = null;

		// 按节点类型确定包格式
		if (isSolutionEntity()) {
			switch (entityType) {
				case Enum:
					packageFormat = "%s.layers.%s.enums";
					break;
				case DataType:
					packageFormat = "%s.layers.%s.datatypes";
					break;
				case Table:
					packageFormat = "%s.layers.%s.tables";
					break;
				case Form:
					packageFormat = "%s.layers.%s.forms." + entitySimpleName;
					break;
				case MenuItem:
					packageFormat = "%s.layers.%s.menuitems";
					break;
				case Class:
					packageFormat = "%s.layers.%s.classes";
					break;
				case Report:
					packageFormat = "%s.layers.%s.reports." + entitySimpleName;
					break;
				default:
					break;
			}
		} else {
			switch (entityType) {
				case Enum:
					packageFormat = "dravedor.erp.layers.%s.enums";
					break;
				case DataType:
					packageFormat = "dravedor.erp.layers.%s.datatypes";
					break;
				case Table:
					packageFormat = "dravedor.erp.layers.%s.tables";
					break;
				case Form:
					packageFormat = "dravedor.erp.layers.%s.forms." + entitySimpleName;
					break;
				case MenuItem:
					packageFormat = "dravedor.erp.layers.%s.menuitems";
					break;
				case Class:
					packageFormat = "dravedor.erp.layers.%s.classes";
					break;
				case Report:
					packageFormat = "dravedor.erp.layers.%s.reports." + entitySimpleName;
					break;
				default:
					break;
			}
		}

		// 基于包格式生成包名称
		if (StringUtils.isNotBlank(packageFormat)) {
			// 对于Solution插件定义的节点进行特殊处理
			String modifiedLayer = getModifiedLayer();
			// Example: a Table of a solution S modified in app gives S.layers.app.tables, while a
			// Form F of a layer entity modified in layer L gives dravedor.erp.layers.L.forms.F.
			if ("app".equals(modifiedLayer)) {
				entityTypePackage = String.format(packageFormat, getSolutionName(), modifiedLayer);
			} else if ("plg".equals(getModifiedLayer())) {
				entityTypePackage = String.format(packageFormat, getSolutionPluginName(), modifiedLayer);
			} else if ("ext".equals(getModifiedLayer())) {
				entityTypePackage = String.format(packageFormat, getSolutionName(), modifiedLayer);
			} else {
				entityTypePackage = String.format(packageFormat, modifiedLayer);
			}

		}
		return entityTypePackage;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////保存 ////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	protected boolean saveXML() {
		Document _doc;

		// 生成Xml
		if (this.doc != null) {
			// A request-built entity writes its own document, whose root is entityElement with
			// every edit applied so far.
			_doc = this.doc;
		} else {
			// The id-built entity has no document of its own, so a clone of entityElement is
			// wrapped in a new one for writing.
			_doc = DocumentHelper.createDocument((Element) this.entityElement.clone());
		}

		// 保存Xml
		return FileIOXML.saveDocument(getPathXml(name), _doc);
	}

	/**
	 * Regenerates the Java file by running the entity type's XSLT over the XML file already on
	 * disk, so saveXML must succeed first. Layer is captured before updateModifiedLayer runs, so
	 * the stylesheet sees the modified layer as it stood on entry; within save that raise has
	 * already happened and this call changes nothing.
	 */
	protected boolean saveOther() {
		// 获取下层节点 - 给java生成的Xslt一个下层包名称的输入参数
		String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class)
				.getEntityUnderlyingLayer(entityType, id);
		// 设置Xslt输入参数
		Map<String, Object> params = new HashMap<String, Object>();
		// 设置layer参数给Xslt
		params.put("Layer", getModifiedLayer());
		// 更新modifiedLayer
		updateModifiedLayer();
		// 存在下层节点且创建层与修改层不同时，给Xslt下层参数
		if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer)
				&& !getCreatedLayer().equals(getModifiedLayer())) {
			// LowerLayer is passed only when an underlying layer exists, meaning anything but the
			// Dravedor_ERP_No_More_Layer marker, and the entity is modified in a layer other than
			// the one that created it.
			params.put("LowerLayer", lowerLayer);
		}
		// xml路径
		URL sourceUrl;
		try {
			// The source URL is resolved from the current name, so a renamed entity reads the file
			// saveXML just wrote under the new name.
			sourceUrl = new File(getPathXml(name)).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new ERPException(e);
		}
		// java生成包名称
		params.put("PackagePrefix", getLayerPackage());

		// The simple name comes from GOTEntityManager, the same derivation getPathJava uses to
		// name the output file.
		params.put("EntitySimpleName", ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name));

		// other生成
		return XMLHelper.transform(getPathXslt(), sourceUrl, getPathJava(name, "java"), params);
	}

	/**
	 * Sets the version to the model's version plus one, so an original at "7" gives "8" and a new
	 * entity gets "1". The request's own version is only compared in validateSave. entityElement
	 * must already carry a version attribute and a Properties child, as attribute and element
	 * return null otherwise.
	 */
	protected void updateEntity() {
		try {
			// 修改版本号
			long originalVersion = 0;
			if (original != null) {
				originalVersion = Long.parseLong(original.attributeValue("version"));
			}
			entityElement.attribute("version").setValue(Long.toString(originalVersion + 1));

			// 删除存在的 saved
			Attribute attribute = entityElement.attribute("saved");
			// The saved attribute is dropped so it is not carried into the model or into the files
			// written afterwards.
			if (attribute != null) {
				entityElement.remove(attribute);
			}

			Element propertiesElement = entityElement.element("Properties");

			// 设置创建/修改日期与时间
			appendCreatedModifiedDateAndUser(propertiesElement);
		} catch (RuntimeException e) {
			// Runtime exceptions, including NumberFormatException from a non-numeric version, pass
			// through unchanged; only checked ones are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 添加到内存中
	 */
	protected void addEntity() {
		ObjectContainer.getInstance(GOTManager.class).addEntity(entityElement.asXML());
	}

	/**
	 * 删除内存中的实体
	 */
	protected void removeOriginal() {
		if (original != null) {
			ObjectContainer.getInstance(GOTManager.class).removeEntity(original.attributeValue("id"));
		} else {
			ObjectContainer.getInstance(GOTManager.class).removeEntity(id);
		}
	}

	/**
	 * 保存校验前的扩展点，由子类覆盖
	 */
	protected void beforeSaveForSVN() {

	}

	/**
	 * 保存完成后的扩展点，由子类覆盖
	 */
	protected void afterSaveForSVN() {

	}

	/**
	 * Entity 保存 流程：验证 -> 内存修改 -> Xml&Java保存 -> Relation操作 -> 返回
	 * 
	 * @return
	 */
	public String save() {
		// layer版本权限检测
		String currentLayer = LayerChainContext.getCurrentLayer();
		// Permission failures throw ERPException with WARN, while validation failures further down
		// come back as message strings, so callers must handle both.
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！", currentLayer));
		}

		// GOT实体权限检测
		if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canEdit(this)) {
			throw new ERPException(ERPExceptionType.WARN, "当前GOT实体不能编辑，或您并没有当前实体的编辑权限！");
		}

		// 解决方案节点-输入点名称不带解决方案名称，保存时自动添加解决方案名称
		if (isSolutionEntity()) {
			// The prefix is added before validation, so the schema check, the duplicate-name check
			// and the file paths all see the full name.
			modifyNameWithSolutionPrefix();
		}

		// 更新最上层动作层
		updateModifiedLayer();
		// protected 另外添加代码 - 简化用户操作
		beforeSaveForSVN();

		// all 配置文件有效性验证
		String strValidateFramework = validateFramework();
		if (!"true".equals(strValidateFramework)) {
			return strValidateFramework;
		}

		// all 保存前验证entityElement有效性
		String strValidate;
		if (!(strValidate = validateSave()).equals("true")) {
			return strValidate;
		}

		// 更新版本号及修改信息
		updateEntity();

		// Old files are removed under original's name, so a rename leaves no stale XML or Java
		// file behind. deleteXML also writes a backup of original before deleting.
		if (!deleteOther()) {
			return ProjectConst.ERROR("delete other");
		}

		if (!deleteXML()) {
			return ProjectConst.ERROR("delete xml");
		}

		// 更新 --- 代码修改在原entity基础上
		try {
			// The model changes from here on. If the update fails, the catch rewrites the XML and
			// Java files just deleted, using the current entityElement.
			if (original != null) // 更新
			{
				ObjectContainer.getInstance(GOTManager.class).updateEntity(entityElement.asXML(), original.asXML());
			} else // 添加
			{
				ObjectContainer.getInstance(GOTManager.class).addEntity(entityElement.asXML());
			}
		} catch (Exception e) {
			// 更新失败，修复Xml、Others
			// A new entity that could not be added is not in the model, so it gets no files.
			if (original != null) {
				saveXML();
				saveOther();
			}
			throw new ERPException("保存节点错误：" + e.getMessage(), e);
		}

		// xml保存
		if (!saveXML()) {
			return ProjectConst.ERROR("save xml");
		}

		// other保存
		if (!saveOther()) {
			return ProjectConst.ERROR("save other");
		}

		// Relation关联
		String saveRelationResult = saveRelation();

		// 解引用 - 引用移除然后根据情况其他节点新增引用
		ObjectContainer.getInstance(GOTManager.class).removeNotExistInner(entityElement);

		// removeNotExistInner has already run after the cascade. The result is this entity's XML
		// followed by each cascaded save's output.
		String result = entityElement.asXML() + saveRelationResult;

		// protected 另外添加代码 - 简化用户操作
		afterSaveForSVN();

		return result;
	}

	/**
	 * Adds the hosting solution as a dot prefix when name is not yet in solution form, so Order in
	 * solution abc becomes abc.Order. The 64-character limit counts both the prefix and the dot.
	 * An overlong result throws before the name attribute changes, though the name field has
	 * already been reassigned.
	 */
	private void modifyNameWithSolutionPrefix() {
		if (isSolutionEntity()) {
			boolean isSolutionEntityName = ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityName(name);
			if (!isSolutionEntityName) {
				String namespace = ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolution(id);
				name = namespace + "." + name;
				if (name.length() > 64) {
					throw new ERPException("命名空间+实体名称总长度不允许超过64位");
				}
				entityElement.attribute("name").setValue(name);
			}
		}
	}

	/**
	 * 修改节点并立即保存
	 * 
	 * @return
	 */
	public String updateAlone() {

		// layer版本权限检测
		String currentLayer = LayerChainContext.getCurrentLayer();
		// Unlike save, this path skips validation, the version bump and Java generation. It only
		// raises modifiedLayer, rewrites the XML file and refreshes the model.
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！", currentLayer));
		}

		// 该节点不能是final状态
		if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canEdit(this)) {
			throw new ERPException(ERPExceptionType.WARN, "当前GOT实体不能编辑，或您并没有当前实体的编辑权限！");
		}

		// 更新最上层动作层
		updateModifiedLayer();

		if (!deleteXML()) {
			return ProjectConst.ERROR("delete xml");
		}

		// 更新 --- 代码修改在原entity基础上
		if (!entityElement.equals(original)) {
			// Runs only when entityElement is not the model's own element; for an id-built entity
			// they are the same object, so the model already holds the edits.
			removeOriginal();
			addEntity();
		}

		// xml保存
		if (!saveXML()) {
			return ProjectConst.ERROR("save xml");
		}

		return entityElement.asXML();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////Entity方法////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 获取节点的创建层
	 * 
	 * @return
	 */
	public String getCreatedLayer() {
		// Read from entityElement on each call, so after revertEntity it reflects the reverted
		// copy.
		return entityElement.attributeValue("createdLayer");
	}

	public String getModifiedLayer() {
		return entityElement.attributeValue("modifiedLayer");
	}

	/**
	 * 访问最上层动作层
	 */
	protected void updateModifiedLayer() {
		// 确定修改的层次应该在update前更新
		String originalModifiedLayer = getModifiedLayer();
		String currentLayer = LayerChainContext.getCurrentLayer();
		// modifiedLayer only moves up. For example, with the entity modified at level 2 and the
		// current layer at level 3, it becomes the current layer; with it modified at level 3 or
		// above, it stays as it is.
		LayerLevelManager layerLevelManager = ObjectContainer.getInstance(LayerLevelManager.class);

		// 当前层高于修改层时，更新modifiedLayer
		if (layerLevelManager.getLayerLevel(originalModifiedLayer) < layerLevelManager.getLayerLevel(currentLayer)) {
			updateModifiedLayer(entityElement, currentLayer);
		}
	}

	/**
	 * 设置modifiedLayer
	 */
	protected void updateModifiedLayer(Element entityElement, String layerName) {
		// modifiedLayer已是目标层时无需更新
		if (layerName.equals(entityElement.attributeValue("modifiedLayer"))) {
			return;
		}

		// 更改modifiedLayer
		entityElement.attribute("modifiedLayer").setValue(layerName);

		// nextInnerId不得低于该层的起始值
		Integer nextInnerId = Integer.parseInt(entityElement.attributeValue("nextInnerId"));
		// nextInnerId is raised to at least the new layer's level times 10000. For example, level
		// 3 with nextInnerId 150 gives 30000, while 31000 is left alone. The attribute must be
		// present and numeric, or parseInt throws.
		int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(layerName);
		if (nextInnerId < layerLevel * 10000) {
			nextInnerId = layerLevel * 10000;
			entityElement.attribute("nextInnerId").setValue(nextInnerId.toString());
		}
	}

	/**
	 * Relation操作
	 */
	protected String saveRelation() {
		// 是否需要关联 -- 节点存在引用 && 节点名称已改变 && 不是在安全模式下
		if (!needRelation()) {
			// needRelation requires that safe mode is off, that original exists, that a reference
			// exists, and that the name has changed.
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		// 按引用实体批量处理关联属性
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(id);
		if (refEntity == null) {
			return "";
		}
		List<Element> list = refEntity.getRefEntityPropertys();
		// Referencing properties are grouped by owning entity, so each owner is saved once however
		// many of its properties point here.
		HashMap<String, ComplexElement> map = getEntityMap(list.iterator());
		Iterator<ComplexElement> it = map.values().iterator();

		while (it.hasNext()) {
			boolean changed = false;
			ComplexElement ce = it.next();
			for (Element property : ce.propertyList) {
				// 判断名字是否需要修改
				if (!property.element("Value").getText().equals(name)) {
					property.element("Value").setText(name);
					changed = true;
				}
			}

			if (changed) // 发现不同
			{
				// The owner goes through a new Entity built from its document with the Save
				// operation. It therefore passes the full save flow, including permissions,
				// validation, version bump and files.
				Entity _entity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
						EntityOperation.Save, EntityType.valueOf(ce.entity.getName()), ce.entity.getDocument());
				if (_entity == null) {
					// A null entity is logged with the owner's XML and skipped, so the remaining
					// owners are still updated.
					log.error(ce.entity.asXML()); // 不使用异常退出
					continue;
				}
				buffer.append(_entity.save());
			}
		}

		return buffer.toString();
	}

	/**
	 * 删除xml文件
	 */
	protected boolean deleteXML() {
		// For an entity already in the model, the file to delete is named after original. A copy
		// of original is first saved under Temp/designer/tmp/gotlogs in the Dravedor directory as
		// id_version_simpleName.xml, so each version gets its own backup. A new entity has nothing
		// to back up and deletes by its current name.
		String _name;
		if (original == null) {
			_name = name;
		} else {
			_name = original.attributeValue("name");

			// add disk backup
			String _id = original.attributeValue("id");
			String _version = original.attributeValue("version");
			String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
			File backupFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
					"/Temp/designer/tmp" + "/gotlogs/" + _id + "_" + _version + "_" + simpleName + ".xml");

			FileIO.save(backupFile.getAbsolutePath(), original.asXML());
		}
		// Returns the FileIO.delete result; save, sync, delete and revert stop with an error
		// message when it is false.
		return FileIO.delete(getPathXml(_name));
	}

	/**
	 * 删除可能产生的文件名称
	 */
	protected boolean deleteOther() {
		// Uses original's name for the same reason as deleteXML: for a renamed entity, the Java
		// file on disk still carries the old name.
		String entityName;
		if (original == null) {
			entityName = name;
		} else {
			entityName = original.attributeValue("name");
		}

		return FileIO.delete(getPathJava(entityName, "java"));
	}

	/**
	 *
	 * 删除节点：当前层创建的删除，下层创建的回抽
	 *
	 * @param force
	 * @return
	 */
	public String delete(boolean force) {
		// Dispatches by layer. Created in the current layer means a real deletion. Created lower
		// and modified in the current layer means a revert to the lower copy. Created lower but
		// not modified here, or created in a layer not below the current one, throws.
		String currentLayer = LayerChainContext.getCurrentLayer();
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！", currentLayer));
		}

		// 是否可以修改、删除本层通过modifiedLayer、createdLayer判断
		if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canDelete(this)) {
			throw new ERPException("当前GOT实体不能编辑删除，或您并没有当前实体的删除权限！");
		}

		if (currentLayer.equals(getCreatedLayer())) {
			// 当前层创建的可以删除 -- 删除磁盘、内存-Original
			return deleteEntity(force);
		} else {
			LayerLevelManager layerLevelManager = ObjectContainer.getInstance(LayerLevelManager.class);
			// 下层创建的只能回抽 -- 回抽到当前层 删除磁盘、删除内存-Original
			if (layerLevelManager.getLayerLevel(getCreatedLayer()) < layerLevelManager.getLayerLevel(currentLayer)) {
				// 当前层修改过的可以回抽
				if (currentLayer.equals(getModifiedLayer())) {
					return revertEntity(force);
				}
				throw new ERPException(String.format("当前运行层为：%s，节点的创建层为：%s，不允许删除下层创建的节点！", currentLayer, getCreatedLayer()));

			} else {
				// 上层创建的不能回抽/删除 -- 非法操作
				throw new ERPException(String.format("非法的节点层次结构编辑操作，当前运行层为：%s，节点的创建层为：%s，创建层位于当前层的上方！", currentLayer,
						getCreatedLayer()));
			}
		}
	}

	/**
	 * 获取entity元素节点用于传送
	 */
	public Element get() {
		return this.entityElement;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////同步 功能关联////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	// sync = deleteOther + deleteXML + saveXML + saveOther
	protected String preSync() {
		// Only entities whose model copy is modified in the current layer may be synced; a new
		// entity passes here and is then rejected by validateSync.
		String currentLayer = LayerChainContext.getCurrentLayer();
		if (original != null && !currentLayer.equals(original.attributeValue("modifiedLayer"))) {
			return ProjectConst.FALSE("非当前层创建的或者未提升到当前层的节点，不允许同步");
		}
		return "true";
	}

	/**
	 * Rebuilds the XML and Java files from entityElement. validateSync first requires
	 * entityElement to match original in version and content, so the model itself is left
	 * unchanged.
	 */
	public String sync() {
		String strValidate;

		// 前操作
		if (!(strValidate = preSync()).equals("true")) {
			return strValidate;
		}

		// 图层修改控制
		String hostingLayer = getModifiedLayer();
		// Edit rights are checked on the entity's modified layer, which preSync has tied to the
		// current layer whenever original exists.
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(hostingLayer)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("当前运行层为：%s，您并没有当前层的编辑权限！", hostingLayer));
		}
		if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canEdit(this)) {
			throw new ERPException(ERPExceptionType.WARN, "当前GOT实体不能编辑，或您并没有当前实体的编辑权限！");
		}

		// 请求节点验证
		if (!(strValidate = validateSync()).equals("true")) {
			return strValidate;
		}

		// 删除other
		if (!deleteOther()) {
			return ProjectConst.FALSE("delete other");
		}

		// 删除xml
		if (!deleteXML()) {
			return ProjectConst.FALSE("delete xml");
		}

		// original is non-null here because validateSync rejects a missing one. When original's
		// modifiedLayer differs from entityElement's, the old files are deleted but none are
		// written.
		if (original.attributeValue("modifiedLayer").equals(hostingLayer)) {
			// 保存xml
			if (!saveXML()) {
				return ProjectConst.FALSE("save xml");
			}

			// 保存other
			if (!saveOther()) {
				return ProjectConst.FALSE("save other");
			}
		}

		return "true";
	}

	/**
	 * 节点提升操作
	 * 
	 * @return
	 */
	public String promote() {
		// Promotion is a plain save; the move to the current layer comes from updateModifiedLayer
		// inside save.
		return save();
	}

	/**
	 * 节点发布(缓存镜像)操作
	 * 
	 * @return
	 */
	public String deploy() {
		// deployEntity is the subclass hook; the base version returns "true".
		return deployEntity();
	}

	/**
	 * 节点发布(缓存镜像)操作
	 * 
	 * @return
	 */
	protected String deployEntity() {
		return "true";
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////Entity公共方法////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 获取当前节点的父节点
	 * 
	 * @return 父节点
	 */
	protected Element getParent() {
		return null;
	}

	/**
	 * 回抽请求预处理
	 */
	protected String validateRevert() {
		return "true";
	}

	/**
	 * 保存时请求验证
	 * 
	 * @return
	 */
	private String validateSave() {
		// 请求验证
		if (operation != EntityOperation.Save) {
			// Checks run in this order and stop at the first failure: operation, element presence,
			// version, inner ids, schema, sibling check, references, subclass checks, relation
			// checks, duplicate name.
			return ProjectConst.ERROR("opr not sync");
		}
		if (entityElement == null) {
			return ProjectConst.ERROR("entity null");
		}

		// 版本判断
		if (original != null && !original.attributeValue("version").equals(version)) {
			// The client version must equal the model's; for example, server 5 with client 4 is
			// logged and refused.
			log.error(String.format("version compare error：%s【%s】，serverVersion：%s， clientVersion：%s ", original.getName(),
					original.attributeValue("name"), original.attributeValue("version"), version));
			return ProjectConst.ERROR("version compare");
		}

		// 内部节点ID以nextInnerId属性为上界，否则直接报错退出
		if (entityElement.attribute("nextInnerId") != null) {
			Attribute nextInnerIdAttribute = entityElement.attribute("nextInnerId");
			// Every descendant carrying an id is checked, however deep. Only the part after the
			// last dot is compared, so id 12.30005 is compared as 30005.
			List<Element> childElements = entityElement.selectNodes(".//*[@id]");
			for (Element childElement : childElements) {
				String innerElementSimpleId = childElement.attributeValue("id");
				if (innerElementSimpleId.contains(".")) {
					innerElementSimpleId = innerElementSimpleId.substring(innerElementSimpleId.lastIndexOf(".") + 1);
				}

				try {
					// An inner id equal to nextInnerId passes and one above it fails. A
					// non-numeric simple id throws instead of returning a message.
					if (Long.valueOf(innerElementSimpleId) > Long.valueOf(nextInnerIdAttribute.getValue())) {
						return ProjectConst.ERROR(String.format("nextInnerId小于内部节点id最大值：nextInnerId=%s, id=%s", nextInnerIdAttribute.getValue(),
								childElement.attributeValue("id")));
					}
				} catch (NumberFormatException e) {
					throw new RuntimeException(String.format("无效的内部节点：%s  %s", id, childElement.attributeValue("id")));
				}
			}
		}

		// entityElement schema验证
		if (!validateSchema()) {
			return ProjectConst.ERROR("validate schema ");
		}
		if (!validateBrother()) {
			return ProjectConst.ERROR("validate brother");
		}

		if (!validateRefBy()) {
			return ProjectConst.ERROR("validate refBy");
		}
		// 保存需要验证其他节点
		String strValidateSaveOther = validateSaveOther();
		if (!strValidateSaveOther.equals("")) {
			return ProjectConst.ERROR(strValidateSaveOther);
		}

		// 关联验证
		String strValidate;
		if (!(strValidate = validateSaveRelation()).equals("true")) {
			return strValidate;
		}

		// 同级节点判断
		Element _element = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, name);
		// Another entity of the same type already using this name fails the save; finding this
		// entity itself is allowed.
		if (_element != null && !id.equals(_element.attributeValue("id"))) {
			return ProjectConst.ERROR("节点名称重复");
		}

		return "true";
	}

	/**
	 * 在验证保存时的 校验关联是否正确
	 * 
	 * @return
	 */
	protected String validateSaveRelation() {
		if (ObjectContainer.getInstance(GOTService.class).isSafeMode()) {
			return "true";
		}

		return "true";
	}

	/**
	 * Builds a readable path from the root down to item. It leaves out the root and any Property
	 * or Properties level, and uses each element's name attribute when present. For example, a
	 * Property under Properties under a Field named Code under Fields gives /Fields/Code.
	 */
	protected String getPathInfo(Element item) {
		try {
			StringBuffer buffer = new StringBuffer();
			while (!item.isRootElement()) {
				String _name = item.getName();
				if (_name.equals("Property") || _name.equals("Properties")) {
					item = item.getParent();
					continue;
				} else {
					String nodeName;
					if (item.attribute("name") == null) {
						nodeName = _name;
					} else {
						nodeName = item.attributeValue("name");
					}

					buffer.insert(0, nodeName);
					buffer.insert(0, "/");
					item = item.getParent();
				}

			}

			return buffer.toString();
		} catch (NullPointerException e) {
			throw e;
		}
	}

	/**
	 * Order is validation unless forced, then the Java file, then the XML file with its backup,
	 * then removal from the model, so a failed file delete leaves the model entry in place.
	 */
	private String deleteEntity(boolean force) {
		// 配置文件有效性验证
		String strValidateFramework = validateFramework();
		if (!"true".equals(strValidateFramework)) {
			return strValidateFramework;
		}

		// 删除前验证entityElement有效性
		String strValidate;
		if (!force) {
			if (!(strValidate = validateDelete()).equals("true")) {
				return strValidate;
			}
		}

		// 删除other
		if (!deleteOther()) {
			return ProjectConst.FALSE("delete other");
		}

		// 删除xml
		if (!deleteXML()) {
			return ProjectConst.FALSE("delete xml");
		}

		// remove
		removeOriginal();

		return "true";
	}

	/**
	 * 删除当前层中该节点的Java与xml文件
	 * 
	 * @return
	 */
	private String removeEntityInCurrentLayer() {

		// Java节点删除
		if (!deleteOther()) {
			return ProjectConst.FALSE("delete other");
		}

		// xml节点删除
		if (!deleteXML()) {
			return ProjectConst.FALSE("delete xml");
		}
		return "true";
	}

	/**
	 * 删除实体时的，请求验证
	 * 
	 * @return
	 */
	private String validateDelete() {
		// Deletion needs the Delete operation and an existing model copy whose version matches the
		// request. Subclass checks follow, then validateDeleteRelation, which refuses while any
		// entity still references this one.
		if (operation != EntityOperation.Delete) {
			return ProjectConst.FALSE("opr not delete");
		}

		if (original == null) {
			return ProjectConst.FALSE("orig not found");
		}

		if (!original.attributeValue("version").equals(version)) {
			log.error(String.format("version compare error: %s【%s】, serverVersion：%s，clientVersion：%s", original.getName(),
					original.attributeValue("name"), original.attributeValue("version"), version));
			return ProjectConst.FALSE("version compare");
		}

		if (!validateDeleteOther()) {
			return ProjectConst.FALSE("validate other");
		}

		String strValidate;
		if (!(strValidate = validateDeleteRelation()).equals("true")) {
			return strValidate;
		}

		return "true";
	}

	/**
	 * refby校验
	 * 
	 * @return
	 */
	private boolean validateRefBy() {

		return validateRefBy(entityElement);
	}

	private boolean validateRefById(String refentityid, String refinnerid) {
		if (refentityid == null) {
			// A property without refentityid is not a reference and passes; one pointing at an id
			// absent from the model fails the save.
			return true;
		}
		Element element = ObjectContainer.getInstance(GOTManager.class).getEntity(refentityid);
		if (element == null) {
			return false;
		}
		return true;
	}

	private boolean validateRefBy(Element node) {
		// Walks the element tree. Under each Properties element only the direct Property children
		// are checked, while every other child is descended into.
		List<Element> childs = node.elements();
		for (Element child : childs) {
			if (child.getName().equals("Properties")) {
				List<Element> ps = child.elements();
				for (Element p : ps) {
					String refentityid = p.attributeValue("refentityid");
					String refinnerid = p.attributeValue("refinnerid");
					if (!validateRefById(refentityid, refinnerid)) {
						return false;
					}
				}
			} else {
				if (!validateRefBy(child)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean validateBrother() {
		return true;
	}

	/**
	 * Schema验证
	 */
	protected boolean validateSchema() {
		String xml = entityElement.asXML();

		String strHead = "<" + entityType.toString();
		// The GOT namespace becomes the default namespace on the first occurrence of the root tag,
		// which asXML writes first, so the element can be checked against its type's schema.
		xml = xml.replaceFirst(strHead, String.format("%s xmlns='%s' ", strHead, "http://www.schema-host.example/GOT"));

		try {
			// document
			Document _doc = DocumentHelper.parseText(xml);

			// schema校验
			return XMLHelper.schemaVerify(_doc, getSchemaResource());
		} catch (Exception e) {
			// Parse or schema errors become a RuntimeException carrying the id and the namespaced
			// XML; a plain false result is reported by the caller as a message instead.
			throw new RuntimeException(String.format("%s节点Schema校验失败：%s", id, xml), e);
		}

	}

	/**
	 * 由子类覆盖
	 * 
	 * @return
	 */
	protected String validateSaveOther() {
		return "";
	}

	/**
	 * 由子类覆盖
	 * 
	 * @return
	 */
	protected boolean validateDeleteOther() {
		return true;
	}

	/**
	 * 在验证删除时的 校验关联是否正确
	 * 
	 * @return
	 */
	protected String validateDeleteRelation() {
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(id);

		// Any remaining reference blocks deletion, and the message lists one path per referencing
		// property, built by getPathInfo.
		if (refEntity == null || refEntity.getRefEntityPropertys().size() == 0) {
			return "true";
		}

		StringBuffer buffer = new StringBuffer(200);
		buffer.append("related entity: ");

		for (Element item : refEntity.getRefEntityPropertys()) {
			buffer.append("\n").append(getPathInfo(item)); // 只显示关联节点路径
		}

		return ProjectConst.FALSE(buffer.toString());
	}

	/**
	 * 由子类覆盖
	 */
	protected boolean validateSyncOther() {
		return true;
	}

	/**
	 * 请求验证
	 * 
	 * @return
	 */
	private String validateSync() {

		// Sync requires the Sync operation, an existing model copy, equal versions and content
		// that XMLHelper.compareContent finds equal to it. It then runs the same schema and
		// sibling checks as save, plus the subclass hook.
		if (operation != EntityOperation.Sync) {
			return ProjectConst.FALSE("opr not sync");
		}

		if (original == null) {
			return ProjectConst.FALSE("orig not found");
		}

		if (!original.attributeValue("version").equals(version)) {
			log.error(String.format("version compare error: %s【%s】, serverVersion：%s，clientVersion：%s", original.getName(),
					original.attributeValue("name"), original.attributeValue("version"), version));
			return ProjectConst.FALSE("version compare");
		}

		if (!XMLHelper.compareContent(entityElement, original)) {
			return ProjectConst.FALSE("server client not same");
		}

		// 数据结构同构验证
		if (!validateSchema()) {
			return ProjectConst.FALSE("validate schema ");
		}
		if (!validateBrother()) {
			return ProjectConst.FALSE("validate brother");
		}

		// 刷新需要验证其他节点
		if (!validateSyncOther()) {
			return ProjectConst.FALSE("validate other");
		}

		return "true";
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////不同Entity功能函数////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 获取 schema 资源
	 * 
	 * @return
	 */
	private URL getSchemaResource() {
		String resourcePath = "/Schema/GOT/";
		resourcePath += entityType.toString() + ".xsd";
		// Resolved on the classpath as /Schema/GOT/<type>.xsd; getResource returns null when no
		// such resource exists.
		return Entity.class.getResource(resourcePath);
	}

	/**
	 * 获取 xslt 资源
	 * 
	 * @return
	 */
	protected URL getPathXslt() {
		String resourcePath = "/Xslt/GOT/";
		resourcePath += entityType.toString() + ".xslt";
		// Resolved on the classpath as /Xslt/GOT/<type>.xslt, one stylesheet per entity type.
		return Entity.class.getResource(resourcePath);
	}

	/**
	 * 获取 xml 文件资源路径
	 * 
	 * @return
	 */
	protected String getPathXml(String entityName) {

		// The directory follows the modified layer, not the created one, so the same entity's XML
		// moves to another folder when it is raised to a higher layer.
		String layerName = getModifiedLayer();

		if (isSolutionEntity()) // solution与layer节点存储方式不同
		{
			if ("app".equals(layerName)) {
				return pathInside(ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(getSolutionName())
						.getAbsolutePath(), entityName + ".xml");
			}

			else if ("plg".equals(layerName)) {
				String solutionPluginName = null;

				// A plg-layer copy of an entity created in another layer belongs to the plugin
				// currently running, as reported by LayerService.
				if ("plg".equals(getCreatedLayer())) // 当实体为解决方案插件定义的实体时
				{
					solutionPluginName = getSolutionPluginName();
				} else // 否则，其所属解决方案插件为运行环境中正在运行的解决方案插件
				{
					solutionPluginName = ObjectContainer.getInstance(LayerService.class).getCurrentSolutionPluginName();
				}

				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
				return pathInside(ObjectContainer.getInstance(SolutionPluginLocator.class)
						.getSolutionPluginGOTDir(solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName)
						.getAbsolutePath(), entityName + ".xml");
			}

			else if ("ext".equals(layerName)) {
				String solutionName = null;

				// The extension folder is keyed by solution; for a plugin-defined entity, that is
				// the solution of its plugin.
				if (isSolutionPluginEntity()) // 当实体为解决方案插件定义的实体时
				{
					String solutionPluginName = getSolutionPluginName();
					SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
					solutionName = solutionPluginDefinition.getSolutionName();
				} else {
					solutionName = getSolutionName();
				}

				return pathInside(ObjectContainer.getInstance(SolutionExtensionLocator.class)
						.getSolutionExtensionGOTDir(solutionName).getAbsolutePath(), entityName + ".xml");
			}

			// A solution entity modified in any layer other than app, plg or ext has no XML
			// location and throws.
			throw new ERPException("无法获取节点的XML路径！");
		} else // layer节点
		{
			// A layer entity's XML lies in the GOT directory of its modified layer.
			return pathInside(String.valueOf(ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(layerName)),
					entityName + ".xml");
		}

	}

	/**
	 * 获取 other 文件路径
	 * 
	 * @return
	 */
	protected String getPathJava(String name, String suffix) {

		// The Java file is named by the simple name plus suffix, so the same simple name feeds
		// both this path and the EntitySimpleName XSLT parameter.
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
		String modifiedLayerName = getModifiedLayer();

		if (isSolutionEntity()) // solution与layer节点存储方式不同
		{
			if ("app".equals(modifiedLayerName)) {
				return pathInside(ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(getSolutionName())
						.getAbsolutePath(), simpleName + "." + suffix);
			}

			else if ("plg".equals(modifiedLayerName)) {
				// getSolutionPluginName depends on the created layer: app-created entities resolve
				// to the running plugin and plg-created ones to their own plugin.
				String solutionPluginName = getSolutionPluginName();
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);

				return pathInside(ObjectContainer.getInstance(SolutionPluginLocator.class)
						.getSolutionPluginSourceDir(solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName)
						.getAbsolutePath(), simpleName + "." + suffix);
			}

			else if ("ext".equals(modifiedLayerName)) {
				return pathInside(ObjectContainer.getInstance(SolutionExtensionLocator.class)
						.getSolutionExtensionSourceDir(getSolutionName()).getAbsolutePath(), simpleName + "." + suffix);
			}

			throw new ERPException("无法获取节点的Java路径！");
		} else // layer节点
		{
			File sourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(modifiedLayerName);
			return pathInside(sourceDir.getPath(), simpleName + "." + suffix);
		}

	}

	/**
	 * 获取目录下的文件路径，文件须位于该目录内
	 */
	private static String pathInside(String baseDir, String fileName) {
		// Resolves both paths canonically and requires the file to sit under baseDir. The
		// separator appended to the base keeps a sibling such as base2 from matching base. A name
		// like ../x.xml resolves outside the base and throws ERPException, as does any
		// IOException.
		File file = new File(baseDir, fileName);
		try {
			String basePath = new File(baseDir).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(basePath)) {
				throw new ERPException(String.format("无效的节点文件名称：%s", fileName));
			}
		} catch (IOException e) {
			throw new ERPException(e);
		}
		// Returns the absolute path built from baseDir and fileName, not the canonical one used
		// for the check.
		return file.getAbsolutePath();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////调用方法////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 判断是否需要与关联实体关联
	 * 
	 * @return
	 */
	private boolean needRelation() {
		// 关联验证
		if (ObjectContainer.getInstance(GOTService.class).isSafeMode()) {
			// Relations are pushed only when safe mode is off, the entity already exists in the
			// model, something references it, and its name differs from original's.
			return false;
		}

		// original为空代表新增，original不为空代表更新
		if (original == null) {
			return false;
		}

		// 无关联直接退出
		if (!ObjectContainer.getInstance(GOTManager.class).ifRefExists(id)) {
			return false;
		}

		// 节点名称改变时需要关联
		if (!entityElement.equals(original) && !name.equals(original.attributeValue("name"))) {
			// When entityElement is original itself, nothing was renamed through this instance, so
			// no cascade runs.
			return true;
		}

		return false;
	}

	/**
	 * 获取相同Entity的Map<id,Element>
	 * 
	 * @param list
	 * @return
	 */
	protected HashMap<String, ComplexElement> getEntityMap(Iterator<Element> list) {
		// Groups referencing properties by the id of the entity containing them. The first
		// property of an entity fixes ce.entity, and later ones are looked up again inside that
		// same element by path. As a result, every property in a group belongs to the tree that
		// saveRelation edits and saves.
		HashMap<String, ComplexElement> map = new HashMap<String, ComplexElement>();

		while (list.hasNext()) {
			Element property = list.next();
			Element entityElement = GOTHelper.getEntityElement(property);
			String entityId = entityElement.attributeValue("id");

			ComplexElement complexElement = map.get(entityId);
			if (complexElement == null) {
				complexElement = new ComplexElement();
				complexElement.entity = entityElement;
				complexElement.propertyList = new ArrayList<Element>();
				complexElement.propertyList.add(property);
				map.put(entityId, complexElement);
			} else {
				String propertyPath = GOTHelper.getPropertyPath(property);
				Element p = (Element) complexElement.entity.selectSingleNode(propertyPath);
				complexElement.propertyList.add(p);
			}
		}

		return map;
	}
}
