// Stand-in for the maker's dravedor.erp.framework.core.LayerValidator (checks that a layer can be packed).
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

public class LayerValidator {
	/** Throws ERPException unless the layer exists, is deployed as source and has Layer.xml and got/. */
	public void validate(String layerName) {
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
		if (layer == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在名称为%s的层！", layerName));
		}
		if (layer.getDeploymentMode() != LayerDeploymentMode.Source) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层%s非源码形式部署！", layerName));
		}
		if (!new File(layer.getLayerDir(), "Layer.xml").isFile()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层%s的定义文件Layer.xml不存在！", layerName));
		}
		if (!new File(layer.getLayerModelDir(), "got").isDirectory()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("层%s的模型目录不存在！", layerName));
		}
	}
}
