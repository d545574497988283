/*
 * Shared diff logic for two versions of model entities, given as file paths, XML text, dom4j
 * elements or built IEntity objects. Every input form is turned into an IEntity through the
 * EntityBuilder singleton and then passed to compareEntity(IEntity, IEntity), which subclasses
 * supply. The attribute and property helpers use the same two-pass scheme. A pass over the orig
 * list gives code 2 to keys missing from the now list and code 3 to changed values. A pass over
 * the now list then gives code 1 to keys missing from orig. Matching is by key or name, using
 * linear scans.
 */
package dravedor.designer.compare;

import dravedor.designer.compare.entity.Attribute;
import dravedor.designer.compare.entity.EntityBuilder;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.compare.result.AttributeResult;
import dravedor.designer.compare.result.EntityResult;
import dravedor.designer.compare.result.Grade;
import dravedor.designer.compare.result.PropertyResult;

import info.dravedor.got.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class AbstractCompare implements ICompare {

	/**
	 * Accepts file names ending in .xml in any letter case, so "A.XML" passes and "a.xmlx" does
	 * not.
	 */
	protected class XMLFileter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			if (name.toLowerCase().endsWith(".xml"))
				return true;
			return false;
		}

	}

	/**
	 * Type 1 treats both strings as file paths and type 2 as XML text parsed with dom4j; any other
	 * type, or text that fails to parse, ends in a RuntimeException.
	 */
	@Override
	public Object compareEntity(int type, String nowEntity, String origEntity) {
		if (type == 1)
			return compareEntity(new File(nowEntity), new File(origEntity));
		if(type ==2){
			try {
				return compareEntity(DocumentHelper.parseText(nowEntity).getRootElement(), DocumentHelper.parseText(origEntity).getRootElement());
			} catch (DocumentException e) {
				throw new RuntimeException("内容错误");
			}
		}
		throw new RuntimeException("未知类型");
	}

	@Override
	public EntityResult compareEntity(File nowEntity, File origEntity) {
		return compareEntity(EntityBuilder.getInstance().builder(nowEntity), EntityBuilder.getInstance().builder(origEntity));
	}

	@Override
	public EntityResult compareEntity(Element nowEntityRoot, Element origEntityRoot) {
		return compareEntity(EntityBuilder.getInstance().builder(nowEntityRoot), EntityBuilder.getInstance().builder(origEntityRoot));
	}

	/**
	 * 比较实体属性
	 * 
	 * @param nowEntityAttributes
	 *            当前entity属性
	 * @param origEntityAttributes
	 *            原entity属性
	 * @return 比较结果
	 */
	protected List<AttributeResult> compareAttribute(List<Attribute> nowEntityAttributes, List<Attribute> origEntityAttributes) {
		List<AttributeResult> attributeResults = new ArrayList<AttributeResult>();
		// 新增和修改
		for (Attribute origAttribute : origEntityAttributes) {
			// findAttributeByKey returns the first match, so if a list repeats a key, only its
			// first entry is compared.
			Attribute nowAttribute = findAttributeByKey(origAttribute.getKey(), nowEntityAttributes);
			if (nowAttribute == null) {
				attributeResults.add(new AttributeResult(2, origAttribute.getKey(), null, origAttribute.getValue(), Grade.getAttributeGrade(origAttribute.getKey())));
			} else {
				// Example: orig width=10 against now width=12 yields code 3 with now value 12 and
				// orig value 10; equal values add nothing.
				if (!origAttribute.getValue().equals(nowAttribute.getValue())) {
					attributeResults.add(new AttributeResult(3, origAttribute.getKey(), nowAttribute.getValue(), origAttribute.getValue(), Grade.getAttributeGrade(origAttribute
							.getKey())));
				}
			}
		}

		// 删除
		for (Attribute nowAttribute : nowEntityAttributes) {
			// Keys present only in the now list get code 1, with the orig value left null.
			Attribute origAttribute = findAttributeByKey(nowAttribute.getKey(), origEntityAttributes);
			if (origAttribute == null)
				attributeResults.add(new AttributeResult(1, nowAttribute.getKey(), nowAttribute.getValue(), null, Grade.getAttributeGrade(nowAttribute.getKey())));
		}
		return attributeResults;
	}

	protected List<PropertyResult> compareProperty(List<Property> nowPropertys, List<Property> origPropertys) {
		List<PropertyResult> propertyResults = new ArrayList<PropertyResult>();
		// 新增和修改
		for (Property origProperty : origPropertys) {
			Property nowProperty = findPropertyByName(origProperty.getName(), nowPropertys);
			if (nowProperty == null) {
				propertyResults.add(new PropertyResult(origProperty.getName(), 2, null, origProperty.getValue(), Grade.getPropertyGrade(origProperty.getName())));
			} else {
				// A property found in both lists yields one result if its value or its own
				// attributes differ; when only the attributes differ, the result is built from the
				// name alone and carries just the attribute diffs.
				PropertyResult result = null;
				if (!origProperty.getValue().equals(nowProperty.getValue())) {
					result = new PropertyResult(origProperty.getName(), 3, nowProperty.getValue(), origProperty.getValue(), Grade.getPropertyGrade(origProperty.getName()));
				}
				List<AttributeResult> attributeResults = compareAttribute(nowProperty.getAttributes(), origProperty.getAttributes());
				if (!attributeResults.isEmpty()) {
					if (result == null) {
						result = new PropertyResult(nowProperty.getName());
					}
					result.setAttributeResults(attributeResults);
				}
				if (result != null)
					propertyResults.add(result);
			}
		}
		// 删除
		for (Property nowProperty : nowPropertys) {
			Property origProperty = findPropertyByName(nowProperty.getName(), origPropertys);
			if (origProperty == null) {
				propertyResults.add(new PropertyResult(nowProperty.getName(), 1, nowProperty.getValue(), null, Grade.getPropertyGrade(nowProperty.getName())));
			}
		}
		return propertyResults;
	}

	protected Attribute findAttributeByKey(String key, List<Attribute> attributes) {
		for (Attribute attribute : attributes) {
			if (attribute.getKey().equals(key))
				return attribute;
		}
		return null;
	}

	protected Property findPropertyByName(String name, List<Property> propertys) {
		for (Property property : propertys) {
			if (property.getName().equals(name))
				return property;
		}
		return null;
	}

	protected List<IEntity> getEntities(File got) throws IOException {
		List<IEntity> entitys = new ArrayList<IEntity>();
		Collection<File> xmlFiles = FileUtils.listFiles(got, new String[] { "xml" }, true);
		for (File file : xmlFiles) {
			// Only these two exact paths directly under the given directory are skipped; every
			// other listed file is built into an entity, and a build failure propagates as a
			// RuntimeException.
			if(file.getCanonicalPath().equals(got.getCanonicalPath()+File.separator+"GOT.xml")||file.getCanonicalPath().equals(got.getCanonicalPath()+File.separator+"Ids.xml"))
				continue;
			entitys.add(EntityBuilder.getInstance().builder(file));
		}
		return entitys;
	}

	/**
	 * Linear scan that returns the first entity whose id equals the given one, or null; the id
	 * argument must be non-null.
	 */
	protected IEntity findEntityById(String id, List<IEntity> entitys) {
		for (IEntity entity : entitys) {
			if (id.equals(entity.getId()))
				return entity;
		}
		return null;
	}

}
