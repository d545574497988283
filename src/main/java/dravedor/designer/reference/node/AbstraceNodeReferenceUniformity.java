/*
 * Shared base for the per-node-type reference checks. Subclasses decide which node type a property
 * may point at, then call checkPropertyValueUniformity, which returns 0 when the value matches the
 * referenced node and 2 otherwise. The other helpers search IEntity node lists by id, pick out
 * DataTypeArrayItem nodes, find nodes whose property carries a given refentityid/refinnerid pair,
 * and turn dom4j elements into Node objects. checkNode returns no results unless a subclass
 * overrides it for whole-node checks.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Attribute;
import dravedor.designer.compare.entity.EntityBuilder;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.got.GOTManager;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * 节点引用一致性判断抽象类
 */
public abstract class AbstraceNodeReferenceUniformity implements INodeReferenceUniformity
{
	
	/**
	 * 根据节点属性检查一致性
	 * @param property Property节点
	 * @param referenceNode 引用节点
	 * @return 0 一致，2 属性值不匹配
	 */
	protected int checkPropertyValueUniformity(Property property, Node referenceNode) 
	{
		// The plain match is the property value equal to the referenced node's name attribute. The
		// value must be non-null, since it is the receiver of equals.
		if (property.getValue().equals(referenceNode.findAttributeValueByKey("name")))
		{
			return 0;//没问题
		}
		//引用的表字段扩展自Component数据类型时，属性值也可以是该字段下的数组项名称
		if ("TableField".equals(referenceNode.getNodeType()))
		{
			// A field without an Extends property has no array items, so the value does not match.
			Property extendsProperty = referenceNode.findPropertyByName("Extends");
			String refentityid = extendsProperty == null ? null : extendsProperty.
					findAttributeValueByKey("refentityid");
			if (refentityid == null)
			{
				return 2;//属性值不匹配
			}
			
			// Only Extends targets registered as a DataType are expanded into array items. Any
			// other entity type falls through to the final 2.
			EntityType entityType = 
					ObjectContainer.getInstance(LayeredGOTEntityManager.class).
					getEntityType(refentityid);
			if (refentityid != null && entityType == EntityType.DataType)
			{
				// The data type definition is built into a comparable entity, and its root node's
				// type attribute is checked, so a non-Component data type also ends in 2.
				IEntity dataTypeEntity = EntityBuilder.getInstance().builder(GOTHelper.getDataType(refentityid));
				if ("Component".equals(dataTypeEntity.findRootNode().findAttributeValueByKey("type")))
				{
					// Example: a field named Amount whose data type has the items Value and
					// Currency accepts Amount.Value and Amount.Currency, returning 0 for either.
					List<Node> dataTypeArrayItems = this.getDataTypeArrayItem(dataTypeEntity);
					for (Node node : dataTypeArrayItems)
					{
						// The referenced field's name attribute is the prefix of the dotted item name.
						String arrayItemName = referenceNode.getName() + "." + node.getName();
						if (property.getValue().equals(arrayItemName))
						{
							return 0;//没问题
						}
					}
				}
			}
		}
		return 2;//属性值不匹配
	}
	
	/**
	 * 根据ID获取节点
	 * @param nodeId
	 * @param entity
	 * @return
	 */
	protected Node findNodeById(String nodeId, IEntity entity) 
	{
		// Linear scan that returns the first node whose id attribute equals nodeId, or null when
		// none does.
		for (Node node : entity.getNodes()) 
		{
			if (nodeId.equals(node.findAttributeValueByKey("id"))) 
			{
				return node;
			}
		}
		return null;
	}
	
	/**
	 * 获取复杂数据类型下的单值数据类型
	 * @param name
	 * @param componentDataTypeId
	 * @return
	 */
	protected List<String> getDataTypeArrayItem(String name, String componentDataTypeId)
	{
		// Reads the raw XML definition, not a built entity, and prefixes each item name. For
		// example, name Amount with the items Value and Currency gives Amount.Value and
		// Amount.Currency in document order. The definition must have a DataTypeArray child.
		List<String> items = new ArrayList<String>();
		Element dataType = ObjectContainer.getInstance(GOTManager.class).getEntity(componentDataTypeId);
		List<Element> DataTypeArrayItems = dataType.element("DataTypeArray").elements("DataTypeArrayItem");
		for (Element DataTypeArrayItem : DataTypeArrayItems)
		{
			items.add(name + "." + DataTypeArrayItem.attributeValue("name"));
		}
		return items;
	}
	
	/**
	 * The tag name becomes the node type, and all XML attributes become Attribute entries.
	 * Property children are read only when a Properties child exists.
	 */
	protected Node parser(Element element) 
	{
		Node node = new Node();
		node.setNodeType(element.getName());
		node.setIdentifier(computeIdentifier(element));
		node.setAttributes(parserAttribute(element.attributes()));
		
		Element properties_element = element.element("Properties");
		if ( properties_element != null) 
		{
			node.setPropertys(parserPropertys(properties_element));
		}
		return node;
	}
	
	/**
	 * 解析属性
	 * @param attributes
	 * @return
	 */
	private List<Attribute> parserAttribute(List<?> attributes) 
	{
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for (int i = 0; i < attributes.size(); i++) 
		{
			Object obj = attributes.get(i);
			// The dom4j attribute list is raw, so each entry is type-checked before the cast.
			if (obj instanceof org.dom4j.Attribute) 
			{
				org.dom4j.Attribute attribute_element = (org.dom4j.Attribute)obj;
				attributeList.add(new Attribute(attribute_element.getName(), attribute_element.getValue()));
			}
		}
		return attributeList;
	}
		
	/**
	 * 解析属性
	 * @param properties
	 * @return
	 */
	private List<Property> parserPropertys(Element properties) 
	{
		List<Property> propertys = new ArrayList<Property>();
		List<Element> propertyElements = properties.elements("Property");
		for (Element property_element : propertyElements)
		{
			// The Property element's own attributes are kept, such as the refentityid and
			// refinnerid that findReferenceNode reads.
			propertys.add(new Property(property_element.elementTextTrim("Name"), 
					property_element.elementTextTrim("Value"),
					parserAttribute(property_element.attributes())));
		}
		return propertys;
	}
	
	/**
	 * 计算id值
	 * @param element
	 * @return
	 */
	private String computeIdentifier(Element element) 
	{
		// Example: a TableField element with id 7 yields TableField7, while a missing or empty id
		// yields TableField.
		String id = element.attributeValue("id");
		if (id != null && !"".equals(id)) 
		{
			return element.getName() + id;
		}
		return element.getName();
	}
	
	/**
	 * The returned list is immutable, so callers must not add to it.
	 */
	@Override
	public List<NodeReferenceResult> checkNode(Node node, List<IEntity> entitys)
	{
		return Collections.emptyList();
	}
	
	/**
	 * 根据ID搜索实体对象
	 * @param entityId
	 * @param entitys
	 * @return
	 */
	protected IEntity findEntityById(String entityId, List<IEntity> entitys) 
	{
		// Returns the first entity with a matching id, or null. Callers that dereference the
		// result need the entity to be in the list.
		for (IEntity entity : entitys)
		{
			if (entityId.equals(entity.getId()))
			{
				return entity;
			}
		}
		return null;
	}
	
	/**
	 * 获取复杂数据类型下的单值数据类型
	 * @param componentDataType
	 * @return
	 */
	protected List<Node> getDataTypeArrayItem(IEntity componentDataType)
	{
		List<Node> items = new ArrayList<Node>();
		for (Node node : componentDataType.getNodes())
		{
			if ("DataTypeArrayItem".equals(node.getNodeType()))
			{
				items.add(node);
			}
		}
		return items;
	}
	
	/**
	 * 根据引用属性查找引用节点
	 * @param propertyName
	 * @param refentityid
	 * @param refinnerid
	 * @param nodes
	 * @return
	 */
	protected List<Node> findReferenceNode(String propertyName, String refentityid, String refinnerid, List<Node> nodes)
	{
		List<Node> referenceNodes = new ArrayList<Node>();
		for (Node node : nodes)
		{
			Property property = node.findPropertyByName(propertyName);
			Attribute refentityidAttribute = property == null ? null : property.getAttribute("refentityid");
			Attribute refinneridAttribute = property == null ? null : property.getAttribute("refinnerid");
			// A node matches only when the named property carries both attributes equal to the
			// arguments. Nodes lacking either attribute are skipped, not reported.
			if (property != null && refentityidAttribute != null && refentityid.equals(refentityidAttribute.getValue())
					&& refinneridAttribute != null && refinnerid.equals(refinneridAttribute.getValue()))
			{
				referenceNodes.add(node);
			}
		}
		return referenceNodes;
	}
	
}
