/*
 * Implements the solution service by fetching a factory or manager from ObjectContainer on each
 * call and handing the work to it. createSolution passes its arguments straight to
 * SolutionFactory. createSolutionExtension first looks the named solution up in
 * SolutionDefinitionManager and rejects it if it is unknown or deployed as source. Only then does
 * it ask SolutionExtensionFactory to build the extension.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;

public class SolutionServiceImpl implements SolutionService {

  @Override
  public void createSolution(String solutionName, String solutionLabel, boolean bindObject,
      boolean bindIndustry) {
    SolutionFactory solutionFactory = ObjectContainer.getInstance(SolutionFactory.class);
    solutionFactory.createSolution(solutionName, solutionLabel, bindObject, bindIndustry);
  }

  @Override
  public void createSolutionExtension(String solutionName) {
    SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
    SolutionDefinition target = solutionDefinitionManager.getSolution(solutionName);
    // An unknown name fails here with an ERPException before any extension work starts.
    if (target == null) {
      throw new ERPException(String.format("方案【%s】不存在，请检查方案名称是否正确", solutionName));
    }
    
    // Solutions deployed in Source mode are refused, and any other deployment mode falls through
    // to the extension factory.
    if (target.getDeploymentMode() == SolutionDeploymentMode.Source) {
      throw new ERPException(String.format("方案【%s】源码形式部署，不允许创建扩展", solutionName));
    }
    
    SolutionExtensionFactory solutionExtensionFactory = ObjectContainer.getInstance(SolutionExtensionFactory.class);
    solutionExtensionFactory.createSolutionExtension(solutionName);
  }
}
