/*
 * Validates FormDesign references: DataSource and TitleDataSource must both point at a
 * FormDataSource node and are then compared by name through the base class. A different target
 * gives 1.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

/**
 * FormDesign节点一致性检查类
 */
public class FormDesignNodeReferenceUniformity extends AbstraceNodeReferenceUniformity 
{

	@Override
	public int referenceUniformityCheck(Node node, Property property, Node referenceNode)
	{
		if ("DataSource".equals(property.getName()))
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
		else if ("TitleDataSource".equals(property.getName()))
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
		// Other property names throw instead of returning a result code, so an unhandled reference
		// kind surfaces as an error.
		throw new RuntimeException("FormDesign节点Property【Name=" + property.getName() +"】存在关联未处理");
	}

}
