/*
 * Static entry points that blank-trim the inner id to null and pass it on: the extends trace is
 * called with true to follow every parent, and the reference list with false.
 */
package dravedor.designer.got.tracing;

import org.apache.commons.lang.StringUtils;

/**
 * 节点继承追溯与引用列表的入口
 */
public class NodeHelper {

	/**
	 * 节点的继承树（追溯全部父级）
	 */
	public static String getNodeExtends(String nodeType, String entityId, String innerId) {
		return ExtendsTraceHelp.getInstance().extendsTrace(nodeType, entityId, StringUtils.trimToNull(innerId), true);
	}

	/**
	 * 节点的引用列表（只展开第1、2层）
	 */
	public static String getNodeRef(String nodeType, String entityId, String innerId) {
		return ReferenceListHelp.getInstance().referenceList(nodeType, entityId, StringUtils.trimToNull(innerId), false);
	}
}
