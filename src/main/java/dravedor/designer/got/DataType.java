/*
 * Models a data-type entity (String, Decimal, Component, Enum and other kinds) in the designer's
 * layered XML model, checking edits before they are saved and carrying them over to the entities
 * that reference it. Before a save, validateSaveOther rejects unsupported Component items and
 * refuses to shrink StringSize or NumOfDecimals below a lower layer or below values already stored
 * in referencing columns, which getRefTableFields collects by walking references. saveOther
 * generates a Java class from the entity XML through an XSLT transform, and for a Component it
 * appends getters, setters and an equals method to that source. saveRelation, gated by
 * needRelation, rewrites references to the current name and sizes, then saves or resynchronizes
 * each referencing entity. prepareChangedArrayItems fills the removed/added item fields that the
 * later form pass reads, so it must run before saveRelationFromComponentToForm.
 */
package dravedor.designer.got;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.services.GOTService;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.database.Database;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class DataType extends Entity {

    /**
     * Names of Component array items that exist in the original but are missing from the edited
     * entity. prepareChangedArrayItems fills it and the form pass reads it. It stays null when
     * nothing was removed, so readers must check for null first.
     */
    private List<String> minusArrayItems = null;
    /**
     * Maps each Component array item added by the edit to the name of the item just before it in
     * the edited list, or to an empty string when the new item comes first. It is null until
     * prepareChangedArrayItems finds an addition.
     */
    private HashMap<String, String> addArrayItems = null;

    /**
     * Builds the entity from a document already loaded for the given operation; all setup happens
     * in the base class.
     */
    public DataType(EntityOperation opr, Document doc) {
        super(opr, doc);
    }

    /**
     * Builds the entity from its id, with the entity type fixed to DataType.
     */
    public DataType(EntityOperation opr, String id) {
        super(opr, EntityType.DataType, id);
    }

    @Override
    protected String getPathXml(String name) {
        // Data types live under datadictionary/datatypes, so the name Money reaches the base
        // resolver as datadictionary/datatypes/Money.
        return super.getPathXml("datadictionary/datatypes/" + name);
    }

    @Override
    protected String getPathJava(String name, String suffix) {
        // The generated class is named DataType_ plus the entity's simple name and sits under
        // datatypes; a simple name Money gives datatypes/DataType_Money before the base class adds
        // the suffix.
        String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name);
        return super.getPathJava("datatypes/DataType_" + simpleName, suffix);
    }

    @Override
    protected String validateRevert() {
        // Reverting reuses the save checks: any non-empty message from validateSaveOther is
        // wrapped as an error and returned before the base revert check runs.
        String message = validateSaveOther();
        if (StringHelper.isNotBlank(message))
            return ProjectConst.ERROR(message);
        return super.validateRevert();
    }

    @Override
    protected boolean validateDeleteOther() {
        return true;
    }

    @Override
    protected String validateSaveOther() {
        // Concatenates the messages of the three checks, so an empty result means every check
        // passed; each check must return an empty string, not null, on success.
        String result = "";
        result += validateComponent();
        result += validateStringSize();
        result += validateNumOfDecimals();
        return result;
    }

    /**
     * Only Component types carry a DataTypeArray. Every item's RefDataType must point at a data
     * type whose type is String. A failing item assigns the message instead of appending it, so at
     * most one message results however many items fail.
     */
    private String validateComponent() {
        String result = "";
        if (this.entityElement.attributeValue("type").equals("Component")) {
            List<Element> items = this.entityElement.element("DataTypeArray").elements("DataTypeArrayItem");
            for (Element item : items) {
                Element p = GOTHelper.getProperty(item, "RefDataType");
                // The item's RefDataType property holds the referenced data type's id in its
                // refentityid attribute, and that id is resolved to the type element.
                Element dt = GOTHelper.getDataType(p.attributeValue("refentityid"));
                if (!"String".equals(dt.attributeValue("type"))) {
                    result = "DataTypeArrayItem目前只支持String类型";
                }
            }
        }
        return result;
    }

    /**
     * Rejects a reduction of StringSize that a lower layer or existing data would not fit; on
     * success it returns an empty string.
     */
    private String validateStringSize() {
        String result = "";
        // A new entity has no original to shrink from, so the check passes.
        if (this.original == null)
            return result;
        if (!this.entityElement.attributeValue("type").equals("String"))
            return result;

        String newStringSize = GOTHelper.getPropertyValue(this.entityElement, "StringSize");
        String origStringSize = GOTHelper.getPropertyValue(this.original, "StringSize");
        // Both sizes must be integer text; a blank or non-numeric StringSize makes parseInt throw
        // NumberFormatException.
        int newSize = Integer.parseInt(newStringSize);
        int origSize = Integer.parseInt(origStringSize);
        // Growing or keeping the size is allowed; only a decrease, for example 50 to 20, goes on
        // to the layer and database checks.
        if (newSize >= origSize)
            return result;
        // entity not created in this layer: size must not go below the lower layer
        if (newSize < origSize && !this.getCreatedLayer().equals(this.getModifiedLayer())) {
            // The revertable entity supplies the StringSize of the layer below. If that size is
            // above the new one, for example 30 against 20, the save fails with a message naming
            // 30, and the database is not consulted.
            Element revertableEntity = ObjectContainer.getInstance(LayeredEntityManager.class).getRevertableEntity(this.id);

            String stringSize = GOTHelper.getPropertyValue(revertableEntity, "StringSize");
            if (StringUtils.isNotBlank(stringSize) && Integer.parseInt(stringSize) > newSize) {
                return String.format("【%s】实体【%s】非当前层创建，StringSize不允许小于下层【%s】", this.entityElement.getName(), this.name, stringSize);
            }
        }
        // Collects every table column that stores this type, directly or through Components, as
        // Table.Field strings, then asks the database for the longest value stored in each. A
        // column holding a 25-character value against a new size of 20 adds one line naming the
        // column and the actual length.
        List<String> fields = new ArrayList<String>();
        getRefTableFields(this.id, null, fields);
        for (String field : fields) {
            // The split is at the last dot, so Orders.Addr_Street gives table Orders and field
            // Addr_Street, which are then mapped to database names.
            String tableName = field.substring(0, field.lastIndexOf("."));
            String fieldName = field.substring(field.lastIndexOf(".") + 1);
            Database database = ObjectContainer.getInstance(Database.class);

            int maxLength = database.maximumLength(DatabaseHelper.getTableName(tableName), DatabaseHelper.getDBFieldName(fieldName));
            String check = maxLength > newSize ? tableName + "." + fieldName + ": 数据库中存在字符串实际长度为" + Integer.toString(maxLength) : "";
            if (!"".equals(check))
                result += check + "\n";
        }
        return result;
    }

    /**
     * Walks the reference graph from an entity id and appends Table.Field names. A TableField
     * reference adds that field, suffixed with _ and the item name when reached through a
     * Component item. A DataType reference recurses with no item name, and a DataTypeArrayItem
     * reference recurses into the owning Component with the item's name. A String used by item
     * Street of a Component that Orders.Addr uses yields Orders.Addr_Street.
     */
    private void getRefTableFields(String entityId, String arrayItemName, List<String> fields) {
        RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
        if (refEntity == null)
            return;
        for (Element property : refEntity.getRefEntityPropertys()) {
            // A reference property sits under Properties inside the node that owns it. For a
            // TableField, the node's grandparent is the table entity, whose name attribute gives
            // the table part.
            Element node = property.getParent().getParent();
            String nodeName = node.getName();
            if (nodeName.equals("TableField")) {
                if (arrayItemName == null) {
                    fields.add(node.getParent().getParent().attributeValue("name") + "." + node.attributeValue("name"));
                } else {
                    fields.add(node.getParent().getParent().attributeValue("name") + "." + node.attributeValue("name") + "_" + arrayItemName);
                }
            } else if (nodeName.equals("DataType")) {
                getRefTableFields(node.attributeValue("id"), null, fields);
            } else if (nodeName.equals("DataTypeArrayItem")) {
                getRefTableFields(node.getParent().getParent().attributeValue("id"), node.attributeValue("name"), fields);
            }
        }
    }

    /**
     * Same rule as validateStringSize, applied to the decimal scale of Decimal types.
     */
    private String validateNumOfDecimals() {
        String result = "";
        if (this.original == null)
            return result;
        if (!this.entityElement.attributeValue("type").equals("Decimal"))
            return result;

        String newNumOfDecimals = GOTHelper.getPropertyValue(this.entityElement, "NumOfDecimals");
        String origNumOfDecimals = GOTHelper.getPropertyValue(this.original, "NumOfDecimals");
        int newSize = Integer.parseInt(newNumOfDecimals);
        int origSize = Integer.parseInt(origNumOfDecimals);
        // A scale decrease, for example 4 to 2, is first checked against the lower layer's
        // NumOfDecimals and then against the largest scale stored in each referencing column.
        if (newSize >= origSize)
            return result;

        if (newSize < origSize && !this.getCreatedLayer().equals(this.getModifiedLayer())) {
            Element revertableEntity = ObjectContainer.getInstance(LayeredEntityManager.class).getRevertableEntity(this.id);

            String numOfDecimals = GOTHelper.getPropertyValue(revertableEntity, "NumOfDecimals");
            if (StringUtils.isNotBlank(numOfDecimals) && Integer.parseInt(numOfDecimals) > newSize) {
                return String.format("【%s】实体【%s】非当前层创建，NumOfDecimals不允许小于下层【%s】", this.entityElement.getName(), this.name, numOfDecimals);
            }
        }

        List<String> fields = new ArrayList<String>();
        getRefTableFields(this.id, null, fields);
        for (String field : fields) {
            String tableName = field.substring(0, field.lastIndexOf("."));
            String fieldName = field.substring(field.lastIndexOf(".") + 1);
            Database database = ObjectContainer.getInstance(Database.class);
            // maximumScale gives the most decimal places actually stored in the column; any column
            // above the new scale adds a line naming it and that scale.
            int maximumScale = database.maximumScale(DatabaseHelper.getTableName(tableName), DatabaseHelper.getDBFieldName(fieldName));
            result += maximumScale > newSize ? tableName + "." + fieldName + ":  数据库中存在数值实际精度为" + maximumScale + "\n" : "";
        }
        return result;
    }

    @Override
    protected boolean validateSyncOther() {
        return true;
    }

    /**
     * Returns the string "true" on success. The early exits cover safe mode, a new entity, an
     * edited element equal to the original, and a type that nothing references.
     */
    @Override
    protected String validateSaveRelation() {
        if (ObjectContainer.getInstance(GOTService.class).isSafeMode())
            return "true";
        if (this.original == null)
            return "true";
        if (this.entityElement.equals(this.original))
            return "true";
        if (!ObjectContainer.getInstance(GOTManager.class).ifRefExists(this.id))
            return "true";
        String nodeType = this.entityElement.attributeValue("type");
        // Only Component edits are restricted here; every other kind, String and Decimal included,
        // ends with success.
        if ("Enum".equals(nodeType) || "Boolean".equals(nodeType) || "Date".equals(nodeType) || "Time".equals(nodeType) || "Long".equals(nodeType)) {
            return "true";
        } else if ("Component".equals(nodeType)) {
            // Each item of the original Component must still have an item in the edited entity
            // whose RefDataType has the same refentityid, or the save fails. The match is by
            // referenced type only, so adding items or renaming one passes. Dropping one of two
            // items that both reference String also passes.
            List<Element> origArrayItems = this.original.element("DataTypeArray").elements("DataTypeArrayItem");
            for (Element origArrayItem : origArrayItems) {
                String xpath = "Properties/Property[Name='RefDataType']";
                String origRefId = ((Element) origArrayItem.selectSingleNode(xpath)).attributeValue("refentityid");

                xpath = String.format(
                        "DataTypeArray/DataTypeArrayItem/Properties/Property[Name='RefDataType' and @refentityid='%s']",
                        origRefId);
                if (this.entityElement.selectSingleNode(xpath) == null)
                    return ProjectConst.ERROR("Component ArrayItems can't decrease");
            }
            return "true";
        }

        return "true";
    }

    /**
     * Carries this type's saved state over to referencing entities and returns the concatenated
     * output of every save it triggers, or an empty string when nothing applies.
     */
    @Override
    protected String saveRelation() {
        // needRelation decides whether any referencing entity could need a change; when it says
        // no, nothing is touched.
        if (!needRelation()) {
            return "";
        }

        String nodeType = this.entityElement.attributeValue("type");
        // 以下四个变量都是为更新属性StringSize和NumOfDecimals用的
        String xpathString = null;
        String xpathDecimal = null;
        String basePropertyString = null;
        String basePropertyDecimal = null;
        // The new StringSize or NumOfDecimals text is read once here and later copied into
        // referencing nodes. A Component instead records its removed and added items in the fields
        // the form pass reads.
        if (nodeType.equals("String")) {
            xpathString = "Properties/Property[Name='StringSize']/Value";
            basePropertyString = ((Element) this.entityElement.selectSingleNode(xpathString)).getText();
        } else if (nodeType.equals("Decimal")) {
            xpathDecimal = "Properties/Property[Name='NumOfDecimals']/Value";
            basePropertyDecimal = ((Element) this.entityElement.selectSingleNode(xpathDecimal)).getText();
        } else if (nodeType.equals("Component")) {
            prepareChangedArrayItems();
        }

        StringBuffer buffer = new StringBuffer();
        // refEntity lists the properties elsewhere in the model that point at this data type;
        // without it there is nothing to update.
        RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(this.id);
        if (refEntity == null)
            return "";
        List<Element> list = refEntity.getRefEntityPropertys();

        // getEntityMap groups those properties into ComplexElements, each holding an owning entity
        // and its referencing properties, so each referencing entity is decided and saved once per
        // pass.
        Iterator<ComplexElement> it = getEntityMap(list.iterator()).values().iterator();
        while (it.hasNext()) {
            // changed asks for a full save of the referencing entity. syncDBT asks only for a
            // database table resync when a TableField must follow a new size or scale.
            boolean changed = false;
            boolean syncDBT = false;
            ComplexElement ce = it.next();
            String targetType = ce.entity.getName();
            /*
                Component 变更不要对form里的组件做任何变更
            */
            if (nodeType.equals("Component") && this.original != this.entityElement && targetType.equals("Form"))
                continue;
            for (Element property : ce.propertyList) {
                Element valueElement = property.element("Value");
                // The Value holds the referenced type's name, optionally followed by a dot and an
                // item name for a Component item. In a solution entity the value starts with the
                // solution name and a dot, which is skipped before looking for the item dot.
                String valueText = valueElement.getText();
                boolean isComponent = false;
                if (isSolutionEntity()) {
                    String solutionName = getSolutionName();
                    isComponent = valueText.substring(solutionName.length() + 1).contains(".");
                } else {
                    isComponent = valueText.contains(".");
                }

                // Rewrites the reference to the current name and keeps any item suffix: after a
                // rename from Addr to Address, Addr.Street becomes Address.Street and Addr becomes
                // Address.
                if (isComponent) {
                    if (!valueText.substring(0, valueText.lastIndexOf(".")).equals(this.name)) {
                        valueElement.setText(this.name + "." + valueText.substring(valueText.lastIndexOf(".") + 1));
                        changed = true;
                    }
                } else {
                    if (!valueText.equals(this.name)) {
                        valueElement.setText(this.name);
                        changed = true;
                    }
                }

                // A reference from a Component item makes the owning entity save again even when
                // its text did not change.
                if (property.getParent().getParent().getName().equals("DataTypeArrayItem")) {
                    changed = true;
                } else if (nodeType.equals("String")) {
                    // FormItem references keep their own size. A TableField only flags a table
                    // resync and skips the copy. Any other referencing node gets the new
                    // StringSize written into its own StringSize property when the two differ.
                    if (!property.getParent().getParent().getName().equals("FormItem")) {
                        if ("TableField".equals(property.getParent().getParent().getName())) {
                            syncDBT = true;
                            continue;
                        }
                        Element compProperty = ((Element) property.getParent().getParent()
                                .selectSingleNode(xpathString));
                        if (!basePropertyString.equals(compProperty.getText())) {
                            compProperty.setText(basePropertyString);
                            changed = true;
                        }
                    }
                } else if (nodeType.equals("Decimal")) {
                    // Decimal follows the String rule with NumOfDecimals; compProperty is looked
                    // up before the TableField test but is only written for other nodes.
                    if (!property.getParent().getParent().getName().equals("FormItem")) {
                        Element compProperty = ((Element) property.getParent().getParent()
                                .selectSingleNode(xpathDecimal));
                        if ("TableField".equals(property.getParent().getParent().getName())) {
                            syncDBT = true;
                            continue;
                        }
                        if (!basePropertyDecimal.equals(compProperty.getText())) {
                            compProperty.setText(basePropertyDecimal);
                            changed = true;
                        }
                    }
                } else if (nodeType.equals("Component")) {
                    // When original and entityElement are the same object, tables using the
                    // Component are re-saved and forms and reports are skipped. Otherwise forms
                    // were already skipped at the top of the loop, so reaching one here throws.
                    if (this.original == this.entityElement) {
                        if (targetType.equals("Form") || targetType.equals("Report"))
                            continue;
                        if (targetType.equals("Table"))
                            changed = true;
                    } else {
                        /*
                         * Component 变更后，专门处理引起的Form的变更 见 processForm == true
                         * 因此，此处不做处理
                         */
                        if (targetType.equals("Report"))
                            continue;
                        if (targetType.equals("Table")) {
                            changed = true;
                            continue;
                        }
                        if (targetType.equals("Form"))
                            throw new ERPException(ERPExceptionType.WARN, "Component变更引起Form的变更不在此处执行");
                    }
                }
            }
            // A changed entity is rebuilt as a Save entity from its owning document, and its save
            // output is appended. An unchanged table with syncDBT set only has its database table
            // resynchronized.
            if (changed) {
                if (nodeType.equals("Component") && this.original != this.entityElement
                        && ce.entity.getName().equals("Form"))
                    throw new ERPException("Component变更引起Form的变更不在此处执行");
                Entity relationEntity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
                        EntityOperation.Save, EntityType.valueOf(ce.entity.getName()),
                        ce.entity.getDocument());
                buffer.append(relationEntity.save());
            } else {
                Entity relationEntity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
                        EntityOperation.Save, EntityType.valueOf(ce.entity.getName()),
                        ce.entity.getDocument());
                if (relationEntity instanceof Table && syncDBT) {
                    DatabaseHelper.synchronizeTable(relationEntity.entityElement);
                }
            }

            /*
             * Component引用的字符串类型的StringSize变更引起的同步数据库
             */
            if ("String".equals(nodeType) && "DataType".equals(targetType) && "Component".equals(ce.entity
                    .attributeValue("type"))) {
                // When this String's size changed and a Component uses it, every table referencing
                // that Component is resynchronized, so the columns it holds for the Component's
                // items follow the new size.
                String newStringSize = GOTHelper.getPropertyValue(this.entityElement, "StringSize");
                String origStringSize = GOTHelper.getPropertyValue(this.original, "StringSize");
                if (!newStringSize.equals(origStringSize)) {
                    RefEntity ref = ObjectContainer.getInstance(GOTManager.class).getRefEntity(
                            ce.entity.attributeValue("id"));
                    if (ref != null) {
                        List<Element> refElements = ref.getRefEntityPropertys();
                        Iterator<ComplexElement> iterator = getEntityMap(refElements.iterator()).values()
                                .iterator();
                        while (iterator.hasNext()) {
                            ComplexElement complexElement = iterator.next();
                            if ("Table".equals(complexElement.entity.getName())) {
                                DatabaseHelper.synchronizeTable(complexElement.entity);
                            }
                        }
                    }
                }
            }
        }
        /*
         * processForm == true
         *
         * Component 变更引起的原始Form的变更处理. 不能写在上面的循环里
         */
        if (nodeType.equals("Component") && this.original != this.entityElement && isComponentChanged(this.entityElement,
                this.original)) {
            // Each form placed in mapForm is reloaded by its id as a Save entity and saved, and
            // its output is appended to the result.
            HashMap<String, Element> mapForm = new HashMap<String, Element>();
            saveRelationFromComponentToForm(mapForm);
            Iterator<Element> itForm = mapForm.values().iterator();
            while (itForm.hasNext()) {
                Element form = itForm.next();
                Entity formEntity = ObjectContainer
                        .getInstance(GOTEntityManager.class)
                        .getEntity(EntityOperation.Save, EntityType.valueOf(form.getName()),
                                form.attributeValue("id"));
                buffer.append(formEntity.save());
            }
        }
        return buffer.toString();
    }


    /*
     * 处理引起的原始Form的变更
     */
    private void saveRelationFromComponentToForm(HashMap<String, Element> mapForm) {
        // mapNode links each form-side node that depends on this Component to the node it depends
        // on. A FieldGroup FormItem on this type maps to this entity, while nodes reached through
        // a table map to the TableField or TableFieldGroupItem.
        HashMap<Element, Element> mapNode = new HashMap<Element, Element>();
        // 找到引用
        RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(this.id);
        if (refEntity == null)
            return;
        List<Element> refList = refEntity.getRefEntityPropertys();
        for (Element property : refList) {
            Element node = property.getParent().getParent();
            String nodeName = node.attributeValue("name");
            String nodeType = node.attributeValue("type");
            // A referencing node is classified by its name and type attributes, not by its element
            // name.
            if (nodeName.equals("FormItem") && nodeType.equals("FieldGroup")) {
                // FieldGroup
                mapNode.put(node, this.entityElement);
            } else if (nodeName.equals("TableField") && nodeType.equals("Component")) {
                // TableField
                RefEntity refTable = ObjectContainer.getInstance(GOTManager.class).getRefEntity(
                        node.getParent().getParent().attributeValue("id"));
                // A Component TableField is followed further: references to it inside its table's
                // entity yield FormDataSourceField and FieldGroup nodes, each mapped to the
                // TableField.
                if (refTable != null) {
                    RefInner refTableField = refTable.getRefInner(node.attributeValue("id"));
                    List<Element> refElements = refTableField != null ? refTableField.getRefInnerPropertys() : null;
                    if (refTableField != null && refElements != null) {
                        for (Element fProperty : refElements) {
                            Element fNode = fProperty.getParent().getParent();
                            String fNodeName = fNode.attributeValue("name");
                            String fNodeType = fNode.attributeValue("type");
                            if (fNodeName.equals("FormDataSourceField") && fNodeType.equals("Component")) {
                                // FormDataSourceField
                                mapNode.put(fNode, node);
                            } else if (fNodeName.equals("FormItem") && fNodeType.equals("FieldGroup")) {
                                // FieldGroup
                                mapNode.put(fNode, node);
                            }
                        }
                    }
                    // Selects the TableFieldGroupItems whose Field property points at this
                    // TableField by inner id. Each group's own references are then scanned for
                    // FieldGroup FormItems, which map to the group item.
                    List<Element> listItem = node.getParent().getParent().element("TableFieldGroups")
                            .selectNodes(String.format(
                                    "TableFieldGroup/TableFieldGroupItem[Properties/Property[Name='Field' and @innerid='%s']]",
                                    node.attributeValue("id")));
                    for (Element item : listItem) {
                        Element tableFieldGroup = item.getParent();
                        RefInner refTableFieldGroup = refTable.getRefInner(tableFieldGroup
                                .attributeValue("id"));
                        List<Element> tableFieldGroupElements = refTableFieldGroup != null
                                ? refTableFieldGroup.getRefInnerPropertys() : null;
                        if (refTableFieldGroup != null && tableFieldGroupElements != null) {
                            for (Element fProperty : tableFieldGroupElements) {
                                Element fNode = fProperty.getParent().getParent();
                                String fNodeName = fNode.attributeValue("name");
                                String fNodeType = fNode.attributeValue("type");
                                if (fNodeName.equals("FormItem") && fNodeType.equals("FieldGroup")) {
                                    // FieldGroup
                                    mapNode.put(fNode, item);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The collected nodes are grouped by owning form, and each node is matched by its element
        // name and that of the node it depends on.
        HashMap<String, ComplexElement> mapCE = getEntityMap(mapNode.keySet().iterator());
        Iterator<ComplexElement> it = mapCE.values().iterator();
        while (it.hasNext()) {
            ComplexElement ce = it.next();
            Element form = ce.entity;
            Integer.valueOf(Integer.parseInt(form.attributeValue("nextInnerId")));
            // origName is the Component's name before the edit, so removed items are matched under
            // the old name even after a rename.
            String origName = this.original.attributeValue("name");
            for (Element node : ce.propertyList) {
                Element extendsNode = mapNode.get(node);
                String nodeName = node.getName();
                String extendsNodeName = extendsNode.getName();
                // For a FormItem tied directly to this Component, each removed item name is joined
                // to the old Component name, so Addr and Street give Addr.Street, and a FormItem
                // whose Component value equals that text is selected.
                if (nodeName.equals("FormItem") && extendsNodeName.equals("DataType")) {
                    if (minusArrayItems != null) {
                        for (String origItemName : minusArrayItems) {
                            String extendsValue = origName + "." + origItemName;
                            Element element = (Element) node
                                    .selectSingleNode(String
                                            .format("FormItem[Properties/Property[Name='Component' and Value='%s']]",
                                                    extendsValue));
                        }
                    }
                } else if (nodeName.equals("FormDataSourceField") && extendsNodeName.equals("TableField")) {
                } else if (nodeName.equals("FormItem") && extendsNodeName.equals("TableField")) {
                } else if (nodeName.equals("FormItem") && extendsNodeName.equals("TableFieldGroupItem")) {
                }
            }
        }
    }

    /**
     * Looks the data type up by name and returns its DataTypeArrayItem elements. An unknown name
     * or a type other than Component gives an empty list, not null.
     */
    protected static List<Element> getComponentArrayItemsByName(String componentName) {
        Element component = null;
        Element element = ObjectContainer.getInstance(GOTManager.class).getEntityByName(
                EntityType.DataType, componentName);
        if (element != null && "Component".equals(element.attributeValue("type"))) {
            component = element;
        }
        if (component == null)
            return Collections.emptyList();
        return component.element("DataTypeArray").elements("DataTypeArrayItem");
    }

    /**
     * Same as the by-name lookup but by id; the element found for the id is dereferenced without a
     * null check, so the id must exist.
     */
    protected static List<Element> getComponentArrayItems(String componentId) {
        Element component = null;
        Element element = ObjectContainer.getInstance(GOTManager.class).getEntity(componentId);

        if ("Component".equals(element.attributeValue("type"))) {
            component = element;
        }
        if (component == null)
            return Collections.emptyList();
        return component.element("DataTypeArray").elements("DataTypeArrayItem");
    }

    /**
     * Every type gets its class generated from XML. A Component also has member code spliced into
     * that generated file, and this step is skipped when generation fails.
     */
    @Override
    protected boolean saveOther() {
        if (!this.entityElement.attributeValue("type").equals("Component")) {
            return saveOtherForDataType();
        } else {
            if (!saveOtherForDataType())
                return false;
            return adjustJavaSourceForComponentType();
        }
    }

    /**
     * Collects the XSLT parameters. Layer is captured before updateModifiedLayer is called, so it
     * reflects the state before that update.
     */
    private boolean saveOtherForDataType() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Layer", getModifiedLayer());
        String type = this.entityElement.attributeValue("type");
        this.updateModifiedLayer();
        // Enum types get no Extends or LowerLayer parameters. Components never read the Extends
        // property, so they always take the layer branch below.
        if (!"Enum".equals(type)) {
            String extendsDataType = null;
            if (!"Component".equals(type)) {
                extendsDataType = ((Element) entityElement
                        .selectSingleNode("Properties/Property[Name='Extends']")).elementText("Value");
            }
            if (extendsDataType != null && !"".equals(extendsDataType)) {
                // A dotted Extends value gives the package prefix and the simple name; for
                // example, "a.b.Money" gives prefix "a.b" and name "Money". An undotted value is
                // taken from the "dravedor.erp" package.
                if (extendsDataType.contains(".")) {
                    String extendsPackagePrefix = extendsDataType.substring(0,
                            extendsDataType.lastIndexOf("."));
                    String extendsEntitySimpleName = extendsDataType.substring(extendsDataType
                            .lastIndexOf(".") + 1);
                    params.put("Extends", extendsEntitySimpleName);
                    params.put("ExtendsPackagePrefix", extendsPackagePrefix);
                } else {
                    params.put("Extends", extendsDataType);
                    params.put("ExtendsPackagePrefix", "dravedor.erp");
                }

                // The local entityElement here is the extended type, not this entity. Its
                // modifiedLayer becomes LowerLayer unless it is the no-more-layer marker; the
                // lookup uses the full Extends text as the name.
                String entityId = ObjectContainer.getInstance(GOTEntityManager.class).getEntityId(
                        EntityType.DataType, extendsDataType);
                Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
                String lowerLayer = entityElement.attributeValue("modifiedLayer");
                if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer))
                    params.put("LowerLayer", lowerLayer);
            } else {
                // Without Extends, an entity modified above the layer that created it is generated
                // against its own class in the layer below. The package prefix for that layer is
                // the solution name for app and ext, the plugin name for plg, and the base package
                // otherwise.
                String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class)
                        .getEntityUnderlyingLayer(this.entityType, this.id);
                if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer)
                        && !this.getCreatedLayer().equals(this.getModifiedLayer())) {
                    params.put("LowerLayer", lowerLayer);

                    if ("app".equals(lowerLayer))
                        params.put("LowerLayerPackagePrefix", getSolutionName());
                    else if ("plg".equals(lowerLayer))
                        params.put("LowerLayerPackagePrefix", getSolutionPluginName());
                    else if ("ext".equals(lowerLayer))
                        params.put("LowerLayerPackagePrefix", getSolutionName());
                    else
                        params.put("LowerLayerPackagePrefix", "dravedor.erp");
                }
            }
        }
        // PackagePrefix and EntitySimpleName name the generated class. The transform reads the
        // entity XML file at getPathXml and writes Java source to getPathJava, and a bad file URL
        // is rethrown as ERPException.
        params.put("PackagePrefix", getLayerPackage());
        params.put("EntitySimpleName", ObjectContainer.getInstance(GOTEntityManager.class)
                .getEntitySimpleName(this.name));
        URL sourceUrl;
        try {
            sourceUrl = new File(getPathXml(this.name)).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new ERPException(e);
        }
        return XMLHelper.transform(getPathXslt(), sourceUrl, getPathJava(this.name, "java"), params);
    }

    /**
     * Rewrites the source written by saveOtherForDataType, so that file must already exist and end
     * the class with its last closing brace.
     */
    private boolean adjustJavaSourceForComponentType() {
        String content = FileIO.load(getPathJava(this.name, "java"));
        int last = content.lastIndexOf("}");
        // Only items whose modifiedLayer is the current layer get new members; items from lower
        // layers keep the members of the superclass.
        List<Element> arrayItemList = this.entityElement.selectNodes(String.format(
                "./DataTypeArray/DataTypeArrayItem[@modifiedLayer='%s']", getModifiedLayer()));
        String getsetMethodCodeText = "";
        for (Element arrayItem : arrayItemList) {
            String itemName = arrayItem.attributeValue("name");
            DataType refDataType = (DataType) ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
                    EntityOperation.Get, EntityType.DataType,
                    GOTDom4jUtils.getPropertyRefEntityId(arrayItem, "RefDataType"));
            String refType = refDataType.entityElement.attributeValue("type");
            String refName = refDataType.name;
            // The field name lowercases the first letter, so item Street gives field street with
            // getStreet and setStreet; an empty item name would make substring throw.
            String itemName_FirstLower = itemName.substring(0, 1).toLowerCase() + itemName.substring(1);
            String memberCode = "";
            // String and Decimal members get a setter that stores an empty string for null. Any
            // other value passes through the string data type named refName (setValue, then
            // getValue) before it is stored. Decimal becomes BigDecimal as the member type.
            if (refType.equals("String") || refType.equals("Decimal")) {
                if (refType.equals("Decimal"))
                    refType = "java.math.BigDecimal";
                memberCode = String
                        .format(System.lineSeparator()
                                        + "\t private %s %s;\n" + "\tpublic %s get%s(){\n" + "\t\treturn %s;\n" + "\t}\n"
                                        + "\tpublic void set%s(%s %s){\n" + "\t\tif("
                                        + itemName_FirstLower
                                        + "==null) {this."
                                        + itemName_FirstLower
                                        + " = \"\";return;}\n"
                                        + "\t\tdravedor.erp.gotmodel.datatype.DravedorString dataType = "
                                        + "dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.core.LayeredGOTEntityManager.class).getStringDataType(\"%s\");\n"
                                        + "\t\tdataType.setValue(%s);\n" + "\t\tthis.%s = dataType.getValue();\n"
                                        + "\t}\n", refType, itemName_FirstLower, refType, itemName,
                                itemName_FirstLower, itemName, refType, itemName_FirstLower, refName,
                                itemName_FirstLower, itemName_FirstLower);

            } else {
                // Other kinds map to Java types: Date and Time to the java.sql classes, DateTime
                // to Timestamp, Long to long, Enum to int, Boolean to boolean. An unmapped kind
                // keeps its own name as the type. These members get plain getters and setters.
                if (refType.equals("Date"))
                    refType = "java.sql.Date";
                else if (refType.equals("Time"))
                    refType = "java.sql.Time";
                else if (refType.equals("DateTime"))
                    refType = Timestamp.class.getName();
                else if (refType.equals("Long"))
                    refType = "long";
                else if (refType.equals("Enum"))
                    refType = "int";
                else if (refType.equals("Boolean"))
                    refType = "boolean";
                memberCode = String.format("\n\tprivate %s %s;\n" + "\tpublic %s get%s(){\n"
                        + "\t\treturn %s;\n" + "\t}\n" + "\tpublic void set%s(%s %s){\n"
                        + "\t\tthis.%s = %s;\n" + "\t}\n", refType, itemName_FirstLower, refType,
                        itemName, itemName_FirstLower, itemName, refType, itemName_FirstLower,
                        itemName_FirstLower, itemName_FirstLower);
            }
            getsetMethodCodeText = getsetMethodCodeText.concat(memberCode);
        }

        // 开始生成equals方法
        StringBuilder equalsMethodCode = new StringBuilder();
        equalsMethodCode
                .append("\t@Override\r\n"
                        + "\tpublic boolean equals(Object obj) {\r\n"
                        + "\t\tif (this == obj) {\t\t\t\r\n"
                        + "\t\t\treturn true;\r\n"
                        + "\t\t}\r\n"
                        + "\t\tif (obj == null) {\t\t\t\r\n"
                        + "\t\t\treturn false;\r\n"
                        + "\t\t}\r\n"
                        + "\t\tif (getClass() != obj.getClass()) {\t\t\t\r\n"
                        + "\t\t\treturn false;\r\n" + "\t\t}")
                .append("\r\n");

        // The cast uses the generated class name DataType_ plus the simple name, which matches the
        // file name from getPathJava.
        equalsMethodCode.append(String.format("\t\tDataType_%s other = (DataType_%s) obj;", getSimpleName(),
                getSimpleName())).append("\r\n");
        // A component changed above the layer that created it extends the lower layer's class
        // (see saveOtherForDataType), whose equals compares the items inherited from there.
        String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class)
                .getEntityUnderlyingLayer(this.entityType, this.id);
        // For a Component the Extends property is never read, so this is the same condition under
        // which saveOtherForDataType passes LowerLayer.
        if (!"Dravedor_ERP_No_More_Layer".equals(lowerLayer) && !this.getCreatedLayer().equals(this.getModifiedLayer()))
            equalsMethodCode.append("\t\tif (!super.equals(obj)) {\r\n\t\t\treturn false;\r\n\t\t}\r\n");
        for (Element arrayItem : arrayItemList) {
            String itemName = arrayItem.attributeValue("name");
            String itemName_FirstLower = itemName.substring(0, 1).toLowerCase() + itemName.substring(1);
            // An item created in this layer has its own field and is compared directly. An item
            // inherited from a lower layer is compared through its getter, because its field
            // belongs to the superclass. Items not in arrayItemList come from the lower layer and are
            // compared by super.equals.
            if (GOTDom4jUtils.getModifiedLayer(arrayItem).equals(GOTDom4jUtils.getCreatedLayer(arrayItem))) {
                equalsMethodCode.append(String.format(
                        "\t\tif (this.%s == null) {\r\n\t\t\tif (other.%s != null) {\r\n\t\t\t\treturn false;\r\n\t\t\t}\r\n"
                                + "\t\t} else if (!this.%s.equals(other.%s)) {\r\n\t\t\treturn false;\r\n\t\t}",
                        itemName_FirstLower, itemName_FirstLower, itemName_FirstLower, itemName_FirstLower)).append(
                        "\r\n");
            } else {
                equalsMethodCode
                        .append(String
                                .format("\t\tif (this.get%s() == null) {\r\n\t\t\tif (other.get%s() != null) {\r\n\t\t\t\treturn false;\r\n\t\t\t}\r\n"
                                                + "\t\t} else if (!this.get%s().equals(other.get%s())) {\r\n\t\t\treturn false;\r\n\t\t}",
                                        itemName, itemName, itemName, itemName)).append("\r\n");
            }
        }
        // Each comparison returns false at the first difference and treats two nulls as equal, so
        // reaching this line means every compared item matched.
        equalsMethodCode.append("\t\treturn true;\r\n\t}");


        // The new source is the text before the last brace, then the members, then equals, then a
        // fresh closing brace. The file is overwritten and the save result returned.
        content = content.substring(0, last).concat(getsetMethodCodeText).concat("\n")
                .concat(equalsMethodCode.toString()).concat("\n}");
        return FileIO.save(getPathJava(this.name, "java"), content);
    }

    /**
     * Returns true when a referencing entity could need updating. That requires no safe mode, an
     * existing original and at least one reference; then it suffices that the element equals the
     * original, the name changed, or the size, scale or Component structure changed.
     */
    @SuppressWarnings("unchecked")
    private boolean needRelation() {
        if (ObjectContainer.getInstance(GOTService.class).isSafeMode())
            return false;
        if (this.original == null)
            return false;
        if (!ObjectContainer.getInstance(GOTManager.class).ifRefExists(this.id))
            return false;
        if (this.entityElement.equals(this.original))
            return true;
        if (!this.name.equals(this.original.attributeValue("name")))
            return true;
        String nodeType = this.entityElement.attributeValue("type");
        if (nodeType.equals("String")) {
            String xpath = "Properties/Property[Name='StringSize']/Value";
            Element baseProperty = (Element) this.entityElement.selectSingleNode(xpath);
            Element origProperty = (Element) this.original.selectSingleNode(xpath);
            // Comparing the Value text, for example StringSize 20 against 30, catches any size
            // change, whether larger or smaller.
            if (!baseProperty.getText().equals(origProperty.getText())) {
                return true;
            }
        } else if (nodeType.equals("Decimal")) {
            String xpath = "Properties/Property[Name='NumOfDecimals']/Value";
            Element baseProperty = (Element) this.entityElement.selectSingleNode(xpath);
            Element origProperty = (Element) this.original.selectSingleNode(xpath);
            if (!baseProperty.getText().equals(origProperty.getText())) {
                return true;
            }
        } else if (nodeType.equals("Component")) {
            if (isComponentChanged(this.entityElement, this.original))
                return true;
        }
        return false;
    }

    /**
     * Compares two Components by their XML after removing the nextInnerId and version attributes
     * and the Properties element from copies and then deleting every space. Only items and the
     * remaining attributes count, and working on copies leaves both inputs unchanged. Spaces
     * inside values are removed too, so texts that differ only by spaces compare equal.
     */
    private boolean isComponentChanged(Element entity, Element orig) {
        Element entityCopy = entity.createCopy();
        entityCopy.remove(entityCopy.attribute("nextInnerId"));
        entityCopy.remove(entityCopy.attribute("version"));
        entityCopy.remove(entityCopy.element("Properties"));
        String strEntity = entityCopy.asXML().replaceAll(" ", "");

        Element origCopy = orig.createCopy();
        origCopy.remove(origCopy.attribute("nextInnerId"));
        origCopy.remove(origCopy.attribute("version"));
        origCopy.remove(origCopy.element("Properties"));
        String strOrig = origCopy.asXML().replaceAll(" ", "");
        if (!strEntity.equals(strOrig))
            return true;
        return false;
    }

    /**
     * Diffs array items by id. Original ids missing from the edit go into minusArrayItems by name,
     * and new ids go into addArrayItems with the preceding item's name. For A, B becoming A, C, B
     * with C new, minusArrayItems stays null and addArrayItems gets C mapped to A.
     */
    @SuppressWarnings("unchecked")
    private void prepareChangedArrayItems() {
        Element array = this.entityElement.element("DataTypeArray");
        Element origArray = this.original.element("DataTypeArray");
        List<Element> arrayItems = array.elements("DataTypeArrayItem");
        List<Element> origArrayItems = origArray.elements("DataTypeArrayItem");

        for (Element origArrayItem : origArrayItems) {
            if ((array.selectSingleNode(String.format("DataTypeArrayItem[@id='%s']",
                    origArrayItem.attributeValue("id"))) == null)) {
                if (minusArrayItems == null) {
                    minusArrayItems = new ArrayList<String>();
                }
                minusArrayItems.add(origArrayItem.attributeValue("name"));
            }
        }

        String prevItemName = "";
        for (Element arrayItem : arrayItems) {
            if (origArray.selectSingleNode(String.format("DataTypeArrayItem[@id='%s']",
                    arrayItem.attributeValue("id"))) == null) {
                if (addArrayItems == null) {
                    addArrayItems = new HashMap<>();
                }
                addArrayItems.put(arrayItem.attributeValue("name"), prevItemName);
            }
            prevItemName = arrayItem.attributeValue("name");
        }
    }

}
