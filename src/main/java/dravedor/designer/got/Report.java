/*
 * Places a Report entity's XML under reports/ and its Java file in a folder of its own, e.g.
 * reports/Sales/Report_Sales for simple name Sales. Saving first makes sure that folder exists.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.dom4j.Document;

public class Report extends Entity {

	public Report(EntityOperation opr, Document doc) {
		super(opr, doc);
	}

	public Report(EntityOperation opr, String id) {
		super(opr, EntityType.Report, id);
	}

	@Override
	protected String getPathXml(String name) {
		return super.getPathXml("reports/" + name);
	}

	@Override
	protected String getPathJava(String name, String suffix) {
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
		return super.getPathJava("reports/" + simpleName + "/Report_" + simpleName, suffix);
	}

	/**
	 * Because of the && order, the parent save runs only after the folder is found or created, and
	 * a false from either step makes the save fail.
	 */
	@Override
	protected boolean saveOther() {
		// Report代码位于自己的包（reports/<simpleName>）下
		return FileIO.findOrCreateFolder(new File(getPathJava(name, "java")).getParent()) && super.saveOther();
	}
}
