/*
 * Reads and writes Job rows as String-keyed maps through DBUtility. Most methods build one SQL
 * text with ? placeholders and pass the caller's connection and arguments straight through.
 * Readers fill a map or Vector the caller supplies rather than returning a new one. The column
 * array handed to DBUtility supplies the map keys, so its order must follow the select list. The
 * short listings share LIST_SELECT and LIST_ORDER, and the getUse queries return only active jobs
 * reached by frequency, working calendar or frequency alias.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBJob;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * JDBC access to the Job table. The caller owns the connection and this class never closes it.
 */
public class DBJob implements IDBJob {

	// Columns of the short lists (by frequency, domain, connection, agent), also the map keys.
	private static final String[] LIST_COLUMNS = { "busentityname", "categoryname", "jobname", "jobuid",
			"description", "status", "activate", "categoryuid" };

	/**
	 * The LEFT JOIN keeps jobs whose category has no row in the view, leaving busentityname and
	 * categoryname null. The trailing space lets callers append a where clause directly.
	 */
	private static final String LIST_SELECT = "select v.busentityname, v.categoryname, j.jobname, j.jobuid, "
			+ "j.description, j.status, j.activate, j.categoryuid from job j "
			+ "left join view_busentitycategory v on j.categoryuid = v.categoryuid ";

	/**
	 * The leading space lets this follow a bound placeholder, as in "where j.domainuid = ?".
	 */
	private static final String LIST_ORDER = " order by v.busentityname, v.categoryname, j.jobname";

	// The columns the dry run reads of each scheduled job.
	private static final String[] USE_COLUMNS = { "JobUID", "JobName", "AgentUID", "FrequencyUID", "CategoryUID",
			"Priority", "TimeWindowBegin", "TimeWindowEnd", "TxDateRule", "TxOffsetDay", "OnlineDateTime",
			"OfflineDateTime" };

	@Override
	public String getJobName(Connection con, String uid) throws SQLException {
		return DBUtility.executeSystemFunction(con, "SELECT JobName FROM Job WHERE JobUID = ?", uid);
	}

	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
		// The caller's map is filled from the row whose JobUID matches, with COLUMN_NAMES as both
		// select list and keys.
		String sqltext = DBUtility.getSELECTStatement("Job", COLUMN_NAMES) + " WHERE JobUID = ?";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
	}

	@Override
	public void getRecordForVersionDiff(Connection con, String uid, Map<String, Object> record) throws SQLException {
		// Reads exactly the columns getRecord reads, so a version diff compares the same fields
		// that insert writes.
		getRecord(con, uid, record);
	}

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		DBUtility.executeSELECT(con, DBUtility.getSELECTStatement("Job", COLUMN_NAMES), COLUMN_NAMES, records);
	}

	@Override
	public void getRecordsForExport(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// Inner joins leave out jobs whose category is linked to no business entity. The aliases
		// bname, cname and jname are also the map keys.
		String sqltext = "select b.busentityname as bname, jc.categoryname as cname, j.jobname as jname from job j "
				+ "join jobcategory jc on j.categoryuid = jc.categoryuid "
				+ "join busentitycategory bc on jc.categoryuid = bc.categoryuid "
				+ "join busentity b on b.busentityuid = bc.busentityuid order by bname, cname, jname";
		DBUtility.executeSELECT(con, sqltext, new String[] { "bname", "cname", "jname" }, records);
	}

	@Override
	public void getRecordsEx(Connection con, String jobName, Vector<Map<String, Object>> records) throws SQLException {
		// jobName is passed to LIKE unchanged, so callers add their own wildcards. A category
		// linked to several entities repeats the job once per entity.
		String sqltext = "SELECT A.JobUID, A.JobName, A.Description, B.CategoryUID, B.CategoryName, BE.BusEntityUID, BE.BusEntityName "
				+ "FROM Job A LEFT JOIN JobCategory B ON A.CategoryUID = B.CategoryUID "
				+ "LEFT JOIN BusEntityCategory BEC ON A.CategoryUID = BEC.categoryuid "
				+ "LEFT JOIN BusEntity BE ON BEC.BusEntityUID = BE.BusEntityUID "
				+ "WHERE A.JobName LIKE ? ORDER BY BE.BusEntityName, B.CategoryName, A.JobName";
		String[] columns = { "JobUID", "JobName", "Description", "CategoryUID", "CategoryName", "BusEntityUID",
				"BusEntityName" };
		DBUtility.executeSELECT(con, sqltext, columns, records, jobName);
	}

	@Override
	public void getRecordsByName(Connection con, String pattern, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Job", COLUMN_NAMES) + " WHERE JobName LIKE ?";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, pattern);
	}

	@Override
	public void getRecordByNameInCategory(Connection con, String cateUid, String name, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Job", COLUMN_NAMES) + " WHERE JobName = ? and CategoryUID = ?";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name, cateUid);
	}

	@Override
	public void getRecordsByCategory(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Job", COLUMN_NAMES) + " WHERE CategoryUID = ? ORDER BY JobName";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
	}

	@Override
	public void getRecordsByCategoryEx(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		// Both arrays are one slot longer than COLUMN_NAMES to hold TXDate. keys carries the plain
		// map keys, and columns carries the aliased select list, e.g. "A.JobName AS JobName". The
		// A. prefix is needed because JobTxDate also has a JobUID column.
		String[] keys = new String[COLUMN_NAMES.length + 1];
		String[] columns = new String[COLUMN_NAMES.length + 1];
		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			keys[i] = COLUMN_NAMES[i];
			columns[i] = "A." + COLUMN_NAMES[i] + " AS " + COLUMN_NAMES[i];
		}
		keys[COLUMN_NAMES.length] = "TXDate";
		// The LEFT JOIN leaves TXDate null for jobs with no JobTxDate row.
		columns[COLUMN_NAMES.length] = "B.TXDate AS TXDate";
		String sqltext = DBUtility.getSELECTStatement("Job A", columns)
				+ " LEFT JOIN JobTxDate B ON A.JobUID = B.JobUID WHERE A.CategoryUID = ? ORDER BY A.JobName";
		DBUtility.executeSELECT(con, sqltext, keys, records, uid);
	}

	@Override
	public void getRecordsByCategoryWithFilter(Connection con, String uid, String filter,
			Vector<Map<String, Object>> records) throws SQLException {
		// ILIKE matches case-insensitively, and the filter is wrapped in % on both sides. For
		// example, "load" matches "DailyLoad", and a null filter becomes "%%", which matches every
		// non-null name.
		String sqltext = DBUtility.getSELECTStatement("Job", COLUMN_NAMES)
				+ " WHERE CategoryUID = ? AND JobName ILIKE ? ORDER BY JobName";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid, "%" + (filter == null ? "" : filter) + "%");
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		// Values are bound in COLUMN_NAMES order, so the record must hold every key, with absent
		// keys read as null by Map.get.
		return DBUtility.executeUpdate(con, DBUtility.getINSERTStatement("Job", COLUMN_NAMES), COLUMN_NAMES, record);
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// CategoryUID, Status and CreateUserUID are left untouched; moveJob and updateStatus
		// change the first two.
		String[] columns = { "JobName", "Description", "Activate", "DomainUID", "AgentUID", "FrequencyUID",
				"FileSourceUID", "JobType", "Retry", "RetryInterval", "MaxRetryTime", "RetryMode", "BypassError",
				"Priority", "TimeWindowBegin", "TimeWindowEnd", "TxDateRule", "TxOffsetDay", "XMLData", "CriticalJob",
				"OnlineDateTime", "OfflineDateTime", "RefJobUID", "JobUID" };
		StringBuilder sqltext = new StringBuilder("UPDATE Job SET ");
		// The loop stops one short so that JobUID, the last entry, appears only in the WHERE
		// clause. The same array then binds all 24 parameters in order: 23 SET values followed by
		// the JobUID.
		for (int i = 0; i < columns.length - 1; i++) {
			sqltext.append(i == 0 ? "" : ", ").append(columns[i]).append(" = ?");
		}
		sqltext.append(" WHERE JobUID = ?");
		return DBUtility.executeUpdate(con, sqltext.toString(), columns, record);
	}

	/**
	 * The status is upper-cased before binding, so "o" is stored as "O". A null status throws
	 * NullPointerException before any SQL runs.
	 */
	@Override
	public void updateStatus(Connection con, String status, String uid) throws SQLException {
		// Only "O" and "C" are stored, always in upper case.
		DBUtility.executeSQL(con, "UPDATE Job SET Status = ? WHERE JobUID = ?", status.toUpperCase(), uid);
	}

	@Override
	public int delete(Connection con, String uid) throws SQLException {
		// Only the Job row itself is deleted here; no other table is touched.
		return DBUtility.executeSQL(con, "DELETE FROM Job WHERE JobUID = ?", uid);
	}

	@Override
	public int duplicate(Connection con, String srcJobUid, String newJobUid, String newJobName, String newJobDesc,
			String newCateUid, String domainUid, boolean isReplaceDomain, boolean isRemoveFrequency) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		// The source row is copied into a fresh map, and an empty map means the uid matched
		// nothing, so 0 is returned without inserting.
		getRecord(con, srcJobUid, record);
		if (record.isEmpty())
			return 0;
		record.put("JobUID", newJobUid);
		record.put("JobName", newJobName);
		record.put("Description", newJobDesc);
		record.put("CategoryUID", newCateUid);
		// The copy's status is set to "C" whatever the source held.
		record.put("Status", "C");
		// domainUid is used only when isReplaceDomain is true. Otherwise the source's domain is
		// kept.
		if (isReplaceDomain)
			record.put("DomainUID", domainUid);
		if (isRemoveFrequency)
			record.put("FrequencyUID", "");
		return insert(con, record);
	}

	@Override
	public int moveJob(Connection con, String uid, String name, String desc, String newCateUid) throws SQLException {
		// Only name, description and category change; the JobUID stays the same.
		return DBUtility.executeSQL(con, "UPDATE Job SET JobName = ?, Description = ?, CategoryUID = ? WHERE JobUID = ?",
				name, desc, newCateUid, uid);
	}

	@Override
	public boolean isJobUidExisting(Connection con, String uid) throws SQLException {
		// Any non-null result counts as a match.
		return DBUtility.executeSystemFunction(con, "SELECT 1 FROM Job WHERE JobUID = ?", uid) != null;
	}

	@Override
	public boolean isNameExisting(Connection con, String cateUid, String name) throws SQLException {
		String result = DBUtility.executeSystemFunction(con, "SELECT 1 FROM Job WHERE CategoryUID = ? AND JobName = ?",
				cateUid, name);
		// Returns true only when the returned text ends in "1".
		return result != null && result.endsWith("1");
	}

	@Override
	public boolean isNameExisting(Connection con, String cateUid, String uid, String name) throws SQLException {
		// The job's own uid is excluded, so keeping a job's current name is not reported as a
		// clash.
		String result = DBUtility.executeSystemFunction(con,
				"SELECT 1 FROM Job WHERE CategoryUID = ? AND JobUID <> ? AND JobName = ?", cateUid, uid, name);
		return result != null && result.endsWith("1");
	}

	@Override
	public void getRecordsByFrequency(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		// Returns five columns, unlike getRecordsByFreq, which adds status, activate and
		// categoryuid.
		String sqltext = "select v.busentityname, v.categoryname, j.jobname, j.jobuid, j.description from job j "
				+ "left join view_busentitycategory v on j.categoryuid = v.categoryuid where frequencyuid = ?"
				+ LIST_ORDER;
		DBUtility.executeSELECT(con, sqltext, new String[] { "busentityname", "categoryname", "jobname", "jobuid",
				"description" }, records, uid);
	}

	@Override
	public void getRecordsByWCalendar(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		// The WHERE on je.wcalendaruid drops jobs with no execution row. A job with several
		// executions on the calendar appears once per execution.
		String sqltext = "select v.busentityname, v.categoryname, j.jobname, j.jobuid, j.description from job j "
				+ "left join view_busentitycategory v on j.categoryuid = v.categoryuid "
				+ "left join jobexecution je on j.jobuid = je.jobuid where je.wcalendaruid = ?" + LIST_ORDER;
		DBUtility.executeSELECT(con, sqltext, new String[] { "busentityname", "categoryname", "jobname", "jobuid",
				"description" }, records, uid);
	}

	@Override
	public void getRecordsByFreq(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		DBUtility.executeSELECT(con, LIST_SELECT + "where j.frequencyuid = ?" + LIST_ORDER, LIST_COLUMNS, records, uid);
	}

	@Override
	public void getRecordsByDomain(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		DBUtility.executeSELECT(con, LIST_SELECT + "where j.domainuid = ?" + LIST_ORDER, LIST_COLUMNS, records, uid);
	}

	@Override
	public void getRecordsByConnetion(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		// A job uses a connection when the XML of one of its steps, or of a step's DM part, names it.
		String sqltext = LIST_SELECT + "where j.jobuid in (select distinct jobuid from jobstep where xmldata like ? "
				+ "or stepuid in (select stepuid from jobstepdm where xmldata like ?))" + LIST_ORDER;
		String pattern = "%" + uid + "%";
		DBUtility.executeSELECT(con, sqltext, LIST_COLUMNS, records, pattern, pattern);
	}

	@Override
	public void getRecordsByJcsAgent(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		DBUtility.executeSELECT(con, LIST_SELECT + "where j.agentuid = ?" + LIST_ORDER, LIST_COLUMNS, records, uid);
	}

	/**
	 * Joins USE_COLUMNS with the prefix attached as given, so "j." yields "j.JobUID, j.JobName,
	 * ..., j.OfflineDateTime".
	 */
	private String useColumns(String alias) {
		StringBuilder columns = new StringBuilder();
		for (String c : USE_COLUMNS)
			columns.append(columns.length() == 0 ? "" : ", ").append(alias).append(c);
		return columns.toString();
	}

	@Override
	public void getUseFrequencyJob(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// The inner join keeps only jobs whose frequency row exists. The activate filters in the
		// ON clause act as a WHERE clause here.
		String sqltext = "SELECT " + useColumns("j.") + " FROM job j JOIN frequency f ON f.frequencyuid = j.frequencyuid "
				+ "AND f.activate = '1' AND j.activate = '1'";
		DBUtility.executeSELECT(con, sqltext, USE_COLUMNS, records);
	}

	@Override
	public void getUseExecutionJob(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// Only jobs with a blank FrequencyUID are returned, since trimming leaves length 0. A job
		// with several active executions appears once per execution.
		String sqltext = "SELECT " + useColumns("j.") + " FROM job j JOIN jobexecution je ON j.jobuid = je.jobuid "
				+ "JOIN workingcalendar w ON je.wcalendaruid = w.wcalendaruid AND LENGTH(TRIM(j.frequencyuid)) = 0 "
				+ "AND j.activate = '1' AND w.activate = '1' AND je.activate = '1'";
		DBUtility.executeSELECT(con, sqltext, USE_COLUMNS, records);
	}

	@Override
	public void getUseAliasFrequencyJob(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// An entity-level alias wins over the global one of the same name; the alias's objectuid
		// comes back as frequencyuid.
		String columns = useColumns("j.").replace("j.FrequencyUID", "o.objectuid as frequencyuid");
		String entity = "SELECT " + columns + " FROM job j JOIN objectalias o on j.frequencyuid = o.aliasname "
				+ "JOIN frequency f ON f.frequencyuid = o.objectuid "
				+ "JOIN view_busentitycategory vb on j.categoryuid = vb.categoryuid "
				+ "AND vb.busentityuid = o.parentuid AND f.activate = '1' AND j.activate = '1'";
		String global = "SELECT " + columns + " FROM job j JOIN objectalias o on j.frequencyuid = o.aliasname "
				+ "JOIN frequency f ON f.frequencyuid = o.objectuid AND o.parentuid = 'global' "
				+ "AND f.activate = '1' AND j.activate = '1'";
		Vector<Map<String, Object>> entityRecords = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> globalRecords = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(con, entity, USE_COLUMNS, entityRecords);
		DBUtility.executeSELECT(con, global, USE_COLUMNS, globalRecords);
		// Entity rows are added first and their JobUIDs remembered. A global row is then kept only
		// for a job with no entity row, so each job resolves through at most one alias level.
		Set<Object> found = new HashSet<Object>();
		for (Map<String, Object> record : entityRecords) {
			found.add(record.get("JobUID"));
			records.add(record);
		}
		for (Map<String, Object> record : globalRecords) {
			if (!found.contains(record.get("JobUID")))
				records.add(record);
		}
	}

	@Override
	public void getRecordsForAccessRight(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String[] columns = { "JobUID", "CategoryUID" };
		DBUtility.executeSELECT(con, DBUtility.getSELECTStatement("Job", columns), columns, records);
	}

	@Override
	public void getNameByUidList(Connection con, List<String> uidList, Map<String, String> names) throws SQLException {
		// An empty list returns before building SQL, because it would otherwise produce "IN ()".
		if (uidList == null || uidList.size() == 0)
			return;
		StringBuilder uids = new StringBuilder();
		// One placeholder per uid, so 3 uids give "?, ?, ?".
		for (int i = 0; i < uidList.size(); i++)
			uids.append(i == 0 ? "?" : ", ?");
		String sqltext = "SELECT j.JobUID, j.JobName, bc.categoryname, bc.busentityname FROM Job j "
				+ "LEFT JOIN view_busentitycategory bc ON j.categoryuid = bc.categoryuid WHERE j.JobUID IN (" + uids + ")";
		String[] columns = { "JobUID", "JobName", "categoryname", "busentityname" };
		Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
		for (Map<String, Object> map : result) {
			// Keys are trimmed, so callers must look up trimmed uids. The value reads
			// entity/category/name, with null entity or category becoming "", e.g.
			// "/Daily/LoadSales" for a job with no entity.
			names.put(((String) map.get(columns[0])).trim(), trimmed(map.get(columns[3])) + "/"
					+ trimmed(map.get(columns[2])) + "/" + map.get(columns[1]));
		}
	}

	/**
	 * Returns "" for null and otherwise trims. The value must be a String, or the cast throws.
	 */
	private static String trimmed(Object value) {
		return value == null ? "" : ((String) value).trim();
	}

	/**
	 * The query must name its single result column uid, because that alias is the only map key
	 * read back.
	 */
	private List<String> getUids(Connection con, String sqltext, Object... args) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(con, sqltext, new String[] { "uid" }, records, args);
		List<String> uids = new ArrayList<String>();
		for (Map<String, Object> record : records)
			uids.add((String) record.get("uid"));
		return uids;
	}

	@Override
	public List<String> getFlowUidByMapJob(Connection con, String jobUid) throws SQLException {
		// The job uid is matched as a substring anywhere in the flow map text.
		return getUids(con, "SELECT JobFlowUID AS uid FROM JobFlowMap WHERE FlowMap LIKE ?", "%" + jobUid + "%");
	}

	@Override
	public List<String> getDAGUidByMapJob(Connection con, String jobUid) throws SQLException {
		return getUids(con, "SELECT JobDAGUID AS uid FROM JobDAGMap WHERE DAGMap LIKE ?", "%" + jobUid + "%");
	}

	@Override
	public List<String> getJobUidRefLinkJob(Connection con, String jobUid) throws SQLException {
		// Finds jobs whose RefJobUID equals the given uid exactly.
		return getUids(con, "SELECT JobUID AS uid FROM Job WHERE RefJobUID = ?", jobUid);
	}

	@Override
	public int getJobCount(Connection con) throws SQLException {
		// COUNT(*) always returns one row, so its text is parsed directly, e.g. "42" becomes 42.
		return Integer.parseInt(DBUtility.executeSystemFunction(con, "SELECT COUNT(*) FROM Job"));
	}

	@Override
	public int getJobCountByCategory(Connection con, String cateUid) throws SQLException {
		return Integer.parseInt(DBUtility.executeSystemFunction(con, "SELECT COUNT(*) FROM Job WHERE CategoryUID = ?", cateUid));
	}
}
