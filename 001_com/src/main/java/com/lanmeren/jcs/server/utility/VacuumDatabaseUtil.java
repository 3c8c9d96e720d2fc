/*
 * Rebuilds a fixed list of PostgreSQL repository tables by copying each one aside, truncating it
 * and copying the rows back, while the other server services are paused. vacuum sets the shared
 * SystemContext.suspendAll flag and waits until each service is suspended, then uses one pooled
 * connection for every table. Each table is rebuilt in its own transaction, and if one table fails
 * it is logged and the next one is still tried. Afterwards the flag is cleared, the services are
 * waited on until they resume, and the connection and log writer are released.
 */
package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.JCSServerService;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.worker.JCSWorkerManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * PG Table vacuum tool for JCS Repository. 
 *
 */
public class VacuumDatabaseUtil {
	private OutputStreamWriter logWriter;
	private JDBCAccess dbAccess;
	private Connection connection;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Tables are processed in this order; each name goes straight into the SQL and also takes a
	 * _tmp suffix for its copy table.
	 */
	private String[] tables = {"task", "jobtxdate", "jobexecutionschedule", "frequencyschedule"};
	
	/**
	 * Constructor.
	 * @param logWriter
	 */
	public VacuumDatabaseUtil(OutputStreamWriter logWriter){
		this.logWriter = logWriter;
	}
	
	/**
	 * Start PG table vacuum.
	 */
	public void vacuum(){
		try{
			// This flag must be set before the waits below: the data store, schedule and
			// dispatcher waits only poll isSuspended, so this flag is the only signal here that
			// asks them to pause.
			SystemContext.suspendAll = true;
			suspendDataStore();
			suspendJobSchedule();
			suspendJobDispatcher();
			suspendWorkerManager();
			connect();
			for(String t : tables){
				try{
					vacuumTable(t);
				} catch(SQLException e){
					writeLog(logWriter, "Error!!, vacuum table " + t + " error. [" + e.getMessage() + "]");
					// An SQL failure on one table is logged and skipped, while an IOException from
					// the log writer leaves the whole sequence for the catch below.
					continue;
				}
			}
			SystemContext.suspendAll = false;
			resumeDataStore();
			resumeJobSchedule();
			resumeJobDispatcher();
			resumeWorkerManager();
			writeLog(logWriter, "Done.");
		} catch(IOException e){
			JCSLog.log(2, this.getClass(), "Vacuum log write failed. [" + e.getMessage() + "]");
			SystemContext.suspendAll = false;
			JCSWorkerManager.getInstance().resumeAll();
		} finally{
			// Runs on every exit and closes the writer given to the constructor, so after one run,
			// further writeLog calls on this instance throw IOException.
			releaseConnection();
			try{
				if(logWriter != null)
					logWriter.close();
			}catch(IOException e){}
		}
	}
	
	private void suspendDataStore() throws IOException{
		writeLog(logWriter, "Start suspend DataStore service : ");
		// Polls every 100 ms with no time limit until the service reacts to the flag; an interrupt
		// is swallowed and the wait continues.
		while(!JCSServerService.dataStore.isSuspended()) try{Thread.sleep(100L);}catch(InterruptedException e){}
		writeLog(logWriter, "ok.");
	}
	
	private void suspendJobSchedule() throws IOException{
		writeLog(logWriter, "Start suspend JobSchedule service : ");
		while(!JCSServerService.jobSchedule.isSuspended()) try{Thread.sleep(100L);}catch(InterruptedException e){}
		writeLog(logWriter, "ok.");
	}
	
	private void suspendJobDispatcher() throws IOException{
		writeLog(logWriter, "Start suspend JobDispatcher service : ");
		while(!JCSServerService.jobDispatcher.isSuspended()) try{Thread.sleep(100L);}catch(InterruptedException e){}
		writeLog(logWriter, "ok.");
	}
	
	private void suspendWorkerManager() throws IOException{
		writeLog(logWriter, "Start suspend JCSWorkerManager service : ");
		// Unlike the other three services, the worker manager is told to suspend directly before
		// its wait.
		JCSWorkerManager.getInstance().suspendAll();
		while(!JCSWorkerManager.getInstance().isAllSuspended()) try{Thread.sleep(100L);}catch(InterruptedException e){}
		writeLog(logWriter, "ok.");
	}
	
	private void resumeDataStore() throws IOException{
		writeLog(logWriter, "Start resume DataStore service : ");
		while(JCSServerService.dataStore.isSuspended()) try{Thread.sleep(100L);}catch(InterruptedException e){}
		writeLog(logWriter, "ok.");
	}
	
	private void resumeJobSchedule() throws IOException{
		writeLog(logWriter, "Start resume JobSchedule service : ");
		while(JCSServerService.jobSchedule.isSuspended()) try{Thread.sleep(100L);}catch(InterruptedException e){}
		writeLog(logWriter, "ok.");
	}
	
	private void resumeWorkerManager() throws IOException{
		writeLog(logWriter, "Start resume JCSWorkerManager service : ");
		JCSWorkerManager.getInstance().resumeAll();
		writeLog(logWriter, "ok.");
	}
	
	private void resumeJobDispatcher() throws IOException{
		writeLog(logWriter, "Start resume JobDispatcher service : ");
		while(JCSServerService.jobDispatcher.isSuspended()) try{Thread.sleep(100L);}catch(InterruptedException e){}
		writeLog(logWriter, "ok.");
	}
		
	private void vacuumTable(String table) throws IOException, SQLException{
		writeLog(logWriter, "Start vacuum table [" + table + "].");
		boolean autoCommit = connection.getAutoCommit();
		boolean done = false;
		// Turning auto-commit off makes the copy, truncate and reinsert one transaction;
		// PostgreSQL's TRUNCATE is transactional, so a rollback brings the original rows back.
		connection.setAutoCommit(false);
		try{
			// Drops the copy table left by the previous run; after commit the new copy stays until
			// the next run.
			dropTempTable(table);
			createTempTable(table);
			truncateTable(table);
			// Triggers are off only while rows are copied back, so table triggers do not fire for
			// the reinserted rows.
			disableTriggers(table);
			insertFromTempTable(table);
			enableTriggers(table);
			connection.commit();
			done = true;
		} finally{
			// done becomes true only after commit, so an exception from any step leads to a
			// rollback; a rollback failure is ignored and the original exception still propagates.
			// The saved auto-commit mode is restored in both cases.
			if(!done){
				try{ connection.rollback(); }catch(SQLException e){}
			}
			connection.setAutoCommit(autoCommit);
		}
		writeLog(logWriter, "Table [" + table + "] ok.");
	}
	
	private void dropTempTable(String table) throws IOException, SQLException{
		writeLog(logWriter, ">>Drop TempTable " + table + "_tmp");
		executeSql("DROP TABLE IF EXISTS " + table + "_tmp;");
	}
	
	private void createTempTable(String table) throws IOException, SQLException{
		writeLog(logWriter, ">>Create TempTable " + table + "_tmp");
		executeSql("CREATE TABLE " + table + "_tmp AS SELECT * FROM " + table + ";");
	}
	
	private void truncateTable(String table) throws IOException, SQLException{
		writeLog(logWriter, ">>Truncate Table " + table);
		executeSql("TRUNCATE " + table + ";");
	}
	
	private void disableTriggers(String table) throws IOException, SQLException{
		writeLog(logWriter, ">>Disable Trigger Table " + table);
		executeSql("ALTER TABLE " + table + " DISABLE TRIGGER ALL;");
	}
	
	private void insertFromTempTable(String table) throws IOException, SQLException{
		writeLog(logWriter, ">>Insert data from Table " + table + "_tmp");
		executeSql("INSERT INTO " + table + " SELECT * FROM " + table + "_tmp;");
	}
	
	private void enableTriggers(String table) throws IOException, SQLException{
		writeLog(logWriter, ">>Enable Trigger Table " + table);
		executeSql("ALTER TABLE " + table + " ENABLE TRIGGER ALL;");
	}
	
	private void executeSql(String sql) throws SQLException{
		PreparedStatement pstmtDailyBackup=null;
		try{
			pstmtDailyBackup = connection.prepareStatement(sql);
			pstmtDailyBackup.execute();
		}finally{
			try{
				if(pstmtDailyBackup != null)
					pstmtDailyBackup.close();
			}catch(SQLException e){}
		}
	}
	
	private void connect(){
		// retry until the pool hands out a connected access
		while(true){
			// Loops until the pool returns a connected access, returning each unconnected one and
			// sleeping 2 seconds between tries, with no limit on attempts.
			dbAccess = ConnectionPool.getInstance().getAccess(this.getClass());
			if(dbAccess.isConnected()){
				connection = dbAccess.getConnection();
				break;
			}

			ConnectionPool.getInstance().releaseAccess(this.getClass(), dbAccess);
			try { Thread.sleep(2000); } catch (InterruptedException e) { JCSLog.log(2, this.getClass(), "Interrupted."); }
		}
	}
	
	private void releaseConnection(){
		ConnectionPool.getInstance().releaseAccess(this.getClass(), dbAccess);
	}
	
	private String currentTimestamp(){
		return dateFormat.format(new Date());
	}
	
	private void writeLog(OutputStreamWriter writer, String message) throws IOException{
		// Each line is timestamped and flushed at once, so progress shows while a wait is
		// blocking.
		writer.write("[" + currentTimestamp() + "] " + message + "\n");
		writer.flush();
	}
}
