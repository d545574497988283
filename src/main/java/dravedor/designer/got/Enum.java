/*
 * Places an Enum entity's XML under datadictionary/enums/ and its Java file under enums/, named by
 * the simple name; saving and deleting keep Entity's default hooks.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

public class Enum extends Entity {

	public Enum(EntityOperation opr, Document doc) {
		super(opr, doc);
	}

	public Enum(EntityOperation opr, String id) {
		super(opr, EntityType.Enum, id);
	}

	@Override
	protected String getPathXml(String name) {
		return super.getPathXml("datadictionary/enums/" + name);
	}

	@Override
	protected String getPathJava(String name, String suffix) {
		// The path handed to Entity is enums/ plus the simple name, e.g. enums/Status for simple
		// name Status.
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
		return super.getPathJava("enums/" + simpleName, suffix);
	}
}
