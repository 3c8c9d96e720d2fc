package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.export.CheckJobDiffUtil;
import com.lanmeren.trinity.export.ExportDAO;
import com.lanmeren.trinity.export.ImportJobUtil;
import com.lanmeren.trinity.export.OptionSetting;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportAndImportUtil implements IExportAndImportUtil{
	
	/**
	 * Copies into the JobStream table the rows of each listed stream job's JobStream table whose
	 * streamjobuid equals jobUid, skipping rows that already exist. A null or empty list does
	 * nothing, and jobUid must not be null.
	 */
	private void checkStream(ImportJobUtil jobDBUtil, String jobUid, List<String> streamJobUidList, Map<String, List<TableVO>> jobTableMap) {
		
		if( streamJobUidList == null
			|| streamJobUidList.size() == 0 ){
			return;
		}
		for( String streamJobUid : streamJobUidList) {
			List<TableVO> tables = jobTableMap.get(streamJobUid);
			if( tables == null ){
				// Stream jobs with no entry in jobTableMap are skipped.
				continue;
			}
			for( TableVO table : tables ){
				String tableName = table.getTableName();
				if("JobStream".equals( table.getTableName() ) ){
					for( RowVO row : table.getRow() ){
						Map<String, String> columns = row.getMapColumns();
						if( jobUid.equals( columns.get("streamjobuid") ) ){
							if( !(jobDBUtil.checkRecordIsExist(tableName, columns)) ){
								jobDBUtil.insertTable(tableName, columns);
							}
						}
					}
					// Only the first JobStream table of each stream job is read.
					break;
				}
			}
			
		}
		
		
	}
	
	@Override
	public Map<String, Object> checkJob(String entityName, String categoryName, String jobName,
			String xmldata, String jobMatchMode) {
		// Always returns an empty map.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		return resultMap;
	}

	/**
	 * This method will generate a map from the input map. The key of the generated map will be same to the key of the input map.
	 * The value will be a OptionSetting object which new object is generated from the original value. If the value include one or two elements 
	 * split by ";;", like "NotMatch" or "NotMatch;;NotDelete". The first value will be same to the first element(NotMatch). The second value will be 
	 * the second element if exist(NotDelete), or an empty string.
	 * @param importOptMap
	 * @return
	 */
	private Map<String, OptionSetting> parseOption(Map<String, String> importOptMap) {
		Map<String, OptionSetting> map = new HashMap<String, OptionSetting>();
		if( importOptMap == null ){
			return map;
		}
		for( Map.Entry<String, String> entry : importOptMap.entrySet() ){
			String key = entry.getKey();
			String value = entry.getValue();
			// A null value throws here. "A;;" splits to ["A"] and "A;;B;;C" to three parts, so
			// both become ("A", ""). Only exactly two parts keep the second.
			String[] temp = value.split(";;");
			if( temp.length == 2 ){
				map.put( key, new OptionSetting(temp[0], temp[1]) );
			}else{
				map.put( key, new OptionSetting(temp[0], "") );
			}

		}
		return map;
	}

	@Override
	public Map<String, Object> onlyCheckMainJobForJFDesigner(String entityName, String categoryName, 
			String jobName, String xmldata, String jobMatchMode) {
		// Defaults isUseOriginalUUID to false.
		return onlyCheckMainJobForJFDesigner(entityName, categoryName, jobName, xmldata, jobMatchMode, false);
	}
	
	@Override
	public Map<String, Object> onlyCheckMainJobForJFDesigner(String entityName, String categoryName, 
			String jobName, String xmldata, String jobMatchMode, boolean isUseOriginalUUID) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		Connection con = null;
		try{
			con = ConnectionUtil.getConnection();
			
			CheckJobDiffUtil checkJobDiffUtil = new CheckJobDiffUtil(con, xmldata, jobMatchMode, isUseOriginalUUID);
			Map<String, Object> rMap = checkJobDiffUtil.checkMainJobForJFDesigner(entityName, categoryName, jobName);
			// The finally block still closes the connection on this null return, so callers must
			// handle null as well as a map.
			if(rMap == null)
				return null;
			
			resultMap.putAll(rMap);
		}catch(Exception e){
			// Any failure is reported in the map as result=false with the stack trace under "log"
			// rather than thrown.
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		}finally{
			// A failure on close is ignored so it cannot replace the result already built.
			try{
			if( con != null ){
				con.close();
			}
		}catch(SQLException e1){
		}
		}
		
		return resultMap;
	}
	
	@Override
	public Map<String, Object> checkAllJobForJFDesigner(String xmldata) {
		return checkAllJobForJFDesigner(xmldata, false);
	}
	
	@Override
	public Map<String, Object> checkAllJobForJFDesigner(String xmldata, boolean isUseOriginalUUID) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		Connection con = null;
		try{
			con = ConnectionUtil.getConnection();
			
			// Jobs are always matched by name here, whatever mode other callers use.
			CheckJobDiffUtil checkJobDiffUtil = new CheckJobDiffUtil(con, xmldata, "name", isUseOriginalUUID);
			List<Map<String, Object>> retList = checkJobDiffUtil.checkAllJobForJFDesigner();
			if(retList == null)
				return null;
			// Unlike the main-job check, the rows are nested under "Records" instead of merged
			// into the top level.
			resultMap.put("Records", retList);
		}catch(Exception e){
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		}finally{
			try{
			if( con != null ){
				con.close();
			}
		}catch(SQLException e1){
		}
		}
		
		return resultMap;
	}
	
	private List<TableVO> startExportFlow(ExportDAO exportDao, String entityUid, String cateUid, String flowUid, boolean isLastVersion) throws Exception {
		// The flow table is always first. The domain table is added only when present, so every
		// later table's position shifts by one without it, and callers cannot rely on fixed
		// indexes. With isLastVersion, flow, map and stream rows come from the flow's last version
		// instead of the current flow.
		List<TableVO> retList = new ArrayList<TableVO>();
		if( isLastVersion ) {				
			String flowVersionUid = exportDao.getFlowLastVersionUID(flowUid);
			TableVO flowTable = exportDao.getVersionFlow( flowVersionUid );
			retList.add(flowTable);
			TableVO domainTable = exportDao.getDomain();			
			if(domainTable != null) {
				retList.add(domainTable);
			}
			retList.add( exportDao.getFlowMapVersion(flowVersionUid, flowUid) );
			retList.add( exportDao.getJobExecution(flowUid) );
			retList.add( exportDao.getJobCategory(cateUid) );
			retList.add( exportDao.getBusEntityCategory(cateUid) );

			retList.add( exportDao.getBusEntity(entityUid) );
			
			retList.add( exportDao.getJobStreamVersion( flowVersionUid, flowUid) );
			retList.add( exportDao.getNotification(entityUid, cateUid, flowUid) );
			// Runs after the tables are gathered and reads the same flow table that was exported.
			exportDao.initResource(flowTable);
		}else {
			TableVO flowTable = exportDao.getFlow(flowUid);					

			retList.add(flowTable); 
			TableVO domainTable = exportDao.getDomain();			
			if(domainTable != null) {
				retList.add(domainTable);
			}
			retList.add( exportDao.getFlowMap(flowUid) );
			retList.add( exportDao.getJobExecution(flowUid) );
			retList.add( exportDao.getJobCategory(cateUid) );
			retList.add( exportDao.getBusEntityCategory(cateUid) );
			retList.add( exportDao.getBusEntity(entityUid) );
			
			retList.add( exportDao.getJobStream(flowUid) );
			retList.add( exportDao.getNotification(entityUid, cateUid, flowUid));
			exportDao.initResource(flowTable);
		}
		
		return retList;
	}
	
	private List<TableVO> startExportDAG(ExportDAO exportDao, String entityUid, String cateUid, String dagUid, boolean isLastVersion) throws Exception {
		// Same layout and domain rule as startExportFlow, applied to a DAG uid.
		List<TableVO> retList = new ArrayList<TableVO>();
		if( isLastVersion ) {				
			String dagVersionUid = exportDao.getDAGLastVersionUID(dagUid);
			TableVO dagTable = exportDao.getVersionDAG( dagVersionUid );
			retList.add(dagTable);
			TableVO domainTable = exportDao.getDomain();			
			if(domainTable != null) {
				retList.add(domainTable);
			}
			retList.add( exportDao.getDAGMapVersion(dagVersionUid, dagUid) );
			retList.add( exportDao.getJobExecution(dagUid) );
			retList.add( exportDao.getJobCategory(cateUid) );
			retList.add( exportDao.getBusEntityCategory(cateUid) );

			retList.add( exportDao.getBusEntity(entityUid) );
			
			retList.add( exportDao.getJobStreamVersion( dagVersionUid, dagUid) );
			retList.add( exportDao.getNotification(entityUid, cateUid, dagUid) );
			exportDao.initResource(dagTable);
		}else {
			TableVO dagTable = exportDao.getDAG(dagUid);					

			retList.add(dagTable); 
			TableVO domainTable = exportDao.getDomain();			
			if(domainTable != null) {
				retList.add(domainTable);
			}
			retList.add( exportDao.getDAGMap(dagUid) );
			retList.add( exportDao.getJobExecution(dagUid) );
			retList.add( exportDao.getJobCategory(cateUid) );
			retList.add( exportDao.getBusEntityCategory(cateUid) );
			retList.add( exportDao.getBusEntity(entityUid) );
			
			retList.add( exportDao.getJobStream(dagUid) );
			retList.add( exportDao.getNotification(entityUid, cateUid, dagUid));
			exportDao.initResource(dagTable);
		}
		
		return retList;
	}
	
	@Override
	public Map<String, Object> importFlow(String mode, String opt, String xmldata, 
			Map<String, Object> userRecord, String flowMatchMode, String resourceMatchMode, String entityName, 
			String categoryName, String flowName, String ip, String fileName) {
		// Defaults to an empty diffColumnMap, resources included (isExcludeResource false) and
		// isResourceExistImportJob true.
		return importFlow( mode, opt, xmldata, userRecord, flowMatchMode,  resourceMatchMode, entityName, 
				categoryName, flowName,new HashMap<String, String>(),  ip,  fileName,  false, true);
	}
	
	@Override
	public Map<String, Object> importFlow(String mode, String opt, String xmldata, 
			Map<String, Object> userRecord, String flowMatchMode, String resourceMatchMode, String entityName, 
			String categoryName, String flowName, Map<String, String> diffColumnMap, String ip, String fileName,
			boolean isExcludeResource, boolean isResourceExistImportJob) {
		// Defaults isUseOriginalUUID to false.
		return importFlow( mode, opt, xmldata, userRecord, flowMatchMode, resourceMatchMode, entityName, 
				categoryName, flowName,diffColumnMap,  ip,  fileName,  isExcludeResource,  isResourceExistImportJob, false);
	}
	
	@Override
	public Map<String, Object> importFlow(String mode, String opt, String xmldata, 
			Map<String, Object> userRecord, String flowMatchMode, String resourceMatchMode, String entityName, 
			String categoryName, String flowName, Map<String, String> diffColumnMap, String ip, String fileName,
			boolean isExcludeResource, boolean isResourceExistImportJob, boolean isUseOriginalUUID) {
		// Defaults isOverwriteStream to true and onlyDepStream to false.
		return importFlow( mode, opt, xmldata, userRecord, flowMatchMode, resourceMatchMode, entityName, 
				categoryName, flowName,diffColumnMap,  ip,  fileName,  isExcludeResource,  
				isResourceExistImportJob, isUseOriginalUUID, true, false);
	}
	
	@Override
	public Map<String, Object> importFlow(String mode, String opt, String xmldata, 
			Map<String, Object> userRecord, String flowMatchMode, String resourceMatchMode, String entityName, 
			String categoryName, String flowName, Map<String, String> diffColumnMap, String ip, String fileName,
			boolean isExcludeResource, boolean isResourceExistImportJob, boolean isUseOriginalUUID, boolean isOverwriteStream, boolean onlyDepStream) {
		// "name" matches in any letter case. Any other mode, including null, imports by uid, and
		// that path does not receive the entity, category and flow names, fileName or the resource
		// and stream flags.
		if ("name".equalsIgnoreCase(flowMatchMode)) {
			return importFlowByName(mode, opt, xmldata, userRecord, resourceMatchMode, entityName, 
				categoryName, flowName,diffColumnMap,  ip,  fileName,  isExcludeResource,  
				isResourceExistImportJob, isUseOriginalUUID, isOverwriteStream, onlyDepStream);
		} else {
			return importFlowByUid(mode, opt, xmldata, userRecord, resourceMatchMode, diffColumnMap, ip);	
		}
	}
	
}
