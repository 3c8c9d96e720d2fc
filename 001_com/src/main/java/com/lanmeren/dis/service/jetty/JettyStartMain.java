/*
 * Command-line entry point. It prints the version and exits when given no arguments or -version.
 * Otherwise it keeps the last -start or -stop flag, publishes home, config, work, data and log
 * paths as system properties, and passes the action to a new JettyStart. prepareEnvironment must
 * run before JettyStart is constructed, because JettyStart reads the home and config properties in
 * its field initializers.
 */
package com.lanmeren.dis.service.jetty;

import java.io.File;

public class JettyStartMain {
  public static String JavaHome = "";
  /**
   * Only a version starting with "1.8" or "11." changes this; any other runtime keeps the default
   * of 8.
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
    return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_FIX + "." + VERSION_PATCH;
  }

  public static void main(String[] args) {
    if (args == null || args.length == 0) {
      System.out.println("Trinity DISServer JettyStart, Version " + JettyStartMain.getVersion());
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
    // The later of -start and -stop wins, other arguments are ignored, and with neither the action
    // stays an empty string.
    for (int n = 0; n < args.length; n++) {
      String arg = args[n];
      if (arg.equals("-version")) {
        System.out.println("Trinity DISServer JettyStart, Version " + JettyStartMain.getVersion());
        System.exit(0);
      } else if (arg.equals("-start")) {
        action = arg;
      } else if (arg.equals("-stop")) {
        action = arg;
      }
    }
    prepareEnvironment();
    JettyStart start = new JettyStart();
    start.run(action);
  }

  private static void prepareEnvironment() {
    String dis_home = System.getProperty("dis.home");
    // dis.home is copied only while DIS_HOME is still empty; if it is unset, every path below is
    // built from an empty home, e.g. the config dir becomes File.separator + "cfg".
    if (dis_home != null && !dis_home.equals("") && (DIS_HOME == null || DIS_HOME.equals(""))) {
      DIS_HOME = dis_home;
      System.setProperty("com.lanmeren.dis.server.home", DIS_HOME);
    }
    if (DIS_CONFIG == null || DIS_CONFIG.equals("")) {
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
    // Points logback at servicelog.xml in the config directory before JettyStart creates its
    // logger.
    System.setProperty("logback.configurationFile", logbackXml);
    System.setProperty("trinity.prop", DIS_CONFIG + File.separator + "trinity.properties");
    System.setProperty("jdbc.dir", datadir + File.separator + "jdbc");
    System.setProperty("software.dir", datadir + File.separator + "software");
    System.setProperty("extlib.dir", datadir + File.separator + "extlib");
    System.setProperty("comparereport.dir", datadir + File.separator + "comparereport");

    System.setProperty("application.name", "jettystart");
  }

}
