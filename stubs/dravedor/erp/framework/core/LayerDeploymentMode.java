// Stand-in for the maker's dravedor.erp.framework.core.LayerDeploymentMode.
package dravedor.erp.framework.core;

public enum LayerDeploymentMode {
	/** a layer folder (container/layers/<layer>) */
	Source,
	/** a deployed package (container/WEB-INF/layers/layer_<layer>.lyr) */
	Package
}
