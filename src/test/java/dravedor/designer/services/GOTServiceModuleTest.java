/*
 * Exercises GOTService on the sample project, which is started once for the whole class, and
 * checks each job by the files it leaves and by what the service returns afterwards. All tests
 * share one service and one working directory. Inputs are built from the current sample files, and
 * paths are checked relative to dir, SERVER and SYS. Modules are tested with an export, delete and
 * re-import round trip. Column order is tested by altering the database table and then reading
 * back both the table and the saved form.
 */
package dravedor.designer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.designer.DesignerTestBase;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Module, data transfer script, column order and edit user jobs of GOTService on the sample. */
public class GOTServiceModuleTest extends DesignerTestBase {
	/**
	 * One GOTService for every test. It is set in start, before any test runs.
	 */
	private static GOTService got;

	@BeforeClass
	public static void start() throws Exception {
		// The sample must be prepared for this class before service lookups work, so got is looked
		// up only after this call.
		startReady(GOTServiceModuleTest.class);
		got = service(GOTService.class);
	}

	@Test
	public void exportDeleteAndImportAModule() throws Exception {
		// Exporting module 6 first leaves the zip that the import below reads back, which is what
		// lets the delete in between be undone.
		got.exportModule("6");
		assertTrue(new File(dir, SERVER + "designer/tmp/modules/Module_6.zip").isFile());
		got.deleteModule("6");
		// Once the module is deleted, its entity 60000001 is gone and so is the menu file in the
		// sys layer.
		assertNull(got.getEntity("60000001"));
		assertFalse(new File(dir, SYS + "menus/Main.xml").exists());
		// The import path is relative to the server folder, which is where the export wrote the
		// zip.
		got.importModule("designer/tmp/modules/Module_6.zip");
		assertNotNull(got.getEntity("60000001"));
		assertTrue(read(SYS + "menus/Main.xml").contains("<MenuRefMenuItem id=\"1\" name=\"SalesOrder\""));
		// Deleting a module with no entities is refused, and the message says that no entity
		// number starts with 9.
		String error = assertThrows(ERPException.class, () -> got.deleteModule("9")).getMessage();
		assertTrue(error, error.contains("不存在编号以9开头的实体"));
	}

	@Test
	public void exportsADataTransferScript() throws Exception {
		// Source and target connection settings as JSON. The source is the test's own database, so
		// the script reads SalesOrder from it.
		String connections = "{\"source.server\":\"127.0.0.1\",\"source.port\":3306,\"source.database\":\"" + database
				+ "\",\"source.username\":\"root\",\"target.server\":\"10.0.0.2\",\"target.port\":3306,\"target.database\":\"erp\",\"target.username\":\"erp\"}";
		// Only SalesOrder is named, so the script must not mention Customer.
		got.exportDataTransferScript(connections, "[\"SalesOrder\"]");
		// After this single export the kettles folder must hold exactly one script.
		File[] scripts = new File(dir, SERVER + "designer/tmp/kettles").listFiles();
		assertEquals(1, scripts.length);
		String script = FileUtils.readFileToString(scripts[0], StandardCharsets.UTF_8);
		assertTrue(script, script.contains("<sql>SELECT * FROM `SalesOrder`</sql>") && script.contains("<server>10.0.0.2</server>")
				&& !script.contains("Customer"));
		// An unknown table name is refused, and the name appears in the message.
		String error = assertThrows(ERPException.class, () -> got.exportDataTransferScript(connections, "[\"Nope\"]")).getMessage();
		assertTrue(error, error.contains("Nope"));
	}

	@Test
	public void synchronizesColumnOrderIntoFormsAndTable() throws Exception {
		// a second data source on the table, its fields out of order too
		String orders = "<FormDataSource id=\"11\" name=\"Orders\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties><Property refentityid=\"30000002\"><Name>Table</Name>"
				+ "<Value>SalesOrder</Value></Property></Properties><FormDataSourceFields>" + field("12", "CustAccount", "2") + field("13", "OrderId", "1") + "</FormDataSourceFields></FormDataSource>";
		// Swapping the regex groups moves data source field 2 behind the fields after it.
		// nextInnerId goes from 11 to 14 so that ids 11 to 13 of the added data source are
		// reserved, and that data source is appended.
		got.saveEntity(got.getEntity("40000001").asXML().replaceAll("(?s)(<FormDataSourceField id=\"2\".*?</FormDataSourceField>)(.*?)(</FormDataSourceFields>)", "$2$1$3")
				.replace("nextInnerId=\"11\"", "nextInnerId=\"14\"").replace("</FormDataSources>", orders + "</FormDataSources>"));
		// Putting OrderDate first in the database makes the table's column order differ from the
		// model as well.
		sql("ALTER TABLE " + database + ".SalesOrder MODIFY OrderDate DATE FIRST");
		// The changed forms come back gzip-compressed and are unpacked below.
		byte[] forms = got.synchronizeColumnOrder("SalesOrder");
		// The columns return to model order: OrderId, CustAccount, Amount, OrderDate.
		assertEquals("OrderId,CustAccount,Amount,OrderDate", columnList("SalesOrder"));
		String form = read(SYS + "forms/SalesOrder.xml");
		// In both data sources the form fields now follow their table fields' order: field 2 comes
		// before field 3, and field 13 (OrderId, table field 1) comes before field 12
		// (CustAccount, table field 2).
		assertTrue(form.indexOf("<FormDataSourceField id=\"2\"") < form.indexOf("<FormDataSourceField id=\"3\""));
		assertTrue(form.indexOf("<FormDataSourceField id=\"13\"") < form.indexOf("<FormDataSourceField id=\"12\""));
		assertTrue(new String(new GZIPInputStream(new ByteArrayInputStream(forms)).readAllBytes(), StandardCharsets.UTF_8).startsWith("<Form id=\"40000001\""));

		// A copy of Customer saved under a fresh table id and the name Memo, so a table that no
		// form uses is also synchronized.
		got.saveEntity(read(TABLES + "Customer.xml").replace("id=\"30000001\" name=\"Customer\"", "id=\"" + got.getEntityId(EntityType.Table) + "\" name=\"Memo\""));
		sql("ALTER TABLE " + database + ".Memo MODIFY Name VARCHAR(60) FIRST");
		got.synchronizeColumnOrder("Memo");
		// Name, which was moved first in the database, goes back behind Account.
		assertTrue(columnList("Memo").startsWith("Account,Name,"));
	}

	@Test
	public void listsTheEditUsersOfALayer() throws Exception {
		write(SERVER + "layers/ent/got/Ids.xml", "<Ids layer=\"ent\" type=\"multi-user\"><User id=\"ann\"/><User id=\"bob\"/><User id=\"ann\"/></Ids>");
		assertEquals(Arrays.asList("admin"), got.getEditUsers("sys", null, null));
		assertEquals(Arrays.asList("bob"), got.getEditUsers("ent", null, null));
		String error = assertThrows(ERPException.class, () -> got.getEditUsers("app", "nosuch", null)).getMessage();
		assertTrue(error, error.contains("nosuch"));
	}

	private static String field(String id, String name, String tableFieldId) {
		return String.format("<FormDataSourceField id=\"%s\" name=\"%s\" type=\"String\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties><Property "
				+ "refentityid=\"30000002\" refinnerid=\"%s\"><Name>Field</Name><Value>%s</Value></Property></Properties></FormDataSourceField>", id, name, tableFieldId, name);
	}
}
