/*
 * Adds the resultdetail column to streamjob.actionhistory and streamjob.apiactionhistory when it
 * is missing. fix probes each table with a one-row select of that column and issues ALTER TABLE
 * only when the probe fails, so repeated calls leave a fixed schema unchanged. Every statement
 * runs on the caller's connection. After a failed statement the helpers roll back when autocommit
 * is off, so later probes and alters on that connection can still run.
 */
package com.lanmeren.trinity.lib.schemafix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SchemaFixer {
	private static final Logger log = LoggerFactory.getLogger(SchemaFixer.class);

	/**
	 * The connection is not closed here. The two tables are checked in order, and a failed alter
	 * on the first is only logged, so the second is still checked.
	 */
	public void fix(Connection con) throws SQLException {
		log.info("Check and fix DB schema if it's necessary.");

		if (!isColumnExisting(con, "streamjob.actionhistory", "resultdetail")) {
			log.info("Column 'resultdetail' miss in table 'streamjob.actionhistory', try to add column.");
			alterActionHistory(con);
		}
		if (!isColumnExisting(con, "streamjob.apiactionhistory", "resultdetail")) {
			log.info("Column 'resultdetail' miss in table 'streamjob.apiactionhistory', try to add column.");
			alterApiActionHistory(con);
		}
	}

	private void executeSQL(Connection con, String sql) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.execute();
		} catch (SQLException e) {
			// With autocommit off, the rollback clears the transaction left by the failed
			// statement, so the next statement on this connection can run. The exception is
			// logged and not rethrown, so the other table is still fixed.
			if (!con.getAutoCommit()) {
				con.rollback();
			}
			log.error("Failed to execute schema statement: " + sql, e);
		}
	}

	/**
	 * Builds "SELECT 1 FROM <table>" by concatenation. Any SQLException, not only an unknown
	 * table, yields false.
	 */
	private boolean isTableExisting(Connection con, String tablename) throws SQLException {
    	StringBuilder query = new StringBuilder("SELECT 1 FROM ");
    	query.append(tablename);

    	try (PreparedStatement ps = con.prepareStatement(query.toString())){
    		ps.executeQuery();
    		return true;
    	} catch (SQLException e) {
			if (!con.getAutoCommit()) {
				con.rollback();
			}
    		return false;
    	}
	}
	
	// A failing probe query means the column is missing.
	private boolean isColumnExisting(Connection con, String tablename, String column) throws SQLException {
    	StringBuilder query = new StringBuilder("SELECT ");
    	query.append(column);
    	query.append(" FROM ");
    	query.append(tablename);
    	// LIMIT 1 keeps the probe from reading the whole table. An empty table still succeeds,
    	// since only an unknown column or table makes the query fail.
    	query.append(" LIMIT 1");

    	try (PreparedStatement ps = con.prepareStatement(query.toString())) {
    		ps.executeQuery();
    		return true;
    	} catch (SQLException e) {
			if (!con.getAutoCommit()) {
				con.rollback();
			}
    		return false;
    	}
	}
	
	private void alterActionHistory(Connection con) throws SQLException {
		// Both tables get the same definition, a varying character column of up to 4096
		// characters.
		String sql = "ALTER TABLE streamjob.actionhistory\n"
				+ "ADD COLUMN resultdetail character varying (4096);";
		executeSQL(con, sql);
	}
	
	private void alterApiActionHistory(Connection con) throws SQLException {
		String sql = "ALTER TABLE streamjob.apiactionhistory\n"
				+ "ADD COLUMN resultdetail character varying (4096);";
		executeSQL(con, sql);
	}
}
