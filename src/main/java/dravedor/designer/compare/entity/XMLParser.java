/*
 * Turns a dom4j element tree describing one entity into an Entity that holds a flat list of Node
 * objects. parserEntity takes the entity type from the root element's name and the id and name
 * from its attributes, then parserNodes walks the tree depth first and builds one Node per element
 * through parserNode. Each Node carries the element's name, attributes and the element itself, any
 * Property entries from a Properties child, and an identifier from computeIdentifier. The parser
 * keeps no state, so the one instance from getParser serves every caller.
 */
package dravedor.designer.compare.entity;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XMLParser {

    /**
     * The JVM initializes this holder, and with it the single parser, only on the first call to
     * getParser, and class initialization runs once, so no locking is needed.
     */
    private static class InstanceHolder {
        private static XMLParser parser = new XMLParser();
    }
    ;

    public static XMLParser getParser() {
        return InstanceHolder.parser;
    }

    public IEntity parserEntity(Element entityRoot) {
        // Any failure is rethrown as a RuntimeException that names the element and keeps the
        // cause, including an element name that is no EntityType constant, for which valueOf
        // throws IllegalArgumentException.
        try {
            Entity entity = new Entity();

            // 解析EntityType
            entity.setEntityType(EntityType.valueOf(entityRoot.getName()));

            // 解析EntityId,EntityName
            entity.setEntityId(entityRoot.attributeValue("id"));
            entity.setEntityName(entityRoot.attributeValue("name"));
            // The root element itself becomes the first node, because parserNodes starts with the
            // element it is given.
            entity.addNodes(parserNodes(entityRoot));

            return entity;
        } catch (Exception e) {
            throw new RuntimeException("解析出错：" + entityRoot.getName(), e);
        }

    }

    /**
     * Pre-order walk: the given element's node comes first, then the nodes of each child subtree
     * in document order. Children named Properties are not walked because parserNode already reads
     * them into the parent's properties. Example: a Table holding Fields, which holds one Field,
     * plus Properties yields [Table, Fields, Field].
     */
    public List<Node> parserNodes(Element nodeElement) {
        List<Node> nodes = new ArrayList<Node>();
        nodes.add(parserNode(nodeElement));

        Iterator it = nodeElement.elementIterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            if (!e.getName().equals("Properties"))
                nodes.addAll(parserNodes(e));
        }
        return nodes;
    }

    public Node parserNode(Element nodeElement) {
        Node node = new Node();
        node.setNodeType(nodeElement.getName());
        // 解析是否是根节点
        node.setRoot(isRoot(nodeElement));

        node.setAttributes(parserAttribute(nodeElement.attributes()));
        // 节点唯一标识符
        node.setIdentifier(computeIdentifier(nodeElement));
        node.setElement(nodeElement);
        // dom4j's element(name) gives the first Properties child only; with none, setPropertys is
        // never called and the node keeps whatever Node starts with.
        Element properties_element = nodeElement.element("Properties");
        if (properties_element != null) {
            node.setPropertys(parserPropertys(properties_element));
        }

        return node;
    }

    /**
     * Copies the attributes in order into name/value Attribute objects, skipping any entry that is
     * not a dom4j attribute; an empty list gives an empty result.
     */
    private List<Attribute> parserAttribute(List<?> attributes) {
        List<Attribute> attributeList = new ArrayList<Attribute>();
        for (int i = 0; i < attributes.size(); i++) {
            Object obj = attributes.get(i);
            if (obj instanceof org.dom4j.Attribute) {
                org.dom4j.Attribute attribute_element = (org.dom4j.Attribute) obj;
                attributeList.add(parserAttribute(attribute_element));
            }

        }

        return attributeList;
    }

    public Attribute parserAttribute(org.dom4j.Attribute attribute) {
        return new Attribute(attribute.getName(), attribute.getValue());
    }

    /**
     * Only direct children named Property are read, in document order; any other child is ignored,
     * and none at all gives an empty list.
     */
    private List<Property> parserPropertys(Element properties) {
        List<Property> propertys = new ArrayList<Property>();
        List<Element> propertyElements = properties.elements("Property");
        for (Element property_element : propertyElements) {
            propertys.add(parserProperty(property_element));
        }

        return propertys;
    }

    /**
     * Name and Value come from the trimmed text of those child elements, which dom4j returns as
     * null when the child is absent; the property element's own attributes are kept with them.
     */
    public Property parserProperty(Element property) {
        return new Property(property.elementTextTrim("Name"), property.elementTextTrim("Value"),
                parserAttribute(property.attributes()));
    }

    /**
     * An element counts as a root node exactly when it carries a version attribute, wherever it
     * sits in the tree.
     */
    private boolean isRoot(Element element) {
        return element.attribute("version") != null;
    }

    /**
     * Starts from the element's own nodeIdentifier; for the listed names it prepends the parent's,
     * and for the item-level names also the grandparent's, each followed by an underscore. Each
     * insert goes to position 0, so the grandparent ends up first, and the prefixes come from
     * nodeIdentifier, so they carry no prefixes of their own. Example: FormDataSourceField with id
     * 7 under FormDataSourceFields under A with id ds gives
     * A_ds_FormDataSourceFields_FormDataSourceField_7. These names need a parent, and the
     * two-level ones a grandparent, because getParent is used unchecked.
     */
    public String computeIdentifier(Element element) {
        StringBuilder identifierBuilder = new StringBuilder(nodeIdentifier(element));
        // 排除一些非正常gqml格式的元素或者引用元素，如TableIndexItem,TableRelationItem..

        if ("TableIndexItem".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("TableRelationItem".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("TableFieldGroupItem".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("FormDataSourceFields".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("FormDataSourceField".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_")
                    .insert(0, nodeIdentifier(element.getParent().getParent()) + "_");
        else if ("FormDataSourceFieldGroups".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("FormDataSourceFieldGroup".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_")
                    .insert(0, nodeIdentifier(element.getParent().getParent()) + "_");
        else if ("FormDataSourceRelation".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("FormDataSourceRelationItem".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_")
                    .insert(0, nodeIdentifier(element.getParent().getParent()) + "_");
        else if ("MapRelationItem".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        // Begin--维度表的查询表结构
        else if ("QueryRelation".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("QueryRelationItem".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_")
                    .insert(0, nodeIdentifier(element.getParent().getParent()) + "_");
        else if ("QueryFields".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("QueryField".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_")
                    .insert(0, nodeIdentifier(element.getParent().getParent()) + "_");
        else if ("QueryGroupBy".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("QueryGroupByItem".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_")
                    .insert(0, nodeIdentifier(element.getParent().getParent()) + "_");
        else if ("QueryOrderBy".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("QueryOrderByItem".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_")
                    .insert(0, nodeIdentifier(element.getParent().getParent()) + "_");
        else if ("QueryWhere".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("QueryWhereItem".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_")
                    .insert(0, nodeIdentifier(element.getParent().getParent()) + "_");
        else if ("QueryAggregations".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        else if ("QueryAggregation".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_")
                    .insert(0, nodeIdentifier(element.getParent().getParent()) + "_");
        else if ("QueryJoins".equals(element.getName()))
            identifierBuilder.insert(0, nodeIdentifier(element.getParent()) + "_");
        // End--维度表的查询表结构

        return identifierBuilder.toString();
    }

    /**
     * Appends the id and then the type attribute to the element name, each after an underscore,
     * and skips absent ones: Field with id 12 and type String gives Field_12_String, and with
     * neither it gives Field.
     */
    private String nodeIdentifier(Element node) {
        String identifer = node.getName();
        if (node.attribute("id") != null) {
            identifer += "_" + node.attributeValue("id");
        }
        if (node.attribute("type") != null) {
            identifer += "_" + node.attributeValue("type");
        }

        return identifer;
    }
}
