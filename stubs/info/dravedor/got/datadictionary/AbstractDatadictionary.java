// Stand-in for the maker's info.dravedor.got.datadictionary.AbstractDatadictionary: builds tables from Table entity XML,
// resolving DataType references (Extends, RefDataType) only through the overridable getters.
package info.dravedor.got.datadictionary;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.utils.GOTPropertyUtils;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class AbstractDatadictionary implements Datadictionary {
	public abstract Element getTableElement(String tableName);

	public abstract Element getDataTypeElement(String dataTypeName);

	public abstract Element getDataTypeElementById(String dataTypeId);

	public abstract Element getEnumElement(String enumName);

	@Override
	public Table readerTable(String tableName) {
		Element e = getTableElement(tableName);
		if (e == null)
			throw new IllegalArgumentException("数据字典中不存在表【" + tableName + "】");
		return parseTable(e);
	}

	@Override
	public Table parseTable(Element e) {
		if (e == null)
			return null;
		String name = e.attributeValue("name");
		Table table = new Table(e.attributeValue("id"), name, Table.toDB(name));
		for (Element f : (Iterable<Element>) e.selectNodes("TableFields/TableField")) {
			String fieldName = f.attributeValue("name");
			GOTDataType type = GOTDataType.valueOf(f.attributeValue("type"));
			TableField field = new TableField(table, f.attributeValue("id"), fieldName, Table.toDB(fieldName), type,
					type == GOTDataType.String ? size(f, "StringSize") : 0,
					type == GOTDataType.Decimal ? size(f, "NumOfDecimals") : 0,
					!"true".equals(GOTPropertyUtils.getPropertyValue(f, "NotNull")),
					"true".equals(GOTPropertyUtils.getPropertyValue(f, "AutoIncrement")));
			Element component = type == GOTDataType.Component ? ref(f, "Extends") : null;
			if (component != null)
				for (Element item : (Iterable<Element>) component.selectNodes("DataTypeArray/DataTypeArrayItem")) {
					Element itemType = ref(item, "RefDataType");
					new TableField.ArrayItem(field, item.attributeValue("id"), item.attributeValue("name"),
							itemType == null ? 0 : Math.max(0, inherited(itemType, "StringSize", 1)));
				}
		}
		for (Element i : (Iterable<Element>) e.selectNodes("TableIndexes/TableIndex")) {
			String indexName = i.attributeValue("name");
			TableIndex index = new TableIndex(table, i.attributeValue("id"), indexName, Table.toDB(indexName),
					"true".equals(GOTPropertyUtils.getPropertyValue(i, "Unique")));
			for (Element item : (Iterable<Element>) i.elements("TableIndexItem")) {
				Element p = GOTPropertyUtils.getProperty(item, "Field");
				String value = p == null ? "" : p.elementText("Value");
				TableField field = p == null ? null : table.getTableFieldById(p.attributeValue("innerid"));
				if (field == null)
					field = table.getTableFieldByName(value);
				String column = field != null ? field.getDBFieldName() : Table.toDB(value);
				String arrayItem = GOTPropertyUtils.getPropertyValue(item, "ArrayItem");
				index.getIndexFields().add(StringUtils.isBlank(arrayItem) ? column : column + "_" + arrayItem);
			}
		}
		return table;
	}

	/** A field's size property (StringSize, NumOfDecimals): the DataType its Extends names has it, else the field; else 0. */
	private int size(Element field, String property) {
		Element dataType = ref(field, "Extends");
		int v = dataType == null ? -1 : inherited(dataType, property, 1);
		return Math.max(0, v < 0 ? own(field, property) : v);
	}

	/** A DataType's own value of the property, else its parent's (Extends); -1 when there is none. */
	private int inherited(Element dataType, String property, int depth) {
		int v = own(dataType, property);
		Element parent = v >= 0 || depth > 20 ? null : ref(dataType, "Extends");
		return parent == null ? v : inherited(parent, property, depth + 1);
	}

	private static int own(Element node, String property) {
		String v = GOTPropertyUtils.getPropertyValue(node, property);
		return StringUtils.isBlank(v) ? -1 : Integer.parseInt(v.trim());
	}

	/** The DataType a reference property points at: by @refentityid, else by its Value as a name. */
	private Element ref(Element node, String property) {
		Element p = GOTPropertyUtils.getProperty(node, property);
		if (p == null)
			return null;
		String id = p.attributeValue("refentityid");
		if (StringUtils.isNotBlank(id))
			return getDataTypeElementById(id);
		String name = p.elementText("Value");
		return StringUtils.isBlank(name) ? null : getDataTypeElement(name);
	}
}
