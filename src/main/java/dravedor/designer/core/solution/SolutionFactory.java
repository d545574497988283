package dravedor.designer.core.solution;

/**
 * 方案工厂接口，用于管理方案的创建与回收
 */
public interface SolutionFactory {
	/**
	 * 创建方案
	 * 
	 * @param solutionId
	 * @param solutionName
	 * @param createSource
	 * @param createModel
	 */
	void createSolution(String solutionId, String solutionName, boolean createSource, boolean createModel);
	
	/**
	 * 回收方案
	 * 
	 * @param solutionName
	 */
	void recycleSolution(String solutionName);
}
