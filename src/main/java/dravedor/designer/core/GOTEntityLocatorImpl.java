/*
 * Maps an entity id to its XML definition file on disk. The GOT root directory comes from the
 * solution or extension for solution-prefixed ids, or from the current layer otherwise. A per-type
 * subdirectory and the entity's name then complete the path. The Java-file lookup and the
 * type-and-name lookup both return null.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

class GOTEntityLocatorImpl implements GOTEntityLocator{

	public File getEntityXml(String entityId)
	{
		// The name is read from the entity already loaded in GOTManager, so the id must be known
		// there.
		EntityType entityType = GOTHelper.parseEntityType(entityId);
		String entityName = this.getEntityName(entityId);
		File gotRootDir = null;
		// For solution ids only the app and ext layers set a root here.
		if(ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(entityId)){
			String currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
			if("app".equals(currentLayer)){
				gotRootDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(getSolution(entityId));
			}else if("ext".equals(currentLayer)){
				gotRootDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(getSolution(entityId));
			}
		}else{
			// Ids without a solution prefix resolve under the current layer's GOT directory.
			gotRootDir = ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName());
		}

		File entityXML = null;
		// Example: a Table named Customer maps to root/datadictionary/tables/Customer.xml; types
		// not listed give null.
		switch (entityType) {
			case Class:
				entityXML = new File(gotRootDir,"/classes/"+entityName+".xml");
				break;
			case Enum:
				entityXML = new File(gotRootDir,"/datadictionary/enums/"+entityName+".xml");
				break;
			case DataType:
				entityXML = new File(gotRootDir,"/datadictionary/datatypes/"+entityName+".xml");
				break;
			case Table:
				entityXML = new File(gotRootDir,"/datadictionary/tables/"+entityName+".xml");
				break;
			case Form:
				entityXML = new File(gotRootDir,"/forms/"+entityName+".xml");
				break;
			case MenuItem:
				entityXML = new File(gotRootDir,"/menuitems/"+entityName+".xml");
				break;
			case Menu:
				entityXML = new File(gotRootDir,"/menus/"+entityName+".xml");
				break;
			case Report:
				entityXML = new File(gotRootDir,"/reports/"+entityName+".xml");
				break;
			default:
				entityXML = null;
		}
		return entityXML;
	}

	public File getEntityJava(String entityId) {
		return null;
	}

	/**
	 * Returns the text before the last dot for solution ids, e.g. sol.30000001 gives sol, and null
	 * for others.
	 */
	private String getSolution(String entityId) {
		if (ObjectContainer
				.getInstance(GOTEntityManager.class)
				.isSolutionEntityId(entityId))
			return entityId.substring(0, entityId.lastIndexOf("."));
		else
			return null;
	}

	/**
	 * Reads the name attribute of the entity element held by GOTManager.
	 */
	private String getEntityName(String entityId) {
		return ObjectContainer.getInstance(GOTManager.class)
				.getEntity(entityId).attributeValue("name");
	}

	public File getEntityXml(EntityType entityType, String entityName) {
		return null;
	}
}
