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
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.net.InetAddress;
import java.sql.DatabaseMetaData;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import java.util.Vector;
import java.util.Map.Entry;
import com.lanmeren.trinity.streamjob.db.model.ViewStreamJobFullPathDTO;
import com.lanmeren.trinity.jfdserver.Context;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.db.IDBNotificationList2018;
import com.lanmeren.trinity.db.impl.DBNotificationList2018;
import java.util.HashSet;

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
			ps = con.prepareStatement("select kcu.* from information_schema.key_column_usage kcu join information_schema.table_constraints tc on kcu.constraint_schema = tc.constraint_schema and kcu.constraint_name = tc.constraint_name where tc.constraint_type = 'PRIMARY KEY' and kcu.table_schema in ('public', 'streamjob')");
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

	public void initDBTableNumberColumn() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			DatabaseMetaData metaData = con.getMetaData();
			for (int i = 0; i < dbTableName.length; i++) {
				String tableName = dbTableName[i];
				rs = metaData.getColumns(con.getCatalog(), null, tableName, null);
				while (rs.next()) {
					String dataType = rs.getString("TYPE_NAME");
					String columnName = rs.getString("COLUMN_NAME");
					String schema = rs.getString("TABLE_SCHEM");
					String tableNameKey = tableName;
					if ("streamjob".contentEquals(schema)) {
						tableNameKey = "streamjob." + tableName;
					}
					if ("int2".equals(dataType) || "int4".equals(dataType)) {
						List<String> intColumnList = tableIntegerColumn.get(tableNameKey);
						if (null == intColumnList) {
							intColumnList = new ArrayList<>();
							tableIntegerColumn.put(tableNameKey, intColumnList);
						}
						intColumnList.add(columnName);
					} else if ("int8".equals(dataType)) {
						List<String> intColumnList = tableBigIntegerColumn.get(tableNameKey);
						if (null == intColumnList) {
							intColumnList = new ArrayList<>();
							tableBigIntegerColumn.put(tableNameKey, intColumnList);
						}
						intColumnList.add(columnName);
					} else if (dataType.indexOf("timestamp") != -1) {
						List<String> tsColumnList = tableTimestampColumn.get(tableNameKey);
						if (null == tsColumnList) {
							tsColumnList = new ArrayList<>();
							tableTimestampColumn.put(tableNameKey, tsColumnList);
						}
						tsColumnList.add(columnName);
					} else {
						if ("bool".equalsIgnoreCase(dataType)) {
							List<String> bColumnList = tableBooleanColumn.get(tableNameKey);
							if (null == bColumnList) {
								bColumnList = new ArrayList<>();
								tableBooleanColumn.put(tableNameKey, bColumnList);
							}
							bColumnList.add(columnName);
						}
					}
				}
				rs.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != rs) {
					rs.close();
				}
				if (null != ps) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void initFunctionMap() {
		functionResNameMap.put("function-aliasref", "Resource Alias");
		functionResNameMap.put("function-connection", "Resource Connection");
		functionResNameMap.put("function-domain", "Resource Domain");
		functionResNameMap.put("function-entityvar", "Resource Business Entity Variable");
		functionResNameMap.put("function-extrule", "Resource External Rule");
		functionResNameMap.put("function-filesource", "Resource File Source");
		functionResNameMap.put("function-frequency", "Resource Frequency");
		functionResNameMap.put("function-jcsagent", "Resource JCS Agent");
		functionResNameMap.put("function-metadata", "Resource Metadata");
		functionResNameMap.put("function-performance", "Resource Performance");
		functionResNameMap.put("function-profile", "Resource Profile");
	}

	public void addVersion(String type, String jobUid, String useruid, String ip) {
		try {
			if (null == ip) {
				ip = InetAddress.getLocalHost().getHostAddress();
			}
		} catch (Exception e) {
			ip = "Unknown Host";
		}
		try {
			versionControl.insertVersionAboutDataForCheckIn(type, jobUid, useruid, ip, sdf.format(new Date()),
					"Import util check in");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAutoCommit(Boolean b) {
		try {
			con.setAutoCommit(b);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void commit() {
		try {
			con.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public Savepoint getSavePoint() {
		Savepoint sp = null;
		try {
			sp = con.setSavepoint();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sp;
	}

	public void rollback(Savepoint sp) {
		try {
			con.rollback(sp);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean checkRecordIsExist(String tableName, Map<String, String> columns) {
		boolean bRet = false;
		List<String> pkColumns = tablePK.get(tableName.toLowerCase());
		List<String> integerList = null;
		List<String> bigIntegerList = null;
		List<String> tsList = null;
		List<String> booleanList = null;
		if (null == pkColumns) {
			return false;
		}
		integerList = tableIntegerColumn.get(tableName.toLowerCase());
		bigIntegerList = tableBigIntegerColumn.get(tableName.toLowerCase());
		tsList = tableTimestampColumn.get(tableName.toLowerCase());
		booleanList = tableBooleanColumn.get(tableName.toLowerCase());
		StringBuffer sb = new StringBuffer();
		sb.append("Select 1 From " + tableName + " Where ");
		for (String column : pkColumns) {
			sb.append(column + " = ? And ");
		}
		sb.delete(sb.length() - 4, sb.length());
		sb.append(";");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement(sb.toString());
			int i = 1;
			for (String colName : pkColumns) {

				String strValue = columns.get(colName);
				if (null != integerList && integerList.contains(colName.toLowerCase())) {
					int intValue = 0;
					if (null != strValue && !strValue.isEmpty()) {
						intValue = Integer.valueOf(strValue);
					}
					ps.setInt(i++, intValue);
				} else if (null != bigIntegerList && bigIntegerList.contains(colName.toLowerCase())) {
					double intValue = 0;
					if (null != strValue && !strValue.isEmpty()) {
						intValue = Double.valueOf(strValue);
					}
					ps.setDouble(i++, intValue);
				} else if (null != tsList && tsList.contains(colName.toLowerCase())) {
					Timestamp ts = new Timestamp(new Date().getTime());
					if (null != strValue && !strValue.isEmpty()) {
						try {
							ts = new Timestamp(sdf.parse(strValue).getTime());
						} catch (ParseException e) {
						}
					}
					ps.setTimestamp(i++, ts);
				} else if (null != booleanList && booleanList.contains(colName.toLowerCase())) {
					boolean bValue = false;
					if (null != strValue && !strValue.isEmpty()) {
						bValue = Boolean.valueOf(strValue).booleanValue();
					}
					ps.setBoolean(i++, bValue);
				} else {
					ps.setString(i++, strValue);
				}
			}
			rs = ps.executeQuery();
			if (rs.next() && "1".equals(rs.getString(1))) {
				bRet = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != rs) {
					rs.close();
				}
				if (null != ps) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return bRet;
	}

	private String getInsertSQL(String tableName, Set<String> columnName) {
		StringBuffer sb = new StringBuffer();
		sb.append("Insert into " + tableName + " (");
		for (String column : columnName) {
			sb.append(column + ",");
		}
		sb.delete(sb.length() - 1, sb.length());
		sb.append(") Values (");
		for (int i = 0; i < columnName.size(); i++) {
			sb.append("?,");
		}
		sb.delete(sb.length() - 1, sb.length());
		sb.append(");");
		return sb.toString();
	}

	public boolean jobIsExistByName(String busEntityName, String categoryName, String jobName) {
		Map<String, Object> record = new HashMap<>();
		try {
			dbBusEntity.getRecordByName(con, busEntityName, record);
			if (0 == record.size()) {
				return false;
			}
			if (null == categoryName) {
				return true;
			}
			String entityUid = (String) record.get("BusEntityUID");
			record.clear();
			dbJobCategory.getRecordByNameInEntity(con, entityUid, categoryName, record);
			if (0 == record.size()) {
				return false;
			}
			if (null == jobName) {
				return true;
			}
			String cateUid = (String) record.get("CategoryUID");
			record.clear();
			dbJob.getRecordByNameInCategory(con, cateUid, jobName, record);
			if (record.size() != 0) {
				return true;
			}
			return false;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return true;
	}

	public String getLastUidByName(String busEntityName, String categoryName, String name, String type) {
		Map<String, Object> record = new HashMap<>();
		try {
			if ("global".equals(busEntityName.trim())) {
				return "global";
			}
			dbBusEntity.getRecordByName(con, busEntityName, record);
			if (0 == record.size()) {
				return null;
			}
			String entityUid = (String) record.get("BusEntityUID");
			if (null == categoryName) {
				return entityUid;
			}
			record.clear();
			dbJobCategory.getRecordByNameInEntity(con, entityUid, categoryName, record);
			if (0 == record.size()) {
				return null;
			}
			String cateUid = (String) record.get("CategoryUID");
			if (null == name) {
				return cateUid;
			}
			if ("J".equals(type)) {
				record.clear();
				dbJob.getRecordByNameInCategory(con, cateUid, name, record);
				if (0 == record.size()) {
					return null;
				}
				return (String) record.get("JobUID");
			} else if ("F".equals(type)) {
				record.clear();
				dbJobFlow.getRecordByNameInCategory(con, cateUid, name, record);
				if (0 == record.size()) {
					return null;
				}
				return (String) record.get("JobFlowUID");
			}  else if ("DAG".equalsIgnoreCase(type)) {
				record.clear();
				dbJobDAG.getRecordByNameInCategory(con, cateUid, name, record);
				if (0 == record.size()) {
					return null;
				}
				return (String) record.get("JobDAGUID");
			}  else {
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String checkConnectionResource(ImportXMLUtil resourceUtil, OptionSetting opt, List<String> connList) {
		StringBuffer sb = new StringBuffer();
		if (connList.size() == 0) {
			// proceed
		} else if (accessRight.checkAddRight("function-connection")) {
			// proceed
		} else if (accessRight.checkModifyRight("function-connection")) {
			// proceed
		} else {
			if (isFirstImportResConnection) {
				isFirstImportResConnection = false;
				return "\t-You don't have permission to add/update connection.\n";
			}
			return "";
		}
		Integer conType = opt.getConnectionMode();
		for (String conUid : connList) {
			if (conUid.startsWith("$")) {
				continue;
			}
			List<TableVO> conTables = resourceUtil.getConnection(conUid);
			if (OptionSetting.OVERWRITE == conType) {
				if (alreadyUpdate.contains("Conn" + conUid)) {
					sb.append(resourceObjectMsg.get("Conn" + conUid));
					continue;
				}
				sb.append(overwriteConnection(conTables, conUid));
				alreadyUpdate.add("Conn" + conUid);
			} else if (OptionSetting.NO_CHANGE == conType) {
				return "";
			} else {
				if (alreadyInsert.contains("Conn" + conUid)) {
					sb.append(resourceObjectMsg.get("Conn" + conUid));
					continue;
				}
				sb.append(insertConnection(conTables, conUid));
				alreadyInsert.add("Conn" + conUid);
			}
			resourceObjectMsg.put("Conn" + conUid, sb.toString());
		}
		return sb.toString();
	}

	private String insertConnection(List<TableVO> tables, String uid) {
		Map<String, Object> record = new HashMap<>();
		try {
			String conName = "";
			String conuid = "";
			String connCateUid = "";
			if (isResourceByUUID) {
				dbConnection.getRecord(con, uid, record);
				if (record.size() != 0) {
					conName = record.get("ConnectionName").toString();
					return "\t-Connection [" + conName + "] already exist, can not add.\n";
				}
				for (TableVO table : tables) {
					String tableName = table.getTableName();
					if ("Connection".equals(tableName)) {
						conName = table.getRow().get(0).getMapColumns().get("connectionname");
						break;
					}
				}
				record.clear();
				dbConnection.getRecordByName(con, conName, record);
				if (record.size() != 0) {
					return "\t-Connection [" + conName + "] name duplicate, can not add.\n";
				}
				conuid = uid;
			} else {
				for (TableVO table : tables) {
					String tableName = table.getTableName();
					if ("Connection".equals(tableName)) {
						conName = table.getRow().get(0).getMapColumns().get("connectionname");
						conuid = table.getRow().get(0).getMapColumns().get("connectionuid");
					} else if ("ConnectionCategory".equals(tableName)) {
						Map<String, String> columnMap = table.getRow().get(0).getMapColumns();
						connCateUid = columnMap.get("conncategoryuid");
						String connCateName = columnMap.get("conncategoryname");
						record.clear();
						dbConnCatetgory.getRecordByName(con, connCateName, record);
						if (record.size() != 0) {
							connCateUid = (String) record.get("ConnCategoryUID");
							continue;
						}
						record.clear();
						dbConnCatetgory.getRecord(con, connCateUid, record);
						if (record.size() != 0) {
							connCateUid = UUID.randomUUID().toString();
						}
					}
				}
				record.clear();
				dbConnection.getRecordByName(con, conName, record);
				if (record.size() != 0) {
					String targetConnUid = record.get("ConnectionUID").toString();
					connUidReplaceMap.put(uid, targetConnUid);
					return "\t-Connection [" + conName + "] already exist, can not add.\n";
				}
				record.clear();
				dbConnection.getRecord(con, conuid, record);
				if (record.size() != 0) {
					String newConuid = UUID.randomUUID().toString();
					connUidReplaceMap.put(conuid, newConuid);
					conuid = newConuid;
				}
			}
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					if (null != columnMap.get("connectionuid")) {
						columnMap.put("connectionuid", conuid);
					}
					if (null != columnMap.get("conncategoryuid")) {
						columnMap.put("conncategoryuid", connCateUid);
					}
					if (!checkRecordIsExist(tablename, columnMap)) {
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Connection [" + conName + "] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	private String overwriteConnection(List<TableVO> tables, String uid) {
		Map<String, Object> record = new HashMap<>();
		try {
			String conName = "";
			for (TableVO table : tables) {
				String tableName = table.getTableName();
				if ("Connection".equals(tableName)) {
					conName = table.getRow().get(0).getMapColumns().get("connectionname");
					break;
				}
			}
			String targetUid = "";
			if (isResourceByUUID) {
				dbConnection.getRecord(con, uid, record);
				if (0 == record.size()) {
					return "\t-Connection [" + conName + "] does not exist, can not overwrite.\n";
				}
				targetUid = uid;
			} else {
				dbConnection.getRecordByName(con, conName, record);
				if (0 == record.size()) {
					return "\t-Connection [" + conName + "] does not exist, can not overwrite.\n";
				}
				String targetConnUid = record.get("ConnectionUID").toString();
				connUidReplaceMap.put(uid, targetConnUid);
				targetUid = targetConnUid;
			}
			try {
				dbConnection.delete(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					if (!"Connection".equals(tablename)) {
						continue;
					}
					if (null != columnMap.get("connectionuid")) {
						columnMap.put("connectionuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			return "\t+Connection [" + conName + "] overwrite success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	//import domain resource
	public String checkDomainResource(ImportXMLUtil resourceUtil, OptionSetting opt, String domainUid) {
		// Returns the message for this domain. A domain already handled returns its cached
		// message. With NO_CHANGE it returns "" and caches nothing.
		StringBuffer sb = new StringBuffer();		
		// Either add or modify right is enough to continue, whatever the chosen mode.
		if(!accessRight.checkAddRight("function-domain")&& !accessRight.checkModifyRight("function-domain") ) {
			if(isFirstImportResDomain) {
				isFirstImportResDomain = false;				
				return "	-You don't have permission to add/update domain.\n";
			}else {
				return "";
			}			
		}
		Integer domainType = opt.getDomainMode();		
		List<TableVO> domainTables = resourceUtil.getDomain(domainUid);
        if(OptionSetting.OVERWRITE == domainType) {
        	if(alreadyUpdate.contains("Domain" + domainUid)) {
    			return resourceObjectMsg.get("Domain" + domainUid);
    		}
        	sb.append(overwriteDomain(domainTables, domainUid));
        	alreadyUpdate.add("Domain" + domainUid);       	
        }else if(OptionSetting.UPDATE == domainType) {
        	if(alreadyUpdate.contains("Domain" + domainUid)) {
    			return resourceObjectMsg.get("Domain" + domainUid);
    		}
        	sb.append(updateDomain(domainTables, domainUid));
        	alreadyUpdate.add("Domain" + domainUid);
        }else if(OptionSetting.NO_CHANGE == domainType) {
        	return "";
        }else if(OptionSetting.ONLY_INSERT == domainType) {
        	 if(alreadyInsert.contains("Domain" + domainUid)) {
     			return resourceObjectMsg.get("Domain" + domainUid);
     		}
        	 sb.append(onlyInsertDomain(domainTables, domainUid));
        	 alreadyInsert.add("Domain" + domainUid);
        }else {
        	 if(alreadyInsert.contains("Domain" + domainUid)) {
     			return resourceObjectMsg.get("Domain" + domainUid);
     		}
        	 sb.append(insertDomain(domainTables, domainUid));
        	 alreadyInsert.add("Domain" + domainUid);
        }
        
		// The message is cached even when it is "" after an SQLException, so that domain is never
		// retried in this run.
		resourceObjectMsg.put("Domain" + domainUid, sb.toString());			
        
		return sb.toString();
	}
	//insert
    private String insertDomain(List<TableVO>  tables ,String uid) {
    	Map<String, Object> record = new HashMap<String, Object>(); 
    	try{    		
    		String name = "";
    	    String dmuid = "";
	    	if(isResourceByUUID) {
		    	dbDomain.getRecord(con, uid, record);		    	
		    	if(record.size()!=0) {
		    		name = record.get("Name").toString();					
					return "	-Domain [" + name + "] already exist, can not add.\n";
		    	}
		    	
		    	for(TableVO table:tables) {
	    	    	String tableName = table.getTableName();	    	    	
	    	    	if("Domain".equals(tableName)) {		    	    		
	    	    		// The name comes from the first row of the first "Domain" table. If there
	    	    		// is no such table, name stays "".
	    	    		name = table.getRow().get(0).getMapColumns().get("name");
	    	    		break;
	    	    	}
	        	}
		    	
		    	Map<String, Object> dmrecord = new HashMap<String, Object>();
		    	dbDomain.getRecordByName(con, name, dmrecord);		    	
		    	if(dmrecord.size()!=0) {					
					return "	-Domain [" + name + "] name duplicate, can not be add.\n";
		    	} 		    	
		    	dmuid = uid;
	    	}else {	    	   		
		        	for(TableVO table:tables) {
		    	    	String tableName = table.getTableName();	    	    	
		    	    	if("Domain".equals(tableName)) {		    	    		
		    	    		name = table.getRow().get(0).getMapColumns().get("name");
		    	    		dmuid = table.getRow().get(0).getMapColumns().get("domainuid");
		    	    		break;
		    	    	}
		        	}
		    	record.clear();
		    	dbDomain.getRecordByName(con, name, record);		    	
		    
		    	if(record.size()!=0) {
		    		String targetDomainUid = record.get("DomainUID").toString();
		    		// The insert is refused, but later references to this source uid still resolve
		    		// to the domain already in the target.
		    		domainUidReplaceMap.put(uid,targetDomainUid);		
					return "	-Domain [" + name + "] already exist, can not be add.\n";
		    	}else { 	
		    		record.clear();
		    		dbDomain.getRecord(con, dmuid, record);
		    		if(record.size()!=0) {	    			
		    			String newDmUid = UUID.randomUUID().toString();
		    			// Rows in every table that carry domainuid are rewritten below to the new
		    			// UUID, so they stay linked to the new domain.
		    			domainUidReplaceMap.put(dmuid, newDmUid);		    			
		    			dmuid = newDmUid;		    			
		    		} 	    		
		    	}
	    	}
	    	
	    	for(TableVO table:tables) {
    	    	String tablename = table.getTableName();    	    	
    	    	for(RowVO row:table.getRow()) {
    	    		Map<String, String> columnMap = row.getMapColumns();
    	    		// Only rows that already have a domainuid column get it; other rows are left
    	    		// unchanged.
    	    		if(columnMap.get("domainuid")!=null) {
    	    			columnMap.put("domainuid", dmuid);    	    			
    	    		}					
    	    		// Rows already in the target are skipped, so rerunning the import adds nothing
    	    		// twice.
    	    		if(!checkRecordIsExist(tablename, columnMap)) {
    	    			insertTable(tablename, columnMap);
    	    		}   	    		
    	    	}
		    }		    
    		return "	+Domain [" + name + "] add success.\n";
    	}catch(SQLException e) {
    		e.printStackTrace();
    	} 
    	
    	return "";
    }
    //OVERWRITE
    private String overwriteDomain(List<TableVO>  tables, String uid) {
    	Map<String, Object> record = new HashMap<String, Object>(); 
    	try{
    		String domainName = "";    	    
	        for(TableVO table:tables) {
		    	String tableName = table.getTableName();	    	    	
		    	if("Domain".equals(tableName)) {		    	    		
		    		domainName = table.getRow().get(0).getMapColumns().get("name");
		    		break;
		    	} 
	        }
	        String targetUid = "";
	        if(isResourceByUUID) {
	        	dbDomain.getRecord(con, uid, record);
	        	if(record.size()==0) {
	        		return "	-Domain [" + domainName + "] does not exist, can not be overwrite.\n";
	        	}        	
	        	targetUid = uid;
	        }else {
	        	Map<String, Object> dmrecord = new HashMap<String, Object>();
	        	dbDomain.getRecordByName(con, domainName, dmrecord);	
	        	if(dmrecord.size()==0) {
	        		return "	-Domain [" + domainName + "] does not exist, can not be overwrite.\n";
	        	}
	        	String targetDomainUid = dmrecord.get("DomainUID").toString();
	        	domainUidReplaceMap.put(uid, targetDomainUid);
	        	targetUid = targetDomainUid; 
	        } 	
	        // A failed delete is only printed, and the inserts below still run.
	        try{
	        	 dbdomain.delete(con, targetUid);
	             dbdomainResource.delete(con, targetUid);
	             dbdomainVariable.delete(con, targetUid);
	        }catch(Exception e){
		    	 e.printStackTrace();
		     }	        
	        for(TableVO table:tables) {
    	    	String tablename = table.getTableName();    	    	
    	    	for(RowVO row:table.getRow()) {
    	    		Map<String, String> columnMap = row.getMapColumns();			  				
					if(columnMap.get("domainuid")!=null) {
						columnMap.put("domainuid", targetUid);		    	    			
					}					
    	    		insertTable(tablename, columnMap);
    	    	}
		    }		
    		return "	+Domain [" + domainName + "] overwrite success.\n";
    	}catch(SQLException e) {
    		e.printStackTrace();
    	} 
    	
    	return "";
    }
    //UPDATE, For domain add variable and resource
    private String updateDomain(List<TableVO>  tables, String uid) {
    	Map<String, Object> record = new HashMap<String, Object>(); 
    	try{
    		String domainName = "";
	        for(TableVO table:tables) {
		    	String tableName = table.getTableName();	    	    	
		    	if("Domain".equals(tableName)) {		    	    		
		    		domainName = table.getRow().get(0).getMapColumns().get("name");
		    		break;
		    	} 
	        }   
	        String targetUid = "";    
	        if(isResourceByUUID) {
	        	dbDomain.getRecord(con, uid, record);
	        	if(record.size()==0) {
	    			return "	-Domain [" + domainName + "] does not exist, can not be update.\n";
	        	}  
	        	targetUid = uid;
	        }else {
	        	Map<String, Object> dmrecord = new HashMap<String, Object>();
	        	dbDomain.getRecordByName(con, domainName, dmrecord);
	        	if(dmrecord.size()==0) {
	    			return "	-Domain [" + domainName + "] does not exist, can not be update.\n";
	        	}
	        	String targetDomainUid = dmrecord.get("DomainUID").toString();
	        	domainUidReplaceMap.put(uid, targetDomainUid);
	        	targetUid = targetDomainUid;
	        }
	        Vector<Map<String, Object>> dmResource = new Vector<Map<String, Object>>();
	    	Vector<Map<String, Object>> dmVariable = new Vector<Map<String, Object>>();
	    	
	    	Map<String, Map<String, Object>> dmResourceMap = new HashMap<String, Map<String, Object>>();
	    	Map<String, Map<String, Object>> dmVariableMap = new HashMap<String, Map<String, Object>>();
	    	// Existing resources and variables must be read before their delete, or the entries to
	    	// keep would be lost.
	    	try{
	        	dbdomain.delete(con, targetUid);
	            dbdomainResource.getRecords(con, targetUid, dmResource);            
	            dbdomainResource.delete(con, targetUid);
	            
	            dbdomainVariable.getRecordsByUID(con, targetUid, dmVariable);
	            dbdomainVariable.delete(con, targetUid);
	            for(Map<String, Object> dr : dmResource) {
	            	// If two existing rows share a name, the later one replaces the earlier, so
	            	// only one is put back.
	            	String name = (String) dr.get("ResourceName");
	            	dmResourceMap.put(name, dr);
	            }
	            for(Map<String, Object> dv : dmVariable) {
	            	String name = (String) dv.get("VariableName");
	            	dmVariableMap.put(name, dv);
	            }
	        }catch(Exception e){
		    	 e.printStackTrace();
		     }
	        
	        for(TableVO table:tables) {
    	    	String tablename = table.getTableName();    	    	
    	    	for(RowVO row:table.getRow()) {
    	    		Map<String, String> columnMap = row.getMapColumns();
    	    		if("DomainResource".equals(tablename)) {
		    			// An XML entry with the same name replaces the existing one, so drop it
		    			// from the put-back set.
		    			dmResourceMap.remove(columnMap.get("resourcename"));
		    		}else if("DomainVariable".equals(tablename)) {
		    			dmVariableMap.remove(columnMap.get("variablename"));
		    		}
					if(columnMap.get("domainuid")!=null) {
						columnMap.put("domainuid", targetUid);		    	    			
					}					
    	    		insertTable(tablename, columnMap);
    	    	}
		    }
	        // Put-back rows keep their own domainuid from the database. Keys are lowercased to
	        // match the lower-case column names used for XML rows, e.g. "ResourceName" becomes
	        // "resourcename".
	        for(Map.Entry<String, Map<String,Object>> entry : dmResourceMap.entrySet()) {
        		Map<String,Object> dr = entry.getValue();        		
        		Map<String, String> columnMap = new HashMap<String, String>();
         	   	for(Map.Entry<String, Object> en : dr.entrySet()) {
         	   		columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());	
         	   	}
        		insertTable("DomainResource", columnMap);  
        	}
	        for(Map.Entry<String, Map<String,Object>> entry : dmVariableMap.entrySet()) {
	        	Map<String,Object> dv = entry.getValue();        		
        		Map<String, String> columnMap = new HashMap<String, String>();
         	   	for(Map.Entry<String, Object> en : dv.entrySet()) {
         	   		columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());	
         	   	}
        		insertTable("DomainVariable", columnMap);
        	}
	        
    		return "	+Domain [" + domainName + "] update success.\n";
    	}catch(SQLException e) {
    		e.printStackTrace();
    	} 
    	
    	return "";
    }

    //For domain add variable and resource
    private String onlyInsertDomain(List<TableVO>  tables, String uid) {
    	Map<String, Object> record = new HashMap<String, Object>(); 
    	try{
    		String domainName = "";
	        for(TableVO table:tables) {
		    	String tableName = table.getTableName();	    	    	
		    	if("Domain".equals(tableName)) {		    	    		
		    		domainName = table.getRow().get(0).getMapColumns().get("name");
		    		break;
		    	} 
	        }
	        String targetUid = "";    
	        if(isResourceByUUID) {
	        	dbDomain.getRecord(con, uid, record);
	        	if(record.size()==0) {
	    			return "	-Domain [" + domainName + "] does not exist, can not be update.\n";
	        	} 
	        	targetUid = uid;
	        }else {
	        	Map<String, Object> dmrecord = new HashMap<String, Object>();
	        	dbDomain.getRecordByName(con, domainName, dmrecord);
	        	if(dmrecord.size()==0) {
	    			return "	-Domain [" + domainName + "] does not exist, can not be update.\n";
	        	}
	        	String targetDomainUid = dmrecord.get("DomainUID").toString();
	        	domainUidReplaceMap.put(uid, targetDomainUid);	 
	        	targetUid = targetDomainUid;
	        }
	        Vector<Map<String, Object>> dmResource = new Vector<Map<String, Object>>();
	    	Vector<Map<String, Object>> dmVariable = new Vector<Map<String, Object>>();
	    	
	    	Map<String, Map<String, Object>> dmResourceMap = new HashMap<String, Map<String, Object>>();
	    	Map<String, Map<String, Object>> dmVariableMap = new HashMap<String, Map<String, Object>>();
	    	try{
	        	dbdomain.delete(con, targetUid);
	            dbdomainResource.getRecords(con, targetUid, dmResource);            
	            dbdomainResource.delete(con, targetUid);
	            
	            dbdomainVariable.getRecordsByUID(con, targetUid, dmVariable);
	            dbdomainVariable.delete(con, targetUid);
	            for(Map<String, Object> dr : dmResource) {
	            	String name = (String) dr.get("ResourceName");
	            	dmResourceMap.put(name, dr);
	            }
	            for(Map<String, Object> dv : dmVariable) {
	            	String name = (String) dv.get("VariableName");
	            	dmVariableMap.put(name, dv);
	            }
	        }catch(Exception e){
		    	 e.printStackTrace();
		     }
	        
	        for(TableVO table:tables) {
    	    	String tablename = table.getTableName();    	    	
    	    	for(RowVO row:table.getRow()) {
    	    		Map<String, String> columnMap = row.getMapColumns();
    	    		if("DomainResource".equals(tablename)) {
    	    			// The name is left in dmResourceMap, so the existing row is the one
    	    			// reinserted below.
    	    			if(dmResourceMap.containsKey(columnMap.get("resourcename"))) {
		    				continue;
		    			}
		    		}else if("DomainVariable".equals(tablename)) {
		    			if(dmVariableMap.containsKey(columnMap.get("variablename"))) {
		    				continue;
		    			}
		    		}
					if(columnMap.get("domainuid")!=null) {
						columnMap.put("domainuid", targetUid);		    	    			
					}					
    	    		insertTable(tablename, columnMap);
    	    	}
		    } 
	        
	        for(Map.Entry<String, Map<String,Object>> entry : dmResourceMap.entrySet()) {
	        	Map<String,Object> dr = entry.getValue();        		
        		Map<String, String> columnMap = new HashMap<String, String>();
        		for(Map.Entry<String, Object> en : dr.entrySet()) {
         	   		columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());	
         	   	}
        		insertTable("DomainResource", columnMap);  
        	}
	        for(Map.Entry<String, Map<String,Object>> entry : dmVariableMap.entrySet()) {
	        	Map<String,Object> dv = entry.getValue();        		
        		Map<String, String> columnMap = new HashMap<String, String>();
        		for(Map.Entry<String, Object> en : dv.entrySet()) {
         	   		columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());	
         	   	}
        		insertTable("DomainVariable", columnMap);
        	}
	        
    		return "	+Domain [" + domainName + "] only insert success.\n";
    	}catch(SQLException e) {
    		e.printStackTrace();
    	} 
    	
    	return "";
    } 

    //resolve filesource
    public String checkFileSourceResource(ImportXMLUtil resourceUtil, OptionSetting opt, String fsUid) {
    	// Same caching and once-only permission message as checkDomainResource, keyed "FS" + uid.
    	// Every mode other than OVERWRITE and NO_CHANGE, UPDATE and ONLY_INSERT included, goes to
    	// insertFilesource.
    	StringBuffer sb = new StringBuffer();
    	if(!accessRight.checkAddRight("function-filesource")&&!accessRight.checkModifyRight("function-filesource")) {
    		if(isFirstImportResFilesource) {
    			isFirstImportResFilesource = false;
				return "	-You don't have permission to add/update filesource.\n";
			}else {
				return "";
			}			
		}
    	Integer filesourceType = opt.getFilesourceMode();     			
    	List<TableVO> fsTables = resourceUtil.getFileSource(fsUid);
    	if(OptionSetting.OVERWRITE == filesourceType) {
    		if(alreadyUpdate.contains("FS" + fsUid)) {
    			return resourceObjectMsg.get("FS" + fsUid);
    		}
    		sb.append(overwriteFilesource(fsTables, fsUid, resourceUtil, opt));
    		alreadyUpdate.add("FS" + fsUid);
    	}else if(OptionSetting.NO_CHANGE == filesourceType) {
    		return "";
    	}else {
    		if(alreadyInsert.contains("FS" + fsUid)) {
    			return resourceObjectMsg.get("FS" + fsUid);
    		}
    		sb.append(insertFilesource(fsTables, fsUid,resourceUtil, opt));
    		alreadyInsert.add("FS" + fsUid);
    	}
    	resourceObjectMsg.put("FS" + fsUid, sb.toString());    	
    	return sb.toString();
    }
    /**
     * Adds a file source under the same uid/name rules as insertDomain. By name, its category is
     * resolved too: one that exists by name is reused, otherwise a taken category uid gets a fresh
     * UUID. No remap is recorded for the category.
     */
    private String insertFilesource(List<TableVO>  tables, String uid, ImportXMLUtil resourceUtil, OptionSetting opt) {
    	Map<String, Object> record = new HashMap<String, Object>(); 
    	try{
    		String name = "";
    		String fsuid = "";	
    		String fsCateUid = "";
    		if(isResourceByUUID) {
		    	dbFileSource.getRecord(con, uid, record);		    	
		    	if(record.size()!=0) {
		    		name = record.get("FileSourceName").toString();		    		
		    		return "	-FileSource [" + name + "] already exist, can not be add.\n";
		    	}
		    	for(TableVO table:tables) {
	    	    	String tableName = table.getTableName();	    	    	
	    	    	if("FileSource".equals(tableName)) {		    	    		
	    	    		name = table.getRow().get(0).getMapColumns().get("filesourcename");
	    	    		break;
	    	    	}	        	
	        	}
		    	record.clear();
		    	dbFileSource.getRecordByName(con, name, record);
		    	if(record.size()!=0) {		    		
		    		return "	-FileSource [" + name + "] name duplicate, can not be add.\n";
		    	}		    	
		    	fsuid = uid;
    		}else {	    		       
		    	// With no break, the last "FileSource" or "FileSourceCategory" table in the list
		    	// decides the values used.
		    	for(TableVO table:tables) {
	    	    	String tableName = table.getTableName();	    	    	
	    	    	if("FileSource".equals(tableName)) {		    	    		
	    	    		name = table.getRow().get(0).getMapColumns().get("filesourcename");
	    	    		fsuid = table.getRow().get(0).getMapColumns().get("filesourceuid");	    	    		
	    	    	}else if("FileSourceCategory".equals(tableName)) {
	    	    		Map<String, String> columnMap = table.getRow().get(0).getMapColumns();	    	    		
	    	    		fsCateUid = columnMap.get("fscategoryuid");
	    	    		String fsCateName = columnMap.get("fscategoryname");
	    	    		record.clear();
	    	    		dbFileSourceCategory.getRecordByName(con, fsCateName, record);
	    	    		if(record.size()!=0) {	
	    	    			fsCateUid = (String) record.get("FSCategoryUID");
	    				}else {
	    					record.clear();
	    					dbFileSourceCategory.getRecord(con, fsCateUid, record);
	    					if(record.size()!=0 ) {    	    			
		    	    			fsCateUid = UUID.randomUUID().toString();		    	    			 		    	    			
		    	    		}
	    				}
	    	    		
	    	    	}
	        	}
		    	record.clear();
		    	dbFileSource.getRecordByName(con, name, record);
		    	
		    	if(record.size()!=0) {
		    		String targetUid = record.get("FileSourceUID").toString();
		    		// The add is refused, but the source uid still resolves to the existing file
		    		// source.
		    		filesourceUidReplaceMap.put(uid,targetUid);		    		
		    		return "	-FileSource [" + name + "] already exist, can not be add.\n";
		    	}else { 	
		    		record.clear();
		    		dbFileSource.getRecord(con, fsuid, record);
		    		if(record.size()!=0) {		    			
		    			String newFsUid = UUID.randomUUID().toString();
		    			filesourceUidReplaceMap.put(fsuid, newFsUid);	    			
		    			fsuid = newFsUid;	    			 
		    		} 		    		
		    	}
    		}	    	
	    	for(TableVO table:tables) {
    	    	String tablename = table.getTableName();    	    	
    	    	for(RowVO row:table.getRow()) {
    	    		Map<String, String> columnMap = row.getMapColumns();
    	    		if("FileSource".equals(tablename)) {    	    		    	    		
						// The referenced connection is imported first, so connUidReplaceMap holds
						// its mapping before xmldata is rewritten.
						String xmldata = columnMap.get("xmldata").trim();
						XMLDataUtility util = new XMLDataUtility();
						Map<String, String> map = util.parseXMLDataToHashMap(xmldata);
						String fConn = map.get("ftpconnectionuid");
						if(fConn!=null && !fConn.isEmpty()) {
							List<String> connList = new ArrayList<String>();
				    		connList.add(fConn);
				    		checkConnectionResource(resourceUtil, opt, connList);	
				    		String newfConn = connUidReplaceMap.get(fConn);
				    		// xmldata is rewritten only when that connection was remapped;
				    		// otherwise the original uid is kept.
				    		if(newfConn!=null) {
				    			columnMap.put("xmldata", replaceUid(xmldata));
				    		}
						}	    					    	    	
    	    		}
    	    		if(columnMap.get("filesourceuid")!=null) {
    	    			columnMap.put("filesourceuid", fsuid);    	    			
    	    		}
    	    		// fscategoryuid is replaced with fsCateUid in every row that has the column,
    	    		// so file source rows point to the resolved category.
    	    		if(columnMap.get("fscategoryuid")!=null) {
    	    			columnMap.put("fscategoryuid", fsCateUid);    	    			
    	    		}
    	    		
    	    		if(!checkRecordIsExist(tablename, columnMap)) {
    	    			insertTable(tablename, columnMap);
    	    		} 	    		
    	    	}
		    }	    	
    		return "	+FileSource [" + name + "] add success.\n";
    	}catch(SQLException e) {
    		e.printStackTrace();
    	} 
    	
    	return "";
    }

	/**
	 * This method replaces an existing file source by deleting it and inserting the imported
	 * FileSource rows. The name is taken from the first FileSource row, and an SQLException yields
	 * an empty message.
	 */
	private String overwriteFilesource(List<TableVO> tables, String uid, ImportXMLUtil resourceUtil, OptionSetting opt) {
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String name = "";
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("FileSource".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("filesourcename");
					break;
				}
			}
			String targetUid = "";
			if(isResourceByUUID){   //by uuid import
				dbFileSource.getRecord(con, uid, record);
				if(record.size() == 0) {
					// if FileSource to be overwritten does not exist, cannot be overwrite
					return "\t-FileSource [" + name + "] does not exist, can not be overwrite.\n";
				}else{
					targetUid = uid;
				}
			}else{   //by name import
				record.clear();
				dbFileSource.getRecordByName(con, name, record);
				if(record.size() == 0) {
					// if FileSource to be overwrite does not exist, cannot be overwrite
					return "\t-FileSource [" + name + "] does not exist, can not be overwrite.\n";
				}else{
					// In by-name import the imported uid is mapped to the existing file source, so
					// later references resolve to it.
					String targetFsUid = record .get("FileSourceUID").toString();
					filesourceUidReplaceMap.put(uid, targetFsUid);
					targetUid = targetFsUid;
				}
			}
			// A failed delete is only printed, and the rows are still inserted afterwards.
			try {
				dbFileSource.delete(con, targetUid); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					if("FileSource".equals(tablename)){
						String xmldata = columnMap.get("xmldata").trim();
						XMLDataUtility util = new XMLDataUtility();
						Map<String,String> map = util.parseXMLDataToHashMap(xmldata);
						String fConn = map.get("ftpconnectionuid");
						
						if(fConn != null && !fConn.isEmpty()){
							List<String> connList = new ArrayList<String>();
							connList.add(fConn);
							// The connection is imported first so that connUidReplaceMap holds its
							// new uid. The xmldata is rewritten only when a mapping exists.
							checkConnectionResource(resourceUtil, opt, connList);
							String newfConn = connUidReplaceMap.get(fConn);
							
							if(newfConn != null){
								columnMap.put("xmldata", replaceUid(xmldata));
							}
						}
						// The uid column is overwritten only when the row carries it.
						if(columnMap.get("filesourceuid") != null){
							columnMap.put("filesourceuid", targetUid);
						}
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+FileSource [" + name + "] overwrite success.\n";
		}catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * This method is to check and import the given pluginlet according to
	 * the pluginlet import mode
	 * 
	 * @param resourceUtil
	 * @param opt 
	 * @param pluginletUid uid of the pluginlet;
	 * @return message
	 */
	public String checkPluginletResource(ImportXMLUtil resourceUtil, OptionSetting opt, String pluginletUid) {
		List<String> list = new ArrayList<String>();
		list.add(pluginletUid);
		return checkPluginletResource(resourceUtil, opt, list);
	}
	
	/**
	 * This method is to check and import the given pluginlets according to
	 * the pluginlet import mode
	 * 
	 * @param resourceUtil
	 * @param opt 
	 * @param pluginletUidList uids of the pluginlets;
	 * @return message
	 */
	public String checkPluginletResource(ImportXMLUtil resourceUtil, OptionSetting opt, List<String> pluginletUidList){
		StringBuffer sb = new StringBuffer();
		
		Integer pluginletType = opt.getPluginletMode();

		for(String pluginletUid:pluginletUidList){
			List<TableVO> plTables = resourceUtil.getPluginlet(pluginletUid);
			
			// The loop returns at once when a uid was already handled in this mode, or in
			// NO_CHANGE mode, so uids after it in the list are not processed in this call. Any
			// mode other than OVERWRITE and NO_CHANGE inserts.
			if (OptionSetting.OVERWRITE == pluginletType){
				if (alreadyUpdate.contains("PL"+pluginletUid)){
					return resourceObjectMsg.get("PL"+pluginletUid);
				}
				sb.append(overwritePluginlet(plTables,pluginletUid,resourceUtil, opt));
				alreadyUpdate.add("PL"+pluginletUid);
			}
			else if (OptionSetting.NO_CHANGE == pluginletType){
				return "";
			}
			else{
				if (alreadyInsert.contains("PL"+pluginletUid)){
					return resourceObjectMsg.get("PL"+pluginletUid);
				}
				sb.append(insertPluginlet(plTables,pluginletUid,resourceUtil, opt));
				alreadyInsert.add("PL"+pluginletUid);
			}
			// Keys carry a "PL" prefix so pluginlet and frequency uids share the same lists and
			// cache without clashing.
			resourceObjectMsg.put("PL"+pluginletUid, sb.toString());
		}
		return sb.toString();
	}

	/**
	 * This method is to add a new pluginlet record into the database
	 * 
	 * @param uid uid of the pluginlet to be added
	 * @return message
	 */
	private String insertPluginlet(List<TableVO> tables,String uid, ImportXMLUtil resourceUtil, OptionSetting opt){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			// Null tables give an empty message and import nothing.
			if(tables == null) return "";
			String name = "";
			String pluid = "";
			// This is the default category uid. By-uuid import never changes it, so every
			// pluginletcategoryuid column is rewritten to "Pluginlet".
			String plCateUid = "Pluginlet";
			
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("Pluginlet".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("pluginletname");
				}
			}
			
			// By-uuid import fails if either the uid or the name already exists; the imported uid
			// is kept unchanged.
			if(isResourceByUUID){   //by uuid import
				
				dbPluginlet.getRecordByUid(con, uid, record);
				
				if(record.size() != 0) {
					// if pluginlet to be added exist, cannot be added
					name = record.get("PluginletName").toString();
					return "\t-Pluginlet [" + name + "] already exist, can not be add.\n";
				}else{
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("Pluginlet".equals(tableName)){
							name = table.getRow().get(0).getMapColumns().get("pluginletname");
							break;
						}
					}
					record.clear();
					dbPluginlet.getRecordByName(con, name, record);
					if(record.size() != 0) {
						// if pluginlet name is deplicate, cannot be added
						return "\t-Pluginlet [" + name + "] name duplicate, can not be add.\n";
					}else{
						pluid = uid;
					}
				}
			}else{   //by name import
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("Pluginlet".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("pluginletname");
						pluid = table.getRow().get(0).getMapColumns().get("pluginletuid");
					}else if ("PluginletCategory".equals(tableName)) {
						Map<String, String> columnMap = table.getRow().get(0).getMapColumns();
						plCateUid = columnMap.get("pluginletcategoryuid");
						String plCateName = columnMap.get("pluginletcategoryname");
						record.clear();
						
						// An existing category with the same name is reused. If the name is new
						// but the imported uid belongs to another category, a fresh random uid is
						// used. Otherwise the imported uid is kept.
						dbPluginletCategory.getRecordByName(con, plCateName, record);
						
						if(record.size() != 0) {
							plCateUid  = (String) record.get("PluginletCategoryUID"); 
						}else{
							record.clear();
							
							dbPluginletCategory.getRecord(con, plCateUid , record);
							
							if(record.size() != 0) {
								plCateUid = UUID.randomUUID().toString();
							}
						}
					}
				}
				
				//check accessright for pluginlet import.
				if(!accessRight.checkImportRight(plCateUid)){
					if(isFirstImportResPluginlet){
						isFirstImportResPluginlet = false;
						return "\t-You don't have permission to import pluginlet.\n";
					}else{
						return "";
					}
				}
				
				record.clear();
				dbPluginlet.getRecordByName(con, name, record);
				// The name already exists, so the imported uid is mapped to the existing
				// pluginlet. Objects that reference it then point at that pluginlet, although
				// nothing is added.
				if(record.size() != 0){
					String targetUid = record.get("PluginletUID").toString();
					pluginletUidReplaceMap.put(uid, targetUid);
					return "\t-Pluginlet [" + name + "] already exist, can not be add.\n";
				}
				record.clear();

				// The uid is held by a pluginlet with a different name, so a new random uid is
				// generated. The mapping is keyed by the uid from the Pluginlet row, not by the
				// uid parameter.
				dbPluginlet.getRecordByUid(con, pluid, record);
				if(record.size() != 0) {
					String newplUid = UUID.randomUUID().toString();
					pluginletUidReplaceMap.put(pluid, newplUid);
					pluid = newplUid;
				}
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					if(columnMap.get("pluginletuid") != null){
						columnMap.put("pluginletuid", pluid);
					}
					if(columnMap.get("pluginletcategoryuid") != null){
						columnMap.put("pluginletcategoryuid", plCateUid);
					}
					if("Pluginlet".equals(tablename)){
						columnMap.put("status", "C");
					}
					// Rows already present, such as a shared category row, are skipped instead of
					// inserted again.
					if(!checkRecordIsExist(tablename, columnMap)){
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Pluginlet [" + name + "] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * This method is to update a existing pluginlet with the new pluginlet
	 * record in the pluginlet table
	 * 
	 * @param uid uid of the pluginlet to be updated
	 * @return message
	 */
	private String overwritePluginlet(List<TableVO> tables,String uid, ImportXMLUtil resourceUtil, OptionSetting opt){
		Map<String, Object> record = new HashMap<String, Object>();

		try {
			if(tables == null) return "";
			String name = "";
			String plcName = ""; 
			String plcUID="";
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("Pluginlet".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("pluginletname");
				}else if ("PluginletRelation".equals(tableName)){
					plcUID = table.getRow().get(0).getMapColumns().get("pluginletcategoryuid").trim();
				}else if ("PluginletCategory".equals(tableName)) {
					plcName = table.getRow().get(0).getMapColumns().get("pluginletcategoryname");
				}
					
			}

			//get pluginletcategoryuid
			String objectuid = "";
			// The literal "Pluginlet" is taken as the category uid without a lookup. Otherwise the
			// category is found by name. If no category has that name, the key is absent and
			// String.valueOf yields the text "null".
			if ("Pluginlet".equals(plcUID))
				objectuid = plcUID;
			else{
				dbPluginletCategory.getRecordByName(con, plcName, record);
				objectuid = String.valueOf(record.get("PluginletCategoryUID"));
			}
			
			String targetUid = "";
			if(isResourceByUUID){   //by uuid import
				record.clear();
				dbPluginlet.getRecordByUid(con, uid, record);

				if(record.size() == 0) {
					// if pluginlet to be overwritten does not exist, cannot be overwritten
					return "\t-Pluginlet [" + name + "] does not exist, can not be overwrite.\n";
				}else{
					targetUid = uid;
				}
			}else{   //by name import
				record.clear();
				dbPluginlet.getRecordByName(con, name, record);
				if(record.size() == 0) {
					// if pluginlet to be overwritten does not exist, cannot be overwritten
					return "\t-Pluginlet [" + name + "] does not exist, can not be overwrite.\n";
				}else{
					String targetPLUid = record .get("PluginletUID").toString();
					pluginletUidReplaceMap.put(uid, targetPLUid);
					targetUid = targetPLUid;
				}
			}
		
			// Access is refused only when both the category and the target pluginlet fail the
			// import-right check; either one passing is enough.
			if(!accessRight.checkImportRight(objectuid) && !accessRight.checkImportRight(targetUid)) {
				if(isFirstImportResPluginlet){
					isFirstImportResPluginlet = false;
					return "\t-You don't have permission to import pluginlet.\n";
				}else{
					return "";
				}
			}
			
			// A pluginlet checked out by another user is left untouched, before anything is
			// deleted.
			if(!pluginletIsNotCheckOut(targetUid)) {
				//check pluginlet isnot checkout.
				return "\t-Pluginlet [" + name + "] was check out by other user.\n";
			}
			
			// A failed delete is only printed; the insert below still runs.
			try {
				dbPluginlet.delete(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();

					// Only Pluginlet rows are written back, with the target uid and status "C".
					if(!"Pluginlet".equals(tablename)){ //only the Pluginlet table data is imported.
						continue;
					}

					if(columnMap.get("pluginletuid") != null){
						columnMap.put("pluginletuid", targetUid);
					}
					columnMap.put("status", "C");

					insertTable(tablename, columnMap);
				}
			}
			return "\t+Pluginlet [" + name + "] overwrite success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * This method is to get MD5 Value based on the pluginlet name
	 * 
	 * @param pluginletName
	 * @return MD5 string
	 */
	public String getTargetPluginletMD5(String pluginletName){
	
		// The result is null when no pluginlet has this name or when the query fails.
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			dbPluginlet.getRecordByName(con, pluginletName, record);
			if (record.size() == 0){
				return null;
			}
			else {
				String md5 = (String) record.get("MD5");
				return md5;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	public String pluginletIsExist(String pluginletName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			// The name is trimmed before lookup. The result is the existing uid, or null when none
			// exists or the query fails.
			dbPluginlet.getRecordByName(con, pluginletName.trim(), record);
			if (record.size() == 0){
				return null;
			}
			else {
				return (String) record.get("PluginletUID");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * This method is to check and import the given frequency according to
	 * the frequency import mode
	 * 
	 * @param resourceUtil
	 * @param opt 
	 * @param fqUid uid of the frequency;
	 * @return message
	 */
	public String checkFrequencyResource(ImportXMLUtil resourceUtil, OptionSetting opt, String fqUid) {
		StringBuffer sb = new StringBuffer();
		// Either the add right or the modify right is enough, whatever the mode. The denial
		// message is returned only once per instance.
		if(!accessRight.checkAddRight("function-frequency")
				&& !accessRight.checkModifyRight("function-frequency")){
			if(isFirstImportResFrequency){
				isFirstImportResFrequency = false;
				return "\t-You don't have permission to add/update frequency.\n";
			}else{
				return "";
			}
		}

		Integer type = opt.getFrequencyMode();

		List<TableVO> tables = resourceUtil.getFrequency(fqUid);
		if (OptionSetting.OVERWRITE == type){
			if (alreadyUpdate.contains("FQ"+fqUid))
				return resourceObjectMsg.get("FQ"+fqUid);
			sb.append(overwriteFrequency(tables,fqUid,resourceUtil, opt));
			alreadyUpdate.add("FQ"+fqUid);
		}
		else if (OptionSetting.NO_CHANGE == type){
			return "";
		}
		else{
			if (alreadyInsert.contains("FQ"+fqUid))
				return resourceObjectMsg.get("FQ"+fqUid);
			sb.append(insertFrequency(tables,fqUid,resourceUtil, opt));
			alreadyInsert.add("FQ"+fqUid);
		}
		resourceObjectMsg.put("FQ"+fqUid, sb.toString());
		return sb.toString();
	}
	
	private String insertFrequency(List<TableVO> tables,String uid, ImportXMLUtil resourceUtil, OptionSetting opt) {
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String name = "";
			String fquid = "";
			// The default is empty, so by-uuid import writes "" into every freqcategoryuid column.
			String fqCateUid = "";
			// By-uuid import fails if either the uid or the name already exists; the imported uid
			// is kept.
			if(isResourceByUUID){   //by uuid import
				dbFrequency.getRecord(con, uid, record);
				if(record.size() != 0) {
					// if frequency to be added exist, cannot be added
					name = record.get("FrequencyName").toString();
					return "\t-Frequency [" + name + "] already exist, can not be add.\n";
				}else{
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("Frequency".equals(tableName)){
							name = table.getRow().get(0).getMapColumns().get("frequencyname");
							break;
						}
					}
					record.clear();
					dbFrequency.getRecordByName(con, name, record);
					if(record.size() != 0) {
						// if frequency name is deplicate, cannot be added
						return "\t-Frequency [" + name + "] name duplicate, can not be add.\n";
					}else{
						fquid = uid;
					}
				}
			}else{   //by name import
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("Frequency".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("frequencyname");
						fquid = table.getRow().get(0).getMapColumns().get("frequencyuid");
					}else if ("FrequencyCategory".equals(tableName)) {
						Map<String, String> columnMap = table.getRow().get(0).getMapColumns();
						fqCateUid = columnMap.get("freqcategoryuid");
						String fqCateName = columnMap.get("freqcategoryname");
						record.clear();
						
						dbFrequencyCategory.getRecordByName(con, fqCateName, record);
						
						if(record.size() != 0) {
							fqCateUid  = (String) record.get("FreqCategoryUID"); 
						}else{
							record.clear();

							// Note the argument order: the record map comes before the uid in this
							// call.
							dbFrequencyCategory.getRecord(con, record,fqCateUid);
							
							if(record.size() != 0) {
								fqCateUid = UUID.randomUUID().toString();
							}
						}
					}
				}

				record.clear();
				dbFrequency.getRecordByName(con, name, record);
				if(record.size() != 0){
					String targetFrequencyUID = record.get("FrequencyUID").toString();
					// This mapping is keyed by the uid parameter, while the one below is keyed by
					// the uid read from the Frequency row.
					frequencyUidReplaceMap.put(uid, targetFrequencyUID);
					return "\t-Frequency [" + name + "] already exist, can not be add.\n";
				}
				record.clear();

				dbFrequency.getRecord(con, fquid, record);
				if(record.size() != 0){
					String newFqUid = UUID.randomUUID().toString();
					frequencyUidReplaceMap.put(fquid, newFqUid);
					fquid = newFqUid;
				}
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					if("Frequency".equals(tablename)){
						// lastcheckdatetime is dropped, so the inserted frequency does not carry
						// the source value.
						columnMap.remove("lastcheckdatetime");
						// wcalendaruid
						String wcalendarUid = columnMap.get("wcalendaruid");
						// The trimmed calendar uid is kept in a field and overwritten for each
						// Frequency row. The working calendar is imported first so that its
						// replacement uid, if any, can be used here.
						frequencyWCalendarUid = wcalendarUid == null ? null : wcalendarUid.trim();
						if(frequencyWCalendarUid != null && !frequencyWCalendarUid.isEmpty()){
							checkWCalendarResource(resourceUtil, opt, frequencyWCalendarUid);
							String newWcalendarUid = wcalendarUidReplaceMap.get(frequencyWCalendarUid);
							if(newWcalendarUid != null){
								columnMap.put("wcalendaruid", newWcalendarUid);
							}
						}
					}
					if(columnMap.get("frequencyuid") != null){
						columnMap.put("frequencyuid", fquid);
					}
					if(columnMap.get("freqcategoryuid") != null){
						columnMap.put("freqcategoryuid", fqCateUid);
					}
					// Rows already present, such as a shared category row, are skipped instead of
					// inserted again.
					if(!checkRecordIsExist(tablename, columnMap)){
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Frequency [" + name + "] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Deletes the target frequency and its list rows, then reinserts the imported rows with
	 * frequencyuid pointing at the target. Returns one message line, or "" on SQLException.
	 */
	private String overwriteFrequency(List<TableVO> tables, String uid,ImportXMLUtil resourceUtil,OptionSetting opt) {
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String name = "";
			for (TableVO table : tables) {
				String tableName = table.getTableName();
				if("Frequency".equals(tableName)){
					// The name comes from the first Frequency row. If there is no Frequency table,
					// it stays "".
					name = table.getRow().get(0).getMapColumns().get("frequencyname");
					break;
				}
			}
			String targetUid = "";
			if(isResourceByUUID){
				// import by uuid
				dbFrequency.getRecord(con, uid, record);
				if (record.size() == 0) {
					return "	-Frequency ["+name+"] does not exist, can not be overwrite.\n";
				} 
				targetUid = uid;
			}else{
				// import by name
				record.clear();
				dbFrequency.getRecordByName(con, name, record);
				if (record.size() == 0) {
					return "	-Frequency ["+name+"] does not exist, can not be overwrite.\n";
				} 
				// Later rows that reference the imported uid resolve to the frequency already
				// stored under this name.
				String targetFrequencyUID = record.get("FrequencyUID").toString();
				frequencyUidReplaceMap.put(uid, targetFrequencyUID);
				targetUid = targetFrequencyUID;
			}
			
			// LastCheckDateTime is read before the delete so the existing value carries over into
			// the reinserted row. A failed delete is only printed, and the inserts still run.
			String lastCheck = "";
			try {
				lastCheck = (String) record.get("LastCheckDateTime");
				dbFrequency.delete(con, targetUid);
				dbFrequencyList.delete(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();					
					if ("Frequency".equals(tablename)) {
						columnMap.put("lastcheckdatetime", lastCheck);
						String wcalendarUid = columnMap.get("wcalendaruid");
						// The calendar is imported or matched first, so its replacement uid is in
						// wcalendarUidReplaceMap before this row is written.
						frequencyWCalendarUid = wcalendarUid != null ? wcalendarUid.trim() : null;
						if (frequencyWCalendarUid != null && !frequencyWCalendarUid.isEmpty()) {
							checkWCalendarResource(resourceUtil,opt,frequencyWCalendarUid);
							String newWcalendarUid = this.wcalendarUidReplaceMap.get(frequencyWCalendarUid);
							if(newWcalendarUid!=null){
								columnMap.put("wcalendaruid", newWcalendarUid);
							}
						}
					}					
					// These rows are not inserted during an overwrite.
					if ("FrequencyRelation".equals(tablename)	|| "FrequencyCategory".equals(tablename)) {
						continue;
					}					
					// Only rows that already carry a frequencyuid column are re-keyed. The column
					// is never added.
					if (null != columnMap.get("frequencyuid")) {
						columnMap.put("frequencyuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			
			return "	+Frequency ["+name+"] overwrite success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Without add or modify right on "function-frequency", this returns the permission message the
	 * first time and "" afterwards. SYSTEMDAY is never imported. The mode chooses overwrite, no
	 * change, or insert (the default).
	 */
	public String checkWCalendarResource(ImportXMLUtil resourceUtil,OptionSetting opt, String wcUid){
		if(!accessRight.checkAddRight("function-frequency") && !accessRight.checkModifyRight("function-frequency")){
			if(isFirstImportResWCalendar){
				isFirstImportResWCalendar = false;
				return "	-You don't have permission to add/update working calendar.\n";
			}else{
				return "";
			}
		}
		if("SYSTEMDAY".equals(wcUid)){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		Integer type = opt.getWCalendarMode();
		List<TableVO> tables = resourceUtil.getWCalendar(wcUid);
		if(OptionSetting.OVERWRITE == type){
			if(this.alreadyUpdate.contains("WC"+wcUid)){
				return this.resourceObjectMsg.get("WC"+wcUid);
			}
			sb.append(overwriteWCalndar(tables,wcUid));
			this.alreadyUpdate.add("WC"+wcUid);
		}else if(OptionSetting.NO_CHANGE == type){
			return "";
		}else{
			if(this.alreadyInsert.contains("WC"+wcUid)){
				return this.resourceObjectMsg.get("WC"+wcUid);
			}
			sb.append(insertWorkingCalendar(tables,wcUid));
			this.alreadyInsert.add("WC"+wcUid);
		}
		resourceObjectMsg.put("WC"+wcUid, sb.toString());
		return sb.toString(); 
	}
		
	/**
	 * By uuid, the insert is refused if the uid or the name already exists. By name, an existing
	 * name maps the imported uid to the stored one and inserts nothing. If only the uid is taken,
	 * the rows are stored under a fresh random UUID, and the old uid is mapped to it.
	 */
	private String insertWorkingCalendar(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String name = "";
			String wcuid = "";
			if(isResourceByUUID){
				// import by uuid
				// check work calendar whether exist
				dbWorkingCalendar.getRecord(con, uid, record);
				if (record.size() != 0) {
					name = record.get("WCalendarName").toString();
					return "	-WorkingCalendar ["+name+"] already exist, can not be add.\n";
				}
				// get imported working calendar name
				for (TableVO table : tables) {
					String tableName = table.getTableName();
					if("WorkingCalendar".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("wcalendarname");
						break;
					}
				}
				// check work calendar whether exist
				record.clear();
				dbWorkingCalendar.getRecordByName(con, name, record);
				if (record.size() != 0) {
					return "	-WorkingCalendar ["+name+"] name duplicate, can not be add.\n";
				}
				wcuid = uid;
			}else{
				// import by name
				for (TableVO table : tables) {
					String tableName = table.getTableName();
					if("WorkingCalendar".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("wcalendarname");
						wcuid = table.getRow().get(0).getMapColumns().get("wcalendaruid");
						break;
					}
				}
				// check work calendar whether exist by name.
				record.clear();
				dbWorkingCalendar.getRecordByName(con, name, record);
				if (record.size() != 0) {
					String targetWCalendarUID = record.get("WCalendarUID").toString();
					wcalendarUidReplaceMap.put(uid, targetWCalendarUID);
					return "	-WorkingCalendar ["+name+"] already exist, can not be add.\n";
				}else{
					// check work calendar whether exist by uid.
					record.clear();
					dbWorkingCalendar.getRecord(con, wcuid, record);
					if (record.size() != 0) {
						String newWcUid = UUID.randomUUID().toString();
						wcalendarUidReplaceMap.put(wcuid, newWcUid);
						wcuid = newWcUid;
					}
				}
			}
			
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					if (null != columnMap.get("wcalendaruid")) {
						columnMap.put("wcalendaruid", wcuid);
					}
					// Rows that already exist are skipped, so a partly present calendar is
					// completed, not duplicated.
					if(!this.checkRecordIsExist(tablename, columnMap)){
						this.insertTable(tablename, columnMap);
					}				
				}
			}
			return "	+WorkingCalendar ["+name+"] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
		
	/**
	 * Same flow as overwriteFrequency: delete the target calendar and its list, then reinsert the
	 * imported rows under the target uid.
	 */
	private String overwriteWCalndar(List<TableVO> tables, String uid) {
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String name = "";
			for (TableVO table : tables) {
				String tableName = table.getTableName();
				if("WorkingCalendar".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("wcalendarname");
					break;
				}
			}
			String targetUid = "";
			if(isResourceByUUID){
				// import by uuid
				dbWorkingCalendar.getRecord(con, uid, record);
				if (record.size() == 0) {
					return "	-WorkingCalendar ["+name+"] does not exist, can not be overwrite.\n";
				} 
				targetUid = uid;
			}else{
				// import by name
				record.clear();
				dbWorkingCalendar.getRecordByName(con, name, record);
				if (record.size() == 0) {
					return "	-WorkingCalendar ["+name+"] does not exist, can not be overwrite.\n";
				} 
				String targetWCalendarUID = record.get("WCalendarUID").toString();
				wcalendarUidReplaceMap.put(uid, targetWCalendarUID);
				targetUid = targetWCalendarUID;
			}
			
			try {
				dbWorkingCalendar.delete(con, targetUid);
				dbWorkingCalendarList.delete(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					if (null != columnMap.get("wcalendaruid")) {
						columnMap.put("wcalendaruid", targetUid);
					}
					insertTable(tablename, columnMap);

				}
			}

			return "	+WorkingCalendar ["+name+"] overwrite success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Parameters are bound in keySet iteration order, so the placeholders in the insert SQL must
	 * follow that same order. A row with a table or column name that is not a plain identifier is
	 * skipped without notice.
	 */
	public void insertTable(String tablename, Map<String, String> columnMap) {
		Set<String> columnNames = columnMap.keySet();
		List<String> integerList = this.tableIntegerColumn.get(tablename.toLowerCase());
		List<String> bigIntegerList = this.tableBigIntegerColumn.get(tablename.toLowerCase());
		List<String> tsList = this.tableTimestampColumn.get(tablename.toLowerCase());
		List<String> booleanList = this.tableBooleanColumn.get(tablename.toLowerCase());
		if(!this.areSqlIdentifiers(tablename, columnNames)){
			return;
		}
		String insertSql = this.getInsertSQL(tablename, columnNames);
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(insertSql);
			int i=1;
			for(String colName : columnNames){
				String strValue = this.replaceUid(columnMap.get(colName));
				// Empty or null values become 0, 0.0, false, or the current time. A non-numeric
				// integer throws NumberFormatException, and the catch below prints it and drops
				// the row.
				if(integerList!=null && integerList.contains(colName.toLowerCase())){
					int intValue = 0;
					if(strValue!=null && !strValue.isEmpty()){
						intValue = Integer.valueOf(strValue);
					}
					ps.setInt(i++, intValue);
				}else if(bigIntegerList!=null && bigIntegerList.contains(colName.toLowerCase())){
					// Big-integer columns are bound as double.
					double intValue = 0;
					if(strValue!=null && !strValue.isEmpty()){
						intValue = Double.valueOf(strValue);
					}
					ps.setDouble(i++, intValue);
				}else if(tsList!=null && tsList.contains(colName.toLowerCase())){
					Timestamp ts = new Timestamp(new Date().getTime());
					if(strValue!=null && !strValue.isEmpty()){
						try {
							ts = new Timestamp(sdf.parse(strValue).getTime());
						} catch (ParseException e) {
							// timestamp parse error, keep current time.
						}
					}					
					ps.setTimestamp(i++, ts);
				}else if(booleanList!=null && booleanList.contains(colName.toLowerCase())){
					boolean bValue = false;
					if(strValue!=null && !strValue.isEmpty()){
						bValue = Boolean.valueOf(strValue);
					}
					ps.setBoolean(i++, bValue);
				}else{
					ps.setString(i++, strValue);
				}
			}
			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the number of rows updated. Returns 0 when every column is a key (there is nothing
	 * to set), when a name is not an identifier, or on error. Key names are matched
	 * case-sensitively against the map keys.
	 */
	public int updateTable(String tablename, Map<String, String> columnMap) {
		Set<String> columnNames = columnMap.keySet();
		List<String> integerList = this.tableIntegerColumn.get(tablename.toLowerCase());
		List<String> bigIntegerList = this.tableBigIntegerColumn.get(tablename.toLowerCase());
		List<String> tsList = this.tableTimestampColumn.get(tablename.toLowerCase());
		List<String> booleanList = this.tableBooleanColumn.get(tablename.toLowerCase());
		List<String> pkColList = this.tablePK.get(tablename.toLowerCase());
		if(pkColList.size() == columnNames.size()){
			return 0;
		}
		if(!this.areSqlIdentifiers(tablename, columnNames)){
			return 0;
		}
		String updateSql = this.getUpdateSQL(tablename, columnNames, pkColList);
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(updateSql);
			int i=1;
			for(String colName : columnNames){
				// Non-key columns are bound first in keySet order, then key columns in pkColList
				// order, matching the SET and WHERE order built by getUpdateSQL.
				if(pkColList.contains(colName)){
					continue;
				}
				String strValue = this.replaceUid(columnMap.get(colName));
				if(integerList!=null && integerList.contains(colName.toLowerCase())){
					int intValue = 0;
					if(strValue!=null && !strValue.isEmpty()){
						intValue = Integer.valueOf(strValue);
					}
					ps.setInt(i++, intValue);
				}else if(bigIntegerList!=null && bigIntegerList.contains(colName.toLowerCase())){
					double intValue = 0;
					if(strValue!=null && !strValue.isEmpty()){
						intValue = Double.valueOf(strValue);
					}
					ps.setDouble(i++, intValue);
				}else if(tsList!=null && tsList.contains(colName.toLowerCase())){
					Timestamp ts = new Timestamp(new Date().getTime());
					if(strValue!=null && !strValue.isEmpty()){
						try {
							ts = new Timestamp(sdf.parse(strValue).getTime());
						} catch (ParseException e) {
							// timestamp parse error, keep current time.
						}
					}					
					ps.setTimestamp(i++, ts);
				}else if(booleanList!=null && booleanList.contains(colName.toLowerCase())){
					boolean bValue = false;
					if(strValue!=null && !strValue.isEmpty()){
						bValue = Boolean.valueOf(strValue);
					}
					ps.setBoolean(i++, bValue);
				}else{
					ps.setString(i++, strValue);
				}
			}
			for(String colName : pkColList){
				String strValue = this.replaceUid(columnMap.get(colName));
				if(integerList!=null && integerList.contains(colName.toLowerCase())){
					int intValue = 0;
					if(strValue!=null && !strValue.isEmpty()){
						intValue = Integer.valueOf(strValue);
					}
					ps.setInt(i++, intValue);
				}else{
					ps.setString(i++, strValue);
				}
			}
			return ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any error is reported as true, so callers treat an unreadable table as already holding the
	 * uid.
	 */
	public boolean isUidExist(String tableName, String columnName, String uid) {
		PreparedStatement ps = null;
		String sql = "SELECT 1 FROM " + tableName + " WHERE " + columnName
				+ " = ?";
		try {
			ps = con.prepareStatement(sql);
			ps.setString(1, uid);
			if (ps.executeQuery().next())
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	private boolean areSqlIdentifiers(String tableName, Set<String> columnNames) {
		if(!isSqlIdentifier(tableName)){
			return false;
		}
		for(String column : columnNames){
			if(!isSqlIdentifier(column)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Only names like "wcalendaruid" or "_x1" pass. "1abc" and "a-b" fail. Only matching names are
	 * concatenated into SQL text.
	 */
	private boolean isSqlIdentifier(String name) {
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

	private String getUpdateSQL(String tableName, Set<String> columnName, List<String> pkList) {
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE " + tableName + " set ");
  		for(String column : columnName){
  			if(!pkList.contains(column)){
  				sb.append(column+"=?,");
  			}
  		}
  		// Drops the trailing comma after the last SET column.
  		sb.delete(sb.length()-1, sb.length());
  		sb.append(" Where ");
  		for(String column : pkList){
  			sb.append(column+"=? and ");
  		}
		// Removes the final "and ". For example, "Where a=? and b=? and " becomes "Where a=? and
		// b=? ".
		sb.delete(sb.length() - 4, sb.length());
		sb.append(";");
		return sb.toString();
	}
	
	/**
	 * Each mapped uid is replaced wherever it occurs inside the value, not only on an exact match.
	 * Connection uids are replaced before pluginlet uids.
	 */
	private String replaceUid(String inStr){
		if(inStr==null || inStr.isEmpty()){
			return inStr;
		}
		for(Map.Entry<String,String> entry : connUidReplaceMap.entrySet()){
			inStr = inStr.replaceAll(entry.getKey(), entry.getValue());
		}		
		for(Map.Entry<String,String> entry : pluginletUidReplaceMap.entrySet()){
			inStr = inStr.replaceAll(entry.getKey(), entry.getValue());
		}
		
		return inStr;
	}
	
	/**
	 * Looks up an agent by name, then by uid, then a virtual agent by name, then by uid. Returns
	 * the stored uid of the first hit, or null. The record map is reused between lookups because
	 * it is still empty when a lookup misses. agentName must not be null.
	 */
	public String jcsAgentIsExist(String agentUid, String agentName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbJCSAgent.getRecordByName(con, agentName.trim(), record);
			if (record.size() != 0) {
				return (String) record.get("AgentUID");
			}
			dbJCSAgent.getRecord(con, agentUid, record);
			if (record.size() != 0) {
				return agentUid;
			}
			dbJCSVirtualAgent.getRecordByName(con, agentName.trim(), record);
			if (record.size() != 0) {
				return (String) record.get("VirtualAgentUID");
			}
			dbJCSVirtualAgent.getRecord(con, agentUid, record);
			if (record.size() == 0) {
				return null;
			}
			return agentUid;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Alias names are compared after trimming both sides. aliasName must not be null.
	 */
	public boolean jcsAgentAliasIsExist(String busEntityUid, String aliasName) {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		try {
			dbObjectAlias.getAgentRecords(con, busEntityUid, records);
			if (records.size() == 0) {
				return false;
			}
			for (Map<String, Object> record : records) {
				String dbAliasName = (String) record.get("aliasname");
				if (aliasName.trim().equals(dbAliasName.trim())) {
					return true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean domainAliasIsExist(String busEntityUid, String aliasName) {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		try {
			dbObjectAlias.getDomainRecords(con, busEntityUid, records);
			if (records.size() == 0) {
				return false;
			}
			
			for (Map<String, Object> record : records) {
				String dbAliasName = (String) record.get("aliasname");
				if (aliasName.trim().equals(dbAliasName.trim())) {
					return true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean frequencyAliasIsExist(String busEntityUid, String aliasName) {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		try {
			dbObjectAlias.getFrequencyRecords(con, busEntityUid, records);
			if (records.size() == 0) {
				return false;
			}
			
			for (Map<String, Object> record : records) {
				String dbAliasName = (String) record.get("aliasname");
				if (aliasName.trim().equals(dbAliasName.trim())) {
					return true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}// to report the missing mutex
													// permission only once

	public String filesourceAliasIsExist(String busEntityUid, String aliasName) {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		try {
			dbObjectAlias.getFileSourceRecords(con, busEntityUid, records);
			if (records.size() == 0) {
				return null;
			}
			for (Map<String, Object> record : records) {
				String dbAliasName = (String) record.get("aliasname");
				String dbFilesourceUid = (String) record.get("objectuid");

				if (aliasName.trim().equals(dbAliasName.trim()))
					return dbFilesourceUid;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tells whether the entity has a connection alias with this trimmed name; a query failure also
	 * yields false.
	 */
	public boolean connectionAliasIsExist(String busEntityUid, String aliasName) {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		try {
			dbObjectAlias.getConnectionRecords(con, busEntityUid, records);
			if (records.size() == 0) {
				return false;
			}
			for (Map<String, Object> record : records) {
				String dbAliasName = (String) record.get("aliasname");

				if (aliasName.trim().equals(dbAliasName.trim()))
					return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getTargetConnNameByAlias(String busEntityUid, String srcAliasName) {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		String targetUid = "";
		try {
			dbObjectAlias.getConnectionRecords(con, busEntityUid, records);
			/* search global firstly */
			for (Map<String, Object> rec : records) {
				String parentUid = (String) rec.get("parentuid");
				String aliasName = (String) rec.get("aliasname");
				String objectuid = (String) rec.get("objectuid");
				// The second loop runs after this one and overwrites targetUid, so a non-global
				// alias beats a global alias of the same name; within each loop the last matching
				// record wins.
				if ("global".equals(parentUid.trim()) && srcAliasName.trim().equals(aliasName.trim())) {
					targetUid = objectuid;
				}
			}

			/* search unglobal next */
			for (Map<String, Object> rec : records) {
				String parentUid = (String) rec.get("parentuid");
				String aliasName = (String) rec.get("aliasname");
				String objectuid = (String) rec.get("objectuid");
				if (!"global".equals(parentUid.trim()) && srcAliasName.trim().equals(aliasName.trim())) {
					targetUid = objectuid;
				}
			}

			Map<String, Object> record = new HashMap<String, Object>();
			// If no alias matched, targetUid is still the empty string when it is passed to the
			// lookup.
			dbConnection.getRecord(con, targetUid, record);
			String connName = (String) record.get("ConnectionName");
			return connName;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The name is looked up untrimmed; null means no connection with that name or a failed query.
	 */
	public String getTargetConnectionType(String connName) {
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			dbConnection.getRecordByName(con, connName, record);
			if (record.size() == 0)
				return null;
			String targetType = (String) record.get("ConnectionType");
			return targetType;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the uid of the domain found by name; failing that, returns the given uid only if a
	 * domain with that uid exists; otherwise returns null.
	 */
	public String domainIsExist(String domainUid, String domainName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();

			/* first search by name */
			dbDomain.getRecordByName(con, domainName.trim(), record);
			if (record.size() != 0)
				return (String) record.get("DomainUID");
			record.clear();
			/* search by uid again */
			dbDomain.getRecord(con, domainUid, record);
			if (record.size() == 0)
				return null;
			return domainUid;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The name-lookup methods below trim the name and return null both when no record is found and
	 * when the query fails.
	 */
	public String frequencyIsExist(String frequencyName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbFrequency.getRecordByName(con, frequencyName.trim(), record);
			if (record.size() == 0)
				return null;
			return (String) record.get("FrequencyUID");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String filesourceIsExist(String fsName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbFileSource.getRecordByName(con, fsName.trim(), record);
			if (record.size() == 0)
				return null;
			return (String) record.get("FileSourceUID");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String connectionIsExist(String connName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbConnection.getRecordByName(con, connName.trim(), record);
			if (record.size() == 0)
				return null;
			return (String) record.get("ConnectionUID");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String workingCalendarIsExist(String wcName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbWorkingCalendar.getRecordByName(con, wcName.trim(), record);
			if (record.size() == 0)
				return null;
			return (String) record.get("WCalendarUID");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Database errors in these delete helpers are swallowed, so a failed delete is not reported to
	 * the caller.
	 */
	public void deleteDependency(String jobUid, String depJobUid) {
		try {
			dbJobDependencyRule.delete(con, jobUid, depJobUid);
		} catch (SQLException e) {
			// do nothing now
		}
	}

	public void deleteJobStream(String jobUid, String streamJobUid) {
		try {
			dbJobStream.delete(con, jobUid, streamJobUid);
		} catch (SQLException e) {
			// do nothing now
		}
	}

	public void deleteMutexJob(String jobUid) {
		try {
			dbMutexJob.deleteByJobUid(con, jobUid);
		} catch (SQLException e) {
			// do nothing now
		}
	}

	public String checkMutexResource(ImportXMLUtil resourceUtil, OptionSetting opt, String mutexUid) {
		StringBuffer sb = new StringBuffer();

		// Without the admin role nothing is written, and the refusal text is returned on the first
		// call only; later calls return an empty string so the report does not repeat it.
		if (!accessRight.isAdminRole()) {
			if (isFirstImportResMutex) {
				isFirstImportResMutex = false;
				return "\t-You don't have permission to add/update mutex.\n";
			} else {
				return "";
			}
		}

		Integer type = opt.getMutexMode();

		List<TableVO> tables = resourceUtil.getMutex(mutexUid);

		// Each mutex is processed at most once per mode; a repeat call returns the message cached
		// under the key "Mutex" + uid rather than touching the database again.
		if (OptionSetting.OVERWRITE == type) {
			if (alreadyUpdate.contains("Mutex" + mutexUid)) {
				return resourceObjectMsg.get("Mutex" + mutexUid);
			}
			sb.append(overwriteMutex(tables, mutexUid, resourceUtil, opt));
			alreadyUpdate.add("Mutex" + mutexUid);
		} else if (OptionSetting.NO_CHANGE == type) {
			return "";
		} else {
			if (alreadyInsert.contains("Mutex" + mutexUid)) {
				return resourceObjectMsg.get("Mutex" + mutexUid);
			}
			sb.append(insertMutex(tables, mutexUid, resourceUtil, opt));
			alreadyInsert.add("Mutex" + mutexUid);
		}
		resourceObjectMsg.put("Mutex" + mutexUid, sb.toString());
		return sb.toString();

	}

	/**
	 * insert mutex
	 */
	private String insertMutex(List<TableVO> tables, String uid, ImportXMLUtil resourceUtil, OptionSetting opt) {
		Map<String, Object> record = new HashMap<String, Object>();

		try {
			String name = "";
			String mutexuid = "";
			// Stays "Mutex" when the file has no MutexCategory table, and is then written into any
			// row carrying a mutexcategoryuid column.
			String mutCateUid = "Mutex";
			String tablename = "";
			String bName = "";
			String cName = "";
			String jName = "";

			Map<String, Map<String, String>> fileJobNameMap = resourceUtil.getJobNameMap();
			// In UUID mode the file's uids are kept as they are: the mutex uid must be unused and
			// every referenced job uid must already exist.
			if (isResourceByUUID) {
				// check uuid exist
				dbMutex.getRecordByUid(con, uid, record);
				if (record.size() != 0) {
					name = record.get("MutexName").toString();
					return "\t-Mutex [" + name + "] already exist, can not be add.\n";
				}
				// check job uuid exist
				for (TableVO table : tables) {
					tablename = table.getTableName();
					if ("Mutex".equals(tablename)) {
						// Only the first row of the Mutex table supplies the name used in messages
						// and in the duplicate-name check.
						name = table.getRow().get(0).getMapColumns().get("mutexname");
					} else if ("MutexJob".equals(tablename)) {
						for (RowVO row : table.getRow()) {
							String jobuid = row.getMapColumns().get("jobuid");
							record.clear();
							dbJob.getRecord(con, jobuid, record);
							if (record.size() == 0) {
								// The file's job name map is used only to word the error message.
								Map<String, String> nameMap = fileJobNameMap.get(jobuid);
								bName = nameMap.get("BusEntityName");
								cName = nameMap.get("CategoryName");
								jName = nameMap.get("JobName");
								return "\t-Mutex [" + name + "] can not be add, Because job [" + bName + "::" + cName
										+ "::" + jName + "] not exist.\n";
							}
						}
					}
				}
				// check resource name exist
				record.clear();
				dbMutex.getRecordByName(con, name, record);
				if (record.size() != 0) {
					return "\t-Mutex [" + name + "] name duplicate, can not be add.\n";
				}
				mutexuid = uid;
			} else {
				// check job name
				for (TableVO table : tables) {
					tablename = table.getTableName();
					if ("Mutex".equals(tablename)) {
						name = table.getRow().get(0).getMapColumns().get("mutexname");
						mutexuid = table.getRow().get(0).getMapColumns().get("mutexuid");
					} else if ("MutexJob".equals(tablename)) {
						for (RowVO row : table.getRow()) {
							String jobuid = row.getMapColumns().get("jobuid");
							Map<String, String> nameMap = fileJobNameMap.get(jobuid);
							bName = nameMap.get("BusEntityName");
							cName = nameMap.get("CategoryName");
							jName = nameMap.get("JobName");
							// check buisness entity
							record.clear();
							dbBusEntity.getRecordByName(con, bName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be add, Because job [" + bName + "::" + cName
										+ "::" + jName + "] not exist.\n";
							}
							String entityUid = (String) record.get("BusEntityUID");
							// check job category
							record.clear();
							dbJobCategory.getRecordByNameInEntity(con, entityUid, cName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be add, Because job [" + bName + "::" + cName
										+ "::" + jName + "] not exist.\n";
							}
							String cateUid = (String) record.get("CategoryUID");
							// check job
							record.clear();
							dbJob.getRecordByNameInCategory(con, cateUid, jName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be add, Because job [" + bName + "::" + cName
										+ "::" + jName + "] not exist.\n";
							}
							String dbJobUid = (String) record.get("JobUID");
							// Rewrites the row in place so the insert below stores the target
							// database's job uid rather than the one from the file.
							row.getMapColumns().put("jobuid", dbJobUid);
						}
					} else if ("MutexCategory".equals(tablename)) {
						Map<String, String> columnMap = table.getRow().get(0).getMapColumns();
						mutCateUid = columnMap.get("mutexcategoryuid");
						String mutCateName = columnMap.get("mutexcategoryname");
						record.clear();
						// A category with the same name is reused by its uid; failing that, a
						// fresh UUID is generated only when the file's uid already belongs to
						// another category.
						dbMutexCategory.getRecordByName(con, mutCateName, record);
						if (record.size() != 0) {
							mutCateUid = (String) record.get("MutexCategoryUID");
						} else {
							record.clear();
							dbMutexCategory.getRecord(con, mutCateUid, record);
							if (record.size() != 0) {
								mutCateUid = UUID.randomUUID().toString();
							}
						}

					}
				}
				// check resource name exist
				record.clear();
				dbMutex.getRecordByName(con, name, record);
				if (record.size() != 0) {
					String targetMutexUID = record.get("MutexUID").toString();
					// Later references to this file uid are redirected to the existing mutex even
					// though this insert is refused.
					mutexUidReplaceMap.put(uid, targetMutexUID);
					return "\t-Mutex [" + name + "] already exist, can not be add.\n";
				}
				// check resource uid exist
				record.clear();
				dbMutex.getRecordByUid(con, mutexuid, record);
				if (record.size() != 0) {
					// The name is free but the uid is taken, so the mutex is inserted under a new
					// UUID and the replace map records the change.
					String newMutUid = UUID.randomUUID().toString();
					mutexUidReplaceMap.put(mutexuid, newMutUid);
					mutexuid = newMutUid;
				}
			}
			// insert into db
			for (TableVO table : tables) {
				tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					// Only columns the row already has are rewritten; rows without a mutexuid or
					// mutexcategoryuid column are inserted as read.
					if (columnMap.get("mutexuid") != null)
						columnMap.put("mutexuid", mutexuid);
					if (columnMap.get("mutexcategoryuid") != null)
						columnMap.put("mutexcategoryuid", mutCateUid);
					// Rows already present in the target are skipped, so a shared category row is
					// not inserted twice.
					if (!checkRecordIsExist(tablename, columnMap)) {
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Mutex [" + name + "] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * overwrite mutex resource
	 */
	private String overwriteMutex(List<TableVO> tables, String uid, ImportXMLUtil resourceUtil, OptionSetting opt) {
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String name = "";
			String tablename = "";
			String bName = "";
			String cName = "";
			String jName = "";
			Map<String, Map<String, String>> fileJobNameMap = resourceUtil.getJobNameMap();
			// get resource name first
			for (TableVO table : tables) {
				tablename = table.getTableName();
				if ("Mutex".equals(tablename)) {
					name = table.getRow().get(0).getMapColumns().get("mutexname");
					break;
				}
			}
			String targetUid = "";
			if (isResourceByUUID) {
				// check uuid exist
				dbMutex.getRecordByUid(con, uid, record);
				if (record.size() == 0) {
					return "\t-Mutex [" + name + "] does not exist, can not be overwrite.\n";
				}
				targetUid = uid;
				// check job uuid exist
				for (TableVO table : tables) {
					tablename = table.getTableName();
					if ("MutexJob".equals(tablename)) {
						for (RowVO row : table.getRow()) {
							String jobuid = row.getMapColumns().get("jobuid");
							record.clear();
							dbJob.getRecord(con, jobuid, record);
							if (record.size() == 0) {
								Map<String, String> nameMap = fileJobNameMap.get(jobuid);
								bName = nameMap.get("BusEntityName");
								cName = nameMap.get("CategoryName");
								jName = nameMap.get("JobName");
								return "\t-Mutex [" + name + "] can not be overwrite, Because job [" + bName + "::"
										+ cName + "::" + jName + "] not exist.\n";
							}
						}
					}
				}
			} else {

				// check resource name exist
				record.clear();
				// In name mode the existing mutex's uid replaces the file's uid, both for the rows
				// inserted below and for later references through the replace map.
				dbMutex.getRecordByName(con, name, record);
				if (record.size() == 0) {
					return "\t-Mutex [" + name + "] does not exist, can not be overwrite.\n";
				}
				String targetMutexUID = record.get("MutexUID").toString();
				mutexUidReplaceMap.put(uid, targetMutexUID);
				targetUid = targetMutexUID;

				// check job name
				for (TableVO table : tables) {
					tablename = table.getTableName();
					if ("MutexJob".equals(tablename)) {
						for (RowVO row : table.getRow()) {
							String jobuid = row.getMapColumns().get("jobuid");
							Map<String, String> nameMap = fileJobNameMap.get(jobuid);
							bName = nameMap.get("BusEntityName");
							cName = nameMap.get("CategoryName");
							jName = nameMap.get("JobName");
							// check buisness entity
							record.clear();
							dbBusEntity.getRecordByName(con, bName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be overwrite, Because job [" + bName + "::"
										+ cName + "::" + jName + "] not exist.\n";
							}
							String entityUid = (String) record.get("BusEntityUID");
							// check job category
							record.clear();
							dbJobCategory.getRecordByNameInEntity(con, entityUid, cName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be overwrite, Because job [" + bName + "::"
										+ cName + "::" + jName + "] not exist.\n";
							}
							String cateUid = (String) record.get("CategoryUID");
							// check job
							record.clear();
							dbJob.getRecordByNameInCategory(con, cateUid, jName, record);
							if (record.size() == 0) {
								return "\t-Mutex [" + name + "] can not be overwrite, Because job [" + bName + "::"
										+ cName + "::" + jName + "] not exist.\n";
							}
							String dbJobUid = (String) record.get("JobUID");
							row.getMapColumns().put("jobuid", dbJobUid);
						}
					}
				}
			}
			// delete old mutex and mutex job
			try {
				dbMutex.delete(con, targetUid);
				dbMutexJob.deleteByMutex(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// insert into db
			for (TableVO table : tables) {
				tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();

					// Category and relation rows are not written on overwrite, so the target keeps
					// its existing category.
					if ("MutexRelation".equals(tablename) || "MutexCategory".equals(tablename)) {
						continue;
					}

					if (columnMap.get("mutexuid") != null)
						columnMap.put("mutexuid", targetUid);
					// No existence check is made here, unlike on insert, because the old mutex and
					// its job links were just deleted.
					insertTable(tablename, columnMap);
				}
			}
			return "\t+Mutex [" + name + "] overwrite success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	// Handle Agent UID under DB insert operation for Resource context
	// Two kind of check: UID / name; Perform different processing per Agent status
	private String insertAgent(List<TableVO> tables, String uid) {
		Map<String, Object> record = new HashMap<>();
		try {
			String name = "";
			String agentuid = "";

			/* OAgent With Same UID or Name Data already exist -- Skip Data Import */
			if (isResourceByUUID) {
				// Validate the UID is existing in Agent table or not
				dbJCSAgent.getRecord(con, uid, record);
				if (record.size() != 0) {
					name = record.get("AgentName").toString();
					return "\t-Agent [" + name + "] already exist, can not be add.\n";
				}

				// Capture the Agent name from the import data
				for(TableVO table: tables) {
					String tableName = table.getTableName();
					if ("JCSAgent".equals(tableName)) {
						// The name comes from the first row of the first JCSAgent table. It stays
						// "" when no such table is present.
						name = table.getRow().get(0).getMapColumns().get("agentname");
						break;
					}
				}

				// Validate the Agent name is existing or not
				record.clear();
				dbJCSAgent.getRecordByName(con, name, record);
				if (record.size() != 0) {
					return "\t-Agent [" + name + "] name duplicate, can not be add.\n";
				}
				// In UID mode, the UID is kept as given once both the UID and the name are free.
				agentuid = uid;
			}
			else {
				// Capture the Agent name from the import data
				for(TableVO table: tables) {
					String tableName = table.getTableName();
					if ("JCSAgent".equals(tableName)) {
						name = table.getRow().get(0).getMapColumns().get("agentname");
						agentuid = table.getRow().get(0).getMapColumns().get("agentuid");
						break;
					}
				}

				// Validate the Agent name is existing or not
				record.clear();
				dbJCSAgent.getRecordByName(con, name, record);
				if (record.size() != 0) {
					String targetAgentUID = record.get("AgentUID").toString();
					// Name match in name mode: the imported UID is mapped to the UID already in
					// the database, and nothing is inserted. References to this agent can then be
					// rewritten through the map.
					agentUidReplaceMap.put(uid, targetAgentUID);

					return "\t-Agent [" + name + "] already exist, can not be add.\n";
				}

				// Validate the UID is existing in Agent table or not
				record.clear();
				dbJCSAgent.getRecord(con, agentuid, record);
				if (record.size() != 0) {
					// The UID is taken by an agent with a different name, so the import goes in
					// under a fresh UUID. The old-to-new pair is recorded so references can follow
					// it.
					String newAgentUid = UUID.randomUUID().toString();
					agentUidReplaceMap.put(agentuid, newAgentUid);
					agentuid = newAgentUid;
				}
			}

			// Insert Data to Database
			for (TableVO table: tables) {
				String tablename = table.getTableName();

				for (RowVO row: table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();

					// Only rows whose agentuid is present and non-null get the resolved UID. Other
					// tables in the import keep their columns unchanged.
					if (columnMap.get("agentuid") != null) {
						columnMap.put("agentuid", agentuid);
					}

					// In the insert path, rows that checkRecordIsExist reports as present are
					// skipped. The overwrite path inserts every row after its delete.
					if (!checkRecordIsExist(tablename, columnMap)) {
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Agent [" + name + "] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
			// On SQLException the result is an empty string, so no line is added to the caller's
			// report.
			return "";
		}
	}

	private String overwriteAgent(List<TableVO> tables, String uid) {
		Map<String, Object> record = new HashMap<>();
		try {
			String name = "";
			// Capture the Agent name from the import data
			for(TableVO table: tables) {
				String tableName = table.getTableName();
				if ("JCSAgent".equals(tableName)) {
					// The name is read up front so it can appear in the "does not exist" message
					// in both modes.
					name = table.getRow().get(0).getMapColumns().get("agentname");
					break;
				}
			}

			/* Agent With Same UID or Name Data does not exist -- Skip Data Import */
			String targetUid ="";
			if (isResourceByUUID) {
				// Validate the UID is existing in Agent table or not
				dbJCSAgent.getRecord(con, uid, record);
				if (record.size() == 0) {
					return "\t-Agent [" + name + "] does not exist, can not be overwrite.\n";
				}

				targetUid = uid;
			}
			else {
				// Validate the Agent is existing or not
				record.clear();
				dbJCSAgent.getRecordByName(con, name, record);
				if (record.size() == 0) {
					return "\t-Agent [" + name + "] does not exist, can not be overwrite.\n";
				}

				String targetAgentUID = record.get("AgentUID").toString();
				// Later references to the imported UID are redirected to the agent already in the
				// database.
				agentUidReplaceMap.put(uid, targetAgentUID);

				targetUid = targetAgentUID;
			}

			// Delete existing 'Parent' data from Database
			try {
				// Only the JCSAgent row for targetUid is deleted here. A failure is printed, and
				// the inserts below still run.
				dbJCSAgent.delete(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Insert Data to Database
			for (TableVO table: tables) {
				String tablename = table.getTableName();

				for (RowVO row: table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();

					if (columnMap.get("agentuid") != null) {
						columnMap.put("agentuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			return "\t+Agent [" + name + "] overwrite success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	// Handle Virtual Agent UID under DB insert operation for Resource context
	// Two kind of check: UID / name; Perform different processing per Agent status
	private String insertVAgent(List<TableVO> tables, String uid) {
		Map<String, Object> record = new HashMap<>();
		try {
			String name = "";
			String vagentuid = "";

			/* VAgent With Same UID or Name Data already exist -- Skip Data Import */
			if (isResourceByUUID) {
				// Validate the UID is existing in Virtual Agent table or not
				dbJCSVirtualAgent.getRecord(con, uid, record);
				if (record.size() != 0) {
					// The stored name is reported, not the imported one.
					name = record.get("VirtualAgentName").toString();
					return "\t-Virtual agent [" + name + "] already exist, can not be add.\n";
				}

				// Capture the Virtual Agent name from the import data
				for(TableVO table: tables) {
					String tableName = table.getTableName();

					// No break here, unlike the other name lookups: the loop must go on to check
					// every JCSVirtualAgentList table. If the list table comes before
					// JCSVirtualAgent, the error message below shows an empty name.
					if ("JCSVirtualAgent".equals(tableName)) {
						name = table.getRow().get(0).getMapColumns().get("virtualagentname");
					}
					// Check each ApAgent whether existing in Agent Table. If not, skip data import
					else if ("JCSVirtualAgentList".equals(tableName)) {
						for (RowVO row: table.getRow()) {
							String agentuid = row.getMapColumns().get("agentuid");
							String agentname = row.getMapColumns().get("agentname");

							// The record map is reused across lookups, so it is cleared first.
							// Otherwise an entry left from an earlier lookup would make size()
							// non-zero.
							record.clear();
							dbJCSAgent.getRecord(con, agentuid, record);
							if (record.size() == 0) {
								return "\t-Virtual agent [" + name + "] can not be add, Because " +
									"agent [" + agentname + "] not exist.\n";
							}
						}
					}
				}

				// Validate the Virtual Agent name is existing or not
				record.clear();
				dbJCSVirtualAgent.getRecordByName(con, name, record);
				if (record.size() != 0) {
					return "\t-Virtual agent [" + name + "] name duplicate, can not be add.\n";
				}

				// In UID mode, the imported virtual agent keeps the uid argument as its UID.
				vagentuid = uid;
			}
			else {
				// Capture Virtual Agent name from the import data
				for(TableVO table: tables) {
					String tableName = table.getTableName();

					if ("JCSVirtualAgent".equals(tableName)) {
						name = table.getRow().get(0).getMapColumns().get("virtualagentname");
						vagentuid = table.getRow().get(0).getMapColumns().get("virtualagentuid");
					}
					// Check each Agent whether existing in Agent Table. If not, skip data import
					else if ("JCSVirtualAgentList".equals(tableName)) {
						for (RowVO row: table.getRow()) {
							String agentname = row.getMapColumns().get("agentname");
							record.clear();
							dbJCSAgent.getRecordByName(con, agentname, record);

							if (record.size() == 0) {
								return "\t-Virtual agent [" + name + "] can not be add, Because " +
									"agent [" + agentname + "] not exist.\n";
							}

							// Update AgentUID in DataMap because imported AgentUID may NOT appear in Target DB
							String dbAgentUid = (String) record.get("AgentUID");
							// Overwrite the list row's agentuid with the target database's UID for
							// that agent name. The insert loop below writes this row as changed
							// here.
							row.getMapColumns().put("agentuid", dbAgentUid);
						}
					}
				}

				// Validate the Virtual Agent name is existing or not
				record.clear();
				dbJCSVirtualAgent.getRecordByName(con, name, record);
				if (record.size() != 0) {
					String targetVAgentUID = record.get("VirtualAgentUID").toString();
					// Here the key is the uid argument, while the UID-collision case below keys on
					// the virtualagentuid read from the data.
					agentUidReplaceMap.put(uid, targetVAgentUID);

					return "\t-Virtual agent [" + name + "] already exist, can not be add.\n";
				}

				// Validate the Virtual Agent UID is existing or not
				record.clear();
				dbJCSVirtualAgent.getRecord(con, vagentuid, record);
				if (record.size() != 0) {
					String newVAgentUid = UUID.randomUUID().toString();
					// Same rule as for agents: a colliding UID is swapped for a new UUID, and the
					// pair is recorded in the replace map.
					agentUidReplaceMap.put(vagentuid, newVAgentUid);
					vagentuid = newVAgentUid;
				}
			}

			// Insert Data to Database
			for (TableVO table: tables) {
				String tablename = table.getTableName();

				for (RowVO row: table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();

					// Agent Name is not stored in the VirtualAgentList table
					if ("JCSVirtualAgentList".equals(tablename)) {
						// agentname is only used for the lookups above and is dropped before the
						// JCSVirtualAgentList row is written.
						columnMap.remove("agentname");
					}

					// Every row carrying virtualagentuid is pointed at the resolved UID, which may
					// be the fresh one from the collision case above.
					if (columnMap.get("virtualagentuid") != null) {
						columnMap.put("virtualagentuid", vagentuid);
					}

					if (!checkRecordIsExist(tablename, columnMap)) {
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Virtual agent [" + name + "] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	// Handle Virtual Agent UID under DB overwrite operation for Resource context
	// Two kind of check: UID / name; Perform different processing per Agent status
	private String overwriteVAgent(List<TableVO> tables, String uid) {
		Map<String, Object> record = new HashMap<>();
		try {
			String name = "";
			// Capture the Virtual Agent name from the import data
			for (TableVO table: tables) {
				String tableName = table.getTableName();

				if ("JCSVirtualAgent".equals(tableName)) {
					name = table.getRow().get(0).getMapColumns().get("virtualagentname");
					break;
				}
			}

			/* VAgent With Same UID or Name Data does not exist -- Skip Data Import */
			String targetUid = "";
			if (isResourceByUUID) {
				// Validate the UID is existing in Virtual Agent table or not
				dbJCSVirtualAgent.getRecord(con, uid, record);
				if (record.size() == 0) {
					return "\t-Virtual agent [" + name + "] does not exist, can not be overwrite.\n";
				}

				targetUid = uid;

				// Check each ApAgent whether existing in Agent Table. If not, skip data import
				for(TableVO table: tables) {
					String tableName = table.getTableName();

					if ("JCSVirtualAgentList".equals(tableName)) {
						for (RowVO row: table.getRow()) {
							// In UID mode, every listed agent must already exist under its
							// imported UID, or nothing is overwritten.
							String agentuid = row.getMapColumns().get("agentuid");
							String agentname = row.getMapColumns().get("agentname");

							// Validate the VirtualAgentList entry's agent existing in Agent table or not
							record.clear();
							dbJCSAgent.getRecord(con, agentuid, record);
							if (record.size() == 0) {
								return "\t-Virtual agent [" + name + "] can not be overwrite, Because " +
									"agent [" + agentname + "] not exist.\n";
							}
						}
					}
				}
			}
			else {
				// Validate the Virtual Agent name is existing or not
				record.clear();
				dbJCSVirtualAgent.getRecordByName(con, name, record);
				if (record.size() == 0) {
					return "\t-Virtual agent [" + name + "] does not exist, can not be overwrite.\n";
				}

				String targetVAgentUID = record.get("VirtualAgentUID").toString();
				agentUidReplaceMap.put(uid, targetVAgentUID);

				targetUid = targetVAgentUID;

				// Check each ApAgent whether existing in Agent Table. If not, skip data import
				for(TableVO table: tables) {
					String tableName = table.getTableName();

					if ("JCSVirtualAgentList".equals(tableName)) {
						for (RowVO row: table.getRow()) {
							String agentname = row.getMapColumns().get("agentname");

							// Validate the VirtualAgentList entry's agent existing in Agent table or not
							record.clear();
							// In name mode, each listed agent is found by name and its UID is
							// replaced with the database's.
							dbJCSAgent.getRecordByName(con, agentname, record);
							if (record.size() == 0) {
								return "\t-Virtual agent [" + name + "] can not be overwrite, Because " +
									"agent [" + agentname + "] not exist.\n";
							}

							// Update AgentUID in DataMap because imported AgentUID may NOT appear in Target DB
							String dbAgentUid = (String) record.get("AgentUID");
							row.getMapColumns().put("agentuid", dbAgentUid);
						}
					}
				}
			}

			// Delete existing Virtual Agent and its agent list from Database
			try {
				// The virtual agent and its agent list are both removed by the target UID, so the
				// re-inserted list rows replace the old ones.
				dbJCSVirtualAgent.delete(con, targetUid);
				dbJCSVirtualAgentList.deleteByVAgentUid(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Insert Data to Database
			for (TableVO table: tables) {
				String tablename = table.getTableName();

				for (RowVO row: table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();

					// Agent Name is not stored in the VirtualAgentList table
					if ("JCSVirtualAgentList".equals(tablename)) {
						columnMap.remove("agentname");
					}

					if (columnMap.get("virtualagentuid") != null) {
						columnMap.put("virtualagentuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			return "\t+Virtual agent [" + name + "] overwrite success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String insertBusEntity(List<TableVO> jobTableList, String useruid, String usertype) {
		// busUid carries the last BusEntity UID to the BusEntityVariable rows. Those rows only get
		// it if the BusEntity table comes earlier in the list; before that they get "".
		String busUid = "";
		for (TableVO table: jobTableList) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			for (RowVO row: rows) {
				if ("BusEntity".equals(tableName)) {
					Map<String, String> columnMap = row.getMapColumns();
					busUid = columnMap.get("busentityuid");

					Map<String, Object> record = new HashMap<>();
					try {
						dbBusEntity.getRecord(con, busUid, record);

						/* BusEntity UID not in use -- insert as is */
						if (record.size() == 0) {
							// UID is free, so the row is inserted with its imported UID.
							insertTable("BusEntity", row.getMapColumns());
						}
						/* BusEntity UID already in use -- insert under a new UID */
						else {
							// A UID already in use is not overwritten. The entity gets a new UUID,
							// and that new UUID is returned and used for the variables and the
							// access right.
							busUid = UUID.randomUUID().toString();
							columnMap.put("busentityuid", busUid);
							insertTable("BusEntity", columnMap);
						}

						// Users whose usertype is "R" get no AccessRight row for the new entity.
						if (!"R".equals(usertype)) {
							Map<String, String> permissionMap = new HashMap<>();
							permissionMap.put("peopleuid", useruid);
							permissionMap.put("objectuid", busUid);
							permissionMap.put("flag1", "1");
							permissionMap.put("flag2", "1");
							permissionMap.put("flag3", "1");
							permissionMap.put("flag4", "1");
							permissionMap.put("flag5", "1");
							permissionMap.put("flag6", "1");
							permissionMap.put("flag7", "1");
							permissionMap.put("flag8", "3");
							insertTable("AccessRight", permissionMap);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				else if ("BusEntityVariable".equals(tableName)) {
					Map<String, String> columnMap = row.getMapColumns();
					columnMap.put("busentityuid", busUid);
					insertTable("BusEntityVariable", columnMap);
				}
			}
		}
		// This is the last BusEntity UID written, or "" when the list has no BusEntity table.
		return busUid;
	}

	public String insertBusEntityWithNewName(List<TableVO> jobTableList, String useruid,
			String usertype, String busName) {
		String busUid = "";
		for (TableVO table: jobTableList) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			for (RowVO row: rows) {
				if ("BusEntity".equals(tableName)) {
					Map<String, String> columnMap = row.getMapColumns();
					// The name is replaced before the UID check, so the given name is stored under
					// either the original UID or a new one.
					columnMap.put("busentityname", busName);

					busUid = columnMap.get("busentityuid");

					Map<String, Object> record = new HashMap<>();
					try {
						dbBusEntity.getRecord(con, busUid, record);

						/* BusEntity UID not in use -- insert as is */
						if (record.size() == 0) {
							insertTable("BusEntity", row.getMapColumns());
						}
						/* BusEntity UID already in use -- insert under a new UID */
						else {
							busUid = UUID.randomUUID().toString();
							columnMap.put("busentityuid", busUid);
							insertTable("BusEntity", columnMap);
						}

						if (!"R".equals(usertype)) {
							Map<String, String> permissionMap = new HashMap<>();
							permissionMap.put("peopleuid", useruid);
							permissionMap.put("objectuid", busUid);
							permissionMap.put("flag1", "1");
							permissionMap.put("flag2", "1");
							permissionMap.put("flag3", "1");
							permissionMap.put("flag4", "1");
							permissionMap.put("flag5", "1");
							permissionMap.put("flag6", "1");
							permissionMap.put("flag7", "1");
							permissionMap.put("flag8", "3");
							insertTable("AccessRight", permissionMap);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				else if ("BusEntityVariable".equals(tableName)) {
					Map<String, String> columnMap = row.getMapColumns();
					columnMap.put("busentityuid", busUid);
					insertTable("BusEntityVariable", columnMap);
				}
			}
		}
		return busUid;
	}

	public String insertCategory(List<TableVO> jobTableList, String busUid) {
		String categoryUid = "";
		for (TableVO table: jobTableList) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();

			for (RowVO row: rows) {
				if ("JobCategory".equals(tableName)) {
					Map<String, String> columnMap = row.getMapColumns();
					categoryUid = columnMap.get("categoryuid");

					Map<String, Object> record = new HashMap<>();
					try {
						dbJobCategory.getRecord(con, categoryUid, record);

						/* Category UID not in use -- insert as is */
						if (record.size() == 0) {
							insertTable("JobCategory", row.getMapColumns());
						}
						/* Category UID already in use -- insert under a new UID */
						else {
							// The new UID is also used for the access right below and for the link
							// and variable rows that follow.
							categoryUid = UUID.randomUUID().toString();
							columnMap.put("categoryuid", categoryUid);
							insertTable("JobCategory", columnMap);
						}

						// This row goes through dbAccessRight.insert with capitalised keys, unlike
						// the lowercase maps passed to insertTable. PeopleUID is "default" and all
						// eight flags are "0".
						Map<String, Object> arRecord = new HashMap<>();
						arRecord.put("PeopleUID", "default");
						arRecord.put("ObjectUID", categoryUid);
						arRecord.put("Flag1", "0");
						arRecord.put("Flag2", "0");
						arRecord.put("Flag3", "0");
						arRecord.put("Flag4", "0");
						arRecord.put("Flag5", "0");
						arRecord.put("Flag6", "0");
						arRecord.put("Flag7", "0");
						arRecord.put("Flag8", "0");
						dbAccessRight.insert(con, arRecord);
					} catch (SQLException e) {}
				}
				else if ("BusEntityCategory".equals(tableName)) {
					Map<String, String> columnMap = row.getMapColumns();
					// With an empty busUid, the busentityuid from the import data is kept.
					if (!busUid.isEmpty()) {
						columnMap.put("busentityuid", busUid);
					}
					// This uses the UID of the most recent JobCategory row, so JobCategory has to
					// come before BusEntityCategory and JobCategoryVariable in the list.
					columnMap.put("categoryuid", categoryUid);
					insertTable("BusEntityCategory", row.getMapColumns());
				}
				else if ("JobCategoryVariable".equals(tableName)) {
					Map<String, String> columnMap = row.getMapColumns();
					// Category variables are tied to the UID actually stored, which may be a new
					// UUID.
					columnMap.put("categoryuid", categoryUid);
					insertTable(tableName, columnMap);
				}
			}
		}
		return categoryUid;
	}

	public String insertCategoryWithNewName(List<TableVO> jobTableList, String busUid,
			String cateName) {
		String categoryUid = "";
		for (TableVO table: jobTableList) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();

			for (RowVO row: rows) {
				if ("JobCategory".equals(tableName)) {
					Map<String, String> columnMap = row.getMapColumns();
					// The category name is replaced before the UID check, the same way as for bus
					// entities.
					columnMap.put("categoryname", cateName);

					categoryUid = columnMap.get("categoryuid");

					Map<String, Object> record = new HashMap<>();
					try {
						dbJobCategory.getRecord(con, categoryUid, record);

						/* Category UID not in use -- insert as is */
						if (record.size() == 0) {
							insertTable("JobCategory", row.getMapColumns());
						}
						/* Category UID already in use -- insert under a new UID */
						else {
							categoryUid = UUID.randomUUID().toString();
							columnMap.put("categoryuid", categoryUid);
							insertTable("JobCategory", columnMap);
						}

						Map<String, Object> arRecord = new HashMap<>();
						arRecord.put("PeopleUID", "default");
						arRecord.put("ObjectUID", categoryUid);
						arRecord.put("Flag1", "0");
						arRecord.put("Flag2", "0");
						arRecord.put("Flag3", "0");
						arRecord.put("Flag4", "0");
						arRecord.put("Flag5", "0");
						arRecord.put("Flag6", "0");
						arRecord.put("Flag7", "0");
						arRecord.put("Flag8", "0");
						dbAccessRight.insert(con, arRecord);
					} catch (SQLException e) {}
				}
				else if ("BusEntityCategory".equals(tableName)) {
					Map<String, String> columnMap = row.getMapColumns();
					if (!busUid.isEmpty()) {
						columnMap.put("busentityuid", busUid);
					}
					columnMap.put("categoryuid", categoryUid);
					insertTable("BusEntityCategory", row.getMapColumns());
				}
				else if ("JobCategoryVariable".equals(tableName)) {
					Map<String, String> columnMap = row.getMapColumns();
					columnMap.put("categoryuid", categoryUid);
					insertTable(tableName, columnMap);
				}
			}
		}
		return categoryUid;
	}

    /**
     * Imports the agent with the given uid according to the agent mode in opt. Returns a log
     * fragment, or the cached fragment if this uid was already handled in the same mode.
     */
    public String checkAgentResource(ImportXMLUtil resourceUtil,
                                     OptionSetting opt, String agentUid) {
        StringBuffer sb = new StringBuffer();
        // Either add or modify right is enough to continue. The chosen mode is not checked against
        // the specific right here.
        if ((!accessRight.checkAddRight("function-jcsagent"))
                && (!accessRight.checkModifyRight("function-jcsagent"))) {
            if (isFirstImportResAgent) {
                isFirstImportResAgent = false;
                return "\t-You don't have permission to add/update jcs agent.\n";
            } else {
                return "";
            }
        }
        Integer type = opt.getAgentMode();
        List<TableVO> tables = resourceUtil.getAgent(agentUid);
        if (OptionSetting.OVERWRITE == type) {
            if (alreadyUpdate.contains("Agent" + agentUid)) {
                return resourceObjectMsg.get("Agent" + agentUid);
            }
            sb.append(overwriteAgent(tables, agentUid));
            alreadyUpdate.add("Agent" + agentUid);
        } else if (OptionSetting.NO_CHANGE == type) {
            return "";
        } else {
            if (alreadyInsert.contains("Agent" + agentUid)) {
                return resourceObjectMsg.get("Agent" + agentUid);
            }
            sb.append(insertAgent(tables, agentUid));
            alreadyInsert.add("Agent" + agentUid);
        }
        // The message is cached even when it is empty, so a later call for this uid returns the
        // same empty text.
        resourceObjectMsg.put("Agent" + agentUid, sb.toString());
        return sb.toString();
    }

    /**
     * Same flow as checkAgentResource, but with the virtual-agent mode and "VAgent" cache keys. It
     * shares the agent permission check.
     */
    public String checkVAgentResource(ImportXMLUtil resourceUtil,
                                      OptionSetting opt, String vAgentUid) {
        StringBuffer sb = new StringBuffer();
        if ((!accessRight.checkAddRight("function-jcsagent"))
                && (!accessRight.checkModifyRight("function-jcsagent"))) {
            if (isFirstImportResVAgent) {
                isFirstImportResVAgent = false;
                return "\t-You don't have permission to add/update virtual agent.\n";
            } else {
                return "";
            }
        }

        Integer type = opt.getvAgentMode();
        List<TableVO> tables = resourceUtil.getVAgent(vAgentUid);
        if (OptionSetting.OVERWRITE == type) {
            if (alreadyUpdate.contains("VAgent" + vAgentUid)) {
                return resourceObjectMsg.get("VAgent" + vAgentUid);
            }
            sb.append(overwriteVAgent(tables, vAgentUid));
            alreadyUpdate.add("VAgent" + vAgentUid);
        } else if (OptionSetting.NO_CHANGE == type) {
            return "";
        } else {
            if (alreadyInsert.contains("VAgent" + vAgentUid)) {
                return resourceObjectMsg.get("VAgent" + vAgentUid);
            }
            sb.append(insertVAgent(tables, vAgentUid));
            alreadyInsert.add("VAgent" + vAgentUid);
        }
        resourceObjectMsg.put("VAgent" + vAgentUid, sb.toString());
        return sb.toString();
    }

    /**
     * Same flow as the agent check, except that exclude frequencies need the admin role instead of
     * add/modify rights.
     */
    public String checkExcFrequencyResource(ImportXMLUtil resourceUtil,
                                            OptionSetting opt, String excFreqUid) {
        StringBuffer sb = new StringBuffer();
        if (!accessRight.isAdminRole()) {
            if (isFirstImportResExcFreq) {
                isFirstImportResExcFreq = false;
                return "\t-You don't have permission to add/update exclude frequency.\n";
            } else {
                return "";
            }
        }
        Integer type = opt.getExFrequencyMode();
        List<TableVO> tables = resourceUtil.getExcFrequency(excFreqUid);
        if (OptionSetting.OVERWRITE == type) {
            if (alreadyUpdate.contains("ExcFreq" + excFreqUid)) {
                return resourceObjectMsg.get("ExcFreq" + excFreqUid);
            }
            sb.append(overwriteExcludeFrequency(tables, excFreqUid,
                    resourceUtil, opt));
            alreadyUpdate.add("ExcFreq" + excFreqUid);
        } else if (OptionSetting.NO_CHANGE == type) {
            return "";
        } else {
            if (alreadyInsert.contains("ExcFreq" + excFreqUid)) {
                return resourceObjectMsg.get("ExcFreq" + excFreqUid);
            }
            sb.append(insertExcludeFrequency(tables, excFreqUid, resourceUtil,
                    opt));
            alreadyInsert.add("ExcFreq" + excFreqUid);
        }
        resourceObjectMsg.put("ExcFreq" + excFreqUid, sb.toString());
        return sb.toString();
    }

    /**
     * Adds one exclude frequency and its JobExclude, JobFlowExclude, JobDAGExclude and FreqExclude
     * link rows. A link whose target cannot be found is skipped and logged rather than failing the
     * whole import. Returns "already exist"/"duplicate" text without writing anything, or the
     * success line followed by the skip log.
     */
    private String insertExcludeFrequency(List<TableVO> tables, String uid,
                                          ImportXMLUtil resourceUtil, OptionSetting opt) {
        // One map is reused for every lookup. Each lookup fills it, so it is cleared before each
        // call, and size 0 is read as "not found".
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            StringBuffer applyLog = new StringBuffer();
            // UIDs of referenced objects that do not exist; their rows are skipped
            List<String> continueUIDList = new ArrayList<String>();
            Map<String, Map<String, String>> fileJobNameMap = resourceUtil
                    .getJobNameMap();
            String name = "";
            String excfrequid = "";
            // UUID mode keeps the file's uids. The exclude frequency and every referenced object
            // must exist under exactly those uids.
            if (isResourceByUUID) {
                dbExcludeFrequency.getRecord(con, uid, record);
                if (record.size() != 0) {
                    name = record.get("ExcludeFrequencyName").toString();
                    return "\t-Exclude frequency [" + name
                            + "] already exist, can not be add.\n";
                }
                // The name becomes known only inside this loop, so the name-duplicate check has to
                // wait until after it.
                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("ExcludeFrequency".equals(tableName)) {
                        // Only the first row of the ExcludeFrequency table supplies the name.
                        name = table.getRow().get(0).getMapColumns()
                                .get("excludefrequencyname");
                        continue;
                    }
                    if ("JobExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String jobuid = row.getMapColumns().get("jobuid");
                            record.clear();
                            dbJob.getRecord(con, jobuid, record);
                            // A missing job is reported by its business-entity, category and job
                            // names, taken from the file's name map, because the database has no
                            // record to name it from.
                            if (record.size() == 0) {
                                Map<String, String> nameMap = fileJobNameMap
                                        .get(jobuid);
                                String bName = nameMap.get("BusEntityName");
                                String cName = nameMap.get("CategoryName");
                                String jName = nameMap.get("JobName");
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                            }
                        }
                        continue;
                    }
                    if ("JobFlowExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String flowuid = row.getMapColumns().get("jobflowuid");
                            record.clear();
                            dbJobFlow.getRecord(con, flowuid, record);
                            if (record.size() == 0) {
                                Map<String, String> nameMap = fileJobNameMap
                                        .get(flowuid);
                                String bName = nameMap.get("BusEntityName");
                                String cName = nameMap.get("CategoryName");
                                String jName = nameMap.get("JobName");
                                continueUIDList.add(flowuid);
                                applyLog.append("\t-Apply Flow [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                            }
                        }
                        continue;
                    }
                    if ("JobDAGExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String daguid = row.getMapColumns().get("jobdaguid");
                            record.clear();
                            dbJobDAG.getRecord(con, daguid, record);
                            if (record.size() == 0) {
                                Map<String, String> nameMap = fileJobNameMap
                                        .get(daguid);
                                String bName = nameMap.get("BusEntityName");
                                String cName = nameMap.get("CategoryName");
                                String jName = nameMap.get("JobName");
                                continueUIDList.add(daguid);
                                applyLog.append("\t-Apply DAG [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                            }
                        }
                        continue;
                    }
                    if ("FreqExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String frequid = row.getMapColumns().get("frequencyuid");
                            String freqName = row.getMapColumns().get("frequencyname");
                            record.clear();
                            dbFrequency.getRecord(con, frequid, record);
                            if (record.size() == 0) {
                                continueUIDList.add(frequid);
                                applyLog.append("\t-Apply Frequency [" + freqName
                                        + "] not exist.\n");
                            }
                        }
                        continue;
                    }
                }
                record.clear();
                dbExcludeFrequency.getRecordByName(con, name, record);
                if (record.size() != 0) {
                    return "\t-Exclude frequency [" + name
                            + "] name duplicate, can not be add.\n";
                } else {
                    // The file uid is kept as is; the earlier getRecord check already proved it is
                    // unused.
                    excfrequid = uid;
                }
            } else {
                // Name mode ignores the file's uids for referenced objects. Each job, flow or DAG
                // is located by business-entity name, then category name, then object name.
                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("ExcludeFrequency".equals(tableName)) {
                        name = table.getRow().get(0).getMapColumns()
                                .get("excludefrequencyname");
                        excfrequid = table.getRow().get(0).getMapColumns()
                                .get("excludefrequencyuid");
                        continue;
                    }
                    if ("JobExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String jobuid = row.getMapColumns().get("jobuid");
                            Map<String, String> nameMap = fileJobNameMap
                                    .get(jobuid);
                            String bName = nameMap.get("BusEntityName");
                            String cName = nameMap.get("CategoryName");
                            String jName = nameMap.get("JobName");
                            record.clear();
                            // Each step of the name chain needs the uid found by the step before
                            // it. The first miss logs the row and skips it.
                            dbBusEntity.getRecordByName(con, bName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String entityUid = (String) record.get("BusEntityUID");
                            record.clear();
                            dbJobCategory.getRecordByNameInEntity(con,
                                    entityUid, cName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String cateUid = (String) record.get("CategoryUID");
                            record.clear();
                            dbJob.getRecordByNameInCategory(con, cateUid,
                                    jName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String dbJobUid = (String) record.get("JobUID");
                            // The row is rewritten in place, so the insert loop below stores the
                            // database uid instead of the file's.
                            row.getMapColumns().put("jobuid", dbJobUid);
                        }
                        continue;
                    }
                    if ("JobFlowExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String flowuid = row.getMapColumns().get("jobflowuid");
                            Map<String, String> nameMap = fileJobNameMap
                                    .get(flowuid);
                            String bName = nameMap.get("BusEntityName");
                            String cName = nameMap.get("CategoryName");
                            String jName = nameMap.get("JobName");
                            record.clear();
                            dbBusEntity.getRecordByName(con, bName, record);
                            if (record.size() == 0) {
                                // Unresolved rows keep their file uid, so that uid is what the
                                // skip check below matches against.
                                continueUIDList.add(flowuid);
                                applyLog.append("\t-Apply flow [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String entityUid = (String) record.get("BusEntityUID");
                            record.clear();
                            dbJobCategory.getRecordByNameInEntity(con,
                                    entityUid, cName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(flowuid);
                                applyLog.append("\t-Apply flow [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String cateUid = (String) record.get("CategoryUID");
                            record.clear();
                            dbJobFlow.getRecordByNameInCategory(con, cateUid,
                                    jName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(flowuid);
                                applyLog.append("\t-Apply flow [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String dbJobFlowUid = (String) record.get("JobFlowUID");
                            row.getMapColumns().put("jobflowuid", dbJobFlowUid);
                        }
                        continue;
                    }
                    if ("JobExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String jobuid = row.getMapColumns().get("jobuid");
                            Map<String, String> nameMap = fileJobNameMap
                                    .get(jobuid);
                            String bName = nameMap.get("BusEntityName");
                            String cName = nameMap.get("CategoryName");
                            String jName = nameMap.get("JobName");
                            record.clear();
                            dbBusEntity.getRecordByName(con, bName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String entityUid = (String) record.get("BusEntityUID");
                            record.clear();
                            dbJobCategory.getRecordByNameInEntity(con,
                                    entityUid, cName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String cateUid = (String) record.get("CategoryUID");
                            record.clear();
                            dbJob.getRecordByNameInCategory(con, cateUid,
                                    jName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String dbJobUid = (String) record.get("JobUID");
                            row.getMapColumns().put("jobuid", dbJobUid);
                        }
                        continue;
                    }
                    if ("JobDAGExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String daguid = row.getMapColumns().get("jobdaguid");
                            Map<String, String> nameMap = fileJobNameMap
                                    .get(daguid);
                            String bName = nameMap.get("BusEntityName");
                            String cName = nameMap.get("CategoryName");
                            String jName = nameMap.get("JobName");
                            record.clear();
                            dbBusEntity.getRecordByName(con, bName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(daguid);
                                applyLog.append("\t-Apply DAG [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String entityUid = (String) record.get("BusEntityUID");
                            record.clear();
                            dbJobCategory.getRecordByNameInEntity(con,
                                    entityUid, cName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(daguid);
                                applyLog.append("\t-Apply DAG [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String cateUid = (String) record.get("CategoryUID");
                            record.clear();
                            dbJobDAG.getRecordByNameInCategory(con, cateUid,
                                    jName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(daguid);
                                applyLog.append("\t-Apply DAG [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String dbJobDAGUid = (String) record.get("JobDAGUID");
                            row.getMapColumns().put("jobdaguid", dbJobDAGUid);
                        }
                        continue;
                    }
                    if ("FreqExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String freqName = row.getMapColumns().get("frequencyname");
                            String frequid = row.getMapColumns().get("frequencyuid");
                            record.clear();
                            // Frequencies are matched by name alone, with no entity or category
                            // chain.
                            dbFrequency.getRecordByName(con, freqName, record);
                            if (record.size() == 0) {
                                // The file uid is recorded before any rewrite, matching the value
                                // the unresolved row still carries.
                                continueUIDList.add(frequid);
                                applyLog.append("\t-Apply frequency [" + freqName
                                        + "] not exist.\n");
                                continue;
                            }
                            String dbFreqUid = (String) record.get("FrequencyUID");
                            row.getMapColumns().put("frequencyuid", dbFreqUid);
                        }
                        continue;
                    }
                }
                // In name mode an existing name means the object is already there, so the import
                // is rejected as "already exist", not "duplicate".
                record.clear();
                dbExcludeFrequency.getRecordByName(con, name, record);
                if (record.size() != 0) {
                    return "\t-Exclude frequency [" + name
                            + "] already exist, can not be add.\n";
                }
                // If the file's uid is already used by a differently named exclude frequency, a
                // fresh random UUID is generated, so the new record and all its link rows get a
                // unique key.
                record.clear();
                dbExcludeFrequency.getRecord(con, excfrequid, record);
                if (record.size() != 0) {
                    excfrequid = UUID.randomUUID().toString();
                }
            }
            // Insert pass over all tables, including the ExcludeFrequency row itself. It uses the
            // possibly rewritten rows and the final excfrequid.
            for (TableVO table : tables) {
                String tablename = table.getTableName();
                for (RowVO row : table.getRow()) {
                    Map<String, String> columnMap = row.getMapColumns();
                    // A row is skipped when its reference column holds a uid that was logged as
                    // missing. Each table type is checked against its own column.
                    if (("JobExclude"
                            .equals(tablename) && continueUIDList
                            .contains(columnMap.get("jobuid")))
                            || ("JobFlowExclude"
                            .equals(tablename) && continueUIDList
                            .contains(columnMap.get("jobflowuid")))
                            || ("JobDAGExclude"
                            .equals(tablename) && continueUIDList
                            .contains(columnMap.get("jobdaguid")))
                            || ("FreqExclude"
                            .equals(tablename) && continueUIDList
                            .contains(columnMap.get("frequencyuid")))) {
                        continue;
                    }
                    // frequencyname is carried only for lookup and logging. It is removed before
                    // the row reaches insertTable.
                    if ("FreqExclude"
                            .equals(tablename)) {
                        columnMap.remove("frequencyname");
                    }
                    // Only rows that carry the column are repointed. This keeps the parent row and
                    // its link rows on the same final uid, which may differ from the file's.
                    if (columnMap.get("excludefrequencyuid") != null) {
                        columnMap.put("excludefrequencyuid", excfrequid);
                    }
                    // Rows that checkRecordIsExist reports as present are not inserted again.
                    if (!checkRecordIsExist(tablename, columnMap)) {
                        insertTable(tablename, columnMap);
                    }
                }
            }
            // The skip log follows the success line, so a partial import still reads as "add
            // success".
            return "\t+Exclude frequency [" + name + "] add success.\n"
                    + applyLog.toString();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

	/**
	 * @Title: overwriteExcludeFrequency
	 * @Description: 
	 *        if exclude frequency exist, remove old exclude frequency first, then insert exclude frequency
	 * @param tables
	 * @param uid
	 * @param resourceUtil
	 * @param opt
	 * @return
	 * 		import log message, or an empty string on a database error
	 */
	private String overwriteExcludeFrequency(List<TableVO> tables, String uid, ImportXMLUtil resourceUtil,
			OptionSetting opt) {
		// This one map is reused for every lookup below. Each lookup after the first clears it, so
		// record.size() == 0 means only that the latest lookup found nothing.
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			
			// get exclude frequency name 
			String name = "";
			// If no ExcludeFrequency table is present, name stays "" and the log messages show
			// empty brackets.
			Map<String,Map<String,String>> fileJobNameMap = resourceUtil.getJobNameMap();
			for ( TableVO table: tables ) {
				String tableName = table.getTableName();
				if ("ExcludeFrequency".equals(tableName)) {
					name =  table.getRow().get(0).getMapColumns().get("excludefrequencyname");
					break;
				}
			}
			
			// get existing exclude frequency, if not exists, return
			String targetUid = "";
			// In UUID mode, the file's UIDs are used as they are. In name mode, each apply target
			// is resolved to the local UID through entity, then category, then object name.
			if ( isResourceByUUID ) {
				dbExcludeFrequency.getRecord(con, uid, record);
				if ( record.size() == 0 ) {
					return "\t-Exclude frequency [" + name + "] does not exist, can not be overwrite.\n";
				}
				targetUid = uid;
				
				// if uuid option, check job、flow、dag、frequency which apply need to import
				for ( TableVO table: tables ) {
					String tableName = table.getTableName();
					if ("JobExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String jobuid = row.getMapColumns().get("jobuid");
							record.clear();
							dbJob.getRecord(con, jobuid, record);
							if ( record.size() == 0 ) {
								Map<String,String> nameMap = fileJobNameMap.get(jobuid);
								String bName = nameMap.get("BusEntityName");
								String cName = nameMap.get("CategoryName");
								String jName = nameMap.get("JobName");

								// The file UID is recorded so the insert loop skips this apply row
								// rather than inserting a reference to a missing job.
								continueUIDList.add(jobuid);
								applyLog.append("\t-Apply job [" + bName + "::" + cName + "::" + jName + "] not exist.\n");
							}
						}
					} else if ("JobFlowExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String flowuid = row.getMapColumns().get("jobflowuid");
							record.clear();
							dbJobFlow.getRecord(con, flowuid, record);
							if ( record.size() == 0 ) {

								Map<String,String> nameMap = fileJobNameMap.get(flowuid);
								String bName = nameMap.get("BusEntityName");
								String cName = nameMap.get("CategoryName");
								String jName = nameMap.get("JobName");


								continueUIDList.add(flowuid);
								applyLog.append("\t-Apply Flow [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
							}
						}
					} else if ("JobDAGExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String daguid = row.getMapColumns().get("jobdaguid");
							record.clear();
							dbJobDAG.getRecord(con, daguid, record);
							if ( record.size() == 0 ) {

								Map<String,String> nameMap = fileJobNameMap.get(daguid);
								String bName = nameMap.get("BusEntityName");
								String cName = nameMap.get("CategoryName");
								String jName = nameMap.get("JobName");

								continueUIDList.add(daguid);
								applyLog.append("\t-Apply DAG [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
							}
						}
					} else if ("FreqExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String frequid = row.getMapColumns().get("frequencyuid");
							String freqName = row.getMapColumns().get("frequencyname");
							record.clear();
							dbFrequency.getRecord(con, frequid, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(frequid);
								applyLog.append("\t-Apply Frequency [" + freqName + "] not exist.\n");
							}
						}
					} 
				}
				
			} else {
				record.clear();
				dbExcludeFrequency.getRecordByName(con, name, record);
				if ( record.size() == 0 ) {
					return "\t-Exclude frequency [" + name + "] does not exist, can not be overwrite.\n";
				}
				// In name mode the existing record's UID becomes the target, and it can differ
				// from the UID in the file.
				targetUid = record.get("ExcludeFrequencyUID").toString();
				
				// if name option, check entity、category、job、flow、dag、frequency which apply need to import
				for ( TableVO table: tables ) {
					String tableName = table.getTableName();
					if ("JobExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String jobuid = row.getMapColumns().get("jobuid");

							Map<String,String> nameMap = fileJobNameMap.get(jobuid);
							String bName = nameMap.get("BusEntityName");
							String cName = nameMap.get("CategoryName");
							String jName = nameMap.get("JobName");

							record.clear();
							dbBusEntity.getRecordByName(con, bName, record);
							if ( record.size() == 0 ) {
								// Any missing link in the entity, category and job chain skips the
								// row. The row keeps its file UID, and that is the value the
								// insert loop checks against continueUIDList.
								continueUIDList.add(jobuid);
								applyLog.append("\t-Apply job [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String entityUid = (String)record.get("BusEntityUID");
							
							record.clear();
							dbJobCategory.getRecordByNameInEntity(con, entityUid, cName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(jobuid);
								applyLog.append("\t-Apply job [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String cateUid = (String)record.get("CategoryUID");
							
							record.clear();
							dbJob.getRecordByNameInCategory(con, cateUid, jName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(jobuid);
								applyLog.append("\t-Apply job [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String dbJobUid=(String)record.get("JobUID");
							// Only resolved rows are rewritten to the local UID, so skipped rows
							// and inserted rows never share a UID value.
							row.getMapColumns().put("jobuid", dbJobUid);
						}
					} else if ("JobFlowExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String flowuid = row.getMapColumns().get("jobflowuid");

							Map<String,String> nameMap = fileJobNameMap.get(flowuid);
							String bName = nameMap.get("BusEntityName");
							String cName = nameMap.get("CategoryName");
							String jName = nameMap.get("JobName");

							record.clear();
							dbBusEntity.getRecordByName(con, bName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(flowuid);
								applyLog.append("\t-Apply flow [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String entityUid = (String)record.get("BusEntityUID");
							
							record.clear();
							dbJobCategory.getRecordByNameInEntity(con, entityUid, cName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(flowuid);
								applyLog.append("\t-Apply flow [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String cateUid = (String)record.get("CategoryUID");
							
							record.clear();
							dbJobFlow.getRecordByNameInCategory(con, cateUid, jName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(flowuid);
								applyLog.append("\t-Apply flow [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String dbJobFlowUid=(String)record.get("JobFlowUID");
							row.getMapColumns().put("jobflowuid", dbJobFlowUid);
						}
					} else if ("JobDAGExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String daguid = row.getMapColumns().get("jobdaguid");


							Map<String,String> nameMap = fileJobNameMap.get(daguid);
							String bName = nameMap.get("BusEntityName");
							String cName = nameMap.get("CategoryName");
							String jName = nameMap.get("JobName");

							record.clear();
							dbBusEntity.getRecordByName(con, bName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(daguid);
								applyLog.append("\t-Apply DAG [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String entityUid = (String)record.get("BusEntityUID");
							
							record.clear();
							dbJobCategory.getRecordByNameInEntity(con, entityUid, cName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(daguid);
								applyLog.append("\t-Apply DAG [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String cateUid = (String)record.get("CategoryUID");
							
							record.clear();
							dbJobDAG.getRecordByNameInCategory(con, cateUid, jName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(daguid);
								applyLog.append("\t-Apply DAG [" + bName + "::" + cName + "::" + jName + "] not exist.\n");;
								continue;
							}
							String dbJobDAGUid=(String)record.get("JobDAGUID");
							row.getMapColumns().put("jobdaguid", dbJobDAGUid);
						}
					} else if ("FreqExclude".equals(tableName)) {
						for ( RowVO row: table.getRow() ) {
							String freqName = row.getMapColumns().get("frequencyname");
							String frequid = row.getMapColumns().get("frequencyuid");

							record.clear();
							// Frequencies are matched only by name, with no entity or category
							// level.
							dbFrequency.getRecordByName(con, freqName, record);
							if ( record.size() == 0 ) {
								continueUIDList.add(frequid);
								applyLog.append("\t-Apply frequency [" + freqName + "] not exist.\n");
								continue;
							}
							String dbFreqUid = (String)record.get("FrequencyUID");
							row.getMapColumns().put("frequencyuid", dbFreqUid);
						}
					}
				}
			}
			
			// The old record and all its child rows are deleted before the file's rows are
			// inserted. A failure here is only printed, and the insert loop still runs.
			try {
				// delete old exclude frequency
				dbExcludeFrequency.delete(con, targetUid);
				dbExcludeFrequencyList.deleteByExcludeFreq(con, targetUid);
				dbJobExclude.deleteByExcludeFreq(con, targetUid);
				dbJobFlowExclude.deleteByExcludeFreq(con, targetUid);
				dbJobDAGExclude.deleteByExcludeFreq(con, targetUid);
				dbFreqExclude.deleteByExcludeFreq(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// insert new exclude frequency
			for ( TableVO table: tables ) {
				String tablename = table.getTableName();
				for ( RowVO row: table.getRow() ) {
					Map<String, String> columnMap = row.getMapColumns();
					
					// Rows whose target was not found in either mode are left out. Every other
					// row, including the ExcludeFrequency row itself, is inserted.
					if ( 
							("JobExclude".equals(tablename) && continueUIDList.contains(columnMap.get("jobuid")))
							|| ("JobFlowExclude".equals(tablename) && continueUIDList.contains(columnMap.get("jobflowuid")))
							|| ("JobDAGExclude".equals(tablename) && continueUIDList.contains(columnMap.get("jobdaguid")))
							|| ("FreqExclude".equals(tablename) && continueUIDList.contains(columnMap.get("frequencyuid")))
							) {
						continue;
					}
					
					// frequencyname is read only for the lookup and the log above. It is removed
					// before the row is inserted.
					if ( "FreqExclude".equals(tablename) ) {
						columnMap.remove("frequencyname");
					}
					// point the row at the target exclude frequency
					if (columnMap.get("excludefrequencyuid") != null) {
						columnMap.put("excludefrequencyuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			// The success line comes first, followed by one line for each apply target that was
			// skipped.
			return "\t+Exclude frequency [" + name + "] overwrite success.\n" + applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// An SQLException during the lookups gives an empty log. The deletes and inserts are not
		// reached in that case.
		return "";
	}
	
	/**
	 * Imports the aliases of one business entity under the alias mode, and returns that entity's
	 * log text, cached per entity.
	 */
	public String checkAliasResource(ImportXMLUtil resourceUtil, OptionSetting opt,String busEntityUid){
		StringBuffer sb = new StringBuffer();
		// Work is refused only when the user has neither add nor modify rights. The first refusal
		// returns the message, and later ones return "".
		if(!accessRight.checkAddRight("function-aliasref")&& !accessRight.checkModifyRight("function-aliasref")){

			if(isFirstImportResAlias){
				
				isFirstImportResAlias = false;
				return "\t-You don't have permission to add/update alias.\n";
			}
			return "";
		}
		Integer type = opt.getAliasMode();
		List<TableVO> tables = resourceUtil.getAlias(busEntityUid);
		if(OptionSetting.OVERWRITE == type){

			// Overwrite and update share the alreadyUpdate list. An entity already handled in
			// either mode returns its cached message without importing again.
			if(alreadyUpdate.contains("Alias"+busEntityUid))
				return resourceObjectMsg.get("Alias"+busEntityUid);
			sb.append(overwriteAlias(tables, busEntityUid));
			alreadyUpdate.add("Alias"+busEntityUid);



		}else if(OptionSetting.UPDATE == type){

			if(alreadyUpdate.contains("Alias"+busEntityUid))
				return resourceObjectMsg.get("Alias"+busEntityUid);
			sb.append(updateAlias(tables, busEntityUid));
			alreadyUpdate.add("Alias"+busEntityUid);


		}else if(OptionSetting.NO_CHANGE == type){
			// In no-change mode nothing is cached or marked, so every call returns "".
			return "";
		}else{

			// Any mode value other than overwrite, update or no-change is treated as insert.
			if(alreadyInsert.contains("Alias"+busEntityUid))
				return resourceObjectMsg.get("Alias"+busEntityUid);
			sb.append(insertAlias(tables, busEntityUid));
			alreadyInsert.add("Alias"+busEntityUid);



		}
		// The message is cached so that later calls for the same entity return the same text.
		resourceObjectMsg.put("Alias"+busEntityUid, sb.toString());

		return sb.toString();
	}


	/**
	 * Adds aliases to the entity without removing existing ones. An alias is skipped when its name
	 * already exists under the entity or its target object cannot be found. Returns success lines,
	 * then error lines, or "" on SQLException.
	 */
	private String insertAlias(List<TableVO> tables, String uid) {
		Map<String, Object> record = new HashMap<String, Object>();

		try {
			StringBuffer successLog = new StringBuffer();
			StringBuffer errorLog = new StringBuffer();

			List<String> continueUIDList = new ArrayList<String>();
			List<String> continueAliasList = new ArrayList<String>();

			String name = "";
			String busEntityUid = "";

			for(TableVO table : tables) {
				String tableName = table.getTableName();
				if("objectalias".equals(tableName)) {
					// The entity name comes from the first row of the first objectalias table, so
					// that table must have at least one row. If there is no objectalias table,
					// name stays "".
					name = table.getRow().get(0).getMapColumns().get("parentname");
					break;
				}
			}

			if(isResourceByUUID) {
				dbBusEntity.getRecord(con, uid, record);

				// uid must be non-null. A trimmed "global" is accepted even though no business
				// entity record exists for it.
				if(record.size() == 0 && !"global".equals(uid.trim()))
					return "\t-Business Entity [" + name+ "] not exist, can not be add alias.\n";

				for(TableVO table : tables) {
					String tableName = table.getTableName();
					if("objectalias".equals(tableName)) {

						for(RowVO row : table.getRow()) {
							Map<String, String> columnMap = row.getMapColumns();

							String aliastype = columnMap.get("aliastype");
							String aliasname = columnMap.get("aliasname");
							String objectuid = columnMap.get("objectuid");
							String objectname = columnMap.get("objectname");

							// record is shared by every lookup and is only filled, never emptied,
							// by them, so it is cleared before each check that reads its size.
							record.clear();
							dbObjectAlias.getRecord(con, uid, aliasname, record);
							if(record.size() != 0) {
								continueAliasList.add(aliasname);
								errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] name duplicate, can not be add.\n");
								continue;
							}
							record.clear();

							// A real agent is looked up first, and the virtual agent table is
							// tried only when no real agent matches.
							if("Agent".equals(aliastype)) {
								dbJCSAgent.getRecord(con, objectuid, record);
								if(record.size() == 0) {
									dbJCSVirtualAgent.getRecord(con, objectuid, record);
									if(record.size() == 0) {
										continueUIDList.add(objectuid);
										errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target agent ["+ objectname +"] not exist.\n");
										continue;
									}
								}
							}
							else if("Connection".equals(aliastype)) {
								dbConnection.getRecord(con, objectuid, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target connection ["+ objectname +"] not exist.\n");
									continue;
								}
							}
							else if("Domain".equals(aliastype)) {
								dbDomain.getRecord(con, objectuid, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target domain ["+ objectname +"] not exist.\n");
									continue;
								}
							}
							else if("Filesource".equals(aliastype)) {
								dbFileSource.getRecord(con, objectuid, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target filesource ["+ objectname +"] not exist.\n");
									continue;
								}
							}
							else if("Frequency".equals(aliastype)) {
								dbFrequency.getRecord(con, objectuid, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target frequency ["+ objectname +"] not exist.\n");
									continue;
								}
							}
							// An aliastype outside the five known types gets no target check and
							// is reported as success.
							successLog.append("\t+Business Entity ["+ name + "] Alias ["+ aliasname +"] add success.\n");
						}
					}
				}
				// In UUID mode the file's uid is used as the parent as-is.
				busEntityUid = uid;
			}
			else {
				record.clear();
				// The lookup also runs for "global", but its result is ignored in that branch.
				dbBusEntity.getRecordByName(con, name, record);
				if("global".equals(uid.trim())) {
					busEntityUid = uid;
					name = "Globale Alias";
				}
				else {
					if(record.size() == 0)
						return "\t-Business Entity [" + name + "] not exist, can not be add alias.\n";
					// The local entity UID replaces the file's uid as the parent for every row.
					busEntityUid = (String) record.get("BusEntityUID");
				}

				for(TableVO table : tables) {
					String tableName = table.getTableName();
					if("objectalias".equals(tableName)) {

						for(RowVO row : table.getRow()) {
							Map<String, String> columnMap = row.getMapColumns();

							String aliastype = columnMap.get("aliastype");
							String aliasname = columnMap.get("aliasname");
							String objectuid = columnMap.get("objectuid");
							String objectname = columnMap.get("objectname");

							record.clear();
							dbObjectAlias.getRecord(con, busEntityUid, aliasname, record);
							if(record.size() != 0) {
								continueAliasList.add(aliasname);
								errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] name duplicate, can not be add.\n");
								continue;
							}
							record.clear();

							if("Agent".equals(aliastype)) {
								// Targets are found by objectname. objectuid is then replaced with
								// the local UID, taken from the table that matched (agent or
								// virtual agent).
								dbJCSAgent.getRecordByName(con, objectname, record);
								if(record.size() == 0) {
									dbJCSVirtualAgent.getRecordByName(con, objectname, record);
									if(record.size() == 0) {
										// The file's original objectuid is recorded, because this
										// row keeps that value and the final loop matches on it.
										continueUIDList.add(objectuid);
										errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target agent ["+ objectname +"] not exist.\n");
										continue;
									}
									objectuid = (String) record.get("VirtualAgentUID");
								}
								else
									objectuid = (String) record.get("AgentUID");
							}
							else if("Connection".equals(aliastype)) {
								dbConnection.getRecordByName(con, objectname, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target connection ["+ objectname +"] not exist.\n");
									continue;
								}
								objectuid = (String) record.get("ConnectionUID");
							}
							else if("Domain".equals(aliastype)) {
								dbDomain.getRecordByName(con, objectname, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target domain ["+ objectname +"] not exist.\n");
									continue;
								}
								objectuid = (String) record.get("DomainUID");
							}
							else if("Filesource".equals(aliastype)) {
								dbFileSource.getRecordByName(con, objectname, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target filesource ["+ objectname +"] not exist.\n");
									continue;
								}
								objectuid = (String) record.get("FileSourceUID");
							}
							else if("Frequency".equals(aliastype)) {
								dbFrequency.getRecordByName(con, objectname, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target frequency ["+ objectname +"] not exist.\n");
									continue;
								}
								objectuid = (String) record.get("FrequencyUID");
							}
							successLog.append("\t+Business Entity ["+ name + "] Alias ["+ aliasname +"] add success.\n");
							// Writes the resolved local UID into the row so that the insert below
							// uses it instead of the file's value.
							columnMap.put("objectuid", objectuid);
						}
					}
				}
			}

			for(TableVO table : tables) {
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();

					// Skipping matches by value, so any other row that shares a failed objectuid
					// or a duplicate aliasname is dropped as well. Rows of tables other than
					// objectalias are never skipped here.
					if("objectalias".equals(tablename) && (continueUIDList.contains(columnMap.get("objectuid")) || continueAliasList.contains(columnMap.get("aliasname"))))
						continue;

					if("objectalias".equals(tablename)) {
						// parentname and objectname are file-only columns and are removed before
						// the row is inserted.
						columnMap.remove("parentname");
						columnMap.remove("objectname");
					}

					// parentuid is rewritten only in rows that already carry that column, in any
					// table.
					if(columnMap.get("parentuid") != null)
						columnMap.put("parentuid", busEntityUid);

					// Rows for which checkRecordIsExist returns true are left untouched rather
					// than overwritten.
					if(!checkRecordIsExist(tablename, columnMap))
						insertTable(tablename, columnMap);
				}
			}
			return successLog.toString() + errorLog.toString();

		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}


	/**
	 * Replaces all aliases of the entity rather than adding to them. No duplicate-name check is
	 * done, because the entity's existing aliases are deleted before the rows are inserted.
	 * Returns success lines, then error lines, or "" on SQLException.
	 */
	private String overwriteAlias(List<TableVO> tables, String uid) {
		Map<String, Object> record = new HashMap<String, Object>();

		try {
			StringBuffer successLog = new StringBuffer();
			StringBuffer errorLog = new StringBuffer();

			List<String> continueUIDList = new ArrayList<String>();

			String name = "";
	
			for(TableVO table : tables) {
				String tableName = table.getTableName();
				if("objectalias".equals(tableName)) {
					name = table.getRow().get(0).getMapColumns().get("parentname");
					break;
				}
			}

			String busEntityUid = "";
	
			if(isResourceByUUID) {
				dbBusEntity.getRecord(con, uid, record);
				if(record.size() == 0 && !"global".equals(uid.trim()))
					return "\t-Business Entity [" + name + "] not exist, can not be overwrite alias.\n";

				// busEntityUid is set before the loop so the delete below targets the file's uid,
				// including "global".
				busEntityUid = uid;

				for(TableVO table : tables) {
					String tableName = table.getTableName();
					if("objectalias".equals(tableName)) {

						for(RowVO row : table.getRow()) {
							Map<String, String> columnMap = row.getMapColumns();

							String aliastype = columnMap.get("aliastype");
							String aliasname = columnMap.get("aliasname");
							String objectuid = columnMap.get("objectuid");
							String objectname = columnMap.get("objectname");

							// Cleared so the size checks below see only this row's lookup result.
							record.clear();

							if("Agent".equals(aliastype)) {
								dbJCSAgent.getRecord(con, objectuid, record);
								if(record.size() == 0) {
									dbJCSVirtualAgent.getRecord(con, objectuid, record);
									if(record.size() == 0) {
										continueUIDList.add(objectuid);
										errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target agent ["+ objectname +"] not exist.\n");
										continue;
									}
								}
							}
							else if("Connection".equals(aliastype)) {
								dbConnection.getRecord(con, objectuid, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target connection ["+ objectname +"] not exist.\n");
									continue;
								}
							}
							else if("Domain".equals(aliastype)) {
								dbDomain.getRecord(con, objectuid, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target domain ["+ objectname +"] not exist.\n");
									continue;
								}
							}
							else if("Filesource".equals(aliastype)) {
								dbFileSource.getRecord(con, objectuid, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target filesource ["+ objectname +"] not exist.\n");
									continue;
								}
							}
							else if("Frequency".equals(aliastype)) {
								dbFrequency.getRecord(con, objectuid, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target frequency ["+ objectname +"] not exist.\n");
									continue;
								}
							}
							successLog.append("\t+Business Entity ["+ name + "] Alias ["+ aliasname +"] overwrite success.\n");
						}
					}
				}
			}
			else {
				record.clear();
				dbBusEntity.getRecordByName(con, name, record);
				if("global".equals(uid.trim())) {
					busEntityUid = uid;
					name = "Globale Alias";
				}
				else {
					if(record.size() == 0)
						return "\t-Business Entity [" + name + "] not exist, can not be overwrite alias.\n";
					busEntityUid = (String) record.get("BusEntityUID");
				}

				for(TableVO table : tables) {
					String tableName = table.getTableName();
					if("objectalias".equals(tableName)) {

						for(RowVO row : table.getRow()) {
							Map<String, String> columnMap = row.getMapColumns();

							String aliastype = columnMap.get("aliastype");
							String aliasname = columnMap.get("aliasname");
							String objectuid = columnMap.get("objectuid");
							String objectname = columnMap.get("objectname");

							record.clear();

							if("Agent".equals(aliastype)) {
								dbJCSAgent.getRecordByName(con, objectname, record);
								if(record.size() == 0) {
									dbJCSVirtualAgent.getRecordByName(con, objectname, record);
									if(record.size() == 0) {
										continueUIDList.add(objectuid);
										errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target agent ["+ objectname +"] not exist.\n");
										continue;
									}
									objectuid = (String) record.get("VirtualAgentUID");
								}
								else
									objectuid = (String) record.get("AgentUID");
							}
							else if("Connection".equals(aliastype)) {
								dbConnection.getRecordByName(con, objectname, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target connection ["+ objectname +"] not exist.\n");
									continue;
								}
								objectuid = (String) record.get("ConnectionUID");
							}
							else if("Domain".equals(aliastype)) {
								dbDomain.getRecordByName(con, objectname, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target domain ["+ objectname +"] not exist.\n");
									continue;
								}
								objectuid = (String) record.get("DomainUID");
							}
							else if("Filesource".equals(aliastype)) {
								dbFileSource.getRecordByName(con, objectname, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target filesource ["+ objectname +"] not exist.\n");
									continue;
								}
								objectuid = (String) record.get("FileSourceUID");
							}
							else if("Frequency".equals(aliastype)) {
								dbFrequency.getRecordByName(con, objectname, record);
								if(record.size() == 0) {
									continueUIDList.add(objectuid);
									errorLog.append("\t-Business Entity ["+ name + "] Alias ["+ aliasname +"] not add, because target frequency ["+ objectname +"] not exist.\n");
									continue;
								}
								objectuid = (String) record.get("FrequencyUID");
							}
							successLog.append("\t+Business Entity ["+ name + "] Alias ["+ aliasname +"] overwrite success.\n");
							// As in insertAlias, the row now carries the local target UID for the
							// insert.
							columnMap.put("objectuid", objectuid);
						}
					}
				}
			}

			// The delete runs only after the entity lookup has passed, so a missing entity returns
			// above with nothing removed. It still runs when every row failed its target check,
			// which leaves the entity with no aliases. A delete failure is only printed, and the
			// inserts go ahead.
			try {
				dbObjectAlias.deleteByEntityUid(con, busEntityUid);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for(TableVO table : tables) {
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();

					// Only rows whose target was missing are skipped. There is no existence check
					// before insertTable, because the entity's aliases were just deleted.
					if("objectalias".equals(tablename) && continueUIDList.contains(columnMap.get("objectuid")))
						continue;

					if("objectalias".equals(tablename)) {
						columnMap.remove("parentname");
						columnMap.remove("objectname");
					}

					if(columnMap.get("parentuid") != null)
						columnMap.put("parentuid", busEntityUid);

					insertTable(tablename, columnMap);
				}
			}
			return successLog.toString() + errorLog.toString();

		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}


    /**
     * Update Alias
     *
     * @param tables Alias tables
     * @param uid    business entity uid (use name to get alias)
     * @return result message
     */
    private String updateAlias(List<TableVO> tables, String uid) {
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            StringBuffer successLog = new StringBuffer();
            StringBuffer errorLog = new StringBuffer();
            List<String> continueUIDList = new ArrayList<String>();
            String name = "";

            for (TableVO table : tables) {
                String tableName = table.getTableName();
                if ("objectalias".equals(tableName)) {
                    // The entity name comes from the first objectalias row's parentname and is
                    // used in messages and, in name mode, for lookup. That table must have at
                    // least one row.
                    name = table.getRow().get(0).getMapColumns().get("parentname");
                    break;
                }
            }

            String busEntityUid = "";
            if (isResourceByUUID) {
                dbBusEntity.getRecord(con, uid, record);
                // "global" (compared after trimming) is accepted even when no business entity
                // record exists for it.
                if (record.size() == 0 && !"global".equals(uid.trim())) {
                    return "\t-Business Entity [" + name + "] not exist, can not be overwrite alias.\n";
                }
                busEntityUid = uid;
                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("objectalias".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            Map<String, String> columnMap = row.getMapColumns();
                            String aliastype = columnMap.get("aliastype");
                            String aliasname = columnMap.get("aliasname");
                            String objectuid = columnMap.get("objectuid");
                            String objectname = columnMap.get("objectname");
                            record.clear();
                            // In UUID mode targets are checked by their exported uid, which is
                            // kept unchanged. An agent may be a real agent or a virtual one.
                            if ("Agent".equals(aliastype)) {
                                dbJCSAgent.getRecord(con, objectuid, record);
                                if (record.size() == 0) {
                                    dbJCSVirtualAgent.getRecord(con, objectuid, record);
                                    if (record.size() == 0) {
                                        // Rows whose target is missing are collected by objectuid.
                                        // The insert loop below skips every objectalias row with
                                        // that uid.
                                        continueUIDList.add(objectuid);
                                        errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                                + "] not add, because target agent [" + objectname + "] not exist.\n");
                                        continue;
                                    }
                                }
                            } else if ("Connection".equals(aliastype)) {
                                dbConnection.getRecord(con, objectuid, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target connection [" + objectname + "] not exist.\n");
                                    continue;
                                }
                            } else if ("Domain".equals(aliastype)) {
                                dbDomain.getRecord(con, objectuid, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target domain [" + objectname + "] not exist.\n");
                                    continue;
                                }
                            } else if ("Filesource".equals(aliastype)) {
                                dbFileSource.getRecord(con, objectuid, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target filesource [" + objectname + "] not exist.\n");
                                    continue;
                                }
                            } else if ("Frequency".equals(aliastype)) {
                                dbFrequency.getRecord(con, objectuid, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target frequency [" + objectname + "] not exist.\n");
                                    continue;
                                }
                            }
                            // An unrecognised aliastype is not checked and is reported as a
                            // success.
                            successLog.append("\t+Business Entity [" + name + "] Alias [" + aliasname + "] update success.\n");
                        }
                    }
                }
            } else {
                record.clear();
                // The lookup by name runs before the global check. For "global" its result is
                // ignored, and the name is replaced only for messages.
                dbBusEntity.getRecordByName(con, name, record);
                if ("global".equals(uid.trim())) {
                    busEntityUid = uid;
                    name = "Globale Alias";
                } else {
                    if (record.size() == 0) {
                        return "\t-Business Entity [" + name + "] not exist, can not be overwrite alias.\n";
                    }
                    // Imported rows are attached to the local entity uid, not the exported one.
                    busEntityUid = (String) record.get("BusEntityUID");
                }
                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("objectalias".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            Map<String, String> columnMap = row.getMapColumns();
                            String aliastype = columnMap.get("aliastype");
                            String aliasname = columnMap.get("aliasname");
                            String objectuid = columnMap.get("objectuid");
                            String objectname = columnMap.get("objectname");
                            record.clear();
                            if ("Agent".equals(aliastype)) {
                                dbJCSAgent.getRecordByName(con, objectname, record);
                                if (record.size() == 0) {
                                    dbJCSVirtualAgent.getRecordByName(con, objectname, record);
                                    if (record.size() == 0) {
                                        continueUIDList.add(objectuid);
                                        errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                                + "] not add, because target agent [" + objectname + "] not exist.\n");
                                        continue;
                                    }
                                    // In name mode the target is matched by name, and objectuid
                                    // becomes the local uid of whichever agent table matched.
                                    objectuid = (String) record.get("VirtualAgentUID");
                                } else {
                                    objectuid = (String) record.get("AgentUID");
                                }
                            } else if ("Connection".equals(aliastype)) {
                                dbConnection.getRecordByName(con, objectname, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target connection [" + objectname + "] not exist.\n");
                                    continue;
                                }
                                objectuid = (String) record.get("ConnectionUID");
                            } else if ("Domain".equals(aliastype)) {
                                dbDomain.getRecordByName(con, objectname, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target domain [" + objectname + "] not exist.\n");
                                    continue;
                                }
                                objectuid = (String) record.get("DomainUID");
                            } else if ("Filesource".equals(aliastype)) {
                                dbFileSource.getRecordByName(con, objectname, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target filesource [" + objectname + "] not exist.\n");
                                    continue;
                                }
                                objectuid = (String) record.get("FileSourceUID");
                            } else if ("Frequency".equals(aliastype)) {
                                dbFrequency.getRecordByName(con, objectname, record);
                                if (record.size() == 0) {
                                    continueUIDList.add(objectuid);
                                    errorLog.append("\t-Business Entity [" + name + "] Alias [" + aliasname
                                            + "] not add, because target frequency [" + objectname + "] not exist.\n");
                                    continue;
                                }
                                objectuid = (String) record.get("FrequencyUID");
                            }
                            // Success is logged before any row is inserted. An SQLException during
                            // insert drops both logs, because the method then returns "".
                            successLog.append("\t+Business Entity [" + name + "] Alias [" + aliasname + "] update success.\n");
                            // The row is rewritten so that insertTable stores the local target
                            // uid.
                            columnMap.put("objectuid", objectuid);
                        }
                    }
                }

            }

            Vector<Map<String, Object>> aliasRecords = new Vector<Map<String, Object>>();
            Map<String, Map<String, Object>> aliasRecordsMap = new HashMap<String, Map<String, Object>>();
            try {
                List<String> uidList = new ArrayList<String>();
                uidList.add(busEntityUid);
                // Existing aliases are read before the delete so that those not present in the
                // import can be put back afterwards. Errors here are only printed, and the import
                // continues.
                dbObjectAlias.getRecordsByUids(con, uidList, aliasRecords);
                dbObjectAlias.deleteByEntityUid(con, busEntityUid);
                for (Map<String, Object> dr : aliasRecords) {
                    String aliasname = (String) dr.get("aliasname");
                    aliasRecordsMap.put(aliasname, dr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // All tables are inserted, not only objectalias, and each gets the parentuid rewrite
            // below.
            for (TableVO table : tables) {
                String tablename = table.getTableName();
                for (RowVO row : table.getRow()) {
                    Map<String, String> columnMap = row.getMapColumns();
                    if ("objectalias".equals(tablename) && continueUIDList.contains(columnMap.get("objectuid"))) {
                        continue;
                    }

                    if ("objectalias".equals(tablename)) {
                        // parentname and objectname were used only for lookup and messages. They
                        // are removed before the row is inserted.
                        columnMap.remove("parentname");
                        columnMap.remove("objectname");
                        // An imported alias replaces an existing alias with the same aliasname.
                        // Whatever remains in the map afterwards is an old alias that the import
                        // does not mention.
                        aliasRecordsMap.remove(columnMap.get("aliasname"));
                    }

                    // Only rows that already carry a parentuid are repointed to the resolved
                    // entity.
                    if (columnMap.get("parentuid") != null) {
                        columnMap.put("parentuid", busEntityUid);
                    }
                    insertTable(tablename, columnMap);

                }
            }
            
            // Surviving old aliases are inserted again after the delete. Keys are lower-cased to
            // match the imported column names, for example "AliasName" becomes "aliasname".
            for (Map.Entry<String, Map<String, Object>> entry : aliasRecordsMap.entrySet()) {
                Map<String, Object> dr = entry.getValue();
                Map<String, String> columnMap = new HashMap<String, String>();
                for (Map.Entry<String, Object> en : dr.entrySet()) {
                    columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());
                }
                insertTable("objectalias", columnMap);
            }

            // All success lines come first, then all error lines.
            return successLog.toString() + errorLog.toString();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Check user resource
     *
     * @param resourceUtil import xml util
     * @param opt          option setting
     * @param userUid      user uid
     * @return result message
     */
    public String checkUserResource(ImportXMLUtil resourceUtil, OptionSetting opt, String userUid) {
        StringBuffer sb = new StringBuffer();
        // A non-admin user gets the permission message on the first call only. Later calls return
        // "" and nothing is written.
        if (!accessRight.isAdminRole()) {
            if (isFirstImportResUser) {
                isFirstImportResUser = false;
                return "\t-You don't have permission to add/update user.\n";
            }
            return "";
        }
        Integer type = opt.getUserMode();
        // The tables are read before the mode is checked, so this happens even in NO_CHANGE mode.
        List<TableVO> tables = resourceUtil.getUser(userUid);
        // The mode is one of OVERWRITE, NO_CHANGE or insert. Any other value is treated as insert.
        if (OptionSetting.OVERWRITE == type) {
            if (alreadyUpdate.contains("User" + userUid)) {
                // This returns the message cached on the first pass rather than writing again.
                return resourceObjectMsg.get("User" + userUid);
            }
            sb.append(overwriteUser(tables, userUid));
            alreadyUpdate.add("User" + userUid);
        } else if (OptionSetting.NO_CHANGE == type) {
            // NO_CHANGE records nothing, so each call returns "" again.
            return "";
        } else {
            if (alreadyInsert.contains("User" + userUid)) {
                return resourceObjectMsg.get("User" + userUid);
            }
            sb.append(insertUser(tables, userUid));
            alreadyInsert.add("User" + userUid);
        }

        // The message is cached even when it reports a failure. A failed user is therefore not
        // retried in this run.
        resourceObjectMsg.put("User" + userUid, sb.toString());
        return sb.toString();
    }

    /**
     * insert user
     *
     * @param tables User tables
     * @param uid    user uid
     * @return result message
     */
    private String insertUser(List<TableVO> tables, String uid) {
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            String name = "";
            String useruid = "";
            if (isResourceByUUID) {
                dbUser.getRecord(con, uid, record);
                // In UUID mode an existing uid is a failure. After that the userid must also be
                // unused.
                if (record.size() != 0) {
                    name = record.get("UserID").toString();
                    return "\t-User ID [" + name + "] already exist, can not be add.\n";
                }

                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("TrinityUser".equals(tableName)) {
                        // The user ID is taken from the first TrinityUser row.
                        name = table.getRow().get(0).getMapColumns().get("userid");
                        break;
                    }
                }
                record.clear();
                dbUser.getRecordByUserID(con, name, record);
                if (record.size() != 0) {
                    return "\t-User ID [" + name + "] duplicate, can not be add.\n";
                }
                useruid = uid;
            } else {
                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("TrinityUser".equals(tableName)) {
                        name = table.getRow().get(0).getMapColumns().get("userid");
                        useruid = table.getRow().get(0).getMapColumns().get("useruid");
                        break;
                    }
                }
                record.clear();
                dbUser.getRecordByUserID(con, name, record);
                // In name mode only a userid clash is fatal.
                if (record.size() != 0) {
                    return "\t-User ID [" + name + "] already exist, can not be add.\n";
                }
                record.clear();
                dbUser.getRecord(con, useruid, record);
                if (record.size() != 0) {
                    // If the exported uid is already taken by another user, the new user gets a
                    // fresh random UUID, and every row below is written with it.
                    useruid = UUID.randomUUID().toString();
                }
            }

            for (TableVO table : tables) {
                String tablename = table.getTableName();
                for (RowVO row : table.getRow()) {
                    Map<String, String> columnMap = row.getMapColumns();

                    // Every row that has a useruid column is bound to the resolved uid, so child
                    // tables follow the user row.
                    if (columnMap.get("useruid") != null) {
                        columnMap.put("useruid", useruid);
                    }

                    // Rows that already exist are skipped rather than failing the whole add.
                    if (!checkRecordIsExist(tablename, columnMap)) {
                        insertTable(tablename, columnMap);
                    }

                }
            }
            return "\t+User ID [" + name + "] add success.\n";
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * overwrite user (the user must exist; it is deleted and added again)
     *
     * @param tables User tables
     * @param uid    user uid
     * @return result message
     */
    private String overwriteUser(List<TableVO> tables, String uid) {
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            String name = "";
            for (TableVO table : tables) {
                String tableName = table.getTableName();
                if ("TrinityUser".equals(tableName)) {
                    // The name here is used for messages and, in name mode, to find the user to
                    // replace.
                    name = table.getRow().get(0).getMapColumns().get("userid");
                    break;
                }
            }

            String targetUid = "";
            if (isResourceByUUID) {
                dbUser.getRecord(con, uid, record);
                if (record.size() == 0) {
                    return "\t-User ID [" + name + "] does not exist, can not be overwrite.\n";
                }
                targetUid = uid;
            } else {
                record.clear();
                dbUser.getRecordByUserID(con, name, record);
                if (record.size() == 0) {
                    return "\t-User ID [" + name + "] does not exist, can not be overwrite.\n";
                }
                // In name mode the existing local uid is kept, and imported rows are rewritten to
                // it.
                targetUid = record.get("UserUID").toString();
            }

            try {
                // The user is deleted and then added again. A delete failure is only printed, and
                // the inserts below still run, with no existence check.
                dbUser.delete(con, targetUid);
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (TableVO table : tables) {
                String tablename = table.getTableName();
                for (RowVO row : table.getRow()) {
                    Map<String, String> columnMap = row.getMapColumns();

                    if (columnMap.get("useruid") != null) {
                        columnMap.put("useruid", targetUid);
                    }
                    insertTable(tablename, columnMap);
                }
            }
            return "\t+User ID [" + name + "] overwrite success.\n";
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Check role resource
     *
     * @param resourceUtil import xml util
     * @param opt          option setting
     * @param roleUid      role uid
     * @return result message
     */
    public String checkRoleResource(ImportXMLUtil resourceUtil, OptionSetting opt, String roleUid) {
        StringBuffer sb = new StringBuffer();
        if (!accessRight.isAdminRole()) {
            if (isFirstImportResRole) {
                isFirstImportResRole = false;
                return "\t-You don't have permission to add/update role.\n";
            }
            return "";
        }
        // Roles also support UPDATE mode. OVERWRITE and UPDATE share the alreadyUpdate key, so
        // whichever runs first for a role wins.
        Integer type = opt.getRoleMode();
        List<TableVO> tables = resourceUtil.getRole(roleUid);
        if (OptionSetting.OVERWRITE == type) {
            if (alreadyUpdate.contains("Role" + roleUid)) {
                return resourceObjectMsg.get("Role" + roleUid);
            }
            sb.append(overwriteRole(tables, roleUid));
            alreadyUpdate.add("Role" + roleUid);
        } else if (OptionSetting.UPDATE == type) {
            if (alreadyUpdate.contains("Role" + roleUid)) {
                return resourceObjectMsg.get("Role" + roleUid);
            }
            sb.append(updateRole(tables, roleUid));
            alreadyUpdate.add("Role" + roleUid);
        } else if (OptionSetting.NO_CHANGE == type) {
            return "";
        } else {
            if (alreadyInsert.contains("Role" + roleUid)) {
                return resourceObjectMsg.get("Role" + roleUid);
            }
            sb.append(insertRole(tables, roleUid));
            alreadyInsert.add("Role" + roleUid);
        }
        // The message is cached so that repeated references to the same role return the first
        // result.
        resourceObjectMsg.put("Role" + roleUid, sb.toString());
        return sb.toString();
    }//resource权限是否第一次导入

	/**
	 * Adds a role only if neither its uid (UUID mode) nor its name already exists. Members whose
	 * user is missing on the server are skipped and listed in the returned log.
	 */
	private String insertRole(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();//RoleMember中违反外键约束,需要被去除的useruid列表
			String name = "";
			String roleuid="";
			if(isResourceByUUID){
				dbRole.getRecord(con, uid, record);//检查导入的roleuid在服务器上是否存在
				if(record.size() != 0){//导入的roleuid在服务器上已存在,不能新增
					name = record.get("RoleName").toString();
					return "\t-Role ["+name+"] already exist, can not be add.\n";
				}else{
					//检查RoleMember是否有userid在服务器上不存在
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("Role".equals(tableName)){
							// Only the first Role row supplies the name. Member messages use the
							// name read so far, so a RoleMember table listed before Role logs an
							// empty name.
							name = table.getRow().get(0).getMapColumns().get("rolename");
							continue;
						}
						if("RoleMember".equals(tableName)){
							for(RowVO row : table.getRow()){
								String useruid = row.getMapColumns().get("useruid");
								String userid = row.getMapColumns().get("userid");
								// record is reused across lookups. An empty map after a lookup
								// means no row was found.
								record.clear();
								dbUser.getRecord(con, useruid, record);
								if(record.size() == 0){//useruid在服务器上不存在,跳过该成员
									continueUIDList.add(useruid);
									applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
								}
							}
						}
					}
					
					record.clear();
					// In UUID mode a free uid is still refused when another role already has this
					// name.
					dbRole.getRecordByName(con, name, record);//检查导入的role是否用名称在服务器存在
					if(record.size() == 0){//服务器上没有同名role
						roleuid = uid;
					}else{
						return "\t-Role ["+name+"] name duplicate, can not be add.\n";
					}
				}
			}else{
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("Role".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("rolename");
						roleuid = table.getRow().get(0).getMapColumns().get("roleuid");
						continue;
					}
					if("RoleMember".equals(tableName)){
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							dbUser.getRecordByUserID(con, userid, record);//检查导入的userid在服务器上是否存在
							if(record.size() == 0){//userid在服务器上不存在,跳过该成员
								continueUIDList.add(useruid);
								applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
							}else{
								String dbUserUid = (String) record.get("UserUID");
								// Name mode matches members by userid. The row's useruid becomes
								// the server's uid so inserted members reference existing users.
								row.getMapColumns().put("useruid", dbUserUid);//把导入的useruid替换成服务器上查出来的uid
							}
						}
					}
				}
				
				record.clear();
				dbRole.getRecordByName(con, name, record);//检查导入的role是否用名称在服务器存在
				if(record.size() == 0){//服务器上没有同名role
					record.clear();
					dbRole.getRecord(con, roleuid, record);//检查导入的roleuid在服务器上是否存在
					if(record.size() == 0){//导入的roleuid在服务器上不存在
						//不用新建GUUID
					}else{//导入的roleuid在服务器上存在
						roleuid = UUID.randomUUID().toString();//新建GUUID
					}
				}else{
					//服务器上已有同名role
					return "\t-Role ["+name+"] already exist, can not be add.\n";
				}
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					// Skipped rows are matched by the imported useruid, which is left unchanged
					// for users that were not found.
					if("RoleMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}
					if("RoleMember".equals(tablename)){//RoleMember表中useruid不可少，userid是多余的，去掉
						columnMap.remove("userid");
					}
					// Every row carrying a roleuid column, Role and RoleMember alike, is pointed
					// at the chosen uid so the members stay linked to this role.
					if ((columnMap.get("roleuid") != null)) {
						columnMap.put("roleuid", roleuid);
					}
					// Rows already present are not inserted again. Overwrite and update insert
					// without this check because the target was deleted first.
					if(!checkRecordIsExist(tablename, columnMap)){
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Role ["+name+"] add success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Reached only after an SQLException, so the caller gets an empty message for this role.
		return "";
	}
	
	/**
	 * Replaces an existing role: its row and all its members are deleted, then the imported rows
	 * are inserted under the target uid. Returns a failure message when no matching role exists.
	 */
	private String overwriteRole(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();//RoleMember中违反外键约束,需要被去除的useruid列表
			String name = "";
			//取得导入的role名称
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("Role".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("rolename");
					break;
				}
			}
			
			String targetUid = "";
			if(isResourceByUUID){
				dbRole.getRecord(con, uid, record);//检查导入的roleuid在服务器上是否存在
				if(record.size() != 0){//导入的roleuid在服务器上存在
					targetUid = uid;
					//检查RoleMember是否有userid在服务器上不存在，有的话跳过
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("RoleMember".equals(tableName)){
							for(RowVO row : table.getRow()){
								String useruid = row.getMapColumns().get("useruid");
								String userid = row.getMapColumns().get("userid");
								record.clear();
								dbUser.getRecord(con, useruid, record);//检查导入的useruid是否在服务器存在,
								if(record.size() == 0){//useruid不能找到对应uid,说明该useruid在服务器上不存在,跳过
									continueUIDList.add(useruid);
									applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
								}
							}
						}
					}
				}else{//导入的roleuid在服务器上不存在
					return "\t-Role ["+name+"] does not exist, can not be overwrite.\n";
				}
			}else{
				record.clear();
				dbRole.getRecordByName(con, name, record);//检查导入的role是否用名称在服务器存在
				if(record.size() == 0){//如果用role name不能找到对应uid,不存在
					return "\t-Role ["+name+"] does not exist, can not be overwrite.\n";
				}else{
					// Name mode targets the server's existing uid, which replaces the imported
					// roleuid in every row.
					targetUid = record.get("RoleUID").toString();
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("RoleMember".equals(tableName)){
							for(RowVO row : table.getRow()){
								String useruid = row.getMapColumns().get("useruid");
								String userid = row.getMapColumns().get("userid");
								record.clear();
								dbUser.getRecordByUserID(con, userid, record);//检查导入的userid在服务器上是否存在
								if(record.size() == 0){//userid在服务器上不存在,跳过该成员
									continueUIDList.add(useruid);
									applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
								}else{
									String dbUserUid = (String) record.get("UserUID");
									row.getMapColumns().put("useruid", dbUserUid);//把导入的useruid替换成服务器上查出来的uid
								}
							}
						}
					}
				}
			}
			
			//删除目标
			try {
				// Delete failures are only printed, and the inserts below still run.
				dbRole.delete(con, targetUid);
				dbRoleMember.deleteByUid(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//添加导入资源
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					if("RoleMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}
					if("RoleMember".equals(tablename)){//RoleMember表中useruid不可少，userid是多余的，去掉
						columnMap.remove("userid");
					}
					if ((columnMap.get("roleuid") != null)) {
						columnMap.put("roleuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			return "\t+Role ["+name+"] overwrite success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Works like overwriteRole, but members of the existing role that the import does not list are
	 * put back afterwards.
	 */
	private String updateRole(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();//RoleMember中违反外键约束,需要被去除的useruid列表
			String name = "";
			//取得导入的role名称
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("Role".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("rolename");
					break;
				}
			}
			
			String targetUid = "";
			if(isResourceByUUID){
				dbRole.getRecord(con, uid, record);//检查导入的roleuid在服务器上是否存在
				if(record.size() != 0){//导入的roleuid在服务器上存在
					targetUid = uid;
					//检查RoleMember是否有userid在服务器上不存在，有的话跳过
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("RoleMember".equals(tableName)){
							for(RowVO row : table.getRow()){
								String useruid = row.getMapColumns().get("useruid");
								String userid = row.getMapColumns().get("userid");
								record.clear();
								dbUser.getRecord(con, useruid, record);//检查导入的useruid是否在服务器存在,
								if(record.size() == 0){//useruid不能找到对应uid,说明该useruid在服务器上不存在,跳过
									continueUIDList.add(useruid);
									applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
								}
							}
						}
					}
				}else{//导入的roleuid在服务器上不存在
					return "\t-Role ["+name+"] does not exist, can not be overwrite.\n";
				}
			}else{
				record.clear();
				dbRole.getRecordByName(con, name, record);//检查导入的role是否用名称在服务器存在
				if(record.size() == 0){//如果用role name不能找到对应uid,不存在
					return "\t-Role ["+name+"] does not exist, can not be overwrite.\n";
				}else{
					targetUid = record.get("RoleUID").toString();
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("RoleMember".equals(tableName)){
							for(RowVO row : table.getRow()){
								String useruid = row.getMapColumns().get("useruid");
								String userid = row.getMapColumns().get("userid");
								record.clear();
								dbUser.getRecordByUserID(con, userid, record);//检查导入的userid在服务器上是否存在
								if(record.size() == 0){//userid在服务器上不存在,跳过该成员
									continueUIDList.add(useruid);
									applyLog.append("\t-Role ["+name+"] member user id ["+userid+"] not exist.\n");
								}else{
									String dbUserUid = (String) record.get("UserUID");
									row.getMapColumns().put("useruid", dbUserUid);//把导入的useruid替换成服务器上查出来的uid
								}
							}
						}
					}
				}
			}
			
			//删除目标
			Vector<Map<String, Object>> roRecords = new Vector<Map<String, Object>>();
			Map<String, Map<String, Object>> roRecordsMap = new HashMap<String, Map<String, Object>>();
			try {
				dbRole.delete(con, targetUid);
				dbRoleMember.getRecordsByRoleUid(con, targetUid, roRecords);//取出要删除的RoleMember表
				dbRoleMember.deleteByUid(con, targetUid);
				
				//把要删除的rolemember放到map中
				for(Map<String, Object> dr : roRecords){
					// Keyed by UserUID, so a member returned twice keeps only the last record.
					String userUid = (String) dr.get("UserUID");
					roRecordsMap.put(userUid, dr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//添加导入资源
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					if("RoleMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}
					if("RoleMember".equals(tablename)){//RoleMember表中useruid不可少，userid是多余的，去掉
						columnMap.remove("userid");
						// In name mode this useruid has already been rewritten to the server's
						// uid, so it matches the UserUID keys of roRecordsMap.
						roRecordsMap.remove(columnMap.get("useruid"));
					}
					if ((columnMap.get("roleuid") != null)) {
						columnMap.put("roleuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			
			//把未覆盖的继续加上
			for(Entry<String, Map<String, Object>> entry : roRecordsMap.entrySet()) {
				Map<String, Object> dr = entry.getValue();
				Map<String, String> columnMap = new HashMap<String, String>();
				for(Entry<String, Object> en: dr.entrySet()){
					// Database column names are lowercased to match import keys such as "useruid"
					// and "roleuid". Every stored value must be non-null or toString throws.
					columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());
				}
				insertTable("RoleMember", columnMap);
			}
			
			return "\t+Role ["+name+"] update success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	

	/**
	 * 导入资源的Permission,单独处理
	 */
	public String checkPermissionResource(ImportXMLUtil resourceUtil, OptionSetting opt, String permissionUid){
		StringBuffer sb = new StringBuffer();
		//已处理过的Permission直接返回之前的结果
		if(accessRight.isAdminRole()){
			Integer type = opt.getPermissionMode();
			List<TableVO> tables = resourceUtil.getPermission(permissionUid);
			if(OptionSetting.OVERWRITE == type) {//覆盖情况，把已经insert或update的情况显示出来
				// Overwrite and update share alreadyUpdate, so a permission handled in either mode
				// is not processed again and the cached message is returned.
				if(alreadyUpdate.contains("Permission"+permissionUid)){
					return resourceObjectMsg.get("Permission"+permissionUid);
				}else{
					sb.append(overwritePermission(tables,permissionUid));
					alreadyUpdate.add("Permission"+permissionUid);
				}
			} else if(OptionSetting.UPDATE == type) {//更新情况，把已经insert或update的情况显示出来
				if(alreadyUpdate.contains("Permission"+permissionUid)){
					return resourceObjectMsg.get("Permission"+permissionUid);
				}else{
					sb.append(updatePermission(tables,permissionUid));
					alreadyUpdate.add("Permission"+permissionUid);
				}
			} else if (OptionSetting.NO_CHANGE == type) {
				//无改变,不返回任何内容
				return "";
			} else {//新增情况，把已经insert的情况显示出来
				// Insert mode tracks alreadyInsert separately, so an uid handled by overwrite or
				// update is still inserted here.
				if(alreadyInsert.contains("Permission"+permissionUid)){
					return resourceObjectMsg.get("Permission"+permissionUid);
				}else{
					sb.append(insertPermission(tables,permissionUid));
					alreadyInsert.add("Permission"+permissionUid);
				}
			}
			// Cached under "Permission" plus the uid so that repeat calls return the same text.
			// NO_CHANGE returns before this point and caches nothing.
			resourceObjectMsg.put("Permission"+permissionUid, sb.toString());
			return sb.toString();

		}else{
			//非管理员只提示一次
			if(isFirstImportResPermission){
				isFirstImportResPermission = false;
				return "\t-You don't have permission to add/update permission.\n";
			}else{
				return "";
			}
		}
	}

	/*
	 * Adds the imported access rights of a role or user, skipping targets that
	 * do not exist or are already granted, and returns the success and error log.
	 */
	private String insertPermission(List<TableVO> tables, String uid) {
		// One map is reused for every lookup in this method.
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			StringBuffer successLog = new StringBuffer();
			StringBuffer errorLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			String peopleName = "";
			String peopleUid = "";
			String type = "";
			String title = "";
			// Person name and type come from the first row of the first AccessRight table, so all
			// rows are taken to belong to one person. With no AccessRight table, type stays empty.
			// UUID mode then returns the not-exist message, and name mode goes on with an empty
			// peopleUid.
			for (TableVO table : tables) {
				String tableName = table.getTableName();
				if ("AccessRight".equals(tableName)) {
					peopleName = table.getRow().get(0).getMapColumns().get("peoplename");
					type = table.getRow().get(0).getMapColumns().get("peopletype");
					break;
				}
			}
			// UUID mode: uid is the target person's UID, and each permission target is checked by
			// the UID it was exported with. Name mode (else branch) resolves both the person and
			// every target by name and replaces the UIDs with local ones.
			if (isResourceByUUID) {
				if ("Role".equals(type)) {
					dbRole.getRecord(con, uid, record);
					title = "Role";
				} else if ("User".equals(type)) {
					dbUser.getRecord(con, uid, record);
					title = "User ID";
				}
				// An unknown person stops the import before any row is checked or inserted, and
				// only this single line is returned.
				if (record.size() == 0) {
					return "	-" + title + " [" + peopleName + "] not exist, can not be add permission.\n";
				} else {
					for (TableVO table : tables) {
						String tableName = table.getTableName();
						if ("AccessRight".equals(tableName)) {
							for (RowVO row : table.getRow()) {
								Map<String, String> columnMap = row.getMapColumns();
								String objectUid = columnMap.get("objectuid");
								String objectType = columnMap.get("objecttype");
								String objectName = columnMap.get("objectname");
								String displayName = "";
								boolean isFunction = false;
								// "function-" UIDs and the working-calendar folder are not stored
								// objects. They get only the duplicate check, and their label
								// comes from functionResNameMap, which is null for an unmapped
								// UID.
								if (("" + objectUid).trim().startsWith("function-")) {
									displayName = functionResNameMap.get(("" + objectUid).trim());
									isFunction = true;
								} else if (("" + objectUid).trim().equals("working-calendar-folder")) {
									displayName = "Resource Working Calendar";
									isFunction = true;
								} else {
									displayName = objectType + " : " + objectName;
									isFunction = false;
								}
								// Every lookup reports its hit through record's size, so the map
								// is cleared first. Otherwise a previous hit would count as found.
								record.clear();
								dbAccessRight.getRecord(con, uid, objectUid, record);
								if (record.size() != 0) {
									// Every UID added to continueUIDList is skipped by the insert
									// pass at the end. The message goes to the error log.
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] already exist, can not be add.\n");
									continue;
								}
								if (isFunction) {
									successLog.append("	+" + title + " [" + peopleName + "] permission target [" + displayName + "] add success.\n");
									continue;
								}
								record.clear();
								// In UUID mode the type "Agent" covers both real and virtual
								// agents, so the virtual-agent table is tried when the agent table
								// has no match. Name mode uses a separate "Virtual_Agent" type.
								if ("Agent".equals(objectType)) {
									dbJCSAgent.getRecord(con, objectUid, record);
									if (record.size() == 0) {
										dbJCSVirtualAgent.getRecord(con, objectUid, record);
										if (record.size() == 0) {
											continueUIDList.add(objectUid);
											errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
											continue;
										}
									}
								} else if ("Connection".equals(objectType)) {
									dbConnection.getRecord(con, objectUid, record);
									if (record.size() == 0) {
										continueUIDList.add(objectUid);
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
								} else if ("BusEntity".equals(objectType)) {
									dbBusEntity.getRecord(con, objectUid, record);
									if (record.size() == 0) {
										continueUIDList.add(objectUid);
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
								} else if ("Category".equals(objectType)) {
									dbJobCategory.getRecord(con, objectUid, record);
									if (record.size() == 0) {
										continueUIDList.add(objectUid);
										// objectName holds slash-separated names. For example,
										// "B/C" is shown as "Category : B::C", and "B/C/J" is
										// shown for jobs, flows and DAGs as "Job : B::C::J". Fewer
										// parts throw, and the catch returns an empty log.
										String[] temp = objectName.split("/");
										displayName = objectType + " : " + temp[0] + "::" + temp[1];
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
								} else if ("Job".equals(objectType)) {
									dbJob.getRecord(con, objectUid, record);
									if (record.size() == 0) {
										continueUIDList.add(objectUid);
										String[] temp = objectName.split("/");
										displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
								} else if ("Flow".equals(objectType)) {
									dbJobFlow.getRecord(con, objectUid, record);
									if (record.size() == 0) {
										continueUIDList.add(objectUid);
										String[] temp = objectName.split("/");
										displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
								} else if ("DAG".equalsIgnoreCase(objectType)) {
									dbJobDAG.getRecord(con, objectUid, record);
									if (record.size() == 0) {
										continueUIDList.add(objectUid);
										String[] temp = objectName.split("/");
										displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
								} else if ("Mutex".equals(objectType)) {
									dbMutex.getRecordByUid(con, objectUid, record);
									if (record.size() == 0) {
										continueUIDList.add(objectUid);
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
								} else if ("Mutex_Category".equals(objectType)) {
									dbMutexCategory.getRecord(con, objectUid, record);
									if (record.size() == 0) {
										continueUIDList.add(objectUid);
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
								} else if ("MetaData".equals(objectType)) {
									dbMetaDatabase.getRecord(con, objectUid, record);
									if (record.size() == 0) {
										continueUIDList.add(objectUid);
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
								} else if ("Alias".equals(objectType)) {
									// Alias UIDs have the form "<busEntityUid>$<aliasName>". The
									// "$" is escaped because split takes a regex, and it is put
									// back onto the name. For example, "global$HOME" gives the
									// entity "global" and the alias "$HOME". The entity "global"
									// marks a global alias.
									String[] temp = objectUid.split("\\$");
									String busEntityUid = ("" + temp[0]).trim();
									String aliasName = ("$" + temp[1]).trim();
									dbObjectAlias.getRecord(con, busEntityUid, aliasName, record);
									if (record.size() == 0) {
										continueUIDList.add(objectUid);
										if ("global".equals(busEntityUid)) {
											errorLog.append("	-" + title + " [" + peopleName + "] permission target [Globale Alias : " + aliasName + "] not exist, can not be add.\n");
										} else {
											errorLog.append("	-" + title + " [" + peopleName + "] permission target [Business Entity(" + objectName + ") Alias : " + aliasName + "] not exist, can not be add.\n");
										}
										continue;
									}
								} else if ("Job_Group".equals(objectType)) {
									dbJobGroup.getRecordByUid(con, objectUid, record);
									if (record.size() == 0) {
										continueUIDList.add(objectUid);
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
								}
								successLog.append("	+" + title + " [" + peopleName + "] permission target [" + displayName + "] add success.\n");
							}
						}
					}
				}
				// In UUID mode the given uid is also what every inserted row's peopleuid is set
				// to.
				peopleUid = uid;
			} else {
				if ("Role".equals(type)) {
					dbRole.getRecordByName(con, peopleName, record);
					title = "Role";
					if (record.size() == 0) {
						return "	-" + title + " [" + peopleName + "] not exist, can not be add permission.\n";
					} else {
						// In name mode the person's UID in this database replaces the exported one
						// for all rows inserted below.
						peopleUid = (String) record.get("RoleUID");
					}
				} else if ("User".equals(type)) {
					dbUser.getRecordByUserID(con, peopleName, record);
					title = "User ID";
					if (record.size() == 0) {
						return "	-" + title + " [" + peopleName + "] not exist, can not be add permission.\n";
					} else {
						peopleUid = (String) record.get("UserUID");
					}
				}
				for (TableVO table : tables) {
					String tableName = table.getTableName();
					if ("AccessRight".equals(tableName)) {
						for (RowVO row : table.getRow()) {
							Map<String, String> columnMap = row.getMapColumns();
							String objectUid = columnMap.get("objectuid");
							String objectType = columnMap.get("objecttype");
							String objectName = columnMap.get("objectname");
							String displayName = "";
							// "Mutex" and "Pluginlet" as UIDs stand for the root nodes of those
							// trees. These special targets are checked for duplicates here and
							// again after type resolution below.
							if (("" + objectUid).trim().startsWith("function-")) {
								displayName = functionResNameMap.get(("" + objectUid).trim());
								record.clear();
								dbAccessRight.getRecord(con, uid, objectUid, record);
								if (record.size() != 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] target [" + displayName + "] permission already exist, can not be add.\n");
									continue;
								}
							} else if (("" + objectUid).trim().equals("working-calendar-folder")) {
								displayName = "Resource Working Calendar";
								record.clear();
								dbAccessRight.getRecord(con, uid, objectUid, record);
								if (record.size() != 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] target [" + displayName + "] permission already exist, can not be add.\n");
									continue;
								}
							} else if (("" + objectUid).trim().equals("Mutex")) {
								displayName = "Mutex Root";
								record.clear();
								dbAccessRight.getRecord(con, uid, objectUid, record);
								if (record.size() != 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] target [" + displayName + "] permission already exist, can not be add.\n");
									continue;
								}
							} else if (("" + objectUid).trim().equals("Pluginlet")) {
								displayName = "Pluginlet Root";
								record.clear();
								dbAccessRight.getRecord(con, uid, objectUid, record);
								if (record.size() != 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] target [" + displayName + "] permission already exist, can not be add.\n");
									continue;
								}
							} else {
								displayName = objectType + " : " + objectName;
							}
							// Each branch looks the target up by name in this database and swaps
							// in its local UID. A miss is logged and the row is skipped.
							record.clear();
							if ("Agent".equals(objectType)) {
								dbJCSAgent.getRecordByName(con, objectName, record);
								if (record.size() == 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = (String) record.get("AgentUID");
							} else if ("Virtual_Agent".equals(objectType)) {
								dbJCSVirtualAgent.getRecordByName(con, objectName, record);
								if (record.size() == 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = (String) record.get("VirtualAgentUID");
							} else if ("Connection".equals(objectType)) {
								dbConnection.getRecordByName(con, objectName, record);
								if (record.size() == 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = (String) record.get("ConnectionUID");
							} else if ("BusEntity".equals(objectType)) {
								// A null from getLastUidByName is treated as "no such object". The
								// trailing arguments narrow the lookup to a category and then to
								// an item of kind "J", "F" or "DAG".
								String busUid = getLastUidByName(objectName, null, null, null);
								if (busUid == null) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = busUid;
							} else if ("Category".equals(objectType)) {
								String[] temp = objectName.split("/");
								displayName = objectType + " : " + temp[0] + "::" + temp[1];
								String categoryUid = getLastUidByName(temp[0], temp[1], null, null);
								if (categoryUid == null) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = categoryUid;
							} else if ("Job".equals(objectType)) {
								String[] temp = objectName.split("/");
								displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
								String jobUid = getLastUidByName(temp[0], temp[1], temp[2], "J");
								if (jobUid == null) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = jobUid;
							} else if ("Flow".equals(objectType)) {
								String[] temp = objectName.split("/");
								displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
								String flowUid = getLastUidByName(temp[0], temp[1], temp[2], "F");
								if (flowUid == null) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = flowUid;
							} else if ("DAG".equalsIgnoreCase(objectType)) {
								String[] temp = objectName.split("/");
								displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
								String dagUid = getLastUidByName(temp[0], temp[1], temp[2], "DAG");
								if (dagUid == null) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = dagUid;
							} else if ("Mutex".equals(objectType)) {
								dbMutex.getRecordByName(con, objectName, record);
								if (record.size() == 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = (String) record.get("MutexUID");
							} else if ("Mutex_Category".equals(objectType)) {
								dbMutexCategory.getRecordByName(con, objectName, record);
								if (record.size() == 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = (String) record.get("MutexCategoryUID");
							} else if ("Pluginlet".equals(objectType)) {
								dbPluginlet.getRecordByName(con, objectName, record);
								if (record.size() == 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = (String) record.get("PluginletUID");
							} else if ("Pluginlet_Category".equals(objectType)) {
								dbPluginletCategory.getRecordByName(con, objectName, record);
								if (record.size() == 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = (String) record.get("PluginletCategoryUID");
							} else if ("MetaData".equals(objectType)) {
								dbMetaDatabase.getRecordByName(con, objectName, record);
								if (record.size() == 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = (String) record.get("MetaDatabaseUID");
							} else if ("Alias".equals(objectType)) {
								// In name mode the owning business entity is looked up again by
								// objectName, while the alias name still comes from the exported
								// UID. The new objectUid joins them, for example "B7" + "$HOME"
								// gives "B7$HOME".
								String[] temp = objectUid.split("\\$");
								String busEntityUid = getLastUidByName(objectName, null, null, null);
								String aliasName = ("$" + temp[1]).trim();
								if (busEntityUid == null) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [Business Entity(" + objectName + ") Alias : " + aliasName + "] not exist, can not be add.\n");
									continue;
								}
								dbObjectAlias.getRecord(con, busEntityUid, aliasName, record);
								if (record.size() == 0) {
									continueUIDList.add(objectUid);
									if ("global".equals(busEntityUid)) {
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [Globale Alias : " + aliasName + "] not exist, can not be add.\n");
									} else {
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [Business Entity(" + objectName + ") Alias : " + aliasName + "] not exist, can not be add.\n");
									}
									continue;
								}
								objectUid = busEntityUid.trim() + aliasName.trim();
								if ("global".equals(busEntityUid)) {
									displayName = "Globale Alias : " + aliasName;
								} else {
									displayName = "Business Entity(" + objectName + ") Alias : " + aliasName;
								}
							} else if ("Job_Group".equals(objectType)) {
								dbJobGroup.getRecordByName(con, objectName, record);
								if (record.size() == 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = (String) record.get("JobGroupUID");
							} else if ("StreamJob".equals(objectType)) {
								// The path is split at its last "/". For example,
								// "StreamJob/A/job1" gives the category path "StreamJob/A" and the
								// job "job1". A path with no "/" makes substring(0, -1) throw, and
								// the catch below ends the whole import.
								int split = objectName.lastIndexOf("/");
								String cateFullPath = objectName.substring(0, split);
								String jobName = objectName.substring(split + 1);
								displayName = objectType + " : " + objectName;
								String categoryuid = null;
								// The bare path "StreamJob" is the root category, which has the
								// fixed UID "STREAMJOB" instead of a full-path lookup.
								if ("StreamJob".equals(cateFullPath)) {
									categoryuid = "STREAMJOB";
								} else {
									ViewStreamJobFullPathDTO fullPathDto = streamJobCategoryFullPathService.getByFullPath(con, cateFullPath);
									if (fullPathDto == null) {
										continueUIDList.add(objectUid);
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
									categoryuid = fullPathDto.getCategoryuid();
								}
								Map<String, Object> recordJob = dbStreamJob.getRecordByNameInCategory(con, categoryuid, jobName); 
								if (recordJob == null || recordJob.size() == 0) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								String jobUid = (String) recordJob.get("jobuid");
								if (jobUid == null) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}
								objectUid = jobUid;
							} else if ("StreamJob_Cagegory".equals(objectType)) {
								String categoryuid = null;
								if ("StreamJob".equals(objectName)) {
									categoryuid = "STREAMJOB";
								} else {
									ViewStreamJobFullPathDTO fullPathDto = streamJobCategoryFullPathService.getByFullPath(con, objectName);
									if (fullPathDto == null) {
										continueUIDList.add(objectUid);
										errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
										continue;
									}
									categoryuid = fullPathDto.getCategoryuid();
								}

								if (categoryuid == null) {
									continueUIDList.add(objectUid);
									errorLog.append("	-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be add.\n");
									continue;
								}

								// The root category UID is stored in access rights as "StreamJob",
								// not as "STREAMJOB".
								if ("STREAMJOB".equals(categoryuid)) {
									categoryuid = "StreamJob";
								}
								objectUid = categoryuid;
							}
							record.clear();
							// The duplicate check runs with the resolved UID, after any name
							// lookup.
							dbAccessRight.getRecord(con, uid, objectUid, record);
							if (record.size() != 0) {
								continueUIDList.add(objectUid);
								errorLog.append("	-" + title + " [" + peopleName + "] target [" + displayName + "] permission already exist, can not be add.\n");
								continue;
							}
							successLog.append("	+" + title + " [" + peopleName + "] permission target [" + displayName + "] add success.\n");
							// Writes the local UID back into the row so that the insert pass below
							// stores this database's UID rather than the exported one. In UUID
							// mode the row keeps its original objectuid.
							columnMap.put("objectuid", objectUid);
						}
					}
				}
			}
			// Insert pass over every table, not only AccessRight. A row is skipped only if it is
			// an AccessRight row whose objectuid is in continueUIDList. Any other row is inserted
			// unless checkRecordIsExist reports it is already there.
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					if ("AccessRight".equals(tablename) && continueUIDList.contains(columnMap.get("objectuid"))) {
						continue;
					}
					// These columns exist only to identify the person and target across databases.
					// They are removed before the row is handed to insertTable.
					if ("AccessRight".equals(tablename)) {
						columnMap.remove("peopletype");
						columnMap.remove("peoplename");
						columnMap.remove("objecttype");
						columnMap.remove("objectname");
					}
					// Only rows that already carry a peopleuid column get it replaced with the
					// resolved person UID. Rows without that column are left unchanged.
					if (columnMap.get("peopleuid") != null) {
						columnMap.put("peopleuid", peopleUid);
					}
					if (!checkRecordIsExist(tablename, columnMap)) {
						insertTable(tablename, columnMap);
					}
				}
			}
			// The result is all "+" success lines followed by all "-" error lines. Each line is
			// tab-indented and ends with a newline.
			return successLog.toString()+errorLog.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

  /**
   * Replaces all access rights of one Role or User with the AccessRight rows in tables. It returns
   * the log, with success lines first and then error lines. Rows whose target cannot be found are
   * logged and left out rather than failing the import. Any exception is printed and yields an
   * empty string.
   */
  private String overwritePermission(List<TableVO> tables, String uid) {
    Map<String, Object> record = new HashMap<String, Object>();
    try {
      StringBuffer successLog = new StringBuffer();
      StringBuffer errorLog = new StringBuffer();
      List<String> continueUIDList = new ArrayList<String>();
      String peopleName = "", peopleUid = "";
      String type = "";
      String title = "";
      // Only the first AccessRight row is read for the person, so all rows are expected to belong
      // to the same person. A table with no rows throws here and ends in the outer catch.
      for (TableVO table : tables) {
        String tableName = table.getTableName();
        if ("AccessRight".equals(tableName)) {
          peopleName = table.getRow().get(0).getMapColumns().get("peoplename");
          type = table.getRow().get(0).getMapColumns().get("peopletype");
          break;
        }
      }
      // The person is checked before any right is deleted, so a missing person returns early and
      // leaves the existing rights untouched.
      if (isResourceByUUID) {
        if ("Role".equals(type)) {
          dbRole.getRecord(con, uid, record);
          title = "Role";
        } else if ("User".equals(type)) {
          dbUser.getRecord(con, uid, record);
          title = "User ID";
        }
        // A peopletype other than Role or User never fills record, so it also ends here with an
        // empty title.
        if (record.size() == 0) {
          return "\t-" + title + " [" + peopleName + "] not exist, can not be overwrite permission.\n";
        }
        for (TableVO table : tables) {
          String tableName = table.getTableName();
          if ("AccessRight".equals(tableName)) {
            for (RowVO row : table.getRow()) {
              Map<String, String> columnMap = row.getMapColumns();
              String objectUid = columnMap.get("objectuid");
              String objectType = columnMap.get("objecttype");
              String objectName = columnMap.get("objectname");
              String displayName = "";
              boolean isFunction = false;
              // Concatenating with "" turns a null uid into "null", which matches none of the
              // special uids below and so falls through to the object lookup.
              if (("" + objectUid).trim().startsWith("function-")) {
                displayName = functionResNameMap.get(("" + objectUid).trim());
                isFunction = true;
              } else if (("" + objectUid).trim().equals("working-calendar-folder")) {
                displayName = "Resource Working Calendar";
                isFunction = true;
              } else {
                displayName = objectType + " : " + objectName;
                isFunction = false;
              }
              // Function and calendar targets have no row to look up, so they always count as
              // found and their rows are inserted unchanged.
              if (isFunction) {
                successLog.append("\t+" + title + " [" + peopleName + "] permission target [" + displayName
                    + "] overwrite success.\n");
                continue;
              }
              // record still holds the person's record or the previous target's record. Without
              // clearing it, the size checks below would see stale data and report missing targets
              // as found.
              record.clear();
              if ("Agent".equals(objectType)) {
                dbJCSAgent.getRecord(con, objectUid, record);
                if (record.size() == 0) {
                  // An Agent target is also accepted if the uid belongs to a virtual agent.
                  dbJCSVirtualAgent.getRecord(con, objectUid, record);
                  if (record.size() == 0) {
                    // The exported uid is remembered so that the insert loop below can skip this
                    // row. It works because the row's objectuid is left unchanged on this path.
                    continueUIDList.add(objectUid);
                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                        + "] not exist, can not be add.\n");
                    continue;
                  }
                }
              } else if ("Connection".equals(objectType)) {
                dbConnection.getRecord(con, objectUid, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
              } else if ("BusEntity".equals(objectType)) {
                dbBusEntity.getRecord(con, objectUid, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
              } else if ("Category".equals(objectType)) {
                dbJobCategory.getRecord(con, objectUid, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  // Category names are "entity/category". For example, "BE1/CAT1" is shown as
                  // "Category : BE1::CAT1". A name with fewer than two segments throws and aborts
                  // the whole method.
                  String[] temp = objectName.split("/");
                  displayName = objectType + " : " + temp[0] + "::" + temp[1];
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
              } else if ("Job".equals(objectType)) {
                dbJob.getRecord(con, objectUid, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  // Job, Flow and DAG names need three segments. For example, "BE1/CAT1/JOB1" is
                  // shown as "Job : BE1::CAT1::JOB1".
                  String[] temp = objectName.split("/");
                  displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
              } else if ("Flow".equals(objectType)) {
                dbJobFlow.getRecord(con, objectUid, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  String[] temp = objectName.split("/");
                  displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
              } else if ("DAG".equalsIgnoreCase(objectType)) {
                dbJobDAG.getRecord(con, objectUid, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  String[] temp = objectName.split("/");
                  displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
              } else if ("Mutex".equals(objectType)) {
                dbMutex.getRecordByUid(con, objectUid, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
              } else if ("Mutex_Category".equals(objectType)) {
                dbMutexCategory.getRecord(con, objectUid, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
              } else if ("MetaData".equals(objectType)) {
                dbMetaDatabase.getRecord(con, objectUid, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
              } else if ("Alias".equals(objectType)) {
                // An alias uid is "owner$name". The "$" is escaped because split takes a regex.
                // For example, "BE01$ALIAS" gives owner "BE01" and alias "$ALIAS", with the "$"
                // put back because split drops it.
                String[] temp = objectUid.split("\\$");
                String busEntityUid = ("" + temp[0]).trim();
                String aliasName = ("$" + temp[1]).trim();
                dbObjectAlias.getRecord(con, busEntityUid, aliasName, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  // An owner of "global" marks a global alias and changes only the wording of the
                  // log line.
                  if ("global".equals(busEntityUid)) {
                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [Globale Alias : "
                        + aliasName + "] not exist, can not be add.\n");
                    continue;
                  } else {
                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [Business Entity("
                        + objectName + ") Alias : " + aliasName + "] not exist, can not be add.\n");
                    continue;
                  }
                }
              } else if ("Job_Group".equals(objectType)) {
                dbJobGroup.getRecordByUid(con, objectUid, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
              }
              // An objectType matched by none of the branches is not checked and is logged and
              // inserted as a success.
              successLog.append(
                  "\t+" + title + " [" + peopleName + "] permission target [" + displayName + "] overwrite success.\n");
            }
          }
        }
        // In uid mode the caller's uid is used as the person uid without translation.
        peopleUid = uid;
      } else {
        // In name mode the person is found by role name or user id, and the local uid replaces the
        // exported one.
        if ("Role".equals(type)) {
          dbRole.getRecordByName(con, peopleName, record);
          title = "Role";
          if (record.size() == 0) {
            return "\t-" + title + " [" + peopleName + "] not exist, can not be overwrite permission.\n";
          }
          peopleUid = (String) record.get("RoleUID");
        } else if ("User".equals(type)) {
          dbUser.getRecordByUserID(con, peopleName, record);
          title = "User ID";
          if (record.size() == 0) {
            return "\t-" + title + " [" + peopleName + "] not exist, can not be overwrite permission.\n";
          }
          peopleUid = (String) record.get("UserUID");
        }
        for (TableVO table : tables) {
          String tableName = table.getTableName();
          if ("AccessRight".equals(tableName)) {
            for (RowVO row : table.getRow()) {
              Map<String, String> columnMap = row.getMapColumns();
              String objectUid = columnMap.get("objectuid");
              String objectType = columnMap.get("objecttype");
              String objectName = columnMap.get("objectname");
              String displayName = "";
              boolean isFunction = false;
              if (("" + objectUid).trim().startsWith("function-")) {
                displayName = functionResNameMap.get(("" + objectUid).trim());
                isFunction = true;
              } else if (("" + objectUid).trim().equals("working-calendar-folder")) {
                displayName = "Resource Working Calendar";
                isFunction = true;
              } else if (("" + objectUid).trim().equals("Mutex")) {
                displayName = "Mutex Root";
                isFunction = true;
              } else if (("" + objectUid).trim().equals("Pluginlet")) {
                displayName = "Pluginlet Root";
                isFunction = true;
              } else {
                displayName = objectType + " : " + objectName;
                isFunction = false;
              }
              if (isFunction) {
                successLog.append("\t+" + title + " [" + peopleName + "] permission target [" + displayName
                    + "] overwrite success.\n");
                continue;
              }
              // Every lookup below writes into record, so it must start empty for the size checks
              // to mean "not found".
              record.clear();
              if ("Agent".equals(objectType)) {
                dbJCSAgent.getRecordByName(con, objectName, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = (String) record.get("AgentUID");
              } else if ("Virtual_Agent".equals(objectType)) {
                dbJCSVirtualAgent.getRecordByName(con, objectName, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = (String) record.get("VirtualAgentUID");
              } else if ("Connection".equals(objectType)) {
                dbConnection.getRecordByName(con, objectName, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = (String) record.get("ConnectionUID");
              } else if ("BusEntity".equals(objectType)) {
                // A null uid from getLastUidByName is treated as "not found".
                String busUid = this.getLastUidByName(objectName, null, null, null);
                if (busUid == null) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = busUid;
              } else if ("Category".equals(objectType)) {
                String[] temp = objectName.split("/");
                displayName = objectType + " : " + temp[0] + "::" + temp[1];
                // Name segments are passed in order, with null for levels the type does not use.
                // The last argument tells the job kinds "J", "F" and "DAG" apart.
                String categoryUid = this.getLastUidByName(temp[0], temp[1], null, null);
                if (categoryUid == null) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = categoryUid;
              } else if ("Job".equals(objectType)) {
                String[] temp = objectName.split("/");
                displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                String jobUid = this.getLastUidByName(temp[0], temp[1], temp[2], "J");
                if (jobUid == null) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = jobUid;
              } else if ("Flow".equals(objectType)) {
                String[] temp = objectName.split("/");
                displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                String flowUid = this.getLastUidByName(temp[0], temp[1], temp[2], "F");
                if (flowUid == null) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = flowUid;
              } else if ("DAG".equalsIgnoreCase(objectType)) {
                String[] temp = objectName.split("/");
                displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                String dagUid = this.getLastUidByName(temp[0], temp[1], temp[2], "DAG");
                if (dagUid == null) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = dagUid;
              } else if ("Mutex".equals(objectType)) {
                dbMutex.getRecordByName(con, objectName, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = (String) record.get("MutexUID");
              } else if ("Mutex_Category".equals(objectType)) {
                dbMutexCategory.getRecordByName(con, objectName, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = (String) record.get("MutexCategoryUID");
              } else if ("Pluginlet".equals(objectType)) {
                dbPluginlet.getRecordByName(con, objectName, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = (String) record.get("PluginletUID");
              } else if ("Pluginlet_Category".equals(objectType)) {
                dbPluginletCategory.getRecordByName(con, objectName, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = (String) record.get("PluginletCategoryUID");
              } else if ("MetaData".equals(objectType)) {
                dbMetaDatabase.getRecordByName(con, objectName, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = (String) record.get("MetaDatabaseUID");
              } else if ("Alias".equals(objectType)) {
                // Only the alias part is taken from the exported uid. The owner is found again by
                // its name, because its uid may differ here.
                String[] temp = objectUid.split("\\$");
                String busEntityUid = this.getLastUidByName(objectName, null, null, null);
                String aliasName = ("$" + temp[1]).trim();
                if (busEntityUid == null) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + "Business Entity("
                      + objectName + ") Alias : " + aliasName + "] not exist, can not be add.\n");
                  continue;
                }
                dbObjectAlias.getRecord(con, busEntityUid, aliasName, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  if ("global".equals(busEntityUid)) {
                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [Globale Alias : "
                        + aliasName + "] not exist, can not be add.\n");
                    continue;
                  } else {
                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [Business Entity("
                        + objectName + ") Alias : " + aliasName + "] not exist, can not be add.\n");
                    continue;
                  }
                }
                // The local alias uid is the owner uid followed by the alias. For example, "BE77"
                // and "$ALIAS" give "BE77$ALIAS".
                objectUid = busEntityUid.trim() + aliasName.trim();
                if ("global".equals(busEntityUid)) {
                  displayName = "Globale Alias : " + aliasName;
                } else {
                  displayName = "Business Entity(" + objectName + ") Alias : " + aliasName;
                }
              } else if ("Job_Group".equals(objectType)) {
                dbJobGroup.getRecordByName(con, objectName, record);
                if (record.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = (String) record.get("JobGroupUID");
              } else if ("StreamJob".equals(objectType)) {
                // The job name is the text after the last "/", and the rest is the category path.
                // For example, "StreamJob/A/job1" gives path "StreamJob/A" and job "job1". A name
                // with no "/" throws and aborts the method.
                int split = objectName.lastIndexOf("/");
                String cateFullPath = objectName.substring(0, split);
                String jobName = objectName.substring(split + 1, objectName.length());
                displayName = objectType + " : " + objectName;
                String categoryuid = null;
                // A bare "StreamJob" path is the root category, whose uid is the fixed "STREAMJOB"
                // rather than a looked-up value.
                if ("StreamJob".equals(cateFullPath)) {
                  categoryuid = "STREAMJOB";
                } else {
                  ViewStreamJobFullPathDTO fullPathDto =
                      streamJobCategoryFullPathService.getByFullPath(con, cateFullPath);
                  if (fullPathDto == null) {
                    continueUIDList.add(objectUid);
                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                        + "] not exist, can not be add.\n");
                    continue;
                  }
                  categoryuid = fullPathDto.getCategoryuid();
                }
                Map<String, Object> recordJob = dbStreamJob.getRecordByNameInCategory(con, categoryuid, jobName);
                if (recordJob == null || recordJob.size() == 0) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                String jobUid = (String) recordJob.get("jobuid");
                // A found record without a jobuid is treated the same as a missing job.
                if (jobUid == null) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                }
                objectUid = jobUid;
              } else if ("StreamJob_Cagegory".equals(objectType)) {
                String categoryuid = null;
                if ("StreamJob".equals(objectName)) {
                  categoryuid = "STREAMJOB";
                } else {
                  ViewStreamJobFullPathDTO fullPathDto =
                      streamJobCategoryFullPathService.getByFullPath(con, objectName);
                  if (fullPathDto == null) {
                    continueUIDList.add(objectUid);
                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                        + "] not exist, can not be add.\n");
                    continue;
                  }
                  categoryuid = fullPathDto.getCategoryuid();
                }
                if (categoryuid == null) {
                  continueUIDList.add(objectUid);
                  errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                      + "] not exist, can not be add.\n");
                  continue;
                } else {
                  if ("STREAMJOB".equals(categoryuid)) {
                    // reset same with objectName
                    categoryuid = "StreamJob";
                  }
                  objectUid = categoryuid;
                }
              } else if ("StreamBroker".equals(objectType)) {
                // The broker and cluster root nodes keep their literal name as their uid. Other
                // brokers and clusters are looked up by name.
                if ("StreamBroker".equals(objectName)) {
                  objectUid = "StreamBroker";
                } else {
                  Map<String, Object> recordBroker = dbStreamBroker.getRecordByName(con, objectName);
                  if (recordBroker.size() == 0) {
                    continueUIDList.add(objectUid);
                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                        + "] not exist, can not be add.\n");
                    continue;
                  } else {
                    objectUid = (String) recordBroker.get("brokeruid");
                  }
                }
              } else if ("StreamCluster".equals(objectType)) {
                if ("StreamCluster".equals(objectName)) {
                  objectUid = "StreamCluster";
                } else {
                  Map<String, Object> recordCluster = dbStreamCluster.getRecordByName(con, objectName);
                  if (recordCluster.size() == 0) {
                    continueUIDList.add(objectUid);
                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName
                        + "] not exist, can not be add.\n");
                    continue;
                  } else {
                    objectUid = (String) recordCluster.get("clusteruid");
                  }
                }
              }
              // Only rows that reach this point have their objectuid rewritten to the local uid.
              // Skipped rows keep the exported uid that continueUIDList holds.
              successLog.append(
                  "\t+" + title + " [" + peopleName + "] permission target [" + displayName + "] overwrite success.\n");
              columnMap.put("objectuid", objectUid);
            }
          }
        }
      }

      // All existing rights of the person are removed first, so the import replaces rather than
      // merges. A failed delete is only printed, and the inserts still run.
      try {
        dbAccessRight.deleteByPeople(con, peopleUid);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Rows of every table are inserted, not only AccessRight rows. Only AccessRight rows are
      // filtered and stripped.
      for (TableVO table : tables) {
        String tablename = table.getTableName();
        for (RowVO row : table.getRow()) {
          Map<String, String> columnMap = row.getMapColumns();
          // This match works because skipped rows still carry the same exported objectuid that was
          // added to the list.
          if ("AccessRight".equals(tablename) && continueUIDList.contains(columnMap.get("objectuid"))) {
            continue;
          }
          // These four columns only describe the target for resolving and logging here. They are
          // removed before the row is inserted.
          if ("AccessRight".equals(tablename)) {
            columnMap.remove("peopletype");
            columnMap.remove("peoplename");
            columnMap.remove("objecttype");
            columnMap.remove("objectname");
          }
          // Only rows that already carry a peopleuid are pointed at the local person. In name mode
          // this replaces the exported uid.
          if (columnMap.get("peopleuid") != null) {
            columnMap.put("peopleuid", peopleUid);
          }
          this.insertTable(tablename, columnMap);
        }
      }
      return successLog.toString() + errorLog.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

    // Replaces the access rights of the role or user named in the AccessRight rows,
    // keeping existing rights that the import does not touch; returns a log of the result.
    private String updatePermission(List<TableVO> tables, String uid){
        // This map is shared by the person lookup and every object lookup, and is cleared before
        // each object lookup.
        Map<String, Object> record = new HashMap<String, Object>();
        try{
            StringBuffer successLog = new StringBuffer();
            StringBuffer errorLog = new StringBuffer();
            List<String> continueUIDList = new ArrayList<String>();

            String peopleName = "";
            String peopleUid = "";
            String type = "";
            String title = "";

            for(TableVO table: tables){
                String tableName = table.getTableName();
                if("AccessRight".equals(tableName)){
                    // Only the first row of the first AccessRight table sets the person, so every
                    // row is treated as belonging to that one role or user. An AccessRight table
                    // with no rows throws here; the outer catch then returns an empty string
                    // before anything is deleted.
                    peopleName = table.getRow().get(0).getMapColumns().get("peoplename");
                    type = table.getRow().get(0).getMapColumns().get("peopletype");
                    break;
                }
            }

            // In UUID mode, the given uid is the person and objects are checked by their imported
            // UID, which is kept unchanged. Otherwise the role, user and every object are looked
            // up by name, and the imported UIDs are rewritten to the local ones.
            if(isResourceByUUID){                
                if("Role".equals(type)){
                    dbRole.getRecord(con, uid, record);
                    title = "Role";                            
                }else if("User".equals(type)){
                    dbUser.getRecord(con, uid, record);
                    title = "User ID";
                }

                // The lookups fill the map they are given, so an empty map means no such record.
                // If the type is neither Role nor User, nothing is looked up and this message is
                // returned with an empty title.
                if(record.size() == 0){
                    return "\t-" + title + " [" + peopleName + "] not exist, can not be update permission.\n";
                }           
                
                for(TableVO table: tables){
                    String tableName = table.getTableName();
                    if("AccessRight".equals(tableName)){
                        for(RowVO row: table.getRow()){
                            Map<String, String> columnMap = row.getMapColumns();

                            String objectUid = columnMap.get("objectuid");
                            String objectType = columnMap.get("objecttype");
                            String objectName = columnMap.get("objectname");
                            String displayName = "";
                            boolean isFunction = false;
                            // Prefixing with an empty string turns a null objectuid into "null",
                            // so trim() cannot throw. Function and folder entries are not stored
                            // objects, so they are logged as successful without a lookup and
                            // inserted unchanged.
                            if(("" + objectUid).trim().startsWith("function-")){
                                // A function UID that is missing from functionResNameMap shows as
                                // "null" in the log. The entry is still counted as a success.
                                displayName = functionResNameMap.get(("" + objectUid).trim());
                                isFunction = true;
                            } else if(("" + objectUid).trim().equals("working-calendar-folder")){
                                displayName = "Resource Working Calendar";
                                isFunction = true;
                            } else{
                                displayName = objectType + " : " + objectName;
                                isFunction = false;
                            }

                            if(isFunction){ // record is function
                                successLog.append("\t+" + title + " [" + peopleName + "] permission target [" + displayName + "] update success.\n");
                                continue;
                            }else{
                                // The same map holds every lookup result, so it must be emptied
                                // first. A leftover entry would make the size check below report a
                                // missing object as found.
                                record.clear();
                            }

                            // Only the types listed here are checked. Any other objectType,
                            // including the stream job types in this branch, falls through to the
                            // success log without a lookup.
                            if("Agent".equals(objectType)){
                                dbJCSAgent.getRecord(con, objectUid, record);
                                if(record.size() == 0){
                                    // In UUID mode, an Agent UID may also belong to a virtual
                                    // agent, so both tables are tried. Name mode has a separate
                                    // Virtual_Agent type instead.
                                    dbJCSVirtualAgent.getRecord(con, objectUid, record);
                                    if(record.size() == 0){
                                        continueUIDList.add(objectUid);
                                        // not exist
                                        errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                        continue;
                                    }
                                }
                            }else if("Connection".equals(objectType)){
                                dbConnection.getRecord(con, objectUid, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                            }else if("BusEntity".equals(objectType)){
                                dbBusEntity.getRecord(con, objectUid, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                            }else if("Category".equals(objectType)){
                                dbJobCategory.getRecord(con, objectUid, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    String temp[] = objectName.split("/");
                                    displayName = objectType + " : " + temp[0] + "::" + temp[1];
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                            }else if("Job".equals(objectType)){
                                dbJob.getRecord(con, objectUid, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    String temp[] = objectName.split("/");
                                    displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                            }else if("Flow".equals(objectType)){
                                dbJobFlow.getRecord(con, objectUid, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    String temp[] = objectName.split("/");
                                    displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                            }else if("DAG".equalsIgnoreCase(objectType)){
                                dbJobDAG.getRecord(con, objectUid, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    String temp[] = objectName.split("/");
                                    displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                            }else if("Mutex".equals(objectType)){
                                dbMutex.getRecordByUid(con, objectUid, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                            }else if("Mutex_Category".equals(objectType)){
                                dbMutexCategory.getRecord(con, objectUid, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                            }else if("MetaData".equals(objectType)){
                                dbMetaDatabase.getRecord(con, objectUid, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                            }else if("Alias".equals(objectType)){
                                // "$" is escaped because split takes a regex, where a bare "$"
                                // means end of input. For example, "BE01$VAR" gives entity "BE01"
                                // and alias "$VAR", with the "$" added back. A UID without "$"
                                // throws on temp[1].
                                String[] temp = objectUid.split("\\$");
                                String busEntityUid = ("" + temp[0]).trim();
                                String aliasName = ("$" + temp[1]).trim();                               
                                dbObjectAlias.getRecord(con, busEntityUid, aliasName, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    if("global".equals(busEntityUid)){
                                        errorLog.append("\t-" + title + " [" + peopleName +"] permission target [Globale Alias : " + aliasName +"] not exist, can not be update.\n");
                                    }else{
                                        errorLog.append("\t-" + title + " [" + peopleName +"] permission target [Business Entity(" + objectName + ") Alias : " + aliasName +"] not exist, can not be update.\n");
                                    }   
                                    continue;
                                }
                            }
        					else if("Job_Group".equals(objectType)){
        						dbJobGroup.getRecordByUid(con, objectUid, record);
        						if(record.size() == 0){
        							continueUIDList.add(objectUid);
        							// not exist
        							errorLog.append("\t-" + title + " [" + peopleName + "] permission target ["
        									+ displayName + "] not exist, can not be update.\n");
        							continue;
        						}
        					} 
                            successLog.append("\t+" + title + " [" + peopleName + "] permission target [" + displayName + "] update success.\n");
                        }
                    }                            
                }
                // In UUID mode, the caller's uid is used as is. The name from the rows is only
                // used for the log.
                peopleUid = uid;
            }else{
                if("Role".equals(type)){
                    dbRole.getRecordByName(con, peopleName, record);
                    title = "Role";
                    if(record.size() == 0){
                        return "\t-" + title + " [" + peopleName + "] not exist, can not be update permission.\n";
                    }
                    // The imported person is mapped to the local UID. From here on, every deletion
                    // and insert uses this UID.
                    peopleUid = (String)record.get("RoleUID");
                }else if("User".equals(type)){
                    dbUser.getRecordByUserID(con, peopleName, record);
                    title = "User ID";
                    if(record.size() == 0){
                        return "\t-" + title + " [" + peopleName + "] not exist, can not be update permission.\n";
                    }
                    peopleUid = (String)record.get("UserUID");
                }

                for(TableVO table: tables){
                    String tableName = table.getTableName();
                    if("AccessRight".equals(tableName)){
                        for(RowVO row: table.getRow()){
                            Map<String, String> columnMap = row.getMapColumns();

                            String objectUid = columnMap.get("objectuid");
                            String objectType = columnMap.get("objecttype");
                            String objectName = columnMap.get("objectname");
                            String displayName = "";
                            boolean isFunction = false;
                            if(("" + objectUid).trim().startsWith("function-")){
                                displayName = functionResNameMap.get(("" + objectUid).trim());
                                isFunction = true;
                            } else if(("" + objectUid).trim().equals("working-calendar-folder")){
                                displayName = "Resource Working Calendar";
                                isFunction = true;
                            } else if(("" + objectUid).trim().equals("Mutex")){
                            	displayName = "Mutex Root";
                                isFunction = true;
                            }   
                            else if(("" + objectUid).trim().equals("Pluginlet")){
                            	displayName = "Pluginlet Root";
                                isFunction = true;
                            }  
                            else{
                                displayName = objectType + " : " + objectName;
                                isFunction = false;
                            }

                            if(isFunction){ // record is function
                                successLog.append("\t+" + title + " [" + peopleName + "] permission target [" + displayName + "] update success.\n");
                                continue;
                            }else{
                                record.clear();
                            }

                            if("Agent".equals(objectType)){
                                dbJCSAgent.getRecordByName(con, objectName, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = (String)record.get("AgentUID");
                            }else if("Virtual_Agent".equals(objectType)){
                                dbJCSVirtualAgent.getRecordByName(con, objectName, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = (String)record.get("VirtualAgentUID");
                            }else if("Connection".equals(objectType)){
                                dbConnection.getRecordByName(con, objectName, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = (String)record.get("ConnectionUID");
                            }else if("BusEntity".equals(objectType)){
                                // A null result from getLastUidByName means the object was not
                                // found. The number of non-null arguments selects the level: 1 for
                                // entity, 2 for category, 3 plus a type code for job, flow or DAG.
                                String busUid = getLastUidByName(objectName, null, null, null);
                                if(busUid == null){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = busUid;
                            }else if("Category".equals(objectType)){
                                // Unlike UUID mode, the name is split before the lookup, so a
                                // short name throws even when the object exists.
                                String temp[] = objectName.split("/");
                                displayName = objectType + " : " + temp[0] + "::" + temp[1];
                                String categoryUid = getLastUidByName(temp[0], temp[1], null, null);
                                if(categoryUid == null){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = categoryUid;
                            }else if("Job".equals(objectType)){
                                String temp[] = objectName.split("/");
                                displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                                String jobUid = getLastUidByName(temp[0], temp[1], temp[2], "J");
                                if(jobUid == null){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = jobUid;
                            }else if("Flow".equals(objectType)){
                                String temp[] = objectName.split("/");
                                displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                                String flowUid = getLastUidByName(temp[0], temp[1], temp[2], "F");
                                if(flowUid == null){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = flowUid;
                            }else if("DAG".equalsIgnoreCase(objectType)){
                                String temp[] = objectName.split("/");
                                displayName = objectType + " : " + temp[0] + "::" + temp[1] + "::" + temp[2];
                                String dagUid = getLastUidByName(temp[0], temp[1], temp[2], "DAG");
                                if(dagUid == null){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = dagUid;
                            }else if("Mutex".equals(objectType)){
                                dbMutex.getRecordByName(con, objectName, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = (String)record.get("MutexUID");
                            }else if("Mutex_Category".equals(objectType)){
                                dbMutexCategory.getRecordByName(con, objectName, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = (String)record.get("MutexCategoryUID");
                            }
                            else if("Pluginlet".equals(objectType)){
                                dbPluginlet.getRecordByName(con, objectName, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = (String)record.get("PluginletUID");
                            }
                            else if("Pluginlet_Category".equals(objectType)){
                                dbPluginletCategory.getRecordByName(con, objectName, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = (String)record.get("PluginletCategoryUID");
                            }                            
                            else if("MetaData".equals(objectType)){
                                dbMetaDatabase.getRecordByName(con, objectName, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
                                    continue;
                                }
                                objectUid = (String)record.get("MetaDatabaseUID");
                            }else if("Alias".equals(objectType)){
                                String[] temp = objectUid.split("\\$");
                                // The entity part of the imported alias UID is discarded and
                                // resolved again from objectName. Only the "$name" part of the UID
                                // is kept.
                                String busEntityUid = getLastUidByName(objectName, null, null, null);
                                String aliasName = ("$" + temp[1]).trim(); 
                                if(busEntityUid == null){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    errorLog.append("\t-" + title + " [" + peopleName +"] permission target [Business Entity(" + objectName + ") Alias : " + aliasName + "] not exist, can not be update.\n");
                                    continue;
                                } 

                                dbObjectAlias.getRecord(con, busEntityUid, aliasName, record);
                                if(record.size() == 0){
                                    continueUIDList.add(objectUid);
                                    // not exist
                                    if("global".equals(busEntityUid)){
                                        errorLog.append("\t-" + title + " [" + peopleName +"] permission target [Globale Alias : " + aliasName +"] not exist, can not be update.\n");
                                    }else{
                                        errorLog.append("\t-" + title + " [" + peopleName +"] permission target [Business Entity(" + objectName + ") Alias : " + aliasName +"] not exist, can not be update.\n");
                                    }   
                                    continue;
                                }   
                                // The local UID is rebuilt as entity UID plus alias name. For
                                // example, local entity "BE77" and "$VAR" give "BE77$VAR".
                                objectUid = busEntityUid.trim() + aliasName.trim();
								if("global".equals(busEntityUid)){
									displayName = "Globale Alias : " + aliasName;
								}
								else{
									displayName = "Business Entity(" + objectName + ") Alias : " + aliasName;
								}
							} 
							else if("Job_Group".equals(objectType)){
								dbJobGroup.getRecordByName(con, objectName, record);
								if(record.size() == 0){
									continueUIDList.add(objectUid);
									// not exist
									errorLog.append("\t-" + title + " [" + peopleName + "] permission target ["
											+ displayName + "] not exist, can not be update.\n");
									continue;
								}
								objectUid = (String) record.get("JobGroupUID");
							}	
                            else if("StreamJob".equals(objectType)){
                              	// The split is at the last "/", so "StreamJob/etl/load" gives
                              	// category path "StreamJob/etl" and job "load". A name without "/"
                              	// makes substring(0, -1) throw.
                              	int split = objectName.lastIndexOf("/");
								String cateFullPath = objectName.substring(0, split);
								String jobName = objectName.substring(split+1);
				                displayName = objectType + " : " + objectName;
				                
				                String categoryuid = null;
				                // The path "StreamJob" on its own is the root, which is looked up
				                // under the category UID "STREAMJOB".
				                if("StreamJob".equals(cateFullPath)){
				                	categoryuid = "STREAMJOB";	
				                }else{
				                	ViewStreamJobFullPathDTO fullPathDto = streamJobCategoryFullPathService.getByFullPath(con, cateFullPath);
				                			                	
				                	if(fullPathDto == null){
										continueUIDList.add(objectUid);
										errorLog.append("\t-" + title + " [" + peopleName + "] permission target ["
												+ displayName + "] not exist, can not be add.\n");
										continue;
                                    }
				                	categoryuid = fullPathDto.getCategoryuid();
				                }
				                		                
				                
								Map<String, Object> recordJob = dbStreamJob.getRecordByNameInCategory(con, categoryuid, jobName);
								// The stream job service may return null as well as an empty map.
								// Both count as not found, and so does a record without a jobuid.
								if(recordJob == null || recordJob.size() == 0){
									continueUIDList.add(objectUid);
									// not exist
									errorLog.append("\t-" + title + " [" + peopleName + "] permission target ["
											+ displayName + "] not exist, can not be update.\n");
									continue;
								}
								String jobUid = (String) recordJob.get("jobuid");
								if(jobUid == null){
									continueUIDList.add(objectUid);
									// not exist
									errorLog.append("\t-" + title + " [" + peopleName + "] permission target ["
											+ displayName + "] not exist, can not be update.\n");
									continue;
								}
								objectUid = jobUid;
                            }
                            else if("StreamJob_Cagegory".equals(objectType)){
                            	String categoryuid = null;
				                if("StreamJob".equals(objectName)){
				                	categoryuid = "STREAMJOB";	
                                } else {
				                	ViewStreamJobFullPathDTO fullPathDto = streamJobCategoryFullPathService.getByFullPath(con, objectName);
				                			                	
				                	if(fullPathDto == null){
										continueUIDList.add(objectUid);
										errorLog.append("\t-" + title + " [" + peopleName + "] permission target ["
												+ displayName + "] not exist, can not be add.\n");
										continue;
                                    }
				                	categoryuid = fullPathDto.getCategoryuid();
                                }

                                // This catches a path row whose category UID is itself null.
                                if(categoryuid == null){
									continueUIDList.add(objectUid);
									// not exist
									errorLog.append("\t-" + title + " [" + peopleName + "] permission target [" + displayName + "] not exist, can not be update.\n");
									continue;
                                }
                                
                                // The root category is looked up as "STREAMJOB", but its access
                                // right is stored under the object UID "StreamJob".
                                if("STREAMJOB".equals(categoryuid)){
                                	categoryuid = "StreamJob";
                                }
                                objectUid = categoryuid;
                            }
                            successLog.append("\t+" + title + " [" + peopleName + "] permission target [" + displayName + "] update success.\n");
                            // Writing the resolved local UID back into the row is what makes the
                            // later insert use this database's object. Rows that were skipped
                            // never reach this line, so they keep their original objectuid, and
                            // that is the value recorded in continueUIDList and matched against
                            // below.
                            columnMap.put("objectuid", objectUid);
                        }
                    }                            
                }
            }

            Vector<Map<String, Object>> permissionRecords = new Vector<Map<String, Object>>();
            Map<String, Map<String, Object>> permissionRecordsMap = new HashMap<String, Map<String, Object>>();
            try{
                dbAccessRight.getRecordsByPeople(con, peopleUid, permissionRecords);                             
                // The existing rights are read before they are deleted so they can be re-inserted
                // afterwards. A failure here is only printed and the import continues. If the read
                // fails, nothing is restored at the end.
                dbAccessRight.deleteByPeople(con, peopleUid);

                for(Map<String, Object> dr: permissionRecords){
                    String key = (String)dr.get("ObjectUID");
                    // The map is keyed by trimmed ObjectUID, so if two existing rights share an
                    // object, only the last one survives.
                    permissionRecordsMap.put(("" + key).trim(), dr);
                }
            }catch(Exception e){
                e.printStackTrace();    
            }
                                  
            // Rows from every table are inserted, not only AccessRight rows. Other tables only get
            // their peopleuid replaced.
            for(TableVO table: tables){
                String tablename = table.getTableName();
                for(RowVO row: table.getRow()){
                    Map<String, String> columnMap = row.getMapColumns();
                    // Rows whose target object was not found are left out, so they neither insert
                    // a right nor stop an existing one from being restored.
                    if("AccessRight".equals(tablename) && continueUIDList.contains(columnMap.get("objectuid"))){
                        continue;
                    }
                    if("AccessRight".equals(tablename)){
                        // These columns are only needed for resolving names and building the log.
                        // They are removed so that only the remaining columns are passed to
                        // insertTable.
                        columnMap.remove("peopletype");
                        columnMap.remove("peoplename");
                        columnMap.remove("objecttype");
                        columnMap.remove("objectname");
                        // An imported row for an object replaces any existing right on that
                        // object. Removing the key here stops the old record from being put back
                        // below.
                        permissionRecordsMap.remove(("" + columnMap.get("objectuid")).trim());
                    }
                    // peopleuid is replaced only when the row has a non-null value for it. Rows
                    // without the column are inserted without one.
                    if(columnMap.get("peopleuid")!=null){
                        columnMap.put("peopleuid", peopleUid);
                    }                        
                    insertTable(tablename, columnMap);
                }
            }

            // put back the existing rights that the import did not replace
            for(Map.Entry<String, Map<String, Object>> entry : permissionRecordsMap.entrySet()){
                Map<String,Object> dr = entry.getValue();
                Map<String, String> columnMap = new HashMap<String, String>();
                for(Map.Entry<String,Object> en : dr.entrySet()){
                    // Keys are lowercased to match the imported column names. Every value must be
                    // non-null; a null throws, and the method returns an empty string after the
                    // old rights have already been deleted.
                    columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());
                }
                insertTable("AccessRight", columnMap);
            }

            // The log lists successes first, then errors, one tab-indented line per target, with
            // "+" for success and "-" for failure.
            return successLog.toString() + errorLog.toString();
        }catch(Exception e){
            // Any exception ends the import with an empty log. Rights deleted before the failure
            // are not restored here.
            e.printStackTrace();
            return "";
        }
    }
	
	/**
	 * Returns the log text for importing the category variables under categoryVarUid, using
	 * insert, overwrite or update as the option mode says. NO_CHANGE returns an empty string. Any
	 * other mode value is treated as insert.
	 */
	public String checkCategoryVarResource(ImportXMLUtil resourceUtil,OptionSetting opt,String categoryVarUid){
		StringBuffer sb = new StringBuffer();
		// Either the add right or the modify right is enough to go on.
		if(!accessRight.checkAddRight("function-entityvar") && !accessRight.checkModifyRight("function-entityvar")){
			if(isFirstImportResBEVar){
				isFirstImportResBEVar = false;
				return "\t-You don't have permission to add/update category variable.\n";
			}else{
				return "";
			}
		}
		
		Map<String,Map<String,String>> nameMap = resourceUtil.getJobNameMap();
		Map<String,String> map = nameMap.get(categoryVarUid);
		Integer type = opt.getCategoryVarMode();
		
		List<TableVO> tables = resourceUtil.getCategoryVar(categoryVarUid);
		if(OptionSetting.OVERWRITE == type){
			// OVERWRITE and UPDATE share alreadyUpdate, so a uid handled by one mode is not run
			// again by the other. The cached message is returned instead.
			if(this.alreadyUpdate.contains("CategoryVar"+categoryVarUid))
				return this.resourceObjectMsg.get("CategoryVar"+categoryVarUid);
			sb.append(overwriteCategoryVar(tables, categoryVarUid, map));
			this.alreadyUpdate.add("CategoryVar"+categoryVarUid);
		}else if(OptionSetting.UPDATE == type){
			if(this.alreadyUpdate.contains("CategoryVar"+categoryVarUid))
				return this.resourceObjectMsg.get("CategoryVar"+categoryVarUid);
			sb.append(updateCategoryVar(tables, categoryVarUid, map));
			this.alreadyUpdate.add("CategoryVar"+categoryVarUid);
		}else if(OptionSetting.NO_CHANGE == type){
			return "";
		}else{
			if(this.alreadyInsert.contains("CategoryVar"+categoryVarUid))
				return this.resourceObjectMsg.get("CategoryVar"+categoryVarUid);
			sb.append(insertCategoryVar(tables, categoryVarUid, map));
			this.alreadyInsert.add("CategoryVar"+categoryVarUid);
		}
		// The message is cached even when empty, for example after an SQLException, so a repeat
		// call for the same uid does not retry.
		this.resourceObjectMsg.put("CategoryVar"+categoryVarUid, sb.toString());
		return sb.toString();
	}
	
	/**
	 * In name mode the category is found by business entity name and category name. Variables
	 * whose names already exist under it are skipped and logged as duplicates. In UUID mode uid is
	 * used as the category uid with no existence or duplicate check, and the log stays empty.
	 * Returns "" on SQLException.
	 */
	private String insertCategoryVar(List<TableVO> tables,String uid, Map<String, String> nameMap ){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			StringBuffer errorLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			String busName = nameMap.get("BusEntityName");
			String categoryName = nameMap.get("CategoryName");
			String categoryUid = "";
			if(!this.isResourceByUUID){
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,busName,record);
				if(record.size() == 0){
					return "\t-Business Entity["+busName+"] not exist, can not be overwrite category variable.\n";
				}
				String entityUid = (String)record.get("BusEntityUID");
				record.clear();
				this.dbJobCategory.getRecordByNameInEntity(this.con,entityUid,categoryName,record);
				if(record.size() == 0){
					return "\t-Category["+busName+"::"+categoryName+"] not exist, can not be overwrite category variable.\n";
				}
				categoryUid = (String)record.get("CategoryUID");
				for(TableVO table : tables){
					tablename = table.getTableName();
					if("JobCategoryVariable".equals(tablename)){
						for(RowVO row : table.getRow()){
							Map<String,String> columnMap = row.getMapColumns();
							String varName = columnMap.get("variablename");
							record.clear();
							this.dbJobCategoryVariable.getRecord(this.con,categoryUid,varName,record);
							if(record.size() != 0){
								continueUIDList.add(varName);
								errorLog.append("\t-Category ["+busName+"::"+categoryName+"] variable ["+varName+"] name duplicate, can not be add.\n");
								continue;
							}
							successLog.append("\t+Category ["+busName+"::"+categoryName+"] variable ["+varName+"] add success.\n");
						}
					}
				}
			}else{
				categoryUid = uid;
			}
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 // Only rows of the variable table are skipped. Rows of other tables are still
					 // inserted.
					 if("JobCategoryVariable".equals(tablename) && continueUIDList.contains(columnMap.get("variablename"))){
						 continue;
					 }
					 if("JobCategoryVariable".equals(tablename)){
						 // This removes the name column from the imported row map itself, so the
						 // TableVO rows are changed by this call.
						 columnMap.remove("categoryname");
					 }
					 // The uid is replaced only when the row already has a categoryuid column.
					 // Rows without it are inserted as they are.
					 if(columnMap.get("categoryuid") != null){
						 columnMap.put("categoryuid",categoryUid);
					 }
					 // Rows that are already present are not inserted a second time.
					 if(!checkRecordIsExist(tablename, columnMap)){
						 insertTable(tablename, columnMap);
					 }
				 }
			 }
			 return successLog.toString()+errorLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Deletes every variable of the target category, then inserts all imported rows. In UUID mode
	 * the category must exist under uid. Otherwise it is resolved by business entity name and
	 * category name.
	 */
	private String overwriteCategoryVar(List<TableVO> tables,String uid, Map<String, String> nameMap ){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			String busName = nameMap.get("BusEntityName");
			String categoryName = nameMap.get("CategoryName");
			String categoryUid = "";
			if(this.isResourceByUUID){
				this.dbJobCategory.getRecord(this.con,uid,record);
				if(record.size() == 0){
					return "\t-Category ["+busName+"::"+categoryName+"] not exist, can not be overwrite category variable.\n";
				}
				categoryUid = uid;
			}else{
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,busName,record);
				if(record.size() == 0){
					return "\t-Business Entity["+busName+"] not exist, can not be overwrite category variable.\n";
				}
				String entityUid = (String)record.get("BusEntityUID");
				record.clear();
				this.dbJobCategory.getRecordByNameInEntity(this.con,entityUid,categoryName,record);
				if(record.size() == 0){
					return "\t-Category["+busName+"::"+categoryName+"] not exist, can not be overwrite category variable.\n";
				}
				categoryUid = (String)record.get("CategoryUID");
			}
			try{
				// A failed delete is only printed. The inserts still run against whatever rows
				// remain.
				this.dbJobCategoryVariable.delete(this.con, categoryUid);
			}catch(Exception e){
				e.printStackTrace();
			}
			for(TableVO table : tables){
				tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 if("JobCategoryVariable".equals(tablename)){
						 columnMap.remove("categoryname");
					 }
					 if(columnMap.get("categoryuid") != null){
						 columnMap.put("categoryuid",categoryUid);
					 }
					 insertTable(tablename, columnMap);
					 // Adds one line per row of every table passed in, not only the variable
					 // table.
					 successLog.append("\t+Category ["+busName+"::"+categoryName+"] variable ["+columnMap.get("variablename")+"] overwrite success.\n");
				 }
			 }
			 return successLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Keeps existing variables that the import does not name. They are read, all of them are
	 * deleted, the imported rows are inserted, and the remaining ones are written back.
	 */
	private String updateCategoryVar(List<TableVO> tables,String uid, Map<String, String> nameMap ){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			String busName = nameMap.get("BusEntityName");
			String categoryName = nameMap.get("CategoryName");
			String categoryUid = "";
			if(this.isResourceByUUID){
				this.dbJobCategory.getRecord(this.con,uid,record);
				if(record.size() == 0){
					return "\t-Category ["+busName+"::"+categoryName+"] not exist, can not be overwrite category variable.\n";
				}
				categoryUid = uid;
			}else{
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,busName,record);
				if(record.size() == 0){
					return "\t-Business Entity["+busName+"] not exist, can not be overwrite category variable.\n";
				}
				String entityUid = (String)record.get("BusEntityUID");
				record.clear();
				this.dbJobCategory.getRecordByNameInEntity(this.con,entityUid,categoryName,record);
				if(record.size() == 0){
					return "\t-Category["+busName+"::"+categoryName+"] not exist, can not be overwrite category variable.\n";
				}
				categoryUid = (String)record.get("CategoryUID");
			}
			
			Vector<Map<String,Object>> varRecords = new Vector<Map<String,Object>>();
			Map<String,Map<String,Object>> varRecordsMap = new HashMap<String,Map<String,Object>>();
			try{
				// The read has to come before the delete so the rows can be restored. If either
				// call throws, varRecordsMap stays empty and nothing is written back.
				this.dbJobCategoryVariable.getRecordsByUID(this.con, categoryUid, varRecords);
				this.dbJobCategoryVariable.delete(this.con, categoryUid);
				for(Map<String,Object> dr : varRecords){
					String varName = (String)dr.get("VariableName");
					varRecordsMap.put(varName, dr);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			for(TableVO table : tables){
				tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 if("JobCategoryVariable".equals(tablename)){
						 columnMap.remove("categoryname");
						 // An imported variable with the same name replaces the stored one, so it
						 // is dropped from the set to restore.
						 varRecordsMap.remove(columnMap.get("variablename"));
					 }
					 if(columnMap.get("categoryuid") != null){
						 columnMap.put("categoryuid",categoryUid);
					 }
					 insertTable(tablename, columnMap);
					 successLog.append("\t+Category ["+busName+"::"+categoryName+"] variable ["+columnMap.get("variablename")+"] update success.\n");
				 }
			 }
			// put back the existing variables that the import did not replace
			for(Entry<String,Map<String,Object>> entry : varRecordsMap.entrySet()){
				Map<String,Object> dr = entry.getValue();
				Map<String,String> columnMap = new HashMap<String,String>();
                 for(Entry<String,Object> en : dr.entrySet()){
                     // Stored column names are lowercased to match the keys of the imported rows,
                     // for example "VariableName" becomes "variablename".
                     columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());
                 }
                 insertTable("JobCategoryVariable",columnMap);
			}
			return successLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	/**
	 * Same flow as checkCategoryVarResource, but for business entity variables keyed by "BEVar"
	 * plus the uid. It shares the same alreadyInsert and alreadyUpdate lists.
	 */
	public String checkBEVarResource(ImportXMLUtil resourceUtil,OptionSetting opt,String beVarUid){
		StringBuffer sb = new StringBuffer();
		if(!accessRight.checkAddRight("function-entityvar") && !accessRight.checkModifyRight("function-entityvar")){
			if(isFirstImportResBEVar){
				isFirstImportResBEVar = false;
				return "\t-You don't have permission to add/update business entity variable.\n";
			}else{
				return "";
			}
		}
		
		Integer type = opt.getBeVarMode();
		List<TableVO> tables = resourceUtil.getBeVar(beVarUid);
		
		if(OptionSetting.OVERWRITE == type){
			if(this.alreadyUpdate.contains("BEVar"+beVarUid))
				return this.resourceObjectMsg.get("BEVar"+beVarUid);
			sb.append(overwriteBusEntityVar(tables, beVarUid));
			this.alreadyUpdate.add("BEVar"+beVarUid);
		}else if(OptionSetting.UPDATE == type){
			if(this.alreadyUpdate.contains("BEVar"+beVarUid))
				return this.resourceObjectMsg.get("BEVar"+beVarUid);
			sb.append(updateBusEntityVar(tables, beVarUid));
			this.alreadyUpdate.add("BEVar"+beVarUid);
		}else if(OptionSetting.NO_CHANGE == type){
			return "";
		}else{
			if(this.alreadyInsert.contains("BEVar"+beVarUid))
				return this.resourceObjectMsg.get("BEVar"+beVarUid);
			sb.append(insertBusEntityVar(tables, beVarUid));
			this.alreadyInsert.add("BEVar"+beVarUid);
		}
		this.resourceObjectMsg.put("BEVar"+beVarUid, sb.toString());
		return sb.toString();
	}
	
	
	/**
	 * Unlike insertCategoryVar, the duplicate-name check runs in both UUID and name modes, so the
	 * success log is filled in either case. Returns "" on SQLException.
	 */
	private String insertBusEntityVar(List<TableVO> tables,String uid){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			StringBuffer errorLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			String name = "";
			String busEntityUid = "";
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 if("BusEntityVariable".equals(tablename)){
					 // The business entity name comes from the first row of the first
					 // BusEntityVariable table, so that table needs at least one row. If there is
					 // no such table the name stays "".
					 name = table.getRow().get(0).getMapColumns().get("busentityname");
					 break;
				 }
			}
			if(this.isResourceByUUID){
				this.dbBusEntity.getRecord(this.con,uid,record);
				if(record.size() == 0){
					return "\t-Business entity ["+name+"] not exist, can not be add business entity variable.\n";
				}
				for(TableVO table : tables){
					tablename = table.getTableName();
					 if("BusEntityVariable".equals(tablename)){
						 for(RowVO row : table.getRow()){
							 Map<String,String> columnMap = row.getMapColumns();
							 String varName = columnMap.get("variablename");
							 record.clear();
							 this.dbBusEntityVariable.getRecord(this.con, uid, varName, record);
							 if(record.size() != 0){
								 continueUIDList.add(varName);
								 errorLog.append("\t-Business entity ["+name+"] variable ["+varName+"] name duplicate, can not be add.\n");
								 continue;
							 }
							 successLog.append("\t+Business entity ["+name+"] variable ["+varName+"] add success.\n");
						 }
					 }
				}
				busEntityUid = uid;
			}else{
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,name,record);
				if(record.size() == 0){
					return "\t-Business Entity ["+name+"] not exist, can not be add business entity variable.\n";
				}
				busEntityUid = (String)record.get("BusEntityUID");
				for(TableVO table : tables){
					tablename = table.getTableName();
					 if("BusEntityVariable".equals(tablename)){
						 for(RowVO row : table.getRow()){
							 Map<String,String> columnMap = row.getMapColumns();
							 String varName = columnMap.get("variablename");
							 record.clear();
							 this.dbBusEntityVariable.getRecord(this.con, busEntityUid, varName, record);
							 if(record.size() != 0){
								 continueUIDList.add(varName);
								 errorLog.append("\t-Business entity ["+name+"] variable ["+varName+"] name duplicate, can not be add.\n");
								 continue;
							 }
							 successLog.append("\t+Business entity ["+name+"] variable ["+varName+"] add success.\n");
						 }
					 }
				}
			}
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 // Skips only variables found as duplicates above. Rows of other tables still
					 // go through.
					 if("BusEntityVariable".equals(tablename) && continueUIDList.contains(columnMap.get("variablename"))){
						 continue;
					 }
					 if("BusEntityVariable".equals(tablename)){
						 columnMap.remove("busentityname");
					 }
					 // The uid is replaced only when the row already has a busentityuid column.
					 if(columnMap.get("busentityuid") != null){
						columnMap.put("busentityuid", busEntityUid);
					 }
					 if(!checkRecordIsExist(tablename, columnMap)){
						 insertTable(tablename, columnMap);
					 }
				 }
			 }
			 return successLog.toString()+errorLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	/**
	 * Deletes every variable of the business entity, then inserts all imported rows. The entity is
	 * found by uid in UUID mode and by the first row's busentityname otherwise.
	 */
	private String overwriteBusEntityVar(List<TableVO> tables,String uid){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			String name = "";
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 if("BusEntityVariable".equals(tablename)){
					 name = table.getRow().get(0).getMapColumns().get("busentityname");
					 break;
				 }
			}
			String busEntityUid = "";
			if(this.isResourceByUUID){
				this.dbBusEntity.getRecord(this.con,uid,record);
				if(record.size() == 0){
					return "\t-Business entity ["+name+"] not exist, can not be overwrite business entity variable.\n";
				}
				busEntityUid = uid;
			}else{
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,name,record);
				if(record.size() == 0){
					return "\t-Business Entity ["+name+"] not exist, can not be overwrite business entity variable.\n";
				}
				busEntityUid = (String)record.get("BusEntityUID");
			}
			try{
				// A failed delete is only printed, and the inserts still run.
				this.dbBusEntityVariable.delete(this.con, busEntityUid);
			}catch(Exception e){
				e.printStackTrace();
			}
			for(TableVO table : tables){
				tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 if("BusEntityVariable".equals(tablename)){
						columnMap.remove("busentityname");
					 }
					 if(columnMap.get("busentityuid") != null){
						columnMap.put("busentityuid", busEntityUid);
					 }
					 insertTable(tablename, columnMap);
					 successLog.append("\t+Business entity ["+name+"] variable ["+columnMap.get("variablename")+"] overwrite success.\n");
				 }
			 }
			 return successLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	/**
	 * Same read, delete, insert and restore order as updateCategoryVar, applied to business entity
	 * variables.
	 */
	private String updateBusEntityVar(List<TableVO> tables,String uid){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			String name = "";
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 if("BusEntityVariable".equals(tablename)){
					 name = table.getRow().get(0).getMapColumns().get("busentityname");
					 break;
				 }
			}
			String busEntityUid = "";
			if(this.isResourceByUUID){
				this.dbBusEntity.getRecord(this.con,uid,record);
				if(record.size() == 0){
					return "\t-Business entity ["+name+"] not exist, can not be update business entity variable.\n";
				}
				busEntityUid = uid;
			}else{
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,name,record);
				if(record.size() == 0){
					return "\t-Business Entity ["+name+"] not exist, can not be update business entity variable.\n";
				}
				busEntityUid = (String)record.get("BusEntityUID");
			}

			Vector<Map<String,Object>> varRecords = new Vector<Map<String,Object>>();
			Map<String,Map<String,Object>> varRecordsMap = new HashMap<String,Map<String,Object>>();
			try{
				// If this read or the delete throws, varRecordsMap stays empty and no stored
				// variables are written back.
				this.dbBusEntityVariable.getRecordsByUID(this.con, busEntityUid, varRecords);
				this.dbBusEntityVariable.delete(this.con, busEntityUid);
				for(Map<String,Object> dr : varRecords){
					String varName = (String)dr.get("VariableName");
					varRecordsMap.put(varName, dr);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 if("BusEntityVariable".equals(tablename)){
						columnMap.remove("busentityname");
						// A stored variable with the same name is replaced by the imported row, so
						// it is not restored.
						varRecordsMap.remove(columnMap.get("variablename"));
					 }
					 if(columnMap.get("busentityuid") != null){
						columnMap.put("busentityuid", busEntityUid);
					 }
					 insertTable(tablename, columnMap);
					 successLog.append("\t+Business entity ["+name+"] variable ["+columnMap.get("variablename")+"] update success.\n");
				 }
			 }
			// put back the existing variables that the import did not replace
			for(Entry<String,Map<String,Object>> entry : varRecordsMap.entrySet()){
				Map<String,Object> dr = entry.getValue();
				Map<String,String> columnMap = new HashMap<String,String>();
                 for(Entry<String,Object> en : dr.entrySet()){
                     // Keys are lowercased so the restored rows use the same column names as the
                     // imported ones.
                     columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());
                 }
                 insertTable("BusEntityVariable",columnMap);
			}
			 return successLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public String checkGroupResource(ImportXMLUtil resourceUtil, OptionSetting opt, String groupUid){
		StringBuffer sb = new StringBuffer();
		// Non-admins get the permission message only on the first call; later calls return "" so
		// the denial is reported once per import.
		if(!this.accessRight.isAdminRole()){
			if(this.isFirstImportResGroup){
				this.isFirstImportResGroup = false;
				return "\t-You don't have permission to add/update group.\n";
			}else{
				return "";
			}
		}
		Integer type = opt.getGroupMode();
		List<TableVO> tables = resourceUtil.getGroup(groupUid);
		if(OptionSetting.OVERWRITE == type){
			//Check already overwrite or not
			if(this.alreadyUpdate.contains("Group"+groupUid)){
				return this.resourceObjectMsg.get("Group"+groupUid);
			}else{
				sb.append(this.overwriteGroup(tables, groupUid));
				this.alreadyUpdate.add("Group"+groupUid);
			}
		}else if(OptionSetting.UPDATE == type){
			//Check already update or not
			if(this.alreadyUpdate.contains("Group"+groupUid)){
				return this.resourceObjectMsg.get("Group"+groupUid);
			}else{
				sb.append(this.updateGroup(tables, groupUid));
				this.alreadyUpdate.add("Group"+groupUid);
			}
		}else if(OptionSetting.NO_CHANGE == type){
			return "";
		}else{
			if(this.alreadyInsert.contains("Group"+groupUid)){
				return this.resourceObjectMsg.get("Group"+groupUid);
			}else{
				sb.append(this.insertGroup(tables, groupUid));
				this.alreadyInsert.add("Group"+groupUid);
			}
		}
		// The message is cached even when empty (for example after an SQLException), so a repeat
		// import of this group returns that same text.
		this.resourceObjectMsg.put("Group"+groupUid, sb.toString());
		return sb.toString();
	}
	
	private String insertGroup(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object> ();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			String name = "";
			String groupuid = "";
			// By uid, an existing group uid is rejected outright and the imported uid is kept as
			// the new group uid.
			if(this.isResourceByUUID){
				this.dbUserGroup.getRecord(this.con, uid, record);
				if(record.size() != 0){
					name = record.get("GroupName").toString();
					return "\t-Group ["+name+"] already exist, can not be add.\n";
				}
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("UserGroup".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("groupname");
					}else if("GroupMember".equals(tableName)){
						// The member message uses name, which is still "" unless the UserGroup
						// table comes before GroupMember in tables.
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecord(this.con, useruid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
						}
					}
				}
				record.clear();
				this.dbUserGroup.getRecordByName(this.con, name, record);
				if(record.size() != 0){
					return "\t-Group ["+name+"] name duplicate, can not be add.\n";
				}
				groupuid = uid;
			} else {
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("UserGroup".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("groupname");
						groupuid = table.getRow().get(0).getMapColumns().get("groupuid");
					}else if("GroupMember".equals(tableName)){
						// Members are looked up by user id, and the row's useruid is rewritten to
						// the target's UserUID. continueUIDList keeps the file's useruid, because
						// rows that are not found are never rewritten.
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecordByUserID(this.con, userid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
							//replace useruid to real exist user uid
							String dbUserUid = (String) record.get("UserUID");
							row.getMapColumns().put("useruid", dbUserUid);
						}
					}
				}
				record.clear();
				this.dbUserGroup.getRecordByName(this.con, name, record);
				if(record.size() != 0){
					return "\t-Group ["+name+"] already exist, can not be add.\n";
				}
				// A name that is free but a uid that is taken gets a fresh random uid, so the
				// insert cannot collide with another group.
				record.clear();
				this.dbUserGroup.getRecord(this.con, groupuid, record);
				if(record.size() != 0){
					//add new uuid to prevent uuid duplicate
					groupuid = UUID.randomUUID().toString();
				}
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					// columnMap is the row's own map, so these edits change the tables passed in.
					Map<String, String> columnMap = row.getMapColumns();
					//Skip members whose user does not exist
					if("GroupMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}else if("GroupMember".equals(tablename)){
						// userid is used only for lookup and messages, so it is dropped before the
						// row is inserted.
						columnMap.remove("userid");
					}
					// groupuid is set only on rows that already carry the column.
					if(columnMap.get("groupuid") != null){
						columnMap.put("groupuid", groupuid);
					}
					// Rows already present are skipped rather than inserted twice.
					if(!checkRecordIsExist(tablename, columnMap)){
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Group ["+name+"] add success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private String overwriteGroup(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object> ();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			String name = "";
			// The group name comes from the first UserGroup table. With none, name stays "" and
			// the name lookup in the non-uid branch runs with "".
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("UserGroup".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("groupname");
					break;
				}
			}
			String targetUid = "";
			if(this.isResourceByUUID){
				this.dbUserGroup.getRecord(this.con, uid, record);
				if(record.size() == 0){
					return "\t-Group ["+name+"] does not exist, can not be overwrite.\n";
				}
				targetUid = uid;
				//Collect group members whose user does not exist
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("GroupMember".equals(tableName)){
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecord(this.con, useruid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
						}
					}
				}
			} else {
				record.clear();
				this.dbUserGroup.getRecordByName(this.con, name, record);
				if(record.size() == 0){
					return "\t-Group ["+name+"] does not exist, can not be overwrite.\n";
				}
				// Without uids, the existing group's own uid becomes the target, whatever uid the
				// file holds.
				targetUid = record.get("GroupUID").toString();
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("GroupMember".equals(tableName)){
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecordByUserID(this.con, userid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
							//replace useruid to real exist user uid
							String dbUserUid = (String) record.get("UserUID");
							row.getMapColumns().put("useruid", dbUserUid);
						}
					}
				}
			}
			// Delete failures are only printed, and the inserts below still run against targetUid.
			try {
				this.dbUserGroup.delete(this.con, targetUid);
				this.dbGroupMember.deleteByGroupUid(this.con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					//Skip members whose user does not exist
					if("GroupMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}else if("GroupMember".equals(tablename)){
						columnMap.remove("userid");
					}
					if(columnMap.get("groupuid") != null){
						//use the uid of the existing target group
						columnMap.put("groupuid", targetUid);
					}
					// Unlike insert, nothing is checked before inserting, because the old group
					// and its members were just deleted.
					insertTable(tablename, columnMap);
				}
			}
			return "\t+Role ["+name+"] overwrite success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	private String updateGroup(List<TableVO> tables, String uid){
		Map<String, Object> record = new HashMap<String, Object> ();
		try {
			StringBuffer applyLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			String name = "";
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("UserGroup".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("groupname");
					break;
				}
			}
			String targetUid = "";
			if(this.isResourceByUUID){
				this.dbUserGroup.getRecord(this.con, uid, record);
				if(record.size() == 0){
					return "\t-Group ["+name+"] does not exist, can not be overwrite.\n";
				}
				targetUid = uid;
				//Collect group members whose user does not exist
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("GroupMember".equals(tableName)){
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecord(this.con, useruid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
						}
					}
				}
			} else {
				record.clear();
				this.dbUserGroup.getRecordByName(this.con, name, record);
				if(record.size() == 0){
					return "\t-Group ["+name+"] does not exist, can not be overwrite.\n";
				}
				targetUid = record.get("GroupUID").toString();
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("GroupMember".equals(tableName)){
						for(RowVO row : table.getRow()){
							String useruid = row.getMapColumns().get("useruid");
							String userid = row.getMapColumns().get("userid");
							record.clear();
							this.dbUser.getRecordByUserID(this.con, userid, record);
							if(record.size() == 0){
								continueUIDList.add(useruid);
								applyLog.append("\t-Group ["+name+"] member user id ["+userid+"] not exist.\n");
								continue;
							}
							//replace useruid to real exist user uid
							String dbUserUid = (String) record.get("UserUID");
							row.getMapColumns().put("useruid", dbUserUid);
						}
					}
				}
			}
			// Update is overwrite plus keeping the existing members that the import does not list.
			Vector<Map<String, Object>> gmRecords = new Vector<Map<String, Object>>();
			Map<String, Map<String, Object>> gmRecordsMap = new HashMap<String, Map<String, Object>>();
			try {
				this.dbUserGroup.delete(this.con, targetUid);
				// The members must be read before deleteByGroupUid, or nothing is left to restore.
				// If the read throws, no old members are restored.
				this.dbGroupMember.getRecordByGroupUid(this.con, targetUid, gmRecords);
				this.dbGroupMember.deleteByGroupUid(this.con, targetUid);
				for (Map<String, Object> dr : gmRecords) {
					String userId = (String) dr.get("UserUID");
					// The old members are keyed by UserUID, which matches the rewritten useruid of
					// imported rows.
					gmRecordsMap.put(userId, dr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					//Skip members whose user does not exist
					if("GroupMember".equals(tablename) && continueUIDList.contains(columnMap.get("useruid"))){
						continue;
					}else if("GroupMember".equals(tablename)){
						columnMap.remove("userid");
						// An imported member replaces the saved row for the same user, so that
						// user is not inserted twice.
						gmRecordsMap.remove(columnMap.get("useruid"));
					}
					if(columnMap.get("groupuid") != null){
						//use the uid of the existing target group
						columnMap.put("groupuid", targetUid);
					}
					insertTable(tablename, columnMap);
				}
			}
			//Re-insert the original members that the import does not contain
			for (Map.Entry<String, Map<String, Object>> entry : gmRecordsMap.entrySet()) {
				Map<String, Object> dr = entry.getValue();
				Map<String, String> columnMap = new HashMap<String, String>();
				for (Map.Entry<String, Object> en : dr.entrySet()) {
					// Keys are lowercased to match the imported column names, for example
					// "UserUID" becomes "useruid".
					columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());
				}
				insertTable("GroupMember", columnMap);
			}
			return "\t+Role ["+name+"] update success.\n"+applyLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String checkStreamJobNotificationResource(ImportXMLUtil resourceUtil, OptionSetting opt, String jobUid, String targetCategoryUid,String jobName){
		StringBuffer sb = new StringBuffer();
		checkNotification();
		Integer type = opt.getNotificationMode();
		Map<String, List<TableVO>> tablesMap = resourceUtil.getNotificationAll();

		if(OptionSetting.OVERWRITE == type){
			//Check already overwrite or not
			if(this.alreadyUpdate.contains("NT")){
				return this.resourceObjectMsg.get("NT");
			}else{
				sb.append(this.overwriteStreamJobNoti(tablesMap, jobUid,targetCategoryUid,jobName));
				this.alreadyUpdate.add("NT");
			}
		}else if(OptionSetting.NO_CHANGE == type){
			return "";
		}else{
			//Check already insert or not
			if(this.alreadyInsert.contains("NT")){
				return this.resourceObjectMsg.get("NT");
			}else{
				sb.append(this.insertStreamJobNoti(tablesMap, jobUid,targetCategoryUid,jobName));
				this.alreadyInsert.add("NT");
			}
		}
		this.resourceObjectMsg.put("NT", sb.toString());
		return sb.toString();
	}
	
	private String insertStreamJobNoti(Map<String, List<TableVO>> tablesMap, String jobUid,String targetCategoryUid, String targetJobName){
		// A null jobUid gives an empty table list, so nothing is inserted and the message is "".
		List<TableVO> jfNotiList = (jobUid == null) ? new ArrayList<TableVO>() : tablesMap.get(jobUid);
		Map<String, String> targetUidMap = getStreamJobTargetDBUid(targetCategoryUid, targetJobName);
		String targetJobFlowUid = targetUidMap.get("JobUID");
		StringBuffer sb = new StringBuffer();

			sb.append(this.insertStreamJobNotiByTarget(jfNotiList, targetJobFlowUid, "StreamJob"));

		return sb.toString();
	}
	
	/**
	 * @param tables notification tables from the import xml
	 * @param dbTargetUid uid of the import target
	 * @param dbTargetType target type used in the apply messages
	 * @return apply messages
	 */
	private String insertStreamJobNotiByTarget(List<TableVO> tables, String dbTargetUid, String dbTargetType){
		StringBuffer sb = new StringBuffer();
		Map<String, Object> record = new HashMap<String, Object> ();
		List<String> continusList = new ArrayList<>();
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		Map<String, String> notiNameMap = new HashMap<String, String>();
		Map<String, String> importDBUidMap = new HashMap<String, String>();
		try{
			String name = "";
			String notiuid = "";
			
			//When not importing by uuid, skip notifications whose name already exists on the target
			if(!this.isResourceByUUID){
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("streamjob.notification".equals(tableName)){
						List<RowVO> rows = table.getRow();
						for(RowVO row : rows){
							name = row.getMapColumns().get("notificationname");
							notiuid = row.getMapColumns().get("notificationuid");

							// The contains check keeps one message per notification uid when the
							// same uid appears in several rows.
							if(!continusList.contains(notiuid) && dbStreamJobNotification.isNameExisting(this.con, dbTargetUid, name)){
								sb.append("\t-"+dbTargetType +" notification [" + name + "] already exist, can not be add.\n");
								continusList.add(notiuid);
								continue;
							}

						}
					}
				}
			}
			List<String> inserted = new ArrayList<String>();
			for(TableVO table : tables){
				String tablename = table.getTableName();				
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();					
					if("streamjob.notification".equals(tablename)){
						String notiName = columnMap.get("notificationname");
						String oldNotiUid = columnMap.get("notificationuid");
						// The name is stored before the skip check, so the notificationlist
						// messages can still name skipped notifications.
						notiNameMap.put(oldNotiUid, notiName);
						if(continusList.contains(oldNotiUid))
							continue;
						
						//generate one new notification uid per original uid
						String newNotiUid = "";
						if(uidChangeMap.containsKey(oldNotiUid)){
							newNotiUid = uidChangeMap.get(oldNotiUid);
						}else{
							newNotiUid = UUID.randomUUID().toString();
						}
						columnMap.put("notificationuid", newNotiUid);
						uidChangeMap.put(oldNotiUid, newNotiUid);
						columnMap.remove("targetname");// resource export with targetname, remove it
						// Only one success message is written per new uid, however many rows it
						// has.
						if(!inserted.contains(newNotiUid)){
							sb.append("\t+"+dbTargetType +" notification ["+notiName+"] add success.\n");
							inserted.add(newNotiUid);
						}
						if(columnMap.get("targetuid") != null){
							//replace targetuid with the real target uid
							columnMap.put("targetuid", dbTargetUid);
						}
						
						if(!checkRecordIsExist(tablename, columnMap)){
							insertTable(tablename, columnMap);
						}
					}else if("streamjob.notificationlist".equals(tablename)){
						// uidChangeMap is filled only from the notification table. That table must
						// come before notificationlist in tables, or newUid below is null.
						String oldNotiUid = columnMap.get("notificationuid");		
						if(continusList.contains(oldNotiUid))
							continue;					
						//replace userid/group name to user/group uid
						String destinationType = columnMap.get("destinationtype");
						// "name" is removed from every list row. For U it is a user id and for G a
						// group name, each resolved to a destinationuid. Any other type keeps its
						// destinationuid unchanged.
						String targetName = columnMap.remove("name");
						if("U".equals(destinationType)){
							record.clear();
							this.dbUser.getRecordByUserID(this.con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+dbTargetType +" notification ["+name+"] user id ["+targetName+"] not exist, so passing this record.\n");
								// A recipient missing on the target drops only this list row. The
								// notification itself stays inserted.
								continue;
							}
							String userUid = (String) record.get("UserUID");
							columnMap.put("destinationuid", userUid);
						}else if("G".equals(destinationType)){
							record.clear();
							this.dbUserGroup.getRecordByName(this.con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+dbTargetType +" notification ["+name+"] group name ["+targetName+"] not exist, so passing this record.\n");
								continue;
							}
							String groupUid = (String) record.get("GroupUID");
							columnMap.put("destinationuid", groupUid);
						}
						//replace uuid as new generated uuid to prevent duplicate
						String newUid = uidChangeMap.get(oldNotiUid);
						columnMap.put("notificationuid", newUid);
						if(columnMap.get("targetuid") != null){
							//replace targetuid with the real target uid
							columnMap.put("targetuid", dbTargetUid);
						}
						
						if(!checkRecordIsExist(tablename, columnMap)){
							insertTable(tablename, columnMap);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	private String overwriteStreamJobNoti(Map<String, List<TableVO>> tablesMap, String jobUid, String targetCategoryUid,String targetJobName){
		// A null jobUid gives an empty table list, as in insert.
		List<TableVO> jfNotiList = (jobUid == null) ? new ArrayList<TableVO>() : tablesMap.get(jobUid);
		Map<String, String> targetUidMap = getStreamJobTargetDBUid(targetCategoryUid, targetJobName);
		String targetJobUid = targetUidMap.get("JobUID");
		StringBuffer sb = new StringBuffer();
		
			sb.append(this.overwriteStreamJobNotiByTarget(jfNotiList, targetJobUid, "StreamJob"));

		return sb.toString();
	}

	/**
	 * Stream job version of the overwrite. It uses the "streamjob.notification" and
	 * "streamjob.notificationlist" tables, reads the lowercase key "notificationuid" from target
	 * records, and does no notificationtype inheritance.
	 */
	private String overwriteStreamJobNotiByTarget(List<TableVO> tables, String dbTargetUid, String dbTargetType) {
		StringBuffer sb = new StringBuffer();
		List<String> continusList = new ArrayList<String>();
		List<String> existList = new ArrayList<String>();
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		Map<String, String> notiNameMap = new HashMap<String, String>();
		try {
			/*
			 * logic to know the notification is exist or not, check by notification name
			 */
			String name = "";
			String notiuid = "";
			if (!isResourceByUUID) {
				List<String> overwrited = new ArrayList<String>();
				for (TableVO table : tables) {
					String tableName = table.getTableName();
					if ("streamjob.notification".equals(tableName)) {
						List<RowVO> rows = table.getRow();
						for (RowVO row : rows) {
							name = row.getMapColumns().get("notificationname");
							notiuid = row.getMapColumns().get("notificationuid");
							Map<String, Object> record = dbStreamJobNotification.getRecordByName(con, dbTargetUid, name);
							if (record.size() != 0) {
								String uid = (String) record.get("notificationuid");
								existList.add(uid);
								continue;
							} else {
								// overwrited is keyed by the target uid, so only the first missing
								// name for each target is reported and the rest are skipped
								// without a message.
								if (!overwrited.contains(dbTargetUid)) {
									sb.append("\t-" + dbTargetType + " notification [" + name
											+ "] does not exist, can not be overwrite.\n");
									overwrited.add(dbTargetUid);
								}
							}
							// Only names missing on the target get here, and their list rows are
							// skipped through continusList as well.
							continusList.add(notiuid);
						}
					}
				}
			}
			/*
			 * delete the existing notifications of the target that are about to be
			 * overwritten, together with their notification lists
			 */
			try {
				List<Map<String, Object>> records = dbStreamJobNotification.getRecordsByTarget(con, dbTargetUid);
				for (Map<String, Object> rec : records) {
					String nu = (String) rec.get("notificationuid");
					// Only target notifications whose names matched are removed. With
					// isResourceByUUID set, existList stays empty, nothing is deleted, and every
					// imported notification is added next to the existing ones.
					if (!existList.contains(nu)) {
						continue;
					}
					// The lists are deleted before their notification, so none is left referring
					// to a notification that is already gone.
					dbStreamJobNotificationList.deleteByNotification(con, nu);
					dbStreamJobNotification.delete(con, nu);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			List<String> inserted = new ArrayList<String>();
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					if ("streamjob.notification".equals(tablename)) {
						String notiName = columnMap.get("notificationname");
						String oldNotiUid = columnMap.get("notificationuid");
						notiNameMap.put(oldNotiUid, notiName);
						if (continusList.contains(oldNotiUid))
							continue;
						String newNotiUid = "";
						// A repeated row with the same source uid reuses the uid already assigned,
						// so it ends up in one record and is reported once.
						if (uidChangeMap.containsKey(oldNotiUid))
							newNotiUid = uidChangeMap.get(oldNotiUid);
						else {
							// An overwritten notification is reinserted under a fresh random uid,
							// not the uid of the record deleted above.
							newNotiUid = UUID.randomUUID().toString();
							if (!inserted.contains(newNotiUid)) {
								sb.append("\t+" + dbTargetType + " notification [" + notiName
										+ "] overwrite success.\n");
								inserted.add(newNotiUid);
							}
						}
						columnMap.put("notificationuid", newNotiUid);
						uidChangeMap.put(oldNotiUid, newNotiUid);
						// targetname only identifies the source target. The row is tied to the
						// target through targetuid, and that column is replaced with dbTargetUid
						// only when the row already has one.
						columnMap.remove("targetname");
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						// The row is inserted only when checkRecordIsExist reports no matching
						// record.
						if (!checkRecordIsExist(tablename, columnMap)) {
							insertTable(tablename, columnMap);
						}
					} else if ("streamjob.notificationlist".equals(tablename)) {
						String oldNotiUid = columnMap.get("notificationuid");
						if (continusList.contains(oldNotiUid))
							continue;
						String destinationType = columnMap.get("destinationtype");
						// The name column holds a user ID for "U" or a group name for "G". It is
						// removed from the row and resolved to destinationuid in the target
						// database. Any other destination type keeps its destinationuid unchanged.
						String targetName = columnMap.remove("name");
						Map<String, Object> record = new HashMap<String, Object>();
						if ("U".equals(destinationType)) {
							record.clear();
							dbUser.getRecordByUserID(con, targetName, record);
							// A missing user or group drops only this list row, and the
							// notification itself is still imported.
							if (record.size() == 0) {
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-" + dbTargetType + " notification [" + name + "] user id [" + targetName
										+ "] not exist, so passing this record.\n");
								continue;
							}
							String userUid = (String) record.get("UserUID");
							columnMap.put("destinationuid", userUid);
						} else if ("G".equals(destinationType)) {
							record.clear();
							dbUserGroup.getRecordByName(con, targetName, record);
							if (record.size() == 0) {
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-" + dbTargetType + " notification [" + name + "] group name ["
										+ targetName + "] not exist, so passing this record.\n");
								continue;
							}
							String groupUid = (String) record.get("GroupUID");
							columnMap.put("destinationuid", groupUid);
						}
						String newUid = uidChangeMap.get(oldNotiUid);
						columnMap.put("notificationuid", newUid);
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						if (!checkRecordIsExist(tablename, columnMap)) {
							insertTable(tablename, columnMap);
						}
					}
				}
			}
		} catch (SQLException e) {
			// An SQLException ends the work for this target, and the lines appended so far are
			// still returned.
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Runs the notification import at most once per instance for each mode, and later calls return
	 * the cached report. NO_CHANGE returns "", and any mode other than OVERWRITE or NO_CHANGE is
	 * handled as insert.
	 */
	public String checkNotificationResource(ImportXMLUtil resourceUtil, OptionSetting opt, String busUid, String cateUid, String jobUid, String targetCategoryUid, String jobName){
		StringBuffer sb = new StringBuffer();
		this.checkNotification();
		Integer type = opt.getNotificationMode();
		Map<String, List<TableVO>> tablesMap = resourceUtil.getNotificationAll();
		
		if (OptionSetting.OVERWRITE == type) {
			if(alreadyUpdate.contains("NT")){
				return resourceObjectMsg.get("NT");
			}
			sb.append(overwriteNoti(tablesMap, busUid, cateUid, jobUid, targetCategoryUid, jobName));
			alreadyUpdate.add("NT");
		} else if(OptionSetting.NO_CHANGE == type){
			//nothing to do
			return "";
		} else {
			if(alreadyInsert.contains("NT")){
				return resourceObjectMsg.get("NT");
			}
			sb.append(insertNoti(tablesMap, busUid, cateUid, jobUid, targetCategoryUid, jobName));
			alreadyInsert.add("NT");
		}
		resourceObjectMsg.put("NT", sb.toString());
		return sb.toString();
	}
	
	/**
	 * Source tables are keyed by bus entity, category and job uid, and a null uid contributes an
	 * empty list. The target uids come from getTargetDBUid, and the reports are joined in the
	 * order bus entity, category, Job/Flow/DAG.
	 */
	private String insertNoti(Map<String, List<TableVO>> tablesMap, String busUid, String cateUid, String jobUid, String targetCategoryUid, String targetJobName){
		List<TableVO> busNotiList = (busUid == null) ? new ArrayList<TableVO>() : tablesMap.get(busUid);
		List<TableVO> cateNotiList = (cateUid == null) ? new ArrayList<TableVO>() : tablesMap.get(cateUid);
		List<TableVO> jfNotiList = (jobUid == null) ? new ArrayList<TableVO>() : tablesMap.get(jobUid);	// Job/Flow/DAG UID
		Map<String,String> targetUidMap = getTargetDBUid(targetCategoryUid, targetJobName);
		
		String targetBusUid= targetUidMap.get("BusEntityUID");
	    String targetCateUid= targetUidMap.get("CategoryUID");
	    String targetJobFlowUid= targetUidMap.get("JobFlowUID");

		StringBuffer sb = new StringBuffer();
		sb.append(insertNotiByTarget(busNotiList, targetBusUid,"BusEntity"));
		sb.append(insertNotiByTarget(cateNotiList, targetCateUid,"Category"));
		sb.append(insertNotiByTarget(jfNotiList, targetJobFlowUid,"Job/Flow/DAG"));
		return sb.toString();
	}

	/**
	 * Adds each source notification under a new random uid and points its list rows at that uid.
	 * Unless isResourceByUUID is set, a notification whose name already exists on the target is
	 * skipped together with its lists. Report lines start with "\t+" when a notification is added
	 * and "\t-" when it is skipped.
	 */
	private String insertNotiByTarget(List<TableVO> tables, String dbTargetUid,String dbTargetType){
		StringBuffer sb = new StringBuffer();
		Map<String, Object> record = new HashMap<String, Object> ();

		List<String> continusList = new ArrayList<String>();
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		Map<String, String> notiNameMap = new HashMap<String, String>();
		Map<String, String> notiTypeMap = new HashMap<String, String>();
		try {
			//logic to know the notification is exist or not, check by notification name
			String name = "";
			String notiuid = "";
			if(!isResourceByUUID){
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("Notification".equals(tableName)){
						List<RowVO> rows= table.getRow();
						for (RowVO row : rows) {
							name = row.getMapColumns().get("notificationname");
							notiuid = row.getMapColumns().get("notificationuid");
							// A source uid already marked as skipped is not checked or reported a
							// second time.
							if( continusList.contains(notiuid))continue;
							
							if (dbNotification.isNameExisting(con, dbTargetUid, name)) {
								sb.append("\t-" + dbTargetType + " notification [" + name + "] already exist, can not be add.\n");
								continusList.add(notiuid);
								continue;
							}
						}
					}
				}
			}
			List<String> inserted = new ArrayList<String>();
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					if ("Notification".equals(tablename)) {
						String notiName = columnMap.get("notificationname");
						String oldNotiUid = columnMap.get("notificationuid");
						notiNameMap.put(oldNotiUid, notiName);
						if (continusList.contains(oldNotiUid))
							continue;
							String newNotiUid = "";
							if (uidChangeMap.containsKey(oldNotiUid))
								newNotiUid = uidChangeMap.get(oldNotiUid);
							else{
								newNotiUid = UUID.randomUUID().toString();
							}
							
						// remember the notification type so list rows without one can inherit it
						if(notificationColumnFlag) {
							String notiType = columnMap.get("notificationtype");
							notiTypeMap.put(newNotiUid, notiType);
						}
							
						columnMap.put("notificationuid", newNotiUid);
						uidChangeMap.put(oldNotiUid, newNotiUid);
						columnMap.remove("targetname");
						// Even when the same source notification appears in several rows, it is
						// reported only once.
						if (!inserted.contains(newNotiUid)){
							sb.append("\t+" + dbTargetType + " notification [" + notiName + "] add success.\n");
							inserted.add(newNotiUid);
						}
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						if (!checkRecordIsExist(tablename, columnMap)) {
								insertTable(tablename, columnMap);
						}
					} else if ("NotificationList".equals(tablename)) {
						String oldNotiUid = columnMap.get("notificationuid");
						if (continusList.contains(oldNotiUid))
							continue;
						String destinationType = columnMap.get("destinationtype");
						String targetName = columnMap.remove("name");
						if ("U".equals(destinationType)) {
							record.clear();
							dbUser.getRecordByUserID(con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+ dbTargetType +" notification ["+ name +"] user id ["+ targetName +"] not exist, so passing this record.\n");
								continue;
							}
							String userUid = (String) record.get("UserUID");
							columnMap.put("destinationuid", userUid);
						} else if ("G".equals(destinationType)) {
							record.clear();
							dbUserGroup.getRecordByName(con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+ dbTargetType +" notification ["+ name +"] group name ["+ targetName +"] not exist, so passing this record.\n");
								continue;
							}
							String groupUid = (String) record.get("GroupUID");
							columnMap.put("destinationuid", groupUid);
						}
						// The new uid comes from uidChangeMap, which is filled while the
						// "Notification" table is walked, so that table has to come before
						// "NotificationList" in tables. If no parent row has been seen yet, the
						// notificationuid is set to null.
						String newUid = uidChangeMap.get(oldNotiUid);
						columnMap.put("notificationuid", newUid);
							
						// A list row without its own notificationtype takes the type stored for
						// its parent under the new uid.
						if(notificationColumnFlag && columnMap.get("notificationtype") == null) {
							columnMap.put("notificationtype", notiTypeMap.get(newUid)); 
						 }
						
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						if(!checkRecordIsExist(tablename, columnMap)){
							insertTable(tablename, columnMap);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	/**
	 * Same split of source lists and target uids as insertNoti, but each target is overwritten
	 * instead of added to.
	 */
	private String overwriteNoti(Map<String, List<TableVO>> tablesMap, String busUid, String cateUid, String jobUid, String targetCategoryUid, String targetJobName){
		List<TableVO> busNotiList = (busUid == null) ? new ArrayList<TableVO>() : tablesMap.get(busUid);
		List<TableVO> cateNotiList = (cateUid == null) ? new ArrayList<TableVO>() : tablesMap.get(cateUid);
		List<TableVO> jfNotiList = (jobUid == null) ? new ArrayList<TableVO>() : tablesMap.get(jobUid);	// Job/Flow/DAG UID
		Map<String,String> targetUidMap = getTargetDBUid(targetCategoryUid, targetJobName);
		
		String targetBusUid= targetUidMap.get("BusEntityUID");
	    String targetCateUid= targetUidMap.get("CategoryUID");
	    String targetJobFlowUid= targetUidMap.get("JobFlowUID");

		StringBuffer sb = new StringBuffer();
		sb.append(overwriteNotiByTarget(busNotiList, targetBusUid, "BusEntity"));
		sb.append(overwriteNotiByTarget(cateNotiList, targetCateUid, "Category"));
		sb.append(overwriteNotiByTarget(jfNotiList, targetJobFlowUid, "Job/Flow/DAG"));
		return sb.toString();
	}

	/**
	 * Replaces target notifications that match imported ones by name. The matches are deleted and
	 * the imported rows are inserted under new uids. An imported notification with no match on the
	 * target is not created, and its list rows are dropped as well.
	 */
	private String overwriteNotiByTarget(List<TableVO> tables, String dbTargetUid,String dbTargetType){
		StringBuffer sb = new StringBuffer();
		Map<String, Object> record = new HashMap<String, Object> ();

		List<String> continusList = new ArrayList<String>();
		List<String> existList = new ArrayList<String>();
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		Map<String, String> notiNameMap = new HashMap<String, String>();
		Map<String, String> notiTypeMap = new HashMap<String, String>();
		try {
			/*
			 * logic to know the notification is exist or not, check by
			 * notification name
			 */
			String name = "";
			String notiuid = "";
			if (!isResourceByUUID) {
				List<String> overwrited = new ArrayList<String>();
				for (TableVO table : tables) {
					String tableName = table.getTableName();
					if ("Notification".equals(tableName)) {
						List<RowVO> rows = table.getRow();
						for (RowVO row : rows) {
							name = row.getMapColumns().get("notificationname");
							notiuid = row.getMapColumns().get("notificationuid");
							record.clear();
							dbNotification.getRecordByName(con, dbTargetUid, name, record);
							if (record.size() != 0) {
								// The target's uid is collected here so the matching record can be
								// deleted before the reinsert.
								String uid = (String) record.get("NotificationUID");
								existList.add(uid);
								continue;
							} else {
								if (!overwrited.contains(dbTargetUid)) {
									sb.append("\t-" + dbTargetType +" notification [" + name + "] does not exist, can not be overwrite.\n");
									overwrited.add(dbTargetUid);
								}
							}
							continusList.add(notiuid);
						}
					}
				}
			}
			/*
			 * delete the existing notifications of the target that are about to be
			 * overwritten, together with their notification lists
			 */
			try {
				Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
				dbNotification.getRecordsByTargetUid(con, records, dbTargetUid);
				for (Map<String,Object> rec : records) {
					String nu = (String) rec.get("NotificationUID");
					if (!existList.contains(nu)){
						continue;
					}
					dbNotificationList.delete(con, nu);
					dbNotification.delete(con, nu);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			List<String> inserted = new ArrayList<String>();
			for (TableVO table : tables) {
				String tablename = table.getTableName();
				for (RowVO row : table.getRow()) {
					Map<String, String> columnMap = row.getMapColumns();
					if ("Notification".equals(tablename)) {
						String notiName = columnMap.get("notificationname");
						String oldNotiUid = columnMap.get("notificationuid");
						notiNameMap.put(oldNotiUid, notiName);

						if( continusList.contains(oldNotiUid)) continue;
						String newNotiUid = "";
						if (uidChangeMap.containsKey(oldNotiUid))
							newNotiUid = uidChangeMap.get(oldNotiUid);
						else{
							newNotiUid = UUID.randomUUID().toString();
							if (!inserted.contains(newNotiUid)) {
								sb.append( "\t+" + dbTargetType +" notification [" + notiName +"] overwrite success.\n");
								inserted.add(newNotiUid);
							}
						}
						
						// remember the notification type so list rows without one can inherit it
						if(notificationColumnFlag) {
							String notiType = columnMap.get("notificationtype");
							notiTypeMap.put(newNotiUid, notiType);
						}
						
						columnMap.put("notificationuid", newNotiUid);
						uidChangeMap.put(oldNotiUid, newNotiUid);
						columnMap.remove("targetname");
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						if(!checkRecordIsExist(tablename, columnMap)){
							insertTable(tablename, columnMap);
						}
					} else if ("NotificationList".equals(tablename)) {
						String oldNotiUid = columnMap.get("notificationuid");
						if (continusList.contains(oldNotiUid))
							continue;
						String destinationType = columnMap.get("destinationtype");
						String targetName = columnMap.remove("name");
						if ("U".equals(destinationType)) {
							record.clear();
							dbUser.getRecordByUserID(con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+ dbTargetType +" notification ["+ name +"] user id ["+ targetName +"] not exist, so passing this record.\n");
								continue;
							}
							String userUid = (String) record.get("UserUID");
							columnMap.put("destinationuid", userUid);
						} else if ("G".equals(destinationType)) {
							record.clear();
							dbUserGroup.getRecordByName(con, targetName, record);
							if(record.size() == 0){
								name = notiNameMap.get(oldNotiUid);
								sb.append("\t-"+ dbTargetType +" notification ["+ name +"] group name ["+ targetName +"] not exist, so passing this record.\n");
								continue;
							}
							String groupUid = (String) record.get("GroupUID");
							columnMap.put("destinationuid", groupUid);
						}
						String newUid = uidChangeMap.get(oldNotiUid);
						columnMap.put("notificationuid", newUid);
						
						if(notificationColumnFlag && columnMap.get("notificationtype") == null) {
							columnMap.put("notificationtype", notiTypeMap.get(newUid)); 
						 }
						
						if (columnMap.get("targetuid") != null) {
							columnMap.put("targetuid", dbTargetUid);
						}
						if(!checkRecordIsExist(tablename, columnMap)){
							insertTable(tablename, columnMap);
						}
					} 
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sb.toString();
		
	}
	
	/**
	 * Finds the UID of the job, job flow or job DAG named targetName in the category, trying them
	 * in that order so the first match wins. Whichever kind matched, the UID is returned under
	 * "JobFlowUID", and it is "" when none matched. On SQLException the exception is only printed
	 * and the map may be empty or partly filled.
	 */
	private Map<String,String> getTargetDBUid( String targetCategoryUid, String targetName){
		Map<String,String> retMap=new HashMap<String,String>();
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String busUid="";
			String jfUid="";
			
			dbJob.getRecordByNameInCategory(con, targetCategoryUid, targetName, record);
			if(record.size()!=0){
				jfUid=(String)record.get("JobUID");
			}else{
				
				dbJobFlow.getRecordByNameInCategory(con, targetCategoryUid, targetName, record);
				if(record.size()!=0){
					jfUid=(String)record.get("JobFlowUID");
				}else{
					dbJobDAG.getRecordByNameInCategory(con, targetCategoryUid, targetName, record);
					if(record.size()!=0){
						jfUid=(String)record.get("JobDAGUID");
					}
				}
				
			}
			// The record still holds the matched job row, so it must be emptied before the
			// category lookup reuses it.
			record.clear();
			dbBusEntityCategory.getRecordByCategory(con, targetCategoryUid, record);
			busUid=(String)record.get("BusEntityUID");
			
			retMap.put("BusEntityUID", busUid);
			retMap.put("CategoryUID", targetCategoryUid);
			retMap.put("JobFlowUID", jfUid);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return retMap;
	}
	
	/**
	 * Returns "" as "JobUID" when no stream job has that name. The lookup returns a fresh map
	 * whose key is the lowercase "jobuid".
	 */
	private Map<String,String> getStreamJobTargetDBUid( String targetCategoryUid, String targetName){
		Map<String,String> retMap=new HashMap<String,String>();
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			
			String jfUid="";
			
			record = dbStreamJob.getRecordByNameInCategory(con, targetCategoryUid, targetName);
			if(record.size()!=0){
				jfUid=(String)record.get("jobuid");
			}
			
			retMap.put("CategoryUID", targetCategoryUid);
			retMap.put("JobUID", jfUid);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return retMap;
	}		
	
	
	/**
	 * check if a wc name exist
	 * @param wcName
	 * @return true if the name exists
	 */
	public boolean checkWCalendarNameExist(String wcName){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			dbWorkingCalendar.getRecordByName(con, wcName, record);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Returns false also when the query throws.
		return record.size()==0?false:true;
	}
	/**
	 * check meta database resource and update
	 * <p> do corresponding tasks on overwrite/update/insert
	 * @param resourceUtil
	 * @param opt a <code>OptionSetting</code> object 
	 * @param metaDBUid
	 * @return the resource update result, such as "\t+MetaDatabase [name] add success.\n"
	 */
	public String checkMetaDBResource(ImportXMLUtil resourceUtil,OptionSetting opt,String metaDBUid){
		StringBuffer sb= new StringBuffer();
		// Without add or modify rights on metadata, only the first refused group gets the message.
		// Every later call returns "", so the refusal is reported once per ImportUtil.
		if(!accessRight.checkAddRight("function-metadata") && !accessRight.checkModifyRight("function-metadata") ){
			if(isFirstImportResGroup)
			{
				isFirstImportResGroup=false;
				return "\t-You don't have permission to add/update meta database.\n";
			}else{
				return "";
			}
		}
		Integer type=opt.getMetaDBMode();
		List<TableVO> tables = resourceUtil.getMetaDB(metaDBUid);
		
		if(OptionSetting.OVERWRITE==type){
			// Overwrite and update share the "MetaDB"+uid key in alreadyUpdate, while insert uses
			// alreadyInsert. A repeated call for the same meta database returns the stored message
			// instead of importing it again.
			if(alreadyUpdate.contains("MetaDB"+metaDBUid)){
				return resourceObjectMsg.get("MetaDB"+metaDBUid);
			}
			sb.append(overwriteMetaDB(tables, metaDBUid));
			alreadyUpdate.add("MetaDB"+metaDBUid);
		}else if(OptionSetting.UPDATE==type){
			if(alreadyUpdate.contains("MetaDB"+metaDBUid)){
				return resourceObjectMsg.get("MetaDB"+metaDBUid);
			}
			sb.append(updateMetaDB(tables, metaDBUid));
			alreadyUpdate.add("MetaDB"+metaDBUid);
		}else if(OptionSetting.NO_CHANGE==type){
			return "";
		}else{
			if(alreadyInsert.contains("MetaDB"+metaDBUid)){
				return resourceObjectMsg.get("MetaDB"+metaDBUid);
			}
			sb.append(insertMetaDB(tables, metaDBUid));
			alreadyInsert.add("MetaDB"+metaDBUid);
		}
		resourceObjectMsg.put("MetaDB"+metaDBUid, sb.toString());
		return sb.toString();
	}
	
	private String overwriteMetaDB(List<TableVO> tables,String uid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {		
			String metaDBName ="";
			for(TableVO table:tables){
				String tableName=table.getTableName();
				if("MetaDatabase".equals(tableName)){
					// The name comes from the first MetaDatabase row, and stays "" when the file
					// has no MetaDatabase table. An empty row list there throws
					// IndexOutOfBoundsException, which this method does not catch.
					metaDBName = table.getRow().get(0).getMapColumns().get("metadatabasename");
					break;
				}					
			}			
			String targetUid="";
			// By UUID the target must exist under the file's UID. By name the target UID is taken
			// from the stored record with the same name.
			if(isResourceByUUID){
				dbMetaDatabase.getRecord(con, uid, record);
				if(record.size()==0){
					return "\t-MetaDatabase ["+metaDBName+"] does not exist, can not be overwrite.\n";
				}
				targetUid=uid;
			}else{
				Map<String, Object> dmrecord = new HashMap<String, Object>();
				dbMetaDatabase.getRecordByName(con, metaDBName, dmrecord);
				if(dmrecord.size()==0){
					return "\t-MetaDatabase ["+metaDBName+"] does not exist, can not be overwrite.\n";
				}else{
					String targetMetaDatabaseUID=dmrecord.get("MetaDatabaseUID").toString();
					targetUid=targetMetaDatabaseUID;
				}			
			}
						
			// The stored meta database, its tables and their layouts are removed before the file
			// contents are inserted. Any exception here is only printed, and the inserts still
			// run.
			try {	
				dbMetaDatabase.delete(con, targetUid);			
				dbMetaTable.deleteIncludeMetaTableLayoutByDB(con, targetUid);		
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Every MetaTable gets a new UUID and version 1, and layout rows are repointed through
			// the old-to-new map. A MetaTable table must come before MetaTableLayout in the list;
			// otherwise its layouts keep the UID from the file.
			Map<String,String> tableUidMap = new HashMap<String,String>();
			for(TableVO table:tables){
				String tablename = table.getTableName();
				
				for(RowVO row:table.getRow()){
					Map<String, String> columnMap=row.getMapColumns();
					// Only rows that carry a metadatabaseuid column are repointed to the target.
					if(columnMap.get("metadatabaseuid")!=null){
						columnMap.put("metadatabaseuid", targetUid);
					}
					if("MetaTable".equals(tablename)){
						String oldTableUid=columnMap.get("metatableuid");
						String newTableUid=UUID.randomUUID().toString();
						columnMap.put("metatableuid", newTableUid);
						tableUidMap.put(oldTableUid, newTableUid);
						columnMap.put("versionnumber", "1");
					}else if("MetaTableLayout".equals(tablename)){
						String oldTableUid=columnMap.get("metatableuid");
						String newTableUid=tableUidMap.get(oldTableUid);
						if(newTableUid!=null){
							columnMap.put("metatableuid", newTableUid);
						}				
					}
					insertTable(tablename,columnMap);
				}
			}			
			return "\t+MetaDatabase ["+metaDBName+"] overwrite success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	private String updateMetaDB(List<TableVO> tables,String uid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String metaDBName ="";
			for(TableVO table:tables){
				String tableName=table.getTableName();
				if("MetaDatabase".equals(tableName)){
					metaDBName = table.getRow().get(0).getMapColumns().get("metadatabasename");
					break;
				}					
			}
			String targetUid="";
			if(isResourceByUUID){
				dbMetaDatabase.getRecord(con, uid, record);
				if(record.size()==0){
					return "\t-MetaDatabase ["+metaDBName+"] does not exist, can not be update.\n";
				}
				targetUid=uid;
			}else{
				Map<String, Object> dmrecord = new HashMap<String, Object>();
				dbMetaDatabase.getRecordByName(con, metaDBName, dmrecord);
				if(dmrecord.size()==0){
					return "\t-MetaDatabase ["+metaDBName+"] does not exist, can not be update.\n";
				}else{
					String targetMetaDatabaseUID=dmrecord.get("MetaDatabaseUID").toString();
					targetUid=targetMetaDatabaseUID;
				}			
			}			
			Vector<Map<String, Object>> metaTableRecords = new Vector<Map<String, Object>>();		
			Map<String,Map<String, Object>> dbMetaTableMap=new HashMap<String,Map<String, Object>>();
			Map<String,Vector<Map<String, Object>>> dbMetaTableLayoutMap=new HashMap<String,Vector<Map<String, Object>>>();
			Map<String,TableVO> tableLayoutMap=new HashMap<String,TableVO>();
			// The MetaDatabase row is deleted and reinserted. Existing tables are indexed by
			// MetaTableName, so a file table matches a stored one by name, not by UID. Stored
			// tables with no namesake in the file are left in place. Any exception here is only
			// printed and the update continues.
			try {	
				dbMetaDatabase.delete(con, targetUid);
								
				dbMetaTable.getRecordsByDB(con, targetUid, metaTableRecords);
				for(Map<String, Object> tableRecord: metaTableRecords){
					Vector<Map<String, Object>> tableLayoutRecords = new Vector<Map<String, Object>>();
					String tableName=(String)tableRecord.get("MetaTableName");
					String tableUid=(String)tableRecord.get("MetaTableUID");
					dbMetaTableLayout.getRecords(con, tableUid, tableLayoutRecords);
					
					dbMetaTableMap.put(tableName, tableRecord);
					if(tableLayoutRecords.size()!=0){
						dbMetaTableLayoutMap.put(tableName, tableLayoutRecords);
					}
				}							
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// group the layout rows from the file by their meta table uid
			for(TableVO table:tables){
				String tablename = table.getTableName();
				if("MetaTableLayout".equals(tablename)){
					List<RowVO> rows=table.getRow();
					if(rows!=null&&rows.size()!=0){
						for(RowVO row:rows){
							String tableuid=row.getMapColumns().get("metatableuid");
							TableVO layoutTable=tableLayoutMap.get(tableuid);
							if(layoutTable==null){
								layoutTable=new TableVO("MetaTableLayout");
								tableLayoutMap.put(tableuid, layoutTable);
							}
							layoutTable.addRow(row);
						}
					}
					
				}
			}					
			
			for(TableVO table:tables){
				String tablename = table.getTableName();
				if("MetaTableLayout".equals(tablename)){
					continue;
				}					
				for(RowVO row:table.getRow()){
					Map<String, String> columnMap=row.getMapColumns();
					if("MetaTable".equals(tablename)){
						String fileTableName=columnMap.get("metatablename");
						Map<String, Object> dbTableRecord = dbMetaTableMap.get(fileTableName);
						// A table that is new by name gets a fresh UUID and version 1, and its
						// layout rows follow it.
						if(dbTableRecord==null){
							String oldTableUid=columnMap.get("metatableuid");
							String newTableUid=UUID.randomUUID().toString();
							columnMap.put("metatableuid", newTableUid);
							columnMap.put("versionnumber", "1");
							TableVO layoutTable=tableLayoutMap.get(oldTableUid);
							if(layoutTable!=null){
								for(RowVO layoutRow:layoutTable.getRow()){
									Map<String, String> layoutColumnMap=layoutRow.getMapColumns();
									layoutColumnMap.put("metatableuid", newTableUid);
									insertTable(layoutTable.getTableName(),layoutColumnMap);
								}
							}								
						}else{
							// A table that already exists by name keeps its stored UID. Its old
							// row is deleted so the file row can be inserted in its place.
							String dbTableUid=(String)dbTableRecord.get("MetaTableUID");
							// The existing layout is archived under the current version, and the
							// replacement row takes the next one. For example, a stored version 3
							// is written to history as 3 and the new row is inserted as 4.
							Integer ver=(Integer)dbTableRecord.get("VersionNumber");
							Vector<Map<String, Object>> dbTableLayoutRecords=dbMetaTableLayoutMap.get(fileTableName);
							dbMetaTableLayoutHistory.insertVersion(con, ver, dbTableLayoutRecords);
							dbMetaTable.delete(con, dbTableUid);
							String oldTableUid=columnMap.get("metatableuid");
							columnMap.put("metatableuid", dbTableUid);
							columnMap.put("versionnumber", ""+(ver+1));
							TableVO layoutTable=tableLayoutMap.get(oldTableUid);
							if(layoutTable!=null){
								for(RowVO layoutRow:layoutTable.getRow()){
									Map<String, String> layoutColumnMap=layoutRow.getMapColumns();
									layoutColumnMap.put("metatableuid", dbTableUid);
									insertTable(layoutTable.getTableName(),layoutColumnMap);
								}
							}								
						}
					}
					if(columnMap.get("metadatabaseuid")!=null){
						columnMap.put("metadatabaseuid", targetUid);
					}					
					insertTable(tablename,columnMap);
				}
			}			
			return "\t+MetaDatabase ["+metaDBName+"] update success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private String insertMetaDB(List<TableVO> tables,String uid){		
		Map<String, Object> record = new HashMap<String, Object>();
		try {		
			String name ="";
			String dbuid="";
			// By UUID the add is refused if the UID exists, reporting the stored name, or if the
			// file's name is already used. Otherwise the file's UID is kept.
			if(isResourceByUUID){
				dbMetaDatabase.getRecord(con, uid, record);					
				if(record.size()!=0){
					name=record.get("Name").toString();					
					return "\t-MetaDatabase ["+name+"] already exist, can not add.\n";
				}else{						
					for(TableVO table:tables){
						String tableName=table.getTableName();
						if("MetaDatabase".equals(tableName)){
							name = table.getRow().get(0).getMapColumns().get("metadatabasename");
							break;
						}							
					}
					Map<String, Object> dmrecord = new HashMap<String, Object>();
					dbMetaDatabase.getRecordByName(con, name, dmrecord);
					if(dmrecord.size()!=0){
						return "\t-MetaDatabase ["+name+"] name duplicate, can not be add.\n";
					}else{
						dbuid=uid;
					}
				}
			}else{
				for(TableVO table:tables){
					String tableName=table.getTableName();
					if("MetaDatabase".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("metadatabasename");
						dbuid = table.getRow().get(0).getMapColumns().get("metadatabaseuid");
						break;
					}							
				}
				// By name the add is refused if the name exists. If only the file's UID is taken,
				// a new random UID is used instead.
				record.clear();
				dbMetaDatabase.getRecordByName(con, name, record);
				if(record.size()!=0){
					return "\t-MetaDatabase ["+name+"] already exist, can not be add.\n";
				}else{
					record.clear();
					dbMetaDatabase.getRecord(con, dbuid, record);
					if(record.size()!=0){
						String newDmUid=UUID.randomUUID().toString();				
						dbuid=newDmUid;
					}
				}
			}

			Map<String,String> tableUidMap = new HashMap<String,String>();
			for(TableVO table:tables){
				String tablename = table.getTableName();
				for(RowVO row:table.getRow()){
					Map<String, String> columnMap=row.getMapColumns();
					if(columnMap.get("metadatabaseuid")!=null){
						columnMap.put("metadatabaseuid", dbuid);
					}					
					if("MetaTable".equals(tablename)){
						String oldTableUid=columnMap.get("metatableuid");
						String newTableUid=UUID.randomUUID().toString();
						columnMap.put("metatableuid", newTableUid);
						tableUidMap.put(oldTableUid, newTableUid);
						columnMap.put("versionnumber", "1");
					}else if("MetaTableLayout".equals(tablename)){
						String oldTableUid=columnMap.get("metatableuid");
						String newTableUid=tableUidMap.get(oldTableUid);
						if(newTableUid!=null){
							columnMap.put("metatableuid", newTableUid);
						}				
					}					
					// Rows that already exist are skipped, so a partly present meta database can
					// still be added.
					if(!checkRecordIsExist(tablename, columnMap)){
						insertTable(tablename,columnMap);
					}
				}
			}				
			return "\t+MetaDatabase ["+name+"] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}	
	
	
	/**
	 * get the <code>TableVO</code> object from a list
	 * @param tableName 
	 * @param jobTableList a list contains all tables from xml file
	 * @return the table with the given name, or null if none
	 */
	public static TableVO getTableVO(String tableName,List<TableVO> jobTableList){
		for(TableVO table:jobTableList){
			if(tableName.equals(table.getTableName())){
				return table;
			}
		}
		return null;
	}

	/**
	 * get the column value from a <code>TableVO</code> object
	 * @param columnName
	 * @param table
	 * @return the column value of the first row, or null if the table has no rows
	 */
	public static String getColumn(String columnName,TableVO table){
		List<RowVO> rows=table.getRow();
		if(rows.size()==0){
			return null;
		}
		RowVO  row =rows.get(0);		
		// Column keys in the row map are lowercase, so "FileSourceName" is looked up as
		// "filesourcename". Only the first row is read.
		return row.getMapColumns().get(columnName.toLowerCase());
	}
	
	/**
	 * get the column value from a list
	 * @param tableName
	 * @param columnName
	 * @param tables
	 * @return the column value, or null if the table is not found
	 */
	public static String getColumn(String tableName,String columnName,List<TableVO> tables){
		for(TableVO table:tables){
			String tName=table.getTableName();
			// Table names are compared case-sensitively.
			if(tName.equals(tableName)){
				return getColumn(columnName,table);
			}
		}
		return null;
	}	
	
	/**
	 * check the file source resource in database
	 * @param filesourceUid
	 * @param resourceUtil
	 * @param opt
	 * @param sb
	 * @param columnMap
	 * @param isExcludeResource
	 * @param newJobUid
	 */
	public void checkFileSource(String filesourceUid,ImportXMLUtil resourceUtil,OptionSetting opt,StringBuffer sb,Map<String,String> columnMap,boolean isExcludeResource,String newJobUid){
		
		String newFilesourceUid=null;
		// An excluded file source is not imported; its UID is resolved by name against the
		// database. Otherwise it is imported, and its new UID is taken from
		// filesourceUidReplaceMap.
		if(isExcludeResource){
			List<TableVO> fsList=resourceUtil.getFileSource(filesourceUid);
			String fsName=ImportUtil.getColumn("FileSource","FileSourceName",fsList);
			newFilesourceUid=filesourceIsExist(fsName);
		}else{
			sb.append(checkFileSourceResource(resourceUtil, opt, filesourceUid));
			newFilesourceUid=filesourceUidReplaceMap.get(filesourceUid);
		}
		
		// The job row is repointed only when a replacement UID exists. Without one, the trigger
		// job of the original file source is still updated.
		if(newFilesourceUid!=null){
			columnMap.put("filesourceuid", newFilesourceUid);
			checkFilesourceTriggerJobUID(newFilesourceUid,newJobUid);
		}else if(newFilesourceUid==null&&filesourceUid!=null){
			checkFilesourceTriggerJobUID(filesourceUid,newJobUid);
		}
	}
	
	/**
	 * replace the fileSourceTriggerJobUID
	 * @param filesourceUid
	 * @param newJobUid
	 */
	public void checkFilesourceTriggerJobUID(String filesourceUid,String newJobUid) {	

		// Trigger UIDs are rewritten only when Context.bReplaceFilesourceTriggerUID is set.
		if(!Context.bReplaceFilesourceTriggerUID )		
		{	
			return;
		}
		
		Map<String, Object> record = new HashMap<String, Object>();

		try {
			dbFileSource.getRecordAllColumn(con,filesourceUid,record);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// When the read fails or finds nothing, the record stays empty and nothing is changed.
		if(record.size()!=0){
			String fileTrigger=(String)record.get("FileTrigger");
			// Only file sources with FileTrigger "1" have triggerjobuid replaced inside their
			// XMLData. All other properties are written back unchanged.
			if("1".equals(fileTrigger)){
				String xmldata=(String)record.get("XMLData");
				XMLDataUtility util = new XMLDataUtility();
				HashMap<String, String> propMap = util.parseXMLDataToHashMap(xmldata);
				propMap.put("triggerjobuid", newJobUid);
				xmldata=util.parseHashMapToXMLString(propMap, false);
				try {
					dbFileSource.updateXMLData(con, filesourceUid, xmldata);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}	
	}
    
    
    public void checkFrequency( String frequencyUid, ImportXMLUtil resourceUtil, OptionSetting opt,
                                StringBuffer sb, Map<String, String> columnMap, boolean isExcludeResource ) {
        String newFrequencyUid = null;
        // In exclude mode the frequency is not imported; an existing one with the same name is
        // matched instead. Otherwise the resource check runs and the uid mapped in
        // frequencyUidReplaceMap is used.
        if ( isExcludeResource ) {
            List<TableVO> fqList = resourceUtil.getFrequency( frequencyUid );
            String fqName = ImportUtil.getColumn( "Frequency", "FrequencyName", fqList );
            newFrequencyUid = frequencyIsExist( fqName );
        }
        else {
            sb.append( checkFrequencyResource( resourceUtil, opt, frequencyUid ) );
            newFrequencyUid = frequencyUidReplaceMap.get( frequencyUid );
        }
        // The column is overwritten only when a new uid was found. Otherwise the imported
        // frequency uid stays in columnMap as it was.
        if ( newFrequencyUid != null ) {
            columnMap.put( "frequencyuid", newFrequencyUid );
        }
    }

    public void checkWCalendar( String jobWCalendarUid, ImportXMLUtil resourceUtil, OptionSetting opt,
                                StringBuffer sb, Map<String, String> columnMap, boolean isExcludeResource,
                                String checkColumnName ) {
        String newWcalendarUid = null;
        if ( isExcludeResource ) {
            // In exclude mode a SYSTEMDAY calendar is never looked up by name, so no new uid is
            // found and the column keeps its value.
            if ( !"SYSTEMDAY".equals( jobWCalendarUid ) ) {
                List<TableVO> wcList = resourceUtil.getWCalendar( jobWCalendarUid );
                String wcName = ImportUtil.getColumn( "WorkingCalendar", "WCalendarName", wcList );
                newWcalendarUid = workingCalendarIsExist( wcName );
            }
        }
        else {
            sb.append( checkWCalendarResource( resourceUtil, opt, jobWCalendarUid ) );
            newWcalendarUid = wcalendarUidReplaceMap.get( jobWCalendarUid );
        }

        if ( newWcalendarUid != null ) {
            columnMap.put( checkColumnName, newWcalendarUid );
        }
    }

    public void checkConnection( List<RowVO> rows, ImportXMLUtil resourceUtil, OptionSetting opt,
                                 StringBuffer sb, boolean isExcludeResource ) {
        List<String> connUidList = new ArrayList<String>();
        if ( isExcludeResource ) {
            for ( RowVO row : rows ) {
                String connUid = row.getMapColumns().get( "connectionuid" );
                String connName = row.getMapColumns().get( "connectionname" );
                String newConnUid = connectionIsExist( connName );
                // Only connections whose name already exists get an entry. An unmatched uid has no
                // mapping, and later lookups for it return null.
                if ( newConnUid != null ) {
                    connUidReplaceMap.put( connUid, newConnUid );
                }
            }
        }
        else {
            for ( RowVO row : rows ) {
                String connUid = row.getMapColumns().get( "connectionuid" );
                connUidList.add( connUid );
            }
            // All uids from the rows are passed in row order, duplicates included.
            sb.append( checkConnectionResource( resourceUtil, opt, connUidList ) );
        }
    }

    public void checkDomain( String domainUid, String dmName, ImportXMLUtil resourceUtil, StringBuffer sb,
                             boolean isExcludeResource ) {
        String newUid = domainIsExist( domainUid, dmName );
        // Only reports a domain that is not found; nothing is imported or remapped here.
        if ( newUid == null ) {
            sb.append( "\tCan't find the domain [" + dmName + "].\n" );
        }
    }
    
    public void checkAgent( String agentUid, String agentName, ImportXMLUtil resourceUtil, StringBuffer sb,
            boolean isExcludeResource ) {
        String newUid = jcsAgentIsExist( agentUid, agentName );
        if ( newUid == null ) {
           sb.append( "\tCan't find the jcsagent [" + agentName + "].\n" );
        }
    }

    public void checkPluginlet( List<RowVO> rows, ImportXMLUtil resourceUtil, OptionSetting opt,
                                StringBuffer sb, boolean isExcludeResource ) {
        List<String> pluginletUidList = new ArrayList<String>();
        if ( isExcludeResource ) {
            for ( RowVO row : rows ) {
                String pluginletUid = row.getMapColumns().get( "pluginletuid" );
                String pluginletName = row.getMapColumns().get( "pluginletname" );
                String newPluginletUid = pluginletIsExist( pluginletName );
                // Same rule as for connections: an entry is added only when a pluginlet with that
                // name exists.
                if ( newPluginletUid != null ) {
                    pluginletUidReplaceMap.put( pluginletUid, newPluginletUid );
                }
            }
        }
        else {
            for ( RowVO row : rows ) {
                String connUid = row.getMapColumns().get( "pluginletuid" );
                pluginletUidList.add( connUid );
            }
            sb.append( checkPluginletResource( resourceUtil, opt, pluginletUidList ) );
        }
    }


    public Set<String> getVariable( String domainUid, String entityUid, String categoryUid,
                                    String jobUid ) {
        // Collects variable names from five scopes, from global down to job. The set keeps a name
        // defined at several scopes only once. A null name becomes the text "null" through the
        // concatenation.
        Set<String> retList = new HashSet<String>();

        Vector<Map<String, Object>> varRecords = new Vector<Map<String, Object>>();
        try {
            dbdomainVariable.getRecordsByUID( con, "global", varRecords );
            for ( Map<String, Object> varRecord : varRecords ) {
                retList.add( "" + varRecord.get( "VariableName" ) );
            }
            // The same vector is reused for each scope, so it is cleared to keep each loop to that
            // scope's rows.
            varRecords.clear();

            dbdomainVariable.getRecordsByUID( con, domainUid, varRecords );
            for ( Map<String, Object> varRecord : varRecords ) {
                retList.add( "" + varRecord.get( "VariableName" ) );
            }
            varRecords.clear();

            dbBusEntityVariable.getRecordsByUID( con, entityUid, varRecords );
            for ( Map<String, Object> varRecord : varRecords ) {
                retList.add( "" + varRecord.get( "VariableName" ) );
            }
            varRecords.clear();

            dbJobCategoryVariable.getRecordsByUID( con, categoryUid, varRecords );
            for ( Map<String, Object> varRecord : varRecords ) {
                retList.add( "" + varRecord.get( "VariableName" ) );
            }
            varRecords.clear();

            dbJobVariable.getRecordsByUID( con, jobUid, varRecords );
            for ( Map<String, Object> varRecord : varRecords ) {
                retList.add( "" + varRecord.get( "VariableName" ) );
            }
        }
        catch ( SQLException e ) {
            e.printStackTrace();
        }
        return retList;
    }

    /**
     * Removes every schedule row of the job. A SQL error is printed, not thrown.
     */
    public void deleteJobExecutionSchedule( String jobuid ) {
        PreparedStatement ps = null;
        try {
            ps =
                    con.prepareStatement( "Delete from jobexecutionschedule where jobuid = ?" );
            ps.setString( 1, jobuid );
            ps.executeUpdate();
        }
        catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    public boolean pluginletIsNotCheckOut( String pluginletUid ) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement( "select status from pluginlet where pluginletuid = ?" );
            ps.setString( 1, pluginletUid );
            rs = ps.executeQuery();
            rs.next();
            String status = rs.getString( "status" );
            // Returns false only for status "O", in any case. Any other status, or a SQL error,
            // gives true.
            if ( "O".equalsIgnoreCase( status ) ) {
                return false;
            }
        }
        catch ( SQLException e ) {
            e.printStackTrace();
        }
        finally {
            try {
                if ( rs != null ) {
                    rs.close();
                }
                if ( ps != null ) {
                    ps.close();
                }
            }
            catch ( SQLException e ) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    private void checkNotification() {
        // The column check runs once per instance. The flag is set only after a successful check,
        // so a failed check is tried again on the next call.
        if(checkNotificationColumn) return;
        Connection conn = null;
        try 
        {
            // Uses its own connection, not con, and closes it in finally. If any exception occurs,
            // notificationColumnFlag keeps its previous value.
            conn = ConnectionUtil.getConnection();
            IDBNotificationList2018 dbNotificationList2018 = new DBNotificationList2018();
            notificationColumnFlag = dbNotificationList2018.checkNotificationTypeColumnExist( conn );
            checkNotificationColumn = true;
        }
        catch (Exception e) {}
        finally
        {
            try
            {
                if (conn != null) conn.close();
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
