/*
 * Validates the Source property of a menu item. The item's own SourceType value, Form, Report or
 * Class, names the node type the reference must have. A matching type defers to
 * checkPropertyValueUniformity, a different type returns 1, and an unknown SourceType or any other
 * property name throws.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class MenuItemNodeReferenceUniformity  extends AbstraceNodeReferenceUniformity{


    @Override
    public int referenceUniformityCheck(Node node, Property property, Node referenceNode) {
        if("Source".equals(property.getName())){
            // SourceType is read from the menu item, not from the referenced node; a value other
            // than the three listed fails every equals test and reaches the throw.
            String source = node.findPropertyValueByName("SourceType");
            if("Form".equals(source)){
                if("Form".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }else if("Report".equals(source)){
                if("Report".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }else if("Class".equals(source)){
                if("Class".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }else{
                throw new RuntimeException("MenuItem[Source=" + source + "]节点Property【Name=" + property.getName() + "】存在关联未处理");
            }
        }else{
            throw new RuntimeException("MenuItem节点Property【Name=" + property.getName() + "】存在关联未处理");
        }
    }
}
