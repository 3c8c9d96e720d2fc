package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBFrequencyList;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBWorkingCalendar;
import com.lanmeren.trinity.db.IDBWorkingCalendarList;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBFrequencyList;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBWorkingCalendar;
import com.lanmeren.trinity.db.impl.DBWorkingCalendarList;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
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
import java.util.Vector;

/**
 * Imports exported resource rows over the shared connection con. The column-type lists are keyed
 * by lower-case table name and hold lower-case column names. The replace maps send an imported uid
 * to the uid it is stored under here.
 */
public class ImportUtil {
	protected Map<String, List<String>> tablePK = new HashMap<String, List<String>>();
	protected Map<String, List<String>> tableIntegerColumn = new HashMap<String, List<String>>();
	protected Map<String, List<String>> tableBigIntegerColumn = new HashMap<String, List<String>>();
	protected Map<String, List<String>> tableTimestampColumn = new HashMap<String, List<String>>();
	protected Map<String, List<String>> tableBooleanColumn = new HashMap<String, List<String>>();

	/**
	 * insertTable and updateTable apply the connection and pluginlet maps to every value they
	 * write. The frequency and working calendar maps are filled as those resources are matched or
	 * re-keyed.
	 */
	protected Map<String, String> connUidReplaceMap = new HashMap<String, String>();
	protected Map<String, String> frequencyUidReplaceMap = new HashMap<String, String>();
	protected Map<String, String> wcalendarUidReplaceMap = new HashMap<String, String>();
	protected Map<String, String> pluginletUidReplaceMap = new HashMap<String, String>();

	protected Map<String, String> resourceObjectMsg = new HashMap<String, String>();
	/**
	 * Entries are "WC" plus the calendar uid. On a repeat call, checkWCalendarResource returns the
	 * message cached in resourceObjectMsg instead of importing the same calendar twice in one run.
	 */
	protected List<String> alreadyInsert = new ArrayList<String>(); 
	protected List<String> alreadyUpdate = new ArrayList<String>(); 

	protected IDBFrequency dbFrequency = new DBFrequency();
	protected IDBFrequencyList dbFrequencyList = new DBFrequencyList();
	protected IDBWorkingCalendar dbWorkingCalendar = new DBWorkingCalendar();
	protected IDBWorkingCalendarList dbWorkingCalendarList = new DBWorkingCalendarList();
	protected IDBJCSAgent dbJCSAgent = new DBJCSAgent();
	protected IDBJCSVirtualAgent dbJCSVirtualAgent = new DBJCSVirtualAgent();
	protected IDBObjectAlias dbObjectAlias = new DBObjectAlias();

	/**
	 * Timestamp strings must match this pattern. SimpleDateFormat is not thread-safe, so one
	 * instance must not be shared by concurrent imports.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected Connection con;
	protected boolean isResourceByUUID;
	protected String frequencyWCalendarUid;

	protected CheckAccessRight accessRight;
	
	/**
	 * Cleared after the first permission refusal, so the message is reported only once per
	 * instance.
	 */
	private boolean isFirstImportResWCalendar = true;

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
	}

}
