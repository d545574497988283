/*
 * Decides view, edit and delete rights for a GOT entity. Viewing depends only on the entity's
 * public flag, and deleting uses exactly the edit rule. Editing compares the current layer from
 * LayerService with the layer the entity was created in. It also checks the owning solution,
 * plugin or extension definition for Source deployment mode and compares the owner with the
 * solution or plugin current in LayerChainContext. A final layer-level check can still deny edits,
 * except in the plg branch, which returns directly.
 */
package dravedor.designer.core;

import dravedor.designer.got.Entity;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;

class GOTEntityAuthorizationManagerForSolutionsImpl implements GOTEntityAuthorizationManager {

	public boolean canView(Entity entity) {
		return entity.isPublic();
	}

	public boolean canEdit(Entity entity) {
		// This starting value survives only when the current layer is not app, plg or ext; those
		// branches overwrite it without regard to the final flag.
		boolean canEdit = !entity.isFinal();
		String currentLayer = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
		// In app, edits need all four: created in app, a solution entity, a Source-mode solution,
		// and that solution being the current one.
		if("app".equals(currentLayer)){
			SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
			if("app".equals(entity.getCreatedLayer()) && entity.isSolutionEntity() && solutionDefinitionManager.getSolution(entity.getSolutionName()).getDeploymentMode() == SolutionDeploymentMode.Source && entity.getSolutionName().equals(LayerChainContext.getCurrentSolutionName())){
				canEdit = true;
			}else{
				canEdit = false;
			}
		}else if("plg".equals(currentLayer)){
			// The plg branch returns directly, so the layer-level check at the end never applies
			// to it.
			SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
			// A plugin-created entity is editable only when its plugin is Source-mode and is the
			// current plugin.
			if("plg".equals(entity.getCreatedLayer())){
				SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(entity.getSolutionPluginName());
				if(solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source && entity.getSolutionPluginName().equals(LayerChainContext.getCurrentSolutionPluginName())){
					return true;
				}
			}else if("app".equals(entity.getCreatedLayer())){
				// An app-created entity is editable when the current plugin belongs to the
				// entity's solution; the current plugin comes from LayerService here, not
				// LayerChainContext.
				SolutionPluginDefinition currentSolutionPlugin = solutionPluginDefinitionManager.getSolutionPlugin(ObjectContainer.getInstance(LayerService.class).getCurrentSolutionPluginName());
				if(currentSolutionPlugin.getSolutionName().equals(entity.getSolutionName())){
					return true;
				}
			}
			// Entities created in any other layer are read-only in plg.
			return false;
		}else if("ext".equals(currentLayer)){
			// In ext, app- or ext-created solution entities need a Source-mode extension for their
			// solution, and that solution must be current.
			if(("app".equals(entity.getCreatedLayer()) || "ext".equals(entity.getCreatedLayer())) && entity.isSolutionEntity() && ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(entity.getSolutionName()).getDeploymentMode() == SolutionExtensionDeploymentMode.Source && entity.getSolutionName().equals(LayerChainContext.getCurrentSolutionName()) ){
				canEdit = true;
			} else if(entity.isSolutionPluginEntity()){
				String solutionPlugin = entity.getSolutionPluginName();
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPlugin);
				SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionPluginDefinition.getSolutionName());
				if(solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source && solutionPluginDefinition.getSolutionName().equals(LayerChainContext.getCurrentSolutionName()) ){
					canEdit = true;
				}else{
					canEdit = false;
				}
			}else {
				canEdit = false;
			}
		}
		LayerLevelManager layerLevelManager = ObjectContainer.getInstance(LayerLevelManager.class);
		//<当前所在曾的层级>
		if(layerLevelManager.getLayerLevel(currentLayer) > 6 && layerLevelManager.getLayerLevel(entity.getCreatedLayer()) <= 6){
			canEdit = false;
		}
		return canEdit;
	}

	public boolean canDelete(Entity entity) {
		return canEdit(entity);
	}

}
