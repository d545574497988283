/*
 * Checks GOTService's reference jobs on the sample: tracing what extends or refers to a node,
 * dumping the reference index, reload checks, entity and directory compares, design docs, delete
 * checks and moving entities between layers. Several tests edit a model file and call
 * DesignerServer.reloadGOT. Each writes the original text back in finally, so later tests in this
 * class start from the sample. Where a second reload follows, the model is restored too. Reload
 * checks are read from the log of RefEntityReferenceUniformityHelp.
 */
package dravedor.designer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.designer.DesignerTestBase;
import dravedor.designer.compare.EntityCompare;
import dravedor.designer.compare.entity.EntityBuilder;
import dravedor.designer.compare.result.EntityResult;
import dravedor.designer.compare.result.NodeResult;
import dravedor.designer.core.DesignerServer;
import dravedor.designer.reference.RefEntityReferenceUniformityHelp;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reference jobs of GOTService on the sample: traces, reference dump, reload check, compare, design docs. */
public class GOTServiceReferenceTest extends DesignerTestBase {
	/**
	 * Layer attributes that every inserted node needs, used in the XML strings below.
	 */
	private static final String LAYERS = "createdLayer=\"sys\" modifiedLayer=\"sys\"";
	/**
	 * One GOTService for every test, set in start before any test runs.
	 */
	private static GOTService got;

	@BeforeClass
	public static void start() throws Exception {
		startReady(GOTServiceReferenceTest.class);
		got = service(GOTService.class);
	}

	@Test
	public void tracesExtendsAndReferencesOfANode() {
		// The extends trace of Customer field 1 includes the node CustAccount.
		assertTrue(got.getNodeExtends("TableField", "30000001", "1").contains("<node name=\"CustAccount\""));
		// The reference trace of SalesOrder field 1 includes a node named
		// SalesOrder.SalesOrder_OrderId.
		assertTrue(got.getNodeRef("TableField", "30000002", "1").contains("name=\"SalesOrder.SalesOrder_OrderId\""));
		// An entity id not in the model gives null.
		assertNull(got.getNodeRef("Table", "30000099", null));
	}

	@Test
	public void listsAnUnreferencedIndexOrFieldGroupAsANode() throws Exception {
		// An index that nothing refers to still comes back as one node element carrying its
		// entity, inner id and type.
		assertEquals("<node name=\"SalesOrder.OrderIdx\" entityId=\"30000002\" innerId=\"5\" nodeType=\"TableIndex\"/>", got.getNodeRef("TableIndex", "30000002", "5"));
		String table = TABLES + "Customer.xml", xml = read(table);
		// Adds field group 8 to Customer on disk. The model sees it only after reloadGOT.
		write(table, xml.replace("<TableFieldGroups/>", "<TableFieldGroups><TableFieldGroup id=\"8\" name=\"Main\" createdLayer=\"sys\" modifiedLayer=\"sys\"/></TableFieldGroups>"));
		try {
			DesignerServer.reloadGOT();
			assertEquals("<node name=\"Customer.Main\" entityId=\"30000001\" innerId=\"8\" nodeType=\"TableFieldGroup\"/>", got.getNodeRef("TableFieldGroup", "30000001", "8"));
		} finally {
			// The file is restored and the model reloaded even if the assertion fails, so the
			// following tests see Customer unchanged.
			write(table, xml);
			DesignerServer.reloadGOT();
		}
	}

	@Test
	public void printsTheReferenceIndex() throws Exception {
		// printRefGOT returns the dump's path relative to the server folder.
		assertTrue(read(SERVER + got.printRefGOT()).contains("<refEntity entityId=\"30000002\">"));
		// a form field of a table field that is not there: the model loads in safe mode, the dump names it
		String form = SYS + "forms/SalesOrder.xml", xml = read(form);
		// Points a form field at table inner id 99, which no field holds.
		write(form, xml.replace("refinnerid=\"4\"", "refinnerid=\"99\""));
		try {
			DesignerServer.reloadGOT();
			// The dump lists inner id 99 with a null element.
			assertTrue(read(SERVER + got.printRefGOT()).contains("<refInner innerId=\"99\"><element id=\"null\"/>"));
		} finally {
			write(form, xml);
			DesignerServer.reloadGOT();
		}
	}

	@Test
	public void reloadReportsAReferenceOfTheWrongType() throws Exception {
		String form = SYS + "forms/SalesOrder.xml", xml = read(form);
		// Changes the form field Amount from Decimal to Integer, so it no longer matches the table
		// field it refers to.
		write(form, xml.replace("name=\"Amount\" type=\"Decimal\"", "name=\"Amount\" type=\"Integer\""));
		// Captures what RefEntityReferenceUniformityHelp logs during the reload.
		StringWriter log = logOf(RefEntityReferenceUniformityHelp.class);
		try {
			DesignerServer.reloadGOT();
		} finally {
			// Only the file is put back. With no second reload, the model loaded from the changed
			// form stays in place for the checks below.
			write(form, xml);
		}
		// A type mismatch is logged, but it does not put the model into safe mode.
		assertFalse(got.isSafeMode());
		assertTrue(log.toString(), log.toString().contains("Form【SalesOrder】") && log.toString().contains("referenceEntityInnerId=3"));
	}

	/** Editors and a field group without a DataSource, and a field group item naming a field without Extends, go by their rules. */
	@Test
	public void reloadChecksItemsWithoutDataSourceOrExtends() throws Exception {
		// Keeps both original texts so they can be written back after the reload.
		String form = SYS + "forms/SalesOrder.xml", formXml = read(form), table = TABLES + "SalesOrder.xml", tableXml = read(table);
		// Adds editor 20 at form level and field group 21 holding editors 22 and 23. None of them
		// has a DataSource property.
		write(form, formXml.replace("</FormDesign>", editor("20") + "<FormItem id=\"21\" name=\"Addr\" type=\"FieldGroup\" " + LAYERS
				+ "><Properties><Property refentityid=\"20000004\"><Name>Component</Name><Value>Address</Value></Property></Properties>"
				+ editor("22") + editor("23") + "</FormItem></FormDesign>"));
		// Removes every empty Extends property from the table and adds group 8, whose item names
		// field Amt by inner id 3.
		write(table, tableXml.replace("<Property><Name>Extends</Name><Value/></Property>", "").replace("<TableFieldGroups/>", "<TableFieldGroups><TableFieldGroup id=\"8\" name=\"Main\" "
				+ LAYERS + "><TableFieldGroupItem id=\"9\" " + LAYERS + "><Properties><Property innerid=\"3\"><Name>Field</Name><Value>Amt</Value></Property></Properties>"
				+ "</TableFieldGroupItem></TableFieldGroup></TableFieldGroups>"));
		StringWriter log = logOf(RefEntityReferenceUniformityHelp.class);
		try {
			DesignerServer.reloadGOT();
		} finally {
			write(form, formXml);
			write(table, tableXml);
		}
		// The log reports a property mismatch for table SalesOrder (属性值不匹配) but no check error
		// (检查错误).
		assertTrue(log.toString(), log.toString().contains("Table【SalesOrder】属性值不匹配") && !log.toString().contains("检查错误"));
	}

	/** A report whose id carries the report code 70 is loaded and found by its id. */
	@Test
	public void reloadLoadsAReportOfCode70() throws Exception {
		// Writes a report file straight into the sys reports folder.
		write(SYS + "reports/Sales.xml", "<Report id=\"70000001\" name=\"Sales\" version=\"1\" " + LAYERS
				+ "><Properties><Property><Name>Label</Name><Value>Sales</Value></Property></Properties></Report>");
		try {
			DesignerServer.reloadGOT();
		} finally {
			// The file is deleted before the assertion. The model loaded by the reload still holds
			// the report.
			new File(dir, SYS + "reports/Sales.xml").delete();
		}
		assertEquals("Sales", got.getEntity("70000001").getName());
	}

	@Test
	public void comparesTwoVersionsOfATable() throws Exception {
		// SalesOrder's XML as the original version.
		String orig = got.getEntity("30000002").asXML();
		// The new version turns every value 20 into 30 and drops table field 4.
		String now = orig.replace("<Value>20</Value>", "<Value>30</Value>").replaceAll("(?s)<TableField id=\"4\".*?</TableField>", "");
		// The new entity is passed first and the original second.
		EntityResult result = got.compareEntity(EntityBuilder.getInstance().builder(DocumentHelper.parseText(now).getRootElement()),
				EntityBuilder.getInstance().builder(DocumentHelper.parseText(orig).getRootElement()));
		Set<String> found = new TreeSet<>();
		// Each node result is keyed by identifier and result type, followed by the first
		// property's new value if there is one.
		for (NodeResult node : result.getNodeResult())
			found.add(node.getIdentifier() + ":" + node.getResultType() + (node.getPropertyResults().isEmpty() ? "" : node.getPropertyResults().get(0).getNowValue()));
		// Fields 1 and 2 have result type 0 and new value 30. Field 4 has type 2 and no property,
		// so "TableField_4:2".
		assertEquals("[TableField_1:030, TableField_2:030, TableField_4:2]", found.toString());
	}

	@Test
	public void comparesTwoGotDirs() throws Exception {
		File orig = Files.createTempDirectory("got").toFile();
		File now = Files.createTempDirectory("got").toFile();
		// Both directories start as copies of the sample's sys GOT folder.
		FileUtils.copyDirectory(new File("dravedor/" + SYS), orig);
		FileUtils.copyDirectory(orig, now);
		// After these deletes, the menu exists only in the new copy and the SalesOrder form only
		// in the original.
		new File(orig, "menus/Main.xml").delete();
		new File(now, "forms/SalesOrder.xml").delete();
		Set<String> found = new TreeSet<>();
		// Results of type 0 are skipped, so only differences remain.
		for (EntityResult result : new EntityCompare().compareGOT(now, orig))
			if (result.getResultType() != 0)
				found.add(result.getEntityId() + ":" + result.getResultType());
		// Form 40000001, present only in the original, gets type 2. Menu 60000001, present only in
		// the new copy, gets type 1.
		assertEquals("[40000001:2, 60000001:1]", found.toString());
		// The layer folder holds no entity files at the level compareGOT expects, so parsing fails
		// with a message starting 解析出错.
		String error = assertThrows(RuntimeException.class, () -> new EntityCompare().compareGOT(new File("dravedor/" + SERVER + "layers/sys"), orig)).getMessage();
		assertTrue(error, error.startsWith("解析出错"));
	}

	@Test
	public void keepsTheDesignDocOfANode() {
		// Stores a design text and a remark on SalesOrder field 1.
		got.setDesignDoc("30000002", "1", "order key", "from the IDE");
		assertEquals("<root><design>order key</design><remark>from the IDE</remark></root>", got.getDesignDoc("30000002", "1"));
		// A node without a doc gives null.
		assertNull(got.getDesignDoc("30000002", "2"));
	}

	@Test
	public void namesOnlyReferencedFieldsBeforeDelete() {
		// Inner ids are given as a comma list, and only referenced fields are named in the result.
		String result = got.validateDeleteTableField("30000001", "1,2");
		assertTrue(result, result.contains("TableField:Account存在1个节点间关联") && !result.contains("TableField:Name"));
		// Field 2 has no references, so the check gives null.
		assertNull(got.validateDeleteTableField("30000001", "2"));
	}

	@Test
	public void movesAnEntityToAnotherCreatedLayer() throws Exception {
		// Moves menu 60000001 to the ent layer. Its file leaves sys, and the file written under
		// ent carries id 60100001.
		got.adjustCreatedLayer("60000001", "ent", null, null);
		assertFalse(new File(dir, SYS + "menus/Main.xml").exists());
		assertTrue(read(SERVER + "layers/ent/got/menus/Main.xml").contains("<Menu id=\"60100001\" name=\"Main\""));
		// An entity that another entity refers to, here 30000001, cannot be moved.
		String error = assertThrows(ERPException.class, () -> got.adjustCreatedLayer("20000003", "ent", null, null)).getMessage();
		assertTrue(error, error.contains("被实体节点【30000001】引用"));
	}

	/** A table moved into the demo solution keeps its base class file named by its simple name. */
	@Test
	public void movesATableIntoASolution() throws Exception {
		// A fresh table id from the current layer.
		String id = got.getEntityId(EntityType.Table);
		got.saveEntity(read(TABLES + "Customer.xml").replace("id=\"30000001\" name=\"Customer\"", "id=\"" + id + "\" name=\"Memo\""));
		// The move targets the demo solution, so its scope is entered first.
		service(LayerService.class).switchEditScope("true", "demo", null, null);
		try {
			got.adjustCreatedLayer(id, "app", "demo", null);
		} finally {
			// Returns to the sys layer even if the move fails, so the other tests keep their
			// scope.
			service(LayerService.class).switchEditScope("false", "demo", "demoplg", null);
		}
		// The base class is written under the solution's source tree and named after the table,
		// BaseMemo.
		assertTrue(new File(dir, SERVER + "src/demo/layers/app/tables/base/BaseMemo.java").exists());
	}

	/**
	 * Builds a StringEditor item that extends table field Name and has no DataSource property.
	 */
	private static String editor(String id) {
		return "<FormItem id=\"" + id + "\" name=\"Name" + id + "\" type=\"StringEditor\" " + LAYERS
				+ "><Properties><Property refentityid=\"20000001\"><Name>Extends</Name><Value>Name</Value></Property></Properties></FormItem>";
	}
}
