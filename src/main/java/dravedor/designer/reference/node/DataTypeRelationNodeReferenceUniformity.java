/*
 * Validates DataTypeRelation references by mapping each property name to the one node type it may
 * point at, then comparing names through the base class.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

/**
 * DataTypeRelation节点一致性检查类
 */
public class DataTypeRelationNodeReferenceUniformity extends AbstraceNodeReferenceUniformity
{
	
	@Override
	public int referenceUniformityCheck(Node node, Property property, Node referenceNode)
	{
		// Table must hit a Table node, Field and FilterField a TableField, and RefMenuItem a
		// MenuItem. A wrong target type gives 1, and an unknown property name throws.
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
		else if ("Field".equals(property.getName()))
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
		else if ("RefMenuItem".equals(property.getName()))
		{
			if ("MenuItem".equals(referenceNode.getNodeType()))
			{
				return checkPropertyValueUniformity(property, referenceNode);
			}
			else
			{
				return 1;//找不到节点
			}
		}
		else if ("FilterField".equals(property.getName()))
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
		throw new RuntimeException("DataTypeRelation节点Property【Name=" + property.getName() +"】存在关联未处理");
	}

}
