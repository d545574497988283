/*
 * Sorts differences into INFO or WARNING by attribute key or by property name.
 */
package dravedor.designer.compare.result;

import java.util.Arrays;
import java.util.List;

/**
 * 差异等级：版本、层次、创建修改信息等维护性差异为INFO，其余为WARNING
 */
public enum Grade {
	INFO, WARNING;

	private static final List<String> INFO_ATTRIBUTES = Arrays.asList("version", "nextInnerId", "modifiedLayer", "saved");

	public static Grade getAttributeGrade(String attributeKey) {
		return INFO_ATTRIBUTES.contains(attributeKey) ? INFO : WARNING;
	}

	public static Grade getPropertyGrade(String propertyName) {
		// String.valueOf turns a null name into "null", which gives WARNING. The whole name must
		// match, e.g. CreatedBy or ModifiedTime give INFO and CreatedAt gives WARNING.
		return String.valueOf(propertyName).matches("(Created|Modified)(Date|Time|By)") ? INFO : WARNING;
	}
}
