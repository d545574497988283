/*
 * Drives GOTService's entity calls on a ready copy of the sample, the way the IDE calls them.
 * Tables are saved, changed, deleted, promoted into the ent layer and reverted, and each step is
 * checked in four places: the entity file, the generated Java under the layer's source dir, the
 * table's columns in the test database, and the last command in the IDE's change log. Several
 * tests create their own tables from newTable under fresh ids so they do not collide with each
 * other. promotesAndRevertsEntity restarts the designer on another layer and switches it back to
 * sys in a finally block, so the tests that follow still run against sys.
 */
package dravedor.designer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.designer.DesignerTestBase;
import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/** The entity jobs of GOTService, called as the IDE calls them on a started designer. */
public class GOTServiceEntityTest extends DesignerTestBase {
	/**
	 * Filled with a layer name, for example "sys", to give that layer's generated source dir.
	 */
	private static final String SRC = SERVER + "src/dravedor/erp/layers/%s/";
	/**
	 * A String field with inner id 8 followed by the closing tag, so replacing "</TableFields>"
	 * with it appends Note as the last field; users also raise nextInnerId to 9.
	 */
	private static final String NOTE = "<TableField id=\"8\" name=\"Note\" type=\"String\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties>"
			+ "<Property><Name>StringSize</Name><Value>40</Value></Property></Properties></TableField></TableFields>";

	@BeforeClass
	public static void start() throws Exception {
		startReady(GOTServiceEntityTest.class);
	}

	@Test
	public void readsEntities() throws Exception {
		GOTService got = service(GOTService.class);
		assertEquals("Customer", got.getEntity("30000001").getName());
		assertEquals(Arrays.asList("Address", "CustAccount", "Name", "OrderId", "Remark"),
				got.getEntity(EntityType.DataType).stream().map(EntityNode::getName).sorted().collect(Collectors.toList()));
		// Each call hands out a new id, so two calls never return the same one.
		assertNotEquals(got.getEntityId(EntityType.Table), got.getEntityId(EntityType.Table));

		// In this edit scope, data type keys carry the layer prefix "demo."; the finally block
		// switches the scope off again so later tests see the usual keys.
		service(LayerService.class).switchEditScope("true", "demo", null, null);
		try {
			assertTrue(got.getGOTEnttiys().get(EntityType.DataType).containsKey("demo.20400001"));
			assertFalse(got.getGOTEnttiys().get(EntityType.DataType).containsKey("pkg.20400001"));
		} finally {
			service(LayerService.class).switchEditScope("false", "demo", "demoplg", null);
		}
	}

	/** A new table and a change to it: entity file, generated Java, database table, IDE change log. */
	@Test
	public void savesTable() throws Exception {
		GOTService got = service(GOTService.class);
		String xml = newTable("Supplier");
		assertTrue(got.saveEntity(xml).startsWith("<Table"));
		assertTrue(new File(dir, String.format(SRC, "sys") + "tables/base/BaseSupplier.java").exists());
		// The new table copies Customer's fields, so the component Address is split into
		// Address_Street and Address_City columns.
		assertEquals("Account,Name,Type,Address_Street,Address_City,LastOrder", columnList("Supplier"));
		assertTrue(lastCommand().endsWith("saveEntity:Table,Supplier,sys"));

		// The second save appends Note, which raises the file's version to 2 and adds the column
		// at the end.
		got.saveEntity(xml.replace("nextInnerId=\"8\"", "nextInnerId=\"9\"").replace("</TableFields>", NOTE));
		assertTrue(read(TABLES + "Supplier.xml").contains("version=\"2\""));
		assertTrue(columnList("Supplier").endsWith(",Note"));

		// A second table named Customer is refused with an <Error> text instead of an exception.
		assertTrue(got.saveEntity(newTable("Customer")).startsWith("<Error>Table(Customer) already exists!"));
	}

	/** A component field added at the top of a table gets the first columns. */
	@Test
	public void savesComponentFieldFirst() throws Exception {
		String xml = newTable("Shop");
		service(GOTService.class).saveEntity(xml);
		service(GOTService.class).saveEntity(xml.replace("nextInnerId=\"8\"", "nextInnerId=\"9\"").replace("<TableFields>", "<TableFields><TableField id=\"8\" name=\"Home\" "
				+ "type=\"Component\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties><Property refentityid=\"20000004\"><Name>Extends</Name><Value>Address</Value></Property></Properties></TableField>"));
		// A component field placed first among the fields takes the first columns, one per item.
		assertTrue(columnList("Shop").startsWith("Home_Street,Home_City,Account,"));
	}

	@Test
	public void generatesTodayAsADateDefault() throws Exception {
		service(GOTService.class).saveEntity(newTable("Visit").replace("nextInnerId=\"8\"", "nextInnerId=\"9\"").replace("</TableFields>", "<TableField id=\"8\" "
				+ "name=\"Since\" type=\"Date\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties><Property><Name>Default</Name><Value>#today()</Value></Property></Properties></TableField></TableFields>"));
		// The Date default #today() becomes a call to SysDateHelper.now() in the generated base
		// class.
		assertTrue(read(String.format(SRC, "sys") + "tables/base/BaseVisit.java").contains("Date value = dravedor.erp.gotmodel.util.SysDateHelper.now();"));
	}

	/** A new form pointing at a table field that is not there is refused and left out; corrected, it is saved as new. */
	@Test
	public void refusesANewFormWithAMissingField() throws Exception {
		GOTService got = service(GOTService.class);
		String xml = read(SYS + "forms/SalesOrder.xml").replace("id=\"40000001\" name=\"SalesOrder\"", "id=\"40000009\" name=\"Orders\"");
		// Inner id 99 does not exist in the table, so the save throws.
		assertThrows(ERPException.class, () -> got.saveEntity(xml.replace("refinnerid=\"4\"", "refinnerid=\"99\"")));
		assertNull(got.getEntity("40000009"));
		assertFalse(new File(dir, SYS + "forms/Orders.xml").exists());
		// The refused form left no trace, so the corrected one saves as new with version 1.
		assertTrue(got.saveEntity(xml).contains("version=\"1\""));
	}

	@Test
	public void updatesEntityAlone() throws Exception {
		service(GOTService.class).updateEntityAlone(read(TABLES + "SalesOrder.xml").replace("<Value>SalesOrder</Value>", "<Value>Orders</Value>"));
		assertTrue(read(TABLES + "SalesOrder.xml").contains("<Value>Orders</Value>"));
		// The change reaches both the file and the Label property of the model in memory.
		assertEquals("Orders", service(GOTService.class).getEntity("30000002").getProperty("Label").getValue());
	}

	@Test
	public void deletesTable() throws Exception {
		GOTService got = service(GOTService.class);
		// Customer is still referenced, so the delete returns "false" with the reason and the file
		// stays.
		assertTrue(got.deleteEntity(read(TABLES + "Customer.xml")).startsWith("false\nrelated entity"));
		assertTrue(new File(dir, TABLES + "Customer.xml").exists());

		got.saveEntity(newTable("Scrap"));
		assertEquals("true", got.deleteEntity(read(TABLES + "Scrap.xml")));
		assertFalse(new File(dir, TABLES + "Scrap.xml").exists());
		// An empty column list means the table was dropped as well.
		assertEquals("", columnList("Scrap"));
		assertTrue(lastCommand().endsWith("deleteEntity:Table,Scrap,sys"));
	}

	/** In the ent layer a sys table and a sys component (with the table using it) are promoted, then reverted; a second revert is refused. */
	@Test
	public void promotesAndRevertsEntity() throws Exception {
		String entTable = SERVER + "layers/ent/got/datadictionary/tables/SalesOrder.xml";
		startOn("ent");
		try {
			GOTService got = service(GOTService.class);
			// Promoting with Note added writes an ent copy of SalesOrder, its ent base class and
			// the new column.
			got.promoteEntity(read(TABLES + "SalesOrder.xml").replace("</TableFields>", NOTE.replace("\"sys\"", "\"ent\"")));
			assertTrue(read(entTable).contains("modifiedLayer=\"ent\""));
			assertTrue(new File(dir, String.format(SRC, "ent") + "tables/base/BaseSalesOrder.java").exists());
			assertTrue(columnList("SalesOrder").endsWith(",Note"));
			assertTrue(lastCommand().endsWith("promoteEntity:Table,SalesOrder,sys"));

			got.revertEntity(read(entTable));
			assertFalse(new File(dir, entTable).exists());
			// After the revert, the model falls back to the sys definition and the Note column is
			// dropped.
			assertEquals("sys", got.getEntity("30000002").getModifiedLayer());
			assertFalse(columnList("SalesOrder").contains("Note"));
			assertTrue(lastCommand().endsWith("revertEntity:Table,SalesOrder,ent"));
			// The ent copy is gone, so a second revert has nothing to undo and throws.
			assertThrows(ERPException.class, () -> got.revertEntity(read(TABLES + "SalesOrder.xml")));

			// The promoted component class in ent overrides equals and calls the inherited one
			// first.
			got.promoteEntity(read(SYS + "datadictionary/datatypes/Address.xml"));
			assertTrue(read(String.format(SRC, "ent") + "datatypes/DataType_Address.java").contains("if (!super.equals(obj))"));
			got.revertEntity(read(SERVER + "layers/ent/got/datadictionary/datatypes/Address.xml"));
			// Promoting Address also left an ent copy of Customer, the table that uses it, so both
			// are reverted.
			got.revertEntity(read(SERVER + "layers/ent/got/datadictionary/tables/Customer.xml"));
		} finally {
			startOn("sys");
		}
	}

	/** Sync rewrites an entity's generated files and database table from the model, never changing the model. */
	@Test
	public void syncsEntities() throws Exception {
		GOTService got = service(GOTService.class);
		File base = new File(dir, String.format(SRC, "sys") + "tables/base/BaseCustomer.java");
		base.delete();
		// The deleted base class is rewritten, and "true" is returned.
		assertEquals("true", got.syncEntity(read(TABLES + "Customer.xml")));
		assertTrue(base.exists());
		// XML that differs from the model (Account renamed) is refused, so sync never changes the
		// model.
		assertTrue(got.syncEntity(read(TABLES + "Customer.xml").replace("Account", "Acct")).startsWith("false\nserver client not same"));

		sql("DROP TABLE " + database + ".Customer");
		// Syncing all tables recreates the dropped Customer table.
		assertEquals("", got.syncEntitys(EntityType.Table));
		assertTrue(columnList("Customer").startsWith("Account,"));

		File custType = new File(dir, String.format(SRC, "sys") + "enums/CustType.java");
		custType.delete();
		// The data dictionary sync also regenerates enum sources such as CustType.
		assertEquals("", got.syncDataDictionary());
		assertTrue(custType.exists());

		File menuItem = new File(dir, String.format(SRC, "sys") + "menuitems/MenuItem_SalesOrder.java");
		menuItem.delete();
		// The full GOT sync also covers menu items, which the narrower syncs above do not touch.
		assertEquals("", got.syncGOT());
		assertTrue(menuItem.exists());
	}

	@Test
	public void savesMenuOrder() throws Exception {
		service(GOTService.class).saveMenuOrder(Arrays.asList("Main", "Reports"));
		assertEquals(Arrays.asList("Main", "Reports"), service(GOTService.class).getMenuOrder());
		// The order is stored in the sys layer's GOT.xml and read back through getMenuOrder.
		assertTrue(read(SYS + "GOT.xml").contains("<MenuOrder><Menu>Main</Menu><Menu>Reports</Menu></MenuOrder>"));
	}

	private static String newTable(String name) throws Exception {
		// Copies Customer's XML under a fresh table id and a new name, so every table made this
		// way has Customer's fields.
		return read(TABLES + "Customer.xml").replace("id=\"30000001\" name=\"Customer\"",
				"id=\"" + service(GOTService.class).getEntityId(EntityType.Table) + "\" name=\"" + name + "\"");
	}

	/** The designer restarted on the layer configured as its CurrentLayer. */
	private static void startOn(String layer) throws Exception {
		DesignerServer.stop();
		// Replaces the word after the CurrentLayer marker, for example turning sys into ent, and
		// leaves the rest of the config untouched.
		write("conf/environment.cfg", read("conf/environment.cfg").replaceAll("(CurrentLayer\">)\\w+", "$1" + layer));
		DesignerServer.start(dir);
	}

	/** The last entry of the IDE's change log. */
	private static String lastCommand() throws Exception {
		// The change log that the designer writes for the IDE, one Command element for each entity
		// job.
		String log = read(SERVER + "designer/tmp/codelistener/PluginListener.xml");
		// Only the text from the last Command element on is used.
		String command = log.substring(log.lastIndexOf("<Command "));
		// Turns the type into "type:", turns each argument into "value,", cuts everything from the
		// last ",</Command>" and removes whitespace; for example, the command of a saved Supplier
		// table becomes "saveEntity:Table,Supplier,sys".
		return command.replaceAll("<Command type=\"(\\w+)\">", "$1:").replaceAll("<CommandArg name=\"\\w+\">([^<]*)</CommandArg>", "$1,")
				.replaceAll(",</Command>.*", "").replaceAll("\\s", "");
	}
}
