package dravedor.designer.services;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Database table maintenance operations.
 */
public interface DatabaseService {

	/**
	 * 清理多余表
	 */
	public List<String> cleanSplithTable();

	/**
	 * 清理表的多余列及索引
	 * @param tableEntityName 表实体名称
	 */
	public void cleanSplithColumnIndex(String tableEntityName);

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
