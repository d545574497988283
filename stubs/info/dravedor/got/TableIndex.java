// Stand-in for the maker's info.dravedor.got.TableIndex: an index as defined in GOT or as read from the database.
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

public class TableIndex {
	private final Table table;
	private final String indexId, gotName, dbName;
	private final boolean unique;
	final List<String> fields = new ArrayList<>();

	public TableIndex(Table table, String indexId, String gotName, String dbName, boolean unique) {
		this.table = table;
		this.indexId = indexId;
		this.gotName = gotName;
		this.dbName = dbName;
		this.unique = unique;
		table.indexes.add(this);
	}

	public Table getTable() { return table; }
	public String getIndexId() { return indexId; }
	public String getIndexName() { return dbName; }
	public String getGOTIndexName() { return gotName; }
	public String getDBIndexName() { return dbName; }
	public boolean isUnique() { return unique; }

	/** The indexed columns, in order (database names). */
	public List<String> getIndexFields() { return fields; }
}
