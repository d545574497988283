/*
 * Checks three kinds of reference from a table field: Extends, FormLookup, which must target a
 * Form, and FilterField, which must target a TableField; any other property throws. Extends
 * accepts an Enum node only when the field's type and Source are both Enum, and otherwise a
 * DataType whose type attribute equals the field's. Matching targets defer to
 * checkPropertyValueUniformity and the rest return 1.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class TableFieldNodeReferenceUniformity extends AbstraceNodeReferenceUniformity{

    @Override
    public int referenceUniformityCheck(Node node, Property property, Node referenceNode) {
        String referenceNodeType = referenceNode.getNodeType();

        if("Extends".equals(property.getName())){
            // The Enum test runs first; an Enum field with Source Enum that references a DataType
            // of type Enum still passes through the second test, because the first requires the
            // referenced node itself to be Enum.
            if("Enum".equals(node.findAttributeValueByKey("type")) && "Enum".equals(node.findPropertyValueByName("Source")) && "Enum".equals(referenceNodeType)){
                return checkPropertyValueUniformity(property,referenceNode);
            }else if("DataType".equals(referenceNodeType) && node.findAttributeValueByKey("type").equals(referenceNode.findAttributeValueByKey("type"))){
                if("String".equals(node.findAttributeValueByKey("type")) && "Extends".equals(property.getName())){
                    //String类型对应的DataType会存在两种类型 Length SpecialType(格式)
                    //如果要处理的话应该打开表字段的xml进行验证,目前暂时忽略
                }
                if("Decimal".equals(node.findAttributeValueByKey("type")) && "Extends".equals(property.getName())){
                    //与String类型的一致
                }
                // Reached for every field type whose type attribute equals the DataType's, e.g. a
                // Long field extending a DataType of type Long.
                return checkPropertyValueUniformity(property,referenceNode);
            }else{
                return 1;
            }
        }else if("FormLookup".equals(property.getName())){
            if("Form".equals(referenceNodeType)){
                return  checkPropertyValueUniformity(property, referenceNode);
            }else{
                return 1;
            }
        }else if("FilterField".equals(property.getName())){
            if("TableField".equals(referenceNodeType)){
                return checkPropertyValueUniformity(property, referenceNode);
            }else{
                return 1;
            }
        }else{
            throw new RuntimeException("TableField节点Property【Name=" + property.getName() + "】存在关联未处理");
        }
    }
}
