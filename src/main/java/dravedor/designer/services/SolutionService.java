package dravedor.designer.services;

/**
 * Creation of solutions and solution extensions.
 */
public interface SolutionService {

    /**
     * 创建方案
     * @param newSolutionName 新方案名称
     * @param sourceSolutionName 源方案名称
     * @param selectOnly 只选择
     * @param createTables 创建表
     */
    public void createSolution(String newSolutionName, String sourceSolutionName, boolean selectOnly, boolean createTables);
    
    /**
     * 创建方案扩展
     * @param newSolutionExtension 新方案扩展
     */
    public void createSolutionExtension(String newSolutionExtension);
}
