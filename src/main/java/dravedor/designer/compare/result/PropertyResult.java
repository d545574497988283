/*
 * Describes one property difference by name, with a result code, current and original values, a
 * grade and the differences among the property's own XML attributes.
 */
package dravedor.designer.compare.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Property差异（resultType：0 仅XML属性不同，1 新增，2 删除，3 值修改）
 */
public class PropertyResult {

	private final String name;
	private int resultType;
	private String nowValue;
	private String origValue;
	private Grade grade;
	private List<AttributeResult> attributeResults = new ArrayList<>();

	/**
	 * Leaves code 0, which the class defines as an XML-attributes-only difference. Both values and
	 * the grade stay null, since they have no setters.
	 */
	public PropertyResult(String name) {
		this.name = name;
	}

	public PropertyResult(String name, int resultType, String nowValue, String origValue, Grade grade) {
		this.name = name;
		this.resultType = resultType;
		this.nowValue = nowValue;
		this.origValue = origValue;
		this.grade = grade;
	}

	public String getName() {
		return name;
	}

	public int getResultType() {
		return resultType;
	}

	public String getNowValue() {
		return nowValue;
	}

	public String getOrigValue() {
		return origValue;
	}

	public Grade getGrade() {
		return grade;
	}

	public List<AttributeResult> getAttributeResults() {
		return attributeResults;
	}

	/**
	 * Replaces the list rather than appending to it.
	 */
	public void setAttributeResults(List<AttributeResult> attributeResults) {
		this.attributeResults = attributeResults;
	}
}
