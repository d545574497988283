// Stand-in for the maker's dravedor.erp.framework.exception.ERPException (unchecked framework error; nothing reads
// the severity callers pass).
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ERPException(String message) {
		super(message);
	}

	public ERPException(String message, Throwable cause) {
		super(message, cause);
	}

	public ERPException(Throwable cause) {
		this(cause == null ? null : cause.getMessage(), cause);
	}

	public ERPException(ERPExceptionType type, String message) {
		super(message);
	}

	public ERPException(ERPExceptionType type, Throwable cause) {
		this(cause);
	}

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
	}
}
