package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency;

import java.io.File;
import java.util.List;

/**
 * <p>Description: 方案插件定义器，用于生成ApplicationPlugin.xml方案插件包定义文件</p>
 */
public interface SolutionPluginDefiner {

    /**
     * Older form that takes an explicit solution version and layer list and writes them as given.
     * Kept only so existing callers still work.
     */
    @Deprecated
    void defineSolution(String solutionName, String solutionVersion, String pluginId, String pluginName, String pluginVersion, String label, List<SolutionPluginLayerDependency> layerDependencies, File solutionPluginDir);

    /**
     * Same as the overload above, but without a plugin id. The default implementation draws a new
     * random id on every call.
     */
    @Deprecated
    void defineSolution(String solutionName, String solutionVersion, String pluginName, String pluginVersion, String label, List<SolutionPluginLayerDependency> layerDependencies, File solutionPluginDir);

    /**
     * 定义方案插件包
     *
     * @param solutionName 所属方案的名称
     * @param pluginId 当前方案插件所拥有的方案插件ID
     * @param pluginName 方案插件名称
     * @param pluginVersion 方案插件版本
     * @param pluginLabel 方案插件的标签
     * @param dependencies 方案插件的依赖
     * @param solutionPluginDir 生成的方案插件存放的目录
     */
    void defineSolutionPlugin(String solutionName, String pluginId, String pluginName, String pluginVersion, String pluginLabel, List<Dependency> dependencies, File solutionPluginDir);
}
