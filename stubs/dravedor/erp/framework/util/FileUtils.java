// Stand-in for the maker's dravedor.erp.framework.util.FileUtils: commons-io's FileUtils plus the
// framework's temp folder and dom4j document files.
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class FileUtils extends org.apache.commons.io.FileUtils {
	private static volatile File tempDirectory;

	public static void setTempDirectory(File dir) {
		tempDirectory = dir;
	}

	/** The folder set by setTempDirectory, else java.io.tmpdir. */
	public static File getTempDirectory() {
		File dir = tempDirectory;
		return dir != null ? dir : org.apache.commons.io.FileUtils.getTempDirectory();
	}

	public static Document readFileToDocument(File file) {
		try {
			SAXReader reader = new SAXReader();
			reader.setEncoding("UTF-8");
			return reader.read(file);
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取XML文件%s错误", file.getAbsolutePath()), e);
		}
	}

	/** Writes the document indented, in UTF-8, creating the folders. */
	public static void writeDocumentToFile(File file, Document doc) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setNewLineAfterDeclaration(false);
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.flush();
		}
	}
}
