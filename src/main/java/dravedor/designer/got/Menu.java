/*
 * Stores a Menu entity's XML under menus/ and replaces both hooks, so nothing beyond the XML is
 * written or removed.
 */
package dravedor.designer.got;

import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

/**
 * Menu只有XML，不生成代码
 */
public class Menu extends Entity {

	public Menu(EntityOperation opr, Document doc) {
		super(opr, doc);
	}

	public Menu(EntityOperation opr, String id) {
		super(opr, EntityType.Menu, id);
	}

	@Override
	protected String getPathXml(String name) {
		return super.getPathXml("menus/" + name);
	}

	@Override
	protected boolean saveOther() {
		// Only the modified layer is updated; returning true reports success without creating any
		// other file.
		updateModifiedLayer();
		return true;
	}

	@Override
	protected boolean deleteOther() {
		// Deletion reports success without touching any file besides the XML.
		return true;
	}
}
