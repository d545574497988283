package dravedor.designer.services;

import java.util.Map;

/**
 * Kettle数据迁移脚本服务
 */
public interface KettleService {

	/**
	 * 导出数据迁移脚本：生成Kettle转换(.ktr)，把表的数据从源连接复制到目标连接，保存在容器目录的designer/tmp/kettles下
	 * @param connectionMap 两个连接的参数，键为source.X及target.X，X为type(缺省MYSQL)、server、port、database、username、password
	 * @param tables 表实体名称，为null时导出全部表
	 * @return 脚本文件相对容器目录的路径
	 */
	public String exportDataTransferScript(Map<String, String> connectionMap, String[] tables);
}
