package com.lanmeren.db.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connections to the repository database of the service servers, from the settings
 * trinity.database.driver, .url, .username and .password of trinity.properties (the file that the
 * system property trinity.prop names, else cfg/trinity.properties of the server's config folder).
 */
public class ConnectionUtil {

	private ConnectionUtil() {
	}

	public static Connection getConnection() throws SQLException {
		String path = System.getProperty("trinity.prop",
				System.getProperty("com.lanmeren.dis.server.config.dir") + File.separator + "trinity.properties");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(path)) {
			p.load(in);
		} catch (IOException e) {
			throw new SQLException("Unable to read " + path, e);
		}
		String driver = p.getProperty("trinity.database.driver");
		if (driver != null && !driver.trim().isEmpty()) {
			try {
				Class.forName(driver.trim());
			} catch (ClassNotFoundException e) {
				throw new SQLException("No JDBC driver " + driver, e);
			}
		}
		return DriverManager.getConnection(p.getProperty("trinity.database.url", "").trim(),
				p.getProperty("trinity.database.username", "").trim(), p.getProperty("trinity.database.password", "").trim());
	}
}
