/*
 * Generates and maintains the source files that belong to a form entity, both server-side Java and
 * client-side JavaScript. On save, it resolves the source directories for the entity's modified
 * layer and creates the form's folder tree. It then runs XSLT templates over the saved form XML to
 * produce the Java base classes, and writes JavaScript constant classes and derived stubs. It
 * compares the current XML (entityElement) with the previous one (original) by data-source id, and
 * uses that comparison to create, rename, patch or delete each file. Validation hooks check
 * references before save and revert, and deleteOther removes the form's folders and its index.js
 * import.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Specializes Entity for forms. It relies on state inherited from Entity: entityElement holds the
 * XML being saved, original holds the prior XML (null for a form that has never been saved), and
 * name, id, entityType and operation identify the entity and the action being performed.
 */
public class Form extends Entity
{
    /**
     * Each Form instance creates its own logger. It is used to report failed renames, failed
     * deletions and failed index.js updates.
     */
    private Logger  log=Logger.getLogger(Form.class);
    
    /**
     * Builds the form from an already-parsed entity document; Entity takes the operation and the
     * document as they are.
     */
    public Form(EntityOperation _opr,Document _doc)
    {
        super(_opr, _doc);
    }

    /**
     * Builds the form from its id, fixing the entity type to EntityType.Form for Entity.
     */
    public Form(EntityOperation _opr,String _id)
    {
        super(_opr,EntityType.Form,_id);
    }

    /**
     * Places form XML under a "forms/" subfolder before Entity resolves the full path. For
     * example, the name "CustTable" is handed on as "forms/CustTable".
     */
    @Override
    protected String getPathXml(String _name)
    {
        return super.getPathXml("forms/"+_name);
    }

    /**
     * Resolves the simple name through GOTEntityManager and nests the derived class inside a
     * folder of that name. For example, a simple name of "CustTable" with suffix "java" is passed
     * to Entity as "forms/CustTable/Form_CustTable".
     */
    @Override
    protected String getPathJava(String _name,String suffix)
    {
        String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
        return super.getPathJava("forms/"+simpleName+"/Form_"+simpleName,suffix);
    }
    
    /**
     * Blocks a revert of the form when the current layer has changed table fields or field groups
     * that the original form's data sources depend on. Messages are collected one per line and, if
     * any exist, returned wrapped by ProjectConst.ERROR; otherwise the Entity check decides. The
     * method reads original directly, so it expects a prior version to exist.
     */
    @Override
    protected String validateRevert()
    {
        StringBuffer validateMsg=new StringBuffer();
        LayerDefinationManager layerDefinationManager=ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination currentLayer=layerDefinationManager.getCurrentLayer();
        
        //获取Form原始定义中所关联的表 比较表定义中所关联的字段定义
        List<Element> formDataSources=original.selectNodes("FormDataSources/FormDataSource");
        for(Element formDataSource:formDataSources)
        {
           // The table definition is found from the refentityid attribute of the data source's
           // Table property.
           Element tableElement=GOTHelper.getTable(GOTHelper.getProperty(formDataSource,"Table").attributeValue("refentityid")); 
           // Tables created in the current layer are skipped completely; only tables that come
           // from another layer are checked for current-layer modifications.
           if(!currentLayer.getLayerName().equals(tableElement.attributeValue("createdLayer")))
           {
               List<Element> formDataSourceFields=formDataSource.selectNodes("FormDataSourceFields/FormDataSourceField");
               for(Element formDataSourceField:formDataSourceFields)
               {
                   Element fieldProperty=GOTHelper.getProperty(formDataSourceField,"Field");
                   // Matches the table field whose id equals the Field property's refinnerid.
                   // Fields that no longer exist in the table come back null and are ignored.
                   Element tableField=(Element) tableElement.selectSingleNode(String.format("TableFields/TableField[@id='%s']", fieldProperty.attributeValue("refinnerid")));
                   if(tableField!=null && currentLayer.getLayerName().equals(tableField.attributeValue("modifiedLayer")))
                   {
                       validateMsg.append("TableField在当前层被修改："+tableField.attributeValue("name")+"\n");
                   }
               }
               
               List<Element> formDataSourceFieldGroups=formDataSource.selectNodes("FormDataSourceFieldGroups/FormDataSourceFieldGroup");
               for(Element formDataSourceFieldGroup:formDataSourceFieldGroups)
               {
                   Element fieldGroupProperty=GOTHelper.getProperty(formDataSourceFieldGroup,"FieldGroup");
                   // Field groups are matched the same way as fields: the FieldGroup property's
                   // refinnerid is compared with the TableFieldGroup id.
                   Element tableFieldGroup=(Element) tableElement.selectSingleNode(String.format("TableFieldGroups/TableFieldGroup[@id='%s']", fieldGroupProperty.attributeValue("refinnerid")));
                   if(tableFieldGroup!=null && currentLayer.getLayerName().equals(tableFieldGroup.attributeValue("modifiedLayer")))
                   {
                       validateMsg.append("TableFieldGroup在当前层被修改："+fieldGroupProperty.attributeValue("name")+"\n");
                   }
               }
           }
        }
        // Any collected message turns the whole revert into an error. The base check from Entity
        // runs only when no conflict was found.
        if(validateMsg.length()>0)
            return ProjectConst.ERROR(validateMsg.toString());
        return super.validateRevert();
    }
    
    /**
     * Forms add no delete-time checks of their own, so deletion is never blocked at this level.
     */
    @Override
    protected boolean validateDeleteOther()
    {
    	return true;
    }
    
    /**
     * Returns an empty string when the form is valid, or a message otherwise. There are two
     * checks, and the first one that fails decides the message. First, every FormItem with
     * DataMethod set to Normal that names a data source must point to an existing FormDataSource,
     * and that data source must not contain a field with the same name as the item. Second,
     * FormItem names inside FormDesign must be unique.
     */
    @Override
    protected String validateSaveOther()
    {
        StringBuilder errorMessage=new StringBuilder();
        
        // The XPath finds the Name element with text DataMethod, then a sibling Value with text
        // Normal. From that Value, "../../.." climbs Property, then Properties, then FormItem, so
        // each result is the FormItem element itself.
        List<Element> dataMethodElements=entityElement.selectNodes(".//FormItem/Properties/Property/Name[text()='DataMethod']/../Value[text()='Normal']/../../..");
        for(Element dataMethodElement:dataMethodElements)
        {
            Element dsProperty=GOTDom4jUtils.getProperty(dataMethodElement, "DataSource");
            // Items whose DataSource property has no innerid attribute are not checked at all.
            if(dsProperty.attribute("innerid")!=null)
            {
                String innerid=dsProperty.attributeValue("innerid");
                // The innerid refers to a FormDataSource by its id attribute within this same
                // form's XML.
                Element dsElement=(Element)entityElement.selectSingleNode(String.format("./FormDataSources/FormDataSource[@id='%s']", innerid));
                if(dsElement==null)
                {
                    errorMessage.append(",").append(String.format("DataMethod类型FormItem【%s %s】关联数据源【%s %s】不存在", dataMethodElement.attributeValue("id"),dataMethodElement.attributeValue("name"),innerid,GOTDom4jUtils.getPropertyValue(dataMethodElement, "DataSource")));
                }
                else 
                {
                    // A data-source field whose name equals the FormItem's name makes the item
                    // ambiguous, so any match at all is reported.
                    List<Element> elementList=dsElement.selectNodes(String.format("./FormDataSourceFields/FormDataSourceField[@name='%s']", dataMethodElement.attributeValue("name")));
                    if(elementList.size()>0)
                    {
                        errorMessage.append(",").append(String.format("DataMethod类型FormItem【%s %s】关联数据源【%s %s】中存在同名的数据源字段，此情况不支持", dataMethodElement.attributeValue("id"),dataMethodElement.attributeValue("name"),innerid,GOTDom4jUtils.getPropertyValue(dataMethodElement, "DataSource")));
                    }
                }
            }
            
        }
        // Each error is appended with a leading comma, and substring(1) drops only the first one.
        // For example, ",A,B" becomes "A,B". Duplicate names are not checked while these errors
        // exist.
        if(errorMessage.length() > 0)
            return errorMessage.substring(1);
        
        //验证Form内部的FormItem重复名错误
        List<Element> formItems = entityElement.selectNodes("./FormDesign//FormItem[@name]");
        // Counts occurrences per name and keeps those seen twice or more. For example, the names
        // [Grid, Tab, Grid] give {Grid=2, Tab=1}, which yields [Grid]. The order of the list
        // follows the grouping map, not the document.
        List<String> duplicateNameFormItems = formItems.stream()
            .map(e -> e.attributeValue("name"))
            .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
            .entrySet().stream()
            .filter(x -> x.getValue()>=2)
            .map(e->e.getKey())
            .collect(Collectors.toList());
        if (!duplicateNameFormItems.isEmpty()) {
            return "存在重复名称的FormItem："+duplicateNameFormItems;
        }
        // The empty string is the success signal checked by the caller.
        return "";
    }
    
    /**
     * Forms add no sync-time checks, so synchronization is never blocked here.
     */
    @Override
    protected boolean validateSyncOther()
    {
        return true;
    }   
    
    /**
     * Writes every generated artifact for the form, in this order: folders; the Java base class;
     * the JS base constants; the derived Java and JS classes; per-data-source files; cleanup of
     * renamed or removed items; and finally index.js. Each failing step returns false at once, and
     * files written by earlier steps are left in place. Derived classes are edited by hand, so
     * they are renamed and patched instead of regenerated once they exist.
     */
    @Override
    protected boolean saveOther()
    {
        /***********************************************/
        //首先建立Form和FormDataSource的层次目录
        /***********************************************/
        String modifiedLayer = getModifiedLayer();
    	// Three roots are needed: the server source root, the client root that holds index.js, and
    	// the client source folder that contains forms.
    	File serverSourceDir,clientRootSourceDir,clientSourceDir;
        // For solution entities, the modified layer selects the locator. "app" uses
        // SolutionLocator, "plg" uses SolutionPluginLocator with the plugin's owning solution, and
        // "ext" uses SolutionExtensionLocator. Any other layer throws ERPException. Non-solution
        // entities use LayerLocator keyed by the layer name.
        if(this.isSolutionEntity())
        {
        	if("app".equals(modifiedLayer))
        	{
        		serverSourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(this.getSolutionName());
        		clientRootSourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionClientSourceRootDir(this.getSolutionName());
        		clientSourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionClientSourceDir(this.getSolutionName());
        	}
        	else if("plg".equals(modifiedLayer))
        	{
        		String solutionPluginName = this.getSolutionPluginName();
        		// The plugin definition supplies the name of the solution that owns the plugin,
        		// which the plugin locator needs alongside the plugin name.
        		SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
        		serverSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(solutionPlugin.getSolutionName(), solutionPluginName);
        		clientRootSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClientSourceRootDir(solutionPlugin.getSolutionName(), solutionPluginName);
        		clientSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClientSourceDir(solutionPlugin.getSolutionName(), solutionPluginName);
        	}
        	else if("ext".equals(modifiedLayer))
        	{
        		serverSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(this.getSolutionName());
        		clientRootSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionClientSourceRootDir(this.getSolutionName());
        		clientSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionClientSourceDir(this.getSolutionName());
        	}
        	else
        		throw new ERPException("无法获取Form节点的Java路径！");
        }
        else
        {
        	serverSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(modifiedLayer);
    		clientRootSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceRootDir(modifiedLayer);
    		clientSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceDir(modifiedLayer);
        }
        
        // The server form folder is named after the form's simple name, while the client path
        // stops at the forms folder so that old and new simple names can both be resolved below
        // it.
        File formServerPackagePath=new File(serverSourceDir,"/forms/"+getSimpleName());
        File clientFormsPackagePath=new File(clientSourceDir,"/forms/");
        
        // Creates the server and client folders in pairs: the form folder, then base, datasource
        // and datasource/base. Each parent comes before its children. The first folder that cannot
        // be found or created aborts the save.
        if(!FileIO.findOrCreateFolder(formServerPackagePath.getAbsolutePath()))
            return false;
        if(!FileIO.findOrCreateFolder(new File(clientFormsPackagePath,getSimpleName()).getAbsolutePath()))
        	return false;
        
        if(!FileIO.findOrCreateFolder(new File(formServerPackagePath,"/base").getAbsolutePath()))
            return false;
        if(!FileIO.findOrCreateFolder(new File(clientFormsPackagePath,getSimpleName()+"/base").getAbsolutePath()))
            return false;
        if(!FileIO.findOrCreateFolder(new File(formServerPackagePath,"/datasource").getAbsolutePath()))
            return false;
        if(!FileIO.findOrCreateFolder(new File(clientFormsPackagePath,getSimpleName()+"/datasource").getAbsolutePath()))
        	return false;
        if(!FileIO.findOrCreateFolder(new File(formServerPackagePath,"/datasource/base").getAbsolutePath()))
            return false;
        if(!FileIO.findOrCreateFolder(new File(clientFormsPackagePath,getSimpleName()+"/datasource/base").getAbsolutePath()))
            return false;
        
        /***********************************************/
        //根据Form的XML文件生成Java代码基类
        /***********************************************/
        updateModifiedLayer(); 
        String origName,origSimpleName;
        // A null original means the form is being saved for the first time. The empty origName and
        // origSimpleName then make the rename branches below, which test for blank or "" names,
        // skip themselves.
        if(original==null)
        {
            origName = "";
            origSimpleName = "";
        }
        else {
            origName = original.attributeValue("name");
            origSimpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(origName);
        }
        String simpleName=this.getSimpleName();
        String lineSepartor=System.getProperty("line.separator");
        
        // Collects the XSLT parameters shared by the form templates: Layer, LowerLayer,
        // LowerLayerPackagePrefix, PackagePrefix, EntitySimpleName, FormType, ExecuteQuery and
        // OutLowerConstant.
        Map<String,Object> params=new HashMap<String,Object>();
        params.put("Layer",modifiedLayer);
        // The underlying layer is the next layer below this entity's definition, as reported by
        // LayeredEntityManager. When no such layer exists, it is the marker value compared against
        // below.
        String lowerLayer=ObjectContainer.getInstance(LayeredEntityManager.class).getEntityUnderlyingLayer(entityType, id);
        
        // This same condition also sets OutLowerConstant to true further down, so both choices
        // change together.
        if("app".equals(getCreatedLayer())&&"plg".equals(getModifiedLayer()))
        {
        	//如果此时plugin打包成功后，那么app与plg对于gongqiplugin而言为同一层
        	lowerLayer="Dravedor_ERP_No_More_Layer";
        }

        // Lower-layer parameters are passed only when a lower layer exists and the form was
        // created in a layer other than the one modifying it. The prefix maps "app" and "ext" to
        // the solution name and "plg" to the plugin name; any other layer maps to "dravedor.erp".
        // For example, a lower layer of "app" gives the solution name as prefix.
        if(!"Dravedor_ERP_No_More_Layer".equals(lowerLayer) && !getCreatedLayer().equals(getModifiedLayer()))
        {
            params.put("LowerLayer", lowerLayer);
            
            if("app".equals(lowerLayer))
                params.put("LowerLayerPackagePrefix", this.getSolutionName());
            else if("plg".equals(lowerLayer))
            	params.put("LowerLayerPackagePrefix", this.getSolutionPluginName());
            else if("ext".equals(lowerLayer))
                params.put("LowerLayerPackagePrefix", this.getSolutionName());
            else
                params.put("LowerLayerPackagePrefix", "dravedor.erp");
        }
        // The package prefix of the layer being written uses the plugin name only when modifying
        // in "plg". Other solution layers use the solution name, and non-solution entities use
        // "dravedor.erp".
        if(this.isSolutionEntity())
        {
        	if("plg".equals(getModifiedLayer()))
        		params.put("PackagePrefix", this.getSolutionPluginName());
        	else
        		params.put("PackagePrefix", this.getSolutionName());
        }
        else
            params.put("PackagePrefix", "dravedor.erp");

        GOTEntityManager entityManager=ObjectContainer.getInstance(GOTEntityManager.class);
        String formSimpleName=entityManager.getEntitySimpleName(this.name);
        params.put("EntitySimpleName", formSimpleName);
        params.put("FormType", GOTHelper.getPropertyValue(entityElement, "FormType"));
        
        // ExecuteQuery defaults to "true". It becomes "false" as soon as one Radio plugin FormItem
        // modified in this layer has both a non-blank DataSource innerid and a non-blank
        // DataColumn refinnerid; the loop stops at the first such item.
        params.put("ExecuteQuery", "true");
        // The XPath keeps Plugin FormItems whose modifiedLayer equals this layer and whose
        // PluginType property is Radio. "../../.." climbs back from the Value to the FormItem.
        List<Element> radioFormItems=entityElement.selectNodes(String.format("./FormDesign//FormItem[@type='Plugin' and @modifiedLayer='%s']/Properties/Property/Name[text()='PluginType']/../Value[text()='Radio']/../../..", modifiedLayer));
        for(Element radioFormItemElement:radioFormItems)
        {
            Element dataSourceProperty=GOTHelper.getProperty(radioFormItemElement, "DataSource");
            Element dataColumnProperty=GOTHelper.getProperty(radioFormItemElement, "DataColumn");
            if(dataSourceProperty!=null&&StringUtils.isNotBlank(dataSourceProperty.attributeValue("innerid"))
            &&dataColumnProperty!=null&& StringUtils.isNotBlank(dataColumnProperty.attributeValue("refinnerid")))
            {
                params.put("ExecuteQuery", "false");
                break;
            }
        }     
        
        if("app".equals(getCreatedLayer())&&"plg".equals(getModifiedLayer()))
        {
        	params.put("OutLowerConstant", "true");
        }else
        {
        	params.put("OutLowerConstant", "false");
        }
        
        // All form templates share this resource prefix. The suffixes JavaBase, Java,
        // DataSourceBase and DataSource choose the stylesheet.
        String pathXslt = "/Xslt/GOT/Form_";
        String pathXml = this.getPathXml(this.name);
        // Transforms the saved form XML file, not the in-memory element, into the base Java class
        // at the path for the current name. The base class is always regenerated.
        if (!XMLHelper.transform(Form.class.getResource(pathXslt+"JavaBase.xslt"), pathXml, this.getPathJavaBase(this.name), params))
            return false;
        
        //对Java基类文件重命名
        if(StringHelper.isNotBlank(origName)&&!origName.equals(this.name))
        {
            if(origName.equalsIgnoreCase(this.name))
            {
                File origJavaBase=new File(this.getPathJavaBase(origName));
                File newJavaBase=new File(this.getPathJavaBase(this.name));
                if(origJavaBase.exists())
                    FileIO.rename(origJavaBase.getAbsolutePath(), newJavaBase.getAbsolutePath());
            }
        }
        
        // Builds the JS base class as a set of name constants. A FormItem named "Grid.Name"
        // becomes static Grid_Name="Grid.Name";. A data source named "CustTable" becomes static
        // __DS_CustTable="CustTable";, because dots are not valid in identifiers.
        StringBuffer codeBuffer=new StringBuffer();
        codeBuffer.append("export default class FormBase_").append(formSimpleName).append(lineSepartor);//根据x++的形式，生成FormBase_CustTable
        codeBuffer.append("{").append(lineSepartor);
        //首先设计一个item的属性为名称，名称中有点要替换成下划线
        List<Element> formItems=entityElement.selectNodes("./FormDesign//FormItem");
        for(Element formItemElement:formItems)
        {
            String formItemName=formItemElement.attributeValue("name");
            codeBuffer.append("    ").append(String.format("static %s=\"%s\";", formItemName.replace(".", "_"),formItemName)).append(lineSepartor);
        }
        List<Element> formDataSourceElements=entityElement.selectNodes("./FormDataSources/FormDataSource");
        for(Element formDataSourceElement:formDataSourceElements)
        {
        	String formDataSourceName=formDataSourceElement.attributeValue("name");
            codeBuffer.append("    ").append(String.format("static __DS_%s=\"%s\";", formDataSourceName.replace(".", "_"),formDataSourceName)).append(lineSepartor);
        }
        codeBuffer.append("}").append(lineSepartor);
        
        //生成Form的基类JS代码
        File formBaseJsPath=new File(clientFormsPackagePath,String.format("%s/base/FormBase_%s.js", formSimpleName,formSimpleName));
        //首先对js进行重命名
        if(StringUtils.isNotBlank(origName)&&!this.name.equals(origName))
        {
            File origFormBaseJsPath=new File(clientFormsPackagePath,String.format("%s/base/FormBase_%s.js", origSimpleName,origSimpleName));
            if(origFormBaseJsPath.exists()) {
            	origFormBaseJsPath.delete();
            }
        }
        FileIO.save(formBaseJsPath.getAbsolutePath(), codeBuffer.toString());
        
        /***********************************************/
        //生成Form的派生类Java代码，注意覆盖问题
        /***********************************************/
        String serverPackagePrefix=null;
        // Computes the package prefix that the existing derived Java file is expected to contain.
        // For a form created in "plg", modifying in "ext" uses the solution name and any other
        // layer uses the plugin name; other solution forms use the solution name. For example, the
        // namespace "sol" in layer "ext" gives "sol.layers.ext.forms".
        if(this.isSolutionEntity())
        {
        	String namespace=null;
        	if("plg".equals(GOTDom4jUtils.getCreatedLayer(entityElement)))
        	{
        		if("ext".equals(GOTDom4jUtils.getModifiedLayer(entityElement)))
        			namespace = this.getSolutionName();
        		else
        			namespace = this.getSolutionPluginName();
        	}
        	else
        		namespace=this.getSolutionName();
            serverPackagePrefix=String.format("%s.layers.%s.forms", namespace,this.getModifiedLayer());
        }
        else
            serverPackagePrefix=String.format("dravedor.erp.layers.%s.forms", this.getModifiedLayer());
        // The derived Java class is created from Java.xslt only when no file exists at the
        // old-name path. Otherwise it is kept, so hand-written code survives, and only its
        // identifying lines are rewritten.
        String filePathJavaOrig = getPathJava(origName,"java");
        String filePathJavaNew = getPathJava(this.name,"java");
        if (!FileIO.exists(filePathJavaOrig))
        {
            if (!XMLHelper.transform(Form.class.getResource(pathXslt+"Java.xslt"), pathXml, filePathJavaNew, params))
                return false;
        }
        else
        {
        	// A changed name moves the existing derived file to the new path first; the patching
        	// below then works on the moved file.
        	if(!origName.equals(this.name))
            {
        		if (!FileIO.rename(filePathJavaOrig, filePathJavaNew))
                    return false;
            }
            //对代码文件内容进行修改，文件的重命名不会对上一层的文件重命名造成覆盖
            String javaCodeText=FileIO.load(filePathJavaNew);
            // replaceFirst treats the search text as a regular expression, so the dots in the
            // package prefix match any character, including a literal dot. For example, renaming
            // Cust to Customer turns "package sol.layers.ext.forms.Cust;" into "package
            // sol.layers.ext.forms.Customer;", and the same is done for the import and class
            // lines.
            javaCodeText=javaCodeText.replaceFirst(String.format("package "+serverPackagePrefix +".%s;", origSimpleName), String.format("package "+serverPackagePrefix +".%s;", simpleName));
            javaCodeText=javaCodeText.replaceFirst(String.format("import "+serverPackagePrefix +".%s.base.FormBase_%s", origSimpleName,origSimpleName), String.format("import "+serverPackagePrefix +".%s.base.FormBase_%s", simpleName,simpleName));
            javaCodeText=javaCodeText.replaceFirst(String.format("public class Form_%s extends FormBase_%s",origSimpleName,origSimpleName), String.format("public class Form_%s extends FormBase_%s", simpleName,simpleName));
            if(!FileIO.save(filePathJavaNew, javaCodeText))
            {
                return false;
            }
        }        
        /***********************************************/
        //生成Form的派生类JS代码，注意覆盖问题
        /***********************************************/
        File origFormJSPath=new File(clientFormsPackagePath,String.format("%s/Form_%s.js",origSimpleName, origSimpleName));
        File formJSPath=new File(clientFormsPackagePath,String.format("%s/Form_%s.js",simpleName, simpleName));
        
        if(origFormJSPath.exists())//此时更新import语句，覆盖类代码
        {
            //重命名Form相关的js文件,这里不提供对origName的合法性判断
            if(!origName.equals(this.name))
            {
                if(!FileIO.rename(origFormJSPath.getAbsolutePath(), formJSPath.getAbsolutePath()))
                {
                    return false;
                }
            }
            // Uses plain text replacement, not regular expressions, on the import, class and
            // registration lines. The search strings include the trailing space and punctuation
            // written by the stub below, so the lines must keep that exact format to be found.
            String codeText=FileIO.load(formJSPath.getAbsolutePath());
            codeText=codeText.replace(String.format("import FormBase_%s from './base/FormBase_%s'; ",origSimpleName,origSimpleName),String.format("import FormBase_%s from './base/FormBase_%s'; ",simpleName, simpleName));
            codeText=codeText.replace(String.format("export default class Form_%s extends FormBase_%s ",origSimpleName,origSimpleName),String.format("export default class Form_%s extends FormBase_%s ",simpleName,simpleName));
            codeText=codeText.replace(String.format("ObjectContainer.registerClass({layerName:\""+modifiedLayer+"\",cls:Form_%s,clsName:\"Form_%s\"});",origSimpleName,origSimpleName),String.format("ObjectContainer.registerClass({layerName:\""+modifiedLayer+"\",cls:Form_%s,clsName:\"Form_%s\"});",simpleName,simpleName));
            FileIO.save(formJSPath.getAbsolutePath(), codeText.toString());
        }
        else//此时创建新的类
        {
        	// The new stub extends the base class, imports the framework helpers and registers
        	// itself with ObjectContainer under the modified layer.
        	codeBuffer=new StringBuffer();
        	codeBuffer.append(String.format("import FormBase_%s from './base/FormBase_%s'; ",simpleName,simpleName)).append(lineSepartor);
            codeBuffer.append("import CommandResult from 'framework/CommandResult';").append(lineSepartor);
            codeBuffer.append("import ObjectContainer from 'framework/ObjectContainer';").append(lineSepartor);
            codeBuffer.append("import LayerUtil from 'framework/LayerUtil';").append(lineSepartor);
            
            codeBuffer.append(String.format("export default class Form_%s extends FormBase_%s {",simpleName,simpleName)).append(lineSepartor);
            
            codeBuffer.append(lineSepartor);
            codeBuffer.append("}").append(lineSepartor);
            
            codeBuffer.append(String.format("ObjectContainer.registerClass({layerName:\""+modifiedLayer+"\",cls:Form_%s,clsName:\"Form_%s\"});",simpleName,name));
            FileIO.save(formJSPath.getAbsolutePath(), codeBuffer.toString());
        }
        /***********************************************/
        //遍历Form下的FormDataSources节点，生成并修改对应的Java文件
        /***********************************************/
        
        String origDataSourceJavaPath=new File(serverSourceDir,String.format("/forms/%s/datasource/Form_%s_DataSource_", origSimpleName,origSimpleName)).getAbsolutePath();
        String origDataSourceBaseJavaPath=new File(serverSourceDir,String.format("/forms/%s/datasource/base/Form_%s_DataSourceBase_", origSimpleName,origSimpleName)).getAbsolutePath();
        String dataSourceJavaPath=new File(serverSourceDir,String.format("/forms/%s/datasource/Form_%s_DataSource_", getSimpleName(),getSimpleName())).getAbsolutePath();
        String dataSourceBaseJavaPath=new File(serverSourceDir,String.format("/forms/%s/datasource/base/Form_%s_DataSourceBase_", getSimpleName(),getSimpleName())).getAbsolutePath();
        
        // The JS counterparts use the same naming under the client forms folder, with a "/" prefix
        // resolved beneath clientFormsPackagePath.
        File origDataSourceJSPath=new File(clientFormsPackagePath,String.format("/%s/datasource/Form_%s_DataSource_", origSimpleName,origSimpleName));
        File origDataSourceBaseJSPath=new File(clientFormsPackagePath,String.format("/%s/datasource/base/Form_%s_DataSourceBase_", origSimpleName,origSimpleName));
        File dataSourceJSPath=new File(clientFormsPackagePath,String.format("/%s/datasource/Form_%s_DataSource_", getSimpleName(),getSimpleName()));
        File dataSourceBaseJSPath=new File(clientFormsPackagePath,String.format("/%s/datasource/base/Form_%s_DataSourceBase_", getSimpleName(),getSimpleName()));
        
        
        //遍历FormDataSources下的FormDataSource
        List<Element> dataSourceElements=entityElement.selectNodes("./FormDataSources/FormDataSource");
        // With no original, every data source gets a base and derived Java file and a base and
        // derived JS file. The first Java failure aborts the save.
        if (original == null)
        {
            //直接生成JavaBase和Java文件
            for(Element dataSourceElement:dataSourceElements)
            {
                if(!createJavaFile_FormDataSource(dataSourceElement,pathXslt,dataSourceJavaPath,dataSourceBaseJavaPath,true))
                    return false;
                createJSFile_FormDataSource(dataSourceElement,dataSourceJSPath,dataSourceBaseJSPath,modifiedLayer,true); 
            }
        }
        else {
            // Each current data source is matched to the original by id, so a rename keeps its
            // files. An id that the original does not have is treated as new and fully generated.
            for(Element dataSourceElement:dataSourceElements)
            {
                Element origDataSourceElement=(Element)original.selectSingleNode(String.format("FormDataSources/FormDataSource[@id='%s']",dataSourceElement.attributeValue("id")));
                if(origDataSourceElement==null)
                {
                    if(!createJavaFile_FormDataSource(dataSourceElement,pathXslt,dataSourceJavaPath,dataSourceBaseJavaPath,true))
                        return false;
                    createJSFile_FormDataSource(dataSourceElement,dataSourceJSPath,dataSourceBaseJSPath,modifiedLayer,true);
                }else {
                	//如果FormDataSource名称变化，那么需要更新相关的JavaJS的文件名称
                	//如果FormDataSourceField节点名称变化，那么需要更新JSBase文件中的内容
                    String dataSourceName=dataSourceElement.attributeValue("name");
                    String origDataSourceName=origDataSourceElement.attributeValue("name");
                    
                    String dataSourceSimpleName=ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(dataSourceName);
                    String origDataSourceSimpleName=ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(origDataSourceName);
                    
                    String origFormDataSourceJavaPath=origDataSourceJavaPath+origDataSourceSimpleName+".java";
                    String formDataSourceJavaPath=dataSourceJavaPath+dataSourceSimpleName+".java";
                    
                    // The derived Java file is moved whenever the form name or the data-source
                    // name changed, including changes only in case. A failed move aborts the save.
                    if(!name.equals(origName)||!dataSourceName.equals(origDataSourceName))
                    {
                        if(!FileIO.rename(origFormDataSourceJavaPath, formDataSourceJavaPath))
                        {
                            return false;
                        }
                    }
                    // If nothing exists at the new path even after the move, both the base and
                    // derived Java files are generated from the templates.
                    if(!FileIO.exists(formDataSourceJavaPath))
                    {
                        if(!createJavaFile_FormDataSource(dataSourceElement,pathXslt,dataSourceJavaPath,dataSourceBaseJavaPath,true))
                            return false;
                    }
                    else {
                        // The package, class and import lines of the existing derived file are
                        // rewritten with replaceFirst, following the same regex rules as the form
                        // class above.
                        String codeText=FileIO.load(formDataSourceJavaPath);
                        codeText=codeText.replaceFirst(String.format("package "+serverPackagePrefix +".%s.datasource;", origSimpleName), String.format("package "+serverPackagePrefix +".%s.datasource;", simpleName));
                        codeText=codeText.replaceFirst(String.format("public class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s",origSimpleName,origDataSourceSimpleName,origSimpleName,origDataSourceSimpleName), String.format("public class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s",simpleName,dataSourceSimpleName,simpleName,dataSourceSimpleName));
                        codeText=codeText.replaceFirst(String.format("import "+serverPackagePrefix +".%s.datasource.base.Form_%s_DataSourceBase_%s",origSimpleName,origSimpleName,origDataSourceSimpleName), String.format("import "+serverPackagePrefix +".%s.datasource.base.Form_%s_DataSourceBase_%s",simpleName,simpleName,dataSourceSimpleName));
                        if(!FileIO.save(formDataSourceJavaPath, codeText))
                            return false;
                        // Passing false regenerates only the base class, so the hand-edited
                        // derived class is not overwritten.
                        if(!createJavaFile_FormDataSource(dataSourceElement,pathXslt,dataSourceJavaPath,dataSourceBaseJavaPath,false))
                            return false;
                        // Moves the old base file only for case-only renames of the form or data
                        // source; in that situation the regenerated file can coincide with the old
                        // one on a case-insensitive file system.
                        String pathBaseFrom=origDataSourceBaseJavaPath+origDataSourceName+".java";
                        String pathBaseTo=dataSourceBaseJavaPath+dataSourceName+".java";
                        //Form或FormDataSource仅大小写变化时对基类文件重命名
                        if((!name.equals(origName)&&name.equalsIgnoreCase(origName))
                            ||(!dataSourceName.equals(origDataSourceName)&&dataSourceName.equalsIgnoreCase(origDataSourceName)))
                        {
                            if(!FileIO.rename(pathBaseFrom, pathBaseTo))
                                return false;
                        }
                    }
                    // The JS base file is always rebuilt: the old one is deleted, and the
                    // constants are written again. A field named "CustName" becomes static
                    // CustName="custName";, with the value's first letter lowercased.
                    File origFormDataSourceBaseJSPath=new File(origDataSourceBaseJSPath+origDataSourceSimpleName+".js");
                    if(origFormDataSourceBaseJSPath.exists())
                        origFormDataSourceBaseJSPath.delete();
                    codeBuffer=new StringBuffer();
                    codeBuffer.append(String.format("export default class Form_%s_DataSourceBase_%s {",simpleName,dataSourceName)).append(lineSepartor);
                    //获得DataSource的FormDataSourceField节点下的所有节点
                    List<Element> formDataSourceFieldElements=dataSourceElement.selectNodes("./FormDataSourceFields/FormDataSourceField");
                    for(Element dataSourceFieldElement:formDataSourceFieldElements)
                    {
                        String dataSourceFieldName=dataSourceFieldElement.attributeValue("name");
                        codeBuffer.append("    ").append(String.format("static %s=\"%s\";", dataSourceFieldName.replace(".", "_"),StringHelper.lowerFirst(dataSourceFieldName))).append(lineSepartor);
                    }
                    codeBuffer.append("}").append(lineSepartor);
                    FileIO.save(new File(dataSourceBaseJSPath+dataSourceSimpleName+".js").getAbsolutePath(), codeBuffer.toString());
                    
                    //重命名js类文件，创建覆盖类文件更改内容
                    File origFormDataSourceJSPath=new File(origDataSourceJSPath+origDataSourceSimpleName+".js");
                    File formDataSourceJSPath=new File(dataSourceJSPath+dataSourceSimpleName+".js");
                    // The derived JS file is moved only when a name changed beyond case. A
                    // case-only change keeps the existing file path.
                    if(!name.equalsIgnoreCase(origName)||!dataSourceName.equalsIgnoreCase(origDataSourceName))
                    {
                        if(!FileIO.rename(origFormDataSourceJSPath.getAbsolutePath(), formDataSourceJSPath.getAbsolutePath()))
                            return false;
                    }
                    // A missing derived JS file gets only the stub; false skips the base, which
                    // was already written just above.
                    if(!FileIO.exists(formDataSourceJSPath.getAbsolutePath()))
                    {
                        createJSFile_FormDataSource(dataSourceElement,dataSourceJSPath,dataSourceBaseJSPath,modifiedLayer,false);
                        
                    }else//修改非纯派生类文件的内容
                    {
                        String codeText=FileIO.load(formDataSourceJSPath.getAbsolutePath());
                        codeText.replace(String.format("import Form_%s_DataSourceBase_%s from './base/Form_%s_DataSourceBase_%s';", origSimpleName,origDataSourceSimpleName,origSimpleName,origDataSourceSimpleName),String.format("import Form_%s_DataSourceBase_%s from './base/Form_%s_DataSourceBase_%s';", simpleName,	dataSourceName,simpleName,dataSourceName));
                        codeText.replace(String.format("export default class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s ",origSimpleName,origDataSourceSimpleName,origSimpleName,origDataSourceSimpleName),String.format("export default class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s {", simpleName,dataSourceName,simpleName,dataSourceName));
                        codeText.replace(String.format("ObjectContainer.registerClass({layerName:\""+modifiedLayer+"\",cls:Form_%s_DataSource_%s,clsName:\"Form_%s_DataSource_%s\"});",origSimpleName,origDataSourceSimpleName,origSimpleName,origDataSourceSimpleName),String.format("ObjectContainer.registerClass({layerName:\""+modifiedLayer+"\",cls:Form_%s_DataSource_%s,clsName:\"Form_%s_DataSource_%s\"});", simpleName,dataSourceName,name,dataSourceName));
                        FileIO.save(formDataSourceJSPath.getAbsolutePath(), codeText);
                    }
                }
            }
            //遍历原始VO节点下面的FormDataSources,对于被删除的FormDataSource要删除对应的文件
            dataSourceElements=original.selectNodes("./FormDataSources/FormDataSource");
            for(Element dataSourceElement:dataSourceElements)
            {
                Element newFds=(Element)entityElement.selectSingleNode(String.format("FormDataSources/FormDataSource[@id='%s']",dataSourceElement.attributeValue("id")));
                if(newFds==null)
                {
                    String fdsName=dataSourceElement.attributeValue("name");
                    String fdsSimpleName=ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(fdsName);
                    //删除掉Server的java文件
                    FileIO.delete(origDataSourceJavaPath+fdsSimpleName+".java");
                    FileIO.delete(origDataSourceBaseJavaPath+fdsSimpleName+".java");
                    //删除掉js文件
                    FileIO.delete(origDataSourceJSPath+fdsSimpleName+".js");
                    FileIO.delete(origDataSourceBaseJSPath+fdsSimpleName+".js");
                }
            }
        }
    
        /***********************************************/
        //如果origName为空或者origName与name相同跳过去
        /***********************************************/
        if(!origName.equals(this.name)&&!origName.equals(""))
        {
            if(origName.equalsIgnoreCase(name))//对表示Form的文件夹和对应的发布节点进行重命名操作
            {
            	File srcDir = new File(serverSourceDir, "/forms/" + origSimpleName);
            	File distDir = new File(serverSourceDir, "/forms/" + this.getSimpleName());
            	
            	//重命名文件夹
            	File middleDir = new File(distDir.getParentFile(), distDir.getName() + System.currentTimeMillis());
            	// Both steps of the two-step rename must succeed. If the first one fails, the
            	// second is not attempted and the save returns false.
            	boolean result = srcDir.renameTo(middleDir) && middleDir.renameTo(distDir);
                if(!result)
                {
                    log.debug(String.format("Form【%s】文件件重命名失败",origSimpleName));
                    return false;
                }
            }
            else
            {
                //删除文件夹以及文件夹下的文件
                if(!FileIO.xDeleteFolder(serverSourceDir.getAbsolutePath()+"/forms/"+origSimpleName))
                {
                    return false;
                }
            }
        }
        // The client folder of the old name is removed only for renames that change more than
        // case; a case-only rename keeps the same folder.
        if(StringUtils.isNotBlank(origName)&&!origName.equals(name)&&!origName.equalsIgnoreCase(name)) {
        	//删掉原js
        	File origFormDir=new File(clientFormsPackagePath,origSimpleName);
        	if(origFormDir.exists()) {
        		origFormDir.delete();
        	}
        }

        // Rewrites the client index.js in UTF-8. First it drops the line that starts with "import
        // Form_<oldSimple> from ". The trailing " from " keeps data-source import lines from
        // matching. It then appends the form import and one import per data source. An IOException
        // is logged and makes the save fail.
        try {
        	//PC客户端更新index文件
            List<String> lines=new ArrayList<String>();
            File indexJS=new File(clientRootSourceDir,"index.js");
	            	
            if(indexJS.exists())
            	lines=FileUtils.readLines(indexJS, "UTF-8");
            if(StringUtils.isNotBlank(origSimpleName)) {
            	for (ListIterator<String> iterator = lines.listIterator(); iterator.hasNext(); ) {
        			String line = iterator.next();			    
        			if (line.trim().startsWith(String.format("import Form_%s from ",origSimpleName))) {
        				iterator.remove();
        			}
        		}
            }
    		lines.add(String.format("import Form_%s from 'forms/%s/Form_%s';",simpleName,simpleName,simpleName));
    		for(Element dataSourceElement:dataSourceElements)
    		{
    			String dataSourceName=dataSourceElement.attributeValue("name");
    			lines.add(String.format("import Form_%s_DataSource_%s from 'forms/%s/datasource/Form_%s_DataSource_%s';", simpleName,dataSourceName,simpleName,simpleName,dataSourceName));
    		}
    		// Adding the line separator as an extra line ends the file with an empty trailing line
    		// after the imports.
    		lines.add(System.getProperty("line.separator"));
    		FileUtils.writeLines(indexJS, "utf-8", lines);
    		
            return true;
        } catch (IOException e) {
        	log.warn("修改Client Form index.js错误", e);
            return false;
        }
    }
    
    /**
     * 当前层高于FormDataSource的修改层时，将FormDataSource的modifiedLayer改为当前层
     */
    @Override
    protected void updateModifiedLayer()
    {
        super.updateModifiedLayer();
        LayerLevelManager layerLevelManager=ObjectContainer.getInstance(LayerLevelManager.class);
        String currentLayer=LayerChainContext.getCurrentLayer();
        //更新FormDataSource修改层
        List<Element> formDataSources=entityElement.selectNodes("./FormDataSources/FormDataSource");
        
        for(Element formDataSource:formDataSources)
        {
            String modifiedLayer=formDataSource.attributeValue("modifiedLayer");
            if(!currentLayer.equals(modifiedLayer)&&layerLevelManager.getLayerLevel(currentLayer)>layerLevelManager.getLayerLevel(modifiedLayer))
                formDataSource.attribute("modifiedLayer").setValue(currentLayer);
        }
    } 
    
    /**
     * form.obj 额外的删除操作，包含如下
     * (1)基类java文件
     * (2)派生类java文件
     * (3)基类js文件
     * (4)派生类js文件
     */
    @Override
    protected boolean deleteOther()
    {
        //首先删除Java基类代码和Java派生代码
        try {
            // Files are removed only for a real Delete operation; every other operation reports
            // success without touching the disk.
            if(this.operation!=EntityOperation.Delete)
                return true;
            String modifiedLayer=this.getModifiedLayer();
            String serverPath;
            File clientRootSourceDir,clientFormSourceDir;
            // Resolves the same layer-dependent roots as saveOther, with the form's simple name
            // appended to both the server and client paths. An unknown solution layer throws
            // ERPException.
            if(this.isSolutionEntity())
            {
            	if("app".equals(modifiedLayer))
            	{
            		serverPath=ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(this.getSolutionName()).getAbsolutePath()+ "/forms/"+getSimpleName();
            		clientRootSourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionClientSourceRootDir(this.getSolutionName());
            		clientFormSourceDir = new File(ObjectContainer.getInstance(SolutionLocator.class).getSolutionClientSourceDir(this.getSolutionName()),"/forms/"+getSimpleName());
            	}
            	else if("plg".equals(modifiedLayer))
            	{
            		SolutionPluginDefinition solutionPluginDefinition=ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(this.getSolutionPluginName());
            		serverPath=ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName()).getAbsolutePath()+"/forms/"+ getSimpleName();
            		clientRootSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClientSourceRootDir(solutionPluginDefinition.getSolutionName(),solutionPluginDefinition.getName());
            		clientFormSourceDir = new File(ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClientSourceDir(solutionPluginDefinition.getSolutionName(),solutionPluginDefinition.getName()),"/forms/"+getSimpleName());
            	}
            	else if("ext".equals(modifiedLayer))
            	{
            		serverPath=ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(this.getSolutionName()).getAbsolutePath()+"/forms/"+ getSimpleName();
            		clientRootSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionClientSourceRootDir(this.getSolutionName());
            		clientFormSourceDir = new File(ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionClientSourceDir(this.getSolutionName()),"/forms/"+getSimpleName());
            	}
            	else
            		throw new ERPException("无法获取Form节点的Java路径！");
            }
            else
            {
            	// Here the server directory is a File concatenated with a string, so the path is
            	// built from that File's string form.
            	serverPath=ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(modifiedLayer)+"/forms/"+getSimpleName();
            	clientRootSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceRootDir(modifiedLayer);
            	clientFormSourceDir =new File( ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceDir(modifiedLayer),"/forms/"+getSimpleName());
            }
            // A server folder that cannot be deleted aborts with false. Client-side cleanup and
            // the index.js update are then not attempted.
            if(!FileIO.xDeleteFolder(serverPath))
            {
            	log.error("xDeleteFolder(serverPath) error:"+serverPath);
                return false;
            }
            //删除js文件夹
            if(clientFormSourceDir.exists())
            	FileUtils.deleteDirectory(clientFormSourceDir);
            //PC客户端更新index文件
            File indexJS=new File(clientRootSourceDir,"index.js");
            if(indexJS.exists()) {
            	
            	List<String> lines=FileUtils.readLines(indexJS, "utf-8");
        		// Only the form's own import line is removed. Lines for data-source imports start
        		// with a longer class name and do not match the " from " pattern.
        		for (ListIterator<String> iterator = lines.listIterator(); iterator.hasNext(); ) {
        			String line = iterator.next();			    
        			if (line.trim().startsWith(String.format("import Form_%s from ",getSimpleName()))) {
        				iterator.remove();
        			}
        		}
        		
        		FileUtils.writeLines(indexJS, "utf-8", lines);
            }
            return true;
        }catch (RuntimeException e) {
            throw e;
		} catch(Exception e) {
            throw new ERPException(e);
        }
    }
    
    //获取基类代码路径
    private String getPathJavaBase(String name)
    {
        String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
        return super.getPathJava("forms/"+simpleName+"/base/FormBase_"+simpleName,"java");
    }
    
    /**
     * Generates one data source's Java classes from a standalone XML document. The base class from
     * DataSourceBase.xslt is always written; the derived class from DataSource.xslt is written
     * only when generateDS is true. Each output path is the given prefix plus the data source's
     * simple name and ".java". A failed transform is logged and returns false.
     */
    private boolean createJavaFile_FormDataSource(Element dataSourceElement,String pathXslt,String dsPath,String dsBasePath,boolean generateDS)
    {
    	String lowerLayer=ObjectContainer.getInstance(LayeredEntityManager.class).getEntityUnderlyingLayer(entityType, id);
    	if("app".equals(getCreatedLayer())&&"plg".equals(getModifiedLayer()))
        {
        	//如果此时plugin打包成功后，那么app与plg对于gongqiplugin而言为同一层
        	lowerLayer="Dravedor_ERP_No_More_Layer";
        }
    	// The data source's grandparent is the form element: FormDataSource, then FormDataSources,
    	// then the form. It is read from the entity tree before the element is replaced by its
    	// copy.
    	Element formElement=dataSourceElement.getParent().getParent();
    	
    	//Plugins作为DataSource参数时候时的代码特殊处理
    	if("app".equals(formElement.attributeValue("createdLayer"))&&"ext".equals(formElement.attributeValue("modifiedLayer"))&&"plg".equals(dataSourceElement.attributeValue("createdLayer"))) 
    	{
    		lowerLayer="plg";
    	}
    	// Copying the element keeps the added formName attribute out of the entity XML. From this
    	// line on, dataSourceElement refers to the copy.
    	dataSourceElement=dataSourceElement.createCopy();
    	dataSourceElement.addAttribute("formName", name);
        //形成一个DataSourceDocument
        Document doc=DocumentHelper.createDocument(dataSourceElement);
        // The XML string is captured here, before updateModifiedLayer runs, so the templates see
        // the layers as they were at the moment of copying. A Reader is consumed by one transform,
        // so a fresh one is created for the second.
        Reader reader=new StringReader(doc.asXML());
        /**********************************/
        String modifiedLayer=this.getModifiedLayer();
        Map<String,Object> params=new HashMap<String,Object>();
        params.put("Layer",modifiedLayer);
        params.put("FormSimpleName", this.getSimpleName());
        
        this.updateModifiedLayer();
        // The createdLayer read here comes from the copy. LowerLayer is passed only when that data
        // source was created in another layer and a lower layer exists.
        if(!dataSourceElement.attributeValue("createdLayer").equals(modifiedLayer)&& !lowerLayer.equals("Dravedor_ERP_No_More_Layer"))
        {
            params.put("LowerLayer", lowerLayer);
            
            if("app".equals(lowerLayer))
                params.put("LowerLayerPackagePrefix", this.getSolutionName());
            else if("plg".equals(lowerLayer))
            {
            	if ("app".equals(formElement.attributeValue("createdLayer")) && "ext".equals(formElement.attributeValue("modifiedLayer")) && "plg".equals(dataSourceElement.attributeValue("createdLayer")))
            	{
            		//取得导入Plugins的类的包名
            		String solutionPluginName= dataSourceElement.attributeValue("id").substring(0,dataSourceElement.attributeValue("id").lastIndexOf("."));
            		params.put("LowerLayerPackagePrefix", solutionPluginName);
            	}
            	else
            	{
            		params.put("LowerLayerPackagePrefix", this.getSolutionPluginName());
            	}
            }
            else if("ext".equals(lowerLayer))
                params.put("LowerLayerPackagePrefix", this.getSolutionName());
            else
                params.put("LowerLayerPackagePrefix", "dravedor.erp");
        }
        
        // Chooses the package prefix of the layer being written. An "ext" layer on a plugin entity
        // uses the solution that owns the plugin; other "ext" entities use their own solution
        // name.
        String packagePrefix;
        if("app".equals(modifiedLayer))
            packagePrefix=this.getSolutionName();
        else if("plg".equals(modifiedLayer))
            packagePrefix=this.getSolutionPluginName();
        else if("ext".equals(modifiedLayer))
        {
            if(isSolutionPluginEntity())
            {
                String solutionPluginName=this.getSolutionPluginName();
                SolutionPluginDefinition solutionPluginDefinition=ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                packagePrefix=solutionPluginDefinition.getSolutionName();
            }
            else
                packagePrefix=this.getSolutionName();
        }
        else
            packagePrefix="dravedor.erp";
        
        params.put("PackagePrefix", packagePrefix);
        
        // EntitySimpleName here is the data source's simple name, which also completes the output
        // file names.
        String simpleName=ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(dataSourceElement.attributeValue("name"));
        params.put("EntitySimpleName",simpleName);
        
        if(!XMLHelper.transform(Form.class.getResource(pathXslt+"DataSourceBase.xslt"), reader,dsBasePath+simpleName+".java", params))
        {
            log.error("transform(pathXslt) error:"+pathXslt);
            return false;
        }
        if(generateDS) {
	        reader=new StringReader(doc.asXML());
	        if(!XMLHelper.transform(Form.class.getResource(pathXslt+"DataSource.xslt"), reader,dsPath+simpleName+".java", params))
	        {
	        	log.error("transform(pathXslt) error:"+pathXslt);
	            return false;
	        }
        }
        return true;
    }
    
    /**
     * Writes a data source's JS files under paths built from its raw name attribute. The base
     * class holds field-name constants and is written only when generateBase is true. The derived
     * stub is always written, overwriting any existing file, and registers itself with
     * ObjectContainer under layerName.
     */
    private void createJSFile_FormDataSource(Element formDataSourceElement,File dataSourceJSPath,File dataSourceBaseJSPath,String layerName,boolean generateBase)
    {
    	String simpleName=ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
    	String formDataSourceName=formDataSourceElement.attributeValue("name");
    	String lineSepartor=System.getProperty("line.separator");
    	
    	if(generateBase) {
	    	StringBuffer codeBuffer=new StringBuffer();
	        codeBuffer.append(String.format("export default class Form_%s_DataSourceBase_%s {",simpleName,formDataSourceName)).append(lineSepartor);
	        List<Element> formDataSourceFieldElements=formDataSourceElement.selectNodes("./FormDataSourceFields/FormDataSourceField");
	        for(Element dataSourceFieldElement:formDataSourceFieldElements)
	        {
	            String dataSourceFieldName=dataSourceFieldElement.attributeValue("name");
	            // Dots in field names become underscores in the constant name, while the value
	            // keeps the dots and gets a lowercased first letter. For example, "Cust.Name"
	            // gives static Cust_Name="cust.Name";.
	            codeBuffer.append("    ").append(String.format("static %s=\"%s\";", dataSourceFieldName.replace(".", "_"),StringHelper.lowerFirst(dataSourceFieldName))).append(lineSepartor);
	        }
	        codeBuffer.append("}").append(lineSepartor);
	        //生成JS基类代码
	        FileIO.save(new File(dataSourceBaseJSPath+formDataSourceName+".js").getAbsolutePath(), codeBuffer.toString());
    	}
        //直接生成JS类纯派生类
        StringBuffer codeBuffer=new StringBuffer();
        // The stub imports its base class from the sibling base folder; this matches the file that
        // the branch above writes for the same name.
        codeBuffer.append(String.format("import Form_%s_DataSourceBase_%s from './base/Form_%s_DataSourceBase_%s';", simpleName,formDataSourceName,simpleName,formDataSourceName)).append(lineSepartor);
        codeBuffer.append("import CommandResult from 'framework/CommandResult';").append(lineSepartor);
        codeBuffer.append("import LayerUtil from 'framework/LayerUtil';").append(lineSepartor);
        codeBuffer.append("import ObjectContainer from 'framework/ObjectContainer';").append(lineSepartor);
        
        codeBuffer.append(String.format("export default class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s {",simpleName,formDataSourceName,simpleName,formDataSourceName)).append(lineSepartor);
        codeBuffer.append(lineSepartor);
        codeBuffer.append("}").append(lineSepartor);
   	 	codeBuffer.append(String.format("ObjectContainer.registerClass({layerName:\""+layerName+"\",cls:Form_%s_DataSource_%s,clsName:\"Form_%s_DataSource_%s\"});",simpleName,formDataSourceName,name,formDataSourceName)).append(lineSepartor);
        FileIO.save(new File(dataSourceJSPath+formDataSourceName+".js").getAbsolutePath(), codeBuffer.toString());
   }
}
