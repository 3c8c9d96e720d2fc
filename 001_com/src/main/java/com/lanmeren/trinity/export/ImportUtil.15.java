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
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.ViewStreamJobFullPathDTO;
import com.lanmeren.trinity.streamjob.service.ViewStreamJobCategoryFullPathService;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ImportUtil{
  
	/**
	 * This maps "function-" object UIDs to the names shown in the permission log.
	 */
	protected Map<String, String> functionResNameMap = new HashMap<String, String>();
	
    protected IDBBusEntity dbBusEntity = new DBBusEntity();
    protected IDBJobCategory dbJobCategory = new DBJobCategory();
    protected IDBJob dbJob = new DBJob();
    protected IDBJobFlow dbJobFlow = new DBJobFlow();
    protected IDBJobDAG dbJobDAG = new DBJobDAG();
    protected IDBStreamStreamJob dbStreamJob = DBStreamStreamJob.getInstance();
    protected IDBConnection dbConnection = new DBConnection();
    protected IDBJCSAgent dbJCSAgent = new DBJCSAgent();
    protected IDBJCSVirtualAgent dbJCSVirtualAgent = new DBJCSVirtualAgent();    		
    protected IDBObjectAlias dbObjectAlias = new  DBObjectAlias();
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
	 * Every lookup, deletion and insert in this class uses this connection.
	 */
	protected Connection con;

    /**
     * When true, imported UIDs are used as they are. When false, people and objects are resolved
     * by name.
     */
    protected boolean isResourceByUUID;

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
}
