// Stand-in for the maker's dravedor.erp.framework.util.ExecutorServiceUtils.
package dravedor.erp.framework.util;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

public class ExecutorServiceUtils {
	public static <T> T invoke(ForkJoinTask<T> task) {
		return ForkJoinPool.commonPool().invoke(task);
	}
}
