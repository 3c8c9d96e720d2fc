package com.lanmeren.dis.datasafety.util;

import java.sql.Connection;

/**
 * Connections of the data safety server, from the trinity.database.* settings of its
 * cfg/dis.server.properties.
 */
public class ConnectionUtil {

	private ConnectionUtil() {
	}

	public static Connection getConnection() {
		return com.lanmeren.db.util.ConnectionUtil.getConnection(LanguageUtil::getProperty);
	}
}
