/*
 * Validates DataTypeArrayItem references: a RefDataType property must point at a DataType node
 * that is not a Component, and is then compared by name through the base class. A wrong target
 * gives 1, and any other property name throws.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

/**
 * DataTypeArrayItem节点一致性检查类
 */
public class DataTypeArrayItemNodeReferenceUniformity extends AbstraceNodeReferenceUniformity
{

	@Override
	public int referenceUniformityCheck(Node node, Property property, Node referenceNode)
	{
		if ("RefDataType".equals(property.getName()))
		{
			if ("DataType".equals(referenceNode.getNodeType()) 
				&& !"Component".equals(referenceNode.findAttributeValueByKey("type")))
			{
				return checkPropertyValueUniformity(property, referenceNode);
			}
			else
			{
				return 1;//找不到节点
			}
		}
		throw new RuntimeException("DataTypeArrayItem节点Property【Name=" + property.getName() +"】存在关联未处理");
	}

}
