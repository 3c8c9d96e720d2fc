/*
 * Parses the command-line flags, records the running JVM's home and major version, and turns the
 * dis.home property into a fixed folder layout published as system properties. It then passes the
 * chosen action to a new FullTextSearchServer. With no arguments, or with -version anywhere in
 * them, it prints the version and exits before any setup. prepareEnvironment must run before the
 * server is built, because LuceneScheduler.getFilePath reads the home property it sets to resolve
 * a relative index folder.
 */
package com.lanmeren.dis.server;

import java.io.File;

public class FullTextSearchMain {
	
	public static String JavaHome="";
	/**
	 * Defaults to 8. Only a "1.8" or "11." prefix changes it, so any other runtime is recorded as
	 * 8.
	 */
	public static int JavaVersion = 8;

    private static final int VERSION_MAJOR = 5;
    private static final int VERSION_MINOR = 0;
    private static final int VERSION_FIX = 0;
    private static final int VERSION_PATCH = 0;

    private static String DIS_HOME = "";    
    private static String DIS_CONFIG = "";
    private static String action = "";
	

    public static String getVersion() {
        return "" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_FIX + "." + VERSION_PATCH;
    }

    public static void main(String[] args) {
        if (args == null || args.length == 0) {
            System.out.println("Trinity DISServer FullTextSearch, Version " + getVersion());
            System.exit(0);
        }
        
        JavaHome = System.getProperty("java.home");
        String javaVersion = System.getProperty("java.version");
        if (javaVersion != null) {
        	if (javaVersion.startsWith("1.8")) {
        		JavaVersion = 8;
        	} else if (javaVersion.startsWith("11.")) {
        		JavaVersion = 11;
        	}
        }
        
        // A later flag overwrites an earlier one, so "-start -stop" leaves "-stop". Unknown flags
        // are ignored, and action stays "" if neither flag is given.
        for (int n = 0; n < args.length; n++) {
            String arg = args[n];
            if (arg.equals("-version")) {
                System.out.println("Trinity DISServer FullTextSearch, Version " + getVersion());
                System.exit(0);
            }
            else if (arg.equals("-start")) {
                action = arg;
            }
            else if (arg.equals("-stop")) {
                action = arg;
            }
        }

        prepareEnvironment();
          
        FullTextSearchServer server = new FullTextSearchServer(); 
        server.run(action);
        
       
    }
    
    
    private static void prepareEnvironment() {

        String dis_home = System.getProperty("dis.home");
        // DIS_HOME is set only when dis.home is non-empty and DIS_HOME is still empty. Otherwise
        // it stays "", and every path below starts at the separator, so "cfg" becomes "/cfg" on
        // Unix.
        if (dis_home != null && !dis_home.equals("") && (DIS_HOME == null || DIS_HOME.equals(""))) {
            DIS_HOME = dis_home;
            System.setProperty("com.lanmeren.dis.server.home", DIS_HOME);
        }
        if (DIS_CONFIG == null || DIS_CONFIG.equals("")) {
            DIS_CONFIG = DIS_HOME + File.separator + "cfg";
            System.setProperty("com.lanmeren.dis.server.config.dir", DIS_CONFIG);
        }

        String workdir = DIS_HOME + File.separator + "work";
        // Sends JVM temporary files into the work folder under the home.
        System.setProperty("java.io.tmpdir", workdir);

        String datadir = DIS_HOME + File.separator + "data";
        System.setProperty("data.dir", datadir);

        String logdir = DIS_HOME + File.separator + "log";
        System.setProperty("log.dir", logdir);

    	// Points logback at servicelog.xml in the config folder.
    	String logbackXml = DIS_CONFIG + File.separator + "servicelog.xml";
    	System.setProperty("logback.configurationFile", logbackXml);
    	
        System.setProperty("trinity.prop", (DIS_CONFIG + File.separator + "trinity.properties"));
        
        // The jdbc, software, extlib and comparereport folders all sit under the data folder, not
        // directly under the home.
        System.setProperty("jdbc.dir", datadir + File.separator + "jdbc");
        System.setProperty("software.dir", datadir + File.separator + "software");
        
        System.setProperty("extlib.dir", datadir + File.separator + "extlib");
        System.setProperty("comparereport.dir", datadir + File.separator + "comparereport");
    	
        System.setProperty("application.name", "fulltextsearch");
    }


}
