/*
 * Hands out the next entity id for a solution extension from a counter kept in got/Ids.xml under
 * the extension's model directory. The caller must first pass the edit check of
 * SolutionExtensionAuthorizationManager. A root type attribute picks between one shared counter
 * and a counter per user. An id already held by an entity in GOTManager is refused; otherwise the
 * counter is advanced, saved and the solution-qualified id returned.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

public class SolutionExtensionGOTIdGeneratorImpl implements SolutionExtensionGOTIdGenerator {

	@Override
	public String getId(String solutionName, EntityType type) {
		// 先验证当前用户是否有此方案扩展包的编辑权限
		SolutionExtensionAuthorizationManager authorizationManager = ObjectContainer
				.getInstance(SolutionExtensionAuthorizationManager.class);
		if (!authorizationManager.canEdit(solutionName))
			throw new ERPException(ERPExceptionType.WARN,
					String.format("您并没有%s方案扩展包的编辑权限！", solutionName));

		SolutionExtensionDefinitionManager solutionExtensionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		SolutionExtensionDefinition definition = solutionExtensionManager.getSolutionExtension(solutionName);
		String path=new File(definition.getExtensionModelDir(), "got/Ids.xml").getAbsolutePath();

		String xpath = "";
		Document gotIdDoc = FileIOXML.loadDocument(path);
		// Without a type attribute there is one counter per entity type; with type="multi-user"
		// each user id has its own Id nodes under a User element, and any other value throws.
		if (gotIdDoc.getRootElement().attribute("type") == null) {
			xpath = String.format("Id[@type='%s']", type);
		} else {
			String idsType = gotIdDoc.getRootElement().attribute("type").getValue();
			if ("multi-user".equals(idsType)) {
				String userId = LayerChainContext.getCurrentUserId();
				xpath = String.format("User[@id='%s']/Id[@type='%s']", userId, type);
			} else {
				throw new ERPException("Ids.xml文件的格式不正确");
			}
		}
		// The xpath is relative, so it is resolved from the root element, e.g.
		// root/User[@id='u1']/Id[@type='Form'].
		Element curIdNode = (Element) gotIdDoc.getRootElement().selectSingleNode(xpath);
		String currentId;
		if (curIdNode != null) {
			currentId = curIdNode.attribute("next").getValue();
			// 再次检测下，当前的id是否已经存在
			GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
			if (gotManager.getEntity(solutionName + "." + currentId) != null)
				throw new ERPException("与之前的entityId存在重复:\n" + currentId + "...");

			// Example: next="41" for solution "sales" returns "sales.41" and writes next="42"; a
			// non-numeric next throws NumberFormatException.
			Long nid = Long.valueOf(currentId);
			nid = nid + 1;
			curIdNode.attribute("next").setValue(nid.toString());

			// The id is returned only after the incremented counter is saved, so a failed save
			// does not hand out an id.
			if (FileIOXML.saveDocument(path, gotIdDoc)) {
				return solutionName + "." + currentId;
			}
		}
		// Reached when no Id node matches or the save reports failure.
		return "-1";
	}
}
