/*
 * Validates that a FormDataSourceFieldGroup's FieldGroup property points at a TableFieldGroup
 * node. Any other target returns 1, a matching target gets the base name comparison, and other
 * property names throw.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

/**
 * FormDataSourceFieldGroup节点一致性检查类
 */
public class FormDataSourceFieldGroupNodeReferenceUniformity extends AbstraceNodeReferenceUniformity
{

	@Override
	public int referenceUniformityCheck(Node node, Property property, Node referenceNode) 
	{
		if ("FieldGroup".equals(property.getName()))
		{
			if ("TableFieldGroup".equals(referenceNode.getNodeType()))
			{
				return checkPropertyValueUniformity(property, referenceNode);
			}
			else
			{
				return 1;//找不到节点
			}
		}
		throw new RuntimeException("FormDataSourceFieldGroup节点Property【Name=" + property.getName() +"】存在关联未处理");
	}

}
