package dravedor.designer;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;

/**
 * Starts the designer, as the host does, on a fresh copy of the sample dravedor dir whose data area
 * is a database of the test class's own.
 */
public abstract class DesignerTestBase {
	/** The server dir of a dravedor dir, the sys layer's got dir, its tables. */
	protected static final String SERVER = "Project/Server/DravedorERP/";
	/**
	 * Paths relative to the copied dir, as read and write expect.
	 */
	protected static final String SYS = SERVER + "layers/sys/got/";
	protected static final String TABLES = SYS + "datadictionary/tables/";
	protected static File dir;
	protected static String database;

	/**
	 * Services are looked up anew on each call, so they follow the running designer.
	 */
	protected static <T> T service(Class<T> type) {
		return ObjectContainer.getInstance(type);
	}

	/** A copy of the sample on an empty database; not started. */
	protected static File copySample(Class<?> testClass) throws Exception {
		// A new temp dir on every call, so tests never share a copy; the sample is taken from
		// "dravedor" under the working dir.
		dir = Files.createTempDirectory("g3").toFile();
		FileUtils.copyDirectory(new File("dravedor"), dir);
		// One database per test class, e.g. LifecycleTest gives dravedor_t_lifecycletest, so
		// classes do not see each other's tables.
		database = "dravedor_t_" + testClass.getSimpleName().toLowerCase();
		String dataArea = SERVER + "WEB-INF/config/DataArea.xml";
		// Every dravedor_dev in the data area file is replaced, pointing the copy at the test's
		// own database.
		write(dataArea, read(dataArea).replace("dravedor_dev", database));
		// Dropped so the designer always meets an empty database, whatever an earlier run left.
		sql("DROP DATABASE IF EXISTS " + database);
		return dir;
	}

	/** Started on a copy, the database made from the model and reloaded: no longer in safe mode. */
	protected static void startReady(Class<?> testClass) throws Exception {
		// The order matters: the sync makes the tables the model needs, and only the reload after
		// it leaves safe mode.
		DesignerServer.start(copySample(testClass));
		service(GOTService.class).syncDataDictionary();
		DesignerServer.reloadGOT();
	}

	protected static void sql(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				Statement s = c.createStatement()) {
			s.execute(statement);
		}
	}

	/** The columns of a table of the test's database, comma separated in their order. */
	protected static String columnList(String table) throws Exception {
		// A missing table gives a NULL group, which is returned as "".
		String columns = query("SELECT GROUP_CONCAT(COLUMN_NAME ORDER BY ORDINAL_POSITION) FROM information_schema.COLUMNS"
				+ " WHERE TABLE_SCHEMA='" + database + "' AND TABLE_NAME='" + table + "'");
		return columns == null ? "" : columns;
	}

	/** The first value of a query's first row. */
	protected static String query(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				ResultSet r = c.createStatement().executeQuery(statement)) {
			// Callers pass aggregate queries, which always yield one row.
			r.next();
			return r.getString(1);
		}
	}

	protected static String read(String relativePath) throws Exception {
		return FileUtils.readFileToString(new File(dir, relativePath), StandardCharsets.UTF_8);
	}

	protected static void write(String relativePath, String text) throws Exception {
		FileUtils.writeStringToFile(new File(dir, relativePath), text, StandardCharsets.UTF_8);
	}

	/** What a class logs from now on. */
	protected static StringWriter logOf(Class<?> type) {
		StringWriter log = new StringWriter();
		// The appender is never removed, so the writer keeps collecting for the rest of the run.
		Logger.getLogger(type).addAppender(new WriterAppender(new SimpleLayout(), log));
		return log;
	}

	/** The entries of a zip, by name. */
	protected static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Entries sharing a name keep only the last one's bytes; readAllBytes stops at the end
			// of the current entry.
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entries.put(e.getName(), in.readAllBytes());
		}
		return entries;
	}

	@AfterClass
	public static void stopDesigner() {
		// Stops only a started server, so a class that stopped it itself, or never started it,
		// passes teardown.
		if (DesignerServer.getState() != DesignerServer.State.UNSTART)
			DesignerServer.stop();
	}
}
