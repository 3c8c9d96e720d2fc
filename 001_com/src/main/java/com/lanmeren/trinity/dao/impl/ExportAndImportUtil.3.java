package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.export.CheckJobDiffUtil;
import com.lanmeren.trinity.export.ExportDAO;
import com.lanmeren.trinity.export.vo.ParseDataToXML;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.ResourceElement;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportAndImportUtil implements IExportAndImportUtil
{
	/**
	 * Exports a DAG plus its related jobs as XML. MainJob holds the DAG's own XML. DepJob,
	 * DepFlow, DepDAG and LinkJob each map an entity_category_job name key to one related job's
	 * XML.
	 */
	private Map<String, Object> startExportRelationsDAG(Connection con, String entityUid, String cateUid, String jobUid,
			boolean relationsJobDependency, Set<String> depJobUidSet,boolean relationsJobStream,
			Set<String> streamJobUidSet, boolean isLastVersion, CheckAccessRight accessRight) throws Exception
	{
		Map<String, Object> retMap = new HashMap<String, Object>();
		ExportDAO exportDao = new ExportDAO(con);
		List<List<TableVO>> mainJobList = new ArrayList<List<TableVO>>();
		List<Map<String, String>> depList = exportDao.getDependencyJobAndStreamJob(jobUid, relationsJobDependency, depJobUidSet, relationsJobStream,
				streamJobUidSet, isLastVersion);
		// The two uid sets are taken from the first DAO and given to every per-job DAO below, so
		// all related exports share these same set instances.
		Set<String> jobStreamUidSet = exportDao.getJobStreamUidSet();
		Set<String> jobDepUidSet = exportDao.getJobDepUidSet();
		mainJobList.add(startExportDAG(exportDao, entityUid, cateUid, jobUid, isLastVersion));
		Map<String, String> jobFullNameMap = exportDao.getFullNameMap();
		ResourceElement resource = exportDao.getResourceTable();
		Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
		Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
		Map<String, String> jobNameMap = exportDao.getJobNameMap();
		// Stays null for the main DAG, because parseDAGData takes no variable set. Afterwards it
		// holds the set from whichever related job was exported last.
		Set<String> variableSet = null;
		String mainJobXml = ParseDataToXML.parseDAGData(mainJobList, jobUid, exportDao.getDBVersion(), jobFullNameMap, resource, jobBusEntityNameMap,
				jobCategoryNameMap, jobNameMap);
		Map<String, String> depJobMap = new HashMap<String, String>();
		Map<String, String> depFlowMap = new HashMap<String, String>();
		Map<String, String> depJobDAGMap = new HashMap<String, String>();
		Map<String,String> linkJobMap = new HashMap<String,String>();
		// Entries whose JobType is not J, L, F or D produce no output. Keys are built as
		// EntityName_CategoryName_JobName, so two jobs with equal names overwrite each other.
		// Names that contain underscores can also collide: "A_B"+"C" and "A"+"B_C" both give
		// "A_B_C".
		for(Map<String,String> job:depList){
			String eUid = job.get("EntityUid");
			String cUid = job.get("CategoryUid");
			String jUid = job.get("JobUid");
			String bName = job.get("EntityName");
			String cName = job.get("CategoryName");
			String jName = job.get("JobName");
			String jType = job.get("JobType");
			// Each related job gets its own DAO. The name maps, resource table and variable set
			// are read back from that DAO only after its export call, so they describe that job
			// alone.
			exportDao = new ExportDAO(con);
			exportDao.setJobDepUidSet(jobDepUidSet);
			exportDao.setJobStreamUidSet(jobStreamUidSet);
			if("J".equals(jType) || "L".equals(jType)){
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				// Only J and L exports are guarded. A failing job is left out of both maps and the
				// loop carries on. A failure in an F or D export is not caught and aborts the
				// whole method.
				try{
					depJobList.add(startExportJob(exportDao, eUid, cUid, jUid, isLastVersion,accessRight));
				}catch(Exception e){
					// jobs that cannot be exported are skipped
					continue;
				}
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseJobData(depJobList, jUid, exportDao.getDBVersion(), jobFullNameMap, 
						resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap, variableSet, true);
				if("L".equals(jType)){
					linkJobMap.put(bName+"_"+cName+"_"+jName, depJobXml);
				}else{
					depJobMap.put(bName+"_"+cName+"_"+jName, depJobXml);
				}
			}else if("F".equals(jType)){
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				depJobList.add(startExportFlow(exportDao, eUid, cUid, jUid, isLastVersion));
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseFlowData(depJobList, jUid, exportDao.getDBVersion(), jobFullNameMap, 
						resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
				depFlowMap.put(bName+"_"+cName+"_"+jName, depJobXml);
			}else if("D".equals(jType)){
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				depJobList.add(startExportDAG(exportDao, eUid, cUid, jUid, isLastVersion));
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseDAGData(depJobList, jUid, exportDao.getDBVersion(), jobFullNameMap, 
						resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
				depJobDAGMap.put(bName+"_"+cName+"_"+jName, depJobXml);
			}
		}
		retMap.put("MainJob", mainJobXml);
		retMap.put("DepJob", depJobMap);
		retMap.put("DepFlow", depFlowMap);
		retMap.put("DepDAG", depJobDAGMap);
		retMap.put("LinkJob", linkJobMap);
		return retMap;
	}

	/**
	 * Same as the three-argument form with isUseOriginalUUID set to false.
	 */
	@Override
	public Map<String, Object> getImportJobCheckType(String xmldata,
			String jobMatchMode) throws Exception
	{
		return getImportJobCheckType(xmldata, jobMatchMode, false);
	}
	
	@Override
	public Map<String, Object> getImportJobCheckType(String xmldata,
			String jobMatchMode, boolean isUseOriginalUUID) throws Exception
	{

		Map<String, Object> resultMap = new HashMap<String, Object>();
		// Errors never propagate out of this method. Callers must check "result". On failure only
		// "result" and "log" are set, and "log" holds the stack trace.
		Connection con = null;
		try
		{
			con = ConnectionUtil.getConnection();
			CheckJobDiffUtil util = new CheckJobDiffUtil(con, xmldata, jobMatchMode, isUseOriginalUUID);
			util.checkAll();
			Map<String, String> chekcType = util.getCheckResultType();
			Map<String, String> nameToUidMap = util.getNameToUidMap();
			Map<String, String> checkResult = util.getCheckResult();
			String mainJobUid = util.getMainJobUid();
			Map<String, String> dependencyMsg = util.getDependencyJobMsg();
			Map<String, String> streamMsg = util.getStreamJobMsg();
			Map<String, List<String>> dependencyUidMap = util.getDependencyJobUID();
			Map<String, List<String>> streamUidMap = util.getStreamJobUID();
			resultMap.put("result", Boolean.TRUE);
			// The key is spelled "chekcType", and readers of the map must use that exact spelling.
			resultMap.put("chekcType", chekcType);
			resultMap.put("nameToUidMap", nameToUidMap);
			resultMap.put("checkResult", checkResult);
			resultMap.put("mainJobUid", mainJobUid);
			resultMap.put("dependencyMsg", dependencyMsg);
			resultMap.put("streamMsg", streamMsg);
			resultMap.put("dependencyUidMap", dependencyUidMap);
			resultMap.put("streamUidMap", streamUidMap);

		}
		catch (Exception e)
		{
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", getStackTrace(e));
		}
		finally
		{
			// Closing happens on both success and failure. An exception from close is ignored, so
			// it cannot replace the result already built.
			try
			{
				if (con != null)
				{
					con.close();
				}
			}
			catch (SQLException e)
			{

			}
		}
		return resultMap;
	}

	@Override
	public Map<String, Object> importJob(String mode, String opt, String xmldata, Map<String, Object> userRecord,
			Map<String, String> importOptMap, Map<String,List<String>> dependencyUidMap,Map<String,List<String>> streamUidMap,String jobMatchMode, String resourceMatchMode,
			String entityName, String categoryName, String jobName, boolean onlyStep, String ip, String fileName)
	{

		// Delegates with an empty map in the position after onlyStep, and with the trailing flags
		// false and true.
		return importJob(mode, opt, xmldata, userRecord, importOptMap, dependencyUidMap, streamUidMap, jobMatchMode, resourceMatchMode,
				entityName, categoryName, jobName, onlyStep, new HashMap<String, String>(), ip, fileName, false, true);
	}

	@Override
	public Map<String, Object> importJob(Map<String, Object> properties)
	{
		String mode = (String) properties.get("PROP_MODE");
		String opt = (String) properties.get("PROP_OPT");
		String xmldata = (String) properties.get("PROP_XMLDATA");
		Map<String, Object> userRecord = (Map<String, Object>) properties.get("PROP_USER_RECORD");
		Map<String, String> importOptMap = (Map<String, String>) properties.get("PROP_IMPORT_OPT_MAP");
		Map<String,List<String>> dependencyUidMap = (Map<String,List<String>>) properties.get("PROP_DEPENDENCY_UID_MAP");
		Map<String,List<String>> streamUidMap = (Map<String,List<String>>) properties.get("PROP_STREAM_UID_MAP");
		String jobMatchMode = (String) properties.get("PROP_JOB_MATCH_MODE");
		String resourceMatchMode = (String) properties.get("PROP_RESOURCE_MATCH_MODE");
		String entityName = (String) properties.get("PROP_ENTITY_NAME");
		String categoryName = (String) properties.get("PROP_CATEGORY_NAME");
		String jobName = (String) properties.get("PROP_JOB_NAME");
		Boolean onlyStep = (Boolean) properties.get("PROP_ONLY_STEP");
		Map<String,String> diffColumnMap = (Map<String,String>) properties.get("PROP_DIFF_COLUMN_MAP");
		String ip = (String) properties.get("PROP_IP");
		String fileName = (String) properties.get("PROP_FILE_NAME");
		Boolean isExcludeResource = (Boolean) properties.get("PROP_IS_EXCLUDE_RESOURCE");
		Boolean isResourceExistImportJob = (Boolean) properties.get("PROP_IS_RESOURCE_EXIST_IMPORT_JOB");
		Boolean isOverwriteRelations = (Boolean) properties.get("PROP_IS_OVERWRITE_RELATIONS");
		Boolean isOverwriteDep = (Boolean) properties.get("PROP_IS_OVERWRITE_DEPENDENCY");
		Boolean isOverwriteStream = (Boolean) properties.get("PROP_IS_OVERWRITE_STREAM");
		Boolean isUseOriginalUUID = (Boolean) properties.get("PROP_IS_USE_ORIGINAL_UUID");
		Boolean isOnlyDependencyStream = (Boolean) properties.get("PROP_IS_ONLY_DEPENDENCY_STREAM");
		// When PROP_IS_OVERWRITE_RELATIONS is present, it replaces both the dependency flag and
		// the stream flag, whatever values they had.
		if(isOverwriteRelations!=null){
			isOverwriteDep = isOverwriteRelations;
			isOverwriteStream = isOverwriteRelations;
		}
		if(isUseOriginalUUID == null){
			isUseOriginalUUID = false;
		}
		// The pattern yyyyMMdd gives one log file per calendar day, named import_YYYYMMDD.log
		// under <home>/log. Every import on that day appends to the same file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String ts = sdf.format(new Date());
		String dishome = getHomePath();
		String importLogDir = dishome + File.separator + "log";
		String importLogFile = importLogDir + File.separator + "import_" + ts + ".log";
		// The match is case-insensitive, so "NAME" also selects the name path. Any other value,
		// including null, goes to the uid path.
		if ("name".equalsIgnoreCase(jobMatchMode))
		{
			// userRecord must be non-null, or this throws NullPointerException. The same holds for
			// the "result" entry of the returned map.
			String userId = (String) userRecord.get("UserID");
			StringBuilder sbHeader = new StringBuilder();
			sbHeader.append("Import User ID=" + userId + ", From IP=" + ip + ", Target Job=" + entityName + "::" + categoryName + "::"
					+ jobName + "\n");
			sbHeader.append("ExcludeResource=" + isExcludeResource + ", ResourceExistImportJob=" + isResourceExistImportJob);
			// This logs the dependency and stream flags after the relations override has been
			// applied. Flags that were absent are logged as null.
			sbHeader.append(", OverwriteDependency=" + isOverwriteDep + ", OverwriteStream=" + isOverwriteStream);
			sbHeader.append(", OnlyDependencyStream=" + isOnlyDependencyStream + ", UseOriginalUUID=" + isUseOriginalUUID);
			
		    Map<String, Object> retobj = importJobByName(mode, opt, xmldata, userRecord, importOptMap, dependencyUidMap, streamUidMap, resourceMatchMode,
					entityName, categoryName, jobName, onlyStep, diffColumnMap, ip, fileName, isExcludeResource, isResourceExistImportJob, 
					isOverwriteDep, isOverwriteStream, isUseOriginalUUID, isOnlyDependencyStream);
			boolean result = ((Boolean) retobj.get("result")).booleanValue();
			String importInfo = (String) retobj.get("importInfo");
			writeToImportLogFile(importLogFile, fileName, result, importInfo, sbHeader.toString());
			
			return retobj;
		}else {
			String userId = (String) userRecord.get("UserID");
			StringBuilder sbHeader = new StringBuilder();
			sbHeader.append("Import User ID=" + userId + ", From IP=" + ip + ", Target Job=" + entityName + "::" + categoryName + "::"
					+ jobName + "\n");
			sbHeader.append("ExcludeResource=" + isExcludeResource + ", ResourceExistImportJob=" + isResourceExistImportJob);
			// The uid path logs the raw relations flag, which may be null. importJobByUid receives
			// none of these flags, nor fileName. fileName is used only for the log entry.
			sbHeader.append(", OverwriteRelations=" + isOverwriteRelations + ", UseOriginalUUID=" + isUseOriginalUUID);
			
			Map<String, Object> retobj = importJobByUid(mode, opt, xmldata, userRecord, importOptMap, dependencyUidMap, streamUidMap, resourceMatchMode,
					diffColumnMap, ip);
			boolean result = ((Boolean) retobj.get("result")).booleanValue();
			String importInfo = (String) retobj.get("importInfo");
			writeToImportLogFile(importLogFile, fileName, result, importInfo, sbHeader.toString());
			
			return retobj;
		}

	}

	@Override
	public Map<String, Object> importStreamJob(Map<String, Object> properties)
	{
		// Uses the same log file and header layout as importJob. There is no match-mode branch, so
		// the import is always by name.
		String mode = (String) properties.get("PROP_MODE");
		String opt = (String) properties.get("PROP_OPT");
		String xmldata = (String) properties.get("PROP_XMLDATA");
		Map<String, Object> userRecord = (Map<String, Object>) properties.get("PROP_USER_RECORD");
		Map<String, String> importOptMap = (Map<String, String>) properties.get("PROP_IMPORT_OPT_MAP");
		String resourceMatchMode = (String) properties.get("PROP_RESOURCE_MATCH_MODE");
		String categoryuid = (String) properties.get("PROP_CATEGORY_NAME");
		String jobName = (String) properties.get("PROP_JOB_NAME");
		Map<String,String> diffColumnMap = (Map<String,String>) properties.get("PROP_DIFF_COLUMN_MAP");
		String ip = (String) properties.get("PROP_IP");
		String fileName = (String) properties.get("PROP_FILE_NAME");
		Boolean isExcludeResource = (Boolean) properties.get("PROP_IS_EXCLUDE_RESOURCE");
		Boolean isResourceExistImportJob = (Boolean) properties.get("PROP_IS_RESOURCE_EXIST_IMPORT_JOB");
		Boolean isUseOriginalUUID = (Boolean) properties.get("PROP_IS_USE_ORIGINAL_UUID");
		if(isUseOriginalUUID == null){
			isUseOriginalUUID = false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String ts = sdf.format(new Date());
		String dishome = getHomePath();
		String importLogDir = dishome + File.separator + "log";
		String importLogFile = importLogDir + File.separator + "import_" + ts + ".log";
		String userId = (String) userRecord.get("UserID");
		StringBuilder sbHeader = new StringBuilder();
		sbHeader.append("Import User ID=" + userId + ", From IP=" + ip + ", Target StreamJob=" + jobName + "\n");
		sbHeader.append("ExcludeResource=" + isExcludeResource + ", ResourceExistImportJob=" + isResourceExistImportJob);
		sbHeader.append(", UseOriginalUUID=" + isUseOriginalUUID);
		// The value read from PROP_CATEGORY_NAME is passed on as categoryuid.
		Map<String, Object> retobj = importStreamJobByName(mode, opt, xmldata, userRecord, importOptMap, resourceMatchMode, categoryuid,
				jobName, diffColumnMap, ip, fileName, isExcludeResource, isResourceExistImportJob, isUseOriginalUUID);
		boolean result = ((Boolean) retobj.get("result")).booleanValue();
		String importInfo = (String) retobj.get("importInfo");
		writeToImportLogFile(importLogFile, fileName, result, importInfo, sbHeader.toString());
		return retobj;
	}
	
}
