/*
 * Runs a configured SQL text against a JDBC database as a reader plugin that produces no records.
 * run() calls initialize() to read settings from prop, then open() connects through a daemon
 * ConnectionWorker thread while polling until the timeout. It then either splits the text on
 * semicolons and runs each part on one Statement (executeSQL) or hands a parsed script to
 * DMSQLScriptExecutor (executeSQLAdv); close() then releases the statement and connection. The
 * worker writes dbCon and bConnectionSuccess back into the enclosing instance, so open() reads
 * dbCon only after the wait loop ends.
 */
package com.lanmeren.dm.executor2;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.IDMPluginExecutor;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

/**
 * Plugin 名称:DMSQLExecutor
 * Plugin 功能：执行指定的JDBC SQL语句，本插件视为DMReader 子类
 */
public class DMSQLExecutor extends DMReader implements IDMPluginExecutor {
	
	private static Log log = Log.logFor(DMSQLExecutor.class);
	private static final String PluginLabel = "[SQLExecutor]";
	private static final String BuildNumber = "20251020";

	protected String jdbcDriverClass = null;					// JDBC驱动类
	protected String jdbcURL = null;							// JDBC连接地址
	protected String jdbcUser = null;							// JDBC 用户名
	protected String jdbcPassword = null;						// JDBC 口令
	protected String jdbcDbType = null;
	
	protected String sqlStatement = null;						// 用于执行的SQL语句

	protected Driver driver = null;
	protected Connection dbCon = null;
	protected Statement stmt = null; 
	
	protected StringBuffer execLogBuf = new StringBuffer();
	
	protected DMSQLScriptParser parser = null;
	/**
	 * Set once in initialize() by isNewScript(); it picks both the preparation path in open() and
	 * the executor used by run().
	 */
	private boolean bNewScript = false;
	
	public int runMode = 1;										// 1=BEFORE, 2=AFTER, 3=WITHIN
	
	protected ConnectionWorker conWorker = null;
	/**
	 * Volatile because the ConnectionWorker thread sets it while open() polls it from the calling
	 * thread.
	 */
	protected volatile boolean bConnectionSuccess = false;
	/**
	 * Milliseconds; TIMEOUT, given in seconds, replaces the 60 second default.
	 */
	private long connectTimeout = 60 * 1000;
	
	/**
	 * Only consulted by executeSQLAdv(), where it suppresses the exception for high script exit
	 * codes.
	 */
	protected boolean bNoQuitException = false;
	
	/**
	 * 用于关闭DB资源，包括Statement, Connection.
	 */
	@Override
	protected void close() throws DMReaderException {
		// Commits only when auto-commit is off; the finally block closes dbCon even when closing
		// the statement or committing failed.
		try {
			if (dbCon != null && !dbCon.isClosed()) {
				if (stmt != null) {
					stmt.close(); // 先关闭Statement
				}
				
				if (!dbCon.getAutoCommit()) {
					dbCon.commit();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (null != dbCon) {
				try {
					dbCon.close(); // 这里关闭Connection
				} catch (SQLException e) {}
			}
		}
	}
	
	/**
	 * 初始化操作.
	 */
	@Override
	public void initialize() throws DMReaderException {
		// Makes repeated calls harmless; run() also checks the flag before calling.
		if (initialized) return;
		
		log.message(PluginLabel + " Initialize(), BuildNumber=" + BuildNumber + ",  UID=" + this.getUID());
		
		jdbcDriverClass = prop.getProperty("JDBC_DRIVER_CLASS");
		
		if (jdbcDriverClass == null || jdbcDriverClass.equals("")) {
			jdbcDriverClass = prop.getProperty("JDBC_DRIVER");					// 如果没有提供Driver Class, 则使用Driver
		}
		
		jdbcURL = prop.getProperty("JDBC_URL");
		
		jdbcUser = prop.getProperty("USERID");
		// The password is decrypted with the USERID value read just above, before any JDBC_USERID
		// fallback, while the fallback at the JDBC_PASSWORD line uses the possibly replaced user.
		jdbcPassword = prop.getPropertyDecrypt("PASSWORD", jdbcUser);
		jdbcDbType = prop.getProperty("JDBC_DBTYPE");

		if (jdbcUser == null || jdbcUser.equals("")) {
			jdbcUser = prop.getProperty("JDBC_USERID");					// 如果没有提供用户名, 则使用JDBC_USERID.
		}
		if (jdbcPassword == null || jdbcPassword.equals("")) {
			jdbcPassword = prop.getPropertyDecrypt("JDBC_PASSWORD", jdbcUser);	// 如果没有口令, 则使用JDBC_PASSWORD
		}
		
		// Guarantees a non-null password is handed to the connection worker.
		if (jdbcPassword == null) {
			jdbcPassword = "";
		}

		
		// Any value other than BEFORE, AFTER or WITHIN leaves runMode at its default of 1.
		String stemp = prop.getProperty("RUN_MODE");
		if (!StringUtil.isBlank(stemp)) {
			if (stemp.equalsIgnoreCase("BEFORE")) {
				runMode = 1;
			} else if (stemp.equalsIgnoreCase("AFTER")) {
				runMode = 2;
			} else if (stemp.equalsIgnoreCase("WITHIN")) {
				runMode = 3;
			}
		}
		
		String connectTimeoutStr = prop.getProperty("TIMEOUT");	// 得到超时设置的时间，是以秒为单位
		// Blank or "0" keeps the default, and a non-numeric value is silently ignored; for example
		// TIMEOUT=30 gives 30 * 1000 = 30000 ms.
		if (!StringUtil.isBlank(connectTimeoutStr) 
				&& !"0".equalsIgnoreCase(connectTimeoutStr.trim())) {
			try {
				connectTimeout = Long.parseLong(connectTimeoutStr);
				connectTimeout = TimeUnit.SECONDS.toMillis(connectTimeout);	// 转换为毫秒
			} catch(NumberFormatException ex) {
				;
			}
		}
		
		stemp = prop.getProperty("NO_QUIT_EXCEPTION");
		if (!StringUtil.isBlank(stemp) && "true".equalsIgnoreCase(stemp)) {
			bNoQuitException = true;
			log.message("[DMSQLExecutor] Set NO_QUIT_EXCEPTION=true");
		}
		
		// AFTER mode is rejected when a data queue is attached.
		if (dataQueue != null && runMode == 2) {
			throw new DMReaderException(Messages.getString("DMConfig.LoadReaderPlugin.IllegalRunMode"));
		}
		
		sqlStatement = prop.getProperty("SQL_STATEMENT");
		// A missing or empty SQL_STATEMENT stops initialization, since both execution paths need
		// it.
		if (sqlStatement == null || sqlStatement.equals("")) {
			String s = Messages.getString("System.Initial.NoSQLStatement");
			DMReaderException ex = new DMReaderException(s);
			throw ex;
		}
		
		bNewScript = isNewScript();
		
		String msg = "";
		// Script-style text is not echoed to the log here; only the plain statement text is.
		if (!bNewScript) {
			msg = "SQL Statement:" + sqlStatement; 	
			log.message(msg);
		}

		// Without a driver class no driver is loaded, so open() makes no connection and
		// executeSQL() later fails because stmt stays null.
		if (jdbcDriverClass != null && !jdbcDriverClass.equals("")) {
			log.message(PluginLabel + " Loading JDBC Driver");
			try {
				driver = DMPluginUtil.getDriver(jdbcDriverClass, jdbcDbType);
			} catch (Exception e) {
				e.printStackTrace();
				String s = Messages.getString("System.Initial.JDBCDriverLoadError", jdbcDriverClass);
				DMReaderException ex = new DMReaderException(s, e);
				throw ex;
			}
			
			log.message(PluginLabel + " JDBC Driver '" + jdbcDriverClass + " is loaded.");
		}
		
		initialized = true;
	}
	
	/**
	 * Lowercases the text, then reports a script when it starts with the marker comment or when
	 * the first occurrence of any handler name sits at the very start or directly after a newline.
	 */
	private boolean isNewScript() {
		String script = sqlStatement.toLowerCase();
		
		if (script.startsWith("-- trinity")) {
			return true;
		}
		
		for (IDMSQLCmdHandler handler : DMSQLCommand.handlers) {
			int idx = script.indexOf(handler.getName());
			if (idx != -1) {
				if (idx == 0) {
					return true;
				} else if (script.charAt(idx - 1) == '\n') {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 建立数据库连接，并准备执行的脚本或Statement
	 * 
	 * @throws IOException
	 * @throws DMReaderException
	 */
	@Override
	protected void open() throws IOException, DMReaderException {
		// 如果使用了JDBC连接，则这里会尝试连接, 这里可能会超时
		if (driver != null) {
			// Connecting in another thread keeps a hanging driver from blocking this thread beyond
			// connectTimeout.
			log.message(PluginLabel + " Try to connect Database in seperated thread.");
			
			conWorker = new ConnectionWorker();
			conWorker.connect(driver, jdbcURL, jdbcUser, jdbcPassword);
			
			log.message(PluginLabel + " Waiting for " + (connectTimeout / 1000) + " seconds");
			
			// Polls once per second, so the wait can overrun the timeout by up to a second; with
			// 60000 ms the loop ends when the worker finishes or at least 60 s have passed.
			long ms = System.currentTimeMillis();
			long timeoutMS = ms + connectTimeout;	// default 60 sec
			while (!conWorker.isDone()) {
				try {
					Thread.sleep(1000);
				} catch(InterruptedException e) {
					;
				}
				
				if (System.currentTimeMillis() >= timeoutMS) {
					break;
				}
			}
			
			// Calling interrupt() marks the worker abandoned, so a connection that arrives later
			// is closed by the worker instead of being stored in dbCon.
			if (!bConnectionSuccess) {
				conWorker.interrupt();				// avoid thread blocked
				
				String msg = "DB Connection aborted after " + (System.currentTimeMillis() - ms)/1000 + " seconds waiting.";
				log.error(PluginLabel + " " + msg);
				if (conWorker.getException() != null) {
					msg += "\n" + conWorker.getException().getMessage();
					DMReaderException ex = new DMReaderException(msg, conWorker.getException());
					throw ex;
				} else {
					DMReaderException ex = new DMReaderException(msg);
					throw ex;
				}
			}

			log.message(PluginLabel + " Database connection is established.");
			try {
				// A failure to set the catalog is ignored and the connection is still used.
				String database = prop.getProperty("DATABASE");
				if (database != null) {
					dbCon.setCatalog(database); // 设置缺省的Database
				}
			} catch (SQLException e) {
				;
			}
		}
		
		if (dbCon != null) {
			try {
				// 确保自动提交
				dbCon.setAutoCommit(true);
				// With auto-commit on, each statement commits by itself, so the later commit
				// branches only act if something turned auto-commit off.
				dbCon.setTransactionIsolation(Connection.TRANSACTION_NONE);
			} catch (SQLException e) {
				;
			}
		}
		
		// Parsing here makes script syntax errors surface before anything runs; the plain path
		// only needs a Statement, created only when a connection exists.
		if (bNewScript) {
			parser = new DMSQLScriptParser(sqlStatement);
			
			try {
				parser.parse();
			} catch (DMException e) {
				DMReaderException ex = new DMReaderException(e);
				throw ex;
			}
		} else {
			if (dbCon != null) {
				try {
					stmt = dbCon.createStatement();
				} catch (SQLException e) {
					DMReaderException ex = new DMReaderException(e);
					throw ex;
				}
			}
		}
	}
	
	/**
	 * 执行用户提供的SQL命令
	 * 
	 * @throws DMReaderException
	 */
	protected void executeSQL() throws DMReaderException {
		// stmt is null when no driver was configured or open() did not create it.
		if (stmt == null) {
			String msg = "SQL statemnet is null, please check the connection of plugin!";
			throw new DMReaderException(msg);
		}
		
		String sql = "";
		execLogBuf.append("Execute SQL Statement:").append("\n");
		
		int cmdcnt = 0;												// command count, used in log
		int idx = 0;
		int start = 0;
		try {
			while (true) {
				cmdcnt ++;
				
				// Segments ending in ';' run, and non-blank text after the last semicolon runs as
				// the final statement.
				idx = sqlStatement.indexOf(";", start);
				// Example "a;b": idx=1 runs "a" and start=2; then idx=-1 and the remainder "b" is
				// not blank, so it runs and start=3; then the remainder is blank and the loop
				// breaks. start==0 makes text without any semicolon run once, even if blank.
				if (idx != -1 || start == 0 || !StringUtil.isBlank(sqlStatement.substring(start))) {	// 以分号分割为一个SQL命令
					if (idx == -1) {
						sql = sqlStatement.substring(start);
						start = sqlStatement.length();
					} else {
						sql = sqlStatement.substring(start, idx);
						start = idx + 1;
					}

					// A backslash before the semicolon is replaced by a literal ';' at the end of
					// this command; the text after the semicolon still runs as a separate command.
					if (idx > 0 && sqlStatement.charAt(idx-1) == '\\') {  // end slash '\'
						sql = sql.substring(0, sql.length()-1) + ";";
					}
					
					sql = sql.trim();
					
					execLogBuf.append(sql).append("\n");
					try {
						stmt.execute(sql);
						execLogBuf.append(cmdcnt + "> Command execute successful\n");
					} catch (SQLException e) {
						// Rollback errors are ignored; the original SQLException is rethrown,
						// wrapped below, and the remaining commands are not run.
						try {
							dbCon.rollback();
						} catch(SQLException ex) {
							;
						}
						
						execLogBuf.append(cmdcnt + "> SQL execute failed\n");
						String msg = e.getMessage() + ", SQL State=" + e.getSQLState() + ", Error Code=" + e.getErrorCode();
						execLogBuf.append(msg).append("\n");
						execLogBuf.append(e.getLocalizedMessage());
						throw e;
					}
					
					// Commits after each successful command when auto-commit is off.
					if (dbCon != null) {
						try {
							if (!dbCon.getAutoCommit()) {
								dbCon.commit();
							}
						} catch (SQLException e) {
							throw new DMReaderException(e);
						}
					}
					
				} else {
					break;
				}
			}
		} catch (SQLException e) {
			throw new DMReaderException(e);
		}
	}
		
	protected void executeSQLAdv() throws DMReaderException {
		// Relies on the parser built in open(), so it must only run after open() on the script
		// path.
		DMSQLScriptExecutor executor = new DMSQLScriptExecutor(
				parser.lines, parser.statement, dbCon);
		executor.setHostReader(this);			// 当前正在执行的PluginReader对象
		executor.setDataQueue(dataQueue);
		
		// Stays 0 or takes the executor's result; a DMException sets 4 and a RuntimeException sets
		// 8.
		int sqlexitcode = 0;
		
		try {
			sqlexitcode = executor.execute();
		} catch (DMException e) {
			sqlexitcode = 4;
			log.error(e.getMessage());
			e.printStackTrace();
		} catch (RuntimeException e) {
			sqlexitcode = 8;
			log.error(e.getMessage());
			e.printStackTrace();
		} finally {
			// In finally so the script log is kept even when execution throws.
			execLogBuf.append("[SQLExecutor] SQL Script Execution Log:").append("\n");
			execLogBuf.append(executor.getLog());
		}
		
		if (dbCon != null) {
			try {
				if (!dbCon.getAutoCommit()) {
					dbCon.commit();
				}
			} catch (SQLException e) {
				throw new DMReaderException(e);
			}
		}
		
		// returnCode is only overwritten for codes of 4 or more, so a successful run keeps the
		// existing value.
		if (sqlexitcode >= 4) {
			returnCode = sqlexitcode; 
		}
		
		// Only codes above 8 throw, so the 4 and 8 set by the catches never do;
		// NO_QUIT_EXCEPTION=true turns off even that.
		if (!bNoQuitException) {	// 如果没有设置NO_QUIT_EXCEPTION参数
			if (sqlexitcode > 8) {		// SQL Statement执行失败，应该抛出异常
				throw new DMReaderException("SQL Statement exit code with " + sqlexitcode);
			}
		}
	}
	
	/**
	 * 默认给出“db”
	 */
	@Override
	public String getDataSourceType() {
		return "db";
	}
	
	/**
	 * 初始化、连接并执行SQL语句，最后关闭资源
	 */
	@Override
	public void run() {
		// On initialization failure it closes the queue's right end and returns without connecting
		// or recording times.
		if (!initialized) {
			try {
				this.initialize();
			} catch (DMReaderException e) {
				String msg = Messages.getString("System.Initial.Error", this.getName());
				log.error(msg, e);
				if (dataQueue != null) {
					dataQueue.closeRightEnd();
				}
				return;
			}
		}
		
		startProcessTime = System.currentTimeMillis();						// 起始处理时间
		String error = null;
		// Failures are recorded through setError() rather than thrown out of run().
		try {
			open();
			if (bNewScript) {
				executeSQLAdv();
			} else {
				executeSQL();
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			log.message("Set executor return code = 101");
			setError(e);
		} catch (OutOfMemoryError oome) {
			String errorMsg = Messages.getString("DMReader.Error.OOME", this.getName(), Messages.getMemoryUsage());
			log.error(errorMsg);
			log.message("Set executor return code = 101");
			setError(oome);
		} finally {
			// Runs after success or failure: the execution log is written, the queue's left end
			// closed and the connection released.
			log.message(execLogBuf.toString());
			if (dataQueue != null) {
				dataQueue.closeLeftEnd();	// 这里关闭左端
			}
			
			try {
        		close();
			} catch (DMReaderException e) {
				this.setError(e);
            	error = Messages.getString("DMReader.ExceptionMessage", this.getName(), e.getMessage());
            	log.error(error, e);
			}
		}
		
		endProcessTime = System.currentTimeMillis();
	}
	
	/*
	 * DMSQLExecutor does not support this operator.
	 */
	@Override
	protected IDMRecord getNextRecord() throws IOException, DMReaderException {
		return null;
	}
	
	/**
	 * DMSQLExecutor does not support this operator.
	 * 
	 * @return false
	 */
	@Override
	protected boolean hasNext() throws DMReaderException {
		return false;
	}

	@Override
	public int getRunMode() {
		return runMode;
	}
	
	/**
	 * 这里使用另一个Thread来进行数据库连接，目的在于防止连接数据库假死
	 */
	public class ConnectionWorker implements Runnable {
		/**
		 * Its own copies of the connection settings, filled by connect() before the thread starts.
		 */
		private Driver jdbcDriver = null;
		private String jdbcUrl = "";
		private String jdbcUser = "";
		private String jdbcPassword = "";
		private Thread th = null;
		private Exception ex = null;
		/**
		 * Guarded by this object's lock together with the publish step in run(), so a timed-out
		 * connection is either closed or published, never both.
		 */
		private boolean abandoned = false;
		
		/**
		 * 开始建立数据库连接
		 * 
		 * @param driver
		 * @param url
		 * @param user
		 * @param pwd
		 */
		public void connect(Driver driver, String url, String user, String pwd) {
			this.jdbcDriver = driver;
			this.jdbcUrl = url;
			this.jdbcUser = user;
			this.jdbcPassword = pwd;
			
			// A daemon thread, so a connection attempt that never returns does not keep the JVM
			// alive.
			th = new Thread(this);
			th.setDaemon(true);
			th.start();
		}
		
		/**
		 * 中断连接线程。
		 */
		public synchronized void interrupt() {
			abandoned = true;
			if (th != null) {
				th.interrupt();
			}
		}
		
		/**
		 * 判断当前连接线程是否完成
		 * 
		 * @return 连接线程未启动或已结束时为true
		 */
		public boolean isDone() {
			// A worker that was never started counts as done, so the wait loop in open() exits at
			// once.
			if (th == null) {
				return true;
			}
			
			if (th.isAlive()) {
				return false;
			} else {
				return true;
			}
		}
		
		/**
		 * 得到连接过程中获取到的错误，如果存在的话
		 * 
		 * @return 连接错误，没有时为null
		 */
		public Exception getException() {
			return ex;
		}
		
		@Override
		public void run() {
			try {
				// Connects outside the lock so interrupt() is not blocked while the driver is
				// slow.
				Connection con = DMPluginUtil.connect(jdbcDriver, jdbcUrl, jdbcUser, jdbcPassword);
				synchronized (this) {
					if (abandoned) {
						if (con != null) {
							con.close();
						}
					} else {
						dbCon = con;
						bConnectionSuccess = true;
					}
				}
			} catch (SQLException e) {
				// Errors are kept in ex for open() to wrap after the wait; a SQLException gets the
				// connect error message plus the driver's text.
				String s = Messages.getString("System.Initial.JDBCConnectError", jdbcURL)
						+ "\n" + e.getMessage();
				ex = new DMReaderException(s, e);
			} catch (Exception e) {
				ex = e;
			}
		}
	}
}
