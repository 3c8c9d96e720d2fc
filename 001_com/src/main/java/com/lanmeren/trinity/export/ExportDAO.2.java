package com.lanmeren.trinity.export;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBJobDependencyRule;
import com.lanmeren.trinity.db.IDBJobSourceMetaTable;
import com.lanmeren.trinity.db.IDBJobStep;
import com.lanmeren.trinity.db.IDBJobStepDM;
import com.lanmeren.trinity.db.IDBJobStream;
import com.lanmeren.trinity.db.IDBJobTargetMetaTable;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.IDBJobVariableVersion;
import com.lanmeren.trinity.db.IDBNotification;
import com.lanmeren.trinity.db.IDBNotification2018;
import com.lanmeren.trinity.db.IDBNotificationList;
import com.lanmeren.trinity.db.IDBNotificationList2018;
import com.lanmeren.trinity.db.IDBStepStatistic;
import com.lanmeren.trinity.db.IDBUser;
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
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.db.impl.DBUserGroup;
import com.lanmeren.trinity.export.vo.ColumnVO;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.ConnectionResource;
import com.lanmeren.trinity.export.vo.resource.NotificationResource;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobRuntime;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobRuntime;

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
 * Builds export tables from the job tables over one connection. The UID sets, the connection cache
 * and the notification cache all persist across calls, so one instance serves one export and call
 * order matters.
 */
public class ExportDAO {
  private Connection conn;
  /**
   * Only dependency rows whose DepJobUID is in this set are exported. The set must be filled
   * before getJobDependencyRule runs, or every row is dropped as orphan data.
   */
  private Set<String> jobDepUidSet = new HashSet<String>();
  /**
   * Only stream rows whose StreamJobUID is in this set are exported. The set must be filled before
   * getJobStream runs.
   */
  private Set<String> jobStreamUidSet = new HashSet<String>();
  private ConnectionResource connectionRes = new ConnectionResource();
  private NotificationResource notificationRes = new NotificationResource();
  /**
   * Read only after checkNotification() has run. It picks the record source and the list columns:
   * true uses IDBNotification/IDBNotificationList, false uses the 2018 variants.
   */
  private boolean notificationColumnFlag = false;

  public TableVO getJobVariableVersion(String jobVersionUid) throws SQLException {

    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    IDBJobVariableVersion dbJobVariableVer = new DBJobVariableVersion();
    dbJobVariableVer.getRecord(conn, jobVersionUid, records);

    TableVO table = new TableVO();
    table.setTableName("JobVariable");

    for (Map<String, Object> record : records) {
      RowVO row = new RowVO();
      for (int i = 0; i < IDBJobVariable.COLUMN_NAMES.length; i++) {
        // LastUpdateTime is left out of every exported JobVariable row. All other columns are
        // copied as read.
        if (!"LastUpdateTime".equals(IDBJobVariable.COLUMN_NAMES[i])) {
          row.addColumn(new ColumnVO(IDBJobVariable.COLUMN_NAMES[i], record
            .get(IDBJobVariable.COLUMN_NAMES[i])));
        }
      }
      table.addRow(row);
    }

    return table;
  }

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
   * Takes StepUID values from a table built by getJobStep. A step with no statistic record adds no
   * row, so this table can have fewer rows than the step table.
   */
  public TableVO getJobStepStatistic(TableVO stepTable) throws SQLException {
    IDBStepStatistic dbStepStatistic = new DBStepStatistic();
    TableVO table = new TableVO();
    table.setTableName("StepStatistic");

    for (RowVO row : stepTable.getRow()) {
      for (ColumnVO column : row.getColumns()) {
        if ("StepUID".equals(column.getName())) {
          String stepUid = column.getValue();
          // A fresh map for each step, so no values carry over from the previous step.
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

  public TableVO getJobStepDM(String jobUid) throws SQLException {

    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    // This one map is reused for every step, so it is emptied after each hit.
    Map<String, Object> record = new HashMap<String, Object>();
    IDBJobStep dbJobStep = new DBJobStep();
    dbJobStep.getRecords(conn, jobUid, records);

    IDBJobStepDM dbJobStepDM = new DBJobStepDM();
    TableVO table = new TableVO();
    table.setTableName("JobStepDM");

    for (Map<String, Object> stepRec : records) {
      // The steps are read again here rather than taken from getJobStep's table.
      String stepUid = (String) stepRec.get("StepUID");
      dbJobStepDM.getRecord(conn, stepUid, record);
      if (record.size() != 0) {
        RowVO row = new RowVO();
        for (int i = 0; i < IDBJobStepDM.COLUMN_NAMES.length; i++) {
          row.addColumn(new ColumnVO(IDBJobStepDM.COLUMN_NAMES[i], record
            .get(IDBJobStepDM.COLUMN_NAMES[i])));
        }
        table.addRow(row);
        // Only a hit puts anything in the map to clear. A miss leaves it empty for the next step.
        record.clear();
      }
    }

    return table;
  }

  public TableVO getJobStream(String jobUid) throws SQLException {
    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    IDBJobStream dbJobStream = new DBJobStream();
    dbJobStream.getRecords(conn, jobUid, records);

    TableVO table = new TableVO();
    table.setTableName("JobStream");

    for (Map<String, Object> record : records) {
      //eliminate orphan data;
      String streamJobUid = (String)record.get("StreamJobUID");
      // Rows for stream jobs outside jobStreamUidSet are skipped. A null StreamJobUID is skipped
      // unless null was added to the set.
      if (!jobStreamUidSet.contains(streamJobUid)) {
        continue;
      }
      
      RowVO row = new RowVO();
      for (int i = 0; i < IDBJobStream.COLUMN_NAMES.length; i++) {
        row.addColumn(new ColumnVO(IDBJobStream.COLUMN_NAMES[i], record
          .get(IDBJobStream.COLUMN_NAMES[i])));
        if ("StreamJobUID".equals(IDBJobStream.COLUMN_NAMES[i])) {
          // Only stream jobs that were kept reach this point. Each one is seeded in the name
          // lookups by uid, flow uid and DAG uid.
          initNameMapByUid((String)record.get(IDBJobStream.COLUMN_NAMES[i]));
          initNameMapByFlowUid((String)record.get(IDBJobStream.COLUMN_NAMES[i]));
          initNameMapByDAGUid((String)record.get(IDBJobStream.COLUMN_NAMES[i]));
        }
      }
      table.addRow(row);
    }

    return table;
  }

  public TableVO getJobDependencyRule(String jobUid) throws SQLException {
    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    IDBJobDependencyRule dbJobDependencyRule = new DBJobDependencyRule();
    dbJobDependencyRule.getRecords(conn, jobUid, records);

    TableVO table = new TableVO();
    table.setTableName("JobDependencyRule");

    for (Map<String, Object> record : records) {
      //eliminate orphan data;
      String depJobUID = (String)(record.get("DepJobUID"));
      // Rows for dependent jobs outside jobDepUidSet are skipped. A null DepJobUID is skipped
      // unless null was added to the set.
      if (!jobDepUidSet.contains(depJobUID)) {
        continue;
      }
      
      RowVO row = new RowVO();
      for (int i = 0; i < IDBJobDependencyRule.COLUMN_NAMES.length; i++) {
        row.addColumn(new ColumnVO(IDBJobDependencyRule.COLUMN_NAMES[i], record
          .get(IDBJobDependencyRule.COLUMN_NAMES[i])));
        
        if ("DepJobUID".equals(IDBJobDependencyRule.COLUMN_NAMES[i])) {
          // Only dependent jobs that were kept are seeded in the uid name lookup.
          initNameMapByUid((String)record.get(IDBJobDependencyRule.COLUMN_NAMES[i]));
        }
      }
      table.addRow(row);
    }

    return table;
  }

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
   * The returned table holds only three index rows, in this order: BusEntity, Category,
   * Job/Flow/DAG. The notification data itself goes into notificationRes, keyed by each uid.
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
   * Registers the notification and list tables for uid in notificationRes. A uid with no
   * notifications is still registered, with an empty list.
   */
  public void initNotification(String uid, String sourceType) throws SQLException {
    Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    Vector<Map<String, Object>> listRecords = new Vector<Map<String, Object>>();
    TableVO notiTable = new TableVO();
    notiTable.setTableName("Notification");
    TableVO notiListTable = new TableVO();
    notiListTable.setTableName("NotificationList");
    
    // Must run before notificationColumnFlag is read below.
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
      
      // Notification rows always take the IDBNotification column set, whatever the flag. Only the
      // list columns follow the flag.
      for(int i=0; i< IDBNotification.COLUMN_NAMES.length;i++)
      {
        row.addColumn(new ColumnVO(IDBNotification.COLUMN_NAMES[i],
            record.get(IDBNotification.COLUMN_NAMES[i])));
      }
      
      String targetUID = (String)(record.get("TargetUID"));
      String targetType = (String)(record.get("TargetType"));
      String targetName = this.getNameByUid(targetUID, targetType);
      // TargetName is added after the stored columns.
      row.addColumn(new ColumnVO("TargetName", targetName));
            
      notiTable.addRow(row);
      
      // listRecords is reused for every notification, so it is emptied before each fetch.
      listRecords.clear();
      String notiUid = (String)record.get("NotificationUID");
      if (notificationColumnFlag) {
        String notiType = (String)record.get("NotificationType");
        // The non-2018 list lookup also needs the notification type.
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
          // A Name column is added only for destination type G (group name) or U (user ID). Any
          // other type gets a list row without Name.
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
    // Empty tables are left out, so the list may hold zero, one or two tables.
    if (notiTable.getRow().size() != 0) {
      tableList.add(notiTable);
    }
    if (notiListTable.getRow().size() != 0) {
      tableList.add(notiListTable);
    }
    notificationRes.add(uid, tableList);
  }
  
  
  /**
   * Always returns exactly one row, built from the single runtime record for the stream job.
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
   * Same layout as getNotification but with one StreamJob index row. The data goes into
   * notificationRes under jobUid.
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
   * Stream job tables use lowercase keys such as targetuid and notificationuid, unlike the job
   * notification tables.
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
      // The fetch returns a new list for each notification, which replaces listRecords.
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
          
          // As for job notifications, only G and U destinations get a Name column.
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
   * Gathers connection UIDs from step and DM XML. It returns one short index row per UID and
   * caches the full connection tables in connectionRes. The set removes duplicates, and HashSet
   * order means row order is not stable between runs.
   */
  public TableVO getStepDMConnection(List<RowVO> stepRows, 
      List<RowVO> stepDMRows, String entityUid) throws SQLException {
    Set<String> connUidList = new HashSet<String>();
    for (RowVO row : stepDMRows) {
      for (ColumnVO column : row.getColumns()) {
        // DM XML is scanned twice, once for plain connections and once for pluginlet connections.
        // It may sit under either column name.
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
    for (String connUid : connUidList) {
      // A UID that is already cached is answered from the cache without a query. This check runs
      // before the "$" check.
      if (connectionRes.isExistUid(connUid)) {
        RowVO onlyUidRow = new RowVO();
        onlyUidRow.addColumn(new ColumnVO("ConnectionUID", connUid));
        onlyUidRow.addColumn(new ColumnVO("ConnectionName", 
                connectionRes.getConnName(connUid)));
        onlyUidRow.addColumn(new ColumnVO("ConnectionType",
                connectionRes.getConnType(connUid)));
        retTable.addRow(onlyUidRow);
      } else {
        // UIDs starting with "$" are resolved against entityUid through getConnAliasTargetInfo.
        // They are never added to connectionRes, so they are resolved again on every call.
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
        
        // record is shared across UIDs and is emptied after each one below.
        dbConnection.getRecord(conn, connUid, record);
        if (record.size() != 0) {
          
          RowVO row = new RowVO();
          
          for(int i=0; i< IDBConnection.COLUMN_NAMES.length;i++)
          {
            row.addColumn(new ColumnVO(IDBConnection.COLUMN_NAMES[i],
                                       record.get(IDBConnection.COLUMN_NAMES[i])));
           
            // The index row is built when the ConnectionUID column comes up, giving one index row
            // per record found.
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
        // Runs even when no record was found. The UID is then cached with a Connection table that
        // has no rows, and no index row is emitted for it.
        connList.add(connTable);
        
        // Relation and category tables are cached together with the connection.
        connList.addAll(getConnectionRelationAndCategory(connUid));
        
        connectionRes.add(connUid, connList);
        
        record.clear();
      }      
    }
    
    return retTable;
  }
}
