package dravedor.designer.services;

/**
 * 模块服务：模块是实体编号以同一前缀开头的实体
 */
public interface ModuleService {

	/**
	 * 把实体编号以前缀开头的实体文件导出为一个zip，保存在容器目录的designer/tmp/modules/Module_&lt;前缀&gt;.zip
	 * @return 模块文件相对容器目录的路径
	 */
	public String exportModule(String entityPrefix);

	/**
	 * 把模块zip中的实体导入当前层，然后重新加载GOT
	 * @param moduleFile 模块文件，相对路径以容器目录为起点
	 */
	public void importModule(String moduleFile);

	/**
	 * 通过实体管理器删除实体编号以前缀开头的实体
	 */
	public void deleteModule(String entityPrefix);
}
