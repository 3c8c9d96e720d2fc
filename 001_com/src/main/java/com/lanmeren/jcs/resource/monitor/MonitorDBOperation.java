/*
 * Writes periodic resource samples for disk, CPU, memory and processes into the monitordisk,
 * monitorcpu, monitormem and monitorprocess tables, and maintains per-step timing statistics.
 * Every public method shares one pattern: take a JDBCAccess from the ConnectionPool singleton, do
 * its work if the connection is connected, release it in a finally block and leave, or else
 * release it, wait two seconds and try again. Raw samples are stored with flag 0;
 * compressMonitorData later folds flag 0 rows older than a given age into hourly flag 1 summary
 * rows, then deletes the rows it folded. Values placed inside SQL string literals pass through
 * escapeLiteral first.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class MonitorDBOperation{
	/**
	 * Stores one disk sample under the caller's uid, retrying until a connected connection is
	 * available; a failed insert is only logged, not retried.
	 */
	public void saveDisk(DiskModel model, String uid) {
		JDBCAccess conn = null;
		// The loop ends only after a connected connection has been used; an unconnected one is
		// released and the method tries again after a two-second pause.
		while (true) {
			conn = ConnectionPool.getInstance().getConnection(getClass());
			if (conn.isConnected()) {
				try {
					// The list's values fill the seventeen placeholders in order, and flag is
					// fixed at 0 to mark a raw row that compression may fold. The last value, name
					// concatenated with path, becomes uniqueid, which compressMonitorData uses as
					// the grouping key for disk rows. Three of the values are divided by the
					// sample interval before storage.
					if ((conn
							.executeBatch(
									"insert into monitordisk (diskuid, deviceuid, filesystem, size, minused, maxused, avgused, minavail, maxavail, avgavail, minusedpercent, maxusedpercent, avgusedpercent, type, time, mount, uniqueid, flag) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)",
									Arrays.asList(uid, model.getName(),
											model.getMountPoint(),
											model.getTotalBytes(),
											model.getFreeBytes(),
											model.getUsedBytes(),
											(model.getAvailableBytes() / model
													.getSampleInterval()),
											model.getWriteBytes(),
											model.getReadBytes(),
											(model.getIoTime() / model
													.getSampleInterval()),
											model.getWriteCount(),
											model.getReadCount(),
											(model.getPartitionCount() / model
													.getSampleInterval()),
											model.getFileSystem(),
											model.getRecordTime(),
											model.getPath(),
											model.getName()
													+ model.getPath())))) {
						JCSLog.log(4, this.getClass(),
								"Insert disk resource");
					} else {
						JCSLog.log(4, this.getClass(),
								"Failed to insert disk resource");
					}
				} finally {
					// Release happens in finally so the pooled connection goes back even if
					// executeBatch throws; the break that follows then ends the retry loop.
					ConnectionPool.getInstance().releaseConnection(getClass(),
							conn);
				}
				break;
			}
			// An unconnected connection still came from the pool, so it is handed back before the
			// pause.
			ConnectionPool.getInstance().releaseConnection(getClass(),
					conn);
			// Catching InterruptedException clears the thread's interrupt status; the interrupt is
			// logged and the loop carries on retrying.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Stores one CPU sample as a raw flag 0 row in monitorcpu, using the same retry and release
	 * pattern as saveDisk; the sixth value is a quotient of two model getters.
	 */
	public void saveCpu(CPUModel model, String uid) {
		JDBCAccess conn = null;
		while (true) {
			conn = ConnectionPool.getInstance().getConnection(getClass());
			if (conn.isConnected()) {
				try {
					if ((conn
							.executeBatch(
									"insert into monitorcpu (cpuuid, deviceuid, cpuname, minused, maxused, avgused, time, flag) values (?,?,?,?,?,?,?,0)",
									Arrays.asList(uid, model.getHost(),
											model.getVendor(),
											model.getUsage(),
											model.getCores(),
											(model.getFrequency() / model
													.getUserTicks()),
											model.getState())))) {
						JCSLog.log(4, this.getClass(),
								"Insert CPU resource");
					} else {
						JCSLog.log(4, this.getClass(),
								"Failed to insert CPU resource");
					}
				} finally {
					ConnectionPool.getInstance().releaseConnection(getClass(),
							conn);
				}
				break;
			}
			ConnectionPool.getInstance().releaseConnection(getClass(),
					conn);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Stores one memory sample as a raw flag 0 row in monitormem with the same retry pattern;
	 * three values are divided by the sample interval, as in saveDisk.
	 */
	public void saveMem(MemModel model, String uid) {
		JDBCAccess conn = null;
		while (true) {
			conn = ConnectionPool.getInstance().getConnection(getClass());
			if (conn.isConnected()) {
				try {
					if ((conn
							.executeBatch(
									"insert into monitormem (memuid, deviceuid, size, minused, maxused, avgused, minavail, maxavail, avgavail, minusedpercent, maxusedpercent, avgusedpercent, time, flag) values (?,?,?,?,?,?,?,?,?,?,?,?,?,0)",
									Arrays.asList(uid, model.getName(),
											model.getTotalBytes(),
											model.getFreeBytes(),
											model.getUsedBytes(),
											(model.getAvailableBytes() / model
													.getSampleInterval()),
											model.getBuffersBytes(),
											model.getCachedBytes(),
											(model.getSwapBytes() / model
													.getSampleInterval()),
											model.getProcessCount(),
											model.getPageSize(),
											(model.getThreadCount() / model
													.getSampleInterval()),
											model.getUnit())))) {
						JCSLog.log(4, this.getClass(),
								"Insert Mem resource");
					} else {
						JCSLog.log(4, this.getClass(),
								"Failed to insert Mem resource");
					}
				} finally {
					ConnectionPool.getInstance().releaseConnection(getClass(),
							conn);
				}
				break;
			}
			ConnectionPool.getInstance().releaseConnection(getClass(),
					conn);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Stores one process sample as a raw flag 0 row in monitorprocess; the last value becomes
	 * stepid, which compressMonitorData uses to group process rows.
	 */
	public void saveProcess(ProcessModel model, String uid) {
		JDBCAccess conn = null;
		while (true) {
			conn = ConnectionPool.getInstance().getConnection(getClass());
			if (conn.isConnected()) {
				try {
					if ((conn
							.executeBatch(
									"insert into monitorprocess (uid, deviceuid, processid, starttime, state, processname, parentid, maxrss, minrss, avgrss, time, stepid, flag) values (?,?,?,?,?,?,?,?,?,?,?,?,0)",
									Arrays.asList(
											uid,
											model.getUser(),
											model.getCommand(),
											model.getPid(),
											model.getStatus(),
											model.getDescription(),
											model.getHost(),
											model.getMemoryBytes(),
											model.getVirtualBytes(),
											(model.getOpenFiles() / model
													.getCount()),
											model.getTimestamp(),
											model.getLabel())))) {
						JCSLog.log(4, this.getClass(),
								"Insert Process resource");
					} else {
						JCSLog.log(4, this.getClass(),
								"Failed to insert Process resource");
					}
				} finally {
					ConnectionPool.getInstance().releaseConnection(getClass(),
							conn);
				}
				break;
			}
			ConnectionPool.getInstance().releaseConnection(getClass(),
					conn);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}
		}
	}
	
	/**
	 * Prunes and compacts the four monitor tables on one connection. The database evaluates each
	 * age test as the quoted timeSec minus the time column. First, rows whose age reaches one year
	 * are deleted. Then, for each table, the method takes every distinct key, groups that key's
	 * flag 0 rows of at least secondPerHour age by date_trunc('hour', time), writes one flag 1 row
	 * per hour, and finally deletes all old flag 0 rows in that table. Example: secondPerHour 3600
	 * and old flag 0 rows at 10:05, 10:40 and 11:20 give two summary rows stamped 10:40 and 11:20.
	 */
	public void compressMonitorData(String timeSec,long secondPerHour) {
		JDBCAccess conn = null;
		while (true) {
			conn = ConnectionPool.getInstance().getConnection(getClass());
			if (conn.isConnected()) {
				ResultSet rs1 = null, rs2 = null;
				ArrayList<String> ary = null;
				String item = "";
				String time = "";
				// The one-year cutoff is 365 * 24 * 3600 = 31,536,000 seconds. Each delete's
				// result is only logged, so a failed delete does not stop the compaction that
				// follows.
				int flag = 0;
				// 删除1年前
				if ((conn
						.executeUpdate("delete from monitorcpu where '"
								+ timeSec
								+ "' - time >= '"
								+ (365 * 24 * 3600) + "'"))) {
					JCSLog.log(4, this.getClass(),
							"Delete monitorcpu resource");
				} else {
					JCSLog.log(4, this.getClass(),
							"Failed to Delete monitorcpu resource");
				}
				if ((conn
						.executeUpdate("delete from monitormem where '"
								+ timeSec
								+ "' - time >= '"
								+ (365 * 24 * 3600) + "'"))) {
					JCSLog.log(4, this.getClass(),
							"Delete monitormem resource");
				} else {
					JCSLog.log(4, this.getClass(),
							"Failed to Delete monitormem resource");
				}
				if ((conn
						.executeUpdate("delete from monitordisk where '"
								+ timeSec
								+ "' - time >= '"
								+ (365 * 24 * 3600) + "'"))) {
					JCSLog.log(4, this.getClass(),
							"Delete monitordisk resource");
				} else {
					JCSLog.log(4, this.getClass(),
							"Failed to Delete monitordisk resource");
				}
				if ((conn
						.executeUpdate("delete from monitorprocess where '"
								+ timeSec
								+ "' - time >= '"
								+ (365 * 24 * 3600) + "'"))) {
					JCSLog.log(4, this.getClass(),
							"Delete monitorprocess resource");
				} else {
					JCSLog.log(4, this.getClass(),
							"Failed to Delete monitorprocess resource");
				}
				try {
					// SELECT distinct(deviceuid) from monitorcpu
					rs1 = conn
							.executeQuery("SELECT distinct(deviceuid) from monitorcpu");
					// The distinct keys are copied into a list first, so the per-key queries below
					// run on the same connection only after the key result set has been fully
					// read.
					if (null != rs1) {
						ary = new ArrayList<String>();
						while (rs1.next()) {
							item = rs1.getString("deviceuid").trim();
							ary.add(item);
						}
						for (int i = 0; i < ary.size(); i++) {
							item = ary.get(i);
							// Only flag 0 rows are aggregated, so summary rows written by an
							// earlier run are never folded again. For each hour, minused takes the
							// minimum, maxused the maximum, avgused the average, and time the
							// latest timestamp in that hour.
							rs2 = conn
									.executeQuery("select max(cpuname) as cpuname,min(minused) as minused,max(maxused) as maxused,avg(avgused) as avgused,max(time) as time from monitorcpu"
											+ " where '"
											+ timeSec
											+ "' - time >= '"
											+ secondPerHour
											+ "' and deviceuid='"
											+ escapeLiteral(item)
											+ "'"
											+ " and flag=0"
											+ " group by date_trunc('hour',time)");
							if (null != rs2) {
								// Each summary row gets a fresh random UUID as its key and flag 1.
								// The return value of executeBatch is not checked here. A null
								// cpuname would make trim throw NullPointerException, which the
								// SQLException handler does not catch.
								while (rs2.next()) {
									conn
											.executeBatch(
													"insert into monitorcpu (cpuuid, deviceuid, cpuname, minused, maxused, avgused, time, flag) values (?,?,?,?,?,?,?,1)",
													Arrays.asList(
															UUID.randomUUID()
																	.toString(),
															item,
															rs2.getString(
																	"cpuname").trim(),
															rs2.getObject("minused"),
															rs2.getObject("maxused"),
															rs2.getObject("avgused"),
															rs2.getObject("time")));
								}
								// rs2 is replaced for every key, so each one is closed before the
								// next query; any still open after an exception is closed in the
								// outer finally.
								rs2.close();
							}
						}
						// 删除
						conn
								.executeUpdate("delete from monitorcpu where '"
										+ timeSec + "' - time >= '"
										+ secondPerHour
										+ "' and flag=0");
						// The flag 0 delete just above runs only after every key's summaries have
						// been inserted. Reversing that order would remove the detail rows before
						// they are summarised.
						try {
							if (null != rs1) {
								rs1.close();
								rs1 = null;
							}
						} catch (SQLException e) {

						}
					}
					// SELECT distinct(deviceuid) from monitormem
					rs1 = conn
							.executeQuery("SELECT distinct(deviceuid) from monitormem");
					// Memory rows are keyed by deviceuid like CPU rows; each column is aggregated
					// with min for min*, max for max* and size, and avg for avg*.
					if (null != rs1) {
						ary = new ArrayList<String>();
						while (rs1.next()) {
							item = rs1.getString("deviceuid").trim();
							ary.add(item);
						}
						for (int i = 0; i < ary.size(); i++) {
							item = ary.get(i);
							rs2 = conn
									.executeQuery("select max(size) as size,min(minused) as minused,max(maxused) as maxused,avg(avgused) as avgused,min(minavail) as minavail,max(maxavail) as maxavail,avg(avgavail) as avgavail,min(minusedpercent) as minusedpercent,max(maxusedpercent) as maxusedpercent,avg(avgusedpercent) as avgusedpercent,max(time) as time from monitormem"
											+ " where '"
											+ timeSec
											+ "' - time >= '"
											+ secondPerHour
											+ "' and deviceuid='"
											+ escapeLiteral(item)
											+ "'"
											+ " and flag=0"
											+ " group by date_trunc('hour',time)");
							if (null != rs2) {
								while (rs2.next()) {
									conn
											.executeBatch(
													"insert into monitormem (memuid, deviceuid, size, minused, maxused, avgused, minavail, maxavail, avgavail, minusedpercent, maxusedpercent, avgusedpercent, time, flag) values (?,?,?,?,?,?,?,?,?,?,?,?,?,1)",
													Arrays.asList(
															UUID.randomUUID()
																	.toString(),
															item,
															rs2.getObject("size"),
															rs2.getObject("minused"),
															rs2.getObject("maxused"),
															rs2.getObject("avgused"),
															rs2.getObject("minavail"),
															rs2.getObject("maxavail"),
															rs2.getObject("avgavail"),
															rs2.getObject(
																	"minusedpercent"),
															rs2.getObject(
																	"maxusedpercent"),
															rs2.getObject(
																	"avgusedpercent"),
															rs2.getObject("time")));
								}
								rs2.close();
							}
						}
						// 删除
						conn
								.executeUpdate("delete from monitormem where '"
										+ timeSec + "' - time >= '"
										+ secondPerHour
										+ "' and flag=0");
						try {
							if (null != rs1) {
								rs1.close();
								rs1 = null;
							}
						} catch (SQLException e) {

						}
					}
					// SELECT distinct(uniqueid) from monitordisk
					rs1 = conn
							.executeQuery("SELECT distinct(uniqueid) from monitordisk");
					// Disk rows are keyed by uniqueid, so separate mounts on one device are
					// summarised separately. The deviceuid, filesystem, type and mount columns
					// carry max() so each can appear in the grouped select.
					if (null != rs1) {
						ary = new ArrayList<String>();
						while (rs1.next()) {
							item = rs1.getString("uniqueid").trim();
							ary.add(item);
						}
						for (int i = 0; i < ary.size(); i++) {
							item = ary.get(i);
							rs2 = conn
									.executeQuery("select max(deviceuid) as deviceuid,max(filesystem) as filesystem,max(size) as size,min(minused) as minused,max(maxused) as maxused,avg(avgused) as avgused,min(minavail) as minavail,max(maxavail) as maxavail,avg(avgavail) as avgavail,min(minusedpercent) as minusedpercent,max(maxusedpercent) as maxusedpercent,avg(avgusedpercent) as avgusedpercent,max(type) as type,max(time) as time,max(mount) as mount from monitordisk"
											+ " where '"
											+ timeSec
											+ "' - time >= '"
											+ secondPerHour
											+ "' and uniqueid='"
											+ escapeLiteral(item)
											+ "'"
											+ " and flag=0"
											+ " group by date_trunc('hour',time)");
							if (null != rs2) {
								// The string columns are trimmed before reinsertion, and the
								// grouping key item is written back as uniqueid so later runs
								// still group summary rows with their raw rows.
								while (rs2.next()) {
									conn
											.executeBatch(
													"insert into monitordisk (diskuid, deviceuid, filesystem, size, minused, maxused, avgused, minavail, maxavail, avgavail, minusedpercent, maxusedpercent, avgusedpercent, type, time, mount, uniqueid, flag) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,1)",
													Arrays.asList(
															UUID.randomUUID()
																	.toString(),
															rs2.getString("deviceuid")
																	.trim(),
															rs2.getString(
																	"filesystem")
																	.trim(),
															rs2.getObject("size"),
															rs2.getObject("minused"),
															rs2.getObject("maxused"),
															rs2.getObject("avgused"),
															rs2.getObject("minavail"),
															rs2.getObject("maxavail"),
															rs2.getObject("avgavail"),
															rs2.getObject(
																	"minusedpercent"),
															rs2.getObject(
																	"maxusedpercent"),
															rs2.getObject(
																	"avgusedpercent"),
															rs2.getString("type")
																	.trim(),
															rs2.getObject("time"),
															rs2.getString("mount")
																	.trim(),
															item));
								}
								rs2.close();
							}
						}
						// 删除
						conn
								.executeUpdate("delete from monitordisk where '"
										+ timeSec + "' - time >= '"
										+ secondPerHour
										+ "' and flag=0");
						try {
							if (null != rs1) {
								rs1.close();
								rs1 = null;
							}
						} catch (SQLException e) {

						}
					}
					// SELECT distinct(stepid) from monitorprocess
					rs1 = conn
							.executeQuery("SELECT distinct(stepid) from monitorprocess");
					// Process rows are keyed by stepid; the descriptive columns use max() and the
					// rss columns use min, max and avg as the other tables do.
					if (null != rs1) {
						ary = new ArrayList<String>();
						while (rs1.next()) {
							item = rs1.getString("stepid").trim();
							ary.add(item);
						}
						for (int i = 0; i < ary.size(); i++) {
							item = ary.get(i);
							rs2 = conn
									.executeQuery("select max(deviceuid) as deviceuid,max(processid) as processid,max(processname) as processname,max(starttime) as starttime,max(state) as state,max(parentid) as parentid,min(minrss) as minrss,max(maxrss) as maxrss,avg(avgrss) as avgrss,max(time) as time from monitorprocess"
											+ " where '"
											+ timeSec
											+ "' - time >= '"
											+ secondPerHour
											+ "' and stepid='"
											+ escapeLiteral(item)
											+ "'"
											+ " and flag=0"
											+ " group by date_trunc('hour',time)");
							if (null != rs2) {
								while (rs2.next()) {
									conn
											.executeBatch(
													"insert into monitorprocess (uid, deviceuid, processid, starttime, state, processname, parentid, maxrss, minrss, avgrss, time, stepid, flag) values (?,?,?,?,?,?,?,?,?,?,?,?,1)",
													Arrays.asList(
															UUID.randomUUID()
																	.toString(),
															rs2.getString(
																	"deviceuid").trim(),
															rs2.getString(
																	"processid").trim(),
															rs2.getObject("starttime"),
															rs2.getString("state")
																	.trim(),
															rs2.getString(
																	"processname")
																	.trim(),
															rs2.getString("parentid")
																	.trim(),
															rs2.getObject("maxrss"),
															rs2.getObject("minrss"),
															rs2.getObject("avgrss"),
															rs2.getObject("time"),
															item));
								}
								rs2.close();
							}
						}
						// 删除
						conn
								.executeUpdate("delete from monitorprocess where '"
										+ timeSec + "' - time >= '"
										+ secondPerHour
										+ "' and flag=0");
						try {
							if (null != rs1) {
								rs1.close();
								rs1 = null;
							}
						} catch (SQLException e) {

						}
					}
					// This is reached only when all four table passes finish without a
					// SQLException.
					JCSLog.log(4, this.getClass(),
							"Compress Monitor Detail Data");
				} catch (SQLException e) {
					JCSLog.logException(DataStoreSingleton.class, e);
				} finally {
					// Both result sets are closed here in case an exception left either open;
					// closing one that is already closed is harmless under JDBC.
					try {
						if (null != rs1) {
							rs1.close();
							rs1 = null;
						}
					} catch (SQLException e) {

					}
					try {
						if (null != rs2) {
							rs2.close();
							rs2 = null;
						}
					} catch (SQLException e) {

					}
					ConnectionPool.getInstance().releaseConnection(getClass(),
							conn);
				}
				break;
			}
			ConnectionPool.getInstance().releaseConnection(getClass(),
					conn);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}
		}
	}
	/**
	 * Inserts or overwrites the single stepstatistic row for stepUid with the given min, max,
	 * average and count, and the database's now() as the update time. Only an unconnected
	 * connection causes a retry; a SQLException is logged and the method returns.
	 */
	public void updateStepStatistic(long min, long max,long avg,long count,String stepUid) {
		JDBCAccess conn = null;
		while (true) {
			conn = ConnectionPool.getInstance().getConnection(getClass());
			if (conn.isConnected()) {
				ResultSet rs = null;
				String sql = "";
				try {
					// The existence check counts rows for this stepUid, with the value escaped
					// because it is inlined into the SQL text.
					rs = conn.executeQuery("SELECT count(*) from stepstatistic where stepuid='"+escapeLiteral(stepUid)+"'");
					if(null != rs){
						sql = "";
						Object[] params;
						// A count(*) query without GROUP BY returns exactly one row, so a single
						// next() positions the cursor on the result.
						rs.next();
						// A count of zero means no row exists yet, so one is inserted; any other
						// count leads to an update of the existing row or rows.
						if(rs.getInt("count")==0){
							sql = "insert into stepstatistic (stepuid, mintime, maxtime, avgtime, count, lastupdatetime) " +
							"values " +
							"(?,?,?,?,?,now())";
							params = new Object[]{stepUid, min, max, avg, count};
						}else{
							// The parameters are reordered so stepUid comes last, matching the
							// WHERE placeholder that follows the four SET placeholders.
							sql = "update stepstatistic set mintime=?,maxtime=?,avgtime=?,count=?,lastupdatetime=now() " +
							"where stepuid=?";
							params = new Object[]{min, max, avg, count, stepUid};
						}
						// Both branches share this execution, and the outcome is only logged.
						if(conn.executeBatch(sql, Arrays.asList(params))){
    					JCSLog.log(4, getClass(),"update StepStatistic");
    				}else{
    					JCSLog.log(4, getClass(),"Failed to update StepStatistic");
    				}
					}
				}catch (SQLException e) {
					JCSLog.logException(DataStoreSingleton.class, e);
				} finally {
					try {
						if (null != rs) {
							rs.close();
							rs = null;
						}
					} catch (SQLException e) {

					}
					ConnectionPool.getInstance().releaseConnection(getClass(),conn);
				}
				break;
			}
			ConnectionPool.getInstance().releaseConnection(getClass(), conn);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}
		}
	}

	/**
	 * Doubles every single quote so the value can sit inside a quoted SQL literal, for example a'b
	 * becomes a''b. A null input returns null, which string concatenation renders as the text
	 * null.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
