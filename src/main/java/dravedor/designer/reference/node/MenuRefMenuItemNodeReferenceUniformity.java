/*
 * Accepts only the MenuItem property, which must point at a node of type MenuItem: a match is
 * passed on to checkPropertyValueUniformity, another node type yields 1, and any other property
 * name throws a RuntimeException.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class MenuRefMenuItemNodeReferenceUniformity extends AbstraceNodeReferenceUniformity{


    @Override
    public int referenceUniformityCheck(Node node, Property property, Node referenceNode) {
        if("MenuItem".equals(property.getName())){
            if("MenuItem".equals(referenceNode.getNodeType())){
                return checkPropertyValueUniformity(property,referenceNode);
            }else{
                return 1;
            }
        }else{
            throw new RuntimeException("MenuRefMenuItem节点Property【Name=" + property.getName() + "】存在关联未处理");
        }
    }
}
