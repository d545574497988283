/*
 * Builds forms and component data types into a fresh copy of the sample before starting the
 * designer, then changes the component Address, and later Phone, through saveEntity and calls
 * ComponentDataTypeAdjust to carry each change into the forms and the Customer table. Each step
 * edits the model state that the earlier steps left, through the shared GOTService and the files
 * in dir, so the assertions depend on the name order. The checks read the form files for element
 * names and their order, read the database for column order, and read the log of the reference
 * check that runs on reload. The last step breaks the files on disk to show how a failed reload
 * inside an adjust leaves the service.
 */
package dravedor.designer.got;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.designer.DesignerTestBase;
import dravedor.designer.core.DesignerServer;
import dravedor.designer.reference.RefEntityReferenceUniformityHelp;
import dravedor.designer.services.GOTService;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runners.MethodSorters;

/**
 * The IDE saves the sample's component data type Address, then has ComponentDataTypeAdjust carry the change into
 * the forms using it: form Cust holds the table field Customer.Address, a field group Grp of it and a field group Main
 * bound to the table field group holding it, whose editors come from the string editor template; form CustGroup holds a
 * field group of Address. Phone is a component with no items yet, used by the table field Customer.Phone that form Cust
 * holds too; Contact is a component nothing uses.
 * The steps build on each other, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComponentDataTypeAdjustTest extends DesignerTestBase {
	/**
	 * Stamped on every hand-made element so that it counts as created and modified in the sys
	 * layer.
	 */
	private static final String LAYERS = "createdLayer=\"sys\" modifiedLayer=\"sys\"";
	private static final String DATATYPES = SYS + "datadictionary/datatypes/";
	/**
	 * Fetched once after start and shared by every step and helper.
	 */
	private static GOTService got;

	@BeforeClass
	public static void start() throws Exception {
		// The files are written before DesignerServer.start so that the first load already sees
		// them.
		copySample(ComponentDataTypeAdjustTest.class);
		// Form Cust: field() points every data source field at Customer's inner id 4, so Phone's
		// reference is switched to inner id 10, the Phone table field added below; Grp's editors
		// extend Address items, and Main is bound to the table field group with inner id 8.
		write(SYS + "forms/Cust.xml", form("40000002", "Cust", "<FormDataSources><FormDataSource id=\"1\" name=\"Customer\" " + LAYERS
				+ "><Properties><Property refentityid=\"30000001\"><Name>Table</Name><Value>Customer</Value></Property></Properties><FormDataSourceFields>"
				+ field("3", "Address.Street", "String") + field("4", "Address.City", "String") + field("2", "Address", "Component")
				+ field("13", "Phone", "Component").replace("refinnerid=\"4\"", "refinnerid=\"10\"")
				+ "</FormDataSourceFields></FormDataSource></FormDataSources><FormDesign><FormItem id=\"5\" name=\"Grp\" type=\"FieldGroup\" " + LAYERS
				+ "><Properties><Property innerid=\"1\"><Name>DataSource</Name><Value>Customer</Value></Property><Property refentityid=\"30000001\" refinnerid=\"4\">"
				+ "<Name>Component</Name><Value>Address</Value></Property></Properties>" + templateEditor("6", "Grp_Street", "Street") + templateEditor("7", "Grp_City", "City")
				+ "</FormItem><FormItem id=\"10\" name=\"Main\" type=\"FieldGroup\" " + LAYERS + "><Properties><Property innerid=\"1\"><Name>DataSource</Name><Value>Customer</Value></Property>"
				+ "<Property refentityid=\"30000001\" refinnerid=\"8\"><Name>FieldGroup</Name><Value>Main</Value></Property></Properties>"
				+ templateEditor("11", "Customer_Address_Street", "Street") + templateEditor("12", "Customer_Address_City", "City") + "</FormItem></FormDesign>"));
		// the table field group Main holds the component field, as Table.addFormItemUnderFieldGroup fills the group above
		write(TABLES + "Customer.xml", read(TABLES + "Customer.xml").replace("nextInnerId=\"8\"", "nextInnerId=\"10\"").replace("</TableFields>",
				"<TableField id=\"10\" name=\"Phone\" type=\"Component\" " + LAYERS + "><Properties><Property refentityid=\"20000005\"><Name>Extends</Name>"
				+ "<Value>Phone</Value></Property></Properties></TableField></TableFields>").replace("<TableFieldGroups/>",
				"<TableFieldGroups><TableFieldGroup id=\"8\" name=\"Main\" " + LAYERS + "><TableFieldGroupItem id=\"9\" " + LAYERS
				+ "><Properties><Property innerid=\"4\"><Name>Field</Name><Value>Address</Value></Property></Properties></TableFieldGroupItem></TableFieldGroup></TableFieldGroups>"));
		// Form CustGroup: group Addr has an empty DataSource and refers to Address by entity id
		// only, and its editors extend the data types Name and CustAccount directly rather than a
		// table field.
		write(SYS + "forms/CustGroup.xml", form("40000003", "CustGroup", "<FormDesign><FormItem id=\"5\" name=\"Addr\" type=\"FieldGroup\" " + LAYERS
				+ "><Properties><Property><Name>DataSource</Name><Value/></Property><Property refentityid=\"20000004\"><Name>Component</Name><Value>Address</Value></Property></Properties>"
				+ editor("6", "Addr_Street", "20000001", "Name") + editor("7", "Addr_City", "20000002", "CustAccount") + "</FormItem></FormDesign>"));
		// a group's editors are told apart by the data type of their item
		write(SYS + "datadictionary/datatypes/Address.xml", read(SYS + "datadictionary/datatypes/Address.xml").replaceFirst(
				"(?s)(name=\"City\".*?)\"20000001\"><Name>RefDataType</Name><Value>Name<", "$1\"20000002\"><Name>RefDataType</Name><Value>CustAccount<"));
		// Contact copies Address under a new id and name, so it has the same items but nothing
		// refers to it.
		write(DATATYPES + "Contact.xml", read(DATATYPES + "Address.xml").replace("id=\"20000004\" name=\"Address\"", "id=\"20000006\" name=\"Contact\""));
		// The greedy DOTALL match runs from the first item's start tag to the last item's end tag,
		// so Phone is left with no items at all.
		write(DATATYPES + "Phone.xml", read(DATATYPES + "Address.xml").replace("id=\"20000004\" name=\"Address\"", "id=\"20000005\" name=\"Phone\"")
				.replaceAll("(?s)<DataTypeArrayItem .*</DataTypeArrayItem>", ""));
		DesignerServer.start(dir);
		got = service(GOTService.class);
		// The sync creates the tables on the empty database, and the reload then takes the model
		// out of safe mode.
		got.syncDataDictionary();
		DesignerServer.reloadGOT();
	}

	@Test
	public void a_addItem() throws Exception {
		// Zip is appended as inner id 3 and nextInnerId moves from 3 to 4, which keeps the counter
		// ahead of every item id.
		save(address().replace("nextInnerId=\"3\"", "nextInnerId=\"4\"").replace("</DataTypeArray>", "<DataTypeArrayItem id=\"3\" name=\"Zip\" " + LAYERS
				+ "><Properties><Property refentityid=\"20000003\"><Name>RefDataType</Name><Value>OrderId</Value></Property></Properties></DataTypeArrayItem></DataTypeArray>"));
		ComponentDataTypeAdjust.addItem("20000004", "3");
		// The new item field goes after the last existing item field (City) and before the
		// component field Address itself.
		assertOrder(SYS + "forms/Cust.xml", "name=\"Address.City\"", "name=\"Address.Zip\"", "name=\"Address\"");
		assertOrder(SYS + "forms/CustGroup.xml", "name=\"Addr_City\"", "name=\"Addr_Zip\"");
	}

	@Test
	public void b_renameItem() throws Exception {
		// renameItem below is given the old name Street, because the saved model already holds
		// Road.
		save(address().replace("name=\"Street\"", "name=\"Road\""));
		ComponentDataTypeAdjust.renameItem("20000004", "1", "Street");
		assertTrue(read(SYS + "forms/Cust.xml").contains("name=\"Address.Road\""));
		assertTrue(read(SYS + "forms/CustGroup.xml").contains("name=\"Addr_Road\""));
		assertTrue(read(SYS + "forms/Cust.xml").contains("name=\"Grp_Road\""));
		// The editors of Main, the group bound to the table field group, keep their generated
		// names, while those of Grp and Addr follow the item name.
		assertTrue(read(SYS + "forms/Cust.xml").contains("name=\"Customer_Address_Street\""));
		// No Extends or Field value may still name the old item path.
		assertFalse(read(SYS + "forms/Cust.xml").contains("<Value>Address.Street</Value>"));
		// The column is renamed in place, and Address_Zip is present because a_addItem ran first.
		assertEquals("Account,Name,Type,Address_Road,Address_City,Address_Zip,LastOrder", columnList("Customer"));
	}

	@Test
	public void c_changeItemOrder() throws Exception {
		// Swaps items 1 and 2 while keeping the whitespace between them in $2, so Road and City
		// trade places.
		save(address().replaceFirst("(?s)(<DataTypeArrayItem id=\"1\".*?</DataTypeArrayItem>)(\\s*)(<DataTypeArrayItem id=\"2\".*?</DataTypeArrayItem>)", "$3$2$1"));
		ComponentDataTypeAdjust.changeItemOrder("20000004");
		// The database columns are reordered to follow the new item order: City, then Road, then
		// Zip.
		assertEquals("Account,Name,Type,Address_City,Address_Road,Address_Zip,LastOrder", columnList("Customer"));
		assertOrder(SYS + "forms/Cust.xml", "name=\"Address.City\"", "name=\"Address.Road\"", "name=\"Address.Zip\"");
		assertOrder(SYS + "forms/CustGroup.xml", "name=\"Addr_City\"", "name=\"Addr_Road\"");
	}

	/** The data source holds the component field before its item fields. */
	@Test
	public void c_orderAfterTheComponentField() throws Exception {
		// Moves field id 2 (Address) to the front of the data source; the change is made on disk
		// only, so the reload is needed before the model sees it.
		write(SYS + "forms/Cust.xml", read(SYS + "forms/Cust.xml").replaceFirst("(?s)(<FormDataSourceFields>)(.*?)(<FormDataSourceField id=\"2\".*?</FormDataSourceField>)", "$1$3$2"));
		DesignerServer.reloadGOT();
		// After c_changeItemOrder, item 2 (City) comes first; this swap puts Road back in front of
		// it.
		save(address().replaceFirst("(?s)(<DataTypeArrayItem id=\"2\".*?</DataTypeArrayItem>)(\\s*)(<DataTypeArrayItem id=\"1\".*?</DataTypeArrayItem>)", "$3$2$1"));
		ComponentDataTypeAdjust.changeItemOrder("20000004");
		// The reordered item fields are laid out after the component field rather than ahead of
		// it.
		assertOrder(SYS + "forms/Cust.xml", "name=\"Address\"", "name=\"Address.Road\"", "name=\"Address.City\"", "name=\"Address.Zip\"");
	}

	@Test
	public void d_rename() throws Exception {
		// Only the first name="Address" is replaced; the items are now Road, City and Zip, so that
		// is the data type's own name.
		save(address().replaceFirst("name=\"Address\"", "name=\"PostAddress\""));
		ComponentDataTypeAdjust.rename("20000004");
		// CustGroup's group refers to Address only by entity id, and its Component value follows
		// the new name.
		assertTrue(read(SYS + "forms/CustGroup.xml").contains("<Name>Component</Name><Value>PostAddress</Value>"));
	}

	@Test
	public void f_reloadChecksTheGroups() throws Exception {
		// Deletes the Addr_City editor on disk, so the group in CustGroup now lacks one of the
		// item editors.
		write(SYS + "forms/CustGroup.xml", read(SYS + "forms/CustGroup.xml").replaceFirst("(?s)<FormItem[^>]*name=\"Addr_City\".*?</FormItem>", ""));
		// The appender is attached before the reload, so the log holds only what the reload
		// writes.
		StringWriter log = logOf(RefEntityReferenceUniformityHelp.class);
		DesignerServer.reloadGOT();
		// The missing node must be reported as such and not as a failure of the check itself; the
		// message shows the whole log if it is not.
		assertTrue(log.toString(), log.toString().contains("Form【CustGroup】LackNode") && !log.toString().contains("检查错误"));
		// Form Cust must pass the check, which shows that the earlier adjusts left its groups
		// consistent.
		assertFalse(log.toString(), log.toString().contains("Form【Cust】"));
	}

	@Test
	public void e_refusesAnUnknownDataType() {
		// Each of the four adjust methods, given an id no data type has, fails with the same
		// message; the array lets one assertion loop cover all of them.
		for (ThrowingRunnable adjust : new ThrowingRunnable[] { () -> ComponentDataTypeAdjust.addItem("20000099", "1"), () -> ComponentDataTypeAdjust.rename("20000099"),
				() -> ComponentDataTypeAdjust.renameItem("20000099", "1", "Street"), () -> ComponentDataTypeAdjust.changeItemOrder("20000099") })
			assertEquals("DataType【@id=20000099】不存在", assertThrows(RuntimeException.class, adjust).getMessage());
	}

	/** A data type nothing references has nothing to adjust. */
	@Test
	public void e_leavesAnUnreferencedDataType() {
		// Contact (20000006) is referenced by nothing, so these calls only have to return without
		// throwing.
		ComponentDataTypeAdjust.rename("20000006");
		ComponentDataTypeAdjust.renameItem("20000006", "1", "Street");
		ComponentDataTypeAdjust.changeItemOrder("20000006");
	}

	/** The first item of a component goes before the component's own field. */
	@Test
	public void g_addFirstItem() throws Exception {
		// Phone lost all of its items in the setup, so Number, inner id 1, becomes its only item.
		save(got.getEntity("20000005").asXML().replace("</DataTypeArray>", "<DataTypeArrayItem id=\"1\" name=\"Number\" " + LAYERS
				+ "><Properties><Property refentityid=\"20000001\"><Name>RefDataType</Name><Value>Name</Value></Property></Properties></DataTypeArrayItem></DataTypeArray>"));
		ComponentDataTypeAdjust.addItem("20000005", "1");
		// With no item fields present, the new one is placed before the component field Phone.
		assertOrder(SYS + "forms/Cust.xml", "name=\"Phone.Number\"", "name=\"Phone\"");
	}

	/** A reload that fails after an adjust leaves the model answering, in safe mode. */
	@Test(timeout = 60000)
	public void h_answersAfterAFailedReload() throws Exception {
		// a component table field without Extends fails the reference check
		String customer = read(TABLES + "Customer.xml");
		// Only the Extends property that points at Address is removed from the Customer file on
		// disk; the running model still holds the old version.
		write(TABLES + "Customer.xml", customer.replaceFirst("<Property refentityid=\"20000004\"><Name>Extends</Name>.*?</Property>", ""));
		assertThrows(RuntimeException.class, () -> ComponentDataTypeAdjust.rename("20000004"));
		// The service still answers in safe mode, which the test timeout guards against hanging.
		assertTrue(got.isSafeMode());
		// a second data type of the same name fails the loading
		write(TABLES + "Customer.xml", customer);
		// Customer is restored first so that the only fault left is Contact2, which reuses the
		// name Contact under id 20000007.
		write(DATATYPES + "Contact2.xml", read(DATATYPES + "Contact.xml").replace("id=\"20000006\"", "id=\"20000007\""));
		assertThrows(RuntimeException.class, () -> ComponentDataTypeAdjust.rename("20000004"));
		assertTrue(got.isSafeMode());
		// After the failed load, Address is no longer in the model, and the lookup returns null
		// instead of throwing.
		assertNull(got.getEntity("20000004"));
	}

	private static String address() {
		// Reads the current model XML and not the file on disk, so each edit starts from what the
		// earlier steps saved.
		return got.getEntity("20000004").asXML();
	}

	private static void save(String xml) {
		String result = got.saveEntity(xml);
		// A successful save returns the entity's XML; anything else is shown as the failure
		// message.
		assertTrue(result, result.startsWith("<DataType"));
	}

	/**
	 * Checks each name against the next one by first occurrence; for example, ("a","b","c") needs
	 * a before b and b before c, and a missing later name gives indexOf -1, which fails. Fewer
	 * than two names checks nothing.
	 */
	private static void assertOrder(String file, String... names) throws Exception {
		String xml = read(file);
		for (int i = 1; i < names.length; i++)
			assertTrue(xml, xml.indexOf(names[i - 1]) >= 0 && xml.indexOf(names[i - 1]) < xml.indexOf(names[i]));
	}

	private static String form(String id, String name, String body) {
		// nextInnerId 20 is above every inner id that the setup's forms use (the highest is 13).
		return String.format("<Form id=\"%s\" name=\"%s\" version=\"1\" nextInnerId=\"20\" %s>%s</Form>", id, name, LAYERS, body);
	}

	private static String field(String id, String name, String type) {
		// Every field's Field property points at Customer (30000001) inner id 4 and repeats the
		// field's own name as its value.
		return String.format("<FormDataSourceField id=\"%s\" name=\"%s\" type=\"%s\" %s><Properties><Property refentityid=\"30000001\" refinnerid=\"4\">"
				+ "<Name>Field</Name><Value>%s</Value></Property></Properties></FormDataSourceField>", id, name, type, LAYERS, name);
	}

	private static String templateEditor(String id, String name, String item) throws Exception {
		// The template's XML declaration is stripped so the element can be embedded, then its
		// blank id, name, DataSource and Extends are filled; each replace changes nothing if the
		// template lacks that exact text.
		return new String(ComponentDataTypeAdjustTest.class.getResourceAsStream("/Template/FormItem_String.xml").readAllBytes(), StandardCharsets.UTF_8)
				.replaceFirst("<\\?xml.*?\\?>", "").replace("id=\"\" name=\"\"", "id=\"" + id + "\" name=\"" + name + "\" " + LAYERS)
				.replace("innerid=\"\"><Name>DataSource</Name><Value/>", "innerid=\"1\"><Name>DataSource</Name><Value>Customer</Value>")
				.replace("refentityid=\"\" refinnerid=\"\"><Name>Extends</Name><Value/>", "refentityid=\"30000001\" refinnerid=\"4\"><Name>Extends</Name><Value>Address." + item + "</Value>");
	}

	private static String editor(String id, String name, String dataTypeId, String dataType) {
		// A StringEditor with an empty DataSource whose Extends points at a data type by its
		// entity id and name.
		return String.format("<FormItem id=\"%s\" name=\"%s\" type=\"StringEditor\" %s><Properties><Property><Name>DataSource</Name><Value/></Property>"
				+ "<Property refentityid=\"%s\"><Name>Extends</Name><Value>%s</Value></Property></Properties></FormItem>", id, name, LAYERS, dataTypeId, dataType);
	}
}
