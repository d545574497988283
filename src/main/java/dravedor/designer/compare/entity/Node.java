/*
 * Models one element of a compared entity as a type, an identifier, a parent identifier and flat
 * lists of XML attributes and properties, and keeps its dom4j element for XPath lookups. Id and
 * name are read from the attribute list by a linear search on the key. Properties are found the
 * same way by name. Each lookup returns the first match or null. Both lists start empty and
 * mutable, and the setters replace them outright.
 */
package dravedor.designer.compare.entity;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 实体中的一个元素（不含Properties），属性与Property已展开
 */
public class Node {

	private String nodeType;
	private boolean root;
	private String identifier;
	private String parentIdentifier;
	private List<Attribute> attributes = new ArrayList<>();
	private List<Property> propertys = new ArrayList<>();
	private Element element;

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * 1 按节点类型标识，2 按节点类型与id标识
	 */
	public int getIdentifierType() {
		// A non-root node with an id attribute gives 2. A root node, or any node without an id,
		// gives 1, so a root that carries an id is still type 1.
		return !isRoot() && existId() ? 2 : 1;
	}

	public String getParentIdentifier() {
		return parentIdentifier;
	}

	public void setParentIdentifier(String parentIdentifier) {
		this.parentIdentifier = parentIdentifier;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public List<Property> getPropertys() {
		return propertys;
	}

	public void setPropertys(List<Property> propertys) {
		this.propertys = propertys;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public String getId() {
		return findAttributeValueByKey("id");
	}

	public String getName() {
		return findAttributeValueByKey("name");
	}

	public boolean existId() {
		// Only presence is tested, so an id attribute with an empty value still counts.
		return findAttributeByKey("id") != null;
	}

	/**
	 * 节点下是否存在该名称的FormItem
	 */
	public boolean existItem(String name) {
		// Searches all descendants of the stored element, not only its direct children, so
		// setElement must have been called first.
		return element.selectSingleNode(String.format(".//FormItem[@name='%s']", name)) != null;
	}

	public Attribute findAttributeByKey(String key) {
		for (Attribute attribute : attributes) {
			if (attribute.getKey().equals(key)) {
				return attribute;
			}
		}
		return null;
	}

	public String findAttributeValueByKey(String key) {
		Attribute attribute = findAttributeByKey(key);
		return attribute == null ? null : attribute.getValue();
	}

	public Property findPropertyByName(String name) {
		for (Property property : propertys) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	public String findPropertyValueByName(String name) {
		Property property = findPropertyByName(name);
		return property == null ? null : property.getValue();
	}
}
