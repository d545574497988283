// Stand-in for the maker's dravedor.erp.framework.core.LayerDefiner: writes <layerDir>/Layer.xml,
// <layer><namespace/><name/><label/><version/><lowerLayer/><lowerLayerVersion/><enableSpec/></layer>.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LayerDefiner {
	public void defineLayer(String layerDir, String namespace, String name, String label, String version,
			String lowerLayer, String lowerLayerVersion, boolean enableSpec) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("layer");
		root.addElement("namespace").setText(namespace == null ? "" : namespace);
		root.addElement("name").setText(name);
		root.addElement("label").setText(label == null ? "" : label);
		root.addElement("version").setText(version == null ? "" : version);
		root.addElement("lowerLayer").setText(lowerLayer == null ? "" : lowerLayer);
		root.addElement("lowerLayerVersion").setText(lowerLayerVersion == null ? "" : lowerLayerVersion);
		root.addElement("enableSpec").setText(String.valueOf(enableSpec));
		try {
			FileUtils.writeDocumentToFile(new File(layerDir, "Layer.xml"), doc);
		} catch (IOException e) {
			throw new ERPException(String.format("生成层%s的定义文件时出现错误！", name), e);
		}
	}
}
