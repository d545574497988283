package dravedor.designer.services;

import java.util.List;

/**
 * Layer, solution and edit-scope queries and changes.
 */
public interface LayerService {

    /**
     * 获取当前的持续集成分支
     * @return 当前的持续集成分支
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
     * 获取持续集成分支列表
     * @return 持续集成分支列表
     */
    public List<String> getLayers();

    /**
     * 创建层
     * @param newLayerName 新层名称
     * @param userId 用户号
     * @param comment 注释
     * @param buildFireHydrant 构建消防栓
     */
    public void createLayer(String newLayerName, String userId, String comment, boolean buildFireHydrant);

    /**
     * 回收层
     * @param newLayerName 新层名称
     */
    public Object recycleLayer(String newLayerName);

    /**
     * 打包层
     * @param newLayerName 新层名称
     * @param comment 注释
     * @param buildFireHydrant 构建消防栓
     */
    public void packLayer(String newLayerName, String comment, boolean buildFireHydrant);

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
