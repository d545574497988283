// Stand-in for the maker's dravedor.erp.framework.exception.ERPException (unchecked framework error with a severity).
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ERPExceptionType type;

	public ERPException(String message) {
		this(ERPExceptionType.ERROR, message, null);
	}

	public ERPException(String message, Throwable cause) {
		this(ERPExceptionType.ERROR, message, cause);
	}

	public ERPException(Throwable cause) {
		this(ERPExceptionType.ERROR, cause == null ? null : cause.getMessage(), cause);
	}

	public ERPException(ERPExceptionType type, String message) {
		this(type, message, null);
	}

	public ERPException(ERPExceptionType type, Throwable cause) {
		this(type, cause == null ? null : cause.getMessage(), cause);
	}

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public ERPExceptionType getType() {
		return type;
	}
}
