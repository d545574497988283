// Stand-in for the maker's info.dravedor.got.merge.MergeDatabaseFactory: compares every GOT table with the database,
// by the same criteria the designer's table synchronisation uses, and reports each difference.
package info.dravedor.got.merge;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class MergeDatabaseFactory {
	private static final MergeDatabaseFactory INSTANCE = new MergeDatabaseFactory();

	public static MergeDatabaseFactory getInstance() {
		return INSTANCE;
	}

	/** Runs in the calling thread; an error on one table goes to onException and the next table is checked. */
	public void validateGotDatabase(Datadictionary datadictionary, Database database, ProgressMonitorAdapter monitor) {
		for (Element element : datadictionary.getTableElements()) {
			try {
				validate(datadictionary.parseTable(element), database, monitor);
			} catch (Throwable e) {
				monitor.onException(e);
			}
		}
		monitor.onComplete();
	}

	private void validate(Table got, Database database, ProgressMonitorAdapter monitor) {
		List<String> d = new ArrayList<>();
		Table db = database.readerTable(got.getDBTableName());
		if (db == null) {
			d.add(String.format("数据库表【%s】不存在", got.getDBTableName()));
		} else {
			boolean cs = database.isIdentifierCS();
			if (cs && !got.getDBTableName().equals(db.getDBTableName()))
				d.add(String.format("数据库表名【%s】与【%s】大小写不一致", db.getDBTableName(), got.getDBTableName()));
			for (TableField f : got.getTableFields()) {
				if (f.getDataType() == GOTDataType.Component) {
					for (TableField.ArrayItem i : f.getArrayItems()) {
						TableField c = db.getTableFieldByName(i.getDBFieldName());
						if (c == null)
							d.add(String.format("字段【%s】在数据库中不存在", i.getDBFieldName()));
						else if (c.getMax_length() != i.getMax_length())
							d.add(String.format("字段【%s】长度不一致：%s，数据库%s", i.getDBFieldName(), i.getMax_length(), c.getMax_length()));
					}
					continue;
				}
				TableField c = db.getTableFieldByName(f.getDBFieldName());
				if (c == null)
					d.add(String.format("字段【%s】在数据库中不存在", f.getGOTFieldName()));
				else if (c.getDataType() != f.getDataType())
					d.add(String.format("字段【%s】类型不一致：%s，数据库%s", f.getGOTFieldName(), f.getDataType(), c.getDataType()));
				else if (f.getDataType() == GOTDataType.String && f.getMax_length() != c.getMax_length())
					d.add(String.format("字段【%s】长度不一致：%s，数据库%s", f.getGOTFieldName(), f.getMax_length(), c.getMax_length()));
				else if (f.getDataType() == GOTDataType.Decimal && f.getScale() != c.getScale())
					d.add(String.format("字段【%s】精度不一致：%s，数据库%s", f.getGOTFieldName(), f.getScale(), c.getScale()));
				else if ((f.getDataType() == GOTDataType.Date || f.getDataType() == GOTDataType.Time || f.getDataType() == GOTDataType.DateTime)
						&& f.isAllowNull() != c.isAllowNull())
					d.add(String.format("字段【%s】是否允许为空不一致", f.getGOTFieldName()));
				else if (cs && !f.getDBFieldName().equals(c.getDBFieldName()))
					d.add(String.format("字段【%s】与数据库【%s】大小写不一致", f.getGOTFieldName(), c.getDBFieldName()));
			}
			for (TableIndex i : got.getTableIndexs()) {
				TableIndex c = db.getTableIndexByName(i.getDBIndexName());
				if (c == null)
					d.add(String.format("索引【%s】在数据库中不存在", i.getGOTIndexName()));
				else if (c.isUnique() != i.isUnique() || !String.join(",", c.getIndexFields()).equalsIgnoreCase(String.join(",", i.getIndexFields())))
					d.add(String.format("索引【%s】与数据库不一致", i.getGOTIndexName()));
			}
			for (TableIndex c : db.getTableIndexs())
				if (got.getTableIndexByName(c.getGOTIndexName()) == null)
					d.add(String.format("数据库索引【%s】在数据字典中不存在", c.getDBIndexName()));
		}
		for (String message : d)
			monitor.onWorked(got.getTableId(), got.getGOTTableName(), message);
	}
}
