/*
 * Validates FormDataSources references: ReturnTable must point at a FormDataSource node and
 * ReturnField at a TableField. Each is then compared by name through the base class, with 1 for a
 * wrong target type.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

/**
 * FormDataSources节点一致性检查类
 */
public class FormDataSourcesNodeReferenceUniformity extends AbstraceNodeReferenceUniformity
{

	@Override
	public int referenceUniformityCheck(Node node, Property property, Node referenceNode)
	{
		if ("ReturnTable".equals(property.getName()))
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
		else if ("ReturnField".equals(property.getName()))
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
		// Any other property name is treated as an unhandled reference and raises a
		// RuntimeException instead of returning a code.
		throw new RuntimeException("FormDataSources节点Property【Name=" + property.getName() +"】存在关联未处理");
	}

}
