/*
 * Hands out the next entity ID of a given EntityType for a solution plugin by reading and
 * advancing a counter in got/Ids.xml under the plugin's model directory. The caller must have edit
 * permission. The returned ID is the plugin name, a dot, and the counter value before it was
 * advanced.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * <p>Description: 方案插件GOT分配标识器的默认实现</p>
 */
public class SolutionPluginGOTIdGeneratorImpl implements SolutionPluginGOTIdGenerator {
    @Override
    public String getId(String solutionPluginName, EntityType type) {
        if (!ObjectContainer.getInstance(SolutionPluginAuthorizationManager.class).canEdit(solutionPluginName))
            throw new ERPException(ERPExceptionType.WARN, String.format("您并没有%s方案插件的编辑权限！", solutionPluginName));
        String pathIds = new File(ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName).getPluginModelDir(), "got/Ids.xml").getAbsolutePath();
        Document doc = FileIOXML.loadDocument(pathIds);
        String xpath;
        // 无type属性的旧格式：编号不区分用户
        if (doc.getRootElement().attribute("type") == null) {
            // Files without a type attribute keep one counter per type directly under the root,
            // shared by all users.
            xpath = String.format("Id[@type='%s']", type);
        }
        else {
            String idsType = doc.getRootElement().attribute("type").getValue();
            if (!"multi-user".equals(idsType))
                throw new ERPException("Ids.xml文件的格式不正确");
            // In multi-user files each user has a separate User block, selected by the current
            // user ID from LayerChainContext.
            String userId = LayerChainContext.getCurrentUserId();
            xpath = String.format("User[@id='%s']/Id[@type='%s']", userId, type);
        }

        Element eId = (Element) doc.getRootElement().selectSingleNode(xpath);
        if (eId != null) {
            String sId = eId.attribute("next").getValue();
            // Example: plugin P with next 41 returns P.41 and stores next 42. If an entity P.41
            // already exists, the counter is left unchanged and an exception is thrown.
            if (ObjectContainer.getInstance(GOTManager.class).getEntity(solutionPluginName + "." + sId) == null) {
                Long nextId = Long.valueOf(sId);
                nextId++;
                eId.attribute("next").setValue(nextId.toString());
                // If saving fails, nothing is returned and control falls through to the generic
                // error below, the same as when no matching Id element exists.
                if (FileIOXML.saveDocument(pathIds, doc)) {
                    return solutionPluginName + "." + sId;
                }
            } else {
                throw new ERPException("与之前的entityId存在重复:\n" + sId + "...");
            }
        }
        throw new ERPException(ERPExceptionType.ERROR, String.format("无法获取%s方案插件%s类型下一个节点编号", solutionPluginName, type.name()));
    }
}
