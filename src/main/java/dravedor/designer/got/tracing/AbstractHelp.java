/*
 * Turns a (nodeType, entityId, innerId) triple into a described XML node for the tracing helpers.
 * The entity is fetched from the GOTManager held in ObjectContainer, and any inner part (field,
 * index, item, data source) is then found inside that entity element by an XPath match on its id
 * attribute. findSingleNode writes a readable dotted name and the three identifying values onto
 * the caller's node, and the subclasses call it once per tree node before deciding which children
 * to add. getProperty and getPropertyValue read the Properties/Property[Name=...] layout that
 * entity elements use for named settings.
 */
package dravedor.designer.got.tracing;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;

import org.dom4j.Element;

/**
 * 描述: 封装了一些通用的逻辑，提高代码的复用
 */
public abstract class AbstractHelp {
	/**
	 * Returns the Property element whose Name child equals propertyName, or null when the node has
	 * none, so callers that read attributes off the result need the property to exist.
	 */
	protected Element getProperty(Element node, String propertyName) {
		return (Element) node.selectSingleNode(String.format("Properties/Property[Name='%s']", propertyName));
	}
	
	/**
	 * Same lookup as getProperty, but returns the text of the property's Value child; the result
	 * is null when either the property or its Value child is absent.
	 */
	protected String getPropertyValue(Element node, String propertyName) {
		Element property = (Element) node.selectSingleNode(String.format("Properties/Property[Name='%s']", propertyName));
		if (property == null) {
			return null;
		}
		return property.elementText("Value");
	}
	
	/**
	 * 描述:按节点类型查找对应元素，并把名称、类型和标识写入node的属性
	 */
	protected void findSingleNode(Element node, String nodeType, String entityId, String innerId) {
		Element ref = null;
		// Each branch fetches the entity, finds the inner element when innerId applies, and writes
		// the name. An id that matches nothing leaves the element null, and the next
		// attributeValue call throws NullPointerException; the public tracing methods catch it and
		// return null.
		if (nodeType.equals("Table")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		} else if (nodeType.equals("TableField")) {
			Element table = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) table.element("TableFields").selectSingleNode(String.format("TableField[@id='%s']", innerId));
			node.addAttribute("name", table.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("TableIndex")) {
			Element table = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) table.selectSingleNode(String.format("TableIndexes/TableIndex[@id='%s']", innerId));
			node.addAttribute("name", table.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("TableFieldGroup")) {
			Element table = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) table.selectSingleNode(String.format("TableFieldGroups/TableFieldGroup[@id='%s']", innerId));
			node.addAttribute("name", table.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("DataType")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
			node.addAttribute("type", ref.attributeValue("type"));
			// Only String data types that carry a DataTypeRelation child are checked; the
			// relation's Table property is read with getPropertyValue, so a missing property gives
			// null and is skipped below.
			if (ref.attributeValue("type").equals("String")
					&& ref.element("DataTypeRelation") != null) {
				String relation = getPropertyValue(ref.element("DataTypeRelation"), "Table");
				//将表名放入属性中
				if(relation!=null&&!relation.equals(""))
					node.addAttribute("relation", relation);
			}
		} else if (nodeType.equals("DataTypeArrayItem")) {
			Element dataType = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) dataType.element("DataTypeArray").selectSingleNode(String.format("DataTypeArrayItem[@id='%s']",innerId));
			node.addAttribute("name", dataType.attributeValue("name") + "."	+ ref.attributeValue("name"));
		} else if (nodeType.equals("DataTypeRelation")) {
			Element datatype = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			// The relation is the data type's DataTypeRelation child, so innerId is not used here;
			// when there is no such child, no name is written and ref stays null.
			ref = datatype.element("DataTypeRelation");
			if(ref!=null) {
				node.addAttribute("name", datatype.attributeValue("name") + "." + ref.attributeValue("name"));
			}
		} else if (nodeType.equals("Enum")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		} else if (nodeType.equals("FormDataSource")) {
			Element form = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) form.selectSingleNode(String.format("FormDataSources/FormDataSource[@id='%s']", innerId));
			node.addAttribute("name", form.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("FormDataSourceField")) {
			Element form = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) form.element("FormDataSources").selectSingleNode(String.format("FormDataSource/FormDataSourceFields/FormDataSourceField[@id='%s']", innerId));
			// The field sits under FormDataSource/FormDataSourceFields, so two getParent calls
			// reach its data source. For example, form "F", source "DS" and field "X" give the
			// name "F.DS.X", while other inner parts get a two-part name such as "F.X".
			Element formDataSource = ref.getParent().getParent();
			node.addAttribute("name",form.attributeValue("name") + "." + formDataSource.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("FormItem")) {
			Element form = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) form.selectSingleNode(String.format("FormDesign//FormItem[@id='%s']", innerId));
			node.addAttribute("name", form.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("ReportField")) {
			Element report = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) report.selectSingleNode(String.format("ReportFields/ReportField[@id='%s']", innerId));
			node.addAttribute("name", report.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("MenuItem")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		} else if (nodeType.equals("Class")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		} else if (nodeType.equals("MenuRefMenuItem")) {
			Element menu = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) menu.selectSingleNode(String.format("//MenuRefMenuItem[@id='%s']", innerId));
			node.addAttribute("name", menu.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("Form")) { 
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		} else if (nodeType.equals("Report")) {
			// A Report node gets no name attribute; only the identifying attributes below, and a
			// type if the report has one, are written.
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		} else if ("FormDataSourceRelationItem".equals(nodeType)) {
			Element form = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) form.selectSingleNode(String.format("./FormDataSources/FormDataSource/"
					+ "FormDataSourceRelation/FormDataSourceRelationItem[@id='%s']", innerId));
			// Two levels above the relation item is its FormDataSource, so the name is
			// form.dataSource and leaves out the item's own name.
			node.addAttribute("name",form.attributeValue("name") + "." + ref.getParent().getParent().attributeValue("name"));
		} else if ("Menu".equals(nodeType)) {
			Element menu = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) menu.selectSingleNode(String.format("//MenuRefMenuItem[@id='%s']", innerId));
			// Only the menu's name is written; the MenuRefMenuItem found by innerId matters only
			// as the source of the type fallback below.
			node.addAttribute("name", menu.attributeValue("name"));
		}

		// These are written after the branch chain, so a node keeps its identity even when the
		// branch wrote no name or nodeType matched no branch.
		node.addAttribute("entityId", entityId);
		node.addAttribute("innerId", innerId);
		node.addAttribute("nodeType", nodeType);
		// The referenced element's type is copied only when the branch set none, so the DataType
		// branch's own type attribute is kept.
		if (ref != null && ref.attribute("type") != null && node.attribute("type") == null) {
			node.addAttribute("type", ref.attributeValue("type"));
		}
	}
}
