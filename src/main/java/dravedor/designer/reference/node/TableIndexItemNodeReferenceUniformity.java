/*
 * Accepts only the Field property, which must point at a TableField node: a match is passed on to
 * checkPropertyValueUniformity, another node type yields 1, and any other property name throws a
 * RuntimeException.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class TableIndexItemNodeReferenceUniformity extends AbstraceNodeReferenceUniformity{

    @Override
    public int referenceUniformityCheck(Node node, Property property, Node referenceNode) {
        if("Field".equals(property.getName())){
            if("TableField".equals(referenceNode.getNodeType())){
                return checkPropertyValueUniformity(property,referenceNode);
            }else{
                return 1;
            }
        }else{
            throw new RuntimeException("TableIndexItem节点Property【Name=" + property.getName() + "】存在关联未处理");
        }
    }
}
