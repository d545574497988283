// Stand-in for the maker's info.dravedor.got.Table: a table as defined in GOT (parsed) or as read from the database.
// Names: getXxxName()/getDBXxxName() give the database form ("a.b.T" is stored as "a_b$T"), getGOTXxxName() the GOT form.
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

public class Table {
	private final String tableId, gotName, dbName;
	final List<TableField> fields = new ArrayList<>();
	final List<TableIndex> indexes = new ArrayList<>();

	/** tableId is null for a table read from the database. */
	public Table(String tableId, String gotName, String dbName) {
		this.tableId = tableId;
		this.gotName = gotName;
		this.dbName = dbName;
	}

	/** GOT name to database name: "a.b.T" gives "a_b$T". */
	public static String toDB(String name) {
		int i = name.lastIndexOf('.');
		return i < 0 ? name : name.substring(0, i).replace('.', '_') + "$" + name.substring(i + 1);
	}

	/** Database name to GOT name: "a_b$T" gives "a.b.T". */
	public static String toGOT(String name) {
		int i = name.lastIndexOf('$');
		return i < 0 ? name : name.substring(0, i).replace('_', '.') + "." + name.substring(i + 1);
	}

	public String getTableId() { return tableId; }
	public String getTableName() { return dbName; }
	public String getDBTableName() { return dbName; }
	public String getGOTTableName() { return gotName; }
	public List<TableField> getTableFields() { return fields; }
	public List<TableIndex> getTableIndexs() { return indexes; }

	public TableField getTableFieldById(String fieldId) {
		for (TableField f : fields)
			if (fieldId != null && fieldId.equals(f.getFieldId()))
				return f;
		return null;
	}

	public TableField getTableFieldByName(String name) {
		return getTableFieldByName(name, false);
	}

	/** Matches the database or the GOT form of the field name. */
	public TableField getTableFieldByName(String name, boolean caseSensitive) {
		for (TableField f : fields)
			if (same(name, f.getDBFieldName(), caseSensitive) || same(name, f.getGOTFieldName(), caseSensitive))
				return f;
		return null;
	}

	/** The field just before the given one, or null for the first. */
	public TableField getFirstTableField(TableField field) {
		for (int i = 1; i < fields.size(); i++)
			if (fields.get(i) == field || field.getFieldId() != null && field.getFieldId().equals(fields.get(i).getFieldId()))
				return fields.get(i - 1);
		return null;
	}

	public TableIndex getTableIndexById(String indexId) {
		for (TableIndex i : indexes)
			if (indexId != null && indexId.equals(i.getIndexId()))
				return i;
		return null;
	}

	/** Matches the database or GOT form of the index name, ignoring case. */
	public TableIndex getTableIndexByName(String name) {
		for (TableIndex i : indexes)
			if (same(name, i.getDBIndexName(), false) || same(name, i.getGOTIndexName(), false))
				return i;
		return null;
	}

	private static boolean same(String a, String b, boolean caseSensitive) {
		return a != null && (caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b));
	}
}
