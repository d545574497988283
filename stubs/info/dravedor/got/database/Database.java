// Stand-in for the maker's info.dravedor.got.database.Database: the tables of one database (MariaDB/MySQL dialect over
// JDBC). Table and column names are taken in either form ("a.b.T" or "a_b$T") and looked up ignoring case.
// Types: String VARCHAR(n), Long BIGINT, Decimal DECIMAL(p,s), Date DATE, Time TIME, DateTime DATETIME,
// Boolean TINYINT(1), Enum INT, Blob LONGBLOB, Clob LONGTEXT; a Component field is one VARCHAR column per array item.
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class Database {
	private static final String IN_SCHEMA = " WHERE TABLE_SCHEMA=DATABASE()";
	private final DataSource dataSource;
	private final JdbcTemplate jdbc;
	private final DataSourceTransactionManager transactions;
	private final DatabaseConfig config;
	private final ThreadLocal<Deque<TransactionStatus>> status = ThreadLocal.withInitial(ArrayDeque::new);
	/** Tables renamed in the current transaction (old name to new), so fields parsed before a rename still address them. */
	private final ThreadLocal<Map<String, String>> renamed = ThreadLocal.withInitial(HashMap::new);
	private Boolean identifierCS;

	public Database(DataSource dataSource, DatabaseConfig config) {
		this.dataSource = dataSource;
		this.jdbc = new JdbcTemplate(dataSource);
		this.transactions = new DataSourceTransactionManager(dataSource);
		this.config = config;
	}

	public void beginTransaction() {
		status.get().push(transactions.getTransaction(new DefaultTransactionDefinition()));
	}

	public void commitTransaction() {
		transactions.commit(end());
	}

	public void rollbackTransaction() {
		TransactionStatus s = end();
		if (s != null)
			transactions.rollback(s);
	}

	private TransactionStatus end() {
		TransactionStatus s = status.get().poll();
		if (status.get().isEmpty())
			renamed.get().clear();
		return s;
	}

	/** Closes the data source when it holds connections (a plain DriverManagerDataSource holds none). */
	public void close() {
		try {
			if (dataSource instanceof AutoCloseable)
				((AutoCloseable) dataSource).close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether table names distinguish letter case (lower_case_table_names=0). */
	public boolean isIdentifierCS() {
		if (identifierCS == null)
			identifierCS = jdbc.queryForObject("SELECT @@lower_case_table_names", Integer.class) == 0;
		return identifierCS;
	}

	public <T> T query(String sql, ResultSetExtractor<T> extractor) {
		return jdbc.query(sql, extractor);
	}

	// ---- tables

	public boolean exitTable(String tableName) {
		return realTable(Table.toDB(tableName)) != null;
	}

	/** The table as stored (columns and indexes, without the primary key), or null when it does not exist. */
	public Table readerTable(String tableName) {
		String t = real(tableName);
		return t == null ? null : read(t).get(t);
	}

	public Collection<Table> readerTables() {
		return read(null).values().stream().filter(t -> !config.ignoreReader(t.getDBTableName())).collect(Collectors.toList());
	}

	public void createTable(Table table) {
		List<String> parts = new ArrayList<>();
		for (TableField f : table.getTableFields())
			columns(f).forEach((c, d) -> parts.add(q(c) + " " + d));
		for (TableIndex i : table.getTableIndexs())
			parts.add((i.isUnique() ? "UNIQUE KEY " : "KEY ") + q(i.getDBIndexName()) + " (" + list(i.getIndexFields()) + ")");
		execute("CREATE TABLE " + q(table.getDBTableName()) + " (" + String.join(", ", parts) + ") DEFAULT CHARSET=utf8mb4");
	}

	public void dropTable(String tableName) {
		execute("DROP TABLE IF EXISTS " + q(table(tableName)));
	}

	public void renameTable(String from, String to) {
		execute("RENAME TABLE " + q(table(from)) + " TO " + q(Table.toDB(to)));
		if (!status.get().isEmpty())
			renamed.get().put(Table.toDB(from), Table.toDB(to));
	}

	public long getRowCount(String tableName) {
		String t = real(tableName);
		return t == null ? 0 : jdbc.queryForObject("SELECT COUNT(*) FROM " + q(t), Long.class);
	}

	/** Reorders the columns as the fields of the table (component items in item order); other columns go last. */
	public void synchronizeColumnOrder(Table table) {
		String t = real(table.getDBTableName());
		if (t == null)
			return;
		List<String> current = new ArrayList<>();
		Map<String, String> definitions = new HashMap<>();
		jdbc.query("SELECT COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_DEFAULT, EXTRA FROM information_schema.COLUMNS" + IN_SCHEMA
				+ " AND TABLE_NAME=? ORDER BY ORDINAL_POSITION", (RowCallbackHandler) rs -> {
					current.add(rs.getString(1));
					definitions.put(rs.getString(1), rs.getString(2) + ("YES".equals(rs.getString(3)) ? " NULL" : " NOT NULL")
							+ (rs.getString(4) == null ? "" : " DEFAULT " + rs.getString(4)) + " " + rs.getString(5));
				}, t);
		String previous = null;
		int position = 0;
		for (TableField f : table.getTableFields())
			for (String c : columns(f).keySet()) {
				int at = indexOf(current, c);
				if (at < 0)
					continue;
				String column = current.get(at);
				if (at != position) {
					execute("ALTER TABLE " + q(t) + " MODIFY COLUMN " + q(column) + " " + definitions.get(column)
							+ (previous == null ? " FIRST" : " AFTER " + q(previous)));
					current.add(position, current.remove(at));
				}
				previous = column;
				position++;
			}
	}

	// ---- columns

	public boolean exitColumn(String tableName, String columnName) {
		return realColumn(table(tableName), columnName) != null;
	}

	/** For a Component field: whether its last item column exists. */
	public boolean exitColumn(TableField field) {
		String c = last(field);
		return c != null && exitColumn(field.getDBTableName(), c);
	}

	public boolean exitColumn(TableField.ArrayItem item) {
		return exitColumn(item.getTableField().getDBTableName(), item.getDBFieldName());
	}

	/** Adds the column(s) after the given field (FIRST when null; at the end when that column does not exist). */
	public void createColumn(TableField field, TableField after) {
		add(field.getDBTableName(), columns(field), after == null ? null : last(after), after == null);
	}

	public void createColumn(TableField.ArrayItem item, TableField after) {
		add(item.getTableField().getDBTableName(), columns(item), after == null ? null : last(after), after == null);
	}

	public void createColumn(TableField.ArrayItem item, TableField.ArrayItem after) {
		add(item.getTableField().getDBTableName(), columns(item), after == null ? null : after.getDBFieldName(), false);
	}

	/** Sets type, length, scale, null and auto-increment as in the field, and the name's letter case. */
	public void changeColumn(TableField field) {
		columns(field).forEach((c, d) -> change(field.getDBTableName(), c, d));
	}

	public void changeColumn(TableField.ArrayItem item) {
		columns(item).forEach((c, d) -> change(item.getTableField().getDBTableName(), c, d));
	}

	public void renameColumn(TableField field, String newFieldName) {
		if (field.getDataType() != GOTDataType.Component)
			rename(field.getDBTableName(), field.getDBFieldName(), Table.toDB(newFieldName));
		else
			for (TableField.ArrayItem i : field.getArrayItems())
				renameColumn(i, newFieldName, i.getItemName());
	}

	public void renameColumn(TableField.ArrayItem item, String newFieldName, String newItemName) {
		rename(item.getTableField().getDBTableName(), item.getDBFieldName(), Table.toDB(newFieldName) + "_" + newItemName);
	}

	public void dropColumn(String tableName, String columnName) {
		execute("ALTER TABLE " + q(table(tableName)) + " DROP COLUMN IF EXISTS " + q(columnName));
	}

	public void dropColumn(TableField field) {
		for (String c : columns(field).keySet())
			dropColumn(field.getDBTableName(), c);
	}

	/** Longest stored text of the column; 0 when empty or missing. */
	public int maximumLength(String tableName, String columnName) {
		String t = real(tableName), c = t == null ? null : realColumn(t, columnName);
		return c == null ? 0 : jdbc.queryForObject("SELECT COALESCE(MAX(CHAR_LENGTH(" + q(c) + ")),0) FROM " + q(t), Integer.class);
	}

	/** Most decimals actually used in the column (trailing zeros do not count); 0 when empty or missing. */
	public int maximumScale(String tableName, String columnName) {
		String t = real(tableName), c = t == null ? null : realColumn(t, columnName);
		return c == null ? 0 : jdbc.queryForObject("SELECT COALESCE(MAX(CASE WHEN INSTR(s,'.')>0 THEN CHAR_LENGTH("
				+ "TRIM(TRAILING '0' FROM SUBSTRING_INDEX(s,'.',-1))) ELSE 0 END),0) FROM (SELECT CAST(" + q(c) + " AS CHAR) s FROM "
				+ q(t) + ") x", Integer.class);
	}

	/** Whether no two rows share the same values in these columns (rows with a NULL among them are not compared). */
	public boolean isUniqueColumn(String tableName, String... columnNames) {
		String t = real(tableName);
		if (t == null)
			return true;
		List<String> notNull = new ArrayList<>();
		for (String c : columnNames)
			notNull.add(q(c) + " IS NOT NULL");
		return jdbc.queryForObject("SELECT COUNT(*) FROM (SELECT 1 FROM " + q(t) + " WHERE " + String.join(" AND ", notNull)
				+ " GROUP BY " + list(columnNames) + " HAVING COUNT(*)>1 LIMIT 1) x", Integer.class) == 0;
	}

	// ---- indexes

	/** The index's name in the database: the database form of its GOT name (index names are per table). */
	public String getDBIndexName(String tableId, String dbTableName, String indexId, String indexName) {
		return Table.toDB(indexName);
	}

	public boolean exitIndex(String tableName, String indexName) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.STATISTICS" + IN_SCHEMA
				+ " AND TABLE_NAME=? AND LOWER(INDEX_NAME)=LOWER(?)", Integer.class, table(tableName), indexName) > 0;
	}

	public boolean exitIndex(TableIndex index) {
		return exitIndex(index.getTable().getDBTableName(), index.getDBIndexName());
	}

	/** Creates the index, replacing one of the same name. */
	public void createIndex(TableIndex index) {
		dropIndex(index);
		execute("CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX " + q(index.getDBIndexName()) + " ON "
				+ q(table(index.getTable().getDBTableName())) + " (" + list(index.getIndexFields()) + ")");
	}

	public void dropIndex(String tableName, String indexName) {
		execute("DROP INDEX IF EXISTS " + q(indexName) + " ON " + q(table(tableName)));
	}

	public void dropIndex(TableIndex index) {
		dropIndex(index.getTable().getDBTableName(), index.getDBIndexName());
	}

	// ---- helpers

	private void execute(String sql) {
		jdbc.execute(sql);
	}

	/** The stored table for a name (renames of this transaction followed), or null. */
	private String real(String tableName) {
		String t = Table.toDB(tableName);
		for (int i = 0; i < 10 && renamed.get().containsKey(t); i++)
			t = renamed.get().get(t);
		return realTable(t);
	}

	private String table(String tableName) {
		String t = real(tableName);
		return t != null ? t : Table.toDB(tableName);
	}

	private String realTable(String name) {
		List<String> names = jdbc.queryForList("SELECT TABLE_NAME FROM information_schema.TABLES" + IN_SCHEMA
				+ " AND TABLE_TYPE='BASE TABLE' AND LOWER(TABLE_NAME)=LOWER(?)", String.class, name);
		return names.contains(name) ? name : names.isEmpty() ? null : names.get(0);
	}

	private String realColumn(String table, String column) {
		List<String> names = jdbc.queryForList("SELECT COLUMN_NAME FROM information_schema.COLUMNS" + IN_SCHEMA
				+ " AND TABLE_NAME=? AND LOWER(COLUMN_NAME)=LOWER(?)", String.class, table, column);
		return names.isEmpty() ? null : names.get(0);
	}

	/** Tables, columns and indexes as stored: one table, or all when null. */
	private Map<String, Table> read(String only) {
		String where = IN_SCHEMA + (only == null ? "" : " AND TABLE_NAME=?");
		Object[] args = only == null ? new Object[0] : new Object[] { only };
		Map<String, Table> tables = new LinkedHashMap<>();
		for (String n : jdbc.queryForList("SELECT TABLE_NAME FROM information_schema.TABLES" + where + " AND TABLE_TYPE='BASE TABLE'",
				String.class, args))
			tables.put(n, new Table(null, Table.toGOT(n), n));
		jdbc.query("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, COLUMN_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_SCALE, IS_NULLABLE, EXTRA"
				+ " FROM information_schema.COLUMNS" + where + " ORDER BY TABLE_NAME, ORDINAL_POSITION", (RowCallbackHandler) rs -> {
					Table t = tables.get(rs.getString(1));
					String c = rs.getString(2);
					if (t == null || config.ignoreReadColumn(t.getDBTableName(), c))
						return;
					GOTDataType type = type(rs.getString(3).toLowerCase(), rs.getString(4).toLowerCase());
					new TableField(t, null, Table.toGOT(c), c, type, type == GOTDataType.String ? (int) rs.getLong(5) : 0,
							type == GOTDataType.Decimal ? rs.getInt(6) : 0, "YES".equals(rs.getString(7)),
							rs.getString(8).toLowerCase().contains("auto_increment"));
				}, args);
		jdbc.query("SELECT TABLE_NAME, INDEX_NAME, NON_UNIQUE, COLUMN_NAME FROM information_schema.STATISTICS" + where
				+ " AND INDEX_NAME<>'PRIMARY' ORDER BY TABLE_NAME, INDEX_NAME, SEQ_IN_INDEX", (RowCallbackHandler) rs -> {
					Table t = tables.get(rs.getString(1));
					String n = rs.getString(2);
					if (t == null || config.ignoreReadIndex(t.getDBTableName(), n))
						return;
					TableIndex i = t.getTableIndexByName(n);
					if (i == null)
						i = new TableIndex(t, null, Table.toGOT(n), n, rs.getInt(3) == 0);
					i.getIndexFields().add(rs.getString(4));
				}, args);
		return tables;
	}

	private static GOTDataType type(String dataType, String columnType) {
		switch (dataType) {
		case "varchar": case "char": return GOTDataType.String;
		case "bigint": return GOTDataType.Long;
		case "decimal": case "double": case "float": return GOTDataType.Decimal;
		case "date": return GOTDataType.Date;
		case "time": return GOTDataType.Time;
		case "datetime": case "timestamp": return GOTDataType.DateTime;
		case "bit": case "boolean": return GOTDataType.Boolean;
		case "tinyint": return columnType.startsWith("tinyint(1)") ? GOTDataType.Boolean : GOTDataType.Enum;
		case "int": case "smallint": case "mediumint": return GOTDataType.Enum;
		default: return dataType.contains("blob") || dataType.contains("binary") ? GOTDataType.Blob
				: dataType.contains("text") ? GOTDataType.Clob : GOTDataType.String;
		}
	}

	private static String definition(GOTDataType type, int length, int scale, boolean allowNull, boolean autoIncrement) {
		String sql;
		switch (type) {
		case Long: sql = "BIGINT"; break;
		case Decimal: sql = "DECIMAL(" + Math.max(28, scale + 10) + "," + scale + ")"; break;
		case Date: sql = "DATE"; break;
		case Time: sql = "TIME"; break;
		case DateTime: sql = "DATETIME"; break;
		case Boolean: sql = "TINYINT(1)"; break;
		case Enum: sql = "INT"; break;
		case Blob: sql = "LONGBLOB"; break;
		case Clob: sql = "LONGTEXT"; break;
		default: sql = "VARCHAR(" + length + ")";
		}
		return sql + (allowNull ? " NULL" : " NOT NULL") + (autoIncrement ? " AUTO_INCREMENT" : "");
	}

	/** Column name to definition: one for a field, one per item for a Component field. */
	private static Map<String, String> columns(TableField field) {
		Map<String, String> columns = new LinkedHashMap<>();
		if (field.getDataType() == GOTDataType.Component)
			for (TableField.ArrayItem i : field.getArrayItems())
				columns.putAll(columns(i));
		else
			columns.put(field.getDBFieldName(), definition(field.getDataType(), field.getMax_length(), field.getScale(),
					field.isAllowNull(), field.isAutoIncrement()));
		return columns;
	}

	private static Map<String, String> columns(TableField.ArrayItem item) {
		Map<String, String> columns = new LinkedHashMap<>();
		columns.put(item.getDBFieldName(), definition(GOTDataType.String, item.getMax_length(), 0, item.getTableField().isAllowNull(), false));
		return columns;
	}

	/** The last column of a field (its last item for a Component field). */
	private static String last(TableField field) {
		List<String> columns = new ArrayList<>(columns(field).keySet());
		return columns.isEmpty() ? null : columns.get(columns.size() - 1);
	}

	private void add(String tableName, Map<String, String> columns, String after, boolean first) {
		String t = table(tableName);
		String previous = after == null ? null : realColumn(t, after);
		for (Map.Entry<String, String> c : columns.entrySet()) {
			execute("ALTER TABLE " + q(t) + " ADD COLUMN " + q(c.getKey()) + " " + c.getValue()
					+ (first ? " FIRST" : previous != null ? " AFTER " + q(previous) : ""));
			first = false;
			previous = c.getKey();
		}
	}

	/** Redefines the column found ignoring case, and names it exactly as given. */
	private void change(String tableName, String column, String definition) {
		String t = table(tableName), c = realColumn(t, column);
		execute("ALTER TABLE " + q(t) + " CHANGE COLUMN " + q(c != null ? c : column) + " " + q(column) + " " + definition);
	}

	private void rename(String tableName, String column, String newColumn) {
		String t = table(tableName), c = realColumn(t, column);
		execute("ALTER TABLE " + q(t) + " RENAME COLUMN " + q(c != null ? c : column) + " TO " + q(newColumn));
	}

	private static int indexOf(List<String> names, String name) {
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).equalsIgnoreCase(name))
				return i;
		return -1;
	}

	private static String list(Collection<String> names) {
		return names.stream().map(Database::q).collect(Collectors.joining(", "));
	}

	private static String list(String[] names) {
		return list(java.util.Arrays.asList(names));
	}

	private static String q(String name) {
		return "`" + name.replace("`", "``") + "`";
	}
}
