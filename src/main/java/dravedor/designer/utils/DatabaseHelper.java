/*
 * Brings the live database schema of one table in line with a table definition given as an XML
 * element. alterTable parses the new and previous definitions through Datadictionary and, inside
 * one Database transaction, either creates the table or works out the difference between the two
 * definitions. For an existing table it first calls synchronizeTable with the previous definition,
 * then renames the table, drops removed or changed indexes, drops removed columns, creates,
 * renames or changes columns, and finally creates new or changed indexes. synchronizeTable
 * compares a definition with the table read back from the database and repairs its name, columns
 * and indexes. getTableName and getDBFieldName turn dotted names into an underscore-and-dollar
 * form.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * 数据库表维护帮助类
 */
public abstract class DatabaseHelper {
    /**
     * Used only by synchronizeTable, to warn when a column is dropped and recreated because its
     * data type differs.
     */
    private static Logger log = Logger.getLogger(DatabaseHelper.class);


    /**
     * 根据表定义维护数据库结构
     */
    public static void alterTable(Element tableElement, Element origTableElement) {
        Datadictionary datadictionary = ObjectContainer.getInstance(Datadictionary.class);
        Database dataBase = ObjectContainer.getInstance(Database.class);

        // The transaction starts before the definitions are parsed, so a parse failure also goes
        // through the rollback and wrapping in the catch block.
        dataBase.beginTransaction();
        try {
            Table table = datadictionary.parseTable(tableElement);
            // A null previous element means the table is new; origTable stays null and the create
            // branch below is taken.
            Table origTable = origTableElement == null ? null : datadictionary.parseTable(origTableElement);

            // The table is created when there is no previous definition or the previous database
            // name no longer exists; an existing table under the new name is refused, not
            // overwritten. Otherwise synchronizeTable runs on the previous definition first, so
            // the diff between origTable and table starts from a database that matches origTable.
            if (origTable == null || !dataBase.exitTable(origTable.getDBTableName())) {
                if (dataBase.exitTable(table.getDBTableName())) {
                    throw new RuntimeException("表已经存在数据库【" + table.getTableName() + "】");
                }

                //表不存在时，直接创建表
                dataBase.createTable(table);
            } else {
                //保证数据字典与数据库同步
                synchronizeTable(origTableElement);

                //表名变动，需要更改表名称
                if ((dataBase.isIdentifierCS() &&
                        !table.getTableName().equals(origTable.getTableName())) ||
                        (!dataBase.isIdentifierCS() &&
                                !table.getTableName().equalsIgnoreCase(origTable.getTableName()))) {
                    //主要处理大小写切换的问题，例如：A，a
                    if (!origTable.getDBTableName().equals(table.getDBTableName()) &&
                            origTable.getDBTableName().equalsIgnoreCase(table.getDBTableName())) {
                        // When old and new database names differ only in case, e.g. A to a, the
                        // table is renamed in two steps through a temporary name built from the
                        // new name plus the current time in milliseconds; the loop picks another
                        // timestamp while that name is taken.
                        String tempName = table.getDBTableName() + System.currentTimeMillis();

                        while (dataBase.exitTable(tempName))
                            tempName = table.getDBTableName() + System.currentTimeMillis();

                        dataBase.renameTable(origTable.getDBTableName(), tempName);
                        dataBase.renameTable(tempName, table.getDBTableName());
                    } else {
                        // Names differing by more than case are renamed in one step.
                        dataBase.renameTable(origTable.getDBTableName(), table.getDBTableName());
                    }
                }

                //对于索引删除或者修改，存在直接删除
                for (TableIndex origIndex : origTable.getTableIndexs()) {
                    // Indexes are matched by id, so an index whose name changed is still
                    // recognised as the same index.
                    TableIndex tableIndex = table.getTableIndexById(origIndex.getIndexId());
                    // The name is built from the new table id and database name with the old index
                    // id and name, so it addresses the existing index after any table rename
                    // above.
                    String dbIndexName = dataBase.getDBIndexName(table.getTableId(), table.getDBTableName(),
                            origIndex.getIndexId(), origIndex.getIndexName());

                    //索引删除，直接删除索引
                    if (tableIndex == null) {
                        // A removed index is dropped only if it is still present, so an already
                        // missing index does not fail the transaction.
                        if (dataBase.exitIndex(table.getDBTableName(), dbIndexName))
                            dataBase.dropIndex(table.getDBTableName(), dbIndexName);
                        continue;
                    }

                    //索引唯一性，名字，字段个数不同时，直接删除掉重新创建
                    if (!tableIndex.getGOTIndexName().equals(origIndex.getGOTIndexName()) ||
                            tableIndex.isUnique() != origIndex.isUnique() ||
                            tableIndex.getIndexFields().size() != origIndex.getIndexFields().size()) {
                        // The old index is dropped here and recreated in the index loop at the
                        // end, after the columns have been altered.
                        if (dataBase.exitIndex(table.getDBTableName(), dbIndexName))
                            dataBase.dropIndex(table.getDBTableName(), dbIndexName);
                        continue;
                    }

                    //索引字段不同删掉处理
                    boolean changeIndex = false;
                    //相同ID判断字段名是否变化
                    for (int i = 0; i < tableIndex.getIndexFields().size(); i++) {
                        // Index fields are resolved by name in each definition and compared by
                        // field id, position by position; a field that cannot be resolved, or
                        // position 0 moving from field id F1 to F2, marks the index for rebuild,
                        // while a column rename keeps the id and keeps the index.
                        TableField tableField = table.getTableFieldByName(tableIndex.getIndexFields().get(i), dataBase.isIdentifierCS());
                        TableField origTableField = origTable.getTableFieldByName(origIndex.getIndexFields().get(i), dataBase.isIdentifierCS());

                        if (tableField == null || origTableField == null) {
                            changeIndex = true;
                            break;
                        }

                        if (!tableField.getFieldId().equals(origTableField.getFieldId())) {
                            changeIndex = true;
                            break;
                        }
                    }

                    //需要重建时，删除索引
                    if (changeIndex)
                        if (dataBase.exitIndex(table.getDBTableName(), dbIndexName))
                            dataBase.dropIndex(table.getDBTableName(), dbIndexName);
                }

                //对于原始表字段，删除掉多余的字段
                for (TableField origTableField : origTable.getTableFields()) {
                    // A column is dropped only when its field id is missing from the new
                    // definition; all drops happen before any column is added.
                    TableField tableField = table.getTableFieldById(origTableField.getFieldId());

                    //字段仍存在时不删除
                    if (tableField != null) continue;

                    //删除组件字段
                    if (origTableField.getDataType() == GOTDataType.Component) {
                        // A Component field has no column of its own but one column per array item
                        // named "<DB field name>_<item name>", e.g. field ADDR with items city and
                        // zip gives ADDR_city and ADDR_zip, so each item column is dropped.
                        List<TableField.ArrayItem> arrayItems = origTableField.getArrayItems();

                        for (TableField.ArrayItem arrayItem : arrayItems) {
                            if (dataBase.exitColumn(table.getDBTableName(), String.format("%s_%s", origTableField.getDBFieldName(), arrayItem.getItemName())))
                                dataBase.dropColumn(table.getDBTableName(), String.format("%s_%s", origTableField.getDBFieldName(), arrayItem.getItemName()));
                        }
                        continue;
                    }

                    // The existence check skips a column that is already gone.
                    if (dataBase.exitColumn(table.getDBTableName(), origTableField.getDBFieldName()))
                        dataBase.dropColumn(table.getDBTableName(), origTableField.getDBFieldName());
                }

                List<TableField> tableFields = table.getTableFields();

                // Each field of the new definition is paired by id with origField; a null
                // origField means the field was added.
                for (TableField tableField : tableFields) {
                    //对于编辑和增加字段的处理
                    TableField origField = origTable.getTableFieldById(tableField.getFieldId());

                    //字段类型变更，重新创建字段
                    if (origField != null && tableField.getDataType() != origField.getDataType()) {
                        // A data type change drops the old column and creates a new one after the
                        // field returned by getFirstTableField, so values in that column are not
                        // carried over.
                        dataBase.dropColumn(origField);
                        dataBase.createColumn(tableField, table.getFirstTableField(tableField));
                        continue;
                    }

                    //不是组件类型字段的逻辑
                    if (tableField.getDataType() != GOTDataType.Component) {
                        //新增字段或数据库中不存在的字段，直接创建
                        if (origField == null || !dataBase.exitColumn(table.getDBTableName(), origField.getDBFieldName())) {
                            //对于日期，时间，日期时间类型的非空字段与已经存在数据的表，不允许更新结构
                            if ((tableField.getDataType() == GOTDataType.Date ||
                                    tableField.getDataType() == GOTDataType.Time ||
                                    tableField.getDataType() == GOTDataType.DateTime) &&
                                    !tableField.isAllowNull() &&
                                    dataBase.getRowCount(table.getDBTableName()) > 0) {
                                // Date, Time and DateTime columns that do not allow null cannot be
                                // added to a table that has rows, e.g. 10 existing rows would have
                                // no value for the new column; an empty table passes.
                                throw new ERPException(String.format("数据库表【%s】新增【%s】类型字段【%s】不允许为空，但数据库表已存在数据导致无法新增字段",
                                        table.getGOTTableName(), tableField.getDataType().name(), tableField.getFieldName()));
                            }

                            // The column is also created when origField exists but its column is
                            // missing from the database.
                            dataBase.createColumn(tableField, table.getFirstTableField(tableField));
                            continue;
                        }

                        // The rename test compares GOT field names with or without case according
                        // to isIdentifierCS, and the rename comes before changeColumn so the
                        // change works on the new name.
                        if (dataBase.isIdentifierCS() && !tableField.getGOTFieldName().equals(origField.getGOTFieldName()) ||
                                !dataBase.isIdentifierCS() && !tableField.getGOTFieldName().equalsIgnoreCase(origField.getGOTFieldName())) {
                            dataBase.renameColumn(origField, tableField.getDBFieldName());
                        }

                        // Only string length, decimal scale, auto-increment and nullability are
                        // changed in place; type changes were handled above.
                        if ((tableField.getDataType() == GOTDataType.String &&
                                tableField.getMax_length() != origField.getMax_length()) ||
                                (tableField.getDataType() == GOTDataType.Decimal &&
                                        tableField.getScale() != origField.getScale()) ||
                                tableField.isAutoIncrement() != origField.isAutoIncrement() ||
                                tableField.isAllowNull() != origField.isAllowNull()) {
                            //对于日期，时间，日期时间类型的非空字段与已经存在数据的表，不允许修改为非空
                            if ((tableField.getDataType() == GOTDataType.Date ||
                                    tableField.getDataType() == GOTDataType.Time ||
                                    tableField.getDataType() == GOTDataType.DateTime) &&
                                    !tableField.isAllowNull() &&
                                    dataBase.getRowCount(table.getDBTableName()) > 0) {
                                // For a Date, Time or DateTime column being made non-null on a
                                // table with rows, the existing nulls are counted, and the change
                                // is refused only if at least one row holds null, so a fully
                                // filled column can still be tightened.
                                String sql = String.format("SELECT COUNT(*) FROM %s t WHERE t.%s IS NULL ",
                                        table.getDBTableName(), tableField.getDBFieldName());

                                // The extractor returns the first column of the first row, or null
                                // when there is no row, which the test below treats as no nulls.
                                Integer nullValueCount = dataBase.query(sql, new ResultSetExtractor<Integer>() {
                                    @Override
                                    public Integer extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                                        if (resultSet.next())
                                            return resultSet.getInt(1);
                                        return null;
                                    }
                                });

                                if (nullValueCount != null && nullValueCount > 0) {
                                    throw new ERPException(String.format("数据库表【%s】修改【%s】类型字段【%s】不允许为空，但数据库表已存在数据导致无法修改字段",
                                            table.getGOTTableName(), tableField.getDataType().name(), tableField.getFieldName()));
                                }
                            }

                            dataBase.changeColumn(tableField);
                        }

                        continue;
                    }

                    //表字段是组件类型字段的逻辑
                    List<TableField.ArrayItem> arrayItems = tableField.getArrayItems();
                    // Component item columns are matched to the old field's items by item id.
                    for (TableField.ArrayItem arrayItem : arrayItems) {
                        if (origField != null) {//编辑或增加指定位置
                            TableField.ArrayItem origArrayItem = origField.getArrayItemById(arrayItem.getItemId());
                            if (origArrayItem == null) {
                                // A new item goes after the field before the component when it is
                                // the first item, otherwise after the preceding item in this list,
                                // which keeps the item columns together and in order.
                                if (arrayItems.indexOf(arrayItem) == 0)
                                    dataBase.createColumn(arrayItem, table.getFirstTableField(tableField));
                                else
                                    dataBase.createColumn(arrayItem, arrayItems.get(arrayItems.indexOf(arrayItem) - 1));
                                continue;
                            }

                            //对于组件类型字段拆分后更新字段名称
                            if ((!tableField.getGOTFieldName().equals(origField.getGOTFieldName())) ||
                                    !arrayItem.getItemName().equals(origArrayItem.getItemName())) {
                                // Both the component field's GOT name and the item name form the
                                // column name, so a change to either renames it; the comparison
                                // here is always case-sensitive.
                                dataBase.renameColumn(origArrayItem, tableField.getDBFieldName(), arrayItem.getItemName());
                            }

                            //判断字符串长度或是否允许为空是否变更
                            if (arrayItem.getMax_length() != origArrayItem.getMax_length() ||
                                    tableField.isAllowNull() != origField.isAllowNull()) {
                                // Item columns follow the component field's nullability, so a
                                // nullability change on the field alters each existing item
                                // column.
                                dataBase.changeColumn(arrayItem);
                            }
                            continue;
                        }

                        // For a wholly new component, the first item goes after the preceding
                        // field, or after that field's last item column when the preceding field
                        // is itself a component, since a component has no single column to anchor
                        // on.
                        if (arrayItems.indexOf(arrayItem) == 0) {
                            TableField firstTableField = table.getFirstTableField(tableField);
                            if (firstTableField != null && firstTableField.getDataType() == GOTDataType.Component) {
                                TableField.ArrayItem lastArrayItem = firstTableField.getArrayItems().get(firstTableField.getArrayItems().size() - 1);
                                dataBase.createColumn(arrayItem, lastArrayItem);
                            } else
                                dataBase.createColumn(arrayItem, firstTableField);
                        } else
                            dataBase.createColumn(arrayItem, arrayItems.get(arrayItems.indexOf(arrayItem) - 1));
                    }
                }

                //对于新增索引的处理
                for (TableIndex tableIndex : table.getTableIndexs()) {
                    // This loop runs after all column work, so new or rebuilt indexes can use
                    // columns created or renamed above.
                    TableIndex origIndex = origTable.getTableIndexById(tableIndex.getIndexId());
                    if (origIndex == null) {
                        // A new index id whose database name already exists aborts the whole
                        // change.
                        if (dataBase.exitIndex(table.getDBTableName(), tableIndex.getDBIndexName()))
                            throw new RuntimeException(String.format("索引【%s】已存在数据库【%s】", tableIndex.getGOTIndexName(), table.getGOTTableName()));

                        dataBase.createIndex(tableIndex);
                        continue;
                    }

                    // These are the same tests as in the drop loop, so each index dropped there is
                    // recreated here.
                    if (!tableIndex.getGOTIndexName().equals(origIndex.getGOTIndexName()) ||
                            tableIndex.isUnique() != origIndex.isUnique() ||
                            tableIndex.getIndexFields().size() != origIndex.getIndexFields().size()) {
                        dataBase.createIndex(tableIndex);
                        continue;
                    }

                    boolean changeIndex = false;
                    //相同ID判断字段名是否变化
                    for (int i = 0; i < tableIndex.getIndexFields().size(); i++) {
                        // This is the same position-by-position id comparison as the drop loop,
                        // but the field lookup here is made without the case-sensitivity flag.
                        TableField tableField = table.getTableFieldByName(tableIndex.getIndexFields().get(i));
                        TableField origTableField = origTable.getTableFieldByName(origIndex.getIndexFields().get(i));

                        if (tableField == null || origTableField == null) {
                            changeIndex = true;
                            break;
                        }

                        if (!tableField.getFieldId().equals(origTableField.getFieldId())) {
                            changeIndex = true;
                            break;
                        }
                    }

                    //需要重建索引
                    if (changeIndex)
                        dataBase.createIndex(tableIndex);
                }
            }

            // The transaction is committed only after every step has succeeded.
            dataBase.commitTransaction();
        } catch (Throwable e) {
            dataBase.rollbackTransaction();

            // Any Throwable triggers the rollback; an ERPException is rethrown unchanged so its
            // message reaches the caller, and anything else is wrapped with the element's name
            // attribute.
            if (e instanceof ERPException)
                throw e;

            throw new ERPException(String.format("数据库表%s结构调整错误", tableElement.attributeValue("name")), e);
        }
    }

    /**
     * 同步数据字典表定义与数据库表
     */
    public static void synchronizeTable(Element tableElement) {
        // This method opens no transaction of its own; when called from alterTable it runs between
        // that method's begin and commit.
        if (tableElement == null) throw new NullPointerException("table element is null");

        Datadictionary datadictionary = ObjectContainer.getInstance(Datadictionary.class);
        Database database = ObjectContainer.getInstance(Database.class);

        Table gotTable = datadictionary.parseTable(tableElement);//从数据表定义生成表
        // A missing table is created from the definition and nothing else is compared.
        if (!database.exitTable(gotTable.getDBTableName())) {
            database.createTable(gotTable);//数据表不存在直接创建
            return;
        }

        //表名与数据字典定义不一致时，重命名数据库表
        Table databaseTable = database.readerTable(gotTable.getDBTableName());//读取数据库表
        // readerTable gives the database's own view as a Table, so both sides use the same
        // accessors. The table is renamed when the names differ only in case on a case-sensitive
        // database, or differ at all on a case-insensitive one, always through a temporary
        // timestamped name.
        if ((database.isIdentifierCS() && !gotTable.getGOTTableName().equals(databaseTable.getGOTTableName()) &&
                gotTable.getGOTTableName().equalsIgnoreCase(databaseTable.getGOTTableName())) ||
                (!database.isIdentifierCS() && !gotTable.getGOTTableName().equalsIgnoreCase(databaseTable.getGOTTableName()))) {
            String tempName = databaseTable.getDBTableName() + System.currentTimeMillis();
            database.renameTable(databaseTable.getDBTableName(), tempName);
            database.renameTable(tempName, gotTable.getDBTableName());
        }

        // Each definition field is checked against its column; database columns missing from the
        // definition are left in place here.
        for (TableField gotField : gotTable.getTableFields()) {
            //从数据字典当中获取表字段是组件类型
            if (gotField.getDataType() == GOTDataType.Component) {
                List<TableField.ArrayItem> gotArrayItems = gotField.getArrayItems();

                for (TableField.ArrayItem gotArrayItem : gotArrayItems) {
                    // 数据库列存在，判断字段长度
                    if (database.exitColumn(gotArrayItem)) {
                        // For an existing item column only the length is compared and changed.
                        TableField databaseFieldItem = databaseTable.getTableFieldByName(String.format("%s_%s", gotArrayItem.getTableField().getDBFieldName(), gotArrayItem.getItemName()), database.isIdentifierCS());

                        // 字段长度与数据字典不一致时，修改字段
                        if (gotArrayItem.getMax_length() != databaseFieldItem.getMax_length()) {
                            database.changeColumn(gotArrayItem);
                        }
                    } else {
                        // 从数据字典对应表字段获取组件中前一个元素
                        TableField.ArrayItem firstArrayItem = gotField.getFirstArrayItem(gotArrayItem);

                        // 前一个元素不为空，在该元素之后创建列
                        if (firstArrayItem != null) {
                            // A new item column goes after the previous item's column when that
                            // column exists, otherwise it is created with a null anchor.
                            if (database.exitColumn(firstArrayItem)) {
                                database.createColumn(gotArrayItem, firstArrayItem);
                            } else {
                                database.createColumn(gotArrayItem, (TableField.ArrayItem) null);
                            }
                        } else {
                            // The first item of a component is anchored on the field before the
                            // component.
                            TableField firstTableField = gotTable.getFirstTableField(gotField);
                            if (firstTableField != null && database.exitColumn(firstTableField)) {
                                database.createColumn(gotArrayItem, firstTableField);
                            } else {
                                database.createColumn(gotArrayItem, firstTableField);
                            }
                        }
                    }
                }
            } else {
                // The stored column is looked up by database name using the database's case rule.
                if (database.exitColumn(gotField)) {//数据库列存在
                    //对于数据库字段区分大小写场景，获取指定的字段信息
                    TableField databaseField = databaseTable.getTableFieldByName(gotField.getDBFieldName(), database.isIdentifierCS());

                    //对于数据库区分大小写的人为设置的重名表字段，需要GOTField进行匹配处理
                    if (databaseField == null)
                        for (TableField tableField : databaseTable.getTableFields()) {
                            // If no column matches, a case-sensitive database falls back to a
                            // case-insensitive match on GOT field names.
                            if (database.isIdentifierCS() && gotField.getGOTFieldName().equalsIgnoreCase(tableField.getGOTFieldName())) {
                                databaseField = tableField;
                                break;
                            }
                        }

                    // A data type difference is logged and resolved by dropping the column and
                    // creating it again after the preceding field.
                    if (gotField.getDataType() != databaseField.getDataType()) {
                        log.warn(String.format("got与database【%s %s】表字段数据类型【%s %s】不一致，删除字段并新建字段",
                                gotTable.getTableName(), gotField.getGOTFieldName(), gotField.getDataType().name(), databaseField.getDataType().name()));

                        database.dropColumn(databaseField.getDBTableName(), databaseField.getDBFieldName());

                        TableField firstTableField = gotTable.getFirstTableField(gotField);
                        if (firstTableField != null && database.exitColumn(firstTableField)) {
                            database.createColumn(gotField, firstTableField);
                        } else {
                            database.createColumn(gotField, firstTableField);
                        }
                    }

                    //长度、精度或字段名大小写不一致时修改字段
                    if ((gotField.getDataType() == GOTDataType.String && gotField.getMax_length() != databaseField.getMax_length()) ||
                            (gotField.getDataType() == GOTDataType.Decimal && gotField.getScale() != databaseField.getScale()) ||
                            (database.isIdentifierCS() && !gotField.getGOTFieldName().equals(databaseField.getGOTFieldName()) &&
                                    gotField.getGOTFieldName().equalsIgnoreCase(databaseField.getGOTFieldName()))) {
                        // Before a length, scale or name-case change, the stored data is checked:
                        // a longest stored string of 60 characters against a new maximum of 50, or
                        // a stored scale above the new scale, aborts the sync with ERPException
                        // instead of truncating.
                        if (gotField.getDataType() == GOTDataType.String) {
                            //判断数据库表字段值最大长度
                            if (database.maximumLength(databaseTable.getDBTableName(), gotField.getDBFieldName()) > gotField.getMax_length())
                                throw new ERPException(String.format("表【%s】字段【%s】数据库数据长度大于%s导致数据溢出，无法同步",
                                        gotTable.getTableName(), gotField.getGOTFieldName(), gotField.getMax_length()));
                        } else if (gotField.getDataType() == GOTDataType.Decimal) {
                            if (database.maximumScale(databaseTable.getDBTableName(), gotField.getDBFieldName()) > gotField.getScale())
                                throw new ERPException(String.format("表【%s】字段【%s】数据库数据精度长度大于%s导致数据溢出，无法同步",
                                        gotTable.getTableName(), gotField.getGOTFieldName(), gotField.getScale()));
                        }

                        database.changeColumn(gotField);
                    } else if (gotField.getDataType() == GOTDataType.Date ||
                            gotField.getDataType() == GOTDataType.Time ||
                            gotField.getDataType() == GOTDataType.DateTime) {
                        // For Date, Time and DateTime fields without a length, scale or case
                        // change, only nullability is synced.
                        if (gotField.isAllowNull() != databaseField.isAllowNull()) {
                            database.changeColumn(gotField);
                        }
                    }
                } else {//数据库列不存在时，数据库创建或者新建列到前一个字段后面
                    // A missing plain column is created after the field before it in the
                    // definition.
                    TableField firstTableField = gotTable.getFirstTableField(gotField);
                    if (firstTableField != null && database.exitColumn(firstTableField)) {
                        database.createColumn(gotField, firstTableField);
                    } else {
                        database.createColumn(gotField, firstTableField);
                    }
                }
            }
        }

        List<TableIndex> gotIndexs = gotTable.getTableIndexs();//索引
        for (TableIndex gotIndex : gotIndexs) {
            // When exitIndex reports the index but readerTable lists none under its database name,
            // it is dropped and recreated.
            if (database.exitIndex(gotIndex)) {
                TableIndex databaseIndex = databaseTable.getTableIndexByName(gotIndex.getDBIndexName());

                //索引不存在，则索引重建
                if (databaseIndex == null) {
                    database.dropIndex(databaseTable.getDBTableName(), gotIndex.getDBIndexName());
                    database.createIndex(gotIndex);
                    continue;
                }

                //索引唯一性或索引字段数量不同时重建
                if (gotIndex.isUnique() != databaseIndex.isUnique() ||
                        gotIndex.getIndexFields().size() != databaseIndex.getIndexFields().size()) {
                    database.dropIndex(databaseIndex);
                    database.createIndex(gotIndex);
                    continue;
                }

                List<String> gotIndexFields = gotIndex.getIndexFields();//指定索引字段
                // Fields are compared position by position, ignoring case; the first mismatch
                // rebuilds the index and ends the comparison.
                for (int i = 0; i < gotIndexFields.size(); i++) {
                    //判断索引中字段是否一致
                    if (!gotIndexFields.get(i).equalsIgnoreCase(databaseIndex.getIndexFields().get(i))) {
                        database.dropIndex(databaseIndex);
                        database.createIndex(gotIndex);
                        break;
                    }
                }
            } else {
                database.createIndex(gotIndex);
            }
        }

        //删除数据表当中存在但数据字典不存在的索引
        databaseTable.getTableIndexs().forEach(dbIndex->{
            // Finally, database indexes whose GOT name matches no index in the definition are
            // dropped.
            if(gotTable.getTableIndexByName(dbIndex.getGOTIndexName())==null){
                database.dropIndex(dbIndex);
            }
        });
    }

    /**
     * 获取表名
     */
    public static String getTableName(String tableEntityName) {
        // The part before the last dot has its dots replaced by underscores and is joined to the
        // rest with "$", e.g. "sales.crm.Order" gives "sales_crm$Order"; a name without a dot is
        // returned unchanged.
        if (tableEntityName.contains(".")) {
            String solutionName = tableEntityName.substring(0, tableEntityName.lastIndexOf("."));
            String simpleEntityName = tableEntityName.substring(tableEntityName.lastIndexOf(".") + 1);

            return solutionName.replace(".", "_") + "$" + simpleEntityName;
        } else return tableEntityName;
    }

    /**
     * 获取表字段名
     */
    public static String getDBFieldName(String fieldName) {
        // Uses the same rule as getTableName, e.g. "a.b.code" gives "a_b$code".
        if (fieldName.contains(".")) {
            String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
            String simpleFieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);

            return namespace.replace(".", "_") + "$" + simpleFieldName;
        } else return fieldName;
    }
}
