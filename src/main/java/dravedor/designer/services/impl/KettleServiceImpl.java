/*
 * Writes a Kettle transformation file that copies whole tables from a source connection to a
 * target connection. The tables are either every Table entity in the GOT or the caller's names,
 * each checked to exist; a TreeSet sorts and de-duplicates them. Two connection elements named
 * source and target are added first. Then each table gets a hop and a TableInput/TableOutput step
 * pair that refer to those connection names. The document is saved under the container directory
 * with a timestamped file name, and that relative path is returned.
 */
package dravedor.designer.services.impl;

import dravedor.designer.got.GOTManager;
import dravedor.designer.services.KettleService;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 生成Kettle转换：每张表一对"表输入 → 表输出"步骤，表输入从源连接读全部行，表输出先清空目标表再写入。
 */
public class KettleServiceImpl implements KettleService {

	private static Logger log = Logger.getLogger(KettleServiceImpl.class);

	/**
	 * Keys read for each connection after type; every one except password is required.
	 */
	private static final String[] CONNECTION_KEYS = { "server", "port", "database", "username", "password" };

	@Override
	public String exportDataTransferScript(Map<String, String> connectionMap, String[] tables) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		Set<String> tableNames = new TreeSet<String>();
		// null selects all tables. An empty array yields a transformation with both connections
		// but no steps.
		if (tables == null) {
			for (Element tableElement : gotManager.getEntitys(EntityType.Table).values()) {
				tableNames.add(tableElement.attributeValue("name"));
			}
		} else {
			for (String table : tables) {
				if (gotManager.getEntityByName(EntityType.Table, table) == null) {
					// An unknown name aborts before any file is written.
					throw new ERPException(ERPExceptionType.WARN, String.format("不存在名称为%s的表", table));
				}
				tableNames.add(table);
			}
		}

		Document document = DocumentHelper.createDocument();
		Element transformation = document.addElement("transformation");
		Element info = transformation.addElement("info");
		info.addElement("name").setText("DataTransfer");
		info.addElement("trans_type").setText("Normal");
		info.addElement("directory").setText("/");
		String sourceType = addConnection(transformation, connectionMap, "source");
		addConnection(transformation, connectionMap, "target");

		Element order = transformation.addElement("order");
		// Quoting follows the source type only, since only the input SQL quotes the name. MYSQL or
		// MARIADB use backticks, any other type uses double quotes; the type was already
		// upper-cased in addConnection.
		String quote = "MYSQL".equals(sourceType) || "MARIADB".equals(sourceType) ? "`" : "\"";
		int y = 0;
		for (String tableName : tableNames) {
			String dbTableName = DatabaseHelper.getTableName(tableName);
			// Each table gets its own canvas row. y runs 100, 200, 300 and so on, with the input
			// at x 100 and the output at x 400.
			y += 100;
			Element hop = order.addElement("hop");
			// The hop links steps by name, so from and to must match the step names built below
			// exactly.
			hop.addElement("from").setText(dbTableName + " 表输入");
			hop.addElement("to").setText(dbTableName + " 表输出");
			hop.addElement("enabled").setText("Y");

			Element input = addStep(transformation, dbTableName + " 表输入", "TableInput", "source", 100, y);
			input.addElement("sql").setText(String.format("SELECT * FROM %s%s%s", quote, dbTableName, quote));
			// A limit of 0 reads all rows of the table.
			input.addElement("limit").setText("0");
			input.addElement("execute_each_row").setText("N");
			input.addElement("variables_active").setText("N");
			input.addElement("lazy_conversion_active").setText("N");

			Element output = addStep(transformation, dbTableName + " 表输出", "TableOutput", "target", 400, y);
			output.addElement("table").setText(dbTableName);
			output.addElement("commit").setText("1000");
			// The target table is truncated before inserting, and rows are committed in batches of
			// 1000.
			output.addElement("truncate").setText("Y");
			output.addElement("ignore_errors").setText("N");
			output.addElement("use_batch").setText("Y");
			output.addElement("specify_fields").setText("N");
			output.addElement("partitioning_enabled").setText("N");
			output.addElement("tablename_in_field").setText("N");
			output.addElement("tablename_in_table").setText("Y");
			output.addElement("return_keys").setText("N");
		}

		// The second-resolution timestamp keeps repeated exports apart unless two run within the
		// same second.
		String path = "designer/tmp/kettles/DataTransfer_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".ktr";
		File file = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), path);
		// Creates designer/tmp/kettles under the container directory if it is missing before
		// saving.
		file.getParentFile().mkdirs();
		FileIOXML.saveDocument(file.getAbsolutePath(), document);
		log.info(String.format("数据迁移脚本已导出：%s，共%d张表", file.getAbsolutePath(), tableNames.size()));
		return path;
	}

	/**
	 * 添加名称为prefix的数据库连接，返回连接类型
	 */
	private String addConnection(Element transformation, Map<String, String> connectionMap, String prefix) {
		Element connection = transformation.addElement("connection");
		connection.addElement("name").setText(prefix);
		String type = getValue(connectionMap, prefix + ".type");
		// A missing or blank type falls back to MYSQL. Any other value is upper-cased, so mysql
		// and MySQL both become MYSQL.
		type = StringUtils.isBlank(type) ? "MYSQL" : type.toUpperCase();
		connection.addElement("type").setText(type);
		connection.addElement("access").setText("Native");
		for (String key : CONNECTION_KEYS) {
			String value = getValue(connectionMap, prefix + "." + key);
			// A missing password is written as an empty element; any other missing key throws and
			// no file is written.
			if (value == null && !"password".equals(key)) {
				throw new ERPException(ERPExceptionType.WARN, String.format("缺少连接参数：%s.%s", prefix, key));
			}
			connection.addElement(key).setText(value == null ? "" : value);
		}
		return type;
	}

	/**
	 * 连接参数来自JSON，值可能是数字，按字符串读取
	 */
	private String getValue(Map<String, String> connectionMap, String key) {
		// Reading through a raw Map avoids a ClassCastException when a value parsed from JSON is
		// not actually a String. String.valueOf then turns a numeric port of 3306 into "3306".
		Object value = ((Map<?, ?>) connectionMap).get(key);
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * Adds a step with one copy, bound to the named connection and placed at (x, y) on the canvas.
	 * Callers append the type-specific elements to the returned element.
	 */
	private Element addStep(Element transformation, String name, String type, String connection, int x, int y) {
		Element step = transformation.addElement("step");
		step.addElement("name").setText(name);
		step.addElement("type").setText(type);
		step.addElement("distribute").setText("Y");
		step.addElement("copies").setText("1");
		step.addElement("connection").setText(connection);
		Element gui = step.addElement("GUI");
		gui.addElement("xloc").setText(String.valueOf(x));
		gui.addElement("yloc").setText(String.valueOf(y));
		gui.addElement("draw").setText("Y");
		return step;
	}
}
