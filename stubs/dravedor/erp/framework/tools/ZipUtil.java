// Stand-in for the maker's dravedor.erp.framework.tools.ZipUtil (zips files and folders).
package dravedor.erp.framework.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	/**
	 * Zips each file, and each folder with all it holds, as entries named basePath + name. Creates
	 * the zip's folder; a null array gives an empty zip.
	 */
	public static void zipFiles(File zipFile, String basePath, File[] files) throws IOException {
		File target = zipFile.getAbsoluteFile();
		target.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
			if (files != null) {
				for (File file : files) {
					add(out, file, basePath + file.getName(), target);
				}
			}
		}
	}

	private static void add(ZipOutputStream out, File file, String name, File target) throws IOException {
		// the zip being written may sit inside a folder being zipped
		if (file.getAbsoluteFile().equals(target)) {
			return;
		}
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					add(out, child, name + "/" + child.getName(), target);
				}
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), out);
			out.closeEntry();
		}
	}
}
