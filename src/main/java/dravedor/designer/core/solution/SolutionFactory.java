package dravedor.designer.core.solution;

/**
 * 方案工厂接口，用于管理方案的创建与回收
 */
public interface SolutionFactory {
	/**
	 * 创建方案
	 * 
	 * @param solutionName
	 * @param solutionLabel
	 * @param bindObject
	 * @param bindIndustry
	 */
	void createSolution(String solutionName, String solutionLabel, boolean bindObject, boolean bindIndustry);
	
	/**
	 * 回收方案
	 * 
	 * @param solutionName
	 */
	void recycleSolution(String solutionName);
}
