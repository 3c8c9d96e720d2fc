package com.lanmeren.jcs.server.dispatcher;

import com.lanmeren.jcs.server.communication.DispatcherCommunication;
import com.lanmeren.jcs.cryptogram.Base64Handler;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJCSAgent;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobFlow;
import com.lanmeren.jcs.server.repository.VOJobSourceMetaTable;
import com.lanmeren.jcs.server.repository.VOJobTargetMetaTable;
import com.lanmeren.jcs.server.repository.VOMutex;
import com.lanmeren.jcs.server.repository.VOMutexJob;
import com.lanmeren.jcs.server.utility.GZIPHandler;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.SystemVariableDrawer;
import com.lanmeren.jcs.server.utility.UUIDGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.xml.dm.DMAttributeUtility;
import com.lanmeren.jcs.server.xml.dm.DMParser;
import com.lanmeren.jcs.server.xml.dm.DMXMLGenerator;
import com.lanmeren.jcs.server.xml.dm.VODataManagement;
import com.lanmeren.jcs.server.xml.dm.bigdata.BDParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The only per-instance state is the read-only agent configuration, so one instance can serve many
 * tasks; sendCommandToAgent2, called from saveStepOutput, is not declared here and comes from the
 * superclass chain. The two synchronized mutex methods lock on this instance, so their
 * check-then-register step is only serialized among callers that share the same instance.
 */
public class JobDispatcherShareFunction extends DispatcherCommunication {

	/**
	 * Agent handshake values copied unchanged into every map that buildAgentParams returns; they
	 * are set only in the constructor and never reassigned.
	 */
	private String agentIdentity;
	private String agentXmlLength;
	private String agentXmlDigest;
	/**
	 * Directory holding the temporary .out files that saveStepOutput deletes once their content is
	 * stored; it is joined with the platform file separator.
	 */
	private String serverTmpPath;

	/**
	 * Each property is looked up once, when the instance is created; later calls reuse these
	 * fields and do not look the properties up again.
	 */
	public JobDispatcherShareFunction() {
		agentIdentity = PropertyReader.getProperty("JCS_AGENT_IDENTITY");
		agentXmlLength = PropertyReader.getProperty("JCS_AGENT_XMLLENGTH");
		agentXmlDigest = PropertyReader.getProperty("JCS_AGENT_XMLDIGEST");
		serverTmpPath = PropertyReader.getProperty("JCS_SERVER_TMP_PATH");
	}

	/**
	 * Get TX Date from JobTxDate table.
	 *
	 * @param jobUid
	 *            the job uid
	 * @return the tx date info
	 */
	public HashMap getTxDateInfo(String jobUid) {
		HashMap map = new HashMap();
		// Defaults returned when no JobTxDate row exists, when a column is NULL or when the query
		// fails, so the map always carries all three keys.
		String txDate = "1900-01-01";
		String lastTaskDate = "1900-01-01";
		String lastTaskTime = "00:00:00";

		ResultSet rs = null;
		JDBCAccess access = null;
		// Borrows a pooled access and retries until it is connected, handing each unconnected
		// access back to the pool and sleeping two seconds between attempts. The loop has no
		// limit, so the caller blocks for as long as the database is unreachable, and an interrupt
		// is logged and the loop carries on. The same wait-and-retry block opens nearly every
		// database method in this class.
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT * FROM JobTxDate WHERE JobUID = '" + jobUid + "'");
			// Only the first matching row is read; with no row, the defaults from the top of the
			// method are kept.
			if (rs.next()) {
				if (rs.getString("TXDate") != null)
					txDate = rs.getString("TXDate");
				// LastTaskDate and LastTaskTime are read only while SystemContext.workerReady is
				// set, the same flag upsertJobTxDate uses to decide whether to write them;
				// otherwise the defaults are returned even if the row holds values.
				if (SystemContext.workerReady) {
					// getInt returns 0 for SQL NULL, so a NULL LastTaskDate is treated like 0 and
					// keeps the default, and a NULL LastTaskTime formats as midnight.
					Integer tmpLastTaskDate = rs.getInt("LastTaskDate");
					Integer tmpLastTaskTime = rs.getInt("LastTaskTime");

					if (tmpLastTaskDate != null && tmpLastTaskDate.intValue() != 0) {
						// The date is stored as a yyyyMMdd integer and cut into fixed slices:
						// 12345678 becomes "1234-56-78". The slicing assumes exactly eight digits.
						String trails = tmpLastTaskDate + "";
						lastTaskDate = trails.substring(0, 4) + "-" + trails.substring(4, 6) + "-" + trails.substring(6, 8);
					}
					if (tmpLastTaskTime != null) {
						String trails = tmpLastTaskTime + "";
						// An integer time loses its leading zeros, so it is left-padded to six
						// digits first: 93005 has length 5, takes one "0" from pad, becomes
						// "093005" and then "09:30:05"; 0 becomes "000000" and "00:00:00".
						if (trails.length() < 6) {
							String pad = "000000";
							trails = pad.substring(0, 6 - trails.length()) + trails;
						}
						lastTaskTime = trails.substring(0, 2) + ":" + trails.substring(2, 4) + ":" + trails.substring(4, 6);
					}
				}
			}
			map.put("txDate", txDate);
			map.put("lastTaskDate", lastTaskDate);
			map.put("lastTaskTime", lastTaskTime);
		} catch (SQLException sqle) {
			// On a SQL error the map still gets all three keys, holding whatever was parsed before
			// the failure or the defaults.
			JCSLog.logException(getClass(), sqle);
			map.put("txDate", txDate);
			map.put("lastTaskDate", lastTaskDate);
			map.put("lastTaskTime", lastTaskTime);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqlee) {
				}
			}
			// The access is released even on failure, so no connection stays checked out by this
			// method.
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return map;
	}

	/**
	 * Get job name.
	 *
	 * @param jobUid
	 *            the job uid
	 * @return the job name
	 */
	public String getJobName(String jobUid) {
		// Returns "" when no Job row matches, when JobName is NULL or when the query fails.
		String jobName = "";
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT JobName FROM Job WHERE JobUID='" + jobUid + "'");
			if (rs.next()) {
				jobName = rs.getString("JobName");
				if (jobName == null)
					jobName = "";
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return jobName;
	}

	/**
	 * Get meta table name.
	 *
	 * @param metaTableUid
	 *            the meta table uid
	 * @return the meta table name
	 */
	public String getMetaTableName(String metaTableUid) {
		// Same pattern as getJobName for MetaTable: "" covers no row, a NULL name and a query
		// error.
		String metaTableName = "";
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT MetaTableName FROM MetaTable WHERE MetaTableUID='" + metaTableUid + "'");
			if (rs.next()) {
				metaTableName = rs.getString("MetaTableName");
				if (metaTableName == null)
					metaTableName = "";
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return metaTableName;
	}

	/**
	 * List job target meta tables.
	 *
	 * @param jobUid
	 *            the job uid
	 * @return the list
	 */
	public List listJobTargetMetaTables(String jobUid) {
		ResultSet rs = null;
		// Stays empty when the job has no target meta tables or when the query fails.
		List list = new ArrayList();
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT * FROM JobTargetMetaTable WHERE JobUID='" + jobUid + "'");
			while (rs.next()) {
				// Each row is packed into VOJobTargetMetaTable through its general-purpose
				// setters: tableName holds MetaTableUID, schemaName JobUID, columnName Activate,
				// dataType Description and precision UpdateTxDateFlag. Code that reads these
				// objects must use the same mapping, which listRunningTargetMetaTables repeats.
				VOJobTargetMetaTable vo = new VOJobTargetMetaTable();
				vo.setTableName(rs.getString("MetaTableUID"));
				vo.setSchemaName(rs.getString("JobUID"));
				vo.setColumnName(rs.getString("Activate"));
				vo.setDataType(rs.getString("Description"));
				vo.setPrecision(rs.getString("UpdateTxDateFlag"));

				list.add(vo);
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return list;
	}

	/**
	 * Get job target meta table uids.
	 *
	 * @param jobUid
	 *            the job uid
	 * @return the job target meta table uids
	 */
	public Set getJobTargetMetaTableUids(String jobUid) {
		// A HashSet, so a MetaTableUID listed twice for the job appears once and order is not
		// kept; empty on no rows or on failure.
		Set metaTableUids = new HashSet();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT MetaTableUID FROM JobTargetMetaTable WHERE JobUID='" + jobUid + "'");
			while (rs.next()) {
				metaTableUids.add(rs.getString("MetaTableUID"));
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return metaTableUids;
	}

	/**
	 * Gets the job flow tx date.
	 *
	 * @param jobFlowUid
	 *            the job flow uid
	 * @return the job flow tx date
	 */
	public String getJobFlowTxDate(String jobFlowUid) {
		String txDate = "";
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT * FROM JobFlowTxDate WHERE JobFlowUID='" + jobFlowUid + "'");
			// If several rows match, the last one read wins; no row leaves "", and a NULL TXDate
			// yields null.
			while (rs.next()) {
				txDate = rs.getString("TXDate");
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return txDate;
	}

	/**
	 * Gets the job tx date.
	 *
	 * @param jobUid
	 *            the job uid
	 * @return the job tx date
	 */
	public String getJobTxDate(String jobUid) {
		String txDate = "";
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT * FROM JobTxDate WHERE JobUID='" + jobUid + "'");
			// Same as getJobFlowTxDate but keyed on JobUID in JobTxDate; the last matching row
			// wins and no row gives "".
			while (rs.next()) {
				txDate = rs.getString("TXDate");
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return txDate;
	}

	/**
	 * List job source meta tables.
	 *
	 * @param jobUid
	 *            the job uid
	 * @return the list
	 */
	public List listJobSourceMetaTables(String jobUid) {
		List list = new ArrayList();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT * FROM JobSourceMetaTable WHERE JobUID='" + jobUid + "'");
			while (rs.next()) {
				// Same field packing as listJobTargetMetaTables minus precision: tableName
				// MetaTableUID, schemaName JobUID, columnName Activate, dataType Description.
				VOJobSourceMetaTable vo = new VOJobSourceMetaTable();
				vo.setTableName(rs.getString("MetaTableUID"));
				vo.setSchemaName(rs.getString("JobUID"));
				vo.setColumnName(rs.getString("Activate"));
				vo.setDataType(rs.getString("Description"));

				list.add(vo);
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return list;
	}

	/**
	 * Get job source meta table uids.
	 *
	 * @param jobUid the job uid
	 * @return the job source meta table uids
	 */
	public Set getJobSourceMetaTableUids(String jobUid) {
		// Source-side counterpart of getJobTargetMetaTableUids; duplicates collapse and failures
		// give an empty set.
		Set metaTableUids = new HashSet();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT MetaTableUID FROM JobSourceMetaTable WHERE JobUID='" + jobUid + "'");
			while (rs.next()) {
				metaTableUids.add(rs.getString("MetaTableUID"));
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return metaTableUids;
	}

	/**
	 * List running target meta tables.
	 *
	 * @param taskUid the task uid
	 * @return the list
	 */
	public List listRunningTargetMetaTables(String taskUid) {
		List list = new ArrayList();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			StringBuilder querySql = new StringBuilder();
			// Joins target meta tables to tasks of type J or X with status R, so the rows describe
			// tables used by other tasks in that state. A meta table shared by two such tasks is
			// returned twice, once per task row.
			querySql.append("SELECT MetaTableUID, JobUID, Activate, Description, UpdateTxDateFlag FROM JobTargetMetaTable j ");
			querySql.append(" JOIN Task t ON j.JobUID = t.JobAndFlowUID");
			querySql.append(" WHERE t.TaskType IN ('J', 'X')");
			querySql.append(" AND t.TaskStatus='R'");
			querySql.append(" AND t.JobAndFlowUID = j.JobUID");
			// Excluding the caller's own TaskUID lets a task compare its tables with everyone
			// else's without matching itself.
			querySql.append(" AND t.TaskUID <> '" + taskUid + "'");
			
			rs = access.executeQuery(querySql.toString());
			while (rs.next()) {
				// Uses the same column-to-setter packing as listJobTargetMetaTables, including
				// UpdateTxDateFlag in precision.
				VOJobTargetMetaTable vo = new VOJobTargetMetaTable();
				vo.setTableName(rs.getString("MetaTableUID"));
				vo.setSchemaName(rs.getString("JobUID"));
				vo.setColumnName(rs.getString("Activate"));
				vo.setDataType(rs.getString("Description"));
				vo.setPrecision(rs.getString("UpdateTxDateFlag"));

				list.add(vo);
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return list;
	}

	/**
	 * List running source meta tables.
	 *
	 * @param taskUid the task uid
	 * @return the list
	 */
	public List listRunningSourceMetaTables(String taskUid) {
		List list = new ArrayList();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			StringBuilder querySql = new StringBuilder();
			// Source-side twin of listRunningTargetMetaTables: same J/X task types, status R and
			// own-task exclusion, without the UpdateTxDateFlag column.
			querySql.append("SELECT MetaTableUID, JobUID, Activate, Description FROM JobSourceMetaTable j ");
			querySql.append(" JOIN Task t ON j.JobUID = t.JobAndFlowUID");
			querySql.append(" WHERE t.TaskType IN ('J', 'X')");
			querySql.append(" AND t.TaskStatus = 'R'");
			querySql.append(" AND t.JobAndFlowUID = j.JobUID");
			querySql.append(" AND t.TaskUID <> '" + taskUid + "'");
			
			rs = access.executeQuery(querySql.toString());
			while (rs.next()) {
				VOJobSourceMetaTable vo = new VOJobSourceMetaTable();
				vo.setTableName(rs.getString("MetaTableUID"));
				vo.setSchemaName(rs.getString("JobUID"));
				vo.setColumnName(rs.getString("Activate"));
				vo.setDataType(rs.getString("Description"));

				list.add(vo);
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return list;
	}

	/**
	 * Returns the BusEntityUID linked to a category; with several rows the last read wins, and no
	 * row or a failure gives "". categoryUid is trimmed, so it must not be null.
	 */
	public String getBusEntityUidByCategory(String categoryUid) {
		ResultSet rs = null;
		String busEntityUid = "";
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Only surrounding whitespace of the category UID is trimmed; everything else must
			// match exactly.
			rs = access.executeQuery("SELECT BusEntityUID FROM BusEntityCategory WHERE CategoryUID = '" + categoryUid.trim() + "'");
			while (rs.next()) {
				busEntityUid = rs.getString("BusEntityUID");
			}
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return busEntityUid;
	}

	/**
	 * Returns the job's Activate column as text: "" when no row matches or the query fails, and
	 * null when the column is NULL.
	 */
	public String getJobActivate(String jobUid) {
		String jobActivate = "";
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			ResultSet rs = access.executeQuery("SELECT Activate FROM Job WHERE JobUID = '" + jobUid + "'");
			if (rs.next()) {
				jobActivate = rs.getString("Activate");
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return jobActivate;
	}

	/**
	 * Loads one JobFlow row into a VOJobFlow. null is returned both when no row matches and when
	 * the query fails, so a null result does not tell the two cases apart.
	 */
	public VOJobFlow getJobFlow(String flowUid) {
		VOJobFlow vo = new VOJobFlow();
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			ResultSet rs = access.executeQuery("SELECT * FROM JobFlow WHERE JobFlowUID='" + flowUid + "'");
			if (rs.next()) {
				// Columns go into VOJobFlow's general-purpose setters: JobFlowUID to sourceUid,
				// FlowName to flowUid, Description to flowName, Activate to targetUid, DomainUID
				// to nodeName, CategoryUID to label, FrequencyUID to sequence, SuppressJobDomain
				// to timeout, TxDateRule to owner, TXOffsetDay to retryLimit as an int, Status to
				// description, XMLData to serviceName and BypassError to flowKey.
				vo.setSourceUid(rs.getString("JobFlowUID"));
				vo.setFlowUid(rs.getString("FlowName"));
				vo.setFlowName(rs.getString("Description"));
				vo.setTargetUid(rs.getString("Activate"));
				vo.setNodeName(rs.getString("DomainUID"));
				vo.setLabel(rs.getString("CategoryUID"));
				vo.setSequence(rs.getString("FrequencyUID"));
				vo.setTimeout(rs.getString("SuppressJobDomain"));
				vo.setOwner(rs.getString("TxDateRule"));
				vo.setRetryLimit(rs.getInt("TXOffsetDay"));
				vo.setDescription(rs.getString("Status"));
				vo.setServiceName(rs.getString("XMLData"));
				vo.setFlowKey(rs.getString("BypassError"));
			} else {
				// Discarding the new object makes "no such flow" show up as null, not as an empty
				// VOJobFlow.
				vo = null;
			}
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
			// Returning from the catch block still runs the finally block, so the access is
			// released.
			return null;
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return vo;
	}

	/**
	 * List receive file.
	 */
	public List listReceiveFiles(String taskUid, String jobUid) {
		// Returns null, not an empty list, when taskUid is null or jobUid is empty; callers must
		// tell that apart from an empty result.
		if (taskUid == null || jobUid.length() < 1)
			return null;
		List files = new ArrayList();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			String sql = "SELECT "
					+ "ControlFileName, FileCreatedDatetime, ReceiveFileName, CurrentPath, FileReceivedDatetime, RecordCount, FileSize "
					+ "FROM " + "ReceiveFileLog" + " WHERE " + "TaskUID = '" + taskUid.trim() + "'" + " AND " + "JobUID = '" + jobUid + "'";
			rs = access.executeQuery(sql);
			while (rs.next()) {
				// FileItem properties are reused for log columns: note ControlFileName, fileExt
				// FileCreatedDatetime, directory ReceiveFileName, fileName CurrentPath, filePath
				// FileReceivedDatetime, owner RecordCount and status FileSize.
				// insertReceiveFileLogs and updateReceiveFilePath read the same properties back.
				FileItem fi = new FileItem();
				fi.setNote(rs.getString("ControlFileName"));
				fi.setFileExt(rs.getString("FileCreatedDatetime"));
				fi.setDirectory(rs.getString("ReceiveFileName"));
				fi.setFileName(rs.getString("CurrentPath"));
				fi.setFilePath(rs.getString("FileReceivedDatetime"));
				// getInt gives 0 for NULL, so a missing record count or file size shows up as "0",
				// not as an empty string.
				fi.setOwner(rs.getInt("RecordCount") + "");
				fi.setStatus(rs.getInt("FileSize") + "");

				files.add(fi);
			}
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}

		return files;
	}

	/**
	 * Archive a task into TaskLog and delete it.
	 * 
	 * @param taskUid
	 *            the task uid
	 * @return true, if successful
	 */
	public boolean archiveAndDeleteTask(String taskUid) {
		boolean b = false, b1 = false;
		JDBCAccess access = null;
		try {
			while (true) {
				access = ConnectionPool.getInstance().getAccess(getClass());
				if (access.isConnected()) {
					break;
				}
				ConnectionPool.getInstance().releaseAccess(getClass(), access);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
					JCSLog.log(2, getClass(), "Interrupted.");
				}
			}
			StringBuffer sb = new StringBuffer();
			// The same column list from generateRequestId names both the TaskLog target columns
			// and the selected Task columns, so values line up by name; which optional columns are
			// included depends on SystemContext flags at call time.
			sb.append("INSERT INTO TaskLog (" + generateRequestId() + ")");
			sb.append(" SELECT " + generateRequestId());
			sb.append(" FROM Task WHERE TaskUID = '" + taskUid + "'");
			b = access.executeUpdate(sb.toString());
			// If the copy fails, any TaskLog row already stored for this TaskUID is deleted and
			// the copy is retried once; if that also fails, Task is left untouched.
			if (!b) {
				access.executeUpdate("DELETE FROM TaskLog WHERE TaskUID = '" + taskUid + "'");
				b = access.executeUpdate(sb.toString());
			}
			// Task and its dependency rules are deleted only after a successful copy; the result
			// reflects the copy and the Task delete, not the dependency-rule delete.
			if (b) {
				b1 = access.executeUpdate("DELETE FROM Task WHERE TaskUID = '" + taskUid + "'");
				access.executeUpdate("DELETE FROM TaskDependencyRule WHERE TaskUID = '" + taskUid + "'");
			}

		} catch (Exception ex) {
			// Any exception, including one raised while waiting for a connection, is logged and
			// reported as false.
			JCSLog.logException(getClass(), ex);
			return false;
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		// Example: copy succeeds and Task delete succeeds gives true; copy succeeds but the Task
		// delete fails gives false although TaskLog already holds the row.
		if (b && b1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Delete tasks and their dependency rules specified by job UID.
	 * 
	 * @param jobAndFlowUid
	 * @return true, if successful
	 */
	public boolean deleteTasksByJob(String jobAndFlowUid) {
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Removes every task whose JobAndFlowUID matches, then dependency rules whose
			// DepJobUID equals the same UID; only the Task delete decides the result.
			boolean b = access.executeUpdate("DELETE FROM Task WHERE JobAndFlowUID ='" + jobAndFlowUid + "'");
			access.executeUpdate("DELETE FROM TaskDependencyRule WHERE DepJobUID ='" + jobAndFlowUid + "'");
			return b;
		} catch (Exception e) {
			JCSLog.logException(getClass(), e);
			return false;
		} finally {
			// The null check is redundant after the wait loop but keeps the release guarded.
			if (access != null) {
				ConnectionPool.getInstance().releaseAccess(getClass(), access);
				access = null;
			}
		}
	}

	/**
	 * Return TaskJobLog info, who has max running count;
	 * 
	 */
	protected HashMap getTaskJobResult(String taskUid, String jobUid) {
		// Summarizes the TaskJobLog rows of one task and job by the run with the highest
		// RunningCount; jobStatus starts at "E" so a failed read reports an error.
		int maxRunningcount = 0;
		int returnCode = 0;
		int runningcount = 0;
		int rerunStep = 0;
		boolean exist = false;
		String jobStatus = "E";
		HashMap map = new HashMap();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			StringBuilder sqlSb = new StringBuilder();
			sqlSb.append("SELECT RunningCount, JobStatus, JobStatus, ");
			sqlSb.append("ReturnCode, RerunStep FROM TaskJobLog WHERE TaskUID = '").append(taskUid.trim()).append("' AND ");
			sqlSb.append("JobUID = '").append(jobUid).append("' ORDER By RunningCount");
			
			rs = access.executeQuery(sqlSb.toString());
			while (rs.next()) {
				exist = true;
				// Rows arrive ordered by RunningCount and the strict > test keeps the first row
				// holding the largest value. Rows with RunningCount 0 or below are never taken, so
				// if every row has 0, exist is true but the result reports E with 999.
				if (rs.getInt("RunningCount") > maxRunningcount) {
					runningcount = rs.getInt("RunningCount");
					maxRunningcount = rs.getInt("RunningCount");
					jobStatus = rs.getString("JobStatus");
					returnCode = rs.getInt("ReturnCode");
					rerunStep = rs.getInt("RerunStep");
				}
			}
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
			// Even on a query error the map is filled: an S status keeps its own return code,
			// anything else reports E with ReturnCode 999.
			if (jobStatus.equalsIgnoreCase("S")) {
				map.put("JobStatus", "S");
				map.put("ReturnCode", returnCode + "");
				map.put("RunningCount", runningcount + "");
				map.put("RerunStep", rerunStep + "");
			} else {
				map.put("JobStatus", "E");
				map.put("ReturnCode", "999");
				map.put("RunningCount", runningcount + "");
				map.put("RerunStep", rerunStep + "");
			}
			return map;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		// No matching rows returns an empty map, so callers must allow for missing JobStatus,
		// ReturnCode, RunningCount and RerunStep keys.
		if (!exist) {
			return map;
		}
		// Any status other than S (case-insensitive) is normalized to E with ReturnCode 999,
		// dropping the logged code. Example: the top row has RunningCount 3, JobStatus "s",
		// ReturnCode 4 and RerunStep 2, so the map becomes S, "4", "3", "2".
		if (jobStatus.equalsIgnoreCase("S")) {
			map.put("JobStatus", "S");
			map.put("ReturnCode", returnCode + "");
			map.put("RunningCount", runningcount + "");
			map.put("RerunStep", rerunStep + "");
		} else {
			map.put("JobStatus", "E");
			map.put("ReturnCode", "999");
			map.put("RunningCount", runningcount + "");
			map.put("RerunStep", rerunStep + "");
		}
		return map;
	}

	/**
	 * Checks whether the latest logged run of a step succeeded; taskUid is trimmed, so it must not
	 * be null.
	 */
	protected boolean isStepSuccessful(String taskUid, String jobUid, String stepUid) {
		String stepStatus = "E";
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Descending RunningCount plus a single read takes only the newest run's status; no
			// row or a query error leaves "E", so the step counts as unsuccessful.
			rs = access.executeQuery("SELECT StepStatus FROM TaskStepLog WHERE TaskUID = '" + taskUid.trim() + "' AND " + "JobUID = '"
					+ jobUid + "' AND StepUID = '" + stepUid + "' ORDER BY RUNNINGCOUNT DESC");
			while (rs.next()) {
				stepStatus = rs.getString("StepStatus");
				break;
			}
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		// Case-insensitive, so "s" counts as success as well.
		return stepStatus.equalsIgnoreCase("S");
	}

	/**
	 * Update the path of a receive file.
	 */
	public boolean updateReceiveFilePath(String taskUid, String jobUid, FileItem item) {
		// The new path travels in FileItem.fileName and the key in FileItem.directory, as in
		// listReceiveFiles; line feeds are removed from the path before it is written.
		String filePath = item.getFileName().replaceAll("\\n", "");
		boolean b = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			String sql = "UPDATE ReceiveFileLog SET CurrentPath = ? WHERE TaskUID = ? AND ReceiveFileName = ? AND JobUID = ?";
			// executeBoundUpdate reports true once the statement runs, so true does not prove that
			// a ReceiveFileLog row matched.
			b = executeBoundUpdate(access, sql, filePath, taskUid, item.getDirectory(), jobUid);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return b;
	}

	/**
	 * Stamps start date, start time and status on the TaskJobLog row of one run. Unlike most
	 * writers here, it returns true only when at least one row was actually updated.
	 */
	public boolean updateTaskJobStart(String taskUid, String jobUid, int runningCount, String jobStatus, int currentDate, int currentTime) {
		boolean b = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// RunningCount picks the run, so the row for this run must already exist for the
			// update to report success.
			b = access.executeUpdateCount("UPDATE TaskJobLog SET StartDate = " + currentDate + ", StartTime = " + currentTime + ", JobStatus = '"
					+ jobStatus + "' " + "WHERE TaskUID = '" + taskUid + "' AND JobUID ='" + jobUid + "' AND " + "RunningCount = " + runningCount) > 0;
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return b;
	}

	/**
	 * Writes end date, end time, status, return code and elapsed seconds to the TaskJobLog row of
	 * one run. task.getDetail() serves as the TaskUID and task.getStepUid() as the JobUID in both
	 * statements.
	 */
	public boolean updateTaskJobEnd(JCSTask task, String jobStatus, int currentDate, int currentTime, int runningCount, int returnCode) {
		int startDate = 0;
		int startTime = 0;
		ResultSet rsJob = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			try {
				// The start is taken from the first matching TaskStepLog row; a lookup error is
				// ignored and leaves start date and time at 0.
				rsJob = access.executeQuery(
						"SELECT * FROM TaskStepLog WHERE TaskUID = '" + task.getDetail() + "' AND " + "JobUID = '" + task.getStepUid() + "'");
				if (rsJob.next()) {
					startDate = rsJob.getInt("StartDate");
					startTime = rsJob.getInt("StartTime");
				}
			} catch (SQLException e) {
			}
			// Both integer pairs go through SystemDataGenerator.parseDateTime; if the start cannot
			// be turned into a Calendar, ElapsedTime stays 0.
			Calendar startCal = SystemDataGenerator.parseDateTime(startDate + "", startTime + "");
			long jobRunningTime = 0;
			Calendar currentCal = SystemDataGenerator.parseDateTime(currentDate + "", currentTime + "");
			// Elapsed time is whole seconds: if start and end parse to the same day at 12:00:00
			// and 12:01:30, ElapsedTime is 90.
			if (startCal != null)
				jobRunningTime = (currentCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000;
			access.executeUpdate("UPDATE TaskJobLog SET EndDate = " + currentDate + ", EndTime = " + currentTime + ", JobStatus = '" + jobStatus
					+ "', " + "ElapsedTime = " + jobRunningTime + ", ReturnCode = " + returnCode + " WHERE TaskUID = '" + task.getDetail()
					+ "' AND JobUID = '" + task.getStepUid() + "' AND " + "RunningCount = " + runningCount);
		} finally {
			if (rsJob != null) {
				try {
					rsJob.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		// The result is true whatever the UPDATE outcome, so callers cannot detect a failed write
		// from it.
		return true;
	}

	/**
	 * Returns every DomainVariable row of a domain keyed by upper-cased VariableName; null for a
	 * null or empty domainUid and an empty map on failure. Names that differ only in case
	 * collapse, and the last row read wins.
	 */
	public HashMap getConnectionLibPathsMap(String domainUid) {
		if (domainUid == null || domainUid.length() < 1)
			return null;
		HashMap map = new HashMap();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			String sql = "SELECT * FROM DomainVariable WHERE DomainUID = '" + domainUid.trim() + "'";
			rs = access.executeQuery(sql);
			// Upper-case keys match the upper-cased names that parseStepVariables collects and the
			// UPPER(variableName) test in updateDomainVariables.
			while (rs.next())
				map.put(rs.getString("VariableName").toUpperCase(), rs.getString("VariableValue"));
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return map;
	}

	/**
	 * Update domain variables. Updated entries are removed from the given map
	 * and returned.
	 */
	public HashMap updateDomainVariables(String domainUid, HashMap variables) {
		if (domainUid == null || domainUid.length() < 1)
			return null;
		// Splits the input in two: keys whose UPDATE changed a row are removed from the caller's
		// variables map and kept in this copy, while keys that matched nothing stay in variables
		// and are removed from the copy. The caller's map is changed in place.
		HashMap updatedVariables = new HashMap(variables);
		PreparedStatement pst = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// UPPER(variableName)=? only matches when the key is already upper case, as the keys
			// collected by parseStepVariables are.
			pst = access.getConnection().prepareStatement(
					"UPDATE domainVariable SET variableValue=? WHERE domainUid=? AND UPPER(variableName)=?");
			Iterator it = variables.entrySet().iterator();
			// The key list records batch order so that counts[i] can be mapped back to the key
			// that produced it.
			LinkedList ll = new LinkedList();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				pst.setString(1, (String) entry.getValue());
				pst.setString(2, domainUid);
				pst.setString(3, ((String) entry.getKey()));
				pst.addBatch();
				ll.add(((String) entry.getKey()));
				pst.clearParameters();
			}
			int[] counts = pst.executeBatch();
			// A count of 0, SUCCESS_NO_INFO or EXECUTE_FAILED counts as not updated. Example:
			// input {A=1, B=2} where only A exists leaves variables as {B=2} and returns {A=1}.
			for (int i = 0; i < counts.length; i++)
				if (counts[i] != 0 && counts[i] != PreparedStatement.SUCCESS_NO_INFO && counts[i] != PreparedStatement.EXECUTE_FAILED)
					variables.remove(ll.get(i));
				else
					updatedVariables.remove(ll.get(i));
		} catch (SQLException e) {
			// If preparing or executing the batch throws, the removal loop never runs: variables
			// stays unchanged and the returned copy still holds every input key.
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (pst != null) {
				try {
					pst.close();
					pst = null;
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return updatedVariables;
	}

	/**
	 * Business-entity counterpart of getConnectionLibPathsMap: null for a null or empty UID,
	 * upper-cased names as keys, an empty map on failure.
	 */
	public HashMap getBusEntityVariables(String busEntityUid) {
		if (busEntityUid == null || busEntityUid.length() < 1)
			return null;
		HashMap map = new HashMap();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			String sql = "SELECT VariableName, VariableValue FROM BusEntityVariable WHERE BusEntityUID = '" + busEntityUid.trim() + "'";
			rs = access.executeQuery(sql);
			while (rs.next())
				map.put(rs.getString("VariableName").toUpperCase(), rs.getString("VariableValue"));
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return map;
	}

	/**
	 * Update business entity variables. Updated entries are removed from the
	 * given map and returned.
	 */
	public HashMap updateBusEntityVariables(String busEntityUid, HashMap variables) {
		if (busEntityUid == null || busEntityUid.length() < 1)
			return null;
		// Same split as updateDomainVariables against busEntityVariable: updated keys leave the
		// caller's map and stay in the returned copy, unmatched keys do the opposite.
		HashMap updatedVariables = new HashMap(variables);
		PreparedStatement pst = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			pst = access.getConnection().prepareStatement(
					"UPDATE busEntityVariable SET variableValue=? WHERE busEntityUid=? AND UPPER(variableName)=?");
			Iterator it = variables.entrySet().iterator();
			LinkedList ll = new LinkedList();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				pst.setString(1, (String) entry.getValue());
				pst.setString(2, busEntityUid);
				pst.setString(3, ((String) entry.getKey()));
				pst.addBatch();
				ll.add(((String) entry.getKey()));
				pst.clearParameters();
			}
			int[] counts = pst.executeBatch();
			for (int i = 0; i < counts.length; i++)
				if (counts[i] != 0 && counts[i] != PreparedStatement.SUCCESS_NO_INFO && counts[i] != PreparedStatement.EXECUTE_FAILED)
					variables.remove(ll.get(i));
				else
					updatedVariables.remove(ll.get(i));
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (pst != null) {
				try {
					pst.close();
					pst = null;
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return updatedVariables;
	}

	/**
	 * Query the XMLData of a task.
	 */
	public String getTaskXmlData(String taskUid) {
		// Returns "" for a null or empty UID and when no row matches; a NULL XMLData column yields
		// null, and with several rows the last one wins.
		if (taskUid == null || taskUid.length() < 1)
			return "";
		String xmldata = "";
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			String sql = "SELECT XMLData FROM Task WHERE TaskUID ='" + taskUid.trim() + "'";
			rs = access.executeQuery(sql);
			while (rs.next()) {
				xmldata = rs.getString("XMLData");
			}
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return xmldata;
	}

	/**
	 * Reads the AgentUID recorded for one run of a job in a task; "" when no row matches.
	 */
	public String getTaskJobAgentUid(String taskUid, String jobUid, int runingCount) {
		String sql = null;
		String agentUid = "";
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			sql = "SELECT AgentUID FROM TaskJobLog WHERE TaskUID='" + taskUid + "' AND JobUID='" + jobUid + "' AND RunningCount=" + runingCount;

			rs = access.executeQuery(sql);
			if (rs.next()) {
				agentUid = rs.getString("AgentUID");
			}

		} catch (SQLException e) {
			// Unlike the other methods, a SQL error here is printed to standard error rather than
			// sent to JCSLog.
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return agentUid;
	}

	/**
	 * True only when the task exists and its status is exactly "W" (case-sensitive); a missing
	 * task or a failed query gives false.
	 */
	public boolean isTaskWaiting(String taskUid) {
		String taskStatus = "";
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			String sql = "SELECT TaskStatus FROM Task WHERE TaskUID ='" + taskUid.trim() + "'";
			rs = access.executeQuery(sql);
			while (rs.next()) {
				taskStatus = rs.getString("TaskStatus");
			}
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		// Constant-first equals avoids a NullPointerException when TaskStatus is NULL.
		return "W".equals(taskStatus);
	}

	/**
	 * Return a boolean value to denote whether a task has finished its
	 * processing.
	 *
	 * @param taskUid
	 *            Task UID
	 * @return true: yes, false: no;
	 */
	public boolean isTaskFinished(String taskUid) {
		boolean b = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Statuses S, E and T count as finished; a missing task or any exception returns
			// false.
			String queryString = "SELECT 1 FROM Task WHERE TaskUID = '" + taskUid + "' AND TaskStatus IN ('S', 'E', 'T')";
			ResultSet rs = access.executeQuery(queryString);
			if (rs.next()) {
				b = true;
			}
		} catch (Exception e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return b;
	}

	/**
	 * Query job step.
	 */
	public JCSJobStepList getJobSteps(String jobUid) {
		List steps = new ArrayList();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT * FROM JobStep WHERE JobUID='" + jobUid.trim() + "'");
			while (rs.next()) {
				// buildJobStep turns each JobStep row into a JCSJobStep; a column read failure
				// there leaves the step partly filled but still added.
				steps.add(buildJobStep(rs));
			}
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		// Sorting uses JCSJobStep's natural ordering after the access is released; a failed query
		// yields an empty step list, not null.
		Collections.sort(steps);
		return new JCSJobStepList((JCSJobStep[]) steps.toArray(new JCSJobStep[0]));
	}

	/**
	 * Stores the compressed output of one step run and, on success, removes the temporary copies
	 * on the server and on the agent. The row is keyed by jcsXml's TaskStepLogUID, which
	 * saveTaskStepLog sets, so that method must run first.
	 */
	public boolean saveStepOutput(TrinityJCSXML jcsXml, String stepOutput, VOJCSAgent vo) {
		String logClearSt = null, reportName = null;
		boolean b = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		boolean exist = false;
		ResultSet rs = null;
		PreparedStatement pst = null;
		try {
			// The key is bound through prepareBound; any row found is logged as a duplicate and
			// its content replaced.
			pst = prepareBound(access, "SELECT TaskStepLogUID FROM TaskStepOutputLog WHERE TaskStepLogUID = ?", jcsXml.getTaskStepLogUid());
			rs = pst.executeQuery();
			while (rs.next()) {
				String tmpUid = rs.getString("TaskStepLogUID");
				if (tmpUid != null) {
					exist = true;
					JCSLog.log(1, getClass(), "TaskStepOutputLog Duplicated TaskStepLogUID[" + tmpUid + "].");
				}
			}
			String sql = "";
			// Both statements list LogContent before TaskStepLogUID, so the same storeBlob call
			// with the bytes then the UID serves either branch.
			if (exist)
				sql = "UPDATE TaskStepOutputLog SET LogContent = ? WHERE TaskStepLogUID = ?";
			else
				sql = "INSERT INTO TaskStepOutputLog (LogContent, TaskStepLogUID) VALUES (?, ?);";

			// The output text is gzip-compressed in memory before storage, so the whole output is
			// held as bytes at once.
			GZIPHandler gzip = new GZIPHandler();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			gzip.writeGzipString(os, stepOutput);
			b = access.storeBlob(sql, os.toByteArray(), jcsXml.getTaskStepLogUid());
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (pst != null) {
				try {
					pst.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		if (b) {
			// "queryfile" reports (any case) are named by their query file, others by step UID;
			// example: task T1 and step S1 give the file <serverTmpPath>/T1S1.out and the agent
			// command clear[T1S1].
			if ("queryfile".equalsIgnoreCase(jcsXml.getReportType())) {
				reportName = jcsXml.getQueryFileName();
			} else {
				reportName = jcsXml.getStepUid();
			}
			// The temporary file is deleted only after a successful store; the result of delete is
			// not checked.
			File deleteFile = new File(serverTmpPath + System.getProperty("file.separator") + jcsXml.getTaskUid() + reportName + ".out");
			deleteFile.delete();

			logClearSt = "clear[" + jcsXml.getTaskUid() + reportName + "]";
			// Agent communication failures are logged and do not change the returned value, which
			// reflects only the database write.
			try {
				this.sendCommandToAgent2(buildAgentParams(vo), logClearSt);
			} catch (Exception e) {
				JCSLog.logException(getClass(), e);
			}
		}
		return b;
	}

	/**
	 * Translates an agent record into the parameter map that the agent sender expects: the agent's
	 * osName goes out as JCS_AGENT_IP, its port as text, and the three handshake values come from
	 * this instance.
	 */
	public HashMap buildAgentParams(VOJCSAgent agent) {
		HashMap map = new HashMap();
		map.put("JCS_AGENT_IP", agent.getOsName());
		map.put("JCS_AGENT_PORT", agent.getPort() + "");
		map.put("JCS_AGENT_IDENTITY", agentIdentity);
		map.put("JCS_AGENT_XMLLENGTH", agentXmlLength);
		map.put("JCS_AGENT_XMLDIGEST", agentXmlDigest);
		// The SSL flag is derived from the agent's online state and sent as the text "true" or
		// "false".
		map.put("JCS_AGENT_ISSSL", agent.isOnline() ? "true" : "false");
		// The location field holds XML parsed by XMLDataUtility; lower-case "encoding" takes
		// priority over "ENCODING", and values of length 0 or 1 are ignored. A
		// NullPointerException during parsing is logged and the map returned without ENCODING.
		if (agent.getLocation() != null && agent.getLocation().length() > 1) {
			try {
				XMLDataUtility utility = new XMLDataUtility();
				HashMap encodingMap = utility.toMap(agent.getLocation());
				if (encodingMap.get("encoding") != null && ((String) encodingMap.get("encoding")).length() > 1)
					map.put("ENCODING", ((String) encodingMap.get("encoding")).toString());
				else if (encodingMap.get("ENCODING") != null && ((String) encodingMap.get("ENCODING")).length() > 1)
					map.put("ENCODING", ((String) encodingMap.get("ENCODING")).toString());
			} catch (NullPointerException ne) {
				JCSLog.logException(getClass(), ne);
			}
		}
		return map;
	}

	/**
	 * Replaces the XMLData of one TaskStepLog row. True means the statement executed, not that a
	 * row matched.
	 */
	public boolean updateTaskStepXmlData(String taskUid, int runningCount, String jobUid, String stepUid, String XMLData) {
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// runningCount is an int and is written into the SQL text; the remaining values are
			// bound.
			String sql = "UPDATE TaskStepLog SET XMLData = ? WHERE TaskUID = ? AND RunningCount = " + runningCount
					+ " AND JobUID = ? AND StepUID = ?";
			return executeBoundUpdate(access, sql, XMLData, taskUid, jobUid, stepUid);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
	}

	/**
	 * Returns one run of TaskJobLog as strings under keys status, code, startdate, starttime,
	 * enddate and endtime.
	 */
	public HashMap getTaskJobLog(String taskUid, String jobUid, int runningCount) {
		String status = "";
		int code = -1;
		int startDate = 0;
		int startTime = 0;
		int endDate = 0;
		int endTime = 0;
		ResultSet rs = null;
		HashMap map = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT * FROM TaskJobLog WHERE TaskUID = '" + taskUid + "' AND JobUID = '" + jobUid + "' AND "
					+ "RunningCount = " + runningCount);
			if (rs.next()) {
				status = rs.getString("JobStatus");
				code = rs.getInt("ReturnCode");
				startDate = rs.getInt("StartDate");
				startTime = rs.getInt("StartTime");
				endDate = rs.getInt("EndDate");
				endTime = rs.getInt("EndTime");
			}
		} catch (SQLException e) {
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		// The map is built even if the row is missing or the query failed (errors are dropped
		// silently): status "", code "-1" and zeros for the times. A NULL JobStatus is stored as
		// null.
		map = new HashMap();
		map.put("status", status);
		map.put("code", code + "");
		map.put("startdate", startDate + "");
		map.put("starttime", startTime + "");
		map.put("enddate", endDate + "");
		map.put("endtime", endTime + "");
		return map;
	}

	/**
	 * Update the tx date of the target meta tables of a job or job flow whose
	 * UpdateTxDateFlag is set.
	 *
	 * @param jobOrFlow
	 *            "job" or otherwise job flow
	 * @param targetUid
	 *            Job or JobFlow UID
	 * @param txDate
	 *            the tx date
	 */
	public boolean updateMetaTableTxDates(String jobOrFlow, String targetUid, String txDate) {
		boolean b = false;
		ResultSet rs = null;
		// "job" in any case selects JobTargetMetaTable keyed by JobUID; any other value selects
		// FlowTargetMetaTable keyed by JobFlowUID.
		String targetTable = jobOrFlow.equalsIgnoreCase("job") ? "JobTargetMetaTable" : "FlowTargetMetaTable";
		String targetTableColumn = jobOrFlow.equalsIgnoreCase("job") ? "JobUID" : "JobFlowUID";
		JDBCAccess access = null;
		int count = 0;
		List metaTableList = new ArrayList();
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			try {
				rs = access.executeQuery("SELECT * FROM " + targetTable + " WHERE " + targetTableColumn + "='" + targetUid + "'");
				while (rs.next()) {
					// JobAndFlowTargetMetaTable setters are reused: flowUid holds the job or flow
					// UID, jobUid the MetaTableUID and targetUid the UpdateTxDateFlag.
					JobAndFlowTargetMetaTable jfvo = new JobAndFlowTargetMetaTable();
					jfvo.setFlowUid(rs.getString(targetTableColumn));
					jfvo.setJobUid(rs.getString("MetaTableUID"));
					jfvo.setTargetUid(rs.getString("UpdateTxDateFlag"));
					metaTableList.add(jfvo);
					count++;
				}
				// The result becomes true only once the SELECT completes; a failed SELECT is
				// ignored, leaves false and skips the upserts.
				b = true;
			} catch (SQLException e) {
			}
			// With no linked meta tables the method still returns true, since nothing needed
			// updating.
			if (count != 0) {
				JobAndFlowTargetMetaTable vo = null;
				for (Iterator i = metaTableList.iterator(); i.hasNext();) {
					vo = (JobAndFlowTargetMetaTable) i.next();
					// Only rows with flag "1" are upserted: UPDATE first, INSERT only when the
					// UPDATE changed no row. A failed INSERT is logged and turns the result false,
					// but the loop goes on with the remaining tables.
					if (vo.getTargetUid().equalsIgnoreCase("1")) {
						if ((access.executeUpdateCount(
								"UPDATE MetaTableTxDate SET TXDate='" + txDate + "' WHERE MetaTableUID='" + vo.getJobUid() + "'")) <= 0) {
							if (!access.executeUpdate(
									"INSERT INTO MetaTableTxDate (MetaTableUID, TXDate) VALUES ('" + vo.getJobUid() + "', '" + txDate + "')")) {
								JCSLog.log(2, getClass(), "Updsert " + vo.getJobUid() + " as by " + vo.getFlowUid() + " failed. ");
								b = false;
							}
						}
					}
				}
			}
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return b;
	}

	/**
	 * Upsert the tx date of a job in the JobTxDate table.
	 * 
	 * @param jobuid
	 * @param txDate
	 * @param lastTaskDate
	 * @param lastTaskTime
	 * @return true, if successful
	 */
	public boolean upsertJobTxDate(String jobuid, String txDate, int lastTaskDate, int lastTaskTime) {
		boolean b = false;
		int count = 0;
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			try {
				// Counting rows decides between UPDATE and INSERT; any count above zero takes the
				// UPDATE branch.
				rs = access.executeQuery("SELECT * FROM JobTxDate WHERE JobUID='" + jobuid + "'");
				while (rs.next())
					count++;
			} catch (SQLException e) {
				// A failed existence check returns false without writing; the finally block still
				// releases the access.
				JCSLog.logException(getClass(), e);
				return false;
			}
			StringBuffer sb = new StringBuffer();
			if (count != 0) {
				sb.append("UPDATE JobTxDate SET TXDate='" + txDate + "'");
				// LastTaskDate and LastTaskTime are written only while SystemContext.workerReady
				// is set, the same flag getTxDateInfo checks before reading them. Example with the
				// flag off: INSERT INTO JobTxDate (JobUID, TXDate) VALUES ('<job>', '<txDate>').
				if (SystemContext.workerReady) {
					sb.append(", LastTaskDate=" + lastTaskDate + " , LastTaskTime=" + lastTaskTime);
				}
				sb.append(" WHERE JobUID='" + jobuid + "'");
			} else {
				sb.append("INSERT INTO JobTxDate (JobUID, TXDate");
				if (SystemContext.workerReady) {
					sb.append(", LastTaskDate, LastTaskTime");
				}
				sb.append(") VALUES ('" + jobuid + "', '" + txDate + "'");
				if (SystemContext.workerReady) {
					sb.append(", " + lastTaskDate + ", " + lastTaskTime);
				}
				sb.append(")");
			}
			b = access.executeUpdate(sb.toString());
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return b;
	}

	/**
	 * Flow counterpart of upsertJobTxDate, but the extra columns are gated by
	 * SystemContext.schedulerRunning, and a failed existence check is ignored silently, so the
	 * INSERT branch is tried.
	 */
	public boolean upsertJobFlowTxDate(String jobFlowUid, String txDate, int lastTaskDate, int lastTaskTime) {
		boolean b = false;
		int count = 0;
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			try {
				// Any matching row leads to UPDATE; none, or a failed query, leads to INSERT.
				rs = access.executeQuery("SELECT * FROM JobFlowTxDate WHERE JobFlowUID='" + jobFlowUid + "'");
				while (rs.next())
					count++;
			} catch (SQLException e) {
			}
			StringBuffer sb = new StringBuffer();
			if (count != 0) {
				sb.append("UPDATE JobFlowTxDate SET TXDate='" + txDate + "'");
				if (SystemContext.schedulerRunning) {
					sb.append(", LastTaskDate=" + lastTaskDate + " , LastTaskTime=" + lastTaskTime);
				}
				sb.append(" WHERE JobFlowUID='" + jobFlowUid + "'");
			} else {
				sb.append("INSERT INTO JobFlowTxDate (JobFlowUID, TXDate");
				if (SystemContext.schedulerRunning) {
					sb.append(", LastTaskDate, LastTaskTime");
				}
				sb.append(") VALUES ('" + jobFlowUid + "', '" + txDate + "'");
				if (SystemContext.schedulerRunning) {
					sb.append(", " + lastTaskDate + ", " + lastTaskTime);
				}
				sb.append(")");
			}
			b = access.executeUpdate(sb.toString());
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return b;
	}

	/**
	 * Stores the job's last completion as text "yyyy-MM-dd HH:mm" built from integer date and
	 * time; true reflects the executeUpdate result.
	 */
	public boolean updateJobLastDoneDateTime(String jobUid, int date, int time) {
		boolean b = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// The integers are split by division: date 12345678 gives year 1234, month 56, day 78;
			// time 93015 gives hour 9, minute 30, and the seconds are dropped.
			int year = date / 10000;
			int month = (date % 10000) / 100;
			int day = (date % 10000) % 100;
			int hour = time / 10000;
			int min = ((time % 10000) / 100);
			// Parts below 10 get a leading zero, so hour 9 and minute 5 become " 09:05"; the time
			// string begins with the space that separates it from the date.
			String sysDate = year + "-" + (month > 9 ? month : "0" + month) + "-" + (day > 9 ? day : "0" + day);
			String sysTime = " " + (hour > 9 ? hour : "0" + hour) + ":" + (min > 9 ? min : "0" + min);
			b = access.executeUpdate("UPDATE JobExecution SET LastDoneDateTime = '" + sysDate + sysTime + "' WHERE JobUID = '" + jobUid + "'");
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return b;
	}

	/**
	 * Update the average run time of the job in the alert table.
	 * 
	 * @param jobUid
	 */
	public void updateJobAverageTime(String jobUid, String taskUid) {
		String SQL = null;
		JDBCAccess access = null;
		int avgTime = 0;
		int currentRunMinute = 0;
		int newAvgTime = 0;
		int currentRunTime = 0;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}

		try {
			// Sums elapsed seconds of the steps from the first run only (runningcount 1) of this
			// task and job; a zero or missing sum returns early without touching jobalert, and the
			// finally block still releases the access.
			SQL = "SELECT CAST(SUM(elapsedtime) AS int) FROM tasksteplog WHERE taskuid = '" + taskUid
					+ "' AND runningcount = 1 AND jobuid = '" + jobUid + "'";
			ResultSet rs = null;
			rs = access.executeQuery(SQL);
			while (rs.next()) {
				currentRunTime = rs.getInt(1);
				break;
			}
			rs.close();
			// getInt returns 0 for a NULL sum, so a job with no logged steps also exits here.
			if (currentRunTime == 0)
				return;

			SQL = "SELECT avgtime FROM jobalert WHERE jobuid = '" + jobUid + "'";
			rs = access.executeQuery(SQL);
			while (rs.next()) {
				avgTime = rs.getInt(1);
				break;
			}
			rs.close();
			// Seconds are rounded up to whole minutes: 125 seconds gives 3, 120 gives 2.
			if (currentRunTime % 60 > 0) {
				currentRunMinute = (currentRunTime / 60) + 1;
			} else {
				currentRunMinute = currentRunTime / 60;
			}
			// The new average is the mean of old and current minutes, rounded up: old 4 and
			// current 3 give 4; without a jobalert row old stays 0, 0 and 3 give 2, and the UPDATE
			// then matches no row.
			if ((avgTime + currentRunMinute) % 2 > 0) {
				newAvgTime = (avgTime + currentRunMinute) / 2 + 1;
			} else {
				newAvgTime = (avgTime + currentRunMinute) / 2;
			}
			SQL = "UPDATE jobalert SET avgtime = " + newAvgTime + " WHERE jobuid = '" + jobUid + "'";
			access.executeUpdate(SQL);
		} catch (SQLException sqle) {
			// Only the message of a SQL error is logged, without the stack trace.
			JCSLog.logError(getClass(), sqle.getMessage());
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}

	}

	/**
	 * Packs one JobStep row into JCSJobStep's general-purpose setters: StepUID to code, StepSeq to
	 * order, StepName to name, Description to script, JobUID to owner, StepType to action,
	 * SuccessRule to condition, SuccessValue1 to maxRetry, SuccessValue2 to timeout, XMLData to
	 * expression, and Activate to label as text. buildStepParams and the TaskStepLog writers read
	 * action, expression, owner, code and order back; a failed read stops filling and returns the
	 * partial step.
	 */
	private JCSJobStep buildJobStep(ResultSet rs) {
		JCSJobStep step = new JCSJobStep();
		try {
			step.setCode(rs.getString("StepUID"));
			step.setOrder(rs.getInt("StepSeq"));
			step.setName(rs.getString("StepName"));
			step.setScript(rs.getString("Description"));
			step.setOwner(rs.getString("JobUID"));
			step.setAction(rs.getString("StepType"));
			step.setCondition(rs.getString("SuccessRule"));
			step.setMaxRetry(rs.getInt("SuccessValue1"));
			step.setTimeout(rs.getInt("SuccessValue2"));
			step.setExpression(rs.getString("XMLData"));
			step.setLabel(rs.getInt("Activate") + "");
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		}
		return step;
	}

	/**
	 * Insert receive file info into the database.
	 */
	public boolean insertReceiveFileLogs(String taskUid, String jobUid, String fileSourceUid, List files) {
		// Inserts one ReceiveFileLog row per FileItem, each with a fresh UUID. A row whose insert
		// fails only clears allSuccess so the remaining files are still tried, while any
		// exception, such as a NumberFormatException from toNumber, returns false at once and
		// leaves earlier rows in place.
		boolean allSuccess = true;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			for (Iterator i = files.iterator(); i.hasNext();) {
				FileItem item = (FileItem) i.next();
				String fItem = item.getFileName();
				// One trailing / or \ is cut from the path: "/data/in/" becomes "/data/in"; only a
				// single character is removed.
				if (fItem.endsWith("/") || fItem.endsWith("\\"))
					fItem = fItem.substring(0, fItem.length() - 1);
				String sql = "INSERT INTO " + "ReceiveFileLog"
						+ " (ReceiveFileLogUID, TaskUID, JobUID, ReceiveFileName, FileSourceUID, FileSize, FileCreatedDatetime, FileReceivedDatetime, RecordCount, FileStatus, CurrentPath, ControlFileName) VALUES "
						+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				// Property-to-column mapping mirrors listReceiveFiles: directory to
				// ReceiveFileName, status to FileSize and owner to RecordCount (both through
				// toNumber), fileExt to FileCreatedDatetime, filePath to FileReceivedDatetime,
				// remark to FileStatus, the trimmed fileName to CurrentPath and note to
				// ControlFileName.
				if (executeBoundUpdate(access, sql, UUIDGenerator.generate(), taskUid, jobUid, item.getDirectory(), fileSourceUid,
						toNumber(item.getStatus()), item.getFileExt(), item.getFilePath(), toNumber(item.getOwner()), item.getRemark(), fItem,
						item.getNote()) == false) {
					allSuccess = false;
				}
			}
		} catch (Exception e) {
			JCSLog.logException(getClass(), e);
			return false;
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return allSuccess;
	}

	/**
	 * Inserts or updates the TaskStepFullLog row for taskStepLogUid with the timing, status and
	 * return code from jcsXml plus the record counters. Counters, runningCount and the step order
	 * are written into the SQL text as numbers; the other values are bound.
	 */
	public boolean saveTaskStepFullLog(TrinityJCSXML jcsXml, JCSJobStep step, int runningCount, String taskStepLogUid, long recordRead,
			long recordInsert, long recordUpdate, long recordDelete, long recordError1, long recordError2, long recordError3) {
		boolean existed = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		boolean b = false;
		try {
			PreparedStatement pst = null;
			try {
				// A lookup error is ignored, so the method then tries an INSERT; an existing row
				// is logged as a duplicate.
				pst = prepareBound(access, "SELECT TaskStepLogUID FROM TaskStepFullLog WHERE TaskStepLogUID = ?", taskStepLogUid);
				ResultSet rs = pst.executeQuery();
				if (rs.next()) {
					taskStepLogUid = rs.getString("TaskStepLogUID");
					existed = true;
					JCSLog.log(1, getClass(), "TaskStepFullLog Duplicated TaskStepLogUID[" + taskStepLogUid + "].");
				}
			} catch (SQLException e) {
			} finally {
				if (pst != null) {
					try {
						pst.close();
					} catch (SQLException sqle) {
					}
				}
			}
			// toNumber turns null into a bound null and trims numeric text, so " 42" is bound as
			// 42.
			if (existed) {
				b = executeBoundUpdate(access, "UPDATE TaskStepFullLog SET StartDate = ?, StartTime = ?, EndDate = ?, EndTime = ?, ElapsedTime = ?, ReturnCode = ?"
						+ ", StepStatus = ?" + ", RecRead = " + recordRead + ", RecInsert = " + recordInsert
						+ ", RecUpdate = " + recordUpdate + ", RecDelete = " + recordDelete + ", RecError1 = " + recordError1 + ", RecError2 = "
						+ recordError2 + ", RecError3 = " + recordError3 + " WHERE TaskStepLogUID = ?",
						toNumber(jcsXml.getStartDate()), toNumber(jcsXml.getStartTime()), toNumber(jcsXml.getEndDate()), toNumber(jcsXml.getEndTime()),
						toNumber(jcsXml.getElapsedTime()), toNumber(jcsXml.getReturnCode()), jcsXml.getStepStatus(), taskStepLogUid);
			} else {
				b = executeBoundUpdate(access, "INSERT INTO TaskStepFullLog (TaskStepLogUID, TaskUID, RunningCount, JobUID,"
						+ "StepUID, StepSeq, StartDate, StartTime, EndDate, EndTime, ElapsedTime, ReturnCode, StepStatus, "
						+ "RecRead, RecInsert, RecUpdate, RecDelete, RecError1, RecError2, RecError3) " + "VALUES (?, ?, " + runningCount + ", ?, ?, "
						+ step.getOrder() + ", ?, ?, ?, ?, ?, ?, ?, " + recordRead + ", " + recordInsert + ", " + recordUpdate + ", " + recordDelete + ", "
						+ recordError1 + ", " + recordError2 + ", " + recordError3 + ")",
						taskStepLogUid, jcsXml.getTaskUid(), jcsXml.getJobUid(), jcsXml.getStepUid(),
						toNumber(jcsXml.getStartDate()), toNumber(jcsXml.getStartTime()), toNumber(jcsXml.getEndDate()), toNumber(jcsXml.getEndTime()),
						toNumber(jcsXml.getElapsedTime()), toNumber(jcsXml.getReturnCode()), jcsXml.getStepStatus());
			}
		} catch (NumberFormatException nfe) {
			// Non-numeric timing text from the agent raises NumberFormatException while the
			// arguments are built, before any statement runs; it is logged and the method returns
			// false.
			JCSLog.logException(getClass(), nfe);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return b;
	}

	/**
	 * Inserts or updates the TaskStepLog row for a task run and step, filling in any times the
	 * agent left out, then stores the row UID in jcsXml so saveStepOutput and saveTaskStepFullLog
	 * can use it.
	 */
	public String saveTaskStepLog(TrinityJCSXML jcsXml, JCSJobStep step, int runningCount) {
		int count = 0;
		ResultSet rs = null;
		JDBCAccess access = null;
		String taskStepLogUid = "";
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			String prevStartDate = null;
			String prevStartTime = null;
			PreparedStatement pst = null;
			try {
				// The row is identified by TaskUID, RunningCount, the step's owner as JobUID and
				// its code as StepUID.
				pst = prepareBound(access, "SELECT TaskStepLogUID, StartDate, StartTime FROM TaskStepLog WHERE TaskUID = ?"
						+ " AND RunningCount = " + runningCount + " AND JobUID = ? AND StepUID = ?", jcsXml.getTaskUid(), step.getOwner(), step.getCode());
				rs = pst.executeQuery();

				// With several matches the last row read wins; getInt turns a NULL start into "0",
				// which still counts as an existing value below.
				while (rs.next()) {
					taskStepLogUid = rs.getString("TaskStepLogUID");
					prevStartDate = rs.getInt("StartDate") + "";
					prevStartTime = rs.getInt("StartTime") + "";
					++count;
				}
			} catch (SQLException e) {
			} finally {
				if (pst != null) {
					try {
						pst.close();
					} catch (SQLException sqle) {
					}
				}
			}
			String startDate = prevStartDate;
			String startTime = prevStartTime;
			// Start precedence: the value from the agent, then the existing row's value, then the
			// current date or time; "" from the agent counts as missing.
			if (jcsXml.getStartDate() != null && jcsXml.getStartDate().length() > 0)
				startDate = jcsXml.getStartDate();
			else if (prevStartDate == null)
				startDate = SystemDataGenerator.todayDate() + "";

			if (jcsXml.getStartTime() != null && jcsXml.getStartTime().length() > 0)
				startTime = jcsXml.getStartTime();
			else if (prevStartTime == null)
				startTime = SystemDataGenerator.currentTime() + "";
			String endDate = null;
			String endTime = null;
			// End values never reuse the stored row: a missing end date or time becomes now.
			if (jcsXml.getEndDate() != null && jcsXml.getEndDate().length() > 0)
				endDate = jcsXml.getEndDate();
			else
				endDate = SystemDataGenerator.todayDate() + "";

			if (jcsXml.getEndTime() != null && jcsXml.getEndTime().length() > 0)
				endTime = jcsXml.getEndTime();
			else
				endTime = SystemDataGenerator.currentTime() + "";

			String elapsedTime = null;
			// Without an agent elapsed time, seconds are measured from the chosen start to the
			// current clock, not to the chosen end; example: start 60 seconds ago gives "60".
			if (jcsXml.getElapsedTime() != null && jcsXml.getElapsedTime().length() > 0)
				elapsedTime = jcsXml.getElapsedTime();
			else {
				Calendar startCal = SystemDataGenerator.parseDateTime(startDate + "", startTime + "");
				Calendar endCal = Calendar.getInstance();
				elapsedTime = (endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000 + "";
			}
			// An existing row is updated by its UID; otherwise a new UID is generated and a row
			// inserted with the step order as StepSeq.
			if (count != 0) {
				executeBoundUpdate(access, "UPDATE TaskStepLog SET StartDate = ?, StartTime = ?, EndDate = ?"
						+ ", EndTime = ?, ElapsedTime = ?, ReturnCode = ?, StepStatus = ? WHERE TaskStepLogUID = ?",
						toNumber(startDate), toNumber(startTime), toNumber(endDate), toNumber(endTime), toNumber(elapsedTime),
						toNumber(jcsXml.getReturnCode()), jcsXml.getStepStatus(), taskStepLogUid);
			} else {
				taskStepLogUid = UUIDGenerator.generate();
				executeBoundUpdate(access,
						"INSERT INTO TaskStepLog (TaskStepLogUID, TaskUID, RunningCount, JobUID, StepUID, StepSeq, "
								+ "StartDate, StartTime, EndDate, EndTime, ElapsedTime, ReturnCode, StepStatus) VALUES (?, ?, "
								+ runningCount + ", ?, ?, " + step.getOrder() + ", ?, ?, ?, ?, ?, ?, ?)",
						taskStepLogUid, jcsXml.getTaskUid(), jcsXml.getJobUid(), jcsXml.getStepUid(),
						toNumber(startDate), toNumber(startTime), toNumber(endDate), toNumber(endTime), toNumber(elapsedTime),
						toNumber(jcsXml.getReturnCode()), jcsXml.getStepStatus());
			}
		} catch (NumberFormatException nfe) {
			JCSLog.logException(getClass(), nfe);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		// jcsXml receives the UID even when a NumberFormatException was logged, and "" when no row
		// was found and the insert was not reached.
		jcsXml.setTaskStepLogUid(taskStepLogUid);
		return taskStepLogUid;
	}

	/**
	 * Records the step in status "H" stamped with the current date and time; on an existing row
	 * the start is written only where it is still NULL.
	 */
	public String saveTaskStepLogDefault(String taskUid, JCSJobStep step, int runningCount) {
		return upsertTaskStepLog(taskUid, step, runningCount, SystemDataGenerator.todayDate(), SystemDataGenerator.currentTime(),
				"H");
	}

	/**
	 * Passing -1 for both start fields means an existing row only gets its StepStatus changed and
	 * a new row is inserted without start columns.
	 */
	public String saveTaskStepLogWithStatus(String taskUid, JCSJobStep step, int runningCount, String taskStatus) {
		return upsertTaskStepLog(taskUid, step, runningCount, -1, -1, taskStatus);
	}
	
	/**
	 * Insert or update the TaskStepLog row of a step. A start date or time of
	 * -1 is not written.
	 */
	public String upsertTaskStepLog(String taskUid, JCSJobStep step, int runningCount, int startDate, int startTime, String taskStatus) {
		int count = 0;
		ResultSet rs = null;
		String taskStepLogUid = "";
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// The flags record whether the existing row's StartDate and StartTime are NULL, so a
			// start already logged is never overwritten.
			boolean sdf = false;
			boolean stf = false;
			try {
				rs = access.executeQuery("SELECT TaskStepLogUID, StartDate, StartTime FROM TaskStepLog WHERE TaskUID = '" + taskUid + "' AND RunningCount = "
						+ runningCount + " AND JobUID = '" + step.getOwner() + "' AND StepUID = '" + step.getCode() + "'");

				while (rs.next()) {
					taskStepLogUid = rs.getString("TaskStepLogUID");
					sdf = rs.getObject("StartDate") == null;
					stf = rs.getObject("StartTime") == null;
					++count;
				}
			} catch (SQLException e) {}

			// A lookup error is swallowed and leaves count at 0, so a new row is inserted.
			if (count != 0) {
				StringBuffer sql = new StringBuffer();
				sql.append("UPDATE TaskStepLog SET StepStatus = '" + taskStatus + "'");
				// Example: an existing row with NULL StartDate, startDate 12345678 and startTime
				// -1 gives SET StepStatus = '<status>', StartDate = 12345678.
				if (sdf && startDate != -1) {
					sql.append(", StartDate = " + startDate);
				}
				if (stf && startTime != -1) {
					sql.append(", StartTime = " + startTime);
				}
				sql.append(" WHERE TaskStepLogUID = '" + taskStepLogUid + "'");
				access.executeUpdate(sql.toString());
			} else {
				// A new row gets a fresh UUID, which is the value returned to the caller.
				taskStepLogUid = UUIDGenerator.generate();
				StringBuffer sql = new StringBuffer();
				sql.append("INSERT INTO TaskStepLog (TaskStepLogUID, TaskUID, RunningCount, ");
				sql.append("JobUID, StepUID, StepSeq");
				// The single & evaluates both sides but yields the same result as &&; both values
				// must differ from -1 for either start column to be inserted.
				if (startDate != -1 & startTime != -1) {
					sql.append(", StartDate, StartTime");
				}
				sql.append(",  StepStatus) VALUES ('" + taskStepLogUid + "', '" + taskUid + "', " + runningCount + ", ");
				sql.append("'" + step.getOwner() + "', '" + step.getCode() + "', " + step.getOrder());
				if (startDate != -1 & startTime != -1) {
					sql.append(", " + startDate + ", " + startTime);
				}
				sql.append(", '" + taskStatus + "')");
				access.executeUpdate(sql.toString());
			}
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		
		return taskStepLogUid;
	}

	/**
	 * Returns the data-management XML of a step from jobstepdm; null for a null or empty UID, when
	 * no row matches or when the query fails.
	 */
	public String getJobStepDmXml(String stepUid) {
		if (stepUid == null || stepUid.length() < 1)
			return null;
		String xmldata = null;
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			String sql = "SELECT XMLData FROM jobstepdm WHERE StepUID='" + stepUid.trim() + "'";
			rs = access.executeQuery(sql);
			if (rs.next()) {
				xmldata = rs.getString("XMLData");
			}
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}

		return xmldata;
	}

	/**
	 * Returns a map with keys "connectiontype" and "xml"; a missing connection gives "" for both,
	 * and null is returned only for a null or empty UID. buildStepParams reads these two keys.
	 */
	public HashMap getConnectionInfo(String connUid) {
		String xmldata = "";
		String connType = "";
		HashMap map = new HashMap();
		if (connUid == null || connUid.length() < 1)
			return null;
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT ConnectionType, XMLData FROM connection WHERE ConnectionUID ='" + connUid.trim() + "'");
			if (rs.next()) {
				connType = rs.getString("ConnectionType");
				xmldata = rs.getString("XMLData");
			}
			map.put("connectiontype", connType);
			map.put("xml", xmldata);
		} catch (SQLException e) {
			// Errors whose message contains "empty result set" are not logged, and the map then
			// stays empty.
			if (e.getMessage().indexOf("empty result set") < 0) {
				JCSLog.logException(JobDispatcherShareFunction.class, e);
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}

		return map;
	}

	/**
	 * Returns the library paths registered for a connection class name; an empty list for a null
	 * name, no row or a failure.
	 */
	public List getConnectionLibPaths(String connectionClass) {
		List list = new ArrayList();
		if (connectionClass == null)
			return list;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		String querySt = "SELECT libpath FROM connectionlibref WHERE libname = '" + connectionClass + "'";

		ResultSet rs = null;
		try {
			rs = access.executeQuery(querySt);
			if (rs != null) {
				if (rs.next()) {
					// Only the first matching row is split, on commas without trimming: "a.jar,
					// b.jar" gives "a.jar" and " b.jar".
					String[] libPaths = rs.getString("libpath").split(",");
					for (int i = 0; i < libPaths.length; i++) {
						list.add(libPaths[i]);
					}
				}
			}
		} catch (SQLException e) {
			if (e.getMessage().indexOf("empty result set") < 0) {
				JCSLog.logException(JobDispatcherShareFunction.class, e);
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException sqle) {
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return list;
	}

	/**
	 * Returns the library paths of the plugin with the given class name for a big-data version; an
	 * empty list when either argument is null.
	 */
	public List getLibPathsForPlugin(String pluginClassName, String bdVersion)
	{
		List list = new ArrayList();
		if (pluginClassName == null || bdVersion == null) {
			return list;
		}
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		// A library qualifies when its bdversion is '*' or exactly bdVersion and it is linked to
		// the plugin through bdobjlib. DISTINCT ON (bdlibid), a PostgreSQL form, keeps one row per
		// library, and with ORDER BY 1, 3 DESC the row kept is the one with the highest third
		// column.
		String querySt = String.format("SELECT DISTINCT ON (bdlibid) * " +
				"FROM bdlib " +
				"WHERE bdversion IN ('*', '%s') AND bdlibid IN ( " +
				"SELECT DISTINCT bdlibid FROM bdobjlib WHERE bdobjid IN ( " +
				"SELECT pluginid FROM plugin WHERE classname = '%s') " +
				") ORDER BY 1,3 DESC", bdVersion, pluginClassName);

		ResultSet rs = null;
		try {
			rs = access.executeQuery(querySt);
			while (rs != null && rs.next()) {
				// Every row's bdlibpath is split on commas without trimming, and paths repeated
				// across libraries are all kept.
				String[] libPaths = rs.getString("bdlibpath").split(",");
				for (String path : libPaths) {
					list.add(path);
				}
			}
		} catch (SQLException e) {
			if (e.getMessage().indexOf("empty result set") < 0) {
				JCSLog.logException(JobDispatcherShareFunction.class, e);
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException sqle) {
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}

		return list;
	}

	/**
	 * Writes a time-stamped reason to the task named by connectedTask.getTaskName(); a null reason
	 * is replaced by a fixed message.
	 */
	public boolean updateTaskReason(JCSTask connectedTask, String reason) {
		boolean b = false;
		int MAX_LENGTH = 250;
		if (reason == null) {
			reason = "Null Exception, Unkown Error";
		}
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// A reason over 250 characters is cut to 225, so with the 17-character "[yy-MM-dd
			// HH:mm] " prefix it stays at 242: a 300-character reason becomes 225 characters plus
			// prefix.
			if (reason.length() > MAX_LENGTH)
				reason = reason.substring(0, MAX_LENGTH - 25);
			String reason_var = "";
			// A blank reason is stored as "" without a timestamp, which clears the column.
			if (reason.trim().length() == 0) {
				reason_var = "";
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
				String nowTime = sdf.format(Calendar.getInstance().getTime());
				reason_var = "[" + nowTime + "] " + reason;
			}
			// Bound parameters carry the reason text as is; true means the statement executed.
			b = executeBoundUpdate(access, "UPDATE Task SET Reason = ? WHERE TaskUID = ?", reason_var, connectedTask.getTaskName());
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return b;
	}

	/**
	 * Same as updateTaskReason but keyed by an explicit TaskUID and limited differently.
	 */
	public boolean updateTaskReasonByUid(String taskUid, String reason) {
		boolean b = false;
		if (reason == null) {
			reason = "Null Exception, Unkown Error";
		}
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			String reason_var = "";
			if (reason.trim().length() == 0) {
				reason_var = "";
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
				String nowTime = sdf.format(Calendar.getInstance().getTime());
				reason_var = "[" + nowTime + "] " + reason;
			}
			// The prefix is added first and the whole value is then cut to 255, so a long reason
			// loses its tail, never the timestamp.
			if (reason_var.length() > 255) {
				reason_var = reason_var.substring(0, 255);
			}
			b = executeBoundUpdate(access, "UPDATE Task SET Reason = ? WHERE TaskUID = ?", reason_var, taskUid);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return b;
	}

	/**
	 * Passes an empty reason, so the Reason column is left unchanged while the run times and
	 * statuses are written.
	 */
	public boolean updateTaskRunTimes(JCSTask task, long startDate, long startTime, long endDate, long endTime) {
		return this.updateTaskRunStatus(task, startDate, startTime, endDate, endTime, "");
	}

	/**
	 * Builds the parameter map sent with one job step, chosen by the step's action code. Problems
	 * are not thrown but appended as text to the "description" entry, so an empty description
	 * means nothing was found wrong; only the two early returns skip the TXDate check at the end.
	 */
	@Deprecated
	protected HashMap buildStepParams(JCSTask connectedTask, JCSJobStep step, String sourceData, boolean compress) {
		HashMap map = new HashMap();
		String description = "";
		HashMap stepMap = new HashMap();
		String stepXmlData = null;
		String xmlData = null;

		// Action B keeps its message as the XML to check; every other action parses the step
		// expression into stepMap with XMLDataUtility, which also receives sourceData and the step
		// owner.
		if (step.getAction().equalsIgnoreCase("B")) {
			stepXmlData = step.getMessage();
		} else {
			stepXmlData = step.getExpression();
			try {
				JCSLog.logTask(3, connectedTask.getTaskName(), this.getClass(), "JobStep XML data is [" + stepXmlData + "].");
				XMLDataUtility utility = new XMLDataUtility(sourceData, step.getOwner());
				stepMap = utility.toMap(stepXmlData);
			} catch (NullPointerException ne) {
				// A NullPointerException from parsing returns a map holding only the description.
				description += (" Step[" + step.getCode() + "] has incorrect XMLData form. ");
				map.put("description", description);
				return map;
			}
		}

		JCSLog.logTask(3, connectedTask.getTaskName(), this.getClass(),
				"Step[" + step.getCode() + "] StepType " + "'" + step.getAction() + "' " + "xmldata is [" + stepXmlData + "].");

		// An empty XML returns early with only the description; for action B this tests the raw
		// message.
		if (stepXmlData == null || stepXmlData.trim().length() < 1) {
			description += (" Step[" + step.getCode() + "] has no XMLData. ");
			map.put("description", description);
			return map;
		}

		// Action A: copies command, args and encoding as they are, possibly null.
		if (step.getAction().equalsIgnoreCase("A")) {
			String command = (String) stepMap.get("command");
			String args = (String) stepMap.get("args");
			String encoding = (String) stepMap.get("encoding");
			String embeddedSql = (String) stepMap.get("embeddedsql");
			String scriptSql = (String) stepMap.get("scriptsql");
			String fileExt = (String) stepMap.get("fileext");

			map.put("command", command);
			map.put("args", args);
			map.put("encoding", encoding);

			// embeddedsql defaults to "false", and fileext is passed only when embeddedsql was
			// given.
			if (embeddedSql == null) {
				map.put("embeddedsql", "false");
			} else {
				map.put("embeddedsql", embeddedSql);
				if (fileExt != null) {
					map.put("fileext", fileExt);
				}
			}

			// Both flags default to the text "false" when absent.
			String donotApplyFileArg = (String) stepMap.get("donotapplyfilearg");
			String loadProfile = (String) stepMap.get("loadprofile");
			if (donotApplyFileArg == null) {
				donotApplyFileArg = "false";
			}
			if (loadProfile == null) {
				loadProfile = "false";
			}
			map.put("donotapplyfilearg", donotApplyFileArg);
			map.put("loadprofile", loadProfile);

			// A missing command is reported, but the map is still built.
			if (command == null || command.length() < 1)
				description += (" No command available. ");

			String runasConnid = (String) stepMap.get("runasconnectionuid");
			String sourceConnid = (String) stepMap.get("sourceconnectionuid");
			String targetConnid = (String) stepMap.get("targetconnectionuid");

			// Connection UIDs must be longer than one character to be looked up. The connection
			// type decides which prefixed keys are copied: jobType gives source_jdbc_*,
			// databaseType source_db_*, fileType source_server plus source_ftp_*; a missing
			// required field adds a message in place of the key.
			if (sourceConnid != null && sourceConnid.length() > 1) {
				HashMap infoMap = getConnectionInfo(sourceConnid);
				if (infoMap == null) {
					description += (" Failed to load connection[" + sourceConnid + "] xml. ");
				}
				xmlData = (String) infoMap.get("xml");
				String connectionType = (String) infoMap.get("connectiontype");
				if (xmlData == null || xmlData.length() < 1) {
					description += (" No connection[" + sourceConnid + "] could be found. ");
				} else {
					HashMap connMap = null;
					try {
						XMLDataUtility utility = new XMLDataUtility();
						connMap = utility.toMap(xmlData);
					} catch (NullPointerException ne) {
						description += (" Connection[" + sourceConnid + "] has incorrect XMLData form. ");
					}

					// connMap stays null when parsing failed, which skips the type-specific
					// copying after the error is recorded.
					if (connMap != null) {
						if (((String) infoMap.get("connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
							map.put("source_connectiontype", ConnectionType.jobType);
							String jdbc_userid = (String) connMap.get("jdbc_userid");
							String jdbc_password = (String) connMap.get("jdbc_password");
							String jdbc_url = (String) connMap.get("jdbc_url");
							String jdbc_driver = (String) connMap.get("jdbc_driver");

							if (jdbc_userid == null || jdbc_userid.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no jdbc_userid. ");
							else
								map.put("source_jdbc_userid", jdbc_userid);

							if (jdbc_url == null || jdbc_url.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no jdbc_url. ");
							else
								map.put("source_jdbc_url", jdbc_url);

							if (jdbc_driver == null || jdbc_driver.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no jdbc_driver. ");
							else
								map.put("source_jdbc_driver", jdbc_driver);

							if (jdbc_password == null || jdbc_password.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no jdbc_password. ");
							else
								map.put("source_jdbc_password", jdbc_password);
						} else if (connectionType.equalsIgnoreCase(ConnectionType.databaseType)) {
							map.put("source_connectiontype", ConnectionType.databaseType);
							String server = (String) connMap.get("server");
							String userid = (String) connMap.get("userid");
							String password = (String) connMap.get("password");
							if (server == null || server.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no server. ");
							else
								map.put("source_db_server", server);

							map.put("source_db_userid", userid);
							map.put("source_db_password", password);
						} else if (connectionType.equalsIgnoreCase(ConnectionType.fileType)) {
							map.put("source_connectiontype", ConnectionType.fileType);
							String server = (String) connMap.get("server");
							String userid = (String) connMap.get("userid");
							String password = (String) connMap.get("password");
							String targetdir = (String) connMap.get("targetdir");
							if (server == null || server.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no server. ");
							else
								map.put("source_server", server);

							map.put("source_ftp_userid", userid);
							map.put("source_ftp_password", password);
							map.put("source_ftp_targetdir", targetdir);
						}
					}
				}
			}

			// The target connection follows the same rules with a target_ prefix, except that a
			// file server goes to target_ftp_server.
			if (targetConnid != null && targetConnid.length() > 1) {
				HashMap infoMap = getConnectionInfo(targetConnid);
				if (infoMap == null) {
					description += (" Failed to load connection[" + targetConnid + "] xml. ");
				}
				xmlData = (String) infoMap.get("xml");
				String connectionType = (String) infoMap.get("connectiontype");
				if (xmlData == null || xmlData.length() < 1) {
					description += (" No connection[" + targetConnid + "] could be found. ");
				} else {
					HashMap connMap = null;
					try {
						XMLDataUtility utility = new XMLDataUtility();
						connMap = utility.toMap(xmlData);
					} catch (NullPointerException ne) {
						description += (" Connection[" + targetConnid + "] has incorrect XMLData form. ");
					}

					if (connMap != null) {
						if (((String) infoMap.get("connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
							map.put("target_connectiontype", ConnectionType.jobType);
							String jdbc_userid = (String) connMap.get("jdbc_userid");
							String jdbc_password = (String) connMap.get("jdbc_password");
							String jdbc_url = (String) connMap.get("jdbc_url");
							String jdbc_driver = (String) connMap.get("jdbc_driver");
							if (jdbc_url == null || jdbc_url.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_url. ");
							else
								map.put("target_jdbc_url", jdbc_url);

							if (jdbc_driver == null || jdbc_driver.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_driver. ");
							else
								map.put("target_jdbc_driver", jdbc_driver);

							if (jdbc_userid == null || jdbc_userid.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_userid. ");
							else
								map.put("target_jdbc_userid", jdbc_userid);

							if (jdbc_password == null || jdbc_password.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_password. ");
							else
								map.put("target_jdbc_password", jdbc_password);
						} else if (connectionType.equalsIgnoreCase(ConnectionType.databaseType)) {
							map.put("target_connectiontype", ConnectionType.databaseType);
							String userid = (String) connMap.get("userid");
							String password = (String) connMap.get("password");
							String server = (String) connMap.get("server");
							map.put("target_db_userid", userid);
							map.put("target_db_password", password);
							if (server == null || server.length() < 1)
								description += (" Connection[" + targetConnid + "] has no server. ");
							else
								map.put("target_db_server", server);
						} else if (connectionType.equalsIgnoreCase(ConnectionType.fileType)) {
							map.put("target_connectiontype", ConnectionType.fileType);
							String ftp_userid = (String) connMap.get("userid");
							String ftp_password = (String) connMap.get("password");
							String server = (String) connMap.get("server");
							String targetdir = (String) connMap.get("targetdir");

							if (server == null || server.length() < 1)
								description += (" Connection[" + targetConnid + "] has no server. ");
							else
								map.put("target_ftp_server", server);

							map.put("target_ftp_userid", ftp_userid);
							map.put("target_ftp_password", ftp_password);
							map.put("target_ftp_targetdir", targetdir);
						}
					}
				}
			}

			// A run-as connection contributes runas_user, runas_pwd and runas_port only when its
			// type is ConnectionType.osType.
			if (runasConnid != null && runasConnid.length() > 1) {
				HashMap infoMap = getConnectionInfo(runasConnid);
				if (infoMap == null) {
					description += (" Failed to load connection[" + runasConnid + "] xml. ");
				}
				xmlData = (String) infoMap.get("xml");
				String connectionType = (String) infoMap.get("connectiontype");
				if (xmlData == null || xmlData.length() < 1) {
					description += (" No connection[" + runasConnid + "] could be found. ");
				} else {
					HashMap connMap = null;
					try {
						XMLDataUtility utility = new XMLDataUtility();
						connMap = utility.toMap(xmlData);
					} catch (NullPointerException ne) {
						description += (" Connection[" + runasConnid + "] has incorrect XMLData form. ");
					}

					if (connMap != null) {
						// Other connection types for run-as are ignored without a message.
						if (connectionType.equalsIgnoreCase(ConnectionType.osType)) {
							String run_as_user = (String) connMap.get("userid");
							String run_as_pwd = (String) connMap.get("password");
							String run_as_port = (String) connMap.get("port");
							map.put("runas_user", run_as_user);
							map.put("runas_pwd", run_as_pwd);
							map.put("runas_port", run_as_port);
						}
					}
				}
			}

			// scriptsql defaults to "" for action A.
			if (scriptSql == null) {
				map.put("scriptsql", "");
			} else {
				map.put("scriptsql", scriptSql);
			}
		} else if (step.getAction().equalsIgnoreCase("B") || step.getAction().equalsIgnoreCase("R")) {
			// Actions B and R: the data-management XML is parsed with DMParser, given plugin
			// properties and the step code as its UUID, and regenerated with DMXMLGenerator.
			try {
				DMParser parser = new DMParser(step.getMessage(), sourceData, step.getOwner());
				VODataManagement dm = parser.toDataManagement();
				DMAttributeUtility utility = new DMAttributeUtility(dm);
				utility.loadPluginProperties();
				utility.setUuid(step.getCode());
				dm = utility.getDataManagement();
				DMXMLGenerator generator = new DMXMLGenerator(dm);
				xmlData = generator.generate();
				// With compress set, the XML is gzip-compressed, Base64-encoded and wrapped in
				// <dmzip>…</dmzip>.
				if (compress) {
					GZIPHandler gzip = new GZIPHandler();
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					gzip.writeGzipString(os, xmlData);
					xmlData = "<dmzip>" + Base64Handler.encode(os.toByteArray()) + "</dmzip>";
				}
				// The result replaces the step's message, so the step object itself is changed for
				// every later use; any exception adds its message to description.
				step.setMessage(xmlData);
			} catch (Exception ex) {
				JCSLog.logException(getClass(), ex);
				description += (ex.getMessage());
			}
		} else if (step.getAction().equalsIgnoreCase("C")) {
			// Action C: script steps with optional source and target connections, defaults
			// matching action A for embeddedsql and scriptsql.
			String scripttype = (String) stepMap.get("scripttype");
			String scriptpath = (String) stepMap.get("scriptpath");
			String scriptname = (String) stepMap.get("scriptname");
			String args = (String) stepMap.get("args");
			String sourceConnid = (String) stepMap.get("sourceconnectionuid");
			String targetConnid = (String) stepMap.get("targetconnectionuid");
			String checkertable = (String) stepMap.get("checkertable");
			String embeddedSql = (String) stepMap.get("embeddedsql");
			String scriptSql = (String) stepMap.get("scriptsql");
			String stepSaveTime = (String) stepMap.get("stepsavetime");

			if (embeddedSql == null) {
				map.put("embeddedsql", "false");
			} else {
				map.put("embeddedsql", embeddedSql);
			}
			if (scriptSql == null) {
				map.put("scriptsql", "");
			} else {
				map.put("scriptsql", scriptSql);
			}

			if (stepSaveTime != null && stepSaveTime.length() >= 1) {
				map.put("stepsavetime", stepSaveTime);
			}

			String scriptEncoding = (String) stepMap.get("scriptencoding");
			map.put("scriptencoding", scriptEncoding);
			JCSLog.logTask(3, connectedTask.getTaskName(), this.getClass(),
					"SourceConnection is [" + String.valueOf(sourceConnid).replaceAll("\\n", "") + "].");
			JCSLog.logTask(3, connectedTask.getTaskName(), this.getClass(),
					"TargetConnection is [" + String.valueOf(targetConnid).replaceAll("\\n", "") + "].");

			if (scripttype == null || scripttype.length() < 1)
				description += (" No script type available. ");
			else
				map.put("scripttype", scripttype);

			// Path and name are required only when embeddedsql is absent or not "true";
			// Boolean.valueOf treats anything but a case-insensitive "true" as false.
			if (embeddedSql == null || !Boolean.valueOf(embeddedSql).booleanValue()) {
				if (scriptpath == null || scriptpath.length() < 1)
					description += (" No script path available. ");
				else
					map.put("scriptpath", scriptpath);

				map.put("scriptname", scriptname);
			}

			if (args != null && args.length() > 0) {
				map.put("scriptargs", args);
			}

			// Source and target connections use the same type-to-key rules as action A.
			if (sourceConnid != null && sourceConnid.length() > 1) {
				HashMap infoMap = getConnectionInfo(sourceConnid);
				if (infoMap == null) {
					description += (" Failed to load connection[" + sourceConnid + "] xml. ");
				}
				xmlData = (String) infoMap.get("xml");
				String connectionType = (String) infoMap.get("connectiontype");
				if (xmlData == null || xmlData.length() < 1) {
					description += (" No connection[" + sourceConnid + "] could be found. ");
				} else {
					HashMap connMap = null;
					try {
						XMLDataUtility utility = new XMLDataUtility();
						connMap = utility.toMap(xmlData);
					} catch (NullPointerException ne) {
						description += (" Connection[" + sourceConnid + "] has incorrect XMLData form. ");
					}

					if (connMap != null) {
						if (((String) infoMap.get("connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
							map.put("source_connectiontype", ConnectionType.jobType);
							String jdbc_userid = (String) connMap.get("jdbc_userid");
							String jdbc_password = (String) connMap.get("jdbc_password");
							String jdbc_url = (String) connMap.get("jdbc_url");
							String jdbc_driver = (String) connMap.get("jdbc_driver");

							if (jdbc_userid == null || jdbc_userid.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no jdbc_userid. ");
							else
								map.put("source_jdbc_userid", jdbc_userid);

							if (jdbc_url == null || jdbc_url.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no jdbc_url. ");
							else
								map.put("source_jdbc_url", jdbc_url);

							if (jdbc_driver == null || jdbc_driver.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no jdbc_driver. ");
							else
								map.put("source_jdbc_driver", jdbc_driver);

							if (jdbc_password == null || jdbc_password.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no jdbc_password. ");
							else
								map.put("source_jdbc_password", jdbc_password);
						} else if (connectionType.equalsIgnoreCase(ConnectionType.databaseType)) {
							map.put("source_connectiontype", ConnectionType.databaseType);
							String server = (String) connMap.get("server");
							String userid = (String) connMap.get("userid");
							String password = (String) connMap.get("password");
							if (server == null || server.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no server. ");
							else
								map.put("source_db_server", server);

							map.put("source_db_userid", userid);
							map.put("source_db_password", password);
						} else if (connectionType.equalsIgnoreCase(ConnectionType.fileType)) {
							map.put("source_connectiontype", ConnectionType.fileType);
							String server = (String) connMap.get("server");
							String userid = (String) connMap.get("userid");
							String password = (String) connMap.get("password");
							String targetdir = (String) connMap.get("targetdir");
							if (server == null || server.length() < 1)
								description += (" Connection[" + sourceConnid + "] has no server. ");
							else
								map.put("source_server", server);

							map.put("source_ftp_userid", userid);
							map.put("source_ftp_password", password);
							map.put("source_ftp_targetdir", targetdir);
						}
					}
				}
			}

			if (targetConnid != null && targetConnid.length() > 1) {
				HashMap infoMap = getConnectionInfo(targetConnid);
				if (infoMap == null) {
					description += (" Failed to load connection[" + targetConnid + "] xml. ");
				}
				xmlData = (String) infoMap.get("xml");
				String connectionType = (String) infoMap.get("connectiontype");
				if (xmlData == null || xmlData.length() < 1) {
					description += (" No connection[" + targetConnid + "] could be found. ");
				} else {
					HashMap connMap = null;
					try {
						XMLDataUtility utility = new XMLDataUtility();
						connMap = utility.toMap(xmlData);
					} catch (NullPointerException ne) {
						description += (" Connection[" + targetConnid + "] has incorrect XMLData form. ");
					}

					if (connMap != null) {
						if (((String) infoMap.get("connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
							map.put("target_connectiontype", ConnectionType.jobType);
							String jdbc_userid = (String) connMap.get("jdbc_userid");
							String jdbc_password = (String) connMap.get("jdbc_password");
							String jdbc_url = (String) connMap.get("jdbc_url");
							String jdbc_driver = (String) connMap.get("jdbc_driver");
							if (jdbc_url == null || jdbc_url.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_url. ");
							else
								map.put("target_jdbc_url", jdbc_url);

							if (jdbc_driver == null || jdbc_driver.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_driver. ");
							else
								map.put("target_jdbc_driver", jdbc_driver);

							if (jdbc_userid == null || jdbc_userid.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_userid. ");
							else
								map.put("target_jdbc_userid", jdbc_userid);

							if (jdbc_password == null || jdbc_password.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_password. ");
							else
								map.put("target_jdbc_password", jdbc_password);
						} else if (connectionType.equalsIgnoreCase(ConnectionType.databaseType)) {
							map.put("target_connectiontype", ConnectionType.databaseType);
							String userid = (String) connMap.get("userid");
							String password = (String) connMap.get("password");
							String server = (String) connMap.get("server");
							map.put("target_db_userid", userid);
							map.put("target_db_password", password);
							if (server == null || server.length() < 1)
								description += (" Connection[" + targetConnid + "] has no server. ");
							else
								map.put("target_db_server", server);
						} else if (connectionType.equalsIgnoreCase(ConnectionType.fileType)) {
							map.put("target_connectiontype", ConnectionType.fileType);
							String ftp_userid = (String) connMap.get("userid");
							String ftp_password = (String) connMap.get("password");
							String server = (String) connMap.get("server");
							String targetdir = (String) connMap.get("targetdir");

							if (server == null || server.length() < 1)
								description += (" Connection[" + targetConnid + "] has no server. ");
							else
								map.put("target_ftp_server", server);

							map.put("target_ftp_userid", ftp_userid);
							map.put("target_ftp_password", ftp_password);
							map.put("target_ftp_targetdir", targetdir);
						}
					}
				}
			}

			// fastload and multiload (any case) need a checkertable: "FastLoad" without one adds "
			// No checkertable available. ". scripttype is dereferenced here, so it must be
			// present.
			if (scripttype.equalsIgnoreCase("fastload") || scripttype.equalsIgnoreCase("multiload")) {
				if (checkertable != null && checkertable.length() >= 1) {
					map.put("checkertable", checkertable);
				} else {
					description += (" No checkertable available. ");
				}
			}

		} else if (step.getAction().equalsIgnoreCase("D")) {
			// Action D: the same script handling as C but with a target connection only and no
			// checkertable rule.
			String scripttype = (String) stepMap.get("scripttype");
			String scriptpath = (String) stepMap.get("scriptpath");
			String scriptname = (String) stepMap.get("scriptname");
			String args = (String) stepMap.get("args");
			String targetConnid = (String) stepMap.get("targetconnectionuid");
			String embeddedSql = (String) stepMap.get("embeddedsql");
			String scriptSql = (String) stepMap.get("scriptsql");
			String stepSaveTime = (String) stepMap.get("stepsavetime");

			if (embeddedSql == null) {
				map.put("embeddedsql", "false");
			} else {
				map.put("embeddedsql", embeddedSql);
			}
			if (scriptSql == null) {
				map.put("scriptsql", "");
			} else {
				map.put("scriptsql", scriptSql);
			}

			if (stepSaveTime != null && stepSaveTime.length() >= 1) {
				map.put("stepsavetime", stepSaveTime);
			}

			String scriptEncoding = (String) stepMap.get("scriptencoding");
			map.put("scriptencoding", scriptEncoding);

			JCSLog.logTask(3, connectedTask.getTaskName(), this.getClass(),
					"TargetConnection is [" + String.valueOf(targetConnid).replaceAll("\\n", "") + "].");

			if (scripttype == null || scripttype.length() < 1)
				description += (" No script type available. ");
			else
				map.put("scripttype", scripttype);

			if (embeddedSql == null || !Boolean.valueOf(embeddedSql).booleanValue()) {
				if (scriptpath == null || scriptpath.length() < 1)
					description += (" No script path available. ");
				else
					map.put("scriptpath", scriptpath);

				map.put("scriptname", scriptname);
			}

			if (args != null && args.length() > 0) {
				map.put("scriptargs", args);
			}

			if (targetConnid != null && targetConnid.length() > 1) {
				HashMap infoMap = getConnectionInfo(targetConnid);
				if (infoMap == null) {
					description += (" Failed to load connection[" + targetConnid + "] xml. ");
				}
				xmlData = (String) infoMap.get("xml");
				String connectionType = (String) infoMap.get("connectiontype");
				if (xmlData == null || xmlData.length() < 1) {
					description += (" No connection[" + targetConnid + "] could be found. ");
				} else {
					HashMap connMap = null;
					try {
						XMLDataUtility utility = new XMLDataUtility();
						connMap = utility.toMap(xmlData);
					} catch (NullPointerException ne) {
						description += (" Connection[" + targetConnid + "] has incorrect XMLData form. ");
					}

					if (connMap != null) {
						if (((String) infoMap.get("connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
							map.put("target_connectiontype", ConnectionType.jobType);
							String jdbc_userid = (String) connMap.get("jdbc_userid");
							String jdbc_password = (String) connMap.get("jdbc_password");
							String jdbc_url = (String) connMap.get("jdbc_url");
							String jdbc_driver = (String) connMap.get("jdbc_driver");
							if (jdbc_url == null || jdbc_url.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_url. ");
							else
								map.put("target_jdbc_url", jdbc_url);

							if (jdbc_driver == null || jdbc_driver.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_driver. ");
							else
								map.put("target_jdbc_driver", jdbc_driver);

							if (jdbc_userid == null || jdbc_userid.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_userid. ");
							else
								map.put("target_jdbc_userid", jdbc_userid);

							if (jdbc_password == null || jdbc_password.length() < 1)
								description += (" Connection[" + targetConnid + "] has no jdbc_password. ");
							else
								map.put("target_jdbc_password", jdbc_password);
						} else if (connectionType.equalsIgnoreCase(ConnectionType.databaseType)) {
							map.put("target_connectiontype", ConnectionType.databaseType);
							String userid = (String) connMap.get("userid");
							String password = (String) connMap.get("password");
							String server = (String) connMap.get("server");
							map.put("target_db_userid", userid);
							map.put("target_db_password", password);
							if (server == null || server.length() < 1)
								description += (" Connection[" + targetConnid + "] has no server. ");
							else
								map.put("target_db_server", server);
						} else if (connectionType.equalsIgnoreCase(ConnectionType.fileType)) {
							map.put("target_connectiontype", ConnectionType.fileType);
							String ftp_userid = (String) connMap.get("userid");
							String ftp_password = (String) connMap.get("password");
							String server = (String) connMap.get("server");
							String targetdir = (String) connMap.get("targetdir");

							if (server == null || server.length() < 1)
								description += (" Connection[" + targetConnid + "] has no server. ");
							else
								map.put("target_ftp_server", server);

							map.put("target_ftp_userid", ftp_userid);
							map.put("target_ftp_password", ftp_password);
							map.put("target_ftp_targetdir", targetdir);
						}
					}
				}
			}
		} else if (step.getAction().equalsIgnoreCase("E")) {
			try {
				// Action E: BDParser output is read back line by line and joined without line
				// breaks, since readLine drops them; the joined text replaces the step's message.
				BDParser parser = new BDParser(step.getMessage(), sourceData, step.getOwner());
				String xmlString = parser.toXmlString();
				BufferedReader in = new BufferedReader(new StringReader(xmlString));
				StringBuffer sb = new StringBuffer();
				String str = "";
				// Example: "<a>\n<b/>\n</a>" becomes "<a><b/></a>".
				while ((str = in.readLine()) != null)
					sb.append(str);
				in.close();
				step.setMessage(sb.toString());
			} catch (Exception ex) {
				JCSLog.logException(getClass(), ex);
				description += (ex.getMessage());
			}
		} else if (step.getAction().equalsIgnoreCase("G")) {
			// Action G passes the parsed step map through unchanged; description is added to it
			// below.
			map = stepMap;
		} else if (step.getAction().equalsIgnoreCase("F")) {
			// Action F starts from the parsed step map and adds target FTP keys only from a
			// file-type connection.
			map = stepMap;
			String taragetConnid = (String) stepMap.get("targetconnectionuid");
			JCSLog.logTask(3, connectedTask.getTaskName(), this.getClass(), "TargetConnection is [" + String.valueOf(taragetConnid).replaceAll("\\n", "") + "].");
			if (taragetConnid != null && taragetConnid.length() > 1) {
				HashMap infoMap = getConnectionInfo(taragetConnid);
				if (infoMap == null) {
					description += (" Failed to load connection[" + taragetConnid + "] xml. ");
				}
				xmlData = (String) infoMap.get("xml");
				String connectionType = (String) infoMap.get("connectiontype");
				if (xmlData == null || xmlData.length() < 1) {
					description += (" No connection[" + taragetConnid + "] could be found. ");
				} else {
					HashMap connMap = null;
					try {
						XMLDataUtility utility = new XMLDataUtility();
						connMap = utility.toMap(xmlData);
					} catch (NullPointerException ne) {
						description += (" Connection[" + taragetConnid + "] has incorrect XMLData form. ");
					}

					if (connMap != null) {
						// Non-file connection types add no keys and no message.
						if (connectionType.equalsIgnoreCase(ConnectionType.fileType)) {
							map.put("target_connectiontype", ConnectionType.fileType);
							String ftp_userid = (String) connMap.get("userid");
							String ftp_password = (String) connMap.get("password");
							String server = (String) connMap.get("server");
							String targetdir = (String) connMap.get("targetdir");

							if (server == null || server.length() < 1)
								description += (" Connection[" + taragetConnid + "] has no server. ");
							else
								map.put("target_ftp_server", server);

							map.put("target_ftp_userid", ftp_userid);
							map.put("target_ftp_password", ftp_password);
							map.put("target_ftp_targetdir", targetdir);
						}
					}
				}
			}
		} else if (step.getAction().equalsIgnoreCase("H")) {
			// Action H starts from the step map and adds JDBC details from a jobType connection,
			// then mail settings, then FTP settings when fileto is "F".
			map = stepMap;
			String taragetConnid = (String) stepMap.get("jdbcconnectionuid");
			JCSLog.logTask(3, connectedTask.getTaskName(), this.getClass(), "JDBCConnection is [" + String.valueOf(taragetConnid).replaceAll("\\n", "") + "].");
			if (taragetConnid != null && taragetConnid.length() > 1) {
				HashMap infoMap = getConnectionInfo(taragetConnid);
				if (infoMap == null) {
					description += (" Failed to load connection[" + taragetConnid + "] xml. ");
				}
				xmlData = (String) infoMap.get("xml");
				String connectionType = (String) infoMap.get("connectiontype");
				if (xmlData == null || xmlData.length() < 1) {
					description += (" No connection[" + taragetConnid + "] could be found. ");
				} else {
					HashMap connMap = null;
					try {
						XMLDataUtility utility = new XMLDataUtility();
						connMap = utility.toMap(xmlData);
					} catch (NullPointerException ne) {
						description += (" Connection[" + taragetConnid + "] has incorrect XMLData form. ");
					}

					if (connMap != null) {
						if (connectionType.equalsIgnoreCase(ConnectionType.jobType)) {
							map.put("jdbc_connectiontype", ConnectionType.jobType);
							String jdbc_dbType = (String) connMap.get("jdbc_dbType");
							String jdbc_userid = (String) connMap.get("jdbc_userid");
							String jdbc_password = (String) connMap.get("jdbc_password");
							String jdbc_url = (String) connMap.get("jdbc_url");
							String jdbc_driver = (String) connMap.get("jdbc_driver");
							if (jdbc_userid == null || jdbc_userid.length() < 1)
								description += (" Connection[" + taragetConnid + "] has no jdbc_userid. ");
							if (jdbc_url == null || jdbc_url.length() < 1)
								description += (" Connection[" + taragetConnid + "] has no jdbc_url. ");
							if (jdbc_driver == null || jdbc_driver.length() < 1)
								description += (" Connection[" + taragetConnid + "] has no jdbc_driver. ");
							if (jdbc_password == null || jdbc_password.length() < 1)
								description += (" Connection[" + taragetConnid + "] has no jdbc_password. ");
							// Unlike actions A, C and D, the JDBC values are copied even when
							// missing, so keys may hold null while description lists the gaps.
							map.put("jdbc_connectiondbtype", jdbc_dbType);
							map.put("jdbc_userid", jdbc_userid);
							map.put("jdbc_password", jdbc_password);
							map.put("jdbc_url", jdbc_url);
							map.put("jdbc_driver", jdbc_driver);

						}
					}
				}
			}
			
			// email server
			taragetConnid = (String) stepMap.get("mailconnectionuid");
			// The mail connection must be of ConnectionType.mailType; it overwrites
			// "connectiontype" in the map with that type.
			JCSLog.logTask(3, connectedTask.getTaskName(), this.getClass(), "Mail Server is [" + String.valueOf(taragetConnid).replaceAll("\\n", "") + "].");
			if (taragetConnid != null && taragetConnid.length() > 1) {
				HashMap infoMap = getConnectionInfo(taragetConnid);
				if (infoMap == null) {
					description += (" Failed to load connection[" + taragetConnid + "] xml. ");
				}
				xmlData = (String) infoMap.get("xml");
				String connectionType = (String) infoMap.get("connectiontype");
				if (xmlData == null || xmlData.length() < 1) {
					description += (" No connection[" + taragetConnid + "] could be found. ");
				} else {
					HashMap connMap = null;
					try {
						XMLDataUtility utility = new XMLDataUtility();
						connMap = utility.toMap(xmlData);
					} catch (NullPointerException ne) {
						description += (" Connection[" + taragetConnid + "] has incorrect XMLData form. ");
					}

					if (connMap != null) {
						if (connectionType.equalsIgnoreCase(ConnectionType.mailType)) {
							map.put("connectiontype", ConnectionType.mailType);
							String mailHost = (String) connMap.get("host");
							String mailUser = (String) connMap.get("user");
							String mailPwd = (String) connMap.get("password");
							String mailSsl = (String) connMap.get("mailssl");
							if (mailHost == null || mailHost.length() < 1)
								description += (" Connection[" + taragetConnid + "] has no mail_host. ");

							// Mail user and password default to "", while a missing host or SSL
							// setting is reported.
							if (mailUser == null || mailUser.length() < 1)
								mailUser = "";

							if (mailPwd == null || mailPwd.length() < 1)
								mailPwd = "";

							if (mailSsl == null || mailSsl.length() < 1)
								description += (" Connection[" + taragetConnid + "] has no mail_ssl. ");

							map.put("mail_host", mailHost);
							map.put("mail_user", mailUser);
							map.put("mail_password", mailPwd);
							map.put("mail_ssl", mailSsl);
						}
					}
				}
			}
			
			// FTP settings are added only when the step map's fileto is exactly "F".
			if ("F".equals((String) stepMap.get("fileto"))) {
				taragetConnid = (String) stepMap.get("ftpconnectionuid");
				JCSLog.logTask(3, connectedTask.getTaskName(), this.getClass(), "FTP Connection is [" + String.valueOf(taragetConnid).replaceAll("\\n", "") + "].");
				if (taragetConnid != null && taragetConnid.length() > 1) {
					HashMap infoMap = getConnectionInfo(taragetConnid);
					if (infoMap == null) {
						description += (" Failed to load connection[" + taragetConnid + "] xml. ");
					}
					xmlData = (String) infoMap.get("xml");
					String connectionType = (String) infoMap.get("connectiontype");
					if (xmlData == null || xmlData.length() < 1) {
						description += (" No connection[" + taragetConnid + "] could be found. ");
					} else {
						HashMap connMap = null;
						try {
							XMLDataUtility utility = new XMLDataUtility();
							connMap = utility.toMap(xmlData);
						} catch (NullPointerException ne) {
							description += (" Connection[" + taragetConnid + "] has incorrect XMLData form. ");
						}
	
						if (connMap != null) {
							if (connectionType.equalsIgnoreCase(ConnectionType.fileType)) {
								map.put("target_connectiontype", ConnectionType.fileType);
								String ftp_userid = (String) connMap.get("userid");
								String ftp_password = (String) connMap.get("password");
								String server = (String) connMap.get("server");
								String targetdir = (String) connMap.get("targetdir");
	
								if (server == null || server.length() < 1)
									description += (" Connection[" + taragetConnid + "] has no server. ");
								else
									map.put("target_ftp_server", server);
	
								map.put("target_ftp_userid", ftp_userid);
								map.put("target_ftp_password", ftp_password);
								map.put("target_ftp_targetdir", targetdir);
							}
						}
					}
				}
			}
		} else if (step.getAction().equalsIgnoreCase("I")) {
			map = stepMap;
		}
		// A task description shorter than 10 characters is reported as a missing TXDate, so the
		// description field is checked as the holder of the tx date.
		if (connectedTask.getDescription() == null || connectedTask.getDescription().length() < 10) {
			description += (" Missing TXDate in Task. ");
		}
		map.put("description", description);
		return map;
	}

	/**
	 * Writes run count, end time, statuses and optionally the reason to a Task row. The parameter
	 * list must follow the placeholders: JCSStatus from the task owner, TaskStatus from the task
	 * target, an optional Reason, then TaskUID from the task name.
	 */
	public boolean updateTaskRunStatus(JCSTask connectedTask, long startDate, long startTime, long endDate, long endTime, String reason) {
		boolean b = false;
		String reasonString = "";
		List params = new ArrayList();
		// Parameters are collected before the connection wait so their order matches the SQL built
		// below.
		params.add(connectedTask.getOwner());
		params.add(connectedTask.getTarget());
		// An empty reason adds neither the Reason placeholder nor a value, leaving the column
		// unchanged; a longer one is cut to 255 characters.
		if (reason.length() > 0) {
			if (reason.length() > 255) {
				reason = reason.substring(0, 255);
			}
			reasonString = ", Reason=?";
			params.add(reason);
		} 
		params.add(connectedTask.getTaskName());
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// When the retry count is 1 the start date and time are written too; otherwise only
			// the end moves and the stored start is kept.
			if (connectedTask.getRetryCount() == 1) {
				b = executeBoundUpdate(access, "UPDATE Task SET RunningCount=" + connectedTask.getRetryCount() + ", " + "StartDate="
						+ startDate + ", StartTime=" + startTime + ", " + "EndDate=" + endDate + ", EndTime=" + endTime + ", "
						+ "JCSStatus=?, " + "TaskStatus=?" + reasonString
						+ " WHERE TaskUID=?", params.toArray());
			} else {
				b = executeBoundUpdate(access, "UPDATE Task SET RunningCount=" + connectedTask.getRetryCount() + ", " + "EndDate=" + endDate
						+ ", EndTime=" + endTime + "," + "JCSStatus=?, " + "TaskStatus=?"
						+ reasonString + " WHERE TaskUID=?", params.toArray());
			}
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return b;
	}

	/**
	 * Update TaskStatus field of Task.
	 * 
	 * @param taskName
	 * @param status
	 * @return
	 */
	public boolean updateTaskStatus(String taskName, String status) {
		boolean b = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Plain status update; true reflects executeUpdate.
			b = access.executeUpdate("UPDATE Task SET TaskStatus = '" + status + "' WHERE TaskUID ='" + taskName + "'");
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return b;
	}

	/**
	 * Sets JCSStatus of one task; the result reflects executeUpdate.
	 */
	public boolean updateTaskJcsStatus(String taskName, String status) {
		boolean b = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			b = access.executeUpdate("UPDATE Task SET JCSStatus='" + status + "' WHERE TaskUID='" + taskName + "'");
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return b;
	}
	
	/**
	 * Sets RunningCount and TaskStatus in one statement so both change together.
	 */
	public boolean updateTaskRunningCountAndStatus(String taskName, String status, int count) {
		boolean b = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			b = access.executeUpdate("UPDATE Task SET RunningCount=" + count + ", TaskStatus='" + status + "' WHERE TaskUID='" + taskName + "'");
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return b;
	}

	/**
	 * Update running count of task.
	 */
	public boolean updateTaskRunningCount(String taskName, int count) {
		boolean b = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Sets only RunningCount; statuses are untouched.
			b = access.executeUpdate("UPDATE Task SET RunningCount = " + count + " WHERE TaskUID = '" + taskName + "'");
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return b;
	}

	/**
	 * Reads the newest TaskStepLog run of a step into a map; "exist" stays "no" when nothing is
	 * found or the query fails.
	 */
	public HashMap getLastTaskStepLog(String taskUid, String jobUid, String stepUid) {
		ResultSet rs = null;
		HashMap map = new HashMap();
		map.put("exist", "no");
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			rs = access.executeQuery("SELECT RunningCount, ReturnCode, StepStatus, TaskStepLogUID FROM TaskStepLog WHERE TaskUID = '" + taskUid
					+ "' AND JobUID = '" + jobUid + "'" + " AND StepUID = '" + stepUid + "' ORDER BY RunningCount");
			// Ordered by RunningCount, last() lands on the highest run; last() needs a scrollable
			// result set, and if it throws, the error is dropped and the map keeps exist="no".
			if (rs.last()) {
				map.put("runningcount", rs.getInt("RunningCount") + "");
				map.put("returncode", rs.getInt("ReturnCode") + "");
				map.put("stepstatus", rs.getString("StepStatus"));
				map.put("exist", "yes");
				map.put("tasksteploguid", rs.getString("TaskStepLogUID"));
			}
		} catch (SQLException e) {} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return map;
	}

	/**
	 * Return whether a job has any receive file in the ReceiveFileLog table.
	 */
	public boolean hasReceiveFileLog(String taskUid, String jobUid, String fileSourceUid) {
		int num = 0;
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Only existence matters, so the first row decides; a failed query gives false.
			rs = access.executeQuery("SELECT 1 FROM ReceiveFileLog WHERE TaskUID = '" + taskUid + "' AND JobUID = '" + jobUid
					+ "' AND FileSourceUID = '" + fileSourceUid + "'");
			if (rs.next())
				num++;
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return (num > 0);
	}

	/**
	 * Delete all the receive files which belong to this job.
	 */
	public void deleteReceiveFileLog(String taskUid, String jobUid, String fileSourceUid) {
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Deletes by task, job and file source together; failures are logged and not reported
			// to the caller.
			access.executeUpdate(
					"DELETE FROM ReceiveFileLog WHERE " + "TaskUID = '" + taskUid + "'" + " AND JobUID = '" + jobUid + "' AND " + "FileSourceUID = '"
							+ fileSourceUid + "'");
		} catch (Exception ex) {
			JCSLog.logException(getClass(), ex);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
	}

	/**
	 * Mark the job as active if no mutex job is running.
	 * 
	 * @param job
	 * @return true if the job may run
	 */
	public synchronized boolean tryAcquireJobMutex(JCSTask connectedTask, VOJob job) {
		// Jobs of type "X" skip the mutex check; other blocked jobs get "Mutex job is running" as
		// their task reason and are refused.
		if (!"X".equals(job.getJobType()) && !isMutexFree(job.getJobUid())) {
			updateTaskReason(connectedTask, "Mutex job is running");
			return false;
		}
		// Registering the job UID as active makes later isMutexFree calls for it and its group
		// peers see it running.
		JobDispatcherServiceMessage.addActiveTaskUid(job.getJobUid());
		return true;
	}

	/**
	 * Decides from in-memory data, without the database, whether jobUid may start under the
	 * configured mutex groups.
	 */
	public synchronized boolean isMutexFree(String jobUid) {
		List mutexJobs = new ArrayList();
		List tmp = new ArrayList();
		boolean hasMutex = false;
		VOMutexJob vmj = null;
		for (Iterator mutexIte = DataStoreSingleton.getInstance().getMutexDetails().iterator(); mutexIte.hasNext();) {
			VOMutex vm = (VOMutex) mutexIte.next();
			// Only groups with status "1" and members with Activate "1" count; the group's other
			// active members are kept only if jobUid is itself an active member.
			if ("1".equals(vm.getStatus())) {
				tmp.clear();
				for (Iterator mutexJobIte = vm.getJobList().iterator(); mutexJobIte.hasNext();) {
					VOMutexJob mj = (VOMutexJob) mutexJobIte.next();
					if ("1".equals(mj.getActivate())) {
						if (jobUid.equals(mj.getJobUID())) {
							vmj = mj;
							hasMutex = true;
						} else {
							tmp.add(mj);
						}
					}
				}
				// The peer list is added only for groups containing jobUid, and hasMutex is reset
				// after each group.
				if (hasMutex) {
					mutexJobs.addAll(tmp);
				}
			}
			hasMutex = false;
		}

		Set taskUids = JobDispatcherServiceMessage.getActiveTaskUids();
		// A job already registered as active is never free, even without any mutex group.
		if (taskUids.contains(jobUid)) {
			return false;
		}
		for (Iterator runningTasks = mutexJobs.iterator(); runningTasks.hasNext();) {
			VOMutexJob runningTask = (VOMutexJob) runningTasks.next();
			if (taskUids.contains(runningTask.getJobUID())) {
				// A running peer blocks only when the peer or this job is marked major ("1"); two
				// non-major members may run together. vmj comes from the last group that contained
				// jobUid, so with several groups its major flag decides for all of them.
				if ("1".equals(runningTask.getMajorJob()) || vmj != null && "1".equals(vmj.getMajorJob())) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Log a connect exception to the system log.
	 */
	public boolean logConnectException(String taskuid, String jcsiipport, String agentiipport, HashMap map) {
		boolean b = true;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Stores one SystemLog row whose XML holds a description naming the task, map's
			// AgentUID, IP and port; a missing AgentUID prints as "null".
			String logUid = UUID.randomUUID().toString();
			HashMap dataMap = new HashMap();
			dataMap.put("description",
					"ConnectException: TaskUID[" + taskuid + "], AgentUID[" + (String) map.get("AgentUID") + "], IP[" + jcsiipport
							+ "], port[" + agentiipport + "]");
			XMLDataUtility xUtility = new XMLDataUtility();
			String xmldata = xUtility.toXml(true, dataMap);
			// LogDatetime comes from the database's now(), not from the JVM clock.
			String sql = "INSERT INTO SystemLog (LogUID, LogDatetime, XMLData) VALUES " + "(?, now() , ?)";
			b = executeBoundUpdate(access, sql, logUid, xmldata);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
		return b;
	}

	/**
	 * Getting Domain name by Domain UID
	 */
	public String getDomainName(String domainUid) {
		if (domainUid == null || domainUid.trim().length() < 1)
			return "";
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Returns the name, null if the column is NULL, or "" for no row; returning inside try
			// still runs the finally block, and a query error falls through to the final "".
			rs = access.executeQuery("SELECT Name FROM Domain WHERE DomainUID='" + domainUid + "'");
			if (rs.next()) {
				return rs.getString("Name");
			} else {
				return "";
			}
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}

		return "";
	}

	/**
	 * Get job details for Job UID
	 * 
	 * @param jobUid
	 *            Job UID
	 * @return Job details in HashMap
	 */
	@Deprecated
	public HashMap getJobDetails(String jobUid) {
		HashMap map = new HashMap();
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Joins Job with its category and domain, so a job missing either link yields no row
			// and an empty map.
			rs = access
					.executeQuery("SELECT * FROM Job Job, JobCategory JobCategory, Domain Domain WHERE Job.JobUID ='" + jobUid.trim()
							+ "' AND Job.CategoryUID = JobCategory.CategoryUID AND Job.DomainUID = Domain.DomainUID");
			// first() needs a scrollable result set; "Name" is taken as the domain name and
			// "FileSourceUID" from the joined row.
			if (rs.first()) {
				map.put("DomainUID", rs.getString("DomainUID"));
				map.put("AgentUID", rs.getString("AgentUID"));
				map.put("JobType", rs.getString("JobType"));
				map.put("DomainName", rs.getString("Name"));
				map.put("CategoryUID", rs.getString("CategoryUID"));
				map.put("CategoryName", rs.getString("CategoryName"));
				map.put("JobName", rs.getString("JobName"));
				map.put("FileSourceUID", rs.getString("FileSourceUID"));
			}
		} catch (SQLException e) {
			JCSLog.logException(JobDispatcherShareFunction.class, e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}

		return map;
	}

	/**
	 * Update the JCSStatus and TaskStatus of a task.
	 */
	public boolean updateTaskJcsAndTaskStatus(String taskUid, String jcsStatus, String taskStatus) {
		boolean b = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Updates both statuses in one statement; exceptions are logged and give false.
			b = access.executeUpdate("UPDATE Task SET JCSStatus='" + jcsStatus + "', TaskStatus='" + taskStatus + "' WHERE TaskUID='" + taskUid
					+ "'");
		} catch (Exception e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return b;
	}

	public boolean updateTaskStartStatus(String taskUid, String jcsStatus, String taskStatus, long startDate, long startTime) {
		boolean b = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Besides the statuses and start, EndDate and EndTime are set to NULL so a restarted
			// task shows no stale end.
			b = access.executeUpdate("UPDATE Task SET JCSStatus='" + jcsStatus + "', TaskStatus='" + taskStatus + "', StartDate=" + startDate
					+ ", StartTime=" + startTime + ", EndDate=null, EndTime=null WHERE TaskUID='" + taskUid + "'");
		} catch (Exception e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return b;
	}

	/**
	 * Set the upstream status of the tasks with the given upstream UID.
	 * 
	 * @param backToFront
	 */
	public boolean markUpstreamStatus(String backToFront) {
		boolean status = false;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// Flags every task whose UpstreamUID equals the argument with UpstreamStatus '1'; true
			// reflects executeUpdate.
			status = access.executeUpdate("UPDATE Task SET UpstreamStatus = '1' WHERE UpstreamUID = '" + backToFront + "'");
		} catch (Exception e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return status;
	}

	/**
	 * Replace system variables with their values for the given tx date.<br>
	 * 
	 * @param jobFlowXmlData
	 *            , The XML data of Job or JobFlow.
	 * @param txDate
	 *            , The tx Date.
	 */
	public String replaceVariables(String jobFlowXmlData, String txDate) {
		Calendar cal = SystemDataGenerator.parseDateString(txDate);
		// Splitting on "${" leaves each variable name at the start of a piece. Example:
		// "a${X}b${Y}" gives "a", "X}b" and "Y}", from which ${X} and ${Y} are resolved through
		// SystemVariableDrawer for the parsed tx date.
		String[] variableArray = jobFlowXmlData.split("\\$\\{");
		String xmlData = jobFlowXmlData;
		HashMap variablesMap = new HashMap();
		SystemVariableDrawer drawer = new SystemVariableDrawer(cal);

		for (String variable : variableArray) {
			// The piece before the first "${" and any piece without "}" are skipped, so text
			// without variables is returned unchanged.
			if (variable.indexOf("}") <= -1) {
				continue;
			}
			String tmp = "${" + variable.substring(0, variable.indexOf("}") + 1);
			variablesMap.put(tmp, drawer.resolveVariables(tmp));
		}

		Iterator iterator = variablesMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			// The key is reduced to the bare name and every ${name} is replaced. The name is used
			// inside a regular expression and the resolved value as a replaceAll replacement,
			// where $ and \ are special characters.
			key = key.trim().substring(2, key.length() - 1);
			xmlData = xmlData.replaceAll("\\$\\{" + key + "\\}", (String) variablesMap.get("${" + key + "}"));
		}

		return xmlData;
	}

	/**
	 * @param rsvName
	 * @return return true if rsv name is existed in DB
	 */
	public boolean taskExists(String rsvName) {
		boolean isExisted = false;
		ResultSet rs = null;
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// first() tells whether any Task row has this UID; it needs a scrollable result set.
			rs = access.executeQuery("SELECT 1 FROM Task WHERE TaskUID = '" + rsvName + "'");
			if (rs.first())
				isExisted = true;
		} catch (SQLException sqle) {
			JCSLog.logException(getClass(), sqle);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return isExisted;
	}

	/**
	 * Get job from DataStoreSingleton
	 * 
	 * @param jobUid
	 * @return
	 */
	public VOJob getJob(String jobUid) {
		// Reads from the in-memory DataStoreSingleton; no database access.
		return DataStoreSingleton.getInstance().getJob(jobUid);
	}

	public String parseStepVariables(String script, String domainUid, String busEntityUid, HashMap vars) {
		HashMap varList = new HashMap();
		HashMap gLobalvarList = new HashMap();
		String str = "";
		// Text between the begin and end markers of an embedded script file is cut out, so
		// directives inside it are not read; with no begin marker or no end marker after it the
		// whole script is scanned.
		int start = script.indexOf("/*===== Begin of script file =====*/");
		if (start == -1) {
			str = script;
		} else {
			int end = script.indexOf("/*=====  End of script file  =====*/", start);
			if (end == -1)
				str = script;
			else {
				// The end marker is 36 characters long, so end + 37 also skips one following
				// character such as the line break; Math.min keeps the index in range when the
				// marker ends the script.
				str = script.substring(0, start) + script.substring(Math.min(end + 37, script.length()), script.length());
			}
		}
		BufferedReader in = new BufferedReader(new StringReader(str));
		String line = "";
		try {
			while ((line = in.readLine()) != null) {
				if (line.toUpperCase(Locale.getDefault()).startsWith("@@JCS_STEP_VAR")) {
					// substring(15) drops the 14-character prefix and one separator:
					// "@@JCS_STEP_VAR NAME some value" stores NAME with the value "some value".
					line = line.substring(15, line.length());
					String[] words = line.split(" ");
					if (words.length >= 2) {
						// The name is the first space-separated word, upper-cased; a line without
						// a value after the name is ignored.
						varList.put(words[0].toUpperCase(), line.substring(words[0].length() + 1));
					}
				}

				if (line.toUpperCase(Locale.getDefault()).startsWith("@@JCS_GLOBAL_VAR")) {
					// The global prefix is 16 characters, so substring(17) skips it and one
					// separator, with the same name and value rules as step variables.
					String globalLine = line.substring(17, line.length());
					String[] words = globalLine.split(" ");
					if (words.length >= 2) {
						gLobalvarList.put(words[0].toUpperCase(), globalLine.substring(words[0].length() + 1));
					}
				}

			}
		} catch (IOException ioe) {
			JCSLog.logException(getClass(), ioe);
		}

		// Each update removes from gLobalvarList the keys it stored: the business-entity pass runs
		// first, and the domain pass only sees what is left. Keys stored by either are copied into
		// vars; a null or empty UID skips that pass.
		if (gLobalvarList.size() > 0) {
			HashMap buMap = updateBusEntityVariables(busEntityUid, gLobalvarList);
			HashMap dmap = updateDomainVariables(domainUid, gLobalvarList);
			if (dmap != null)
				vars.putAll(dmap);
			if (buMap != null)
				vars.putAll(buMap);
		}
		// Step variables are added last, so a step variable overrides a global one with the same
		// name in vars.
		vars.putAll(varList);

		// Whatever remains in gLobalvarList matched no business-entity or domain variable and is
		// reported in the returned script.
		Iterator it = gLobalvarList.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			script += ("[WARNING] Global variable '" + ((String) entry.getKey()) + "' is undefined.\n");
		}
		return script;
	}

	/**
	 * Delete a task and its log data.
	 */
	public void deleteTaskData(String taskName) {
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		try {
			// The step log UIDs are collected first because TaskStepOutputLog rows are found
			// through TaskStepLog, which is deleted further down.
			ResultSet rs = access
					.executeQuery("SELECT TaskStepLogUID FROM TaskStepLog WHERE TaskUID ='" + taskName + "'");
			List ids = new ArrayList();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			if (ids.size() > 0) {
				StringBuffer ls = new StringBuffer();
				for (Iterator it = ids.iterator(); it.hasNext();) {
					ls.append("'").append((String) it.next()).append("',");
				}
				// The list is built as 'a','b', and the trailing comma is cut before it is used in
				// the IN clause.
				if (ls.length() > 0) {
					ls.delete(ls.length() - 1, ls.length());
					access.executeUpdate(
							"DELETE FROM TaskStepOutputLog WHERE TaskStepLogUID" + " IN (" + ls.toString() + ")");
				}
			}
			// Also removes tasks whose FlowTaskUID is this task, then the job, step and full logs,
			// dependency rules and receive-file rows of the task; any exception stops the sequence
			// and is logged.
			access.executeUpdate("DELETE FROM Task WHERE TaskUID ='" + taskName + "' OR FlowTaskUID = '" + taskName + "'");
			access.executeUpdate("DELETE FROM TaskJobLog WHERE TaskUID ='" + taskName + "'");
			access.executeUpdate("DELETE FROM TaskStepLog WHERE TaskUID ='" + taskName + "'");
			access.executeUpdate("DELETE FROM TaskStepFullLog WHERE TaskUID ='" + taskName + "'");
			access.executeUpdate("DELETE FROM TaskDependencyRule WHERE TaskUID ='" + taskName + "'");
			access.executeUpdate("DELETE FROM ReceiveFileLog WHERE TaskUID ='" + taskName + "'");

		} catch (Exception sqle) {
			JCSLog.logException(getClass(), sqle);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			access = null;
		}
	}

	/**
	 * Build the list of Task columns that are copied into TaskLog.
	 * 
	 * @return the column list, usable in an insert SQL statement.
	 */
	public String generateRequestId() {
		StringBuffer sb = new StringBuffer();
		sb.append("TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID, ");
		sb.append("TaskDate, TaskTime, TaskStatus, StartDate, StartTime, EndDate, ");
		sb.append("EndTime, ByPassError, Reason, TXDate");

		// Optional columns are appended in a fixed order when SystemContext.throttleEnabled,
		// dataStoreReady, verboseLogging and retryEnabled are set, so both sides of the TaskLog
		// copy in archiveAndDeleteTask get the same list.
		if (SystemContext.throttleEnabled) {
			sb.append(", UpstreamUID");
		}
		if (SystemContext.dataStoreReady) {
			sb.append(", FlowTaskUID, FlowUID, FlowLevel");
		}
		if (SystemContext.verboseLogging) {
			sb.append(", ExternalID");
		}
		if (SystemContext.retryEnabled) {
			sb.append(", WOID");
		}
		return sb.toString();
	}

	/**
	 * Runs one lookup per user UID in trinityuser and returns the emails in input order; a failure
	 * stops the loop and returns the emails collected so far.
	 */
	public List getEmailsByUsers(List users) {
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		
		List emails = new ArrayList();
		try {
			ResultSet rs;
			for (Iterator it = users.iterator(); it.hasNext();) {
				String userUid = (String) it.next();
				rs = access.executeQuery("SELECT email FROM trinityuser WHERE useruid ='" + userUid + "'");
				while (rs.next()) {
					String mail = rs.getString(1);
					// NULL and blank emails are skipped, but duplicates are kept.
					if(mail != null && !mail.trim().isEmpty()) {
						emails.add(mail);
					}
				}
			}
		} catch (Exception e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return emails;
	}

	/**
	 * Collects member UIDs of every group, keeping a user once per group membership, then resolves
	 * their emails through getEmailsByUsers.
	 */
	public List getEmailsByGroups(List groups) {
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		
		List users = new ArrayList();
		try {
			ResultSet rs;
			for (Iterator it = groups.iterator(); it.hasNext();) {
				String groupUid = (String) it.next();
				rs = access.executeQuery("SELECT useruid FROM groupmember WHERE groupuid ='" + groupUid + "'");
				while (rs.next()) {
					String userUid = rs.getString(1);
					users.add(userUid);
				}
			}
		} catch (Exception e) {
			JCSLog.logException(getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}

		// The access is released before this call, which borrows its own; a user in two groups
		// yields the email twice.
		return getEmailsByUsers(users);
	}

	/**
	 * Stores the password and zip file name for one task and step, updating an existing row or
	 * inserting a new one; errors are only logged.
	 */
	public void saveStepSqlReportKey(String taskUid, String stepUid, String password, String zipFile) {
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		PreparedStatement pst = null;
		try {
			pst = prepareBound(access, "SELECT password FROM stepsqlreportkey WHERE taskuid = ? AND stepuid = ?;", taskUid, stepUid);
			ResultSet rs = pst.executeQuery();
			// An existing row is decided by the SELECT; both statements bind every value.
			if (rs.next()) {
				executeBoundUpdate(access, "UPDATE stepsqlreportkey SET password = ?, zipfilename = ?"
						+ " WHERE taskuid = ? AND stepuid = ?;", password, zipFile, taskUid, stepUid);
			} else {
				executeBoundUpdate(access, "INSERT INTO stepsqlreportkey(stepuid, taskuid, password, zipfilename)"
						+ " VALUES (?, ?, ?, ?);", stepUid, taskUid, password, zipFile);
			}
		} catch (Exception e) {
			JCSLog.logException(getClass(), e);
		} finally {
			if (pst != null) {
				try {
					pst.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
	}

	/**
	 * Returns the stored password for a task and step, or "" when none exists or the lookup fails.
	 */
	public String getStepSqlReportPassword(String taskUid, String stepUid) {
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().getAccess(getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.log(2, getClass(), "Interrupted.");
			}
		}
		PreparedStatement pst = null;
		try {
			pst = prepareBound(access, "SELECT password FROM stepsqlreportkey WHERE taskuid = ? AND stepuid = ?;", taskUid, stepUid);
			ResultSet rs = pst.executeQuery();
			if (rs.next()) {
				// Returning here still runs the finally block, which closes the statement and
				// releases the access.
				return rs.getString(1);
			}
		} catch (Exception e) {
			JCSLog.logException(getClass(), e);
		} finally {
			if (pst != null) {
				try {
					pst.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseAccess(getClass(), access);
		}
		return "";
	}

	/**
	 * Binds each argument with setObject at 1-based positions in the given order; the caller owns
	 * and must close the returned statement.
	 */
	private PreparedStatement prepareBound(JDBCAccess access, String sql, Object... params) throws SQLException {
		PreparedStatement pst = access.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			pst.setObject(i + 1, params[i]);
		}
		return pst;
	}

	/**
	 * Returns true once the statement executes, whatever the number of rows changed, and false
	 * after logging a SQL error. Passing an Object[], as updateTaskRunStatus does, spreads the
	 * array as the parameter list.
	 */
	private boolean executeBoundUpdate(JDBCAccess access, String sql, Object... params) {
		PreparedStatement pst = null;
		try {
			pst = prepareBound(access, sql, params);
			pst.executeUpdate();
			return true;
		} catch (SQLException e) {
			JCSLog.logException(getClass(), e);
			return false;
		} finally {
			if (pst != null) {
				try {
					pst.close();
				} catch (SQLException sqle) {
				}
			}
		}
	}

	/**
	 * null stays null, so the column is bound as null; other values are trimmed and parsed as
	 * BigDecimal: " 0930 " becomes 930, while "" or non-numeric text throws NumberFormatException.
	 */
	private static BigDecimal toNumber(Object value) {
		return value == null ? null : new BigDecimal(String.valueOf(value).trim());
	}

}
