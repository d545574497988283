// Stand-in for the maker's info.dravedor.got.TableField: a column (a Component field is one column per array item,
// named "<field>_<item>").
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

public class TableField {
	private final Table table;
	private final String fieldId, gotName, dbName;
	private final GOTDataType dataType;
	private final int maxLength, scale;
	private final boolean allowNull, autoIncrement;
	final List<ArrayItem> items = new ArrayList<>();

	public TableField(Table table, String fieldId, String gotName, String dbName, GOTDataType dataType, int maxLength,
			int scale, boolean allowNull, boolean autoIncrement) {
		this.table = table;
		this.fieldId = fieldId;
		this.gotName = gotName;
		this.dbName = dbName;
		this.dataType = dataType;
		this.maxLength = maxLength;
		this.scale = scale;
		this.allowNull = allowNull;
		this.autoIncrement = autoIncrement;
		table.fields.add(this);
	}

	public String getFieldId() { return fieldId; }
	public String getFieldName() { return dbName; }
	public String getDBFieldName() { return dbName; }
	public String getGOTFieldName() { return gotName; }
	public String getDBTableName() { return table.getDBTableName(); }
	public GOTDataType getDataType() { return dataType; }
	public int getMax_length() { return maxLength; }
	public int getScale() { return scale; }
	public boolean isAllowNull() { return allowNull; }
	public boolean isAutoIncrement() { return autoIncrement; }
	public List<ArrayItem> getArrayItems() { return items; }

	public ArrayItem getArrayItemById(String itemId) {
		for (ArrayItem i : items)
			if (i.itemId.equals(itemId))
				return i;
		return null;
	}

	/** The item just before the given one, or null for the first. */
	public ArrayItem getFirstArrayItem(ArrayItem item) {
		int i = items.indexOf(item);
		return i > 0 ? items.get(i - 1) : null;
	}

	public static class ArrayItem {
		private final TableField field;
		private final String itemId, itemName;
		private final int maxLength;

		public ArrayItem(TableField field, String itemId, String itemName, int maxLength) {
			this.field = field;
			this.itemId = itemId;
			this.itemName = itemName;
			this.maxLength = maxLength;
			field.items.add(this);
		}

		public String getItemId() { return itemId; }
		public String getItemName() { return itemName; }
		public int getMax_length() { return maxLength; }
		public TableField getTableField() { return field; }

		/** The item's column. */
		public String getDBFieldName() {
			return field.getDBFieldName() + "_" + itemName;
		}
	}
}
