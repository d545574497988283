// Stand-in for the maker's info.dravedor.got.GOTDataType (field types of the GOT data dictionary; names equal the XML @type).
package info.dravedor.got;

public enum GOTDataType {
	String, Long, Decimal, Date, Time, DateTime, Boolean, Enum, Component, Blob, Clob
}
