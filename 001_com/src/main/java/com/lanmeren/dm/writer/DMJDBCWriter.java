/*
 * Builds one parameterized INSERT in initialize, opens a connection with auto-commit off in open,
 * binds each record's values by position in writeRecord, and commits or rolls back once in close,
 * so the task's rows are kept together or not at all. The calls must come in that order: open
 * needs the INSERT text, and writeRecord needs the prepared statement.
 */
package com.lanmeren.dm.writer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Inserts each record into TABLE_NAME of a database (the plugin's JDBC settings), its values
 * going to the writer's columns in order; the rows are committed at the end.
 */
public class DMJDBCWriter extends DMWriter {

	private String insert;
	private Connection con;
	private PreparedStatement stmt;
	private int columns;

	@Override
	public void initialize() throws DMWriterException {
		// Repeated calls keep the statement text built the first time.
		if (initialized)
			return;
		String table = prop.getProperty("TABLE_NAME");
		if (StringUtil.isBlank(table))
			throw new DMWriterException(Messages.getString("System.Initial.PropertyIsEmpty", "TABLE_NAME"));
		List<DMMetaColumn> meta = prop.getColumnMeta();
		if (meta == null || meta.isEmpty())
			throw new DMWriterException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		// Columns A and B with table T give "INSERT INTO T (A, B) VALUES (?, ?)"; the column names
		// go in as they are, unquoted.
		for (DMMetaColumn col : meta) {
			if (names.length() > 0) {
				names.append(", ");
				marks.append(", ");
			}
			names.append(col.columnName);
			marks.append('?');
		}
		// Kept so that writeRecord binds exactly one value for each placeholder.
		columns = meta.size();
		insert = "INSERT INTO " + table.trim() + " (" + names + ") VALUES (" + marks + ")";
		initialized = true;
	}

	@Override
	protected void open() throws IOException, DMWriterException {
		try {
			con = DMPluginUtil.connect(prop);
			con.setAutoCommit(false);
			stmt = con.prepareStatement(insert);
		} catch (Exception e) {
			throw new DMWriterException(e.getMessage(), e);
		}
	}

	@Override
	protected void writeRecord(IDMRecord record) throws DMWriterException {
		try {
			for (int i = 0; i < columns; i++) {
				// A record shorter than the column list gets nulls for the missing trailing
				// columns, and values beyond the list are dropped.
				Object value = i < record.size() ? record.getDataObject(i) : null;
				stmt.setObject(i + 1, value, value instanceof byte[] ? java.sql.Types.BINARY : java.sql.Types.OTHER);
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new DMWriterException(e.getMessage(), e);
		}
	}

	@Override
	protected void close() throws DMWriterException {
		if (con == null)
			return;
		try {
			// An error recorded on the writer discards every row inserted since open.
			if (getError() != null)
				con.rollback();
			else
				con.commit();
			con.close();
		} catch (SQLException e) {
			throw new DMWriterException(e.getMessage(), e);
		} finally {
			try {
				con.close();
			} catch (SQLException ignored) {
				// the commit or rollback outcome is what gets reported
			}
			// Cleared so a second close returns at once.
			con = null;
		}
	}
}
