/*
 * Maps an entity id to the XML file that stores it.
 */
package dravedor.designer.core;

import java.io.File;

/**
 * 定位GOT实体的XML文件
 */
public interface GOTEntityLocator {
	File getEntityXml(String entityId);
}
