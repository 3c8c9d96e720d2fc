/*
 * Imports flow definitions, given as lists of TableVO rows per table, into the database through
 * DAO helpers and insert/check routines inherited from ImportUtil. There are three pairs of import
 * methods: insert or update matched by business entity, category and flow name; onto a
 * caller-given target uid; and keeping the uids from the file. Each import method finds target
 * uids, walks the tables rewriting uid and resource columns per row before insertTable, and
 * returns a StringBuffer log. The inherited uidReplaceMap is shared state: initFlowuidReplaceMap
 * and checkFlowMap fill it, and the import methods apply it to JobFlowMap XML, so it must be
 * filled first. Small query helpers report checkout state and flow existence.
 */
package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.jfdserver.Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImportFlowUtil extends ImportUtil {
	/**
	 * Report text of the latest checkFlowMap call, empty until then; each call replaces it instead
	 * of appending.
	 */
	private String flowMapCheckResult = "";
	/**
	 * Display name used in the checkFlowMap header; getJobUUid overwrites it once per map entry,
	 * so after a call it holds the name of the last entry iterated.
	 */
	private String flowFullName;
	
	public ImportFlowUtil(java.sql.Connection con, String resourceMatchMode, CheckAccessRight accessRight) {
		super(con, resourceMatchMode, accessRight);
	}
	
	public ImportFlowUtil(java.sql.Connection con, String resourceMatchMode, 
						CheckAccessRight accessRight, ImportMetaData metaData) {
		super(con, resourceMatchMode, accessRight, metaData);
	}
	
	/**
	 * Reads the flow's status column and answers whether the flow is free for import. A database
	 * error is printed and control falls through to the final return true.
	 */
	public boolean flowIsNotCheckOut(String flowUid){
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("select status from JobFlow where JobFlowUID = ?");
			ps.setString(1, flowUid);
			rs = ps.executeQuery();
			// With no matching row, the following getString raises SQLException; the catch prints
			// it and the method returns true.
			rs.next();
			String status = rs.getString("status");
			// Only status "O", in any letter case, counts as checked out. Example: "o" gives
			// false, while "C" or a null status gives true.
			if ("O".equalsIgnoreCase(status)) {
				return false;
			} else {
				return true;
			}
			
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Result set is closed before its statement; a failure while closing is only printed
			// and does not change the value already returned.
			try {
				if (rs != null) {rs.close();}
				if (ps != null) {ps.close();}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Joins the checkout record to the user table to read the user id. Returns "" when the join
	 * finds no user (userid is null), when no checkout row exists (reading the empty result throws
	 * and is printed), or on any other SQL error.
	 */
	public String getCheckOutUserID(String jobUid){
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("select userid from jobflowcheckoutstatus jc left join trinityuser tu on jc.checkoutuseruid = tu.useruid where jobflowuid = ?");
			ps.setString(1, jobUid);
			rs = ps.executeQuery();
			rs.next();
			String userid = rs.getString("userid");
			if (userid != null) {
				return userid;
			} else {
				return "";
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {rs.close();}
				if (ps != null) {ps.close();}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	/**
	 * Existence is judged only by whether getRecord put any entry into the map; a lookup error is
	 * printed and reported as absent.
	 */
	public boolean flowIsExist(String flowUid){
		
		Map<String, Object> record = new HashMap<String, Object>();
		boolean isExist = false;
		try {
			dbJobFlow.getRecord(con, flowUid, record);
			
			if (record.size() == 0) {
				isExist = false;
			} else {
				isExist = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			isExist = false;
		}
		
		return isExist;
	}
	
	/**
	 * Resolves entity by name, then the category by name inside that entity, then the flow by name
	 * inside that category, returning false at the first level that finds nothing. The map is
	 * cleared between levels so a previous record cannot make an empty lookup look found. A
	 * database error is printed and reported as true, the opposite of flowIsExist.
	 */
	public boolean flowIsExistByName(String busEntityName, String categoryName, String flowName) {
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			
			//检查BusEntity
			dbBusEntity.getRecordByName(con, busEntityName, record);
			if (record.size() == 0) {
				return false;
			}
			String entityUid = (String) record.get("BusEntityUID");
			//检查JobCategory
			record.clear();
			dbJobCategory.getRecordByNameInEntity(con, entityUid, categoryName, record);
			if (record.size() == 0) {
				return false;
			}
			String cateUid = (String) record.get("CategoryUID");
			//检查JobFlow
			record.clear();
			dbJobFlow.getRecordByNameInCategory(con, cateUid, flowName, record);
			if (record.size() == 0) {
				return false;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			return true;
		}
		return true;
	}

	/**
	 * Inserts a flow whose business entity and category are matched by name on the server. Three
	 * passes run over the same table list: names and domain first, then rewrite and insert of
	 * rows, then the notification check. flowName is only set in the second pass, which is why
	 * notifications are checked last. isExcludeResource is forwarded to each resource check, and
	 * the returned log ends with the success line.
	 */
	public String insertFlowByName(List<TableVO> flowTables, ImportXMLUtil resourceUtil, OptionSetting opt, boolean isExcludeResource) {
		String jobWCalendarUid = null;
		// Reset so a frequency calendar uid left in the inherited field from an earlier call on
		// this object is not seen by the checks below.
		super.frequencyWCalendarUid = null;
		String frequencyUid = null;
		StringBuffer sb = new StringBuffer();
		
		String busEntityName = "";			//导入文件中BusEntity的Name
		String targetbusEntityUid = null;	//服务器上BusEntity的UID
		String categoryName = "";			//导入文件中Category的Name
		String targetCategoryUid = null;	//服务器上Category的UID
		String flowName = "";
		// Only the first row of the JobCategory, BusEntity and Domain tables is read, so each must
		// have at least one row; only Domain is also skipped when its row list is null.
		for(TableVO table : flowTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			if("JobCategory".equals(tableName)) {
				categoryName = rows.get(0).getMapColumns().get("categoryname");
			} else if("BusEntity".equals(tableName)) {
				busEntityName = rows.get(0).getMapColumns().get("busentityname");
			} else if("Domain".equals(tableName) && rows != null){
				String domainUid = rows.get(0).getMapColumns().get("domainuid");
				String domainName = rows.get(0).getMapColumns().get("name");
				checkDomain(domainUid, domainName, resourceUtil, sb, isExcludeResource);
			}
		}
		
		
		// Maps the file's names to server uids: entity by name, then category by name within that
		// entity. A uid stays null when not found or on an SQL error, and a null uid leaves the
		// matching column of every row as it came from the file.
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbBusEntity.getRecordByName(con, busEntityName, record);
			if(record.size() != 0) {
				targetbusEntityUid = (String) record.get("BusEntityUID");
			}
			record.clear();
			if(targetbusEntityUid != null) {
				dbJobCategory.getRecordByNameInEntity(con, targetbusEntityUid, categoryName, record);
				if(record.size() != 0) {
					targetCategoryUid = (String) record.get("CategoryUID");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Domain was handled in the first pass and Notification is handled in the third; JobStream
		// rows are never inserted by this method.
		for(TableVO table : flowTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			if("Domain".equals(tableName)) {
				continue;
			} else if("JobStream".equals(tableName)) {
				continue;
			} else if ("Notification".equals(tableName)) {
				continue;
			}
			
			for(RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				
				// Only rows that already carry the column are rewritten, so a row without
				// busentityuid or categoryuid never gains one. Example: server entity "e9" found
				// by name turns a row's busentityuid "e1" into "e9".
				if(targetbusEntityUid != null && columnMap.get("busentityuid") != null) {
					columnMap.put("busentityuid", targetbusEntityUid);
				}
				if(targetCategoryUid != null && columnMap.get("categoryuid") != null) {
					columnMap.put("categoryuid", targetCategoryUid);
				}
				
				// Rows that checkRecordIsExist reports as present are skipped whole, including the
				// per-table rewrites below.
				if(checkRecordIsExist(tableName, columnMap)) {
					continue;
				}
				
				if("JobFlow".equals(tableName)) {
					// Every inserted flow gets status "C", which flowIsNotCheckOut reports as not
					// checked out.
					columnMap.put("status", "C");
					frequencyUid = columnMap.get("frequencyuid");
					flowName = columnMap.get("flowname");
					String onlineDateTime = opt.getOnlineDateTime();
					// The configured online time replaces the file's value only when it is
					// non-null and non-empty.
					if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
						columnMap.put("onlinedatetime", onlineDateTime);
					}
					// JobFlow rows must carry a frequencyuid column, since trim on null would
					// throw. A blank value or one starting with "$" is inserted unchanged; any
					// other value goes to checkFrequency with the row map and the message buffer.
					if(!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {
						checkFrequency(frequencyUid, resourceUtil, opt, sb, columnMap, isExcludeResource);
					}
				} else if("JobFlowMap".equals(tableName)) {
					Integer mapMode = opt.getMapMode();
					// In NAME mode each uidReplaceMap entry is applied to the map XML with
					// replaceAll, so the key acts as a regular expression and the value as a
					// replacement string, applied in the map's iteration order. Example: entry
					// "f1" to "t9" turns uuid="f1" into uuid="t9".
					if(mapMode == OptionSetting.NAME) {
						String xmldata = columnMap.get("flowmap");
						if (xmldata != null && !xmldata.isEmpty()) {
							for (Map.Entry<String, String> entry : uidReplaceMap.entrySet()) {
								String key = entry.getKey();
								String value = entry.getValue();
								if (key != null && value != null) {
									xmldata = xmldata.replaceAll(key, value);
								}
							}
							columnMap.put("flowmap", xmldata);
						}
					}
				} else if("JobExecution".equals(tableName)) {
					jobWCalendarUid = columnMap.get("wcalendaruid");
					// A new execution starts with an empty last check time; the update methods
					// copy the old value instead.
					columnMap.put("lastcheckdatetime", "");
					//检查wcalendaruid
					if(!jobWCalendarUid.trim().isEmpty()) {
						checkWCalendar(jobWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "wcalendaruid");
					}
					
					//检查holidayuid
					String holidayWCalendarUid = columnMap.get("holidayuid");
					// A missing or blank holiday uid needs no check; any other value goes through
					// the same calendar check under the holidayuid column.
					if (holidayWCalendarUid == null || holidayWCalendarUid.trim().isEmpty()) {
						
					} else {
						checkWCalendar(holidayWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "holidayuid");
					}
				}
				
				insertTable(tableName, columnMap);
			}
		}
		
		//检查Notification
		for(TableVO table : flowTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			
			if("Notification".equals(tableName)) {
				String busUid = null;
				String cateUid = null;
				String jobUid = null;
				for(RowVO row : rows) {
					Map<String, String> columnMap = row.getMapColumns();
					String type = columnMap.get("type");
					String uid = columnMap.get("uid");
					
					if("BusEntity".equals(type)) {
						busUid = uid;
					} else if("Category".equals(type)) {
						cateUid = uid;
					} else if("Job/Flow/DAG".equals(type)) {
						jobUid = uid;
					}
				}
				
				sb.append(checkNotificationResource(resourceUtil, opt, busUid, cateUid, jobUid, targetCategoryUid, flowName));
			}
		}
		
		sb.append("	Flow add success.\n");
		
		return sb.toString();
	}
	
	/**
	 * Replaces a server flow found by entity, category and flow name. Works like insertFlowByName,
	 * except that the first pass also reads the flow name and each row's matching server record is
	 * deleted before insertion. Afterwards every jobuid and jobflowuid column points at the server
	 * flow's uid, so the new rows take the old flow's place.
	 */
	public String updateFlowByName(List<TableVO> jobTables, ImportXMLUtil resourceUtil, OptionSetting opt, boolean isExcludeResource) {
		String jobWCalendarUid = null;
		super.frequencyWCalendarUid = null;
		String frequencyUid = null;
		StringBuffer sb = new StringBuffer();
		
		String busEntityName = "";			//导入文件中BusEntity的Name
		String targetbusEntityUid = null;	//服务器上BusEntity的UID
		String categoryName = "";			//导入文件中Category的Name
		String targetCategoryUid = null;	//服务器上Category的UID
		String flowName = "";
		for(TableVO table : jobTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			if("JobFlow".equals(tableName)) {
				flowName = rows.get(0).getMapColumns().get("flowname");
			} else if("JobCategory".equals(tableName)) {
				categoryName = rows.get(0).getMapColumns().get("categoryname");
			} else if("BusEntity".equals(tableName)) {
				busEntityName = rows.get(0).getMapColumns().get("busentityname");
			} else if("Domain".equals(tableName) && rows != null){
				String domainUid = rows.get(0).getMapColumns().get("domainuid");
				String domainName = rows.get(0).getMapColumns().get("name");
				checkDomain(domainUid, domainName, resourceUtil, sb, isExcludeResource);
			}
		}
		
		
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbBusEntity.getRecordByName(con, busEntityName, record);
			if(record.size() != 0) {
				targetbusEntityUid = (String) record.get("BusEntityUID");
			}
			record.clear();
			if(targetbusEntityUid != null) {
				dbJobCategory.getRecordByNameInEntity(con, targetbusEntityUid, categoryName, record);
				if(record.size() != 0) {
					targetCategoryUid = (String) record.get("CategoryUID");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// flowUid and lastcheckdate are filled when the JobFlow row is processed, so tables listed
		// before JobFlow get "" in their jobuid and jobflowuid columns and a JobExecution before
		// JobFlow gets an empty last check time.
		String flowUid = "";
		String lastcheckdate = "";
		for(TableVO table : jobTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			
			if("Domain".equals(tableName)) {
				continue;
			} else if("JobStream".equals(tableName)) {
				continue;
			} else if ("Notification".equals(tableName)) {
				continue;
			}
			
			for(RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				if(targetbusEntityUid != null && columnMap.get("busentityuid") != null) {
					columnMap.put("busentityuid", targetbusEntityUid);
				}
				if(targetCategoryUid != null && columnMap.get("categoryuid") != null) {
					columnMap.put("categoryuid", targetCategoryUid);
				}
				// Rows with no columns are neither deleted nor inserted.
				if(columnMap.size() == 0) {
					continue;
				}
					
				
				//删除数据
				try {
					// The old flow is located by name in the target category, not by the uid in
					// the file. Its execution record is read after the flow row is deleted but
					// before the execution row is, so LastCheckDatetime survives for the new
					// JobExecution row. Any error is printed and the row still goes on to
					// insertion.
					if("JobFlow".equals(tableName)) {
						Map<String, Object> record = new HashMap<String, Object>();
						dbJobFlow.getRecordByNameInCategory(con, targetCategoryUid, flowName, record);
						flowUid = (String) record.get("JobFlowUID");
						jobDAOSingle.deleteDBJobFlow(flowUid);
						//保存lastCheckDateTime，用于更新JobExecution
						Map<String, Object> jobExecutionRecord = jobDAOSingle.getDBJobExecutionRecord(flowUid);
						if(jobExecutionRecord.size() != 0) {
							lastcheckdate = (String) jobExecutionRecord.get("LastCheckDatetime");
						}
						jobDAOSingle.deleteDBJobExecution(flowUid);
						
					} else if("JobCategory".equals(tableName)) {
						// These deletes use the uids already rewritten to server values above.
						dbJobCategory.delete(con, columnMap.get("categoryuid"));
					} else if("BusEntityCategory".equals(tableName)) {
						dbBusEntityCategory.delete(con, columnMap.get("busentityuid"), columnMap.get("categoryuid"));
					} else if("BusEntity".equals(tableName)) {
						dbBusEntity.delete(con, columnMap.get("busentityuid"));
					} else if("BusEntityVariable".equals(tableName)) {
						dbBusEntityVariable.delete(con, columnMap.get("busentityuid"));
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				// Checked after the delete step, so a row whose record was just removed is
				// inserted again.
				if(checkRecordIsExist(tableName, columnMap)) {
					continue;
				}
				
				if("JobFlow".equals(tableName)) {
					columnMap.put("status", "C");
					frequencyUid = columnMap.get("frequencyuid");
					// 若指定了上线时间，则置新的 OnlineDatetime
					String onlineDateTime = opt.getOnlineDateTime();
					if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
						columnMap.put("onlinedatetime", onlineDateTime);
					}
					if(!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {
						checkFrequency(frequencyUid, resourceUtil, opt, sb, columnMap, isExcludeResource);
					}
				} else if("JobFlowMap".equals(tableName)) {
					Integer mapMode = opt.getMapMode();
					if(mapMode == OptionSetting.NAME) {
						String xmldata = columnMap.get("flowmap");
						if (xmldata != null && !xmldata.isEmpty()) {
							for (Map.Entry<String, String> entry : uidReplaceMap.entrySet()) {
								String key = entry.getKey();
								String value = entry.getValue();
								if (key != null && value != null) {
									xmldata = xmldata.replaceAll(key, value);
								}
							}
							columnMap.put("flowmap", xmldata);
						}
					}
				} else if("JobExecution".equals(tableName)) {
					jobWCalendarUid = columnMap.get("wcalendaruid");
					// Copies the last check time saved from the deleted execution record; "" when
					// the flow had none.
					columnMap.put("lastcheckdatetime", lastcheckdate);
					//检查wcalendaruid
					if(!jobWCalendarUid.trim().isEmpty()) {
						checkWCalendar(jobWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "wcalendaruid");
					}
					
					//检查holidayuid
					String holidayWCalendarUid = columnMap.get("holidayuid");
					if (holidayWCalendarUid == null || holidayWCalendarUid.trim().isEmpty()) {
						
					} else {
						checkWCalendar(holidayWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "holidayuid");
					}
				}
				
				//对所有表作处理，将原来的JobUID修改为和JobFlow中的JobUID一致
				if(columnMap.get("jobuid") != null) {
					// Example: importing file flow "f1" over server flow "s7" stores a
					// JobExecution row with jobuid "s7" instead of "f1".
					columnMap.put("jobuid", flowUid);
				}
				if(columnMap.get("jobflowuid") != null) {
					columnMap.put("jobflowuid", flowUid);
				}
				insertTable(tableName, columnMap);
			}
		}
		
		//检查Notification
		for(TableVO table : jobTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			
			if("Notification".equals(tableName)) {
				String busUid = null;
				String cateUid = null;
				String jobUid = null;
				for(RowVO row : rows) {
					Map<String, String> columnMap = row.getMapColumns();
					String type = columnMap.get("type");
					String uid = columnMap.get("uid");
					
					if("BusEntity".equals(type)) {
						busUid = uid;
					} else if("Category".equals(type)) {
						cateUid = uid;
					} else if("Job/Flow/DAG".equals(type)) {
						jobUid = uid;
					}
				}
				sb.append(checkNotificationResource(resourceUtil, opt, busUid, cateUid, jobUid, targetCategoryUid, flowName));
			}
		}
		
		sb.append("	Job update success.\n\n");
		return sb.toString();
	}
	
	/**
	 * Inserts a copy of the flow under newJobUid into targetCategoryUid. Only JobFlow, JobFlowMap
	 * and JobExecution rows are inserted; rows of other tables are still rewritten and then
	 * dropped. The Domain row is checked as tables are met, and notifications are checked after
	 * all inserts using targetCategoryUid and the flow name from the JobFlow row.
	 */
	public String onlyInsertFlowByTargetUid(List<TableVO> flowTables, ImportXMLUtil resourceUtil, 
			OptionSetting opt, String targetCategoryUid, String newJobUid, boolean isExcludeResource) {
		String jobWCalendarUid = null;
		super.frequencyWCalendarUid = null;
		String frequencyUid = null;
		String flowName = "";
		
		// Maps the file's flow uid to newJobUid; filled from the JobFlow row and read when
		// remapping jobuid and jobflowuid.
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		
		StringBuffer sb = new StringBuffer();
		
		for(TableVO table : flowTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			
			if("Domain".equals(tableName) && rows != null){
				String domainUid = rows.get(0).getMapColumns().get("domainuid");
				String domainName = rows.get(0).getMapColumns().get("name");
				checkDomain(domainUid, domainName, resourceUtil, sb, isExcludeResource);
			}
			
			if("Domain".equals(tableName)) {
				continue;
			} else if ("Notification".equals(tableName)) {
				continue;
			}
			
			for(RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				
				// A null targetCategoryUid leaves the file's category uid in place.
				if(targetCategoryUid != null && columnMap.get("categoryuid") != null) {
					columnMap.put("categoryuid", targetCategoryUid);
				}
				if("JobFlow".equals(tableName)) {
					String oldflowuid = columnMap.get("jobflowuid");
					uidChangeMap.put(oldflowuid, newJobUid);
					flowName = columnMap.get("flowname");
					columnMap.put("status", "C");
					frequencyUid = columnMap.get("frequencyuid");
					// 若指定了上线时间，则置新的 OnlineDatetime
					String onlineDateTime = opt.getOnlineDateTime();
					if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
						columnMap.put("onlinedatetime", onlineDateTime);
					}
					if(!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {
						checkFrequency(frequencyUid, resourceUtil, opt, sb, columnMap, isExcludeResource);
					}
				} else if("JobFlowMap".equals(tableName)) {
					Integer mapMode = opt.getMapMode();
					if(mapMode == OptionSetting.NAME) {
						String xmldata = columnMap.get("flowmap");
						if (xmldata != null && !xmldata.isEmpty()) {
							for (Map.Entry<String, String> entry : uidReplaceMap.entrySet()) {
								String key = entry.getKey();
								String value = entry.getValue();
								if (key != null && value != null) {
									xmldata = xmldata.replaceAll(key, value);
								}
							}
							columnMap.put("flowmap", xmldata);
						}
					}
				} else if("JobExecution".equals(tableName)) {
					jobWCalendarUid = columnMap.get("wcalendaruid");
					columnMap.put("lastcheckdatetime", "");
					//检查wcalendaruid
					if(!jobWCalendarUid.trim().isEmpty()) {
						checkWCalendar(jobWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "wcalendaruid");
					}
					
					//检查holidayuid
					String holidayWCalendarUid = columnMap.get("holidayuid");
					if (holidayWCalendarUid == null || holidayWCalendarUid.trim().isEmpty()) {
						
					} else {
						checkWCalendar(holidayWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "holidayuid");
					}
				}

				// A uid not yet in uidChangeMap becomes null, so JobFlow must come before the
				// tables that reference it. Example: the JobFlow row maps "f1" to newJobUid, its
				// own jobflowuid becomes newJobUid, and a later JobExecution row with jobuid "f1"
				// gets newJobUid too.
				if(columnMap.get("jobuid") != null) {
					columnMap.put("jobuid", uidChangeMap.get(columnMap.get("jobuid")));
				}
				if(columnMap.get("jobflowuid") != null) {
					columnMap.put("jobflowuid", uidChangeMap.get(columnMap.get("jobflowuid")));
				}
				
				if(!("JobFlow".equals(tableName) || "JobFlowMap".equals(tableName) || "JobExecution".equals(tableName))) {
					continue;
				}
				insertTable(tableName, columnMap);
			}
		}
		
		//检查Notification
		for(TableVO table : flowTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			
			if("Notification".equals(tableName)) {
				String busUid = null;
				String cateUid = null;
				String jobUid = null;
				for(RowVO row : rows) {
					Map<String, String> columnMap = row.getMapColumns();
					String type = columnMap.get("type");
					String uid = columnMap.get("uid");
					
					if("BusEntity".equals(type)) {
						busUid = uid;
					} else if("Category".equals(type)) {
						cateUid = uid;
					} else if("Job/Flow/DAG".equals(type)) {
						jobUid = uid;
					}
				}
				sb.append(checkNotificationResource(resourceUtil, opt, busUid, cateUid, jobUid, targetCategoryUid, flowName));
			}
		}
		
		sb.append("	Flow add success.\n");
		
		return sb.toString();
	}
	
	/**
	 * Overwrites the server flow targetFlowuid with the file's flow while keeping the server
	 * flow's category. Old flow and execution rows are deleted up front, then only JobFlow,
	 * JobFlowMap and JobExecution rows are inserted, each bound to targetFlowuid. Job streams of
	 * the flow are deleted only when isOverwriteStream and Context.bDeleteJobStream are both true.
	 */
	public String onlyUpdateFlowByTargetUid(List<TableVO> flowTables, ImportXMLUtil resourceUtil, 
					OptionSetting opt, String targetFlowuid,
					boolean isExcludeResource, boolean isOverwriteStream) {
		String jobWCalendarUid = null;
		super.frequencyWCalendarUid = null;
		String frequencyUid = null;
		StringBuffer sb = new StringBuffer();
		String oldCategoryUid = "";
		String flowName = "";
		String jobExecutionLastCheckTime = "";
		
		// A failure anywhere in this block is only printed; calls after the failing one are
		// skipped, yet rows are still inserted below.
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			// The category must be read before the flow row is deleted; it stays null if no flow
			// has that uid.
			dbJobFlow.getRecord(con, targetFlowuid, record);
			oldCategoryUid = (String) record.get("CategoryUID");
			jobDAOSingle.deleteDBJobFlow(targetFlowuid);
			//retrieve lastCheckDateTime and keep it for the new JobExecution record
			Map<String, Object> jobExecutionRecord = jobDAOSingle.getDBJobExecutionRecord(targetFlowuid);
			
			if (jobExecutionRecord.size() != 0) {
				jobExecutionLastCheckTime = (String) jobExecutionRecord.get("LastCheckDatetime");
			}
			jobDAOSingle.deleteDBJobExecution(targetFlowuid);	
			//use Context.bDeleteJobStream flag to decide whether to delete all related jobstream or not
			if(isOverwriteStream && Context.bDeleteJobStream){
				
				jobDAOSingle.deleteDBJobStreamByJob(targetFlowuid, true);
				
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
			
		
		for(TableVO table : flowTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			
			if("Domain".equals(tableName) && rows != null){
				String domainUid = rows.get(0).getMapColumns().get("domainuid");
				String domainName = rows.get(0).getMapColumns().get("name");
				checkDomain(domainUid, domainName, resourceUtil, sb, isExcludeResource);
			}
			
			if("Domain".equals(tableName)) {
				continue;
			} else if ("Notification".equals(tableName)) {
				continue;
			}
			
			for(RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				if(columnMap.size() == 0) {
					continue;
				}
				
				if("JobFlow".equals(tableName)) {
					columnMap.put("status", "C");
					// The file's category is ignored, so the flow stays in the category it had on
					// the server.
					columnMap.put("categoryuid", oldCategoryUid);
					flowName = columnMap.get("flowname");
					frequencyUid = columnMap.get("frequencyuid");
					// 若指定了上线时间，则置新的 OnlineDatetime
					String onlineDateTime = opt.getOnlineDateTime();
					if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
						columnMap.put("onlinedatetime", onlineDateTime);
					}
					if(!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {
						checkFrequency(frequencyUid, resourceUtil, opt, sb, columnMap, isExcludeResource);
					}
				} else if("JobFlowMap".equals(tableName)) {
					Integer mapMode = opt.getMapMode();
					if(mapMode == OptionSetting.NAME) {
						String xmldata = columnMap.get("flowmap");
						if (xmldata != null && !xmldata.isEmpty()) {
							for (Map.Entry<String, String> entry : uidReplaceMap.entrySet()) {
								String key = entry.getKey();
								String value = entry.getValue();
								if (key != null && value != null) {
									xmldata = xmldata.replaceAll(key, value);
								}
							}
							columnMap.put("flowmap", xmldata);
						}
					}
				} else if("JobExecution".equals(tableName)) {
					jobWCalendarUid = columnMap.get("wcalendaruid");
					// Keeps the last check time of the deleted execution record, or "" if there
					// was none.
					columnMap.put("lastcheckdatetime", jobExecutionLastCheckTime);
					//检查wcalendaruid
					if(!jobWCalendarUid.trim().isEmpty()) {
						checkWCalendar(jobWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "wcalendaruid");
					}
					
					//检查holidayuid
					String holidayWCalendarUid = columnMap.get("holidayuid");
					if (holidayWCalendarUid == null || holidayWCalendarUid.trim().isEmpty()) {
						
					} else {
						checkWCalendar(holidayWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "holidayuid");
					}
				}
				
				
				//对所有表作处理，将原来的JobUID修改为和JobFlow中的JobUID一致
				if(columnMap.get("jobuid") != null) {
					// Every row, the JobFlow row included, is bound to the target uid. Example:
					// file flow "f1" imported onto "s7" stores jobflowuid "s7" in JobFlow and
					// jobuid "s7" in JobExecution.
					columnMap.put("jobuid", targetFlowuid);
				}
				if(columnMap.get("jobflowuid") != null) {
					columnMap.put("jobflowuid", targetFlowuid);
				}
				
				if(!("JobFlow".equals(tableName) || "JobFlowMap".equals(tableName) 
						|| "JobExecution".equals(tableName))) {
					continue;
				}
				insertTable(tableName, columnMap);
			}
		}
		
		//检查Notification
		for(TableVO table : flowTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			
			if("Notification".equals(tableName)) {
				String busUid = null;
				String cateUid = null;
				String jobUid = null;
				for(RowVO row : rows) {
					Map<String, String> columnMap = row.getMapColumns();
					String type = columnMap.get("type");
					String uid = columnMap.get("uid");
					
					if("BusEntity".equals(type)) {
						busUid = uid;
					} else if("Category".equals(type)) {
						cateUid = uid;
					} else if("Job/Flow/DAG".equals(type)) {
						jobUid = uid;
					}
				}
				// Notifications are checked against the category kept from the server flow.
				sb.append(checkNotificationResource(resourceUtil, opt, busUid, cateUid, jobUid, oldCategoryUid, flowName));
			}
		}
		
		sb.append("	Flow update success.\n\n");
		return sb.toString();
		
	}
	
	/**
	 * For each flow in tableMap that already exists on the server under the same entity, category
	 * and flow names, adds an entry to uidReplaceMap from the file's flow uid to the server's.
	 * Flows with no match add nothing. The name-based import methods later apply these entries to
	 * JobFlowMap XML in NAME mode.
	 */
	public void initFlowuidReplaceMap(Map<String, List<TableVO>> tableMap) {
		for (Map.Entry<String, List<TableVO>> entry : tableMap.entrySet()) {
			
			String busEntityName = "";
			String categoryName = "";
			String flowName = "";
			
			// The first loop reads the three names from the first row of their tables, each of
			// which must have a row.
			for(TableVO table : entry.getValue()) {
				String tableName = table.getTableName(); 
				List<RowVO> rows = table.getRow();
				if("JobFlow".equals(tableName)) {
					flowName = rows.get(0).getMapColumns().get("flowname");
				} else if("JobCategory".equals(tableName)) {
					categoryName = rows.get(0).getMapColumns().get("categoryname");
				} else if("BusEntity".equals(tableName)) {
					busEntityName = rows.get(0).getMapColumns().get("busentityname");
				}
			}
			
			for(TableVO table : entry.getValue()) {
				String tableName = table.getTableName(); 
				List<RowVO> rows = table.getRow();
				if("JobFlow".equals(tableName)) {
					// A level that finds nothing moves on to the next table of this flow; after
					// the first resolved JobFlow, or any SQL error, the rest of this flow's tables
					// are skipped.
					try {
						String srcFlowUid = rows.get(0).getMapColumns().get("jobflowuid");
						Map<String, Object> record = new HashMap<String, Object>();
						
						//检查BusEntity
						dbBusEntity.getRecordByName(con, busEntityName, record);
						if (record.size() == 0) {
							continue;
						}
						String busEntityUid = (String) record.get("BusEntityUID");
						//检查JobCategory
						record.clear();
						dbJobCategory.getRecordByNameInEntity(con, busEntityUid, categoryName, record);
						if (record.size() == 0) {
							continue;
						}
						String categoryUid = (String) record.get("CategoryUID");
						//检查JobFlow
						record.clear();
						dbJobFlow.getRecordByNameInCategory(con, categoryUid, flowName, record);
						if (record.size() == 0) {
							continue;
						}
						String flowUid = (String) record.get("JobFlowUID");
						
						uidReplaceMap.put(srcFlowUid, flowUid);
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
	 * Checks that each job referenced by the flows' map XML exists on the server, by name in NAME
	 * mode or by uid in UID mode, and returns false if any is missing. In NAME mode each job that
	 * is found also gets an entry in uidReplaceMap from its file uid to the server uid. Referenced
	 * uids with no entry in the util's job name map are skipped without a message, and the report
	 * goes to flowMapCheckResult.
	 */
	public boolean checkFlowMap(Integer mode, Map<String, List<TableVO>> flowTableMap, ImportXMLUtil util) {
		Map<String, Map<String, String>> nameMap = util.getJobNameMap();
		// Must run before the header line because getJobUUid sets flowFullName; with several
		// entries the header shows the last one iterated.
		List<String> uidList = getJobUUid(flowTableMap, util);
		
		StringBuffer sb = new StringBuffer();
		sb.append("Flow [" + flowFullName + "]\n");
		boolean flg = true;
		for(String uid : uidList) {
			Map<String, String> map = nameMap.get(uid);
			if (map == null) {
				continue;
			}
			String bName = map.get("BusEntityName");
			String cName = map.get("CategoryName");
			String jName = map.get("JobName");
			
			if(mode == OptionSetting.NAME) {
				if(!jobIsExistByName(bName, cName, jName)) {
					sb.append("	Target job [" +   bName + "::" + cName + "::" + jName + "] by name does not exist.\n");
					flg = false;
				} else {
					// Repeats the lookups jobIsExistByName just passed, to fetch the server job
					// uid; an SQL error is printed, no entry is added and flg is left unchanged.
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
			} else if (mode == OptionSetting.UID) {
				Map<String, Object> record = new HashMap<String, Object>();
				// An SQL error here is dropped without a message and leaves flg unchanged.
				try {
					dbJob.getRecord(con, uid, record);
					if (record.size() == 0) {
						sb.append("	Target job [" +   bName + "::" + cName + "::" + jName + "] by uid does not exist.\n");
						flg = false;
					}
				} catch (SQLException e) {
				}
				
			}
		}
		
		flowMapCheckResult = sb.toString();
		return flg;
	}
	
	/**
	 * Collects the uuid attribute of every job element in the flowmap XML of each JobFlowMap
	 * table, reading only the first row of each such table and skipping empty or missing XML.
	 * Duplicates are kept, in the map's iteration order. As a side effect flowFullName is set from
	 * each entry's key.
	 */
	private List<String> getJobUUid(Map<String, List<TableVO>> flowTableMap, ImportXMLUtil resourceUtil) {
		List<String> retList = new ArrayList<String>();
		XMLDataUtility util = new XMLDataUtility();
		for (Map.Entry<String, List<TableVO>> entry : flowTableMap.entrySet()) {
			List<TableVO> list = entry.getValue();
			flowFullName = resourceUtil.getFullName(entry.getKey());
			for(TableVO table : list) {
				if(!"JobFlowMap".equals(table.getTableName())) {
					continue;
				}
				
				List<RowVO> rows = table.getRow();
				if (rows.size() == 0) {
					continue;
				}
				
				RowVO row = rows.get(0);
				String xmlString = row.getMapColumns().get("flowmap");
				if (xmlString != null && !xmlString.isEmpty()) {
				
					Document doc = util.parseXML(xmlString);
					NodeList nl = doc.getElementsByTagName("job");
					for (int i = 0; i < nl.getLength(); i++) {
						Element node = (Element) nl.item(i);
						String uuid = node.getAttribute("uuid");
						retList.add(uuid);
					}
				}
			}
		}
		
		return retList;
	}

	public String getFlowMapCheckResult() {
		return flowMapCheckResult;
	}

	/**
	 * Inserts a flow keeping the uids from the file. Before any insert it throws an Exception
	 * carrying a message when a BusEntity uid is absent on the server but its name is taken, or a
	 * category uid is absent but its name is taken in that entity; only SQLException is caught
	 * there, so these reach the caller. All tables except Domain are then processed, Notification
	 * and JobStream rows included.
	 */
	public String insertFlowByUid(List<TableVO> flowTables, ImportXMLUtil resourceUtil, OptionSetting opt, String flowUid) throws Exception {
		String jobWCalendarUid = null;
		super.frequencyWCalendarUid = null;
		String frequencyUid = null;
		String categoryName = "";
		String categoryuid = "";
		String busEntityName = "";
		String busentityuid = "";
		StringBuffer sb = new StringBuffer();
		
		for(TableVO table : flowTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			if("JobCategory".equals(tableName)) {
				categoryName = rows.get(0).getMapColumns().get("categoryname");
				categoryuid = rows.get(0).getMapColumns().get("categoryuid");
			} else if("BusEntity".equals(tableName)) {
				busEntityName = rows.get(0).getMapColumns().get("busentityname");
				busentityuid = rows.get(0).getMapColumns().get("busentityuid");
			} 
		}
		
		
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			// Example: file entity uid "e1" named "Sales". If "e1" is absent but a server entity
			// named "Sales" exists, the import stops; if "e1" exists, the name is not checked.
			dbBusEntity.getRecord(con, busentityuid, record);
			if(record.size() == 0) {
				dbBusEntity.getRecordByName(con, busEntityName, record);
				if(record.size() != 0) {
					throw new Exception("	BusEntity [" + busEntityName + "] name duplicate, can not add.\n");
				}
			}
			record.clear();
			dbJobCategory.getRecord(con, categoryuid, record);
			if(record.size() == 0) {
				record.clear();
				// The category name is looked up within the file's entity uid, not within a server
				// entity found by name.
				dbJobCategory.getRecordByNameInEntity(con, busentityuid, categoryName, record);
				if(record.size() != 0) {
					throw new Exception("	Category [" + categoryName + "] name duplicate, can not add.\n");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		for(TableVO table : flowTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			
			if("Domain".equals(tableName)) {
				continue;
			}
			
			for(RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				
				if(checkRecordIsExist(tableName, columnMap)) {
					continue;
				}
				
				if("JobFlow".equals(tableName)) {
					columnMap.put("status", "C");
					frequencyUid = columnMap.get("frequencyuid");
					String onlineDateTime = opt.getOnlineDateTime();
					if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
						columnMap.put("onlinedatetime", onlineDateTime);
					}
					if(!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {
						
						// The frequency check's message is appended, then frequencyuid is swapped
						// for the uid recorded in frequencyUidReplaceMap, if there is one.
						sb.append(checkFrequencyResource(resourceUtil, opt, frequencyUid));
						
						//替换columnMap中frequencyuid的值
						String newFrequencyUid = frequencyUidReplaceMap.get(frequencyUid);
						if (newFrequencyUid != null) {
							columnMap.put("frequencyuid", newFrequencyUid);
						}
					}
				} else if("JobFlowMap".equals(tableName)) {
					//导入的时候选择uid处理模式，并且UID和导入文件中的UID不同的，需要替换columnMap中所有用到该Flow的地方的UID
					Integer mapMode = opt.getMapMode();
					// In UID mode each uidReplaceMap entry is applied to the map XML as a regular
					// expression replacement.
					if(mapMode == OptionSetting.UID) {
						String xmldata = columnMap.get("flowmap");
						if (xmldata != null && !xmldata.isEmpty()) {
							for (Map.Entry<String, String> entry : uidReplaceMap.entrySet()) {
								String key = entry.getKey();
								String value = entry.getValue();
								xmldata = xmldata.replaceAll(key, value);
							}
							columnMap.put("flowmap", xmldata);
						}
					}
				} else if("JobExecution".equals(tableName)) {
					jobWCalendarUid = columnMap.get("wcalendaruid");
					// Only wcalendaruid is resolved here; a uid found in wcalendarUidReplaceMap
					// replaces the file's.
					columnMap.put("lastcheckdatetime", "");
					//检查wcalendaruid
					if(!jobWCalendarUid.trim().isEmpty()) {
						sb.append(checkWCalendarResource(resourceUtil, opt, jobWCalendarUid));
						
						//替换columnMap中wcalendaruid的值
						String newWcalendarUid = wcalendarUidReplaceMap.get(jobWCalendarUid);
						if(newWcalendarUid != null) {
							columnMap.put("wcalendaruid", newWcalendarUid);
						}
					}
				}
				
				insertTable(tableName, columnMap);
			}
		}
		sb.append("	Flow add success.\n");
		return sb.toString();
	}

	/**
	 * Replaces a flow identified by the uid in the file. The same duplicate-name checks as
	 * insertFlowByUid run first; then each row's server record with the file's uid is deleted
	 * before reinsertion. jobuid and jobflowuid are set to the JobFlow row's uid, so JobFlow must
	 * come before the tables that reference it, otherwise those columns become "".
	 */
	public String updateFlowByUid(List<TableVO> jobTables, ImportXMLUtil resourceUtil,
			OptionSetting opt) throws Exception {
		String jobWCalendarUid = null;
		super.frequencyWCalendarUid = null;
		String frequencyUid = null;
		String categoryName = "";
		String categoryuid = "";
		String busEntityName = "";
		String busentityuid = "";
		StringBuffer sb = new StringBuffer();
	
		for(TableVO table : jobTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			
			if("JobCategory".equals(tableName)) {
				categoryName = rows.get(0).getMapColumns().get("categoryname");
				categoryuid = rows.get(0).getMapColumns().get("categoryuid");
			} else if("BusEntity".equals(tableName)) {
				busEntityName = rows.get(0).getMapColumns().get("busentityname");
				busentityuid = rows.get(0).getMapColumns().get("busentityuid");
			} 
		}
		
		
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			// An entity or category whose uid already exists passes; only a new uid whose name is
			// taken stops the update.
			dbBusEntity.getRecord(con, busentityuid, record);
			if(record.size() == 0) {
				dbBusEntity.getRecordByName(con, busEntityName, record);
				if(record.size() != 0) {
					throw new Exception("	BusEntity [" + busEntityName + "] name duplicate, can not add.\n");
				}
			}
			record.clear();
			dbJobCategory.getRecord(con, categoryuid, record);
			if(record.size() == 0) {
				record.clear();
				dbJobCategory.getRecordByNameInEntity(con, busentityuid, categoryName, record);
				if(record.size() != 0) {
					throw new Exception("	Category [" + categoryName + "] name duplicate, can not add.\n");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		String jobflowuid = "";
		String lastCheckDateTime = "";
		for(TableVO table : jobTables) {
			String tableName = table.getTableName(); 
			List<RowVO> rows = table.getRow();
			
			if("Domain".equals(tableName)) {
				continue;
			}
			
			for(RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				
				if(columnMap.size() == 0) {
					continue;
				}
					
				
				//删除数据
				try {
					if("JobFlow".equals(tableName)) {
						jobflowuid = columnMap.get("jobflowuid");
						// The execution record is read between the flow delete and the execution
						// delete so its LastCheckDatetime reaches the new JobExecution row.
						jobDAOSingle.deleteDBJobFlow(jobflowuid);
						//保存lastCheckDateTime，用于更新JobExecution
						Map<String, Object> record = jobDAOSingle.getDBJobExecutionRecord(jobflowuid);
						if(record.size() != 0) {
							lastCheckDateTime = (String) record.get("LastCheckDatetime");
						}
						jobDAOSingle.deleteDBJobExecution(jobflowuid);
						// Notification rows of the flow are deleted along with it; the file's
						// Notification table is then inserted like any other table.
						helpDAOSingle.deleteNotificationAndList(jobflowuid);
					} else if("JobCategory".equals(tableName)) {
						dbJobCategory.delete(con, columnMap.get("categoryuid"));
					} else if("BusEntityCategory".equals(tableName)) {
						dbBusEntityCategory.delete(con, columnMap.get("busentityuid"), columnMap.get("categoryuid"));
					} else if("BusEntity".equals(tableName)) {
						dbBusEntity.delete(con, columnMap.get("busentityuid"));
					} else if("BusEntityVariable".equals(tableName)) {
						dbBusEntityVariable.delete(con, columnMap.get("busentityuid"));
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				// Checked after the delete, so rows removed above are inserted again.
				if(checkRecordIsExist(tableName, columnMap)) {
					continue;
				}
				
				if("JobFlow".equals(tableName)) {
					columnMap.put("status", "C");
					frequencyUid = columnMap.get("frequencyuid");
					String onlineDateTime = opt.getOnlineDateTime();
					if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
						columnMap.put("onlinedatetime", onlineDateTime);
					}
					if(!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {
						sb.append(checkFrequencyResource(resourceUtil, opt, frequencyUid));
						
						//替换columnMap中frequencyuid的值
						String newFrequencyUid = frequencyUidReplaceMap.get(frequencyUid);
						if (newFrequencyUid != null) {
							columnMap.put("frequencyuid", newFrequencyUid);
						}
					}
				} else if("JobFlowMap".equals(tableName)) {
					//导入的时候选择uid处理模式，并且UID和导入文件中的UID不同的，需要替换columnMap中所有用到该Flow的地方的UID
					Integer mapMode = opt.getMapMode();
					if(mapMode == OptionSetting.UID) {
						String xmldata = columnMap.get("flowmap");
						if (xmldata != null && !xmldata.isEmpty()) {
							for (Map.Entry<String, String> entry : uidReplaceMap.entrySet()) {
								String key = entry.getKey();
								String value = entry.getValue();
								xmldata = xmldata.replaceAll(key, value);
							}
							columnMap.put("flowmap", xmldata);
						}
					}
				} else if("JobExecution".equals(tableName)) {
					jobWCalendarUid = columnMap.get("wcalendaruid");
					// Empty string when the deleted flow had no execution record or JobFlow was
					// not processed first.
					columnMap.put("lastcheckdatetime", lastCheckDateTime);
					//检查wcalendaruid
					if(!jobWCalendarUid.trim().isEmpty()) {
						sb.append(checkWCalendarResource(resourceUtil, opt, jobWCalendarUid));
						
						//替换columnMap中wcalendaruid的值
						String newWcalendarUid = wcalendarUidReplaceMap.get(jobWCalendarUid);
						if(newWcalendarUid != null) {
							columnMap.put("wcalendaruid", newWcalendarUid);
						}
					}
				}
				
				//对所有表作处理，将原来的JobUID修改为和JobFlow中的JobUID一致
				if(columnMap.get("jobuid") != null) {
					columnMap.put("jobuid", jobflowuid);
				}
				if(columnMap.get("jobflowuid") != null) {
					columnMap.put("jobflowuid", jobflowuid);
				}
				
				insertTable(tableName, columnMap);
				
			}
		}
		sb.append("	Flow update success.\n\n");
		return sb.toString();
	}
	
}
