/*
 * Creates a new layer on disk and recycles an existing one by name.
 */
package dravedor.designer.core;

/**
 * 层工厂，用于管理层的创建与回收
 */
public interface LayerFactory {
	/**
	 * 在当前最上面的源码层之上创建层
	 */
	void createLayer(String layerName, String namespace, String label, boolean enableSpec);

	void recycleLayer(String layerName);
}
