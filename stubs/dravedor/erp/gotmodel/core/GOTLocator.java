// Stand-in for the maker's dravedor.erp.gotmodel.core.GOTLocator (the whole runtime GOT model).
package dravedor.erp.gotmodel.core;

import java.util.Map;

public interface GOTLocator {
	/** Entity id to the entity's XML text, over all layers, solutions, plug-ins and extensions. */
	Map<String, String> getEntityDocumentMap(EntityType type);
}
