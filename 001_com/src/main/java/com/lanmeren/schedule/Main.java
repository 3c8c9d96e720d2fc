/*
 * Command-line entry for the schedule service. main prints the version and exits when there are no
 * arguments or when -version is given. Otherwise it records -start or -stop, sets system
 * properties for directories derived from the dis.home property, and passes the action to
 * executeCommand. doStart launches a DbJobHandler and doStop stops it.
 */
package com.lanmeren.schedule;

import com.lanmeren.license.function.StartupInterface;
import com.lanmeren.netservice.INetService;
import com.lanmeren.netservice.NetServerService;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends NetServerService implements StartupInterface {	
	 
    public static String JavaHome = ""; 

    public static int JavaVersion = 8;

	private static final int VERSION_MAJOR = 5;
	private static final int VERSION_MINOR = 0;
	
	private static final int VERSION_FIX = 0;
	private static final int VERSION_PATCH = 0;
	
	public static String getVersion()
	{
		return ("" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_FIX + "." + VERSION_PATCH);
	}
	
	static private String DIS_HOME = ""; 
	static private String DIS_CONFIG = "";

	static private String action = "";
	
	public static boolean RUNNING = false;
	public static Map<String,String> cfgMap;
	private static JobHandler handler = null;
	private Logger logger = LoggerFactory.getLogger(Main.class);

	// ----------------------
	// main entry point
	public static void main(String[] args) 
	{
		// ---------------------------------------
		// Get Input Parameter
		if (args == null || args.length == 0) {
			System.out.println("Trinity DISServer UIAP Server, Version " + getVersion());
			System.exit(0);
		}
		
		
		
		JavaHome = System.getProperty("java.home");
		String javaVersion = System.getProperty("java.version");
		if (null != javaVersion) {
			// Only versions starting with "1.8" or "11." are recognised; any other keeps the
			// default of 8.
			if (javaVersion.startsWith("1.8") ) {
				JavaVersion = 8;
			}
			else if (javaVersion.startsWith("11." )) {
				JavaVersion = 11;
			}
		}
		
		// A later -start or -stop overrides an earlier one. Other arguments are ignored, so action
		// may stay empty.
		for (int n=0;n<args.length;n++) {
			String arg = args[n];
			
			if (arg.equals( "-version" )) {
            	System.out.println("Trinity DISServer JettyStart, Version " + getVersion());
            	System.exit(0);
			} else if (arg.equals( "-start" )) {
				action = arg;
			} else if (arg.equals( "-stop" )) {
				action = arg;
			}			
		}

		prepareEnvironment();
		
		Main main = new Main();
		
		main.executeCommand(action);
	}

    // ---------------------------------------
    // Prepare  Environment

	// set environment path 
	static private void prepareEnvironment() {
		String dis_home = System.getProperty("dis.home");
		// When dis.home is unset or empty, DIS_HOME stays "" and every derived path starts at
		// File.separator, for example File.separator + "cfg".
		if ( dis_home != null && !dis_home.equals( "" )) {
			// get "DIS_HOME"


			if ( DIS_HOME == null || DIS_HOME.equals("") ) {
				DIS_HOME = dis_home;
				
				System.setProperty("com.lanmeren.dis.server.home", DIS_HOME);
			}			
		}

		if ( DIS_CONFIG == null || DIS_CONFIG.equals("") ) {
			DIS_CONFIG = DIS_HOME + File.separator + "cfg";
			System.setProperty("com.lanmeren.dis.server.config.dir",  DIS_CONFIG);
		}


		String workdir = DIS_HOME + File.separator + "work";
		System.setProperty("java.io.tmpdir", workdir);
		String datadir = DIS_HOME + File.separator + "data";
		System.setProperty("data.dir", datadir);
		

        String logdir = DIS_HOME + File.separator + "log" ;
        System.setProperty("log.dir", logdir);
        String logbackXml = DIS_CONFIG + File.separator + "servicelog.xml" ;
        // Set before main creates the Main instance, whose logger field is built from
        // LoggerFactory.
        System.setProperty("logback.configurationFile", logbackXml);
        System.setProperty("trinity.prop", DIS_CONFIG + File.separator + "trinity.properties");

        System.setProperty("jdbc.dir", datadir + File.separator +"jdbc");
        System.setProperty("software.dir", datadir + File.separator +"software");
        System.setProperty("extlib.dir", datadir + File.separator +"extlib");
        System.setProperty("comparereport.dir", datadir + File.separator +"comparereport");
    
        System.setProperty("application.name", "schedule"); 		        
	}
	
    /* 
     *  Start up 
     */
	
	@Override
	public int getStatus() {
		// Reports RUNNING whatever the handler's state is.
		return INetService.ServerStatus.RUNNING.status;
	}    
	
	@Override
	public INetService.ServerStatus doStart(){
		// Kept in a static field so that doStop can reach the handler that is running.
		handler = new DbJobHandler();
		handler.start();
		
		RUNNING = true;
	    logger.info("Schedule service start");
		
		return INetService.ServerStatus.RUNNING;
	}
	@Override
	public void doStop() {
		if (handler != null) {
			handler.stop();
		}
		
		logger.info("Schedule service stop");
	}	
	
	@Override
	public void doReload() {
	}

	@Override
	public void di(String conf) throws Exception {
	}
}
