/*
 * Describes one node difference as a result code, grade, identifier and identifier type, the
 * original and current parent identifiers, and lists of attribute and property differences. The
 * two lists are final and only grow through the add methods, each of which appends a whole list.
 */
package dravedor.designer.compare.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 节点差异（resultType：0 属性或Property不同，1 新增，2 删除，4 父节点改变）
 */
public class NodeResult {

	private int resultType;
	private Grade grade;
	private String identifier;
	/**
	 * Follows Node.getIdentifierType: 1 when identified by node type, 2 by node type and id.
	 */
	private int identifierType;
	/**
	 * Both parent identifiers are set only through setters, so they stay null unless a caller
	 * records them.
	 */
	private String origParentIdentifier;
	private String nowParentIdentifier;
	private final List<AttributeResult> attributeResults = new ArrayList<>();
	private final List<PropertyResult> propertyResults = new ArrayList<>();

	/**
	 * resultType and grade have no setters, so an object made here keeps code 0 and a null grade.
	 */
	public NodeResult() {
	}

	public NodeResult(int resultType, Grade grade, String identifier, int identifierType) {
		this.resultType = resultType;
		this.grade = grade;
		this.identifier = identifier;
		this.identifierType = identifierType;
	}

	public int getResultType() {
		return resultType;
	}

	public Grade getGrade() {
		return grade;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getIdentifierType() {
		return identifierType;
	}

	public void setIdentifierType(int identifierType) {
		this.identifierType = identifierType;
	}

	public String getOrigParentIdentifier() {
		return origParentIdentifier;
	}

	public void setOrigParentIdentifier(String origParentIdentifier) {
		this.origParentIdentifier = origParentIdentifier;
	}

	public String getNowParentIdentifier() {
		return nowParentIdentifier;
	}

	public void setNowParentIdentifier(String nowParentIdentifier) {
		this.nowParentIdentifier = nowParentIdentifier;
	}

	public List<AttributeResult> getAttributeResults() {
		return attributeResults;
	}

	public void addAttributeResults(List<AttributeResult> attributeResults) {
		this.attributeResults.addAll(attributeResults);
	}

	public List<PropertyResult> getPropertyResults() {
		return propertyResults;
	}

	public void addPropertyResult(List<PropertyResult> propertyResults) {
		this.propertyResults.addAll(propertyResults);
	}
}
