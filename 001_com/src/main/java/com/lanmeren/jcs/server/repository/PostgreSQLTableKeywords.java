/*
 * Builds a process-wide set of user table names and their column names from PostgreSQL's catalogs,
 * and answers whether a given name is in it. init gets a JDBCAccess from JDBCConnectionFactory,
 * lists pg_tables, skips names starting with pg_ or sql_, adds each remaining table and its
 * columns from information_schema.columns, and then sets ready. Writes in init and lookups in
 * isKeyword take the same class lock.
 */
package com.lanmeren.jcs.server.repository;

import com.lanmeren.jcs.server.log.JCSLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PostgreSQLTableKeywords{
	/**
	 * Table and column names share this one set, and lookups use exact, case-sensitive string
	 * equality.
	 */
	private static Set keywords = new HashSet();

	// 標記是否完成init
	public static volatile boolean ready = false;

	private static Set loadTableNames(JDBCAccess myJDBCPostgreSQLAccess) {
		Set keys = new HashSet();
		ResultSet	rs		= null;

		rs = myJDBCPostgreSQLAccess.executeQuery("SELECT tablename FROM pg_tables;");
		try {
			if (rs != null) {
				while(rs.next()) {
					String cname = rs.getString("tablename");
					keys.add(cname);
				}
			}
		} catch(SQLException ex) {
			JCSLog.logException(DataStoreSingleton.class,ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch(SQLException sqle) {}
		}
		return keys;
	}


	private static Set loadColumnNames(JDBCAccess myJDBCPostgreSQLAccess, String tableName) {
		Set keys = new HashSet();
		ResultSet	rs		= null;
		// Matching on table_name alone also collects the columns of tables with the same name in
		// other schemas.
		rs = myJDBCPostgreSQLAccess.executeQueryWithParam("select column_name from information_schema.columns where table_name = ?", tableName);
		try {
			if (rs != null) {
				while(rs.next()) {
					String cname = rs.getString("column_name");
					keys.add(cname);
				}
			}
		} catch(SQLException ex) {
			JCSLog.logException(DataStoreSingleton.class,ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch(SQLException sqle) {}
		}
		return keys;
	}

	public static void init(){
		JDBCAccess myJDBCPostgreSQLAccess = null;
		myJDBCPostgreSQLAccess = new JDBCConnectionFactory().getDataAccess();
		try {
			// The result is ignored. If no connection opens, executeQuery returns null, the set
			// stays empty, and ready still becomes true.
			myJDBCPostgreSQLAccess.isConnected();
			// First get all the tables names
			for (Iterator i = loadTableNames(myJDBCPostgreSQLAccess).iterator(); i.hasNext();) {
				String tableName = (String)i.next();
				if (tableName.startsWith("pg_") || tableName.startsWith("sql_")) {
					continue;
				}

				// Now add the table to the keywords
				synchronized (PostgreSQLTableKeywords.class) {
					keywords.add(tableName);
				}

				// Now add the column names to the list of keywords
				for (Iterator j = loadColumnNames(myJDBCPostgreSQLAccess, tableName).iterator(); j.hasNext();) {
					String columnName = (String)j.next();
					synchronized (PostgreSQLTableKeywords.class) {
						keywords.add(columnName);
					}
				}
			}
		} finally {
			if (myJDBCPostgreSQLAccess != null) {
				// closeConnection closes the query statements and commits, but leaves the
				// connection itself open.
				myJDBCPostgreSQLAccess.closeConnection();
			}
		}
		JCSLog.info(PostgreSQLTableKeywords.class, "PostgreSQL keywords ready with " + keywords.size() + "keys.");
		// ready is set only after a normal return; an exception leaves it false.
		ready = true;
	}

	public static synchronized boolean isKeyword(String name) {
		return keywords.contains(name);
	}

}
