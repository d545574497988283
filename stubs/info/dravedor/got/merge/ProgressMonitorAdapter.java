// Stand-in for the maker's info.dravedor.got.merge.ProgressMonitorAdapter: callbacks of MergeDatabaseFactory.
package info.dravedor.got.merge;

public class ProgressMonitorAdapter {
	/** One difference between a GOT table and the database. */
	public void onWorked(String tableId, String tableName, String message) {
	}

	public void onException(Throwable e) {
	}

	public void onComplete() {
	}
}
