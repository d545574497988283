// Stand-in for part of the maker's framework: what layer, solution, plugin and extension definitions
// share, the entity files of a model. A model is a folder holding got/<type folder>/<name>.xml, or a
// deployed package: a zip holding the definition file and model/<x>.got, a zip of that model folder.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class GOTModel {
	/** The folder that holds got/ (for a zip package: where its source would be). */
	protected final File modelDir;

	/** The deployed zip package, or null. */
	protected final File pack;

	protected GOTModel(File modelDir, File pack) {
		this.modelDir = modelDir;
		this.pack = pack;
	}

	/** The raw XML of every entity file of the type, read now. */
	public List<byte[]> getEntityBytes(EntityType type) {
		List<byte[]> result = new ArrayList<>();
		String dir = gotDir(type) + "/";
		try {
			if (pack == null) {
				for (File file : entityFiles(type)) {
					result.add(Files.readAllBytes(file.toPath()));
				}
				return result;
			}
			try (ZipFile zip = new ZipFile(pack)) {
				ZipEntry got = zip.stream().filter(e -> e.getName().startsWith("model/") && e.getName().endsWith(".got"))
						.findFirst().orElse(null);
				if (got != null) {
					try (ZipInputStream in = new ZipInputStream(zip.getInputStream(got))) {
						for (ZipEntry e; (e = in.getNextEntry()) != null;) {
							String name = e.getName();
							if (name.startsWith(dir) && name.endsWith(".xml") && name.indexOf('/', dir.length()) < 0) {
								result.add(in.readAllBytes());
							}
						}
					}
				}
			}
		} catch (IOException e) {
			throw new ERPException(String.format("读取%s的%s实体错误", pack == null ? modelDir : pack, type), e);
		}
		return result;
	}

	/** The entity's file (it may not exist); null for a zip package. */
	public File getEntityFile(EntityType type, String entityName) {
		return pack != null ? null : new File(modelDir, gotDir(type) + "/" + entityName + ".xml");
	}

	/** The entity files of the type in the model folder, by name. */
	protected List<File> entityFiles(EntityType type) {
		return pack != null ? Collections.emptyList()
				: list(new File(modelDir, gotDir(type)), f -> f.isFile() && f.getName().endsWith(".xml"));
	}

	/** got/<type folder> */
	private static String gotDir(EntityType type) {
		return "got/" + GOTDom4jUtils.getEntityTypeRelativePath(type);
	}

	/** The folders and the files ending in suffix in the folder, by name. */
	public static List<File> roots(File parent, String suffix) {
		return list(parent, f -> f.isDirectory() || suffix != null && f.getName().endsWith(suffix));
	}

	private static List<File> list(File dir, FileFilter filter) {
		File[] files = dir.listFiles(filter);
		if (files == null) {
			return Collections.emptyList();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	/** The root element of the definition file in a folder or zip, or null when there is none. */
	public static Element readDefinition(File root, String fileName) {
		try {
			if (!root.isFile()) {
				File file = new File(root, fileName);
				return file.isFile() ? new SAXReader().read(file).getRootElement() : null;
			}
			try (ZipFile zip = new ZipFile(root)) {
				ZipEntry entry = zip.getEntry(fileName);
				if (entry == null) {
					return null;
				}
				try (InputStream in = zip.getInputStream(entry)) {
					return new SAXReader().read(in).getRootElement();
				}
			}
		} catch (IOException | DocumentException e) {
			throw new ERPException(String.format("读取%s中的%s错误", root.getAbsolutePath(), fileName), e);
		}
	}

	/** The name a root stands for: the folder name, or the file name without suffix. */
	public static String nameOf(File root, String suffix) {
		String name = root.getName();
		return root.isFile() && name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
	}
}
