// Stand-in for the maker's dravedor.erp.framework.tools.io.FileIO (UTF-8 text files, results as booleans).
package dravedor.erp.framework.tools.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

public class FileIO {
	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/** The whole text, or null when the file is missing or unreadable. */
	public static String load(String path) {
		try {
			return new File(path).isFile() ? FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** Writes the text, creating the folders. */
	public static boolean save(String path, String text) {
		try {
			FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** True when the file is gone afterwards, also when it never existed. */
	public static boolean delete(String path) {
		File file = new File(path);
		return file.delete() || !file.exists();
	}

	/** False when from is missing; also renames when only the case differs. */
	public static boolean rename(String from, String to) {
		File source = new File(from);
		if (!source.exists()) {
			return false;
		}
		if (source.getAbsolutePath().equals(new File(to).getAbsolutePath())) {
			return true;
		}
		try {
			new File(to).getAbsoluteFile().getParentFile().mkdirs();
			Files.move(source.toPath(), new File(to).toPath());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean findOrCreateFolder(String path) {
		File dir = new File(path);
		dir.mkdirs();
		return dir.isDirectory();
	}

	/** Deletes the folder with all it holds; true also when it is absent. */
	public static boolean xDeleteFolder(String path) {
		File dir = new File(path);
		try {
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			return false;
		}
		return !dir.exists();
	}
}
