package com.lanmeren.dm.wrapper;

import com.lanmeren.dis.server.DynamicClassLoader;
import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMPlugin;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.joiner.JoinerTransformer;
import com.lanmeren.dm.storedprocedure.StoredProcedureTransformer;
import com.lanmeren.dm.util.DMConfig;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.XmlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.xml.sax.InputSource;

/**
 * The data-movement engine: runs the DM task of a job step's DM XML (DMConfig). Its readers,
 * joiners, transformers and writers each run in a thread of their own, joined by their data
 * queues; the task ends when they all have.
 * <pre>DMWrapper -config dm.xml</pre>
 * or, as the agent's data-management runner starts it, the DM XML on standard input:
 * <pre>DMWrapper [-debug] [-profile] [-simple] [-pushdown] &lt; dm.xml</pre>
 * The process exits with 0 when every plugin ended without error.
 */
public class DMWrapper {

	private static Log log = Log.logFor(DMWrapper.class);

	public static boolean DEBUG = false;

	/** The joiners and stored procedures of the running task, by id in upper case, for the rules. */
	public static Map<String, JoinerTransformer> JoinerPool = new HashMap<String, JoinerTransformer>();
	public static Map<String, StoredProcedureTransformer> SPPool = new HashMap<String, StoredProcedureTransformer>();

	/** Loads plugin classes; PathClassLoader adds the jars and folders it is given. */
	public static final DynamicClassLoader classLoader = new DynamicClassLoader(DMWrapper.class.getClassLoader());

	public static ClassLoader getLoader() {
		return classLoader;
	}

	/** Runs the task; the result is 0, or the code of the step that failed. */
	public int run(Document document) throws Exception {
		DMContext.reset();
		DMConfig config = new DMConfig();
		config.loadConfig(document);
		config.loadPlugin();
		long start = System.currentTimeMillis();
		log.message(Messages.getString("DMWrapper.Monitor.TaskStartTime", new Date(start).toString()));
		try {
			config.initializeSQLExecutorPlugin();
			config.initializeReaderPlugin();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return 8;
		}
		try {
			config.initializeJoinerPlugin();
			config.initializeSPPlugin();
			config.initializeTransformerPlugin();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return 9;
		}
		try {
			config.initializeWriterPlugin();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return 10;
		}
		int rc = runAll(runMode(config, 1));
		if (rc != 0)
			return rc;
		// the joiners are filled before the records that look values up in them are moved
		rc = runAll(new ArrayList<DMPlugin>(config.getJoiners().values()));
		if (rc != 0)
			return rc;
		List<DMPlugin> task = new ArrayList<DMPlugin>();
		task.addAll(config.getStoreProcedures().values());
		task.addAll(config.getReaders().values());
		task.addAll(runMode(config, 3));
		task.addAll(config.getTransformers().values());
		task.addAll(config.getWriters().values());
		rc = runAll(task);
		if (rc == 0)
			rc = runAll(runMode(config, 2));
		for (DMPlugin plugin : config.getPlugins()) {
			String key = plugin instanceof DMReader ? "DMWrapper.Monitor.ReaderProcess"
					: plugin instanceof DMWriter ? "DMWrapper.Monitor.WriterProcess" : "DMWrapper.Monitor.TransformerProcess";
			log.message(Messages.getString(key, plugin.getUID(), Long.valueOf(plugin.getRecordCount())));
		}
		log.message(Messages.getString("DMWrapper.Monitor.TaskEndTime", new Date().toString()));
		return rc;
	}

	private static List<DMPlugin> runMode(DMConfig config, int mode) {
		List<DMPlugin> list = new ArrayList<DMPlugin>();
		for (DMReader executor : config.getSQLExecutors().values()) {
			if (((com.lanmeren.dm.core.IDMPluginExecutor) executor).getRunMode() == mode)
				list.add(executor);
		}
		return list;
	}

	/** Runs the plugins, each in its own thread, and waits for them all; 0 or the first error code. */
	private static int runAll(List<DMPlugin> plugins) throws InterruptedException {
		List<Thread> threads = new ArrayList<Thread>();
		for (DMPlugin plugin : plugins) {
			Thread thread = new Thread(plugin, "DM-" + plugin.getUID());
			thread.setContextClassLoader(plugin.getClass().getClassLoader());
			thread.start();
			threads.add(thread);
		}
		for (Thread thread : threads) {
			thread.join();
		}
		for (DMPlugin plugin : plugins) {
			if (plugin.getReturnCode() != 0) {
				log.error("[" + plugin.getUID() + "] " + plugin.getErrorText());
				return plugin.getReturnCode();
			}
		}
		return 0;
	}

	public static void main(String[] args) throws Exception {
		String file = null;
		for (int i = 0; i < args.length; i++) {
			if ("-config".equals(args[i]) && i + 1 < args.length)
				file = args[i + 1];
			DEBUG |= "-debug".equals(args[i]);
		}
		int rc = new DMWrapper().run(file == null ? XmlUtil.InputSourceToDocument(new InputSource(System.in)) : XmlUtil.FileToDocument(file));
		log.message(Messages.getString("DMWrapper.ExitProgram", Integer.valueOf(rc)));
		if (rc != 0)
			System.exit(rc);
	}
}
