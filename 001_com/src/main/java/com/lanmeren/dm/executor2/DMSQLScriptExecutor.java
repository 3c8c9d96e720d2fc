package com.lanmeren.dm.executor2;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.dataqueue.DMQueue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the commands of a parsed SQL script on a connection, in order, and keeps their log. The
 * settings decide how query results are shown: settingEcho (1: elapsed time, 3: the rows too),
 * settingTitle (column names), settingTrim and settingDelimiter/delimiterValue (trimmed values
 * with a delimiter instead of padded columns), settingBufSize (rows kept to size the columns).
 */
public class DMSQLScriptExecutor {

	public int exitcode = 0;
	public int errorcode = 0;
	public int settingEcho = 1;
	public int settingTitle = 0;
	public int settingTrim = 0;
	public int settingDelimiter = 0;
	public String delimiterValue = ",";
	public int settingBufSize = 100;
	public long recordcnt = 0;
	public List<Object> records = new ArrayList<Object>();
	public DMSQLOutFile outfile;
	public final Connection connection;

	private final List<String> lines;
	private final List<IDMSQLCmdHandler> statement;
	private final StringBuilder logBuf = new StringBuilder();
	private DMQueue dataQueue;

	public DMSQLScriptExecutor(List<String> lines, List<IDMSQLCmdHandler> statement, Connection connection) {
		this.lines = lines;
		this.statement = statement;
		this.connection = connection;
	}

	/** Runs every command; the result is 0, or the exit code of the command that failed. */
	public int execute() throws DMException {
		try {
			for (int i = 0; i < lines.size(); i++) {
				if (settingEcho >= 2)
					log(">>>" + lines.get(i) + "\n");
				int rc = statement.get(i).execute(lines.get(i), this);
				if (rc != 0) {
					exitcode = rc;
					log(">>>Command exit code " + rc + ": " + lines.get(i) + "\n");
					return rc;
				}
			}
			return 0;
		} finally {
			if (outfile != null && !outfile.isClosed())
				outfile.close();
		}
	}

	public StringBuilder log(String text) {
		return logBuf.append(text);
	}

	public String getLog() {
		return logBuf.toString();
	}

	/** The time as hh:mm:ss.SSS. */
	public String getElapsedTime(long millis) {
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
	}

	/**
	 * The reader plugin that runs the script. Nothing here needs it (the rows of queries go to the
	 * queue given to setDataQueue), so it is not kept; DMSQLExecutor still calls this.
	 */
	public void setHostReader(DMReader hostReader) {
	}

	public void setDataQueue(DMQueue dataQueue) {
		this.dataQueue = dataQueue;
	}

	public DMQueue getDataQueue() {
		return dataQueue;
	}
}
