package com.lanmeren.trinity.export;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports alias rows for one business entity. When isResourceByUUID is set, the entity and alias
 * targets are matched by the UIDs in the file. Otherwise they are matched by name, and local UIDs
 * are written back into the rows.
 */
public class ImportUtil {

	protected IDBBusEntity dbBusEntity = new DBBusEntity();
	protected IDBConnection dbConnection = new DBConnection();
	protected IDBDomain dbDomain = new DBDomain();
	protected IDBFileSource dbFileSource = new DBFileSource();
	protected IDBFrequency dbFrequency = new DBFrequency();
	protected IDBJCSAgent dbJCSAgent = new DBJCSAgent();
	protected IDBJCSVirtualAgent dbJCSVirtualAgent = new DBJCSVirtualAgent();
	protected IDBObjectAlias dbObjectAlias = new DBObjectAlias();

	protected Connection con;
	protected boolean isResourceByUUID;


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

}
