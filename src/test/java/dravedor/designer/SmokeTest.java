package dravedor.designer;

import static org.junit.Assert.assertFalse;

import dravedor.designer.services.GOTService;

import org.junit.Test;

public class SmokeTest extends DesignerTestBase {
	@Test
	public void startsReady() throws Exception {
		startReady(SmokeTest.class);
		assertFalse(service(GOTService.class).isSafeMode());
	}
}
