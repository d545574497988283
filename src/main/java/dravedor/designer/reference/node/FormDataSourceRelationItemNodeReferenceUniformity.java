/*
 * Validates the Field and ParentField references of FormDataSourceRelationItem nodes. Both must
 * point at a TableField. A Component field is accepted outright, while other fields go through the
 * base name comparison.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

/**
 * FormDataSourceRelationItem节点一致性检查类
 */
public class FormDataSourceRelationItemNodeReferenceUniformity extends AbstraceNodeReferenceUniformity
{

	@Override
	public int referenceUniformityCheck(Node node, Property property, Node referenceNode)
	{
		if ("Field".equals(property.getName()))
		{
			if ("TableField".equals(referenceNode.getNodeType()))
			{
				// A Component field returns 0 without checking the property value, so any value
				// that refers to a Component field passes.
				if ("Component".equals(referenceNode.findAttributeValueByKey("type")))
				{
					return 0;
				}
				return checkPropertyValueUniformity(property, referenceNode);
			}
			else
			{
				return 1;//找不到节点
			}
		}
		else if ("ParentField".equals(property.getName()))
		{
			if ("TableField".equals(referenceNode.getNodeType()))
			{
				if ("Component".equals(referenceNode.findAttributeValueByKey("type")))
				{
					return 0;
				}
				return checkPropertyValueUniformity(property, referenceNode);
			}
			else
			{
				return 1;//找不到节点
			}
		}
		throw new RuntimeException("FormItem[type=" + node.findAttributeValueByKey("type") +"]节点Property【Name=" + property.getName() +"】存在关联未处理");
	}

}
