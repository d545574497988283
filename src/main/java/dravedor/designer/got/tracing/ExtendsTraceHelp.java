/*
 * Builds an XML tree of what a data type, table field, form item or report field extends,
 * following Extends and RefDataType references down to the types they build on. extendsTrace
 * creates a temporary root, and findExtends adds one node per step through findSingleNode and then
 * recurses into the referenced entity. Enum nodes have no branch and stay leaves. When a lookup
 * throws NullPointerException, the whole result becomes null, and when extendsTraceSuper is false
 * the tree stops after two levels.
 */
package dravedor.designer.got.tracing;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 描述:返回extendsTOXML表示的对象树
 */
public class ExtendsTraceHelp extends AbstractHelp{

	/**
	 * The holder class is initialized only on the first getInstance call, so JVM class
	 * initialization creates the single shared instance lazily and without explicit locking.
	 */
	private static class InstanceHolder{
		private static ExtendsTraceHelp help = new ExtendsTraceHelp(); 
	}
	
	private ExtendsTraceHelp(){}
	
	public static ExtendsTraceHelp getInstance(){
		return InstanceHolder.help;
	}
	
	
	/**
	 * @param nodeType
	 * @param entityId
	 * @param innerId
	 * @param extendsTraceSuper
	 * @return 继承树的XML，查找失败时返回null
	 */
	public  String extendsTrace(String nodeType, String entityId, String innerId, boolean extendsTraceSuper){

		try {
			Element root = DocumentHelper.createElement("root");
			findExtends(root,nodeType,entityId,innerId,extendsTraceSuper);
			// The root gets exactly one node child, the starting node, so its XML is the tree
			// without the scaffolding root.
			return root.element("node").asXML();
		} catch (NullPointerException e) {
			return null;
		}
	}
	
	private void findExtends(Element parent, String nodeType, String entityId,String innerId,boolean extendsTraceSuper){
		//递归调用，层次化显示；不追溯父级时只显示开始的第1、2层
		if(!extendsTraceSuper&&parent.getParent()!=null&&!"root".equals(parent.getParent().getName())) {
			return;
		}
		
		
		Element node = parent.addElement("node");
		
		findSingleNode(node,nodeType,entityId, innerId);
		if (nodeType.equals("DataType"))
		{
			Element current = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			
			// A Component data type is made of array items, so its children are those items, and
			// each item recurses to the data type named by its RefDataType property; other data
			// types follow their Extends property instead.
			if(current.attributeValue("type").equals("Component")) {
				List<Element> items = current.element("DataTypeArray").elements("DataTypeArrayItem");
				for (Element item : items) {
					findExtends(node, "DataTypeArrayItem",entityId,item.attributeValue("id"),extendsTraceSuper);		
				}
			}
			else {
			
				// When the Extends property is missing, getProperty returns null; the next line
				// then throws, and extendsTrace returns null.
				Element property = getProperty(current,"Extends");
				if (property.attribute("refentityid")!=null)
				{
					String refEntityId = property.attributeValue("refentityid");
					// 以10开头的实体id为枚举
					if (refEntityId.startsWith("10"))
					{
						findExtends(node, "Enum", refEntityId, null,extendsTraceSuper);
					}
					else
					{
						findExtends(node, "DataType", refEntityId, null,extendsTraceSuper);
					}
				}
				
				}

		}
		else if (nodeType.equals("DataTypeArrayItem"))
		{
			Element dataType = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			Element current = (Element) dataType.element("DataTypeArray").selectSingleNode(String.format("DataTypeArrayItem[@id='%s']",innerId));
			Element property = getProperty(current,"RefDataType");
			findExtends(node,"DataType",property.attributeValue("refentityid"),null,extendsTraceSuper);
		}
		else if (nodeType.equals("TableField"))
		{
			Element table = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			Element current = (Element) table.element("TableFields").selectSingleNode(String.format("TableField[@id='%s']", innerId));
			Element property = getProperty(current,"Extends");
			if (property.attribute("refentityid")!=null)
			{
				String refEntityId = property.attributeValue("refentityid");
				// 以10开头的实体id为枚举
				if (refEntityId.startsWith("10"))
				{
					findExtends(node, "Enum", refEntityId, null,extendsTraceSuper);
				}
				else
				{
					findExtends(node, "DataType", refEntityId, null,extendsTraceSuper);
				}
			}
		} else if (nodeType.equals("FormItem")) {
			Element form= ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			Element current = (Element)form.selectSingleNode(String.format("FormDesign//FormItem[@id='%s']",innerId));
		
			Element property = getProperty(current,"Extends");
			if (property.attribute("refentityid")!=null)
			{
				String refEntityId = property.attributeValue("refentityid");
				// Form items and report fields classify the target through LayeredGOTEntityManager
				// rather than by id prefix, and a target that is neither Enum nor DataType adds no
				// child.
				EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(refEntityId);
				if(entityType==EntityType.Enum)
					findExtends(node, "Enum", refEntityId, null,extendsTraceSuper);
				else if(entityType==EntityType.DataType)
					findExtends(node, "DataType", refEntityId, null,extendsTraceSuper);
			}
		} else if (nodeType.equals("ReportField")) {
			Element report= ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			Element current = (Element)report.selectSingleNode(String.format("ReportFields/ReportField[@id='%s']",innerId));
			Element property = getProperty(current,"Extends");
			if (property.attribute("refentityid")!=null)
			{
				String refEntityId = property.attributeValue("refentityid");
				EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(refEntityId);
				if(entityType==EntityType.Enum)
					findExtends(node, "Enum", refEntityId, null,extendsTraceSuper);
				else if(entityType==EntityType.DataType)
					findExtends(node, "DataType", refEntityId, null,extendsTraceSuper);
			}
		} 
	}

}
