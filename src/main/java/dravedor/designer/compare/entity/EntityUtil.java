/*
 * Finds a node of an entity by its "id" attribute, returning null if none matches.
 */
package dravedor.designer.compare.entity;

public class EntityUtil {

	public static Node findNodeById(String id, IEntity entity) {
		for (Node node : entity.getNodes()) {
			if (id.equals(node.findAttributeValueByKey("id")))
				return node;
		}
		return null;
	}

}
