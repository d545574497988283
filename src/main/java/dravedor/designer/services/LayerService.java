package dravedor.designer.services;

import java.util.List;

/**
 * Layer, solution and edit-scope queries and changes.
 */
public interface LayerService {

    /**
     * 获取当前层
     * @return 当前层
     */
    public String getCurrentLayer();

    /**
     * 获取当前方案名称
     * @return 当前方案名称
     */
    public String getCurrentSolutionName();
    
    /**
     * 获取当前方案插件名称
     * @return 当前方案插件名称
     */
    public String getCurrentSolutionPluginName();

    /**
     * 获取当前用户号
     * @return 当前用户号
     */
    public String getCuurentUserId();

    /**
     * 获取层列表
     * @return 层列表
     */
    public List<String> getLayers();

    /**
     * 创建层
     * @param layerName 新层名称
     * @param namespace 命名空间
     * @param label 标签
     * @param enableSpec 启用规范
     */
    public void createLayer(String layerName, String namespace, String label, boolean enableSpec);

    /**
     * 回收层
     * @param layerName 层名称
     */
    public Object recycleLayer(String layerName);

    /**
     * 打包层
     * @param layerName 层名称
     * @param version 版本
     * @param multiLayer 连同下层打包
     */
    public void packLayer(String layerName, String version, boolean multiLayer);

    /**
     * 获取可以编辑的层列表
     * @return 可以编辑的层列表
     */
    public List<String> getCanEditLayerList();
    
    /**
     * 获取可以编辑的方案列表
     * @return 可以编辑的方案列表
     */
    public List<String> getCanEditSolutionList();
    
    /**
     * 获取可以编辑的方案插件列表中的方案列表
     * @return 可以编辑的方案插件列表中的方案列表
     */
    public List<String> getSolutionListForSourcePlugin();
    
    /**
     * 获取可以编辑的方案插件列表
     * @return 可以编辑的方案插件列表
     */
    public List<String> getCanEditSolutionPluginList(String sourceSolution);
    
    /**
     * 获取可以编辑的扩展列表
     * @return 可以编辑的扩展列表
     */
    public List<String> getCanEditExtensionList();
      
    /**
     * 切换编辑范围
     * @param isAppLayerEditable 是否可以编辑应用层
     * @param solutionName 方案名称
     * @param solutionPlugin 方案插件
     * @param extension 扩展号
     */
    public void switchEditScope(String isAppLayerEditable, String solutionName, String solutionPlugin, String extension);
}
