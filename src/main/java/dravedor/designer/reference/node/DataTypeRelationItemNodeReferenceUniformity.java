/*
 * Validates the Field property of DataTypeRelationItem nodes. The allowed target depends on the
 * item's type attribute, and other types or property names throw.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

/**
 * DataTypeRelationItem节点一致性检查类
 */
public class DataTypeRelationItemNodeReferenceUniformity extends AbstraceNodeReferenceUniformity
{
	
	@Override
	public int referenceUniformityCheck(Node node, Property property, Node referenceNode)
	{
		if ("Field".equals(property.getName()))
		{
			// A Normal item may only point at a String TableField, while a Fixed item accepts a
			// TableField of any type. Both then use the base name comparison, and a wrong target
			// returns 1.
			if ("Normal".equals(node.findAttributeValueByKey("type")))
			{
				if ("TableField".equals(referenceNode.getNodeType()) 
					&& "String".equals(referenceNode.findAttributeValueByKey("type")))
				{
					return checkPropertyValueUniformity(property, referenceNode);
				}
				else
				{
					return 1;//找不到节点
				}
			}
			else if ("Fixed".equals(node.findAttributeValueByKey("type")))
			{
				if ("TableField".equals(referenceNode.getNodeType()))
				{
					return checkPropertyValueUniformity(property, referenceNode);
				}
				else
				{
					return 1;//找不到节点
				}
			}
			else
			{
				throw new RuntimeException("DataTypeRelationItem[type=" + node.findAttributeByKey("type") + "]节点Property【Name=" + property.getName() +"】存在关联未处理");
			}
		}
		throw new RuntimeException("DataTypeRelationItem节点Property【Name=" + property.getName() +"】存在关联未处理");
	}

}
