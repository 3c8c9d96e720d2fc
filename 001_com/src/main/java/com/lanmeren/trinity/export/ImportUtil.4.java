package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBFrequencyCategory;
import com.lanmeren.trinity.db.IDBPluginlet;
import com.lanmeren.trinity.db.IDBPluginletCategory;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBFrequencyCategory;
import com.lanmeren.trinity.db.impl.DBPluginlet;
import com.lanmeren.trinity.db.impl.DBPluginletCategory;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This file is one section of the ImportUtil class. It covers importing and overwriting
 * file sources, pluginlets and frequencies, and looking up their existing records.
 * Members used here but declared elsewhere in the class:
 *   public boolean checkRecordIsExist(String tableName, Map<String, String> columns)
 *   public String checkConnectionResource(ImportXMLUtil resourceUtil, OptionSetting opt, List<String> connList)
 *   private String overwriteFrequency(List<TableVO> tables, String uid, ImportXMLUtil resourceUtil, OptionSetting opt)
 *   public String checkWCalendarResource(ImportXMLUtil resourceUtil, OptionSetting opt, String wcUid)
 *   public void insertTable(String tablename, Map<String, String> columnMap)
 *   private String replaceUid(String inStr)
 *   public boolean pluginletIsNotCheckOut(String pluginletUid)
 */
public class ImportUtil {

	/**
	 * These maps hold imported uid to target uid, used to rewrite references to resources that
	 * were renamed or matched by name.
	 */
	protected Map<String, String>       connUidReplaceMap         = new HashMap<String, String>();
	protected Map<String, String>       filesourceUidReplaceMap   = new HashMap<String, String>();
	protected Map<String, String>       frequencyUidReplaceMap    = new HashMap<String, String>();
	protected Map<String, String>       wcalendarUidReplaceMap    = new HashMap<String, String>();
	protected Map<String, String>       pluginletUidReplaceMap    = new HashMap<String, String>();
	protected Map<String, String>       resourceObjectMsg         = new HashMap<String, String>();
	protected List<String>              alreadyInsert             = new ArrayList<String>();
	protected List<String>              alreadyUpdate             = new ArrayList<String>();
	protected IDBFileSource             dbFileSource              = new DBFileSource();
	protected IDBFrequency              dbFrequency               = new DBFrequency();
	protected IDBFrequencyCategory      dbFrequencyCategory       = new DBFrequencyCategory();
	protected IDBPluginlet              dbPluginlet               = new DBPluginlet();
	protected IDBPluginletCategory      dbPluginletCategory       = new DBPluginletCategory();
	protected Connection                con;
	protected boolean                   isResourceByUUID;
	protected String					frequencyWCalendarUid;
	protected CheckAccessRight			accessRight;

	/**
	 * These flags make the permission-denied message appear only once per instance.
	 */
	private boolean isFirstImportResFrequency = true;
	private boolean isFirstImportResPluginlet = true;

	/**
	 * This method replaces an existing file source by deleting it and inserting the imported
	 * FileSource rows. The name is taken from the first FileSource row, and an SQLException yields
	 * an empty message.
	 */
	private String overwriteFilesource(List<TableVO> tables, String uid, ImportXMLUtil resourceUtil, OptionSetting opt) {
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String name = "";
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("FileSource".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("filesourcename");
					break;
				}
			}
			String targetUid = "";
			if(isResourceByUUID){   //by uuid import
				dbFileSource.getRecord(con, uid, record);
				if(record.size() == 0) {
					// if FileSource to be overwritten does not exist, cannot be overwrite
					return "\t-FileSource [" + name + "] does not exist, can not be overwrite.\n";
				}else{
					targetUid = uid;
				}
			}else{   //by name import
				record.clear();
				dbFileSource.getRecordByName(con, name, record);
				if(record.size() == 0) {
					// if FileSource to be overwrite does not exist, cannot be overwrite
					return "\t-FileSource [" + name + "] does not exist, can not be overwrite.\n";
				}else{
					// In by-name import the imported uid is mapped to the existing file source, so
					// later references resolve to it.
					String targetFsUid = record .get("FileSourceUID").toString();
					filesourceUidReplaceMap.put(uid, targetFsUid);
					targetUid = targetFsUid;
				}
			}
			// A failed delete is only printed, and the rows are still inserted afterwards.
			try {
				dbFileSource.delete(con, targetUid); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					if("FileSource".equals(tablename)){
						String xmldata = columnMap.get("xmldata").trim();
						XMLDataUtility util = new XMLDataUtility();
						Map<String,String> map = util.parseXMLDataToHashMap(xmldata);
						String fConn = map.get("ftpconnectionuid");
						
						if(fConn != null && !fConn.isEmpty()){
							List<String> connList = new ArrayList<String>();
							connList.add(fConn);
							// The connection is imported first so that connUidReplaceMap holds its
							// new uid. The xmldata is rewritten only when a mapping exists.
							checkConnectionResource(resourceUtil, opt, connList);
							String newfConn = connUidReplaceMap.get(fConn);
							
							if(newfConn != null){
								columnMap.put("xmldata", replaceUid(xmldata));
							}
						}
						// The uid column is overwritten only when the row carries it.
						if(columnMap.get("filesourceuid") != null){
							columnMap.put("filesourceuid", targetUid);
						}
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+FileSource [" + name + "] overwrite success.\n";
		}catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * This method is to check and import the given pluginlet according to
	 * the pluginlet import mode
	 * 
	 * @param resourceUtil
	 * @param opt 
	 * @param pluginletUid uid of the pluginlet;
	 * @return message
	 */
	public String checkPluginletResource(ImportXMLUtil resourceUtil, OptionSetting opt, String pluginletUid) {
		List<String> list = new ArrayList<String>();
		list.add(pluginletUid);
		return checkPluginletResource(resourceUtil, opt, list);
	}
	
	/**
	 * This method is to check and import the given pluginlets according to
	 * the pluginlet import mode
	 * 
	 * @param resourceUtil
	 * @param opt 
	 * @param pluginletUidList uids of the pluginlets;
	 * @return message
	 */
	public String checkPluginletResource(ImportXMLUtil resourceUtil, OptionSetting opt, List<String> pluginletUidList){
		StringBuffer sb = new StringBuffer();
		
		Integer pluginletType = opt.getPluginletMode();

		for(String pluginletUid:pluginletUidList){
			List<TableVO> plTables = resourceUtil.getPluginlet(pluginletUid);
			
			// The loop returns at once when a uid was already handled in this mode, or in
			// NO_CHANGE mode, so uids after it in the list are not processed in this call. Any
			// mode other than OVERWRITE and NO_CHANGE inserts.
			if (OptionSetting.OVERWRITE == pluginletType){
				if (alreadyUpdate.contains("PL"+pluginletUid)){
					return resourceObjectMsg.get("PL"+pluginletUid);
				}
				sb.append(overwritePluginlet(plTables,pluginletUid,resourceUtil, opt));
				alreadyUpdate.add("PL"+pluginletUid);
			}
			else if (OptionSetting.NO_CHANGE == pluginletType){
				return "";
			}
			else{
				if (alreadyInsert.contains("PL"+pluginletUid)){
					return resourceObjectMsg.get("PL"+pluginletUid);
				}
				sb.append(insertPluginlet(plTables,pluginletUid,resourceUtil, opt));
				alreadyInsert.add("PL"+pluginletUid);
			}
			// Keys carry a "PL" prefix so pluginlet and frequency uids share the same lists and
			// cache without clashing.
			resourceObjectMsg.put("PL"+pluginletUid, sb.toString());
		}
		return sb.toString();
	}

	/**
	 * This method is to add a new pluginlet record into the database
	 * 
	 * @param uid uid of the pluginlet to be added
	 * @return message
	 */
	private String insertPluginlet(List<TableVO> tables,String uid, ImportXMLUtil resourceUtil, OptionSetting opt){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			// Null tables give an empty message and import nothing.
			if(tables == null) return "";
			String name = "";
			String pluid = "";
			// This is the default category uid. By-uuid import never changes it, so every
			// pluginletcategoryuid column is rewritten to "Pluginlet".
			String plCateUid = "Pluginlet";
			
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("Pluginlet".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("pluginletname");
				}
			}
			
			// By-uuid import fails if either the uid or the name already exists; the imported uid
			// is kept unchanged.
			if(isResourceByUUID){   //by uuid import
				
				dbPluginlet.getRecordByUid(con, uid, record);
				
				if(record.size() != 0) {
					// if pluginlet to be added exist, cannot be added
					name = record.get("PluginletName").toString();
					return "\t-Pluginlet [" + name + "] already exist, can not be add.\n";
				}else{
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("Pluginlet".equals(tableName)){
							name = table.getRow().get(0).getMapColumns().get("pluginletname");
							break;
						}
					}
					record.clear();
					dbPluginlet.getRecordByName(con, name, record);
					if(record.size() != 0) {
						// if pluginlet name is deplicate, cannot be added
						return "\t-Pluginlet [" + name + "] name duplicate, can not be add.\n";
					}else{
						pluid = uid;
					}
				}
			}else{   //by name import
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("Pluginlet".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("pluginletname");
						pluid = table.getRow().get(0).getMapColumns().get("pluginletuid");
					}else if ("PluginletCategory".equals(tableName)) {
						Map<String, String> columnMap = table.getRow().get(0).getMapColumns();
						plCateUid = columnMap.get("pluginletcategoryuid");
						String plCateName = columnMap.get("pluginletcategoryname");
						record.clear();
						
						// An existing category with the same name is reused. If the name is new
						// but the imported uid belongs to another category, a fresh random uid is
						// used. Otherwise the imported uid is kept.
						dbPluginletCategory.getRecordByName(con, plCateName, record);
						
						if(record.size() != 0) {
							plCateUid  = (String) record.get("PluginletCategoryUID"); 
						}else{
							record.clear();
							
							dbPluginletCategory.getRecord(con, plCateUid , record);
							
							if(record.size() != 0) {
								plCateUid = UUID.randomUUID().toString();
							}
						}
					}
				}
				
				//check accessright for pluginlet import.
				if(!accessRight.checkImportRight(plCateUid)){
					if(isFirstImportResPluginlet){
						isFirstImportResPluginlet = false;
						return "\t-You don't have permission to import pluginlet.\n";
					}else{
						return "";
					}
				}
				
				record.clear();
				dbPluginlet.getRecordByName(con, name, record);
				// The name already exists, so the imported uid is mapped to the existing
				// pluginlet. Objects that reference it then point at that pluginlet, although
				// nothing is added.
				if(record.size() != 0){
					String targetUid = record.get("PluginletUID").toString();
					pluginletUidReplaceMap.put(uid, targetUid);
					return "\t-Pluginlet [" + name + "] already exist, can not be add.\n";
				}
				record.clear();

				// The uid is held by a pluginlet with a different name, so a new random uid is
				// generated. The mapping is keyed by the uid from the Pluginlet row, not by the
				// uid parameter.
				dbPluginlet.getRecordByUid(con, pluid, record);
				if(record.size() != 0) {
					String newplUid = UUID.randomUUID().toString();
					pluginletUidReplaceMap.put(pluid, newplUid);
					pluid = newplUid;
				}
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					if(columnMap.get("pluginletuid") != null){
						columnMap.put("pluginletuid", pluid);
					}
					if(columnMap.get("pluginletcategoryuid") != null){
						columnMap.put("pluginletcategoryuid", plCateUid);
					}
					if("Pluginlet".equals(tablename)){
						columnMap.put("status", "C");
					}
					// Rows already present, such as a shared category row, are skipped instead of
					// inserted again.
					if(!checkRecordIsExist(tablename, columnMap)){
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Pluginlet [" + name + "] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * This method is to update a existing pluginlet with the new pluginlet
	 * record in the pluginlet table
	 * 
	 * @param uid uid of the pluginlet to be updated
	 * @return message
	 */
	private String overwritePluginlet(List<TableVO> tables,String uid, ImportXMLUtil resourceUtil, OptionSetting opt){
		Map<String, Object> record = new HashMap<String, Object>();

		try {
			if(tables == null) return "";
			String name = "";
			String plcName = ""; 
			String plcUID="";
			for(TableVO table : tables){
				String tableName = table.getTableName();
				if("Pluginlet".equals(tableName)){
					name = table.getRow().get(0).getMapColumns().get("pluginletname");
				}else if ("PluginletRelation".equals(tableName)){
					plcUID = table.getRow().get(0).getMapColumns().get("pluginletcategoryuid").trim();
				}else if ("PluginletCategory".equals(tableName)) {
					plcName = table.getRow().get(0).getMapColumns().get("pluginletcategoryname");
				}
					
			}

			//get pluginletcategoryuid
			String objectuid = "";
			// The literal "Pluginlet" is taken as the category uid without a lookup. Otherwise the
			// category is found by name. If no category has that name, the key is absent and
			// String.valueOf yields the text "null".
			if ("Pluginlet".equals(plcUID))
				objectuid = plcUID;
			else{
				dbPluginletCategory.getRecordByName(con, plcName, record);
				objectuid = String.valueOf(record.get("PluginletCategoryUID"));
			}
			
			String targetUid = "";
			if(isResourceByUUID){   //by uuid import
				record.clear();
				dbPluginlet.getRecordByUid(con, uid, record);

				if(record.size() == 0) {
					// if pluginlet to be overwritten does not exist, cannot be overwritten
					return "\t-Pluginlet [" + name + "] does not exist, can not be overwrite.\n";
				}else{
					targetUid = uid;
				}
			}else{   //by name import
				record.clear();
				dbPluginlet.getRecordByName(con, name, record);
				if(record.size() == 0) {
					// if pluginlet to be overwritten does not exist, cannot be overwritten
					return "\t-Pluginlet [" + name + "] does not exist, can not be overwrite.\n";
				}else{
					String targetPLUid = record .get("PluginletUID").toString();
					pluginletUidReplaceMap.put(uid, targetPLUid);
					targetUid = targetPLUid;
				}
			}
		
			// Access is refused only when both the category and the target pluginlet fail the
			// import-right check; either one passing is enough.
			if(!accessRight.checkImportRight(objectuid) && !accessRight.checkImportRight(targetUid)) {
				if(isFirstImportResPluginlet){
					isFirstImportResPluginlet = false;
					return "\t-You don't have permission to import pluginlet.\n";
				}else{
					return "";
				}
			}
			
			// A pluginlet checked out by another user is left untouched, before anything is
			// deleted.
			if(!pluginletIsNotCheckOut(targetUid)) {
				//check pluginlet isnot checkout.
				return "\t-Pluginlet [" + name + "] was check out by other user.\n";
			}
			
			// A failed delete is only printed; the insert below still runs.
			try {
				dbPluginlet.delete(con, targetUid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();

					// Only Pluginlet rows are written back, with the target uid and status "C".
					if(!"Pluginlet".equals(tablename)){ //only the Pluginlet table data is imported.
						continue;
					}

					if(columnMap.get("pluginletuid") != null){
						columnMap.put("pluginletuid", targetUid);
					}
					columnMap.put("status", "C");

					insertTable(tablename, columnMap);
				}
			}
			return "\t+Pluginlet [" + name + "] overwrite success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * This method is to get MD5 Value based on the pluginlet name
	 * 
	 * @param pluginletName
	 * @return MD5 string
	 */
	public String getTargetPluginletMD5(String pluginletName){
	
		// The result is null when no pluginlet has this name or when the query fails.
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			dbPluginlet.getRecordByName(con, pluginletName, record);
			if (record.size() == 0){
				return null;
			}
			else {
				String targetType = (String) record.get("MD5");
				return targetType;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	public String pluginletIsExist(String pluginletName) {
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			// The name is trimmed before lookup. The result is the existing uid, or null when none
			// exists or the query fails.
			dbPluginlet.getRecordByName(con, pluginletName.trim(), record);
			if (record.size() == 0){
				return null;
			}
			else {
				return (String) record.get("PluginletUID");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * This method is to check and import the given frequency according to
	 * the frequency import mode
	 * 
	 * @param resourceUtil
	 * @param opt 
	 * @param fqUid uid of the frequency;
	 * @return message
	 */
	public String checkFrequencyResource(ImportXMLUtil resourceUtil, OptionSetting opt, String fqUid) {
		StringBuffer sb = new StringBuffer();
		// Either the add right or the modify right is enough, whatever the mode. The denial
		// message is returned only once per instance.
		if(!accessRight.checkAddRight("function-frequency")
				&& !accessRight.checkModifyRight("function-frequency")){
			if(isFirstImportResFrequency){
				isFirstImportResFrequency = false;
				return "\t-You don't have permission to add/update frequency.\n";
			}else{
				return "";
			}
		}

		Integer type = opt.getFrequencyMode();

		List<TableVO> tables = resourceUtil.getFrequency(fqUid);
		if (OptionSetting.OVERWRITE == type){
			if (alreadyUpdate.contains("FQ"+fqUid))
				return resourceObjectMsg.get("FQ"+fqUid);
			sb.append(overwriteFrequency(tables,fqUid,resourceUtil, opt));
			alreadyUpdate.add("FQ"+fqUid);
		}
		else if (OptionSetting.NO_CHANGE == type){
			return "";
		}
		else{
			if (alreadyInsert.contains("FQ"+fqUid))
				return resourceObjectMsg.get("FQ"+fqUid);
			sb.append(insertFrequency(tables,fqUid,resourceUtil, opt));
			alreadyInsert.add("FQ"+fqUid);
		}
		resourceObjectMsg.put("FQ"+fqUid, sb.toString());
		return sb.toString();
	}
	
	private String insertFrequency(List<TableVO> tables,String uid, ImportXMLUtil resourceUtil, OptionSetting opt) {
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			String name = "";
			String fquid = "";
			// The default is empty, so by-uuid import writes "" into every freqcategoryuid column.
			String fqCateUid = "";
			// By-uuid import fails if either the uid or the name already exists; the imported uid
			// is kept.
			if(isResourceByUUID){   //by uuid import
				dbFrequency.getRecord(con, uid, record);
				if(record.size() != 0) {
					// if frequency to be added exist, cannot be added
					name = record.get("FrequencyName").toString();
					return "\t-Frequency [" + name + "] already exist, can not be add.\n";
				}else{
					for(TableVO table : tables){
						String tableName = table.getTableName();
						if("Frequency".equals(tableName)){
							name = table.getRow().get(0).getMapColumns().get("frequencyname");
							break;
						}
					}
					record.clear();
					dbFrequency.getRecordByName(con, name, record);
					if(record.size() != 0) {
						// if frequency name is deplicate, cannot be added
						return "\t-Frequency [" + name + "] name duplicate, can not be add.\n";
					}else{
						fquid = uid;
					}
				}
			}else{   //by name import
				for(TableVO table : tables){
					String tableName = table.getTableName();
					if("Frequency".equals(tableName)){
						name = table.getRow().get(0).getMapColumns().get("frequencyname");
						fquid = table.getRow().get(0).getMapColumns().get("frequencyuid");
					}else if ("FrequencyCategory".equals(tableName)) {
						Map<String, String> columnMap = table.getRow().get(0).getMapColumns();
						fqCateUid = columnMap.get("freqcategoryuid");
						String fqCateName = columnMap.get("freqcategoryname");
						record.clear();
						
						dbFrequencyCategory.getRecordByName(con, fqCateName, record);
						
						if(record.size() != 0) {
							fqCateUid  = (String) record.get("FreqCategoryUID"); 
						}else{
							record.clear();

							// Note the argument order: the record map comes before the uid in this
							// call.
							dbFrequencyCategory.getRecord(con, record,fqCateUid);
							
							if(record.size() != 0) {
								fqCateUid = UUID.randomUUID().toString();
							}
						}
					}
				}

				record.clear();
				dbFrequency.getRecordByName(con, name, record);
				if(record.size() != 0){
					String targetFrequencyUID = record.get("FrequencyUID").toString();
					// This mapping is keyed by the uid parameter, while the one below is keyed by
					// the uid read from the Frequency row.
					frequencyUidReplaceMap.put(uid, targetFrequencyUID);
					return "\t-Frequency [" + name + "] already exist, can not be add.\n";
				}
				record.clear();

				dbFrequency.getRecord(con, fquid, record);
				if(record.size() != 0){
					String newFqUid = UUID.randomUUID().toString();
					frequencyUidReplaceMap.put(fquid, newFqUid);
					fquid = newFqUid;
				}
			}
			for(TableVO table : tables){
				String tablename = table.getTableName();
				for(RowVO row : table.getRow()){
					Map<String, String> columnMap = row.getMapColumns();
					if("Frequency".equals(tablename)){
						// lastcheckdatetime is dropped, so the inserted frequency does not carry
						// the source value.
						columnMap.remove("lastcheckdatetime");
						// wcalendaruid
						String wcalendarUid = columnMap.get("wcalendaruid");
						// The trimmed calendar uid is kept in a field and overwritten for each
						// Frequency row. The working calendar is imported first so that its
						// replacement uid, if any, can be used here.
						frequencyWCalendarUid = wcalendarUid == null ? null : wcalendarUid.trim();
						if(frequencyWCalendarUid != null && !frequencyWCalendarUid.isEmpty()){
							checkWCalendarResource(resourceUtil, opt, frequencyWCalendarUid);
							String newWcalendarUid = wcalendarUidReplaceMap.get(frequencyWCalendarUid);
							if(newWcalendarUid != null){
								columnMap.put("wcalendaruid", newWcalendarUid);
							}
						}
					}
					if(columnMap.get("frequencyuid") != null){
						columnMap.put("frequencyuid", fquid);
					}
					if(columnMap.get("freqcategoryuid") != null){
						columnMap.put("freqcategoryuid", fqCateUid);
					}
					// Rows already present, such as a shared category row, are skipped instead of
					// inserted again.
					if(!checkRecordIsExist(tablename, columnMap)){
						insertTable(tablename, columnMap);
					}
				}
			}
			return "\t+Frequency [" + name + "] add success.\n";
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}
	
}
