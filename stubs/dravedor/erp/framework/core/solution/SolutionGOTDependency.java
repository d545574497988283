// Stand-in for the maker's dravedor.erp.framework.core.solution.SolutionGOTDependency (a solution's dependency on one entity).
package dravedor.erp.framework.core.solution;

import dravedor.erp.gotmodel.core.EntityType;

public class SolutionGOTDependency {
	private final String layer;

	private final EntityType gotType;

	private final String gotId;

	private final String gotName;

	public SolutionGOTDependency(String layer, EntityType gotType, String gotId, String gotName) {
		this.layer = layer;
		this.gotType = gotType;
		this.gotId = gotId;
		this.gotName = gotName;
	}

	public String getLayer() {
		return layer;
	}

	public EntityType getGOTType() {
		return gotType;
	}

	public String getGOTId() {
		return gotId;
	}

	public String getGOTName() {
		return gotName;
	}
}
