package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.dao.impl.VersionControlImpl;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBConnectionCategory;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBConnectionCategory;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ImportUtil {

	protected Map<String, List<String>> tablePK = new HashMap<>();

	protected Map<String, List<String>> tableIntegerColumn = new HashMap<>();

	protected Map<String, List<String>> tableBigIntegerColumn = new HashMap<>();

	protected Map<String, List<String>> tableTimestampColumn = new HashMap<>();

	protected Map<String, List<String>> tableBooleanColumn = new HashMap<>();

	protected Map<String, String> connUidReplaceMap = new HashMap<>();

	protected Map<String, String> resourceObjectMsg = new HashMap<>();

	protected List<String> alreadyInsert = new ArrayList<>();

	protected List<String> alreadyUpdate = new ArrayList<>();

	protected Map<String, String> functionResNameMap = new HashMap<>();

	protected IVersionControl versionControl = new VersionControlImpl();

	protected IDBBusEntity dbBusEntity = new DBBusEntity();
	
	protected IDBJobCategory dbJobCategory = new DBJobCategory();
	
	protected IDBJob dbJob = new DBJob();
	
	protected IDBJobFlow dbJobFlow = new DBJobFlow();

	protected IDBJobDAG dbJobDAG = new DBJobDAG();
	
	protected IDBConnection dbConnection = new DBConnection();

	protected IDBConnectionCategory dbConnCatetgory = new DBConnectionCategory();

	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected Connection con;

	protected boolean isResourceByUUID;

	protected CheckAccessRight accessRight;

	private boolean isFirstImportResConnection = true;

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
						conName = (String) table.getRow().get(0).getMapColumns().get("connectionname");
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
						conName = (String) table.getRow().get(0).getMapColumns().get("connectionname");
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
					conName = (String) table.getRow().get(0).getMapColumns().get("connectionname");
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

}
