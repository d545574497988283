package dravedor.designer.core;

import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

/**
 * 定位GOT实体的XML及Java文件
 */
public interface GOTEntityLocator {
	File getEntityXml(String entityId);

	File getEntityJava(String entityId);

	File getEntityXml(EntityType entityType, String entityName);
}
