/*
 * Checks the Extends and FormLookup references of a report field. For Extends, the field's type
 * attribute picks the rule: an Enum field whose Source is Enum must reference an Enum node, any
 * other Enum field a DataType of type Enum, and every other field type a DataType whose type
 * attribute equals its own. FormLookup is accepted only on String fields and must point at a Form.
 * Passing cases defer to checkPropertyValueUniformity, wrong targets return 1, and unhandled
 * combinations throw.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

/**
 * 统一报表字段节点的关联一致性的检查逻辑
 * 字段的关联一致性分为继承关联一致性和其余关联关系的一致性
 */
public class ReportFieldNodeReferenceUniformity extends AbstraceNodeReferenceUniformity{


    @Override
    public int referenceUniformityCheck(Node node, Property property, Node referenceNode) {
        if("Extends".equals(property.getName())){
            //先判断节点的类型
            String type = node.findAttributeValueByKey("type");
            if("Enum".equals(type)){
                // Example: an Enum field with Source Enum that references an Enum node passes on;
                // the same field with any other Source must instead reference a DataType whose
                // type attribute is Enum.
                String source = node.findPropertyValueByName("Source");
                if("Enum".equals(source)){
                    if("Enum".equals(referenceNode.getNodeType())){
                        return checkPropertyValueUniformity(property,referenceNode);
                    }else{
                        return 1;
                    }
                }else{
                    if("DataType".equals(referenceNode.getNodeType())){
                        String refType = referenceNode.findAttributeValueByKey("type");
                        if("Enum".equals(refType)){
                            return checkPropertyValueUniformity(property,referenceNode);
                        }else{
                            return 1;
                        }
                    }else{
                        return 1;
                    }
                }
            }else{
                // Example: a Decimal field referencing a DataType whose type is Decimal passes on,
                // while one whose type is String returns 1.
                type = node.findAttributeByKey("type").getValue();
                if("DataType".equals(referenceNode.getNodeType())){
                    String refType = referenceNode.findAttributeValueByKey("type");
                    if(type.equals(refType)){
                        return checkPropertyValueUniformity(property,referenceNode);
                    }else{
                        return 1;
                    }
                }else{
                    return 1;
                }
            }
        }else if("FormLookup".equals(property.getName())){
            String type = node.findAttributeValueByKey("type");
            if("String".equals(type)){
                if("Form".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }else{
                throw new RuntimeException("ReportField[type=String]节点Property【Name=" + property.getName() + "】存在关联未处理");
            }
        }else{
            throw new RuntimeException("ReportField节点Property【Name=" + property.getName() + "】存在关联未处理");
        }
    }

}
