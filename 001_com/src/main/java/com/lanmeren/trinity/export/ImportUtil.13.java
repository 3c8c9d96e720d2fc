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

public class ImportUtil {
	/**
	 * Maps "function-" resource UIDs to the label shown in the import log.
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
	protected Connection con;
	/**
	 * Selects whether imported rows are matched by their exported UIDs (true) or resolved by name
	 * in the target database (false). con must be set before any import method runs.
	 */
	protected boolean isResourceByUUID;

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
}
