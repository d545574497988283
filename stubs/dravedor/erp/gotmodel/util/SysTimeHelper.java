// Stand-in for the maker's dravedor.erp.gotmodel.util.SysTimeHelper.
package dravedor.erp.gotmodel.util;

import java.sql.Time;

public final class SysTimeHelper {
	/** The time of day of the given instant, to the second. */
	public static Time simpleTime(long millis) {
		return Time.valueOf(new Time(millis).toLocalTime());
	}
}
