/*
 * One call per solution name; the caller chooses the destination directory.
 */
package dravedor.designer.core.extension;

import java.io.File;

/**
 * 将方案扩展包的classes、源码及lib目录打包到目标目录
 */
public interface SolutionExtensionSourcePacker {
	void packSolutionExtensionSource(String solution, File destDir);
}
