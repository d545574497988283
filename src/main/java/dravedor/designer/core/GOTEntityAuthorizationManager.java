/*
 * Decides whether a GOT entity may be edited or deleted.
 */
package dravedor.designer.core;

import dravedor.designer.got.Entity;

/**
 * GOT实体的权限管理：编辑、删除
 */
public interface GOTEntityAuthorizationManager {
	boolean canEdit(Entity entity);

	boolean canDelete(Entity entity);
}
