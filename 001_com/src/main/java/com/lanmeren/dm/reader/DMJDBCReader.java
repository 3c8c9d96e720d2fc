/*
 * Runs one SELECT and hands back its rows as records. initialize checks the settings. open
 * connects and runs the query. hasNext and getNextRecord walk the forward-only result set, moving
 * at most one row ahead. close rolls back and closes the connection. open must run before hasNext
 * or getNextRecord, since both read the result set it creates.
 */
package com.lanmeren.dm.reader;

import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads the rows of SQL_SELECT_STATEMENT from a database (the plugin's JDBC settings), one record
 * per row; SQL_FETCH_SIZE sets the JDBC fetch size.
 */
public class DMJDBCReader extends DMReader {

	private String sql;
	private Connection con;
	private Statement stmt;
	private ResultSet rs;
	private int columns;
	/**
	 * Caches whether rs.next() found a row. Null means the cursor has not yet been moved for the
	 * coming record, so repeated hasNext calls advance it only once.
	 */
	private Boolean next;

	@Override
	public void initialize() throws DMReaderException {
		// A second call returns at once, so sql keeps the value read the first time.
		if (initialized)
			return;
		sql = prop.getProperty("SQL_SELECT_STATEMENT");
		if (StringUtil.isBlank(sql))
			throw new DMReaderException(Messages.getString("System.Initial.PropertyIsEmpty", "SQL_SELECT_STATEMENT"));
		if (StringUtil.isBlank(prop.getProperty("JDBC_URL")))
			throw new DMReaderException(Messages.getString("System.Initial.JDBCURLEmpty"));
		initialized = true;
	}

	@Override
	protected void open() throws IOException, DMReaderException {
		try {
			con = DMPluginUtil.connect(prop);
			// With autocommit off, the query runs inside a transaction that close rolls back,
			// never commits.
			con.setAutoCommit(false);
			stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			String fetch = prop.getProperty("SQL_FETCH_SIZE");
			if (!StringUtil.isBlank(fetch))
				stmt.setFetchSize(Integer.parseInt(fetch.trim()));
			rs = stmt.executeQuery(sql);
			// Read once per query; every record gets exactly this many values.
			columns = rs.getMetaData().getColumnCount();
		} catch (Exception e) {
			throw new DMReaderException(Messages.getString("DMReader.ExceptionMessage", getName(), e.getMessage()), e);
		}
	}

	@Override
	protected boolean hasNext() throws DMReaderException {
		try {
			if (next == null)
				next = rs.next();
			return next;
		} catch (SQLException e) {
			throw new DMReaderException(e);
		}
	}

	@Override
	protected IDMRecord getNextRecord() throws IOException, DMReaderException {
		if (!hasNext())
			return null;
		// Clearing the cache makes the next hasNext move the cursor past the row read here.
		next = null;
		try {
			DMRecord record = new DMRecord(columns);
			for (int i = 1; i <= columns; i++) {
				Object value = rs.getObject(i);
				// Byte arrays are kept as they are, SQL NULL stays null, and any other value is
				// read again as the driver's string form. For example, an INTEGER 7 becomes "7".
				record.addData(value instanceof byte[] ? value : value == null ? null : rs.getString(i));
			}
			return record;
		} catch (SQLException e) {
			throw new DMReaderException(e);
		}
	}

	@Override
	protected void close() throws DMReaderException {
		try {
			if (con != null) {
				try {
					// close sits in the finally, so it runs even when the rollback fails. The
					// outer finally clears con either way, so a second close does nothing.
					con.rollback();
				} finally {
					con.close();
				}
			}
		} catch (SQLException e) {
			throw new DMReaderException(e);
		} finally {
			con = null;
		}
	}
}
