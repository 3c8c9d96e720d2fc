/*
 * Wraps one JDBC Connection and offers a method per read or write on job, flow, DAG, pluginlet,
 * stream-job and notification version records, plus reference lists such as domains, frequencies,
 * agents, file sources and connections. Each method builds a fresh DB helper (or, for stream jobs,
 * takes DBStreamJobVersion.getInstance()), hands it this class's connection, and returns what the
 * helper produced. The read methods share one out-parameter pattern: an empty Vector, Map or
 * ArrayList is created here, the helper fills it, and that same object is returned. Every call
 * runs on the one shared connection, and nothing in this class commits, rolls back or closes it.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.db.IDBCDSJobVersion;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBDAGMapVersion;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFileSourceCategory;
import com.lanmeren.trinity.db.IDBFlowMapVersion;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBFrequencyCategory;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJobAlertVersion;
import com.lanmeren.trinity.db.IDBJobDAGVersion;
import com.lanmeren.trinity.db.IDBJobDAGVersionHistory;
import com.lanmeren.trinity.db.IDBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.IDBJobExecutionVersion;
import com.lanmeren.trinity.db.IDBJobFlowVersion;
import com.lanmeren.trinity.db.IDBJobFlowVersionHistory;
import com.lanmeren.trinity.db.IDBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.IDBJobStepDMVersion;
import com.lanmeren.trinity.db.IDBJobStepVersion;
import com.lanmeren.trinity.db.IDBJobStreamVersion;
import com.lanmeren.trinity.db.IDBJobTargetMetaTableVersion;
import com.lanmeren.trinity.db.IDBJobVariableVersion;
import com.lanmeren.trinity.db.IDBJobVersion;
import com.lanmeren.trinity.db.IDBJobVersionHistory;
import com.lanmeren.trinity.db.IDBNotification;
import com.lanmeren.trinity.db.IDBNotificationList;
import com.lanmeren.trinity.db.IDBPluginletVersion;
import com.lanmeren.trinity.db.IDBPluginletVersionHistory;
import com.lanmeren.trinity.db.IDBReferenceCode;
import com.lanmeren.trinity.db.impl.DBCDSJobVersion;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBDAGMapVersion;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFileSourceCategory;
import com.lanmeren.trinity.db.impl.DBFlowMapVersion;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBFrequencyCategory;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJobAlertVersion;
import com.lanmeren.trinity.db.impl.DBJobDAGVersion;
import com.lanmeren.trinity.db.impl.DBJobDAGVersionHistory;
import com.lanmeren.trinity.db.impl.DBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.impl.DBJobExecutionVersion;
import com.lanmeren.trinity.db.impl.DBJobFlowVersion;
import com.lanmeren.trinity.db.impl.DBJobFlowVersionHistory;
import com.lanmeren.trinity.db.impl.DBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBJobStepDMVersion;
import com.lanmeren.trinity.db.impl.DBJobStepVersion;
import com.lanmeren.trinity.db.impl.DBJobStreamVersion;
import com.lanmeren.trinity.db.impl.DBJobTargetMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBJobVariableVersion;
import com.lanmeren.trinity.db.impl.DBJobVersion;
import com.lanmeren.trinity.db.impl.DBJobVersionHistory;
import com.lanmeren.trinity.db.impl.DBNotification;
import com.lanmeren.trinity.db.impl.DBNotificationList;
import com.lanmeren.trinity.db.impl.DBPluginletVersion;
import com.lanmeren.trinity.db.impl.DBPluginletVersionHistory;
import com.lanmeren.trinity.db.impl.DBReferenceCode;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobVersion;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobVersion;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class HelpDAOSingleConn 
{
	/**
	 * The only state. It is set once in the constructor and passed to every helper call, so all
	 * reads and writes from one instance run on the same session and see that session's
	 * uncommitted changes. This class never closes it; closing it is left to whoever created it.
	 */
	private Connection conn;
	
	/**
	 * Stores the connection as given, with no null or open check, so a bad connection only shows
	 * up when a method hands it to a helper.
	 */
	public HelpDAOSingleConn(Connection conn)
	{
		this.conn = conn;
	}
	
	/**
	 * The returned map is a new HashMap that DBJobExecutionVersion.getRecordByVersion fills for
	 * jobuid; if the helper adds nothing, the caller gets an empty map, never null.
	 */
	public Map<String, Object> getDBJobExecutionVersionRecord(String jobuid, Map<String, Object> record) throws Exception
	{
		Map<String, Object> executionVerMap = new HashMap<String, Object>();
		IDBJobExecutionVersion dbexe = new DBJobExecutionVersion();
		dbexe.getRecordByVersion(conn, jobuid, executionVerMap);
		return executionVerMap;
	}
	
	/**
	 * object is handed to the helper as the selector for which reference codes to load; each row
	 * becomes one Map in the returned Vector.
	 */
	public Vector<Map<String, Object>> getDBReferenceCodeRecords(String object) throws Exception
	{
		Vector<Map<String, Object>> refVector = new Vector<Map<String, Object>>();
		IDBReferenceCode dbref = new DBReferenceCode();
		dbref.getRecords(conn, object, refVector);
		return refVector;
	}
	
	/**
	 * DBDomain receives only the connection and the output vector, so no filter is applied on this
	 * path.
	 */
	public Vector<Map<String, Object>> getDBDomainRecords() throws Exception
	{
		Vector<Map<String, Object>> domainVector = new Vector<Map<String, Object>>();
		IDBDomain dbdomain = new DBDomain();
		dbdomain.getRecords(conn, domainVector);
		return domainVector;
	}
	
	/**
	 * Frequencies can be read three ways: this method passes no filter, the next restricts by a
	 * category uid, and getDBFrequencyRecordsWithoutCategory asks the helper for the uncategorised
	 * ones.
	 */
	public Vector<Map<String, Object>> getDBFrequencyRecords() throws Exception
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFrequency dbfreq = new DBFrequency();
		dbfreq.getRecords(conn, records);
		return records;
	}
	
	/**
	 * The helper takes the output vector before fcUID, unlike the version readers further down,
	 * which take it between versionid and jobversionuid.
	 */
	public Vector<Map<String, Object>> getDBFrequencyRecordsByCategory(String fcUID) throws Exception
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFrequency dbfreq = new DBFrequency();
		dbfreq.getRecordsByCategory(conn, records, fcUID);
		return records;
	}
	
	public Vector<Map<String, Object>> getDBFrequencyRecordsWithoutCategory() throws Exception
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFrequency dbfreq = new DBFrequency();
		dbfreq.getRecordsWithoutCategory(conn, records);
		return records;
	}
	
	/**
	 * A new DBFrequencyCategory is built on each call, and this class keeps no result between
	 * calls.
	 */
	public Vector<Map<String, Object>> getDBFrequencyCategoryRecords() throws Exception
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFrequencyCategory dbfc = new DBFrequencyCategory();
		dbfc.getRecords(conn, records);
		return records;
	}
	
	public Vector<Map<String, Object>> getDBJCSAgentRecords() throws Exception
	{
		Vector<Map<String, Object>> agentVector = new Vector<Map<String, Object>>();
		IDBJCSAgent dbagent = new DBJCSAgent();
		dbagent.getRecords(conn, agentVector);
		return agentVector;
	}
	
	/**
	 * Virtual agents come from their own helper into their own vector; this class does not merge
	 * them with getDBJCSAgentRecords.
	 */
	public Vector<Map<String, Object>> getDBJCSVirtualAgentRecords() throws Exception
	{
		Vector<Map<String, Object>> vagentVector = new Vector<Map<String, Object>>();
		IDBJCSVirtualAgent dbvirtualagent = new DBJCSVirtualAgent();
		dbvirtualagent.getRecords(conn, vagentVector);
		return vagentVector;
	}
	
	public Vector<Map<String, Object>> getDBFileSourceRecords() throws Exception
	{
		Vector<Map<String, Object>> fsVector = new Vector<Map<String, Object>>();
		IDBFileSource dbfilesource = new DBFileSource();
		dbfilesource.getRecords(conn, fsVector);
		return fsVector;
	}
	
	/**
	 * Same argument order as the frequency category lookup: output vector first, then uid.
	 */
	public Vector<Map<String, Object>> getDBFileSourceRecordsByCategory(String uid) throws Exception
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFileSource dbfilesource = new DBFileSource();
		dbfilesource.getRecordsByCategory(conn, records, uid);
		return records;
	}
	
	/**
	 * Despite the generic name, this queries DBFileSource, not frequencies; it is the file-source
	 * counterpart of getDBFrequencyRecordsWithoutCategory.
	 */
	public Vector<Map<String, Object>> getRecordsWithoutCategory() throws Exception
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFileSource dbfilesource = new DBFileSource();
		dbfilesource.getRecordsWithoutCategory(conn, records);
		return records;
	}
	
	/**
	 * type is passed straight to DBConnection.getRecords as its selector; the field conn is this
	 * class's JDBC connection, while DBConnection is the helper whose records are read.
	 */
	public Vector<Map<String, Object>> getDBConnectionRecords(String type) throws Exception
	{
		Vector<Map<String, Object>> conVector = new Vector<Map<String, Object>>();
		IDBConnection dbconnection = new DBConnection();
		dbconnection.getRecords(conn, type, conVector);	
		return conVector;
	}
	
	/**
	 * Single-value lookup by uid; the String from the helper is returned unchanged, including a
	 * null if the helper returns one.
	 */
	public String getDBConnectionName(String uid) throws Exception
	{
		IDBConnection dbconnection = new DBConnection();
		String ret = dbconnection.getName(conn, uid);
		return ret;
	}
	
	/**
	 * Like getDBConnectionName, but returns the helper's XML text as is, with no parsing here.
	 */
	public String getDBConnectionXmlData(String uid) throws Exception
	{
		IDBConnection dbconnection = new DBConnection();
		String ret = dbconnection.getXmldata(conn, uid);
		return ret;
	}
	
	public Vector<Map<String, Object>> getDBFileSourceCategoryRecords() throws Exception
	{		
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFileSourceCategory dbfc = new DBFileSourceCategory();
		dbfc.getRecords(conn, records);
		return records;
	}
	
	/**
	 * versionid is a String on this read path, whereas insertDBJobVersion takes the version number
	 * as an int, so callers convert between the two.
	 */
	public Map<String, Object> getDBJobVersionRecordForVC(String jobuid, String versionid) throws Exception
	{
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobVersion dbjobver = new DBJobVersion();
		dbjobver.getRecordForVC(conn, jobuid, versionid, record);
		return record;
	}
	
	
	/**
	 * Takes no key: the helper fills the list with String values chosen by its own query, and this
	 * method only hands back that list.
	 */
	public ArrayList<String> getDBJobVersionRecordsByDeleteJobUID() throws Exception
	{
		ArrayList<String> record = new ArrayList<String>();
		IDBJobVersion dbjobver = new DBJobVersion();
		dbjobver.getRecordsByDeleteJobUID(conn, record);
		return record;
	}
	
	/**
	 * Rows for one jobuid come back in whatever order the helper's query gives; nothing is sorted
	 * here.
	 */
	public Vector<Map<String, Object>> getDBJobVersionRecordsByOrder(String jobuid) throws Exception
	{		
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobVersion dbjobver = new DBJobVersion();
		dbjobver.getRecordsByOrder(conn, jobuid, records);
		return records;
	}
	
	/**
	 * The int comes straight from the helper; its value when jobuid has no versions is decided
	 * there, not here.
	 */
	public int getDBJobVersionRecordsByFindMaxVersionID(String jobuid) throws Exception
	{
		IDBJobVersion dbjobver = new DBJobVersion();
		int ret = dbjobver.getRecordsByFindMaxVersionID(conn, jobuid);
		return ret;
	}
	
	/**
	 * Uses the DBStreamJobVersion singleton from getInstance rather than a new object, and calls
	 * getMaxVersionByJob rather than getRecordsByFindMaxVersionID.
	 */
	public int getDBStreamJobVersionRecordsByFindMaxVersionID(String jobuid) throws Exception
	{	
		IDBStreamJobVersion dbjobver = DBStreamJobVersion.getInstance();
		int ret = dbjobver.getMaxVersionByJob(conn, jobuid);
		return ret;
	}
	
	/**
	 * jid is passed as the version number, and the helper's int result is returned unchanged. The
	 * write only becomes durable under whatever commit mode the caller set on the shared
	 * connection.
	 */
	public int insertDBJobVersion(Map<String, Object> record, int jid, String jobversionuid) throws Exception
	{		
		IDBJobVersion dbjobver = new DBJobVersion();
		int ret = dbjobver.insert(conn, record, jid, jobversionuid);
		return ret;
	}
	
	/**
	 * The flow-version methods below mirror the job-version ones above, method for method, but go
	 * through DBJobFlowVersion.
	 */
	public Map<String, Object> getDBJobFlowVersionRecordForVC(String jobuid, String versionid) throws Exception
	{
		Map<String, Object> record = new HashMap<String, Object>();	
		IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
		dbjobflowver.getRecordForVC(conn, jobuid, versionid, record);
		return record;
	}
	
	public ArrayList<String> getDBJobFlowVersionRecordsByDeleteJobUID() throws Exception
	{
		ArrayList<String> record = new ArrayList<String>();
		IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
		dbjobflowver.getRecordsByDeleteJobUID(conn, record);
		return record;
	}
	
	/**
	 * The key here is named flowuid, while the neighbouring flow methods name theirs jobuid; it
	 * reaches the helper the same way.
	 */
	public Vector<Map<String, Object>> getDBJobFlowVersionRecordsByOrder(String flowuid) throws Exception
	{		
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
		dbjobflowver.getRecordsByOrder(conn, flowuid, records);
		return records;
	}
	
	public int getDBJobFlowVersionRecordsByFindMaxVersionID(String jobuid) throws Exception
	{
		IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
		int ret = dbjobflowver.getRecordsByFindMaxVersionID(conn, jobuid);
		return ret;
	}
	
	/**
	 * DAG and pluginlet versions have only max-version and insert methods in this class; no reader
	 * for their version rows exists here.
	 */
	public int getDBJobDAGVersionRecordsByFindMaxVersionID(String jobuid) throws Exception
	{
		IDBJobDAGVersion dbjobDAGver = new DBJobDAGVersion();
		int ret = dbjobDAGver.getRecordsByFindMaxVersionID(conn, jobuid);
		return ret;
	}
	
	public int getDBPluginletVersionRecordsByFindMaxVersionID(String uid) throws Exception
	{
		IDBPluginletVersion dbpluginletver = new DBPluginletVersion();
		int ret = dbpluginletver.getRecordsByFindMaxVersionID(conn, uid);
		return ret;
	}
	
	/**
	 * versionid is the int version number; jobflowversionuid is passed through and is the same
	 * kind of key that getDBFlowMapVersionRecordForVC and insertDBFlowMapVersion take.
	 */
	public int insertDBJobFlowVersion(Map<String, Object> record, int versionid, String jobflowversionuid) throws Exception
	{		
		IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
		int ret = dbjobflowver.insert(conn, record, versionid, jobflowversionuid);
		return ret;
	}
	
	/**
	 * jobDAGversionuid is the same kind of key that insertDBDAGMapVersion takes for the DAG map.
	 */
	public int insertDBJobDAGVersion(Map<String, Object> record, int versionid, String jobDAGversionuid) throws Exception
	{		
		IDBJobDAGVersion dbjobDAGver = new DBJobDAGVersion();
		int ret = dbjobDAGver.insert(conn, record, versionid, jobDAGversionuid);
		return ret;
	}
	
	public int insertDBPluginletVersion(Map<String, Object> record, int versionid, String versionUid) throws Exception
	{
		IDBPluginletVersion dbpluginletver = new DBPluginletVersion();
		int ret = dbpluginletver.insert(conn, record, versionid, versionUid);
		return ret;
	}
	
	/**
	 * Reads step rows for one job version. The same three keys (jobuid, versionid, jobversionuid)
	 * are used by the stream, dependency-rule, target and source meta-table readers below.
	 */
	public Vector<Map<String, Object>> getDBJobStepVersionRecords(String jobuid, String versionid, String jobversionuid) throws Exception
	{		
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStepVersion dbjsv = new DBJobStepVersion();
		dbjsv.getRecords(conn, jobuid, versionid, records, jobversionuid);
		return records;
	}
	
	/**
	 * Bulk counterpart of the reader above: the whole vector goes to the helper in one call, and
	 * nothing is returned, so a failure surfaces only as the thrown Exception.
	 */
	public void insertDBJobStepVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid) throws Exception
	{	
		IDBJobStepVersion dbjsv = new DBJobStepVersion();
		dbjsv.insertMany(conn, records, versionid, jobuid, jobversionuid);
	}
	
	/**
	 * recordsStepID is input, passed alongside a new result vector; only the new vector is
	 * returned. Unlike the step reader, no jobuid or jobversionuid is given.
	 */
	public Vector<Map<String, Object>> getDBJobStepDMVersionRecords(Vector<Map<String, Object>> recordsStepID, String versionid) throws Exception
	{		
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStepDMVersion dbfrom = new DBJobStepDMVersion();
		dbfrom.getRecords(conn, records, recordsStepID, versionid);
		return records;
	}
	
	/**
	 * Unlike insertDBJobStepVersionMany, no jobversionuid is passed; versionid and jobuid are the
	 * only keys the helper gets.
	 */
	public void insertDBJobStepDMVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid) throws Exception
	{
		IDBJobStepDMVersion dbto = new DBJobStepDMVersion();
		dbto.insertMany(conn, records, versionid, jobuid);
	}
	
	public Vector<Map<String, Object>> getDBJobStreamVersionRecords(String jobuid, String versionid, String jobversionuid) throws Exception
	{		
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStreamVersion dbfrom = new DBJobStreamVersion();
		dbfrom.getRecords(conn, jobuid, versionid, records, jobversionuid);
		return records;
	}
	
	public void insertDBJobStreamVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid) throws Exception
	{		
		IDBJobStreamVersion dbto = new DBJobStreamVersion();
		dbto.insertMany(conn, records, versionid, jobuid, jobversionuid);
	}
	
	/**
	 * Dependency rules use the same key set and argument order as the step and stream readers.
	 */
	public Vector<Map<String, Object>> getDBJobDependencyRuleVersionRecords(String jobuid, String versionid, String jobversionuid) throws Exception
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobDependencyRuleVersion dbto = new DBJobDependencyRuleVersion();
		dbto.getRecords(conn, jobuid, versionid, records, jobversionuid);
		return records;
	}
	
	public void insertDBJobDependencyRuleVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid) throws Exception
	{		
		IDBJobDependencyRuleVersion dbto = new DBJobDependencyRuleVersion();
		dbto.insertMany(conn, records, versionid, jobuid, jobversionuid);
	}
	
	public Vector<Map<String, Object>> getDBJobTargetMetaTableVersionRecords(String jobuid, String versionid, String jobversionuid) throws Exception
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobTargetMetaTableVersion dbto = new DBJobTargetMetaTableVersion();
		dbto.getRecords(conn, jobuid, versionid, records, jobversionuid);
		return records;
	}
	
	public void insertDBJobTargetMetaTableVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid) throws Exception
	{
		IDBJobTargetMetaTableVersion dbto = new DBJobTargetMetaTableVersion();
		dbto.insertMany(conn, records, versionid, jobuid, jobversionuid);
	}
	
	/**
	 * Source and target meta-table versions share identical signatures, differing only in the
	 * helper they call.
	 */
	public Vector<Map<String, Object>> getDBJobSourceMetaTableVersionRecords(String jobuid, String versionid, String jobversionuid) throws Exception
	{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobSourceMetaTableVersion dbto = new DBJobSourceMetaTableVersion();
		dbto.getRecords(conn, jobuid, versionid, records, jobversionuid);
		return records;
	}
	
	public void insertDBJobSourceMetaTableVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid) throws Exception
	{
		IDBJobSourceMetaTableVersion dbto = new DBJobSourceMetaTableVersion();
		dbto.insertMany(conn, records, versionid, jobuid, jobversionuid);
	}
	
	/**
	 * Reads one flow map into a new map; the helper takes the map before jobflowversionuid, not
	 * last.
	 */
	public Map<String, Object> getDBFlowMapVersionRecordForVC(String jobuid, String versionid, String jobflowversionuid) throws Exception
	{
		Map<String, Object> record = new HashMap<String, Object>();	
		IDBFlowMapVersion dbfmv = new DBFlowMapVersion();
		dbfmv.getRecordForVC(conn, jobuid, versionid, record, jobflowversionuid);
		return record;
	}
	
	public void insertDBFlowMapVersion(Map<String, Object> record, int versionid, String jobflowversionuid) throws Exception
	{		
		IDBFlowMapVersion dbto = new DBFlowMapVersion();
		dbto.insert(conn, record, versionid, jobflowversionuid);
	}
	
	/**
	 * Returns nothing, unlike insertDBJobDAGVersion, which returns the helper's int.
	 */
	public void insertDBDAGMapVersion(Map<String, Object> record, int versionid, String jobDAGversionuid) throws Exception
	{		
		IDBDAGMapVersion dbto = new DBDAGMapVersion();
		dbto.insert(conn, record, versionid, jobDAGversionuid);
	}
	
	/**
	 * Uses the helper's getRecordsEx. Job and flow history can be read back in this class, while
	 * DAG and pluginlet history have insert methods only.
	 */
	public Vector<Map<String, Object>> getDBJobVersionHistoryRecordsEx(String jobuid) throws Exception
	{		
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobVersionHistory dbjob = new DBJobVersionHistory();
		dbjob.getRecordsEx(conn, jobuid, records);
		return records;
	}
	
	/**
	 * The record map alone goes to the helper, so any keys it needs must already be in record.
	 */
	public void insertDBJobVersionHistory(Map<String, Object> record) throws Exception
	{		
		IDBJobVersionHistory dbjob = new DBJobVersionHistory();
		dbjob.insert(conn, record);
	}
	
	public Vector<Map<String, Object>> getDBJobFlowVersionHistoryRecordsEx(String jobuid) throws Exception
	{		
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobFlowVersionHistory dbjobf = new DBJobFlowVersionHistory();
		dbjobf.getRecordsEx(conn, jobuid, records);
		return records;
	}
	
	public void insertDBJobFlowVersionHistory(Map<String, Object> record) throws Exception
	{		
		IDBJobFlowVersionHistory dbjob = new DBJobFlowVersionHistory();
		dbjob.insert(conn, record);
	}
	
	public void insertDBJobDAGVersionHistory(Map<String, Object> record) throws Exception
	{		
		IDBJobDAGVersionHistory dbjob = new DBJobDAGVersionHistory();
		dbjob.insert(conn, record);
	}
	
	public void insertDBPluginletVersionHistory(Map<String, Object> record) throws Exception
	{		
		IDBPluginletVersionHistory dbjob = new DBPluginletVersionHistory();
		dbjob.insert(conn, record);
	}
	
	/**
	 * Same singleton as getDBStreamJobVersionRecordsByFindMaxVersionID. No version number or uid
	 * is passed separately, so whatever the helper needs must already be in record.
	 */
	public int insertDBStreamJobVersion(Map<String, Object> record) throws Exception
	{	
		IDBStreamJobVersion dbjobver = DBStreamJobVersion.getInstance();
		int ret = dbjobver.insert(conn, record);
		return ret;
	}
	
	/**
	 * The SDS-named methods here all delegate to DBCDSJobVersion; this one calls getRecordByVC
	 * rather than the getRecordForVC used by the job and flow versions.
	 */
	public Map<String, Object> getDBSDSJobVersionRecordForVC(String jobuid, String versionid) throws Exception
	{
		Map<String, Object> record = new HashMap<String, Object>();
		IDBCDSJobVersion dbjobver = new DBCDSJobVersion();
		dbjobver.getRecordByVC(conn, jobuid, versionid, record);
		return record;
	}
	
	
	public ArrayList<String> getDBSDSJobVersionRecordsByDeleteJobUID() throws Exception
	{
		ArrayList<String> record = new ArrayList<String>();
		IDBCDSJobVersion dbjobver = new DBCDSJobVersion();
		dbjobver.getRecordsByDeleteJobUID(conn, record);
		return record;
	}
	
	public Vector<Map<String, Object>> getDBJSDSobVersionRecordsByOrder(String jobuid) throws Exception
	{		
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBCDSJobVersion dbjobver = new DBCDSJobVersion();
		dbjobver.getRecordsByOrder(conn, jobuid, records);
		return records;
	}
	
	public int getDBSDSJobVersionRecordsByFindMaxVersionID(String jobuid) throws Exception
	{
		IDBCDSJobVersion dbjobver = new DBCDSJobVersion();
		int ret = dbjobver.getRecordsByFindMaxVersionID(conn, jobuid);
		return ret;
	}
	
	/**
	 * Same shape as insertDBJobVersion: jid is the version number and the helper's int is returned
	 * unchanged.
	 */
	public int insertDBSDSJobVersion(Map<String, Object> record, int jid, String jobversionuid) throws Exception
	{		
		IDBCDSJobVersion dbjobver = new DBCDSJobVersion();
		int ret = dbjobver.insert(conn, record, jid, jobversionuid);
		return ret;
	}
	
	public int insertDBJobAlertVersion(Map<String, Object> record) throws Exception
	{		
		IDBJobAlertVersion dbjobAlertver = new DBJobAlertVersion();
		int ret = dbjobAlertver.insert(conn, record);
		return ret;
	}
	
	/**
	 * The whole vector is inserted in a single helper call, and the helper's int is returned as
	 * is.
	 */
	public int insertDBJobVariableVersion(Vector<Map<String, Object>> records) throws Exception
	{		
		IDBJobVariableVersion dbjobVariableVar = new DBJobVariableVersion();
		int ret = dbjobVariableVar.insert(conn, records);
		return ret;
	}
	
	public int insertDBJobExecutionVersion(Map<String, Object> record) throws Exception
	{		
		IDBJobExecutionVersion dbjobExecutionVar = new DBJobExecutionVersion();
		int ret = dbjobExecutionVar.insert(conn, record);
		return ret;
	}
	
	/**
	 * Order matters: notification rows for targetUid are read into records first, then deleteByJob
	 * runs, and only then are their lists deleted one NotificationUID at a time, so the uids are
	 * captured before deleteByJob. For example, a target with two notifications gives one
	 * deleteByJob call and then two notiList.delete calls. Nothing commits here, so a failure
	 * partway leaves earlier deletes pending on the shared connection for the caller to roll back.
	 */
	public void deleteNotificationAndList(String targetUid) throws Exception{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBNotification noti = new DBNotification();
		noti.getRecordsByTargetUid(conn, records, targetUid);
		noti.deleteByJob(conn, targetUid);
		IDBNotificationList notiList = new DBNotificationList();
		// If no notification was found, the loop does not run and only deleteByJob has taken
		// effect.
		for(Map<String, Object> record : records){
			// The value is cast to String, so a non-String value throws ClassCastException; a
			// missing key yields null, which is passed to delete as is.
			String notiUid = (String) record.get("NotificationUID");
			notiList.delete(conn, notiUid);
		}
	}
}
