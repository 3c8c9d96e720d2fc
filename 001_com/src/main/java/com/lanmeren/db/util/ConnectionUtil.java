package com.lanmeren.db.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connections to the repository database of the service servers, from the settings
 * trinity.database.driver, .url, .username and .password of trinity.properties (the file that the
 * system property trinity.prop names, else cfg/trinity.properties of the server's config folder).
 */
public class ConnectionUtil {

	private static final Logger log = LoggerFactory.getLogger(ConnectionUtil.class);

	private ConnectionUtil() {
	}

	/**
	 * Null, after logging why, when the settings cannot be read or the database not reached.
	 */
	public static Connection getConnection() {
		String path = System.getProperty("trinity.prop",
				System.getProperty("com.lanmeren.dis.server.config.dir") + File.separator + "trinity.properties");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(path)) {
			p.load(in);
		} catch (IOException e) {
			log.error("Unable to read " + path, e);
			return null;
		}
		return getConnection(p::getProperty);
	}

	/**
	 * A connection from the trinity.database.* settings that settings answers; null, after
	 * logging why, when the database cannot be reached.
	 */
	public static Connection getConnection(Function<String, String> settings) {
		try {
			String driver = settings.apply("trinity.database.driver");
			if (driver != null && !driver.trim().isEmpty()) {
				Class.forName(driver.trim());
			}
			return DriverManager.getConnection(value(settings, "trinity.database.url"),
					value(settings, "trinity.database.username"), value(settings, "trinity.database.password"));
		} catch (ClassNotFoundException | SQLException e) {
			log.error("Cannot connect to the repository database", e);
			return null;
		}
	}

	private static String value(Function<String, String> settings, String key) {
		String v = settings.apply(key);
		return v == null ? "" : v.trim();
	}
}
