package dravedor.designer.core.solution;

import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.solution.SolutionGOTDependency;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;

import java.io.File;
import java.util.List;

/**
 * <pre>
 * 方案定义文件组织类
 * </pre>
 */
public interface SolutionDefiner {	
	
	/**
	 * 定义方案
	 * 
	 * @param solutionDir
	 * @param solutionId
	 * @param solutionName
	 * @param label
	 * @param version
	 * @param desc
	 * @param layerDependencies
	 * @param gotDependencies
	 */
	@Deprecated
	void defineSolution(File solutionDir, String solutionId, String solutionName, String label, String version, String desc,
			List<SolutionLayerDependency> layerDependencies,
			List<SolutionGOTDependency> gotDependencies);
	
	/**
	 * 定义方案V2
	 * 
	 * @param solutionId
	 * @param solutionName
	 * @param label
	 * @param version
	 * @param dependencies
	 * @param solutionDir
	 */	
	void defineSolution(String solutionId, String solutionName, String label, String version,
			List<Dependency> dependencies, File solutionDir);	
}
