// Stand-in for the maker's dravedor.erp.framework.logging.Logger (thin wrapper over log4j 1.2).
package dravedor.erp.framework.logging;

public class Logger {
	private final org.apache.log4j.Logger log;

	private Logger(Class<?> type) {
		log = org.apache.log4j.Logger.getLogger(type);
	}

	public static Logger getLogger(Class<?> type) {
		return new Logger(type);
	}

	public void debug(String message) {
		log.debug(message);
	}

	public void info(String message) {
		log.info(message);
	}

	public void info(String message, Throwable t) {
		log.info(message, t);
	}

	public void warn(String message) {
		log.warn(message);
	}

	public void warn(String message, Throwable t) {
		log.warn(message, t);
	}
}
