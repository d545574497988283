package dravedor.designer.services;

/**
 * 实体类代码服务，通过设计器IDE的代码操作处理实体类的方法。classId为"实体编号-子类型-子节点编号"，参数类型以"@"连接。
 */
public interface CodeService {

	/**
	 * 打开实体类以添加方法
	 */
	public boolean addMethod(String classId);

	/**
	 * 删除方法
	 */
	public boolean deleteMethod(String classId, String methodName, String parameterTypes);

	/**
	 * 在编辑器中打开方法
	 */
	public boolean editMethod(String classId, String methodName, String parameterTypes);

	/**
	 * 获取可以覆盖的方法
	 */
	public Object getMethodsCanbeOverride(String classId, String nodeName);

	/**
	 * 获取已实现的方法
	 */
	public Object getMethodsImplemented(String classId, String nodeName);

	/**
	 * 覆盖方法
	 */
	public boolean overrideMethod(String classId, String methodName, String nodeName, String parameterTypes);
}
