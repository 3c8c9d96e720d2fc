package com.lanmeren.trinity.lib.drivermanager;

import com.lanmeren.trinity.lib.util.DriverFileUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JDBC drivers of remote databases, loaded at run time from the driver folder
 * (DriverFileUtil.getJDBCDir()): each database type has a sub-folder of that name holding its jars,
 * and drivers.properties names the jars in "type.jdbc.jar" (comma separated; all jars of the folder
 * when none of them is there). Every type gets its own class loader, so that two versions of a driver can stand
 * side by side. forName registers a driver class; getConnection asks the registered drivers (those
 * of the type first, when given) for the URL, and falls back to java.sql.DriverManager.
 */
public class MetadataDriverManager {

	private static final Map<String, URLClassLoader> loaders = new ConcurrentHashMap<String, URLClassLoader>();
	private static final Map<String, Driver> drivers = new ConcurrentHashMap<String, Driver>();

	public static boolean hasLoad(String type) {
		return type != null && loaders.containsKey(type);
	}

	/**
	 * Loads every type named in drivers.properties.
	 */
	public static void load() {
		for (String type : DriverFileUtil.getAllDriverName(DriverFileUtil.readProperties())) {
			load(type);
		}
	}

	public static synchronized void load(String type) {
		if (type == null || loaders.containsKey(type) || DriverFileUtil.getJDBCDir() == null) {
			return;
		}
		File dir = new File(DriverFileUtil.getJDBCDir(), type);
		List<URL> urls = new ArrayList<URL>();
		String jars = DriverFileUtil.readProperties().getProperty(type + ".jdbc.jar");
		try {
			if (jars != null && jars.trim().length() > 0) {
				for (String jar : jars.split(",")) {
					File f = new File(dir, jar.trim());
					if (f.isFile()) {
						urls.add(f.toURI().toURL());
					}
				}
			}
			if (urls.isEmpty()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.getName().toLowerCase().endsWith(".jar")) {
							urls.add(f.toURI().toURL());
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		loaders.put(type, new URLClassLoader(urls.toArray(new URL[0]), MetadataDriverManager.class.getClassLoader()));
	}

	public static void unload() {
		for (String type : new ArrayList<String>(loaders.keySet())) {
			unload(type);
		}
	}

	public static synchronized void unload(String type) {
		if (type == null) {
			return;
		}
		URLClassLoader loader = loaders.remove(type);
		if (loader != null) {
			drivers.values().removeIf(d -> d.getClass().getClassLoader() == loader);
			try {
				loader.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Finds the driver class in the loaded types (or on the class path) and registers an instance.
	 */
	public static void forName(String driverClass) throws ClassNotFoundException {
		if (driverClass == null) {
			throw new ClassNotFoundException("null");
		}
		if (drivers.containsKey(driverClass)) {
			return;
		}
		Class<?> c = null;
		for (URLClassLoader loader : loaders.values()) {
			try {
				c = Class.forName(driverClass, true, loader);
				if (c.getClassLoader() == loader) {
					break;
				}
			} catch (ClassNotFoundException e) {
			}
		}
		if (c == null) {
			c = Class.forName(driverClass);
		}
		try {
			drivers.put(driverClass, (Driver) c.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new ClassNotFoundException(driverClass, e);
		}
	}

	public static Connection getConnection(String url, String user, String password) throws SQLException {
		return getConnection(null, url, user, password);
	}

	public static Connection getConnection(String type, String url, String user, String password) throws SQLException {
		Properties prop = new Properties();
		if (user != null) {
			prop.put("user", user);
		}
		if (password != null) {
			prop.put("password", password);
		}
		return connect(type, url, prop);
	}

	public static Connection getConnection(String url, Properties prop) throws SQLException {
		return connect(null, url, prop);
	}

	/**
	 * Asks the drivers of the type's class loader first, then the other registered drivers.
	 */
	private static Connection connect(String type, String url, Properties prop) throws SQLException {
		URLClassLoader loader = type == null ? null : loaders.get(type);
		List<Driver> others = new ArrayList<Driver>();
		for (Driver driver : drivers.values()) {
			if (!driver.acceptsURL(url)) {
				continue;
			}
			if (loader != null && driver.getClass().getClassLoader() != loader) {
				others.add(driver);
				continue;
			}
			Connection conn = driver.connect(url, prop);
			if (conn != null) {
				return conn;
			}
		}
		for (Driver driver : others) {
			Connection conn = driver.connect(url, prop);
			if (conn != null) {
				return conn;
			}
		}
		return DriverManager.getConnection(url, prop);
	}
}
