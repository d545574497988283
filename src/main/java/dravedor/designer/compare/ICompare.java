/*
 * Declares comparison of a current entity against an original one. Each side can be given as file
 * paths or XML text, as files, as dom4j root elements or as built entities, and two GOT inputs can
 * be compared entity by entity.
 */
package dravedor.designer.compare;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.result.EntityResult;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

/**
 * 实体比较
 */
public interface ICompare {

	/**
	 * @param type 1 文件路径，2 XML文本
	 */
	Object compareEntity(int type, String nowEntity, String origEntity);

	EntityResult compareEntity(File nowEntity, File origEntity);

	EntityResult compareEntity(Element nowEntityRoot, Element origEntityRoot);

	EntityResult compareEntity(IEntity nowEntity, IEntity origEntity);

	List<EntityResult> compareGOT(File nowGot, File origGot);
}
