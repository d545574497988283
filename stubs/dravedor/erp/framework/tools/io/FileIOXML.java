// Stand-in for the maker's dravedor.erp.framework.tools.io.FileIOXML (dom4j documents in UTF-8 files).
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class FileIOXML {
	/** Throws ERPException when the file is missing or not well formed. */
	public static Document loadDocument(String path) {
		return FileUtils.readFileToDocument(new File(path));
	}

	/** Writes the document as it is (no reformatting, text kept), creating the folders. */
	public static boolean saveDocument(String path, Document doc) {
		File file = new File(path).getAbsoluteFile();
		file.getParentFile().mkdirs();
		OutputFormat format = new OutputFormat();
		format.setEncoding("UTF-8");
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
