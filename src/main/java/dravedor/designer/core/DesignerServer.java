/*
 * Controls the designer runtime's life cycle through a static state value shared by every method.
 * start accepts only UNSTART or STOPPED. It runs prepareStart to set system properties, a fresh
 * temp directory and framework registrations, then registers designer objects and loads through
 * Resolver. loadGOT and reloadGOT move the state through STARTING to STARTED, and stop releases
 * the database, GOT manager and container entries, always ending in STOPPED. start, loadGOT, stop
 * and reloadGOT synchronize on the class; prepareStart, getErrors and getState do not.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.designer.reference.RefEntityReferenceUniformityHelp;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.got.database.Database;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DesignerServer {
	public enum State {
		UNSTART, STARTING, STARTED, STOPPING, STOPPED
	}

	private static final Logger log = Logger.getLogger(DesignerServer.class);

	/**
	 * Shared by all static methods; begins as UNSTART and is only reset to STOPPED by stop.
	 */
	private static State state = State.UNSTART;

	//缺省忽略所有制表前缀为act_的
	public static Collection<String> db_ignoreRegexs = Arrays.asList("act_.*","ACT_.*");

	private static boolean prepareStarting = false;

	/**
	 * Requires an existing directory and publishes its absolute path as the g3.dir system property
	 * before any other setup step.
	 */
	public static void prepareStart(File dravedorDir) {
		if (prepareStarting)
			return;

		if (dravedorDir.isDirectory() && dravedorDir.exists()) {

			//设置g3根目录
			System.setProperty("g3.dir", dravedorDir.getAbsolutePath());
			//删除临时文件
			File tempDir = new File(System.getProperty("java.io.tmpdir"),	"DravedorDesigner");
			// Clears leftovers from an earlier run; a plain file with the temp directory's name is
			// deleted as well.
			try {
				if (tempDir.exists()) {
					if (tempDir.isDirectory())
						FileUtils.deleteDirectory(tempDir);
					else
						tempDir.delete();
				}
			} catch (IOException e) {
				DesignerServer.log.warn(String.format("删除临时目录出现错误：%s",tempDir.getAbsolutePath()), e);
				// If deletion fails, this run uses a new directory named by a random UUID, so it
				// starts empty instead of reusing stale files.
				tempDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
				DesignerServer.log.warn("临时目录由于删除错误，本次运行临时工作目录设置为："+ tempDir.getAbsolutePath());
			}

			//创建新的临时目录
			tempDir.mkdirs();
			//设置临时文件目录
			FileUtils.setTempDirectory(tempDir);
			//设置是否使用PingMethod方法测试连接
			System.setProperty("druid.mysql.usePingMethod", "false");
			// Runs only after the properties and temp directory are set.
			FrameworkManager.registerObjects();

		} else {
			// Reached when the path is missing or is a plain file.
			throw new ERPException("无效的GongqiDir目录："+ dravedorDir.getAbsolutePath());
		}
	}

	public static synchronized void start(File dravedorDir) {
		// STARTING, STARTED and STOPPING are rejected with a WARN-level error, so a second start
		// needs stop first.
		if (DesignerServer.state != State.UNSTART && DesignerServer.state != State.STOPPED)
			throw new ERPException(ERPExceptionType.WARN,"GognqiDesigner状态错误，无法启动：" + DesignerServer.state.name());

		prepareStart(dravedorDir);

		// prepareStart sits outside this block, so its failure leaves the state unchanged; any
		// later Throwable calls stop so the state ends STOPPED, then rethrows the same object.
		try {
			DesignerManager.registerObjects();
			loadGOT();
		} catch (Throwable e) {
			DesignerServer.stop();
			throw e;
		}
	}


	/**
	 * Returns quietly if already STARTED. On a load failure the state stays STARTING, so start's
	 * catch relies on stop to reset it.
	 */
	private synchronized static void loadGOT() {
		if (DesignerServer.state == State.STARTED)
			return;

		if (DesignerServer.state == State.STARTING)
			throw new ERPException(ERPExceptionType.WARN,
					"GOT正在加载中，不能重复加载");
		DesignerServer.state = State.STARTING;
		try {
			DesignerServer.log.info("Resolver loading...");
			Resolver.load();
			DesignerServer.state = State.STARTED;
		} catch (Throwable e) {
			DesignerServer.log.error("DravedorDesigner启动出错", e);
			throw new ERPException("Designer启动错误", e);
		} finally {
			// Runs after both success and failure.
			System.gc();
		}
	}

	/**
	 * Does nothing when already STOPPED; from any other state, including UNSTART, it tears down.
	 */
	public synchronized static void stop() {
		if (DesignerServer.state == State.STOPPED)
			return;

		DesignerServer.state = State.STOPPING;
		try {
			// The database is closed only when the container holds an instance.
			if (ObjectContainer.getInstance(Database.class) != null)
				// <已经初始化且没有关闭>
				ObjectContainer.getInstance(Database.class).close();
			// GOT管理器
			ObjectContainer.getInstance(GOTManager.class).destroy();
			// <注销所有已经注册>
			ObjectContainer.clear("6F9619FF-8B86-D011-B42D-00C04FC964FF");
		} finally {
			// Guarantees STOPPED even if closing or destroying throws; in that case the exception
			// propagates and the log line below is skipped.
			DesignerServer.state = State.STOPPED;
		}
		DesignerServer.log.info("DravedorDesigner关闭");
	}

	/**
	 * Rejects only STARTING; unlike loadGOT it does not return early when STARTED but
	 * reinitializes the GOT manager.
	 */
	public synchronized static void reloadGOT() {
		if (DesignerServer.state == State.STARTING)
			throw new ERPException(ERPExceptionType.WARN,"GOT正在加载中，不能重复加载");

		DesignerServer.state = State.STARTING;
		try {
			DesignerServer.log.info("GOT重新加载loading...");
			ObjectContainer.getInstance(GOTManager.class).initialize();

			// The reference uniformity check is skipped in safe mode.
			if (!ObjectContainer.getInstance(GOTService.class)
					.isSafeMode())
				RefEntityReferenceUniformityHelp.checkAll();

			if (ObjectContainer.getInstance(GOTService.class)
					.isSafeMode())
				DesignerServer.log.info("G0T重新加载完成，但存在问题，以[安全模式]启动!!!");
			else
				DesignerServer.log.info("GOT重新加载完成!!!");
			DesignerServer.state = State.STARTED;
		} catch (Throwable e) {
			DesignerServer.log.error("GOT重新加载出错", e);
			// A reload failure shuts the whole server down, leaving STOPPED, and wraps the cause
			// in a WARN-level error.
			DesignerServer.stop();
			throw new ERPException(ERPExceptionType.WARN, e);
		}
	}

	/**
	 * Errors can only be read in STARTED; every other state throws.
	 */
	public static Map<String, Object> getErrors() {
		if (DesignerServer.state != State.STARTED)
			throw new ERPException(String.format("Designer未启动完成，无法获取错误信息：%s",
					DesignerServer.state.name()));
		return ObjectContainer.getInstance(GOTManager.class)
				.getErrors();
	}

	public static State getState() {
		return DesignerServer.state;
	}
}
