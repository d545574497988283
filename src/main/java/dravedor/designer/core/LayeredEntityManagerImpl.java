/*
 * Finds where a model entity's definition lives in the layer chain, starting from its id.
 * GOTManager supplies the entity's current element: its name attribute locates the entity file
 * within a layer, and its modifiedLayer attribute names the layer the lookup starts from.
 * getEntityUnderlyingLayer walks down from that layer to the first lower layer that has a file for
 * the entity. getRevertableEntity loads that lower copy. No state is kept, and every call looks
 * its managers up again through ObjectContainer.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

public class LayeredEntityManagerImpl implements LayeredEntityManager
{
  /**
   * Returns true only when the layer reports a non-null file that exists for the entity's parsed
   * type and current name.
   */
  public boolean isEntityInLayer(String entityId, String layer)
  {
    EntityType entityType = GOTHelper.parseEntityType(entityId);
    LayerDefination entityLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);
    String entityName = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId).attributeValue("name");
    File entityFile = entityLayer.getEntityFile(entityType, entityName);
    if ((entityFile != null) && (entityFile.exists())) return true;
    return false;
  }

  public Element getEntity(String layer, EntityType entityType, String entityId)
  {
    File entityFile = null;
    String entityName = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId).attributeValue("name");
    // The names "app", "plg" and "ext" select a solution, a solution plugin or a solution
    // extension, named by the part of the id before its last dot; for example, "crm.Customer"
    // gives "crm". An id without a dot returns null for these three.
    if ("app".equals(layer)) {
      if (!entityId.contains(".")) return null;
      String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
      SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
      entityFile = solutionDefinition.getEntityFile(entityType, entityName);
    } else if ("plg".equals(layer)) {
      if (!entityId.contains(".")) return null;
      String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
      SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
      entityFile = solutionPluginDefinition.getEntityFile(entityType, entityName);
    } else if ("ext".equals(layer)) {
      if (!entityId.contains(".")) return null;
      String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
      SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
      entityFile = solutionExtensionDefinition.getEntityFile(entityType, entityName);
    } else {
      LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);
      entityFile = layerDefination.getEntityFile(entityType, entityName);
    }
    // The file is parsed from disk on every call, and only its root element is returned.
    Document doc = FileIOXML.loadDocument(entityFile.getAbsolutePath());
    return doc.getRootElement();
  }

  public Element getRevertableEntity(String entityId)
  {
    EntityType entityType = GOTHelper.parseEntityType(entityId);
    String underlyingLayer = getEntityUnderlyingLayer(entityType, entityId);
    // The end marker means no lower layer holds the entity, so there is nothing to revert to and
    // null is returned.
    if ("Dravedor_ERP_No_More_Layer".equals(underlyingLayer)) return null;
    return getEntity(underlyingLayer, entityType, entityId);
  }

  public String getEntityUnderlyingLayer(EntityType entityType, String entityId)
  {
    LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
    Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
    // The layer in modifiedLayer is the starting point; it is never checked itself, only the
    // layers beneath it.
    String layerName = entityElement.attributeValue("modifiedLayer");
    LayerDefination currentLayer = layerManager.getLayer(layerName);
    if (currentLayer.getLowerLayer().equals("Dravedor_ERP_No_More_Layer")) return "Dravedor_ERP_No_More_Layer";
    currentLayer = layerManager.getLayer(currentLayer.getLowerLayer());
    // For example, with modifiedLayer "custom" above "base", and "base" lowest: if "base" has the
    // entity file, "base" is returned, otherwise the end marker.
    while (currentLayer != null) {
      if (isEntityInLayer(entityId, currentLayer.getLayerName())) return currentLayer.getLayerName();
      String lowerLayerName = currentLayer.getLowerLayer();
      if (lowerLayerName.equals("Dravedor_ERP_No_More_Layer")) {
        return "Dravedor_ERP_No_More_Layer";
      }
      currentLayer = layerManager.getLayer(lowerLayerName);
    }
    // This is reached only if the layer manager returns null for a lower layer name.
    return "Dravedor_ERP_No_More_Layer";
  }
}
