/*
 * Records one XML attribute difference as a type code, the key, the current and original values
 * and a grade. All of these are fixed at construction.
 */
package dravedor.designer.compare.result;

/**
 * XML属性差异（resultType：1 新增，2 删除，3 修改）
 */
public class AttributeResult {

	private final int resultType;
	private final String key;
	private final String nowValue;
	private final String origValue;
	private final Grade grade;

	public AttributeResult(int resultType, String key, String nowValue, String origValue, Grade grade) {
		this.resultType = resultType;
		this.key = key;
		this.nowValue = nowValue;
		this.origValue = origValue;
		this.grade = grade;
	}

	public int getResultType() {
		return resultType;
	}

	public String getKey() {
		return key;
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
}
