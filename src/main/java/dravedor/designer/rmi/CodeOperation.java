package dravedor.designer.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * 设计器IDE提供的代码操作远程服务，绑定在rmi://127.0.0.1:&lt;PortPrefix*10+9&gt;/code。
 * 类型以完全限定名给出，方法以名称及参数类型数组给出。
 */
public interface CodeOperation extends Remote {

	/**
	 * 在编辑器中打开类型的方法；方法名及参数类型为null时只打开类型
	 */
	public void openMethodInEditor(String typeName, String methodName, String[] parameterTypes) throws RemoteException;

	/**
	 * 删除类型中的方法
	 */
	public void deleteMethod(String typeName, String methodName, String[] parameterTypes) throws RemoteException;

	/**
	 * 在类型中覆盖父类的方法
	 */
	public void overrideMethod(String typeName, String methodName, String nodeName, String[] parameterTypes) throws RemoteException;

	/**
	 * 获取类型可覆盖而未实现的方法，每个方法含modifier(Integer)及parameterTypes(String[])
	 */
	public List<Map<String, Object>> getTypeUnImplementMethods(String entityName, String typeName, String nodeName) throws RemoteException;

	/**
	 * 获取类型已实现的方法，每个方法含modifier(Integer)及parameterTypes(String[])
	 */
	public List<Map<String, Object>> getTypeImplementMethods(String entityName, String typeName, String nodeName) throws RemoteException;
}
