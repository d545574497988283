/*
 * Validates the Field property of a FormDataSourceField, which needs a TableField target whose
 * type attribute matches the field's own type before the names are compared.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

/**
 * FormDataSourceField节点一致性检查类
 */
public class FormDataSourceFieldNodeReferenceUniformity extends AbstraceNodeReferenceUniformity 
{

	@Override
	public int referenceUniformityCheck(Node node, Property property, Node referenceNode)
	{
		if ("Field".equals(property.getName()))
		{
			if ("TableField".equals(referenceNode.getNodeType()))
			{
				//数据类型是否一致
				if (!node.findAttributeValueByKey("type").equals(referenceNode.findAttributeValueByKey("type")))
				{
					// Differing types are accepted only when a dotted field name points at a
					// Component TableField. For example, a String field Amount.Currency referring
					// to the Component field Amount returns 0 without comparing the value. Every
					// other type mismatch returns 1.
					if (node.findAttributeValueByKey("name").contains(".") 
						&& referenceNode.findAttributeValueByKey("type").equals("Component"))
					{
						if (!"Component".equals(node.findAttributeValueByKey("type"))
							&& "Component".equals(referenceNode.findAttributeValueByKey("type")))
						{
							return 0;
						}
						return checkPropertyValueUniformity(property, referenceNode);
					}
					return 1;//找不到节点
				}
				return checkPropertyValueUniformity(property, referenceNode);
			}
			else
			{
				return 1;//找不到节点
			}
		}
		throw new RuntimeException("FormDataSourceField节点Property【Name=" + property.getName() +"】存在关联未处理");
	}

}
