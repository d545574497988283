// Stand-in for the maker's dravedor.erp.framework.core.dependencies.LayerDependency.
package dravedor.erp.framework.core.dependencies;

public class LayerDependency extends Dependency {
	private final String layerName;

	private final String nameSpace;

	public LayerDependency(String layerName, String nameSpace, String majorVersion, String minorVersion, String patchVersion) {
		super(majorVersion, minorVersion, patchVersion);
		this.layerName = layerName;
		this.nameSpace = nameSpace;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getNameSpace() {
		return nameSpace;
	}
}
