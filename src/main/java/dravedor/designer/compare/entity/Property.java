/*
 * Holds a node property's name, value and its own XML attributes in final fields.
 */
package dravedor.designer.compare.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 节点的Property（Name、Value及其XML属性）
 */
public class Property {

	private final String name;
	private final String value;
	private final List<Attribute> attributes;

	/**
	 * The one-argument form leaves the value null and the attribute list empty.
	 */
	public Property(String name) {
		this(name, null);
	}

	public Property(String name, String value, Attribute... attributes) {
		this(name, value, Arrays.asList(attributes));
	}

	public Property(String name, String value, List<Attribute> attributes) {
		this.name = name;
		this.value = value;
		// Copies the given list or varargs array, so later changes to the caller's list do not
		// reach this property. The copy is returned mutable by getAttributes.
		this.attributes = new ArrayList<>(attributes);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public Attribute getAttribute(String key) {
		for (Attribute attribute : attributes) {
			if (attribute.getKey().equals(key)) {
				return attribute;
			}
		}
		return null;
	}

	public String findAttributeValueByKey(String key) {
		Attribute attribute = getAttribute(key);
		return attribute == null ? null : attribute.getValue();
	}
}
