/*
 * Holds one immutable XML attribute key and value pair, read from a node or a property.
 */
package dravedor.designer.compare.entity;

/**
 * 节点或属性的XML属性（键值）
 */
public class Attribute {

	private final String key;
	private final String value;

	public Attribute(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
