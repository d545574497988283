/*
 * Validates, saves, deletes and reverts a table definition held as an XML element, and carries
 * each change into the generated Java sources, the database schema via DatabaseHelper.alterTable,
 * and the forms and data-type relations that reference the table. The inherited fields
 * entityElement (the edited table), original (the stored version, null for a new table), name, id
 * and operation are shared across the methods. saveRelation rewrites each referencing entity using
 * maps from prepareNewFields, prepareNewFieldGroups and prepareChangedFieldGroups, then saves it
 * again. Layer names such as app, plg and ext select package names, superclasses and whether edits
 * may cascade into forms.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityAuthorizationManager;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.services.GOTService;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.GOTTemplate;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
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
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_TableType;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class Table extends Entity
{

	/**
	 * Used only to log the case where a table of the new name already exists in the database.
	 */
	private Logger log = Logger.getLogger(Table.class);
	/**
	 * Wraps an existing table document; the id-based constructor below fixes the entity type to
	 * Table.
	 */
	public Table(EntityOperation _opr, Document _doc)
	{
		super(_opr, _doc);
	}

	public Table(EntityOperation _opr, String _id)
	{
		super(_opr, EntityType.Table, _id);
	}

	/**
	 * Table XML lives under datadictionary/tables, so a table named Foo resolves to
	 * datadictionary/tables/Foo under the base path.
	 */
	@Override
	protected String getPathXml(String _name)
	{
		return super.getPathXml("datadictionary/tables/" + _name);
	}

	/**
	 * The entity name is first mapped to its simple name through GOTEntityManager, so the file
	 * path can differ from the raw name; both the editable class and the rename checks rely on
	 * this mapping.
	 */
	@Override
	protected String getPathJava(String _name, String suffix)
	{
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class)
				.getEntitySimpleName(_name);
		return super.getPathJava("tables/" + simpleName, suffix);
	}

	@Override
	protected String revertEntity(boolean force)
	{
		// The revertable element is the lower-layer version this table falls back to; the
		// current-layer element is kept so it can be restored for the file deletion step.
		Element revertableEntity = ObjectContainer.getInstance(LayeredEntityManager.class).getRevertableEntity(id);
		Element currentLayerEntity = entityElement;
		// Swapped in first so validateRevert and syncDatabase work on the lower-layer version,
		// which brings the database schema back to that version before any files are removed.
		entityElement = revertableEntity;
		if (!force)
		{
			String validateMsg = validateRevert();
			// Validators return the literal text true on success; any other text is a message
			// passed straight back to the caller.
			if (!"true".equals(validateMsg))
				return validateMsg;
		}

		// A schema rollback failure stops the revert before the current layer's files are touched.
		if (!revertDatabase())
		{
			return ProjectConst.FALSE("回滚至下层可回退版本时出现错误！");
		}

		// Restored so removeEntityInCurrentLayer deletes the files and XML belonging to the
		// current layer's element, not the lower one.
		entityElement = currentLayerEntity;
		String strDelete = removeEntityInCurrentLayer();
		if (!strDelete.equals("true"))
			return strDelete;

		// From here on the lower-layer element is the table; its name may differ from the current
		// layer's, so name is refreshed for saveRelation's rename checks.
		entityElement = revertableEntity;
		name = entityElement.attributeValue("name");
		// With no stored version the reverted element is registered as new; otherwise it replaces
		// the stored XML in GOTManager.
		if (original == null)
			ObjectContainer.getInstance(GOTManager.class).addEntity(entityElement.asXML());
		else
			ObjectContainer.getInstance(GOTManager.class).updateEntity(entityElement.asXML(), original.asXML());

		// Relations are rewritten against the reverted element, then inner references that no
		// longer exist are pruned; the result is the reverted XML followed by any save output from
		// referencing entities.
		String strSaveRelation = saveRelation();
		ObjectContainer.getInstance(GOTManager.class).removeNotExistInner(entityElement);
		return entityElement.asXML() + strSaveRelation;
	}

	@Override
	protected boolean saveOther()
	{
		try
		{
			//app层创建、plg层修改的表不生成Java
			if (!("app".equals(getCreatedLayer()) && "plg".equals(getModifiedLayer()))) {
				// A false result from Java generation aborts the save before the database is
				// altered.
				if (!saveTableJava())
					return false;
			}

			// The schema is synchronised whether or not Java was generated, as long as generation
			// did not fail.
			if (!syncDatabase())
				return false;
				
			return true;
		}
		catch (RuntimeException e)
		{
			// Unchecked exceptions pass through unchanged; checked ones are wrapped in
			// RuntimeException just below.
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the generated Base class first, then either creates the hand-editable subclass from
	 * the XSLT template or, when a file exists at the original name's path, renames that file and
	 * patches its class header so user edits survive a table rename.
	 */
	private boolean saveTableJava()
	{
		// Combined with Java.xslt below to locate the template resource on the classpath.
		String pathXslt = "/Xslt/GOT/Table_";
		String pathXml = getPathXml(name);
		String currentLayer = LayerChainContext.getCurrentLayer();
		// The layer directly below this table in the layer chain; saveBaseTableJava uses it to
		// pick the Base class's superclass.
		String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class).getEntityUnderlyingLayer(entityType, id);

		if (!saveBaseTableJava(lowerLayer, pathXslt, pathXml))
		{
			return false;
		}

		// For a new table the original name is empty, so the original path is built from an empty
		// name.
		String origName;
		if (original == null)
		{
			origName = "";
		}
		else
		{
			origName = original.attributeValue("name");
		}
		String filePathJavaOrig = getPathJava(origName, "java");
		String filePathJavaNew = getPathJava(name, "java");
		// Parameters handed to the XSLT template: the current layer, the layer's package prefix
		// and the table's simple name.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("Layer", currentLayer);
		params.put("PackagePrefix", getLayerPackage());
		params.put("EntitySimpleName", ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name));
		// No file at the original path means there is nothing to preserve, so the subclass is
		// generated fresh at the new path.
		if (!FileIO.exists(filePathJavaOrig))
		{
			if (!XMLHelper.transform(Table.class.getResource(pathXslt + "Java.xslt"), pathXml, filePathJavaNew, params))
			{
				return false;
			}
		}
		else
		{
			// On rename the existing file is moved rather than regenerated, keeping any code the
			// user added to it.
			if (!FileIO.rename(filePathJavaOrig, filePathJavaNew))
			{
				return false;
			}

			// Package prefix and both simple names are needed to rewrite the import of the Base
			// class and the class declaration.
			String serverPackagePrefix = getEntityPackage(getSimpleName());
			String origSimpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(origName);
			String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
			String codeText = FileIO.load(filePathJavaNew);
			// Only the first match of each pattern is replaced. Example: renaming Foo to Bar turns
			// the import of base.BaseFoo into base.BaseBar and public class Foo extends BaseFoo
			// into public class Bar extends BaseBar.
			codeText = codeText.replaceFirst("import " + serverPackagePrefix + ".base.Base" + origSimpleName, "import " + serverPackagePrefix + ".base.Base" + simpleName);
			codeText = codeText.replaceFirst("public class " + origSimpleName + " extends Base" + origSimpleName, "public class " + simpleName + " extends Base"
					+ simpleName);
			// A failed write reports false so the save stops before the schema step.
			if (!FileIO.save(filePathJavaNew, codeText))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected boolean deleteOther()
	{
		try
		{
			// Files on disk were named after the stored version, so the original name is preferred
			// when there is one.
			String _name;
			if (original == null)
				_name = name;
			else
				_name = original.attributeValue("name");

			//app层创建、plg层修改的表没有生成Java
			if (!("app".equals(getCreatedLayer()) && "plg".equals(getModifiedLayer()))) {
				// The Base class is removed for every operation that reaches here; for tables
				// created in app and modified in plg no Java was generated, so this step is
				// skipped.
				if (!FileIO.delete(getPathJavaBase(_name)))
					return false;

				// The hand-editable subclass is removed only on a real delete, so other operations
				// keep user code in it.
				if (operation == EntityOperation.Delete)
				{
					if (!FileIO.delete(getPathJava(_name, "java")))
						return false;
				}
			}

			// The database table is dropped only on a delete, and only if it exists.
			if (operation == EntityOperation.Delete)
			{
				// The physical table name is derived from the stored name through DatabaseHelper,
				// so a table renamed but never synced is dropped by its old name.
				String origTableName = DatabaseHelper.getTableName(original.attributeValue("name"));
				if (ObjectContainer.getInstance(Database.class).exitTable(origTableName))
				{
					ObjectContainer.getInstance(Database.class).dropTable(origTableName);
				}
			}
			return true;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	protected String validateRevert()
	{
		// Relation checks run first; their message is returned unchanged if they fail.
		String validateRelationMsg = validateSaveRelation();

		if (!("true".equals(validateRelationMsg)))
		{
			return validateRelationMsg;
		}

		// Collects one line per blocking reference so all of them are reported together.
		StringBuffer msgBuffer = new StringBuffer();
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination currentLayer = layerDefinationManager.getCurrentLayer();

		// Each field's Extends property may point at another entity; those pointing at nothing or
		// at an Enum are skipped.
		List<Element> tableFields = this.entityElement.selectNodes("TableFields/TableField");
		for (Element tableField : tableFields)
		{
			Element extendsProperty = GOTHelper.getProperty(tableField, "Extends");
			String refentityid = extendsProperty.attributeValue("refentityid");
			if (refentityid == null)
			{
				continue;
			}

			// The entity type is parsed from the referenced id, so Enum references can be excluded
			// before any lookup.
			EntityType entityType = GOTHelper.parseEntityType(refentityid);
			if (entityType == EntityType.Enum)
			{
				continue;
			}

			Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(refentityid);
			// Blocks the revert when the referenced entity was created in another layer but
			// modified in the current one; reverting would leave this table pointing at a
			// current-layer change.
			if (!currentLayer.getLayerName().equals(entityElement.attributeValue("createdLayer")))
			{
				if (currentLayer.getLayerName().equals(entityElement.attributeValue("modifiedLayer")))
				{
					msgBuffer.append(entityType.name() + "在当前层被修改：" + entityElement.attributeValue("name") + "\n");
				}
			}
		}

		// Any collected line turns into an ERROR result; otherwise the inherited checks decide.
		if (msgBuffer.length() > 0)
		{
			return ProjectConst.ERROR(msgBuffer.toString());
		}

		return super.validateRevert();
	}

	/**
	 * Deleting a table has no table-specific precondition here.
	 */
	@Override
	protected boolean validateDeleteOther()
	{
		return true;
	}

	/**
	 * Returns accumulated problem text, empty when every check passes; a duplicate table, an
	 * existing source file or duplicate field names return at once, and a Blob or Clob field
	 * referenced by a Form throws.
	 */
	@Override
	protected String validateSaveOther() {
		String result = "";

		// The name checks below run only for a new table or a rename.
		String newTableName = entityElement.attributeValue("name");
		if (original == null || !newTableName.equals(original.attributeValue("name"))) {
			// New Table OR Rename Table
			if (ObjectContainer.getInstance(Database.class).exitTable(newTableName)) {
				// The database table may have been created for another GOT table; reading its
				// recorded GOT name tells them apart, and a failed read leaves null.
				String dbTableName = null;
				try {
					dbTableName = ObjectContainer.getInstance(Database.class).readerTable(newTableName).getGOTTableName();
				} catch (Exception ignored) {
				}

				// A clash is reported when the recorded name is unknown or equals the new name; a
				// database table recorded under a different GOT name does not block.
				if (dbTableName == null || dbTableName.equals(newTableName)) {
					log.info(String.format("Table(%s) already exists!", newTableName));
					return String.format("Table(%s) already exists!", newTableName);
				}
			}

			// Check if SourceFile Exists
			Path javaSourcePath = Paths.get(getPathJava(newTableName, "java"));
			// The given name is compared with the file's real name, so on a case-insensitive file
			// system a file whose name differs only in case does not block the save.
			if (Files.exists(javaSourcePath)) {
				try {
					if (javaSourcePath.getFileName().toString().equals(javaSourcePath.toRealPath().getFileName().toString()))
						return String.format("Java SourceFile already exists：%s",javaSourcePath.toRealPath().toString());
				} catch (IOException e) {
					// An I/O failure while resolving the real path is raised rather than treated
					// as no file.
					throw new RuntimeException(String.format("文件校对异常：%s", javaSourcePath), e);
				}
			}
		}

		//Check Duplicate TableField
		List<Element> tableFields = entityElement.selectNodes("./TableFields/TableField[@name]");
		// Groups field names and keeps those seen twice or more. Example: fields A, B, A give the
		// list [A].
		List<String> duplicateNameTableFields = tableFields.stream()
				.map(element -> element.attributeValue("name"))
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
				.entrySet()
				.stream()
				.filter(entry -> entry.getValue() >= 2)
				.map(entry -> entry.getKey())
				.collect(Collectors.toList());

		if (!duplicateNameTableFields.isEmpty()) {
			return "存在重复名称的TableField："+duplicateNameTableFields;
		}

		// Each sub-validator returns empty text or lines ending in a newline, so the results
		// concatenate into one message.
		result += validateStringSize();
		result += validateNumOfDecimals();
		result += validateUniqueIndex();
		result += validateIndexLength();
		result += validateFieldNotNull();

		// Large-object fields are found by their type attribute; if any exist, no Form may
		// reference this table or any of its inners.
		List<Element> largeTableFieldElements = entityElement.selectNodes("./TableFields/TableField[@type='Blob' or @type='Clob']");
		if (largeTableFieldElements.size() > 0) {
			// getRefEntity returns null when nothing references the table, which skips both loops.
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(this.id);
			if (refEntity != null) {
				List<Element> refElements = refEntity.getRefEntityPropertys();
				for(Element refElement: refElements) {
					Element referencingEntity = GOTHelper.getEntityElement(refElement);
					// The referencing entity's element name is its entity type, so comparing with
					// Form names the referencing entity kind.
					if (EntityType.Form.name().equals(referencingEntity.getName())) {
						throw new ERPException(ERPExceptionType.WARN, String.format("表%s存在大字段Blob/Clob，不允许Form进行引用", this.id));
					}
				}

				// Inner references (fields, groups, indexes) are checked the same way as
				// references to the table itself.
				Collection<RefInner> refInners = refEntity.getRefInners().values();
				for (RefInner refInner : refInners) {
					refElements = refInner.getRefInnerPropertys();
					for(Element refElement: refElements) {
						Element referencingEntity = GOTHelper.getEntityElement(refElement);
						if (EntityType.Form.name().equals(referencingEntity.getName())) {
							throw new ERPException(ERPExceptionType.WARN, String.format("表%s存在大字段Blob/Clob，不允许Form进行引用", this.id));
						}
					}
				}
			}

		}
		return result;
	}
	/**
	 * Table sync has no table-specific validation here.
	 */
	@Override
	protected boolean validateSyncOther()
	{
		return true;
	}

	@Override
	protected String validateSaveRelation()
	{
		// Relations are not checked in safe mode, for new tables, when the element equals the
		// stored version, or when nothing references this table.
		if (ObjectContainer.getInstance(GOTService.class).isSafeMode())
			return "true";
		if (original == null)
			return "true";
		if (entityElement.equals(original))
			return "true";
		if (!ObjectContainer.getInstance(GOTManager.class).ifRefExists(id))
			return "true";

		// Collects one block per lost reference; each names the referenced inner and the
		// referencing node.
		StringBuffer buffer = new StringBuffer(200);
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(id);
		if (refEntity != null)
		{
			if (!refEntity.getRefInners().isEmpty())
			{
				for (RefInner refInner : refEntity.getRefInners().values())
				{
					String nodeName = refInner.getElement().getName();
					// For each referenced inner, checks by id that it still exists in the edited
					// table.
					if (nodeName.equals("TableField"))
					{
						List<Element> refElements = refInner.getRefInnerPropertys();
						if (refElements.size() > 0)
						{
							for (Element e : refElements)
							{
								// A property sits under Properties inside its owner, so two
								// getParent calls reach the referencing node.
								String eName = e.getParent().getParent().getName();
								// References from FormDataSourceField are exempt because
								// saveRelation removes those nodes when their field disappears.
								if (!eName.equals("FormDataSourceField") && entityElement.selectSingleNode(String.format("TableFields/TableField[@id='%s']", refInner.getElement().attributeValue("id"))) == null)
								{
									buffer.append("\nrefinnerid loss: \n");
									buffer.append(getPathInfo(refInner.getElement()));
									buffer.append("\n->");
									buffer.append(getPathInfo(e.getParent().getParent()));
								}
							}
						}
					}
					else if (nodeName.equals("TableFieldGroup"))
					{
						List<Element> refElements = refInner.getRefInnerPropertys();
						if (refElements.size() > 0)
						{
							for (Element e : refElements)
							{
								String eName = e.getParent().getParent().getName();
								// The same rule for field groups, with FormDataSourceFieldGroup
								// nodes exempt since saveRelation removes them too.
								if (!eName.equals("FormDataSourceFieldGroup") && entityElement.selectSingleNode(String.format("TableFieldGroups/TableFieldGroup[@id='%s']", refInner.getElement().attributeValue("id"))) == null)
								{
									buffer.append("\nrefinnerid loss: \n");
									buffer.append(getPathInfo(refInner.getElement()));
									buffer.append("\n->");
									buffer.append(getPathInfo(e.getParent().getParent()));
								}
							}
						}
					}
					else if (nodeName.equals("TableIndex"))
					{
						List<Element> refElements = refInner.getRefInnerPropertys();
						if (refElements.size() > 0)
						{
							for (Element e : refElements)
							{
								// Index references have no exemption: any property pointing at a
								// removed index blocks the save.
								if (entityElement.selectSingleNode(String.format("TableIndexes/TableIndex[@id='%s']", refInner.getElement().attributeValue("id"))) == null)
								{
									buffer.append("\nrefinnerid loss:\n ");
									buffer.append(getPathInfo(refInner.getElement()));
									buffer.append("\n->");
									buffer.append(getPathInfo(e.getParent().getParent()));
								}
							}
						}
					}
				}
			}

			// Empty text means no lost references and the method falls through to true.
			String result = buffer.toString();
			if (!result.equals(""))
			{
				return ProjectConst.ERROR(result);
			}
		}

		return "true";
	}
	/**
	 * 1、name变化 更新所有ref 包括refInner
	 * 2、原有refInner对应的字段/字段组/索引的name变化 更新所有关联它的ref(同1)
	 * 3、新增字段，更新包含所有表数据源的Form
	 * 4、新增字段组 更新包含所有表数据源的Form 和 所有包含存在的字段组的Form
	 */
	@Override
	protected String saveRelation()
	{
		// needRelation decides whether anything referencing-relevant changed; if not, nothing is
		// rewritten and no entity is saved.
		if (!needRelation())
			return "";

		// New fields and groups are keyed by the name of their preceding sibling so they can be
		// inserted in table order; changed groups may be null.
		Map<String, Element> newFields = prepareNewFields();
		Map<String, Element> newFieldGroups = prepareNewFieldGroups();
		Map<String, LinkedHashMap<String, String>> changedFieldGroups = prepareChangedFieldGroups();

		// Compared with name to detect a table rename; original is non-null here because
		// needRelation returned true.
		String origName = original.attributeValue("name");
		// Gathers every property that points at the table or at one of its inners.
		List<Element> refPropertyList = new ArrayList<Element>();
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(id);
		if (refEntity == null)
			return "";
		refPropertyList.addAll(refEntity.getRefEntityPropertys());
		if (refEntity.getRefInners().size() > 0)
		{
			for (RefInner refInner : refEntity.getRefInners().values())
			{
				refPropertyList.addAll(refInner.getRefInnerPropertys());
			}
		}

		StringBuffer buffer = new StringBuffer();

		// getEntityMap groups the properties by referencing entity, each group giving the entity
		// element and its properties.
		Iterator<ComplexElement> it = getEntityMap(refPropertyList.iterator()).values().iterator();
		while (it.hasNext())
		{
			// Any failure for one entity is wrapped and ends the whole loop, so later entities are
			// not rewritten.
			try
			{
				boolean changed = false;
				ComplexElement complexElement = it.next();
				for (Element property : complexElement.propertyList)
				{
					// Properties hold Name and Value children; the owner node two levels up
					// decides which rewrite rule applies.
					String propertyName = property.elementText("Name");
					String originalPropertyValue = property.element("Value").getText();
					Element refElement = property.getParent().getParent();
					String refElementName = refElement.getName();
					Element innerElement;
					// The inner is looked up by refinnerid in the edited table: FieldGroup names a
					// field group, DefaultOrderBy an index and anything else a field. It stays
					// null for table-level references or a removed inner.
					if (property.attribute("refinnerid") == null)
					{
						innerElement = null;
					}
					else
					{
						if (propertyName.equals("FieldGroup"))
						{
							innerElement = (Element) entityElement.selectSingleNode(String.format("TableFieldGroups/TableFieldGroup[@id='%s']", property.attributeValue("refinnerid")));
						}
						else if (propertyName.equals("DefaultOrderBy"))
						{
							innerElement = (Element) entityElement.selectSingleNode(String.format("TableIndexes/TableIndex[@id='%s']", property.attributeValue("refinnerid")));
						}
						else
						{
							innerElement = (Element) entityElement.selectSingleNode(String.format("TableFields/TableField[@id='%s']", property.attributeValue("refinnerid")));
						}
					}
					String newInnerName;
					if (innerElement != null)
					{
						// The inner's current name is what every rewrite below writes back.
						newInnerName = innerElement.attributeValue("name");
					}
					else
					{
						newInnerName = null;
					}
						//第一步：更新entity名称
						if (refElementName.equals("DataTypeRelation") && propertyName.equals("Table") || refElementName.equals("FormDataSource") && propertyName.equals("Table"))
						{
							// Table-name properties of data-type relations and form data sources
							// are rewritten only on rename; continue skips the inner-name rules
							// for them.
							if (!origName.equals(name))
							{
								property.element("Value").setText(name);
								changed = true;
							}
							continue;
						}
						//第二步：更新引用的字段、字段组、索引名称
						if (refElementName.equals("DataTypeRelation") && (propertyName.equals("FilterField") || ("Field").equals(propertyName)))
						{
							//FilterField、Field
							if (!originalPropertyValue.equals(newInnerName))
							{
								// Data-type relation filter and field references take the inner's
								// current name when it changed.
								property.element("Value").setText(newInnerName);
								changed = true;
							}
						}
						else if (refElementName.equals("DataTypeRelationItem") && propertyName.equals("Field"))
						{
							// Relation items are rewritten when either the table or the field was
							// renamed, because their Fixed-type name embeds both.
							if (!(origName.equals(name) && originalPropertyValue.equals(newInnerName)))
							{
								property.element("Value").setText(newInnerName);
								if (refElement.attributeValue("type").equals("Fixed"))
								{
									// A Fixed item's name has the form table.field==value; only
									// the value part is kept. Example: Old.Qty==5 with table New
									// and field Amount becomes New.Amount==5.
									refElement.attribute("name").setValue(String.format("%s.%s==%s", name, newInnerName, refElement.attributeValue("name").split("==")[1]));
								}
								changed = true;
							}
						}
						else if (refElementName.equals("FormDataSources") && propertyName.equals("RelatedField") || refElementName.equals("FormDataSources") && propertyName.equals("ReturnField") || refElementName.equals("FormDataSource") && propertyName.equals("DefaultOrderBy"))
						{
							// Related, return and default-order references on form data sources
							// follow the inner's new name.
							if (!originalPropertyValue.equals(newInnerName))
							{
								property.element("Value").setText(newInnerName);
								changed = true;
							}
						}
						else if (refElementName.equals("FormDataSourceField") && propertyName.equals("Field"))
						{
							// A data source field whose table field was removed is deleted from
							// the form, which is why validateSaveRelation lets these references
							// through.
							if (innerElement == null)
							{
								Element node = property.getParent().getParent();
								node.getParent().remove(node);
								changed = true;
							}
							else
							{
								// Component fields are expanded into one data source field per
								// array item, named field.item, so the item suffix must be
								// preserved.
								if ("Component".equals(innerElement.attributeValue("type")))
								{
									String simpleOriginalPropertyValue = originalPropertyValue;
									// When the inner id carries a namespace before its last dot,
									// that many leading characters are dropped from the value
									// before looking for a dot.
									if (innerElement.attributeValue("id").contains("."))
									{
										String namespace = innerElement.attributeValue("id").substring(0, innerElement.attributeValue("id").lastIndexOf("."));
										simpleOriginalPropertyValue = originalPropertyValue.substring(namespace.length());
									}
									// No dot left means this entry stands for the component field
									// itself and is renamed like a plain field.
									if (!simpleOriginalPropertyValue.contains("."))
									{
										if (!originalPropertyValue.equals(newInnerName))
										{
												property.element("Value").setText(newInnerName);
												refElement.attribute("name").setValue(newInnerName);
												changed = true;
										}
									}
									else
									{
										// Splits at the last dot. Example: Addr.City with the
										// field renamed to Address becomes Address.City, both as
										// value and node name.
										String originalFieldName = originalPropertyValue.substring(0, originalPropertyValue.lastIndexOf("."));
										String arrayItemName = originalPropertyValue.substring(originalPropertyValue.lastIndexOf(".") + 1);
										if (!originalFieldName.equals(newInnerName))
										{
											String newValue = newInnerName + "." + arrayItemName;
											property.element("Value").setText(newValue);
											refElement.attribute("name").setValue(newValue);
											changed = true;
										}
									}
								}
								else
								{
									// Plain fields: value and node name both take the new name.
									if (!originalPropertyValue.equals(newInnerName))
									{
										property.element("Value").setText(newInnerName);
										refElement.attribute("name").setValue(newInnerName);
										changed = true;
									}
								}
							}
						}
						else if (refElementName.equals("FormDataSourceFieldGroup") && propertyName.equals("FieldGroup"))
						{
							// A data source field group whose table group was removed is deleted;
							// otherwise it is renamed.
							if (innerElement == null)
							{
								Element node = property.getParent().getParent();
								node.getParent().remove(node);
								changed = true;
							}
							else
							{
								if (!originalPropertyValue.equals(newInnerName))
								{
									property.element("Value").setText(newInnerName);
									refElement.attribute("name").setValue(newInnerName);
									changed = true;
								}
							}
						}
						else if (refElementName.equals("FormDataSourceRelationItem") && propertyName.equals("Field") || refElementName.equals("FormDataSourceRelationItem") && propertyName.equals("ParentField"))
						{
							// Relation items are rewritten only when the field still exists;
							// removed fields leave them untouched.
							if (innerElement != null)
							{
								// Component values keep their array-item suffix after the last
								// dot, as with data source fields.
								if ("Component".equals(innerElement.attributeValue("type")))
								{
									String originalFieldName = originalPropertyValue.substring(0, originalPropertyValue.lastIndexOf("."));
									String arrayItemName = originalPropertyValue.substring(originalPropertyValue.lastIndexOf(".") + 1);
									if (!originalFieldName.equals(newInnerName))
									{
										String newValue = newInnerName + "." + arrayItemName;
										property.element("Value").setText(newValue);
										// The item name is left=right; only the side holding this
										// field is rebuilt.
										String[] relationItemNames = refElement.attributeValue("name").split("=");
										if (propertyName.equals("Field"))
										{
											Element formDataSourceElement = refElement.getParent().getParent();
											// Field sits on the left as datasource.field. Example:
											// Lines.Item=Head.Item with Item renamed to Product
											// becomes Lines.Product=Head.Item.
											refElement.attribute("name").setValue(String.format("%s.%s=%s", formDataSourceElement.attributeValue("name"), newValue, relationItemNames[1]));
										}
										else if (propertyName.equals("ParentField"))
										{
											Element formDataSourceElement = refElement.getParent().getParent();
											// ParentField sits on the right, prefixed by the data
											// source's JoinSource value.
											refElement.attribute("name").setValue(String.format("%s=%s.%s", relationItemNames[0], GOTDom4jUtils.getPropertyValue(formDataSourceElement, "JoinSource"), newValue));
										}
										changed = true;
									}
								}
								else
								{
									// Non-component fields follow the same left or right rebuild
									// with the plain new name.
									if (!originalPropertyValue.equals(newInnerName))
									{
										property.element("Value").setText(newInnerName);
										String[] relationItemNames = refElement.attributeValue("name").split("=");
										if (propertyName.equals("Field"))
										{
											Element formDataSourceElement = refElement.getParent().getParent();
											refElement.attribute("name").setValue(String.format("%s.%s=%s", formDataSourceElement.attributeValue("name"), newInnerName, relationItemNames[1]));
										}
										else if (propertyName.equals("ParentField"))
										{
											Element formDataSourceElement = refElement.getParent().getParent();
											refElement.attribute("name").setValue(String.format("%s=%s.%s", relationItemNames[0], GOTDom4jUtils.getPropertyValue(formDataSourceElement, "JoinSource"), newInnerName));
										}
										changed = true;
									}
								}
							}
						}
						else if (refElementName.equals("FormItem") && (propertyName.equals("Extends") || propertyName.equals("QueryField")))
						{
							// Form items bound to a removed field are left as they are.
							if (innerElement != null)
							{
								if ("Component".equals(innerElement.attributeValue("type")))
								{
									// A component value without a dot refers to the whole
									// component and is not rewritten.
									if (originalPropertyValue.contains("."))
									{
										String originalFieldName = originalPropertyValue.substring(0, originalPropertyValue.lastIndexOf("."));
										String arrayItemName = originalPropertyValue.substring(originalPropertyValue.lastIndexOf(".") + 1);
										if (!originalFieldName.equals(newInnerName))
										{
											property.element("Value").setText(newInnerName + "." + arrayItemName);
											changed = true;
										}
									}
								}
								else
								{
									// Plain fields take the new name when it differs.
									if (!originalPropertyValue.equals(newInnerName))
									{
										property.element("Value").setText(newInnerName);
										changed = true;
									}
								}
							}
						}
						else if (refElementName.equals("FormItem") && propertyName.equals("FieldGroup"))
						{
							// Field group form items take the group's new name when it differs.
							if (!originalPropertyValue.equals(newInnerName))
							{
								property.element("Value").setText(newInnerName);
								changed = true;
							}
						}

				}
				// Additions to forms go past layer and deployment checks; continue moves to the
				// next entity, so neither the additions nor the save below happen for that form.
				if (EntityType.valueOf(complexElement.entity.getName()) == EntityType.Form)
				{
					if(!newFields.isEmpty() || !newFieldGroups.isEmpty() || (changedFieldGroups != null && !changedFieldGroups.isEmpty()))
					{
						Element formElement = complexElement.entity;
						String formId = formElement.attributeValue("id");
						// Forms created and last modified in app are checked against the
						// deployment of the solution, plugin or extension in the current layer.
						if("app".equals(GOTDom4jUtils.getCreatedLayer(formElement)) && "app".equals(GOTDom4jUtils.getModifiedLayer(formElement)))
						{
							String nameSpace = GOTDom4jUtils.getNamespaceById(formId);
							String currentLayer = LayerChainContext.getCurrentLayer();
							if("app".equals(currentLayer))
							{
								//所属应用以二进制形式部署时无法级联修改
								SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(nameSpace);
								// A package-deployed solution cannot take a cascading form edit in
								// the app layer, so the whole relation update fails.
								if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package)
								{
									throw new ERPException(String.format("Form【%s】所属应用为二进制形式部署，无法级联修改", formId));
								}
							}
							else if("plg".equals(currentLayer))
							{
								//当前插件不是以源码形式部署的情况不做处理
								String currentSolutionPluginName = LayerChainContext.getCurrentSolutionPluginName();
								SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(currentSolutionPluginName);
								// In the plg layer the edit goes ahead only for a source-deployed
								// plugin, after the form is passed to updateModifiedLayer with
								// plg.
								if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source)
								{
									continue;
								}
								updateModifiedLayer(formElement, "plg");
							}
							else if("ext".equals(currentLayer))
							{
								//根据命名空间获取到信息
								SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
								// In the ext layer the namespace must have a source-deployed
								// extension; then the form is passed to updateModifiedLayer with
								// ext.
								if(solutionExtensionDefinitionManager.solutionExtensionExists(nameSpace))
								{
									SolutionExtensionDefinition solutionExtension = solutionExtensionDefinitionManager.getSolutionExtension(nameSpace);
									if(solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source)
									{
										continue;
									}
								}
								else
								{
									continue;
								}
								updateModifiedLayer(formElement, "ext");
							}
							else
							{
								//根据命名空间获取到信息
								SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
								// Any other current layer follows the same extension rule as ext.
								if(solutionExtensionDefinitionManager.solutionExtensionExists(nameSpace))
								{
									SolutionExtensionDefinition solutionExtension = solutionExtensionDefinitionManager.getSolutionExtension(nameSpace);
									if(solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source)
									{
										continue;
									}
								}
								else
								{
									continue;
								}
								updateModifiedLayer(formElement, "ext");
							}
						}
						else if("plg".equals(formElement.attributeValue("createdLayer")) && "plg".equals(formElement.attributeValue("modifiedLayer")))
						{
							// Plugin-owned forms take their namespace from the form id up to its
							// last dot.
							String nameSpace = formId.substring(0, formId.lastIndexOf("."));
							SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(nameSpace);
							// Only package-deployed plugins need a source-deployed extension of
							// their solution; source-deployed plugin forms are edited without this
							// step.
							if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package)
							{
								//根据命名空间获取到信息
								SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
								if(solutionExtensionDefinitionManager.solutionExtensionExists(solutionPluginDefinition.getSolutionName()))
								{
									SolutionExtensionDefinition solutionExtension = solutionExtensionDefinitionManager.getSolutionExtension(solutionPluginDefinition.getSolutionName());
									if(solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source)
									{
										continue;
									}
								}
								else
								{
									continue;
								}
								updateModifiedLayer(formElement, "ext");
							}
						}
					}
					//Fix FormDataSourceField
					//主表字段
					if (!newFields.isEmpty())
					{
						// Targets the FormDataSourceFields of each data source whose Table
						// property references this table.
						List<Element> listFormDataSourceFields = complexElement.entity.selectNodes(String.format("FormDataSources/FormDataSource[Properties/Property[Name='Table' and @refentityid='%s']]/FormDataSourceFields", id));
						for (Element formDataSourceFields : listFormDataSourceFields)
						{
							Iterator<String> iterator = newFields.keySet().iterator();
							while (iterator.hasNext())
							{
								String key = iterator.next();

								// A blank key means the new field is first in the table, so it
								// goes to position 0.
								if (StringUtils.isBlank(key))
								{
									addFormDataSourceField(complexElement.entity, newFields, key, formDataSourceFields, 0);
								}
								else
								{
									// Re-read for each key, so a field inserted for an earlier key
									// is visible when a later new field names it as its
									// predecessor.
									List<Element> formDataSourceFieldList = formDataSourceFields.elements();
									// When the preceding field is not in the form, the new field
									// is inserted at the CreatedDate entry's position, just before
									// it.
									if(formDataSourceFields.selectNodes(String.format("./FormDataSourceField[@name='%s']", key)).isEmpty())
									{
										Element createdDateFormDataSourceFieldElement = (Element)formDataSourceFields.selectSingleNode(String.format("././FormDataSourceField[@name='%s']", "CreatedDate"));
										// With no CreatedDate entry indexOf gives -1, and
										// addFormDataSourceField appends at the end.
										int index = formDataSourceFieldList.indexOf(createdDateFormDataSourceFieldElement);
										addFormDataSourceField(complexElement.entity, newFields, key, formDataSourceFields, index);
									}
									else
									{
										// Walks non-Properties children, counting positions; the
										// new field goes right after its predecessor. Example:
										// children A, C with key A: A matches at index 1, so B is
										// inserted at list position 1, after A.
										int index = 1;
										for (Element formDataSourceField : formDataSourceFieldList)
										{
											if (!formDataSourceField.getName().equals("Properties"))
											{
												if (formDataSourceField.attributeValue("name").equals(key))
												{
													// The returned count includes expanded component
													// entries, keeping the index in step with the list.
													index += addFormDataSourceField(complexElement.entity, newFields, key, formDataSourceFields, index);
												}
												else
												{
													index++;
												}
											}
										}
									}
								}
							}
						}
						// The form is marked changed whenever there are new fields, even if it had
						// no matching data source.
						changed = true;
					}
					if (!newFieldGroups.isEmpty())
					{
						// New field groups go into FormDataSourceFieldGroups of data sources on
						// this table, after their predecessor group.
						List<Element> listFormDataSourceFieldGroups = complexElement.entity.selectNodes(String.format("FormDataSources/FormDataSource[Properties/Property[Name='Table' and @refentityid='%s']]/FormDataSourceFieldGroups", id));
						for (Element formDataSourceFieldGroups : listFormDataSourceFieldGroups)
						{
							Iterator<String> iterator = newFieldGroups.keySet().iterator();
							while (iterator.hasNext())
							{
								String key = iterator.next();

								// An empty key means the group is first in the table and goes to
								// position 0.
								if (key.equals(""))
								{
									addFormDataSourceFieldGroup(complexElement.entity, newFieldGroups, key, formDataSourceFieldGroups, 0);
								}
								else
								{
									// Same position walk as for fields, but with no CreatedDate
									// fallback: a group whose predecessor is absent is not added.
									int index = 1;
									for (Element formDataSourceFieldGroup : (List<Element>) formDataSourceFieldGroups.elements())
									{
										if (!formDataSourceFieldGroup.getName().equals("Properties"))
										{
											if (formDataSourceFieldGroup.attributeValue("name").equals(key))
											{
												index += addFormDataSourceFieldGroup(complexElement.entity, newFieldGroups, key, formDataSourceFieldGroups, index);
											}
											else
											{
												index++;
											}
										}
									}
								}
							}
						}
						changed = true;
					}
					//更新Form中的FieldGroupItem
					if (changedFieldGroups != null)
					{
						// Each entry maps a group id to predecessor-field to added-field pairs,
						// with - marking a removed field.
						Iterator<String> iteratorS = changedFieldGroups.keySet().iterator();
						while (iteratorS.hasNext())
						{
							String fieldGroupId = iteratorS.next();
							LinkedHashMap<String, String> fieldGroupItems = changedFieldGroups.get(fieldGroupId);

							//查出formFieldGroups
							List<Element> formFieldGroups = complexElement.entity.selectNodes(String.format("FormDesign//FormItem[@type='FieldGroup' and Properties/Property[Name='FieldGroup' and @refentityid and @refentityid='%s' and @refinnerid='%s']]", id, fieldGroupId));
							// Only FieldGroup form items bound to this table and this group are
							// touched.
							for (Element formFieldGroup : formFieldGroups)
							{
								changed = true;
								//移除已删除字段对应的元素
								Iterator<String> iteratorItems = fieldGroupItems.keySet().iterator();
								while (iteratorItems.hasNext())
								{
									String prevFieldId = iteratorItems.next();
									String newFieldId = fieldGroupItems.get(prevFieldId);
									// Removed fields lose their form items first, so insert
									// positions below are computed on the reduced list.
									if (newFieldId.equals("-"))
									{
										for (Element formFieldGroupItem : (List<Element>) formFieldGroup.elements("FormItem"))
										{
											String refInnerId = ((Element) formFieldGroupItem.selectSingleNode("Properties/Property[Name='Extends']")).attributeValue("refinnerid");
											if (refInnerId.equals(prevFieldId))
											{
												formFieldGroup.remove(formFieldGroupItem);
											}
										}
									}
								}
								//新增元素
								iteratorItems = fieldGroupItems.keySet().iterator();
								// Second pass over the same map adds form items for fields that
								// joined the group.
								while (iteratorItems.hasNext())
								{
									String prevFieldId = iteratorItems.next();
									String newFieldId = fieldGroupItems.get(prevFieldId);
									if (newFieldId.equals("-"))
									{
										continue;
									}
									// An empty predecessor means the field is first in the group;
									// position 1 follows the group's Properties child.
									if (prevFieldId.equals(""))
									{
										addFormItemUnderFieldGroup(complexElement.entity, formFieldGroup, newFieldId, 1);
									}
									else
									{
										// Finds the slot after the predecessor's items. Example:
										// Properties, X, P.a, P.b, Y with component P: X gives 3,
										// P.a 4, P.b 5, Y steps back to 4, the slot after P.b.
										int index = 2;
										boolean recordComponent = false;
										for (Element formFieldGroupItem : (List<Element>) formFieldGroup.elements())
										{
											if (formFieldGroupItem.getName().equals("Properties"))
											{
												continue;
											}
											String refInnerId = ((Element) formFieldGroupItem.selectSingleNode("Properties/Property[Name='Extends']")).attributeValue("refinnerid");
											if (refInnerId.equals(prevFieldId))
											{
												// A dotted Extends value is one expanded array item
												// of a component, so the walk keeps going past all
												// of them.
												if (((Element) formFieldGroupItem.selectSingleNode("Properties/Property[Name='Extends']/Value")).getText().indexOf(".") != -1)
												{
													//Component类型的字段，展开数组项，直接跳过
													recordComponent = true;
													index++;
												}
												else
												{
													break;
												}
											}
											else
											{
												// The first non-matching item after a run of
												// component items ends the walk; the extra increment
												// is undone.
												if (recordComponent)
												{
													recordComponent = false;
													index--;
													break;
												}
												else
												{
													index++;
												}
											}
										}
										// If the component's items were last in the group, the
										// loop ends still counting and the same step-back applies.
										if (recordComponent)
										{
											index--;
										}
										addFormItemUnderFieldGroup(complexElement.entity, formFieldGroup, newFieldId, index);
									}
								}
							}
						}
					}
				}

				if (changed)
				{
					// Each changed entity is rebuilt as an Entity of its own type with a Save
					// operation over its document, and its save output is appended.
					Entity relationEntity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
							EntityOperation.Save, EntityType.valueOf(complexElement.entity.getName()), complexElement.entity.getDocument());
					buffer.append(relationEntity.save());
				}
			}
			catch (Throwable e)
			{
				throw new RuntimeException(e);
			}
		}

		// The concatenated save output of every changed referencing entity, empty if none changed.
		return buffer.toString();
	}

	@Override
	protected void beforeSaveForSVN()
	{
		// Reset on every call, so only the current save's renames are listed.
		listFilesForSVN = new ArrayList<String>();
		// Only a rename produces entries: each existing file under the old name is recorded as an
		// old|new path pair.
		if (original != null && !original.attributeValue("name").equals(entityElement.attributeValue("name")))
		{
			String origName = original.attributeValue("name");
			String newName = name;
			String origPathXML = getPathXml(origName);
			String newPathXML = getPathXml(newName);
			if (FileIO.exists(origPathXML))
			{
				// The XML, the editable Java class and the Base class are checked separately; a
				// missing file adds no pair.
				listFilesForSVN.add(origPathXML + '|' + newPathXML);
			}
			String origPathJava = getPathJava(origName, "java");
			String newPathJava = getPathJava(newName, "java");
			if (FileIO.exists(origPathJava))
			{
				listFilesForSVN.add(origPathJava + '|' + newPathJava);
			}
			String origPathJavaBase = getPathJavaBase(origName);
			String newPathJavaBase = getPathJavaBase(newName);
			if (FileIO.exists(origPathJavaBase))
			{
				listFilesForSVN.add(origPathJavaBase + '|' + newPathJavaBase);
			}
		}
	}

	/**
	 * Mirrors syncDatabase's result; checked exceptions are wrapped in ERPException rather than
	 * RuntimeException.
	 */
	private boolean revertDatabase()
	{
		try
		{
			if (syncDatabase())
			{
				return true;
			}
			return false;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ERPException(e);
		}
	}

	/**
	 * Removes the current layer's Java and XML but leaves the database, which revertEntity has
	 * already synced to the lower version.
	 */
	private String removeEntityInCurrentLayer()
	{
		// Failures return a FALSE message naming the step that failed.
		if (!deleteOtherExceptDatabase())
			return ProjectConst.FALSE("delete other except database");
		if (!deleteXML())
			return ProjectConst.FALSE("delete xml");
		return "true";
	}

	/**
	 * Same file rules as deleteOther without the layer exemption and without dropping the database
	 * table.
	 */
	private boolean deleteOtherExceptDatabase()
	{
		try
		{
			String _name;
			if (original == null)
				_name = name;
			else
				_name = original.attributeValue("name");

			// The Base class is always removed here; the editable class only on a delete.
			if (!FileIO.delete(getPathJavaBase(_name)))
				return false;

			if (operation == EntityOperation.Delete)
			{
				if (!FileIO.delete(getPathJava(_name, "java")))
					return false;
			}

			return true;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The Base class sits in tables/base as Base plus the simple name, next to the editable class.
	 */
	private String getPathJavaBase(String _name)
	{
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
		return super.getPathJava("tables/base/Base" + simpleName, "java");
	}

	/**
	 * Hands both the edited element and the stored original, null for a new table, to
	 * DatabaseHelper.alterTable; the result is true unless an exception is thrown.
	 */
	protected boolean syncDatabase()
	{
		DatabaseHelper.alterTable(entityElement, original);
		return true;
	}

	/**
	 * Checks Decimal fields whose NumOfDecimals shrinks, against lower-layer settings and against
	 * data already stored; new tables and newly added fields are skipped.
	 */
	private String validateNumOfDecimals() {
		try {
			String result = "";
			if (original == null)
				return result;

			// Only fields present in both versions matter, matched by id.
			List<Element> tableFieldElements = entityElement.element("TableFields").elements("TableField");
			for (Element tableFieldElement : tableFieldElements) {
				if (!tableFieldElement.attributeValue("type").equals("Decimal"))
					continue;
				String fieldId = tableFieldElement.attributeValue("id");
				Node origField = original.selectSingleNode(
						String.format("TableFields/TableField[@id='%s']", fieldId));
				if (origField == null)
					continue;

				int newSize = getNumOfDecimals(tableFieldElement);
				int origSize = getNumOfDecimals((Element) origField);
				// Unchanged or larger scales pass straight through.
				if (newSize >= origSize)
					continue;
				// When neither the table nor the field was created in its modified layer, the
				// lower layer's setting sets a floor the edit may not go under.
				if (newSize < origSize && !getCreatedLayer().equals(getModifiedLayer()) && !tableFieldElement.attributeValue("createdLayer").equals(tableFieldElement.attributeValue("modifiedLayer"))) {
					Element revertableEntity = ObjectContainer.getInstance(LayeredEntityManager.class).getRevertableEntity(id);
					if (revertableEntity == null)
						throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】类型【%s】实体回滚节点未找到", entityType.name(), name));

					// The same field is read from the revertable, lower-layer element for its
					// scale.
					Element revertableTableField = (Element)revertableEntity.selectSingleNode(String.format("TableFields/TableField[@id='%s']", fieldId));
					int numOfDecimal = getNumOfDecimals(revertableTableField);
					// The first layer violation is returned at once, ahead of any database
					// messages.
					if (numOfDecimal > newSize)
						return String.format("【%s %s】实体内部节点TableField【%s】非当前层创建，NumOfDecimal不允许小于下层【%s】", entityType.name(), name, tableFieldElement.attributeValue("name"), numOfDecimal);
				}

				//数据库中已有数据的实际精度大于NumOfDecimals时，记录错误信息
				String tableName = original.attributeValue("name");
				String fieldName = ((Element)origField).attributeValue("name");
				// Asks the database for the largest scale in the existing column. Example: scale
				// cut from 4 to 2 with stored values of scale 3 adds a line naming table.field and
				// 3.
				int maximumScale = ObjectContainer.getInstance(Database.class).maximumScale(
						DatabaseHelper.getTableName(tableName), DatabaseHelper.getDBFieldName(fieldName));
				if (maximumScale > newSize) {
					result += maximumScale > newSize ? tableName + "." + fieldName
							+ ":  数据库中存在数值实际精度为" + maximumScale + "\n" : "";
				}
			}
			return result;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same pattern as validateNumOfDecimals for String fields: a shrinking StringSize is checked
	 * against lower layers and against stored data.
	 */
	private String validateStringSize()
	{
		try
		{
			String result = "";
			if (original == null)
				return result;

			List<Element> tableFieldElements = entityElement.element("TableFields").elements("TableField");
			for (Element tableFieldElement : tableFieldElements)
			{
				if (!tableFieldElement.attributeValue("type").equals("String"))
					continue;

				String tableFieldId = tableFieldElement.attributeValue("id");
				Node origField = original.selectSingleNode(
						String.format("TableFields/TableField[@id='%s']", tableFieldId));
				if (origField == null)
					continue;

				// Sizes come from getStringSize, which prefers an extended data type's size over
				// the field's own.
				int newSize = getStringSize(tableFieldElement);

				int origSize = getStringSize((Element) origField);
				if (newSize >= origSize)
					continue;

				// The lower-layer floor applies only when both table and field carry different
				// created and modified layers.
				if (newSize < origSize && !getCreatedLayer().equals(getModifiedLayer()) && !tableFieldElement.attributeValue("createdLayer").equals(tableFieldElement.attributeValue("modifiedLayer"))) {
					Element revertableEntity = ObjectContainer.getInstance(LayeredEntityManager.class).getRevertableEntity(id);
					if (revertableEntity == null)
						throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】类型【%s】实体回滚节点未找到", entityType.name(), name));

					Element revertableTableField = (Element)revertableEntity.selectSingleNode(String.format("TableFields/TableField[@id='%s']", tableFieldId));
					String stringSize = GOTHelper.getPropertyValue(revertableTableField, "StringSize");
					// A blank lower-layer size is ignored rather than parsed.
					if (StringUtils.isNotBlank(stringSize) && Integer.parseInt(stringSize) > newSize)
						return String.format("【%s %s】实体内部节点TableField【%s】非当前层创建，StringSize不允许小于下层【%s】", entityType.name(), name, tableFieldElement.attributeValue("name"), stringSize);
				}

				//数据库中已有字符串的实际长度大于StringSize时，记录错误信息
				String tableName = original.attributeValue("name");
				String fieldName = ((Element)origField).attributeValue("name");
				// Example: size cut from 100 to 50 while the longest stored value is 80 adds a
				// line naming table.field and 80.
				int maxLength = ObjectContainer.getInstance(Database.class).maximumLength(
						DatabaseHelper.getTableName(tableName), DatabaseHelper.getDBFieldName(fieldName));
				if (maxLength > newSize)
				{
					result += tableName + "." + fieldName
							+ ": 数据库中存在字符串实际长度为" + Integer.toString(maxLength) + "\n";
				}
			}
			return result;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * A field that extends a data type takes that type's StringSize, and a blank one there throws;
	 * otherwise the field's own StringSize is parsed.
	 */
	private int getStringSize(Element tableFieldElement)
	{
		String extendsRefentityid = GOTPropertyUtils.getProperty(tableFieldElement, "Extends").attributeValue("refentityid");
		if(StringUtils.isNotBlank(extendsRefentityid))
		{
			Element dataTypeElement = ObjectContainer.getInstance(GOTManager.class).getEntity(extendsRefentityid);
			if(StringUtils.isBlank(GOTPropertyUtils.getPropertyValue(dataTypeElement, "StringSize")))
			{
				throw new ERPException(String.format("TableFeild【%s %s】继承DataTyep的StringSize为空", name ,tableFieldElement.attributeValue("name")));
			}
			return Integer.parseInt(GOTPropertyUtils.getPropertyValue(dataTypeElement, "StringSize"));
		}
		return Integer.parseInt(GOTPropertyUtils.getPropertyValue(tableFieldElement, "StringSize"));
	}

	/**
	 * Same lookup as getStringSize for NumOfDecimals, with the same exception on a blank inherited
	 * value.
	 */
	private int getNumOfDecimals(Element tableFieldElement)
	{
		String extendsRefentityid = GOTPropertyUtils.getProperty(tableFieldElement, "Extends").attributeValue("refentityid");
		if(StringUtils.isNotBlank(extendsRefentityid))
		{
			Element dataTypeElement = ObjectContainer.getInstance(GOTManager.class).getEntity(extendsRefentityid);
			if(StringUtils.isBlank(GOTPropertyUtils.getPropertyValue(dataTypeElement, "NumOfDecimals")))
			{
				throw new ERPException(String.format("TableFeild【%s %s】继承DataTyep的NumOfDecimals为空", name ,tableFieldElement.attributeValue("name")));
			}
			return Integer.parseInt(GOTPropertyUtils.getPropertyValue(dataTypeElement, "NumOfDecimals"));
		}
		return Integer.parseInt(GOTPropertyUtils.getPropertyValue(tableFieldElement, "NumOfDecimals"));
	}

	/**
	 * For an existing table, checks each new or changed unique index against data already in the
	 * database; new tables return empty text.
	 */
	private String validateUniqueIndex()
	{
		String result = "";
		if (original == null)
			return result;
		try
		{
			//检查新的唯一性索引是否与原字段中数据符合

			List<Element> indexes = entityElement.element("TableIndexes").elements("TableIndex");
			for (Element index : indexes)
			{
				// The RecIdx index is never checked here.
				if (index.attributeValue("name").equals("RecIdx"))
					continue;
				// Non-unique indexes need no data check.
				if (!GOTHelper.getPropertyValue(index, "Unique").equals("true"))
					continue;

				ArrayList<String> listFieldName = new ArrayList<String>();
				List<Element> listIndexItem = index.elements("TableIndexItem");
				for (Element indexItem : listIndexItem)
				{
					// Index items reference fields by innerid; fields not in the stored version
					// are skipped since they have no data yet.
					String fieldId = GOTHelper.getProperty(indexItem, "Field").attributeValue("innerid");
					Element origField = (Element) original.selectSingleNode(
							String.format("TableFields/TableField[@id='%s']", fieldId));
					if (origField == null)
						continue;

					String arrayItemName = GOTHelper.getPropertyValue(indexItem, "ArrayItem");
					// A component field stores each array item in its own column, named
					// column_item. Example: Addr with item City gives the DB name of Addr followed
					// by _City.
					if("Component".equals(origField.attributeValue("type"))){
						listFieldName.add(DatabaseHelper.getDBFieldName(origField.attributeValue("name"))+"_"+arrayItemName);
					}else {
						listFieldName.add(DatabaseHelper.getDBFieldName(origField.attributeValue("name")));
					}
				}
				if (listFieldName.size() > 0)
				{
					String tableName = original.attributeValue("name");
					// Asks the database whether the current rows are unique over the gathered
					// columns; failure adds one line per index.
					boolean uniqueColumn = ObjectContainer.getInstance(Database.class).isUniqueColumn(
							DatabaseHelper.getTableName(tableName), listFieldName.toArray(new String[listFieldName.size()]));
					if (!uniqueColumn)
					{
						result += tableName + "索引" + index.attributeValue("name") + "唯一性不满足\n";
					}
				}
			}
			return result;
		}
		catch (Throwable e)
		{
			throw new RuntimeException(e);
		}
	}


	/**
	 * Unlike the data checks, this applies to new tables too and reads fields from the edited
	 * element.
	 */
	private String validateIndexLength()
	{
		String result = "";
		try
		{
			// Every unique index is checked, RecIdx included.
			List<Element> indexes = entityElement.element("TableIndexes").elements("TableIndex");
			for (Element index : indexes)
			{
				if (!GOTHelper.getPropertyValue(index, "Unique").equals("true"))
					continue;
				List<Element> listIndexItem = index.elements("TableIndexItem");
				for (Element indexItem : listIndexItem)
				{
					// The field is resolved in the edited table by its innerid.
					String fieldId = GOTHelper.getProperty(indexItem, "Field").attributeValue("innerid");
					Element field = (Element) entityElement.selectSingleNode(
							String.format("TableFields/TableField[@id='%s']", fieldId));

					if ("String".equals(field.attributeValue("type")))
					{
						int stringSize = getStringSize(field);
						// One line is added per offending index item, so an index with two long
						// columns reports twice.
						if (stringSize > 255)
						{
							result += "唯一性索引列的StringSize不能大于255\n";
						}
					}
				}
			}
			return result;
		}
		catch (Throwable e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only matters for an existing table that already has rows, since new columns cannot be filled
	 * for those rows.
	 */
	private String validateFieldNotNull()
	{
		if(original==null)
			return "";
		String dbTableName = DatabaseHelper.getTableName(original.attributeValue("name"));
		// An empty table accepts any new column, so the check is skipped.
		if (ObjectContainer.getInstance(Database.class).getRowCount(dbTableName) > 0)
		{
			List<Element> tableFieldList = entityElement.selectNodes("./TableFields/TableField");
			String fieldList = tableFieldList.stream().filter(element -> {
				// A field absent from the stored version is new; only Date, Time and DateTime
				// types are considered.
				if (original.selectSingleNode(String.format("./TableFields/TableField[@id='%s']", element.attributeValue("id"))) == null)
				{
					String type = element.attributeValue("type");
					if ("Date".equals(type) || "Time".equals(type) || "DateTime".equals(type))
					{
						//新增Date,Time,DateTime字段，且NotNull属性为true，则校验失败
						return "true".equals(GOTHelper.getPropertyValue(element, "NotNull"));
					}
				}
				return false;
			}).map(element -> element.attributeValue("name")).collect(Collectors.joining(","));
			// Example: new NotNull Date fields D1 and D2 produce the list D1,D2 in the message.
			if(StringUtils.isNotBlank(fieldList))
			{
				return String.format("新增字段【%s】不允许为空，但数据库表已存在数据导致无法新增字段",fieldList);
			}
		}
		return "";
	}

	/**
	 * True when the change affects referencing entities: a rename, a field removed, renamed or
	 * added, a field group added, removed or changed, or an index removed or renamed. Adding an
	 * index alone does not count.
	 */
	private boolean needRelation()
	{
		// Same early exits as validateSaveRelation: safe mode, new table, equal elements or no
		// references.
		if (ObjectContainer.getInstance(GOTService.class).isSafeMode())
			return false;
		if (original == null)
			return false;
		if (entityElement.equals(original))
			return false;
		if (!ObjectContainer.getInstance(GOTManager.class).ifRefExists(id))
			return false;
		// A table rename always needs relation updates.
		if (!name.equals(original.attributeValue("name")))
			return true;

		// Removed or renamed fields are found by walking the stored fields.
		String xpath = "TableFields/TableField";
		List<Element> list = original.selectNodes(xpath);
		for (Element item : list)
		{
			Element newItem = (Element) entityElement.selectSingleNode(
					String.format("%s[@id='%s']", xpath, item.attributeValue("id")));
			if (newItem == null)
				return true;
			if (!newItem.attributeValue("name").equals(item.attributeValue("name")))
				return true;
		}
		// Added fields are found by walking the edited fields.
		list = entityElement.selectNodes(xpath);
		for (Element item : list)
		{
			Element origItem = (Element) original.selectSingleNode(String.format(
					"%s[@id='%s']", xpath, item.attributeValue("id")));
			if (origItem == null)
				return true;
		}
		// Field groups are compared both ways by id.
		xpath = "TableFieldGroups/TableFieldGroup";
		List<Element> listFieldGroup = original.selectNodes(xpath);
		for (Element item : listFieldGroup)
		{
			Element newItem = (Element) entityElement.selectSingleNode(
					String.format("%s[@id='%s']", xpath, item.attributeValue("id")));
			if (newItem == null)
				return true;
			// Clones are compared with Properties removed, so only the group's name and item
			// structure count, not property values.
			Element tmpNew = (Element) newItem.clone();
			Element tmpOrig = (Element) item.clone();
			tmpNew.remove(tmpNew.element("Properties"));
			tmpOrig.remove(tmpOrig.element("Properties"));
			if (!tmpNew.asXML().equals(tmpOrig.asXML()))
				return true;
		}
		listFieldGroup = entityElement.selectNodes(xpath);
		for (Element item : listFieldGroup)
		{
			Element origItem = (Element) original.selectSingleNode(
					String.format("%s[@id='%s']", xpath, item.attributeValue("id")));
			if (origItem == null)
				return true;
			Element tmpNew = (Element) item.clone();
			Element tmpOrig = (Element) origItem.clone();
			tmpNew.remove(tmpNew.element("Properties"));
			tmpOrig.remove(tmpOrig.element("Properties"));
			if (!tmpNew.asXML().equals(tmpOrig.asXML()))
				return true;

		}

		// Indexes are compared only from the stored side.
		xpath = "TableIndexes/TableIndex";
		List<Element> listTableIndex = original.selectNodes(xpath);
		for (Element item : listTableIndex)
		{
			Element newItem = (Element) entityElement.selectSingleNode(
					String.format("%s[@id='%s']", xpath, item.attributeValue("id")));
			if (newItem == null)
				return true;
			if (!newItem.attributeValue("name").equals(item.attributeValue("name")))
				return true;
		}

		// Nothing affecting references changed.
		return false;
	}

	/**
	 * Builds form data source field entries for fields added in this edit, keyed by the name of
	 * the field just before each in the edited table, empty for the first.
	 */
	private Map<String, Element> prepareNewFields()
	{
		List<Element> fields = entityElement.element("TableFields").elements("TableField");
		Map<String, Element> newFields = new LinkedHashMap<String, Element>();
		Element origTableFields = original.element("TableFields");
		// Updated for every field, new or not, so a new field's key is its real predecessor.
		// Example: A, B, C with B and C new gives keys A and B in that order.
		String prevFieldName = "";
		for (Element field : fields)
		{
			if (origTableFields.selectSingleNode(String.format("TableField[@id='%s']", field.attributeValue("id"))) == null)
			{
				Element element;
				// String fields copy a template that keeps its own type; other types copy a
				// template and take the field's type.
				if (field.attributeValue("type").equals("String"))
				{
					element = GOTTemplate.getStringFormDataSourceFieldTemplate().createCopy();
				}
				else if (field.attributeValue("type").equals("Decimal"))
				{
					element = GOTTemplate.getDecimalFormDataSourceFieldTemplate().createCopy();
					element.attribute("type").setValue(field.attributeValue("type"));
				}
				else
				{
					element = GOTTemplate.getFormDataSourceFieldTemplate().createCopy();
					element.attribute("type").setValue(field.attributeValue("type"));
				}

				// The entry's name and Field property point at this table and field by id, the
				// same shape saveRelation rewrites on later renames.
				element.attribute("name").setValue(field.attributeValue("name"));
				Element fieldProperty = (Element) element.selectSingleNode("Properties/Property[Name='Field']");
				fieldProperty.element("Value").setText(field.attributeValue("name"));
				fieldProperty.attribute("refentityid").setValue(id);
				fieldProperty.attribute("refinnerid").setValue(field.attributeValue("id"));
				// A LinkedHashMap keeps table order, so a new field whose predecessor is also new
				// is inserted after it.
				newFields.put(prevFieldName, element);
			}
			prevFieldName = field.attributeValue("name");
		}
		return newFields;
	}

	/**
	 * Same scheme as prepareNewFields for field groups, keyed by the preceding group's name.
	 */
	private LinkedHashMap<String, Element> prepareNewFieldGroups()
	{
		List<Element> fieldGroups = entityElement.element("TableFieldGroups").elements("TableFieldGroup");
		LinkedHashMap<String, Element> newFieldGroups = new LinkedHashMap<String, Element>();
		Element origTableFieldGroups = original.element("TableFieldGroups");
		String prevFieldName = "";
		for (Element fieldGroup : fieldGroups)
		{
			if (origTableFieldGroups.selectSingleNode(String.format("TableFieldGroup[@id='%s']", fieldGroup.attributeValue("id"))) == null)
			{
				Element e = GOTTemplate.getFormDataSourceFieldGroupTemplate().createCopy();
				e.attribute("name").setValue(fieldGroup.attributeValue("name"));
				Element p = (Element) e.selectSingleNode("Properties/Property[Name='FieldGroup']");
				p.element("Value").setText(fieldGroup.attributeValue("name"));
				p.attribute("refentityid").setValue(id);
				p.attribute("refinnerid").setValue(fieldGroup.attributeValue("id"));
				// Insertion order matches the table's group order.
				newFieldGroups.put(prevFieldName, e);
			}
			prevFieldName = fieldGroup.attributeValue("name");
		}
		return newFieldGroups;
	}

	/**
	 * Inserts copies of a prepared field entry at index and returns how many entries it added, so
	 * callers can move their insertion point.
	 */
	private int addFormDataSourceField(Element form, Map<String, Element> newFields, String key, Element formDataSourceFields, int index)
	{
		int count = 0;
		// Ids come from the form's nextInnerId counter, which is written back after each
		// allocation.
		int nextInnerId = Integer.parseInt(form.attributeValue("nextInnerId"));

		String currentLayer = LayerChainContext.getCurrentLayer();
		int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(currentLayer);
		// The counter is raised to the current layer's base. Example: layer level 3 and
		// nextInnerId 120 make the first id 30000.
		if (nextInnerId < layerLevel * 10000)
		{
			nextInnerId = layerLevel * 10000;
		}
		//app层创建的Form在plg层新增字段时，id带上当前插件的命名空间
		String namespace = null;
		// Fields added in the plg layer to an app-created form get ids prefixed by the current
		// plugin name, such as plugin.30000.
		if("app".equals(GOTDom4jUtils.getCreatedLayer(form)) && "plg".equals(currentLayer))
		{
			namespace = LayerChainContext.getCurrentSolutionPluginName();
		}

		Element tableFieldElement = newFields.get(key);
		// A component field first gets one entry per array item, named field.item and typed by the
		// item's data type.
		if (tableFieldElement.attributeValue("type").equals("Component"))
		{
			Element p = (Element) tableFieldElement.selectSingleNode("Properties/Property[Name='Field']");
			Element tableField = (Element) entityElement.selectSingleNode(String.format("TableFields/TableField[@id='%s']", p.attributeValue("refinnerid")));
			String componentId = ((Element) tableField.selectSingleNode("Properties/Property[Name='Extends']")).attributeValue("refentityid");
			List<Element> arrayItems = DataType.getComponentArrayItems(componentId);
			for (Element arrayItem : arrayItems)
			{
				Element e = tableFieldElement.createCopy();
				// Each item takes the next id, namespaced when a plugin namespace is set.
				e.attribute("id").setValue(StringUtils.isBlank(namespace) ? Integer.toString(nextInnerId++) : namespace + "." + Integer.toString(nextInnerId++));
				String extendsValue = e.attributeValue("name") + "." + arrayItem.attributeValue("name");
				e.attribute("name").setValue(extendsValue);

				((Element) e.selectSingleNode("Properties/Property[Name='Field']")).element("Value").setText(extendsValue);
				String dataTypeId = ((Element) arrayItem.selectSingleNode("Properties/Property[Name='RefDataType']")).attributeValue("refentityid");
				Element dataType = ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeId);
				String type = dataType.attributeValue("type");
				e.attribute("type").setValue(type);
				form.attribute("nextInnerId").setValue(Integer.toString(nextInnerId));
				// Items go in at consecutive positions starting at index.
				formDataSourceFields.elements().add(index + count, e);
				count++;
			}
		}
		// The entry for the field itself is added after its array items, with its own id.
		Element e = tableFieldElement.createCopy();
		e.attribute("id").setValue(StringUtils.isBlank(namespace) ? Integer.toString(nextInnerId++) : namespace + "." + Integer.toString(nextInnerId++));
		form.attribute("nextInnerId").setValue(Integer.toString(nextInnerId));
		// A negative index, from the missing CreatedDate case, appends at the end.
		if (index < 0)
		{
			formDataSourceFields.elements().add(e);
		}
		else
		{
			formDataSourceFields.elements().add(index + count, e);
		}
		count++;
		// One more than the number of array items, or 1 for a plain field.
		return count;
	}

	/**
	 * Adds one copy of the prepared group entry at index with the next id from nextInnerId; always
	 * returns 1.
	 */
	private int addFormDataSourceFieldGroup(Element form, Map<String, Element> newFieldGroups, String key, Element formDataSourceFieldGroups, int index)
	{
		Integer nextInnerId = Integer.parseInt(form.attributeValue("nextInnerId"));
		Element e = newFieldGroups.get(key).createCopy();
		e.attribute("id").setValue(nextInnerId.toString());
		nextInnerId++;
		form.attribute("nextInnerId").setValue(nextInnerId.toString());
		formDataSourceFieldGroups.elements().add(index, e);
		return 1;
	}

	/**
	 * Maps each field group present in both versions to its item changes; returns null when no
	 * group changed.
	 */
	private HashMap<String/*TableFieldGroupId*/, LinkedHashMap<String/*ID*/, String/*ID*/>> prepareChangedFieldGroups()
	{
		// Created only on the first change found, so null means no changes.
		HashMap<String, LinkedHashMap<String, String>> result = null;
		List<Element> list = entityElement.element("TableFieldGroups").elements("TableFieldGroup");
		for (Element fieldGroup : list)
		{
			LinkedHashMap<String, String> map = null;
			Node node = original.element("TableFieldGroups")
					.selectSingleNode(String.format("TableFieldGroup[@id='%s']", fieldGroup.attributeValue("id")));
			if (node != null)
			{
				Element origFieldGroup = (Element) node;
				List<Element> items = fieldGroup.elements("TableFieldGroupItem");
				List<Element> origItems = origFieldGroup.elements("TableFieldGroupItem");
				// Removed items come first, each keyed by its field's innerid with the marker -,
				// so saveRelation removes them before adding.
				for (Element origItem : origItems)
				{
					if (fieldGroup.selectSingleNode(String.format("TableFieldGroupItem[@id='%s']", origItem.attributeValue("id"))) == null)
					{
						if (map == null)
						{
							if (result == null)
							{
								result = new HashMap<String, LinkedHashMap<String, String>>();
							}
							map = new LinkedHashMap<String, String>();
							result.put(origFieldGroup.attributeValue("id"), map);
						}
						// The field id comes from the item's Field property innerid, the same id
						// that form items carry as refinnerid.
						map.put(((Element) origItem.selectSingleNode("Properties/Property[Name='Field']")).attributeValue("innerid"), "-");
					}
				}

				// Tracks the preceding item's field id, empty for the first, as the anchor for an
				// added field.
				String prevFieldId = "";
				for (Element item : items)
				{
					if (origFieldGroup.selectSingleNode(String.format("TableFieldGroupItem[@id='%s']", item.attributeValue("id"))) == null)
					{
						if (map == null)
						{
							if (result == null)
							{
								result = new HashMap<String, LinkedHashMap<String, String>>();
							}
							map = new LinkedHashMap<String, String>();
							result.put(fieldGroup.attributeValue("id"), map);
						}
						// Example: stored items F1, F2 and edited items F1, F3 give F2 mapped to -
						// and then F1 mapped to F3.
						map.put(prevFieldId, ((Element) item.selectSingleNode("Properties/Property[Name='Field']")).attributeValue("innerid"));
					}
					// Updated for every item so the anchor is the actual predecessor in the edited
					// order.
					prevFieldId = ((Element) item.selectSingleNode("Properties/Property[Name='Field']")).attributeValue("innerid");
				}
			}
		}
		return result;
	}

	/**
	 * 表字段加入FieldGroup时，在指定位置新增FormItem，Component类型的字段展开所有ArrayItem
	 *
	 * @param form
	 * @param formItemFieldGroup
	 * @param tableFieldId
	 * @param index
	 * @return 新增的FormItem数量
	 */
	private int addFormItemUnderFieldGroup(Element form, Element formItemFieldGroup, String tableFieldId, int index)
	{
		int count = 0;
		// Ids for the new items come from the form's nextInnerId, written back after each
		// allocation.
		Integer nextInnerId = Integer.parseInt(form.attributeValue("nextInnerId"));

		// The group's DataSource property supplies the data source name and innerid copied onto
		// every new item.
		Element pDataSource = (Element) formItemFieldGroup.selectSingleNode("Properties/Property[Name='DataSource']");
		String dataSourceName = pDataSource.element("Value").getText();
		String dataSourceId = pDataSource.attributeValue("innerid");

		// The table field is read from the edited table to get its name and type.
		Element tableField = (Element) entityElement.selectSingleNode(String.format("TableFields/TableField[@id='%s']", tableFieldId));
		String fieldName = tableField.attributeValue("name");
		String fieldType = tableField.attributeValue("type");

		// getFormItemFromTemplate returns null for types it has no template for.
		Element newItem = getFormItemFromTemplate(fieldType);
		if (!fieldType.equals("Component"))
		{
			newItem.attribute("id").setValue(nextInnerId.toString());
			nextInnerId++;
			form.attribute("nextInnerId").setValue(nextInnerId.toString());
			// Names start as datasource_field and get a numeric suffix when already taken in the
			// form.
			newItem.attribute("name").setValue(getUsableFormItemName(form, dataSourceName + '_' + fieldName));

			pDataSource = (Element) newItem.selectSingleNode("Properties/Property[Name='DataSource']");
			pDataSource.element("Value").setText(dataSourceName);
			pDataSource.attribute("innerid").setValue(dataSourceId);

			Element pExtends = (Element) newItem.selectSingleNode("Properties/Property[Name='Extends']");
			pExtends.element("Value").setText(fieldName);
			pExtends.attribute("refentityid").setValue(id);
			pExtends.attribute("refinnerid").setValue(tableFieldId);
			formItemFieldGroup.elements().add(index + count, newItem);
			count++;
		}
		else
		{
			// A component field becomes one form item per array item, each typed by that item's
			// data type.
			String componentId = ((Element) tableField.selectSingleNode("Properties/Property[Name='Extends']")).attributeValue("refentityid");
			List<Element> arrayItems = DataType.getComponentArrayItems(componentId);
			for (Element arrayItem : arrayItems)
			{
				String arrayItemName = arrayItem.attributeValue("name");
				String refDataTypeId = ((Element) arrayItem.selectSingleNode("Properties/Property[Name='RefDataType']")).attributeValue("refentityid");
				Element refDataType = ObjectContainer.getInstance(GOTManager.class).getEntity(refDataTypeId);
				String arrayItemType = refDataType.attributeValue("type");
				newItem = getFormItemFromTemplate(arrayItemType);
				newItem.attribute("id").setValue(nextInnerId.toString());
				nextInnerId++;
				form.attribute("nextInnerId").setValue(nextInnerId.toString());
				// Array item names are datasource_field_item, checked for uniqueness the same way.
				newItem.attribute("name").setValue(getUsableFormItemName(form, dataSourceName + '_' + fieldName + '_' + arrayItemName));

				pDataSource = (Element) newItem.selectSingleNode("Properties/Property[Name='DataSource']");
				pDataSource.element("Value").setText(dataSourceName);
				pDataSource.attribute("innerid").setValue(dataSourceId);

				Element pExtends = (Element) newItem.selectSingleNode("Properties/Property[Name='Extends']");
				// Extends holds field.item, the dotted form that saveRelation's position walk
				// recognises as an expanded component.
				pExtends.element("Value").setText(fieldName + '.' + arrayItemName);
				pExtends.attribute("refentityid").setValue(id);
				pExtends.attribute("refinnerid").setValue(tableFieldId);

				formItemFieldGroup.elements().add(index + count, newItem);
				count++;
			}
		}
		// The number of items added, one for a plain field or one per array item.
		return count;
	}

	/**
	 * Returns a fresh copy of the template for String, Long, Decimal, Date, Time, Boolean or Enum,
	 * and null for any other type.
	 */
	private Element getFormItemFromTemplate(String fieldType)
	{
		Element newItem = null;
		if (fieldType.equals("String"))
		{
			newItem = GOTTemplate.getStringFormItemTemplate().createCopy();
		}
		else if (fieldType.equals("Long"))
		{
			newItem = GOTTemplate.getLongFormItemTemplate().createCopy();
		}
		else if (fieldType.equals("Decimal"))
		{
			newItem = GOTTemplate.getDecimalFormItemTemplate().createCopy();
		}
		else if (fieldType.equals("Date"))
		{
			newItem = GOTTemplate.getDateFormItemTemplate().createCopy();
		}
		else if (fieldType.equals("Time"))
		{
			newItem = GOTTemplate.getTimeFormItemTemplate().createCopy();
		}
		else if (fieldType.equals("Boolean"))
		{
			newItem = GOTTemplate.getBooleanFormItemTemplate().createCopy();
		}
		else if (fieldType.equals("Enum"))
		{
			newItem = GOTTemplate.getEnumFormItemTemplate().createCopy();
		}
		return newItem;
	}

	/**
	 * Tries baseName, then baseName1, baseName2 and so on until no FormItem below FormDesign's
	 * children has that name. Example: with Lines_Qty and Lines_Qty1 taken, Lines_Qty2 is
	 * returned.
	 */
	private String getUsableFormItemName(Element form, String baseName)
	{
		Integer i = 0;
		Element e = form.element("FormDesign");
		Node n = e.selectSingleNode(String.format("*//FormItem[@name='%s']", baseName));
		while (n != null)
		{
			i++;
			n = e.selectSingleNode(String.format("*//FormItem[@name='%s']", baseName + i.toString()));
			if (n == null)
				break;
		}
		// The counter stays 0 only if the base name was free.
		if (i == 0)
			return baseName;
		return baseName + i.toString();
	}

	/**
	 * The package, with a trailing dot, of a component field's generated data type class; callers
	 * append DataType_ and the type's simple name.
	 */
	private String getComponentPackagePrefix(Element tableField)
	{
		Element componentDataType = GOTHelper.getDataType(GOTHelper.getProperty(tableField, "Extends").attributeValue("refentityid"));
		String packagePrefix = null;
		// Solution-owned data types live under the hosting solution's layer package; others use
		// the fixed framework package, both keyed by the data type's modified layer.
		if (ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(componentDataType.attributeValue("id")))
		{
			String hostingSolutionName = ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolution(componentDataType.attributeValue("id"));
			packagePrefix = String.format("%s.layers.%s.datatypes", hostingSolutionName, componentDataType.attributeValue("modifiedLayer")) + '.';
		}
		else
		{
			packagePrefix = String.format("dravedor.erp.layers.%s.datatypes", componentDataType.attributeValue("modifiedLayer")) + '.';
		}
		return packagePrefix;
	}

	/**
	 * Generates the Base class source. It declares only the fields created in the modified layer
	 * and extends the same table's class in the lower layer, or DravedorRecord when there is none.
	 * Audit and system fields are left out of the field list.
	 */
	private boolean saveBaseTableJava(String lowerLayer, String pathXslt, String pathXml)
	{
		// The modified layer is updated before it is read for package names and field selection
		// below.
		updateModifiedLayer();

		// A table whose created and modified layers match is the root of its chain, so it extends
		// DravedorRecord.
		if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer) || getCreatedLayer().equals(getModifiedLayer()))
		{
			// The no-more-layer marker from the lower-layer lookup also makes this the root Base
			// class.
			lowerLayer = null;
		}
		String tableName = entityElement.attributeValue("name");
		String tableSimpleName =
				ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(tableName);
		// The table type decides whether SingleParm imports and the find method are emitted.
		String tableType = GOTHelper.getPropertyValue(entityElement, "TableType");
		String modifiedLayer = getModifiedLayer();
		String tablePackage = null;
		String tableBasePackage = null;
		// app and ext use the solution name, plg the plugin name, and any other layer the fixed
		// framework package. Example: solution sales in app gives sales.layers.app.tables.base.
		if ("app".equals(modifiedLayer))
		{
			tablePackage = String.format("%s.layers.%s.tables", getSolutionName(),
					modifiedLayer);
			tableBasePackage = String.format("%s.layers.%s.tables.base",
					getSolutionName(), modifiedLayer);
		}
		else if ("plg".equals(getModifiedLayer()))
		{
			tablePackage = String.format("%s.layers.%s.tables", getSolutionPluginName(), modifiedLayer);
			tableBasePackage = String.format("%s.layers.%s.tables.base", getSolutionPluginName(), modifiedLayer);
		}
		else if ("ext".equals(getModifiedLayer()))
		{
			tablePackage = String.format("%s.layers.%s.tables", getSolutionName(), modifiedLayer);
			tableBasePackage = String.format("%s.layers.%s.tables.base", getSolutionName(), modifiedLayer);
		}
		else
		{
			tablePackage = String.format("dravedor.erp.layers.%s.tables", modifiedLayer);
			tableBasePackage = String.format("dravedor.erp.layers.%s.tables.base", modifiedLayer);
		}

		StringBuffer buffer = new StringBuffer(1000);
		buffer.append("package ").append(tableBasePackage).append(";\n\n");

		// SingleParm tables import the table class and helper that the generated find method uses.
		if (GOT_Property_TableType.SingleParm.name().equals(tableType))
		{
			buffer.append(String.format("import %s.%s", tablePackage, tableSimpleName)).append(";\n");
			buffer.append("import dravedor.erp.gotmodel.table.SingleParmHelper;\n");
			buffer.append("import dravedor.erp.framework.core.Util;\n");
		}

		// Type imports are added only when a field created in the modified layer needs them; audit
		// date and time fields are excluded because they are not generated below.
		String xpath = String.format("TableFields/TableField[@createdLayer='%s' and "
				+ "@type='Date'][@name!='CreatedDate' and @name!='ModifiedDate']", modifiedLayer);
		if (entityElement.selectNodes(xpath).size() > 0)
		{
			buffer.append("import java.sql.Date;\n");
		}
		xpath = String.format("TableFields/TableField[@createdLayer='%s' and "
				+ "@type='Time'][@name!='CreatedTime' and @name!='ModifiedTime']", modifiedLayer);
		if (entityElement.selectNodes(xpath).size() > 0)
		{
			buffer.append("import java.sql.Time;\n");
		}
		// DateTime and Decimal have no audit exclusions in these import checks.
		xpath = String.format("TableFields/TableField[@createdLayer='%s' and @type='DateTime']", modifiedLayer);
		if (entityElement.selectNodes(xpath).size() > 0)
		{
			buffer.append("import java.sql.Timestamp;\n");
		}
		xpath = String.format("TableFields/TableField[@createdLayer='%s' and @type='Decimal']", modifiedLayer);
		if (entityElement.selectNodes(xpath).size() > 0)
		{
			buffer.append("import java.math.BigDecimal;\n");
		}
		buffer.append("\n");

		buffer.append("public class Base").append(tableSimpleName).append(" extends ");
		String superClassFullName;
		// The superclass is the same table's class in the lower layer, or the framework root
		// record class at the root of the chain.
		if (lowerLayer == null)
		{
			superClassFullName = DravedorRecord.class.getName();
		}
		else if ("app".equals(lowerLayer))
		{
			superClassFullName = String.format("%s.layers.%s.tables", getSolutionName(), lowerLayer)
					+ '.'
					+ tableSimpleName;
		}
		else if ("plg".equals(lowerLayer))
		{
			superClassFullName = String.format("%s.layers.%s.tables", getSolutionPluginName(), lowerLayer)
					+ '.'
					+ tableSimpleName;
		}
		else if ("ext".equals(lowerLayer))
		{
			// An ext lower layer belongs to a solution; for plugin entities that is the solution
			// the plugin belongs to.
			String solutionName;
			if (isSolutionPluginEntity())
			{
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(getSolutionPluginName());
				solutionName = solutionPluginDefinition.getSolutionName();
			}
			else
			{
				solutionName = getSolutionName();
			}
			superClassFullName = String.format("%s.layers.%s.tables", solutionName, lowerLayer)
					+ '.'
					+ tableSimpleName;
		}
		else
		{
			// Layers other than app, plg and ext use the fixed framework package.
			superClassFullName = String.format("dravedor.erp.layers.%s.tables.%s", lowerLayer, tableSimpleName);
		}
		buffer.append(superClassFullName).append("\n{");

		// Separate buffers keep each kind of member grouped; the insert, update and delete buffers
		// stay empty, so those overrides only call super.
		StringBuffer fieldVariableBuffer = new StringBuffer();
		StringBuffer fieldGetMethodBuffer = new StringBuffer();
		StringBuffer fieldSetMethodBuffer = new StringBuffer();
		StringBuffer fieldConstantBuffer = new StringBuffer();
		StringBuffer fieldDefaultBuffer = new StringBuffer();

		StringBuffer castMethodBuffer = new StringBuffer();
		StringBuffer initMethodBuffer = new StringBuffer();
		StringBuffer insertMethodBuffer = new StringBuffer();
		StringBuffer updateMethodBuffer = new StringBuffer();
		StringBuffer deleteMethodBuffer = new StringBuffer();

		// Only fields created in the modified layer are declared here; lower-layer fields are
		// inherited, and audit and system fields are skipped.
		xpath = String.format("TableFields/TableField[@createdLayer='%s' and " +
				"@name!='CreatedDate' and @name!='CreatedTime' and @name!='CreatedBy' and "
				+ "@name!='CreatedSessionId' and @name!='ModifiedDate' and @name!='ModifiedTime' and "
				+ "@name!='ModifiedBy' and @name!='ModifiedSessionId' and @name!='RecId' and @name!='RecVersion'] ",
				modifiedLayer);
		List<Element> tableFields = entityElement.selectNodes(xpath);
		for (Element tableField : tableFields)
		{
			DravedorDataType fieldDataType = DravedorDataType.getEnum(tableField.attributeValue("type"));
			// Dots become underscores and the first letter is upper-cased. Example: addr.city
			// gives Addr_city, field addr_city and getter getAddr_city.
			String fieldName = getQualifiedFieldName(tableField.attributeValue("name"));
			fieldName = StringHelper.upperFirst(fieldName);
			String firstLowerFieldName = StringHelper.lowerFirst(fieldName);
			String javaType = null;
			// Enum is stored as int, Clob as String, Blob as byte[], and a component as its
			// generated data type class; any other type throws.
			if (fieldDataType == DravedorDataType.TypeString)
			{
				javaType = "String";
			}
			else if (fieldDataType == DravedorDataType.TypeLong)
			{
				javaType = "long";
			}
			else if (fieldDataType == DravedorDataType.TypeDecimal)
			{
				javaType = "BigDecimal";
			}
			else if (fieldDataType == DravedorDataType.TypeDate)
			{
				javaType = "Date";
			}
			else if (fieldDataType == DravedorDataType.TypeTime)
			{
				javaType = "Time";
			}
			else if (fieldDataType == DravedorDataType.TypeDateTime)
			{
				javaType = "Timestamp";
			}
			else if (fieldDataType == DravedorDataType.TypeBoolean)
			{
				javaType = "boolean";
			}
			else if (fieldDataType == DravedorDataType.TypeEnum)
			{
				javaType = "int";
			}
			else if (fieldDataType == DravedorDataType.TypeComponent)
			{
				String componentDataTypeName = GOTHelper.getPropertyValue(tableField, "Extends");

				// Component classes are named DataType_ plus the data type's simple name in
				// getComponentPackagePrefix's package.
				javaType = getComponentPackagePrefix(tableField) + "DataType_"
						+ ObjectContainer.getInstance(LayeredGOTEntityManager.class)
								.getEntitySimpleName(componentDataTypeName);
			}
			else if (fieldDataType == DravedorDataType.TypeBlob)
			{
				javaType = "byte[]";
			}
			else if (fieldDataType == DravedorDataType.TypeClob)
			{
				javaType = "String";
			}
			else
			{
				throw new ERPException(String.format("无效的数据类型%s", fieldDataType));
			}

			// Emits the private field, a getter and a setter per selected table field.
			fieldVariableBuffer.append("\n\tprivate ").append(javaType).append(" ")
					.append(firstLowerFieldName).append(";");

			fieldGetMethodBuffer.append(
					String.format("\n\n\tpublic %s get%s() {\n\t\t return %s;\n\t}",
							javaType, fieldName, firstLowerFieldName));

			fieldSetMethodBuffer.append(
					String.format("\n\n\tpublic void set%s(%s %s) \n\t{",
							fieldName, javaType, firstLowerFieldName));
			// String and Decimal setters pass the field's name constant along with the value to
			// the inherited format helper; Date, Time, DateTime, Blob and Clob setters pass only
			// the value.
			if (fieldDataType == DravedorDataType.TypeString)
			{
				fieldSetMethodBuffer.append("\n\t\tthis.")
						.append(firstLowerFieldName).append(" = this.doFormat_String(_")
						.append(fieldName).append(", ").append(firstLowerFieldName)
						.append(");");
			}
			else if (fieldDataType == DravedorDataType.TypeDecimal)
			{
				fieldSetMethodBuffer.append("\n\t\tthis.")
						.append(firstLowerFieldName).append(" = this.doFormat_Decimal(_")
						.append(fieldName).append(", ")
						.append(firstLowerFieldName).append(");");
			}
			else if (fieldDataType == DravedorDataType.TypeDate)
			{
				fieldSetMethodBuffer.append("\n\t\tthis.")
						.append(firstLowerFieldName).append(" = this.doFormat_Date(")
						.append(firstLowerFieldName).append(");");
			}
			else if (fieldDataType == DravedorDataType.TypeTime)
			{
				fieldSetMethodBuffer.append("\n\t\tthis.")
						.append(firstLowerFieldName).append(" = this.doFormat_Time(")
						.append(firstLowerFieldName).append(");");
			}
			else if (fieldDataType == DravedorDataType.TypeDateTime)
			{
				fieldSetMethodBuffer.append("\n\t\tthis.")
						.append(firstLowerFieldName).append(" = this.doFormat_DateTime(")
						.append(firstLowerFieldName).append(");");
			}
			else if (fieldDataType == DravedorDataType.TypeBlob)
			{
				fieldSetMethodBuffer.append("\n\t\tthis.")
						.append(firstLowerFieldName).append(" = this.doFormat_Blob(")
						.append(firstLowerFieldName).append(");");
			}
			else if (fieldDataType == DravedorDataType.TypeClob)
			{
				fieldSetMethodBuffer.append("\n\t\tthis.")
						.append(firstLowerFieldName).append(" = this.doFormat_Clob(")
						.append(firstLowerFieldName).append(");");
			}
			else if (fieldDataType == DravedorDataType.TypeComponent)
			{
				String extendsEntitySimpleName =
						ObjectContainer.getInstance(LayeredGOTEntityManager.class)
						.getEntitySimpleName(GOTHelper.getPropertyValue(tableField, "Extends"));
				String componentInstanceCode = String.format(
						"dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.core.LayeredGOTEntityManager.class).getComponentDataType(\"%s\")",
						GOTHelper.getPropertyValue(tableField, "Extends"));
				// A component setter given null stores a fresh component instance from
				// LayeredGOTEntityManager, so the field is not left null.
				fieldSetMethodBuffer.append("\n\t\tif(").append(firstLowerFieldName)
						.append("==null) {").append("\n\t\t\tthis.")
						.append(firstLowerFieldName).append(" = (")
						.append(getComponentPackagePrefix(tableField) + "DataType_" + extendsEntitySimpleName)
						.append(")").append(componentInstanceCode)
						.append(";").append("\n\t\t}")
						.append("\n\t\telse").append("\n\t\t{")
						.append("\n\t\t\tthis.").append(firstLowerFieldName).append(" = ")
						.append(firstLowerFieldName).append(";").append("\n\t\t}");
			}
			else if (fieldDataType == DravedorDataType.TypeLong
					|| fieldDataType == DravedorDataType.TypeBoolean
					|| fieldDataType == DravedorDataType.TypeEnum)
			{
				fieldSetMethodBuffer.append("\n\t\t\tthis.")
						.append(firstLowerFieldName).append(" = ")
						.append(firstLowerFieldName).append(";");
			}
			else if (fieldDataType == DravedorDataType.TypeComponent)
			{
				fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
						.append(" = ")
						.append(firstLowerFieldName).append(".clone();");
			}
			fieldSetMethodBuffer.append("\n\t}");

			// cast copies values from a map: a component reads its own nested map under the
			// lower-first field name and fills each array item before calling the setter.
			if (fieldDataType == DravedorDataType.TypeComponent)
			{
				castMethodBuffer.append("\n\t\t@SuppressWarnings(\"unchecked\")");
				// The unchecked cast is emitted with a suppression annotation because the map
				// value is typed Object.
				castMethodBuffer.append(String.format(
						"\n\t\tjava.util.Map<String, Object> map%s = (java.util.Map<String, Object>) map.get(\"%s\");",
						fieldName, firstLowerFieldName));

				String refId = ((Element) tableField.selectSingleNode(
						"Properties/Property[Name='Extends']")).attributeValue("refentityid");
				DataType component = (DataType) ObjectContainer
						.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Get,
								EntityType.DataType, refId);

				String extendsEntitySimpleName =
						ObjectContainer.getInstance(LayeredGOTEntityManager.class)
						.getEntitySimpleName(GOTHelper.getPropertyValue(tableField, "Extends"));
				String componentInstanceCode = String.format(
						"dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.core.LayeredGOTEntityManager.class).getComponentDataType(\"%s\")",
						GOTHelper.getPropertyValue(tableField, "Extends"));
				castMethodBuffer.append("\n\t\t")
						.append(getComponentPackagePrefix(tableField) + "DataType_" + extendsEntitySimpleName)
						.append(" ")
						.append(firstLowerFieldName).append(" = (")
						.append(getComponentPackagePrefix(tableField) + "DataType_" + extendsEntitySimpleName)
						.append(")").append(componentInstanceCode)
						.append(";\n\t\t");

				// Array items are set only when the component instance is not null.
				castMethodBuffer.append(String.format("if(%s!=null){\n\t\t", firstLowerFieldName));
				List<Element> arrayItems = component.entityElement.element(
						"DataTypeArray").elements("DataTypeArrayItem");
				for (Element item : arrayItems)
				{
					String itemName = item.attributeValue("name");
					// Map keys for array items use the item name with its first letter lowered.
					String itemName_FirstLower = itemName.substring(0, 1).toLowerCase() + itemName
							.substring(1);
					String refItemId = ((Element) item.selectSingleNode(
							"Properties/Property[Name='RefDataType']")).attributeValue("refentityid");
					DataType refItem = (DataType) ObjectContainer
							.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Get,
									EntityType.DataType, refItemId);
					String itemType = refItem.entityElement.attributeValue("type");
					castMethodBuffer.append(String.format(
							"\n\t\t%s.set%s(dravedor.erp.gotmodel.table.DravedorRecordHelper.cast%s(map%s, \"%s\"));",
							firstLowerFieldName, itemName, itemType, fieldName, itemName_FirstLower));
				}
				castMethodBuffer.append("}\n\t\t");
				castMethodBuffer.append(String.format("\n\t\tthis.set%s(%s);",
						fieldName, firstLowerFieldName));
			}
			else
			{
				// Blob and Clob fields get no cast line, so cast leaves them unset.
				if (fieldDataType == DravedorDataType.TypeBlob
						|| fieldDataType == DravedorDataType.TypeClob)
				{
					//no casting
				}
				else
				{
					// Plain fields use the record helper's cast method named after the data type's
					// value, with the lower-first field name as key.
					castMethodBuffer.append(String.format(
							"\n\t\tthis.set%s(dravedor.erp.gotmodel.table.DravedorRecordHelper.cast%s(map, \"%s\"));",
							fieldName, fieldDataType.getValue(), firstLowerFieldName));
				}
			}

			// Each field gets a constant holding its name. Example: field Qty yields _Qty set to
			// Qty.
			fieldConstantBuffer.append(
					"\n\tfinal public static String _" + fieldName + " = \"" + fieldName + "\";");
			
			if (fieldDataType ==  DravedorDataType.TypeComponent)
			{
				String refId = ((Element) tableField.selectSingleNode(
						"Properties/Property[Name='Extends']")).attributeValue("refentityid");
				DataType component = (DataType) ObjectContainer
						.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Get,
								EntityType.DataType, refId);
				
				List<Element> arrayItems = component.entityElement.element(
						"DataTypeArray").elements("DataTypeArrayItem");
				for (Element item : arrayItems)
				{
					String itemName = item.attributeValue("name");
					// Component array items get their own constants, such as _Addr_City holding
					// Addr.City.
					fieldConstantBuffer.append(
							"\n\tfinal public static String _" + fieldName + "_"+ itemName +" = \"" + fieldName + "." + itemName+ "\";");
				}
			}
			
			// Default initialisers are generated only for scalar types; components, Blob and Clob
			// never get one.
			if (fieldDataType != DravedorDataType.TypeComponent
					&& fieldDataType != DravedorDataType.TypeBlob
					&& fieldDataType != DravedorDataType.TypeClob)
			{
				// SysUUID, SysLineNum and SysActive get built-in defaults only when name, type and
				// Extends all match; otherwise the Default property is used.
				if ("SysUUID".equals(fieldName)
						&& fieldDataType == DravedorDataType.TypeString
						&& "SysUUID".equals(GOTHelper.getPropertyValue(tableField, "Extends"))) {
					fieldDefaultBuffer.append(String.format(
							"\n\n\tpublic void initDefault%s() {\n", fieldName));
					fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));
					fieldDefaultBuffer.append("java.util.UUID.randomUUID().toString();");
					fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
					fieldDefaultBuffer.append("\t}");
					initMethodBuffer.append("\n\t\t").append(String.format("initDefault%s();",
							fieldName));
				}
				else if ("SysLineNum".equals(fieldName)
						&& fieldDataType == DravedorDataType.TypeDecimal
						&& "SysLineNum".equals(GOTHelper.getPropertyValue(tableField, "Extends"))) {
					fieldDefaultBuffer.append(String.format(
							"\n\n\tpublic void initDefault%s() {\n", fieldName));
					fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));
					// A LineNumFilter property names another field whose constant is passed as the
					// filter for line numbering.
					String lineNumFilterText = GOTHelper.getPropertyValue(entityElement, "LineNumFilter");
					if (StringUtils.isBlank(lineNumFilterText))
					{
						fieldDefaultBuffer.append(String.format("dravedor.erp.gotmodel.table.DravedorRecordHelper.getNextLineNum(this, _%s, null);", fieldName));
					}
					else
					{
						fieldDefaultBuffer.append(String.format("dravedor.erp.gotmodel.table.DravedorRecordHelper.getNextLineNum(this, _%s,  _%s);", fieldName,lineNumFilterText));
					}
					fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
					fieldDefaultBuffer.append("\t}");
					initMethodBuffer.append("\n\t\t").append(String.format("initDefault%s();", fieldName));
				}
				else if ("SysActive".equals(fieldName)
						&& fieldDataType == DravedorDataType.TypeBoolean
						&& "SysActive".equals(GOTHelper.getPropertyValue(tableField, "Extends"))) {
					fieldDefaultBuffer.append(String.format(
							"\n\n\tpublic void initDefault%s() {\n", fieldName));
					fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));
					// The table id is embedded so the generated call looks up the active flag for
					// this table.
					fieldDefaultBuffer.append(String.format("dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.table.SysActiveManager.class).fetchSysActive(\"%s\");", this.id));
					fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
					fieldDefaultBuffer.append("\t}");
					initMethodBuffer.append("\n\t\t").append(String.format("initDefault%s();", fieldName));
				}
				else {
					// A blank Default emits nothing; otherwise the text is parsed for the field's
					// type.
					String defaultText = GOTHelper.getPropertyValue(tableField, "Default");
					if (StringUtils.isNotBlank(defaultText)) {
						fieldDefaultBuffer.append(String.format(
								"\n\n\tpublic void initDefault%s() {\n", fieldName));
						fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));
						if (fieldDataType == DravedorDataType.TypeString)
							fieldDefaultBuffer.append(String.format("String.valueOf(\"%s\");", defaultText));
						else if (fieldDataType == DravedorDataType.TypeLong)
							fieldDefaultBuffer.append(String.format("Long.valueOf(\"%s\");", defaultText));
						else if (fieldDataType == DravedorDataType.TypeDecimal)
							fieldDefaultBuffer.append(String.format("new BigDecimal(\"%s\");", defaultText));
						else if (fieldDataType == DravedorDataType.TypeEnum)
							fieldDefaultBuffer.append(String.format("Integer.valueOf(\"%s\");", defaultText));
						else if (fieldDataType == DravedorDataType.TypeBoolean)
							fieldDefaultBuffer.append(String.format("Boolean.valueOf(\"%s\");", defaultText));
						else if (fieldDataType == DravedorDataType.TypeDate) {
							// The markers #today(), #now() and #dateTimeNow() emit calls for the
							// current value instead of parsing fixed text.
							if ("#today()".equals(defaultText)) {
								fieldDefaultBuffer.append("dravedor.erp.gotmodel.util.SysDateHelper.now();");
							} else {
								fieldDefaultBuffer.append(String.format("dravedor.erp.gotmodel.util.SysDateHelper.valueOf(\"%s\");", defaultText));
							}
						} else if (fieldDataType == DravedorDataType.TypeTime) {
							if ("#now()".equals(defaultText))
								fieldDefaultBuffer.append("dravedor.erp.gotmodel.util.SysTimeHelper.now();");
							else {
								fieldDefaultBuffer.append(String.format("dravedor.erp.gotmodel.util.SysTimeHelper.valueOf(\"%s\");", defaultText));
							}
						} else if (fieldDataType == DravedorDataType.TypeDateTime) {
							if ("#dateTimeNow()".equals(defaultText))
								fieldDefaultBuffer.append("dravedor.erp.gotmodel.util.SysDateTimeHelper.now();");
							else {
								fieldDefaultBuffer.append(String.format("dravedor.erp.gotmodel.util.SysDateTimeHelper.valueOf(\"%s\");", defaultText));
							}
						}
						fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
						fieldDefaultBuffer.append("\t}");
						// Every default method is also registered in the init buffer so init runs
						// it.
						initMethodBuffer.append("\n\t\t").append(String.format("initDefault%s();", fieldName));
					}
				}
			}
		}

		// Members are emitted in order: fields, getters, setters, then default initialisers.
		buffer.append(fieldVariableBuffer);
		buffer.append(fieldGetMethodBuffer);
		buffer.append(fieldSetMethodBuffer);
		buffer.append(fieldDefaultBuffer);

		// Factories target the top-level table class, not the Base class, so layered subclasses
		// are returned.
		String tableFullClass = tablePackage + '.' + tableSimpleName;

		buffer.append("\n");
		buffer.append("\n\tpublic static ");
		buffer.append(tableFullClass);
		buffer.append(" newInstance()");
		buffer.append("\n\t{");
		buffer.append("\n\t\treturn (");
		buffer.append(tableFullClass);
		buffer.append(")");
		buffer.append("dravedor.erp.framework.core.ObjectContainer.newLayeredInstance(");
		buffer.append(tableFullClass);
		buffer.append(".class);");
		buffer.append("\n\t}");

		buffer.append("\n");
		buffer.append("\n\tpublic static ");
		buffer.append(tableFullClass);
		buffer.append(" util()");
		buffer.append("\n\t{");
		buffer.append("\n\t\t  return (");
		buffer.append(tableFullClass);
		buffer.append(")")
				.append("dravedor.erp.framework.core.ObjectContainer.getLayeredInstance(");
		buffer.append(tableFullClass);
		buffer.append(".class);");
		buffer.append("\n\t}");
		// SingleParm tables get a find method that fetches their single record through
		// SingleParmHelper.
		if (GOT_Property_TableType.SingleParm.name().equals(tableType))
		{
			buffer.append("\n");
			buffer.append("\n\t@Util");
			buffer.append("\n\tpublic ").append(tableSimpleName).append(" find()");
			buffer.append("\n\t{");
			buffer.append("\n\t\treturn (").append(tableSimpleName).append(") SingleParmHelper.getParm(")
					.append(tableFullClass).append(".class);");
			buffer.append("\n\t}");
		}

		buffer.append("\n");
		buffer.append("\n\t@Override");
		// init runs the inherited setup first, then each registered default initialiser in field
		// order.
		buffer.append("\n\tpublic void init() {\n");
		buffer.append("\t\tsuper.init();");
		buffer.append(initMethodBuffer);
		buffer.append("\n\t}");

		buffer.append("\n");
		buffer.append("\n\t@Override");
		buffer.append("\n\tpublic void insert() {\n");
		buffer.append("\t\tsuper.insert();");
		buffer.append(insertMethodBuffer);
		buffer.append("\n\t}");

		buffer.append("\n");
		buffer.append("\n\t@Override");
		buffer.append("\n\tpublic void update() {\n");
		buffer.append("\t\tsuper.update();");
		buffer.append(updateMethodBuffer);
		buffer.append("\n\t}");

		buffer.append("\n");
		buffer.append("\n\t@Override");
		buffer.append("\n\tpublic void delete() {\n");
		buffer.append("\t\tsuper.delete();");
		buffer.append(deleteMethodBuffer);
		buffer.append("\n\t}");

		buffer.append("\n");
		buffer.append("\n\t@Override");
		// cast fills this layer's fields first and then hands the same map to the superclass.
		buffer.append("\n\tpublic void cast(java.util.Map<String, Object> map)");
		buffer.append("\n\t{");
		buffer.append(castMethodBuffer);
		buffer.append("\n\t\tsuper.cast(map);");
		buffer.append("\n\t}");

		// Only the root Base class declares validateRecordFieldRef, delegating to the record
		// helper.
		if (lowerLayer == null)
		{
			buffer.append("\n");
			buffer.append("\n\tpublic void validateRecordFieldRef() {");
			buffer.append("\n\t\tdravedor.erp.gotmodel.table.DravedorRecordHelper.validateRecordFieldRef(this);");
			buffer.append("\n\t}");
		}

		buffer.append("\n");
		buffer.append("\n");

		// The GOT table name constant is declared once, in the class where created and modified
		// layers match.
		if (getCreatedLayer().equals(getModifiedLayer()))
		{
			buffer.append("\n\t//GOT TableName");
			buffer.append("\n\tfinal public static String __EntityName = \"" + name + "\";");
		}

		buffer.append("\n\t//TableField");
		buffer.append(fieldConstantBuffer);
		buffer.append("\n}");

		// The simple name is passed through getPathJavaBase, which maps it through
		// getEntitySimpleName again.
		File baseJavaFile = new File(
				getPathJavaBase(ObjectContainer.getInstance(GOTEntityManager.class)
						.getEntitySimpleName(name)));
		if (!FileIO.save(baseJavaFile.getAbsolutePath(), buffer.toString()))
		{
			return false;
		}

		return true;
	}

	@Override
	protected String preSync()
	{
		String currentLayer = LayerChainContext.getCurrentLayer();
		// For an existing table not last modified in the current layer, or not editable by layer
		// or entity authorisation, only the schema is synced.
		if (original != null && (!currentLayer.equals(original.attributeValue("modifiedLayer"))
				|| !ObjectContainer.getInstance(LayerAuthorizationManager.class)
						.canEdit(currentLayer)
				|| !ObjectContainer
						.getInstance(GOTEntityAuthorizationManager.class)
								.canEdit(this)))
		{
			// The schema sync still runs in that case; a FALSE result reports that nothing else
			// was synced.
			if (!syncDatabase())
				return ProjectConst.FALSE("数据库表结构更新失败");
			return ProjectConst.FALSE("非当前层创建的或者未提升到当前层的节点，不允许同步\n但是数据库表结构例外，已被允许同步更新");
		}

		return "true";
	}

	/**
	 * Tables skip schema validation here.
	 */
	@Override
	protected boolean validateSchema()
	{
		return true;
	}

	/**
	 * replace '.' with '_'
	 */
	private static String getQualifiedFieldName(String fieldName)
	{
		// Example: addr.city becomes addr_city.
		return fieldName.replace('.', '_');
	}
}
