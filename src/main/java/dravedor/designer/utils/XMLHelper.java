/*
 * Wraps XSLT transformation and XML Schema validation for GOT documents, plus two ways of
 * comparing dom4j elements. The public transform overloads open the stylesheet and input, build a
 * Source and a file Result, and pass them to one of two private transform methods that configure a
 * Transformer and run it. Schema checks go through a private schemaVerify that builds and caches
 * one Validator per schema path, resolving GOT-namespace includes from the classpath. The public
 * Document overload turns any failure into a logged false. compareContent compares normalised
 * serialisations, while isEqual walks both trees.
 */
package dravedor.designer.utils;

import com.sun.org.apache.xerces.internal.dom.DOMInputImpl;

import dravedor.erp.framework.exception.ERPException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * XMLKit的封装
 *
 * 【功能】转换XSL和XSD校验
 * */
public class XMLHelper
{
	private static Logger log = Logger.getLogger(XMLHelper.class);
	
	/**
	 * GOT目标命名空间
	 * */
    public static final String targetNamespace = "http://www.dravedor.info/GOT";
    
    /**
	 * XSLT转换
	 * */
    public static boolean transform(URL urlXslt, String pathSrc, String pathDest, String parmName, Object parmValue)
	{
    	// try-with-resources closes the stylesheet stream once the transform finishes or fails. An
    	// IOException from opening it becomes an ERPException.
    	try(InputStream isXslt = urlXslt.openStream())
        {
    		Source source = new StreamSource(new File(pathSrc));
    		// The destination is passed as a File, whose URI becomes the system id.
    		Result result = new StreamResult(new File(pathDest));
    		
            return transform(new StreamSource(isXslt), source, result, parmName, parmValue);
        }
        catch (IOException e)
        {
            throw new ERPException("XSLT转换失败", e);
        }
	}
    
    
    /**
	 * XSLT转换
	 * */
    public static boolean transform(URL urlXslt, String pathSrc, String pathDest, Map<String, Object> mapParm)
	{
    	try(InputStream isXslt = urlXslt.openStream())
        {
    		Source source = new StreamSource(new File(pathSrc));
    		Result result = new StreamResult(new File(pathDest));
    		
            return transform(new StreamSource(isXslt), source, result, mapParm);
        }
        catch (IOException e)
        {
            throw new ERPException("XLST转换失败", e);
        }
	}
    
    /**
	 * XSLT转换
	 * */
    public static boolean transform(URL urlXslt, URL urlSrc, String pathDest, Map<String, Object> mapParm)
	{
    	// The nested blocks close both the source stream and the stylesheet stream after the
    	// transform, the inner one first.
    	try(InputStream xslt = urlXslt.openStream())
    	{
    		try(InputStream isSrc = urlSrc.openStream())
        	{
	    		Source source = new StreamSource(isSrc);
	    		Result result = new StreamResult(new File(pathDest));
	    		
	            return transform(new StreamSource(xslt), source, result, mapParm);
        	}
    	}
    	catch(IOException e)
        {
            throw new ERPException("XLST转换失败", e);
        }
	}
    
    
    /**
     * XSLT转换
     * */
    public static boolean transform(URL urlXslt, Reader readerXml, String pathDest, String parmName, Object parmValue)
    {
    	try(InputStream xslt = urlXslt.openStream())
    	{
    		// The caller's Reader is wrapped but never closed here, so closing it remains the
    		// caller's job.
    		Source source = new StreamSource(readerXml);
    		Result result = new StreamResult(new File(pathDest));
    		
            return transform(new StreamSource(xslt), source, result, parmName, parmValue);
    	}
    	catch(IOException e)
        {
            throw new ERPException("XSLT转换失败", e);
        }
	}
    
    /**
     * XSLT转换
     * */
    public static boolean transform(URL urlXslt, Reader readerXml, String pathDest, Map<String, Object> mapParm)
    {
    	try(InputStream xslt = urlXslt.openStream())
    	{
    		Source source = new StreamSource(readerXml);
    		Result result = new StreamResult(new File(pathDest));
    		
            return transform(new StreamSource(xslt), source, result, mapParm);
    	}
    	catch(IOException e)
        {
            throw new ERPException("XLST转换失败", e);
        }
	}
    
    /**
	 * XSLT转换
	 * */
    private static boolean transform(Source xslt, Source src, Result dest, String parmName, Object parmValue)
	{
        try
        {
        	// This sets a JVM-wide property before every call, so TransformerFactory.newInstance
        	// elsewhere in the process also picks this factory class.
        	System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");

            TransformerFactory transFact = TransformerFactory.newInstance();
            
            Transformer trans = transFact.newTransformer(xslt);
            // A null or empty parmName means no parameter is set; otherwise exactly one stylesheet
            // parameter is set.
            if (parmName != null && !parmName.equals(""))
            {
            	trans.setParameter(parmName, parmValue);
            }
            trans.transform(src, dest);
        }
        catch (RuntimeException e)
        {
            // Unchecked exceptions pass through unchanged, while checked ones such as
            // TransformerException are wrapped below, so callers see only unchecked failures.
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        
        // The result is always true; failure is reported only by an exception.
        return true;
	}

    /**
   	 * XSLT转换
   	 * */
       private static boolean transform(Source xslt, Source src, Result dest, Map<String, Object> mapParm)
   	{
           try
           {
        	   System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");

               TransformerFactory transFact = TransformerFactory.newInstance();
               
               Transformer trans = transFact.newTransformer(xslt);
               
               // Every map entry becomes a stylesheet parameter. A null map throws
               // NullPointerException here, which the handler below rethrows unchanged.
               for(String key : mapParm.keySet())
               {
            	   trans.setParameter(key, mapParm.get(key));
               }

               trans.transform(src, dest);
           }
           catch (RuntimeException e)
           {
               throw e;
           }
           catch (Exception e)
           {
               throw new RuntimeException(e);
           }
           
           return true;
   	}
    
    /**
     * 校验器缓存
     * */
	private static Map<String, javax.xml.validation.Validator> mapValidator = new HashMap<>();
    
    /**
     * Schema校验，如果失败抛出异常
     * @throws Exception 
     * */
	@SuppressWarnings("resource")
	private static boolean schemaVerify(Source source, URL urlSchema) throws Exception
	{
		try(InputStream schemaInput = urlSchema.openStream())
        {
			// The cache key is the schema URL's path. A schema is therefore compiled on first use,
			// and its Validator is reused by later calls with the same path.
			Validator validator = mapValidator.get(urlSchema.getPath());
			if(validator == null)
			{
				SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
	            schemaFactory.setResourceResolver(new LSResourceResolver()
				{

	            	/**
	            	 * 从类路径/Schema/GOT下加载GOT命名空间中被包含的XSD
	            	 * */
					@Override
					public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI)
					{
						// Only references in the GOT target namespace are served from
						// /Schema/GOT/<systemId> on the classpath. Returning null for the rest
						// leaves resolution to the schema factory's default behaviour.
						if (targetNamespace.equals(namespaceURI))
						{
							try(InputStream input = XMLHelper.class.getResourceAsStream(String.format("/Schema/GOT/%s", systemId)))
							{
								String contents = IOUtils.toString(input, "UTF-8");
								return new DOMInputImpl(publicId, systemId, null, contents, "UTF-8");
							}
							catch (IOException e)
							{
								// The IOException is not attached as the cause, so only the
								// namespace and systemId reach the caller.
								throw new ERPException(String.format("加载XSD资源失败：%s %s", namespaceURI, systemId));
							}
						}

						return null;
					}
				});
	            Schema schema = schemaFactory.newSchema(new StreamSource(schemaInput));
	            validator = schema.newValidator();
	            
	            mapValidator.put(urlSchema.getPath(), validator);
			}
            // Validation problems surface as exceptions from validate, which the handler below
            // either ignores or rethrows.
            validator.validate(source);
        }
		catch(Exception e)
		{
			// 忽略0xdcbf字符
			String msg = e.getMessage();
			// Any exception whose message contains the text "0xdcbf" is treated as a passed
			// validation rather than an error.
			if(msg != null && msg.indexOf("0xdcbf") != -1)
			{
				return true;
			}
			
			throw e;
		}
        
        return true;
	}
	
	/**
     * Schema校验，失败时记录日志并返回false
     * */
	public static boolean schemaVerify(Document doc, URL urlSchema)
	{
		try
		{
			// Serialising to UTF-8 bytes and reading them back with the same charset gives the
			// validator a character stream of the document as it currently stands in memory.
			InputStream source = new ByteArrayInputStream(doc.asXML().getBytes("UTF-8"));
			
			Reader reader = new InputStreamReader(source, "UTF-8");
			
			return schemaVerify(new StreamSource(reader), urlSchema);
		}
		catch(Exception e)
		{
			// The log names the root's id attribute and includes the full XML. The caller only
			// sees false, never the exception.
			log.error(String.format("【%s】节点XML Schema校验失败：%s", doc.getRootElement().attributeValue("id"), doc.asXML()), e);
			return false;
		}
	}
    
    /**
     * 比较内容是否相等
     * */
    public static boolean compareContent(Element e1, Element e2)
    {
    	// Normalisation drops newlines and tabs, collapses runs of spaces to one, removes a single
    	// space between tags, and trims. For example, "<a>\n\t<b/>\n</a>" becomes "<a><b/></a>".
    	// Spaces inside text and attribute values collapse too, so "x  y" matches "x y".
    	String strXml1 = e1.asXML().replace("\n", "").replace("\t", "").replaceAll("( )+", " ").replaceAll("> <", "><").trim();
    	String strXml2 = e2.asXML().replace("\n", "").replace("\t", "").replaceAll("( )+", " ").replaceAll("> <", "><").trim();
        if(strXml1.equals(strXml2))
        {
            return true;
        }
        return false;
    }
    
    /**
     * 比较两个节点是否相同
     * */
    public static boolean isEqual(Element element1, Element element2)
	{
    	 // Two nulls count as equal, and exactly one null counts as different.
    	 if(element1 == null && element2 == null)
         {
    		 return true;
         }
    	 else if(element1 == null || element2 == null)
    	 {
    		 return false;
    	 }
    	 
         // 元素名称不同
         if(!element1.getName().equals(element2.getName()))
         {
        	 return false;
         }
         
         // 文本
         if(!element1.getText().equals(element2.getText()))
         {
        	 return false;
         }
         
         // 属性
         List listA1 = element1.attributes();
         List listA2 = element2.attributes();
         
         int sizeA1 = listA1.size();
         int sizeA2 = listA2.size();
         
         if(sizeA1 != sizeA2)
         {
        	 return false;
         }
         
         Attribute a1,a2;
         // Attributes are compared position by position, so the same attributes in a different
         // order make the elements unequal. Text is compared exactly, without the whitespace
         // normalisation used by compareContent.
         for (int i = 0; i < sizeA1; i++)
         {
             a1 = (Attribute)listA1.get(i);
             a2 = (Attribute)listA2.get(i);
             
             if (!a1.getName().equals(a2.getName()))
             {
                 return false;
             }
             if (!a1.getValue().equals(a2.getValue()))
             {
                 return false;
             }
         }
         
         // 元素
         List listE1 = element1.elements();
         List listE2 = element2.elements();
         
         int sizeE1 = listE1.size();
         int sizeE2 = listE2.size();
         
         // 元素数量不同
         if(sizeE1 != sizeE2)
         {
        	 return false;
         }
         
         Element e1, e2;
         // Child elements are matched pairwise by position and compared recursively; the first
         // difference at any depth returns false.
         for(int i = 0; i < sizeE1; i++)
         {
        	 e1 = (Element)listE1.get(i);
             e2 = (Element)listE2.get(i);
             
             if(!isEqual(e1, e2))
             {
                 return false;
             }
         }
         
         return true;
	}
}
