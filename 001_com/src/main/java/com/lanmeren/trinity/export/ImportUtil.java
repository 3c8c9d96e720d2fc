package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.dao.impl.HelpDAOSingleConn;
import com.lanmeren.trinity.dao.impl.JobDAOSingleConn;
import com.lanmeren.trinity.dao.impl.MetadataDAOSignleConn;
import com.lanmeren.trinity.dao.impl.VersionControlImpl;
import com.lanmeren.trinity.db.IDBAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBConnectionCategory;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBDomainResource;
import com.lanmeren.trinity.db.IDBDomainVariable;
import com.lanmeren.trinity.db.IDBExcludeFrequency;
import com.lanmeren.trinity.db.IDBExcludeFrequencyList;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFileSourceCategory;
import com.lanmeren.trinity.db.IDBFreqExclude;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBFrequencyCategory;
import com.lanmeren.trinity.db.IDBFrequencyList;
import com.lanmeren.trinity.db.IDBFrequencyRelation;
import com.lanmeren.trinity.db.IDBGroupMember;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgentList;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobDAGExclude;
import com.lanmeren.trinity.db.IDBJobDependencyRule;
import com.lanmeren.trinity.db.IDBJobExclude;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobFlowExclude;
import com.lanmeren.trinity.db.IDBJobGroup;
import com.lanmeren.trinity.db.IDBJobStream;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.IDBMetaDatabase;
import com.lanmeren.trinity.db.IDBMetaTable;
import com.lanmeren.trinity.db.IDBMetaTableLayout;
import com.lanmeren.trinity.db.IDBMetatableLayoutHistory;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.db.IDBMutexCategory;
import com.lanmeren.trinity.db.IDBMutexJob;
import com.lanmeren.trinity.db.IDBMutexRelation;
import com.lanmeren.trinity.db.IDBNotification;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBPluginlet;
import com.lanmeren.trinity.db.IDBPluginletCategory;
import com.lanmeren.trinity.db.IDBPluginletRelation;
import com.lanmeren.trinity.db.IDBRole;
import com.lanmeren.trinity.db.IDBRoleMember;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.IDBUserGroup;
import com.lanmeren.trinity.db.IDBWorkingCalendar;
import com.lanmeren.trinity.db.IDBWorkingCalendarList;
import com.lanmeren.trinity.db.impl.DBAccessRight;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBConnectionCategory;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBDomainResource;
import com.lanmeren.trinity.db.impl.DBDomainVariable;
import com.lanmeren.trinity.db.impl.DBExcludeFrequency;
import com.lanmeren.trinity.db.impl.DBExcludeFrequencyList;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFileSourceCategory;
import com.lanmeren.trinity.db.impl.DBFreqExclude;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBFrequencyCategory;
import com.lanmeren.trinity.db.impl.DBFrequencyList;
import com.lanmeren.trinity.db.impl.DBFrequencyRelation;
import com.lanmeren.trinity.db.impl.DBGroupMember;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgentList;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobDAGExclude;
import com.lanmeren.trinity.db.impl.DBJobDependencyRule;
import com.lanmeren.trinity.db.impl.DBJobExclude;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobFlowExclude;
import com.lanmeren.trinity.db.impl.DBJobGroup;
import com.lanmeren.trinity.db.impl.DBJobStream;
import com.lanmeren.trinity.db.impl.DBJobVariable;
import com.lanmeren.trinity.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.db.impl.DBMetaTable;
import com.lanmeren.trinity.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.db.impl.DBMetatableLayoutHistory;
import com.lanmeren.trinity.db.impl.DBMutex;
import com.lanmeren.trinity.db.impl.DBMutexCategory;
import com.lanmeren.trinity.db.impl.DBMutexJob;
import com.lanmeren.trinity.db.impl.DBMutexRelation;
import com.lanmeren.trinity.db.impl.DBNotification;
import com.lanmeren.trinity.db.impl.DBNotificationList;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBPluginlet;
import com.lanmeren.trinity.db.impl.DBPluginletCategory;
import com.lanmeren.trinity.db.impl.DBPluginletRelation;
import com.lanmeren.trinity.db.impl.DBRole;
import com.lanmeren.trinity.db.impl.DBRoleMember;
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.db.impl.DBUserGroup;
import com.lanmeren.trinity.db.impl.DBWorkingCalendar;
import com.lanmeren.trinity.db.impl.DBWorkingCalendarList;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBApiAuth;
import com.lanmeren.trinity.streamjob.db.IDBApiAuthRelation;
import com.lanmeren.trinity.streamjob.db.IDBNotificationList;
import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamCluster;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobCategory;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBApi;
import com.lanmeren.trinity.streamjob.db.impl.DBApiAuth;
import com.lanmeren.trinity.streamjob.db.impl.DBApiAuthRelation;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamBroker;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamCluster;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobCategory;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;
import com.lanmeren.trinity.streamjob.service.ViewStreamJobCategoryFullPathService;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Import helper bound to one JDBC Connection. It holds per-table column metadata, the DB accessors
 * and the state for one import run, so each import should use a fresh instance.
 */
public class ImportUtil {
	
	/**
	 * Bare table names that decide which rows of key_column_usage are kept. They are compared
	 * before any schema prefix is added, so a name here matches that table in both the public and
	 * streamjob schemas.
	 */
	protected String[] dbTableName = {"busentity", "busentitycategory", "busentityvariable", "connection", "connectionrelation", "connectioncategory",
			"domain", "domainresource", "domainvariable", "filesource", "filesourcecategory", "filesourcerelation", "frequency", "frequencycategory",
			"frequencylist", "frequencyrelation", "job", "jobcategory", "jobdependencyrule", "jobexecution", "jobexecutionschedule", "jobalert",
			"jobnote", "jobowner", "jobsourcemetatable", "jobstep", "jobstepdm", "jobstream", "jobflow", "jobflowmap", "jobdag", "jobdagmap", "jobtargetmetatable",
			"notification", "notificationlist", "workingcalendar", "workingcalendarlist", "mutex", "mutexjob", "mutexcategory", "mutexrelation",
			"stepstatistic", "jcsagent", "jcsvirtualagent", "jcsvirtualagentlist", "excludefrequency", "excludefrequencylist", "jobexclude", "jobflowexclude", "freqexclude", "trinityuser", "objectalias", "accessright", "metadatabase", "metatable", "metatablelayout", "jobcategoryvariable", "jobvariable", "jobvariableversion", "pluginlet", "pluginletrelation", "pluginletcategory", "streamjob", "jobruntime", "api", "apiauthrelation"
	};
	
	/**
	 * Keys are table names as stored by initDBTablePK: a bare name for public tables, or
	 * "streamjob." plus the name for the streamjob schema. Values are the constraint column names
	 * in the order the query returned them.
	 */
	protected Map<String, List<String>> tablePK = new HashMap<>();
	protected Map<String, List<String>> tableIntegerColumn = new HashMap<>();
	protected Map<String, List<String>> tableBigIntegerColumn = new HashMap<>();
	protected Map<String, List<String>> tableTimestampColumn = new HashMap<>();
	protected Map<String, List<String>> tableBooleanColumn = new HashMap<>();
	
	protected Map<String, String> uidReplaceMap = new HashMap<>();
	protected Map<String, String> connUidReplaceMap = new HashMap<>();
	protected Map<String, String> domainUidReplaceMap = new HashMap<>();
	protected Map<String, String> filesourceUidReplaceMap = new HashMap<>();
	protected Map<String, String> frequencyUidReplaceMap = new HashMap<>();
	protected Map<String, String> wcalendarUidReplaceMap = new HashMap<>();
	protected Map<String, String> mutexUidReplaceMap = new HashMap<>();
	protected Map<String, String> agentUidReplaceMap = new HashMap<>();
	protected Map<String, String> pluginletUidReplaceMap = new HashMap<>();
	
	protected Map<String, String> resourceObjectMsg = new HashMap<>();
	
	
	protected List<String> alreadyInsert = new ArrayList<>();
	protected List<String> alreadyUpdate = new ArrayList<>();
	
	protected Map<String, String> functionResNameMap = new HashMap<>();
	
	protected IVersionControl versionControl = new VersionControlImpl();
		
	protected JobDAOSingleConn jobDAOSingle;
	protected HelpDAOSingleConn helpDAOSingle;
	protected MetadataDAOSignleConn metadataDAOSingle;
	
	protected IDBBusEntity dbBusEntity = new DBBusEntity();
	protected IDBJobCategory dbJobCategory = new DBJobCategory();
	protected IDBJob dbJob = new DBJob();
	protected IDBJobVariable dbJobVariable = new DBJobVariable();
	protected IDBJobFlow dbJobFlow = new DBJobFlow();
	protected IDBJobDAG dbJobDAG = new DBJobDAG();
	protected IDBStreamStreamJob dbStreamJob = DBStreamStreamJob.getInstance();
	protected IDBStreamJobCategory dbStreamJobCategory = DBStreamJobCategory.getInstance();
	protected IDBStreamBroker dbStreamBroker = DBStreamBroker.getInstance();
	protected IDBStreamCluster dbStreamCluster = DBStreamCluster.getInstance();
	protected IDBApi dbStreamApi = DBApi.getInstance();
	protected IDBApiAuth dbApiAuth = DBApiAuth.getInstance(); 
	protected IDBApiAuthRelation dbApiAuthRelation = DBApiAuthRelation.getInstance();
	protected IDBConnection dbConnection = new DBConnection();
	protected IDBConnectionCategory dbConnCatetgory = new DBConnectionCategory();
	protected IDBDomain dbDomain = new DBDomain();
	protected IDBFileSource dbFileSource = new DBFileSource();
	protected IDBFileSourceCategory dbFileSourceCategory = new DBFileSourceCategory();
	protected IDBFrequency dbFrequency = new DBFrequency();
	protected IDBFrequencyList dbFrequencyList = new DBFrequencyList();
	protected IDBFrequencyRelation dbFrequencyRelation = new DBFrequencyRelation();
	protected IDBFrequencyCategory dbFrequencyCategory = new DBFrequencyCategory();
	protected IDBWorkingCalendar dbWorkingCalendar = new DBWorkingCalendar();
	protected IDBWorkingCalendarList dbWorkingCalendarList = new DBWorkingCalendarList();
	protected IDBJCSAgent dbJCSAgent = new DBJCSAgent();
	protected IDBJCSVirtualAgent dbJCSVirtualAgent = new DBJCSVirtualAgent();
	protected IDBJCSVirtualAgentList dbJCSVirtualAgentList = new DBJCSVirtualAgentList();
	protected IDBObjectAlias dbObjectAlias = new DBObjectAlias();
	protected IDBJobDependencyRule dbJobDependencyRule = new DBJobDependencyRule();
	protected IDBJobStream dbJobStream = new DBJobStream();
	protected IDBMutex dbMutex = new DBMutex();
	protected IDBMutexJob dbMutexJob = new DBMutexJob();
	protected IDBMutexCategory dbMutexCategory = new DBMutexCategory();	
	protected IDBMutexRelation dbMutexRelation = new DBMutexRelation();
	protected IDBUser dbUser = new DBUser();
	protected IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
	protected IDBBusEntityVariable dbBusEntityVariable = new DBBusEntityVariable();
	protected IDBJobCategoryVariable dbJobCategoryVariable = new DBJobCategoryVariable();
	protected IDBDomain dbdomain = new DBDomain();
	protected IDBDomainResource dbdomainResource = new DBDomainResource();
	protected IDBDomainVariable dbdomainVariable = new DBDomainVariable();
	protected IDBExcludeFrequency dbExcludeFrequency = new DBExcludeFrequency();
	protected IDBExcludeFrequencyList dbExcludeFrequencyList = new DBExcludeFrequencyList();
	protected IDBJobExclude dbJobExclude = new DBJobExclude();
	protected IDBJobFlowExclude dbJobFlowExclude = new DBJobFlowExclude();
	protected IDBJobDAGExclude dbJobDAGExclude = new DBJobDAGExclude();
	protected IDBFreqExclude dbFreqExclude = new DBFreqExclude();
	protected IDBRole dbRole = new DBRole();
	protected IDBRoleMember dbRoleMember = new DBRoleMember();
	protected IDBUserGroup dbUserGroup = new DBUserGroup();
	protected IDBGroupMember dbGroupMember = new DBGroupMember();
	protected IDBAccessRight dbAccessRight = new DBAccessRight();
	protected IDBMetaDatabase dbMetaDatabase = new DBMetaDatabase();
	protected IDBMetaTable dbMetaTable = new DBMetaTable();
	protected IDBMetaTableLayout dbMetaTableLayout = new DBMetaTableLayout();	
	protected IDBMetatableLayoutHistory dbMetaTableLayoutHistory = new DBMetatableLayoutHistory();
	protected IDBJobGroup dbJobGroup = new DBJobGroup();
	protected IDBNotification dbNotification = new DBNotification();
	protected DBNotificationList dbNotificationList = new DBNotificationList();
	protected IDBPluginlet dbPluginlet = new DBPluginlet();
	protected IDBPluginletRelation dbPluginletRelation = new DBPluginletRelation();
	protected IDBPluginletCategory dbPluginletCategory = new DBPluginletCategory();
	protected com.lanmeren.trinity.streamjob.db.IDBNotification dbStreamJobNotification = com.lanmeren.trinity.streamjob.db.impl.DBNotification.getInstance();
	protected IDBNotificationList dbStreamJobNotificationList = com.lanmeren.trinity.streamjob.db.impl.DBNotificationList.getInstance();

	protected ViewStreamJobCategoryFullPathService streamJobCategoryFullPathService = new ViewStreamJobCategoryFullPathService();
	
	/**
	 * Pattern with a 24-hour clock and no time zone or milliseconds. SimpleDateFormat keeps
	 * mutable state, so this instance must not be shared between threads.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected Connection con;
	protected boolean isResourceByUUID;
	protected String frequencyWCalendarUid;

	protected CheckAccessRight accessRight;
	
	/**
	 * These flags start true in every new instance. Reusing an instance for a second import would
	 * see them in whatever state the first import left them.
	 */
	private boolean isFirstImportResAgent = true;
    
	private boolean isFirstImportResAlias = true;
    
	private boolean isFirstImportResBEVar = true;
    
	private boolean isFirstImportResConnection = true;
    
	private boolean isFirstImportResDomain = true;
    
	private boolean isFirstImportResExcFreq = true;
    
	private boolean isFirstImportResFilesource = true;
    
	private boolean isFirstImportResFrequency = true;
    
	private boolean isFirstImportResGroup = true;
    
	private boolean isFirstImportResMutex = true;
    
	private boolean isFirstImportResPermission = true;
    
	private boolean isFirstImportResRole = true;
    
	private boolean isFirstImportResUser = true;
    
	private boolean isFirstImportResVAgent = true;
    
	private boolean isFirstImportResWCalendar = true;
    
	private boolean isFirstImportResPluginlet = true;

	private boolean checkNotificationColumn = false;
	private boolean notificationColumnFlag = false;

	public ImportUtil(Connection con, String resourceMatchMode, CheckAccessRight accessRight)
    {
        // A null metaData makes the other constructor read the table metadata from the database
        // through con.
        this(con, resourceMatchMode, accessRight, null);
    }

    
	/**
	 * Every DAO built here shares the same Connection. Their work therefore runs in whatever
	 * transaction and auto-commit mode the caller set on con.
	 */
	public ImportUtil(Connection con, String resourceMatchMode, CheckAccessRight accessRight, ImportMetaData metaData) {
		this.con = con;
		this.accessRight = accessRight;
		// Only the exact, case-sensitive string "name" switches to name matching. A null mode or
		// any other value, including "Name", selects UUID matching.
		this.isResourceByUUID = !"name".equals(resourceMatchMode);
		jobDAOSingle = new JobDAOSingleConn(con);
		helpDAOSingle = new HelpDAOSingleConn(con);
		metadataDAOSingle = new MetadataDAOSignleConn(con);
		// With metaData given, no metadata query runs. putAll copies only the map entries, so the
		// List values are the same objects the metadata maps hold, and changing one of those lists
		// changes both.
		if(metaData != null) {
			tablePK.putAll(metaData.getTablePK());
	        tableIntegerColumn.putAll(metaData.getTableIntegerColumn());
	        tableBigIntegerColumn.putAll(metaData.getTableBigIntegerColumn()); 
	        tableTimestampColumn.putAll(metaData.getTableTimestampColumn());
	        tableBooleanColumn.putAll(metaData.getTableBooleanColumn());
	        functionResNameMap.putAll(metaData.getFunctionResNameMap());
		}
		else {
			// Without cached metadata, the primary-key, number-column and function maps are built
			// from the live database.
			initDBTablePK();
			initDBTableNumberColumn();
			initFunctionMap();
		}
	}
	
	/**
	 * Fills tablePK from information_schema for the tables named in dbTableName, covering the
	 * public and streamjob schemas. Entries are appended, so calling it again on the same instance
	 * adds the same columns a second time.
	 */
	public void initDBTablePK() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
            List<String> dbTableNameList = Arrays.asList(dbTableName);
			// Only the public and streamjob schemas are read. Tables in any other schema never get
			// an entry, even when their name is in dbTableName.
			ps = con.prepareStatement("select * from information_schema.key_column_usage where table_schema in ('public', 'streamjob')");
			rs = ps.executeQuery();
			while(rs.next()) {
				String tName = rs.getString("table_name");
				String cName = rs.getString("column_name");
				String schema = rs.getString("table_schema");
                // The filter uses the bare name from the row, before the schema prefix below is
                // applied.
                if(!dbTableNameList.contains(tName)) {
                    continue;
                }
				// The prefix keeps a streamjob table apart from a public table of the same name.
				// For example, table "api" in schema streamjob is stored under "streamjob.api",
				// while the public one stays "api".
				if("streamjob".equals(schema)) {
					tName = "streamjob." + tName;
				}
				List<String> keyList = tablePK.get(tName);
				// The list is created on the first column seen for a table. A key made of several
				// columns adds one entry per row, e.g. two rows for one table give a list of two
				// names.
				if(keyList == null) {
					keyList = new ArrayList<>();
					tablePK.put(tName, keyList);
				}
				keyList.add(cName);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			// The ResultSet is closed before the statement that produced it. Each is null-checked
			// because either may not exist if prepareStatement or executeQuery threw.
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
