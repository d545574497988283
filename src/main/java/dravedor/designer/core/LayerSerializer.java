/*
 * Takes a layer name, a version string and the multiLayer flag.
 */
package dravedor.designer.core;

/**
 * 层序列化：将源码形式的层打包为.lyr（multiLayer时连同下层打包为.lyrs）
 */
public interface LayerSerializer {
	void packLayer(String layer, String version, boolean multiLayer);
}
