/*
 * Checks the designer's lifecycle on a copy of the sample. Starting on an empty database leaves it
 * in safe mode with database errors, and a second start is refused. Syncing the data dictionary
 * and reloading clears both, and a restart after stop comes back ready without another sync. A
 * second test renames the copy's dir so its path holds a blank, starts there and checks that
 * syncing writes the generated table source.
 */
package dravedor.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LifecycleTest extends DesignerTestBase {
	/** On an empty database the designer starts in safe mode; once the tables are made and the model reloaded it is Ready. */
	@Test
	public void startsReloadsAndStops() throws Exception {
		DesignerServer.start(copySample(LifecycleTest.class));
		assertTrue(service(GOTService.class).isSafeMode());
		// Two errors are expected under the "db" key while the tables do not exist yet.
		assertEquals(2, dbErrors().size());
		assertThrows(ERPException.class, () -> DesignerServer.start(dir));

		service(GOTService.class).syncDataDictionary();
		DesignerServer.reloadGOT();
		assertFalse(service(GOTService.class).isSafeMode());
		assertTrue(dbErrors().isEmpty());

		DesignerServer.stop();
		// Once stopped, asking for errors throws instead of returning an empty map.
		assertThrows(ERPException.class, DesignerServer::getErrors);
		DesignerServer.start(dir);
		assertEquals(DesignerServer.State.STARTED, DesignerServer.getState());
		// The tables made before the stop are still in the database, so the restart skips safe
		// mode.
		assertFalse(service(GOTService.class).isSafeMode());
	}

	/** In a dravedor dir whose path holds a blank the sources are generated. */
	@Test
	public void generatesSourcesInAPathWithABlank() throws Exception {
		// Stopping first is needed because start throws while the designer runs; stopDesigner only
		// stops a started designer, so this works whichever test runs first.
		stopDesigner();
		File blank = new File(copySample(LifecycleTest.class).getPath() + " b");
		assertTrue(dir.renameTo(blank));
		// dir is reassigned so that read, write and the @AfterClass stop all use the renamed path.
		DesignerServer.start(dir = blank);
		assertEquals("", service(GOTService.class).syncDataDictionary());
		assertTrue(new File(dir, SERVER + "src/dravedor/erp/layers/sys/tables/base/BaseCustomer.java").exists());
		DesignerServer.stop();
	}

	/**
	 * getErrors returns a map of lists keyed by error kind; only the "db" list is read, and it is
	 * null if that key is missing.
	 */
	private static List<?> dbErrors() {
		return (List<?>) ((Map<?, ?>) service(GOTService.class).getErrors()).get("db");
	}
}
