/*
 * Checks table-level references: DefaultOrderBy and ClusterIndex must point at a TableIndex, and
 * LineNumFilter at a TableField; other property names throw. Matching targets defer to
 * checkPropertyValueUniformity and anything else returns 1.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class TableNodeReferenceUniformity extends AbstraceNodeReferenceUniformity{

    @Override
    public int referenceUniformityCheck(Node node, Property property, Node referenceNode) {

        if("DefaultOrderBy".equals(property.getName())){
            if("TableIndex".equals(referenceNode.getNodeType())){
                return checkPropertyValueUniformity(property,referenceNode);
            }else{
                return 1;
            }
        }else if("ClusterIndex".equals(property.getName())){
            // ClusterIndex also requires the index's Enabled property to be exactly the string
            // true; a missing Enabled, or a value such as TRUE or false, returns 1.
            Property Enabled = referenceNode.findPropertyByName("Enabled");
            if("TableIndex".equals(referenceNode.getNodeType()) && Enabled != null && "true".equals(Enabled.getValue())){
                return checkPropertyValueUniformity(property,referenceNode);
            }else{
                return 1;
            }
        }else if("LineNumFilter".equals(property.getName())){
            if("TableField".equals(referenceNode.getNodeType())){
                return checkPropertyValueUniformity(property,referenceNode);
            }else{
                return 1;
            }
        }else{
            throw new RuntimeException("Table节点Property【Name=" + property.getName() + "】存在关联未处理");
        }
    }
}
