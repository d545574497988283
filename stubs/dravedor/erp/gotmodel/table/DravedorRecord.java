// Stand-in for the maker's dravedor.erp.gotmodel.table.DravedorRecord: only its name is used (base class of generated tables).
package dravedor.erp.gotmodel.table;

public abstract class DravedorRecord {
}
