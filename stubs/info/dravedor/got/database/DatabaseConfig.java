// Stand-in for the maker's info.dravedor.got.database.DatabaseConfig: what Database.readerTable(s) leave out.
package info.dravedor.got.database;

public abstract class DatabaseConfig {
	/** Table left out of readerTables(). */
	public boolean ignoreReader(String tableName) {
		return false;
	}

	/** Column left out of a table read by readerTable(s). */
	public boolean ignoreReadColumn(String tableName, String columnName) {
		return false;
	}

	/** Index left out of a table read by readerTable(s). */
	public boolean ignoreReadIndex(String tableName, String indexName) {
		return false;
	}
}
