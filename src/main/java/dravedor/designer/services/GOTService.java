package dravedor.designer.services;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.result.EntityResult;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;
import java.util.Map;

/**
 * Entity operations. Most calls take and return their data as strings.
 */
public interface GOTService {

	/**
	 * 更新实体（独立调用）
	 * @param parameters 参数
	 * @return 结果
	 */
	public String updateEntityAlone(String parameters);

	/**
	 * 删除实体
	 * @param parameters 参数
	 * @return 结果
	 */
	public String deleteEntity(String parameters);

	/**
	 * 还原实体
	 * @param parameters 参数
	 * @return 结果
	 */
	public String revertEntity(String parameters);

	/**
	 * 获取节点的继承
	 * @param nodeType 节点类型
	 * @param entityId 实体编号
	 * @param innerId 内部节点编号
	 * @return 结果
	 */
	public String getNodeExtends(String nodeType ,String entityId ,String innerId);
	
	
	/**
	 * 获取节点的引用
	 */
	public String getNodeRef(String nodeType ,String entityId ,String innerId);
	
	/**
	 * 获取实体
	 * @param entityId 实体编号
	 * @return 实体节点
	 */
	public EntityNode getEntity(String entityId);


	/**
	 * 获取实体列表
	 * @param entityType 实体类型
	 * @return 实体列表
	 */
	public List<EntityNode> getEntity(EntityType entityType);

	/**
	 * 获取GOT实体
	 * @return GOT实体
	 */
	public Map<EntityType, Map<String, String>> getGOTEnttiys();

	/**
	 * 获取实体编号
	 * @param entityType 实体类型
	 * @return 实体编号
	 */
	public String getEntityId(EntityType entityType);

	/**
	 * 保存实体
	 * @param parameters 参数
	 * @return 结果
	 */
	public String saveEntity(String parameters);

	/**
	 * 保存菜单顺序
	 * @param parameters 参数
	 */
	public void saveMenuOrder(List<String> parameters);

	/**
	 * 获取菜单顺序
	 * @return 结果
	 */
	public List<String> getMenuOrder();

	/**
	 * 提升实体
	 */
	public String promoteEntity(String parameters);

	/**
	 * 同步GOT
	 * @return 结果文件路径
	 */
	public String syncGOT();
	
	/**
	 * 同步数据字典
	 * @return 结果文件路径
	 */
	public String syncDataDictionary();

	/**
	 * 同步
	 * @param parameters 参数
	 * @return 结果
	 */
	public String syncEntity(String parameters);

	/**
	 * 同步
	 * @param entityType 实体类型
	 * @return 结果
	 */
	public String syncEntitys(EntityType entityType);

	/**
	 * 打印记录
	 * @return 结果
	 */
	public String printRefGOT();

	/**
	 * 比较实体
	 * @param nowEntity 当前实体
	 * @param origEntity 原始实体
	 * @return 比较结果
	 */
	public EntityResult compareEntity(IEntity nowEntity,IEntity origEntity);

	/**
	 * 是否安全模式
	 */
	public boolean isSafeMode();

	/**
	 * 获取错误
	 */
	public Object getErrors();

	/**
	 * 设置设计文档
	 * @param entityId 实体编号
	 * @param innerId 内部节点编号
	 * @param design 设计
	 * @param remark 备注
	 */
	public void setDesignDoc(String entityId,String innerId,String design, String remark);

	/**
	 * 获取设计文档
	 * @param entityId 实体编号
	 * @param innerId 内部节点编号
	 * @return 设计文档
	 */
	public String getDesignDoc(String entityId, String innerId);

	/**
	 * 验证删除表字段
	 * @param entityId 实体编号
	 * @param fieldId 字段编号
	 * @return 验证结果
	 */
	public String validateDeleteTableField(String entityId, String fieldId);

	/**
	 * 导出模块
	 * @param parameters 参数
	 */
	public void exportModule(String parameters);
	
	/**
	 * 导入模块
	 */
	public void importModule(String parameters);
	
	/**
	 * 删除模块
	 */
	public void deleteModule(String parameters);
	
	/**
	 * 导出数据迁移脚本
	 * @param connectionMap 连接参数
	 * @param tables 表名列表
	 */
	public void exportDataTransferScript(String connectionMap, String tables);
	
	/**
	 * 同步列的顺序
	 * @param tableName 表名称
	 */
	public byte[] synchronizeColumnOrder(String tableName) ;
	
	/**
	 * 修改实体的创建层
	 * @param entityId 实体编号
	 * @param targetLayerName 目标层名称
	 */
	public void adjustCreatedLayer(String entityId, String targetLayerName , String targetSolutionName,String targetSolutionPluginName);
	
	/**
	 * 重新加载所有
	 */
	public void reloadGOT();
	
	/**
	 * 获取编辑用户
	 * @param layerName 层名称
	 * @param solutionName 方案名称
	 * @param solutionPluginName 方案插件名称
	 * @return 编辑用户
	 */
	public List<String> getEditUsers(String layerName , String solutionName , String solutionPluginName) ;
}
