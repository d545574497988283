/*
 * Public mutable fields with no logic; both stay null until a caller assigns them.
 */
package dravedor.designer.got;

import java.util.List;

import org.dom4j.Element;

/**
 * 引用实体（副本）及其中引用当前实体的Property
 */
public class ComplexElement {
	public Element entity;
	public List<Element> propertyList;
}
