package com.lanmeren.trinity.export;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBDomainVariable;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.IDBJobVariableVersion;
import com.lanmeren.trinity.db.IDBMetaDatabase;
import com.lanmeren.trinity.db.IDBMetaTable;
import com.lanmeren.trinity.db.IDBMetaTableLayout;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.db.IDBNotificationList2018;
import com.lanmeren.trinity.db.IDBPluginlet;
import com.lanmeren.trinity.db.IDBPluginletCategory;
import com.lanmeren.trinity.db.IDBPluginletRelation;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBDomainVariable;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobVariable;
import com.lanmeren.trinity.db.impl.DBJobVariableVersion;
import com.lanmeren.trinity.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.db.impl.DBMetaTable;
import com.lanmeren.trinity.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.db.impl.DBMutex;
import com.lanmeren.trinity.db.impl.DBNotificationList2018;
import com.lanmeren.trinity.db.impl.DBPluginlet;
import com.lanmeren.trinity.db.impl.DBPluginletCategory;
import com.lanmeren.trinity.db.impl.DBPluginletRelation;
import com.lanmeren.trinity.export.vo.ColumnVO;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.MetaDatabaseResource;
import com.lanmeren.trinity.export.vo.resource.PluginletResource;
import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBApiAuth;
import com.lanmeren.trinity.streamjob.db.IDBApiAuthRelation;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobCategory;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobVersion;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBApi;
import com.lanmeren.trinity.streamjob.db.impl.DBApiAuth;
import com.lanmeren.trinity.streamjob.db.impl.DBApiAuthRelation;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobCategory;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobVersion;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Builds export tables from the instance connection and gathers them into the pluginlet and meta
 * database resources. It also caches entity, job and stream job names and records which optional
 * columns exist. All of this state lives for the whole instance.
 */
public class ExportDAO {
	private Connection conn;
	private Set<String> variableSet = new HashSet<>();
	private Map<String, String> tempNameMap = new HashMap<>();
	private MetaDatabaseResource metaDBRes = new MetaDatabaseResource();
	
	private PluginletResource pluginletRes = new PluginletResource();
	private boolean checkHoliday = false;
	private boolean holidayColumnFlag = false;
	private boolean checkNotificationColumn = false;
	private boolean notificationColumnFlag = false;
	
	// type: E = bus entity, G = category, J = job, F = job flow
	private String getNameByUid(String uid, String type) {
		// The cache is keyed by uid alone and is shared with getStreamJobNameByUid, so one uid
		// maps to one name whatever type is asked for.
		if (tempNameMap.containsKey(uid)) {
			return tempNameMap.get(uid);
		}
		Map<String, Object> record = new HashMap<>();
		try {
			if ("E".equals(type)) {
				IDBBusEntity dbBusEntity = new DBBusEntity();
				dbBusEntity.getRecord(conn, uid, record);
				if (record.size() == 0) {
					// Empty results are never cached, so a missing uid is looked up again on every
					// call.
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
				// The category path is "entity/category", for example "Sales/Daily". Job and flow
				// paths add a third part, as in "Sales/Daily/LoadOrders".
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

	public void exportMetaDB(List<String> uidList) throws SQLException {
		IDBMetaDatabase dbMetaDatabase = new DBMetaDatabase();
		IDBMetaTable dbMetaTable = new DBMetaTable();
		IDBMetaTableLayout dbMetaTableLayout = new DBMetaTableLayout();
		for (String uid : uidList) {
			List<TableVO> tableList = new ArrayList<>();
			Map<String, Object> dbRecord = new HashMap<>();
			dbMetaDatabase.getRecord(conn, uid, dbRecord);
			// A uid with no MetaDatabase record is skipped and gets no resource entry.
			if (dbRecord.size() == 0) {
				continue;
			}
			RowVO dRow = new RowVO();
			// Columns follow COLUMN_NAMES order; a name missing from the record exports as null.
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
			// MetaTable is added only when the database has tables, and MetaTableLayout only when
			// those tables have at least one column row.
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

					// Layout rows for every table go into one shared MetaTableLayout table. They
					// are linked back to their table only by the columns they carry.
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
		Set<String> dbVariableList = new HashSet<>();
		Vector<Map<String, Object>> varRecords = new Vector<>();
		try {
			IDBDomainVariable dbdomainVariable = new DBDomainVariable();
			IDBBusEntityVariable dbBusEntityVariable = new DBBusEntityVariable();
			IDBJobCategoryVariable dbJobCategoryVariable = new DBJobCategoryVariable();
			IDBJobVariableVersion dbJobVariableVer = new DBJobVariableVersion();
			IDBJobVariable dbJobVariable = new DBJobVariable();

			// Variable names are gathered from global, then domain, entity, category and job level
			// into one set. Order does not matter because only membership is checked.
			dbdomainVariable.getRecordsByUID(conn, "global", varRecords);
			for (Map<String, Object> varRecord : varRecords) {
				// Concatenating with "" turns a null name into the string "null" instead of
				// failing.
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

			// With isVersion set, job-level variables are read from the versioned table for jobUid
			// instead of the current one.
			if (isVersion) {
				dbJobVariableVer.getRecord(conn, jobUid, varRecords);
			} else {
				dbJobVariable.getRecordsByUID(conn, jobUid, varRecords);
			}
			for (Map<String, Object> varRecord : varRecords) {
				dbVariableList.add("" + varRecord.get("VariableName"));
			}

			// variableSet is never cleared, so it keeps growing across calls. If any lookup
			// throws, nothing from this call is added.
			for (String var : usedVar) {
				if (dbVariableList.contains(var)) {
					variableSet.add(var);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void check(Connection con) {
//		The jobexecution table might not have the holidayuid column
		if (checkHoliday) {
			return;
		}
		try {
			// The result is cached after the first probe, so the column check runs once per
			// instance.
			holidayColumnFlag = checkHolidayColumnExist(con);
			checkHoliday = true;
		} catch (SQLException e) {
		}
	}

	public boolean checkHolidayColumnExist(Connection con) throws SQLException {
		// Any SQLException from this probe counts as "column missing", including syntax errors.
		// "limit 1" keeps the probe to at most one row.
		String sql = "SELECT holidayuid FROM jobexecution limit 1";
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sql);
			ps.executeQuery();
			// No rows are read; the query only has to succeed. Closing the statement in finally
			// also closes its result set.
			return true;
		} catch (SQLException e) {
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
	
	private void checkNotification() {
		//The notification list table might not have the notification type column
		if (checkNotificationColumn) {
			return;
		}
		
		// This uses its own connection from ConnectionUtil, not the instance connection, and
		// closes it before returning.
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			IDBNotificationList2018 dbNotificationList2018 = new DBNotificationList2018();
			notificationColumnFlag = dbNotificationList2018.checkNotificationTypeColumnExist(conn);
			// The flag is only set on success, so a failed probe is retried on the next call.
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
			// The Pluginlet table is always the first entry, even with no row when the uid is not
			// found.
			pluginletList.add(pluginletTable);

			pluginletList.addAll(getPluginletRelationAndCategory(pluginletUid));

			pluginletRes.add(pluginletUid, pluginletList);
			// The record map is reused for every uid. Clearing it here means the next size check
			// sees only that uid's lookup.
			record.clear();
		}
	}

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
			// A category uid of "Pluginlet" after trimming gets no PluginletCategory table. A
			// missing key becomes "null", which still goes on to the category lookup.
			if(!"Pluginlet".equals(pluginletCateUid.trim())) {
				retList.add(getPluginletCategory(pluginletCateUid));
			}
		}
		return retList;
	}

	private TableVO getPluginletCategory(String pluginletCateUid) throws SQLException {
		Map<String, Object> record = new HashMap<>();
		IDBPluginletCategory dbPluginletCategory = new DBPluginletCategory();
		dbPluginletCategory.getRecord(conn, pluginletCateUid, record);
		// One row is always added; if the category is not found, every column value is null.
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
			// Each mutex is prepended, so the list comes out in reverse record order. For records
			// (A, u1) then (B, u2) the value is "B@,@u2@;@A@,@u1@;@".
			mutexList = name + "@,@" + uid + "@;@" + mutexList;
		}
		
		// This single row is always added; a job with no mutexes exports MutexList as an empty
		// string.
		row.addColumn(new ColumnVO("MutexList",mutexList));
		table.addRow(row);
		return table;

	}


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

	public TableVO getVersionStreamJob(String streamjobuid,int version) throws SQLException {
		Map<String, Object> record = new HashMap<>();
		IDBStreamJobVersion dbJobVersion = DBStreamJobVersion.getInstance();
		record = dbJobVersion.getRecord(conn, streamjobuid, version);
		TableVO table = new TableVO();
		// The versioned export uses the same table name and column list as the live stream job, so
		// both produce the same shape.
		table.setTableName("streamjob.streamjob");
		RowVO row = new RowVO();
		for (int i = 0; i < IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES[i], record.get(IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES[i])));
		}
		table.addRow(row);
		return table;
	}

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

	public TableVO getStreamApiAuthRelation(String streamApiUid) throws SQLException {
		IDBApiAuthRelation dbApiAuthRelation = DBApiAuthRelation.getInstance();
		List<Map<String, Object>> relations = dbApiAuthRelation.getByApi(conn, streamApiUid);
		// Callers must handle null here: an api with no auth relations gets no table at all, not
		// an empty one.
		if(relations.size() == 0) {
			return null;
		}
		TableVO table = new TableVO();
		table.setTableName("streamjob.apiauthrelation");
		// Collectors.toMap throws IllegalStateException if two relations share an authuid, so each
		// auth may be linked to this api at most once.
		Map<String, Map<String, Object>> relationMap = relations.stream().collect(Collectors.toMap(relation -> (String)relation.get("authuid"), (relation) -> relation));
		IDBApiAuth dbApiAuth = DBApiAuth.getInstance();
		List<Map<String, Object>> authes = dbApiAuth.get(conn, relationMap.keySet());
		for(Map<String, Object> auth : authes) {
			String authuid = (String)auth.get("authuid");
			Map<String, Object> relation = relationMap.get(authuid);
			// Auth records with no matching relation are dropped, so the row count can be lower
			// than the number of auths returned.
			if(relation == null) {
				continue;
			}
			RowVO row = new RowVO();

			// The auth name comes first, then the relation's own columns in the map's iteration
			// order.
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
