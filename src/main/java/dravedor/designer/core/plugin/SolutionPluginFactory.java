package dravedor.designer.core.plugin;

/**
 * <p>Description: 方案插件工厂</p>
 */
public interface SolutionPluginFactory {

    /**
     * 创建方案插件
     * @param solutionName 所属方案名称
     * @param pluginName 方案插件名称
     * @param label 方案插件的标签
     * @param bindObject 是否拴定对象
     * @param bindIndustry 是否拴定行业
     */
    void createSolutionPlugin(String solutionName, String pluginName, String label,
                              boolean bindObject, boolean bindIndustry);

    /**
     * 回收指定方案插件
     * @param solutionPluginName 方案插件名称
     */
    void recycleSolutionPlugin(String solutionPluginName);
}
