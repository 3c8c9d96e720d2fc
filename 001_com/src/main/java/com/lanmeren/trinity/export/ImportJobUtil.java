/*
 * Imports exported job definitions into the database. Each job arrives as a list of TableVO tables
 * whose rows hold column-name-to-value maps, and the work uses the connection, DAO objects, uid
 * replacement maps and insert, update and check helpers inherited from ImportUtil. Each insert or
 * update method first scans the tables for linked resources such as connections. It then walks the
 * remaining tables in list order, rewriting uids and timestamps in each row map before writing it,
 * and on completion adds a default StepStatistic row for every new step that had none. Step uids
 * are regenerated and tracked in a per-call old-to-new map, so the JobStep table must precede the
 * JobStepDM and StepStatistic tables that refer to it. initJobuidReplaceMap fills the shared
 * uidReplaceMap that updateJobByUid later reads for dependency and stream rows.
 */
package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.db.impl.DBJobVariable;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.jfdserver.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * All state comes from ImportUtil: con, the dbJob, dbUser and dbMutex style accessors, the DAO
 * singletons, the sdf formatter and the uid replace maps. Because those maps and
 * frequencyWCalendarUid are fields, they are shared by every call made on one instance.
 */
public class ImportJobUtil extends ImportUtil {
	
	public ImportJobUtil(Connection con, String resourceMatchMode, CheckAccessRight accessRight) {		
		super(con, resourceMatchMode, accessRight);
	}
	
	public ImportJobUtil(Connection con, String resourceMatchMode, CheckAccessRight accessRight, ImportMetaData metaData) {		
		super(con, resourceMatchMode, accessRight, metaData);
	}

	/**
	 * Returns false only when the job's status column equals O, ignoring case; any other value, a
	 * null status, or a SQLException (which is printed) gives true. Only the first row of the
	 * query is read, and next() is called without testing its result.
	 */
	public boolean jobIsNotCheckOut(String jobUid) {
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	try {
			ps = con.prepareStatement("select status from job where jobuid = ?");
			ps.setString(1, jobUid);
			rs = ps.executeQuery();
			rs.next();			
			String status = rs.getString("status");
			if ("O".equalsIgnoreCase(status)) {		
				return false;
			} else {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// The result set is closed before its statement; a failure while closing is printed
			// and does not change the value already chosen for return.
			try {
				if (rs != null) {
					rs.close();					
				}
				if (ps != null) {
					ps.close();					
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}			
		}
    	return true;
    }
	
	/**
	 * The left join keeps a checkout row even when no trinityuser matches its checkoutuseruid;
	 * userid is then null and the method returns an empty string. An empty string also comes back
	 * on any SQLException, so to a caller both cases look the same.
	 */
	public String getCheckOutUserID(String jobUid) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("select userid from jobcheckoutstatus jc left join trinityuser tu on jc.checkoutuseruid = tu.useruid where jobuid = ?");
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
				if (rs != null) {
					rs.close();					
				}
				if (ps != null) {
					ps.close();					
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}			
		}
		return "";
	}
	
	/**
	 * dbJob.getRecord fills the passed map, and an empty map afterwards means no job has that uid.
	 * A SQLException is printed and also yields false, the opposite of jobIsNotCheckOut, which
	 * treats a failed query as true.
	 */
	public boolean jobIsExist(String jobUid) {
    	Map<String, Object> record = new HashMap<String, Object>();		
    	try {
			dbJob.getRecord(con, jobUid, record);
			if (record.size() ==0) {
				return false;
			} 
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}    	
    	return true;
    }
	
	/**
	 * True when another job in the category of the job jobUid already bears jobName. False when
	 * jobUid is not found or the lookup throws a SQLException.
	 */
	public boolean jobNameIsExist(String jobUid, String jobName) {
    	Map<String, Object> record = new HashMap<String, Object>();
    	try {
			dbJob.getRecord(con, jobUid, record);
			if (record.size() ==0) {
				return false;
			} 
			return dbJob.isNameExisting(con, (String) record.get("CategoryUID"), jobUid, jobName);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}    	
    }
	
	/**
	 * Inserts a job keeping the uids of its export. A first pass reads the business entity and
	 * category names and uids and checks connections. A second step refuses the import with an
	 * Exception when an exported entity or category uid is not in the database but its name
	 * already is. A last pass inserts every row not already present, rewriting uids on the way,
	 * and the result is the resource messages followed by the success line.
	 */
	@SuppressWarnings("unchecked")
	public String insertJobByUid(List<TableVO> jobTables, ImportXMLUtil resourceUtil, OptionSetting opt, String jobUid, String useruid, String userid) throws Exception {        
		List<String> connUidList = new ArrayList<String>();
		String jobWCalendarUid = null;
		// Reset at the start of the import; being an inherited field, it would otherwise keep what
		// an earlier call on this instance left in it.
		frequencyWCalendarUid = null;
		String filesourceUid = null;
		String frequencyUid = null;
		String categoryName = "";
		String categoryuid="";
		String busEntityName = "";
		String busentityuid = "";
		List<String> allStepUidList = new ArrayList<String>();
		List<String> hasStepStatisticList = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		for (TableVO table : jobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();

			// Only the first row of the JobCategory and BusEntity tables is read, and an empty row
			// list there throws IndexOutOfBoundsException. A table missing altogether leaves the
			// empty-string default in place for the checks below.
			if ("JobCategory".equals(tableName)) {
				categoryName = rows.get(0).getMapColumns().get("categoryname");
				categoryuid = rows.get(0).getMapColumns().get("categoryuid");
			}else if ("BusEntity".equals(tableName)) {
				busEntityName = rows.get(0).getMapColumns().get("busentityname");
				busentityuid = rows.get(0).getMapColumns().get("busentityuid");
			}
			// connUidList is never cleared, so with two Connection tables holding uids [a] and
			// [b], the second check receives [a, b] and a is passed again.
			if ("Connection".equals(tableName)) {
				for (RowVO row : rows) {
					String connUid = row.getMapColumns().get("connectionuid");
					connUidList.add(connUid);
				}
				sb.append(checkConnectionResource(resourceUtil, opt, connUidList));				
			}
		}
		// An entity found by uid passes. The import is stopped only when the uid is unknown and
		// another entity already has the exported name, and the Exception message is formatted
		// like the report lines. The category is then checked the same way, by name within the
		// exported busentityuid. A SQLException here is only printed and the import goes on.
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbBusEntity.getRecord(con, busentityuid, record);
			if (record.size() == 0) {
				dbBusEntity.getRecordByName(con, busEntityName, record);
				if (record.size() != 0) {
					throw new Exception("\tBusEntity ["
							+ busEntityName
							+ "] name duplicate, can not add.\n");
				}
			}
			record.clear();			
			dbJobCategory.getRecord(con, categoryuid, record);
			if (record.size() == 0) {
				record.clear();
				dbJobCategory.getRecordByNameInEntity(con, busentityuid, categoryName,	record);
				if (record.size() != 0) {
					throw new Exception("\tCategory ["+ categoryName+ "] name duplicate, can not add.\n");
				}				
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Maps each exported step uid to the fresh uid given to that step, so step data and
		// statistics rows can follow their step.
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		for (TableVO table : jobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();

			// Connection, JCSAgent and Domain tables only describe resources and are never
			// inserted by this loop.
			if ("Connection".equals(tableName) || "JCSAgent".equals(tableName) || "Domain".equals(tableName)) {
				continue;
			}	
			for (RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				// A row that checkRecordIsExist reports as already present is skipped before any
				// rewriting, so none of the changes below apply to it.
				boolean exist = checkRecordIsExist(tableName, columnMap);
				if (exist) {
					continue;
				}
				if ("Job".equals(tableName)) {
					// Imported jobs start with status C; jobIsNotCheckOut treats only O as checked
					// out, so a freshly imported job counts as not checked out.
					columnMap.put("status", "C");
					filesourceUid = columnMap.get("filesourceuid");
					frequencyUid = columnMap.get("frequencyuid");
					// A non-empty online date-time from the options overrides the exported
					// onlinedatetime; null or empty keeps the exported value.
					String onlineDateTime = opt.getOnlineDateTime();
					if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
						columnMap.put("onlinedatetime", onlineDateTime);
					}
					// Blank uids and uids starting with $ are left as they are, so "$FS" stays
					// untouched. A real uid is checked and then swapped for the entry
					// filesourceUidReplaceMap holds for it, if there is one. filesourceuid must be
					// present in the row, since trim() is called on it.
					if (!filesourceUid.trim().isEmpty() && !filesourceUid.startsWith("$")) {
						sb.append(checkFileSourceResource(resourceUtil, opt,filesourceUid));
						String newFilesourceUid = filesourceUidReplaceMap.get(filesourceUid);
						if (newFilesourceUid != null) {
							columnMap.put("filesourceuid", newFilesourceUid);
						}
					}
					// Frequencies follow the file source rule: a blank or $-prefixed uid is kept,
					// and any other is checked and replaced through frequencyUidReplaceMap when
					// that map has an entry.
					if (!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {
						sb.append(checkFrequencyResource(resourceUtil, opt, frequencyUid));
						String newFrequencyUid = frequencyUidReplaceMap.get(frequencyUid);
						if (newFrequencyUid != null) {
							columnMap.put("frequencyuid", newFrequencyUid);
						}
					}
				}else if ("JobExecution".equals(tableName)) {
					jobWCalendarUid = columnMap.get("wcalendaruid");					
					// A new job starts with an empty last-check time, unlike updateJobByUid, which
					// carries the old value over.
					columnMap.put("lastcheckdatetime", "");    
					// Calendar uids are not tested for a $ prefix; any non-blank value is checked
					// and may be replaced through wcalendarUidReplaceMap.
					if (!jobWCalendarUid.trim().isEmpty()){
						sb.append(checkWCalendarResource(resourceUtil, opt, jobWCalendarUid));
						String newWcalendarUid = wcalendarUidReplaceMap.get(jobWCalendarUid);
						if (newWcalendarUid != null) {
							columnMap.put("wcalendaruid", newWcalendarUid);
						}
					}
				}else if ("JobOwner".equals(tableName)) {
					// userid to useruid
					String ownerid = columnMap.get("ownerid");
					// remove() both reads userid and drops it from the row, so no userid column
					// reaches the JobOwner insert. If a local user with that userid exists,
					// ownerid becomes its UserUID. If none exists, the row keeps its exported
					// ownerid only when dbUser.getUserIDbyUID finds that uid, and is skipped
					// otherwise. A row without userid is inserted unchanged.
					String checkUserID = columnMap.remove("userid");
					if (checkUserID != null) {
						Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
						dbUser.getRecords(con, checkUserID, records);
						if (records.size() == 0) {
							String u = dbUser.getUserIDbyUID(con, ownerid);
							if (u == null) {
								continue;
							}
						} else {
							// Concatenating with "" turns the Object value into a String, so a
							// null UserUID would be stored as the text null.
							columnMap.put("ownerid", "" + records.get(0).get("UserUID"));
						}
					}
				}else if ("JobStep".equals(tableName)) {
					// Every imported step gets a new random UUID. The pair goes into uidChangeMap
					// so later JobStepDM and StepStatistic rows, which still carry the exported
					// uid, point at the new step, and allStepUidList remembers the step for the
					// default statistics pass.
					String newUid = UUID.randomUUID().toString();
					String oldUid = columnMap.get("stepuid");
					columnMap.put("stepuid", newUid);
					uidChangeMap.put(oldUid, newUid);
					allStepUidList.add(newUid);
				}else if ("JobStepDM".equals(tableName)) {
					String stepUid = columnMap.get("stepuid");
					String xmldata = columnMap.get("xmldata");
					// The first argument is a regular expression, and in the replacement a
					// backslash escapes the next character, so the brackets come out literally:
					// "@=CDATA_START=@x@=CDATA_END=@" becomes "<![CDATA[x]]>" before the row is
					// stored.
					xmldata = xmldata.replaceAll("@=CDATA_START=@","<!\\[CDATA\\[");
					xmldata = xmldata.replaceAll("@=CDATA_END=@","]]>");
					columnMap.put("xmldata", xmldata);
					// A step uid with no entry in uidChangeMap, for instance when its JobStep row
					// was skipped as existing or comes later in the list, yields null here.
					columnMap.put("stepuid", uidChangeMap.get(stepUid));
				}else if ("StepStatistic".equals(tableName)) {
					String stepUid = columnMap.get("stepuid");
					// Statistics rows without a step uid are dropped rather than inserted.
					if (stepUid == null ||stepUid.trim().isEmpty()) {
						continue;
					}
					// lastupdatetime is replaced by the current time formatted with the inherited
					// sdf.
					columnMap.put("lastupdatetime", sdf.format(new Date()));
					columnMap.put("stepuid", uidChangeMap.get(stepUid));
					// Records which new steps already got a statistics row, so the closing pass
					// adds no default row for them.
					hasStepStatisticList.add(uidChangeMap.get(stepUid));             			
				}
				insertTable(tableName, columnMap);
			}
		}
		// Each new step missing from hasStepStatisticList gets a default statistics row; for steps
		// [s1, s2] with only s1 listed, just s2 gets one.
		for (String uid : allStepUidList) {
			if (!hasStepStatisticList.contains(uid)) {
				insertDefStepStatisticTable(uid);
			}				
		}		
		sb.append("\tJob add success.\n");
		return sb.toString();
	}	
	
	/**
	 * Name-based variant of insertJobByUid. Instead of refusing duplicates, it looks up a local
	 * business entity with the exported name and, when found, a category of the exported name
	 * inside it. Every row that carries busentityuid or categoryuid is then moved to those local
	 * uids. JobDependencyRule and JobStream tables are not imported, and a SQLException thrown
	 * inside the try ends the method with a failure line in place of the success line.
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public String insertJobByName(List<TableVO> jobTables, ImportXMLUtil resourceUtil, OptionSetting opt) {            
		List<String> connUidList = new ArrayList<String>();
		String jobWCalendarUid = null;
		frequencyWCalendarUid = null;
		String filesourceUid = null;
		String frequencyUid = null;
		StringBuffer sb = new StringBuffer();
		String busEntityName = "";
		String targetbusEntityUid = null;
		String categoryName = "";
		String targetCategoryUid = null;
		List<String> allStepUidList = new ArrayList<String>();
		List<String> hasStepStatisticList = new ArrayList<String>();
		for (TableVO table : jobTables) {
            String tableName = table.getTableName();
            List<RowVO> rows = table.getRow();
            
            if ("JobCategory".equals(tableName)) {
            	categoryName = rows.get(0).getMapColumns().get("categoryname");
			}else if ("BusEntity".equals(tableName)) {
				busEntityName = rows.get(0).getMapColumns().get("busentityname");
			}
            if("Connection".equals(tableName)){           	
            	for (RowVO row : rows) {            		
            		String connUid = row.getMapColumns().get("connectionuid");  
            		connUidList.add(connUid);
            	}
            	sb.append(checkConnectionResource(resourceUtil, opt, connUidList));            	
            }            
        }
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			dbBusEntity.getRecordByName(con, busEntityName, record);
			if (record.size() != 0) {
				targetbusEntityUid = (String) record.get("BusEntityUID");	
			}
			record.clear();	
			// When no entity has the exported name, the category lookup is skipped and both target
			// uids stay null, so rows keep their exported busentityuid and categoryuid.
			if (targetbusEntityUid != null) {
				dbJobCategory.getRecordByNameInEntity(con, targetbusEntityUid, categoryName, record);
				if (record.size() != 0) {
					targetCategoryUid = (String) record.get("CategoryUID");	
				}
			}	
		    
			for (TableVO table : jobTables) {
	            String tableName = table.getTableName();
	            List<RowVO> rows = table.getRow();
	
	            if ("Connection".equals(tableName) || "JCSAgent".equals(tableName) || "Domain".equals(tableName)|| "JobDependencyRule".equals(tableName) || "JobStream".equals(tableName)) {
	                continue;
	            }	            
	            for (RowVO row : rows) {
	            	Map<String, String> columnMap = row.getMapColumns();
	            	// Only rows that already have a non-null busentityuid or categoryuid are
	            	// rewritten; rows of other tables gain no new column.
	            	if (targetbusEntityUid != null && columnMap.get("busentityuid") != null) {
	            		columnMap.put("busentityuid", targetbusEntityUid);		            		
	            	}
	            	if (targetCategoryUid != null && columnMap.get("categoryuid") != null) {
	            		columnMap.put("categoryuid", targetCategoryUid);		            		
	            	}
	            	// The existence check runs after the uid rewrite, so a row is compared using
	            	// the local entity and category uids.
	            	boolean exist = checkRecordIsExist(tableName, columnMap);
	            	if (exist) {
	            		continue;
	            	}	            	
	            	if ("Job".equals(tableName)) {
	            		columnMap.put("status", "C");
	            		filesourceUid = columnMap.get("filesourceuid");
	            		frequencyUid = columnMap.get("frequencyuid");
	            		String onlineDateTime = opt.getOnlineDateTime();
	            		if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
	            			columnMap.put("onlinedatetime", onlineDateTime);
	            		}
	            		if (!filesourceUid.trim().isEmpty() && !filesourceUid.startsWith("$")) {	            			
	            			sb.append(checkFileSourceResource(resourceUtil, opt, filesourceUid));
	            			String newFilesourceUid = filesourceUidReplaceMap.get(filesourceUid);
	            			if (newFilesourceUid != null) {
	            				columnMap.put("filesourceuid", newFilesourceUid);
	            			}
	            		}
	            		if (!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {	            			
	            			sb.append(checkFrequencyResource(resourceUtil, opt, frequencyUid));
	            			String newFrequencyUid = frequencyUidReplaceMap.get(frequencyUid);
	            			if (newFrequencyUid != null) {
	            				columnMap.put("frequencyuid", newFrequencyUid);
	            			}
	            		}
	            	}else if ("JobExecution".equals(tableName)) {
	            		jobWCalendarUid = columnMap.get("wcalendaruid");      		
	            		columnMap.put("lastcheckdatetime", ""); 
	            		if (!jobWCalendarUid.trim().isEmpty()){
	            			sb.append(checkWCalendarResource(resourceUtil, opt, jobWCalendarUid));
	            			String newWcalendarUid = wcalendarUidReplaceMap.get(jobWCalendarUid);
	            			if (newWcalendarUid != null) {
	            				columnMap.put("wcalendaruid", newWcalendarUid);
	            			}
	            		}
	            	}else if ("JobOwner".equals(tableName)) {
	            		// userid to useruid
	            		String ownerid = columnMap.get("ownerid");
	            		String checkUserID = columnMap.remove("userid");
	            		if (checkUserID != null) {
	            			Vector<Map<String,Object>> userRecords = new Vector<Map<String,Object>>();
	            			dbUser.getRecords(con, checkUserID, userRecords);
	            			if (userRecords.size() == 0) {
	            				String u = dbUser.getUserIDbyUID(con, ownerid);
	            				if (u == null) {
	            					continue;
	            				}
	            			} else {
	            				columnMap.put("ownerid", "" + userRecords.get(0).get("UserUID"));
	            			}
	            		}
	            	}else if ("JobStep".equals(tableName)) {
	            		String newUid = UUID.randomUUID().toString();
	            		String oldUid = columnMap.get("stepuid");
	            		columnMap.put("stepuid", newUid);
	            		uidChangeMap.put(oldUid, newUid);
	            		allStepUidList.add(newUid);
	            	}else if ("JobStepDM".equals(tableName)) {
	            		String stepUid = columnMap.get("stepuid");
	            		String xmldata = columnMap.get("xmldata");
	            		xmldata = xmldata.replaceAll("@=CDATA_START=@","<!\\[CDATA\\[");
	            		xmldata = xmldata.replaceAll("@=CDATA_END=@","]]>");
	            		columnMap.put("xmldata", xmldata);
	            		columnMap.put("stepuid", uidChangeMap.get(stepUid));
	            	}else if ("StepStatistic".equals(tableName)) {
	            		String stepUid = columnMap.get("stepuid");
	            		if (stepUid == null ||stepUid.trim().isEmpty()) {
	    					continue;
	    				}
	            		columnMap.put("lastupdatetime", sdf.format(new Date()));
	            		columnMap.put("stepuid", uidChangeMap.get(stepUid));
	            		hasStepStatisticList.add(uidChangeMap.get(stepUid));   	            		
	            	}
	            	insertTable(tableName, columnMap);
	            }
	        }            
			for (String uid : allStepUidList) {
				if (!hasStepStatisticList.contains(uid)) {
					insertDefStepStatisticTable(uid);
				}				
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// The exception text goes into the report and the method returns at once, so steps
			// inserted so far get no default statistics row.
			sb.append("\tJob add failed: " + e.getMessage() + "\n");
			return sb.toString();
		}        
        sb.append("\tJob add success.\n");
        return sb.toString();
    }
	
	/**
	 * Replaces a job identified by the uid in its Job row. The resource and duplicate-name checks
	 * match insertJobByUid. Then each row's existing data is deleted before the row is inserted
	 * again: the Job row's deletes remove the old job's steps, statistics, execution, alerts,
	 * notes, owners, meta tables and notifications. Dependency and stream rows are re-pointed
	 * through uidReplaceMap, which initJobuidReplaceMap fills.
	 */
	@SuppressWarnings("unchecked")
	public String updateJobByUid(List<TableVO> jobTables, ImportXMLUtil resourceUtil, OptionSetting opt, String checkOutjobUid, String useruid, String userid) throws Exception {
		List<String> connUidList = new ArrayList<String>();
		String jobWCalendarUid = null;
		frequencyWCalendarUid = null;
		String filesourceUid = null;
		String frequencyUid = null;
		String categoryName = "";
		String categoryuid = "";
		String busEntityName = "";
		String busentityuid = "";
		// Keeps the deleted JobExecution's LastCheckDatetime so the re-inserted execution row can
		// carry it.
		String lastCheckDateTime = "";
		StringBuffer sb = new StringBuffer();
		for (TableVO table : jobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();

			if ("JobCategory".equals(tableName)) {
				categoryName = rows.get(0).getMapColumns().get("categoryname");
				categoryuid = rows.get(0).getMapColumns().get("categoryuid");
			} else if ("BusEntity".equals(tableName)) {
				busEntityName = rows.get(0).getMapColumns().get("busentityname");
				busentityuid = rows.get(0).getMapColumns().get("busentityuid");
			}
			if ("Connection".equals(tableName)) {
				for (RowVO row : rows) {
					String connUid = row.getMapColumns().get("connectionuid");
					connUidList.add(connUid);
				}
				sb.append(checkConnectionResource(resourceUtil, opt, connUidList));
			}
		}
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			this.dbBusEntity.getRecord(con, busentityuid, record);
			if (record.size() == 0) {
				this.dbBusEntity.getRecordByName(con, busEntityName, record);
				if (record.size() != 0) {
					throw new Exception("\tBusEntity [" + busEntityName
							+ "] name duplicate, can not add.\n");
				}
			}
			record.clear();
			this.dbJobCategory.getRecord(con, categoryuid, record);
			if (record.size() == 0) {
				record.clear();
				this.dbJobCategory.getRecordByNameInEntity(con, busentityuid, categoryName, record);
				if (record.size() != 0) {
					throw new Exception("\tCategory [" + categoryName
							+ "] name duplicate, can not add.\n");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Map<String, String> uidChangeMap = new HashMap<String, String>();		
		List<String> allStepUidList = new ArrayList<String>();
		List<String> hasStepStatisticList = new ArrayList<String>();
		// jobUid stays empty until a Job row is reached, so rows handled before it get an empty
		// jobuid, and the dependency and stream deletes use an empty uid.
		String jobUid = "";
		for (TableVO table : jobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			if ("Connection".equals(tableName) || "JCSAgent".equals(tableName) || "Domain".equals(tableName)) { 
				continue; 
			}
			for (RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();

				if (columnMap.size() == 0) {
					continue;
				}
				try {
					if ("Job".equals(tableName)) {
						jobUid = columnMap.get("jobuid");
						// Dependent tables are cleared before the job itself: statistics, step
						// data and steps come out first, then the Job row.
						jobDAOSingle.deleteDBStepStatisticByJob(jobUid);
						jobDAOSingle.deleteDBJobStepDMByJob(jobUid);
						jobDAOSingle.deleteDBJobStepByJob(jobUid);
						jobDAOSingle.deleteDBJob(jobUid);
						// The execution record is read before deleteDBJobExecution runs; swapping
						// the two calls would lose the last check time that the JobExecution
						// branch below writes back.
						Map<String, Object> record = jobDAOSingle.getDBJobExecutionRecord(jobUid);
						if (record.size() != 0) {
							lastCheckDateTime = (String) record.get("LastCheckDatetime");
						}
						jobDAOSingle.deleteDBJobExecution(jobUid);
						jobDAOSingle.deleteDBJobAlert(jobUid);
						jobDAOSingle.deleteDBJobNote(jobUid);	            		
						jobDAOSingle.deleteDBJobOwnerAll(jobUid);
						metadataDAOSingle.deleteDBJobTargetMetaTableByJob(jobUid);
						metadataDAOSingle.deleteDBJobSourceMetaTableByJob(jobUid);
						helpDAOSingle.deleteNotificationAndList(jobUid);
					} else if ("JobCategory".equals(tableName)) {
						// A fresh DBJobCategory is created here and shadows the inherited
						// dbJobCategory field within this block; the business entity branches
						// follow the same pattern.
						IDBJobCategory dbJobCategory = new DBJobCategory();
						dbJobCategory.delete(con, columnMap.get("categoryuid"));
					} else if ("BusEntityCategory".equals(tableName)) {
						IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
						dbBusEntityCategory.delete(con, columnMap.get("busentityuid"), columnMap.get("categoryuid"));
					} else if ("BusEntity".equals(tableName)) {
						IDBBusEntity dbBusEntity = new DBBusEntity();	
						dbBusEntity.delete(con, columnMap.get("busentityuid"));
					} else if ("BusEntityVariable".equals(tableName)) {
						IDBBusEntityVariable dbBusEntityVariable = new DBBusEntityVariable();
						dbBusEntityVariable.delete(con, columnMap.get("busentityuid"));
					}
				} catch (Exception e) {
					// A failure while deleting is printed and the row is still processed below, so
					// an insert can follow a delete that did not happen.
					e.printStackTrace();
				}
				// Tables without a delete branch above, such as JobVariable or JobDependencyRule,
				// keep their stored rows, so the existence check may skip them here.
				boolean exist = checkRecordIsExist(tableName, columnMap);            	
				if (exist) {
					continue;
				}
				if ("Job".equals(tableName)) {
					columnMap.put("status", "C");
					filesourceUid = columnMap.get("filesourceuid");
					frequencyUid = columnMap.get("frequencyuid");
					String onlineDateTime = opt.getOnlineDateTime();
					if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
						columnMap.put("onlinedatetime", onlineDateTime);
					}
					if (!filesourceUid.trim().isEmpty() && !filesourceUid.startsWith("$")) {	            			
						sb.append(checkFileSourceResource(resourceUtil, opt,filesourceUid));
						String newFilesourceUid = filesourceUidReplaceMap.get(filesourceUid);
						if (newFilesourceUid != null) {
							columnMap.put("filesourceuid", newFilesourceUid);
						}
					}
					if (!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {	            			
						sb.append(checkFrequencyResource(resourceUtil, opt,frequencyUid));
						String newFrequencyUid = frequencyUidReplaceMap.get(frequencyUid);
						if (newFrequencyUid != null) {
							columnMap.put("frequencyuid", newFrequencyUid);
						}
					}
				}else if ("JobExecution".equals(tableName)) {
					jobWCalendarUid = columnMap.get("wcalendaruid");								
					// The preserved last check time replaces the exported one; when the job had no
					// execution record it stays empty.
					columnMap.put("lastcheckdatetime", lastCheckDateTime); 
					if (!jobWCalendarUid.trim().isEmpty()){
						sb.append(checkWCalendarResource(resourceUtil, opt, jobWCalendarUid));		     	                	
						String newWcalendarUid = wcalendarUidReplaceMap.get(jobWCalendarUid);
						if (newWcalendarUid != null) {
							columnMap.put("wcalendaruid", newWcalendarUid);
						}
					}
				}else if ("JobDependencyRule".equals(tableName)) {
					// depjobuid is translated from the exported uid to a local job uid through
					// uidReplaceMap. Only when a translation exists are the column rewritten and
					// the old rule between this job and that local job deleted; an unmapped row
					// keeps its exported uid.
					String depUid = columnMap.get("depjobuid");
					String newDepUid = uidReplaceMap.get(depUid);
					if (newDepUid != null) {
						columnMap.put("depjobuid", newDepUid);
						try {
							// jobUid is the uid of the most recent Job row, so the Job table must
							// come before the dependency rows for the right rule to be deleted.
							jobDAOSingle.deleteDBJobDependencyRule(jobUid, newDepUid);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else if ("JobStream".equals(tableName)) {
					// Stream rows follow the dependency pattern, using streamjobuid and
					// deleteDBJobStream.
					String strUid = columnMap.get("streamjobuid");
					String newStrUid = uidReplaceMap.get(strUid);
					if (newStrUid != null) {
						columnMap.put("streamjobuid", newStrUid);
						try {
							jobDAOSingle.deleteDBJobStream(jobUid, newStrUid);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else if ("JobOwner".equals(tableName)) {
					// userid to useruid
					String ownerid = columnMap.get("ownerid");
					String checkUserID = columnMap.remove("userid");
					if (checkUserID != null) {
						Vector<Map<String,Object>> userRecords = new Vector<Map<String,Object>>();
						dbUser.getRecords(con, checkUserID, userRecords);
						if (userRecords.size() == 0) {
							String u = dbUser.getUserIDbyUID(con, ownerid);
							if (u == null) {
								continue;
							}
						} else {
							columnMap.put("ownerid", "" + userRecords.get(0).get("UserUID"));
						}
					}
				}else if ("JobStep".equals(tableName)) {
					String newUid = UUID.randomUUID().toString();
					String oldUid = columnMap.get("stepuid");
					columnMap.put("stepuid", newUid);
					uidChangeMap.put(oldUid, newUid);
					allStepUidList.add(newUid);
				}else if ("JobStepDM".equals(tableName)) {
					String stepUid = columnMap.get("stepuid");
					String xmldata = columnMap.get("xmldata");
					xmldata = xmldata.replaceAll("@=CDATA_START=@","<!\\[CDATA\\[");
					xmldata = xmldata.replaceAll("@=CDATA_END=@","]]>");
					columnMap.put("xmldata", xmldata);
					columnMap.put("stepuid", uidChangeMap.get(stepUid));
				}else if ("StepStatistic".equals(tableName)) {
					String stepUid = columnMap.get("stepuid");
					if (stepUid == null ||stepUid.trim().isEmpty()) {
						continue;
					}
					columnMap.put("lastupdatetime", sdf.format(new Date()));
					columnMap.put("stepuid", uidChangeMap.get(stepUid));
					hasStepStatisticList.add(uidChangeMap.get(stepUid));             			
				}
				// Every row that carries a jobuid column is re-keyed to the Job row's uid. For the
				// Job row itself this is its own uid again, while a row listed before the Job
				// table gets an empty string.
				if (columnMap.get("jobuid") != null) {
					columnMap.put("jobuid", jobUid);
				}
				insertTable(tableName, columnMap);
			}
		}

		for (String uid : allStepUidList) {
			if (!hasStepStatisticList.contains(uid)) {
				insertDefStepStatisticTable(uid);
			}				
		}  
		sb.append("\tJob update success.\n\n");
		return sb.toString();
	}	

	/**
	 * Name-based update. The target job is found by business entity name, then by category name
	 * within that entity, then by job name within that category. Its data is deleted and the
	 * exported rows are re-inserted, moved to those local uids. Resources are checked through
	 * helpers that also receive isExcludeResource. JobDependencyRule, JobStream and Notification
	 * tables stay out of the row pass, and Notification rows go to checkNotificationResource
	 * afterwards.
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public String updateJobByName(List<TableVO> jobTables, ImportXMLUtil resourceUtil, OptionSetting opt, boolean isExcludeResource) throws Exception {
		String jobWCalendarUid = null;
		frequencyWCalendarUid = null;
		String filesourceUid = null;
		String frequencyUid = null;
		StringBuffer sb = new StringBuffer();
		String busEntityName = "";
		String targetbusEntityUid = null;
		String categoryName = "";
		String targetCategoryUid = null;
		String jobName="";
		// Holds the deleted execution record's LastCheckDatetime for the re-inserted JobExecution
		// row.
		String lastcheckdate = "";
		for (TableVO table : jobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();

			// The job, category and entity names come from the first row of their tables and drive
			// every lookup below.
			if ("Job".equals(tableName)) {
				jobName = rows.get(0).getMapColumns().get("jobname");
			} else if ("JobCategory".equals(tableName)) {
				categoryName = rows.get(0).getMapColumns().get("categoryname");
			} else if ("BusEntity".equals(tableName)) {
				busEntityName = rows.get(0).getMapColumns().get("busentityname");						
			}

			if ("Connection".equals(tableName)) {
				checkConnection(rows, resourceUtil, opt, sb, isExcludeResource);
			} else if ("Domain".equals(tableName)) {
				// A null row list skips the Domain check, but an empty list throws on get(0); only
				// the first Domain row is checked. The JCSAgent branch works the same way.
				if( rows != null)
				{
					String domainUid = rows.get(0).getMapColumns().get("domainuid");
					String domainName = rows.get(0).getMapColumns().get("name");
					checkDomain(domainUid, domainName, resourceUtil, sb, isExcludeResource);
				}			
			} else if ("JCSAgent".equals(tableName)) {
				if (rows != null)
				{
					String agUid = rows.get(0).getMapColumns().get("agentuid");
					String agName = rows.get(0).getMapColumns().get("agentname");
					checkAgent(agUid, agName, resourceUtil, sb, isExcludeResource);
				}
			}
		}

		// If the entity or its category is not found, or a SQLException is printed, the target
		// uids stay null and rows keep their exported uids.
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			this.dbBusEntity.getRecordByName(con, busEntityName, record);
			if (record.size() != 0) {
				targetbusEntityUid = (String) record.get("BusEntityUID");
			}
			record.clear();
			if (targetbusEntityUid != null) {
				this.dbJobCategory.getRecordByNameInEntity(con, targetbusEntityUid, categoryName, record);
				if (record.size() != 0) {
					targetCategoryUid = (String) record.get("CategoryUID");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		Map<String, String> uidChangeMap = new HashMap<String, String>();		
		List<String> allStepUidList = new ArrayList<String>();
		List<String> hasStepStatisticList = new ArrayList<String>();
		String jobUid = "";
		for (TableVO table : jobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			if ("Connection".equals(tableName) || "JCSAgent".equals(tableName) || "Domain".equals(tableName)|| "JobDependencyRule".equals(tableName)|| "JobStream".equals(tableName)|| "Notification".equals(tableName)) { 
				continue; 
			}
			for (RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				// The uid rewrite runs before the empty-row test; on an empty map get returns
				// null, so nothing is added and the test still skips the row.
				if (targetbusEntityUid != null && columnMap.get("busentityuid") != null) {
					columnMap.put("busentityuid", targetbusEntityUid);		            		
				}
				if (targetCategoryUid != null && columnMap.get("categoryuid") != null) {
					columnMap.put("categoryuid", targetCategoryUid);		            		
				}
				if (columnMap.size() == 0) {
					continue;
				}
				try {
					if ("Job".equals(tableName)) {
						Map<String, Object> record2 = new HashMap<String, Object>();
						// The job is looked up by name in targetCategoryUid. When none matches,
						// record2 stays empty, jobUid becomes null, and the deletes and the later
						// jobuid rewrite use null.
						dbJob.getRecordByNameInCategory(con, targetCategoryUid, jobName, record2);
						jobUid = (String) record2.get("JobUID");

						// The delete order is the same as in updateJobByUid, but notifications are
						// not deleted here; Notification rows go to checkNotificationResource at
						// the end instead.
						this.jobDAOSingle.deleteDBStepStatisticByJob(jobUid);
						jobDAOSingle.deleteDBJobStepDMByJob(jobUid);
						jobDAOSingle.deleteDBJobStepByJob(jobUid);
						jobDAOSingle.deleteDBJob(jobUid);    
						Map<String, Object> jobExecutionRecord = jobDAOSingle.getDBJobExecutionRecord(jobUid);
						if (jobExecutionRecord.size() != 0) {
							lastcheckdate = (String) jobExecutionRecord.get("LastCheckDatetime");
						}
						jobDAOSingle.deleteDBJobExecution(jobUid);
						jobDAOSingle.deleteDBJobAlert(jobUid);
						jobDAOSingle.deleteDBJobNote(jobUid);	
						jobDAOSingle.deleteDBJobOwnerAll(jobUid);
						metadataDAOSingle.deleteDBJobTargetMetaTableByJob(jobUid);
						metadataDAOSingle.deleteDBJobSourceMetaTableByJob(jobUid);
					} else if ("JobCategory".equals(tableName)) {
						IDBJobCategory dbJobCategory = new DBJobCategory();
						dbJobCategory.delete(con, columnMap.get("categoryuid"));
					} else if ("BusEntityCategory".equals(tableName)) {
						IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
						dbBusEntityCategory.delete(con, columnMap.get("busentityuid"), columnMap.get("categoryuid"));
					} else if ("BusEntity".equals(tableName)) {
						IDBBusEntity dbBusEntity = new DBBusEntity();	
						dbBusEntity.delete(con, columnMap.get("busentityuid"));
					} else if ("BusEntityVariable".equals(tableName)) {
						IDBBusEntityVariable dbBusEntityVariable = new DBBusEntityVariable();
						dbBusEntityVariable.delete(con, columnMap.get("busentityuid"));
					} else if ("JobVariable".equals(tableName)) {
						// Variables are deleted by the jobUid found for the Job row, not by a
						// column of this row, so JobVariable rows must come after the Job table.
						IDBJobVariable dbJobVariable = new DBJobVariable();
						dbJobVariable.delete(con, jobUid);
					} else if ("JobCategoryVariable".equals(tableName)) {
						IDBJobCategoryVariable dbJobCategoryVariable = new DBJobCategoryVariable();
						dbJobCategoryVariable.delete(con, columnMap.get("categoryuid"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				boolean exist = checkRecordIsExist(tableName, columnMap);            	
				if (exist) {
					continue;
				}   

				if ("Job".equals(tableName)) {
					columnMap.put("status", "C");	
					filesourceUid = columnMap.get("filesourceuid");
					frequencyUid = columnMap.get("frequencyuid");
					String onlineDateTime = opt.getOnlineDateTime();
					if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
						columnMap.put("onlinedatetime", onlineDateTime);
					}
					if (!filesourceUid.trim().isEmpty() && !filesourceUid.startsWith("$")) {            			
						// The row map, isExcludeResource and jobUid go to checkFileSource, instead
						// of the row being rewritten from filesourceUidReplaceMap in this method.
						checkFileSource(filesourceUid, resourceUtil, opt, sb, columnMap, isExcludeResource, jobUid);	        				
					}
					if (!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {            			
						checkFrequency(frequencyUid, resourceUtil, opt, sb, columnMap, isExcludeResource);
					}
				} else if ("JobExecution".equals(tableName)) {
					jobWCalendarUid = columnMap.get("wcalendaruid");
					// The saved last check time replaces the exported one, as in updateJobByUid.
					columnMap.put("lastcheckdatetime", lastcheckdate);
					if (!jobWCalendarUid.trim().isEmpty()){
						checkWCalendar(jobWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "wcalendaruid");
					}
					// The holiday calendar goes through the same check as the working calendar;
					// the last argument names the column of columnMap that the check is about.
					String holidayWCalendarUid = columnMap.get("holidayuid");
					if (holidayWCalendarUid != null && !holidayWCalendarUid.trim().isEmpty()){
						checkWCalendar(holidayWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "holidayuid");
					}
				} else if ("JobOwner".equals(tableName)) {
					// userid to useruid
					String ownerid = columnMap.get("ownerid");
					String checkUserID = columnMap.remove("userid");
					if (checkUserID != null) {
						Vector<Map<String,Object>> userRecords = new Vector<Map<String,Object>>();
						dbUser.getRecords(con, checkUserID, userRecords);
						if (userRecords.size() == 0) {
							String u = dbUser.getUserIDbyUID(con, ownerid);
							if (u == null) {
								continue;
							}
						} else {
							columnMap.put("ownerid", "" + userRecords.get(0).get("UserUID"));
						}
					}
				} else if ("JobStep".equals(tableName)) {
					String newUid = UUID.randomUUID().toString();
					String oldUid = columnMap.get("stepuid");
					columnMap.put("stepuid", newUid);
					uidChangeMap.put(oldUid, newUid);
					allStepUidList.add(newUid);
				} else if ("JobStepDM".equals(tableName)) {
					String stepUid = columnMap.get("stepuid");
					String xmldata = columnMap.get("xmldata");
					xmldata = xmldata.replaceAll("@=CDATA_START=@","<!\\[CDATA\\[");
					xmldata = xmldata.replaceAll("@=CDATA_END=@","]]>");
					columnMap.put("xmldata", xmldata);
					columnMap.put("stepuid", uidChangeMap.get(stepUid));
				} else if ("StepStatistic".equals(tableName)) {
					String stepUid = columnMap.get("stepuid");
					if (stepUid == null ||stepUid.trim().isEmpty()) {
						continue;
					}
					columnMap.put("lastupdatetime", sdf.format(new Date()));
					columnMap.put("stepuid", uidChangeMap.get(stepUid));
					hasStepStatisticList.add(uidChangeMap.get(stepUid));             			
				}
				if (columnMap.get("jobuid") != null) {
					columnMap.put("jobuid", jobUid);
				}
				insertTable(tableName, columnMap);
			}
		}

		// Notification rows are read only after every other table is written. The last uid seen
		// for each of the types BusEntity, Category and Job/Flow/DAG is kept, and types not
		// present stay null. Each Notification table is then checked once against the local
		// category and the job name.
		for(TableVO table : jobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			if ("Notification".equals(tableName)) {
				String busUid = null;
				String cateUid = null;
				String mjobUid = null;
				for (RowVO row : rows ) {            				
					Map<String, String> columnMap = row.getMapColumns();
					String type = columnMap.get("type");
					String uid = columnMap.get("uid");
					if ("BusEntity".equals(type)) {
						busUid = uid;
					} else if ("Category".equals(type)) {
						cateUid = uid;
					} else if ("Job/Flow/DAG".equals(type)) {
						mjobUid = uid;
					}            				
				}	
				sb.append(checkNotificationResource(resourceUtil, opt, busUid, cateUid, mjobUid, targetCategoryUid, jobName));
			}      		
		}
		for (String uid : allStepUidList) {
			if (!hasStepStatisticList.contains(uid)) {
				insertDefStepStatisticTable(uid);
			}				
		}               	

		sb.append("\tJob update success.\n\n");
		return sb.toString();
	}

	/**
	 * Inserts the exported job as a new job with uid newJobUid in targetCategoryUid. Rows are not
	 * checked for stored copies. Only the job tables in the list near the end of the row loop are
	 * written, while JobMutex rows feed checkMutex instead. isUseOriginalUUID keeps exported step
	 * uids that are still free, and aliasFsRealUid is used when the file source is a $ alias.
	 */
	public String onlyInsertJobByTargetUid(List<TableVO> jobTables, ImportXMLUtil resourceUtil, OptionSetting opt, String targetCategoryUid, String newJobUid, boolean isExcludeResource, String aliasFsRealUid, boolean isUseOriginalUUID) throws Exception {
		String jobWCalendarUid = null;
		frequencyWCalendarUid = null;
		String filesourceUid = null;
		String frequencyUid = null;		
		String jobName = null;
		Map<String, String> uidChangeMap = new HashMap<String, String>();
		List<String> allStepUidList = new ArrayList<String>();
		List<String> hasStepStatisticList = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();	
		// The first pass checks resources only, including Pluginlet tables, which the uid- and
		// name-based methods above do not look at.
		for (TableVO table : jobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			if ("Connection".equals(tableName)) {
				checkConnection(rows, resourceUtil, opt, sb, isExcludeResource);
			} else if ("Domain".equals(tableName)) {
				if(rows != null) {
					String domainUid = rows.get(0).getMapColumns().get("domainuid");
					String domainName = rows.get(0).getMapColumns().get("name");
					checkDomain(domainUid, domainName, resourceUtil, sb, isExcludeResource);
				}			
			} else if ("JCSAgent".equals(tableName)) {
				if (rows != null) {
					String agUid = rows.get(0).getMapColumns().get("agentuid");
					String agName = rows.get(0).getMapColumns().get("agentname");
					checkAgent(agUid, agName, resourceUtil, sb, isExcludeResource);
				}
			} else if ("Pluginlet".equals(tableName)) {
				checkPluginlet(rows, resourceUtil, opt, sb, isExcludeResource);
			}
		} 
		for (TableVO table : jobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			if ("Connection".equals(tableName) || "JCSAgent".equals(tableName) || "Domain".equals(tableName)|| "Notification".equals(tableName) || "Pluginlet".equals(tableName)) { 
				continue; 
			}
			
			for (RowVO row : rows) {				
				Map<String, String> columnMap = row.getMapColumns();
            	// Every row with a categoryuid is moved into the target category; business entity
            	// uids are not rewritten.
            	if (targetCategoryUid != null && columnMap.get("categoryuid") != null) {
            		columnMap.put("categoryuid", targetCategoryUid);		            		
            	}
            	
            	if ("Job".equals(tableName)) {	 
            		String oldJobuid = columnMap.get("jobuid");
            		jobName = columnMap.get("jobname");
            		// uidChangeMap holds this mapping from the exported job uid to newJobUid
            		// alongside the step uid pairs; the jobuid rewrite below depends on it.
            		uidChangeMap.put(oldJobuid, newJobUid);
            		columnMap.put("status", "C");
            		filesourceUid = columnMap.get("filesourceuid");
            		frequencyUid = columnMap.get("frequencyuid");
            		String onlineDateTime = opt.getOnlineDateTime();
            		if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
            			columnMap.put("onlinedatetime", onlineDateTime);
            		}
            		if (!filesourceUid.trim().isEmpty() && !filesourceUid.startsWith("$")) {            			
        				checkFileSource(filesourceUid, resourceUtil, opt, sb, columnMap, isExcludeResource, newJobUid);            				
        			} else if (!filesourceUid.trim().isEmpty() && filesourceUid.startsWith("$") && aliasFsRealUid != null) {
            			checkFilesourceTriggerJobUID(aliasFsRealUid, newJobUid);
            		}
        			if (!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {            			
        				checkFrequency(frequencyUid, resourceUtil, opt, sb, columnMap, isExcludeResource);
        			}
            	}else if ("JobExecution".equals(tableName)) {
            		jobWCalendarUid = columnMap.get("wcalendaruid");      		
            		columnMap.put("lastcheckdatetime", ""); 
            		if (!jobWCalendarUid.trim().isEmpty()){
            			checkWCalendar(jobWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "wcalendaruid");
            		}
					String holidayWCalendarUid = columnMap.get("holidayuid");      		
					if (holidayWCalendarUid != null && !holidayWCalendarUid.trim().isEmpty()){
            			checkWCalendar(holidayWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "holidayuid");
            		}
            	}else if ("JobStep".equals(tableName)) {
            		String newUid = "";
            		String oldUid = columnMap.get("stepuid");
            		if (isUseOriginalUUID) {
            			// The exported step uid is kept unless isUidExist finds it already stored
            			// in JobStep, in which case a random uid is used; an exported s1 not yet
            			// stored stays s1.
            			newUid = isUidExist("JobStep", "stepuid", oldUid) ? UUID.randomUUID().toString() : oldUid;
            		} else {
            			newUid = UUID.randomUUID().toString();
            		}
            		columnMap.put("stepuid", newUid);
            		uidChangeMap.put(oldUid, newUid);
            		allStepUidList.add(newUid);
            	}else if ("JobStepDM".equals(tableName)) {
            		String stepUid = columnMap.get("stepuid");
            		String xmldata = columnMap.get("xmldata");
            		xmldata = xmldata.replaceAll("@=CDATA_START=@","<!\\[CDATA\\[");
            		xmldata = xmldata.replaceAll("@=CDATA_END=@","]]>");
            		columnMap.put("xmldata", xmldata);
            		columnMap.put("stepuid", uidChangeMap.get(stepUid));
            	}else if ("StepStatistic".equals(tableName)) {
            		String stepUid = columnMap.get("stepuid");
            		if (stepUid == null ||stepUid.trim().isEmpty()) {
    					continue;
    				}
            		columnMap.put("lastupdatetime", sdf.format(new Date()));
            		columnMap.put("stepuid", uidChangeMap.get(stepUid));
            		hasStepStatisticList.add(uidChangeMap.get(stepUid));      		
            	}else if ("JobOwner".equals(tableName)) {
            		// userid to useruid
            		String ownerid = columnMap.get("ownerid");
            		String checkUserID = columnMap.remove("userid");
            		if (checkUserID != null) {
            			Vector<Map<String,Object>> userRecords = new Vector<Map<String,Object>>();
            			dbUser.getRecords(con, checkUserID, userRecords);
            			if (userRecords.size() == 0) {
            				String u = dbUser.getUserIDbyUID(con, ownerid);
            				if (u == null) {
            					continue;
            				}
            			} else {
            				columnMap.put("ownerid", "" + userRecords.get(0).get("UserUID"));
            			}
            		}
            	} else if ("JobMutex".equals(tableName)) {
            		// The mutex list is applied to the new job through checkMutex; the JobMutex
            		// row itself is not in the insert list and is never written.
            		String mutexList = columnMap.get("mutexlist");
            		if(mutexList != null) {
            			checkMutex(mutexList, newJobUid);
            		}            	
            	}
				// A jobuid column is mapped through uidChangeMap, so the exported job uid becomes
				// newJobUid. A uid without an entry becomes null, which includes rows that come
				// before the Job table.
				if (columnMap.get("jobuid") != null) {
					columnMap.put("jobuid", uidChangeMap.get(columnMap.get("jobuid")));
				}
				// Only these job tables are written; JobCategory, BusEntity, JobDependencyRule,
				// JobStream and other tables pass through the loop without being inserted.
				if ("Job".equals(tableName) || "JobExecution".equals(tableName)|| "JobAlert".equals(tableName)
						|| "JobNote".equals(tableName)|| "JobOwner".equals(tableName)|| "JobStep".equals(tableName)
						|| "JobStepDM".equals(tableName)|| "StepStatistic".equals(tableName)|| "JobSourceMetaTable".equals(tableName)
                    || "JobTargetMetaTable".equals(tableName)|| "JobVariable".equals(tableName)){
                    insertTable(tableName, columnMap);
				}

			}
		}
		// Notifications are checked last, after the job rows are written, against
		// targetCategoryUid and the job name from the Job row.
		for(TableVO table : jobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			if ("Notification".equals(tableName)) {
				String busUid = null;
        		String cateUid = null;
        		String jobUid = null;
        		for (RowVO row : rows ) {            				
            		Map<String, String> columnMap = row.getMapColumns();
            		String type = columnMap.get("type");
            		String uid = columnMap.get("uid");
            		if ("BusEntity".equals(type)) {
            			busUid = uid;
            		} else if ("Category".equals(type)) {
            			cateUid = uid;
            		} else if ("Job/Flow/DAG".equals(type)) {
            			jobUid = uid;
            		}            				
            	}	
        		sb.append(checkNotificationResource(resourceUtil, opt, busUid, cateUid, jobUid, targetCategoryUid, jobName));
        	}      		
		}
		for (String uid : allStepUidList) {
			if (!hasStepStatisticList.contains(uid)) {
				insertDefStepStatisticTable(uid);
			}				
		}        					        
		sb.append("\tJob add success.\n");
		return sb.toString();
	}
	
	/**
	 * Overwrites an existing job in place. The Job and other per-job rows are updated, while
	 * steps, step data, statistics and variables are deleted and inserted again. With onlyStep,
	 * only steps, step data and statistics are written, and variables are kept.
	 */
	public String onlyUpdateJobByTargetUid(List<TableVO> jobTables, ImportXMLUtil resourceUtil, OptionSetting opt, String targetJobuid, boolean onlyStep, boolean isExcludeResource, boolean isOverwriteDep, boolean isOverwriteStream, String aliasFsRealUid, boolean isUseOriginalUUID, boolean isDepStrJob) throws Exception
    {
        String jobWCalendarUid = null;
        frequencyWCalendarUid = null;
        String filesourceUid = null;
        String frequencyUid = null;
        StringBuffer sb = new StringBuffer();
        // The first pass checks resources only, as in onlyInsertJobByTargetUid.
        for (TableVO table : jobTables) {
            String tableName = table.getTableName();
            List<RowVO> rows = table.getRow();

            if ("Connection".equals(tableName)) {
            	checkConnection(rows, resourceUtil, opt, sb, isExcludeResource);
            } else if ("Domain".equals(tableName)) {
            	if(rows != null) {
            		String domainUid = rows.get(0).getMapColumns().get("domainuid");
                	String domainName = rows.get(0).getMapColumns().get("name");
            		checkDomain(domainUid, domainName, resourceUtil, sb, isExcludeResource);
            	}			
            } else if ("JCSAgent".equals(tableName)) {
            	if (rows != null) {
                    String agUid = rows.get(0).getMapColumns().get("agentuid");
                    String agName = rows.get(0).getMapColumns().get("agentname");
            		checkAgent(agUid, agName, resourceUtil, sb, isExcludeResource);
            	}
            } else if ("Pluginlet".equals(tableName)) {
            	checkPluginlet(rows, resourceUtil, opt, sb, isExcludeResource);
            }
        }     
        
        String oldCategoryUid = "";
        String jobName = "";
        Map<String, String> uidChangeMap = new HashMap<String, String>();		
		List<String> allStepUidList = new ArrayList<String>();
		List<String> hasStepStatisticList = new ArrayList<String>();

        // The stored job's category is read before anything is deleted. Steps are cleared in
        // dependent-first order. Dependency rules and streams are deleted only when their
        // overwrite flag is set, isDepStrJob is false and the static Context switch allows it. Any
        // failure is printed and the import continues.
        try {
        	Map<String, Object> record = new HashMap<String, Object>();
			dbJob.getRecord(con, targetJobuid, record);
			// If targetJobuid is not found, oldCategoryUid is null and the Job row's categoryuid
			// is later set to null.
			oldCategoryUid = (String)record.get("CategoryUID"); 
			this.jobDAOSingle.deleteDBStepStatisticByJob(targetJobuid);
			jobDAOSingle.deleteDBJobStepDMByJob(targetJobuid);
			jobDAOSingle.deleteDBJobStepByJob(targetJobuid);
			if (isOverwriteDep && !isDepStrJob && Context.bDeleteDependencyRule) {
				jobDAOSingle.deleteDBJobDependencyRuleByJob(targetJobuid, true);				
			}
			if (isOverwriteStream && !isDepStrJob && Context.bDeleteJobStream) {
				jobDAOSingle.deleteDBJobStreamByJob(targetJobuid, true);
			}			
			if (!onlyStep) {
				jobDAOSingle.deleteDBJobVariable(targetJobuid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        for (TableVO table : jobTables) {
            String tableName = table.getTableName();
            List<RowVO> rows = table.getRow();
            // Resource, Notification and Pluginlet tables are skipped here; Notification rows are
            // handled after this loop.
            if ("Connection".equals(tableName) || "JCSAgent".equals(tableName)|| "Domain".equals(tableName)|| "Notification".equals(tableName)|| "Pluginlet".equals(tableName)) { 
            	continue; 
            }
            for (RowVO row : rows) {            	
            	// Number of rows changed by updateTable; it stays 0 for rows that are inserted or
            	// not written.
            	int ret = 0;
            	Map<String, String> columnMap = row.getMapColumns();           	

            	if (columnMap.size() == 0) {
            		continue;
            	}	            	
            	if ("Job".equals(tableName)) {
            		columnMap.put("status", "C");
            		// The exported category is ignored, so the job keeps the category read from
            		// its stored record.
            		columnMap.put("categoryuid", oldCategoryUid);
            		jobName = columnMap.get("jobname");
            		filesourceUid = columnMap.get("filesourceuid");
            		frequencyUid = columnMap.get("frequencyuid");
            		String onlineDateTime = opt.getOnlineDateTime();
            		if (onlineDateTime != null && !onlineDateTime.isEmpty()) {
            			columnMap.put("onlinedatetime", onlineDateTime);
            		}
            		if (!filesourceUid.trim().isEmpty() && !filesourceUid.startsWith("$")) {            			
        				checkFileSource(filesourceUid, resourceUtil, opt, sb, columnMap, isExcludeResource, targetJobuid);            				
        			}  else if (!filesourceUid.trim().isEmpty() && filesourceUid.startsWith("$") && aliasFsRealUid != null) {
            			checkFilesourceTriggerJobUID(aliasFsRealUid, targetJobuid);
            		}
        			if (!frequencyUid.trim().isEmpty() && !frequencyUid.startsWith("$")) {            			
        				checkFrequency(frequencyUid, resourceUtil, opt, sb, columnMap, isExcludeResource);
        			}
            	}else if ("JobStep".equals(tableName)) {
            		String newUid = "";
            		String oldUid = columnMap.get("stepuid");
            		if (isUseOriginalUUID) {
            			newUid = isUidExist("JobStep", "stepuid", oldUid) ? UUID.randomUUID().toString() : oldUid;
            		} else {
            			newUid = UUID.randomUUID().toString();
            		}
            		columnMap.put("stepuid", newUid);
            		uidChangeMap.put(oldUid, newUid);
            		allStepUidList.add(newUid);
            	}else if ("JobStepDM".equals(tableName)) {
            		String stepUid = columnMap.get("stepuid");
            		String xmldata = columnMap.get("xmldata");
            		xmldata = xmldata.replaceAll("@=CDATA_START=@","<!\\[CDATA\\[");
            		xmldata = xmldata.replaceAll("@=CDATA_END=@","]]>");
            		columnMap.put("xmldata", xmldata);
            		columnMap.put("stepuid", uidChangeMap.get(stepUid));
            	}else if ("StepStatistic".equals(tableName)) {
            		String stepUid = columnMap.get("stepuid");
            		if (stepUid == null ||stepUid.trim().isEmpty()) {
    					continue;
    				}
            		columnMap.put("lastupdatetime", sdf.format(new Date()));
            		columnMap.put("stepuid", uidChangeMap.get(stepUid));
            		hasStepStatisticList.add(uidChangeMap.get(stepUid));      		
            	}else if ("JobExecution".equals(tableName)) {
            		// lastcheckdatetime is not set here, so the JobExecution row is written with
            		// the value the export holds.
            		jobWCalendarUid = columnMap.get("wcalendaruid");
            		if (!jobWCalendarUid.trim().isEmpty()){
            			checkWCalendar(jobWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "wcalendaruid");
            		}
					String holidayWCalendarUid = columnMap.get("holidayuid");      		
					if (holidayWCalendarUid != null && !holidayWCalendarUid.trim().isEmpty()){
            			checkWCalendar(holidayWCalendarUid, resourceUtil, opt, sb, columnMap, isExcludeResource, "holidayuid");
            		}
            	}else if ("JobOwner".equals(tableName)) {
            		// userid to useruid
            		String ownerid = columnMap.get("ownerid");
            		String checkUserID = columnMap.remove("userid");
            		if (checkUserID != null) {
            			Vector<Map<String,Object>> userRecords = new Vector<Map<String,Object>>();
            			dbUser.getRecords(con, checkUserID, userRecords);
            			if (userRecords.size() == 0) {
            				String u = dbUser.getUserIDbyUID(con, ownerid);
            				if (u == null) {
            					continue;
            				}
            			} else {
            				columnMap.put("ownerid", "" + userRecords.get(0).get("UserUID"));
            			}
            		}
            	} else if ("JobMutex".equals(tableName)) {
            		String mutexList = columnMap.get("mutexlist");
            		if(mutexList != null) {
            			checkMutex(mutexList, targetJobuid);
            		}            	
            	}
            	
            	// Every row carrying a jobuid is re-keyed to the target job, whatever job the
            	// export named.
            	if (columnMap.get("jobuid") != null) {
					columnMap.put("jobuid", targetJobuid);
				}
            	
            	// In onlyStep mode, steps, step data and statistic rows are inserted.
            	if (onlyStep) {
            		if ("JobStep".equals(tableName) || "JobStepDM".equals(tableName) || "StepStatistic".equals(tableName)) {
                		insertTable(tableName, columnMap);
                	}
            	} else {
            		if ("JobStep".equals(tableName) || "JobStepDM".equals(tableName)|| "StepStatistic".equals(tableName)
            				|| "JobVariable".equals(tableName)) {
                		insertTable(tableName, columnMap);
                	} else if ("Job".equals(tableName) || "JobExecution".equals(tableName)|| "JobAlert".equals(tableName)
                			|| "JobNote".equals(tableName)|| "JobOwner".equals(tableName)|| "JobSourceMetaTable".equals(tableName)
                    || "JobTargetMetaTable".equals(tableName)){                     
                           // Job-level tables are updated rather than replaced. When a
                           // JobExecution update changes no row, for example because the target
                           // job has none, any JobExecutionSchedule row of the job is deleted and
                           // the execution row is inserted. For the other tables a result of 0
                           // means nothing is written.
                           ret = updateTable(tableName, columnMap);
                           if ("JobExecution".equals(tableName) && ret == 0) {
                        	   Map<String, String> cMap = new HashMap<String, String>();
                        	   cMap.put("jobuid", targetJobuid);
                        	   boolean exist = checkRecordIsExist("JobExecutionSchedule", cMap);
                        	   if (exist) {
                        		   deleteJobExecutionSchedule(targetJobuid);
                        	   }	
                        	   insertTable(tableName, columnMap);
                           }
                    } 
            	}            	
            }
        }

        for(TableVO table : jobTables) {
        	String tableName = table.getTableName();
        	List<RowVO> rows = table.getRow();
        	if ("Notification".equals(tableName)) {
        		String busUid = null;
        		String cateUid = null;
        		String jobUid = null;
        		for (RowVO row : rows ) {            				
            		Map<String, String> columnMap = row.getMapColumns();
            		String type = columnMap.get("type");
            		String uid = columnMap.get("uid");
            		if ("BusEntity".equals(type)) {
            			busUid = uid;
            		} else if ("Category".equals(type)) {
            			cateUid = uid;
            		} else if ("Job/Flow/DAG".equals(type)) {
            			jobUid = uid;
            		}            				
            	}	
        		// Notifications are checked against the job's stored category, not one from the
        		// import.
        		sb.append(checkNotificationResource(resourceUtil, opt, busUid, cateUid, jobUid, oldCategoryUid, jobName));
        	}      		
        }
        for (String uid : allStepUidList) {
			if (!hasStepStatisticList.contains(uid)) {
				insertDefStepStatisticTable(uid);
			}				
		}		             	
       
        sb.append("\tJob update success.\n\n");
        return sb.toString();
    }
	
	/**
	 * For each exported job, one entry of tableMap, finds the local job with the same business
	 * entity name, category name and job name, and records the exported uid to local uid pair in
	 * uidReplaceMap. A missing entity, category or job leaves that job unmapped. updateJobByUid
	 * reads the map to re-point depjobuid and streamjobuid.
	 */
	public void initJobuidReplaceMap(Map<String, List<TableVO>> tableMap) {
    	for (Map.Entry<String, List<TableVO>> entry : tableMap.entrySet()) {	    		
    		String busEntityName = "";
    		String categoryName = "";
    		String jobName = "";
            for (TableVO table : entry.getValue()) {
                String tableName = table.getTableName();
                List<RowVO> rows = table.getRow();                            
                        
                // Names come from the first row of each table; an entry lacking one of these
                // tables keeps an empty name for that level.
                if ("Job".equals(tableName)) {
                	jobName = rows.get(0).getMapColumns().get("jobname");
                }else if ("JobCategory".equals(tableName)) {
                	categoryName = rows.get(0).getMapColumns().get("categoryname");
				}else if ("BusEntity".equals(tableName)) {
					busEntityName = rows.get(0).getMapColumns().get("busentityname");
				}       
            }
            for (TableVO table : entry.getValue()) {
                String tableName = table.getTableName();
                List<RowVO> rows = table.getRow();
                if ("Job".equals(tableName)) {
                	try {
                		String srcJobUid = rows.get(0).getMapColumns().get("jobuid");
						Map<String, Object> record = new HashMap<String, Object>();
						dbBusEntity.getRecordByName(con, busEntityName, record);
						if (record.size() == 0) {
							// continue moves to the next table of the same entry, so the job stays
							// unmapped unless a later Job table in that entry succeeds.
							continue;
						}
                		String busEntityUid = (String) record.get("BusEntityUID");
                		record.clear();
						dbJobCategory.getRecordByNameInEntity(con, busEntityUid, categoryName, record);
						if (record.size() == 0) {
							continue;
						}
                		String categoryUid = (String) record.get("CategoryUID");
                		record.clear();
						dbJob.getRecordByNameInCategory(con, categoryUid, jobName, record);
						if (record.size() == 0) {
							continue;
						}
                		String jobUid = (String) record.get("JobUID");
                		uidReplaceMap.put(srcJobUid, jobUid);
                		// After one successful mapping the entry is done; a SQLException also ends
                		// the entry after being printed.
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
     * Default statistics for a step: minimum, maximum and average time all 300 with a count of 0,
     * stamped with the current time.
     */
    private void insertDefStepStatisticTable(String stepUid)
    {
        Map<String, String> columnMap = new HashMap<String, String>();
        columnMap.put("stepuid", stepUid);
        columnMap.put("mintime", "300");
        columnMap.put("maxtime", "300");
        columnMap.put("avgtime", "300");
        columnMap.put("count", "0");
        columnMap.put("lastupdatetime", sdf.format(new Date()));
        insertTable("stepstatistic", columnMap);
    }

	private void checkMutex(String mutexList, String jobUid) 
	{
		deleteMutexJob(jobUid);
		for (String mutex : mutexList.split("@;@")) {    			
			// Empty entries, such as the one produced by a leading separator, are skipped.
			if (!mutex.isEmpty()) {
				String[] m = mutex.split("@,@");
				String mutexName = m[0];
				String mutexUid =m[1];
				Map<String, Object> record = new HashMap<String, Object>();
				try {
					dbMutex.getRecordByName(con, mutexName, record);
					// When no mutex has that name, a new one is created with a random uid and
					// Activate 0. The job is then attached to it as major and active, and the
					// mutex is related to MutexCategoryUID Mutex; both later rows reuse the new
					// uid.
					if (record.isEmpty()) {
						mutexUid = UUID.randomUUID().toString();
						record.put("MutexUID", mutexUid);
						record.put("MutexName", mutexName);
						record.put("Description", "");
						record.put("Activate", "0");
						dbMutex.insert(con,record);						
						
						record.clear();
						record.put("MutexUID", mutexUid);
						record.put("JobUID", jobUid);
						record.put("MajorJob", "1");
						record.put("Activate", "1");
						dbMutexJob.insert(con,record);					
						
						record.clear();
						record.put("MutexUID", mutexUid);
						record.put("MutexCategoryUID", "Mutex");
						dbMutexRelation.insert(con,record);
					} else {
						// An existing mutex is reused through its stored MutexUID, and only the
						// job link is added.
						mutexUid=String.valueOf(record.get("MutexUID"));
						record.clear();
						record.put("MutexUID", mutexUid);
						record.put("JobUID", jobUid);
						record.put("MajorJob", "1");
						record.put("Activate", "1");
						dbMutexJob.insert(con,record);						
					}
				} catch (SQLException e) {
					// A SQLException affects only the current entry; the loop goes on with the
					// next one.
					e.printStackTrace();
				}					
			}
		}
	}
}
