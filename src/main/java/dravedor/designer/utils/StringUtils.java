/*
 * Reports whether a string is null or has no characters.
 */
package dravedor.designer.utils;

/**
 * 字符串工具
 */
public final class StringUtils {
	/**
	 * null或空字符串
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
