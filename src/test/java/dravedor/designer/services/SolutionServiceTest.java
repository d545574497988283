package dravedor.designer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.designer.DesignerTestBase;
import dravedor.designer.core.extension.SolutionExtensionSerializer;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in the demo solution's app layer, where solutions, plug-ins and extensions can be created. */
public class SolutionServiceTest extends DesignerTestBase {

	@BeforeClass
	public static void start() throws Exception {
		startReady(SolutionServiceTest.class);
		// Every test starts in the demo app layer, and tests that switch away switch back.
		service(LayerService.class).switchEditScope("true", "demo", null, null);
	}

	/** A name over 25 characters is refused; a good one gets its model and stops at signing its definition (no key). */
	@Test
	public void createSolution() {
		SolutionService solutions = service(SolutionService.class);
		// This name is 26 characters, one over the limit of 25.
		assertEquals("方案名称总长度不允许超过25位",
				assertThrows(ERPException.class, () -> solutions.createSolution("s2345678901234567890123456", "S", false, false)).getMessage());
		// Signing fails, but the model's Ids.xml is already written and Application.xml is not.
		assertEquals("对方案定义文件进行数字签名时出现错误！",
				assertThrows(ERPException.class, () -> solutions.createSolution("shop", "Shop", false, false)).getMessage());
		assertTrue(new File(dir, SERVER + "solutions/shop/model/got/Ids.xml").isFile());
		assertFalse(new File(dir, SERVER + "solutions/shop/Application.xml").exists());
	}

	/** A plug-in of a source-deployed solution is refused; one of a package solution stops at signing its definition. */
	@Test
	public void createSolutionPlugin() {
		SolutionPluginFactory plugins = service(SolutionPluginFactory.class);
		// demo is deployed as source, so the refusal comes before anything is written; pkg gets as
		// far as signing.
		assertEquals("方案demo非二进制形式部署，不允许创建方案插件",
				assertThrows(ERPException.class, () -> plugins.createSolutionPlugin("demo", "tags", "Tags", false, false)).getMessage());
		assertEquals("对方案插件包定义文件进行数字签名时出现错误！",
				assertThrows(ERPException.class, () -> plugins.createSolutionPlugin("pkg", "tags", "Tags", false, false)).getMessage());
		assertTrue(new File(dir, SERVER + "plugins/tags/model/got/Ids.xml").isFile());
	}

	/** A source-deployed solution gets no extension; a package one does, which can then be edited and packed. */
	@Test
	public void createAndPackSolutionExtension() throws Exception {
		SolutionExtensionSerializer serializer = service(SolutionExtensionSerializer.class);
		assertEquals("方案【demo】源码形式部署，不允许创建扩展",
				assertThrows(ERPException.class, () -> service(SolutionService.class).createSolutionExtension("demo")).getMessage());
		// Packing before an extension exists is refused.
		assertEquals("方案demo扩展未找到", assertThrows(ERPException.class, () -> serializer.packSolutionExtension("demo", "1.0")).getMessage());

		service(SolutionService.class).createSolutionExtension("pkg");
		assertEquals(List.of("pkg"), service(LayerService.class).getCanEditExtensionList());
		serializer.packSolutionExtension("pkg", "2.0");
		// The file is named by the solution plus .app.ext, here pkg.app.ext.
		Map<String, byte[]> ext = unzip(Files.readAllBytes(new File(dir, "BakProject/pkg.app.ext").toPath()));
		assertTrue(new String(ext.get("Extension.xml"), "UTF-8").contains("<version>2.0</version>"));
		assertTrue(unzip(ext.get("model/pkg.got")).containsKey("got/Ids.xml"));
		assertTrue(ext.keySet().containsAll(List.of("binary/pkg.ext.jar", "binary/pkg-source.ext.jar", "frontend/index.js")));
		assertTrue(unzip(ext.get("binary/pkg-source.ext.jar")).keySet().stream().allMatch(e -> e.startsWith("META-INF/") || e.startsWith("pkg/layers/ext/")));

		// a counter set back to the id of the solution's ItemCode hands out no second pkg.20400001
		String ids = SERVER + "extensions/pkg/model/got/Ids.xml";
		write(ids, read(ids).replace("20600001", "20400001"));
		// Switches into pkg's extension so that the edited counter is the one read; finally
		// returns to the demo app layer.
		service(LayerService.class).switchEditScope("true", null, null, "pkg");
		try {
			assertThrows(ERPException.class, () -> service(GOTService.class).getEntityId(EntityType.DataType));
		} finally {
			service(LayerService.class).switchEditScope("true", "demo", null, null);
		}
	}

	/** A plug-in is recycled only in its plg layer, a solution only in its app layer; their model and sources go. */
	@Test
	public void recycleSolutionPluginAndSolution() {
		SolutionPluginFactory plugins = service(SolutionPluginFactory.class);
		SolutionFactory solutions = service(SolutionFactory.class);
		// From the app layer the plug-in cannot be recycled, and from the plg layer the solution
		// cannot.
		assertEquals("不允许回收demoplg方案插件！", assertThrows(ERPException.class, () -> plugins.recycleSolutionPlugin("demoplg")).getMessage());
		service(LayerService.class).switchEditScope("true", null, "demoplg", null);
		assertEquals("不允许回收demo方案！", assertThrows(ERPException.class, () -> solutions.recycleSolution("demo")).getMessage());
		plugins.recycleSolutionPlugin("demoplg");
		assertFalse(new File(dir, SERVER + "plugins/demoplg/model").exists());
		assertFalse(new File(dir, SERVER + "src/demoplg").exists());
		assertEquals(List.of(), service(LayerService.class).getCanEditSolutionPluginList("demo"));
		// Once recycled, the plug-in scope cannot be entered, and its name can be used again under
		// pkg up to signing.
		assertThrows(ERPException.class, () -> service(LayerService.class).switchEditScope("true", null, "demoplg", null));
		assertEquals("对方案插件包定义文件进行数字签名时出现错误！",
				assertThrows(ERPException.class, () -> plugins.createSolutionPlugin("pkg", "demoplg", "Demo", false, false)).getMessage());

		service(LayerService.class).switchEditScope("true", "demo", null, null);
		// This works only after switching back to demo's app layer.
		solutions.recycleSolution("demo");
		assertFalse(new File(dir, SERVER + "solutions/demo/model").exists());
		assertFalse(new File(dir, SERVER + "src/demo/layers/app").exists());
		assertFalse(service(LayerService.class).getCanEditSolutionList().contains("demo"));
	}
}
