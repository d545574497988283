/*
 * Most operations take an entity as an XML string and return a string result. syncEntitys works on
 * a whole entity type instead, and menu order is read and written as a list of strings.
 */
package dravedor.designer.got;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * 实体操作管理：保存、删除（回抽）、提升、同步及菜单顺序
 */
public interface EntityManager {

	String saveEntity(String xml);

	String updateEntityAlone(String xml);

	String deleteEntity(String xml);

	String promoteEntity(String xml);

	String syncEntity(String xml);

	String syncEntitys(EntityType entityType);

	List<String> getMenuOrder();

	void saveMenuOrder(List<String> menus);
}
