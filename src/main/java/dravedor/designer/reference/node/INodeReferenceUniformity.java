package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.reference.result.NodeReferenceResult;

import java.util.List;

/**
 * 节点引用一致性判断，实现类名称为：节点类型 + NodeReferenceUniformity
 */
public interface INodeReferenceUniformity {

	/**
	 * @return 0 一致，1 找不到节点（类型不符），2 属性值不匹配，3 StringSize不匹配，4 NumOfDecimals不匹配
	 */
	int referenceUniformityCheck(Node node, Property property, Node referenceNode);

	/**
	 * 节点整体检查（缺少、多余的节点）
	 */
	List<NodeReferenceResult> checkNode(Node node, List<IEntity> entitys);
}
