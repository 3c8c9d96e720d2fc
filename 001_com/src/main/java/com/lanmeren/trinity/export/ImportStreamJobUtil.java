/*
 * Imports stream jobs, supplied as lists of table rows, into the streamjob schema, and answers the
 * checkout and existence queries an import needs. The insert path writes the streamjob.streamjob
 * row under a new job uid and an optional target category, then inserts jobruntime rows remapped
 * to that uid. The update path rewrites the existing job and its jobruntime rows and keeps the
 * job's current category. Both paths force checkoutstatus to C, pass Connection tables to
 * checkConnection and hand notification data to checkStreamJobNotificationResource, collecting
 * every message in one returned log. initStreamJobuidReplaceMap fills the inherited uidReplaceMap
 * by matching job names in a target category.
 */
package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportStreamJobUtil extends ImportUtil{

	public ImportStreamJobUtil(Connection con, String resourceMatchMode, CheckAccessRight accessRight) {
		super(con, resourceMatchMode, accessRight);
	}
	
	public ImportStreamJobUtil(Connection con, String resourceMatchMode, CheckAccessRight accessRight, ImportMetaData metaData) {
		super(con, resourceMatchMode, accessRight, metaData);
	}
	
	/**
	 * Returns false only when the job's checkoutstatus is O, compared ignoring case; a null status
	 * and any SQLException both give true, so a failed query counts as not checked out.
	 */
	public boolean streamJobIsNotCheckOut(String streamjobUid) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = con.prepareStatement("select checkoutstatus from streamjob.streamjob where jobuid = ?");
			ps.setString(1, streamjobUid);
			
			rs = ps.executeQuery();
			
			rs.next();
			String status = rs.getString("checkoutstatus");
			
			if("O".equalsIgnoreCase(status)) {
				return false;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			return true;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		
		return true;
	}
	/**
	 * 获取      签出  作业  的 用户ID
	 * @param jobUid
	 * @return
	 */
	public String getCheckOutUserID(String jobUid) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// The left join keeps the checkout row even with no matching user; userid is then null
			// and the empty string is returned, as it is on a SQLException.
			ps = con.prepareStatement("select userid from streamjob.streamjobcheckoutstatus jc left join trinityuser tu on jc.checkoutuseruid = tu.useruid where jobuid = ?");
			ps.setString(1, jobUid);
			
			rs = ps.executeQuery();
			
			rs.next();
			String userid = rs.getString("userid");
			
			if(userid != null) {
				return userid;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return "";
	}
	
	
	/**
	 * 根据jobUid查询数据库中是否存在该作业
	 * 
	 * @param streamjobUid
	 * @return
	 */
	public boolean streamjobIsExist(String streamjobUid){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			record = dbStreamJob.getRecord(con, streamjobUid);
			if(record.size() == 0){
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Unlike streamjobIsExist, a lookup failure here reports true, so the job is treated as
	 * already present in the category.
	 */
	public boolean streamjobIsExistByCategory(String cateUid, String streamJobName){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			
			record = dbStreamJob.getRecordByNameInCategory(con, cateUid, streamJobName);
			if(record.size() == 0){
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return true;
		}
		
		return true;
	}
	
	/**
	 * 将StreamJob保存到targetCategoryUid目录下
	 * @param streamJobTables
	 * @param resourceUtil
	 * @param opt
	 * @param targetCategoryUid
	 * @param newJobUid
	 * @param isExcludeResource
	 * @return
	 */
	
	public String onlyInsertStreamJobByTargetUid(List<TableVO> streamJobTables, ImportXMLUtil resourceUtil, OptionSetting opt, 
			String targetCategoryUid, String newJobUid, boolean isExcludeResource) {
		// Maps the source jobuid of the streamjob.streamjob row to newJobUid; jobruntime rows in
		// the second pass rely on this entry to get the new uid.
		Map<String, String> uidChangeMap = new HashMap<>();
		
		StringBuffer sb = new StringBuffer();
		
		String jobName = null;
		
		for (TableVO table : streamJobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			// Notification and jobruntime tables are handled in the second pass, which needs the
			// jobName and uid mapping set here.
			if("streamjob.notification".equals(tableName) || "streamjob.jobruntime".equals(tableName)) {
				continue;
			}
			// checkConnection adds its own messages to the log; the Connection rows then still run
			// through the loop below but are never inserted.
			if("Connection".equalsIgnoreCase(tableName)) {
				checkConnection(rows, resourceUtil, opt, sb, isExcludeResource);
			}
			
			for (RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				
				// 将 jobuid 替换为 newJobUid
				if(targetCategoryUid != null && columnMap.get("categoryuid") != null) {
					columnMap.put("categoryuid", targetCategoryUid);
				}
				if("streamjob.streamjob".equals(tableName)) {
					jobName = columnMap.get("jobname");
					uidChangeMap.put(columnMap.get("jobuid"), newJobUid);
					// Every imported job is stored with status C, whatever status the source row
					// had.
					columnMap.put("checkoutstatus", "C");
				}
				if(columnMap.get("jobuid") != null) {
					columnMap.put("jobuid", uidChangeMap.get(columnMap.get("jobuid")));
				}
				
				if("streamjob.streamjob".equals(tableName)) {
					insertTable(tableName, columnMap);
				}
				
			}
		}
		for (TableVO table : streamJobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			if("streamjob.notification".equals(tableName)) {
				String jobUid = null;
				for (RowVO row : rows) {
					Map<String, String> columnMap = row.getMapColumns();
					// Only the uid of the last notification row survives the loop, and it is null
					// when the table has no rows.
					jobUid = columnMap.get("uid");
				}
				sb.append(checkStreamJobNotificationResource(resourceUtil, opt, jobUid, targetCategoryUid, jobName));
				
			} else if("streamjob.jobruntime".equals(tableName)) {
				for (RowVO row : rows) {
					Map<String, String> columnMap = row.getMapColumns();
					if(columnMap.get("jobuid") != null) {
						// Example: a source jobuid J1 mapped to N1 in the first pass is rewritten
						// to N1 before the row is inserted; an unmapped uid becomes null.
						columnMap.put("jobuid", uidChangeMap.get(columnMap.get("jobuid")));
					}
					
					insertTable(tableName, columnMap);
				}
			}
		}
		
		sb.append("	StreamJob add success.\n");
		
		return sb.toString();
	}
	
	/**
	 * 根据 targetStreamJobuid 更新 StreamJob 及 JobRuntime, 并检查 Notification 资源
	 * @param streamJobTables
	 * @param resourceUtil
	 * @param opt
	 * @param targetStreamJobuid
	 * @param isExcludeResource
	 * @return
	 */
	public String onlyUpdateStreamJobByTargetUid(List<TableVO> streamJobTables, ImportXMLUtil resourceUtil, OptionSetting opt, 
			String targetStreamJobuid, boolean isExcludeResource) {
		StringBuffer sb = new StringBuffer();
		
		// 获取 原Job 所在的目录
		String oldCategoryUid = "";
		String jobName = "";
		// If the lookup throws, oldCategoryUid stays empty and that value is still written to the
		// job row below.
		try {
			Map<String, Object> record = new HashMap<String, Object>();
			record = dbStreamJob.getRecord(con, targetStreamJobuid);
			oldCategoryUid = (String) record.get("categoryuid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 更新 StreamJob
		for (TableVO table : streamJobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			// Unlike the insert path, jobruntime rows are handled in this pass and updated rather
			// than inserted.
			if("streamjob.notification".equals(tableName)) {
				continue;
			}
			if("Connection".equalsIgnoreCase(tableName)) {
				checkConnection(rows, resourceUtil, opt, sb, isExcludeResource);
			}
			
			for (RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				if(columnMap.size() == 0) {
					continue;
				}
				
				if("streamjob.streamjob".equals(tableName)) {
					columnMap.put("checkoutstatus", "C");
					// The stored job keeps its current category; the category in the imported row
					// is replaced.
					columnMap.put("categoryuid", oldCategoryUid);
					jobName = columnMap.get("jobname");
				}
				
				// 目标 targetStreamJobuid
				if(columnMap.get("jobuid") != null) {
					// Every row with a jobuid column is pointed at the existing job.
					columnMap.put("jobuid", targetStreamJobuid);
				}
				
				// 更新表
				if("streamjob.streamjob".equals(tableName) || "streamjob.jobruntime".equals(tableName)) {
					updateTable(tableName, columnMap);
				}
				
			}
		}
		
		
		// 检查 Notification 资源
		for (TableVO table : streamJobTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			if("streamjob.notification".equals(tableName)) {
				String jobUid = null;
				for (RowVO row : rows) {
					Map<String, String> columnMap = row.getMapColumns();
					jobUid = columnMap.get("uid");
					
				}
				// The notification check gets the job's current category and the job name read in
				// the update pass.
				sb.append(checkStreamJobNotificationResource(resourceUtil, opt, jobUid, oldCategoryUid, jobName));
				
			} 
		}
		
		sb.append("	StreamJob update success.\n\n");
		
		return sb.toString();
	}
	
	/**
	 * 记录 源 jobuid 与 目标 jobuid 的对应关系
	 * @param tableMap
	 * @param targetCategoryUid
	 */
	public void initStreamJobuidReplaceMap(Map<String, List<TableVO>> tableMap, String targetCategoryUid) {
		for (Map.Entry<String, List<TableVO>> entry : tableMap.entrySet()) {

			for (TableVO table : entry.getValue()) {
				String tableName = table.getTableName();
				List<RowVO> rows = table.getRow();

				if ("streamjob.streamjob".equals(tableName)) {
					String srcStreamJobUid = rows.get(0).getMapColumns().get("jobuid");

					Map<String, Object> record = new HashMap<String, Object>();
					try {
						record = dbStreamJob.getRecordByNameInCategory(con, targetCategoryUid, rows.get(0).getMapColumns().get("jobname"));
					} catch (SQLException e) {
						e.printStackTrace();
					}

					String jobuid = (String) record.get("jobuid");
					uidReplaceMap.put(srcStreamJobUid, jobuid);
				}
			}
		}
	}
}
