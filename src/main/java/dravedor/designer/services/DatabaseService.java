package dravedor.designer.services;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Database table maintenance operations.
 */
public interface DatabaseService {

	/**
	 * 清理拆分表
	 */
	public List<String> cleanSplithTable();

	/**
	 * 清理拆分表列索引
	 * @param splithTableId 拆分表编号
	 */
	public void cleanSplithColumnIndex(String splithTableId);

	/**
	 * 同步数据库表
	 * @param entityIds 实体编号
	 */
	public void syncTables(Set<String> entityIds);

	/**
	 * 同步数据库表
	 * @param tableElement 数据库表元素
	 */
	public void syncTable(Element tableElement);

}
