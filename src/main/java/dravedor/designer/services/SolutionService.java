package dravedor.designer.services;

/**
 * Creation of solutions and solution extensions.
 */
public interface SolutionService {

    /**
     * 创建方案
     * @param solutionName 方案名称
     * @param solutionLabel 方案标签
     * @param bindObject 是否拴定对象层
     * @param bindIndustry 是否拴定行业层
     */
    public void createSolution(String solutionName, String solutionLabel, boolean bindObject, boolean bindIndustry);
    
    /**
     * 创建方案扩展
     * @param solutionName 所扩展方案的名称
     */
    public void createSolutionExtension(String solutionName);
}
