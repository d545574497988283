/*
 * Builds the reverse of the extends tree: starting from one node, it lists the elements that
 * reference it, then the elements that reference those, as nested node elements. referenceList
 * creates a temporary root and returns the XML of its single node child; when a lookup throws
 * NullPointerException, it prints the stack trace and returns null. findReferenceNode asks
 * GOTManager for the RefEntity of the node's entity and reads either its entity-level reference
 * list or the inner list for innerId. It then climbs two levels from each reference element to the
 * element that holds it. That holder's tag name becomes the child's nodeType and its owning entity
 * supplies the entityId, so each child passes through findSingleNode just like the start node.
 */
package dravedor.designer.got.tracing;

import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefEntity;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 描述:引用列表的帮助类
 */
public class ReferenceListHelp extends AbstractHelp {

	/**
	 * Created eagerly when the class is initialized and shared by all callers; the private
	 * constructor leaves getInstance as the only way to obtain it.
	 */
	private static ReferenceListHelp help = new ReferenceListHelp();
	
	private ReferenceListHelp(){}
	
	public static ReferenceListHelp getInstance(){
		return help;
	}
	
	public  String referenceList(String nodeType, String entityId,
			String innerId, boolean expandChildNode) {
		try {
			Element root = DocumentHelper.createElement("root");
			findReferenceNode(root, nodeType, entityId, innerId,expandChildNode);
			return root.element("node").asXML();
		} catch (NullPointerException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void findReferenceNode(Element parent, String nodeType,
			String entityId, String innerId, boolean expandChildNode) {
		//递归生成层次化的引用列表；不展开子节点时只显示开始的第1、2层
		if(!expandChildNode&&parent.getParent()!=null&&!"root".equals(parent.getParent().getName())) {
			return;
		}
		Element node = parent.addElement("node");
		
		findSingleNode(node,nodeType,entityId, innerId);
		if (nodeType.equals("Enum") || nodeType.equals("DataType")|| nodeType.equals("DataTypeArrayItem"))
		{
			// Enums, data types and array items all read the entity-level list keyed by entityId,
			// so an array item shows the references made to its whole data type.
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
			if (refEntity != null)
			{
				List<Element> refElements = refEntity.getRefEntityPropertys();
				if (refElements != null)
				{
					for (Element element : refElements)
					{
						// The holder sits two levels above the reference element; its own id
						// becomes innerId, and the id of its enclosing entity from
						// GOTHelper.getEntityElement becomes entityId. Holders with other tag
						// names are skipped.
						Element _ref = element.getParent().getParent();
						String _type = _ref.getName();
						if (_type.equals("DataType"))
						{
							findReferenceNode(node,"DataType",GOTHelper.getEntityElement(_ref).attributeValue("id"),_ref.attributeValue("id"),expandChildNode);
						}
						else if (_type.equals("DataTypeArrayItem"))
						{
							findReferenceNode(node,"DataTypeArrayItem",GOTHelper.getEntityElement(_ref).attributeValue("id"),_ref.attributeValue("id"),expandChildNode);

						}
						else if (_type.equals("TableField"))
						{
							findReferenceNode(node,"TableField",GOTHelper.getEntityElement(_ref).attributeValue("id"),_ref.attributeValue("id"),expandChildNode);
						}
						else if (_type.equals("ReportField"))
						{
							findReferenceNode(node, "ReportField",GOTHelper.getEntityElement(_ref).attributeValue("id"),_ref.attributeValue("id"),expandChildNode);
						}
						else if (_type.equals("FormItem")) {
							findReferenceNode(node, "FormItem", GOTHelper.getEntityElement(_ref).attributeValue("id"), _ref.attributeValue("id"),expandChildNode);
						}
					}
				}
			}
		}
		else if (nodeType.equals("TableField") || nodeType.equals("ReportField")) //字段
		{
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
			if (refEntity != null)
			{
				// Fields use the inner reference list for their own innerId; with no inner record,
				// the field node stays a leaf. Only FormItem and FormDataSourceRelationItem
				// holders are followed.
				if(refEntity.getRefInner(innerId)==null) return;
				List<Element> refElements = refEntity.getRefInner(innerId).getRefInnerPropertys();
				for (Element element : refElements)
				{
					Element _ref = element.getParent().getParent();
					String _type = _ref.getName();
					Element entityRootElement = GOTHelper.getEntityElement(_ref);
					if (_type.equals("FormItem"))
					{
						findReferenceNode(node,"FormItem",entityRootElement.attributeValue("id"),_ref.attributeValue("id"),expandChildNode);
					}else if("FormDataSourceRelationItem".equals(_type)){
						findReferenceNode(node,_type,entityRootElement.attributeValue("id"),_ref.attributeValue("id"),expandChildNode);
					}
				}

			}
		}
		else if (nodeType.equals("Table")) //表
		{
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
			if (refEntity != null)
			{
				List<Element> refElements = refEntity.getRefEntityPropertys();
				if (refElements != null)
				{ 
					for (Element element : refElements)
					{
						Element _ref = element.getParent().getParent();
						String _type = _ref.getName();
						// A table is listed only by these holder kinds. TableRelation, QueryTable,
						// Map and MapRelation match no branch in findSingleNode, so their nodes
						// carry ids and nodeType but no name, and they get no children of their
						// own.
						if (_type.equals("DataTypeRelation") || _type.equals("TableRelation") || _type.equals("FormDataSource") || _type.equals("QueryTable")
								|| _type.equals("Map") || _type.equals("MapRelation"))
						{
							findReferenceNode(node,_type,GOTHelper.getEntityElement(_ref).attributeValue("id"),_ref.attributeValue("id"),expandChildNode);
						}					
					}
				}
			}
		}
		else if(nodeType.equals("TableIndex")) {
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
			// An index with no inner reference record gets no children.
			if (refEntity != null && refEntity.getRefInners().size() > 0 && refEntity.getRefInner(innerId) != null)
			{ 
				List<Element> refElements = refEntity.getRefInner(innerId).getRefInnerPropertys();
				for (Element element : refElements)
				{
					Element _ref = element.getParent().getParent();
					String _type = _ref.getName();
					Element entityRootElement = GOTHelper.getEntityElement(_ref);
					// An index is listed only by the form data sources that refer to it.
					if (_type.equals("FormDataSource")) {
						findReferenceNode(node,_type,entityRootElement.attributeValue("id"),_ref.attributeValue("id"),expandChildNode);
					}
				}
			}
		}
		else if(nodeType.equals("TableFieldGroup")) {
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
			if (refEntity != null && refEntity.getRefInners().size() > 0 && refEntity.getRefInner(innerId) != null)
			{ 
				List<Element> refElements = refEntity.getRefInner(innerId).getRefInnerPropertys();
				for (Element element : refElements)
				{
					Element _ref = element.getParent().getParent();
					String _type = _ref.getName();
					Element entityRootElement = GOTHelper.getEntityElement(_ref);
					// A field group is listed only by the form items that refer to it.
					if (_type.equals("FormItem")) {
						findReferenceNode(node,_type,entityRootElement.attributeValue("id"),_ref.attributeValue("id"),expandChildNode);
					}
				}
			}
		}
		else if(nodeType.equals("MenuItem")) {
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
			if (refEntity != null)
			{
				List<Element> refElements = refEntity.getRefEntityPropertys();
				if (refElements != null)
				{ 
					for (Element element : refElements)
					{
						Element _ref = element.getParent().getParent();
						String _type = _ref.getName();
						// A menu item is listed by tables, menu references, form items and data
						// type relations; other holders are dropped.
						if(_type.equals("Table")||_type.equals("MenuRefMenuItem")||_type.equals("FormItem") || "DataTypeRelation".equals(_type)) {
							findReferenceNode(node,_type,GOTHelper.getEntityElement(_ref).attributeValue("id"),_ref.attributeValue("id"),expandChildNode);
						}				
					}
				}
			}
		} 
		else if(nodeType.equals("Form")) {
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
			if (refEntity != null)
			{
				List<Element> refElements = refEntity.getRefEntityPropertys();
				if (refElements != null)
				{ 
					for (Element element : refElements)
					{
						Element _ref = element.getParent().getParent();
						String _type = _ref.getName();
						// A form is listed by menu items, form items, table fields and data types
						// that refer to it.
						if(_type.equals("MenuItem")||"FormItem".equals(_type)||"TableField".equals(_type)||"DataType".equals(_type)) {
							findReferenceNode(node,_type,GOTHelper.getEntityElement(_ref).attributeValue("id"),_ref.attributeValue("id"),expandChildNode);
						}		
						
					}
				}
			}
		} else if(nodeType.equals("Report")) {
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
			if(refEntity !=null) {
				 List<Element> refElements = refEntity.getRefEntityPropertys();
				 if(refElements!=null) {
					 for(Element element : refElements) {
						 Element _ref = element.getParent().getParent();
						 String _type = _ref.getName();
						 // A report is listed only by the menu items that refer to it.
						 if(_type.equals("MenuItem")) {
							 findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"),_ref.attributeValue("id"), expandChildNode);
						 }
					 }
				 }
			}
		}
		else if("Menu".equals(nodeType)) {
			RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
			if (refEntity != null) {
				List<Element> refElements = refEntity.getRefEntityPropertys();
				if (refElements != null) {
					for (Element element : refElements) {
						Element _ref = element.getParent().getParent();
						String _type = _ref.getName();
						// Unlike the other branches, a menu follows every referrer whatever its
						// tag, so holders of kinds that findSingleNode does not know appear with
						// identity attributes only.
						findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
					}
				}

			}
		}
	}
}
