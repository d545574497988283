/*
 * Classifies GOT entity ids by their two-digit type code, builds typed entity objects from an id
 * or a parsed dom4j document, and splits solution-prefixed ids and names at the last dot. Its
 * getEntityType reads the code from the start of the id as given, without stripping a prefix.
 */
package dravedor.designer.core;

import dravedor.designer.got.DataType;
import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.got.Form;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.Menu;
import dravedor.designer.got.MenuItem;
import dravedor.designer.got.Report;
import dravedor.designer.got.Table;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

class GOTEntityManagerImpl implements GOTEntityManager {

	public EntityType getEntityType(String entityId) {
		// Example: 50000001 gives code 50, MenuItem; a prefixed id such as sol.30000001 parses
		// "so" and throws NumberFormatException.
		int firstNum = Integer.parseInt(entityId.substring(0, 2));
		switch (firstNum) {
		case 10:
			return EntityType.Enum;
		case 20:
			return EntityType.DataType;
		case 30:
			return EntityType.Table;
		case 40:
			return EntityType.Form;
		case 50:
			return EntityType.MenuItem;
		case 60:
			return EntityType.Menu;
		case 70:
		case 73:
			return EntityType.Report;
		case 80:
			return EntityType.Class;
		default:
			// Codes outside the listed ones give null rather than an error.
			return null;
		}
	}

	/**
	 * Looks up the entity by type and name in GOTManager and returns its id attribute.
	 */
	public String getEntityId(EntityType entityType, String entityName) {
		return ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(entityType, entityName).attributeValue("id");
	}

	/**
	 * Class and Enum are fully qualified so they do not resolve to java.lang types; unknown types
	 * give null.
	 */
	public Entity getEntity(EntityOperation operation, EntityType entityType,
			String entityId) {
		Entity entity;
		switch (entityType) {
		case Class:
			entity = new dravedor.designer.got.Class(operation, entityId);
			break;
		case Enum:
			entity = new dravedor.designer.got.Enum(operation, entityId);
			break;
		case DataType:
			entity = new DataType(operation, entityId);
			break;
		case Table:
			entity = new Table(operation, entityId);
			break;
		case Menu:
			entity = new Menu(operation, entityId);
			break;
		case MenuItem:
			entity = new MenuItem(operation, entityId);
			break;
		case Form:
			entity = new Form(operation, entityId);
			break;
		case Report:
			entity = new Report(operation, entityId);
			break;
		default:
			entity = null;
		}
		return entity;
	}
	
	/**
	 * Builds the same types as the id overload, from a parsed document instead.
	 */
	public Entity getEntity(EntityOperation operation, EntityType entityType,
			Document entityDoc) {
		Entity entity = null;
		switch (entityType) {
		case Class:
			entity = new dravedor.designer.got.Class(operation, entityDoc);
			break;
		case Enum:
			entity = new dravedor.designer.got.Enum(operation, entityDoc);
			break;
		case DataType:
			entity = new DataType(operation, entityDoc);
			break;
		case Table:
			entity = new Table(operation, entityDoc);
			break;
		case Menu:
			entity = new Menu(operation, entityDoc);
			break;
		case MenuItem:
			entity = new MenuItem(operation, entityDoc);
			break;
		case Form:
			entity = new Form(operation, entityDoc);
			break;
		case Report:
			entity = new Report(operation, entityDoc);
			break;
		default:
			entity = null;
		}
		return entity;
	}

	//判断是否是方案独占实体
	public boolean isSolutionEntityId(String entityId) {
		// Example: a.10000001 is a solution id; 10000001 is not, having no dot; a.b is not, being
		// too short.
		if (entityId.length() > 8 && entityId.contains(".")) {
			return true;
		} else {
			return false;
		}
	}

	//判断是否是方案独占实体
	public boolean isSolutionEntityName(String entityName) {
		// Any dot in a name marks it as solution-owned.
		if (entityName.contains("."))
			return true;
		else
			return false;
	}
	
	//获取实体ID所属的解决方案
	public String getEntityHostingSolution(String entityId) {
		// Precondition: the id contains a dot, otherwise substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		return entityId.substring(0, entityId.lastIndexOf("."));
	}
	
	//获取实体ID所属的解决方案插件
		public String getEntityHostingSolutionPlugin(String entityId) {
			// Uses the same last-dot split as the hosting-solution method.
			return entityId.substring(0, entityId.lastIndexOf("."));
		}
	
	//获取实体名（不含解决方案前缀）
	public String getEntitySimpleName(String entityName){
		// Only a dot after the first character counts: a.b.c gives c, and .x stays .x.
		if(entityName.indexOf(".")>0){
			return entityName.substring(entityName.lastIndexOf(".") + 1,  entityName.length());
		}else{
			return entityName;
		}
	}
	
	//获取实体ID（不含解决方案ID前缀）
	public String getEntitySimpleId(String entityId){
		// Example: sol.30000001 gives 30000001; an id with no dot is returned as is.
		if(entityId.indexOf(".")>0){
			return entityId.substring(entityId.lastIndexOf(".") + 1,  entityId.length());
		}else{
			return entityId;
		}
	}
}
