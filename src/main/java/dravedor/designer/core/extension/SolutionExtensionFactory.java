package dravedor.designer.core.extension;

/**
 * 方案扩展包工厂，用于创建方案扩展包
 */
public interface SolutionExtensionFactory {
	/**
	 * 为二进制形式部署的方案创建源码形式的方案扩展包
	 * 
	 * @param solutionName 方案名称
	 */
	void createSolutionExtension(String solutionName);
}
