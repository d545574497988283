/*
 * Maps a layer name to an integer level.
 */
package dravedor.designer.core;

/**
 * 层级管理：层在层链中的级别，越大越靠上（app为4，plg为5，ext为6）
 */
public interface LayerLevelManager {
	int getLayerLevel(String layerName);
}
