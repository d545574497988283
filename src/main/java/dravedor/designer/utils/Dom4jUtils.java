/*
 * Parses XML text to its root element, still attached to a newly built Document, and rethrows
 * parse errors as ERPException.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.exception.ERPException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * dom4j工具
 */
public final class Dom4jUtils {
	/**
	 * 解析XML文本，返回仍属于其Document的根节点；可在多个线程中同时调用
	 */
	public static Element parserElement(String xml) {
		try {
			return DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException("解析XML文本错误", e);
		}
	}
}
