/*
 * Command-line launcher for a network server that serves one RPC interface. With no arguments or
 * with -version, main prints the version and exits. Otherwise it records the JVM home and major
 * version, and takes the last -start or -stop flag as the action. It then builds system properties
 * for directories and logging, and passes the action to the inherited executeCommand.
 * prepareEnvironment also runs during class initialization through initLogger, so the logging
 * properties exist before the logger is created.
 */
package com.lanmeren.dm.debug.server;

import com.lanmeren.license.function.StartupInterface;
import com.lanmeren.netservice.INetService;
import com.lanmeren.netservice.NetServerService;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMDebugServer extends NetServerService implements StartupInterface {
	public static String JavaHome = "";
	/**
	 * Stays 8 unless java.version starts with "1.8" or "11.", so any other runtime is also treated
	 * as 8.
	 */
	public static int JavaVersion = 8; // 8 as JAVA8 // 11 as JAVA11

	private final static int VERSION_MAJOR = 5;
	private final static int VERSION_MINOR = 0;
	private final static int VERSION_FIX = 0;
	private final static int VERSION_PATCH = 0;
	
	/**
	 * DIS_HOME, DIS_CONFIG and action must stay declared above log, because static initializers
	 * run in textual order and their "" assignments would otherwise overwrite what
	 * prepareEnvironment set.
	 */
	private static String DIS_HOME = "";
	private static String DIS_CONFIG = "";
	private static String action = "";

	public static String getVersion() {
		String verStr = "" + VERSION_MAJOR;
		verStr += "." + VERSION_MINOR;
		verStr += "." + VERSION_FIX;
		verStr += "." + VERSION_PATCH;
		return verStr;
	}

	/**
	 * Creating the logger through initLogger sets logback.configurationFile before LoggerFactory
	 * is first asked for this logger.
	 */
	private static final Logger log = initLogger();

	private static Logger initLogger() {
		prepareEnvironment();
		return LoggerFactory.getLogger(DMDebugServer.class);
	}

	boolean licenseCheck = true;

	/**
	 * Main entry of DMDebug Server
	 * 
	 * @param args The input arguments
	 */
	public static void main(String args[]) {
		if (args == null || args.length == 0) {
			System.out.println("Trinity DISServer DMDebug Server, Version " + getVersion());
			System.exit(0);
		}
		
		JavaHome = System.getProperty("java.home");
		String javaVersion = System.getProperty("java.version");
		if (javaVersion != null) {
			if (javaVersion.startsWith("1.8")) { // jdk 8
				JavaVersion = 8;
			} else if (javaVersion.startsWith("11.")) { // jdk 11
				JavaVersion = 11;
			}
		}

		// startup server
		for (int n = 0; n < args.length; n++) {
			String arg = args[n];
			if (arg.equals("-version")) {
				System.out.println("Trinity DISServer DMDebug Server, Version " + getVersion());
				System.exit(0);
			} else if (arg.equals("-start")) {
				action = arg;
			} else if (arg.equals("-stop")) {
				action = arg;
			}
		}
		
		// Values already set during class initialization are kept, and the derived directory
		// properties are set again from them.
		prepareEnvironment();

		try {
			log.info("DMDebugServer " + action);
			DMDebugServer server = new DMDebugServer();
			server.executeCommand(action);
		} catch (Exception e) {
			log.error("Error in DMDebug Server: ", e);
		}
	}

	/**
	 * With dis.home=/opt/dis this gives config /opt/dis/cfg, tmpdir /opt/dis/work, logback file
	 * /opt/dis/cfg/servicelog.xml and jdbc.dir /opt/dis/data/jdbc. If dis.home is unset, DIS_HOME
	 * stays "", so paths such as "/cfg" hang off the file-system root.
	 */
	private static void prepareEnvironment() {
		String dis_home = System.getProperty("dis.home");
		if ( (dis_home!=null) && (!dis_home.equals("")) ) {
			if ( (DIS_HOME==null) || (DIS_HOME.equals("")) ) {
				DIS_HOME = dis_home;
				System.setProperty("com.lanmeren.dis.server.home", DIS_HOME);
			}
		}
		
		if ( (DIS_CONFIG==null) || (DIS_CONFIG.equals("")) ) {
			DIS_CONFIG = DIS_HOME + File.separator + "cfg";
			System.setProperty("com.lanmeren.dis.server.config.dir", DIS_CONFIG);
		}
		String workdir = DIS_HOME + File.separator + "work";
		System.setProperty("java.io.tmpdir", workdir);
		String datadir = DIS_HOME + File.separator + "data";
		System.setProperty("data.dir", datadir);
		String logdir = DIS_HOME + File.separator + "log";
		System.setProperty("log.dir", logdir);
		String logbackXml = DIS_CONFIG + File.separator + "servicelog.xml";
		System.setProperty("logback.configurationFile", logbackXml);
		
		System.setProperty("trinity.prop", DIS_CONFIG + File.separator + "trinity.properties");
		
		System.setProperty("jdbc.dir", datadir + File.separator + "jdbc");
		System.setProperty("software.dir", datadir + File.separator + "software");
		System.setProperty("extlib.dir", datadir + File.separator + "extlib");
		System.setProperty("comparereport.dir", datadir + File.separator + "comparereport");

		System.setProperty("application.name", "dmdebug");
	}

	/**
	 * Constructor
	 */
	public DMDebugServer() {
		// Maps the IDMDebugController interface to DMDebugController as the handler for incoming
		// remote calls.
		super();

		// register rpc
		setRpcHandler(IDMDebugController.class, DMDebugController.class);
	}
	/**
	 * Load Service Library
	 */
	public void di(String conf) throws Exception {
	}

	/** {@inheritDoc} */
	@Override
	public void doReload() {
	}

	/** {@inheritDoc} */
	@Override
	public INetService.ServerStatus doStart() {
		log.info("DM Debug Service Start.");

		// licenseCheck starts true, so this reports RUNNING unless something sets the field to
		// false before start.
		return licenseCheck ? INetService.ServerStatus.RUNNING : INetService.ServerStatus.LICENSE_DI_ERROR;
	}

	/** {@inheritDoc} */
	@Override
	public void doStop() {
	}
}
