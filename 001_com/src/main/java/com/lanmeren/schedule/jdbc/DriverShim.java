/*
 * Every Driver method here passes its arguments and result unchanged to the wrapped driver, so the
 * shim itself changes nothing about how connections behave.
 */
package com.lanmeren.schedule.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Hands DriverManager a driver that another class loader loaded, which DriverManager would not
 * accept itself.
 */
public class DriverShim implements Driver {

	/**
	 * The constructor does not check this for null; a null here would make every forwarded call
	 * throw NullPointerException.
	 */
	private final Driver driver;

	public DriverShim(Driver driver) {
		this.driver = driver;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// A null return, which a JDBC driver gives for a URL it does not handle, and any
		// SQLException both go straight back to the caller.
		return driver.connect(url, info);
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return driver.acceptsURL(url);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return driver.getPropertyInfo(url, info);
	}

	@Override
	public int getMajorVersion() {
		return driver.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return driver.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return driver.jdbcCompliant();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return driver.getParentLogger();
	}
}
