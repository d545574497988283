// Stand-in for the maker's dravedor.erp.framework.exception.ERPExceptionType (severity of an ERPException).
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
	WARN, ERROR
}
