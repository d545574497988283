/*
 * Checks LayerService on the sample: the edit scope set at start and switching it, which layers,
 * solutions, plug-ins and extensions can be edited, creating and recycling a layer, and packing a
 * layer as a .lyr archive. Each test looks up the services it needs. The create, recycle and pack
 * tests change files under dir and check them by path. Every switchEditScope call in this class
 * leaves the scope back in the sys layer at the end.
 */
package dravedor.designer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.designer.DesignerTestBase;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs on the sample started once in start. All tests share its files and the service's current
 * scope.
 */
public class LayerServiceTest extends DesignerTestBase {

	@BeforeClass
	public static void start() throws Exception {
		startReady(LayerServiceTest.class);
	}

	/** The scope set at start, switched to the solution's app layer and back; the entities seen change with it. */
	@Test
	public void switchEditScope() {
		LayerService layers = service(LayerService.class);
		GOTService got = service(GOTService.class);
		// The layer, solution, plug-in and user read together as one list.
		assertEquals(List.of("sys", "demo", "demoplg", "admin"), List.of(layers.getCurrentLayer(), layers.getCurrentSolutionName(),
				layers.getCurrentSolutionPluginName(), layers.getCuurentUserId()));
		// In the sys layer, the demo solution's entity ProjCode is not among the listed entities.
		assertFalse(got.getGOTEnttiys().toString().contains("demo.ProjCode"));

		// "true" enters the solution's scope, and the current layer becomes app.
		layers.switchEditScope("true", "demo", "", "");
		assertEquals(List.of("app", "demo"), List.of(layers.getCurrentLayer(), layers.getCurrentSolutionName()));
		assertTrue(got.getGOTEnttiys().toString().contains("demo.ProjCode"));

		// "false" leaves the solution and returns to sys.
		layers.switchEditScope("false", "demo", "", "");
		assertEquals("sys", layers.getCurrentLayer());
		assertFalse(got.getGOTEnttiys().toString().contains("demo.ProjCode"));
		// An unknown solution is refused, and the layer stays sys, as the next line checks.
		assertThrows(ERPException.class, () -> layers.switchEditScope("true", "nosuch", "", ""));
		assertEquals("sys", layers.getCurrentLayer());
	}

	/** The source layers, and the source-deployed solutions, plug-ins and extensions, can be edited; package ones not. */
	@Test
	public void editableLists() {
		LayerService layers = service(LayerService.class);
		// Only source-deployed items are editable. The pkg solution lists no plug-ins, and no
		// extension exists yet.
		assertEquals(List.of("sys", "ent"), layers.getCanEditLayerList());
		assertEquals(List.of("demo"), layers.getCanEditSolutionList());
		assertEquals(List.of("demo"), layers.getSolutionListForSourcePlugin());
		assertEquals(List.of("demoplg"), layers.getCanEditSolutionPluginList("demo"));
		assertEquals(List.of(), layers.getCanEditSolutionPluginList("pkg"));
		assertEquals(List.of(), layers.getCanEditExtensionList());
	}

	/** A new layer goes on top of the chain, an existing name is refused; only the top layer can be recycled. */
	@Test
	public void createAndRecycleLayer() {
		LayerService layers = service(LayerService.class);
		// A name already in the chain is refused with this exact conflict message.
		assertEquals("层名冲突，系统中已存在名为ent的层！", assertThrows(ERPException.class, () -> layers.createLayer("ent", null, "E", false)).getMessage());
		// The new layer gets an Ids.xml and a source package folder, both checked below.
		layers.createLayer("cus", null, "Customer", false);
		assertEquals(List.of("sys", "ent", "cus"), layers.getLayers());
		assertTrue(new File(dir, SERVER + "layers/cus/got/Ids.xml").isFile());
		assertTrue(new File(dir, SERVER + "src/dravedor/erp/layers/cus/tables").isDirectory());

		// With cus added, ent is no longer the top layer, so recycling it is refused.
		assertEquals("不允许回收ent层！", assertThrows(ERPException.class, () -> layers.recycleLayer("ent")).getMessage());
		// Recycling returns the string "true" and removes both the layer folder and its sources.
		assertEquals("true", layers.recycleLayer("cus"));
		assertEquals(List.of("sys", "ent"), layers.getLayers());
		assertFalse(new File(dir, SERVER + "layers/cus").exists());
		assertFalse(new File(dir, SERVER + "src/dravedor/erp/layers/cus").exists());
	}

	/** The .lyr holds the layer's definition, GOT files, class jar and source jar; an unknown layer is refused. */
	@Test
	public void packLayer() throws Exception {
		// A source and a class for ent, plus a class for sys, so the check can show that the jar
		// takes only ent's classes.
		write(SERVER + "src/dravedor/erp/layers/ent/core/Ent.java", "package dravedor.erp.layers.ent.core;");
		write(SERVER + "WEB-INF/classes/dravedor/erp/layers/ent/core/Ent.class", "");
		write(SERVER + "WEB-INF/classes/dravedor/erp/layers/sys/core/Sys.class", "");
		LayerService layers = service(LayerService.class);
		// Writes layer_ent_2.0.lyr into BakProject under dir.
		layers.packLayer("ent", "2.0", false);

		// The archive holds nested zips, and each is unzipped in turn below.
		Map<String, byte[]> lyr = unzip(Files.readAllBytes(new File(dir, "BakProject/layer_ent_2.0.lyr").toPath()));
		assertTrue(new String(lyr.get("Layer.xml"), "UTF-8").contains("<version>2.0</version>"));
		assertTrue(unzip(lyr.get("model/layer_ent.got")).containsKey("got/datadictionary/datatypes/Remark.xml"));
		Map<String, byte[]> classes = unzip(lyr.get("binary/layer_ent.jar"));
		assertTrue(classes.containsKey("dravedor/erp/layers/ent/core/Ent.class"));
		assertFalse(classes.containsKey("dravedor/erp/layers/sys/core/Sys.class"));
		Map<String, byte[]> sources = unzip(lyr.get("binary/layer_ent-source.jar"));
		assertTrue(sources.containsKey("dravedor/erp/layers/ent/core/Ent.java"));
		// Every source entry is either META-INF data or lies under ent's package.
		assertTrue(sources.keySet().stream().allMatch(e -> e.startsWith("META-INF/") || e.startsWith("dravedor/erp/layers/ent/")));
		// An unknown layer name is refused.
		assertThrows(ERPException.class, () -> layers.packLayer("nosuch", "", false));
	}
}
