/*
 * Loads a JDBC driver class from the jar files in a per-database folder and opens connections
 * through that driver instance. getDriver lists the jars for a database type under the driver
 * directory, builds a PathClassLoader over them and instantiates the named class. connect then
 * passes the driver the URL plus user and password properties.
 */
package com.lanmeren.trinity.common.util;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMPluginUtil {
	private static final Logger log = LoggerFactory.getLogger(DMPluginUtil.class);

	/**
	 * Keeps names ending in jar in the dbType folder, then rewrites each array entry in place from
	 * a bare file name to driverPath, a separator and the name.
	 */
	private static String[] getJdbcJar(String dbType) {
		String dbJarPath = dbType;

		String driverPath = getDriverPath() + dbJarPath;
		File f = new File(driverPath);
		String[] jarFile = f.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith("jar");
			}
		});
		int i = 0;
		for (String jar : jarFile) {
			jarFile[i] = driverPath + File.separator + jar;
			i++;
		}
		return jarFile;
	}

	/**
	 * Returns null when the class declares no no-argument constructor or its constructor throws;
	 * other failures propagate to the caller.
	 */
	public static Driver getDriver(String className, String dbType) throws MalformedURLException,
			ClassNotFoundException, InstantiationException, IllegalAccessException {
		PathClassLoader pl = new PathClassLoader(getJdbcJar(dbType));
		Class<?> cls = pl.getClass(className);
		Driver d = null;
		try {
			d = (Driver) cls.getDeclaredConstructor().newInstance();
		} catch (NoSuchMethodException e) {
			return null;
		} catch (InvocationTargetException e) {
			return null;
		}

		return d;

	}

	public static Connection connect(Driver driver, String jdbcURL, String jdbcUser, String jdbcPassword)
			throws SQLException {
		Properties info = new Properties();
		info.put("user", jdbcUser);
		info.put("password", jdbcPassword);

		if (driver != null) {
			log.info("JDBC driver class: " + driver.getClass().getName() + ". version " + driver.getMajorVersion() + "-"
					+ driver.getMinorVersion());
		}
		return driver.connect(jdbcURL, info);
	}

	/**
	 * A set com.lanmeren.dis.server.home property selects its data/jdbc folder; otherwise lib/jdbc
	 * under the working directory is used. The result ends with a separator so that the type
	 * folder can be appended directly.
	 */
	private static String getDriverPath() {
		String disServerHome = System.getProperty("com.lanmeren.dis.server.home");
		if (disServerHome != null) {
			return disServerHome + File.separator + "data" + File.separator + "jdbc" + File.separator;
		} else {
			return System.getProperty("user.dir") + File.separator + "lib" + File.separator + "jdbc" + File.separator;
		}
	}

}
