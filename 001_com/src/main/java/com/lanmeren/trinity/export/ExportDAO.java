package com.lanmeren.trinity.export;

import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobAlert;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobDAGVersion;
import com.lanmeren.trinity.db.IDBJobExecution;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobFlowVersion;
import com.lanmeren.trinity.db.IDBJobNote;
import com.lanmeren.trinity.db.IDBJobOwner;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.IDBJobVersion;
import com.lanmeren.trinity.db.IDBTrinityConfig;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobAlert;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobDAGVersion;
import com.lanmeren.trinity.db.impl.DBJobExecution;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobFlowVersion;
import com.lanmeren.trinity.db.impl.DBJobNote;
import com.lanmeren.trinity.db.impl.DBJobOwner;
import com.lanmeren.trinity.db.impl.DBJobVariable;
import com.lanmeren.trinity.db.impl.DBJobVersion;
import com.lanmeren.trinity.db.impl.DBTrinityConfig;
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.export.vo.ColumnVO;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.AgentResource;
import com.lanmeren.trinity.export.vo.resource.AliasResource;
import com.lanmeren.trinity.export.vo.resource.BusEntityVariableResource;
import com.lanmeren.trinity.export.vo.resource.CategoryVariableResource;
import com.lanmeren.trinity.export.vo.resource.ConnectionResource;
import com.lanmeren.trinity.export.vo.resource.DomainResource;
import com.lanmeren.trinity.export.vo.resource.ExcludeFrequencyResource;
import com.lanmeren.trinity.export.vo.resource.FileSourceResource;
import com.lanmeren.trinity.export.vo.resource.FrequencyResource;
import com.lanmeren.trinity.export.vo.resource.GroupResource;
import com.lanmeren.trinity.export.vo.resource.MetaDatabaseResource;
import com.lanmeren.trinity.export.vo.resource.MutexResource;
import com.lanmeren.trinity.export.vo.resource.NotificationResource;
import com.lanmeren.trinity.export.vo.resource.PermissionResource;
import com.lanmeren.trinity.export.vo.resource.PluginletResource;
import com.lanmeren.trinity.export.vo.resource.RoleResource;
import com.lanmeren.trinity.export.vo.resource.UserResource;
import com.lanmeren.trinity.export.vo.resource.WorkingCalendarResource;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobVersion;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobVersion;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBJobDependencyRule;
import com.lanmeren.trinity.db.IDBJobSourceMetaTable;
import com.lanmeren.trinity.db.IDBJobStep;
import com.lanmeren.trinity.db.IDBJobStepDM;
import com.lanmeren.trinity.db.IDBJobStream;
import com.lanmeren.trinity.db.IDBJobTargetMetaTable;
import com.lanmeren.trinity.db.IDBJobVariableVersion;
import com.lanmeren.trinity.db.IDBNotification;
import com.lanmeren.trinity.db.IDBNotification2018;
import com.lanmeren.trinity.db.IDBNotificationList;
import com.lanmeren.trinity.db.IDBNotificationList2018;
import com.lanmeren.trinity.db.IDBStepStatistic;
import com.lanmeren.trinity.db.IDBUserGroup;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBJobDependencyRule;
import com.lanmeren.trinity.db.impl.DBJobSourceMetaTable;
import com.lanmeren.trinity.db.impl.DBJobStep;
import com.lanmeren.trinity.db.impl.DBJobStepDM;
import com.lanmeren.trinity.db.impl.DBJobStream;
import com.lanmeren.trinity.db.impl.DBJobTargetMetaTable;
import com.lanmeren.trinity.db.impl.DBJobVariableVersion;
import com.lanmeren.trinity.db.impl.DBNotification;
import com.lanmeren.trinity.db.impl.DBNotification2018;
import com.lanmeren.trinity.db.impl.DBNotificationList;
import com.lanmeren.trinity.db.impl.DBNotificationList2018;
import com.lanmeren.trinity.db.impl.DBStepStatistic;
import com.lanmeren.trinity.db.impl.DBUserGroup;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobRuntime;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobRuntime;
import java.util.ArrayList;
import java.util.List;
import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.db.IDBConnectionCategory;
import com.lanmeren.trinity.db.IDBConnectionRelation;
import com.lanmeren.trinity.db.IDBDomainResource;
import com.lanmeren.trinity.db.IDBDomainVariable;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBFrequencyCategory;
import com.lanmeren.trinity.db.IDBFrequencyList;
import com.lanmeren.trinity.db.IDBFrequencyRelation;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBPluginlet;
import com.lanmeren.trinity.db.impl.DBConnectionCategory;
import com.lanmeren.trinity.db.impl.DBConnectionRelation;
import com.lanmeren.trinity.db.impl.DBDomainResource;
import com.lanmeren.trinity.db.impl.DBDomainVariable;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBFrequencyCategory;
import com.lanmeren.trinity.db.impl.DBFrequencyList;
import com.lanmeren.trinity.db.impl.DBFrequencyRelation;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBPluginlet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.lanmeren.trinity.db.IDBFileSourceCategory;
import com.lanmeren.trinity.db.IDBFileSourceRelation;
import com.lanmeren.trinity.db.IDBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.IDBJobStepDMVersion;
import com.lanmeren.trinity.db.IDBJobStepVersion;
import com.lanmeren.trinity.db.IDBJobStreamVersion;
import com.lanmeren.trinity.db.IDBWorkingCalendar;
import com.lanmeren.trinity.db.IDBWorkingCalendarList;
import com.lanmeren.trinity.db.impl.DBFileSourceCategory;
import com.lanmeren.trinity.db.impl.DBFileSourceRelation;
import com.lanmeren.trinity.db.impl.DBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.impl.DBJobStepDMVersion;
import com.lanmeren.trinity.db.impl.DBJobStepVersion;
import com.lanmeren.trinity.db.impl.DBJobStreamVersion;
import com.lanmeren.trinity.db.impl.DBWorkingCalendar;
import com.lanmeren.trinity.db.impl.DBWorkingCalendarList;
import com.lanmeren.trinity.export.vo.resource.ResourceElement;
import com.lanmeren.trinity.db.IDBDAGMap;
import com.lanmeren.trinity.db.IDBDAGMapVersion;
import com.lanmeren.trinity.db.IDBFlowMap;
import com.lanmeren.trinity.db.IDBFlowMapVersion;
import com.lanmeren.trinity.db.IDBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.IDBJobTargetMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBDAGMap;
import com.lanmeren.trinity.db.impl.DBDAGMapVersion;
import com.lanmeren.trinity.db.impl.DBFlowMap;
import com.lanmeren.trinity.db.impl.DBFlowMapVersion;
import com.lanmeren.trinity.db.impl.DBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBJobTargetMetaTableVersion;
import com.lanmeren.trinity.db.IDBExcludeFrequency;
import com.lanmeren.trinity.db.IDBExcludeFrequencyList;
import com.lanmeren.trinity.db.IDBJCSVirtualAgentList;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.db.IDBMutexCategory;
import com.lanmeren.trinity.db.IDBMutexJob;
import com.lanmeren.trinity.db.IDBMutexRelation;
import com.lanmeren.trinity.db.impl.DBExcludeFrequency;
import com.lanmeren.trinity.db.impl.DBExcludeFrequencyList;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgentList;
import com.lanmeren.trinity.db.impl.DBMutex;
import com.lanmeren.trinity.db.impl.DBMutexCategory;
import com.lanmeren.trinity.db.impl.DBMutexJob;
import com.lanmeren.trinity.db.impl.DBMutexRelation;
import java.util.Iterator;
import com.lanmeren.trinity.db.IDBAccessRight;
import com.lanmeren.trinity.db.IDBGroupMember;
import com.lanmeren.trinity.db.IDBJobGroup;
import com.lanmeren.trinity.db.IDBMetaDatabase;
import com.lanmeren.trinity.db.IDBPluginletCategory;
import com.lanmeren.trinity.db.IDBRole;
import com.lanmeren.trinity.db.IDBRoleMember;
import com.lanmeren.trinity.db.impl.DBAccessRight;
import com.lanmeren.trinity.db.impl.DBGroupMember;
import com.lanmeren.trinity.db.impl.DBJobGroup;
import com.lanmeren.trinity.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.db.impl.DBPluginletCategory;
import com.lanmeren.trinity.db.impl.DBRole;
import com.lanmeren.trinity.db.impl.DBRoleMember;
import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamCluster;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobCategory;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamBroker;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamCluster;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobCategory;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.db.IDBMetaTable;
import com.lanmeren.trinity.db.IDBMetaTableLayout;
import com.lanmeren.trinity.db.IDBPluginletRelation;
import com.lanmeren.trinity.db.impl.DBMetaTable;
import com.lanmeren.trinity.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.db.impl.DBPluginletRelation;
import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBApiAuth;
import com.lanmeren.trinity.streamjob.db.IDBApiAuthRelation;
import com.lanmeren.trinity.streamjob.db.impl.DBApi;
import com.lanmeren.trinity.streamjob.db.impl.DBApiAuth;
import com.lanmeren.trinity.streamjob.db.impl.DBApiAuthRelation;
import java.sql.PreparedStatement;
import java.util.stream.Collectors;

public class ExportDAO {
	/**
	 * The one JDBC connection behind every query here except checkNotification, which opens and
	 * closes its own; this class never closes it.
	 */
	private Connection conn;

	/**
	 * Working-calendar uids waiting to be exported, added by getJobExecution (calendar and holiday
	 * uids) and by initFrequency; it is never cleared, so each initWorkingCalendar call rescans
	 * earlier uids and relies on wcalendarRes.isExistUid to skip them.
	 */
	private Set<String> wcUidSet = new HashSet<String>();
	/**
	 * Exported job, flow or DAG uid mapped to "bus::category::name"; for example bus entity
	 * "Sales", category "Daily" and job "Load" give "Sales::Daily::Load", and a missing category
	 * record turns those parts into "null" through string concatenation.
	 */
	private Map<String, String> fullNameMap = new HashMap<String, String>();
	/**
	 * Bus entity name for each referenced job, flow or DAG uid, and for category uids through
	 * initNameMapByCategoryUid; containsKey on this map is the "already looked up" test in all
	 * four initNameMap methods, so it must be filled together with the other two maps.
	 */
	private Map<String, String> jobBusEntityNameMap = new HashMap<String, String>();
	/**
	 * Category name keyed the same way as jobBusEntityNameMap; entries are put in the same step.
	 */
	private Map<String, String> jobCategoryNameMap = new HashMap<String, String>();
	/**
	 * Bare job, flow or DAG name for each referenced uid; category uids never get an entry here.
	 */
	private Map<String, String> jobNameMap = new HashMap<String, String>();
	/**
	 * Variables that initVariable found both used and defined at one of the checked levels; it
	 * only grows.
	 */
	private Set<String> variableSet = new HashSet<String>();
	/**
	 * Name cache shared by getNameByUid and getStreamJobNameByUid, keyed only by uid whatever the
	 * type code; lookups that find nothing return "" and are not cached.
	 */
	private Map<String, String> tempNameMap = new HashMap<String, String>();
	/**
	 * Uids of jobs reached through dependency rules; the recursive walks use it as their visited
	 * set and the dependency-rule exporters keep only rows whose DepJobUID is in it, so it must be
	 * filled before those exporters run.
	 */
	private Set<String> jobDepUidSet = new HashSet<String>();
	/**
	 * Uids reached through job-stream rules, used as the visited set by the stream walks and as
	 * the row filter by getJobStream and getJobStreamVersion.
	 */
	private Set<String> jobStreamUidSet = new HashSet<String>();
	/**
	 * Union of dependency and stream uids plus the RefJobUID of any linked ("L") job among them,
	 * without the exported object itself; it is never cleared, so a second call on the same
	 * instance also reports the first call's uids.
	 */
	private Set<String> allDepJobAneStreamJobUidSet = new HashSet<String>();

	private ConnectionResource connectionRes = new ConnectionResource();
	private DomainResource domainRes = new DomainResource();
	private FileSourceResource filesourceRes = new FileSourceResource();
	private FrequencyResource frequencyRes = new FrequencyResource();
	private WorkingCalendarResource wcalendarRes = new WorkingCalendarResource();
	private MutexResource mutexRes = new MutexResource();
	private AgentResource agentRes = new AgentResource();
	private ExcludeFrequencyResource excFreqRes = new ExcludeFrequencyResource();
	private AliasResource aliasRes = new AliasResource();
	private BusEntityVariableResource beVarRes = new BusEntityVariableResource();
	private PermissionResource permissionRes = new PermissionResource();
	private RoleResource roleRes = new RoleResource();
	private UserResource userRes = new UserResource();
	private GroupResource groupRes = new GroupResource();
	private NotificationResource notificationRes = new NotificationResource();
	private MetaDatabaseResource metaDBRes = new MetaDatabaseResource();
	private CategoryVariableResource catVarRes = new CategoryVariableResource();
	private PluginletResource pluginletRes = new PluginletResource();

	/**
	 * Agent and domain of the last job loaded by getJob or getVersionJob (the flow and DAG loaders
	 * set only domainUid); getJCSAgent and getDomain read them, so they must run after the loader
	 * of the same object.
	 */
	private String agentUid;
	private String domainUid;

	/**
	 * One-time probe cache for the jobexecution holidayuid column: checkHoliday turns true only
	 * after a probe that returned normally, so a probe that threw is retried on the next call
	 * while holidayColumnFlag stays false.
	 */
	private boolean checkHoliday = false;
	private boolean holidayColumnFlag = false;
	/**
	 * Same caching for the notification-type column, set by checkNotification;
	 * notificationColumnFlag chooses which notification schema initNotification reads.
	 */
	private boolean checkNotificationColumn = false;
	private boolean notificationColumnFlag = false;

	/**
	 * Stores the caller's connection without opening, testing or closing it; the caller keeps
	 * ownership for the whole export.
	 */
	public ExportDAO(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Replaces the set with the caller's own object rather than copying it, so later additions by
	 * the dependency walk are visible in the caller's set.
	 */
	public void setJobDepUidSet(Set<String> jobDepUidSet) {
		this.jobDepUidSet = jobDepUidSet;
	}

	public Set<String> getJobDepUidSet() {
		return jobDepUidSet;
	}

	/**
	 * Replaces the stream set with the caller's object; getJobStream keeps only rows whose
	 * StreamJobUID is in it.
	 */
	public void setJobStreamUidSet(Set<String> jobStreamUidSet) {
		this.jobStreamUidSet = jobStreamUidSet;
	}

	public Set<String> getJobStreamUidSet() {
		return jobStreamUidSet;
	}

	/**
	 * Finds the highest checked-in version number with getRecordsByFindMaxVersionID, then loads
	 * that version row to return its JobVersionUID. A result of -1 means no checked-in version,
	 * and the job record is read only to put its name into the exception message.
	 */
	public String getJobLastVersionUID(String jobUid) throws Exception {
		IDBJobVersion dbJobVersion = new DBJobVersion();
		int version = dbJobVersion.getRecordsByFindMaxVersionID(conn, jobUid);
		Map<String, Object> record = new HashMap<String, Object>();
		if (version == -1) {
			IDBJob dbJob = new DBJob();
			dbJob.getRecord(conn, jobUid, record);
			String jobName = (String) record.get("JobName");
			throw new Exception("The job [" + jobName
					+ "] don't have check in version.");
		}
		// The version number becomes the string key by concatenation, for example 3 + "" gives
		// "3"; record is still empty here because the -1 branch is the only other code that
		// touches it.
		dbJobVersion.getRecordForVC(conn, jobUid, version + "", record);
		return (String) record.get("JobVersionUID");
	}

	/**
	 * Same lookup as getJobLastVersionUID for flows, returning JobFlowVersionUID;
	 * getStreamLastVersionRecords uses it when the uid is not a job with a version.
	 */
	public String getFlowLastVersionUID(String flowUid) throws Exception {
		IDBJobFlowVersion dbFlowVersion = new DBJobFlowVersion();
		int version = dbFlowVersion.getRecordsByFindMaxVersionID(conn, flowUid);
		Map<String, Object> record = new HashMap<String, Object>();
		if (version == -1) {
			IDBJobFlow dbFlow = new DBJobFlow();
			dbFlow.getRecord(conn, flowUid, record);
			String flowName = (String) record.get("FlowName");
			throw new Exception("The flow [" + flowName
					+ "] don't have check in version.");
		}
		dbFlowVersion.getRecordForVC(conn, flowUid, version + "", record);
		return (String) record.get("JobFlowVersionUID");
	}

	/**
	 * Same lookup for DAGs, returning JobDAGVersionUID, or throwing with the DAG name when no
	 * version is checked in.
	 */
	public String getDAGLastVersionUID(String dagUid) throws Exception {
		IDBJobDAGVersion dbDAGVersion = new DBJobDAGVersion();
		int version = dbDAGVersion.getRecordsByFindMaxVersionID(conn, dagUid);
		Map<String, Object> record = new HashMap<String, Object>();
		if (version == -1) {
			IDBJobDAG dbDAG = new DBJobDAG();
			dbDAG.getRecord(conn, dagUid, record);
			String dagName = (String) record.get("DAGName");
			throw new Exception("The DAG [" + dagName
					+ "] don't have check in version.");
		}
		dbDAGVersion.getRecordForVC(conn, dagUid, version + "", record);
		return (String) record.get("JobDAGVersionUID");
	}

	/**
	 * Unlike the job, flow and DAG variants, returns the highest version number itself rather than
	 * a version uid; getVersionStreamJob takes that number. The stream accessors are singletons
	 * whose getRecord returns a new map.
	 */
	public Integer getStreamJobLastVersionUID(String jobUid) throws Exception {
		IDBStreamJobVersion dbJobVersion = DBStreamJobVersion.getInstance();
		int version = dbJobVersion.getMaxVersionByJob(conn, jobUid);
		if (version == -1) {
			IDBStreamStreamJob dbJob = DBStreamStreamJob.getInstance();
			Map<String, Object> record = dbJob.getRecord(conn, jobUid);
			String jobName = (String) record.get("jobname");
			throw new Exception("The stream job [" + jobName
					+ "] don't have check in version."); 
		}
		return version;
	}

	/**
	 * Returns VersionID from the first configuration row; with no rows records.get(0) throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getDBVersion() throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBTrinityConfig config = new DBTrinityConfig();
		config.getTrinityConfig(conn, records);
		return (String) records.get(0).get("VersionID");
	}

	/**
	 * These getters hand out the live collections, so the caller sees every entry added by later
	 * calls on this instance.
	 */
	public Map<String, String> getFullNameMap() {
		return fullNameMap;
	}

	public Map<String, String> getJobBusEntityNameMap() {
		return jobBusEntityNameMap;
	}

	public Map<String, String> getJobCategoryNameMap() {
		return jobCategoryNameMap;
	}

	public Map<String, String> getJobNameMap() {
		return jobNameMap;
	}

	public Set<String> getVariableSet() {
		return variableSet;
	}

	/**
	 * Copies every IDBJob.COLUMN_NAMES column into a one-row "Job" table, with null values for
	 * columns the record lacks. While copying it stores AgentUID and DomainUID in the fields that
	 * getJCSAgent and getDomain read, and records names for the job that RefJobUID points to. It
	 * then builds the job's full name from its category.
	 */
	public TableVO getJob(String jobUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJob dbJob = new DBJob();
		dbJob.getRecord(conn, jobUid, record);

		TableVO table = new TableVO();
		table.setTableName("Job");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBJob.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBJob.COLUMN_NAMES[i], record
					.get(IDBJob.COLUMN_NAMES[i])));
			if ("AgentUID".equals(IDBJob.COLUMN_NAMES[i])) {
				agentUid = (String) record.get(IDBJob.COLUMN_NAMES[i]);
			} else if ("DomainUID".equals(IDBJob.COLUMN_NAMES[i])) {
				domainUid = (String) record.get(IDBJob.COLUMN_NAMES[i]);
			} else if ("RefJobUID".equals(IDBJob.COLUMN_NAMES[i])) {
				String refJobUid = (String) record.get(IDBJob.COLUMN_NAMES[i]);
				// Records the bus entity, category and name of the referenced job so the export
				// can name it; a uid that is not in the job table leaves the name maps unchanged.
				initNameMapByUid(refJobUid);
			} 
		}
		table.addRow(row);

		String jobName = (String) record.get("JobName");
		String cateUid = (String) record.get("CategoryUID");
		// The same map is reused for the category query, so it is cleared first to keep job
		// columns out of the category result.
		record.clear();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
		String busName = (String) record.get("BusEntityName");
		String cateName = (String) record.get("CategoryName");
		fullNameMap.put(jobUid, busName + "::" + cateName + "::" + jobName);

		return table;
	}

	/**
	 * Returns null for a missing agent or a "$"-prefixed value, which the code treats as a
	 * variable. It tries the physical agent table first, then the virtual agent table; both give a
	 * one-row "JCSAgent" table with AgentUID and AgentName, and an unknown uid gives null.
	 */
	public TableVO getJCSAgent() throws SQLException {
		if (agentUid == null || agentUid.isEmpty() || agentUid.startsWith("$")) {
			// variable
			return null;
		}

		Map<String, Object> record = new HashMap<String, Object>();
		IDBJCSAgent dbJCSAgent = new DBJCSAgent();
		dbJCSAgent.getRecord(conn, agentUid, record);

		if (record.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("JCSAgent");
			RowVO row = new RowVO();
			row.addColumn(new ColumnVO("AgentUID", record.get("AgentUID")));
			row.addColumn(new ColumnVO("AgentName", record.get("AgentName")));
			table.addRow(row);
			return table;
		}

		// Reusing record without clearing is possible because this line is reached only when the
		// first lookup left it empty.
		IDBJCSVirtualAgent dbJCSVirtualAgent = new DBJCSVirtualAgent();
		dbJCSVirtualAgent.getRecord(conn, agentUid, record);
		if (record.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("JCSAgent");
			RowVO row = new RowVO();
			// Virtual agents are written under the physical column names, so readers of the
			// "JCSAgent" table see one layout for both kinds.
			row.addColumn(new ColumnVO("AgentUID", record.get("VirtualAgentUID")));
			row.addColumn(new ColumnVO("AgentName", record.get("VirtualAgentName")));
			table.addRow(row);
			return table;
		}

		return null;
	}

	/**
	 * Same pattern as getJCSAgent for the domain stored by the last job, flow or DAG loader: null
	 * for blank or "$" values and for unknown uids, otherwise a one-row table with DomainUID and
	 * Name only.
	 */
	public TableVO getDomain() throws SQLException {
		if (domainUid == null || domainUid.isEmpty()
				|| domainUid.startsWith("$")) {
			// variable
			return null;
		}

		Map<String, Object> record = new HashMap<String, Object>();
		IDBDomain dbDomain = new DBDomain();
		dbDomain.getRecord(conn, domainUid, record);

		if (record.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("Domain");
			RowVO row = new RowVO();
			row.addColumn(new ColumnVO("DomainUID", record.get("DomainUID")));
			row.addColumn(new ColumnVO("Name", record.get("Name")));
			table.addRow(row);
			return table;
		}
		return null;
	}

	/**
	 * Builds the one-row "JobExecution" table with the column list that fits the database, and
	 * queues the referenced working calendars for initWorkingCalendar. With the holiday column
	 * present, NEW_COLUMN_NAMES is used and HolidayUID is queued as well; blank or whitespace-only
	 * uids are not queued.
	 */
	public TableVO getJobExecution(String jobUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobExecution dbJobExecution = new DBJobExecution();
		dbJobExecution.getRecord(conn, jobUid, record);

		TableVO table = new TableVO();
		table.setTableName("JobExecution");
		RowVO row = new RowVO();
		// Probes once per instance whether jobexecution has holidayuid; holidayColumnFlag stays
		// false until a probe succeeds.
		check(conn); 
		String[] columns = holidayColumnFlag ? IDBJobExecution.NEW_COLUMN_NAMES
				: IDBJobExecution.COLUMN_NAMES;
		for (int i = 0; i < columns.length; i++) {
			row.addColumn(new ColumnVO(columns[i], record.get(columns[i])));
		}
		table.addRow(row);
		String wcUid = (String) record.get("WCalendarUID");
		if (wcUid != null && !wcUid.trim().isEmpty()) {
			wcUidSet.add(wcUid);
		}
		if (holidayColumnFlag) {
			String wcHldUid = (String) record.get("HolidayUID");
			if (wcHldUid != null && !wcHldUid.trim().isEmpty()) {
				wcUidSet.add(wcHldUid);
			}
		}

		return table;
	}

	/**
	 * Copies the job's alert record into a one-row "JobAlert" table; with no record the row still
	 * exists and every value is null.
	 */
	public TableVO getJobAlert(String jobUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobAlert dbJobAlert = new DBJobAlert();
		dbJobAlert.getRecord(conn, jobUid, record);

		TableVO table = new TableVO();
		table.setTableName("JobAlert");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobAlert.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBJobAlert.COLUMN_NAMES[i], record
					.get(IDBJobAlert.COLUMN_NAMES[i])));
		}
		table.addRow(row);

		return table;
	}

	/**
	 * Same one-row copy for the job note; a missing note still gives one row of nulls.
	 */
	public TableVO getJobNote(String jobUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobNote dbJobNote = new DBJobNote();
		dbJobNote.getRecord(conn, jobUid, record);

		TableVO table = new TableVO();
		table.setTableName("JobNote");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobNote.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBJobNote.COLUMN_NAMES[i], record
					.get(IDBJobNote.COLUMN_NAMES[i])));
		}
		table.addRow(row);

		return table;
	}

	/**
	 * Builds one "JobOwner" row per owner record. Right after the OwnerId column, each row gets an
	 * extra UserID column looked up from the user table through getUserIDbyUID, so the rows carry
	 * both the owner uid and the user id.
	 */
	public TableVO getJobOwner(String jobUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBUser dbUser = new DBUser();
		IDBJobOwner dbJobOwner = new DBJobOwner();
		dbJobOwner.getRecord(conn, jobUid, records);

		TableVO table = new TableVO();
		table.setTableName("JobOwner");
		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobOwner.COLUMN_NAMES.length; i++) {
				row.addColumn(new ColumnVO(IDBJobOwner.COLUMN_NAMES[i], record
						.get(IDBJobOwner.COLUMN_NAMES[i])));
				if ("OwnerId".equals(IDBJobOwner.COLUMN_NAMES[i])) {
					String ownerid = (String) record
							.get(IDBJobOwner.COLUMN_NAMES[i]);
					String userId = dbUser.getUserIDbyUID(conn, ownerid);
					row.addColumn(new ColumnVO("UserID", userId));
				}
			}
			table.addRow(row);
		}

		return table;
	}

	/**
	 * One-row copy of the job category record under IDBJobCategory.COLUMN_NAMES.
	 */
	public TableVO getJobCategory(String cateUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobCategory dbJobCategory = new DBJobCategory();
		dbJobCategory.getRecord(conn, cateUid, record);

		TableVO table = new TableVO();
		table.setTableName("JobCategory");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobCategory.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBJobCategory.COLUMN_NAMES[i], record
					.get(IDBJobCategory.COLUMN_NAMES[i])));
		}
		table.addRow(row);

		return table;
	}

	/**
	 * One row per variable defined on the category; an empty result gives a "JobCategoryVariable"
	 * table with no rows.
	 */
	public TableVO getJobCategoryVariable(String cateUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobCategoryVariable dbJobCategoryVar = new DBJobCategoryVariable();
		dbJobCategoryVar.getRecordsByUID(conn, cateUid, records);

		TableVO table = new TableVO();
		table.setTableName("JobCategoryVariable");
		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobCategoryVariable.COLUMN_NAMES.length; i++) {
				row
						.addColumn(new ColumnVO(
								IDBJobCategoryVariable.COLUMN_NAMES[i], record
										.get(IDBJobCategoryVariable.COLUMN_NAMES[i])));
			}
			table.addRow(row);
		}
		return table;
	}

	/**
	 * Looks up by category uid, not by bus entity uid, and copies the combined bus-entity/category
	 * record into one "BusEntityCategory" row.
	 */
	public TableVO getBusEntityCategory(String cateUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);

		TableVO table = new TableVO();
		table.setTableName("BusEntityCategory");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBBusEntityCategory.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBBusEntityCategory.COLUMN_NAMES[i],
					record.get(IDBBusEntityCategory.COLUMN_NAMES[i])));
		}
		table.addRow(row);

		return table;
	}

	/**
	 * One-row copy of the bus entity record.
	 */
	public TableVO getBusEntity(String entityUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBBusEntity dbBusEntity = new DBBusEntity();
		dbBusEntity.getRecord(conn, entityUid, record);

		TableVO table = new TableVO();
		table.setTableName("BusEntity");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBBusEntity.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBBusEntity.COLUMN_NAMES[i], record
					.get(IDBBusEntity.COLUMN_NAMES[i])));
		}
		table.addRow(row);

		return table;
	}

	/**
	 * One row per variable defined on the bus entity, in the order the accessor returns them.
	 */
	public TableVO getBusEntityVariable(String entityUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBBusEntityVariable dbBusEntityVariable = new DBBusEntityVariable();
		dbBusEntityVariable.getRecordsByUID(conn, entityUid, records);

		TableVO table = new TableVO();
		table.setTableName("BusEntityVariable");
		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBBusEntityVariable.COLUMN_NAMES.length; i++) {
				row.addColumn(new ColumnVO(
						IDBBusEntityVariable.COLUMN_NAMES[i], record
								.get(IDBBusEntityVariable.COLUMN_NAMES[i])));
			}
			table.addRow(row);
		}

		return table;
	}

	/**
	 * One row per job variable with every column except LastUpdateTime.
	 */
	public TableVO getJobVariable(String jobUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobVariable dbJobVariable = new DBJobVariable();
		dbJobVariable.getRecordsByUID(conn, jobUid, records);

		TableVO table = new TableVO();
		table.setTableName("JobVariable");
		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobVariable.COLUMN_NAMES.length; i++) {
				if (!"LastUpdateTime".equals(IDBJobVariable.COLUMN_NAMES[i])) {
					row.addColumn(new ColumnVO(IDBJobVariable.COLUMN_NAMES[i],
							record.get(IDBJobVariable.COLUMN_NAMES[i])));
				}
			}
			table.addRow(row);
		}

		return table;
	}

  /**
   * Reads the variables stored with a job version but lays them out under
   * IDBJobVariable.COLUMN_NAMES and the table name "JobVariable", so the result has the same shape
   * as getJobVariable; LastUpdateTime is left out here too.
   */
  public TableVO getJobVariableVersion(String jobVersionUid) throws SQLException {

    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    IDBJobVariableVersion dbJobVariableVer = new DBJobVariableVersion();
    dbJobVariableVer.getRecord(conn, jobVersionUid, records);

    TableVO table = new TableVO();
    table.setTableName("JobVariable");

    for (Map<String, Object> record : records) {
      RowVO row = new RowVO();
      for (int i = 0; i < IDBJobVariable.COLUMN_NAMES.length; i++) {
        if (!"LastUpdateTime".equals(IDBJobVariable.COLUMN_NAMES[i])) {
          row.addColumn(new ColumnVO(IDBJobVariable.COLUMN_NAMES[i], record
            .get(IDBJobVariable.COLUMN_NAMES[i])));
        }
      }
      table.addRow(row);
    }

    return table;
  }

  /**
   * One "JobStep" row per step record of the job, with all IDBJobStep columns including XMLData,
   * which getStepDMConnection later scans for connection uids.
   */
  public TableVO getJobStep(String jobUid) throws SQLException {

    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    IDBJobStep dbJobStep = new DBJobStep();
    dbJobStep.getRecords(conn, jobUid, records);

    TableVO table = new TableVO();
    table.setTableName("JobStep");

    for (Map<String, Object> record : records) {
      RowVO row = new RowVO();
      for (int i = 0; i < IDBJobStep.COLUMN_NAMES.length; i++) {
        row.addColumn(new ColumnVO(IDBJobStep.COLUMN_NAMES[i], record
          .get(IDBJobStep.COLUMN_NAMES[i])));
      }
      table.addRow(row);
    }

    return table;
  }

  /**
   * Works from a step table that has already been built, usually from getJobStep, instead of
   * querying steps again. Every StepUID value gets a statistic lookup, and steps without a
   * statistic record add no row, so the result can have fewer rows than the step table.
   */
  public TableVO getJobStepStatistic(TableVO stepTable) throws SQLException {
    IDBStepStatistic dbStepStatistic = new DBStepStatistic();
    TableVO table = new TableVO();
    table.setTableName("StepStatistic");

    for (RowVO row : stepTable.getRow()) {
      for (ColumnVO column : row.getColumns()) {
        if ("StepUID".equals(column.getName())) {
          String stepUid = column.getValue();
          // A fresh map for each step keeps one step's statistic columns out of the next lookup.
          Map<String, Object> record = new HashMap<String, Object>();
          dbStepStatistic.getRecord(conn, stepUid, record );
          if (record.size() != 0) {
            RowVO ssRow = new RowVO();
            for (int i = 0; i < IDBStepStatistic.COLUMN_NAMES.length; i++) {
              ssRow.addColumn(new ColumnVO(IDBStepStatistic.COLUMN_NAMES[i], record
                .get(IDBStepStatistic.COLUMN_NAMES[i])));
            }
            table.addRow(ssRow);
          }          
        }
      }
    }

    return table;
  }

  /**
   * Re-reads the job's steps itself and looks up each step's data-mapping record. One map is
   * reused for all steps and cleared after each row it produces; steps without a mapping record
   * add nothing.
   */
  public TableVO getJobStepDM(String jobUid) throws SQLException {

    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    Map<String, Object> record = new HashMap<String, Object>();
    IDBJobStep dbJobStep = new DBJobStep();
    dbJobStep.getRecords(conn, jobUid, records);

    IDBJobStepDM dbJobStepDM = new DBJobStepDM();
    TableVO table = new TableVO();
    table.setTableName("JobStepDM");

    for (Map<String, Object> stepRec : records) {
      String stepUid = (String) stepRec.get("StepUID");
      dbJobStepDM.getRecord(conn, stepUid, record);
      if (record.size() != 0) {
        RowVO row = new RowVO();
        for (int i = 0; i < IDBJobStepDM.COLUMN_NAMES.length; i++) {
          row.addColumn(new ColumnVO(IDBJobStepDM.COLUMN_NAMES[i], record
            .get(IDBJobStepDM.COLUMN_NAMES[i])));
        }
        table.addRow(row);
        record.clear();
      }
    }

    return table;
  }

  /**
   * Builds "JobStream" rows for the job's stream rules, keeping only targets already in
   * jobStreamUidSet. That set must be filled first through getDependencyJobAndStreamJob or
   * setJobStreamUidSet; an empty set yields a table with no rows.
   */
  public TableVO getJobStream(String jobUid) throws SQLException {
    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    IDBJobStream dbJobStream = new DBJobStream();
    dbJobStream.getRecords(conn, jobUid, records);

    TableVO table = new TableVO();
    table.setTableName("JobStream");

    for (Map<String, Object> record : records) {
      //eliminate orphan data;
      String streamJobUid = (String)record.get("StreamJobUID");
      if (!jobStreamUidSet.contains(streamJobUid)) {
        continue;
      }
      
      RowVO row = new RowVO();
      for (int i = 0; i < IDBJobStream.COLUMN_NAMES.length; i++) {
        row.addColumn(new ColumnVO(IDBJobStream.COLUMN_NAMES[i], record
          .get(IDBJobStream.COLUMN_NAMES[i])));
        if ("StreamJobUID".equals(IDBJobStream.COLUMN_NAMES[i])) {
          // The target may be a job, a flow or a DAG, so all three lookups run; each returns early
          // when its table has no such uid, and once one has filled jobBusEntityNameMap the later
          // ones return immediately.
          initNameMapByUid((String)record.get(IDBJobStream.COLUMN_NAMES[i]));
          initNameMapByFlowUid((String)record.get(IDBJobStream.COLUMN_NAMES[i]));
          initNameMapByDAGUid((String)record.get(IDBJobStream.COLUMN_NAMES[i]));
        }
      }
      table.addRow(row);
    }

    return table;
  }

  /**
   * Builds "JobDependencyRule" rows for the job, dropping rules whose DepJobUID is not in
   * jobDepUidSet, and records names for each kept dependency; the set has to be filled beforehand
   * for any row to survive.
   */
  public TableVO getJobDependencyRule(String jobUid) throws SQLException {
    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    IDBJobDependencyRule dbJobDependencyRule = new DBJobDependencyRule();
    dbJobDependencyRule.getRecords(conn, jobUid, records);

    TableVO table = new TableVO();
    table.setTableName("JobDependencyRule");

    for (Map<String, Object> record : records) {
      //eliminate orphan data;
      String depJobUID = (String)(record.get("DepJobUID"));
      if (!jobDepUidSet.contains(depJobUID)) {
        continue;
      }
      
      RowVO row = new RowVO();
      for (int i = 0; i < IDBJobDependencyRule.COLUMN_NAMES.length; i++) {
        row.addColumn(new ColumnVO(IDBJobDependencyRule.COLUMN_NAMES[i], record
          .get(IDBJobDependencyRule.COLUMN_NAMES[i])));
        
        if ("DepJobUID".equals(IDBJobDependencyRule.COLUMN_NAMES[i])) {
          initNameMapByUid((String)record.get(IDBJobDependencyRule.COLUMN_NAMES[i]));
        }
      }
      table.addRow(row);
    }

    return table;
  }

  /**
   * One row per source metadata table recorded for the job.
   */
  public TableVO getJobSourceTable(String jobUid) throws SQLException {
    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    IDBJobSourceMetaTable dbJobSourceMetaTable = new DBJobSourceMetaTable();

    dbJobSourceMetaTable.getRecords(conn, jobUid, records);
    TableVO table = new TableVO();
    table.setTableName("JobSourceMetaTable");

    for (Map<String, Object> record : records) {
      RowVO row = new RowVO();
      for (int i = 0; i < IDBJobSourceMetaTable.COLUMN_NAMES.length; i++) {
        row.addColumn(new ColumnVO(IDBJobSourceMetaTable.COLUMN_NAMES[i],
          record.get(IDBJobSourceMetaTable.COLUMN_NAMES[i])));
      }
      table.addRow(row);
    }

    return table;
  }

  /**
   * One row per target metadata table recorded for the job.
   */
  public TableVO getJobTargetTable(String jobUid) throws SQLException {
    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    IDBJobTargetMetaTable dbJobTargetMetaTable = new DBJobTargetMetaTable();

    dbJobTargetMetaTable.getRecords(conn, jobUid, records);
    TableVO table = new TableVO();
    table.setTableName("JobTargetMetaTable");

    for (Map<String, Object> record : records) {
      RowVO row = new RowVO();
      for (int i = 0; i < IDBJobTargetMetaTable.COLUMN_NAMES.length; i++) {
        row.addColumn(new ColumnVO(IDBJobTargetMetaTable.COLUMN_NAMES[i],
          record.get(IDBJobTargetMetaTable.COLUMN_NAMES[i])));
      }
      table.addRow(row);
    }

    return table;
  }
  
  /**
   * Returns an index table with three rows, one per notification owner (bus entity, category, and
   * the job, flow or DAG), each with uid and type. The notifications themselves go into
   * notificationRes through initNotification, one entry per uid, in the same order.
   */
  public TableVO getNotification(String busUid, String cateUid, String jobUid) throws SQLException {
    TableVO notiTable = new TableVO();
    notiTable.setTableName("Notification");
    
    RowVO busRow = new RowVO();
    busRow.addColumn(new ColumnVO("uid", busUid));
    busRow.addColumn(new ColumnVO("type", "BusEntity"));
    notiTable.addRow(busRow);
    
    RowVO cateRow = new RowVO();
    cateRow.addColumn(new ColumnVO("uid", cateUid));
    cateRow.addColumn(new ColumnVO("type", "Category"));
    notiTable.addRow(cateRow);
    
    RowVO jfRow = new RowVO();
    jfRow.addColumn(new ColumnVO("uid", jobUid));
    jfRow.addColumn(new ColumnVO("type", "Job/Flow/DAG"));
    notiTable.addRow(jfRow); 
    
    this.initNotification(busUid, "BusEntity");
    this.initNotification(cateUid, "Category");
    this.initNotification(jobUid, "Job/Flow/DAG");

    return notiTable;
  }
  
  /**
   * Collects the notifications targeted at one uid and their recipient lists into notificationRes.
   * checkNotification decides the schema: when the notification-type column exists it uses the
   * DBNotification/DBNotificationList pair and passes the type to the list query, otherwise the
   * 2018 accessors. Each notification row gains TargetName; each recipient row gains a Name for
   * group ("G") or user ("U") destinations and no Name column for other types.
   */
  public void initNotification(String uid, String sourceType) throws SQLException {
    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    Vector<Map<String, Object>> listRecords = new Vector<Map<String, Object>>();
    TableVO notiTable = new TableVO();
    notiTable.setTableName("Notification");
    TableVO notiListTable = new TableVO();
    notiListTable.setTableName("NotificationList");
    
    checkNotification();
    
    IDBNotification2018 dbNotification2018 = new DBNotification2018();
    IDBNotificationList2018 dbNotificationList2018 = new DBNotificationList2018();
    
    IDBNotification dbNotification = new DBNotification();
    IDBNotificationList dbNotificationList = new DBNotificationList();
    IDBUserGroup dbUserGroup = new DBUserGroup();
    IDBUser dbUser = new DBUser();
    String[] columnNames = null;
    if (notificationColumnFlag) {
      columnNames = IDBNotificationList.COLUMN_NAMES;
      dbNotification.getRecordsByTargetUidDistType(conn, records, uid);
    } else {
      columnNames = IDBNotificationList2018.COLUMN_NAMES;
      dbNotification2018.getRecordsByTargetUid(conn, records, uid);
    }
    
    
    for(Map<String, Object> record:records)
    {      
      RowVO row = new RowVO();
      
      // Notification rows use IDBNotification.COLUMN_NAMES in both branches; only the
      // recipient-list columns change with the schema.
      for(int i=0; i< IDBNotification.COLUMN_NAMES.length;i++)
      {
        row.addColumn(new ColumnVO(IDBNotification.COLUMN_NAMES[i],
            record.get(IDBNotification.COLUMN_NAMES[i])));
      }
      
      String targetUID = (String)(record.get("TargetUID"));
      String targetType = (String)(record.get("TargetType"));
      // getNameByUid returns "" for unknown targets and type codes other than E, G, J and F, so
      // TargetName can be empty.
      String targetName = this.getNameByUid(targetUID, targetType);
      row.addColumn(new ColumnVO("TargetName", targetName));
            
      notiTable.addRow(row);
      
      // Clearing before each fetch keeps one notification's recipients from being repeated under
      // the next.
      listRecords.clear();
      String notiUid = (String)record.get("NotificationUID");
      if (notificationColumnFlag) {
        String notiType = (String)record.get("NotificationType");
        dbNotificationList.getRecords(conn, notiUid, notiType, listRecords);
      } else {
        dbNotificationList2018.getRecords(conn, notiUid, listRecords);
      }
      if (listRecords.size() != 0)
      {
        for(Map<String, Object> nlrecord:listRecords)
        {
          row = new RowVO();
          for(int i=0; i< columnNames.length;i++)
          {
            row.addColumn(new ColumnVO(columnNames[i],
                                 nlrecord.get(columnNames[i])));
          }
          
          Map<String, Object> destinRecord = new HashMap<String, Object>();
          String targetuid = (String)(nlrecord.get("DestinationUID"));
          String destinationType = (String)(nlrecord.get("DestinationType"));
          if ("G".equals(destinationType))
          {
            dbUserGroup.getRecord(conn, targetuid, destinRecord);
            String groupName = (String)destinRecord.get("GroupName");
            row.addColumn(new ColumnVO("Name", groupName));
          }
          else if ("U".equals(destinationType))
          {
            String userID = dbUser.getUserIDbyUID(conn, targetuid);
            row.addColumn(new ColumnVO("Name", userID));
          }
          notiListTable.addRow(row);
        }
        listRecords.clear();
      }
    }
    // Only tables with rows are stored, but notificationRes.add runs even with an empty list, so
    // every uid passed in gets an entry.
    List<TableVO> tableList = new ArrayList<TableVO>();
    if (notiTable.getRow().size() != 0) {
      tableList.add(notiTable);
    }
    if (notiListTable.getRow().size() != 0) {
      tableList.add(notiListTable);
    }
    notificationRes.add(uid, tableList);
  }
  
  
  /**
   * One-row "streamjob.jobruntime" table from the runtime record; the singleton accessor returns
   * the map, so a missing record gives a row of nulls as long as that map is not null.
   */
  public TableVO getStreamJobRuntime(String streamJobUid) throws SQLException
  {
    TableVO runtimeTable = new TableVO();
    runtimeTable.setTableName("streamjob.jobruntime");
    
    IDBStreamJobRuntime dbRuntime = DBStreamJobRuntime.getInstance();
    Map<String, Object> record = dbRuntime.getRecord(conn, streamJobUid);
    
    RowVO jobRow = new RowVO();
    for (int i = 0; i < IDBStreamJobRuntime.COLUMN_NAMES.length; i++) {
      jobRow.addColumn(new ColumnVO(IDBStreamJobRuntime.COLUMN_NAMES[i],
                                    record.get(IDBStreamJobRuntime.COLUMN_NAMES[i])));
    }
    runtimeTable.addRow(jobRow);
    return runtimeTable;
  }
  
  /**
   * Stream-job counterpart of getNotification: a one-row index table naming the stream job, with
   * its notifications stored in notificationRes by initStreamJobNotification.
   */
  public TableVO getStreamJobNotification(String jobUid) throws SQLException {
    TableVO notiTable = new TableVO();
    notiTable.setTableName("streamjob.notification");
    
    RowVO jobRow = new RowVO();
    jobRow.addColumn(new ColumnVO("uid", jobUid));
    jobRow.addColumn(new ColumnVO("type", "StreamJob"));
    notiTable.addRow(jobRow);
    
    this.initStreamJobNotification(jobUid, "StreamJob");
    return notiTable;
  }
  
  /**
   * Same structure as initNotification for the stream-job schema, which uses lowercase keys such
   * as targetuid, notificationuid and destinationuid. Target names come from
   * getStreamJobNameByUid, which knows only category ("C") and stream job ("J") codes; recipients
   * are named for "G" and "U" destinations as in initNotification.
   */
  public void initStreamJobNotification(String uid, String sourceType) 
  throws SQLException {
    List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> listRecords = new ArrayList<Map<String, Object>>();
    TableVO notiTable = new TableVO();
    notiTable.setTableName("streamjob.notification");
    TableVO notiListTable = new TableVO();
    notiListTable.setTableName("streamjob.notificationlist");
    
    
    com.lanmeren.trinity.streamjob.db.IDBNotification dbNotification = com.lanmeren.trinity.streamjob.db.impl.DBNotification.getInstance();
    com.lanmeren.trinity.streamjob.db.IDBNotificationList dbNotificationList = com.lanmeren.trinity.streamjob.db.impl.DBNotificationList.getInstance();
    IDBUserGroup dbUserGroup = new DBUserGroup();
    IDBUser dbUser = new DBUser();
    String[] columnNames = com.lanmeren.trinity.streamjob.db.IDBNotificationList.COLUMN_NAMES;
    records = dbNotification.getRecordsByTarget(conn, uid);
    
    
    for (Map<String, Object> record : records)
    {      
      RowVO row = new RowVO();
      
      for(int i=0; i< com.lanmeren.trinity.streamjob.db.IDBNotification.COLUMN_NAMES.length;i++)
      {
        row.addColumn(new ColumnVO(com.lanmeren.trinity.streamjob.db.IDBNotification.COLUMN_NAMES[i],
            record.get(com.lanmeren.trinity.streamjob.db.IDBNotification.COLUMN_NAMES[i])));
      }
      
      String targetUID = (String)(record.get("targetuid"));
      String targetType = (String)(record.get("targettype"));
      String targetName = this.getStreamJobNameByUid(targetUID, targetType);
      row.addColumn(new ColumnVO("targetname", targetName));
            
      notiTable.addRow(row);
      
      listRecords.clear();
      String notificationuid = (String)record.get("notificationuid");
      // The accessor returns a new list, so this assignment replaces listRecords; the clear before
      // it only empties the previous list.
      listRecords = dbNotificationList.getRecordsByNotification(conn, notificationuid);
      
      if (listRecords.size() != 0)
      {
        for(Map<String, Object> nlrecord:listRecords)
        {
          row = new RowVO();
          for(int i=0; i< columnNames.length;i++)
          {
            row.addColumn(new ColumnVO(columnNames[i],
                                 nlrecord.get(columnNames[i])));
          }
          
          Map<String, Object> destinRecord = new HashMap<String, Object>();
          String targetuid = (String)(nlrecord.get("destinationuid"));
          String destinationType = (String)(nlrecord.get("destinationtype"));
          
          if ("G".equals(destinationType))
          {
            dbUserGroup.getRecord(conn, targetuid, destinRecord);
            String groupName = (String)destinRecord.get("GroupName");
            row.addColumn(new ColumnVO("Name", groupName));
          }
          else if ("U".equals(destinationType))
          {
            String userID = dbUser.getUserIDbyUID(conn, targetuid);
            row.addColumn(new ColumnVO("Name", userID));
          }
          notiListTable.addRow(row);
        }
        listRecords.clear();
      }
    }
    List<TableVO> tableList = new ArrayList<TableVO>();
    if (notiTable.getRow().size() != 0) {
      tableList.add(notiTable);
    }
    if (notiListTable.getRow().size() != 0) {
      tableList.add(notiListTable);
    }
    notificationRes.add(uid, tableList);
  }
  
  /**
   * Gathers connection uids from step data-mapping XML (connectionuid elements and conn attributes
   * in XMLData or jobxml) and from step XMLData keys, with duplicates removed by the set. It
   * returns a "Connection" index table with uid, name and type per connection, and stores full
   * connection tables in connectionRes. Three cases: uids already in the resource are answered
   * from it, "$" aliases are resolved for the entity through getConnAliasTargetInfo, and the rest
   * are read from the database.
   */
  public TableVO getStepDMConnection(List<RowVO> stepRows, 
      List<RowVO> stepDMRows, String entityUid) throws SQLException {
    Set<String> connUidList = new HashSet<String>();
    for (RowVO row : stepDMRows) {
      for (ColumnVO column : row.getColumns()) {
        if ("XMLData".equals(column.getName()) ||
            "jobxml".equals(column.getName())) {
         
          List<String> cList = parseDMConnectionUid(column.getValue());
          connUidList.addAll(cList);
          
          cList = parseDMPluginletConnectionUid(column.getValue());
          connUidList.addAll(cList);
        }
      }
    }
    
    for (RowVO row : stepRows) {
      for (ColumnVO column : row.getColumns()) {
        if ("XMLData".equals(column.getName())) {
          List<String> cList = parseStepConnectionUid(column.getValue());
          connUidList.addAll(cList);
        }
      }
    }
    
    IDBConnection dbConnection = new DBConnection();
    Map<String, Object> record = new HashMap<String, Object>();
    TableVO retTable = new TableVO();
    retTable.setTableName("Connection");
    // HashSet iteration order is unspecified, so the order of index rows can differ between runs
    // for the same steps.
    for (String connUid : connUidList) {
      if (connectionRes.isExistUid(connUid)) {
        RowVO onlyUidRow = new RowVO();
        onlyUidRow.addColumn(new ColumnVO("ConnectionUID", connUid));
        onlyUidRow.addColumn(new ColumnVO("ConnectionName", 
                connectionRes.getConnName(connUid)));
        onlyUidRow.addColumn(new ColumnVO("ConnectionType",
                connectionRes.getConnType(connUid)));
        retTable.addRow(onlyUidRow);
      } else {
        // An alias is not stored in connectionRes; its row carries the alias itself as
        // ConnectionUID plus the name and type of whatever connection it resolves to.
        if (connUid.startsWith("$")) {
          RowVO onlyUidRow = new RowVO();
          onlyUidRow.addColumn(new ColumnVO("ConnectionUID", connUid));
          List<ColumnVO> cols = getConnAliasTargetInfo(entityUid,connUid);
          for (ColumnVO c : cols) {
            onlyUidRow.addColumn(c);
          }
          retTable.addRow(onlyUidRow);
          continue;
        }
        
        List<TableVO> connList = new ArrayList<TableVO>();
        TableVO connTable = new TableVO();
        connTable.setTableName("Connection");
        
        // record is shared across iterations and cleared at the bottom of the loop, so every
        // lookup starts from an empty map.
        dbConnection.getRecord(conn, connUid, record);
        if (record.size() != 0) {
          
          RowVO row = new RowVO();
          
          for(int i=0; i< IDBConnection.COLUMN_NAMES.length;i++)
          {
            row.addColumn(new ColumnVO(IDBConnection.COLUMN_NAMES[i],
                                       record.get(IDBConnection.COLUMN_NAMES[i])));
           
            // The index row is written while the loop passes ConnectionUID, so it appears once per
            // found connection, taking name and type straight from the record.
            if ("ConnectionUID".equals(IDBConnection.COLUMN_NAMES[i])) {
              RowVO onlyUidRow = new RowVO();
              onlyUidRow.addColumn(new ColumnVO(IDBConnection.COLUMN_NAMES[i],
                                                record.get(IDBConnection.COLUMN_NAMES[i])));
              onlyUidRow.addColumn(new ColumnVO("ConnectionName", record.get("ConnectionName")));
              onlyUidRow.addColumn(new ColumnVO("ConnectionType", record.get("ConnectionType")));
              retTable.addRow(onlyUidRow);
            }
          }          
          connTable.addRow(row);
        }
        // The connection table is built even when the record is missing (it then has no rows), but
        // the check below keeps such lists out of connectionRes.
        connList.add(connTable);
        
        connList.addAll(getConnectionRelationAndCategory(connUid));
        
        // A UID with no record is not cached, so no index row is ever emitted for it.
        if (record.size() != 0) {
          connectionRes.add(connUid, connList);
        }
        
        record.clear();
      }      
    }
    
    return retTable;
  }
    
    /**
     * Finds pluginlet uids in the uuid attribute of pluginlet elements in step data-mapping
     * XMLData and returns a "Pluginlet" index table with uid, name and MD5. Cached pluginlets come
     * from pluginletRes; others are read from the database and stored only when found and
     * accessRight.checkExportRight allows it. A denied pluginlet still gets its index row, but
     * because it is not cached every later call reads it again.
     */
    public TableVO getStepDMPluginlet(List<RowVO> stepDMRows, String entityUid, 
    		CheckAccessRight accessRight) throws SQLException {
		// find pluginlets from Step Data Mapping
    	Set<String> pluginletUidList = new HashSet<String>();
    	for(RowVO row: stepDMRows) {
    		for(ColumnVO column: row.getColumns()) {
    			if("XMLData".equals(column.getName())) {
    				List<String> cList = parseDMPluginletUid(column.getValue());
    				pluginletUidList.addAll(cList);
    			}
    		}
    	}
    	IDBPluginlet dbPluginlet = new DBPluginlet();
    	Map<String, Object> record = new HashMap<String, Object>();
    	TableVO retTable = new TableVO();
    	retTable.setTableName("Pluginlet");
    	for(String pluginletuid: pluginletUidList) {
    		// get Pluginlet from resource
    		if(pluginletRes.isExistUid(pluginletuid)) {
    			RowVO onlyUidRow = new RowVO();
    			onlyUidRow.addColumn(new ColumnVO("PluginletUID", pluginletuid));
    			onlyUidRow.addColumn(new ColumnVO("PluginletName", pluginletRes.getPluginletName(pluginletuid)));
    			onlyUidRow.addColumn(new ColumnVO("MD5", pluginletRes.getPluginletMD5(pluginletuid)));
    			retTable.addRow(onlyUidRow);
    			continue;
    		}
    		// get Pluginlet from database
    		List<TableVO> pluginletList = new ArrayList<TableVO>();
    		TableVO pluginletTable = new TableVO();
    		pluginletTable.setTableName("Pluginlet");
    		dbPluginlet.getRecordByUid(conn, pluginletuid, record);
    		// No record means no summary row, and the uid is not stored in the resource.
    		if(record.size() != 0) {
    			// Same single-pass layout as getStepDMConnection: the full row goes to
    			// pluginletTable and the summary row is added when the loop reaches PluginletUID.
    			RowVO row = new RowVO();
    			for(int i=0; i<IDBPluginlet.COLUMN_NAMES.length; i++){
    				row.addColumn(new ColumnVO(IDBPluginlet.COLUMN_NAMES[i], record.get(IDBPluginlet.COLUMN_NAMES[i])));
    				if ("PluginletUID".equals(IDBPluginlet.COLUMN_NAMES[i])) {
    					RowVO onlyUidRow = new RowVO();
    					onlyUidRow.addColumn(new ColumnVO(IDBPluginlet.COLUMN_NAMES[i], record.get(IDBPluginlet.COLUMN_NAMES[i])));
    					onlyUidRow.addColumn(new ColumnVO("PluginletName", record.get("PluginletName")));
    	    			onlyUidRow.addColumn(new ColumnVO("MD5", record.get("MD5")));
    					retTable.addRow(onlyUidRow);
					}
    			}
    			pluginletTable.addRow(row);
    		}
    		pluginletList.add(pluginletTable);
    		pluginletList.addAll(getPluginletRelationAndCategory(pluginletuid));
    		// add to pluginlet resource
    		if(record.size() != 0 && accessRight.checkExportRight(pluginletuid))
    			pluginletRes.add(pluginletuid, pluginletList);
    		record.clear();
    	}
    	return retTable;
    }

	/**
	 * Resolves a "$" connection alias for a bus entity to the name and type of the connection it
	 * points to. The alias records are scanned twice, global ones first and then the rest, and
	 * within each pass the last matching record wins. An SQLException is printed and swallowed,
	 * and the list may then lack one or both columns, leaving the caller's row with only
	 * ConnectionUID.
	 */
	private List<ColumnVO> getConnAliasTargetInfo(String entityUid, String alias) {
    	List<ColumnVO> retList = new ArrayList<ColumnVO>();
    	IDBObjectAlias dbAlias = new DBObjectAlias();
    	IDBConnection dbConn = new DBConnection();
    	Vector<Map<String, Object>> records = new Vector<Map<String,Object>>();
    	String targetUid = "";
    	try {
	    	// a non-global alias overrides a global one
	    	dbAlias.getConnectionRecords(conn, entityUid, records);
			for(Map<String, Object> rec: records) {
				String parentUid = (String) rec.get("parentuid");
				String aliasName = (String) rec.get("aliasname");
				String objectuid = (String) rec.get("objectuid");
				if("global".equals(parentUid.trim())) {
					// Aliases compare after trimming both sides, so "$db " and "$db" match.
					if(alias.trim().equals(aliasName.trim())) {
						targetUid = objectuid;
					}
				}
			}
			for(Map<String, Object> rec: records) {
				String parentUid = (String) rec.get("parentuid");
				String aliasName = (String) rec.get("aliasname");
				String objectuid = (String) rec.get("objectuid");
				if(!"global".equals(parentUid.trim())) {
					if(alias.trim().equals(aliasName.trim())) {
						targetUid = objectuid;
					}
				}
			}
			// get the connection information by target uid
			Map<String, Object> record = new HashMap<String, Object>();
			dbConn.getRecord(conn, targetUid, record);
			String connName = (String) record.get("ConnectionName");
			String connType = (String) record.get("ConnectionType");
			retList.add(new ColumnVO("ConnectionName", connName));
			retList.add(new ColumnVO("ConnectionType", connType));	
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return retList;
    }
    
	/**
	 * Stores every listed connection in connectionRes without the isExistUid check, and unlike
	 * getStepDMConnection it also stores the list when the record is missing, with a "Connection"
	 * table that has no rows.
	 */
	public void exportConnection(List<String> uidList) throws SQLException{
		IDBConnection dbConnection = new DBConnection();
		Map<String, Object> record = new HashMap<String, Object>();
		for(String connUid: uidList) {
			List<TableVO> connList = new ArrayList<TableVO>();
			TableVO connTable = new TableVO();
			connTable.setTableName("Connection");
			dbConnection.getRecord(conn, connUid, record);
			if(record.size() != 0) {
				RowVO row = new RowVO();
				for(int i=0; i<IDBConnection.COLUMN_NAMES.length; i++){
					row.addColumn(new ColumnVO(IDBConnection.COLUMN_NAMES[i], 
																record.get(IDBConnection.COLUMN_NAMES[i])));
					if("ConnectionUID".equals(IDBConnection.COLUMN_NAMES[i])) {
					}
				}
				connTable.addRow(row);
			}
			connList.add(connTable);
			connList.addAll(getConnectionRelationAndCategory(connUid));
			connectionRes.add(connUid, connList);
			record.clear();
		}
	}
	
	/**
	 * initFrequency runs first because it can add calendar uids to wcUidSet; the caller's calendar
	 * uids are then merged in and every queued calendar is exported in one pass.
	 */
	public void exportFrequency(List<String> uidList, List<String> wcUidList) throws SQLException {
		for(String freqUid: uidList) {
			initFrequency(freqUid);
		}
		this.wcUidSet.addAll(wcUidList);
		initWorkingCalendar(this.wcUidSet);
	}
    
	/**
	 * Returns an empty list when the connection has no relation record; otherwise the
	 * "ConnectionRelation" table followed by the category named by its ConnCategoryUID.
	 */
	private List<TableVO> getConnectionRelationAndCategory(String connUid) throws SQLException {
		List<TableVO> retList = new ArrayList<TableVO>();
		Map<String, Object> record = new HashMap<String, Object>();
		IDBConnectionRelation dbConnectionRelation = new DBConnectionRelation();
		dbConnectionRelation.getRecordsByConnUid(conn, connUid, record);
		if(record.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("ConnectionRelation");
			RowVO dvRow = new RowVO();
			for(int i=0; i<IDBConnectionRelation.COLUMN_NAMES.length; i++){
				dvRow.addColumn(new ColumnVO(IDBConnectionRelation.COLUMN_NAMES[i], 
												record.get(IDBConnectionRelation.COLUMN_NAMES[i])));
			}
			table.addRow(dvRow);
			retList.add(table);
			String connCateUid = (String) record.get("ConnCategoryUID");
			retList.add(getConnectionCategory(connCateUid));
		}
		return retList;
	}

	/**
	 * One-row copy of the connection category; with no record the row has only null values.
	 */
	private TableVO getConnectionCategory(String connCateUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBConnectionCategory dbConnectionCategory = new DBConnectionCategory();
		dbConnectionCategory.getRecord(conn, connCateUid, record);
		TableVO table = new TableVO();
		table.setTableName("ConnectionCategory");
		RowVO row = new RowVO();
		for(int i=0; i<IDBConnectionCategory.COLUMN_NAMES.length; i++){
			row.addColumn(new ColumnVO(IDBConnectionCategory.COLUMN_NAMES[i], 
											record.get(IDBConnectionCategory.COLUMN_NAMES[i])));
		}
		table.addRow(row);
		return table;
	}
	
	/**
	 * Returns the text of every element named connectionuid at any depth; empty text is skipped
	 * but text is not trimmed, and null or empty XML gives an empty list.
	 */
	private List<String> parseDMConnectionUid(String xmldata) {
		List<String> retList = new ArrayList<>();
		if(xmldata != null && !xmldata.isEmpty()) {
			XMLDataUtility xmlData = new XMLDataUtility();
			Document doc = xmlData.parseXML(xmldata);
			NodeList nl = doc.getElementsByTagName("connectionuid");
			for(int i=0; i<nl.getLength(); i++){
				Node connNode = nl.item(i);
				String connUid = connNode.getTextContent();
				if(!connUid.isEmpty()) { // connectionuid is optional
					retList.add(connUid);
				}
			}
			return retList;
		} else {
			return retList;
		}
	}
	
	/**
	 * Reads the connectionuid attribute of every conn element; DOM getAttribute returns "" for an
	 * absent attribute, which the isEmpty test then skips.
	 */
	private List<String> parseDMPluginletConnectionUid(String xmldata) {
		List<String> retList = new ArrayList<>();
		if(xmldata != null && !xmldata.isEmpty()) {
			XMLDataUtility xmlData = new XMLDataUtility();
			Document doc = xmlData.parseXML(xmldata);
			NodeList nl = doc.getElementsByTagName("conn");
			for(int i=0; i<nl.getLength(); i++){
				Element connNode = (Element) nl.item(i);
				String connUid = connNode.getAttribute("connectionuid");
				if(!connUid.isEmpty()) { // connectionuid is optional
					retList.add(connUid);
				}
			}
			return retList;
		} else {
			return retList;
		}
	}
	
	/**
	 * Flattens step XMLData into key/value pairs and collects the values of seven fixed connection
	 * keys; one uid under two keys is listed twice, and the caller's set removes the duplicate.
	 */
	private List<String> parseStepConnectionUid(String xmldata) {
		List<String> retList = new ArrayList<>();
		XMLDataUtility xmlData = new XMLDataUtility();
		Map<String, String> map = xmlData.parseXMLDataToHashMap(xmldata);
		String[] nameAry = {"sourceconnectionuid", "targetconnectionuid",
				"mailServer", "runasconnectionuid", "jdbcconnectionuid", "mailconnectionuid", "ftpconnectionuid"};
		for(String name: nameAry) {
			String conn = map.get(name);
			if(conn != null && !conn.isEmpty()) {
				retList.add(conn);
			}
		}
		return retList;
	}

	/**
	 * Collects the uuid attribute of every pluginlet element; absent attributes read as "" and are
	 * skipped, and null or empty XML gives an empty list.
	 */
	private List<String> parseDMPluginletUid(String xmldata) {
		List<String> retList = new ArrayList<>();
		if(xmldata != null && !xmldata.isEmpty()) {
			XMLDataUtility xmlData = new XMLDataUtility();
			Document doc = xmlData.parseXML(xmldata);
			NodeList nl = doc.getElementsByTagName("pluginlet");
			for(int i=0; i<nl.getLength(); i++){
				Element pluginletEle = (Element) nl.item(i);
				String pluginUid = pluginletEle.getAttribute("uuid");
				if(!pluginUid.isEmpty()) { // uuid is optional
					retList.add(pluginUid);
				}
			}
			return retList;
		} else {
			return retList;
		}
	}
    
    /**
     * Reads the first row of a job table built by getJob or getVersionJob and loads the frequency
     * and file source it refers to into their resources; an empty table makes get(0) throw. The
     * working calendars queued so far are exported afterwards, so getJobExecution has to run
     * before this for the job's own calendars to be included.
     */
    public void initResource(TableVO jobTable) throws SQLException {
    	List<ColumnVO> cList = jobTable.getRow().get(0).getColumns();
    	for(ColumnVO col: cList) {
    		String name = col.getName();
    		String value = col.getValue();
    		if(value == null || value.trim().isEmpty() ||
    				value.startsWith("$") || "DomainUID".equals(name)) {
				// skip empty values, variables and the domain
			} else if("FrequencyUID".equals(name)) {
				initFrequency(value);
			} else if("FileSourceUID".equals(name)) {
				initFileSource(value);
			}
    	}
    	initWorkingCalendar(this.wcUidSet);
    }
    
    /**
     * Stores exactly three tables per domain, in order Domain, DomainVariable and DomainResource,
     * and returns at once for uids already in domainRes.
     */
    public void initDomain(String domainUid) throws SQLException {
		// check resource
		if(domainRes.isExistUid(domainUid)) {
			return;
		}
		List<TableVO> tableList = new ArrayList<TableVO>();
    	Map<String, Object> dRecord = new HashMap<>();
		IDBDomain dbDomain = new DBDomain();
		dbDomain.getRecord(conn, domainUid, dRecord);
		TableVO domainTable = new TableVO();
		domainTable.setTableName("Domain");
		RowVO dRow = new RowVO();
		for(int i=0; i<IDBDomain.COLUMN_NAMES.length; i++){
			dRow.addColumn(new ColumnVO(IDBDomain.COLUMN_NAMES[i], 
											dRecord.get(IDBDomain.COLUMN_NAMES[i])));
		}
		domainTable.addRow(dRow);
		tableList.add(domainTable);
		tableList.add(getDomainVariable(domainUid));
		tableList.add(getDomainResource(domainUid));
		domainRes.add(domainUid, tableList);
    }
    
    /**
     * One "DomainVariable" row per variable of the domain; initVariable also reads the same
     * accessor with "global" for global variables.
     */
    public TableVO getDomainVariable(String domainUid) throws SQLException {
		Vector<Map<String, Object>> dvRecords = new Vector<Map<String,Object>>();
		IDBDomainVariable dbDomainVariable = new DBDomainVariable();
		dbDomainVariable.getRecordsByUID(conn, domainUid, dvRecords);
		TableVO dvTable = new TableVO();
		dvTable.setTableName("DomainVariable");
		for(Map<String, Object> dvRecord: dvRecords) {
			RowVO dvRow = new RowVO();
			for(int i=0; i<IDBDomainVariable.COLUMN_NAMES.length; i++){
				dvRow.addColumn(new ColumnVO(IDBDomainVariable.COLUMN_NAMES[i], 
												dvRecord.get(IDBDomainVariable.COLUMN_NAMES[i])));
			}
			dvTable.addRow(dvRow);
		}
    	return dvTable;
    }
    
    /**
     * One "DomainResource" row per resource record of the domain.
     */
    public TableVO getDomainResource(String domainUid) throws SQLException {
		Vector<Map<String, Object>> drRecords = new Vector<Map<String,Object>>();
		IDBDomainResource dbDomainResource = new DBDomainResource();
		dbDomainResource.getRecords(conn, domainUid, drRecords);
		TableVO drTable = new TableVO();
		drTable.setTableName("DomainResource");
		for(Map<String, Object> drRecord: drRecords) {
			RowVO dvRow = new RowVO();
			for(int i=0; i<IDBDomainResource.COLUMN_NAMES.length; i++){
				dvRow.addColumn(new ColumnVO(IDBDomainResource.COLUMN_NAMES[i], 
												drRecord.get(IDBDomainResource.COLUMN_NAMES[i])));
			}
			drTable.addRow(dvRow);
		}
    	return drTable;
    }
    
    /**
     * Stores Frequency, FrequencyList and, when a relation exists, FrequencyRelation and
     * FrequencyCategory. A frequency whose ByWCalendar is the string "1" has its WCalendarUID
     * queued in wcUidSet, not exported, so initWorkingCalendar must run afterwards.
     */
    public void initFrequency(String freqUid) throws SQLException {
		// check resource
		if(frequencyRes.isExistUid(freqUid)) {
			return;
		}
		List<TableVO> tableList = new ArrayList<TableVO>();
		Map<String, Object> record = new HashMap<>();
		IDBFrequency dbFrequency = new DBFrequency();
		dbFrequency.getRecord(conn, freqUid, record);
		TableVO table = new TableVO();
		table.setTableName("Frequency");
		RowVO row = new RowVO();
		for(int i=0; i<IDBFrequency.COLUMN_NAMES.length; i++){
			row.addColumn(new ColumnVO(IDBFrequency.COLUMN_NAMES[i], 
											record.get(IDBFrequency.COLUMN_NAMES[i])));
		}
		table.addRow(row);
		tableList.add(table);
		tableList.add(getFrequencyList(freqUid));
		tableList.addAll(getFrequencyRelationAndCategory(freqUid));
		// collect the working calendar used by this frequency
		if("1".equals(record.get("ByWCalendar"))) {
			String wcUid = (String) record.get("WCalendarUID");
			this.wcUidSet.add(wcUid);
		}
		frequencyRes.add(freqUid, tableList);
    }
    
    /**
     * One "FrequencyList" row per list record of the frequency.
     */
    public TableVO getFrequencyList(String freqUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String,Object>>();
		IDBFrequencyList dbFrequencyList = new DBFrequencyList();
		dbFrequencyList.getRecordsByUid(conn, freqUid, records);
		TableVO drTable = new TableVO();
		drTable.setTableName("FrequencyList");
		for(Map<String, Object> record: records) {
			RowVO dvRow = new RowVO();
			for(int i=0; i<IDBFrequencyList.COLUMN_NAMES.length; i++){
				dvRow.addColumn(new ColumnVO(IDBFrequencyList.COLUMN_NAMES[i], 
												record.get(IDBFrequencyList.COLUMN_NAMES[i])));
			}
			drTable.addRow(dvRow);
		}
    	return drTable;
    }

	/**
	 * Empty list when the frequency has no relation record; otherwise the relation table and the
	 * category its FreqCategoryUID names.
	 */
	private List<TableVO> getFrequencyRelationAndCategory(String freqUid) throws SQLException {
		List<TableVO> retList = new ArrayList<TableVO>();
		Map<String, Object> record = new HashMap<String, Object>();
		IDBFrequencyRelation dbFrequencyRelation = new DBFrequencyRelation();
		dbFrequencyRelation.getRecordsByFqUid(conn, freqUid, record);
		if(record.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("FrequencyRelation");
			RowVO dvRow = new RowVO();
			for(int i=0; i<IDBFrequencyRelation.COLUMN_NAMES.length; i++){
				dvRow.addColumn(new ColumnVO(IDBFrequencyRelation.COLUMN_NAMES[i], 
												record.get(IDBFrequencyRelation.COLUMN_NAMES[i])));
			}
			table.addRow(dvRow);
			retList.add(table);
			String freqCateUid = (String) record.get("FreqCategoryUID");
			retList.add(getFrequencyCategory(freqCateUid));
		}
		return retList;
	}

	/**
	 * One-row copy of the frequency category; note this accessor takes the map before the uid.
	 */
	private TableVO getFrequencyCategory(String fqCategoryUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBFrequencyCategory dbFrequencyCategory = new DBFrequencyCategory();
		dbFrequencyCategory.getRecord(conn, record, fqCategoryUid);
		TableVO table = new TableVO();
		table.setTableName("FrequencyCategory");
		RowVO row = new RowVO();
		for(int i=0; i<IDBFrequencyCategory.COLUMN_NAMES.length; i++){
			row.addColumn(new ColumnVO(IDBFrequencyCategory.COLUMN_NAMES[i], 
											record.get(IDBFrequencyCategory.COLUMN_NAMES[i])));
		}
		table.addRow(row);
		return table;
	}
	
	/**
	 * Stores the file source with all its columns, then its relation and category. When XMLData
	 * names an ftpconnectionuid that connectionRes does not yet hold, that connection is exported
	 * too, with its relation and category, so the file source can be imported with its connection.
	 */
	public void initFileSource(String fsUid) throws SQLException {
		// check resource
		if(filesourceRes.isExistUid(fsUid)) {
			return;
		}
		List<TableVO> tableList = new ArrayList<TableVO>();
		Map<String, Object> record = new HashMap<>();
		IDBFileSource dbFileSource = new DBFileSource();
		dbFileSource.getRecordAllColumn(conn, fsUid, record);
		TableVO table = new TableVO();
		table.setTableName("FileSource");
		RowVO row = new RowVO();
		for(int i=0; i<IDBFileSource.ALL_COLUMN_NAMES.length; i++){
			row.addColumn(new ColumnVO(IDBFileSource.ALL_COLUMN_NAMES[i], 
											record.get(IDBFileSource.ALL_COLUMN_NAMES[i])));
			if("XMLData".equals(IDBFileSource.ALL_COLUMN_NAMES[i])) {
				String xmldata = (String) record.get(IDBFileSource.ALL_COLUMN_NAMES[i]);
				// ftpconnectionuid
				XMLDataUtility xmlData = new XMLDataUtility();
				Map<String, String> map = xmlData.parseXMLDataToHashMap(xmldata);
				String fConn = map.get("ftpconnectionuid");
				if(fConn != null && !fConn.isEmpty()) {
					if(!connectionRes.isExistUid(fConn)) {
						IDBConnection dbConnection = new DBConnection();
						List<TableVO> connList = new ArrayList<TableVO>();
						TableVO connTable = new TableVO();
						connTable.setTableName("Connection");
						Map<String, Object> connRecord = new HashMap<>();
						// Unlike getStepDMConnection this path stores the connection even if the
						// lookup finds nothing, giving a "Connection" table with one row of nulls.
						dbConnection.getRecord(conn, fConn, connRecord);
						RowVO conRow = new RowVO();
						for(int j=0; j<IDBConnection.COLUMN_NAMES.length; j++){
							conRow.addColumn(new ColumnVO(IDBConnection.COLUMN_NAMES[j], 
															connRecord.get(IDBConnection.COLUMN_NAMES[j])));
						}
						connTable.addRow(conRow);
						connList.add(connTable);
						connList.addAll(getConnectionRelationAndCategory(fConn));
						connectionRes.add(fConn, connList);
						connRecord.clear();
					}
				}
			}
		}
		table.addRow(row);
		tableList.add(table);
		tableList.addAll(getFilesourceRelationAndCategory(fsUid));
		filesourceRes.add(fsUid, tableList);
	}


    /**
     * Empty list without a relation record; otherwise "FileSourceRelation" followed by the
     * category named by FSCategoryUID.
     */
    private List<TableVO> getFilesourceRelationAndCategory(String fsUid) throws SQLException {
        List<TableVO> retList = new ArrayList<TableVO>();

        Map<String, Object> record = new HashMap<String, Object>();
        IDBFileSourceRelation dbFileSourceRelation = new DBFileSourceRelation();
        dbFileSourceRelation.getRecordsByfsUid(conn, fsUid, record);

        if(record.size() != 0) {
            TableVO table = new TableVO();
            table.setTableName("FileSourceRelation");

            RowVO dvRow = new RowVO();
            for(int i = 0; i < IDBFileSourceRelation.COLUMN_NAMES.length; ++i) {
                dvRow.addColumn(new ColumnVO(IDBFileSourceRelation.COLUMN_NAMES[i], record.get(IDBFileSourceRelation.COLUMN_NAMES[i])));
            }
            table.addRow(dvRow);
            retList.add(table);

            String fsCateUid = (String)record.get("FSCategoryUID");
            retList.add(getFilesourceCategory(fsCateUid));
        }

        return retList;
    }

    /**
     * One-row copy of the file source category.
     */
    private TableVO getFilesourceCategory(String fsCategoryUid) throws SQLException {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBFileSourceCategory dbFileSourceCategory = new DBFileSourceCategory();
        dbFileSourceCategory.getRecord(conn, fsCategoryUid, record);
        TableVO table = new TableVO();
        table.setTableName("FileSourceCategory");
        RowVO row = new RowVO();
        for(int i = 0; i < IDBFileSourceCategory.COLUMN_NAMES.length; ++i) {
            row.addColumn(new ColumnVO(IDBFileSourceCategory.COLUMN_NAMES[i], record.get(IDBFileSourceCategory.COLUMN_NAMES[i])));
        }
        table.addRow(row);
        return table;
    }

    /**
     * Exports each queued calendar not yet in wcalendarRes as two tables, WorkingCalendar and
     * WorkingCalendarList; the literal "SYSTEMDAY", compared after trimming, is never looked up or
     * stored.
     */
    public void initWorkingCalendar(Set<String> wcUids) throws SQLException {
        if (wcUids.size() == 0) {
            return;
        }
        for (String wcUid : wcUids) {
            if (!wcalendarRes.isExistUid(wcUid) && !"SYSTEMDAY".equals(wcUid.trim())) {
                List<TableVO> tableList = new ArrayList<TableVO>();
                TableVO table = new TableVO();
                table.setTableName("WorkingCalendar");
                Map<String, Object> record = new HashMap<String, Object>();
                IDBWorkingCalendar dbWorkingCalendar = new DBWorkingCalendar();
                dbWorkingCalendar.getRecord(conn, wcUid, record);
                RowVO dvRow = new RowVO();
                for (int i = 0; i < IDBWorkingCalendar.COLUMN_NAMES.length; ++i) {
                    dvRow.addColumn(new ColumnVO(IDBWorkingCalendar.COLUMN_NAMES[i], record.get(IDBWorkingCalendar.COLUMN_NAMES[i])));
                }
                table.addRow(dvRow);
                tableList.add(table);
                tableList.add(getWorkingCalendarList(wcUid));
                wcalendarRes.add(wcUid, tableList);
            }
        }
    }

    /**
     * One "WorkingCalendarList" row per list record of the calendar.
     */
    private TableVO getWorkingCalendarList(String wcUid) throws SQLException {
        TableVO table = new TableVO();
        table.setTableName("WorkingCalendarList");
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBWorkingCalendarList dbWorkingCalendarList = new DBWorkingCalendarList();
        dbWorkingCalendarList.getRecords(conn, wcUid, records);
        for (Map<String, Object> record : records) {
            RowVO row = new RowVO();
            for (int i = 0; i < IDBWorkingCalendarList.COLUMN_NAMES.length; i++) {
                row.addColumn(new ColumnVO(IDBWorkingCalendarList.COLUMN_NAMES[i], record.get(IDBWorkingCalendarList.COLUMN_NAMES[i])));
            }
            table.addRow(row);
        }
        return table;


    }

    /**
     * Convenience overload with no caller-supplied uid sets, so a relation flag set to false
     * contributes nothing for that relation.
     */
    public List<Map<String, String>> getDependencyJobAndStreamJob(String jobUid, boolean relationsJobDependency,
                                                                  boolean relationsJobStream, boolean isLastVersion) throws SQLException {
        return getDependencyJobAndStreamJob(jobUid, relationsJobDependency, null,
            relationsJobStream, null, isLastVersion);
    }

    /**
     * Walks dependency and stream rules (live or last checked-in version) when the matching flag
     * is set, or merges the caller's uid set when it is not, null being allowed. It then returns
     * one map per related uid found in the job, flow or DAG table, with entity, category and name
     * plus JobType: the job's own type with "1" changed to "J", "F" for flows and "D" for DAGs.
     * Example: A depends on B, B on C, and A streams to flow F; the result has maps for B, C and
     * F. Uids found in no table produce no map.
     */
    public List<Map<String, String>> getDependencyJobAndStreamJob(String jobUid, boolean relationsJobDependency, Set<String> depJobUidSet,
                                                                  boolean relationsJobStream, Set<String> streamJobUidSet, boolean isLastVersion) throws SQLException {
        List<Map<String, String>> retList = new ArrayList<Map<String, String>>();
        if (relationsJobDependency) {
            if (isLastVersion)
                getDepLastVersionRecords(jobUid);
            else
                getDepRecords(jobUid);
        }
        else {
            if (depJobUidSet != null)
                jobDepUidSet.addAll(depJobUidSet);
        }
        if (relationsJobStream) {
            if (isLastVersion)
                getStreamLastVersionRecords(jobUid);
            else
                getStreamRecords(jobUid);
        }
        else {
            if (streamJobUidSet != null)
                jobStreamUidSet.addAll(streamJobUidSet);
        }
        IDBJob dbJob = new DBJob();
        IDBJobFlow dbJobFlow = new DBJobFlow();
        IDBJobDAG dbJobDAG = new DBJobDAG();
        allDepJobAneStreamJobUidSet.addAll(jobDepUidSet);
        allDepJobAneStreamJobUidSet.addAll(jobStreamUidSet);
        // The root is added before the linked-job scan so that, when it is itself an "L" job, its
        // RefJobUID is included too; the root is removed right after.
        allDepJobAneStreamJobUidSet.add(jobUid);

        Set<String> newAddSet = new HashSet<String>();
        for (String jUid : allDepJobAneStreamJobUidSet) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbJob.getRecord(conn, jUid, record);
            if(record.size() == 0) {
                continue;
            }
            String jobType = (String)record.get("JobType");
            // A linked job ("L") drags in the job it references, so that job is listed alongside
            // the dependencies.
            if ("L".equals(jobType)) {
                String refJobUID = (String) record.get("RefJobUID");
                if (refJobUID != null && !refJobUID.trim().isEmpty()) {
                    newAddSet.add(refJobUID);
                }
            }
        }
        allDepJobAneStreamJobUidSet.addAll(newAddSet);
        allDepJobAneStreamJobUidSet.remove(jobUid);

        for (String jUid : allDepJobAneStreamJobUidSet) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbJob.getRecord(conn, jUid, record);
            if(record.size() == 0) {
                continue;
            }
            String jobName = (String)record.get("JobName");
            String cateUid = (String)record.get("CategoryUID");
            String jobType = (String)record.get("JobType");

            // Type "1" is reported as "J", so callers see the same letter set used for flows and
            // DAGs below.
            if("1".equals(jobType))
                jobType = "J";

            record.clear();
            IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
            dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
            String eUid = (String)record.get("BusEntityUID");
            String cateName = (String)record.get("CategoryName");
            String bName = (String)record.get("BusEntityName");
            Map<String, String> map = new HashMap<String, String>();
            map.put("EntityUid", eUid);
            map.put("CategoryUid", cateUid);
            map.put("JobUid", jUid);
            map.put("EntityName", bName);
            map.put("CategoryName", cateName);
            map.put("JobName", jobName);
            map.put("JobType", jobType);
            retList.add(map);
        }

        // The same uid set is checked against the flow and DAG tables, since stream targets may be
        // flows or DAGs; a uid matches at most the tables that hold it.
        for (String jUid : allDepJobAneStreamJobUidSet) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbJobFlow.getRecord(conn, jUid, record);
            if(record.size() == 0) {
                continue;
            }
            String jobName = (String)record.get("FlowName");
            String cateUid = (String)record.get("CategoryUID");

            record.clear();
            IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
            dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
            String eUid = (String)record.get("BusEntityUID");
            String cateName = (String)record.get("CategoryName");
            String bName = (String)record.get("BusEntityName");
            Map<String, String> map = new HashMap<String, String>();
            map.put("EntityUid", eUid);
            map.put("CategoryUid", cateUid);
            map.put("JobUid", jUid);
            map.put("EntityName", bName);
            map.put("CategoryName", cateName);
            map.put("JobName", jobName);
            map.put("JobType", "F");
            retList.add(map);
        }

        for (String jUid : allDepJobAneStreamJobUidSet) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbJobDAG.getRecord(conn, jUid, record);
            if(record.size() == 0) {
                continue;
            }
            String jobName = (String)record.get("DAGName");
            String cateUid = (String)record.get("CategoryUID");
            record.clear();
            IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
            dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
            String eUid = (String)record.get("BusEntityUID");
            String cateName = (String)record.get("CategoryName");
            String bName = (String)record.get("BusEntityName");
            Map<String, String> map = new HashMap<String, String>();
            map.put("EntityUid", eUid);
            map.put("CategoryUid", cateUid);
            map.put("JobUid", jUid);
            map.put("EntityName", bName);
            map.put("CategoryName", cateName);
            map.put("JobName", jobName);
            map.put("JobType", "D");
            retList.add(map);
        }

        return retList;
    }

    /**
     * Depth-first walk over live dependency rules. Each uid joins jobDepUidSet before recursion,
     * so cycles such as A→B→A stop when A is met again; names are recorded after the subtree has
     * been walked.
     */
    private void getDepRecords(String jobUid) throws SQLException {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobDependencyRule dbJobDependencyRule = new DBJobDependencyRule();
        dbJobDependencyRule.getRecords(conn, jobUid, records);
        if(records.size() == 0) {
            return;
        } else {
            for(Map<String, Object> record : records) {
                String depJobUid = (String)record.get("DepJobUID");
                if (jobDepUidSet.contains(depJobUid))
                    continue;
                else {
                    jobDepUidSet.add(depJobUid);
                    getDepRecords(depJobUid);
                    initNameMapByUid(depJobUid);
                }
            }
        }
    }

    /**
     * Same walk using the dependency rules of each job's last checked-in version. A job without a
     * checked-in version ends its branch silently, though its caller has already added it to
     * jobDepUidSet.
     */
    private void getDepLastVersionRecords(String jobUid) throws SQLException {
        String jobVersionUid = "";
        try {
            jobVersionUid = getJobLastVersionUID(jobUid);
        }
        catch(Exception e) {
            return;
        }
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobDependencyRuleVersion dbJobDependencyRule = new DBJobDependencyRuleVersion();
        // The version accessor is queried by job version uid only; the two leading nulls leave the
        // other keys unset.
        dbJobDependencyRule.getRecords(conn, null, null, records, jobVersionUid);
        if(records.size() == 0) {
            return;
        } else {
            for(Map<String, Object> record : records) {
                String depJobUid = (String)record.get("DepJobUID");
                if (jobDepUidSet.contains(depJobUid))
                    continue;
                else {
                    jobDepUidSet.add(depJobUid);
                    getDepLastVersionRecords(depJobUid);
                    initNameMapByUid(depJobUid);
                }
            }
        }
    }

    /**
     * Depth-first walk over live stream rules; a target may be a job, flow or DAG, so all three
     * name lookups run, and the visited check keeps cycles from looping.
     */
    private void getStreamRecords(String jobUid) throws SQLException {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobStream dbJobStream = new DBJobStream();
        dbJobStream.getRecords(conn, jobUid, records);
        if(records.size() == 0) {
            return;
        } else {
            for(Map<String, Object> record : records) {
                String streamJobUid = (String)record.get("StreamJobUID");
                if (jobStreamUidSet.contains(streamJobUid))
                    continue;
                else {
                    jobStreamUidSet.add(streamJobUid);
                    getStreamRecords(streamJobUid);
                    initNameMapByUid(streamJobUid);
                    initNameMapByFlowUid(streamJobUid);
                    initNameMapByDAGUid(streamJobUid);
                }
            }
        }
    }

    /**
     * Stream walk over last checked-in versions: it tries the job's last version and, when that
     * throws, the flow's. When neither has a checked-in version the branch ends, though the uid is
     * already in jobStreamUidSet.
     */
    private void getStreamLastVersionRecords(String jobUid) throws SQLException {
        String jobVersionUid = "";
        try {
            jobVersionUid = getJobLastVersionUID(jobUid);
        }
        catch(Exception e) {
            // not a job; falls back to the flow's last version below
        }
        if (jobVersionUid.isEmpty()) {
            try {
                jobVersionUid = getFlowLastVersionUID(jobUid);
            } catch(Exception e) {
                return;
            }
        }
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobStreamVersion dbJobStreamVersion = new DBJobStreamVersion();
        dbJobStreamVersion.getRecords(conn, null, null, records, jobVersionUid);
        if(records.size() == 0) {
            return;
        } else {
            for(Map<String, Object> record : records) {
                String streamJobUid = (String)record.get("StreamJobUID");
                if (jobStreamUidSet.contains(streamJobUid))
                    continue;
                else {
                    jobStreamUidSet.add(streamJobUid);
                    getStreamLastVersionRecords(streamJobUid);
                    initNameMapByUid(streamJobUid);
                    initNameMapByFlowUid(streamJobUid);
                    initNameMapByDAGUid(streamJobUid);
                }
            }
        }
    }

    //Report VO preparing...
    public ResourceElement getResourceTable() {
        ResourceElement re = new ResourceElement();
        re.setConnectionRes(connectionRes);
        re.setDomainRes(domainRes);
        re.setFilesourceRes(filesourceRes);
        re.setFrequencyRes(frequencyRes);
        re.setWcalendarRes(wcalendarRes);
        re.setMutexRes(mutexRes);
        re.setAgentRes(agentRes);
        re.setExcFreqRes(excFreqRes);
        re.setAliasRes(aliasRes);
        re.setUserRes(userRes);
        re.setRoleRes(roleRes);
        re.setPermissionRes(permissionRes);
        re.setBeVarRes(beVarRes);
        re.setGroupRes(groupRes);
        re.setNotificationRes(notificationRes);
        re.setMetadatabaseRes(metaDBRes);
        re.setCategoryVarRes(catVarRes);
        re.setPluginletRes(pluginletRes);
        return re;
    }

    /**
     * Builds the "Job" table from a job version record under IDBJob.COLUMN_NAMES, so it matches
     * getJob's layout, and sets agentUid and domainUid as getJob does. It does not record names
     * for RefJobUID, and the full name is keyed by the job uid from the version's JobUID, not by
     * the version uid.
     */
    public TableVO getVersionJob(String jobVersionUid) throws SQLException {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobVersion dbJobVersion = new DBJobVersion();
        dbJobVersion.getRecord(conn, jobVersionUid, record);
        String jobUid = (String)record.get("JobUID");
        TableVO table = new TableVO();
        table.setTableName("Job");
        RowVO row = new RowVO();
        for(int i = 0; i < IDBJob.COLUMN_NAMES.length; ++i) {
            row.addColumn(new ColumnVO(IDBJob.COLUMN_NAMES[i], record.get(IDBJob.COLUMN_NAMES[i])));
            if ("AgentUID".equals(IDBJob.COLUMN_NAMES[i])) {
                agentUid = (String)record.get(IDBJob.COLUMN_NAMES[i]);
            }
            else if("DomainUID".equals(IDBJob.COLUMN_NAMES[i])) {
                domainUid = (String)record.get(IDBJob.COLUMN_NAMES[i]);
            }
        }
        table.addRow(row);

        String jobName = (String)record.get("JobName");
        String cateUid = (String)record.get("CategoryUID");
        record.clear();
        IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
        dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
        String busName = (String)record.get("BusEntityName");
        String cateName = (String)record.get("CategoryName");
        fullNameMap.put(jobUid, busName + "::" + cateName + "::" + jobName);
        return table;
    }

    /**
     * Turns version step rows into the live JobStep layout: JobStepVersionUID is dropped and
     * JobVersionUID is replaced by a JobUID column with the given job uid. For example a row
     * holding JobStepVersionUID v1, JobVersionUID jv and StepUID s1 becomes JobUID j and StepUID
     * s1.
     */
    public TableVO getJobStepVersion(String jobVersionUid, String jobUid) throws SQLException {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBJobStepVersion dbJobStepVersion = new DBJobStepVersion();
        dbJobStepVersion.getRecords(conn, null, null, records, jobVersionUid);
        TableVO table = new TableVO();
        table.setTableName("JobStep");
        for(Map<String, Object> record : records) {
            RowVO row = new RowVO();
            for(int i = 0; i < IDBJobStepVersion.COLUMN_NAMES.length; ++i) {
                if ("JobStepVersionUID".equals(IDBJobStepVersion.COLUMN_NAMES[i]))
                    continue;
                if ("JobVersionUID".equals(IDBJobStepVersion.COLUMN_NAMES[i])) {
                    row.addColumn(new ColumnVO("JobUID", jobUid));
                }
                else {
                    row.addColumn(new ColumnVO(IDBJobStepVersion.COLUMN_NAMES[i], record.get(IDBJobStepVersion.COLUMN_NAMES[i])));
                }
            }
            table.addRow(row);
        }
        return table;
    }

    /**
     * Version data-mapping records are keyed by JobStepVersionUID, so each step's version uid is
     * used for the lookup and then written back as that step's StepUID. One map is reused and
     * cleared after each row it produces.
     */
    public TableVO getJobStepDMVersion(String jobVersionUid) throws SQLException {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        Map<String, Object> record = new HashMap<String, Object>();

        IDBJobStepVersion dbJobStepVersion = new DBJobStepVersion();
        dbJobStepVersion.getRecords(conn, null, null, records, jobVersionUid);

        IDBJobStepDMVersion dbJobStepDMVersion = new DBJobStepDMVersion();
        TableVO table = new TableVO();
        table.setTableName("JobStepDM");
        for(Map<String, Object> stepRec : records) {
            String stepUidVersion = (String) stepRec.get("JobStepVersionUID");
            String stepUid = (String) stepRec.get("StepUID");
            dbJobStepDMVersion.getRecord(conn, stepUidVersion, record);
            if (record.size() != 0) {
                RowVO row = new RowVO();
                for (int i = 0; i < IDBJobStepDMVersion.COLUMN_NAMES.length; ++i) {
                    if ("JobStepVersionUID".equals(IDBJobStepDMVersion.COLUMN_NAMES[i])) {
                        row.addColumn(new ColumnVO("StepUID", stepUid));
                    } else {
                        row.addColumn(new ColumnVO(IDBJobStepDMVersion.COLUMN_NAMES[i], record.get(IDBJobStepDMVersion.COLUMN_NAMES[i])));
                    }
                }
                table.addRow(row);
                record.clear();
            }
        }
        return table;
    }
	
	/**
	 * Version counterpart of getJobStream: same jobStreamUidSet filter, with JobStreamVersionUID
	 * dropped and JobVersionUID replaced by JobUID.
	 */
	public TableVO getJobStreamVersion(String jobVersionUid, String jobUid)
			throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

		IDBJobStreamVersion dbJobStreamVersion = new DBJobStreamVersion();
		dbJobStreamVersion.getRecords(conn, null, null, records, jobVersionUid);

		TableVO table = new TableVO();
		table.setTableName("JobStream");

		for (Map<String, Object> record : records) {
			String streamJobUid = (String) record.get("StreamJobUID");
			if (!jobStreamUidSet.contains(streamJobUid)) {
				continue;
			}

			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobStreamVersion.COLUMN_NAMES.length; i++) {
				if ("JobStreamVersionUID".equals(IDBJobStreamVersion.COLUMN_NAMES[i])) {
				} else if ("JobVersionUID".equals(IDBJobStreamVersion.COLUMN_NAMES[i])) {
					row.addColumn(new ColumnVO("JobUID", jobUid));
				} else {
					row.addColumn(new ColumnVO(
							IDBJobStreamVersion.COLUMN_NAMES[i],
							record.get(IDBJobStreamVersion.COLUMN_NAMES[i])));
				}
				if ("StreamJobUID".equals(IDBJobStreamVersion.COLUMN_NAMES[i])) {
					initNameMapByUid((String)record.get(IDBJobStreamVersion.COLUMN_NAMES[i]));
					//if the UID is not found in the job table, try it as a flow
					initNameMapByFlowUid((String)record.get(IDBJobStreamVersion.COLUMN_NAMES[i]));
					//if the UID is neither a job nor a flow, try it as a DAG
					initNameMapByDAGUid((String)record.get(IDBJobStreamVersion.COLUMN_NAMES[i]));
				}
			}
			table.addRow(row);
		}
		return table;
	}

	
	/**
	 * Version counterpart of getJobDependencyRule: rows whose DepJobUID is not in jobDepUidSet are
	 * dropped, JobDepRuleVersionUID is left out, and JobVersionUID becomes JobUID.
	 */
	public TableVO getJobDependencyRuleVersion(String jobVersionUid, String jobUid)
			throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		
		IDBJobDependencyRuleVersion dbJobDependencyRuleVersion = new DBJobDependencyRuleVersion();
		dbJobDependencyRuleVersion.getRecords(conn, null, null, records, jobVersionUid);
		
		TableVO table = new TableVO();
		table.setTableName("JobDependencyRule");
		
		for (Map<String, Object> record : records) {
			String depJobUID = (String) record.get("DepJobUID");
			if (!jobDepUidSet.contains(depJobUID)) {
				continue;
			}
			
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobDependencyRuleVersion.COLUMN_NAMES.length; i++) {
				if ("JobDepRuleVersionUID".equals(IDBJobDependencyRuleVersion.COLUMN_NAMES[i])) {					
				} else if ("JobVersionUID".equals(IDBJobDependencyRuleVersion.COLUMN_NAMES[i])) {
					row.addColumn(new ColumnVO("JobUID", jobUid));
				} else {
					row.addColumn(new ColumnVO(
							IDBJobDependencyRuleVersion.COLUMN_NAMES[i],
							record.get(IDBJobDependencyRuleVersion.COLUMN_NAMES[i])));
				}			
				if ("DepJobUID".equals(IDBJobDependencyRuleVersion.COLUMN_NAMES[i])) {
					initNameMapByUid((String)record.get(IDBJobDependencyRuleVersion.COLUMN_NAMES[i]));					
				}
			}
			table.addRow(row);
		}
		return table;
	}
	

	/**
	 * Version source metadata tables in the live layout: the version-row uid is dropped and
	 * JobVersionUID becomes JobUID.
	 */
	public TableVO getJobSourceTableVersion(String jobVersionUid, String jobUid)
			throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

		IDBJobSourceMetaTableVersion dbJobSourceMetaTableVersion = new DBJobSourceMetaTableVersion();
		dbJobSourceMetaTableVersion.getRecords(conn, null, null, records, jobVersionUid);

		TableVO table = new TableVO();
		table.setTableName("JobSourceMetaTable");

		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobSourceMetaTableVersion.COLUMN_NAMES.length; i++) {
				if ("JobSRCMetaTableVersionUID".equals(IDBJobSourceMetaTableVersion.COLUMN_NAMES[i])) {
				} else if ("JobVersionUID".equals(IDBJobSourceMetaTableVersion.COLUMN_NAMES[i])) {
					row.addColumn(new ColumnVO("JobUID", jobUid));
				} else {
					row.addColumn(new ColumnVO(
							IDBJobSourceMetaTableVersion.COLUMN_NAMES[i],
							record.get(IDBJobSourceMetaTableVersion.COLUMN_NAMES[i])));
				}
			}
			table.addRow(row);
		}
		return table;
	}

	/**
	 * Version target metadata tables converted the same way as getJobSourceTableVersion.
	 */
	public TableVO getJobTargetTableVersion(String jobVersionUid, String jobUid)
			throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

		IDBJobTargetMetaTableVersion dbJobTargetMetaTableVersion = new DBJobTargetMetaTableVersion();
		dbJobTargetMetaTableVersion.getRecords(conn, null, null, records, jobVersionUid);

		TableVO table = new TableVO();
		table.setTableName("JobTargetMetaTable");

		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobTargetMetaTableVersion.COLUMN_NAMES.length; i++) {
				if ("JobTARMetaTableVersionUID".equals(IDBJobTargetMetaTableVersion.COLUMN_NAMES[i])) {
				} else if ("JobVersionUID".equals(IDBJobTargetMetaTableVersion.COLUMN_NAMES[i])) {
					row.addColumn(new ColumnVO("JobUID", jobUid));
				} else {
					row.addColumn(new ColumnVO(
							IDBJobTargetMetaTableVersion.COLUMN_NAMES[i],
							record.get(IDBJobTargetMetaTableVersion.COLUMN_NAMES[i])));
				}
			}
			table.addRow(row);
		}
		return table;
	}


	/**
	 * One-row "JobFlow" table plus the flow's full name in fullNameMap. Only domainUid is updated,
	 * so getJCSAgent after this still sees the agent of the last job loaded.
	 */
	public TableVO getFlow(String flowUid)
			throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		
		IDBJobFlow dbFlow = new DBJobFlow();
		dbFlow.getRecord(conn, flowUid, record);
		
		TableVO table = new TableVO();
		table.setTableName("JobFlow");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobFlow.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBJobFlow.COLUMN_NAMES[i],
					record.get(IDBJobFlow.COLUMN_NAMES[i])));
			if ("DomainUID".equals(IDBJobFlow.COLUMN_NAMES[i])) {
				domainUid =(String) record.get(IDBJobFlow.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// set flow full name
		String flowName = (String) record.get("FlowName");
		String cateUid = (String) record.get("CategoryUID");
		record.clear();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
		String busName = (String) record.get("BusEntityName");
		String cateName = (String) record.get("CategoryName");

		fullNameMap.put(flowUid, busName + "::" + cateName
				+ "::" + flowName);	
		return table;
	}


	/**
	 * One-row "JobFlowMap" table; the FlowMap XML is also parsed so the jobs it contains get names
	 * in the name maps.
	 */
	public TableVO getFlowMap(String flowUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBFlowMap dbFlowMap = new DBFlowMap();
		dbFlowMap.getRecord(conn, flowUid, record);
		
		String xmldata = null;
		
		TableVO table = new TableVO();
		table.setTableName("JobFlowMap");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBFlowMap.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBFlowMap.COLUMN_NAMES[i],
					record.get(IDBFlowMap.COLUMN_NAMES[i])));
			
			if ("FlowMap".equals(IDBFlowMap.COLUMN_NAMES[i])) {
				xmldata = (String) record.get(IDBFlowMap.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// parse xmldata to get jobs name
		parseFlowMapJobNameMap(xmldata);
		
		return table;
	}
	
	/**
	 * Builds the "JobFlow" table from a flow version record under live column names; the full name
	 * is keyed by the JobFlowUID read from that record.
	 */
	public TableVO getVersionFlow(String flowVersionUid)
			throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		
		IDBJobFlowVersion dbJobFlowVersion = new DBJobFlowVersion();
		dbJobFlowVersion.getRecord(conn, flowVersionUid, record);
		String flowUid = (String) record.get("JobFlowUID");
		
		TableVO table = new TableVO();
		table.setTableName("JobFlow");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobFlow.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBJobFlow.COLUMN_NAMES[i],
					record.get(IDBJobFlow.COLUMN_NAMES[i])));
			if ("DomainUID".equals(IDBJobFlow.COLUMN_NAMES[i])) {
				domainUid =(String) record.get(IDBJobFlow.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// set flow full name
		String flowName = (String) record.get("FlowName");
		String cateUid = (String) record.get("CategoryUID");
		record.clear();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
		String busName = (String) record.get("BusEntityName");
		String cateName = (String) record.get("CategoryName");

		fullNameMap.put(flowUid, busName + "::" + cateName
				+ "::" + flowName);	

		return table;
	}
	
	/**
	 * Version flow map in the live layout: JobFlowVersionUID is replaced by JobFlowUID with the
	 * given flow uid, and the map XML is parsed for job names.
	 */
	public TableVO getFlowMapVersion(String flowVersionUid, String flowUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBFlowMapVersion dbFlowMapVersion = new DBFlowMapVersion();
		dbFlowMapVersion.getRecordForVC(conn, null, null, record, flowVersionUid);
		
		String xmldata = null;
		
		TableVO table = new TableVO();
		table.setTableName("JobFlowMap");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBFlowMapVersion.COLUMN_NAMES.length; i++) {
			if ("JobFlowVersionUID".equals(IDBFlowMapVersion.COLUMN_NAMES[i])) {
				row.addColumn(new ColumnVO("JobFlowUID", flowUid));
			} else {
				row.addColumn(new ColumnVO(
						IDBFlowMapVersion.COLUMN_NAMES[i],
						record.get(IDBFlowMapVersion.COLUMN_NAMES[i])));
			}
			
			if ("FlowMap".equals(IDBFlowMapVersion.COLUMN_NAMES[i])) {
				xmldata = (String) record.get(IDBFlowMapVersion.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// parse xmldata to get jobs name
		parseFlowMapJobNameMap(xmldata);
		
		return table;
	}


	/**
	 * Records names for every job element's uuid attribute; only the job table is consulted, so a
	 * uuid that belongs to a flow or DAG gets no name here.
	 */
	private void parseFlowMapJobNameMap(String xml) {
		if (xml == null || xml.isEmpty()) {
			return;
		}
		
		XMLDataUtility util = new XMLDataUtility();
		Document doc = util.parseXML(xml);
		
		NodeList nl = doc.getElementsByTagName("job"); //$NON-NLS-1$
		int nodeLen = nl.getLength();
		for (int i = 0; i < nodeLen; i++) {
			Element node = (Element) nl.item(i);
			String jobUid = node.getAttribute("uuid");
			initNameMapByUid(jobUid);
		}
	}
	
	/**
	 * One-row "JobDAG" table plus the DAG's full name; like getFlow it updates only domainUid.
	 */
	public TableVO getDAG(String dagUid)
			throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		
		IDBJobDAG dbDAG = new DBJobDAG();
		dbDAG.getRecord(conn, dagUid, record);
		
		TableVO table = new TableVO();
		table.setTableName("JobDAG");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobDAG.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBJobDAG.COLUMN_NAMES[i],
					record.get(IDBJobDAG.COLUMN_NAMES[i])));
			if ("DomainUID".equals(IDBJobDAG.COLUMN_NAMES[i])) {
				domainUid =(String) record.get(IDBJobDAG.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// set DAG full name
		String dagName = (String) record.get("DAGName");
		String cateUid = (String) record.get("CategoryUID");
		record.clear();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
		String busName = (String) record.get("BusEntityName");
		String cateName = (String) record.get("CategoryName");

		fullNameMap.put(dagUid, busName + "::" + cateName
				+ "::" + dagName);	
		return table;
	}

	/**
	 * One-row "JobDAGMap" table; its DAGMap XML is parsed for job names.
	 */
	public TableVO getDAGMap(String dagUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBDAGMap dbDAGMap = new DBDAGMap();
		dbDAGMap.getRecord(conn, dagUid, record);
		
		String xmldata = null;
		
		TableVO table = new TableVO();
		table.setTableName("JobDAGMap");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBDAGMap.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBDAGMap.COLUMN_NAMES[i],
					record.get(IDBDAGMap.COLUMN_NAMES[i])));
			
			if ("DAGMap".equals(IDBDAGMap.COLUMN_NAMES[i])) {
				xmldata = (String) record.get(IDBDAGMap.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// parse xmldata to get jobs name
		parseDAGMapJobNameMap(xmldata);
		
		return table;
	}
	
	/**
	 * Builds "JobDAG" from a DAG version record; the full name is keyed by the JobDAGUID read from
	 * that record.
	 */
	public TableVO getVersionDAG(String dagVersionUid)
			throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		
		IDBJobDAGVersion dbJobDAGVersion = new DBJobDAGVersion();
		dbJobDAGVersion.getRecord(conn, dagVersionUid, record);
		String dagUid = (String) record.get("JobDAGUID");
		
		TableVO table = new TableVO();
		table.setTableName("JobDAG");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobDAG.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBJobDAG.COLUMN_NAMES[i],
					record.get(IDBJobDAG.COLUMN_NAMES[i])));
			if ("DomainUID".equals(IDBJobDAG.COLUMN_NAMES[i])) {
				domainUid =(String) record.get(IDBJobDAG.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// set DAG full name
		String dagName = (String) record.get("DAGName");
		String cateUid = (String) record.get("CategoryUID");
		record.clear();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
		String busName = (String) record.get("BusEntityName");
		String cateName = (String) record.get("CategoryName");

		fullNameMap.put(dagUid, busName + "::" + cateName
				+ "::" + dagName);	
		return table;
	}
	
	
	/**
	 * Version DAG map in the live layout, with JobDAGVersionUID replaced by JobDAGUID.
	 */
	public TableVO getDAGMapVersion(String dagVersionUid, String dagUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBDAGMapVersion dbDAGMapVersion = new DBDAGMapVersion();
		dbDAGMapVersion.getRecordForVC(conn, null, null, record, dagVersionUid);
		
		String xmldata = null;
		
		TableVO table = new TableVO();
		table.setTableName("JobDAGMap");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBDAGMapVersion.COLUMN_NAMES.length; i++) {
			if ("JobDAGVersionUID".equals(IDBDAGMapVersion.COLUMN_NAMES[i])) {
				row.addColumn(new ColumnVO("JobDAGUID", dagUid));
			} else {
				row.addColumn(new ColumnVO(
						IDBDAGMapVersion.COLUMN_NAMES[i],
						record.get(IDBDAGMapVersion.COLUMN_NAMES[i])));
			}
			
			if ("DAGMap".equals(IDBDAGMapVersion.COLUMN_NAMES[i])) {
				xmldata = (String) record.get(IDBDAGMapVersion.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// parse xmldata to get jobs name
		parseDAGMapJobNameMap(xmldata);
		
		return table;
	}

	/**
	 * DAG maps carry the job uid in a jobuid attribute, unlike flow maps, which use uuid.
	 */
	private void parseDAGMapJobNameMap(String xml) {
		if (xml == null || xml.isEmpty()) {
			return;
		}
		
		XMLDataUtility util = new XMLDataUtility();
		Document doc = util.parseXML(xml);
		
		NodeList nl = doc.getElementsByTagName("job"); //$NON-NLS-1$
		int nodeLen = nl.getLength();
		for (int i = 0; i < nodeLen; i++) {
			Element node = (Element) nl.item(i);
			String jobUid = node.getAttribute("jobuid");
			initNameMapByUid(jobUid);
		}
	}

	/**
	 * Names a category uid through the same maps as jobs; when the lookup finds nothing the maps
	 * get null values, but containsKey is then true, so the uid is not queried again. SQL errors
	 * are printed and swallowed.
	 */
	private void initNameMapByCategoryUid(String cateUid) {
		if (jobBusEntityNameMap.containsKey(cateUid)) {
			return;
		}
		Map<String, Object> record = new HashMap<String, Object>();
		
		try {
			IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
			dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
			String busName = (String) record.get("BusEntityName");
			String cateName = (String) record.get("CategoryName");
			jobBusEntityNameMap.put(cateUid, busName);
			jobCategoryNameMap.put(cateUid, cateName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// The uid can be a Job, a Flow or a DAG;
	// here, we only check the Job table
	private void initNameMapByUid(String jobUid) {
		// Records bus entity, category and name for a job uid. A uid that is not a job returns
		// without marking, so each call with a flow or DAG uid queries the job table again before
		// initNameMapByFlowUid or initNameMapByDAGUid can name it.
		if (jobBusEntityNameMap.containsKey(jobUid)) {
			return;
		}
		
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJob dbJob = new DBJob();
		
		try {
			dbJob.getRecord(conn, jobUid, record);
			if (record.size() == 0) {
				// uid is NOT a job uid
				return;
			}
			
			if (jobBusEntityNameMap.get(jobUid) != null) {
				return;
			}

			String jobName = (String) record.get("JobName");
			String cateUid = (String) record.get("CategoryUID");
			record.clear();
			IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
			dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
			String busName = (String) record.get("BusEntityName");
			String cateName = (String) record.get("CategoryName");

			jobBusEntityNameMap.put(jobUid, busName);
			jobCategoryNameMap.put(jobUid, cateName);
			jobNameMap.put(jobUid, jobName);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Flow counterpart of initNameMapByUid; a uid already named as a job or DAG returns at the
	 * first check.
	 */
	private void initNameMapByFlowUid(String flowUid) {
		if (jobBusEntityNameMap.containsKey(flowUid)) {
			return;
		}
		
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobFlow dbJobFlow = new DBJobFlow();
		
		try {
			dbJobFlow.getRecord(conn, flowUid, record);
			if (record.size() == 0) {
				// uid is NOT a flow uid
				return;
			}
			
			if (jobBusEntityNameMap.get(flowUid) != null) {
				return;
			}

			String flowName = (String) record.get("FlowName");
			String cateUid = (String) record.get("CategoryUID");
			record.clear();
			IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
			dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
			String busName = (String) record.get("BusEntityName");
			String cateName = (String) record.get("CategoryName");

			jobBusEntityNameMap.put(flowUid, busName);
			jobCategoryNameMap.put(flowUid, cateName);
			jobNameMap.put(flowUid, flowName);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * DAG counterpart of initNameMapByUid, storing DAGName in jobNameMap.
	 */
	private void initNameMapByDAGUid(String dagUid)
	{
		if (jobBusEntityNameMap.containsKey(dagUid)) {
			return;
		}
		Map<String, Object> record = new HashMap<String, Object>();

		IDBJobDAG dbJobDAG = new DBJobDAG();
		try {
			dbJobDAG.getRecord(conn, dagUid, record);
			if (record.size() == 0) {
				return;
			}
			if (jobBusEntityNameMap.get(dagUid) != null) {
				return;
			}

			String dagName = (String) record.get("DAGName");
			String cateUid = (String) record.get("CategoryUID");
			record.clear();

			IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
			dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
			String busName = (String) record.get("BusEntityName");
			String cateName = (String) record.get("CategoryName");

			jobBusEntityNameMap.put(dagUid, busName);
			jobCategoryNameMap.put(dagUid, cateName);
			jobNameMap.put(dagUid, dagName);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores Mutex, MutexJob and, when present, the relation and category tables for each uid,
	 * with no isExistUid check, so a uid listed twice is read and added twice.
	 */
	public void exportMutex(List<String> uidList) throws SQLException {
		for (String mutexUid : uidList) {
			List<TableVO> tableList = new ArrayList<TableVO>();
			Map<String, Object> record = new HashMap<String, Object>();
			IDBMutex dbMutex = new DBMutex();
			dbMutex.getRecordByUid(conn, mutexUid, record);

			// Mutex
			TableVO table = new TableVO();
			table.setTableName("Mutex");
			RowVO row = new RowVO();
			for (int i = 0; i < IDBMutex.COLUMN_NAMES.length; i++) {
				row.addColumn(new ColumnVO(IDBMutex.COLUMN_NAMES[i], record.get(IDBMutex.COLUMN_NAMES[i])));
			}
			table.addRow(row);
			tableList.add(table);

			// MutexJob
			tableList.add(getMutexList(mutexUid));

			// MutexRelation + MutexCategory
			tableList.addAll(getMutexRelationAndCategory(mutexUid));

			mutexRes.add(mutexUid, tableList);
		}
	}

	/**
	 * One "MutexJob" row per job holding the mutex; each JobUID also gets a name lookup.
	 */
	public TableVO getMutexList(String mutexUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBMutexJob dbMutexJob = new DBMutexJob();
		dbMutexJob.getJobsByMutex(conn, mutexUid, records);

		TableVO drTable = new TableVO();
		drTable.setTableName("MutexJob");

		for (Map<String, Object> record : records) {
			RowVO dvRow = new RowVO();
			for (int i = 0; i < IDBMutexJob.COLUMN_NAMES.length; i++) {
				dvRow.addColumn(new ColumnVO(IDBMutexJob.COLUMN_NAMES[i], record.get(IDBMutexJob.COLUMN_NAMES[i])));
				if ("JobUID".equals(IDBMutexJob.COLUMN_NAMES[i])) {
					initNameMapByUid((String) record.get(IDBMutexJob.COLUMN_NAMES[i]));
				}
			}
			drTable.addRow(dvRow);
		}
		return drTable;
	}

	/**
	 * Returns an empty list without a relation record. A MutexCategoryUID equal to "Mutex" after
	 * trimming gets no category table; getObject likewise treats the uid "Mutex" as a fixed
	 * object.
	 */
	private List<TableVO> getMutexRelationAndCategory(String mutexUid) throws SQLException {
		List<TableVO> retList = new ArrayList<TableVO>();
		Map<String, Object> record = new HashMap<String, Object>();
		IDBMutexRelation dbMutexRelation = new DBMutexRelation();
		dbMutexRelation.getRecordByMutex(conn, mutexUid, record);
		if (record.size() == 0) {
			return retList;
		}

		TableVO table = new TableVO();
		table.setTableName("MutexRelation");

		RowVO dvRow = new RowVO();
		for (int i = 0; i < IDBMutexRelation.COLUMN_NAMES.length; i++) {
			dvRow.addColumn(new ColumnVO(IDBMutexRelation.COLUMN_NAMES[i], record
					.get(IDBMutexRelation.COLUMN_NAMES[i])));
		}
		table.addRow(dvRow);

		retList.add(table);

		String mutexCateUid = (String) record.get("MutexCategoryUID");
		if (!("Mutex".equals(mutexCateUid.trim()))) {
			retList.add(getMutexCategory(mutexCateUid));
		}

		return retList;
	}

	/**
	 * One-row copy of the mutex category.
	 */
	private TableVO getMutexCategory(String mutexCateUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();

		IDBMutexCategory dbMutexCategory = new DBMutexCategory();
		dbMutexCategory.getRecord(conn, mutexCateUid, record);

		TableVO table = new TableVO();
		table.setTableName("MutexCategory");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBMutexCategory.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBMutexCategory.COLUMN_NAMES[i], record
					.get(IDBMutexCategory.COLUMN_NAMES[i])));
		}
		table.addRow(row);

		return table;
	}

	public void exportDomain(List<String> uidList) throws SQLException {
		for (String domainUid : uidList) {
			initDomain(domainUid);
		}
	}

	/**
	 * Physical agents are stored as a single "JCSAgent" table. Virtual agents get
	 * "JCSVirtualAgent" plus "JCSVirtualAgentList", and each member row gains the member's
	 * AgentName from the physical agent table, null when that agent is missing.
	 */
	public void exportAgent(List<String> agentUidList, List<String> vAgentUidList) throws SQLException {
		IDBJCSAgent dbJCSAgent = new DBJCSAgent();
		IDBJCSVirtualAgent dbJCSVirtualAgent = new DBJCSVirtualAgent();
		IDBJCSVirtualAgentList dbJCSVirtualAgentList = new DBJCSVirtualAgentList();

		for (String agentUid : agentUidList) {
			Map<String, Object> dRecord = new HashMap<String, Object>();

			dbJCSAgent.getRecord(conn, agentUid, dRecord);

			RowVO dRow = new RowVO();
			for (int i = 0; i < IDBJCSAgent.COLUMN_NAMES.length; i++) {
				dRow.addColumn(new ColumnVO(IDBJCSAgent.COLUMN_NAMES[i], dRecord.get(IDBJCSAgent.COLUMN_NAMES[i])));
			}

			TableVO agentTable = new TableVO();
			agentTable.setTableName("JCSAgent");
			agentTable.addRow(dRow);

			List<TableVO> tableList = new ArrayList<TableVO>();
			tableList.add(agentTable);

			agentRes.addAgent(agentUid, tableList);
		}

		for (String vagentUid : vAgentUidList) {
			Map<String, Object> dRecord = new HashMap<String, Object>();
			dbJCSVirtualAgent.getRecord(conn, vagentUid, dRecord);
			RowVO dRow = new RowVO();
			for (int i = 0; i < IDBJCSVirtualAgent.COLUMN_NAMES.length; i++) {
				dRow.addColumn(new ColumnVO(IDBJCSVirtualAgent.COLUMN_NAMES[i],
						dRecord.get(IDBJCSVirtualAgent.COLUMN_NAMES[i])));
			}
			TableVO vagentTable = new TableVO();
			vagentTable.setTableName("JCSVirtualAgent");
			vagentTable.addRow(dRow);

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbJCSVirtualAgentList.getRecordsByVAUid(conn, vagentUid, records);
			TableVO vagentTableList = new TableVO();
			vagentTableList.setTableName("JCSVirtualAgentList");
			for (Map<String, Object> record : records) {
				RowVO row = new RowVO();
				for (int i = 0; i < IDBJCSVirtualAgentList.COLUMN_NAMES.length; i++) {
					row.addColumn(new ColumnVO(IDBJCSVirtualAgentList.COLUMN_NAMES[i],
							record.get(IDBJCSVirtualAgentList.COLUMN_NAMES[i])));
					if ("AgentUID".equals(IDBJCSVirtualAgentList.COLUMN_NAMES[i])) {
						String agentUid = (String) record.get(IDBJCSVirtualAgentList.COLUMN_NAMES[i]);

						Map<String, Object> aRecord = new HashMap<String, Object>();
						dbJCSAgent.getRecord(conn, agentUid, aRecord);
						row.addColumn(new ColumnVO("AgentName", aRecord.get("AgentName")));
					}
				}
				vagentTableList.addRow(row);
			}

			List<TableVO> tableList = new ArrayList<TableVO>();
			tableList.add(vagentTable);
			tableList.add(vagentTableList);
			agentRes.addVAgent(vagentUid, tableList);
		}
	}

	/**
	 * Delegates to initFileSource, so uids already in filesourceRes are skipped.
	 */
	public void exportFileSource(List<String> uidList) throws SQLException {
		for (String fsUid : uidList) {
			initFileSource(fsUid);
		}
	}

	/**
	 * The map key is an exclude-frequency uid and the value lists its targets under "Job", "Flow",
	 * "Freq" and "DAG". Uids without a record are skipped; the uid "global" gets only its own two
	 * tables and no target tables.
	 */
	public void exportExcludeFrequency(Map<String, Map<String, List<String>>> excFreqMap) throws SQLException {
		Iterator<Map.Entry<String, Map<String, List<String>>>> iterator = excFreqMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Map<String, List<String>>> entry = iterator.next();
			String excFreqUid = entry.getKey();
			Map<String, List<String>> data = entry.getValue();

			List<TableVO> tableList = new ArrayList<TableVO>();
			Map<String, Object> record = new HashMap<String, Object>();
			IDBExcludeFrequency dbExcludeFrequency = new DBExcludeFrequency();
			dbExcludeFrequency.getRecord(conn, excFreqUid, record);
			if (record.size() != 0) {
				// ExcludeFrequency
				TableVO excFreqTable = new TableVO();
				excFreqTable.setTableName("ExcludeFrequency");
				RowVO row = new RowVO();
				for (int i = 0; i < IDBExcludeFrequency.COLUMN_NAMES.length; i++) {
					row.addColumn(new ColumnVO(IDBExcludeFrequency.COLUMN_NAMES[i],
							record.get(IDBExcludeFrequency.COLUMN_NAMES[i])));
				}
				excFreqTable.addRow(row);
				tableList.add(excFreqTable);

				// ExcludeFrequencyList
				tableList.add(getExcludeFrequencyList(excFreqUid));

				if (!("global".equals(excFreqUid))) {
					// Exclude Targets
					tableList.addAll(getExcludeFrequencyTarget(excFreqUid, data));
				}

				excFreqRes.add(excFreqUid, tableList);
			}
		}
	}

	private TableVO getExcludeFrequencyList(String excFreqUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBExcludeFrequencyList dbExcludeFrequencyList = new DBExcludeFrequencyList();
		dbExcludeFrequencyList.getRecordsByExcludeFreq(conn, excFreqUid, records);

		TableVO table = new TableVO();
		table.setTableName("ExcludeFrequencyList");

		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBExcludeFrequencyList.COLUMN_NAMES.length; i++) {
				row.addColumn(new ColumnVO(IDBExcludeFrequencyList.COLUMN_NAMES[i],
						record.get(IDBExcludeFrequencyList.COLUMN_NAMES[i])));
			}
			table.addRow(row);
		}

		return table;
	}

	/**
	 * Every one of the four keys must map to a non-null list, since size() is called on each.
	 * Tables are produced only for non-empty lists, in order JobExclude, JobFlowExclude,
	 * JobDAGExclude, FreqExclude, and job, flow and DAG targets are also named in the name maps.
	 */
	private List<TableVO> getExcludeFrequencyTarget(String excFreqUid, Map<String, List<String>> data)
			throws SQLException {
		List<TableVO> retList = new ArrayList<TableVO>();

		List<String> jobList = data.get("Job");
		List<String> flowList = data.get("Flow");
		List<String> freqList = data.get("Freq");
		List<String> dagList = data.get("DAG");

		// Job Exclude
		if (jobList.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("JobExclude");

			for (String jobUid : jobList) {
				RowVO row = new RowVO();
				row.addColumn(new ColumnVO("ExcludeFrequencyUID", excFreqUid));
				row.addColumn(new ColumnVO("JobUID", jobUid));
				table.addRow(row);
				initNameMapByUid(jobUid);
			}
			retList.add(table);
		}

		// Job Flow Exclude
		if (flowList.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("JobFlowExclude");

			for (String flowUid : flowList) {
				RowVO row = new RowVO();
				row.addColumn(new ColumnVO("ExcludeFrequencyUID", excFreqUid));
				row.addColumn(new ColumnVO("JobFlowUID", flowUid));
				table.addRow(row);
				initNameMapByFlowUid(flowUid);
			}
			retList.add(table);
		}

		// Job DAG Exclude
		if (dagList.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("JobDAGExclude");

			for (String dagUid : dagList) {
				RowVO row = new RowVO();
				row.addColumn(new ColumnVO("ExcludeFrequencyUID", excFreqUid));
				row.addColumn(new ColumnVO("JobDAGUID", dagUid));
				table.addRow(row);
				initNameMapByDAGUid(dagUid);
			}
			retList.add(table);
		}

		// Freq Exclude
		if (freqList.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("FreqExclude");

			for (String freqUid : freqList) {
				RowVO row = new RowVO();
				row.addColumn(new ColumnVO("ExcludeFrequencyUID", excFreqUid));
				row.addColumn(new ColumnVO("FrequencyUID", freqUid));

				// Each frequency target carries its FrequencyName, null when the frequency record
				// is missing.
				Map<String, Object> record = new HashMap<String, Object>();
				IDBFrequency dbFrequency = new DBFrequency();
				dbFrequency.getRecord(conn, freqUid, record);
				String fName = (String) record.get("FrequencyName");

				row.addColumn(new ColumnVO("FrequencyName", fName));

				table.addRow(row);
			}
			retList.add(table);
		}

		return retList;
	}

	/**
	 * Loads all requested users in one query and stores a one-table "TrinityUser" list per user,
	 * keyed by the value of the first IDBUser column; uids without a user record get no entry.
	 */
	public void exportUser(List<String> uidList) throws SQLException {
		IDBUser dbUser = new DBUser();
		Vector<Map<String, Object>> userVec = new Vector<Map<String, Object>>();
		dbUser.getRecordsByUidList(conn, uidList, userVec);

		for (Map<String, Object> user : userVec) {

			RowVO dRow = new RowVO();
			for (int i = 0; i < IDBUser.COLUMN_NAMES.length; i++) {
				dRow.addColumn(new ColumnVO(IDBUser.COLUMN_NAMES[i], user.get(IDBUser.COLUMN_NAMES[i])));
			}
			
			TableVO userTable = new TableVO();
			userTable.setTableName("TrinityUser");
			userTable.addRow(dRow);

			List<TableVO> tableList = new ArrayList<TableVO>();
			tableList.add(userTable);

			userRes.add((String) user.get(IDBUser.COLUMN_NAMES[0]), tableList);
		}
	}

	public void exportAlias(List<String> uidList) throws SQLException {
		exportAlias(uidList, null);
	}

	/**
	 * uidList holds bus entity uids; uidMap, when given, lists for each bus entity the alias names
	 * to keep, and entities missing from uidMap keep all their aliases. Target object names are
	 * fetched in batches per alias type, and one "objectalias" table per bus entity is stored only
	 * when it has rows.
	 */
	public void exportAlias(List<String> uidList, Map<String, List<String>> uidMap) throws SQLException {
		IDBObjectAlias dbAlias = new DBObjectAlias();
		Vector<Map<String, Object>> aliasRec = new Vector<Map<String, Object>>();
		dbAlias.getRecordsByUids(conn, uidList, aliasRec);

		IDBBusEntity dbBusEntity = new DBBusEntity();
		Map<String, String> busEntityMap = new HashMap<String, String>();
		dbBusEntity.getBusEntityNameByUids(conn, uidList, busEntityMap);

		List<String> conUidList = new ArrayList<String>();
		List<String> domainUidList = new ArrayList<String>();
		List<String> agentUidList = new ArrayList<String>();
		List<String> feqUidList = new ArrayList<String>();
		List<String> fsUidList = new ArrayList<String>();

		for (Map<String, Object> alias : aliasRec) {
			String aliasname = (String) alias.get("aliasname");
			String parentuid = (String) alias.get("parentuid");
			String uid = (String) alias.get("objectuid");
			String type = (String) alias.get("aliastype");

			// This first pass only decides which target uids need names; the same filter is
			// applied again when rows are built below.
			if (uidMap != null) {
				List<String> aliasNameList = uidMap.get(parentuid.trim());
				if (aliasNameList != null) {
					if (!aliasNameList.contains(aliasname)) {
						continue;
					}
				}
			}

			if ("Agent".equals(type)) {
				agentUidList.add(uid);
			} else if ("Connection".equals(type)) {
				conUidList.add(uid);
			} else if ("Domain".equals(type)) {
				domainUidList.add(uid);
			} else if ("Filesource".equals(type)) {
				fsUidList.add(uid);
			} else if ("Frequency".equals(type)) {
				feqUidList.add(uid);
			}
		}

		Map<String, String> agentMap = new HashMap<String, String>();
		Map<String, String> conMap = new HashMap<String, String>();
		Map<String, String> domainMap = new HashMap<String, String>();
		Map<String, String> fsMap = new HashMap<String, String>();
		Map<String, String> feqMap = new HashMap<String, String>();

		if (agentUidList.size() > 0) {
			IDBJCSAgent dbAgent = new DBJCSAgent();
			IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();
			dbAgent.getNameByUids(conn, agentUidList, agentMap);
			// Physical and virtual agent names land in one map, so a uid present in both tables
			// keeps the virtual agent name.
			dbVAgent.getNameByUids(conn, agentUidList, agentMap);
		}
		if (conUidList.size() > 0) {
			IDBConnection dbCon = new DBConnection();
			dbCon.getNameByUids(conn, conUidList, conMap);
		}
		if (domainUidList.size() > 0) {
			IDBDomain dbDomain = new DBDomain();
			dbDomain.getNameByUids(conn, domainUidList, domainMap);
		}
		if (fsUidList.size() > 0) {
			IDBFileSource dbFs = new DBFileSource();
			dbFs.getNameByUids(conn, fsUidList, fsMap);
		}
		if (feqUidList.size() > 0) {
			IDBFrequency dbFeq = new DBFrequency();
			dbFeq.getNameByUids(conn, feqUidList, feqMap);
		}

		for (String busEntityUid : uidList) {
			busEntityUid = busEntityUid.trim();

			TableVO aliasTable = new TableVO();
			aliasTable.setTableName("objectalias");
			List<TableVO> tableList = new ArrayList<TableVO>();
			
			List<String> aliasNameList = null;
			if (uidMap != null) {
				aliasNameList = uidMap.get(busEntityUid);
			}

			for (Map<String, Object> alias : aliasRec) {
				// Concatenating with "" turns a null parentuid into "null" instead of throwing,
				// and trimming makes padded uids match.
				if (!(busEntityUid.equals(("" + alias.get("parentuid")).trim()))) {
					continue;
				}

				String aliasname = (String) alias.get("aliasname");
				
				if (aliasNameList != null) {
					if (!aliasNameList.contains(aliasname)) {
						continue;
					}
				}

				RowVO row = new RowVO();
				for (String colName : IDBObjectAlias.COLUMN_NAMES) {
					Object data = alias.get(colName);
					row.addColumn(new ColumnVO(colName, data));
					// parentname is the bus entity name, or "" when the entity query did not
					// return the parent.
					if ("parentuid".equals(colName)) {
						String uid = ("" + data).trim();
						if (busEntityMap.containsKey(uid)) {
							row.addColumn(new ColumnVO("parentname", busEntityMap.get(uid)));
						} else {
							row.addColumn(new ColumnVO("parentname", ""));
						}
					}
					// objectname comes from the batch map for the alias type and is null when the
					// target was not found; unknown types get "".
					if ("aliastype".equals(colName)) {
						String objUid = (String) alias.get("objectuid");
						objUid = objUid.trim();

						if ("Agent".equals(data)) {
							row.addColumn(new ColumnVO("objectname", agentMap.get(objUid)));
						} else if ("Connection".equals(data)) {
							row.addColumn(new ColumnVO("objectname", conMap.get(objUid)));
						} else if ("Domain".equals(data)) {
							row.addColumn(new ColumnVO("objectname", domainMap.get(objUid)));
						} else if ("Filesource".equals(data)) {
							row.addColumn(new ColumnVO("objectname", fsMap.get(objUid)));
						} else if ("Frequency".equals(data)) {
							row.addColumn(new ColumnVO("objectname", feqMap.get(objUid)));
						} else {
							row.addColumn(new ColumnVO("objectname", ""));
						}
					}
				}
				aliasTable.addRow(row);
			}

			tableList.add(aliasTable);
			if (aliasTable.getRow().size() != 0) {
				aliasRes.add(busEntityUid, tableList);
			}

		}

	}

    /**
     * Loads all roles and all their members with one query each, then stores per role a "Role"
     * table and a "RoleMember" table, keyed by the value of the first IDBRole column.
     */
    public void exportRole(List<String> uidList) throws SQLException {

        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBRole dbRole = new DBRole();
        dbRole.getRecordsByUidList(conn, uidList, records);

        final IDBRoleMember dbRoleMember = new DBRoleMember();
        Vector<Map<String, Object>> memberRecords = new Vector<Map<String, Object>>();
        dbRoleMember.getRecordsByRoleUidList(conn, uidList, memberRecords);

        for (Map<String, Object> role : records) {
            RowVO dRow = new RowVO();
            for (int i = 0; i < IDBRole.COLUMN_NAMES.length; i++) {
                dRow.addColumn(new ColumnVO(IDBRole.COLUMN_NAMES[i], role.get(IDBRole.COLUMN_NAMES[i])));
            }

            TableVO roleTable = new TableVO();
            roleTable.setTableName("Role");
            roleTable.addRow(dRow);

            List<TableVO> tableList = new ArrayList<TableVO>();
            tableList.add(roleTable);
            tableList.add(getRoleMember(role.get(IDBRole.COLUMN_NAMES[0]), memberRecords));
            roleRes.add((String)role.get(IDBRole.COLUMN_NAMES[0]), tableList);
        }
    }

    /**
     * Keeps the member records whose roleuid equals the role's uid exactly, without trimming, and
     * copies three lowercase columns into "RoleMember" rows.
     */
    private TableVO getRoleMember(Object roleUid, Vector<Map<String, Object>> records) {

        String uid = roleUid.toString();
        final String[] columns = { "roleuid", "useruid", "userid" };

        TableVO roleMemberTable = new TableVO();
        roleMemberTable.setTableName("RoleMember");

        for (Map<String, Object> roleMember : records) {
            if (!uid.equals(roleMember.get(columns[0]))) {
                continue;
            }
            RowVO row = new RowVO();
            for (int i = 0; i < columns.length; i++) {
                row.addColumn(new ColumnVO(columns[i], roleMember.get(columns[i])));
            }
            roleMemberTable.addRow(row);
        }
        return roleMemberTable;
    }
    
    /**
     * Stores per group a "UserGroup" table (one row of nulls when the group is missing) and a
     * "GroupMember" table, with no isExistUid check.
     */
    public void exportGroup(final List<String> uidList) throws SQLException {
        
        final IDBUserGroup dbUserGroup = new DBUserGroup();
        final IDBGroupMember dbGroupMember = new DBGroupMember();
        
        for (String groupUid : uidList) {
            final List<TableVO> tableList = new ArrayList<TableVO>();
            
            final Map<String, Object> record = new HashMap<String, Object>();
            dbUserGroup.getRecord(this.conn, groupUid, record);
            
            final TableVO groupTable = new TableVO();
            groupTable.setTableName("UserGroup");
            final RowVO dRow = new RowVO();
            for (int i = 0; i < IDBUserGroup.COLUMN_NAMES.length; i++) {
                dRow.addColumn(new ColumnVO(IDBUserGroup.COLUMN_NAMES[i], record.get(IDBUserGroup.COLUMN_NAMES[i])));
            }
            groupTable.addRow(dRow);
            tableList.add(groupTable);
            
            tableList.add(this.getGroupMember(groupUid, dbGroupMember));
        
            this.groupRes.add(groupUid, tableList);
        }
    }

    /**
     * One "GroupMember" row per member, with an extra UserID column taken from a separate user
     * lookup per member; null when the user record is missing.
     */
    private TableVO getGroupMember(final String groupUid, final IDBGroupMember dbGroupMember) throws SQLException {
        
        final TableVO groupMemberTable = new TableVO();
        groupMemberTable.setTableName("GroupMember");
        
        final Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        dbGroupMember.getRecordByGroupUid(this.conn, groupUid, records);
        
        final IDBUser dbUser = new DBUser();
        for (Map<String, Object> roleMember : records) {
            
            final String useruid = (String)roleMember.get("UserUID"); 
            final Map<String, Object> record = new HashMap<String, Object>();
            dbUser.getRecord(this.conn, useruid, record);
            final String userid = (String)record.get("UserID");
            RowVO row = new RowVO();
            for (int i = 0; i < IDBGroupMember.COLUMN_NAMES.length; i++) {
                row.addColumn(new ColumnVO(IDBGroupMember.COLUMN_NAMES[i], roleMember.get(IDBGroupMember.COLUMN_NAMES[i])));
            }
            row.addColumn(new ColumnVO("UserID", userid));
            groupMemberTable.addRow(row);
        }
        return groupMemberTable;
    }

    /**
     * Written into the PeopleType column of access-right rows to mark whether the grantee is a
     * user or a role.
     */
    private enum PeopleType {
        User, Role
    }

    /**
     * Object kinds written into the ObjectType column of access-right rows, chosen by the table in
     * which getObject found the uid.
     */
    private enum ObjectType {
        BusEntity, Category, Job, Flow, DAG, Mutex, Mutex_Category, Connection, Agent, Alias, MetaData, Job_Group, Working_Calendar, Pluginlet, Pluginlet_Category,
        Virtual_Agent, StreamJob, StreamJob_Cagegory, StreamBroker, StreamCluster
    }

    /**
     * Name and kind of one access-right object, built by getObject and setObjectName.
     */
    private class AccessObject {
        public String name;

        public ObjectType type;
    }

    /**
     * Reads the access rights of the listed users and roles and stores them per grantee as one
     * "AccessRight" table. Each row gains PeopleType/PeopleName and ObjectType/ObjectName. Rows
     * whose object was not resolved are dropped, except uids starting with "function", which are
     * kept with empty object columns.
     */
    public void exprotPermission(List<String> userList, List<String> roleList) throws SQLException {

        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        final IDBAccessRight asRight = new DBAccessRight();
        asRight.getRecordsByPeopleUidList(conn, userList, records);
        asRight.getRecordsByPeopleUidList(conn, roleList, records);

        List<String> objUidList = new ArrayList<String>();
        for (Map<String, Object> accessRight : records) {
            String objUid = (String) accessRight.get(IDBAccessRight.COLUMN_NAMES[1]);
            // Uids are stored trimmed while the contains test uses the raw value, so getObject
            // sees trimmed uids.
            if (!objUidList.contains(objUid)) {
                objUidList.add(objUid.trim());
            }
        }

        Map<String, String> peopleMap = getPeople(userList, PeopleType.User);
        Map<String, String> roleMap = getPeople(roleList, PeopleType.Role);
        Map<String, AccessObject> objMap = getObject(objUidList);

        Map<String, List<TableVO>> tableMap = new HashMap<String, List<TableVO>>();
        for (Map<String, Object> accessRight : records) {

            RowVO row = new RowVO();
            final String[] columns = IDBAccessRight.COLUMN_NAMES;
            for (int i = 0; i < columns.length; i++) {
                row.addColumn(new ColumnVO(columns[i], accessRight.get(columns[i])));
            }

            String peopleUid = ((String) accessRight.get(columns[0])).trim();
            String objUid = ((String) accessRight.get(columns[1])).trim();

            // The user map is checked first, so a uid found in both the user and role results is
            // labelled User.
            if (peopleMap.containsKey(peopleUid)) {
                row.addColumn(new ColumnVO("PeopleType", PeopleType.User));
                row.addColumn(new ColumnVO("PeopleName", peopleMap.get(peopleUid)));
            } else if (roleMap.containsKey(peopleUid)) {
                row.addColumn(new ColumnVO("PeopleType", PeopleType.Role));
                row.addColumn(new ColumnVO("PeopleName", roleMap.get(peopleUid)));
            } else {
                row.addColumn(new ColumnVO("PeopleType", ""));
                row.addColumn(new ColumnVO("PeopleName", ""));
            }

            if (objMap.containsKey(objUid)) {
                AccessObject asObj = objMap.get(objUid);
                row.addColumn(new ColumnVO("ObjectType", asObj.type));
                row.addColumn(new ColumnVO("ObjectName", asObj.name));
            } else if (objUid.startsWith("function")) {
                row.addColumn(new ColumnVO("ObjectType", ""));
                row.addColumn(new ColumnVO("ObjectName", ""));
            } else {
                continue;
            }

            // The first row for a grantee creates its table; later rows are appended to that same
            // table.
            if (tableMap.containsKey(peopleUid)) {
                tableMap.get(peopleUid).get(0).addRow(row);
                continue;
            }

            TableVO table = new TableVO();
            table.setTableName("AccessRight");
            table.addRow(row);

            List<TableVO> tableList = new ArrayList<TableVO>();
            tableList.add(table);
            tableMap.put(peopleUid, tableList);
        }

        for (String key : tableMap.keySet()) {
            permissionRes.add(key, tableMap.get(key));
        }
    }

    /**
     * Maps trimmed uid to name, taken from the first two columns of the user or role table; uids
     * with no record are absent.
     */
    private Map<String, String> getPeople(List<String> uidList, PeopleType type) throws SQLException {

        Map<String, String> peopleMap = new HashMap<String, String>();
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        if (type == PeopleType.User) {
            IDBUser dbUser = new DBUser();
            dbUser.getRecordsByUidList(conn, uidList, records);
        } else {
            IDBRole dbRole = new DBRole();
            dbRole.getRecordsByUidList(conn, uidList, records);
        }

        for (Map<String, Object> record : records) {
            String uid = "";
            String name = "";
            if (type == PeopleType.User) {
                uid = (String) record.get(IDBUser.COLUMN_NAMES[0]);
                name = (String) record.get(IDBUser.COLUMN_NAMES[1]);
            } else {
                uid = (String) record.get(IDBRole.COLUMN_NAMES[0]);
                name = (String) record.get(IDBRole.COLUMN_NAMES[1]);
            }
            peopleMap.put(uid.trim(), name);
        }
        return peopleMap;
    }

    /**
     * Resolves each object uid by querying one table after another, and setObjectName overwrites
     * earlier entries, so a uid matched in several tables keeps the last kind. A uid containing
     * "$" is first treated as an alias: the part before "$" is read as a bus entity uid, for
     * example "E1$conn" gives E1, and that entity's name, or "E1" itself when missing, becomes the
     * alias name.
     */
    private Map<String, AccessObject> getObject(List<String> objUidList) throws SQLException {

        Map<String, AccessObject> objMap = new HashMap<String, AccessObject>();
        Map<String, String> nameMap = new HashMap<String, String>();

        final IDBBusEntity dbBusEntity = new DBBusEntity();
        for (String uid : objUidList) {
            int idx = uid.indexOf("$");
            if (idx != -1) {
                final String busEntityUid = uid.substring(0, idx);
                Map<String, Object> busEntity = new HashMap<String, Object>();
                dbBusEntity.getRecord(this.conn, busEntityUid, busEntity);
                if (busEntity.size() == 0) {
                    nameMap.put(uid, busEntityUid);
                    continue;
                }
                nameMap.put(uid, (String)busEntity.get(IDBBusEntity.COLUMN_NAMES[1]));
            }
        }
        setObjectName(objMap, objUidList, nameMap, ObjectType.Alias);
        nameMap.clear();

        dbBusEntity.getBusEntityNameByUids(this.conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.BusEntity);
        nameMap.clear();
        
        IDBJobCategory dbJobCategory = new DBJobCategory();
        dbJobCategory.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Category);
        nameMap.clear();

        IDBJob dbJob = new DBJob();
        dbJob.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Job);
        nameMap.clear();

        IDBJobFlow dbJobFlow = new DBJobFlow();
        dbJobFlow.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Flow);
        nameMap.clear();

        IDBJobDAG dbJobDAG = new DBJobDAG();
        dbJobDAG.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.DAG);
        nameMap.clear();

        IDBMutexCategory dbMutexCategory = new DBMutexCategory();
        dbMutexCategory.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Mutex_Category);
        nameMap.clear();

        IDBMutex dbMutex = new DBMutex();
        dbMutex.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Mutex);
        nameMap.clear();

        IDBConnection dbCon = new DBConnection();
        dbCon.getNameByUids(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Connection);
        nameMap.clear();

        IDBJCSAgent dbJcsAgent = new DBJCSAgent();
        dbJcsAgent.getNameByUids(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Agent);
        nameMap.clear();

        IDBJCSVirtualAgent dbJcsVirtualAgent = new DBJCSVirtualAgent();
        dbJcsVirtualAgent.getNameByUids(this.conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Virtual_Agent);
        nameMap.clear();

        IDBMetaDatabase dbMetaDB = new DBMetaDatabase();
        dbMetaDB.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.MetaData);
        nameMap.clear();

        IDBJobGroup dbJobGroup = new DBJobGroup();
        dbJobGroup.getNameByUidList(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Job_Group);
        nameMap.clear();

        final IDBPluginlet dbPluginlet = new DBPluginlet();
        dbPluginlet.getNameByUids(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Pluginlet);
        nameMap.clear();

        final IDBPluginletCategory dbPluginletCategory = new DBPluginletCategory();
        dbPluginletCategory.getNameByUids(conn, objUidList, nameMap);
        setObjectName(objMap, objUidList, nameMap, ObjectType.Pluginlet_Category);

        // Three fixed uids get built-in names and kinds; entries from later setObjectName calls
        // below can still replace them.
        for (String objUid : objUidList) {
            if ("working-calendar-folder".equals(objUid.trim())) {
                AccessObject asObj = new AccessObject();
                asObj.name = "Working Calendar";
                asObj.type = ObjectType.Working_Calendar;
                objMap.put(objUid, asObj);
                continue;
            }
            if ("Mutex".equals(objUid.trim())) {
                AccessObject asObj = new AccessObject();
                asObj.name = "Mutex";
                asObj.type = ObjectType.Mutex_Category;
                objMap.put(objUid, asObj);
                continue;
            }
            if ("Pluginlet".equals(objUid.trim())) {
                AccessObject asObj = new AccessObject();
                asObj.name = "Pluginlet";
                asObj.type = ObjectType.Pluginlet_Category;
                objMap.put(objUid, asObj);
                continue;
            }
        }
        nameMap.clear();

        final IDBStreamStreamJob dbStreamStreamJob = DBStreamStreamJob.getInstance();
        dbStreamStreamJob.getNameByUids(this.conn, objUidList, nameMap);
        this.setObjectName(objMap, objUidList, nameMap, ObjectType.StreamJob);
        nameMap.clear();

        final IDBStreamJobCategory dbStreamJobCategory = DBStreamJobCategory.getInstance();
        dbStreamJobCategory.getNameByUids(this.conn, objUidList, nameMap);
        this.setObjectName(objMap, objUidList, nameMap, ObjectType.StreamJob_Cagegory);
        nameMap.clear();

        final IDBStreamBroker dbStreamBroker = DBStreamBroker.getInstance();
        dbStreamBroker.getNameByUids(this.conn, objUidList, nameMap);
        this.setObjectName(objMap, objUidList, nameMap, ObjectType.StreamBroker);
        nameMap.clear();

        final IDBStreamCluster dbStreamCluster = DBStreamCluster.getInstance();
        dbStreamCluster.getNameByUids(this.conn, objUidList, nameMap);
        this.setObjectName(objMap, objUidList, nameMap, ObjectType.StreamCluster);

        return objMap;
    }

    /**
     * Matches uids exactly as given and trims the stored name; uids missing from nameMap keep any
     * earlier entry in map.
     */
    private void setObjectName(Map<String, AccessObject> map, List<String> uidList, Map<String, String> nameMap, ObjectType type) {

        for (String objUid : uidList) {
            if (nameMap.containsKey(objUid)) {
                AccessObject asObj = new AccessObject();
                asObj.name = nameMap.get(objUid).trim();
                asObj.type = type;
                map.put(objUid, asObj);
            }
        }
    }

    /**
     * Groups variable rows by the first column and stores one "BusEntityVariable" table per key.
     * The fourth column is IDBBusEntity.COLUMN_NAMES[1], read from the same record, so the batch
     * query's rows must carry that bus entity column as well.
     */
    public void exportBusEntityVariable(List<String> uidList) throws SQLException {

        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        final IDBBusEntityVariable dbBusEntityVar = new DBBusEntityVariable();
        dbBusEntityVar.getRecoresByUidList(conn, uidList, records);

        final String columns[] = { IDBBusEntityVariable.COLUMN_NAMES[0], IDBBusEntityVariable.COLUMN_NAMES[1],
                IDBBusEntityVariable.COLUMN_NAMES[2], IDBBusEntity.COLUMN_NAMES[1] };
        Map<String, List<TableVO>> tableMap = new HashMap<String, List<TableVO>>();
        for (Map<String, Object> busEntityVar : records) {

            String uid = (String) busEntityVar.get(columns[0]);
            RowVO row = new RowVO();
            for (int i = 0; i < columns.length; i++) {
                row.addColumn(new ColumnVO(columns[i], busEntityVar.get(columns[i])));
            }

            if (tableMap.containsKey(uid)) {
                tableMap.get(uid).get(0).addRow(row);
                continue;
            }

            TableVO table = new TableVO();
            table.setTableName("BusEntityVariable");
            table.addRow(row);

            List<TableVO> tableList = new ArrayList<TableVO>();
            tableList.add(table);
            tableMap.put(uid, tableList);
        }

        for (String key : tableMap.keySet()) {
            this.beVarRes.add(key, tableMap.get(key));
        }
    }

    /**
     * Same grouping for category variables, with IDBJobCategory.COLUMN_NAMES[1] as the fourth
     * column; each key is also named through initNameMapByCategoryUid.
     */
    public void exportCategoryVariable(List<String> uidList) throws SQLException {

        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        final IDBJobCategoryVariable dbJobCategoryVar = new DBJobCategoryVariable();
        dbJobCategoryVar.getRecoresByUidList(this.conn, uidList, records);

        final String columns[] = { IDBJobCategoryVariable.COLUMN_NAMES[0], IDBJobCategoryVariable.COLUMN_NAMES[1],
                IDBJobCategoryVariable.COLUMN_NAMES[2], IDBJobCategory.COLUMN_NAMES[1] };
        Map<String, List<TableVO>> tableMap = new HashMap<String, List<TableVO>>();
        for (Map<String, Object> categoryVar : records) {

            String uid = (String) categoryVar.get(columns[0]);
            this.initNameMapByCategoryUid(uid);
            final RowVO row = new RowVO();
            for (int i = 0; i < columns.length; i++) {
                row.addColumn(new ColumnVO(columns[i], categoryVar.get(columns[i])));
            }

            if (tableMap.containsKey(uid)) {
                tableMap.get(uid).get(0).addRow(row);
                continue;
            }

            final TableVO table = new TableVO();
            table.setTableName("JobCategoryVariable");
            table.addRow(row);

            final List<TableVO> tableList = new ArrayList<TableVO>();
            tableList.add(table);
            tableMap.put(uid, tableList);
        }

        for (String key : tableMap.keySet()) {
            catVarRes.add(key, tableMap.get(key));
        }
    }
	
	// type: E = bus entity, G = category, J = job, F = job flow
	private String getNameByUid(String uid, String type) {
		// Builds a display name for a notification target from its type code: "E" gives the bus
		// entity name, "G" gives "bus/category" such as "Sales/Daily", "J" and "F" give
		// "bus/category/name". Results are cached by uid alone; missing records, other codes and
		// SQL errors return "" without caching.
		if (tempNameMap.containsKey(uid)) {
			return tempNameMap.get(uid);
		}
		Map<String, Object> record = new HashMap<>();
		try {
			if ("E".equals(type)) {
				IDBBusEntity dbBusEntity = new DBBusEntity();
				dbBusEntity.getRecord(conn, uid, record);
				if (record.size() == 0) {
					return "";
				}
				String busName = (String) record.get("BusEntityName");
				tempNameMap.put(uid, busName);
				return busName;
			}
			if ("G".equals(type)) {
				IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
				dbBusEntityCategory.getRecordByCategory(conn, uid, record);
				if (record.size() == 0) {
					return "";
				}
				String busName = (String) record.get("BusEntityName");
				String cateName = (String) record.get("CategoryName");
				tempNameMap.put(uid, busName + "/" + cateName);
				return busName + "/" + cateName;
			}
			if ("J".equals(type)) {
				IDBJob dbJob = new DBJob();
				dbJob.getRecord(conn, uid, record);
				if (record.size() == 0) {
					return "";
				}
				String jobName = (String) record.get("JobName");
				String cateUid = (String) record.get("CategoryUID");
				record.clear();
				IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
				dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
				String busName = (String) record.get("BusEntityName");
				String cateName = (String) record.get("CategoryName");
				tempNameMap.put(uid, busName + "/" + cateName + "/" + jobName);
				return busName + "/" + cateName + "/" + jobName;
			}
			if (!"F".equals(type)) {
				return "";
			}
			IDBJobFlow dbJobFlow = new DBJobFlow();
			dbJobFlow.getRecord(conn, uid, record);
			if (record.size() == 0) {
				return "";
			}
			String flowName = (String) record.get("FlowName");
			String cateUid = (String) record.get("CategoryUID");
			record.clear();
			IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
			dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
			String busName = (String) record.get("BusEntityName");
			String cateName = (String) record.get("CategoryName");
			tempNameMap.put(uid, busName + "/" + cateName + "/" + flowName);
			return busName + "/" + cateName + "/" + flowName;
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	// type: C = stream job category, J = stream job
	private String getStreamJobNameByUid(String uid, String type) {
		// Stream-job counterpart of getNameByUid for codes "C" (category name) and "J" (job name),
		// sharing the same tempNameMap cache.
		if (tempNameMap.containsKey(uid)) {
			return tempNameMap.get(uid);
		}
		Map<String, Object> record = new HashMap<>();
		try {
			if ("C".equals(type)) {
				IDBStreamJobCategory dbCategory = DBStreamJobCategory.getInstance();
				record = dbCategory.getRecord(conn, uid);
				if (record.size() == 0) {
					return "";
				}
				String cName = (String) record.get("categoryname");
				tempNameMap.put(uid, cName);
				return cName;
			}
			if (!"J".equals(type)) {
				return "";
			}
			IDBStreamStreamJob dbJob = DBStreamStreamJob.getInstance();
			record = dbJob.getRecord(conn, uid);
			if (record.size() == 0) {
				return "";
			}
			String jobName = (String) record.get("jobname");
			tempNameMap.put(uid, jobName);
			return jobName;
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Skips uids without a metadata-database record. Otherwise it stores MetaDatabase, then
	 * MetaTable when the database has tables, then MetaTableLayout when those tables have any
	 * columns.
	 */
	public void exportMetaDB(List<String> uidList) throws SQLException {
		IDBMetaDatabase dbMetaDatabase = new DBMetaDatabase();
		IDBMetaTable dbMetaTable = new DBMetaTable();
		IDBMetaTableLayout dbMetaTableLayout = new DBMetaTableLayout();
		for (String uid : uidList) {
			List<TableVO> tableList = new ArrayList<>();
			Map<String, Object> dbRecord = new HashMap<>();
			dbMetaDatabase.getRecord(conn, uid, dbRecord);
			if (dbRecord.size() == 0) {
				continue;
			}
			RowVO dRow = new RowVO();
			for (int i = 0; i < IDBMetaDatabase.COLUMN_NAMES.length; i++) {
				dRow.addColumn(new ColumnVO(IDBMetaDatabase.COLUMN_NAMES[i],
						dbRecord.get(IDBMetaDatabase.COLUMN_NAMES[i])));
			}
			TableVO metaDBTable = new TableVO();
			metaDBTable.setTableName("MetaDatabase");
			metaDBTable.addRow(dRow);
			tableList.add(metaDBTable);

			Vector<Map<String, Object>> tableRecords = new Vector<>();
			dbMetaTable.getRecordsByDB(conn, uid, tableRecords);
			if (tableRecords.size() != 0) {
				TableVO metaTableTable = new TableVO();
				metaTableTable.setTableName("MetaTable");
				TableVO metaTableLayoutTable = new TableVO();
				metaTableLayoutTable.setTableName("MetaTableLayout");
				for (Map<String, Object> tableRecord : tableRecords) {
					RowVO tableRow = new RowVO();
					for (int i = 0; i < IDBMetaTable.COLUMN_NAMES.length; i++) {
						tableRow.addColumn(new ColumnVO(IDBMetaTable.COLUMN_NAMES[i],
								tableRecord.get(IDBMetaTable.COLUMN_NAMES[i])));
					}
					metaTableTable.addRow(tableRow);

					String tableUid = (String) tableRecord.get("MetaTableUID");
					Vector<Map<String, Object>> columnRecords = new Vector<>();
					dbMetaTableLayout.getRecords(conn, tableUid, columnRecords);
					for (Map<String, Object> columnRecord : columnRecords) {
						RowVO columnRow = new RowVO();
						for (int i = 0; i < IDBMetaTableLayout.COLUMN_NAMES.length; i++) {
							columnRow.addColumn(new ColumnVO(IDBMetaTableLayout.COLUMN_NAMES[i],
									columnRecord.get(IDBMetaTableLayout.COLUMN_NAMES[i])));
						}
						metaTableLayoutTable.addRow(columnRow);
					}
				}
				tableList.add(metaTableTable);
				if (metaTableLayoutTable.getRow().size() != 0) {
					tableList.add(metaTableLayoutTable);
				}
			}
			metaDBRes.add(uid, tableList);
		}
	}

	// Keeps only the used variables that are defined at global, domain, entity, category or job level
	public void initVariable(Set<String> usedVar, String domainUid, String entityUid, String categoryUid, String jobUid,
			boolean isVersion) {
		// Gathers every variable name defined globally (the domain-variable uid "global"), on the
		// domain, bus entity, category and job, then adds to variableSet the used names that are
		// among them. Example: used {A, B, C} and defined {A, C, D} add A and C. With isVersion
		// the job uid goes to the accessor that getJobVariableVersion calls with a job version
		// uid; an SQL error is printed and nothing is added.
		Set<String> dbVariableList = new HashSet<>();
		Vector<Map<String, Object>> varRecords = new Vector<>();
		try {
			IDBDomainVariable dbdomainVariable = new DBDomainVariable();
			IDBBusEntityVariable dbBusEntityVariable = new DBBusEntityVariable();
			IDBJobCategoryVariable dbJobCategoryVariable = new DBJobCategoryVariable();
			IDBJobVariableVersion dbJobVariableVer = new DBJobVariableVersion();
			IDBJobVariable dbJobVariable = new DBJobVariable();

			dbdomainVariable.getRecordsByUID(conn, "global", varRecords);
			for (Map<String, Object> varRecord : varRecords) {
				// Concatenating with "" turns a null VariableName into the string "null" rather
				// than throwing.
				dbVariableList.add("" + varRecord.get("VariableName"));
			}
			varRecords.clear();

			dbdomainVariable.getRecordsByUID(conn, domainUid, varRecords);
			for (Map<String, Object> varRecord : varRecords) {
				dbVariableList.add("" + varRecord.get("VariableName"));
			}
			varRecords.clear();

			dbBusEntityVariable.getRecordsByUID(conn, entityUid, varRecords);
			for (Map<String, Object> varRecord : varRecords) {
				dbVariableList.add("" + varRecord.get("VariableName"));
			}
			varRecords.clear();

			dbJobCategoryVariable.getRecordsByUID(conn, categoryUid, varRecords);
			for (Map<String, Object> varRecord : varRecords) {
				dbVariableList.add("" + varRecord.get("VariableName"));
			}
			varRecords.clear();

			if (isVersion) {
				dbJobVariableVer.getRecord(conn, jobUid, varRecords);
			} else {
				dbJobVariable.getRecordsByUID(conn, jobUid, varRecords);
			}
			for (Map<String, Object> varRecord : varRecords) {
				dbVariableList.add("" + varRecord.get("VariableName"));
			}

			for (String var : usedVar) {
				if (dbVariableList.contains(var)) {
					variableSet.add(var);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the holiday-column probe at most once successfully; an exception leaves checkHoliday
	 * false, so the next call probes again.
	 */
	private void check(Connection con) {
//		The jobexecution table might not have the holidayuid column
		if (checkHoliday) {
			return;
		}
		try {
			holidayColumnFlag = checkHolidayColumnExist(con);
			checkHoliday = true;
		} catch (SQLException e) {
		}
	}

	public boolean checkHolidayColumnExist(Connection con) throws SQLException {
		// Only a syntax or undefined-column error (SQLState class 42) counts as "column missing";
		// any other error is thrown, so check() does not keep it. "limit 1" keeps the probe to at
		// most one row.
		String sql = "SELECT holidayuid FROM jobexecution limit 1";
		// The statement is closed in finally, and an error while closing is ignored so it cannot
		// replace the result.
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sql);
			ps.executeQuery();
			return true;
		} catch (SQLException e) {
			if (e.getSQLState() == null || !e.getSQLState().startsWith("42")) {
				throw e;
			}
			return false;
		} finally {
			if(ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
				}
			}
		}
	}
	
	/**
	 * Runs the notification-type column check on a connection of its own from ConnectionUtil and
	 * closes it afterwards. Any exception leaves both flags unset, so initNotification uses the
	 * 2018 schema and the check runs again next time.
	 */
	private void checkNotification() {
		//The notification list table might not have the notification type column
		if (checkNotificationColumn) {
			return;
		}
		
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			IDBNotificationList2018 dbNotificationList2018 = new DBNotificationList2018();
			notificationColumnFlag = dbNotificationList2018.checkNotificationTypeColumnExist(conn);
			checkNotificationColumn = true;
		} catch (Exception e) {
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores every listed pluginlet with its relation and category, with no resource or
	 * access-right check, and also when the record is missing, in which case the "Pluginlet" table
	 * has no rows.
	 */
	public void exportPluginlet(List<String> uidList) throws SQLException {
		IDBPluginlet dbPluginlet = new DBPluginlet();
		Map<String, Object> record = new HashMap<>();
		for (String pluginletUid : uidList) {
			List<TableVO> pluginletList = new ArrayList<>();

			TableVO pluginletTable = new TableVO();
			pluginletTable.setTableName("Pluginlet");
			dbPluginlet.getRecordByUid(conn, pluginletUid, record);
			if (record.size() != 0) {
				RowVO row = new RowVO();
				for (int i = 0; i < IDBPluginlet.COLUMN_NAMES.length; i++) {
					row.addColumn(
							new ColumnVO(IDBPluginlet.COLUMN_NAMES[i], record.get(IDBPluginlet.COLUMN_NAMES[i])));
				}
				pluginletTable.addRow(row);
			}
			pluginletList.add(pluginletTable);

			pluginletList.addAll(getPluginletRelationAndCategory(pluginletUid));

			pluginletRes.add(pluginletUid, pluginletList);
			record.clear();
		}
	}

	/**
	 * Empty list without a relation record. String.valueOf turns a missing category uid into
	 * "null", and a category uid of "Pluginlet" gets no category table, matching getObject's fixed
	 * "Pluginlet" object.
	 */
	private List<TableVO> getPluginletRelationAndCategory(String pluginletUid) throws SQLException {
		List<TableVO> retList = new ArrayList<>();
		Map<String, Object> record = new HashMap<>();
		IDBPluginletRelation dbPluginletRelation = new DBPluginletRelation();
		dbPluginletRelation.getRecordByPluginlet(conn, pluginletUid, record);
		if (record.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("PluginletRelation");
			RowVO dvRow = new RowVO();
			for (int i = 0; i < IDBPluginletRelation.COLUMN_NAMES.length; i++) {
				dvRow.addColumn(new ColumnVO(IDBPluginletRelation.COLUMN_NAMES[i],
						record.get(IDBPluginletRelation.COLUMN_NAMES[i])));
			}
			table.addRow(dvRow);
			retList.add(table);
			
			String pluginletCateUid = String.valueOf(record.get("PluginletCategoryUID"));
			if(!"Pluginlet".equals(pluginletCateUid.trim())) {
				retList.add(getPluginletCategory(pluginletCateUid));
			}
		}
		return retList;
	}

	/**
	 * One-row copy of the pluginlet category.
	 */
	private TableVO getPluginletCategory(String pluginletCateUid) throws SQLException {
		Map<String, Object> record = new HashMap<>();
		IDBPluginletCategory dbPluginletCategory = new DBPluginletCategory();
		dbPluginletCategory.getRecord(conn, pluginletCateUid, record);
		TableVO table = new TableVO();
		table.setTableName("PluginletCategory");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBPluginletCategory.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBPluginletCategory.COLUMN_NAMES[i], record.get(IDBPluginletCategory.COLUMN_NAMES[i])));
		}
		table.addRow(row);
		return table;
	}
	
	public TableVO getMutex(String jobUid) throws SQLException{
		Map<String, Object> record = new HashMap<>();
		IDBJob dbJob = new DBJob();
		dbJob.getRecord(conn, jobUid, record);
		
		TableVO table = new TableVO();
		table.setTableName("JobMutex");
		RowVO row = new RowVO();
		
		String mutexList = "";
		Vector<Map<String, Object>> records = new Vector<>();
		IDBMutex dbMutexJob = new DBMutex();
		dbMutexJob.getRecordsByJobUid(conn, jobUid, records);
		
		for (Map<String, Object> mutexRecord : records) {
			String name = String.valueOf(mutexRecord.get("MutexName"));
			String uid = String.valueOf(mutexRecord.get("MutexUID"));
			mutexList = name + "@,@" + uid + "@;@" + mutexList;
		}
		
		row.addColumn(new ColumnVO("MutexList",mutexList));
		table.addRow(row);
		return table;

	}


	/**
	 * One-row "streamjob.streamjob" table using the accessor's STREAMJOB_COLUMN_NAMES.
	 */
	public TableVO getStreamJob(String streamJobUid) throws SQLException {
		IDBStreamStreamJob dbJob = DBStreamStreamJob.getInstance();
		Map<String, Object> record = dbJob.getRecord(conn, streamJobUid);
		TableVO table = new TableVO();
		table.setTableName("streamjob.streamjob");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES[i], record.get(IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES[i])));
		}
			table.addRow(row);
		return table;
	}

	/**
	 * Reads one numbered version of a stream job, as returned by getStreamJobLastVersionUID, and
	 * lays it out under the live stream-job column names and table name.
	 */
	public TableVO getVersionStreamJob(String streamjobuid,int version) throws SQLException {
		Map<String, Object> record = new HashMap<>();
		IDBStreamJobVersion dbJobVersion = DBStreamJobVersion.getInstance();
		record = dbJobVersion.getRecord(conn, streamjobuid, version);
		TableVO table = new TableVO();
		table.setTableName("streamjob.streamjob");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES[i], record.get(IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES[i])));
		}
		table.addRow(row);
		return table;
	}

	/**
	 * One-row "streamjob.api" table from the API record.
	 */
	public TableVO getStreamApi(String streamApiUid) throws SQLException {
		IDBApi dbApi = DBApi.getInstance();
		Map<String, Object> record = dbApi.get(conn, streamApiUid);
		TableVO table = new TableVO();
		table.setTableName("streamjob.api");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBApi.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBApi.COLUMN_NAMES[i], record.get(IDBApi.COLUMN_NAMES[i])));
		}
		table.addRow(row);
		return table;
	}

	/**
	 * Returns null rather than an empty table when the API has no auth relations. Relations are
	 * keyed by authuid; Collectors.toMap throws IllegalStateException if two relations share an
	 * authuid. Each auth found gives one row: authname first, then every relation column except
	 * lastupdatetime in the map's iteration order.
	 */
	public TableVO getStreamApiAuthRelation(String streamApiUid) throws SQLException {
		IDBApiAuthRelation dbApiAuthRelation = DBApiAuthRelation.getInstance();
		List<Map<String, Object>> relations = dbApiAuthRelation.getByApi(conn, streamApiUid);
		if(relations.size() == 0) {
			return null;
		}
		TableVO table = new TableVO();
		table.setTableName("streamjob.apiauthrelation");
		Map<String, Map<String, Object>> relationMap = relations.stream().collect(Collectors.toMap(relation -> (String)relation.get("authuid"), (relation) -> relation));
		IDBApiAuth dbApiAuth = DBApiAuth.getInstance();
		List<Map<String, Object>> authes = dbApiAuth.get(conn, relationMap.keySet());
		for(Map<String, Object> auth : authes) {
			String authuid = (String)auth.get("authuid");
			Map<String, Object> relation = relationMap.get(authuid);
			if(relation == null) {
				continue;
			}
			RowVO row = new RowVO();

			row.addColumn(new ColumnVO("authname", auth.get("authname")));
			//exclude lastupdatetime
			for(Map.Entry<String, Object> entry : relation.entrySet()) {
				if("lastupdatetime".equals(entry.getKey())) {
					continue;
				}
				row.addColumn(new ColumnVO(entry.getKey(), entry.getValue()));
			}

			table.addRow(row);
		}

		return table;
	}

}
