package com.lanmeren.trinity.license.cmd;

import com.lanmeren.license.IJCSServerLicense;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the JCS server's licence library (license5.jar, with the other jars of the server's lib
 * folder, such as the JDBC driver) from a JCS server home, and locates the licence through it.
 */
public class LibClassUtil {

	private static final String LOCATE_CLASS = "com.lanmeren.license.JCSServerLicenseLocate";

	private static URLClassLoader loader;
	private static String loaderHome;

	/**
	 * The class loader over homePath/lib/*.jar, kept until clearLoader() or until another home is asked for.
	 */
	public static synchronized ClassLoader getExtClassLoader(String homePath) {
		if (loader != null && homePath.equals(loaderHome)) {
			return loader;
		}
		clearLoader();
		List<URL> urls = new ArrayList<URL>();
		File[] jars = new File(homePath, "lib").listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
		if (jars != null) {
			for (File jar : jars) {
				try {
					urls.add(jar.toURI().toURL());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		loader = new URLClassLoader(urls.toArray(new URL[0]), LibClassUtil.class.getClassLoader());
		loaderHome = homePath;
		return loader;
	}

	public static synchronized void clearLoader() {
		if (loader != null) {
			try {
				loader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loader = null;
		loaderHome = null;
	}

	/**
	 * The licence of the repository that conn opens.
	 */
	public static IJCSServerLicense getJCSServerLicenseClass(Connection conn, String homePath) throws Exception {
		ClassLoader cl = getExtClassLoader(homePath);
		Class<?> locate = cl.loadClass(LOCATE_CLASS);
		Method getInstance = locate.getMethod("getInstance", Connection.class, String.class, String.class, String.class);
		return (IJCSServerLicense) getInstance.invoke(null, conn, new File(homePath, "lib").getAbsolutePath(), homePath, "");
	}

	/**
	 * The licence without a repository (to read this machine's code); null when the library can't be loaded.
	 */
	public static IJCSServerLicense getJCSServerLicenseClass(String homePath) {
		try {
			return getJCSServerLicenseClass(null, homePath);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
