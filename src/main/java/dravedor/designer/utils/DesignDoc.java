/*
 * Stores and reads design notes as XML files in a docs folder under TargetProject.SERVER_PATH, one
 * file per entity id or entity and inner id pair. setDoc writes a root element holding design and
 * remark text, and getDoc returns that root serialised as XML, or null when the file is missing or
 * fails to load. Both turn the literal string "null" into a real null before the file name is
 * built.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 设计文档存储
 */
public class DesignDoc {
    private static String path = TargetProject.SERVER_PATH + "/designer/docs/";

    /**
     * The name is "<entityId>.xml" or "<entityId>_<innerId>.xml", and a null entityId concatenates
     * as "null". The canonical-path check throws IllegalArgumentException for any id that resolves
     * outside the docs folder, such as one containing "../".
     */
    private static String filePath(String entityId, String innerId) {
        String fileName;
        if (innerId == null) {
            fileName = entityId + ".xml";
        } else {
            fileName = entityId + "_" + innerId + ".xml";
        }
        File base = new File(path);
        File file = new File(base, fileName);
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("invalid document id: " + fileName);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path + fileName;
    }

    public static String getDoc(String entityId, String innerId) {
        if ("null".equals(innerId)) {
            innerId = null;
        }
        if ("null".equals(entityId)) {
            entityId = null;
        }

        // filePath runs twice here, so the path check also runs twice.
        if (new File(filePath(entityId, innerId)).exists()) {
            Document doc = FileIOXML.loadDocument(filePath(entityId, innerId));
            if (doc == null) {
                return null;
            }
            return doc.getRootElement().asXML();
        } else {
            return null;
        }
    }

    public static void setDoc(String entityId, String innerId, String txtDesign, String txtRemark) {
        if ("null".equals(innerId)) {
            innerId = null;
        }
        if ("null".equals(entityId)) {
            entityId = null;
        }

        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("root");
        Element design = root.addElement("design");
        Element remark = root.addElement("remark");
        design.setText(txtDesign);
        remark.setText(txtRemark);
        File dir = new File(path);
        // The docs folder is created on the first write if it does not exist.
        if(!dir.exists()) {
        	dir.mkdirs();
        }
        FileIOXML.saveDocument(filePath(entityId, innerId), doc);
    }
}
