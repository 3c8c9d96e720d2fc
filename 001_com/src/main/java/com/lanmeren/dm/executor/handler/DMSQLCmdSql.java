package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs an SQL statement of a script. The rows of a query go to the data queue of the script's
 * reader when it has one, else to the open output file; update counts are logged.
 */
public class DMSQLCmdSql implements IDMSQLCmdHandler {

	public String getName() {
		return "";
	}

	public int execute(String command, DMSQLScriptExecutor context) throws DMException {
		long timeBegin = System.currentTimeMillis();
		try (Statement stmt = context.connection.createStatement()) {
			if (stmt.execute(command)) {
				executeSQLQuery(stmt.getResultSet(), context, timeBegin);
			} else {
				context.recordcnt = stmt.getUpdateCount();
				logElapsedTime(context, timeBegin);
				context.errorcode = 0;
			}
			return context.errorcode;
		} catch (SQLException e) {
			handleException(System.currentTimeMillis(), timeBegin, e, context);
			throw new DMException(e);
		}
	}

	/** Writes the rows of a query. */
	protected void executeSQLQuery(ResultSet rs, DMSQLScriptExecutor context, long timeBegin) throws DMException {
		try {
			ResultSetMetaData meta = rs.getMetaData();
			int cols = meta.getColumnCount();
			context.recordcnt = 0;
			if (context.outfile != null && !context.outfile.isClosed() && context.settingTitle >= 1) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= cols; i++) {
					if (i > 1)
						sb.append(context.delimiterValue);
					sb.append(meta.getColumnName(i));
				}
				context.outfile.write(sb.append("\r\n").toString());
			}
			while (rs.next()) {
				context.recordcnt++;
				DMRecord record = new DMRecord(cols);
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= cols; i++) {
					String value = rs.getString(i);
					record.addData(value);
					if (i > 1)
						sb.append(context.delimiterValue);
					sb.append(value == null ? "" : context.settingTrim == 1 ? value.trim() : value);
				}
				if (context.getDataQueue() != null) {
					context.getDataQueue().add(record);
				} else if (context.outfile != null && !context.outfile.isClosed()) {
					context.outfile.write(sb.append("\r\n").toString());
				}
				if (context.settingEcho >= 3)
					context.log(sb.append('\n').toString());
			}
			logElapsedTime(context, timeBegin);
			context.errorcode = 0;
		} catch (SQLException e) {
			handleException(System.currentTimeMillis(), timeBegin, e, context);
			throw new DMException(e);
		}
	}

	/** Logs the time since timeBegin and the record count, when settingEcho is 1 or more. */
	private static void logElapsedTime(DMSQLScriptExecutor context, long timeBegin) {
		if (context.settingEcho >= 1)
			context.log(">>>Elapsed time: ").append(context.getElapsedTime(System.currentTimeMillis() - timeBegin))
					.append(", Record Count=" + context.recordcnt + "\n");
	}

	/** Logs a failed statement and keeps its error code. */
	protected void handleException(long timeEnd, long timeBegin, SQLException e, DMSQLScriptExecutor context) {
		context.errorcode = e.getErrorCode() != 0 ? e.getErrorCode() : 8;
		if (context.exitcode <= 0)
			context.exitcode = context.errorcode;
		context.log(">>>SQL failed after " + context.getElapsedTime(timeEnd - timeBegin) + ": " + e.getMessage() + ", SQL State="
				+ e.getSQLState() + "\n");
	}

	/** The text padded with spaces to the width, for column output. */
	protected String getStringWithPadding(String text, int width, DMSQLScriptExecutor context) {
		StringBuilder sb = new StringBuilder(text == null ? "" : text);
		while (sb.length() < width)
			sb.append(' ');
		return sb.toString();
	}

	/** The pad text repeated to the width, e.g. a separator line of '-'. */
	protected String getPadString(int width, String pad) {
		StringBuilder sb = new StringBuilder();
		while (pad != null && !pad.isEmpty() && sb.length() < width)
			sb.append(pad);
		return sb.length() > width ? sb.substring(0, width) : sb.toString();
	}
}
