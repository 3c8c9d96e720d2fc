/*
 * Opens and closes JDBC connections. The no-argument getConnection takes the DataSource bean from
 * the Spring context reached through SpringContextUtil, caches it in a shared static field, and
 * waits until a bean is available. The four-argument overload goes straight to DriverManager.
 * decryptPassword passes hex-looking passwords to Crypto.deparse.
 */
package com.lanmeren.trinity.lib.util;

import com.lanmeren.trinity.SpringContextUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;

/**
 * 連線工具
 * 
 */
public class ConnectionUtil {

	/** For Datasource */
	public static String DB_DRIVER_PROPERTY = "trinity.database.driver";
	public static String DB_URL_PROPERTY = "trinity.database.url";
	public static String DB_USER_NAME_PROPERTY = "trinity.database.username";
	public static String DB_PASSWORD_PROPERTY = "trinity.database.password";
	public static String DB_POOL_SIZE_PROPERTY = "trinity.database.pool.size";
	public static String DB_POOL_RETRY_TIME_PROPERTY = "trinity.database.pool.retry.time";
	
	/**
	 * Volatile, so a thread outside the lock only ever sees a fully set reference; the
	 * double-checked lock below uses DataSource.class as its monitor.
	 */
	private static volatile DataSource dataSource;
	private static DataSource getDataSourceInstance(){
		if (dataSource == null) {
			synchronized (DataSource.class) {
				if (dataSource == null) {
					ApplicationContext context = SpringContextUtil.getContext();
					// While there is no context the field stays null, so the next call tries
					// again.
					if(context != null){
						dataSource = context.getBean(DataSource.class);
					}
				}
			}
		}
		return dataSource;
	}
	
	public static Connection getConnection() throws SQLException {
		DataSource dataSource;
		// Polls every 100 ms with no limit; only an interrupt ends the wait, and it restores the
		// interrupt flag and throws SQLException.
		while (true) {
			dataSource = getDataSourceInstance();
			if (dataSource != null)
				break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {				
				Thread.currentThread().interrupt();
				throw new SQLException("Interrupted while waiting for DataSource", e);
			}
		}
		return  dataSource.getConnection();
	}

	/**
	 * Reloads the driver on every pass and retries while the result is null or closed; a failure
	 * inside DriverManager throws out at once.
	 */
	public static final Connection getConnection(String driver, String url, String user, String pwd) throws Exception {
		Connection conn;
		do {
			Class.forName(driver);
			conn = DriverManager.getConnection(url, user, pwd);
		} while (conn == null || conn.isClosed());
		return conn;
	}

	/**
	 * Returns true only after closing a connection that was open; a null or closed connection
	 * gives false, and so does an SQLException, which is printed.
	 */
	public static final synchronized boolean closeConnection(Connection conn) {
		try {
			if (conn == null || conn.isClosed()) {
				return false;
			}
			conn.close();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Blocks while no DataSource exists, and always closes what it opened in finally.
	 */
	public static final boolean testConnection() {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			closeConnection(conn);
		}
	}

	
	/**
	 * For example, "0123456789abcdef" (16 characters, all hex) is passed to Crypto.deparse, while
	 * "secret" or null is returned unchanged.
	 */
	public static String decryptPassword(String pwd,String key){
		// 密碼為16位以上且全為16進制字元時解密
		if (pwd != null && pwd.length() >= 16 && isAllHex(pwd)) {
			pwd = Crypto.deparse(pwd, key);
		}
		return pwd;
	}
	
	/**
	 * 判斷是否全為16進制字元
	 * 
	 * @param s
	 * @return
	 */
	private static boolean isAllHex(String s) {
		if (s == null)
			return false;
		// Upper-casing first lets lowercase a to f pass the check.
		String s$ = s.toUpperCase();
		for (int i = 0; i < s$.length(); i++) {
			char ch = s$.charAt(i);
			boolean check = (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F');
			if (!check) {
				return false;
			}
		}
		return true;
	}

}
