/*
 * Starts or stops the server process from the command line. main reads the JVM version and picks
 * the last -start or -stop flag. It then derives the directory layout from dis.home into system
 * properties. For -start it also builds a Spring context holding the repository DataSource, and in
 * every case it hands the action to JFDServerService.run. prepareEnvironment must run before
 * startRepositoryContext, because the latter opens the file named by trinity.prop, which the
 * former sets.
 */
package com.lanmeren.trinity.jfdserver;

import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.lib.util.ConnectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class JFDServerMain {
	public static String JavaHome = "";
    /**
     * Defaults to 8. Only versions starting with 1.8 or 11. change it, so a JVM reporting 17.0.2
     * still leaves 8 here.
     */
    public static int JavaVersion = 8;
	
    private static final int VERSION_MAJOR = 5;
    private static final int VERSION_MINOR = 0;
    private static final int VERSION_FIX = 0;
    private static final int VERSION_PATCH = 0;
    
    /**
     * Empty until prepareEnvironment copies dis.home into it; once set it is not replaced by a
     * later call.
     */
    private static String DIS_HOME = "";
    private static String DIS_CONFIG = "";

    private static String action = "";
    
	public static String getVersion() {
		return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_FIX + "." + VERSION_PATCH;
	}
	
    public static void main(String[] args) {
        // With no arguments at all only the banner is printed, and the process exits with status 0
        // before any property is touched.
        if (args == null || args.length == 0) {
        	System.out.println("Trinity DISServer UIAP Server, Version " + getVersion());
        	System.exit(0);
        }
        
		JavaHome = System.getProperty("java.home");
        String javaVersion = System.getProperty("java.version");
        if (javaVersion != null) {
        	if (javaVersion.startsWith("1.8")) {
        		JavaVersion = 8;
        	} else if (javaVersion.startsWith("11.")){
        		JavaVersion = 11;
        	}
        }
        
    	// Later flags override earlier ones, so "-start -stop" ends with action "-stop". -version
    	// exits at once wherever it appears, even after -start. If no flag matches, action stays
    	// "" and is still passed to run.
    	for (int n = 0; n < args.length; n++) {
    		String arg = args[n];
    		if (arg.equals("-version")) {
    			System.out.println("Trinity DISServer JettyStart, Version " + getVersion());
    			System.exit(0);
    		} else if (arg.equals("-start")) {
    			action = arg;
    		} else if (arg.equals("-stop")) {
    			action = arg;
    		}
    	}
    	
    	prepareEnvironment();
    	// Only -start builds the repository DataSource; -stop goes straight to the service.
    	if (action.equals("-start")) {
    		startRepositoryContext();
    	}
    	
    	JFDServerService uiap = new JFDServerService();
    	uiap.run(action);
    }
 
    /**
     * The services read the repository database through ConnectionUtil, which takes its
     * DataSource from the Spring context (SpringContextUtil). Outside the web service that context
     * is made here, with a DataSource of the trinity.database.* settings of trinity.prop.
     */
    private static void startRepositoryContext() {
        Properties settings = new Properties();
        // A missing or unreadable properties file ends the process with status 1 before any
        // service starts.
        try (FileInputStream in = new FileInputStream(System.getProperty("trinity.prop"))) {
            settings.load(in);
        } catch (IOException e) {
            System.err.println("Unable to read " + System.getProperty("trinity.prop") + ": " + e.getMessage());
            System.exit(1);
        }
        // An absent url, user or password becomes an empty string rather than null.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(
                settings.getProperty(ConnectionUtil.DB_URL_PROPERTY, ""),
                settings.getProperty(ConnectionUtil.DB_USER_NAME_PROPERTY, ""),
                settings.getProperty(ConnectionUtil.DB_PASSWORD_PROPERTY, ""));
        String driver = settings.getProperty(ConnectionUtil.DB_DRIVER_PROPERTY);
        // A blank driver setting is skipped, which leaves the choice of driver to DriverManager
        // from the URL; a set value is trimmed first.
        if (driver != null && !driver.trim().isEmpty()) {
            dataSource.setDriverClassName(driver.trim());
        }
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(DataSource.class, () -> dataSource);
        context.registerBean(SpringContextUtil.class);
        // refresh instantiates both registered beans, so SpringContextUtil exists before the
        // service starts. The context is held only in this local variable.
        context.refresh();
    }

    private static void prepareEnvironment() {
		String dis_home = System.getProperty("dis.home");
		// dis.home is used only when it is non-empty and DIS_HOME is still unset. If dis.home is
		// missing, DIS_HOME stays "" and every derived path starts at the separator, for example
		// "/cfg" on Unix.
		if (dis_home != null && !dis_home.equals("") && 
				(DIS_HOME == null || DIS_HOME.equals(""))) {
			DIS_HOME = dis_home;
	        System.setProperty("com.lanmeren.dis.server.home", DIS_HOME);
		}

		if (DIS_CONFIG == null || DIS_CONFIG.equals("")) {
			DIS_CONFIG = DIS_HOME + File.separator + "cfg"; 
	        System.setProperty("com.lanmeren.dis.server.config.dir", DIS_CONFIG);
		}
		
        // With dis.home=/opt/dis this gives java.io.tmpdir /opt/dis/work, data.dir /opt/dis/data
        // and log.dir /opt/dis/log.
        String workdir = DIS_HOME + File.separator + "work";
        System.setProperty("java.io.tmpdir", workdir);
        
        String datadir = DIS_HOME + File.separator + "data";
        System.setProperty("data.dir", datadir);
        
        String logdir = DIS_HOME + File.separator + "log";
        System.setProperty("log.dir", logdir);
        
        String logbackXml = DIS_CONFIG + File.separator + "servicelog.xml";
        System.setProperty("logback.configurationFile", logbackXml);
        // Continuing the example, trinity.prop becomes /opt/dis/cfg/trinity.properties and
        // jdbc.dir becomes /opt/dis/data/jdbc.
        System.setProperty("trinity.prop", DIS_CONFIG + File.separator + "trinity.properties");
        System.setProperty("jdbc.dir", datadir + File.separator + "jdbc");
        System.setProperty("software.dir", datadir + File.separator + "software");
        System.setProperty("extlib.dir", datadir + File.separator + "extlib");
        System.setProperty("comparereport.dir", datadir + File.separator + "comparereport");
        System.setProperty("application.name", "uiap");
    }  
}
