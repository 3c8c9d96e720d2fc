package com.lanmeren.dm.plugin;

import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.IDMPluginExecutor;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs the statements of SQL_STATEMENT (separated by ';') on a database (the plugin's JDBC
 * settings), BEFORE (default), AFTER or WITHIN the data movement (RUN_MODE); it reads no records.
 */
public class PluginExecutorSQL extends DMReader implements IDMPluginExecutor {

	private int runMode = 1;
	private String sql;
	private Connection con;

	@Override
	public void initialize() throws DMReaderException {
		if (initialized)
			return;
		sql = prop.getProperty("SQL_STATEMENT");
		if (StringUtil.isBlank(sql))
			throw new DMReaderException(Messages.getString("System.Initial.NoSQLStatement"));
		String mode = prop.getProperty("RUN_MODE");
		if ("AFTER".equalsIgnoreCase(mode))
			runMode = 2;
		else if ("WITHIN".equalsIgnoreCase(mode))
			runMode = 3;
		initialized = true;
	}

	public int getRunMode() {
		return runMode;
	}

	@Override
	protected void open() throws IOException, DMReaderException {
		try {
			con = DMPluginUtil.connect(prop);
			try (Statement stmt = con.createStatement()) {
				for (String s : sql.split(";")) {
					if (!s.trim().isEmpty())
						stmt.execute(s.trim());
				}
			}
		} catch (Exception e) {
			throw new DMReaderException(e.getMessage(), e);
		}
	}

	@Override
	protected boolean hasNext() throws DMReaderException {
		return false;
	}

	@Override
	protected IDMRecord getNextRecord() throws IOException, DMReaderException {
		return null;
	}

	@Override
	protected void close() throws DMReaderException {
		try {
			if (con != null)
				con.close();
		} catch (SQLException e) {
			throw new DMReaderException(e);
		} finally {
			con = null;
		}
	}
}
