// Stand-in for the maker's dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency.
package dravedor.erp.framework.core.plugin;

public class SolutionPluginLayerDependency {
	private String layerName;

	private String namespace;

	private String layerVersion;

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public void setLayerVersion(String layerVersion) {
		this.layerVersion = layerVersion;
	}
}
