// Stand-in for the maker's dravedor.erp.gotmodel.core.LayeredGOTEntityManager (entity id and name helpers).
package dravedor.erp.gotmodel.core;

public interface LayeredGOTEntityManager {
	/** Type from the first two digits after the last '.', null for an unknown code. */
	EntityType getEntityType(String entityId);

	boolean isSolutionEntityId(String entityId);

	String getEntitySimpleName(String entityName);
}
