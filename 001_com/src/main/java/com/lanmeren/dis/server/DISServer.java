/*
 * Parses the command line for a DIS server process, derives a directory layout from a home path
 * and publishes it as system properties, then hands the chosen action to a DISServerService. main
 * records the running Java version first, because that value decides whether jar files are added
 * to the system class loader by reflection or to the shared DynamicClassLoader. prepareEnvironment
 * must run before doAction, since the service reads the home and config directory properties it
 * sets.
 */
package com.lanmeren.dis.server;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class DISServer
{
    private static final int VERSION_MAJOR = 5;
    private static final int VERSION_MINOR = 0;
    private static final int VERSION_FIX = 0;
    private static final int VERSION_PATCH = 0;

    /**
     * Both start empty, and an empty value means the option was not given; prepareEnvironment
     * checks this before filling in defaults.
     */
    private static String DIS_HOME = "";
    private static String DIS_CONFIG = "";
    /**
     * Holds the last -start or -stop seen; it stays empty when neither appears, which makes main
     * exit with status 1.
     */
    private static String action = "";
    public static String JavaHome = "";
    /**
     * Only 8 or 11 are ever assigned; addJar takes 8 as the reflection path and anything else as
     * the class-loader path.
     */
    public static int JavaVersion = 8;

    public static final DynamicClassLoader classLoader = new DynamicClassLoader(DISServer.class.getClassLoader());

    public static String getVersion()
    {
        return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_FIX + "." + VERSION_PATCH;
    }

    public static void main(String[] args)
    {
        // With no arguments the process exits with status 1 before any property is read.
        if(args.length == 0)
        {
            System.out.println("No argument! please specifiy action for DISServer.");
            System.out.println("Available action is '-start' or '-stop' or '-version");
            System.exit(1);
        }

        JavaHome = System.getProperty("java.home");
        String javaVersion = System.getProperty("java.version");
        // A version starting "1.8" gives 8 and one starting "11." gives 11; any other string, such
        // as "17.0.2", keeps the default 8.
        if(javaVersion != null)
        {
            if(javaVersion.startsWith("1.8"))
            {
                JavaVersion = 8;
            } else
            {
                if(javaVersion.startsWith("11."))
                {
                    JavaVersion = 11;
                }
            }
        }

        // Arguments are handled in order: -version prints and exits at once, even after -start;
        // -dishome and -config take the following argument, and if none follows the value stays
        // empty; unknown arguments are ignored.
        for(int n = 0; n < args.length; ++n)
        {
            String arg = args[n];
            if(arg.equals("-version"))
            {
                System.out.println("Trinity DISServer, Version " + DISServer.getVersion());
                System.exit(0);
            } else if(arg.equals("-dishome"))
            {
                ++n;
                if(n < args.length)
                {
                    DIS_HOME = args[n];
                }
            } else if(arg.equals("-config"))
            {
                ++n;
                if(n < args.length)
                {
                    DIS_CONFIG = args[n];
                }
            } else if(arg.equals("-start"))
            {
                action = arg;
            } else if(arg.equals("-stop"))
            {
                action = arg;
            }
        }

        if(action.equals(""))
        {
            System.out.println("There is no specified action.");
            System.out.println("Available action is '-start' or '-stop' or '-version");
            System.exit(1);
        }

        prepareEnvironment();
        doAction(action);
    }

    private static void prepareEnvironment()
    {
        String dis_home = System.getProperty("dis.home");
        // The dis.home property is used only when -dishome gave nothing, so the command line wins;
        // only in this case is the server home property set.
        if(dis_home != null && !dis_home.equals("")
                && (DIS_HOME == null || DIS_HOME.equals("")))
        {
            DIS_HOME = dis_home;
            System.setProperty("com.lanmeren.dis.server.home", DIS_HOME);
        }
        // Without -config the config directory defaults to the home's cfg folder, e.g. home
        // /opt/dis gives /opt/dis/cfg, and only then is the config directory property published.
        if(DIS_CONFIG == null || DIS_CONFIG.equals(""))
        {
            DIS_CONFIG = DIS_HOME + File.separator + "cfg";
            System.setProperty("com.lanmeren.dis.server.config.dir", DIS_CONFIG);
        }
        // The work, data and log folders always hang off the home, whatever -config says; e.g.
        // /opt/dis/work becomes the JVM temporary directory.
        String workdir = DIS_HOME + File.separator + "work";
        System.setProperty("java.io.tmpdir", workdir);

        String datadir = DIS_HOME + File.separator + "data";
        System.setProperty("data.dir", datadir);

        String logdir = DIS_HOME + File.separator + "log";
        System.setProperty("log.dir", logdir);

        // The logback and trinity.properties paths follow the config directory, while the jdbc,
        // software, extlib and comparereport paths sit under the data folder.
        String logbackXml = DIS_CONFIG + File.separator + "servicelog.xml";
        System.setProperty("logback.configurationFile", logbackXml) ;
        System.setProperty("trinity.prop",DIS_CONFIG+ File.separator + "trinity.properties");
        System.setProperty("jdbc.dir", datadir + File.separator +"jdbc");
        System.setProperty("software.dir", datadir + File.separator +"software");
        System.setProperty("extlib.dir", datadir + File.separator +"extlib");
        System.setProperty("comparereport.dir", datadir + File.separator +"comparereport");
        System.setProperty("application.name", "disserver");
    }

    private static void loadJarFiles(String dir) throws IOException
    {
        File f = new File(dir);
        String[] fileNameArray = f.list();
        System.out.println("Loading jar file from [" + dir + "]");
        if(fileNameArray != null && fileNameArray.length > 0)
        {
            for(int i=0; i<fileNameArray.length; i++)
            {
                // The .jar match ignores case, but the path is built from the original name so it
                // still points at the real file.
                String jarfile = fileNameArray[i].toLowerCase();
                if(jarfile.endsWith(".jar"))
                {
                    String fulljarfile = dir + File.separatorChar + fileNameArray[i];
                    try
                    {
                        addJar(fulljarfile);
                    }
                    catch(IOException ioe)
                    {
                        // The first jar that cannot be added ends the loop, so jars later in the
                        // listing are not loaded.
                        throw ioe;
                    }
                }
            }
        }
    }

    private static void addJar(String jarFile) throws IOException
    {
        if(JavaVersion == 8) addJarJava8(jarFile);
        else addJarJava11(jarFile);
    }

    private static void addJarJava8(String jarFile) throws IOException
    {
        ClassLoader sysloader = ClassLoader.getSystemClassLoader();
        java.net.URL url = new File(jarFile).toURI().toURL();
        java.lang.reflect.Method method = null;
        try
        {
            // On Java 8 the system class loader is a URLClassLoader, so its protected addURL is
            // opened by reflection to append the jar to the running classpath.
            method = java.net.URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(sysloader, url);
        }
        catch (Throwable t)
        {
            // Any failure, including a system loader of another type, is printed and reported to
            // the caller as one IOException.
            t.printStackTrace();
            throw new IOException("Error, could not add URL to system classloader");
        }
    }

    private static void addJarJava11(String jarFile) throws IOException
    {
        if(classLoader == null) return;
        System.out.println("Load jar file='" + jarFile + "'");
        File f = new File(jarFile);
        java.net.URL u = f.toURI().toURL();
        classLoader.addURL(u);
    }

    private static void loadJDBCDriver(String driverClass) throws ClassNotFoundException
    {
        try
        {
            // Class.forName loads and initializes the class, which is how JDBC drivers register
            // themselves; a missing class propagates and the success message is skipped.
            Class.forName(driverClass);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw cnfe;
        }
        System.out.println("JDBC Driver Class '" + driverClass + "' is loaded successfully.");
    }

    private static void doAction(String action)
    {
        try
        {
            // init sets IP and port before executeCommand runs the action; any exception is
            // printed and main then returns normally rather than exiting with an error status.
            DISServerService server = new DISServerService();
            server.init();
            server.executeCommand(action);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
