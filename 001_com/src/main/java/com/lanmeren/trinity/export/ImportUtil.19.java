package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBMetaDatabase;
import com.lanmeren.trinity.db.IDBMetaTable;
import com.lanmeren.trinity.db.IDBMetaTableLayout;
import com.lanmeren.trinity.db.IDBMetatableLayoutHistory;
import com.lanmeren.trinity.db.IDBWorkingCalendar;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.db.impl.DBMetaTable;
import com.lanmeren.trinity.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.db.impl.DBMetatableLayoutHistory;
import com.lanmeren.trinity.db.impl.DBWorkingCalendar;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.jfdserver.Context;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 *import utilities
 */
public class ImportUtil  {
	/**
	 * filesource replace map contains  key -- oldUID  value -- newUID
	 */
	protected Map<String,String> filesourceUidReplaceMap = new HashMap<String,String>();

	/**
	 * resource message map contains key -- resource key  value -- result message of importing that resource
	 */
	protected Map<String,String> resourceObjectMsg = new HashMap<String,String>();
	/**
	 * the resources list which already inserted successfully
	 */
	protected List<String> alreadyInsert = new ArrayList<String>();
	/**
	 * the resources list which already updated successfully
	 */
	protected List<String> alreadyUpdate = new ArrayList<String>();	
	/**
	 * job DB persistence service
	 */
	protected IDBJob dbJob = new DBJob();
	
	protected IDBJobFlow dbJobFlow = new DBJobFlow();
	
	protected IDBJobDAG dbJobDAG = new DBJobDAG();	
	
	protected IDBStreamStreamJob dbStreamJob = DBStreamStreamJob.getInstance();
	
	/**
	 * file source DB persistence service
	 */
	protected IDBFileSource dbFileSource = new DBFileSource();
	/**
	 * Working calendar DB persistence service
	 */
	protected IDBWorkingCalendar dbWorkingCalendar = new DBWorkingCalendar();
	/**
	 * business entity category DB persistence service
	 */
	protected IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
	
	/**
	 * meta database DB persistence service
	 */	
	protected IDBMetaDatabase dbMetaDatabase = new DBMetaDatabase();
	protected IDBMetaTable dbMetaTable = new DBMetaTable();
	protected IDBMetaTableLayout dbMetaTableLayout = new DBMetaTableLayout();
	protected IDBMetatableLayoutHistory dbMetaTableLayoutHistory = new DBMetatableLayoutHistory();
	
	/**
	 * DB connection
	 */
	protected Connection con;
	/**
	 * if the import source resources are by UUID or by name
	 */
	protected boolean isResourceByUUID;
	/**
	 * the accessRight of the importing user
	 */
	protected CheckAccessRight accessRight;

	private boolean isFirstImportResGroup=true;
	
	/**
	 * Finds the UID of the job, job flow or job DAG named targetName in the category, trying them
	 * in that order so the first match wins. Whichever kind matched, the UID is returned under
	 * "JobFlowUID", and it is "" when none matched. On SQLException the exception is only printed
	 * and the map may be empty or partly filled.
	 */
	private Map<String,String> getTargetDBUid( String targetCategoryUid, String targetName){
		Map<String,String> retMap=new HashMap<String,String>();
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String busUid="";
			String jfUid="";
			
			dbJob.getRecordByNameInCategory(con, targetCategoryUid, targetName, record);
			if(record.size()!=0){
				jfUid=(String)record.get("JobUID");
			}else{
				
				dbJobFlow.getRecordByNameInCategory(con, targetCategoryUid, targetName, record);
				if(record.size()!=0){
					jfUid=(String)record.get("JobFlowUID");
				}else{
					dbJobDAG.getRecordByNameInCategory(con, targetCategoryUid, targetName, record);
					if(record.size()!=0){
						jfUid=(String)record.get("JobDAGUID");
					}
				}
				
			}
			// The record still holds the matched job row, so it must be emptied before the
			// category lookup reuses it.
			record.clear();
			dbBusEntityCategory.getRecordByCategory(con, targetCategoryUid, record);
			busUid=(String)record.get("BusEntityUID");
			
			retMap.put("BusEntityUID", busUid);
			retMap.put("CategoryUID", targetCategoryUid);
			retMap.put("JobFlowUID", jfUid);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return retMap;
	}
	
	/**
	 * Returns "" as "JobUID" when no stream job has that name. The lookup returns a fresh map
	 * whose key is the lowercase "jobuid".
	 */
	private Map<String,String> getStreamJobTargetDBUid( String targetCategoryUid, String targetName){
		Map<String,String> retMap=new HashMap<String,String>();
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			
			String jfUid="";
			
			record = dbStreamJob.getRecordByNameInCategory(con, targetCategoryUid, targetName);
			if(record.size()!=0){
				jfUid=(String)record.get("jobuid");
			}
			
			retMap.put("CategoryUID", targetCategoryUid);
			retMap.put("JobUID", jfUid);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return retMap;
	}		
	
	
	/**
	 * check if a wc name exist
	 * @param wcName
	 * @return true if the name exists
	 */
	public boolean checkWCalendarNameExist(String wcName){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			dbWorkingCalendar.getRecordByName(con, wcName, record);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Returns false also when the query throws.
		return record.size()==0?false:true;
	}
	/**
	 * check meta database resource and update
	 * <p> do corresponding tasks on overwrite/update/insert
	 * @param resourceUtil
	 * @param opt a <code>OptionSetting</code> object 
	 * @param metaDBUid
	 * @return the resource update result, such as "\t+MetaDatabase [name] add success.\n"
	 */
	public String checkMetaDBResource(ImportXMLUtil resourceUtil,OptionSetting opt,String metaDBUid){
		StringBuffer sb= new StringBuffer();
		// Without add or modify rights on metadata, only the first refused group gets the message.
		// Every later call returns "", so the refusal is reported once per ImportUtil.
		if(!accessRight.checkAddRight("function-metadata") && !accessRight.checkModifyRight("function-metadata") ){
			if(isFirstImportResGroup)
			{
				isFirstImportResGroup=false;
				return "\t-You don't have permission to add/update meta database.\n";
			}else{
				return "";
			}
		}
		Integer type=opt.getMetaDBMode();
		List<TableVO> tables = resourceUtil.getMetaDB(metaDBUid);
		
		if(OptionSetting.OVERWRITE==type){
			// Overwrite and update share the "MetaDB"+uid key in alreadyUpdate, while insert uses
			// alreadyInsert. A repeated call for the same meta database returns the stored message
			// instead of importing it again.
			if(alreadyUpdate.contains("MetaDB"+metaDBUid)){
				return resourceObjectMsg.get("MetaDB"+metaDBUid);
			}
			sb.append(overwriteMetaDB(tables, metaDBUid));
			alreadyUpdate.add("MetaDB"+metaDBUid);
		}else if(OptionSetting.UPDATE==type){
			if(alreadyUpdate.contains("MetaDB"+metaDBUid)){
				return resourceObjectMsg.get("MetaDB"+metaDBUid);
			}
			sb.append(updateMetaDB(tables, metaDBUid));
			alreadyUpdate.add("MetaDB"+metaDBUid);
		}else if(OptionSetting.NO_CHANGE==type){
			return "";
		}else{
			if(alreadyInsert.contains("MetaDB"+metaDBUid)){
				return resourceObjectMsg.get("MetaDB"+metaDBUid);
			}
			sb.append(insertMetaDB(tables, metaDBUid));
			alreadyInsert.add("MetaDB"+metaDBUid);
		}
		resourceObjectMsg.put("MetaDB"+metaDBUid, sb.toString());
		return sb.toString();
	}
	
	private String overwriteMetaDB(List<TableVO> tables,String uid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {		
			String metaDBName ="";
			for(TableVO table:tables){
				String tableName=table.getTableName();
				if("MetaDatabase".equals(tableName)){
					// The name comes from the first MetaDatabase row, and stays "" when the file
					// has no MetaDatabase table. An empty row list there throws
					// IndexOutOfBoundsException, which this method does not catch.
					metaDBName = table.getRow().get(0).getMapColumns().get("metadatabasename");
					break;
				}					
			}			
			String targetUid="";
			// By UUID the target must exist under the file's UID. By name the target UID is taken
			// from the stored record with the same name.
			if(isResourceByUUID){
				dbMetaDatabase.getRecord(con, uid, record);
				if(record.size()==0){
					return "\t-MetaDatabase ["+metaDBName+"] does not exist, can not be overwrite.\n";
				}
				targetUid=uid;
			}else{
				Map<String, Object> dmrecord = new HashMap<String, Object>();
				dbMetaDatabase.getRecordByName(con, metaDBName, dmrecord);
				if(dmrecord.size()==0){
					return "\t-MetaDatabase ["+metaDBName+"] does not exist, can not be overwrite.\n";
				}else{
					String targetMetaDatabaseUID=dmrecord.get("MetaDatabaseUID").toString();
					targetUid=targetMetaDatabaseUID;
				}			
			}
						
			// The stored meta database, its tables and their layouts are removed before the file
			// contents are inserted. Any exception here is only printed, and the inserts still
			// run.
			try {	
				dbMetaDatabase.delete(con, targetUid);			
				dbMetaTable.deleteIncludeMetaTableLayoutByDB(con, targetUid);		
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Every MetaTable gets a new UUID and version 1, and layout rows are repointed through
			// the old-to-new map. A MetaTable table must come before MetaTableLayout in the list;
			// otherwise its layouts keep the UID from the file.
			Map<String,String> tableUidMap = new HashMap<String,String>();
			for(TableVO table:tables){
				String tablename = table.getTableName();
				
				for(RowVO row:table.getRow()){
					Map<String, String> columnMap=row.getMapColumns();
					// Only rows that carry a metadatabaseuid column are repointed to the target.
					if(columnMap.get("metadatabaseuid")!=null){
						columnMap.put("metadatabaseuid", targetUid);
					}
					if("MetaTable".equals(tablename)){
						String oldTableUid=columnMap.get("metatableuid");
						String newTableUid=UUID.randomUUID().toString();
						columnMap.put("metatableuid", newTableUid);
						tableUidMap.put(oldTableUid, newTableUid);
						columnMap.put("versionnumber", "1");
					}else if("MetaTableLayout".equals(tablename)){
						String oldTableUid=columnMap.get("metatableuid");
						String newTableUid=tableUidMap.get(oldTableUid);
						if(newTableUid!=null){
							columnMap.put("metatableuid", newTableUid);
						}				
					}
					insertTable(tablename,columnMap);
				}
			}			
			return "\t+MetaDatabase ["+metaDBName+"] overwrite success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	private String updateMetaDB(List<TableVO> tables,String uid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String metaDBName ="";
			for(TableVO table:tables){
				String tableName=table.getTableName();
				if("MetaDatabase".equals(tableName)){
					metaDBName = table.getRow().get(0).getMapColumns().get("metadatabasename");
					break;
				}					
			}
			String targetUid="";
			if(isResourceByUUID){
				dbMetaDatabase.getRecord(con, uid, record);
				if(record.size()==0){
					return "\t-MetaDatabase ["+metaDBName+"] does not exist, can not be update.\n";
				}
				targetUid=uid;
			}else{
				Map<String, Object> dmrecord = new HashMap<String, Object>();
				dbMetaDatabase.getRecordByName(con, metaDBName, dmrecord);
				if(dmrecord.size()==0){
					return "\t-MetaDatabase ["+metaDBName+"] does not exist, can not be update.\n";
				}else{
					String targetMetaDatabaseUID=dmrecord.get("MetaDatabaseUID").toString();
					targetUid=targetMetaDatabaseUID;
				}			
			}			
			Vector<Map<String, Object>> metaTableRecords = new Vector<Map<String, Object>>();		
			Map<String,Map<String, Object>> dbMetaTableMap=new HashMap<String,Map<String, Object>>();
			Map<String,Vector<Map<String, Object>>> dbMetaTableLayoutMap=new HashMap<String,Vector<Map<String, Object>>>();
			Map<String,TableVO> tableLayoutMap=new HashMap<String,TableVO>();
			// The MetaDatabase row is deleted and reinserted. Existing tables are indexed by
			// MetaTableName, so a file table matches a stored one by name, not by UID. Stored
			// tables with no namesake in the file are left in place. Any exception here is only
			// printed and the update continues.
			try {	
				dbMetaDatabase.delete(con, targetUid);
								
				dbMetaTable.getRecordsByDB(con, targetUid, metaTableRecords);
				for(Map<String, Object> tableRecord: metaTableRecords){
					Vector<Map<String, Object>> tableLayoutRecords = new Vector<Map<String, Object>>();
					String tableName=(String)tableRecord.get("MetaTableName");
					String tableUid=(String)tableRecord.get("MetaTableUID");
					dbMetaTableLayout.getRecords(con, tableUid, tableLayoutRecords);
					
					dbMetaTableMap.put(tableName, tableRecord);
					if(tableLayoutRecords.size()!=0){
						dbMetaTableLayoutMap.put(tableName, tableLayoutRecords);
					}
				}							
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// group the layout rows from the file by their meta table uid
			for(TableVO table:tables){
				String tablename = table.getTableName();
				if("MetaTableLayout".equals(tablename)){
					List<RowVO> rows=table.getRow();
					if(rows!=null&&rows.size()!=0){
						for(RowVO row:rows){
							String tableuid=row.getMapColumns().get("metatableuid");
							TableVO layoutTable=tableLayoutMap.get(tableuid);
							if(layoutTable==null){
								layoutTable=new TableVO("MetaTableLayout");
								tableLayoutMap.put(tableuid, layoutTable);
							}
							layoutTable.addRow(row);
						}
					}
					
				}
			}					
			
			for(TableVO table:tables){
				String tablename = table.getTableName();
				if("MetaTableLayout".equals(tablename)){
					continue;
				}					
				for(RowVO row:table.getRow()){
					Map<String, String> columnMap=row.getMapColumns();
					if("MetaTable".equals(tablename)){
						String fileTableName=columnMap.get("metatablename");
						Map<String, Object> dbTableRecord = dbMetaTableMap.get(fileTableName);
						// A table that is new by name gets a fresh UUID and version 1, and its
						// layout rows follow it.
						if(dbTableRecord==null){
							String oldTableUid=columnMap.get("metatableuid");
							String newTableUid=UUID.randomUUID().toString();
							columnMap.put("metatableuid", newTableUid);
							columnMap.put("versionnumber", "1");
							TableVO layoutTable=tableLayoutMap.get(oldTableUid);
							if(layoutTable!=null){
								for(RowVO layoutRow:layoutTable.getRow()){
									Map<String, String> layoutColumnMap=layoutRow.getMapColumns();
									layoutColumnMap.put("metatableuid", newTableUid);
									insertTable(layoutTable.getTableName(),layoutColumnMap);
								}
							}								
						}else{
							// A table that already exists by name keeps its stored UID. Its old
							// row is deleted so the file row can be inserted in its place.
							String dbTableUid=(String)dbTableRecord.get("MetaTableUID");
							// The existing layout is archived under the current version, and the
							// replacement row takes the next one. For example, a stored version 3
							// is written to history as 3 and the new row is inserted as 4.
							Integer ver=(Integer)dbTableRecord.get("VersionNumber");
							Vector<Map<String, Object>> dbTableLayoutRecords=dbMetaTableLayoutMap.get(fileTableName);
							dbMetaTableLayoutHistory.insertVersion(con, ver, dbTableLayoutRecords);
							dbMetaTable.delete(con, dbTableUid);
							String oldTableUid=columnMap.get("metatableuid");
							columnMap.put("metatableuid", dbTableUid);
							columnMap.put("versionnumber", ""+(ver+1));
							TableVO layoutTable=tableLayoutMap.get(oldTableUid);
							if(layoutTable!=null){
								for(RowVO layoutRow:layoutTable.getRow()){
									Map<String, String> layoutColumnMap=layoutRow.getMapColumns();
									layoutColumnMap.put("metatableuid", dbTableUid);
									insertTable(layoutTable.getTableName(),layoutColumnMap);
								}
							}								
						}
					}
					if(columnMap.get("metadatabaseuid")!=null){
						columnMap.put("metadatabaseuid", targetUid);
					}					
					insertTable(tablename,columnMap);
				}
			}			
			return "\t+MetaDatabase ["+metaDBName+"] update success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private String insertMetaDB(List<TableVO> tables,String uid){		
		Map<String, Object> record = new HashMap<String, Object>();
		try {		
			String name ="";
			String dbuid="";
			// By UUID the add is refused if the UID exists, reporting the stored name, or if the
			// file's name is already used. Otherwise the file's UID is kept.
			if(isResourceByUUID){
				dbMetaDatabase.getRecord(con, uid, record);					
				if(record.size()!=0){
					name=record.get("Name").toString();					
					return "\t-MetaDatabase ["+name+"] already exist, can not add.\n";
				}else{						
					for(TableVO table:tables){
						String tableName=table.getTableName();
						if("MetaDatabase".equals(tableName)){
							name = table.getRow().get(0).getMapColumns().get("metadatabasename");
							break;
						}							
					}
					Map<String, Object> dmrecord = new HashMap<String, Object>();
					dbMetaDatabase.getRecordByName(con, name, dmrecord);
					if(dmrecord.size()!=0){
						return "\t-MetaDatabase ["+name+"] name duplicate, can not be add.\n";
					}else{
						dbuid=uid;
					}
				}
			}else{
				for(TableVO table:tables){
					String tableName=table.getTableName();
					if("MetaDatabase".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("metadatabasename");
						dbuid = table.getRow().get(0).getMapColumns().get("metadatabaseuid");
						break;
					}							
				}
				// By name the add is refused if the name exists. If only the file's UID is taken,
				// a new random UID is used instead.
				record.clear();
				dbMetaDatabase.getRecordByName(con, name, record);
				if(record.size()!=0){
					return "\t-MetaDatabase ["+name+"] already exist, can not be add.\n";
				}else{
					record.clear();
					dbMetaDatabase.getRecord(con, dbuid, record);
					if(record.size()!=0){
						String newDmUid=UUID.randomUUID().toString();				
						dbuid=newDmUid;
					}
				}
			}

			Map<String,String> tableUidMap = new HashMap<String,String>();
			for(TableVO table:tables){
				String tablename = table.getTableName();
				for(RowVO row:table.getRow()){
					Map<String, String> columnMap=row.getMapColumns();
					if(columnMap.get("metadatabaseuid")!=null){
						columnMap.put("metadatabaseuid", dbuid);
					}					
					if("MetaTable".equals(tablename)){
						String oldTableUid=columnMap.get("metatableuid");
						String newTableUid=UUID.randomUUID().toString();
						columnMap.put("metatableuid", newTableUid);
						tableUidMap.put(oldTableUid, newTableUid);
						columnMap.put("versionnumber", "1");
					}else if("MetaTableLayout".equals(tablename)){
						String oldTableUid=columnMap.get("metatableuid");
						String newTableUid=tableUidMap.get(oldTableUid);
						if(newTableUid!=null){
							columnMap.put("metatableuid", newTableUid);
						}				
					}					
					// Rows that already exist are skipped, so a partly present meta database can
					// still be added.
					if(!checkRecordIsExist(tablename, columnMap)){
						insertTable(tablename,columnMap);
					}
				}
			}				
			return "\t+MetaDatabase ["+name+"] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}	
	
	
	/**
	 * get the <code>TableVO</code> object from a list
	 * @param tableName 
	 * @param jobTableList a list contains all tables from xml file
	 * @return the table with the given name, or null if none
	 */
	public static TableVO getTableVO(String tableName,List<TableVO> jobTableList){
		for(TableVO table:jobTableList){
			if(tableName.equals(table.getTableName())){
				return table;
			}
		}
		return null;
	}

	/**
	 * get the column value from a <code>TableVO</code> object
	 * @param columnName
	 * @param table
	 * @return the column value of the first row, or null if the table has no rows
	 */
	public static String getColumn(String columnName,TableVO table){
		List<RowVO> rows=table.getRow();
		if(rows.size()==0){
			return null;
		}
		RowVO  row =rows.get(0);		
		// Column keys in the row map are lowercase, so "FileSourceName" is looked up as
		// "filesourcename". Only the first row is read.
		return row.getMapColumns().get(columnName.toLowerCase());
	}
	
	/**
	 * get the column value from a list
	 * @param tableName
	 * @param columnName
	 * @param tables
	 * @return the column value, or null if the table is not found
	 */
	public static String getColumn(String tableName,String columnName,List<TableVO> tables){
		for(TableVO table:tables){
			String tName=table.getTableName();
			// Table names are compared case-sensitively.
			if(tName.equals(tableName)){
				return getColumn(columnName,table);
			}
		}
		return null;
	}	
	
	/**
	 * check the file source resource in database
	 * @param filesourceUid
	 * @param resourceUtil
	 * @param opt
	 * @param sb
	 * @param columnMap
	 * @param isExcludeResource
	 * @param newJobUid
	 */
	public void checkFileSource(String filesourceUid,ImportXMLUtil resourceUtil,OptionSetting opt,StringBuffer sb,Map<String,String> columnMap,boolean isExcludeResource,String newJobUid){
		
		String newFilesourceUid=null;
		// An excluded file source is not imported; its UID is resolved by name against the
		// database. Otherwise it is imported, and its new UID is taken from
		// filesourceUidReplaceMap.
		if(isExcludeResource){
			List<TableVO> fsList=resourceUtil.getFileSource(filesourceUid);
			String fsName=ImportUtil.getColumn("FileSource","FileSourceName",fsList);
			newFilesourceUid=filesourceIsExist(fsName);
		}else{
			sb.append(checkFileSourceResource(resourceUtil, opt, filesourceUid));
			newFilesourceUid=filesourceUidReplaceMap.get(filesourceUid);
		}
		
		// The job row is repointed only when a replacement UID exists. Without one, the trigger
		// job of the original file source is still updated.
		if(newFilesourceUid!=null){
			columnMap.put("filesourceuid", newFilesourceUid);
			checkFilesourceTriggerJobUID(newFilesourceUid,newJobUid);
		}else if(newFilesourceUid==null&&filesourceUid!=null){
			checkFilesourceTriggerJobUID(filesourceUid,newJobUid);
		}
	}
	
	/**
	 * replace the fileSourceTriggerJobUID
	 * @param filesourceUid
	 * @param newJobUid
	 */
	public void checkFilesourceTriggerJobUID(String filesourceUid,String newJobUid) {	

		// Trigger UIDs are rewritten only when Context.bReplaceFilesourceTriggerUID is set.
		if(!Context.bReplaceFilesourceTriggerUID )		
		{	
			return;
		}
		
		Map<String, Object> record = new HashMap<String, Object>();

		try {
			dbFileSource.getRecordAllColumn(con,filesourceUid,record);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// When the read fails or finds nothing, the record stays empty and nothing is changed.
		if(record.size()!=0){
			String fileTrigger=(String)record.get("FileTrigger");
			// Only file sources with FileTrigger "1" have triggerjobuid replaced inside their
			// XMLData. All other properties are written back unchanged.
			if("1".equals(fileTrigger)){
				String xmldata=(String)record.get("XMLData");
				XMLDataUtility util = new XMLDataUtility();
				HashMap<String, String> propMap = util.parseXMLDataToHashMap(xmldata);
				propMap.put("triggerjobuid", newJobUid);
				xmldata=util.parseHashMapToXMLString(propMap);
				try {
					dbFileSource.updateXMLData(con, filesourceUid, xmldata);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}	
	}	
}
