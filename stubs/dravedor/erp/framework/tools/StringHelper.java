// Stand-in for the maker's dravedor.erp.framework.tools.StringHelper.
package dravedor.erp.framework.tools;

import org.apache.commons.lang.StringUtils;

public class StringHelper {
	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return StringUtils.isNotBlank(s);
	}

	/** Only the first character changes case. */
	public static String lowerFirst(String s) {
		return StringUtils.uncapitalize(s);
	}

	public static String upperFirst(String s) {
		return StringUtils.capitalize(s);
	}
}
