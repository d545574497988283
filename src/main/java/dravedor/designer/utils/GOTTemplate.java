/*
 * Builds new GOT entity XML nodes from templates on the classpath. Each public getter names one
 * template; getTemplate loads /Template/<name>.xml and parses it into a fresh dom4j document.
 * addLayerInfo then stamps the root with the current layer from LayerChainContext before the root
 * is returned. Because every call parses the resource again, each caller gets its own independent
 * element tree and may edit it freely. A missing or malformed template surfaces as an unchecked
 * RuntimeException carrying the resource path.
 */
package dravedor.designer.utils;

import dravedor.designer.core.LayerChainContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * GOT对象模板
 * 【描述】GOT对象创建模板，新建实体对象时，需要对象xml节点模板
 * */
public final class GOTTemplate
{
	/**
	 * 创建表字段
	 * */
	public static Element getFormDataSourceFieldTemplate()
	{
		// Loads /Template/FormDataSourceField.xml. The other getters follow the same two steps and
		// differ only in the template name; for example, getStringFormItemTemplate reads
		// /Template/FormItem_String.xml.
		Element eRoot = getTemplate("FormDataSourceField");
        addLayerInfo(eRoot);
        
        return eRoot;
	}
	
	/**
	 * 创建表字段
	 * */
	public static Element getStringFormDataSourceFieldTemplate()
	{
		Element eRoot = getTemplate("FormDataSourceField_String");
        addLayerInfo(eRoot);
        
        return eRoot;
	}
	
	/**
	 * 创建表字段
	 * */
	public static Element getDecimalFormDataSourceFieldTemplate()
	{
		Element eRoot = getTemplate("FormDataSourceField_Decimal");
        addLayerInfo(eRoot);
        
        return eRoot;
	}
	
	/**
	 * 创建表字段组定义Xml对象
	 * */
	public static Element getFormDataSourceFieldGroupTemplate()
	{
		Element eRoot = getTemplate("FormDataSourceFieldGroup");
        addLayerInfo(eRoot);
        
        return eRoot;
	}
	
	/**
	 * 创建文本型FormItem
	 * */
	public static Element getStringFormItemTemplate()
	{
		Element eRoot = getTemplate("FormItem_String");
        addLayerInfo(eRoot);
        
        return eRoot;
	}
	
	/**
	 * 创建整数型FormItem
	 * */
	public static Element getLongFormItemTemplate()
	{
		Element eRoot = getTemplate("FormItem_Long");
        addLayerInfo(eRoot);
        
        return eRoot;
	}
	
	/**
	 * 创建实数型FormItem
	 * */
	public static Element getDecimalFormItemTemplate()
	{
		Element eRoot = getTemplate("FormItem_Decimal");
        addLayerInfo(eRoot);
        
        return eRoot;
	}
	
	/**
	 * 创建日期型FormItem
	 * */
	public static Element getDateFormItemTemplate()
	{
		Element eRoot = getTemplate("FormItem_Date");
        addLayerInfo(eRoot);
        
        return eRoot;
	}
	
	/**
	 * 创建时间型FormItem
	 * */
	public static Element getTimeFormItemTemplate()
	{
		Element eRoot = getTemplate("FormItem_Time");
        addLayerInfo(eRoot);
        
        return eRoot;
	}
	
	/**
	 * 创建逻辑型FormItem
	 * */
	public static Element getBooleanFormItemTemplate()
	{
		Element eRoot = getTemplate("FormItem_Boolean");
        addLayerInfo(eRoot);
        
        return eRoot;
	}
	
	/**
	 * 创建枚举型FormItem
	 * */
	public static Element getEnumFormItemTemplate()
	{
		Element eRoot = getTemplate("FormItem_Enum");
        addLayerInfo(eRoot);
        
        return eRoot;
	}
	
	/**
	 * 添加层信息
	 * */
	private static final void addLayerInfo(Element eNode)
	{
		// Both attributes receive the same value, so a freshly created node reads as created and
		// last modified in the layer active at the time of the call.
		String layerName = LayerChainContext.getCurrentLayer();
		eNode.add(DocumentHelper.createAttribute(eNode, "createdLayer", layerName));
		eNode.add(DocumentHelper.createAttribute(eNode, "modifiedLayer", layerName));
	}
	
	/**
	 * 加载GOT模板
	 * */
	private static final Element getTemplate(String templateName)
	{
		// The leading slash makes the lookup absolute on the classpath, so "FormItem_Date"
		// resolves to /Template/FormItem_Date.xml regardless of this class's package.
		String templatePath = String.format("/Template/%s.xml", templateName);
		try(InputStream input = GOTTemplate.class.getResourceAsStream(templatePath))
		{
			// getResourceAsStream signals a missing resource with null. Turning it into
			// FileNotFoundException routes it through the same catch as read and parse errors.
			if(input == null)
            {
                throw new FileNotFoundException(String.format("模板文件不存在：%s", templatePath));
            }
			String templateText = IOUtils.toString(input, StandardCharsets.UTF_8);
	        return DocumentHelper.parseText(templateText).getRootElement();
		}
		catch(IOException | DocumentException e)
		{
			throw new RuntimeException(String.format("加载模板失败：%s", templatePath));
		}
	}
}
