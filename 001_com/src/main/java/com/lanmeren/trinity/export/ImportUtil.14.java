package com.lanmeren.trinity.export;

import com.lanmeren.trinity.db.IDBAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobGroup;
import com.lanmeren.trinity.db.IDBMetaDatabase;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.db.IDBMutexCategory;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBPluginlet;
import com.lanmeren.trinity.db.IDBPluginletCategory;
import com.lanmeren.trinity.db.IDBRole;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBAccessRight;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobGroup;
import com.lanmeren.trinity.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.db.impl.DBMutex;
import com.lanmeren.trinity.db.impl.DBMutexCategory;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBPluginlet;
import com.lanmeren.trinity.db.impl.DBPluginletCategory;
import com.lanmeren.trinity.db.impl.DBRole;
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamCluster;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamBroker;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamCluster;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.ViewStreamJobFullPathDTO;
import com.lanmeren.trinity.streamjob.service.ViewStreamJobCategoryFullPathService;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the database accessors and the connection used when imported rows are written back into
 * the local tables. The access-right import resolves every exported target against what already
 * exists here before anything is written.
 */
public class ImportUtil {

  /**
   * Maps a "function-" object uid to the name shown in the log. A uid with no entry logs its
   * target as null but is still kept and inserted.
   */
  protected Map<String, String> functionResNameMap = new HashMap<String, String>();

  protected IDBBusEntity dbBusEntity = new DBBusEntity();
  protected IDBJobCategory dbJobCategory = new DBJobCategory();
  protected IDBJob dbJob = new DBJob();
  protected IDBJobFlow dbJobFlow = new DBJobFlow();
  protected IDBJobDAG dbJobDAG = new DBJobDAG();
  protected IDBStreamStreamJob dbStreamJob = DBStreamStreamJob.getInstance();
  protected IDBStreamBroker dbStreamBroker = DBStreamBroker.getInstance();
  protected IDBStreamCluster dbStreamCluster = DBStreamCluster.getInstance();
  protected IDBConnection dbConnection = new DBConnection();
  protected IDBJCSAgent dbJCSAgent = new DBJCSAgent();
  protected IDBJCSVirtualAgent dbJCSVirtualAgent = new DBJCSVirtualAgent();
  protected IDBObjectAlias dbObjectAlias = new DBObjectAlias();
  protected IDBMutex dbMutex = new DBMutex();
  protected IDBMutexCategory dbMutexCategory = new DBMutexCategory();
  protected IDBUser dbUser = new DBUser();
  protected IDBRole dbRole = new DBRole();
  protected IDBAccessRight dbAccessRight = new DBAccessRight();
  protected IDBMetaDatabase dbMetaDatabase = new DBMetaDatabase();
  protected IDBJobGroup dbJobGroup = new DBJobGroup();
  protected IDBPluginlet dbPluginlet = new DBPluginlet();
  protected IDBPluginletCategory dbPluginletCategory = new DBPluginletCategory();

  protected ViewStreamJobCategoryFullPathService streamJobCategoryFullPathService = new ViewStreamJobCategoryFullPathService();

  /**
   * Every lookup, delete and insert in this class runs through this one connection.
   */
  protected Connection con;

  /**
   * When true, exported uids are taken to be valid in this database and are checked as they stand.
   * When false, people and targets are looked up by name and each row's objectuid is rewritten to
   * the local uid.
   */
  protected boolean isResourceByUUID;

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

}
