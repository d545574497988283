// Stand-in for the maker's dravedor.erp.gotmodel.gotnode.GOT_Property_TableType (values of the Table property TableType).
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_TableType {
	SingleParm
}
