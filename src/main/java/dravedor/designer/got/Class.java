/*
 * Maps a Class entity to its XML under classes/ and its Java file under classes/, named by the
 * simple name, and overrides the save and delete hooks of Entity.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

/**
 * Class的Java源码供手工编写：只在不存在时生成，只随删除（回抽）删除
 */
public class Class extends Entity {

	public Class(EntityOperation opr, Document doc) {
		super(opr, doc);
	}

	public Class(EntityOperation opr, String id) {
		super(opr, EntityType.Class, id);
	}

	@Override
	protected String getPathXml(String name) {
		return super.getPathXml("classes/" + name);
	}

	@Override
	protected String getPathJava(String name, String suffix) {
		// The entity name is reduced through GOTEntityManager, so the file is named by the simple
		// name rather than the full entity name.
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
		return super.getPathJava("classes/" + simpleName, suffix);
	}

	@Override
	protected boolean saveOther() {
		// When the file is present, saving still records the modified layer and reports success
		// without calling the parent hook.
		if (FileIO.exists(getPathJava(name, "java"))) {
			updateModifiedLayer();
			return true;
		}
		return super.saveOther();
	}

	@Override
	protected boolean deleteOther() {
		// Any operation other than Delete short-circuits to true without calling the parent; for
		// Delete the parent's result is returned.
		return operation != EntityOperation.Delete || super.deleteOther();
	}
}
