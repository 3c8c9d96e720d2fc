package com.lanmeren.trinity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The repository database of the tests, on this machine's PostgreSQL: the one that TRINITY_DB
 * names (else trinity), as the user TRINITY_DB_USER with TRINITY_DB_PASSWORD (else postgres and
 * postgres).
 */
public final class TestDatabase {

	public static final String NAME = env("TRINITY_DB", "trinity");
	public static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + NAME;
	public static final String USER = env("TRINITY_DB_USER", "postgres");
	public static final String PASSWORD = env("TRINITY_DB_PASSWORD", "postgres");

	private TestDatabase() {
	}

	/** The environment variable, or def when it is unset or empty. */
	public static String env(String name, String def) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? def : value;
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}
}
