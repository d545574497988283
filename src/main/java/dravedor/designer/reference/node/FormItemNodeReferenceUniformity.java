/*
 * Checks the references held by form item nodes in two ways. checkNode compares the editors inside
 * a FieldGroup with the items of the data type its Component points to. It reports each expected
 * editor that is absent as LackNode and each editor matching no item as SpilthNode.
 * referenceUniformityCheck branches first on the item's type attribute and then on the property
 * name. It passes the property to the inherited checkPropertyValueUniformity when the referenced
 * node has an allowed type, returns 1 when it does not, and throws when no rule covers the pair.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.compare.entity.XMLParser;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ResultType;
import dravedor.designer.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class FormItemNodeReferenceUniformity extends AbstraceNodeReferenceUniformity{

    /**
     * Only a node whose type attribute is FieldGroup and that has a Component property is
     * examined; any other node yields an empty list. The expected editor names depend on
     * DataSource: with a value, they are the table field's name joined to each item name; without
     * one, they are each item's RefDataType. Missing editors are added to the result list before
     * surplus ones.
     */
    @Override
    public List<NodeReferenceResult> checkNode(Node node,List<IEntity> entitys) {
        List<NodeReferenceResult> results = new ArrayList<>();
        String type = node.findAttributeValueByKey("type");
        if("FieldGroup".equals(type)){
            Property Component = node.findPropertyByName("Component");
            if(Component != null){
                // Editors are parsed afresh from the direct "FormItem" child elements, not taken
                // from the node's own child list.
                List<Node> fieldGroupChildNodes = getFieldGroupChildNode(node.getElement());
                // DataSource decides whether Component is read as a table field or as a data type;
                // a DataSource whose value StringUtils.isEmpty accepts takes the else branch, like
                // a missing one.
                Property DataSource = node.findPropertyByName("DataSource");
                if(DataSource != null && !StringUtils.isEmpty(DataSource.getValue())){
                    //DataSource非空时,Component关联的是表字段组件,子编辑器应与该字段的数据类型子项一一对应
                    IEntity table = findEntityById(node.findPropertyByName("Component").getAttribute("refentityid").getValue(), entitys);
                    // The table field is looked up by Component's refinnerid inside the entity that
                    // Component's refentityid points to. Its Extends then names the data type whose
                    // items are expected.
                    Node componentTableField = findNodeById(node.findPropertyByName("Component").getAttribute("refinnerid").getValue(),table);
                    // Each property and attribute in this chain is dereferenced without a null
                    // check, so Component must carry refentityid and refinnerid, and the resolved
                    // table field must have an Extends property with refentityid; the array items
                    // of the entity that Extends names are the expected ones.
                    List<Node> dataTypeArrayItems = getDataTypeArrayItem(findEntityById(componentTableField.findPropertyByName("Extends").getAttribute("refentityid").getValue(), entitys));
                    //缺少的编辑器
                    for(Node dataTypeArrayItem:dataTypeArrayItems){
                        // Example: a table field named Addr whose data type has items City and Zip
                        // expects editors whose Extends is Addr.City and Addr.Zip.
                        String name = componentTableField.findAttributeValueByKey("name") + "." + dataTypeArrayItem.findAttributeValueByKey("name");
                        Node refNode = null;
                        // The first match ends the scan; two editors with the same Extends both
                        // satisfy one item, and neither is later reported as surplus.
                        for(Node editorNode:fieldGroupChildNodes){
                            String Extends = editorNode.findPropertyValueByName("Extends");
                            if(name.equals(Extends)){
                                refNode = editorNode;
                                break;
                            }
                        }
                        if(refNode == null){
                            NodeReferenceResult result = new NodeReferenceResult();
                            result.setResultType(ResultType.LackNode);
                            // The result names the table field, not the missing item, and its node
                            // type is always StringEditor whatever the item's data type; no inner
                            // id is set because there is no editor to point at.
                            result.setNodeName(componentTableField.findAttributeValueByKey("name"));
                            result.setNodeType("StringEditor");
                            results.add(result);
                        }
                    }
                    //多余的编辑器
                    for(Node editorNode:fieldGroupChildNodes){
                        String Extends = editorNode.findPropertyValueByName("Extends");
                        Node refNode = null;
                        for(Node dataTypeArrayItem:dataTypeArrayItems) {
                            String name = componentTableField.findAttributeValueByKey("name") + "." + dataTypeArrayItem.findAttributeValueByKey("name");
                            if (name.equals(Extends)) {
                                refNode = editorNode;
                                break;
                            }
                        }
                        if(refNode == null){
                            NodeReferenceResult result = new NodeReferenceResult();
                            result.setResultType(ResultType.SpilthNode);
                            // The editor's id identifies which editor failed to match, while the
                            // node name still refers to the table field.
                            result.setInnerId(editorNode.getId());
                            result.setNodeName(componentTableField.findAttributeValueByKey("name"));
                            result.setNodeType("StringEditor");
                            results.add(result);
                        }
                    }
                }else{
                    //DataSource为空时,Component关联的是组件类型的数据类型
                    IEntity dataType = findEntityById(node.findPropertyByName("Component").getAttribute("refentityid").getValue(), entitys);
                    // Here Component refers directly to a data type entity, and that entity's
                    // array items give the expected editors.
                    List<Node> dataTypeArrayItems = getDataTypeArrayItem(dataType);
                    //缺少的编辑器
                    for(Node dataTypeArrayItem:dataTypeArrayItems){
                        // With an empty DataSource the editor extends the item's own data type, e.g.
                        // "Name" for an item whose RefDataType is Name.
                        String name = dataTypeArrayItem.findPropertyValueByName("RefDataType");
                        Node refNode = null;
                        for(Node editorNode:fieldGroupChildNodes){
                            String Extends = editorNode.findPropertyValueByName("Extends");
                            if(name.equals(Extends)){
                                refNode = editorNode;
                                break;
                            }
                        }
                        if(refNode == null){
                            NodeReferenceResult result = new NodeReferenceResult();
                            result.setResultType(ResultType.LackNode);
                            // In this branch results carry the name attribute of the data type's
                            // root node instead of a table field name.
                            result.setNodeName(dataType.findRootNode().findAttributeValueByKey("name"));
                            result.setNodeType("StringEditor");
                            results.add(result);
                        }
                    }
                    //多余的编辑器
                    for(Node editorNode:fieldGroupChildNodes){
                        // Same surplus rule as above, but matched against RefDataType values; an
                        // editor matched by any item is kept.
                        String Extends = editorNode.findPropertyValueByName("Extends");
                        Node refNode = null;
                        for(Node dataTypeArrayItem:dataTypeArrayItems){
                            String name = dataTypeArrayItem.findPropertyValueByName("RefDataType");
                            if(name.equals(Extends)){
                                refNode = editorNode;
                                break;
                            }
                        }
                        if(refNode == null){
                            NodeReferenceResult result = new NodeReferenceResult();
                            result.setResultType(ResultType.SpilthNode);
                            result.setInnerId(editorNode.getId());
                            result.setNodeName(dataType.findRootNode().findAttributeValueByKey("name"));
                            result.setNodeType("StringEditor");
                            results.add(result);
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Only direct children named "FormItem" are collected, and a new XMLParser is used for each
     * call. No children gives an empty list, and then every data type item is reported as missing.
     */
    private List<Node> getFieldGroupChildNode(Element FieldGroup){
        List<Node> nodes = new ArrayList<>();
        // 获取所有的组件
        List<Element> elements = FieldGroup.elements("FormItem");
        XMLParser parser = new XMLParser();
        for (Element element : elements) {
            nodes.add(parser.parserNode(element));
        }
        return nodes;
    }

    /**
     * The blocks run in order, and the first four return only for the property names they test;
     * other names fall through, so for example a StringEditor's FormLookup reaches the later
     * else-if chain. A node type with no branch at all ends at the final throw.
     */
    @Override
    public int referenceUniformityCheck(Node node, Property property, Node referenceNode) {
        String nodeType = node.findAttributeValueByKey("type");
        // For the editor types, DataSource and QuerySource must reference a FormDataSource,
        // QueryField a TableField, and Extends a target that depends on DataSource and Source;
        // other properties continue below, where only StringEditor has further rules.
        String propertyName = property.getName();
        // 字段类型
        if("StringEditor".equals(nodeType) || "LongEditor".equals(nodeType) || "DecimalEditor".equals(nodeType) ||
                "DateEditor".equals(nodeType) || "TimeEditor".equals(nodeType) || "BooleanEditor".equals(nodeType) ||
                "EnumEditor".equals(nodeType) || "TimeEditor".equals(nodeType) || "BooleanEditor".equals(nodeType)){
            if("DataSource".equals(propertyName)){
                if("FormDataSource".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }else if("Extends".equals(propertyName)){
                // With DataSource set, Extends must reach a TableField, and a Component-type field
                // is further checked against its sub-items; without it, an Enum or DataType is
                // accepted when Source is set, otherwise only a DataType.
                Property DataSource = node.findPropertyByName("DataSource");
                // A missing or empty DataSource switches to the value list or data type rules
                // below.
                if(DataSource != null && !StringUtils.isEmpty(DataSource.getValue())){
                    if("TableField".equals(referenceNode.getNodeType())){//DataSource存在的情况下,Extends只可能关联表字段或者表字段组件
                        //判断该组件是表字段还是表组件
                        String tableFieldType = referenceNode.findAttributeValueByKey("type");
                        if("Component".equals(tableFieldType)){//如果是表字段组件则还需要关联子项
                            Property Extends = referenceNode.findPropertyByName("Extends");
                            // For a Component table field, the value is compared with the strings
                            // the helper builds from the field's name and the entity id of its
                            // Extends: found returns 0, absent returns 2, and
                            // checkPropertyValueUniformity is not consulted.
                            List<String> dataTypeArrayItem = getDataTypeArrayItem(referenceNode.findAttributeValueByKey("name"),Extends.getAttribute("refentityid").getValue());
                            if(dataTypeArrayItem.contains(property.getValue())){
                                return 0;
                            }else{
                                return 2;
                            }
                        }else{
                            return checkPropertyValueUniformity(property,referenceNode);
                        }
                    }else{
                        return 1;
                    }
                }else{//如果DataSource不存在时则关联字段只可能关联到值列表或是自定义数据类型
                    Property Source = node.findPropertyByName("Source");
                    if(Source != null && !StringUtils.isEmpty(Source.getValue())){
                        if("Enum".equals(referenceNode.getNodeType()) || "DataType".equals(referenceNode.getNodeType())){
                            return checkPropertyValueUniformity(property,referenceNode);
                        }else{
                            return 1;
                        }
                    }else{//不存在Source属性的级联关系为null的话,只可能是关联到自定义数据类型
                        if("DataType".equals(referenceNode.getNodeType())){
                            return checkPropertyValueUniformity(property,referenceNode);
                        }else{
                            return 1;
                        }
                    }
                }
            }else if("QuerySource".equals(propertyName)){
                if("FormDataSource".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }else if("QueryField".equals(propertyName)){
                if("TableField".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }
        }
        // Only DataSource is handled for these buttons; a MenuItemButton's other properties go on
        // to its branch below, while Button and ButtonMenu with any other property reach the final
        // throw.
        if("Button".equals(nodeType) || "MenuItemButton".equals(nodeType) || "ButtonMenu".equals(nodeType)){
            if("DataSource".equals(property.getName())){
                if("FormDataSource".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }
        }
        // DataSource of these container types must reference a FormDataSource; FieldGroup's other
        // properties are handled in its branch below, and the other types with any other property
        // reach the final throw.
        if("FieldGroup".equals(nodeType) || "ButtonGroup".equals(nodeType) || "DataGrid".equals(nodeType) ||
                "Group".equals(nodeType) || "DividedBox".equals(nodeType) || "Tab".equals(nodeType) ||
                "TabPage".equals(nodeType)){
            if("DataSource".equals(property.getName())){
                if("FormDataSource".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }
        }
        // StringEditor properties not matched in the editor block are handled here: FormLookup
        // must reference a Form, FilterEditor another FormItem of type StringEditor, and anything
        // else throws.
        if("StringEditor".equals(nodeType)){
            if("FormLookup".equals(property.getName())){
                if("Form".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }else if("FilterEditor".equals(property.getName())){
                if("FormItem".equals(referenceNode.getNodeType())){
                    String refFormItemType = referenceNode.findAttributeValueByKey("type");
                    if(refFormItemType.equals("StringEditor")){
                        return checkPropertyValueUniformity(property,referenceNode);
                    }else{
                        return 1;
                    }
                }else{
                    return 1;
                }
            }else{
                throw new RuntimeException("FormItem[type=StringEditor]节点Property【Name=" + property.getName() + "】存在关联未处理");
            }
        }else if("FieldGroup".equals(nodeType)){
            if("FieldGroup".equals(propertyName)){
                if("TableFieldGroup".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }else if("Component".equals(propertyName)){
                Property DataSource = node.findPropertyByName("DataSource");
                // The Component targets mirror the two branches of checkNode: with DataSource set,
                // a TableField whose type is Component; otherwise, a DataType whose type is
                // Component.
                if(DataSource != null && !StringUtils.isEmpty(DataSource.getValue())){
                    if("TableField".equals(referenceNode.getNodeType())){
                        String tableFieldType = referenceNode.findAttributeValueByKey("type");
                        if("Component".equals(tableFieldType)){
                            return checkPropertyValueUniformity(property,referenceNode);
                        }else{
                            return 1;
                        }
                    }else{
                        return 1;
                    }
                }else{
                    if("DataType".equals(referenceNode.getNodeType())){
                        String tableFieldType = referenceNode.findAttributeValueByKey("type");
                        if("Component".equals(tableFieldType)){
                            return checkPropertyValueUniformity(property,referenceNode);
                        }else{
                            return 1;
                        }
                    }else{
                        return 1;
                    }
                }
            }else if("FilterEditor".equals(property.getName())){
                // A FieldGroup's FilterEditor follows the same rule as a StringEditor's: the
                // target must be a FormItem whose type attribute is StringEditor.
                if("FormItem".equals(referenceNode.getNodeType())){
                    String refFormItemType = referenceNode.findAttributeValueByKey("type");
                    if(refFormItemType.equals("StringEditor")){
                        return checkPropertyValueUniformity(property,referenceNode);
                    }else{
                        return 1;
                    }
                }else{
                    return 1;
                }
            }else{
                throw new RuntimeException("FormItem[type=FieldGroup]节点Property【Name=" + property.getName() + "】存在关联未处理");
            }
        }else if("MenuItemButton".equals(nodeType)){
            if("MenuItem".equals(property.getName())){
                if("MenuItem".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }else{
                throw new RuntimeException("FormItem[type=MenuItemButton]节点Property【Name=" + property.getName() + "】存在关联未处理");
            }
        }else if("Image".equals(nodeType)){
            if("DataSource".equals(property.getName())){
                if("FormDataSource".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }else{
                throw new RuntimeException("FormItem[type=Image]节点Property【Name=" + property.getName() + "】存在关联未处理");
            }
        }else if("Plugin".equals(nodeType)){
            if("DataSource".equals(property.getName())){
                if("FormDataSource".equals(referenceNode.getNodeType())){
                    return checkPropertyValueUniformity(property,referenceNode);
                }else{
                    return 1;
                }
            }else{
                throw new RuntimeException("FormItem[type=Plugin]节点Property【Name=" + property.getName() + "】存在关联未处理");
            }
        }
        // Reached by node types with no branch, such as a LongEditor with a property other than
        // the four editor properties, or a Group with a property other than DataSource.
        throw new RuntimeException("FormItem[type=" + nodeType + "]节点Property【Name=" + property.getName() + "】存在关联未处理");
    }

}
