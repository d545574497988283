// Stand-in for the maker's dravedor.erp.gotmodel.util.GOTDom4jUtils (helpers on GOT entity elements).
package dravedor.erp.gotmodel.util;

import dravedor.erp.gotmodel.core.EntityType;
import info.dravedor.got.utils.GOTPropertyUtils;

import org.dom4j.Element;

public final class GOTDom4jUtils {
	public static String getCreatedLayer(Element e) {
		return e == null ? null : e.attributeValue("createdLayer");
	}

	public static String getModifiedLayer(Element e) {
		return e == null ? null : e.attributeValue("modifiedLayer");
	}

	public static Element getProperty(Element e, String name) {
		return GOTPropertyUtils.getProperty(e, name);
	}

	public static String getPropertyValue(Element e, String name) {
		return GOTPropertyUtils.getPropertyValue(e, name);
	}

	public static String getPropertyRefEntityId(Element e, String name) {
		Element p = getProperty(e, name);
		return p == null ? null : p.attributeValue("refentityid");
	}

	/** "sol.40001" gives "sol"; null without a dot. */
	public static String getNamespaceById(String id) {
		return id == null || !id.contains(".") ? null : id.substring(0, id.lastIndexOf('.'));
	}

	/** Folder of the type's entity files under a got dir. */
	public static String getEntityTypeRelativePath(EntityType type) {
		switch (type) {
		case Enum: return "datadictionary/enums";
		case DataType: return "datadictionary/datatypes";
		case Table: return "datadictionary/tables";
		case Class: return "classes";
		default: return type.name().toLowerCase() + "s";
		}
	}
}
