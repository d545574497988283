package dravedor.designer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import dravedor.designer.DesignerTestBase;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseServiceTest extends DesignerTestBase {
	@BeforeClass
	public static void start() throws Exception {
		startReady(DatabaseServiceTest.class);
	}

	/** A new table, an added and a renamed column and a changed index, saved in the model alone, reach the database. */
	@Test
	public void syncTables() throws Exception {
		GOTService got = service(GOTService.class);
		// A fresh table id, so Invoice clashes with nothing.
		String id = got.getEntityId(EntityType.Table);
		// Saved in the model alone; the database changes only at syncTables below.
		got.updateEntityAlone("<Table id=\"" + id + "\" name=\"Invoice\" createdLayer=\"sys\" modifiedLayer=\"sys\"><TableFields>"
				+ "<TableField id=\"1\" name=\"InvoiceNo\" type=\"String\"><Properties><Property><Name>StringSize</Name><Value>20</Value>"
				+ "</Property></Properties></TableField></TableFields></Table>");
		// The match relies on the file's exact tab indentation before Enabled; Phone takes field
		// id 8.
		got.updateEntityAlone(read(TABLES + "SalesOrder.xml").replace("\"CustAccount\"", "\"CustomerAccount\"")
				.replace("<Value>true</Value></Property>\n\t\t\t\t<Property><Name>Enabled", "<Value>false</Value></Property>\n\t\t\t\t<Property><Name>Enabled")
				.replace("</TableFields>", "<TableField id=\"8\" name=\"Phone\" type=\"String\"><Properties><Property><Name>StringSize</Name>"
						+ "<Value>30</Value></Property></Properties></TableField></TableFields>"));

		// Both tables are synced in one call.
		service(DatabaseService.class).syncTables(Set.of(id, "30000002"));

		// Invoice has no index, so nothing follows the bar.
		assertEquals("InvoiceNo|", describe("Invoice"));
		// OrderIdx1 reads as index OrderIdx with non-unique flag 1, on OrderId.
		assertEquals("OrderId,CustomerAccount,Amount,OrderDate,Phone|OrderIdx1:OrderId", describe("SalesOrder"));
	}

	/** A column's decimals are not cut below the data it holds. */
	@Test
	public void syncTableRefusesOverflow() throws Exception {
		// 1.25 needs two decimals.
		sql("INSERT INTO " + database + ".SalesOrder (OrderId, Amount) VALUES ('O1', 1.25)");
		// Every <Value>2</Value> in the file becomes 0, cutting Amount's decimals from 2 to 0.
		Element salesOrder = DocumentHelper.parseText(read(TABLES + "SalesOrder.xml").replace("<Value>2</Value>", "<Value>0</Value>")).getRootElement();
		assertThrows(ERPException.class, () -> service(DatabaseService.class).syncTable(salesOrder));
		// The refused sync leaves the scale at 2.
		assertEquals("2", query("SELECT NUMERIC_SCALE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='" + database
				+ "' AND TABLE_NAME='SalesOrder' AND COLUMN_NAME='Amount'"));
	}

	/** Columns and indexes the model lacks are dropped; the model's, and its component's item columns, stay. */
	@Test
	public void cleanSplithColumnIndex() throws Exception {
		// None of these is in the model; this sample's Address has only Street and City, so
		// Address_Zip goes too.
		sql("ALTER TABLE " + database + ".Customer ADD COLUMN Fax VARCHAR(20), ADD COLUMN Address_Zip VARCHAR(10), ADD INDEX FaxIdx (Fax)");

		service(DatabaseService.class).cleanSplithColumnIndex("Customer");

		// AccountIdx0 reads as unique index AccountIdx on Account.
		assertEquals("Account,Name,Type,Address_Street,Address_City,LastOrder|AccountIdx0:Account", describe("Customer"));
	}

	/** The licence is not Dev: the cleanup is refused and no table is dropped. */
	@Test
	public void cleanSplithTableRefused() throws Exception {
		sql("CREATE TABLE " + database + ".Leftover (a INT)");
		assertThrows(ERPException.class, () -> service(DatabaseService.class).cleanSplithTable());
		// Leftover is still there with its single column.
		assertEquals("a|", describe("Leftover"));
	}

	/** Columns, then indexes as name, non-unique flag and columns. */
	private static String describe(String table) throws Exception {
		// COALESCE turns a table without indexes into "".
		return columnList(table) + "|" + query("SELECT COALESCE(GROUP_CONCAT(INDEX_NAME, NON_UNIQUE, ':', COLUMN_NAME ORDER BY INDEX_NAME, SEQ_IN_INDEX), '')"
				+ " FROM information_schema.STATISTICS WHERE TABLE_SCHEMA='" + database + "' AND TABLE_NAME='" + table + "'");
	}
}
