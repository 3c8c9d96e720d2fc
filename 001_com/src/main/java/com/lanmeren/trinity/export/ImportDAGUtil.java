/*
 * Imports exported DAG definitions into the database and builds a text report of what happened;
 * each DAG arrives as a list of TableVO tables of RowVO column maps. Most of the work uses the
 * connection and record helpers inherited from ImportUtil. The insert and update methods come in a
 * by-uid pair, a by-name pair and two "only" variants that target one given DAG uid. Each of them
 * walks the tables several times: first to collect names or check conflicts, then to rewrite and
 * insert rows, and, in the by-name and target variants, finally to pass notification rows to
 * checkNotificationResource. The inherited uidReplaceMap is shared state: checkDAGMap and
 * initDAGuidReplaceMap fill it with source-to-target uids, and the import methods later substitute
 * those entries into each dagmap XML, so the checks must run first. checkDAGMap also leaves its
 * report in dagMapCheckResult, which getDAGMapCheckResult returns.
 */
package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.jfdserver.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImportDAGUtil extends ImportUtil {
	/**
	 * Report text from the most recent checkDAGMap call; it stays empty until that method runs, so
	 * getDAGMapCheckResult returns "" before then.
	 */
	private String dagMapCheckResult = "";
	/**
	 * Full name of the DAG entry that getJobUUid visited last, used as the header line of the
	 * check report; with several entries only the last one's name survives.
	 */
	private String dagFullName;

	
	public ImportDAGUtil(Connection con,String resourceMatchMode, CheckAccessRight accessRight){
		super(con, resourceMatchMode, accessRight);
	}
	
	public ImportDAGUtil(Connection con,String resourceMatchMode, CheckAccessRight accessRight, ImportMetaData metaData){
		super(con, resourceMatchMode, accessRight, metaData);
	}
	
	/**
	 * Answers false only when the DAG's status equals "O", ignoring case. Any other value, a null
	 * status, or a query that ends in SQLException yields true. The statement and result set are
	 * closed in finally on every path.
	 */
	public boolean dagIsNotCheckOut(String dagUid){
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("select status from JobDAG where JobDAGUID = ?");
			ps.setString(1, dagUid);
			rs = ps.executeQuery();
			// Only the first matching row is read.
			rs.next();
			String status = rs.getString("status");
			
			if("O".equalsIgnoreCase(status)){
				return false;
			}else{
				return true;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			try {
				if(rs != null){
					rs.close();
				}
				if(ps != null){
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	/**
	 * Finds the user id recorded in the checkout row for the given uid, which is matched against
	 * jobDAGuid, by joining the user table on the checkout user uid. Returns "" when the joined
	 * userid is null, as with a left join that has no matching user, or when the query raises
	 * SQLException.
	 */
	public String getCheckOutUserID(String jobUid){
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("select userid from jobDAGcheckoutstatus jc left join trinityuser tu on jc.checkoutuseruid = tu.useruid where jobDAGuid = ?");
			ps.setString(1, jobUid);
			rs = ps.executeQuery();
			rs.next();
			String userid = rs.getString("userid");
			
			if(userid != null){
				return userid;	
			}else{
				return "";
			}
						
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			try {
				if(rs != null){
					rs.close();
				}
				if(ps != null){
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return "";
	}
	
	public boolean dagIsExist(String dagUid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			// getRecord fills the map only for a found DAG, so an empty map means absent; a
			// SQLException also falls through to false.
			dbJobDAG.getRecord(con, dagUid, record);
			if(record.size() == 0){
				return false;
			}else{
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Walks the name hierarchy: business entity, then the category within that entity, then the
	 * DAG within that category. One map is reused and cleared between lookups so a key left over
	 * from the previous level cannot look like a hit. Any empty level returns false.
	 */
	public boolean dagIsExistByName(String busEntityName, String categoryName, String dagName){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			dbBusEntity.getRecordByName(con, busEntityName, record);
			if(record.size() == 0){
				return false;
			}
			String entityUid = (String) record.get("BusEntityUID");
			record.clear();
			
			dbJobCategory.getRecordByNameInEntity(con, entityUid, categoryName, record);
			if(record.size() == 0){
				return false;
			}
			String cateUid = (String) record.get("CategoryUID");
			record.clear();
			
			dbJobDAG.getRecordByNameInCategory(con, cateUid, dagName, record);
			if(record.size() == 0){
				return false;
			}else{
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// A failed lookup is reported as existing, the opposite of dagIsExist's fallback of
			// false.
			return true;
		}
	}
	
	/**
	 * Adds a DAG whose rows keep their exported uids. For example, if the exported BusEntity has
	 * uid E1 named "Sales", E1 is absent from the target and another entity named "Sales" exists,
	 * the method throws before inserting anything; if E1 already exists, the name check is
	 * skipped. Rows that checkRecordIsExist finds are left untouched. Returns the collected
	 * resource messages followed by a success line.
	 */
	public String insertDAGByUid(List<TableVO> dagTables, ImportXMLUtil resourceUtil, OptionSetting opt, String dagUid) throws Exception{
		String jobWCalendarUid = null;
		// Resets the inherited frequencyWCalendarUid at the start of each import, so a value from
		// an earlier DAG is not carried into this one.
		frequencyWCalendarUid = null;
		String frequencyUid = null;
		String categoryName = "";
		String categoryuid = "";
		String busEntityName = "";
		String busentityuid = "";
		StringBuffer sb = new StringBuffer();
		// Only the first row of each of these tables is read; if a table is absent, its name and
		// uid stay "" for the lookups below.
		for(TableVO table : dagTables){//先查找busContity,category名称,判断名称是否重复
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();	
			if("JobCategory".equals(tableName)){
				categoryName = rows.get(0).getMapColumns().get("categoryname");
				categoryuid = rows.get(0).getMapColumns().get("categoryuid");
			}else if("BusEntity".equals(tableName)){
				busEntityName = rows.get(0).getMapColumns().get("busentityname");
				busentityuid = rows.get(0).getMapColumns().get("busentityuid");				
			}
		}
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbBusEntity.getRecord(con, busentityuid, record);
			// The name check runs only when the uid is new: a known uid refers to the same entity,
			// while a new uid with a name already in use would clash.
			if(record.size() == 0){ //uid记录是否存在
				dbBusEntity.getRecordByName(con, busEntityName, record);
				if(record.size() != 0){ //name记录是否存在
					// This plain Exception is not caught by the SQLException handler below, so it
					// leaves the method with this message and no row is inserted.
					throw new Exception("\tBusEntity [" + busEntityName + "] name duplicate, can not add.\n");
				}
			}
			record.clear();
			dbJobCategory.getRecord(con, categoryuid, record);
			if(record.size() == 0){
				record.clear();
				// The category name is checked inside the entity uid taken from the XML, not
				// inside a looked-up one.
				dbJobCategory.getRecordByNameInEntity(con, busentityuid, categoryName, record);
				if(record.size() != 0){
					throw new Exception("\tCategory [" + categoryName + "] name duplicate, can not add.\n");
				}
			}
		} catch (SQLException e) {
			// A database error during the checks is only printed, and the import goes on.
			e.printStackTrace();
		}
		
		for(TableVO table : dagTables){ //先导入JobDAG, JobDAGMap, JobStream, 其它的Key Resource
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			// Domain rows are never written by this method.
			if("Domain".equals(tableName)){
				continue;
			}
			
			for(RowVO row : rows){
				Map<String, String> columnMap = row.getMapColumns();
				
				// Existing records are kept as they are, and their rows from the XML are dropped.
				if(checkRecordIsExist(tableName, columnMap)){
					continue;
				}

				if("JobDAG".equals(tableName)){
					// Every imported DAG gets status "C", so it never arrives in the "O" state
					// that dagIsNotCheckOut treats as checked out.
					columnMap.put("status", "C");
					frequencyUid = columnMap.get("frequencyuid");
					String onlineDateTime = opt.getOnlineDateTime();
					// A non-empty online date time from the options overrides the exported value;
					// otherwise the exported value is kept.
					if(onlineDateTime != null && !onlineDateTime.isEmpty()){
						columnMap.put("onlinedatetime", onlineDateTime);
					}						
					
					// A blank frequency uid, or one starting with "$", is stored unchanged.
					// Otherwise checkFrequencyResource adds its report text, and
					// frequencyUidReplaceMap supplies a replacement uid if it holds one for this
					// uid. Every JobDAG row must carry a frequencyuid column, since trim() is
					// called on it.
					if(frequencyUid.trim().isEmpty() || frequencyUid.startsWith("$")){
						//do nothing
					}else{
						sb.append(checkFrequencyResource(resourceUtil, opt, frequencyUid));
						String newFrequencyUid = frequencyUidReplaceMap.get(frequencyUid);
						if(newFrequencyUid != null){
							columnMap.put("frequencyuid", newFrequencyUid);
						}
					}
					
				}else if("JobDAGMap".equals(tableName)){
					Integer mapMode = opt.getMapMode();
					// In uid mode, each key of uidReplaceMap is replaced by its value throughout
					// the dagmap XML text before the row is inserted; in other modes the XML is
					// stored as exported.
					if(mapMode == OptionSetting.UID){
						String xmldata = columnMap.get("dagmap");
						if(xmldata != null && !xmldata.isEmpty()){
							for(Entry<String, String> entry : uidReplaceMap.entrySet()){
								String key = entry.getKey();
								String value = entry.getValue();								
								xmldata = xmldata.replaceAll(key, value);
							}
							columnMap.put("dagmap", xmldata);
						}
					}
				}else if("JobExecution".equals(tableName)){
					jobWCalendarUid = columnMap.get("wcalendaruid");
					// A newly added DAG starts with an empty last check time.
					columnMap.put("lastcheckdatetime", "");
					
					// The calendar uid follows the frequency rule, but without the "$" exemption:
					// any non-blank uid is checked and possibly replaced from
					// wcalendarUidReplaceMap.
					if(jobWCalendarUid.trim().isEmpty()){
						//do nothing
					}else{
						sb.append(checkWCalendarResource(resourceUtil, opt, jobWCalendarUid));
						String newWcalendarUid = wcalendarUidReplaceMap.get(jobWCalendarUid);
						if(newWcalendarUid != null){
							columnMap.put("wcalendaruid", newWcalendarUid);
						}
					}
				}
				insertTable(tableName, columnMap);
			}
		}
		
		sb.append("\tDAG add success.\n");	
		return sb.toString();
	}
	
	/**
	 * Replaces a DAG identified by the uids in the XML. After the same name conflict check as
	 * insertDAGByUid, each non-empty row first deletes the matching old records, then goes through
	 * the existence check, rewriting and insertion. Errors while deleting are printed and skipped,
	 * so the re-insert still runs.
	 */
	public String updateDAGByUid(List<TableVO> jobTables, ImportXMLUtil resourceUtil, OptionSetting opt) throws Exception{
		String jobWCalendarUid = null;
		frequencyWCalendarUid = null;
		String frequencyUid = null;
		StringBuffer sb = new StringBuffer();
		String jobDAGuid = "";
		String lastCheckDateTime = "";
		String categoryName = "";
		String categoryuid = "";
		String busEntityName = "";
		String busentityuid = "";

		for(TableVO table : jobTables){//先查找busContity,category名称,判断名称是否重复
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();	
		
			if("JobCategory".equals(tableName)){
				categoryName = rows.get(0).getMapColumns().get("categoryname");
				categoryuid = rows.get(0).getMapColumns().get("categoryuid");
			}else if("BusEntity".equals(tableName)){
				busEntityName = rows.get(0).getMapColumns().get("busentityname");
				busentityuid = rows.get(0).getMapColumns().get("busentityuid");				
			}
		}
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbBusEntity.getRecord(con, busentityuid, record);
			if(record.size() == 0){ //uid记录是否存在
				dbBusEntity.getRecordByName(con, busEntityName, record);
				if(record.size() != 0){ //name记录是否存在
					throw new Exception("\tBusEntity [" + busEntityName + "] name duplicate, can not add.\n");
				}
			}
			record.clear();
			dbJobCategory.getRecord(con, categoryuid, record);
			if(record.size() == 0){
				record.clear();
				dbJobCategory.getRecordByNameInEntity(con, busentityuid, categoryName, record);
				if(record.size() != 0){
					throw new Exception("\tCategory [" + categoryName + "] name duplicate, can not add.\n");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		
		for(TableVO table : jobTables){
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			if("Domain".equals(tableName)){
				continue;
			}
			
			for(RowVO row : rows){
				Map<String, String> columnMap = row.getMapColumns();
				
				if(columnMap.size() == 0){
					continue;
				}
				
				try {
					//删除旧数据
					if("JobDAG".equals(tableName)){
						// The uid taken here is later written into every jobuid and jobdaguid
						// column. The JobDAG table must therefore precede the tables that carry
						// those columns, or they get the initial "".
						jobDAGuid = columnMap.get("jobdaguid");
						jobDAOSingle.deleteDBJobDAG(jobDAGuid);
						Map<String, Object> record = jobDAOSingle.getDBJobExecutionRecord(jobDAGuid);
						if(record.size() != 0){
							// lastCheckDateTime is kept across rows. Only the JobDAG row sets
							// it, before deleteDBJobExecution removes the record.
							lastCheckDateTime = (String) record.get("LastCheckDatetime");
						}
						jobDAOSingle.deleteDBJobExecution(jobDAGuid);
						helpDAOSingle.deleteNotificationAndList(jobDAGuid);
				
					}else if("JobCategory".equals(tableName)){
						// The other tables are deleted by the uids carried in the row itself;
						// BusEntityCategory needs both the entity uid and the category uid.
						dbJobCategory.delete(con, columnMap.get("categoryuid"));
							
					}else if("BusEntityCategory".equals(tableName)){
						dbBusEntityCategory.delete(con, columnMap.get("busentityuid"),columnMap.get("categoryuid"));
							
					}else if("BusEntity".equals(tableName)){
						dbBusEntity.delete(con, columnMap.get("busentityuid"));
						
					}else if("BusEntityVariable".equals(tableName)){					
						dbBusEntityVariable.delete(con, columnMap.get("busentityuid"));		
				
  					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// This check comes after the deletes, so rows whose old records were just removed
				// are inserted again; rows whose record is still found are skipped.
				if(checkRecordIsExist(tableName, columnMap)){
					continue;
				}
				
				//DAG先导入，然后部分删除的关系表重新导入
				if("JobDAG".equals(tableName)){
					columnMap.put("status", "C");
					frequencyUid = columnMap.get("frequencyuid");
					String onlineDateTime = opt.getOnlineDateTime();
					if(onlineDateTime != null && !onlineDateTime.isEmpty()){
						columnMap.put("onlinedatetime", onlineDateTime);
					}						
							
					if(frequencyUid.trim().isEmpty() || frequencyUid.startsWith("$")){
						//do nothing
					}else{
						sb.append(checkFrequencyResource(resourceUtil, opt, frequencyUid));
						String newFrequencyUid = frequencyUidReplaceMap.get(frequencyUid);
						if(newFrequencyUid != null){
							columnMap.put("frequencyuid", newFrequencyUid);
						}
					}
						
				}else if("JobDAGMap".equals(tableName)){
					Integer mapMode = opt.getMapMode();
					if(mapMode == OptionSetting.UID){
						String xmldata = columnMap.get("dagmap");
						if(xmldata != null && !xmldata.isEmpty()){
							for(Entry<String, String> entry : uidReplaceMap.entrySet()){
								String key = entry.getKey();
								String value = entry.getValue();								
								xmldata = xmldata.replaceAll(key, value);
							}
							columnMap.put("dagmap", xmldata);
						}
					}
				}else if("JobExecution".equals(tableName)){
					jobWCalendarUid = columnMap.get("wcalendaruid");
					// Unlike insertDAGByUid, the last check time read from the old execution
					// record is kept.
					columnMap.put("lastcheckdatetime", lastCheckDateTime);
					
					if(jobWCalendarUid.trim().isEmpty()){
						//do nothing
					}else{
						sb.append(checkWCalendarResource(resourceUtil, opt, jobWCalendarUid));
						String newWcalendarUid = wcalendarUidReplaceMap.get(jobWCalendarUid);
						if(newWcalendarUid != null){
							columnMap.put("wcalendaruid", newWcalendarUid);
						}
					}
				}			
				// Only columns the row already has are overwritten, so rows without them do not
				// gain one.
				if(columnMap.get("jobuid") !=null){
					columnMap.put("jobuid", jobDAGuid);
				}
				if(columnMap.get("jobdaguid") != null){
					columnMap.put("jobdaguid", jobDAGuid);
				}
				
				insertTable(tableName, columnMap);	
			}
		}
		sb.append("\tDAG update success.\n\n");	
		return sb.toString();
		
	}
	
	/**
	 * Adds a DAG by matching names in the target database. If an entity with the exported name
	 * exists, its uid replaces every busentityuid column; if that entity holds a category with the
	 * exported name, its uid replaces every categoryuid column. For example, if the exported
	 * entity uid is E1 named "Sales" and the target's "Sales" has uid E9, every row with an entity
	 * column is written with E9. If no such entity exists, the exported uids stay. Database errors
	 * in the lookups are printed, not thrown.
	 */
	public String insertDAGByName(List<TableVO> dagTables, ImportXMLUtil resourceUtil, OptionSetting opt, boolean isExcludeResource){
		String jobWCalendarUid = null;
		frequencyWCalendarUid = null;
		String frequencyUid = null;
		StringBuffer sb = new StringBuffer();
		String busEntityName = "";
		String targetbusEntityUid = null;
		String categoryName = "";
		String targetCategoryUid = null;
		String dagName = "";
		for(TableVO table : dagTables){
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();	
			
			if("JobCategory".equals(tableName)){//获取categoryName
				categoryName = rows.get(0).getMapColumns().get("categoryname");
				 
			}else if("BusEntity".equals(tableName)){//获取busEntityName
				busEntityName = rows.get(0).getMapColumns().get("busentityname");				
			}else if("Domain".equals(tableName)){//check domain name	
				// Domain rows are only checked here through checkDomain, using the first row's uid
				// and name; they are never inserted.
				if(rows != null){
					String domainUid  = rows.get(0).getMapColumns().get("domainuid");
					String domainName = rows.get(0).getMapColumns().get("name");
					checkDomain(domainUid, domainName, resourceUtil, sb, isExcludeResource);
				}
			}
		}
		
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbBusEntity.getRecordByName(con, busEntityName, record);
			if(record.size() != 0){
				targetbusEntityUid = (String) record.get("BusEntityUID");
			}
			record.clear();
			
			// The category is looked up only inside a found entity. If the entity is missing,
			// targetCategoryUid stays null and category uids stay as exported.
			if(targetbusEntityUid != null){
				dbJobCategory.getRecordByNameInEntity(con, targetbusEntityUid, categoryName, record);
				if(record.size() != 0){
					targetCategoryUid = (String) record.get("CategoryUID");
				}
			}						
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		for(TableVO table : dagTables){
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			// JobStream rows are never inserted by this method, and Notification rows are handled
			// in the final pass.
			if("Domain".equals(tableName) || "JobStream".equals(tableName) || "Notification".equals(tableName)){//不在此处导入
				continue;
			}
			
			for(RowVO row : rows){
				Map<String, String> columnMap = row.getMapColumns();
				
				// Only columns already present are replaced, so rows without an entity or category
				// column do not gain one.
				if(targetbusEntityUid != null){
					if(columnMap.get("busentityuid") != null){
						columnMap.put("busentityuid", targetbusEntityUid);
					}
				}
				if(targetCategoryUid != null){
					if(columnMap.get("categoryuid") != null){
						columnMap.put("categoryuid", targetCategoryUid);
					}
				}
				
				if(checkRecordIsExist(tableName, columnMap)){
					continue;
				}

				if("JobDAG".equals(tableName)){
					columnMap.put("status", "C");
					frequencyUid = columnMap.get("frequencyuid");
					String onlineDateTime = opt.getOnlineDateTime();
					if(onlineDateTime != null && !onlineDateTime.isEmpty()){
						columnMap.put("onlinedatetime", onlineDateTime);
					}
					// The DAG name is kept for the notification pass at the end.
					dagName = columnMap.get("dagname");
					if(frequencyUid.trim().isEmpty() || frequencyUid.startsWith("$")){
						//do nothing
					}else{
						// checkFrequency is given the row map and the report buffer, instead of
						// the column being rewritten here as in the uid methods.
						checkFrequency(frequencyUid, resourceUtil, opt, sb, columnMap, isExcludeResource);
					}
					
				}else if("JobDAGMap".equals(tableName)){ //替换图中job uid
					Integer mapMode = opt.getMapMode();

					// Entries with a null key or value are skipped. checkDAGMap can store a null
					// target uid when its lookup chain finds no JobUID.
					if(mapMode == OptionSetting.NAME){
						String xmldata = columnMap.get("dagmap");
						if(xmldata != null && !xmldata.isEmpty()){
							for(Entry<String, String> entry : uidReplaceMap.entrySet()){
								String key = entry.getKey();
								String value = entry.getValue();
								if(key == null || value == null){
									continue;
								}
								xmldata = xmldata.replaceAll(key, value);
							}
							columnMap.put("dagmap", xmldata);
						}
					}
				}else if("JobExecution".equals(tableName)){
					jobWCalendarUid = columnMap.get("wcalendaruid");
					columnMap.put("lastcheckdatetime", "");
					
					if(!jobWCalendarUid.trim().isEmpty()){
						// The column name tells checkWCalendar which of the two calendar columns
						// the uid came from. The holiday calendar is optional and is checked only
						// when it is present and non-blank.
						checkWCalendar(jobWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource,"wcalendaruid");
					}
					
					String holidayWCalendarUid = columnMap.get("holidayuid");
					if(holidayWCalendarUid != null && !holidayWCalendarUid.trim().isEmpty()){
						checkWCalendar(holidayWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource,"holidayuid");
					}
				}
				
				insertTable(tableName, columnMap);
			}
		}

		for(TableVO table : dagTables){//job resource导入完成后再导入JobStream表（即notification）
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();	
			
			if("Notification".equals(tableName)){
				// Within one Notification table, the last row of each type wins. A type with no
				// row is passed as null, and rows of any other type are ignored.
				String busUid = null;
				String cateUid = null;
				String jobUid = null;
				for(RowVO row : rows){
					Map<String, String> columnMap = row.getMapColumns();
					String type = columnMap.get("type");
					String uid = columnMap.get("uid");
					if("BusEntity".equals(type)){
						busUid = uid;
					}else if("Category".equals(type)){
						cateUid = uid;
					}else if("Job/Flow/DAG".equals(type)){
						jobUid = uid;
					}
				}
				// The target category and DAG name tell checkNotificationResource where the
				// imported DAG now lives.
				sb.append(checkNotificationResource(resourceUtil, opt, busUid, cateUid, jobUid, targetCategoryUid, dagName));
			}
		}
		sb.append("\tDAG add success.\n");	
		return sb.toString();
	}
	
	
	/**
	 * Replaces a DAG found by names, mapping entity and category uids as insertDAGByName does. The
	 * JobDAG row deletes the DAG with the exported name in the target category, together with its
	 * execution record, and its uid is reused. For example, if the exported DAG D1 is named
	 * "Nightly" and the target's "Nightly" has uid D7, every later jobuid and jobdaguid column is
	 * written as D7, including the JobDAG row's own. The old last check time is carried into the
	 * new execution row.
	 */
	public String updateDAGByName(List<TableVO> jobTables, ImportXMLUtil resourceUtil, OptionSetting opt, boolean isExcludeResource){
		String jobWCalendarUid = null;
		frequencyWCalendarUid = null;
		String frequencyUid = null;
		StringBuffer sb = new StringBuffer();
		String busEntityName = "";
		String targetbusEntityUid = null;
		String categoryName = "";
		String targetCategoryUid = null;
		String dagName = "";
		for(TableVO table : jobTables){
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();	
			
			if("JobDAG".equals(tableName)){ //获取dagName
				// Read in the first pass, unlike insertDAGByName, because the delete step looks up
				// the existing DAG by this name.
				dagName = rows.get(0).getMapColumns().get("dagname");
						
			}else if("JobCategory".equals(tableName)){//获取categoryName
				categoryName = rows.get(0).getMapColumns().get("categoryname");
				 
			}else if("BusEntity".equals(tableName)){//获取busEntityName
				busEntityName = rows.get(0).getMapColumns().get("busentityname");				
			}else if("Domain".equals(tableName)){//check domain name	
				if(rows != null){
					String domainUid  = rows.get(0).getMapColumns().get("domainuid");
					String domainName = rows.get(0).getMapColumns().get("name");
					checkDomain(domainUid, domainName, resourceUtil, sb, isExcludeResource);
				}
			}
		}
		
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbBusEntity.getRecordByName(con, busEntityName, record);
			if(record.size() != 0){
				targetbusEntityUid = (String) record.get("BusEntityUID");
			}
			record.clear();
			
			if(targetbusEntityUid != null){
				dbJobCategory.getRecordByNameInEntity(con, targetbusEntityUid, categoryName, record);
				if(record.size() != 0){
					targetCategoryUid = (String) record.get("CategoryUID");
				}
			}						
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		
		String dagUid = "";
		String lastcheckdate = "";
		for(TableVO table : jobTables){
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			if("Domain".equals(tableName) || "JobStream".equals(tableName) || "Notification".equals(tableName)){//不在此处导入
				continue;
			}
			
			for(RowVO row : rows){
				Map<String, String> columnMap = row.getMapColumns();
				
				if(targetbusEntityUid != null){
					if(columnMap.get("busentityuid") != null){
						columnMap.put("busentityuid", targetbusEntityUid);
					}
				}
				if(targetCategoryUid != null){
					if(columnMap.get("categoryuid") != null){
						columnMap.put("categoryuid", targetCategoryUid);
					}
				}
				// The empty check comes after the uid replacement, which only touches existing
				// keys, so an empty map is still empty here.
				if(columnMap.size() == 0){
					continue;
				}
				
				//删除旧数据
				try {
					if("JobDAG".equals(tableName)){
						Map<String, Object> record = new HashMap<String, Object>();
						dbJobDAG.getRecordByNameInCategory(con, targetCategoryUid, dagName, record);
						// This uid is reused for the re-inserted rows below. The JobDAG table must
						// precede the tables whose jobuid or jobdaguid columns depend on it, or
						// they get the initial "".
						dagUid = (String) record.get("JobDAGUID");
						
						jobDAOSingle.deleteDBJobDAG(dagUid);
						Map<String, Object> jobExecutionRecord = jobDAOSingle.getDBJobExecutionRecord(dagUid);
						if(jobExecutionRecord.size() != 0){
							lastcheckdate = (String) jobExecutionRecord.get("LastCheckDatetime");
						}
						jobDAOSingle.deleteDBJobExecution(dagUid);
						
					}else if("JobCategory".equals(tableName)){
						dbJobCategory.delete(con, columnMap.get("categoryuid"));
							
					}else if("BusEntityCategory".equals(tableName)){
						dbBusEntityCategory.delete(con, columnMap.get("busentityuid"),columnMap.get("categoryuid"));
							
					}else if("BusEntity".equals(tableName)){
						dbBusEntity.delete(con, columnMap.get("busentityuid"));
						
					}else if("BusEntityVariable".equals(tableName)){					
						dbBusEntityVariable.delete(con, columnMap.get("busentityuid"));		
				
  					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// This check comes after the deletes, so records removed above are inserted again;
				// rows whose record still exists are skipped.
				if(checkRecordIsExist(tableName, columnMap)){
					continue;
				}
				
				//DAG先导入，然后部分删除的关系表重新导入
				if("JobDAG".equals(tableName)){
					columnMap.put("status", "C");
					frequencyUid = columnMap.get("frequencyuid");
					String onlineDateTime = opt.getOnlineDateTime();
					if(onlineDateTime != null && !onlineDateTime.isEmpty()){
						columnMap.put("onlinedatetime", onlineDateTime);
					}						
							
					if(frequencyUid.trim().isEmpty() || frequencyUid.startsWith("$")){
						//do nothing
					}else{
						checkFrequency(frequencyUid, resourceUtil, opt, sb, columnMap, isExcludeResource);
					}
						
				}else if("JobDAGMap".equals(tableName)){
					Integer mapMode = opt.getMapMode();
					if(mapMode == OptionSetting.NAME){
						String xmldata = columnMap.get("dagmap");
						if(xmldata != null && !xmldata.isEmpty()){
							for(Entry<String, String> entry : uidReplaceMap.entrySet()){
								String key = entry.getKey();
								String value = entry.getValue();	
								if(key == null || value == null){
									continue;
								}
								xmldata = xmldata.replaceAll(key, value);
							}
							columnMap.put("dagmap", xmldata);
						}
					}
				}else if("JobExecution".equals(tableName)){
					jobWCalendarUid = columnMap.get("wcalendaruid");
					// The last check time saved from the deleted execution record is restored, or
					// left "" if there was none.
					columnMap.put("lastcheckdatetime", lastcheckdate);
					
					if(!jobWCalendarUid.trim().isEmpty()){
						checkWCalendar(jobWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource,"wcalendaruid");
					}
					
					String holidayWCalendarUid = columnMap.get("holidayuid");
					if(holidayWCalendarUid != null && !holidayWCalendarUid.trim().isEmpty()){
						checkWCalendar(holidayWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource,"holidayuid");
					}
				}	
				// All rows with these columns are pointed at the existing DAG's uid, not at the
				// exported one.
				if(columnMap.get("jobuid") != null){
					columnMap.put("jobuid", dagUid);
				}
				if(columnMap.get("jobdaguid") != null){
					columnMap.put("jobdaguid", dagUid);					
				}
				insertTable(tableName, columnMap);	
			}
		} 
		
		for(TableVO table : jobTables){
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();	
			
			// Runs after all rows are inserted, with the same last-row-per-type rule as
			// insertDAGByName.
			if("Notification".equals(tableName)){
				String busUid = null;
				String cateUid = null;
				String jobUid = null;
				for(RowVO row : rows){
					Map<String, String> columnMap = row.getMapColumns();
					String type = columnMap.get("type");
					String uid = columnMap.get("uid");
					if("BusEntity".equals(type)){
						busUid = uid;
					}else if("Category".equals(type)){
						cateUid = uid;
					}else if("Job/Flow/DAG".equals(type)){
						jobUid = uid;
					}
				}
				sb.append(checkNotificationResource(resourceUtil, opt, busUid, cateUid, jobUid, targetCategoryUid, dagName));
			}
		}
		sb.append("\tJob update success.\n\n");	
		return sb.toString();	
	}
	

	/**
	 * Inserts a copy of the DAG under the category and new uid given by the caller. Only JobDAG,
	 * JobDAGMap and JobExecution rows are inserted; rows of other tables still pass through the
	 * rewriting but are dropped. No existence check or deletion is made.
	 */
	public String onlyInsertDAGByTargetUid(List<TableVO> dagTables, ImportXMLUtil resourceUtil, OptionSetting opt, 
			String targetCategoryUid, String newJobUid, boolean isExcludeResource){
		String jobWCalendarUid = null;
		frequencyWCalendarUid = null;
		String frequencyUid = null;
		String dagName = "";
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		StringBuffer sb = new StringBuffer();
		for(TableVO table : dagTables){
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();			
		
			// Domain rows are checked inline and then skipped together with Notification rows,
			// which the final pass handles.
			if("Domain".equals(tableName)){//check domain name	
				if(rows != null){
					String domainUid = rows.get(0).getMapColumns().get("domainuid");
					String domainName = rows.get(0).getMapColumns().get("name");
					checkDomain(domainUid, domainName, resourceUtil, sb, isExcludeResource);
				}
			}
			
			if("Domain".equals(tableName) || "Notification".equals(tableName)){
				continue;
			}
			
			for(RowVO row : rows){
				Map<String, String> columnMap = row.getMapColumns();
				
				// Every row that has a category column is moved to the caller's category.
				if(targetCategoryUid != null){
					if(columnMap.get("categoryuid") != null){
						columnMap.put("categoryuid", targetCategoryUid);
					}
				}
				
				if("JobDAG".equals(tableName)){
					String oldDAGuid = columnMap.get("jobdaguid");
					// Maps the exported DAG uid to newJobUid. For example, a JobDAG row with uid A
					// gives {A→N}, and a later JobExecution row with jobuid A is written as N. A
					// uid missing from the map becomes null, so the JobDAG table must come first.
					uidChangeMap.put(oldDAGuid, newJobUid);					
					dagName = columnMap.get("dagname");
					columnMap.put("status", "C");
					frequencyUid = columnMap.get("frequencyuid");
					String onlineDateTime = opt.getOnlineDateTime();
					if(onlineDateTime != null && !onlineDateTime.isEmpty()){
						columnMap.put("onlinedatetime", onlineDateTime);
					}						
					if(frequencyUid.trim().isEmpty() || frequencyUid.startsWith("$")){
						//do nothing
					}else{
						checkFrequency(frequencyUid, resourceUtil, opt, sb, columnMap, isExcludeResource);
					}
					
				}else if("JobDAGMap".equals(tableName)){
					Integer mapMode = opt.getMapMode();
					if(mapMode == OptionSetting.NAME){
						String xmldata = columnMap.get("dagmap");
						if(xmldata != null && !xmldata.isEmpty()){
							for(Entry<String, String> entry : uidReplaceMap.entrySet()){
								String key = entry.getKey();
								String value = entry.getValue();								
								if(key == null || value == null){
									continue;
								}
								xmldata = xmldata.replaceAll(key, value);
							}
							columnMap.put("dagmap", xmldata);
						}
					}
				}else if("JobExecution".equals(tableName)){
					jobWCalendarUid = columnMap.get("wcalendaruid");
					columnMap.put("lastcheckdatetime", "");
					
					if(jobWCalendarUid.trim().isEmpty()){
						//do nothing
					}else{
						checkWCalendar(jobWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource,"wcalendaruid");
					}
					
					String holidayWCalendarUid = columnMap.get("holidayuid");
					if(holidayWCalendarUid != null && !holidayWCalendarUid.trim().isEmpty()){
						checkWCalendar(holidayWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource,"holidayuid");
					}
				}	
				
				
				// For the JobDAG row itself, this turns its own jobdaguid into newJobUid.
				if(columnMap.get("jobuid") != null){
					columnMap.put("jobuid", uidChangeMap.get(columnMap.get("jobuid")));
				}
				if(columnMap.get("jobdaguid") != null){
					columnMap.put("jobdaguid", uidChangeMap.get(columnMap.get("jobdaguid")));					
				}
				
				// Only these three tables are written; entity, category and variable rows are
				// never inserted by this method.
				if("JobDAG".equals(tableName) || "JobDAGMap".equals(tableName) || "JobExecution".equals(tableName)){
					insertTable(tableName, columnMap);	
				}
				
			}
		}

		for(TableVO table : dagTables){
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();	
			
			if("Notification".equals(tableName)){
				String busUid = null;
				String cateUid = null;
				String jobUid = null;
				for(RowVO row : rows){
					Map<String, String> columnMap = row.getMapColumns();
					String type = columnMap.get("type");
					String uid = columnMap.get("uid");
					if("BusEntity".equals(type)){
						busUid = uid;
					}else if("Category".equals(type)){
						cateUid = uid;
					}else if("Job/Flow/DAG".equals(type)){
						jobUid = uid;
					}
				}
				// Notifications are attached under the caller's target category.
				sb.append(checkNotificationResource(resourceUtil, opt, busUid, cateUid, jobUid, targetCategoryUid, dagName));
			}
		}
		sb.append("\tDAG add success.\n");	
		return sb.toString();
	}
	
	/**
	 * Overwrites the DAG at targetDAGuid in place. It reads the DAG's current category, deletes
	 * the DAG and its execution record while keeping the last check time, and optionally deletes
	 * its job streams. It then inserts the exported rows with every jobuid and jobdaguid set to
	 * targetDAGuid. A failure anywhere in the delete block is printed, and the inserts still run.
	 */
	public String onlyUpdateDAGByTargetUid(List<TableVO> dagTables, ImportXMLUtil resourceUtil, OptionSetting opt,
			String targetDAGuid, boolean isExcludeResource, boolean isOverwriteStream){
		String jobWCalendarUid = null;
		frequencyWCalendarUid = null;
		String frequencyUid = null;
		StringBuffer sb = new StringBuffer();
		String oldCategoryUid = "";
		String dagName = "";
		String jobExecutionLastCheckTime = "";
		//删除旧数据
		try {	
			Map<String, Object> record = new HashMap<String, Object>();
			dbJobDAG.getRecord(con, targetDAGuid, record);
			// The category is read before deleteDBJobDAG, while the record still exists.
			oldCategoryUid = (String)record.get("CategoryUID");
			
			jobDAOSingle.deleteDBJobDAG(targetDAGuid);
			Map<String, Object> jobExecutionRecord = jobDAOSingle.getDBJobExecutionRecord(targetDAGuid);
			if(jobExecutionRecord.size() != 0){
				jobExecutionLastCheckTime = (String) jobExecutionRecord.get("LastCheckDatetime");
			}
			jobDAOSingle.deleteDBJobExecution(targetDAGuid);
			
			// Job streams are removed only when both the caller's flag and the global
			// Context.bDeleteJobStream setting are true.
			if(isOverwriteStream && Context.bDeleteJobStream){
				jobDAOSingle.deleteDBJobStreamByJob(targetDAGuid,true);
			}	
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		for(TableVO table : dagTables){
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			if("Domain".equals(tableName)){
				if(rows != null){
					String domainUid = rows.get(0).getMapColumns().get("domainuid");
					String domainName = rows.get(0).getMapColumns().get("name");
					checkDomain(domainUid, domainName, resourceUtil, sb, isExcludeResource);
				}
			}
			
			if("Domain".equals(tableName) || "Notification".equals(tableName)){
				continue;
			}
			
			for(RowVO row : rows){
				Map<String, String> columnMap = row.getMapColumns();
				
				if(columnMap.size() == 0){
					continue;
				}
							
				//DAG先导入，然后部分删除的关系表重新导入
				if("JobDAG".equals(tableName)){
					columnMap.put("status", "C");
					// Keeps the DAG in its existing category and overrides the exported
					// categoryuid; other rows' category columns are left as exported.
					columnMap.put("categoryuid", oldCategoryUid);
					dagName = columnMap.get("dagname");
					frequencyUid = columnMap.get("frequencyuid");
					String onlineDateTime = opt.getOnlineDateTime();
					if(onlineDateTime != null && !onlineDateTime.isEmpty()){
						columnMap.put("onlinedatetime", onlineDateTime);
					}	
					if(frequencyUid.trim().isEmpty() || frequencyUid.startsWith("$")){
						//do nothing
					}else{
						checkFrequency(frequencyUid, resourceUtil, opt, sb, columnMap, isExcludeResource);
					}
						
				}else if("JobDAGMap".equals(tableName)){
					Integer mapMode = opt.getMapMode();
					if(mapMode == OptionSetting.NAME){
						String xmldata = columnMap.get("dagmap");
						if(xmldata != null && !xmldata.isEmpty()){
							for(Entry<String, String> entry : uidReplaceMap.entrySet()){
								String key = entry.getKey();
								String value = entry.getValue();	
								if(key == null || value == null){
									continue;
								}
								xmldata = xmldata.replaceAll(key, value);
							}
							columnMap.put("dagmap", xmldata);
						}
					}
				}else if("JobExecution".equals(tableName)){
					jobWCalendarUid = columnMap.get("wcalendaruid");
					// The last check time saved before the delete is restored, or "" if no
					// execution record existed.
					columnMap.put("lastcheckdatetime", jobExecutionLastCheckTime);
					
					if(!jobWCalendarUid.trim().isEmpty()){
						checkWCalendar(jobWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource,"wcalendaruid");
					}
					
					String holidayWCalendarUid = columnMap.get("holidayuid");
					if(holidayWCalendarUid != null && !holidayWCalendarUid.trim().isEmpty()){
						checkWCalendar(holidayWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource,"holidayuid");
					}
				}	
				
				if(columnMap.get("jobuid") != null){
					columnMap.put("jobuid", targetDAGuid);
				}
				if(columnMap.get("jobdaguid") != null){
					columnMap.put("jobdaguid", targetDAGuid);					
				}
				
				// Only these three tables are written, as in onlyInsertDAGByTargetUid.
				if("JobDAG".equals(tableName) || "JobDAGMap".equals(tableName) || "JobExecution".equals(tableName)){
					insertTable(tableName, columnMap);	
				}
				
			}
		}
		
		for(TableVO table : dagTables){//job resource导入完成后再导入JobStream表（即notification）
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();	
			
			if("Notification".equals(tableName)){
				String busUid = null;
				String cateUid = null;
				String jobUid = null;
				for(RowVO row : rows){
					Map<String, String> columnMap = row.getMapColumns();
					String type = columnMap.get("type");
					String uid = columnMap.get("uid");
					if("BusEntity".equals(type)){
						busUid = uid;
					}else if("Category".equals(type)){
						cateUid = uid;
					}else if("Job/Flow/DAG".equals(type)){
						jobUid = uid;
					}
				}
				// Notifications are attached under the category the DAG already belonged to.
				sb.append(checkNotificationResource(resourceUtil, opt, busUid, cateUid, jobUid, oldCategoryUid, dagName));
			}
		}
		sb.append("\tDAG update success.\n\n");	
		return sb.toString();
	}
	
	/**
	 * Each map entry holds the tables of one exported DAG. For each entry, finds an existing DAG
	 * with the same entity, category and DAG names, taken from the first rows, and records
	 * exported uid → existing uid in uidReplaceMap. For example, if the exported D1 is named
	 * Sales/Daily/Nightly and the target has D7 at those names, the map gets D1→D7. If any level
	 * is missing, no entry is added.
	 */
	public void initDAGuidReplaceMap(Map<String, List<TableVO>> tableMap){
		for(Entry<String, List<TableVO>> entry : tableMap.entrySet()){
			String busEntityName = "";
			String categoryName = "";
			String dagName = "";
			for(TableVO table : entry.getValue()){ //get busentity, category name
				String tableName = table.getTableName();
				List<RowVO> rows = table.getRow();
				if("JobDAG".equals(tableName)){ //获取dagName
					dagName = rows.get(0).getMapColumns().get("dagname");
				}else if("JobCategory".equals(tableName)){
					categoryName = rows.get(0).getMapColumns().get("categoryname");
				}else if("BusEntity".equals(tableName)){
					busEntityName = rows.get(0).getMapColumns().get("busentityname");
				}
			}
			for(TableVO table : entry.getValue()){ //get dagUid
				String tableName = table.getTableName();
				List<RowVO> rows = table.getRow();
				if("JobDAG".equals(tableName)){
					try {
						String srcDAGUid = rows.get(0).getMapColumns().get("jobdaguid");
						Map<String, Object> record = new HashMap<String, Object>();
						dbBusEntity.getRecordByName(con, busEntityName, record);
						if(record.size() == 0){
							// The continue moves on to the next table of the same entry; since
							// only JobDAG tables reach this code, a miss ends the search for this
							// entry.
							continue;
						}
						String busEntityUid = (String) record.get("BusEntityUID");
						record.clear();
						dbJobCategory.getRecordByNameInEntity(con, busEntityUid, categoryName, record);
						if(record.size() == 0){
							continue;
						}
						String categoryUid = (String) record.get("CategoryUID");
						record.clear();
						dbJobDAG.getRecordByNameInCategory(con, categoryUid,dagName, record);
						if(record.size() == 0){
							continue;
						}
						String jobUid = (String) record.get("JobDAGUID");
						uidReplaceMap.put(srcDAGUid, jobUid);
						// The first mapping ends the scan of this entry, and a SQLException also
						// ends it after printing.
						break;
					} catch (SQLException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Checks that every job referenced by a job element in the DAG maps exists in the target. In
	 * name mode, a job is looked up by its source entity, category and job names from
	 * util.getJobNameMap; when found, its target uid is stored in uidReplaceMap for the later
	 * dagmap rewrite. In uid mode, the same uid must exist. Returns false if any job is missing,
	 * and true when the mode is neither of the two.
	 */
	public boolean checkDAGMap(Integer mode, Map<String, List<TableVO>> dagTableMap, ImportXMLUtil util){
		Map<String, Map<String, String>> nameMap = util.getJobNameMap();
		List<String> uidList = getJobUUid(dagTableMap, util);
		StringBuffer sb = new StringBuffer();
		sb.append("DAG [" + dagFullName + "]\n");
		boolean flg = true;
		for(String uid : uidList){
			Map<String, String> map = nameMap.get(uid);
			// Uids without a name entry are skipped and count as neither present nor missing.
			if(map == null){
				continue;
			}
			String bName = map.get("BusEntityName");
			String cName = map.get("CategoryName");
			String jName = map.get("JobName");
			if(mode == OptionSetting.NAME){
				if(!jobIsExistByName(bName, cName, jName)){
					sb.append("\tTarget job [" + bName + "::" + cName + "::" + jName + "] by name does not exist.\n");
					flg = false;		
				}else{
					// The lookup chain is repeated to get the target uid; if a level finds no
					// record, get returns null and a null value is stored, which the by-name
					// rewrites skip.
					Map<String, Object> record = new HashMap<String, Object>();
					try {
						dbBusEntity.getRecordByName(con, bName, record);
						String entityUid = (String) record.get("BusEntityUID");
						record.clear();
						dbJobCategory.getRecordByNameInEntity(con, entityUid, cName, record);
						String cateUid = (String) record.get("CategoryUID");
						record.clear();
						dbJob.getRecordByNameInCategory(con, cateUid, jName, record);
						String jobUid = (String) record.get("JobUID");
						uidReplaceMap.put(uid, jobUid);
					} catch (SQLException e) {
						e.printStackTrace();
					}					
				}
			}else if(mode == OptionSetting.UID){
				Map<String, Object> record = new HashMap<String, Object>();
				try {
					dbJob.getRecord(con, uid, record);
					if(record.size() == 0){
						sb.append("\tTarget job [" + bName + "::" + cName + "::" + jName + "] by uid does not exist.\n");
						flg = false;
					}
				} catch (SQLException e) {
				}
			}			
		}
		// Replaces any earlier report and is read back through getDAGMapCheckResult.
		dagMapCheckResult = sb.toString();
		return flg;
	}
	
	/**
	 * Gathers the jobuid attribute of each job element in the dagmap XML of each JobDAGMap table,
	 * reading its first row only. Duplicates are kept, and an element without the attribute adds
	 * "", because DOM getAttribute returns an empty string for an absent attribute. It also sets
	 * dagFullName once per entry.
	 */
	private List<String> getJobUUid(Map<String, List<TableVO>> dagTableMap, ImportXMLUtil resourceUtil){
		List<String> retList = new ArrayList<String>();
		XMLDataUtility util = new XMLDataUtility();
		for(Entry<String, List<TableVO>> entry : dagTableMap.entrySet()){			
			List<TableVO> list = entry.getValue();
			dagFullName = resourceUtil.getFullName(entry.getKey());
			for(TableVO table : list){
				if("JobDAGMap".equals(table.getTableName())){
					List<RowVO> rows = table.getRow();
					if(rows.size() == 0){
						continue;
					}
					RowVO row = rows.get(0);
					String xmlString =row.getMapColumns().get("dagmap");
					if(xmlString == null || xmlString.isEmpty()){
						continue;
					}					
					Document doc = util.parseXML(xmlString);
					NodeList nl = doc.getElementsByTagName("job");
					for(int i = 0; i < nl.getLength(); i++){
						Element node =(Element) nl.item(i);
						String uuid = node.getAttribute("jobuid");
						retList.add(uuid);
					}
				}
			}
		}
		return retList;
	}
	
	public String getDAGMapCheckResult(){
		return dagMapCheckResult;
	}
}
