/*
 * Answers the data dictionary's lookups of table, data type and enum elements from the GOTManager
 * bound in ObjectContainer, fetching that manager again on every call instead of holding it.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.datadictionary.AbstractDatadictionary;

import java.util.Collection;

import org.dom4j.Element;

public class DesignerDatadictionaryImpl extends AbstractDatadictionary {

	@Override
	public Element getTableElement(String tableName) {
		return ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, tableName);
	}

	@Override
	public Collection<Element> getTableElements() {
		// Returns the values view of the map that getEntitys gives for Table, so its contents
		// follow that map.
		return ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Table).values();
	}

	@Override
	public Element getDataTypeElement(String dataTypeName) {
		return ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.DataType, dataTypeName);
	}

	@Override
	public Element getDataTypeElementById(String dataTypeId) {
		// The lookup by id passes no EntityType, so the id alone selects the element.
		return ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeId);
	}

	@Override
	public Element getEnumElement(String enumName) {
		return ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Enum, enumName);
	}

}
