/*
 * Brings physical database tables into line with the table definitions held as entity XML, and
 * removes tables, columns and indexes those definitions no longer contain. A nested
 * data-dictionary subclass falls back to the locator's entity documents when the parent lookup
 * finds nothing, and both cleanSplithColumnIndex and syncTable parse their table through it.
 * syncTables picks table elements by id and hands each to syncTable. syncTable creates a missing
 * table outright; otherwise it reconciles indexes and columns in four ordered passes against one
 * snapshot of the physical table. cleanSplithTable drops whole tables that no entity defines, and
 * only under a development license.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.DesignerDatadictionaryImpl;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.services.DatabaseService;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.license.LicenseType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class DatabaseServiceImpl implements DatabaseService {
    /**
     * Only syncTable logs, to warn when a column is dropped and recreated because its data type
     * changed.
     */
    private static Logger log = Logger.getLogger(DatabaseServiceImpl.class);

    /**
     * Data dictionary used for parsing in this service. Each lookup first asks the parent; only on
     * null does it scan the locator's entity documents of the matching type, parsing candidate XML
     * strings one by one until one matches.
     */
    private class ElasticDatadictionary extends DesignerDatadictionaryImpl {
        @Override
        public Element getTableElement(String tableName) {
            Element tableElement = super.getTableElement(tableName);
            if (tableElement == null) {
                // Candidates are preselected only by whether the map key and the requested name
                // both contain "." or both lack it. For example, "a.b" is checked only against
                // entries whose key has a dot, and "orders" only against keys without one; the
                // real match is made on the name attribute below.
                List<String> tableXmls = ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.Table).entrySet().stream().filter(entry -> {
                    if (tableName.contains(".") && entry.getKey().contains(".")) {
                        return true;
                    } else if (!tableName.contains(".") && !entry.getKey().contains(".")) {
                        return true;
                    }
                    return false;
                }).map(entry -> entry.getValue()).collect(Collectors.toList());

                for (String tableXml : tableXmls) {
                    Element element = Dom4jUtils.parserElement(tableXml);
                    // Exact, case-sensitive match on the name attribute; the first match in stream
                    // order wins.
                    if (tableName.equals(element.attributeValue("name"))) {
                        return element;
                    }
                }
            }
            // Still null here when neither the parent nor any entity document had the name.
            return tableElement;
        }

        @Override
        public Element getDataTypeElement(String dataTypeName) {
            Element dataTypeElement = super.getDataTypeElement(dataTypeName);
            if (dataTypeElement == null) {
                List<String> dataTypeXmls = ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.DataType).entrySet().stream().filter(entry -> {
                    if (dataTypeName.contains(".") && entry.getKey().contains(".")) {
                        return true;
                    } else if (!dataTypeName.contains(".") && !entry.getKey().contains(".")) {
                        return true;
                    }
                    return false;
                }).map(entry -> entry.getValue()).collect(Collectors.toList());

                for (String dataTypeXml : dataTypeXmls) {
                    Element element = Dom4jUtils.parserElement(dataTypeXml);
                    if (dataTypeName.equals(element.attributeValue("name"))) {
                        return element;
                    }
                }
            }
            return dataTypeElement;
        }

        @Override
        public Element getDataTypeElementById(String dataTypeId) {
            Element dataTypeElement = super.getDataTypeElementById(dataTypeId);
            if (dataTypeElement == null) {
                // Lookup by id is a direct map get with no dot filtering; a missing or blank
                // document leaves the parent's null result.
                String dataTypeXml = ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.DataType).get(dataTypeId);
                if (StringUtils.isNotBlank(dataTypeXml)) {
                    return Dom4jUtils.parserElement(dataTypeXml);
                }
            }
            return dataTypeElement;
        }

        @Override
        public Element getEnumElement(String enumName) {
            Element enumElement = super.getEnumElement(enumName);
            if (enumElement == null) {
                // Same dot-based preselection as the table and data type lookups, applied to enum
                // documents.
                List<String> enumXmls = ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.Enum).entrySet().stream().filter(entry -> {
                    if (enumName.contains(".") && entry.getKey().contains(".")) {
                        return true;
                    } else if (!enumName.contains(".") && !entry.getKey().contains(".")) {
                        return true;
                    }
                    return false;
                }).map(entry -> entry.getValue()).collect(Collectors.toList());

                for (String enumXml : enumXmls) {
                    Element element = Dom4jUtils.parserElement(enumXml);
                    if (enumName.equals(element.attributeValue("name"))) {
                        return element;
                    }
                }
            }
            return enumElement;
        }
    }

    @Override
    public List<String> cleanSplithTable() {
        // The license check comes first, so no table is read or dropped outside a development
        // license; any other type aborts with an ERPException.
        DravedorLicense frameworkLicense = LicenseManager.getFrameworkLicense();
        if (frameworkLicense.getLicenseType() != LicenseType.Dev) {
            throw new ERPException(ERPExceptionType.ERROR, "当前环境License非开发类型，不允许使用清除多余表功能");
        }

        List<String> listSplith = new ArrayList<>();

        Collection<Table> tables = ObjectContainer.getInstance(Database.class).readerTables();
        // Builds the set of entity names by parsing every table entity document; each physical
        // table's GOT table name is then tested against this set.
        Set<String> tableEntityNameSet = ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.Table).values().parallelStream().map(EntityNode::parse).map(entityNode -> entityNode.getName()).collect(Collectors.toSet());
        for (Table table : tables) {
            // Physical tables whose DB name starts with "act_" are always skipped and never
            // dropped, whether or not an entity defines them.
            if (table.getDBTableName().startsWith("act_")) {
                continue;
            }
            if (!tableEntityNameSet.contains(table.getGOTTableName())) {
                // The name is recorded before dropping, so the returned list holds the DB names of
                // the tables dropped in this call; if a drop throws, the exception ends the call
                // and no list is returned.
                listSplith.add(table.getDBTableName());

                ObjectContainer.getInstance(Database.class).dropTable(table.getDBTableName());
            }
        }

        return listSplith;
    }

    @Override
    public void cleanSplithColumnIndex(String tableEntityName) {

        // Removes only; nothing is created or altered. The table is resolved through the fallback
        // dictionary, then the live physical table is read by its DB name.
        ElasticDatadictionary datadictionary = new ElasticDatadictionary();
        Element tableElement = datadictionary.getTableElement(tableEntityName);
        Table gotTable = datadictionary.parseTable(tableElement);

        Database database = ObjectContainer.getInstance(Database.class);

        Table dbTable = database.readerTable(gotTable.getDBTableName());

        List<TableIndex> tableIndexs = dbTable.getTableIndexs();
        for (TableIndex tableIndex : tableIndexs) {
            // Physical indexes are matched to the definition by getIndexName, so any index the
            // definition does not name is dropped.
            if (gotTable.getTableIndexByName(tableIndex.getIndexName()) == null) {
                database.dropIndex(tableIndex);
            }
        }

        List<TableField> tableFields = dbTable.getTableFields();
        for (TableField tableField : tableFields) {
            // This lookup honours the database's identifier case sensitivity, while the prefix
            // lookup inside the loop uses the overload without that flag.
            TableField gotField = gotTable.getTableFieldByName(tableField.getFieldName(), database.isIdentifierCS());
            if (gotField == null) {
                // 组件字段的每一项按 字段名_项名 存为单独的列
                if (tableField.getFieldName().contains("_")) {
                    // A column with an underscore is kept if it is an item column of a Component
                    // field. Every underscore is tried as a split point: for "addr_home_city" the
                    // prefixes are "addr", then "addr_home". If "addr" is a Component field with
                    // item "home_city", the built name "addr_home_city" matches and the column is
                    // kept. The flag stays true once set, even though the outer loop keeps
                    // scanning.
                    boolean isItemColumn = false;
                    int index = -1;
                    while ((index = tableField.getFieldName().indexOf("_", index + 1)) != -1) {
                        String prefix = tableField.getFieldName().substring(0, index);
                        gotField = gotTable.getTableFieldByName(prefix);
                        if (gotField != null && gotField.getDataType() == GOTDataType.Component) {
                            List<TableField.ArrayItem> arrayItems = gotField.getArrayItems();
                            for (TableField.ArrayItem arrayItem : arrayItems) {
                                if (String.format("%s_%s", gotField.getFieldName(), arrayItem.getItemName()).equals(tableField.getFieldName())) {
                                    isItemColumn = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!isItemColumn) {
                        database.dropColumn(tableField);
                    }
                    // Columns with an underscore are decided entirely above; only plain names
                    // reach the unconditional drop below.
                    continue;
                }
                database.dropColumn(tableField);
            }
        }
    }

    @Override
    public void syncTables(Set<String> tableEntityIds) {
        // Map keys are entity ids; ids with no entry are silently ignored, and an exception from
        // one syncTable call stops the remaining tables.
        ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Table).entrySet().stream().filter(entry -> {
            return tableEntityIds.contains(entry.getKey());
        }).map(entry -> entry.getValue()).forEach(this::syncTable);
    }

    @Override
    public void syncTable(Element tableElement) {
        if (tableElement == null) {
            // A null element is rejected before any parsing or database access.
            throw new NullPointerException("table element is null");
        }

        Datadictionary datadictionary = new ElasticDatadictionary();
        Table gotTable = datadictionary.parseTable(tableElement);
        Database database = ObjectContainer.getInstance(Database.class);

        // A definition that does not parse to a table is skipped without touching the database.
        if (gotTable == null) {
            return;
        }

        // A missing table is created in full from the definition and the method returns, so none
        // of the reconcile passes run.
        if (!database.exitTable(gotTable.getDBTableName())) {
            database.createTable(gotTable);
            return;
        }

        // Snapshot of the physical table read once; every later comparison uses it, even after
        // indexes or columns are dropped or changed.
        Table databaseTable = database.readerTable(gotTable.getDBTableName());

        if (!gotTable.getGOTTableName().equals(databaseTable.getGOTTableName())) {
            // When the names differ only in letter case, the table is renamed through an
            // intermediate name (the DB name with the current time in milliseconds appended), so
            // neither rename has a target equal to its source under a case-insensitive comparison.
            if (gotTable.getGOTTableName().equalsIgnoreCase(databaseTable.getGOTTableName())) {

                String tempName = databaseTable.getDBTableName() + System.currentTimeMillis();
                database.renameTable(databaseTable.getDBTableName(), tempName);
                database.renameTable(tempName, gotTable.getDBTableName());
            }
        }

        // Pass 1: drop physical indexes whose GOT index name the definition no longer contains.
        for (TableIndex tableIndex : databaseTable.getTableIndexs()) {

            //插件层修改应用层的表时，只处理当前插件的元素
            if ("plg".equals(LayerChainContext.getCurrentLayer()) && "app".equals(GOTDom4jUtils.getCreatedLayer(tableElement))
                    && "plg".equals(GOTDom4jUtils.getModifiedLayer(tableElement))) {
                // Plugin scoping applies when the current layer is "plg" and the table was created
                // in "app" and modified in "plg". An index DB name containing "$" belongs to the
                // plugin named by the part before the last "$" with "_" turned into ".", e.g.
                // "p_q$idx" gives "p.q"; indexes of other plugins are skipped. Names without "$"
                // are still processed.
                if (tableIndex.getDBIndexName().contains("$")) {
                    String solutionPluginName = tableIndex.getDBIndexName().substring(0, tableIndex.getDBIndexName().lastIndexOf("$")).replace("_", ".");
                    if (!LayerChainContext.getCurrentSolutionPluginName().equals(solutionPluginName)) {
                        continue;
                    }
                }
            }

            // Comparison is by getGOTIndexName here, unlike cleanSplithColumnIndex, which uses
            // getIndexName.
            if (gotTable.getTableIndexByName(tableIndex.getGOTIndexName()) == null) {
                database.dropIndex(tableIndex);
            }
        }

        // Pass 2: drop indexes whose uniqueness or field list differ from the definition, before
        // any column changes. Recreation waits for pass 4, after columns are in line.
        for (TableIndex gotIndex : gotTable.getTableIndexs()) {

            //插件层修改应用层的表时，只处理当前插件的元素
            if ("plg".equals(LayerChainContext.getCurrentLayer()) && "app".equals(GOTDom4jUtils.getCreatedLayer(tableElement))
                    && "plg".equals(GOTDom4jUtils.getModifiedLayer(tableElement))) {
                // In plugin scope, the definition's index element is found by id; if that element
                // was modified in "plg" and its id has a dot, the plugin name is the id up to the
                // last ".", e.g. "p.q.idx1" gives "p.q", and indexes of other plugins are skipped.
                Element tableIndexElement = (Element) tableElement.selectSingleNode(String.format("./TableIndexes/TableIndex[@id='%s']", gotIndex.getIndexId()));
                if ("plg".equals(GOTDom4jUtils.getModifiedLayer(tableIndexElement)) && gotIndex.getIndexId().contains(".")) {
                    String solutionPluginName = gotIndex.getIndexId().substring(0, gotIndex.getIndexId().lastIndexOf("."));
                    if (!LayerChainContext.getCurrentSolutionPluginName().equals(solutionPluginName)) {
                        continue;
                    }
                }
            }

            if (database.exitIndex(gotIndex)) {

                TableIndex databaseIndex = databaseTable.getTableIndexByName(gotIndex.getDBIndexName());
                // The database reports the index but the snapshot has no entry under its DB name;
                // pass 4 handles this case.
                if (databaseIndex == null) {
                    continue;
                }
                // Field counts are compared first so the positional loop below cannot index past
                // the end of the database list.
                if (gotIndex.isUnique() != databaseIndex.isUnique() || gotIndex.getIndexFields().size() != databaseIndex.getIndexFields().size()) {
                    database.dropIndex(databaseIndex);
                    continue;
                }

                List<String> gotIndexFields = gotIndex.getIndexFields();
                // Fields are compared by position, so the same fields in a different order count
                // as a change.
                for (int i = 0; i < gotIndexFields.size(); i++) {
                    if (!gotIndexFields.get(i).equals(databaseIndex.getIndexFields().get(i))) {
                        database.dropIndex(databaseIndex);
                        break;
                    }
                }

            }
        }

        // Pass 3: create missing columns and alter changed ones, with the same plugin scoping
        // keyed on field ids.
        for (TableField gotField : gotTable.getTableFields()) {

            //插件层修改应用层的表时，只处理当前插件的元素
            if ("plg".equals(LayerChainContext.getCurrentLayer()) && "app".equals(GOTDom4jUtils.getCreatedLayer(tableElement))
                    && "plg".equals(GOTDom4jUtils.getModifiedLayer(tableElement))) {
                Element tableFieldElement = (Element) tableElement.selectSingleNode(String.format("./TableFields/TableField[@id='%s']", gotField.getFieldId()));
                if ("plg".equals(GOTDom4jUtils.getModifiedLayer(tableFieldElement)) && gotField.getFieldId().contains(".")) {
                    String solutionPluginName = gotField.getFieldId().substring(0, gotField.getFieldId().lastIndexOf("."));
                    if (!LayerChainContext.getCurrentSolutionPluginName().equals(solutionPluginName)) {
                        continue;
                    }
                }
            }

            // A Component field has no column of its own; each array item is stored as a column
            // named "<DB field name>_<item name>".
            if (gotField.getDataType() == GOTDataType.Component) {
                List<TableField.ArrayItem> gotArrayItems = gotField.getArrayItems();
                for (TableField.ArrayItem gotArrayItem : gotArrayItems) {
                    if (database.exitColumn(gotArrayItem)) {
                        TableField databaseFieldItem = databaseTable.getTableFieldByName(String.format("%s_%s", gotArrayItem.getTableField().getDBFieldName(), gotArrayItem.getItemName()), database.isIdentifierCS());
                        // Only the maximum length is compared for an existing item column.
                        if (gotArrayItem.getMax_length() != databaseFieldItem.getMax_length()) {
                            database.changeColumn(gotArrayItem);
                        }
                    } else {
                        // A new item column is created with the preceding item as reference when
                        // the component has one, otherwise with the reference field that
                        // getFirstTableField returns for the component.
                        TableField.ArrayItem firstArrayItem = gotField.getFirstArrayItem(gotArrayItem);
                        if (firstArrayItem != null) {
                            if (database.exitColumn(firstArrayItem)) {
                                database.createColumn(gotArrayItem, firstArrayItem);
                            } else {
                                database.createColumn(gotArrayItem, (TableField.ArrayItem) null);
                            }
                            continue;
                        }

                        TableField firstTableField = gotTable.getFirstTableField(gotField);
                        if (firstTableField != null) {
                            if (database.exitColumn(firstTableField)) {
                                database.createColumn(gotArrayItem, firstTableField);
                            } else {
                                database.createColumn(gotArrayItem, firstTableField);
                            }
                        } else {
                            database.createColumn(gotArrayItem, firstTableField);
                        }
                    }
                }
            } else {
                if (database.exitColumn(gotField)) {

                    // Looked up by DB name with the database's case sensitivity first, then by a
                    // case-insensitive GOT name match over the snapshot.
                    TableField databaseField = databaseTable.getTableFieldByName(gotField.getDBFieldName(), database.isIdentifierCS());
                    if (databaseField == null) {
                        for (TableField tableField : databaseTable.getTableFields()) {
                            if (gotField.getGOTFieldName().equalsIgnoreCase(tableField.getGOTFieldName())) {
                                databaseField = tableField;
                                break;
                            }
                        }
                    }

                    // On a type mismatch the physical column is dropped and recreated from the
                    // definition, so its stored data is lost. Execution then continues into the
                    // length and scale checks below, which still compare against the old snapshot
                    // field.
                    if (gotField.getDataType() != databaseField.getDataType()) {
                        log.warn(String.format("got与database【%s %s】表字段数据类型【%s %s】不一致，删除字段并新建字段", gotTable.getTableName(), gotField.getGOTFieldName(), gotField.getDataType().name(), databaseField.getDataType().name()));

                        database.dropColumn(databaseField.getDBTableName(), databaseField.getDBFieldName());

                        TableField firstTableField = gotTable.getFirstTableField(gotField);
                        if (firstTableField != null) {
                            if (database.exitColumn(firstTableField)) {
                                database.createColumn(gotField, firstTableField);
                            } else {
                                database.createColumn(gotField, firstTableField);
                            }
                        } else {
                            database.createColumn(gotField, firstTableField);
                        }
                    }

                    // An alter is triggered by a String length change, a Decimal scale change, or
                    // a GOT name that differs only in letter case.
                    if ((gotField.getDataType() == GOTDataType.String && gotField.getMax_length() != databaseField.getMax_length())
                            || (gotField.getDataType() == GOTDataType.Decimal && gotField.getScale() != databaseField.getScale())
                            || (!gotField.getGOTFieldName().equals(databaseField.getGOTFieldName()) && gotField.getGOTFieldName().equalsIgnoreCase(databaseField.getGOTFieldName()))) {

                        if (gotField.getDataType() == GOTDataType.String) {
                            // Before altering, the longest stored value is compared with the new
                            // limit. For example, with 60 characters stored and a new maximum of
                            // 50, the sync aborts with an ERPException. Equal lengths pass.
                            if (database.maximumLength(databaseTable.getDBTableName(), gotField.getDBFieldName()) > gotField.getMax_length()) {
                                throw new ERPException(String.format("表【%s】字段【%s】数据库数据长度大于%s导致数据溢出，无法同步", gotTable.getTableName(), gotField.getGOTFieldName(), gotField.getMax_length()));
                            }
                        } else if (gotField.getDataType() == GOTDataType.Decimal) {
                            // Same guard for Decimal: stored values with more decimal places than
                            // the new scale abort the sync.
                            if (database.maximumScale(databaseTable.getDBTableName(), gotField.getDBFieldName()) > gotField.getScale()) {
                                throw new ERPException(String.format("表【%s】字段【%s】数据库数据精度长度大于%s导致数据溢出，无法同步", gotTable.getTableName(), gotField.getGOTFieldName(), gotField.getScale()));
                            }
                        }

                        database.changeColumn(gotField);
                    } else if (gotField.getDataType() == GOTDataType.Date || gotField.getDataType() == GOTDataType.Time || gotField.getDataType() == GOTDataType.DateTime) {
                        if (gotField.isAllowNull() != databaseField.isAllowNull()) {
                            database.changeColumn(gotField);
                        }
                    }
                } else {
                    // Missing column: created from the definition, with the reference field from
                    // getFirstTableField.
                    TableField firstTableField = gotTable.getFirstTableField(gotField);
                    if (firstTableField != null) {
                        if (database.exitColumn(firstTableField)) {
                            database.createColumn(gotField, firstTableField);
                        } else {
                            database.createColumn(gotField, firstTableField);
                        }
                    } else {
                        database.createColumn(gotField, firstTableField);
                    }
                }
            }
        }


        // Pass 4: recreate indexes that are missing or differ. When the database reports the index
        // but the snapshot lacks it, the index is dropped by name and recreated; unlike pass 2,
        // every drop here is followed by createIndex.
        List<TableIndex> gotIndexs = gotTable.getTableIndexs();
        for (TableIndex gotIndex : gotIndexs) {

            //插件层修改应用层的表时，只处理当前插件的元素
            if ("plg".equals(LayerChainContext.getCurrentLayer()) && "app".equals(GOTDom4jUtils.getCreatedLayer(tableElement))
                    && "plg".equals(GOTDom4jUtils.getModifiedLayer(tableElement))) {
                Element tableIndexElement = (Element) tableElement.selectSingleNode(String.format("./TableIndexes/TableIndex[@id='%s']", gotIndex.getIndexId()));
                if ("plg".equals(GOTDom4jUtils.getModifiedLayer(tableIndexElement)) && gotIndex.getIndexId().contains(".")) {
                    String solutionPluginName = gotIndex.getIndexId().substring(0, gotIndex.getIndexId().lastIndexOf("."));
                    if (!LayerChainContext.getCurrentSolutionPluginName().equals(solutionPluginName)) {
                        continue;
                    }
                }
            }

            if (database.exitIndex(gotIndex)) {
                TableIndex databaseIndex = databaseTable.getTableIndexByName(gotIndex.getDBIndexName());
                if (databaseIndex == null) {
                    database.dropIndex(databaseTable.getDBTableName(), gotIndex.getDBIndexName());
                    database.createIndex(gotIndex);
                    continue;
                }

                if (gotIndex.isUnique() != databaseIndex.isUnique() || gotIndex.getIndexFields().size() != databaseIndex.getIndexFields().size()) {
                    database.dropIndex(databaseIndex);
                    database.createIndex(gotIndex);
                    continue;
                }

                List<String> gotIndexFields = gotIndex.getIndexFields();
                for (int i = 0; i < gotIndexFields.size(); i++) {
                    if (!gotIndexFields.get(i).equals(databaseIndex.getIndexFields().get(i))) {
                        database.dropIndex(databaseIndex);
                        database.createIndex(gotIndex);
                        break;
                    }
                }

            } else {
                database.createIndex(gotIndex);
            }
        }

        // Pass 5: drop snapshot columns the definition no longer has. Plugin scoping keys on "$"
        // in the DB field name, as pass 1 does for indexes.
        List<TableField> tableFields = databaseTable.getTableFields();
        for (TableField tableField : tableFields) {

            //插件层修改应用层的表时，只处理当前插件的元素
            if ("plg".equals(LayerChainContext.getCurrentLayer()) && "app".equals(GOTDom4jUtils.getCreatedLayer(tableElement))
                    && "plg".equals(GOTDom4jUtils.getModifiedLayer(tableElement))) {
                if (tableField.getDBFieldName().contains("$")) {
                    String solutionPluginName = tableField.getDBFieldName().substring(0, tableField.getDBFieldName().lastIndexOf("$")).replace("_", ".");
                    if (!LayerChainContext.getCurrentSolutionPluginName().equals(solutionPluginName)) {
                        continue;
                    }
                }
            }

            // Matched by GOT field name without the case-sensitivity flag, whereas
            // cleanSplithColumnIndex matches by field name with it.
            TableField gotField = gotTable.getTableFieldByName(tableField.getGOTFieldName());

            if (gotField == null) {
                // 组件字段的每一项按 字段名_项名 存为单独的列
                if (tableField.getFieldName().contains("_")) {
                    // Same split-point search as in cleanSplithColumnIndex: a column is kept only
                    // when some prefix is a Component field and prefix plus "_" plus an item name
                    // equals the column name.
                    boolean isItemColumn = false;
                    int index = -1;
                    while ((index = tableField.getFieldName().indexOf("_", index + 1)) != -1) {
                        String prefix = tableField.getFieldName().substring(0, index);
                        gotField = gotTable.getTableFieldByName(prefix);
                        if (gotField != null && gotField.getDataType() == GOTDataType.Component) {
                            List<TableField.ArrayItem> arrayItems = gotField.getArrayItems();
                            for (TableField.ArrayItem arrayItem : arrayItems) {
                                if (String.format("%s_%s", gotField.getFieldName(), arrayItem.getItemName()).equals(tableField.getFieldName())) {
                                    isItemColumn = true;
                                    break;
                                }
                            }
                        }
                    }

                    // Underscore columns that belong to no Component item are dropped; the
                    // continue keeps them from reaching the plain-name drop below.
                    if (!isItemColumn) {
                        database.dropColumn(tableField);
                    }
                    continue;
                }
                database.dropColumn(tableField);
            }
        }

    }

}
