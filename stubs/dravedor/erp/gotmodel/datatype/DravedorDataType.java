// Stand-in for the maker's dravedor.erp.gotmodel.datatype.DravedorDataType (the GOT field/data type names).
package dravedor.erp.gotmodel.datatype;

public enum DravedorDataType {
	TypeString, TypeLong, TypeDecimal, TypeDate, TypeTime, TypeDateTime, TypeBoolean, TypeEnum, TypeComponent, TypeBlob, TypeClob;

	/** The type name used in the entity XML (@type), e.g. "Decimal". */
	public String getValue() {
		return name().substring(4);
	}

	public static DravedorDataType getEnum(String value) {
		for (DravedorDataType t : values())
			if (t.getValue().equals(value))
				return t;
		return null;
	}
}
