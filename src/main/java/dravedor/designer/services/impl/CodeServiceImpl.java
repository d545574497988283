/*
 * Carries out method-level code actions (open in editor, delete, override, list implemented or
 * overridable methods) by calling a CodeOperation object looked up over RMI on the local host.
 * Each public method first gets that remote object, then turns a dash-joined classId into a fully
 * qualified class name with getEntityFullyQualifiedName. Method parameter types travel as one
 * '@'-joined string. If the lookup fails, a method does nothing and still returns true or an empty
 * list. Remote failures are rethrown wrapped in ERPException, and the RMI port is worked out once
 * when the class loads.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.rmi.CodeOperation;
import dravedor.designer.services.CodeService;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.io.File;
import java.lang.reflect.Modifier;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class CodeServiceImpl implements CodeService {

	private static Logger log = Logger.getLogger(CodeServiceImpl.class);
	/**
	 * Set once by the static block and used by every lookup in getCodeOperation.
	 */
	private static int rmiPort;

	static {
		File environmentFile = new File(FrameworkEnvironment.getDravedorDir(), "conf/environment.cfg");
		Document document = FileIOXML.loadDocument(environmentFile.getAbsolutePath());
		// With dom4j, a missing PortPrefix property gives null here and a NullPointerException on
		// the next line. A non-numeric value throws NumberFormatException; either way the class
		// fails to initialize.
		Element portPrefixElement = (Element) document.getRootElement().selectSingleNode("./Property[@name='PortPrefix']");
		// The port is the prefix times ten plus 9, so a PortPrefix of 820 gives port 8209.
		rmiPort = Integer.parseInt(portPrefixElement.getTextTrim()) * 10 + 9;
	}

	@Override
	public boolean addMethod(String classId) {
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				// Unlike editMethod, passes null for both the method name and the parameter types.
				operation.openMethodInEditor(this.getEntityFullyQualifiedName(classId), null, null);
			} catch (Throwable e) {
				// Catches Throwable, so errors as well as exceptions come back wrapped in
				// ERPException.
				throw new ERPException("获取未实现方法异常" , e);
			}
		}
		return true;
	}

	@Override
	public boolean deleteMethod(String classId, String methodName, String parameterTypes) {
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				String[] methodParameterTypes = new String[0];
				// A blank string gives an empty array and a string without '@' gives one element.
				// Otherwise the string is split, so "java.lang.String@int" becomes two types.
				// String.split drops trailing empty parts, so "a@" gives just "a".
				if(StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0){
					if(parameterTypes.indexOf('@') == -1){
						methodParameterTypes = new String[]{parameterTypes};
					}else{
						methodParameterTypes = parameterTypes.split("@");
					}
				}
				String fullyQualifiedName = this.getEntityFullyQualifiedName(classId);
				// Whatever the remote call does, the method returns true.
				operation.deleteMethod(fullyQualifiedName, methodName , methodParameterTypes);
			} catch (Exception e) {
				throw new ERPException("获取未实现方法异常" , e);
			}
		}
		return true;
	}

	@Override
	public boolean editMethod(String classId, String methodName, String parameterTypes) {
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				String[] methodParameterTypes = new String[0];
				if(StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0){
					// Same decoding as deleteMethod, which the list methods' '@' joining reverses.
					if(parameterTypes.indexOf('@') == -1){
						methodParameterTypes = new String[]{parameterTypes};
					}else{
						methodParameterTypes = parameterTypes.split("@");
					}
				}
				String fullyQualifiedName = this.getEntityFullyQualifiedName(classId);
				operation.openMethodInEditor(fullyQualifiedName, methodName , methodParameterTypes);
			} catch (Exception e) {
				throw new ERPException("获取未实现方法异常" , e);
			}
		}
		return true;
	}

	@Override
	public Object getMethodsCanbeOverride(String classId, String nodeName) {
		List<Map<String, Object>> methods = new ArrayList<Map<String, Object>>();
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				// The entity id is the part of classId before the first dash.
				String entityId = classId.split("-")[0];
				Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
				String fullyQualifiedName = this.getEntityFullyQualifiedName(classId);
				methods = operation.getTypeUnImplementMethods(entityElement.attributeValue("name"), fullyQualifiedName, nodeName);
				for(Map<String, Object> method : methods){
					// Each map must hold an Integer under "modifier". Public and protected become
					// words; any other modifier stays an Integer.
					int modifier = (Integer)method.get("modifier");
					if(Modifier.isPublic(modifier)){
						method.put("modifier", "public");
					}else if(Modifier.isProtected(modifier)){
						method.put("modifier", "protected");
					}
					String[] parameterTypes = (String[])method.get("parameterTypes");
					// Joins with '@' and trims the outer marks. For example, types String and int
					// build "@String@int@", which becomes "String@int". An empty array leaves just
					// "@" (length 1), which gives "".
					StringBuffer buff = new StringBuffer("@");
					for(String parameterType : parameterTypes){
						buff.append(parameterType + "@");
					}
					method.put("parameterTypes", buff.length() > 1 ? buff.substring(1, buff.length() - 1) : "");
				}
			} catch (Exception e) {
				throw new ERPException("获取未实现方法异常" , e);
			}
		}
		return methods;
	}

	@Override
	public Object getMethodsImplemented(String classId, String nodeName) {
		List<Map<String, Object>> methods = new ArrayList<Map<String, Object>>();
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				String entityId = classId.split("-")[0];
				Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
				String fullyQualifiedName = this.getEntityFullyQualifiedName(classId);
				// Same conversion as getMethodsCanbeOverride, but it catches Throwable instead of
				// Exception.
				methods = operation.getTypeImplementMethods(entityElement.attributeValue("name"), fullyQualifiedName, nodeName);
				for(Map<String, Object> method : methods){
					int modifier = (Integer)method.get("modifier");
					if(Modifier.isPublic(modifier)){
						method.put("modifier", "public");
					}else if(Modifier.isProtected(modifier)){
						method.put("modifier", "protected");
					}
					String[] parameterTypes = (String[])method.get("parameterTypes");
					StringBuffer buff = new StringBuffer("@");
					for(String parameterType : parameterTypes){
						buff.append(parameterType + "@");
					}
					method.put("parameterTypes", buff.length() > 1 ? buff.substring(1, buff.length() - 1) : "");
				}
			} catch (Throwable e) {
				throw new ERPException("获取未实现方法异常" , e);
			}
		}
		return methods;
	}

	@Override
	public boolean overrideMethod(String classId, String methodName, String nodeName, String parameterTypes) {
		CodeOperation operation = getCodeOperation();
		if (operation != null) {
			try {
				String[] methodParameterTypes = new String[0];
				if(StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0){
					// Decodes the same way as deleteMethod; nodeName is passed through unchanged
					// to the remote override.
					if(parameterTypes.indexOf('@') == -1){
						methodParameterTypes = new String[]{parameterTypes};
					}else{
						methodParameterTypes = parameterTypes.split("@");
					}
				}
				String fullyQualifiedName = this.getEntityFullyQualifiedName(classId);
				operation.overrideMethod(fullyQualifiedName, methodName , nodeName , methodParameterTypes);
			} catch (Throwable e) {
				throw new ERPException("覆盖方法异常" , e);
			}
		}
		return true;
	}

	/**
	 * 获取代码操作
	 * @return 代码操作
	 */
	private CodeOperation getCodeOperation(){
		// Tries up to three lookups of "code" at the local RMI registry, with no pause between
		// them. Returns null if all three fail, and each caller then skips its remote work.
		CodeOperation operation = null;
			int i = 0;
			while (operation == null && i < 3) {
				try {
					String baseURI = "rmi://127.0.0.1:" + rmiPort;
					operation = (CodeOperation) Naming.lookup(baseURI + "/code");
				} catch (Exception e) {
					// 最后一次尝试失败时记录
					if (i >= 2) {
						log.error("获取远程绑定对象【" + CodeOperation.class.getName() + "】异常", e);
					}
				}
				i++;
			}
		return operation;
	}

	/**
	 * 获取实体完全限定名
	 * @param classId，用"-"连接，实体编号-子类型-子节点编号
	 */
	private String getEntityFullyQualifiedName(String classId) {
		// Builds the class name by entity type. It stays null for types other than Table and Form,
		// and for a Form whose second classId part is neither "Form" nor "FormDataSource".
		String entityFullyQualifiedName = null;
		String[] classIdArray = classId.split("-");
		String entityId = classIdArray[0];
		LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		EntityType entityType = entityManager.getEntityType(entityId);
		EntityNode entityNode = ObjectContainer.getInstance(GOTManager.class).getEntityNode(entityId);
		if (entityNode == null) {
			// An id with no entity node stops here with ERPException before any name is built.
			throw new ERPException(String.format("无效的实体编号：%s", entityId));
		} else {
			Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			String createdLayer = entityElement.attributeValue("createdLayer");
			String modifiedLayer = entityElement.attributeValue("modifiedLayer");
			if (entityType == EntityType.Table) {
				Element tableElement = GOTHelper.getTable(entityId);
				String tableName = tableElement.attributeValue("name");
				// The layer in the package comes from the table element's modifiedLayer. The
				// entity element's createdLayer and modifiedLayer above only choose the branch.
				String hostingLayer = tableElement.attributeValue("modifiedLayer");
				if (entityManager.isSolutionEntityId(entityId)) {
					// For a solution entity created in "plg" and modified in "ext", the plugin
					// name is the entity id up to its last dot. The solution name is then read
					// from that plugin's definition.
					if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
						String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
						SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
								.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
						String solutionName = solutionPluginDefinition.getSolutionName();
						entityFullyQualifiedName = String.format("%s.layers.%s.tables.%s", solutionName, 
								hostingLayer, tableName.substring(tableName.lastIndexOf(".") + 1));
					} else {
						// Otherwise the solution name is the entity id up to its last dot. For
						// example, id "sol.T1" with table "sol.Customer" in layer "ext" gives
						// "sol.layers.ext.tables.Customer".
						String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
						entityFullyQualifiedName = String.format("%s.layers.%s.tables.%s", solutionName, 
								hostingLayer, tableName.substring(tableName.lastIndexOf(".") + 1));
					}
				} else {
					// Non-solution tables keep the whole table name, with no trimming at dots.
					entityFullyQualifiedName = String.format("dravedor.erp.layers.%s.tables.%s", hostingLayer, tableName);
				}
			} else if (entityType == EntityType.Form) {
				Element formElement = GOTHelper.getForm(entityId);
				String formName = formElement.attributeValue("name");
				String hostingLayer = formElement.attributeValue("modifiedLayer");
				// For a Form subtype, classIdArray[1] must exist; a classId with no dash fails
				// here with ArrayIndexOutOfBoundsException.
				if ("Form".equals(classIdArray[1])) {
					if (entityManager.isSolutionEntityId(entityId)) {
						if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
							String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
							SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
									.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
							String solutionName = solutionPluginDefinition.getSolutionName();
							String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
							// The simple form name appears twice: once as the package segment and
							// once in the Form_ class name.
							entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.Form_%s", solutionName, 
									hostingLayer, formSimpleName, formSimpleName);
						} else if("app".equals(createdLayer) && "plg".equals(modifiedLayer)){
							String solutionPluginName = LayerChainContext.getCurrentSolutionPluginName();
							String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
							entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.Form_%s", solutionPluginName, 
									hostingLayer, formSimpleName, formSimpleName);
						}else{
							String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
							String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
							entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.Form_%s", solutionName, 
									hostingLayer, formSimpleName, formSimpleName);
						}
					} else {
						// Non-solution forms use the full form name in both places.
						entityFullyQualifiedName = String.format("dravedor.erp.layers.%s.forms.%s.Form_%s", hostingLayer, formName, formName);
					}
				} else if ("FormDataSource".equals(classIdArray[1])) {
					// classIdArray[2] is the data source id. If no FormDataSource has that id, the
					// element is null and reading its name throws NullPointerException.
					Element formDataSourceElement = (Element)formElement.selectSingleNode(String.format("FormDataSources/FormDataSource[@id='%s']", classIdArray[2]));
					if (entityManager.isSolutionEntityId(entityId)) {
						if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
							String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
							SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
									.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
							String solutionName = solutionPluginDefinition.getSolutionName();
							String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
							String formDataSourceSimpleName = formDataSourceElement.attributeValue("name");
							// In the solution branches only, the data source name is cut to the
							// part after its last dot.
							if(formDataSourceSimpleName.contains(".")){
								formDataSourceSimpleName = formDataSourceSimpleName.substring(formDataSourceSimpleName.lastIndexOf(".") + 1);
							}
							entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s", solutionName, 
									hostingLayer, formSimpleName, formSimpleName, formDataSourceSimpleName);
						} else if("app".equals(createdLayer) && "plg".equals(modifiedLayer)){
							String solutionPluginName = LayerChainContext.getCurrentSolutionPluginName();
							String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
							String formDataSourceSimpleName = formDataSourceElement.attributeValue("name");
							if(formDataSourceSimpleName.contains(".")){
								formDataSourceSimpleName = formDataSourceSimpleName.substring(formDataSourceSimpleName.lastIndexOf(".") + 1);
							}
							entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s", solutionPluginName, 
									hostingLayer, formSimpleName, formSimpleName, formDataSourceSimpleName);
						}else {
							String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
							String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
							String formDataSourceSimpleName = formDataSourceElement.attributeValue("name");
							if(formDataSourceSimpleName.contains(".")){
								formDataSourceSimpleName = formDataSourceSimpleName.substring(formDataSourceSimpleName.lastIndexOf(".") + 1);
							}
							entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s", solutionName, 
									hostingLayer, formSimpleName, formSimpleName, formDataSourceSimpleName);
						}
					} else {
						// Non-solution forms use the data source name as stored, without trimming.
						entityFullyQualifiedName = String.format("dravedor.erp.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s",
								hostingLayer, formName, formName, formDataSourceElement.attributeValue("name"));
					}
				}
			}
		}
		// May be null for the entity types and subtypes that no branch handles, and that null is
		// passed on to CodeOperation.
		return entityFullyQualifiedName;
	}

}
