/*
 * Validates the references held by DataType nodes. An Extends property is checked against Enum or
 * DataType targets depending on the node's type and Source. A non-enum extension must keep the
 * same base type, string width and decimal precision as its target. A FormLookup property is only
 * allowed on String data types and must point at a Form. Results follow the base codes, with 3 for
 * a width mismatch and 4 for a precision mismatch, and unhandled combinations throw.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

/**
 * DataType节点一致性检查类
 */
public class DataTypeNodeReferenceUniformity extends AbstraceNodeReferenceUniformity
{
	
	@Override
	public int referenceUniformityCheck(Node node, Property property, Node referenceNode) 
	{
		String referenceNodeType = referenceNode.getNodeType();
		if ("Extends".equals(property.getName()))
		{
			// The node must carry a type attribute, or this lookup fails before any branch is
			// chosen.
			String type = node.findAttributeByKey("type").getValue();
			if ("Enum".equals(type))//枚举
			{
				String source = node.findPropertyValueByName("Source");
				if ("Enum".equals(source))//枚举
				{
					if ("Enum".equals(referenceNodeType))
					{
						return checkPropertyValueUniformity(property, referenceNode);
					}
					else
					{
						return 1;//找不到节点
					}
				}
				else if ("DataType".equals(source))//数据类型
				{
					if ("DataType".equals(referenceNodeType))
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
					throw new RuntimeException("DataType[" + node.findAttributeByKey("Source") + "]节点Property【Name=" + property.getName() +"】存在关联未处理");
				}
			}
			else//非枚举类型
			{
				if ("DataType".equals(referenceNodeType) 
					&& type.equals(referenceNode.findAttributeValueByKey("type")))
				{
					if ("String".equals(node.findAttributeValueByKey("type"))
						&& "Extends".equals(property.getName()))
					{
						// Width is checked before the name. So a String type with StringSize 50
						// extending one with StringSize 30 returns 3 even when the names match.
						// The node must have a StringSize property.
						if (!node.findPropertyValueByName("StringSize").
								equals(referenceNode.findPropertyValueByName("StringSize")))
						{
							return 3;//宽度不匹配
						}
					}
					else if ("Decimal".equals(node.findAttributeValueByKey("type"))
						&& "Extends".equals(property.getName()))
					{
						if (!node.findPropertyValueByName("NumOfDecimals").
								equals(referenceNode.findPropertyValueByName("NumOfDecimals")))
						{
							return 4;//数据精度不匹配，有小数精度不匹配
						}
					}
					return checkPropertyValueUniformity(property, referenceNode);
				}
				else
				{
					return 1;//找不到节点
				}
			}
		}
		else if ("FormLookup".equals(property.getName()))
		{
			if ("String".equals(node.findAttributeValueByKey("type")))
			{
				if ("Form".equals(referenceNodeType))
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
				throw new RuntimeException("DataType[" + node.findAttributeByKey("type") + "]节点Property【Name=" + property.getName() +"】存在关联未处理");
			}
		}
		throw new RuntimeException("DataType节点Property【Name=" + property.getName() +"】存在关联未处理");
	}

}
