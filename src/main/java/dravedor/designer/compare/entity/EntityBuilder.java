/*
 * Builds IEntity models from entity XML, either a file loaded through FileIOXML or a dom4j root
 * element. The root element's name selects the EntityType, and its id and name attributes label
 * the entity. parser then walks the element tree depth first. It turns each element into a Node
 * with its attributes, with its Properties child as the property list, and with an identifier
 * derived from the element name, the id and, for some element names, the parent's identifier.
 */
package dravedor.designer.compare.entity;

import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class EntityBuilder {

	/**
	 * Holder class: the single builder is created when getInstance first touches it, and JVM class
	 * initialization makes that happen once.
	 */
	private static class SigletonContainer {
		private static EntityBuilder builder = new EntityBuilder();
	}
	
	/**
	 * Element names whose identifiers get the parent node's identifier prepended, as listed in the
	 * constructor.
	 */
	private List<String> identifierFilterElementName = new ArrayList<String>();
	
	private EntityBuilder() {
		identifierFilterElementName.add("TableIndexItem");
		identifierFilterElementName.add("TableRelationItem");
		identifierFilterElementName.add("TableFieldGroupItem");
		identifierFilterElementName.add("FormDataSourceFields");
		identifierFilterElementName.add("FormDataSourceField");
		identifierFilterElementName.add("FormDataSourceFieldGroups");
		identifierFilterElementName.add("FormDataSourceFieldGroup");
		identifierFilterElementName.add("FormDataSourceRelation");
		identifierFilterElementName.add("FormDataSourceRelationItem");
		identifierFilterElementName.add("MapRelationItem");
		identifierFilterElementName.add("QueryRelation");
		identifierFilterElementName.add("QueryRelationItem");
		identifierFilterElementName.add("QueryFields");
		identifierFilterElementName.add("QueryField");
		identifierFilterElementName.add("QueryGroupBy");
		identifierFilterElementName.add("QueryGroupByItem");
		identifierFilterElementName.add("QueryOrderBy");
		identifierFilterElementName.add("QueryOrderByItem");
		identifierFilterElementName.add("QueryWhere");
		identifierFilterElementName.add("QueryWhereItem");
		identifierFilterElementName.add("QueryAggregations");
		identifierFilterElementName.add("QueryAggregation");
		identifierFilterElementName.add("QueryJoins");
	}

	public static EntityBuilder getInstance() {
		return SigletonContainer.builder;
	}

	public IEntity builder(File entityFile) {
		try {
			Document document = FileIOXML.loadDocument(entityFile.getAbsolutePath());
			return builder(document.getRootElement());
		} catch (Exception e) {
			throw new RuntimeException("解析出错：", e);
		}
	}

	public IEntity builder(Element entityRoot) {
		try {
			Entity entity = new Entity();
			// The root element name must equal an EntityType constant; otherwise valueOf throws
			// and the failure is rethrown with the element name.
			entity.setEntityType(EntityType.valueOf(entityRoot.getName()));
			entity.setEntityId(entityRoot.attributeValue("id"));
			entity.setEntityName(entityRoot.attributeValue("name"));
			parser(entityRoot, entity, null);
			return entity;
		} catch (Exception e) {
			throw new RuntimeException("解析出错：" + entityRoot.getName(), e);
		}
	}

	private void parser(Element element, IEntity entity, String parentIdentifier) {
		Node node = new Node();
		node.setNodeType(element.getName());
		// Root means the element name equals the entity type name, so a nested element with that
		// same name is flagged root too.
		node.setRoot(element.getName().equals(entity.getEntityType().name()));
		node.setParentIdentifier(parentIdentifier);
		node.setAttributes(parserAttribute(element.attributes()));
		// The identifier is computed after the root flag and parent identifier are set, because
		// computeIdentifier reads both.
		node.setIdentifier(computeIdentifier(node, entity));
		node.setElement(element);
		Element properties_element = element.element("Properties");
		if (properties_element != null) {
			node.setPropertys(parserProperty(properties_element));
		}
		// The node is registered before its children are parsed, because a filtered child looks up
		// this node by identifier to build its own identifier.
		entity.addNode(node);
		Iterator<?> it = element.elementIterator();
		while (it.hasNext()) {
			Element e = (Element) it.next();
			// Properties elements become the property list above, not nodes.
			if (e.getName().equals("Properties"))
				continue;
			parser(e, entity, node.getIdentifier());
		}
	}

	private List<Attribute> parserAttribute(List<?> attributes) {
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for (int i = 0; i < attributes.size(); i++) {
			Object obj = attributes.get(i);
			if (obj instanceof org.dom4j.Attribute) {
				org.dom4j.Attribute attribute_element = (org.dom4j.Attribute) obj;
				attributeList.add(new Attribute(attribute_element.getName(), attribute_element.getValue()));
			}
		}
		return attributeList;
	}

	private List<Property> parserProperty(Element properties) {
		List<Property> propertys = new ArrayList<Property>();
		List<Element> propertyElements = properties.elements("Property");
		for (Element property_element : propertyElements) {
			// Name and Value child texts are trimmed, and dom4j gives null when a child is
			// missing.
			propertys.add(new Property(property_element.elementTextTrim("Name"), property_element.elementTextTrim("Value"), parserAttribute(property_element.attributes())));
		}
		return propertys;
	}

	private String computeIdentifier(Node node, IEntity entity) {
		String identifier = null;
		switch (computeIdentifierType(node)) {
		case 1:
			identifier = node.getNodeType();
			break;
		case 2:
			identifier = node.getNodeType() + "_" + node.getId();
			break;
		default:
			throw new RuntimeException("计算唯一标识失败");
		}
		
		// Example: a QueryField with id "f1" under the node identified "Q_1" gets "QueryField_f1"
		// from the switch, then "Q_1_QueryField_f1" here; the parent must already be in the
		// entity.
		if(identifierFilterElementName.contains(node.getNodeType())){
			identifier = entity.findNode(node.getParentIdentifier()).getIdentifier().concat("_"+identifier);
		}
		
		return identifier;
	}

	private int computeIdentifierType(Node node) {
		// compute identifierType
		if (!node.isRoot() && node.existId()) {
			return 2;
		} else {
			return 1;
		}
	}
}
