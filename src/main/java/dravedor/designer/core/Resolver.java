/*
 * Runs designer startup. It reads conf/environment.cfg under the Dravedor directory, puts the
 * configured layer, solution, plugin and user into LayerChainContext, then initializes GOTManager.
 * After loading, reference uniformity is checked for every entity unless GOTService reports safe
 * mode. The edit scope is fully set before GOT initialization starts.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.designer.reference.RefEntityReferenceUniformityHelp;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 设计器启动时的加载：从conf/environment.cfg设置初始编辑范围，加载GOT，非安全模式下检查引用一致性
 */
public class Resolver {
	private static final Logger log = Logger.getLogger(Resolver.class);

	/** 设计器启动时的层 */
	private static String startLayer;

	public static void load() {
		File environmentFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "conf/environment.cfg");
		Element root = FileIOXML.loadDocument(environmentFile.getAbsolutePath()).getRootElement();

		// 未配置当前层时，以框架的当前层为准
		String currentLayer = property(root, "CurrentLayer");
		if (currentLayer == null)
			currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		// The resolved layer is also kept as startLayer, which stays fixed while the context's
		// current layer can later be changed through its setter.
		LayerChainContext.setCurrentLayer(currentLayer);
		startLayer = currentLayer;
		// A missing or blank solution or plugin entry sets the context value to null.
		LayerChainContext.setCurrentSolutionName(property(root, "CurrentSolution"));
		LayerChainContext.setCurrentSolutionPluginName(property(root, "CurrentSolutionPlugin"));
		String currentUser = property(root, "CurrentUser");
		// The user is overridden only when configured, otherwise LayerChainContext keeps its
		// default user id.
		if (currentUser != null)
			LayerChainContext.setCurrentUserId(currentUser);
		log.info(String.format("当前编辑范围：层%s，方案%s，方案插件%s，用户%s", currentLayer,
				LayerChainContext.getCurrentSolutionName(), LayerChainContext.getCurrentSolutionPluginName(), LayerChainContext.getCurrentUserId()));

		ObjectContainer.getInstance(GOTManager.class).initialize();

		if (ObjectContainer.getInstance(GOTService.class).isSafeMode()) {
			log.info("GOT加载完成，但存在问题，以[安全模式]启动!!!");
		} else {
			RefEntityReferenceUniformityHelp.checkAll();
			log.info("GOT加载完成!!!");
		}
	}

	public static String getStartLayer() {
		return startLayer;
	}

	private static String property(Element root, String name) {
		Node node = root.selectSingleNode(String.format("./Property[@name='%s']", name));
		// Returns the trimmed text of the first Property child with that name attribute, or null
		// when it is missing or blank. E.g. a CurrentLayer property with the text " cust " yields
		// "cust".
		return node == null || StringUtils.isBlank(node.getText()) ? null : node.getText().trim();
	}
}
