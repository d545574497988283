/*
 * Fills the binary folder of an extension package with a jar of compiled classes, a source jar and
 * a copy of the lib folder. packSolutionExtensionSource runs them in that order and turns any
 * failure of the class jar or lib copy into a WARN ERPException. A failure in the source jar is
 * only logged. Both jar writers walk a root folder recursively and keep only paths accepted by
 * isPack. Files become DEFLATED entries and folders become empty STORED entries.
 */
package dravedor.designer.core.extension;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.io.filefilter.TrueFileFilter;

public class SolutionExtensionSourcePackerImpl implements SolutionExtensionSourcePacker {
	private static Logger log = Logger.getLogger(SolutionExtensionSourcePackerImpl.class);

	public void packSolutionExtensionSource(String solution, File destDir) {
		try {
			if (!destDir.exists()) {
				destDir.mkdirs();
			}

			// 将编译后的class资源打成jar包
			log.debug("pack class");
			// Any IOException from the class jar skips the source jar and lib copy and reaches the
			// outer catch.
			packClass(solution,destDir);

			log.debug("pack source");
			// The inner catch keeps a source-jar failure from stopping the lib copy.
			try {
				packSource(solution, destDir);
			} catch (Exception e) {
				// 源码打包失败不影响后续的其他资源打包，仅记录异常
				log.warn(
						String.format("打包方案扩展包源码时出现错误：%s", solution) , e);
			}

			log.debug("pack lib");
			// 如果含有lib资源
			File solutionExtensionLibDir = ObjectContainer
					.getInstance(SolutionExtensionLocator.class).getSolutionExtensionLibDir(solution);
			// The lib folder is optional; when it exists it is copied into destDir.
			if (solutionExtensionLibDir.exists()) {
				FileUtils.copyDirectoryToDirectory(solutionExtensionLibDir, destDir);
			}
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.WARN,String.format("打包方案扩展包源码时出现错误：%s", solution),
					e);
		}
	}

	private void packClass(String solutionName, File destDir) throws IOException {
		// Output is <solution>.ext.jar; the source jar written later uses a different name, so the
		// two never overwrite each other.
		File destJarFile = new File(destDir, solutionName + ".ext.jar");
		destJarFile.getParentFile().mkdirs();

		// 写入JAR包头信息
		Manifest jarManifest = new Manifest();
		Attributes attrs = jarManifest.getMainAttributes();
		attrs.put(new Attributes.Name("Manifest-Version"), "1.0");
		attrs.put(new Attributes.Name("Sealed"), "true");
		// The jar records the running framework version in its manifest.
		attrs.put(new Attributes.Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());

		try (JarOutputStream os = new JarOutputStream(new FileOutputStream(destJarFile), jarManifest)) {
			// 方案扩展包的classes目录
			File rootFile = ObjectContainer.getInstance(SolutionExtensionLocator.class)
					.getSolutionExtensionClassesDir(solutionName);
			// 使用递归算法，遍历全部文件及目录
			Collection<File> paths = FileUtils.listFilesAndDirs(rootFile, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			// 根目录不打包
			paths.remove(rootFile);

			for (File childFile : paths) {
				// 去除项目的根路径
				String relativePath = childFile.getAbsolutePath()
						.substring(rootFile.getAbsolutePath().length() + 1);

				if (isPack(relativePath,solutionName)) {
					// 如果是文件
					if (childFile.isFile()) {
						JarEntry childJarEntry;
						// Zip entry names use '/', so Windows separators are replaced.
						childJarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
						childJarEntry.setMethod(ZipEntry.DEFLATED);
						childJarEntry.setTime(childFile.lastModified());
						os.putNextEntry(childJarEntry);
						byte[] buffer = new byte[4096];
						// 读取文件内容，随后写入JAR包
						try (InputStream inputStream = new FileInputStream(childFile)) {
							int count;
							while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
								os.write(buffer, 0, count);
							}
						}
					}
					// 如果是目录
					else {
						// 目录写入大小为0的STORED条目
						JarEntry dirEntry = new JarEntry(
								relativePath.replace(File.separatorChar, '/') + "/");
						// A STORED entry must have its size and CRC set before putNextEntry; zero
						// fits an empty folder entry.
						dirEntry.setMethod(JarEntry.STORED);
						dirEntry.setSize(0);
						dirEntry.setCrc(0);
						dirEntry.setTime(childFile.lastModified());
						os.putNextEntry(dirEntry);
					}
				}
			}
		}
	}

	private void packSource(String solutionName, File destDir) throws IOException {
		SolutionExtensionDefinitionManager solutionExtensionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);

		// 获取方案扩展包定义
		SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionManager
				.getSolutionExtension(solutionName);

		// Output is <solution>-source.ext.jar, written next to the class jar.
		File destJarFile = new File(destDir, String.format("%s-source%s", solutionName, ".ext.jar"));
		destJarFile.getParentFile().mkdirs();

		// 写入JAR包头信息
		Manifest jarManifest = new Manifest();
		Attributes attrs = jarManifest.getMainAttributes();
		attrs.put(new Attributes.Name("Manifest-Version"), "1.0");
		attrs.put(new Attributes.Name("Sealed"), "true");

		try (JarOutputStream os = new JarOutputStream(new FileOutputStream(destJarFile), jarManifest)) {
			// 方案扩展包的源码根目录
			File rootFile = ObjectContainer.getInstance(SolutionExtensionLocator.class)
					.getSolutionExtensionSourceRootDir(solutionName);
			// 使用递归算法，遍历全部文件
			Collection<File> paths = FileUtils.listFiles(rootFile, TrueFileFilter.TRUE, TrueFileFilter.TRUE);

			for (File childFile : paths) {
				// 去除项目的根路径
				String relativePath = childFile.getAbsolutePath()
						.substring(rootFile.getAbsolutePath().length() + 1);

				// The filter name here comes from the solution definition the extension belongs
				// to, while packClass uses the extension name passed in.
				if (isPack(relativePath,solutionExtensionDefinition.getSolutionDefinition().getSolutionName()))
				{
					// 如果是文件
					if (childFile.isFile()) {
						JarEntry childJarEntry;
						childJarEntry = new JarEntry(relativePath.replace(File.separatorChar, '/'));
						childJarEntry.setMethod(JarEntry.DEFLATED);
						childJarEntry.setTime(childFile.lastModified());
						os.putNextEntry(childJarEntry);
						byte[] buffer = new byte[4096];
						// 读取文件内容，随后写入JAR包
						try (InputStream inputStream = new FileInputStream(childFile)) {
							int count;
							while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
								os.write(buffer, 0, count);
							}
						}
					}
					// 如果是目录
					else {
						// 目录写入大小为0的STORED条目
						JarEntry dirEntry = new JarEntry(
								relativePath.replace(File.separatorChar, '/') + "/");
						dirEntry.setMethod(JarEntry.STORED);
						dirEntry.setSize(0);
						dirEntry.setCrc(0);
						dirEntry.setTime(childFile.lastModified());
						os.putNextEntry(dirEntry);
					}
				}
			}
		}
	}

	/**
	 * Only the extension's own package <solution>/layers/ext is packed, with its parent folders.
	 */
	private boolean isPack(String relativePath,String solutionName) {
		// A blank path cannot be placed against the extension folder and is skipped.
		if (StringHelper.isBlank(relativePath)) {
			return false;
		}
		// The trailing '/' on both strings limits matches to whole folder names. For solution
		// "a.b" the target is "a/b/layers/ext/": "a/b/layers/ext/X.class/" matches as a child,
		// "a/" matches as a parent, and "a/bx/" does not match.
		String path = relativePath.replace(File.separatorChar, '/') + "/";
		String extensionDir = solutionName.replace('.', '/') + "/layers/ext/";
		return path.startsWith(extensionDir) || extensionDir.startsWith(path);
	}
}
