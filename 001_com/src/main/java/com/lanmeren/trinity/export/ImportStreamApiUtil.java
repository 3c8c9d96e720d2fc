/*
 * Imports stream API definitions, supplied as lists of table rows, into the streamjob schema
 * through the connection and data-access helpers inherited from ImportUtil. The insert path writes
 * the streamjob.api row under a new API uid and an optional target category. The update path
 * rewrites the existing API, keeps its current category and clears its auth bindings. Both then
 * handle streamjob.apiauthrelation rows in a second pass, resolving each authname to an authuid
 * and binding it to the API uid. Each path returns an indented, newline-separated log of skipped
 * relations, failures and the final outcome.
 */
package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportStreamApiUtil extends ImportUtil {

	public ImportStreamApiUtil(Connection con, String resourceMatchMode, CheckAccessRight accessRight) {
		super(con, resourceMatchMode, accessRight);
	}
	
	public ImportStreamApiUtil(Connection con, String resourceMatchMode, CheckAccessRight accessRight, ImportMetaData metaData) {
		super(con, resourceMatchMode, accessRight, metaData);
	}
	
	/**
	 * Reports whether an API with this name exists; an empty lookup result and a SQLException both
	 * give false, the latter after printing the stack trace.
	 */
	public boolean streamApiIsExist(String streamApiName){
		Map<String, Object> record = new HashMap<String, Object>();
		try {
			record = dbStreamApi.getByName(con, streamApiName);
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
	 * Relation rows are bound to newApiUid directly, not through uidChangeMap, and are written
	 * only after the API row has been inserted in the first pass.
	 */
	public String onlyInsertStreamApiByTargetUid(List<TableVO> streamApiTables, ImportXMLUtil resourceUtil, OptionSetting opt, 
			String targetCategoryUid, String newApiUid, boolean isExcludeResource) {
		// Maps each source apiuid seen in a streamjob.api row to newApiUid; other rows' apiuid
		// values are looked up here and become null when their source uid has not been mapped yet.
		Map<String, String> uidChangeMap = new HashMap<>();
		
		StringBuffer sb = new StringBuffer();
		
		for (TableVO table : streamApiTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			// Relation rows are handled in the second pass, after the API row has been inserted.
			if("streamjob.apiauthrelation".equals(tableName)) {
				continue;
			}
			
			for (RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				
				// 将 apiuid 替换为 newApiUid
				if(targetCategoryUid != null && columnMap.get("categoryuid") != null) {
					columnMap.put("categoryuid", targetCategoryUid);
				}
				if("streamjob.api".equals(tableName)) {
					uidChangeMap.put(columnMap.get("apiuid"), newApiUid);
				}
				if(columnMap.get("apiuid") != null) {
					columnMap.put("apiuid", uidChangeMap.get(columnMap.get("apiuid")));
				}
				
				// Only streamjob.api rows are written in this pass; rows of other tables are
				// rewritten in their maps but never inserted.
				if("streamjob.api".equals(tableName)) {
					insertTable(tableName, columnMap);
				}
				
			}
		}
		for (TableVO table : streamApiTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			if("streamjob.apiauthrelation".equals(tableName)) {
				for (RowVO row : rows) {
					// Relation rows are edited on a copy, so removing authname and adding authuid
					// leaves the row's own column map unchanged.
					Map<String, String> columnMap = new HashMap<>(row.getMapColumns());
					
					String authname = columnMap.get("authname");
					Map<String, Object> auth = null;
					try {
						auth = dbApiAuth.getByName(con, authname);
					} catch (SQLException e) {
						e.printStackTrace();
						sb.append("	ApiAuth ["+ authname +"] query failed, can not add relation.\n");
					}
					// auth is null only when the lookup threw, and the row is then dropped after the
					// message above.
					if(auth == null) {
						continue;
					}
					// An empty result means no auth has that name; the row is skipped with a
					// message and the remaining rows continue.
					if(auth.size() < 1) {
						sb.append("	ApiAuth ["+ authname +"] not exists, can not add relation.\n");
						continue;
					} else {
						// 用 authname 查到的 authuid 替换 authname
						columnMap.put("apiuid", newApiUid);
						columnMap.put("authuid", (String) auth.get("authuid"));
						columnMap.remove("authname");
						
						insertTable(tableName, columnMap);
					}
					
				}
				
			}
		}
		
		// Appended even when some relation rows were skipped, so callers must read the earlier
		// lines to see partial results.
		sb.append("	StreamApi add success.\n");
		
		return sb.toString();
	}
	/**
	 * 根据 targetApiuid 更新 Api 及其 ApiAuthRelation 绑定关系
	 * @param streamApiTables
	 * @param resourceUtil
	 * @param opt
	 * @param targetApiuid
	 * @param isExcludeResource
	 * @return
	 */
	public String onlyUpdateStreamApiByTargetUid(List<TableVO> streamApiTables, ImportXMLUtil resourceUtil, OptionSetting opt, 
			String targetApiuid, boolean isExcludeResource) {
		
		StringBuffer sb = new StringBuffer();
		
		// 获取 原Api 所在的目录
		String categoryUid = "";
		// The updated API keeps its current category. If the lookup fails or finds no API,
		// nothing is updated.
		try {
			Map<?, ?> api = dbStreamApi.get(con, targetApiuid);
			if(api == null || api.size() == 0) {
				sb.append("	-StreamApi ["+ targetApiuid +"] not exists, update failed.\n");
				return sb.toString();
			}
			// This category is later forced onto the streamjob.api row, replacing the category in
			// the imported data.
			categoryUid = (String) api.get("categoryuid");
		} catch (Exception e) {
			e.printStackTrace();
			sb.append("	-StreamApi ["+ targetApiuid +"] query failed, update failed.\n");
			return sb.toString();
		}
		
		// 更新 Api
		for (TableVO table : streamApiTables) {
			String tableName = table.getTableName();
			List<RowVO> rows = table.getRow();
			
			if("streamjob.apiauthrelation".equals(tableName)) {
				continue;
			}
			
			for (RowVO row : rows) {
				Map<String, String> columnMap = row.getMapColumns();
				if(columnMap.size() == 0) {
					continue;
				}
				
				// 目标 targetApiuid
				if("streamjob.api".equals(tableName)) {
					columnMap.put("categoryuid", categoryUid);
				}
				// Every row with an apiuid column is pointed at the existing API, so the imported
				// source uid is discarded rather than remapped.
				if(columnMap.get("apiuid") != null) {
					columnMap.put("apiuid", targetApiuid);
				} 
				
				// 更新表
				if("streamjob.api".equals(tableName)) {
					// Only streamjob.api rows are updated; other non-relation tables are rewritten
					// in their maps but not written.
					updateTable(tableName, columnMap);
				}
				
			}
		}
		
		// 删除原有绑定, 添加新的 ApiAuthRelation
		try {
			// All current bindings of the target API are removed first, so after a successful run
			// it is bound only to imported relations whose authname resolved. If this delete
			// throws, the relation failure message is returned while the API row update above has
			// already run.
			dbApiAuthRelation.deleteByApi(con, targetApiuid);
			
			for (TableVO table : streamApiTables) {
				String tableName = table.getTableName();
				List<RowVO> rows = table.getRow();
				
				if("streamjob.apiauthrelation".equals(tableName)) {
					for (RowVO row : rows) {
						Map<String, String> columnMap = new HashMap<>(row.getMapColumns());
						
						String authname = columnMap.get("authname");
						Map<String, Object> auth = null;
						try {
							auth = dbApiAuth.getByName(con, authname);
						} catch (SQLException e) {
							e.printStackTrace();
							sb.append("	ApiAuth ["+ authname +"] query failed, can not add relation.\n");
						}
						if(auth == null) {
							continue;
						}
						if(auth.size() < 1) {
							sb.append("	ApiAuth ["+ authname +"] not exists, can not add relation.\n");
							continue;
						} else {
							// 用 authname 查到的 authuid 替换 authname
							columnMap.put("apiuid", targetApiuid);
							columnMap.put("authuid", (String) auth.get("authuid"));
							columnMap.remove("authname");
							
							insertTable(tableName, columnMap);
						}
						
					}
					
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			sb.append("	-StreamApi ["+ targetApiuid +"] relation update failed.\n\n");
			return sb.toString();
		}
		
		sb.append("	StreamApi update success.\n\n");
		
		return sb.toString();
	}
}
