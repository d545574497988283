package dravedor.designer.core.plugin;

/**
 * <p>Description: 方案插件工厂</p>
 */
public interface SolutionPluginFactory {

    /**
     * 创建方案插件
     * @param solutionName 所属方案名称
     * @param pluginName 方案插件名称
     * @param pluginVersion 方案插件版本
     * @param preCreate 是否进行模型包预制，true表示需要进行，false标识无需执行预制
     * @param createPlugin2Db 是否需要将方案插件信息插入数据库
     */
    void createSolutionPlugin(String solutionName, String pluginName, String pluginVersion,
                              boolean preCreate, boolean createPlugin2Db);

    /**
     * 回收指定方案插件
     * @param solutionPluginName 方案插件名称
     */
    void recycleSolutionPlugin(String solutionPluginName);
}
