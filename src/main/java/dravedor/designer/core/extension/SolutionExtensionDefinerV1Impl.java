/*
 * Builds a small dom4j document holding the solution name, the extension version, the solution's
 * own version and the framework version. It then writes that same document to two places under the
 * given extension directory. The solution definition is looked up through the object container; a
 * missing solution leaves its version element empty instead of failing. Any write error is
 * rethrown as an ERPException, so callers see a single exception type.
 */
package dravedor.designer.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 方案扩展包定义器的默认实现：Extension.xml写入方案扩展包目录及其model子目录
 */
public class SolutionExtensionDefinerV1Impl implements SolutionExtensionDefiner {
	private static Logger log = Logger.getLogger(SolutionExtensionDefinerV1Impl.class);

	@Override
	public void defineSolutionExtension(String solutionName, String version, String frameworkVersion, String solutionExtensionDir) {
		log.info(String.format("为方案%s生成方案扩展包定义文件，版本为%s", solutionName, version));
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("solution-extension");
		// The root's version attribute is a fixed format marker, separate from the version
		// argument that goes into the version child element.
		root.addAttribute("version", "V2");

		root.addElement("name").setText(solutionName);
		root.addElement("version").setText(version);
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		// 方案版本号，方案不存在时为空
		root.addElement("solutionVersion").setText(solution == null ? "" : solution.getSolutionVersion());
		root.addElement("frameworkVersion").setText(frameworkVersion);

		try {
			FileUtils.writeDocumentToFile(new File(solutionExtensionDir, "Extension.xml"), doc);
			// The second copy goes into the model subfolder of the same directory; a failure in
			// either write ends up in the catch below.
			FileUtils.writeDocumentToFile(new File(solutionExtensionDir, "model/Extension.xml"), doc);
		} catch (Exception e) {
			throw new ERPException("生成方案扩展包定义文件时出现错误！", e);
		}
	}
}
