/*
 * Copies each named table by reading every source row into memory, then deleting the target table
 * and batch-inserting those rows in one transaction on a pooled connection. getInstance hands out
 * one shared instance and sync is synchronized on it, so two dbsync commands run one after the
 * other. A table that fails is reported on its own progress line and the loop goes on to the next
 * table.
 */
package com.lanmeren.jcs.server.dbsync;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.TablePrimaryKeyDictionary;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "dbsync" command, which a standby sends to the primary when it hands the primary role back
 * (ChangeServerModeUtil): the repository tables that TablePrimaryKeyDictionary names are copied
 * from the standby's database (POSTGRESQL_SOURCE_DBURL, _USERNAME, _PASSWORD) into this server's,
 * each table in one transaction. Progress goes to the writer, one line a table, then "ok".
 */
public class DbSyncManager {

	private static DbSyncManager instance;

	private DbSyncManager() {
	}

	public static synchronized DbSyncManager getInstance() {
		if (instance == null) {
			instance = new DbSyncManager();
		}
		return instance;
	}

	public synchronized void sync(Writer writer) throws IOException {
		String url = PropertyReader.getProperty("POSTGRESQL_SOURCE_DBURL");
		// Nothing is copied when no source is set, or when the source URL is this server's own
		// POSTGRESQL_DBURL, so a server never syncs from its own database.
		if (url == null || url.trim().isEmpty() || url.equals(PropertyReader.getProperty("POSTGRESQL_DBURL"))) {
			line(writer, "No other source database is set (POSTGRESQL_SOURCE_DBURL); nothing to sync.");
			line(writer, "ok");
			return;
		}
		List<String> tables = new ArrayList<String>(TablePrimaryKeyDictionary.primaryKeys.keySet());
		// Sorting fixes the order in which tables are copied and reported, whatever order the
		// dictionary's key set has.
		Collections.sort(tables);
		JDBCAccess access = ConnectionPool.getInstance().getAccess(getClass());
		try (Connection source = DriverManager.getConnection(url, PropertyReader.getProperty("POSTGRESQL_SOURCE_USERNAME"),
				PropertyReader.getProperty("POSTGRESQL_SOURCE_PASSWORD"))) {
			Connection target = access.getConnection();
			// The pooled connection's auto-commit setting is saved here and restored in the
			// finally, because copyTable turns it off and the connection goes back to the pool
			// afterwards.
			boolean autoCommit = target.getAutoCommit();
			try {
				for (String table : tables) {
					line(writer, "Sync " + table + ": " + copyTable(source, target, table));
				}
			} finally {
				target.setAutoCommit(autoCommit);
			}
			line(writer, "ok");
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
			line(writer, "-Error " + e.getMessage());
		} finally {
			// Runs even when opening the source connection fails, so the pooled access is always
			// handed back.
			ConnectionPool.getInstance().release(getClass(), access);
		}
	}

	private String copyTable(Connection source, Connection target, String table) {
		List<Object[]> rows = new ArrayList<Object[]>();
		List<String> columns = new ArrayList<String>();
		try (PreparedStatement ps = source.prepareStatement("SELECT * FROM " + table); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columns.add(md.getColumnName(i));
			}
			while (rs.next()) {
				Object[] row = new Object[columns.size()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			// A table that can't be read at the source is reported as skipped, and the target
			// table is left as it was, because nothing has been deleted and auto-commit has not
			// been changed yet.
			return "skipped (" + e.getMessage().trim() + ")";
		}
		String insert = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
				+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
		try {
			target.setAutoCommit(false);
			try (PreparedStatement del = target.prepareStatement("DELETE FROM " + table);
					PreparedStatement ins = target.prepareStatement(insert)) {
				// Delete and inserts share one transaction: if any insert fails, for example
				// because the target lacks one of the source's column names, the rollback below
				// brings the deleted rows back.
				del.executeUpdate();
				for (Object[] row : rows) {
					for (int i = 0; i < row.length; i++) {
						ins.setObject(i + 1, row[i]);
					}
					ins.addBatch();
				}
				ins.executeBatch();
			}
			target.commit();
			// Example: a table with 3 source rows is reported as "Sync name: 3 rows".
			return rows.size() + " rows";
		} catch (SQLException e) {
			try {
				target.rollback();
			} catch (SQLException ex) {
			}
			return "failed (" + e.getMessage().trim() + ")";
		}
	}

	private static void line(Writer writer, String text) throws IOException {
		writer.write(text + "\n");
		writer.flush();
	}
}
