/*
 * Pulls a task run's step output logs from the database into temporary files. The query joins
 * TaskStepOutputLog to TaskStepLog and, through a left join, to JobStep for the step name. Each
 * row's gzip-compressed LogContent is unpacked to text and written to a new temp file named after
 * its step, and the files are returned as an array. A row that fails to read or write is logged
 * and skipped, so the array can be shorter than the result set or empty.
 */
package com.lanmeren.jcs.server.dispatcher;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.utility.FortifyUtil;
import com.lanmeren.jcs.server.utility.GZIPHandler;
import com.lanmeren.jcs.server.utility.PropertyReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class StepOutputLogReader {

	public static File[] getStepOutputLogFiles(String taskUid, String jobScope, String executedUid, int runningCount) {
		List list = new ArrayList();
		JDBCAccess dba = null;
		ResultSet rs = null;
		GZIPHandler gzip = new GZIPHandler();
		// Retries without limit until the pool hands back a connected handle. It releases the
		// unconnected handle and sleeps 2 seconds between tries.
		while (true) {
			dba = ConnectionPool.getInstance().getConnection(StepOutputLogReader.class);
			if (dba.isConnected()) {
				try {
					StringBuffer sql = new StringBuffer();
					sql.append("SELECT * FROM TaskStepOutputLog tsol, TaskStepLog tsl "
							+ "LEFT JOIN JobStep js ON js.StepUID = tsl.StepUID "
							+ "WHERE tsol.TaskStepLogUID = tsl.TaskStepLogUID "
							+ "AND tsl.TaskUID = '" + quoteSql(taskUid) + "' "
							+ "AND tsl.RunningCount=" + runningCount);
					
					// With scope "X" the rows are narrowed to one job by comparing executedUid
					// with tsl.JobUID; any other scope returns every job's steps for the task and
					// run.
					if ("X".equals(jobScope))
						sql.append(" AND tsl.JobUID = '" + quoteSql(executedUid) + "'");
					
					rs = dba.executeQuery(sql.toString());
					while (rs.next()) {
						InputStream is = null;
						try {
							is = rs.getBinaryStream("LogContent");
							String log = gzip.readGzipString(is);
							String stepName = rs.getString("StepName");
							// For example, "Load Data" becomes "Load_Data". Rows with no joined
							// step name are labelled "File_Receiving".
							stepName = (stepName != null && stepName.length() > 0 ? stepName.replaceAll(" ", "_") : "File_Receiving");
							File file = createLogFile(stepName, ".log");
							// A null file means createLogFile already logged an IOException; that
							// row's log is dropped.
							if (file != null) {
								FileWriter writer = null;
								try {
									writer = new FileWriter(file);
									writer.write(log);
									writer.flush();
									list.add(file);
								} catch (IOException e) {
									JCSLog.logException(StepOutputLogReader.class, e);
								} finally {
									try {
										if (writer != null)
											writer.close();
									} catch (IOException e) {										
									}
								}
							}
						} catch (SQLException e) {
							JCSLog.logException(StepOutputLogReader.class, e);
						} finally {
							try {
								if (is != null)
									is.close();
							} catch (IOException e) {								
							}
						}
					}
				} catch (SQLException e) {
					JCSLog.logException(StepOutputLogReader.class, e);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
						}
					}

					ConnectionPool.getInstance().releaseConnection(StepOutputLogReader.class, dba);
				}
				// Returns after the first connected attempt even when the query failed, giving
				// whatever files were written by then.
				return (File[]) list.toArray(new File[0]);
			} else {
				ConnectionPool.getInstance().releaseConnection(StepOutputLogReader.class, dba);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex1) {
					// An interrupt only cuts this sleep short; it is logged and the retry loop
					// continues.
					JCSLog.log(2, StepOutputLogReader.class, "Interrupted.");
				}
			}
		}
	}

	// Doubles single quotes so a value cannot end its SQL string literal.
	private static String quoteSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private static File createLogFile(String name, String extension) {
		// Names shorter than 3 characters get a random number from 0 to 8846 appended. For
		// example, "ab" may become "ab1234".
		if (name.length() < 3) {
			Random rand = new SecureRandom();
			rand.setSeed((new Date()).getTime());
			name = name + rand.nextInt(8847);
		}
		// For example, "Load_Data" becomes "[Load_Data]", the prefix of the temp file name.
		name = "[" + name + "]";
		try {
			// The directory comes from the JCS_SERVER_TMP_PATH property and is created, with any
			// missing parents, if absent.
			String logTmp = PropertyReader.getProperty("JCS_SERVER_TMP_PATH");
			File logPath = new File(logTmp);
			if (!logPath.exists()) {
				logPath.mkdirs();
			}
			FortifyUtil fortifyUtil = new FortifyUtil();
			// createTempFile adds a unique run of characters between the sanitized prefix and
			// ".log", so steps with the same name get separate files.
			File logFile = File.createTempFile(fortifyUtil.sanitize(name), fortifyUtil.sanitize(extension), logPath);
			return logFile;
		} catch (IOException e) {
			JCSLog.logException(StepOutputLogReader.class, e);
		}
		return null;
	}

	/**
	 * Same flow as getStepOutputLogFiles, except that the job filter is always applied and
	 * compares the stepUid argument with tsl.JobUID.
	 */
	@Deprecated
	public static File[] getStepOutputLogFilesByRunCount(String taskUid, String stepUid, int runCount) {
		List list = new ArrayList();
		JDBCAccess dba = null;
		ResultSet rs = null;
		GZIPHandler gzip = new GZIPHandler();
		while (true) {
			dba = ConnectionPool.getInstance().getConnection(StepOutputLogReader.class);
			if (dba.isConnected()) {
				try {
					rs = dba.executeQuery("SELECT * FROM TaskStepOutputLog tsol, TaskStepLog tsl "
							+ "LEFT JOIN JobStep js ON js.StepUID = tsl.StepUID " + "WHERE tsol.TaskStepLogUID = tsl.TaskStepLogUID "
							+ "AND tsl.TaskUID = '" + quoteSql(taskUid) + "' " + "AND tsl.JobUID = '" + quoteSql(stepUid) + "' " + "AND tsl.RunningCount=" + runCount);
					while (rs.next()) {
						InputStream is = null;
						try {
							is = rs.getBinaryStream("LogContent");
							String log = gzip.readGzipString(is);
							String stepName = rs.getString("StepName");
							stepName = (stepName != null && stepName.length() > 0 ? stepName.replaceAll(" ", "_") : "File_Receiving");
							File file = createLogFile(stepName, ".log");
							if (file != null) {
								FileWriter writer = null;
								try {
									writer = new FileWriter(file);
									writer.write(log);
									writer.flush();
									list.add(file);
								} catch (IOException e) {
									JCSLog.logException(StepOutputLogReader.class, e);
								} finally {
									try {
										if (writer != null)
											writer.close();
									} catch (IOException e) {
									}
								}
							}
						} catch (SQLException e) {
							JCSLog.logException(StepOutputLogReader.class, e);
						} finally {
							try {
								if (is != null)
									is.close();
							} catch (IOException e) {
							}
						}
					}
				} catch (SQLException e) {
					JCSLog.logException(StepOutputLogReader.class, e);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
						}
					}

					ConnectionPool.getInstance().releaseConnection(StepOutputLogReader.class, dba);
				}
				return (File[]) list.toArray(new File[0]);
			} else {
				ConnectionPool.getInstance().releaseConnection(StepOutputLogReader.class, dba);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex1) {
					JCSLog.log(2, StepOutputLogReader.class, "Interrupted.");
				}
			}
		}
	}

}
