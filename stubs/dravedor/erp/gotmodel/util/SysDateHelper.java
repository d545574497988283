// Stand-in for the maker's dravedor.erp.gotmodel.util.SysDateHelper.
package dravedor.erp.gotmodel.util;

import java.sql.Date;

public final class SysDateHelper {
	/** The day of the given instant (time part dropped). */
	public static Date simpleDate(long millis) {
		return Date.valueOf(new Date(millis).toLocalDate());
	}
}
