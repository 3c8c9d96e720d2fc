package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBFreqExclude;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobAlertVersion;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobExecution;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobVersion;
import com.lanmeren.trinity.db.IDBNotificationList2018;
import com.lanmeren.trinity.db.IDBOPMode;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBTrinityConfig;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBFreqExclude;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobAlertVersion;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobExecution;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobVersion;
import com.lanmeren.trinity.db.impl.DBNotificationList2018;
import com.lanmeren.trinity.db.impl.DBOPMode;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBTrinityConfig;
import com.lanmeren.trinity.db.impl.DBUser;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Each public method takes its own connection from ConnectionUtil and closes it in finally.
 * Nothing is held between calls, and rows come back as maps keyed by column name.
 */
public class HelpDAOImpl implements IHelpDAO {
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	private SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public Vector<Map<String, Object>> getDBJobByDomain(String dominUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> flowRec = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> dagRec = new Vector<Map<String, Object>>();

		IDBJob dbjob = new DBJob();
		IDBJobFlow jobFlow = new DBJobFlow();
		IDBJobDAG jobDAG = new DBJobDAG();
		IDBUser dbuser = new DBUser();

		Connection conn = ConnectionUtil.getConnection();

		try {
			dbjob.getRecordsByDomain(conn, dominUid, records);
			jobFlow.getRecordsByDomain(conn, dominUid, flowRec);
			jobDAG.getRecordsByDomain(conn, dominUid, dagRec);
			// 增加关联jobuid Begin
			List<String> aliasList = getAliasNameByTarget(conn, dominUid);
			// Records for each alias name go into the same vectors as the direct ones, so every
			// lookup below also covers them.
			for (String aliasName : aliasList) {
				dbjob.getRecordsByDomain(conn, aliasName, records);
				jobFlow.getRecordsByDomain(conn, aliasName, flowRec);
				jobDAG.getRecordsByDomain(conn, aliasName, dagRec);
			}
			// 增加关联jobuid End
			for (Map<String, Object> job : records) {
				String jobuid = (String) job.get("jobuid");
				String status = (String) job.get("status");
				// Mapping "0" to "C" only changes the local copy. The record keeps its stored
				// status, and only "O" in either case leads to a checkout lookup. Each record must
				// carry a status, because a null one throws here.
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobCheckOutStatusRecord(jobuid);
					// An empty checkout record leaves all three checkout fields null.
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				// All three keys are always put, null when the item is not checked out, so callers
				// can read them from every record without checking for the key.
				job.put("CheckOutUserUID", checkoutuseruid);
				job.put("FromIp", checkoutip);
				job.put("CheckOutUserName", checkoutusername);
			}

			for (Map<String, Object> flow : flowRec) {
				String flowuid = (String) flow.get("jobflowuid");
				String status = (String) flow.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobFlowChkOutStatus(flowuid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				flow.put("CheckOutUserUID", checkoutuseruid);
				flow.put("FromIp", checkoutip);
				flow.put("CheckOutUserName", checkoutusername);
			}

			for (Map<String, Object> dag : dagRec) {
				String daguid = (String) dag.get("jobDAGuid");
				String status = (String) dag.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobDAGChkOutStatus(daguid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				dag.put("CheckOutUserUID", checkoutuseruid);
				dag.put("FromIp", checkoutip);
				dag.put("CheckOutUserName", checkoutusername);
			}
			// The result is jobs first, then flows, then DAGs, all in one vector. Callers tell
			// them apart by which uid key a map holds.
			records.addAll(flowRec);
			records.addAll(dagRec);
		} finally {
			// The connection is closed even when a query or a user lookup throws.
			conn.close();
		}
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobByConnection(String connectionUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJob dbjob = new DBJob();
		IDBUser dbuser = new DBUser();

		Connection conn = ConnectionUtil.getConnection();

		try {
			dbjob.getRecordsByConnetion(conn, connectionUid, records);
			// 增加关联jobuid Begin
			List<String> aliasList = getAliasNameByTarget(conn, connectionUid);
			for (String aliasName : aliasList) {
				dbjob.getRecordsByConnetion(conn, aliasName, records);
			}
			// 增加关联jobuid End
			for (Map<String, Object> job : records) {
				String jobuid = (String) job.get("jobuid");
				String status = (String) job.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobCheckOutStatusRecord(jobuid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				job.put("CheckOutUserUID", checkoutuseruid);
				job.put("FromIp", checkoutip);
				job.put("CheckOutUserName", checkoutusername);
			}
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobByFrequency(String freqUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> flowRec = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> dagRec = new Vector<Map<String, Object>>();
		IDBJob dbjob = new DBJob();
		IDBJobFlow jobFlow = new DBJobFlow();
		IDBJobDAG jobDAG = new DBJobDAG();
		IDBUser dbuser = new DBUser();

		Connection conn = ConnectionUtil.getConnection();

		try {
			dbjob.getRecordsByFreq(conn, freqUid, records);
			jobFlow.getRecordsByFreq(conn, freqUid, flowRec);
			jobDAG.getRecordsByFreq(conn, freqUid, dagRec);
			// 增加关联jobuid Begin
			List<String> aliasList = getAliasNameByTarget(conn, freqUid);
			for (String aliasName : aliasList) {
				dbjob.getRecordsByFreq(conn, aliasName, records);
				jobFlow.getRecordsByFreq(conn, aliasName, flowRec);
				jobDAG.getRecordsByFreq(conn, aliasName, dagRec);
			}
			// 增加关联jobuid End
			for (Map<String, Object> job : records) {
				String jobuid = (String) job.get("jobuid");
				String status = (String) job.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobCheckOutStatusRecord(jobuid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				job.put("CheckOutUserUID", checkoutuseruid);
				job.put("FromIp", checkoutip);
				job.put("CheckOutUserName", checkoutusername);
			}

			for (Map<String, Object> flow : flowRec) {
				String flowuid = (String) flow.get("jobflowuid");
				String status = (String) flow.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobFlowChkOutStatus(flowuid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				flow.put("CheckOutUserUID", checkoutuseruid);
				flow.put("FromIp", checkoutip);
				flow.put("CheckOutUserName", checkoutusername);
			}

			for (Map<String, Object> dag : dagRec) {
				String daguid = (String) dag.get("jobDAGuid");
				String status = (String) dag.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobDAGChkOutStatus(daguid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				dag.put("CheckOutUserUID", checkoutuseruid);
				dag.put("FromIp", checkoutip);
				dag.put("CheckOutUserName", checkoutusername);
			}
			records.addAll(flowRec);
			records.addAll(dagRec);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobByJCSAgent(String agentUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJob dbjob = new DBJob();
		IDBUser dbuser = new DBUser();

		Connection conn = ConnectionUtil.getConnection();

		try {
			dbjob.getRecordsByJcsAgent(conn, agentUid, records);
			// 增加关联jobuid Begin
			List<String> aliasList = getAliasNameByTarget(conn, agentUid);
			for (String aliasName : aliasList) {
				dbjob.getRecordsByJcsAgent(conn, aliasName, records);
			}
			// 增加关联jobuid End
			for (Map<String, Object> job : records) {
				String jobuid = (String) job.get("jobuid");
				String status = (String) job.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobCheckOutStatusRecord(jobuid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				job.put("CheckOutUserUID", checkoutuseruid);
				job.put("FromIp", checkoutip);
				job.put("CheckOutUserName", checkoutusername);
			}
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Map<String, Object> passwordIsExpire(String userID) throws Exception {
		Map<String, Object> retMap = new HashMap<String, Object>();
		Vector<Map<String, Object>> records = new Vector<>();
		Connection con = ConnectionUtil.getConnection();
		IDBTrinityConfig dbConfig = new DBTrinityConfig();
		try {
			dbConfig.getTrinityConfig(con, records);
			// Only the first config row is used. An empty result throws IndexOutOfBoundsException
			// before any check.
			Map<String, Object> config = records.get(0);
			String pwdEnforce = (String) config.get("PwdEnforce");
			Integer expireDay = (Integer) config.get("PwdExpireDay");
			// PwdEnforce "0", or a missing or zero PwdExpireDay, turns expiry off. The user record
			// is then never read.
			if ("0".equals(pwdEnforce) || expireDay == null || expireDay == 0) {
				retMap.put("Login", true);
				retMap.put("IsExpire", false);
				return retMap;
			}
			Vector<Map<String, Object>> userRecords = new Vector<>();
			IDBUser user = new DBUser();
			user.getRecords(con, userID, userRecords);
			// The first matching user row is used. If the user ID has no row, this throws instead
			// of reporting expiry.
			Map<String, Object> userRecord = userRecords.get(0);
			String pwdChangeTime = (String) userRecord.get("PwdChangeTime");
			// PwdChangeTime must parse with sdf, and the date is then cut to midnight so that
			// expiry is counted in whole calendar days, not from the time of day of the change.
			Date changeD = sdf.parse(pwdChangeTime);
			changeD = sdfYMD.parse(sdfYMD.format(changeD));
			Calendar cal = Calendar.getInstance();
			cal.setTime(changeD);
			cal.add(Calendar.DAY_OF_YEAR, expireDay);
			Date needChangeDay = cal.getTime();
			Date today = sdfYMD.parse(sdfYMD.format(new Date()));
			// The comparison uses >=, so the password counts as expired from the start of the
			// expiry day itself: changed on day D with PwdExpireDay 90, it is expired from day
			// D+90.
			boolean isExpire = today.getTime() >= needChangeDay.getTime();
			retMap.put("IsExpire", isExpire);
			// Only PwdEnforce "2" blocks login on expiry. "1" and any other value still allow
			// login, and the caller reads IsExpire to decide what to do.
			if ("2".equals(pwdEnforce) && isExpire) {
				retMap.put("Login", false);
			} else if ("1".equals(pwdEnforce) && isExpire) {
				retMap.put("Login", true);
			} else {
				retMap.put("Login", true);
			}
			return retMap;
		} finally {
			con.close();
		}
	}

	@Override
	public int insertDBJobAlertVersion(Map<String, Object> record) throws Exception {
		IDBJobAlertVersion dbjobAlertver = new DBJobAlertVersion();
		Connection con = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = dbjobAlertver.insert(con, record);
		} finally {
			con.close();
		}
		return ret;
	}

	@Override
	public Map<String, Object> getDBOPModeRecord() throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBOPMode opMode = new DBOPMode();
		Connection con = ConnectionUtil.getConnection();
		try {
			opMode.getRecord(con, record);
		} finally {
			con.close();
		}
		return record;
	}

	@Override
	public Map<String, Object> getDBTrinityConfig() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBTrinityConfig dbConfig = new DBTrinityConfig();
		Connection con = ConnectionUtil.getConnection();
		try {
			dbConfig.getTrinityConfig(con, records);
		} finally {
			con.close();
		}
		// The connection is closed before the row is taken. An empty config result then throws
		// IndexOutOfBoundsException here.
		return records.get(0);
	}

	@Override
	public Map<String, Object> getDBJobVersionRecordForVC_Diff(String jobuid, String versionid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobVersion dbjobver = new DBJobVersion();

		Connection conn = ConnectionUtil.getConnection();

		try {
			dbjobver.getRecordForVC_Diff(conn, jobuid, versionid, record);
		} finally {
			conn.close();
		}
		return record;
	}

	@Override
	public int deleteDBFreqExcludeByFreq(String freqUid) throws Exception {
		IDBFreqExclude dbFreqExclude = new DBFreqExclude();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = dbFreqExclude.deleteByFreq(conn, freqUid);
		} finally {
			conn.close();
		}
		return ret;
	}

	@Override
	public String getFullName(String uid, String type) throws Exception {
		String fullName = "";
		Map<String, Object> record = new HashMap<String, Object>();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();

		Connection conn = ConnectionUtil.getConnection();

		try {
			if ("J".equals(type)) {
				IDBJob dbJob = new DBJob();
				dbJob.getRecord(conn, uid, record);
				String jobName = (String) record.get("JobName");
				String cateUid = (String) record.get("CategoryUID");
				// The map is reused for the category lookup, so it is cleared first to keep job
				// columns from mixing with category columns.
				record.clear();
				dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
				String cateName = (String) record.get("CategoryName");
				String busName = (String) record.get("BusEntityName");
				// Only the job branch returns null when the category has no business entity. The
				// flow and DAG branches always build a string.
				if (busName == null) {
					return null;
				} else {
					fullName = busName + "::" + cateName + "::" + jobName;
				}

			} else if ("F".equals(type)) {
				IDBJobFlow dbJobFlow = new DBJobFlow();
				dbJobFlow.getRecord(conn, uid, record);
				String flowName = (String) record.get("FlowName");
				String cateUid = (String) record.get("CategoryUID");
				record.clear();
				dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
				String cateName = (String) record.get("CategoryName");
				String busName = (String) record.get("BusEntityName");
				fullName = busName + "::" + cateName + "::" + flowName;
			} else if ("DAG".equalsIgnoreCase(type)) {
				IDBJobDAG dbJobDAG = new DBJobDAG();
				dbJobDAG.getRecord(conn, uid, record);
				String dagName = (String) record.get("DAGName");
				String cateUid = (String) record.get("CategoryUID");
				record.clear();
				dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
				String cateName = (String) record.get("CategoryName");
				String busName = (String) record.get("BusEntityName");
				fullName = busName + "::" + cateName + "::" + dagName;
			}
		} finally {
			conn.close();
		}

		return fullName;
	}

	/**
	 * Returns the distinct alias names that target the uid, in first-seen order. An empty list
	 * means only the direct uid is queried.
	 */
	private List<String> getAliasNameByTarget(Connection conn, String targetUid) throws SQLException {
		List<String> retList = new ArrayList<>();
		IDBObjectAlias dbObjectAlias = new DBObjectAlias();
		Vector<Map<String, Object>> records = new Vector<>();
		dbObjectAlias.getRecordsByTargetUid(conn, targetUid, records);
		for (Map<String, Object> rec : records) {
			String aliasName = (String) rec.get("aliasname");
			// The contains check drops repeated names, so the callers do not query the same alias
			// twice.
			if (!retList.contains(aliasName)) {
				retList.add(aliasName);
			}
		}
		return retList;
	}

	@Override
	public Map<String, Boolean> checkTableInfo() throws Exception {
		Map<String, Boolean> retMap = new HashMap<String, Boolean>();
		Connection conn = ConnectionUtil.getConnection();
		try {
			IDBJobExecution dbJobExecution = new DBJobExecution();
			retMap.put("HOLIDAY_CALENDAR_FLAG", dbJobExecution.checkHolidayColumnExist(conn));
			IDBNotificationList2018 dbNotification2018 = new DBNotificationList2018();
			retMap.put("NOTIFICATION_NEW_COLUMN_FLAG", dbNotification2018.checkNotificationTypeColumnExist(conn));
		} finally {
			conn.close();
		}
		return retMap;
	}
}
