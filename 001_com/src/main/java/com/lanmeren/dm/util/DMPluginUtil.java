/*
 * Resolves plugin classes and JDBC drivers from jar locations built from system properties, and
 * checks plugin licenses. Plugin loading reads the prop children of a plugin element. It gathers
 * the built-in jar, an optional external jar, driver jars and versioned library folders into a
 * PathClassLoader, then checks any license annotation on the loaded class. Driver loading builds a
 * loader over the driver folder of one database type. The two connect methods then open a
 * connection and log details about it.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.license.DMLicenseCkeck;
import com.lanmeren.license.LicenseUtil;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom2.Element;

/**
 * Loads plugin classes and JDBC drivers through {@link PathClassLoader} and validates plugin licenses.
 */
public abstract class DMPluginUtil {
	private static Log log = Log.logFor(DMPluginUtil.class);
	/**
	 * Key in the licenses map whose value is passed as the third argument of license validation,
	 * alongside each plugin's own license code.
	 */
	private static final String SYSTEM_MID_KEY = "#SMID#";
	
	/**
	 * Loading comes first so that the annotation on the resulting class can decide whether a
	 * license is needed; a license failure throws DMException after the class has already been
	 * loaded.
	 */
	public static Class<?> getPluginClass(String className, Element pluginElem, Map<String, String> licenses)
			throws MalformedURLException, ClassNotFoundException, DMException {
		
		Class<?> clazz = getPluginClass(className, pluginElem);
		validateLicense(clazz, licenses);
		return clazz;
	}

	private static void validateLicense(Class<?> clazz, Map<String, String> licenses)  throws DMException {

		// Classes without the DMLicenseCkeck annotation need no license and pass straight through.
		DMLicenseCkeck licenseCheck = clazz.getAnnotation(DMLicenseCkeck.class);
		if (licenseCheck == null) {
			return;
		}
		// The annotation's id selects the plugin's license code in the map; a missing entry fails
		// before any validation is attempted.
		String licenseCode = licenses.get(licenseCheck.id());
		if(licenseCode == null) {
			String message = "Plugin "+clazz.getName()+" has no license registered.";
			log.error(message);
			throw new DMException(message);
		}

		LicenseUtil lr = new LicenseUtil();
		// Only the exact string "OK" counts as success; any other returned text becomes part of
		// the exception message.
		String msg = lr.validateLicense(licenseCheck.id(), licenseCode,licenses.get(SYSTEM_MID_KEY));

		if(!"OK".equals(msg)) {
			String message = "Plugin license validation failed: "+msg;
			log.error(message);
			throw new DMException(message);
		}
	}

	/**
	 * Loads a driver class from the jars under the driver folder for jdbcDbType and creates an
	 * instance. For example, server home /srv and type oracle give /srv/data/jdbc/oracle. The
	 * class needs a public no-argument constructor.
	 */
	public static Driver getDriver(String className, String jdbcDbType)
		throws MalformedURLException, ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		String driverPath = getDriverPath();
		PathClassLoader pl = new PathClassLoader(driverPath+jdbcDbType);
		Class<?> cls = pl.getClass(className);
		return (Driver) cls.newInstance();	
	}

	public static Connection connect(Driver driver, String jdbcURL, String jdbcUser, String jdbcPassword) throws SQLException
	{

		// The credentials go in as the standard user and password properties that Driver.connect
		// reads.
		Properties info = new Properties();
		info.put("user", jdbcUser);
		info.put("password", jdbcPassword);
		
		// Before trying to make the connection, log information about the JDBC driver.
		if(driver != null) {
			log.message("JDBC driver class: " + driver.getClass().getName()
				+ ". version "
				+ driver.getMajorVersion() + "-" + driver.getMinorVersion() );
		}
		
		Connection connection = null;
		try {
			// Under the JDBC Driver contract, connect returns null when the driver does not accept
			// the URL, and that null is passed back to the caller.
			connection = driver.connect(jdbcURL, info);
			return connection;
		} catch (SQLException e) {
			throw e;
		} finally {
			// After the connection is established, log the database metadata.
			
			if ( null != connection ){
				// Metadata logging runs in finally and only for a connection that was opened. Any
				// failure here is logged as a warning and never replaces the returned connection
				// or the thrown SQLException.
				try {
					DatabaseMetaData meta = connection.getMetaData(); // ask the connection for its metadata
					if ( null != meta ) {
						StringBuffer buf = new StringBuffer();
						buf.append("Database Product Name: ").append( meta.getDatabaseProductName())
							.append( "\n\tDatabase Product Version: ").append(meta.getDatabaseProductVersion())
							.append( "; major: ").append( meta.getDatabaseMajorVersion() )
							.append( ", minor: ").append( meta.getDatabaseMinorVersion() )
							.append( "\n\tJDBC Driver Name: ").append( meta.getDriverName() )
							.append( "\n\tJDBC Driver Version: ").append( meta.getDriverVersion() )
							.append( "; major: ").append( meta.getDriverMajorVersion() )
							.append( ", minor: ").append( meta.getDriverMinorVersion() );
						
						log.message(buf.toString());
					} else {
						log.warning("The database metadata is missing.");
					}
				} catch ( SQLException e ){
					log.warning("There was an errory getting the database metadata: "
							+e.getMessage()
							+", state="+e.getSQLState()
							+", error code="+e.getErrorCode());
				} catch ( Exception e ){
					log.warning("There was an errory getting the database metadata: "
							+e.getMessage());
				}
			}
		}
	}

	/**
	 * Each prop child is read by name: JDBC_DBTYPE and LIB_TYPE keep the last value seen, while
	 * every LIB_VER value is collected in document order. The jar attribute, when non-empty, names
	 * an external jar in lib/plugin. A null external path is skipped by the PathClassLoader
	 * constructor.
	 */
	private static Class<?> getPluginClass(String className, Element pluginElem)
		throws MalformedURLException, ClassNotFoundException {
		log.debug(">>getPluginClass:"+className);

		List<Element> list = pluginElem.getChildren("prop");
		String jdbcType = null;
		String libType = null;
		List<String> libDir = new LinkedList<String>();

		for(Element ele : list) {
			String name = ele.getAttributeValue("name");
			String value = ele.getAttributeValue("value");
			if("JDBC_DBTYPE".equals(name)) {
				jdbcType = value;
			} else if("LIB_TYPE".equals(name)) {
				libType = value;
			} else if("LIB_VER".equals(name)) {
				libDir.add(value);
			}
		}
		String external = pluginElem.getAttributeValue("jar");

		log.debug(">>jdbcType:"+ jdbcType);
		// Built-in plugin jar
		String dmPluginJar = getDmPluginPath();
		// Optional external plugin jar in lib/plugin
		String dmExtPluginJar =
			(external==null|| external.length()<=0)? null: getExtDmPluginPath(external);

		PathClassLoader pl = new PathClassLoader(dmPluginJar, dmExtPluginJar);
		// Driver jars are added only for a non-empty JDBC_DBTYPE, taken from the same driver
		// folder that getDriver uses.
		if(jdbcType != null && jdbcType.length() > 0) {
			// Load the JDBC driver jars of this database type.
			String driverPath = getDriverPath();
			pl.addJarUrls(driverPath+jdbcType);
		}
		// LIB_VER entries are used only when LIB_TYPE is present. LIB_TYPE is lowercased to form
		// the folder name, so LIB_TYPE=Hadoop with LIB_VER=2.7 yields agent.home/lib/hadoop/2.7.
		if(libType != null) {
			libType = libType.toLowerCase();
			String libPath = System.getProperty("agent.home")+File.separator+"lib"+File.separator+libType+File.separator;
			for(String dir : libDir) {
				pl.addJarUrls(libPath+dir);
			}
		}
		return pl.getClass(className);	
	}
	
	/**
	 * When the server home property is set, the built-in jar sits in lib/plugin under it;
	 * otherwise it is looked up directly in lib under env.dir.
	 */
	private static String getDmPluginPath() {
		String disServerHome = System.getProperty("com.lanmeren.dis.server.home");
		String pluginLoc = File.separator+"lib"+File.separator+"plugin"+File.separator+"dmplugin11.jar";
		if(disServerHome != null){
			return disServerHome+pluginLoc;
		}
		pluginLoc = File.separator+"lib"+File.separator+"dmplugin11.jar";
		return System.getProperty("env.dir")+pluginLoc;
	}

	/**
	 * Unlike the built-in jar, the external jar is in lib/plugin in both cases; only the base
	 * folder differs.
	 */
	private static String getExtDmPluginPath(String dmPlugin) {
		String disServerHome = System.getProperty("com.lanmeren.dis.server.home");
		String pluginLoc = File.separator+"lib"+File.separator+"plugin"+File.separator+dmPlugin;
		if(disServerHome != null){
			return disServerHome+pluginLoc;
		}
		pluginLoc = File.separator+"lib"+File.separator+"plugin"+File.separator+dmPlugin;
		return System.getProperty("env.dir")+pluginLoc;
	}
	
	/**
	 * The result ends in a separator, so callers can append the database type directly as a
	 * subfolder name.
	 */
	private static String getDriverPath() {
		String disServerHome = System.getProperty("com.lanmeren.dis.server.home");
		if(disServerHome != null){
			// data/jdbc folder under the server home
			return (disServerHome+File.separator+"data"+File.separator+"jdbc"+File.separator);
		}
		return System.getProperty("jdbc.dir")+File.separator;
	}
	
	/**
	 * Connects with the JDBC settings of a plugin: JDBC_DRIVER (or JDBC_DRIVER_CLASS), JDBC_URL,
	 * JDBC_USERID, JDBC_PASSWORD (opened with the user as key) and JDBC_DBTYPE.
	 */
	public static Connection connect(DMProperty prop) throws Exception {
		// JDBC_DRIVER wins when non-empty; JDBC_DRIVER_CLASS is used only as a fallback.
		String driverClass = prop.getProperty("JDBC_DRIVER");
		if (driverClass == null || driverClass.isEmpty())
			driverClass = prop.getProperty("JDBC_DRIVER_CLASS");
		String user = prop.getProperty("JDBC_USERID");
		String password = prop.getPropertyDecrypt("JDBC_PASSWORD", user);
		Driver driver = getDriver(driverClass, prop.getProperty("JDBC_DBTYPE"));
		// A missing password is sent as an empty string.
		Connection con = connect(driver, prop.getProperty("JDBC_URL"), user, password == null ? "" : password);
		// A null connection, such as when the driver rejects the URL, is turned into an
		// SQLException that carries the URL.
		if (con == null)
			throw new SQLException(Messages.getString("System.Initial.JDBCConnectError", prop.getProperty("JDBC_URL")));
		return con;
	}
}
