/*
 * Answers whether a named layer may be created, edited or recycled.
 */
package dravedor.designer.core;

/**
 * 层的授权管理器：创建、编辑、回收
 */
public interface LayerAuthorizationManager {
	boolean canCreate(String layerName);

	boolean canEdit(String layerName);

	boolean canRecycle(String layerName);
}
