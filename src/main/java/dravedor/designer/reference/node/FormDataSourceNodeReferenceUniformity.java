/*
 * Besides the per-property checks, this class compares a FormDataSource's fields with the
 * Component fields of the table it references. For each Component TableField it gathers the form
 * fields whose Field property points at that table field. It expects one Component-typed field
 * with the same name plus one field per array item of the field's data type. It collects LackNode,
 * PropertyValueMismatching and SpilthNode results. Form fields are parsed from the node's own XML
 * element.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.compare.entity.XMLParser;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ResultType;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * FormDataSource节点一致性检查类
 */
public class FormDataSourceNodeReferenceUniformity extends AbstraceNodeReferenceUniformity
{
	
	private XMLParser parser = new XMLParser();

	@Override
	public List<NodeReferenceResult> checkNode(Node node, List<IEntity> entitys)
	{
		List<NodeReferenceResult> results = new ArrayList<NodeReferenceResult>();
		// The node needs a Table property with refentityid, and the referenced table must be in
		// entitys, or this line fails.
		IEntity table = findEntityById(node.findPropertyByName("Table").
				getAttribute("refentityid").getValue(), entitys);
		//获得Form窗体中的FormDataSourceField节点
		List<Node> formDataSourceFields = getFormDataSourceField(node.getElement());
		//获得Table中的复杂数据类型字段
		for (Node componentTableField : this.getComponentTableField(table))
		{
			List<Node> refFormDataSourceFields = findReferenceNode("Field", 
					table.getId(), componentTableField.getId(), formDataSourceFields);
			Node refNode = null;
			for (Node fieldNode : refFormDataSourceFields)
			{
				// The first Component-typed match stands for the Component field itself. The
				// others are expected to be its array item fields.
				if ("Component".equals(fieldNode.findAttributeValueByKey("type")))
				{
					refNode = fieldNode;
					break;
				}
			}
			if (refNode == null)//判断复杂数据类型字段是否缺失
			{
				// A missing Component field is reported under the table field's name, and the item
				// checks below still run.
				NodeReferenceResult result = new NodeReferenceResult();
				result.setResultType(ResultType.LackNode);
				result.setNodeName(componentTableField.findAttributeValueByKey("name"));
				result.setNodeType("FormDataSourceField");
				results.add(result);
			}
			else
			{
				//判断复杂数据类型字段值是否一致
				if (!refNode.findAttributeValueByKey("name").
						equals(componentTableField.findAttributeValueByKey("name")))
				{
					NodeReferenceResult result = new NodeReferenceResult(
							refNode.getId(), "Field", ResultType.PropertyValueMismatching);
					result.setReferenceEntityId(table.getId());
					result.setReferenceEntityInnerId(componentTableField.getId());
					results.add(result);
				}
				// Removing it leaves only item candidates for the checks below. The list is a
				// fresh one from findReferenceNode, so formDataSourceFields is unchanged.
				refFormDataSourceFields.remove(refNode);
			}
			//获得该复杂数据类型字段对应类型中的基元数据类型列表
			List<Node> dataTypeArrayItems = this.getDataTypeArrayItem(
					findEntityById(componentTableField.findPropertyByName("Extends").
							getAttribute("refentityid").getValue(), entitys));
			for (Node dataTypeItem : dataTypeArrayItems)//判断基元数据类型字段是否缺失
			{
				// Example: table field Amount with the items Value and Currency expects the form
				// fields Amount.Value and Amount.Currency. A missing item is reported under
				// Amount, not under the item name.
				String name = componentTableField.findAttributeValueByKey("name") + "." 
						+ dataTypeItem.findAttributeValueByKey("name");
				refNode = null;
				for (Node fieldNode : refFormDataSourceFields)
				{
					if (name.equals(fieldNode.findAttributeValueByKey("name")))
					{
						refNode = fieldNode;
					    break;
					}
				}
				if (refNode == null)
				{
					NodeReferenceResult result = new NodeReferenceResult();
					result.setResultType(ResultType.LackNode);
					result.setNodeName(componentTableField.findAttributeValueByKey("name"));
					result.setNodeType("FormDataSourceField");
					results.add(result);
				}
			}
			
			//判断是否存在多余的字段
			for (Node fieldNode : refFormDataSourceFields)
			{
				// A remaining referencing field whose name is not Amount.X for some item X is
				// extra and is reported with its own id. When no Component field was found, this
				// list still holds every match.
				boolean matched = false;
				for (Node item : dataTypeArrayItems)
				{
					String name = componentTableField.findAttributeValueByKey("name") + "." 
						+ item.findAttributeValueByKey("name");
					if (fieldNode.findAttributeValueByKey("name").equals(name))
					{
						matched = true;
						break;
					}
				}
				if (!matched)
				{
					NodeReferenceResult result = new NodeReferenceResult();
					result.setResultType(ResultType.SpilthNode);
					result.setInnerId(fieldNode.getId());
					result.setNodeName(componentTableField.findAttributeValueByKey("name"));
					result.setNodeType("FormDataSourceField");
					results.add(result);
				}
			}
		}
		return results;
	}
	
	/**
	 * 获取复杂数据类型字段
	 * @param table
	 * @return
	 */
	private List<Node> getComponentTableField(IEntity table)
	{
		List<Node> fields = new ArrayList<Node>();
		for (Node node : table.getNodes())
		{
			if ("TableField".equals(node.getNodeType()) 
				&& "Component".equals(node.findAttributeValueByKey("type")))
			{
				fields.add(node);
			}
		}
		return fields;
	}

	@Override
	public int referenceUniformityCheck(Node node, Property property, Node referenceNode)
	{
		// Table must point at a Table node, DefaultOrderBy at a TableIndex, and JoinSource at
		// another FormDataSource. A wrong target gives 1, and other property names throw.
		if ("Table".equals(property.getName()))
		{
			if ("Table".equals(referenceNode.getNodeType()))
			{
				return checkPropertyValueUniformity(property, referenceNode);
			}
			else
			{
				return 1;//找不到节点
			}
		}
		else if ("DefaultOrderBy".equals(property.getName()))
		{
			if ("TableIndex".equals(referenceNode.getNodeType()))
			{
				return checkPropertyValueUniformity(property, referenceNode);
			}
			else
			{
				return 1;//找不到节点
			}
		}
		else if ("JoinSource".equals(property.getName()))
		{
			if ("FormDataSource".equals(referenceNode.getNodeType()))
			{
				return checkPropertyValueUniformity(property, referenceNode);
			}
			else
			{
				return 1;//找不到节点
			}
		}
		throw new RuntimeException("FormDataSource节点Property【Name=" + property.getName() +"】存在关联未处理");
	}
	
	/**
	 * 获取FormDataSource中FormDataSourceFields下的FormDataSourceField节点
	 * @param formDataSource
	 * @return
	 */
	private List<Node> getFormDataSourceField(Element formDataSource)
	{
		List<Node> formDataSourceFieldList = new ArrayList<Node>();
		// The element must have a FormDataSourceFields child. Each field is parsed with the
		// XMLParser instance, not the inherited parser method.
		List<Element> formDataSourceFields = formDataSource.element("FormDataSourceFields").
				elements("FormDataSourceField");
		for (Element element : formDataSourceFields) 
        {
			Node formDataSourceField = parser.parserNode(element);
        	formDataSourceFieldList.add(formDataSourceField);
        }
		return formDataSourceFieldList;
	}

}
