/*
 * Places a MenuItem entity's XML under menuitems/ and its Java file under menuitems/ with a
 * MenuItem_ prefix. For example, simple name Open gives menuitems/MenuItem_Open before the suffix
 * is applied. Saving and deleting use Entity's defaults.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

public class MenuItem extends Entity {

	public MenuItem(EntityOperation opr, Document doc) {
		super(opr, doc);
	}

	public MenuItem(EntityOperation opr, String id) {
		super(opr, EntityType.MenuItem, id);
	}

	@Override
	protected String getPathXml(String name) {
		return super.getPathXml("menuitems/" + name);
	}

	@Override
	protected String getPathJava(String name, String suffix) {
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
		return super.getPathJava("menuitems/MenuItem_" + simpleName, suffix);
	}
}
