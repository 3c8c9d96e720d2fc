package com.lanmeren.dis.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The server settings of trinity.properties in the config folder (the system property
 * com.lanmeren.dis.server.config.dir), read again on each call.
 */
public class PropertiesUtil {

	private PropertiesUtil() {
	}

	/**
	 * The trimmed value of key; "" when the key or the file is missing.
	 */
	public static String getSource(String key) {
		Properties p = new Properties();
		File file = new File(System.getProperty("com.lanmeren.dis.server.config.dir"), "trinity.properties");
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			return "";
		}
		return p.getProperty(key, "").trim();
	}
}
