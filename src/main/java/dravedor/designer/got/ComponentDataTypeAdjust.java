/*
 * Keeps the design files that use a component DataType in step when the DataType or its array
 * items change: adding an item, renaming the DataType, renaming an item, and reordering items.
 * Each public static entry point makes a throwaway instance, runs a revise method, then calls
 * GOTManager.initialize() after the files have been rewritten. Each revise method loads the
 * DataType through GOTManager, parses it with the shared XMLParser, and walks the RefEntity
 * properties that point at it. For a TableField reference it follows a second level of references
 * into forms (FormDataSourceFields and FieldGroup FormItems); for a FieldGroup FormItem it edits
 * the form directly. Every change is written by saving a clone of the entity root to the path
 * GOTEntityLocator gives.
 */
package dravedor.designer.got;

import dravedor.designer.compare.entity.Attribute;
import dravedor.designer.compare.entity.EntityUtil;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.compare.entity.XMLParser;
import dravedor.designer.core.GOTEntityLocator;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIOXML;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

/**
 * Carries only the XMLParser; the static methods each create a fresh instance and drop it after
 * one revision.
 */
public class ComponentDataTypeAdjust {
	
	/**
	 * Private so that only the static entry points create instances.
	 */
	private ComponentDataTypeAdjust(){
	}
	
	/**
	 * 增加DataTypeArrayItem：
	 * <ul>
	 * <li>给引用此DataType的FormItem添加对应Item的FormItem，之后依次是相同数组项目的FormItem按Item的顺序排列</li>
	 * <li>给引用此DataType的表字段相关的FormDataSourceField及FieldGroup添加对应项目</li>
	 * </ul>
	 * @param dataTypeId
	 * @param dataTypeArrayItemId
	 */
	public static void addItem(String dataTypeId,String dataTypeArrayItemId){
		ComponentDataTypeAdjust t=new ComponentDataTypeAdjust();
		t.reviseAddItem(dataTypeId,dataTypeArrayItemId);
		// Runs after the revision so GOTManager is rebuilt from the rewritten files; it is reached
		// when the revise step returns early, but not when it throws.
		ObjectContainer.getInstance(GOTManager.class).initialize();
	}
	/**
	 * Resolves both ids before any work; an unknown DataType id stops the whole operation with a
	 * RuntimeException and nothing is written.
	 */
	private void reviseAddItem(String dataTypeId,String dataTypeArrayItemId){
		Element dataTypeElement=ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeId);
		if(dataTypeElement!=null){
			IEntity dataType=parserEntity(dataTypeElement);
			
			Node dataTypeArrayItemNode=EntityUtil.findNodeById(dataTypeArrayItemId, dataType);
			
			reviseAddItem(dataType,dataTypeArrayItemNode);
		} else throw new RuntimeException("DataType【@id="+dataTypeId+"】不存在");
	}
	/**
	 * Adds form-side entries for a new array item. arrayItems keeps the order
	 * GOTHelper.getComponentArrayItems returns and is used only to find the neighbouring item
	 * field that serves as the insertion anchor.
	 */
	private void reviseAddItem(IEntity dataTypeEntity,Node dataTypeArrayItem){
		List<Node> arrayItems=new ArrayList<Node>();
		for(Element element:GOTHelper.getComponentArrayItems(dataTypeEntity.getId())){
			arrayItems.add(parserNode(element));
		}
		// Computed before the null check below, so an item without a usable RefDataType throws
		// even when nothing references the DataType.
		IEntity dataTypeArrayItemMapingDataType=getDataTypeArrayItemMapingDataType(dataTypeArrayItem);
		RefEntity dataTypeRefEntity=ObjectContainer.getInstance(GOTManager.class).getRefEntity(dataTypeEntity.getId());
		if(dataTypeRefEntity==null) return;
		// Each element is a Property element inside a node that references the DataType; the node
		// itself is two levels up (Property, then Properties).
		for(Element element:dataTypeRefEntity.getRefEntityPropertys()){
			Element refEntityElement=GOTHelper.getEntityElement(element);
			Node refEntityNode=parserEntity(refEntityElement).findRootNode();
			
			Element refNodeElement=element.getParent().getParent();
			Node refNode=parserNode(refNodeElement);
			
			// A table column typed by this DataType: the new item has to appear in every form that
			// uses that column, found through the table's own references.
			if("TableField".equals(refNode.getNodeType())){
				RefEntity tableRefEntity=ObjectContainer.getInstance(GOTManager.class).getRefEntity(refEntityNode.getId());
				if(tableRefEntity==null) continue;
				// Null when no form refers to this column, in which case this table reference adds
				// nothing.
				RefInner tableFieldRefInner=tableRefEntity.getRefInner(refNode.getId());
				if(tableFieldRefInner!=null){
					List<Element> refElements=tableFieldRefInner.getRefInnerPropertys();
					for(Element refTableFieldElement:refElements){
						Element refTableFieldEnttiyElement=GOTHelper.getEntityElement(refTableFieldElement);
						Node refTableFieldEntityNode=parserEntity(refTableFieldEnttiyElement).findRootNode();
						
						Element refTableFieldNodeElement=refTableFieldElement.getParent().getParent();
						Node refTableFieldNode=parserNode(refTableFieldNodeElement);
						
						// The same layer name is stamped as both createdLayer and modifiedLayer on
						// the new element.
						String currentLayer=ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
						
						// Only the whole-column field (type Component) is used as the trigger; a
						// per-item String field is generated beside it.
						if("FormDataSourceField".equals(refTableFieldNode.getNodeType())
								&& "Component".equals(refTableFieldNode.findAttributeValueByKey("type"))){
							// The field is named column.item, e.g. column Addr and item City give
							// "Addr.City"; its id is the form's current nextInnerId.
							Element formDataSourceField=createElement("FormDataSourceField"
									, new Attribute("name", refNode.getName()+"."+dataTypeArrayItem.getName())
									, new Attribute("id", refTableFieldEntityNode.findAttributeValueByKey("nextInnerId"))
									, new Attribute("createdLayer",currentLayer)
									, new Attribute("modifiedLayer",currentLayer)
									, new Attribute("type", "String")
									);
							Element PropertiesElement=formDataSourceField.addElement("Properties");
							addProperty(PropertiesElement,new Property("Label")
									,new Property("HelpText")
									,new Property("DisplayLength")
									,new Property("AllowEdit")
									,new Property("NotNull")
									,new Property("Visible", "true")
									,new Property("Regular")
									,new Property("Field", refNode.getName()+"."+dataTypeArrayItem.getName()
										, new Attribute("refentityid", refEntityNode.getId())
										, new Attribute("refinnerid", refNode.getId()))
									);
							// Advances nextInnerId on the live form root by one, e.g. "41" becomes
							// "42". Because the form entity is parsed again on each loop pass, a
							// later insertion into the same form reads the advanced value. A
							// missing or non-numeric attribute throws NumberFormatException.
							refTableFieldEnttiyElement.addAttribute("nextInnerId", String.valueOf(Integer.parseInt(refTableFieldEntityNode.findAttributeValueByKey("nextInnerId"))+1));
							// Position of the new item among DataTypeArrayItem children; this
							// decides whether it goes before or after its anchor.
							int index=getDataTypeArrayItemIndex(dataTypeEntity,dataTypeArrayItem.getId());
							
							// Climbs from the FormDataSourceField through FormDataSourceFields to
							// the FormDataSource that owns it.
							Element formDataSourceElement=refTableFieldNodeElement.getParent().getParent();
							
							// Matches an existing field of this data source whose Field property
							// already points at this table, column and column.item value; if one
							// is found, nothing is inserted.
							String xpath=String.format(
									"./FormDataSourceFields/FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='%s']/../Value[text()='%s']",
									refEntityNode.getId(), refNode.getId(), "Field", refNode.getName()+"."+dataTypeArrayItem.getName());
							if(formDataSourceElement.selectNodes(xpath).isEmpty()){
								List<Element> formDataSourceFields=formDataSourceElement.element("FormDataSourceFields").elements();
								for(int i=0;i<formDataSourceFields.size();i++){
									Node formDataSourceFieldNode=parserNode(formDataSourceFields.get(i));
									Property FieldProperty=formDataSourceFieldNode.findPropertyByName("Field");
									// Picks the anchor field. With a single item it is the
									// whole-column field named by the bare column name. Otherwise,
									// for index 0 it is item 1's field, and the new field is put
									// before it; for any other index it is item index-1's field,
									// and the new field is put after it. Example: items [A,B,C]
									// with C new at index 2 anchor on "Addr.B" and insert at i+1.
									if(	refEntityNode.getId().equals(FieldProperty.findAttributeValueByKey("refentityid"))
											&& refNode.getId().equals(FieldProperty.findAttributeValueByKey("refinnerid"))
											&& (arrayItems.size()==1?refNode.getName():refNode.getName()+"."+arrayItems.get(index==0?1:index-1).getName()).equals(FieldProperty.getValue())
											){
										// The only item goes before the Component field itself.
										// Inserting into the list returned by elements() changes
										// the live XML tree, which the clone below then writes
										// out.
										formDataSourceFields.add(index==0?i:i+1,formDataSourceField);
										// Saves the form once for this insertion; the break stops
										// the scan, so only the first matching anchor gets a new
										// field.
										FileIOXML.saveDocument(
												ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
												, DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
										break;
									}
								}
							}
						} else if("FormItem".equals(refTableFieldNode.getNodeType())
								&& "FieldGroup".equals(refTableFieldNode.findAttributeValueByKey("type"))){
							// Finds the form's FormDataSource whose Table property refers to the
							// table entity, climbing from Name to Property, Properties and then
							// the FormDataSource element.
							Element formDataSourceElement=refTableFieldEnttiyElement.selectSingleNode(
									String.format(
											"FormDataSources/FormDataSource/Properties/Property[@refentityid='%s']//Name[text()='Table']",
											refEntityNode.getId())).getParent().getParent().getParent();
							
							// Item FormItems in a FieldGroup are named group_item, e.g.
							// AddrGroup_City; an existing name is skipped, so repeating the call
							// adds no duplicate.
							String name=refTableFieldNode.getName()+"_"+dataTypeArrayItem.getName();
							if(refTableFieldEntityNode.existItem(name)){
								continue;
							}
							// Like the data source field, the id is taken from the form's
							// nextInnerId before that counter is advanced below.
							Element formItemElement=createElement("FormItem"
									, new Attribute("name", name)
									, new Attribute("id", refTableFieldEntityNode.findAttributeValueByKey("nextInnerId"))
									, new Attribute("createdLayer",currentLayer)
									, new Attribute("modifiedLayer",currentLayer)
									, new Attribute("type", "StringEditor")
									);
							Element PropertiesElement=formItemElement.addElement("Properties");
							// DataSource ties the FormItem to the data source found above by name
							// and innerid; Extends ties it to the table column with the
							// column.item value that reordering and renaming later match.
							addProperty(PropertiesElement,new Property("Width")
									,new Property("Height")
									,new Property("Label")
									,new Property("AllowEdit")
									,new Property("Visible")
									,new Property("HideInvisible","true")
									,new Property("SkipTab","false")
									,new Property("HelpText")
									,new Property("DisplayLength")
									,new Property("DisplayHeight", "1")
									,new Property("Alignment")
									,new Property("NotNull")
									,new Property("Regular")
									,new Property("Default")
									,new Property("ShowLabel","true")
									,new Property("LabelAlignment", "Left")
									,new Property("DataSource", formDataSourceElement.attributeValue("name")
										, new Attribute("innerid", formDataSourceElement.attributeValue("id")))
									,new Property("Extends", refNode.getName()+"."+dataTypeArrayItem.getName()
										, new Attribute("refentityid", refEntityNode.getId())
										, new Attribute("refinnerid", refNode.getId()))
									,new Property("DataMethod")
									,new Property("QuerySource")
									,new Property("QueryField")
									,new Property("QueryFilter")
									,new Property("StringSize")
									,new Property("SearchMode", "AfterInput")
									,new Property("FormLookup")
									,new Property("ValidateLookup", "true")
									,new Property("ReturnLookup", "Replace")
									);
							refTableFieldEnttiyElement.addAttribute("nextInnerId", String.valueOf(Integer.parseInt(refTableFieldEntityNode.findAttributeValueByKey("nextInnerId"))+1));
							int index=getDataTypeArrayItemIndex(dataTypeEntity,dataTypeArrayItem.getId());
							// The +1 skips the one child that precedes the item FormItems in the
							// FieldGroup; reordering subtracts the same offset. Item index 0 lands
							// at child position 1. The live tree is edited through elements(),
							// then a clone of it is saved.
							refTableFieldNodeElement.elements().add(index+1, formItemElement);
							FileIOXML.saveDocument(
									ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
									, DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
						} else continue;
					}
				}
			} else if("FormItem".equals(refNode.getNodeType())
					&& "FieldGroup".equals(refNode.findAttributeValueByKey("type"))){
				String currentLayer=ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
				
				// Name is group_item, with the item name read from its name attribute; an existing
				// FormItem of that name is left as is.
				String name=refNode.getName()+"_"+dataTypeArrayItem.findAttributeValueByKey("name");
				if(refEntityNode.existItem(name)){
					continue;
				}
				Element formItemElement=createElement("FormItem"
						, new Attribute("name", name)
						, new Attribute("id", refEntityNode.findAttributeValueByKey("nextInnerId"))
						, new Attribute("createdLayer",currentLayer)
						, new Attribute("modifiedLayer",currentLayer)
						, new Attribute("type", "StringEditor")
						);
				Element PropertiesElement=formItemElement.addElement("Properties");
				addProperty(PropertiesElement,new Property("Width")
						,new Property("Height")
						,new Property("Label")
						,new Property("AllowEdit", "true")
						,new Property("Visible", "true")
						,new Property("HideInvisible","true")
						,new Property("SkipTab","false")
						,new Property("HelpText")
						,new Property("DisplayLength")
						,new Property("DisplayHeight", "1")
						,new Property("Alignment")
						,new Property("NotNull", "false")
						,new Property("Regular")
						,new Property("Default")
						,new Property("ShowLabel","true")
						,new Property("LabelAlignment", "Left")
						,new Property("DataSource")
						,new Property("Extends", dataTypeArrayItemMapingDataType.getEntityName()
							, new Attribute("refentityid", dataTypeArrayItemMapingDataType.getId()))
						,new Property("DataMethod")
						,new Property("QuerySource")
						,new Property("QueryField")
						,new Property("QueryFilter")
						,new Property("StringSize")
						,new Property("SearchMode", "AfterInput")
						,new Property("FormLookup")
						,new Property("ValidateLookup", "true")
						,new Property("ReturnLookup", "Replace")
						);
				// Advances the referencing entity's nextInnerId, so the id used above is not
				// handed out again.
				refEntityElement.addAttribute("nextInnerId", String.valueOf(Integer.parseInt(refEntityNode.findAttributeValueByKey("nextInnerId"))+1));
				// Same child position rule as in the table branch: item index plus one.
				refNodeElement.elements().add(getDataTypeArrayItemIndex(dataTypeEntity,dataTypeArrayItem.getId())+1, formItemElement);
				FileIOXML.saveDocument(
						ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
						, DocumentHelper.createDocument((Element)refEntityElement.clone()));
			} else continue;
		}
	}
	
	public static void rename(String dataTypeId){
		ComponentDataTypeAdjust t=new ComponentDataTypeAdjust();
		t.reviseRename(dataTypeId);
		ObjectContainer.getInstance(GOTManager.class).initialize();
	}
	private void reviseRename(String dataTypeEntityId){
		Element dataTypeElement=ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeEntityId);
		if(dataTypeElement!=null){
			IEntity dataType=parserEntity(dataTypeElement);
			
			reviseRename(dataType);
		} else throw new RuntimeException("DataType【@id="+dataTypeEntityId+"】不存在");
	}
	/**
	 * Only FieldGroup FormItems whose Component property carries this DataType's id are updated;
	 * their Component value text becomes the DataType root node's current name, and the
	 * refentityid is left unchanged. TableField references are not touched here.
	 */
	private void reviseRename(IEntity dataTypeEntity){
		RefEntity dataTypeRefEntity=ObjectContainer.getInstance(GOTManager.class).getRefEntity(dataTypeEntity.getId());
		if(dataTypeRefEntity==null) return;
		for(Element element:dataTypeRefEntity.getRefEntityPropertys()){
			Element refEntityElement=GOTHelper.getEntityElement(element);
			Node refEntityNode=parserEntity(refEntityElement).findRootNode();
			
			Element refNodeElement=element.getParent().getParent();
			Node refNode=parserNode(refNodeElement);
			
			if("FormItem".equals(refNode.getNodeType())
					&& "FieldGroup".equals(refNode.findAttributeValueByKey("type"))){
				Property Component=refNode.findPropertyByName("Component");
				if(Component!=null && dataTypeEntity.getId().equals(Component.findAttributeValueByKey("refentityid"))){
					// Selects the Name element of the Component property with this refentityid,
					// then steps up to its Property and takes the sibling Value.
					Element Value=refNodeElement.selectSingleNode(String.format("Properties/Property[@refentityid='%s']/Name[text()='%s']"
							, dataTypeEntity.getId(), "Component"))
							.getParent().element("Value");
					Value.setText(dataTypeEntity.findRootNode().getName());
					// Saved once for each matching FieldGroup reference, so a form with several
					// such groups is written several times.
					FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class)
							.getEntityXml(refEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
							, DocumentHelper.createDocument((Element)refEntityElement.clone()));
				}
			}
		}
	}
	
	/**
	 * 更新DataTypeArrayItem的Name：
	 * <ul>
	 * <li>更新所引用此DataTypeArrayItem相关的TableField - FormDataSourceField、FormItem 的Name</li>
	 * <li>更新所引用此DataTypeArrayItem相关的FieldGroup 的FormItem 的Name</li>
	 * <li>更新表索引中的数组项，并删除数据库中的旧字段：旧字段名_旧数组项名</li>
	 * </ul>
	 * @param dataTypeId
	 * @param dataTypeArrayItemId
	 * @param dataTypeArrayItemOrigName 旧数组项名
	 */
	public static void renameItem(String dataTypeId,String dataTypeArrayItemId,String dataTypeArrayItemOrigName){
		ComponentDataTypeAdjust t=new ComponentDataTypeAdjust();
		t.reviseRenameItem(dataTypeId,dataTypeArrayItemId,dataTypeArrayItemOrigName);
		ObjectContainer.getInstance(GOTManager.class).initialize();
	}
	private void reviseRenameItem(String dataTypeId,String dataTypeArrayItemId,String dataTypeArrayItemOrigName){
		Element dataTypeElement=ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeId);
		if(dataTypeElement!=null){
			IEntity dataType=parserEntity(dataTypeElement);
			
			Node dataTypeArrayItemNode=EntityUtil.findNodeById(dataTypeArrayItemId, dataType);
			
			reviseRenameItem(dataType,dataTypeArrayItemNode,dataTypeArrayItemOrigName);
		} else throw new RuntimeException("DataType【@id="+dataTypeId+"】不存在");
	}
	/**
	 * Rewrites every reference that used the old item name. Form files are saved first, then table
	 * indexes, then the old database column is dropped. dataTypeNode is used only to match direct
	 * FieldGroups by their Component refentityid.
	 */
	private void reviseRenameItem(IEntity dataTypeEntity,Node dataTypeArrayItem,String dataTypeArrayItemOrigName){
		Node dataTypeNode=dataTypeEntity.findRootNode();
		
		RefEntity dataTypeRefEntity=ObjectContainer.getInstance(GOTManager.class).getRefEntity(dataTypeEntity.getId());
		if(dataTypeRefEntity==null) return;
		for(Element element:dataTypeRefEntity.getRefEntityPropertys()){
			Element refEntityElement=GOTHelper.getEntityElement(element);
			Node refEntityNode=parserEntity(refEntityElement).findRootNode();
			
			Element refNodeElement=element.getParent().getParent();
			Node refNode=parserNode(refNodeElement);
			
			if("TableField".equals(refNode.getNodeType())){
				RefEntity tableRefEntity=ObjectContainer.getInstance(GOTManager.class).getRefEntity(refEntityNode.getId());
				if(tableRefEntity!=null){
					RefInner tableFieldRefInner=tableRefEntity.getRefInner(refNode.getId());
					if(tableFieldRefInner!=null){
						List<Element> refElements=tableFieldRefInner.getRefInnerPropertys();
						for(Element refTableFieldElement:refElements){
							Element refTableFieldEnttiyElement=GOTHelper.getEntityElement(refTableFieldElement);
							Node refTableFieldEntityNode=parserEntity(refTableFieldEnttiyElement).findRootNode();
							
							Element refTableFieldNodeElement=refTableFieldElement.getParent().getParent();
							Node refTableFieldNode=parserNode(refTableFieldNodeElement);
							
							// A data source field whose Field is column.oldName gets both its name
							// attribute and its Field value set to column.newName, e.g.
							// "Addr.Town" to "Addr.City".
							if("FormDataSourceField".equals(refTableFieldNode.getNodeType())){
								Property fieldProperty=refTableFieldNode.findPropertyByName("Field");
								if(	refEntityNode.getId().equals(fieldProperty.findAttributeValueByKey("refentityid"))
										&& refNode.getId().equals(fieldProperty.findAttributeValueByKey("refinnerid"))
										&& (refNode.getName()+"."+dataTypeArrayItemOrigName).equals(fieldProperty.getValue())
										){
									refTableFieldNodeElement.addAttribute("name", refNode.getName()+"."+dataTypeArrayItem.getName());
									// The XPath is relative to Properties and takes the first
									// Property whose Name text is Field, then sets its Value.
									refTableFieldNodeElement.element("Properties")
										.selectSingleNode("Property/Name[text()='Field']")
										.getParent().element("Value")
										.setText(refNode.getName()+"."+dataTypeArrayItem.getName());
									FileIOXML.saveDocument(
											ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
											, DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
								}
							} else if("FormItem".equals(refTableFieldNode.getNodeType())
									&& "StringEditor".equals(refTableFieldNode.findAttributeValueByKey("type"))){
								// Extends and QueryField are checked independently, so one
								// FormItem can be rewritten and saved twice when both point at the
								// old item.
								Property ExtendsProperty=refTableFieldNode.findPropertyByName("Extends");
								if(	refEntityNode.getId().equals(ExtendsProperty.findAttributeValueByKey("refentityid"))
										&& refNode.getId().equals(ExtendsProperty.findAttributeValueByKey("refinnerid"))
										&& (refNode.getName()+"."+dataTypeArrayItemOrigName).equals(ExtendsProperty.getValue())
										){
									refTableFieldNodeElement
									.element("Properties")
									.selectSingleNode("Property/Name[text()='Extends']")
									.getParent().element("Value")
									.setText(refNode.getName()+"."+dataTypeArrayItem.getName());
									
									// If this FormItem sits in a FieldGroup that has a DataSource
									// and whose Component points at the same table column, its
									// group_item name is regenerated. A name already used in the
									// form throws, and no save happens for this FormItem.
									Element parent=refTableFieldNodeElement.getParent();
									Node parentNode=parserNode(parent);
									Property dataSourceProperty=parentNode.findPropertyByName("DataSource");
									if("FieldGroup".equals(parentNode.findAttributeValueByKey("type"))
											&& dataSourceProperty.getValue()!=null && !"".equals(dataSourceProperty.getValue())){
										Property componentProperty=parentNode.findPropertyByName("Component");
										if(componentProperty!=null && componentProperty.getValue()!=null
												&& refEntityNode.getId().equals(componentProperty.findAttributeValueByKey("refentityid"))
												&& refNode.getId().equals(componentProperty.findAttributeValueByKey("refinnerid"))){
											String name=parentNode.getName()+"_"+dataTypeArrayItem.getName();
											if(refTableFieldEntityNode.existItem(name)){
												throw new RuntimeException(refTableFieldEntityNode.getName()+"存在重复的FormItem【"+name+"】");
											}
											refTableFieldNodeElement.addAttribute("name", name);
										}
									}
									FileIOXML.saveDocument(
											ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
											, DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
								}
								
								// QueryField uses the same column.item form, so a lookup that
								// pointed at the old item is retargeted to the new name.
								Property QueryFieldProperty=refTableFieldNode.findPropertyByName("QueryField");
								if(	refEntityNode.getId().equals(QueryFieldProperty.findAttributeValueByKey("refentityid"))
										&& refNode.getId().equals(QueryFieldProperty.findAttributeValueByKey("refinnerid"))
										&& (refNode.getName()+"."+dataTypeArrayItemOrigName).equals(QueryFieldProperty.getValue())
										){
									refTableFieldNodeElement
									.element("Properties")
									.selectSingleNode("Property/Name[text()='QueryField']")
									.getParent().element("Value")
									.setText(refNode.getName()+"."+dataTypeArrayItem.getName());
									FileIOXML.saveDocument(
											ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
											, DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
								}
							} else continue;
						}
					}
				}
				{
					// Selects TableIndexItems whose Field property has innerid equal to this
					// column's id and whose ArrayItem value is the old name; the trailing ../../..
					// climbs from that Property's Name back to the TableIndexItem.
					List<Element> tableIndexItemElements=refEntityElement.selectNodes(
							String.format("TableIndexes/TableIndex/TableIndexItem/Properties/Property[@innerid='%s']/Name[text()='Field']/../../Property/Name[text()='ArrayItem']/../Value[text()='%s']/../../..", refNodeElement.attributeValue("id"), dataTypeArrayItemOrigName));
					for(Element tableIndexItemElement:tableIndexItemElements){
						Element arrayItemPropertyValue=(Element)tableIndexItemElement.selectSingleNode("Properties/Property/Name[text()='ArrayItem']/../Value");
						arrayItemPropertyValue.setText(dataTypeArrayItem.getName());
					}
					// The table is saved and synchronized only when at least one index item
					// changed.
					if(!tableIndexItemElements.isEmpty()){
						FileIOXML.saveDocument(
								ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
								, DocumentHelper.createDocument((Element)refEntityElement.clone()));
						DatabaseHelper.synchronizeTable(refEntityElement);
					}
				}
				{
					try {
						// Drops the column that held the old item, named dbField_oldName, e.g.
						// column Addr and old item Town give getDBFieldName("Addr")+"_Town". It
						// runs for every TableField reference. A failure is rethrown as a
						// RuntimeException, which stops the remaining references while files
						// already saved stay written.
						ObjectContainer.getInstance(Database.class).dropColumn(DatabaseHelper.getTableName(refEntityNode.getName()), DatabaseHelper.getDBFieldName(refNode.getName())+"_"+dataTypeArrayItemOrigName);
					} catch (Exception e) {
						throw new RuntimeException("更新数据库失败", e);
					}
				}
			} else if("FormItem".equals(refNode.getNodeType())
					&& "FieldGroup".equals(refNode.findAttributeValueByKey("type"))){
				Property dataSourceProperty=refNode.findPropertyByName("DataSource");
				Property componentProperty=refNode.findPropertyByName("Component");
				// Only groups whose DataSource value equals the empty string qualify, so a null
				// DataSource does not match.
				if("".equals(dataSourceProperty.getValue()) && dataTypeNode.getId().equals(componentProperty.findAttributeValueByKey("refentityid"))){
					List<Element> FormItems=refNodeElement.elements("FormItem");
					for(Element formItem:FormItems){
						Node formItemNode=parserNode(formItem);
						if("StringEditor".equals(formItemNode.findAttributeValueByKey("type"))){
							Property ExtendsProperty=formItemNode.findPropertyByName("Extends");
							// The renamed item's own mapped DataType; a StringEditor FormItem
							// whose Extends refentityid equals its root id is taken as that item's
							// FormItem and renamed to group_newName.
							Element dataTypeArrayItemRefDataType=ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeArrayItem.findPropertyByName("RefDataType").findAttributeValueByKey("refentityid"));
							Node dataTypeArrayItemRefDataTypeRootNode=parserEntity(dataTypeArrayItemRefDataType).findRootNode();
							if(dataTypeArrayItemRefDataTypeRootNode.getId().equals(ExtendsProperty.findAttributeValueByKey("refentityid"))){
								String name=refNode.getName()+"_"+dataTypeArrayItem.getName();
								if(refEntityNode.existItem(name)){
									throw new RuntimeException(refEntityNode.getName()+"存在重复的FormItem【"+name+"】");
								}
								formItem.addAttribute("name", name);
								
								FileIOXML.saveDocument(
										ObjectContainer.getInstance(GOTEntityLocator.class)
										.getEntityXml(refEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
										, DocumentHelper.createDocument((Element)refEntityElement.clone()));
							}
						}
					}
				}
			} else continue;
		}
	}
	
	/**
	 * 修改DataTypeArrayItem的顺序：同步所引用此DataType数组相关的FormItem的顺序
	 * @param dataTypeId
	 */
	public static void changeItemOrder(String dataTypeId){
		ComponentDataTypeAdjust t=new ComponentDataTypeAdjust();
		t.reviseItemOrderChange(dataTypeId);
		ObjectContainer.getInstance(GOTManager.class).initialize();
	}
	private void reviseItemOrderChange(String dataTypeId){
		Element dataTypeElement=ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeId);
		if(dataTypeElement!=null){
			IEntity dataType=parserEntity(dataTypeElement);
			reviseItemOrderChange(dataType);
		} else throw new RuntimeException("DataType【@id="+dataTypeId+"】不存在");
	}
	/**
	 * Realigns form-side order with the new item order held in arrayItems. Each misplaced entry is
	 * swapped with the entry sitting where it should be, so a single pass relies on the item
	 * entries being contiguous and in the old item order.
	 */
	private void reviseItemOrderChange(IEntity dataTypeEntity){
		List<Node> arrayItems=new ArrayList<Node>();
		for(Element element:GOTHelper.getComponentArrayItems(dataTypeEntity.getId())){
			arrayItems.add(parserNode(element));
		}
		RefEntity dataTypeRefEntity=ObjectContainer.getInstance(GOTManager.class).getRefEntity(dataTypeEntity.getId());
		if(dataTypeRefEntity==null) return;
		
		for(Element element:dataTypeRefEntity.getRefEntityPropertys()){
			Element refEntityElement=GOTHelper.getEntityElement(element);
			Node refEntityNode=parserEntity(refEntityElement).findRootNode();
			
			Element refNodeElement=element.getParent().getParent();
			Node refNode=parserNode(refNodeElement);
			
			if("TableField".equals(refNode.getNodeType())){
				{
					//同步表中字段的顺序
					info.dravedor.got.Table table=ObjectContainer.getInstance(Datadictionary.class).readerTable(refEntityElement.attributeValue("name"));
					// Runs before the form check below, so the database column order is
					// synchronized even when no form uses the table.
					ObjectContainer.getInstance(Database.class).synchronizeColumnOrder(table);
				}
				RefEntity tableRefEntity=ObjectContainer.getInstance(GOTManager.class).getRefEntity(refEntityNode.getId());
				if(tableRefEntity==null) continue;
				RefInner tableFieldRefInner=tableRefEntity.getRefInner(refNode.getId());
				if(tableFieldRefInner!=null){
					List<Element> refElements=tableFieldRefInner.getRefInnerPropertys();
					for(Element refTableFieldElement:refElements){
						Element refTableFieldEnttiyElement=GOTHelper.getEntityElement(refTableFieldElement);
						Node refTableFieldEntityNode=parserEntity(refTableFieldEnttiyElement).findRootNode();
						
						Element refTableFieldNodeElement=refTableFieldElement.getParent().getParent();
						Node refTableFieldNode=parserNode(refTableFieldNodeElement);
						
						// Only per-item fields are moved; the whole-column Component field keeps
						// its place.
						if("FormDataSourceField".equals(refTableFieldNode.getNodeType())
								&& !"Component".equals(refTableFieldNode.findAttributeValueByKey("type"))){
							Property fieldProperty=refTableFieldNode.findPropertyByName("Field");
							
							// Target rank of this field: the index of the item named in its
							// column.item Field value, or -1 when no item matches.
							int arrayItemIndex=-1;
							for(int i=0;i<arrayItems.size();i++){
								if(	refEntityNode.getId().equals(fieldProperty.findAttributeValueByKey("refentityid"))
										&& refNode.getId().equals(fieldProperty.findAttributeValueByKey("refinnerid"))
										&& (refNode.getName()+"."+arrayItems.get(i).getName()).equals(fieldProperty.getValue())
										){
									arrayItemIndex=i;
									break;
								}
							}
							
							// Counts the matching item fields before and including this one to get
							// its current rank among the same column's item fields.
							int arrayItemOrigIndex=-1;
							// Walks all data source fields of the same data source.
							List<Element> FormDataSourceFields=refTableFieldNodeElement.getParent().elements("FormDataSourceField");
							for(Element dataSourceFieldElement:FormDataSourceFields){
								Node node=parserNode(dataSourceFieldElement);
								Property FieldProperty=node.findPropertyByName("Field");
								if(	refEntityNode.getId().equals(FieldProperty.findAttributeValueByKey("refentityid"))
										&& refNode.getId().equals(FieldProperty.findAttributeValueByKey("refinnerid"))
										&& !"Component".equals(node.findAttributeValueByKey("type"))
										){
									arrayItemOrigIndex++;
									if(refTableFieldNode.findPropertyValueByName("Field").equals(FieldProperty.getValue()))
										break;
								}
							}
							
							{
								Element formDataSourceElement=refTableFieldNodeElement.getParent().getParent();
								
								List<Element> formDataSourceFields=formDataSourceElement.element("FormDataSourceFields").elements();
								
								// Position of this field in the full child list, which also holds
								// fields of other columns and the Component field.
								int formDataSourceFieldIndex=formDataSourceFields.indexOf(refTableFieldNodeElement);
								
								// step is the target rank minus the current rank; the swap partner
								// sits step positions away. Example: a field at position 5 with
								// rank 0 and target 2 trades places with the field at position 7.
								// Both are removed, and the lower position is refilled first so
								// that the higher insert lands in its final slot.
								int step=arrayItemIndex-arrayItemOrigIndex;
								if(step!=0){
									Element obj=formDataSourceFields.get(formDataSourceFieldIndex+step);
									formDataSourceFields.remove(obj);
									formDataSourceFields.remove(refTableFieldNodeElement);
									if(step>0){
										formDataSourceFields.add(formDataSourceFieldIndex, obj);
										formDataSourceFields.add(formDataSourceFieldIndex+step, refTableFieldNodeElement);
									} else{
										formDataSourceFields.add(formDataSourceFieldIndex+step, refTableFieldNodeElement);
										formDataSourceFields.add(formDataSourceFieldIndex, obj);
									}
									
									FileIOXML.saveDocument(
											ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
											, DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
								}
							}
						} else if("FormItem".equals(refTableFieldNode.getNodeType())
								&& "FieldGroup".equals(refTableFieldNode.findAttributeValueByKey("type"))){
							// Same swap, applied to a FieldGroup inside a form: an item FormItem
							// is matched by its Extends column.item value. Its current rank is its
							// child index minus the one leading child, and the partner sits at
							// target+1.
							List<Element> FormItems=refTableFieldNodeElement.elements("FormItem");
							for(Element formItemElement:FormItems){
								Node FormItemNode=parserNode(formItemElement);
								
								Property ExtendsProperty=FormItemNode.findPropertyByName("Extends");
								
								int arrayItemIndex=-1;
								for(int i=0;i<arrayItems.size();i++){
									if(refEntityNode.getId().equals(ExtendsProperty.findAttributeValueByKey("refentityid"))
											&& refNode.getId().equals(ExtendsProperty.findAttributeValueByKey("refinnerid"))
											&& (refNode.getName()+"."+arrayItems.get(i).getName()).equals(ExtendsProperty.getValue())
											){
										arrayItemIndex=i;
										break;
									}
								}
								List elements=refTableFieldNodeElement.elements();
								int arrayItemOrigIndex=elements.indexOf(formItemElement)-1;
								
								int step=arrayItemIndex-arrayItemOrigIndex;
								if(step!=0){
									Element obj=(Element)elements.get(arrayItemOrigIndex+step+1);
									elements.remove(obj);
									elements.remove(formItemElement);
									if(step>0){
										elements.add(arrayItemOrigIndex+1, obj);
										elements.add(arrayItemOrigIndex+step+1, formItemElement);
									} else{
										elements.add(arrayItemOrigIndex+step+1, formItemElement);
										elements.add(arrayItemOrigIndex+1, obj);
									}
									
								}
							}
							// The form is saved once per FieldGroup reference, including when
							// nothing moved.
							FileIOXML.saveDocument(
									ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
									, DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
						} else continue;
					}
				}
			} else if("FormItem".equals(refNode.getNodeType())
					&& "FieldGroup".equals(refNode.findAttributeValueByKey("type"))){
				// For a direct FieldGroup, a FormItem belongs to the item whose mapped DataType
				// has the same id as its Extends refentityid and a root name equal to its Extends
				// value, which is the pair written when the item was added.
				List<Element> FormItems=refNodeElement.elements("FormItem");
				for(Element formItemElement:FormItems){
					Node FormItemNode=parserNode(formItemElement);
					
					Property ExtendsProperty=FormItemNode.findPropertyByName("Extends");
					
					int arrayItemIndex=-1;
					for(int i=0;i<arrayItems.size();i++){
						IEntity mapDataType=getDataTypeArrayItemMapingDataType(arrayItems.get(i));
						if(mapDataType.getId().equals(ExtendsProperty.findAttributeValueByKey("refentityid"))
								&& mapDataType.findRootNode().getName().equals(ExtendsProperty.getValue())
								){
							arrayItemIndex=i;
							break;
						}
					}
					List elements=refNodeElement.elements();
					int arrayItemOrigIndex=elements.indexOf(formItemElement)-1;
					
					int step=arrayItemIndex-arrayItemOrigIndex;
					if(step!=0){
						Element obj=(Element)elements.get(arrayItemOrigIndex+step+1);
						elements.remove(obj);
						elements.remove(formItemElement);
						if(step>0){
							elements.add(arrayItemOrigIndex+1, obj);
							elements.add(arrayItemOrigIndex+step+1, formItemElement);
						} else{
							elements.add(arrayItemOrigIndex+step+1, formItemElement);
							elements.add(arrayItemOrigIndex+1, obj);
						}
						
					}
				}
				FileIOXML.saveDocument(
						ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refEntityNode.findAttributeValueByKey("id")).getAbsolutePath()
						, DocumentHelper.createDocument((Element)refEntityElement.clone()));
			} else continue;
		}
	}
	
	/**
	 * Returns the position of the item among DataTypeArrayItem children of the root node's
	 * DataTypeArray, e.g. ids [7,9,12] and "9" give 1, or -1 when no child has that id.
	 */
	private int getDataTypeArrayItemIndex(IEntity entity,String dataTypeArrayItemId){
		int index=-1;
		List<Element> elements=entity.findRootNode().getElement().element("DataTypeArray").elements("DataTypeArrayItem");
		for(int i=0;i<elements.size();i++){
			if(elements.get(i).attributeValue("id").equals(dataTypeArrayItemId)){
				index=i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Looks up the DataType named by the item's RefDataType refentityid; any failure, including a
	 * missing RefDataType property, is rethrown with the item name.
	 */
	private IEntity getDataTypeArrayItemMapingDataType(Node dataTypeArrayItem){
		try{
			String dataTypeId=dataTypeArrayItem.findPropertyByName("RefDataType").findAttributeValueByKey("refentityid");
			return parserEntity(GOTHelper.getDataType(dataTypeId));
		} catch(Exception e){
			throw new RuntimeException("DataTypeArrayItem映射DataType错误："+dataTypeArrayItem.getName(), e);
		}
	}
	
	
	
	/**
	 * One parser per instance, used by every parse within a single operation.
	 */
	private XMLParser parser=new XMLParser();
	protected IEntity parserEntity(Element entityRoot){
		return parser.parserEntity(entityRoot);
	}
	protected Node parserNode(Element nodeElement){
		return parser.parserNode(nodeElement);
	}
	/**
	 * The element is created without a parent, so the caller decides where it goes in the tree;
	 * attributes are added in argument order.
	 */
	protected Element createElement(String elementName,Attribute... attributes){
		Element element=new DefaultElement(elementName);
		addAttribute(element,Arrays.asList(attributes));
		return element;
	}
	protected void addProperty(Element Properties,Property... propertys){
		for(Property property:propertys)
			 addProperty(Properties,property);
	}
	/**
	 * Writes Property, then Name, then Value, with the property's attributes on the Property
	 * element. A null value still gets an empty Value element, which the XPaths and
	 * element("Value") lookups in this class rely on.
	 */
	protected void addProperty(Element Properties,Property property){
		Element PropertyElement=Properties.addElement("Property");
		PropertyElement.addElement("Name").setText(property.getName());
		if(property.getValue()!=null)
			PropertyElement.addElement("Value").setText(property.getValue());
		else PropertyElement.addElement("Value");
		addAttribute(PropertyElement,property.getAttributes());
	}
	/**
	 * Returns the same element so that createElement can pass it straight back.
	 */
	protected Element addAttribute(Element element,List<Attribute> attributeList){
		for(Attribute attribute:attributeList){
			element.addAttribute(attribute.getKey(), attribute.getValue());
		}
		return element;
	}
}
