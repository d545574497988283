/*
 * Runs CodeService against the Customer table's class on a ready copy of the sample. One test
 * serves the copy's dir through CodeOperationServer and overrides, lists, opens and deletes the
 * setName method, checking the generated source file after each change. The other test runs with
 * nothing listening and checks that calls still return and that CodeServiceImpl logs an error. The
 * listener is closed in a finally block, so whichever test runs second does not find it still
 * open.
 */
package dravedor.designer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.designer.DesignerTestBase;
import dravedor.designer.services.impl.CodeServiceImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.host.CodeOperationServer;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The IDE listens at the port the sample's PortPrefix names, which every copy keeps (CodeServiceImpl reads it once). */
public class CodeServiceTest extends DesignerTestBase {
	/**
	 * The generated source of the table with entity id 30000001, which the IDE edits.
	 */
	private static final String CUSTOMER = SERVER + "src/dravedor/erp/layers/sys/tables/Customer.java";

	@BeforeClass
	public static void start() throws Exception {
		startReady(CodeServiceTest.class);
	}

	/** The table Customer's class, through the IDE: override, list, open, delete a method. */
	@Test
	public void methodsThroughTheIde() throws Exception {
		CodeOperationServer ide = CodeOperationServer.serve(dir);
		try {
			CodeService code = service(CodeService.class);
			assertTrue(code.addMethod("30000001"));
			assertTrue(code.overrideMethod("30000001", "setName", null, "String"));
			// The override writes a method into the source that calls the inherited setter.
			assertTrue(read(CUSTOMER).contains("super.setName(name);"));
			// Each method is a map holding name, modifier and parameterTypes, so the first entry
			// flattens to "setName public String".
			List<Map<String, Object>> own = (List<Map<String, Object>>) code.getMethodsImplemented("30000001", null);
			assertEquals("setName public String", own.get(0).get("name") + " " + own.get(0).get("modifier") + " " + own.get(0).get("parameterTypes"));
			String open = code.getMethodsCanbeOverride("30000001", null).toString();
			// After the override, setName is no longer offered for overriding, while the untouched
			// getName still is.
			assertTrue(open.contains("name=getName") && !open.contains("name=setName"));
			assertTrue(code.editMethod("30000001", "setName", "String"));
			assertTrue(code.deleteMethod("30000001", "setName", "String"));
			assertFalse(read(CUSTOMER).contains("setName"));
			// Once the method is deleted, editing it throws.
			assertThrows("the IDE has no such method", ERPException.class, () -> code.editMethod("30000001", "setName", "String"));
			// The "-Table" suffix is dropped, and the error, carried as the cause, names only the
			// numeric id.
			assertEquals("无效的实体编号：30009999", assertThrows(ERPException.class, () -> code.getMethodsImplemented("30009999-Table", null)).getCause().getMessage());
		} finally {
			ide.close();
		}
	}

	/** With no IDE listening the calls return and log the error. */
	@Test
	public void noIde() throws Exception {
		StringWriter log = logOf(CodeServiceImpl.class);
		CodeService code = service(CodeService.class);
		assertTrue(code.addMethod("30000001"));
		// Without an IDE the list comes back empty instead of throwing.
		assertEquals(List.of(), code.getMethodsImplemented("30000001", null));
		assertTrue(log.toString().startsWith("ERROR"));
	}
}
