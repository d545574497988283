// Stand-in for the maker's dravedor.erp.framework.core.LayerLocator (where a layer's files are; paths only).
// C = dravedor dir/Project/Server/DravedorERP.
package dravedor.erp.framework.core;

import java.io.File;

public class LayerLocator {
	/** C/layers/<layer>/got */
	public File getLayerGOTDir(String layer) {
		return new File(FrameworkEnvironment.getContainerDir(), "layers/" + layer + "/got");
	}

	/** C/src, the Java source root of all layers */
	public File getLayerSourceRootDir(String layer) {
		return new File(FrameworkEnvironment.getContainerDir(), "src");
	}

	/** C/src/dravedor/erp/layers/<layer>, package dravedor.erp.layers.<layer> */
	public File getLayerSourceDir(String layer) {
		return new File(getLayerSourceRootDir(layer), "dravedor/erp/layers/" + layer);
	}

	/** C/lib/<layer> */
	public File getLayerLibDir(String layer) {
		return new File(FrameworkEnvironment.getContainerDir(), "lib/" + layer);
	}

	/** dravedor dir/Project/Client/DravedorERP/layers/<layer>, holds index.js */
	public File getLayerClientSourceRootDir(String layer) {
		return new File(FrameworkEnvironment.getClientLayersDir(), layer);
	}

	/** the client root itself: forms/<Form>/... */
	public File getLayerClientSourceDir(String layer) {
		return getLayerClientSourceRootDir(layer);
	}
}
