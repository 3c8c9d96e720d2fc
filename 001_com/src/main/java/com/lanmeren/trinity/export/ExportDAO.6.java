package com.lanmeren.trinity.export;

import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBExcludeFrequency;
import com.lanmeren.trinity.db.IDBExcludeFrequencyList;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgentList;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.db.IDBMutexCategory;
import com.lanmeren.trinity.db.IDBMutexJob;
import com.lanmeren.trinity.db.IDBMutexRelation;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBExcludeFrequency;
import com.lanmeren.trinity.db.impl.DBExcludeFrequencyList;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgentList;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBMutex;
import com.lanmeren.trinity.db.impl.DBMutexCategory;
import com.lanmeren.trinity.db.impl.DBMutexJob;
import com.lanmeren.trinity.db.impl.DBMutexRelation;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.export.vo.ColumnVO;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.AgentResource;
import com.lanmeren.trinity.export.vo.resource.AliasResource;
import com.lanmeren.trinity.export.vo.resource.ExcludeFrequencyResource;
import com.lanmeren.trinity.export.vo.resource.MutexResource;
import com.lanmeren.trinity.export.vo.resource.UserResource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Reads rows for each exported object through conn and files them, as a list of TableVO, in one
 * resource holder per object kind, keyed by the object's uid. The name maps carry business entity,
 * category and job names for referenced DAGs, keyed by DAG uid, and persist across export calls.
 */
public class ExportDAO {
	private Connection conn = null;
	private Map<String, String> jobBusEntityNameMap = new HashMap<String, String>();
	private Map<String, String> jobCategoryNameMap = new HashMap<String, String>();
	private Map<String, String> jobNameMap = new HashMap<String, String>();
	
	private MutexResource mutexRes = new MutexResource();
	private AgentResource agentRes = new AgentResource();
	private ExcludeFrequencyResource excFreqRes = new ExcludeFrequencyResource();
	private AliasResource aliasRes = new AliasResource();
	private UserResource userRes = new UserResource();

	private String agentUid = null;
	private String domainUid = null;
	
	/**
	 * Fills the three name maps for one DAG, at most once per uid. A uid with no DAG record leaves
	 * no entry, so it is queried again on every call. A SQLException is printed and swallowed, so
	 * the export goes on without names for that DAG.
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
			// The same map is reused for the category lookup, so it is cleared first. Otherwise
			// DAG columns would stay mixed in with the category row.
			record.clear();

			IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
			dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
			String busName = (String) record.get("BusEntityName");
			String cateName = (String) record.get("CategoryName");

			// All three maps get an entry for the uid together, even when the category lookup
			// found nothing and the names are null.
			jobBusEntityNameMap.put(dagUid, busName);
			jobCategoryNameMap.put(dagUid, cateName);
			jobNameMap.put(dagUid, dagName);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each mutex yields its tables in this order: Mutex, MutexJob, then MutexRelation and
	 * MutexCategory when present. A uid with no record still gets a Mutex row whose values are all
	 * null.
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
				// Each referenced job also has its names recorded, so the export carries job names
				// as well as uids.
				if ("JobUID".equals(IDBMutexJob.COLUMN_NAMES[i])) {
					initNameMapByUid((String) record.get(IDBMutexJob.COLUMN_NAMES[i]));
				}
			}
			drTable.addRow(dvRow);
		}
		return drTable;
	}

	private List<TableVO> getMutexRelationAndCategory(String mutexUid) throws SQLException {
		List<TableVO> retList = new ArrayList<TableVO>();
		Map<String, Object> record = new HashMap<String, Object>();
		IDBMutexRelation dbMutexRelation = new DBMutexRelation();
		dbMutexRelation.getRecordByMutex(conn, mutexUid, record);
		// A mutex with no relation exports neither MutexRelation nor MutexCategory.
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
		// The category uid is trimmed before the comparison, so a padded "Mutex" value still
		// counts. The "Mutex" category itself is never exported as a MutexCategory table.
		if (!("Mutex".equals(mutexCateUid.trim()))) {
			retList.add(getMutexCategory(mutexCateUid));
		}

		return retList;
	}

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
	 * A physical agent yields one JCSAgent table. A virtual agent yields JCSVirtualAgent with one
	 * row, then JCSVirtualAgentList with one row per member.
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
					// AgentName is inserted right after AgentUID, using one agent lookup per
					// member row. A member with no agent record gets a null name.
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

	public void exportFileSource(List<String> uidList) throws SQLException {
		for (String fsUid : uidList) {
			initFileSource(fsUid);
		}
	}

	/**
	 * Keys are exclude frequency uids. Values map the target kinds "Job", "Flow", "Freq" and "DAG"
	 * to lists of uids.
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
			// A uid with no record is skipped entirely and nothing is added for it.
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

				// The "global" exclude frequency exports no target tables, and its target map is
				// never read.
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
	 * The map must hold non-null lists under all four keys, or a NullPointerException follows. An
	 * empty list omits its table. Tables are returned in the order Job, Flow, DAG, Freq, which is
	 * not the order the lists are read in.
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

			// Each row also carries the frequency's name, which is null when no frequency record
			// exists.
			for (String freqUid : freqList) {
				RowVO row = new RowVO();
				row.addColumn(new ColumnVO("ExcludeFrequencyUID", excFreqUid));
				row.addColumn(new ColumnVO("FrequencyUID", freqUid));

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
	 * Uids with no user record produce no entry. Each user is keyed by the value of the first
	 * column in IDBUser.COLUMN_NAMES.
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

	/**
	 * With no name map, every alias of each listed entity is exported.
	 */
	public void exportAlias(List<String> uidList) throws SQLException {
		exportAlias(uidList, null);
	}

	/**
	 * uidList holds the parent uids of the aliases. uidMap, when given, limits a parent to the
	 * alias names listed for it. A parent absent from uidMap keeps all of its aliases.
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

			// This applies the same filter as the per-entity loop below, so names are fetched only
			// for aliases that will be exported.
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

		// Both lookups write into agentMap, so an "Agent" alias can name a physical or a virtual
		// agent. On a shared uid the virtual agent's name wins because it is written last.
		if (agentUidList.size() > 0) {
			IDBJCSAgent dbAgent = new DBJCSAgent();
			IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();
			dbAgent.getNameByUids(conn, agentUidList, agentMap);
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

		// Each uid is trimmed so that it compares equal to the trimmed parentuid of the alias
		// records.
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
				// A null parentuid becomes the text "null" here, so it matches no ordinary uid
				// instead of throwing.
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
					// parentname goes right after parentuid. It is "" when no business entity was
					// found for the uid.
					if ("parentuid".equals(colName)) {
						String uid = ("" + data).trim();
						if (busEntityMap.containsKey(uid)) {
							row.addColumn(new ColumnVO("parentname", busEntityMap.get(uid)));
						} else {
							row.addColumn(new ColumnVO("parentname", ""));
						}
					}
					// objectname goes right after aliastype. It is null for a known type whose
					// object has no name, and "" for any other type.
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
			// An entity with no exported aliases gets no entry in aliasRes.
			if (aliasTable.getRow().size() != 0) {
				aliasRes.add(busEntityUid, tableList);
			}

		}

	}

}
