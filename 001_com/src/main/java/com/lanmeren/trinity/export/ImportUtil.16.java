package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * Imports job category variables and business entity variables over con, and remembers which uids
 * were already handled so each is processed at most once.
 */
public class ImportUtil{
	/**
	 * Holds the last result message per resource key, such as "CategoryVar" plus the uid. It is
	 * returned again when the same key is requested later.
	 */
	protected Map<String,String> resourceObjectMsg=new HashMap<String,String>();
	protected List<String> alreadyInsert=new ArrayList<String>();
	protected List<String> alreadyUpdate=new ArrayList<String>();
	protected IDBBusEntity dbBusEntity=new DBBusEntity();
	protected IDBJobCategory dbJobCategory=new DBJobCategory();
	protected IDBBusEntityVariable dbBusEntityVariable=new DBBusEntityVariable();
	protected IDBJobCategoryVariable dbJobCategoryVariable=new DBJobCategoryVariable();
	protected Connection con;
	
	protected boolean isResourceByUUID;
	protected CheckAccessRight accessRight;
	
	/**
	 * Shared by both permission checks, so the missing-right message is returned once per instance
	 * for category and business entity variables together. Every later denied call returns an
	 * empty string.
	 */
	private boolean isFirstImportResBEVar = true;
	
	/**
	 * Returns the log text for importing the category variables under categoryVarUid, using
	 * insert, overwrite or update as the option mode says. NO_CHANGE returns an empty string. Any
	 * other mode value is treated as insert.
	 */
	public String checkCategoryVarResource(ImportXMLUtil resourceUtil,OptionSetting opt,String categoryVarUid){
		StringBuffer sb = new StringBuffer();
		// Either the add right or the modify right is enough to go on.
		if(!accessRight.checkAddRight("function-entityvar") && !accessRight.checkModifyRight("function-entityvar")){
			if(isFirstImportResBEVar){
				isFirstImportResBEVar = false;
				return "\t-You don't have permission to add/update category variable.\n";
			}else{
				return "";
			}
		}
		
		Map<String,Map<String,String>> nameMap = resourceUtil.getJobNameMap();
		Map<String,String> map = nameMap.get(categoryVarUid);
		Integer type = opt.getCategoryVarMode();
		
		List<TableVO> tables = resourceUtil.getCategoryVar(categoryVarUid);
		if(OptionSetting.OVERWRITE == type){
			// OVERWRITE and UPDATE share alreadyUpdate, so a uid handled by one mode is not run
			// again by the other. The cached message is returned instead.
			if(this.alreadyUpdate.contains("CategoryVar"+categoryVarUid))
				return this.resourceObjectMsg.get("CategoryVar"+categoryVarUid);
			sb.append(overwriteCategoryVar(tables, categoryVarUid, map));
			this.alreadyUpdate.add("CategoryVar"+categoryVarUid);
		}else if(OptionSetting.UPDATE == type){
			if(this.alreadyUpdate.contains("CategoryVar"+categoryVarUid))
				return this.resourceObjectMsg.get("CategoryVar"+categoryVarUid);
			sb.append(updateCategoryVar(tables, categoryVarUid, map));
			this.alreadyUpdate.add("CategoryVar"+categoryVarUid);
		}else if(OptionSetting.NO_CHANGE == type){
			return "";
		}else{
			if(this.alreadyInsert.contains("CategoryVar"+categoryVarUid))
				return this.resourceObjectMsg.get("CategoryVar"+categoryVarUid);
			sb.append(insertCategoryVar(tables, categoryVarUid, map));
			this.alreadyInsert.add("CategoryVar"+categoryVarUid);
		}
		// The message is cached even when empty, for example after an SQLException, so a repeat
		// call for the same uid does not retry.
		this.resourceObjectMsg.put("CategoryVar"+categoryVarUid, sb.toString());
		return sb.toString();
	}
	
	/**
	 * In name mode the category is found by business entity name and category name. Variables
	 * whose names already exist under it are skipped and logged as duplicates. In UUID mode uid is
	 * used as the category uid with no existence or duplicate check, and the log stays empty.
	 * Returns "" on SQLException.
	 */
	private String insertCategoryVar(List<TableVO> tables,String uid, Map<String, String> nameMap ){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			StringBuffer errorLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			String busName = nameMap.get("BusEntityName");
			String categoryName = nameMap.get("CategoryName");
			String categoryUid = "";
			if(!this.isResourceByUUID){
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,busName,record);
				if(record.size() == 0){
					return "\t-Business Entity["+busName+"] not exist, can not be overwrite category variable.\n";
				}
				String entityUid = (String)record.get("BusEntityUID");
				record.clear();
				this.dbJobCategory.getRecordByNameInEntity(this.con,entityUid,categoryName,record);
				if(record.size() == 0){
					return "\t-Category["+busName+"::"+categoryName+"] not exist, can not be overwrite category variable.\n";
				}
				categoryUid = (String)record.get("CategoryUID");
				for(TableVO table : tables){
					tablename = table.getTableName();
					if("JobCategoryVariable".equals(tablename)){
						for(RowVO row : table.getRow()){
							Map<String,String> columnMap = row.getMapColumns();
							String varName = columnMap.get("variablename");
							record.clear();
							this.dbJobCategoryVariable.getRecord(this.con,categoryUid,varName,record);
							if(record.size() != 0){
								continueUIDList.add(varName);
								errorLog.append("\t-Category ["+busName+"::"+categoryName+"] variable ["+varName+"] name duplicate, can not be add.\n");
								continue;
							}
							successLog.append("\t+Category ["+busName+"::"+categoryName+"] variable ["+varName+"] add success.\n");
						}
					}
				}
			}else{
				categoryUid = uid;
			}
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 // Only rows of the variable table are skipped. Rows of other tables are still
					 // inserted.
					 if("JobCategoryVariable".equals(tablename) && continueUIDList.contains(columnMap.get("variablename"))){
						 continue;
					 }
					 if("JobCategoryVariable".equals(tablename)){
						 // This removes the name column from the imported row map itself, so the
						 // TableVO rows are changed by this call.
						 columnMap.remove("categoryname");
					 }
					 // The uid is replaced only when the row already has a categoryuid column.
					 // Rows without it are inserted as they are.
					 if(columnMap.get("categoryuid") != null){
						 columnMap.put("categoryuid",categoryUid);
					 }
					 // Rows that are already present are not inserted a second time.
					 if(!checkRecordIsExist(tablename, columnMap)){
						 insertTable(tablename, columnMap);
					 }
				 }
			 }
			 return successLog.toString()+errorLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Deletes every variable of the target category, then inserts all imported rows. In UUID mode
	 * the category must exist under uid. Otherwise it is resolved by business entity name and
	 * category name.
	 */
	private String overwriteCategoryVar(List<TableVO> tables,String uid, Map<String, String> nameMap ){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			String busName = nameMap.get("BusEntityName");
			String categoryName = nameMap.get("CategoryName");
			String categoryUid = "";
			if(this.isResourceByUUID){
				this.dbJobCategory.getRecord(this.con,uid,record);
				if(record.size() == 0){
					return "\t-Category ["+busName+"::"+categoryName+"] not exist, can not be overwrite category variable.\n";
				}
				categoryUid = uid;
			}else{
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,busName,record);
				if(record.size() == 0){
					return "\t-Business Entity["+busName+"] not exist, can not be overwrite category variable.\n";
				}
				String entityUid = (String)record.get("BusEntityUID");
				record.clear();
				this.dbJobCategory.getRecordByNameInEntity(this.con,entityUid,categoryName,record);
				if(record.size() == 0){
					return "\t-Category["+busName+"::"+categoryName+"] not exist, can not be overwrite category variable.\n";
				}
				categoryUid = (String)record.get("CategoryUID");
			}
			try{
				// A failed delete is only printed. The inserts still run against whatever rows
				// remain.
				this.dbJobCategoryVariable.delete(this.con, categoryUid);
			}catch(Exception e){
				e.printStackTrace();
			}
			for(TableVO table : tables){
				tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 if("JobCategoryVariable".equals(tablename)){
						 columnMap.remove("categoryname");
					 }
					 if(columnMap.get("categoryuid") != null){
						 columnMap.put("categoryuid",categoryUid);
					 }
					 insertTable(tablename, columnMap);
					 // Adds one line per row of every table passed in, not only the variable
					 // table.
					 successLog.append("\t+Category ["+busName+"::"+categoryName+"] variable ["+(String)columnMap.get("variablename")+"] overwrite success.\n");
				 }
			 }
			 return successLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Keeps existing variables that the import does not name. They are read, all of them are
	 * deleted, the imported rows are inserted, and the remaining ones are written back.
	 */
	private String updateCategoryVar(List<TableVO> tables,String uid, Map<String, String> nameMap ){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			String busName = nameMap.get("BusEntityName");
			String categoryName = nameMap.get("CategoryName");
			String categoryUid = "";
			if(this.isResourceByUUID){
				this.dbJobCategory.getRecord(this.con,uid,record);
				if(record.size() == 0){
					return "\t-Category ["+busName+"::"+categoryName+"] not exist, can not be overwrite category variable.\n";
				}
				categoryUid = uid;
			}else{
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,busName,record);
				if(record.size() == 0){
					return "\t-Business Entity["+busName+"] not exist, can not be overwrite category variable.\n";
				}
				String entityUid = (String)record.get("BusEntityUID");
				record.clear();
				this.dbJobCategory.getRecordByNameInEntity(this.con,entityUid,categoryName,record);
				if(record.size() == 0){
					return "\t-Category["+busName+"::"+categoryName+"] not exist, can not be overwrite category variable.\n";
				}
				categoryUid = (String)record.get("CategoryUID");
			}
			
			Vector<Map<String,Object>> varRecords = new Vector<Map<String,Object>>();
			Map<String,Map<String,Object>> varRecordsMap = new HashMap<String,Map<String,Object>>();
			try{
				// The read has to come before the delete so the rows can be restored. If either
				// call throws, varRecordsMap stays empty and nothing is written back.
				this.dbJobCategoryVariable.getRecordsByUID(this.con, categoryUid, varRecords);
				this.dbJobCategoryVariable.delete(this.con, categoryUid);
				for(Map<String,Object> dr : varRecords){
					String varName = (String)dr.get("VariableName");
					varRecordsMap.put(varName, dr);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			for(TableVO table : tables){
				tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 if("JobCategoryVariable".equals(tablename)){
						 columnMap.remove("categoryname");
						 // An imported variable with the same name replaces the stored one, so it
						 // is dropped from the set to restore.
						 varRecordsMap.remove(columnMap.get("variablename"));
					 }
					 if(columnMap.get("categoryuid") != null){
						 columnMap.put("categoryuid",categoryUid);
					 }
					 insertTable(tablename, columnMap);
					 successLog.append("\t+Category ["+busName+"::"+categoryName+"] variable ["+(String)columnMap.get("variablename")+"] update success.\n");
				 }
			 }
			// put back the existing variables that the import did not replace
			for(Entry<String,Map<String,Object>> entry : varRecordsMap.entrySet()){
				Map<String,Object> dr = entry.getValue();
				Map<String,String> columnMap = new HashMap<String,String>();
                 for(Entry<String,Object> en : dr.entrySet()){
                     // Stored column names are lowercased to match the keys of the imported rows,
                     // for example "VariableName" becomes "variablename".
                     columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());
                 }
                 insertTable("JobCategoryVariable",columnMap);
			}
			return successLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	/**
	 * Same flow as checkCategoryVarResource, but for business entity variables keyed by "BEVar"
	 * plus the uid. It shares the same alreadyInsert and alreadyUpdate lists.
	 */
	public String checkBEVarResource(ImportXMLUtil resourceUtil,OptionSetting opt,String beVarUid){
		StringBuffer sb = new StringBuffer();
		if(!accessRight.checkAddRight("function-entityvar") && !accessRight.checkModifyRight("function-entityvar")){
			if(isFirstImportResBEVar){
				isFirstImportResBEVar = false;
				return "\t-You don't have permission to add/update business entity variable.\n";
			}else{
				return "";
			}
		}
		
		Integer type = opt.getBeVarMode();
		List<TableVO> tables = resourceUtil.getBeVar(beVarUid);
		
		if(OptionSetting.OVERWRITE == type){
			if(this.alreadyUpdate.contains("BEVar"+beVarUid))
				return this.resourceObjectMsg.get("BEVar"+beVarUid);
			sb.append(overwriteBusEntityVar(tables, beVarUid));
			this.alreadyUpdate.add("BEVar"+beVarUid);
		}else if(OptionSetting.UPDATE == type){
			if(this.alreadyUpdate.contains("BEVar"+beVarUid))
				return this.resourceObjectMsg.get("BEVar"+beVarUid);
			sb.append(updateBusEntityVar(tables, beVarUid));
			this.alreadyUpdate.add("BEVar"+beVarUid);
		}else if(OptionSetting.NO_CHANGE == type){
			return "";
		}else{
			if(this.alreadyInsert.contains("BEVar"+beVarUid))
				return this.resourceObjectMsg.get("BEVar"+beVarUid);
			sb.append(insertBusEntityVar(tables, beVarUid));
			this.alreadyInsert.add("BEVar"+beVarUid);
		}
		this.resourceObjectMsg.put("BEVar"+beVarUid, sb.toString());
		return sb.toString();
	}
	
	
	/**
	 * Unlike insertCategoryVar, the duplicate-name check runs in both UUID and name modes, so the
	 * success log is filled in either case. Returns "" on SQLException.
	 */
	private String insertBusEntityVar(List<TableVO> tables,String uid){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			StringBuffer errorLog = new StringBuffer();
			List<String> continueUIDList = new ArrayList<String>();
			String name = "";
			String busEntityUid = "";
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 if("BusEntityVariable".equals(tablename)){
					 // The business entity name comes from the first row of the first
					 // BusEntityVariable table, so that table needs at least one row. If there is
					 // no such table the name stays "".
					 name = (String)table.getRow().get(0).getMapColumns().get("busentityname");
					 break;
				 }
			}
			if(this.isResourceByUUID){
				this.dbBusEntity.getRecord(this.con,uid,record);
				if(record.size() == 0){
					return "\t-Business entity ["+name+"] not exist, can not be add business entity variable.\n";
				}
				for(TableVO table : tables){
					tablename = table.getTableName();
					 if("BusEntityVariable".equals(tablename)){
						 for(RowVO row : table.getRow()){
							 Map<String,String> columnMap = row.getMapColumns();
							 String varName = columnMap.get("variablename");
							 record.clear();
							 this.dbBusEntityVariable.getRecord(this.con, uid, varName, record);
							 if(record.size() != 0){
								 continueUIDList.add(varName);
								 errorLog.append("\t-Business entity ["+name+"] variable ["+varName+"] name duplicate, can not be add.\n");
								 continue;
							 }
							 successLog.append("\t+Business entity ["+name+"] variable ["+varName+"] add success.\n");
						 }
					 }
				}
				busEntityUid = uid;
			}else{
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,name,record);
				if(record.size() == 0){
					return "\t-Business Entity ["+name+"] not exist, can not be add business entity variable.\n";
				}
				busEntityUid = (String)record.get("BusEntityUID");
				for(TableVO table : tables){
					tablename = table.getTableName();
					 if("BusEntityVariable".equals(tablename)){
						 for(RowVO row : table.getRow()){
							 Map<String,String> columnMap = row.getMapColumns();
							 String varName = columnMap.get("variablename");
							 record.clear();
							 this.dbBusEntityVariable.getRecord(this.con, busEntityUid, varName, record);
							 if(record.size() != 0){
								 continueUIDList.add(varName);
								 errorLog.append("\t-Business entity ["+name+"] variable ["+varName+"] name duplicate, can not be add.\n");
								 continue;
							 }
							 successLog.append("\t+Business entity ["+name+"] variable ["+varName+"] add success.\n");
						 }
					 }
				}
			}
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 // Skips only variables found as duplicates above. Rows of other tables still
					 // go through.
					 if("BusEntityVariable".equals(tablename) && continueUIDList.contains(columnMap.get("variablename"))){
						 continue;
					 }
					 if("BusEntityVariable".equals(tablename)){
						 columnMap.remove("busentityname");
					 }
					 // The uid is replaced only when the row already has a busentityuid column.
					 if(columnMap.get("busentityuid") != null){
						columnMap.put("busentityuid", busEntityUid);
					 }
					 if(!checkRecordIsExist(tablename, columnMap)){
						 insertTable(tablename, columnMap);
					 }
				 }
			 }
			 return successLog.toString()+errorLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	/**
	 * Deletes every variable of the business entity, then inserts all imported rows. The entity is
	 * found by uid in UUID mode and by the first row's busentityname otherwise.
	 */
	private String overwriteBusEntityVar(List<TableVO> tables,String uid){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			String name = "";
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 if("BusEntityVariable".equals(tablename)){
					 name = (String)table.getRow().get(0).getMapColumns().get("busentityname");
					 break;
				 }
			}
			String busEntityUid = "";
			if(this.isResourceByUUID){
				this.dbBusEntity.getRecord(this.con,uid,record);
				if(record.size() == 0){
					return "\t-Business entity ["+name+"] not exist, can not be overwrite business entity variable.\n";
				}
				busEntityUid = uid;
			}else{
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,name,record);
				if(record.size() == 0){
					return "\t-Business Entity ["+name+"] not exist, can not be overwrite business entity variable.\n";
				}
				busEntityUid = (String)record.get("BusEntityUID");
			}
			try{
				// A failed delete is only printed, and the inserts still run.
				this.dbBusEntityVariable.delete(this.con, busEntityUid);
			}catch(Exception e){
				e.printStackTrace();
			}
			for(TableVO table : tables){
				tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 if("BusEntityVariable".equals(tablename)){
						columnMap.remove("busentityname");
					 }
					 if(columnMap.get("busentityuid") != null){
						columnMap.put("busentityuid", busEntityUid);
					 }
					 insertTable(tablename, columnMap);
					 successLog.append("\t+Business entity ["+name+"] variable ["+(String)columnMap.get("variablename")+"] overwrite success.\n");
				 }
			 }
			 return successLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	/**
	 * Same read, delete, insert and restore order as updateCategoryVar, applied to business entity
	 * variables.
	 */
	private String updateBusEntityVar(List<TableVO> tables,String uid){
		Map<String,Object>  record = new HashMap<String, Object>();
		String tablename = null;
		try {
			StringBuffer successLog = new StringBuffer();
			String name = "";
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 if("BusEntityVariable".equals(tablename)){
					 name = (String)table.getRow().get(0).getMapColumns().get("busentityname");
					 break;
				 }
			}
			String busEntityUid = "";
			if(this.isResourceByUUID){
				this.dbBusEntity.getRecord(this.con,uid,record);
				if(record.size() == 0){
					return "\t-Business entity ["+name+"] not exist, can not be update business entity variable.\n";
				}
				busEntityUid = uid;
			}else{
				record.clear();
				this.dbBusEntity.getRecordByName(this.con,name,record);
				if(record.size() == 0){
					return "\t-Business Entity ["+name+"] not exist, can not be update business entity variable.\n";
				}
				busEntityUid = (String)record.get("BusEntityUID");
			}

			Vector<Map<String,Object>> varRecords = new Vector<Map<String,Object>>();
			Map<String,Map<String,Object>> varRecordsMap = new HashMap<String,Map<String,Object>>();
			try{
				// If this read or the delete throws, varRecordsMap stays empty and no stored
				// variables are written back.
				this.dbBusEntityVariable.getRecordsByUID(this.con, busEntityUid, varRecords);
				this.dbBusEntityVariable.delete(this.con, busEntityUid);
				for(Map<String,Object> dr : varRecords){
					String varName = (String)dr.get("VariableName");
					varRecordsMap.put(varName, dr);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			for(TableVO table : tables){
				 tablename = table.getTableName();
				 for(RowVO row : table.getRow()){
					 Map<String,String> columnMap = row.getMapColumns();
					 if("BusEntityVariable".equals(tablename)){
						columnMap.remove("busentityname");
						// A stored variable with the same name is replaced by the imported row, so
						// it is not restored.
						varRecordsMap.remove(columnMap.get("variablename"));
					 }
					 if(columnMap.get("busentityuid") != null){
						columnMap.put("busentityuid", busEntityUid);
					 }
					 insertTable(tablename, columnMap);
					 successLog.append("\t+Business entity ["+name+"] variable ["+(String)columnMap.get("variablename")+"] update success.\n");
				 }
			 }
			// put back the existing variables that the import did not replace
			for(Entry<String,Map<String,Object>> entry : varRecordsMap.entrySet()){
				Map<String,Object> dr = entry.getValue();
				Map<String,String> columnMap = new HashMap<String,String>();
                 for(Entry<String,Object> en : dr.entrySet()){
                     // Keys are lowercased so the restored rows use the same column names as the
                     // imported ones.
                     columnMap.put(en.getKey().toLowerCase(), en.getValue().toString());
                 }
                 insertTable("BusEntityVariable",columnMap);
			}
			 return successLog.toString();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	
}
