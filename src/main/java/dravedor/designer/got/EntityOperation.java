/*
 * Passed to each Entity at construction; EntityManagerImpl chooses Save, Delete or Sync per
 * request.
 */
package dravedor.designer.got;

/**
 * 实体操作类型
 */
public enum EntityOperation {
	Get, Save, Delete, Sync
}
