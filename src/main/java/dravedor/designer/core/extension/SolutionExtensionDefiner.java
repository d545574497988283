/*
 * Takes the solution name, the package version, the framework version and a target directory, and
 * writes the definition into that directory.
 */
package dravedor.designer.core.extension;

/**
 * 方案扩展包定义器：生成方案扩展包定义文件Extension.xml
 */
public interface SolutionExtensionDefiner {
	void defineSolutionExtension(String solutionName, String version, String frameworkVersion, String solutionExtensionDir);
}
