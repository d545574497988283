package dravedor.designer.core.extension;

/**
 *
 * 方案扩展包序列化：将当前方案扩展包中的源码形式文件序列化为私有协议的二进制包。
 *
 * @Description: 方案扩展包序列化 主要步骤： 1、打包GOT资源 2、打包Java资源 3、打包前端资源 4、整体打包为zip结构
 *
 */
public interface SolutionExtensionSerializer {
	/**
	 *
	* 将方案扩展包序列化为私有协议的二进制包。
	*
	* @param solution
	*            方案扩展包名称
	* @param version:
	*            方案扩展包的版本号
	 */
	void packSolutionExtension(String solution, String version);
}
