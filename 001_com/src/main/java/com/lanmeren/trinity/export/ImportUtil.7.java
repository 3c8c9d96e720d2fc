package com.lanmeren.trinity.export;

import com.lanmeren.trinity.db.IDBAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgentList;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.impl.DBAccessRight;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgentList;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Writes imported rows (agents, virtual agents, bus entities, categories) into the database on
 * con. It keeps UIDs unique and records UID substitutions in agentUidReplaceMap.
 */
public class ImportUtil {

	/**
	 * Maps an imported agent or virtual agent UID to the UID used in the target database. Entries
	 * are added only in name mode (isResourceByUUID false): either an existing UID found by name,
	 * or a fresh UUID after a UID collision.
	 */
	protected Map<String, String> agentUidReplaceMap = new HashMap<>();
    protected IDBBusEntity dbBusEntity = new DBBusEntity();
    protected IDBJobCategory dbJobCategory = new DBJobCategory();
    protected IDBJCSAgent dbJCSAgent = new DBJCSAgent();
    protected IDBJCSVirtualAgent dbJCSVirtualAgent = new DBJCSVirtualAgent();
    protected IDBJCSVirtualAgentList dbJCSVirtualAgentList = new DBJCSVirtualAgentList();
    protected IDBAccessRight dbAccessRight = new DBAccessRight();
    /**
     * Used by every lookup and delete here, so it must be set before any method is called.
     */
    protected Connection con;

    /**
     * True: agents and virtual agents are matched by the uid argument. False: they are matched by
     * the name in the import data.
     */
    protected boolean isResourceByUUID;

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
							String agentuid = (String) row.getMapColumns().get("agentuid");
							String agentname = (String) row.getMapColumns().get("agentname");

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
							String agentname = (String) row.getMapColumns().get("agentname");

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

}
