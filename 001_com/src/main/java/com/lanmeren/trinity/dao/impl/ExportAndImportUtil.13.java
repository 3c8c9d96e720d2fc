package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.export.ExportDAO;
import com.lanmeren.trinity.export.vo.ParseDataToXML;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.ResourceElement;
import com.lanmeren.trinity.streamjob.db.impl.DBApi;
import com.lanmeren.trinity.streamjob.db.impl.DBApiCategory;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobCategory;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;
import com.lanmeren.trinity.streamjob.service.ViewStreamJobCategoryFullPathService;
import com.lanmeren.trinity.streamjob.util.StrUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

public class ExportAndImportUtil implements IExportAndImportUtil {

	/**
	 * Maps a one-letter connection type code to its display name. Codes are case-sensitive; null
	 * or any unlisted code gives an empty string.
	 */
	private String getConnFullTypeName(String type) {
		if ("F".equals(type))
			return "FTP";
		if ("J".equals(type))
			return "JDBC";
		if ("D".equals(type))
			return "Database";
		if ("M".equals(type))
			return "Mail";
		if ("S".equals(type))
			return "Sap";
		if ("H".equals(type))
			return "Hadoop";
		if ("N".equals(type))
			return "Notes";
		if ("O".equals(type))
			return "OS Account";
		if ("G".equals(type))
			return "MongoDB";
		if ("C".equals(type))
			return "Cassandra";
		if ("R".equals(type))
			return "OrientDB";
		if ("L".equals(type))
			return "Solr";
		if ("E".equals(type))
			return "Elasticsearch";
		return "";
	}

	@Override
	public String getJFType(String busName, String cateName, String name) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		try {
			/*Bus Entity Name*/
			String entityUid = findBusEntityUidByName(con, busName);
			/*Category Name*/
			String cateUid = findCategoryUidByName(con, entityUid, cateName);
			/*1. Find Job Name*/
			try {
				// The lookup order sets precedence. If a job, a flow and a JobDAG share a name in
				// the category, the job wins. Only an exception moves the search on to flows: a
				// job found with an unlisted type still returns an empty string here.
				String jobUid = findJobUidByName(con, cateUid, name);
				return getJobType(con, jobUid);
			} catch (Exception e) {/*Nothing to do*/}
			
			/*2. Find Flow Name*/
			try {
				@SuppressWarnings("unused")
				String flowUid = findFlowUidByName(con, cateUid, name);
				return "Flow";
			} catch (Exception e) {/*Nothing to do*/}
			
			/*3. Find JobDAG Name*/
			try {
				@SuppressWarnings("unused")
				String dagUid = findDAGUidByName(con, cateUid, name);
				return "JobDAG";
			} catch (Exception e) {/*Nothing to do*/}
			
			// Reached only when all three lookups threw. Their own exceptions are dropped, and
			// this message replaces them.
			throw new Exception("Can't find Job/Flow/JobDAG '" + name + "'");
		} finally {
			// The finally block also runs after the early returns above, so every path closes the
			// connection.
			if (con != null) {
				con.close();
			}
			
		}
	}

	@Override
	public Map<String, String> getJFType(String busName, String cateName) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		try {
			/*Bus Entity Name*/
			String entityUid = findBusEntityUidByName(con, busName);
			/*Category Name*/
			String cateUid = findCategoryUidByName(con, entityUid, cateName);
			
			return getJobTypeByCategory(con, cateUid);
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}

	@Override
	public Map<String, Map<String, String>> getJFType(String busName) throws Exception {
		Connection con = ConnectionUtil.getConnection();
		Map<String, Map<String, String>> retMap = new HashMap<String, Map<String, String>>();
		try {
			/*Bus Entity Name*/
			String entityUid = findBusEntityUidByName(con, busName);
			/*All Categories of the Bus Entity*/
			try {
				IDBJobCategory dbJobCategory = new DBJobCategory();
				Vector<Map<String, Object>> vectors = new Vector<Map<String,Object>>();
				dbJobCategory.getRecordsByEntity(con, entityUid, vectors);
				// Categories with the same name overwrite each other in retMap, and the last
				// record read wins. If listing the categories fails, the exception is swallowed
				// and a partial or empty map is returned.
				for (Map<String, Object> record : vectors) {
					String cateName = (String) record.get("CategoryName");
					String cateUid = (String) record.get("CategoryUID");
					retMap.put(cateName, getJobTypeByCategory(con, cateUid));
				}
			} catch (Exception e) {/*Nothing to do*/}
			
			return retMap;
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}
	
	/**
	 * Returns "Job" for type "1" and "LinkJob" for type "L". Any other or missing JobType gives an
	 * empty string, not an exception.
	 */
	private String getJobType(Connection con, String jobUid) throws Exception {
		IDBJob dbJob = new DBJob();
		Map<String, Object> record = new HashMap<String, Object>();
		dbJob.getRecord(con, jobUid, record);
		
		String type = (String) record.get("JobType");
		if ("1".equals(type))
			return "Job";
		if ("L".equals(type))
			return "LinkJob";
		return "";
	}

	@Override
	public Map<String, String> getSDMType(String type, String cateName, String name) throws Exception {
		if ("streamjob".equals(type)) {
			return getStreamJobType(cateName, name);
		} else if ("api".equals(type)) {
			return getStreamApiType(cateName, name);
		} else if ("streamjobcategory".equals(type)) {
			return getStreamJobCategory(cateName);
		} else if ("apicategory".equals(type)) {
			return getStreamApiCategory(cateName);
		} else {
			// Type matching is exact and case-sensitive, so "StreamJob" lands here.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private Map<String,String> getStreamJobType(String cateName, String name) throws Exception {
		try (Connection con = ConnectionUtil.getConnection()) {
			String cateuid;
			Map<String, String> uidMap = new HashMap<>();

			// A category is required even when a job name is given, because the name is looked up
			// only inside that category.
			if (StrUtil.isBlank(cateName)) {
				throw new IllegalArgumentException("Category full path can not be empty.");
			}

			if (StrUtil.isBlank(name)) {
				// "STREAMJOB" is passed through as the category uid itself rather than resolved as
				// a full path.
				cateuid = "STREAMJOB".equals(cateName) ? cateName :
						new ViewStreamJobCategoryFullPathService().getByFullPath(con, cateName).getCategoryuid();
				// With no name, every job in the category is returned. The map is keyed by jobuid
				// and maps to jobname, the reverse of the input.
				uidMap.putAll((Map) DBStreamStreamJob.getInstance().getRecordsByCategory(con, cateuid).stream()
						.collect(Collectors.toMap(
								row -> row.get("jobuid"),
								row -> row.get("jobname")
						)));
			} else {
				cateuid = "STREAMJOB".equals(cateName) ? cateName :
						new ViewStreamJobCategoryFullPathService().getByFullPath(con, cateName).getCategoryuid();
				String jobuid = (String)DBStreamStreamJob.getInstance().getRecordByNameInCategory(con, cateuid, name).get("jobuid");
				// A missing job gives an empty map instead of an error.
				if (jobuid != null) {
					uidMap.put(jobuid, name);
				}
			}

			return uidMap;
		}
	}

	private Map<String,String> getStreamApiType(String cateName, String name) throws Exception {
		try (Connection con = ConnectionUtil.getConnection()) {
			String cateuid;
			Map<String, String> uidMap = new HashMap<>();

			// A name takes precedence and is looked up without its category, so cateName is
			// ignored. If both are blank, the map stays empty.
			if (!StrUtil.isBlank(name)) {
				String apiuid = (String)DBApi.getInstance().getByName(con, name).get("apiuid");
				if (apiuid != null) {
					uidMap.put(apiuid, name);
				}
			} else if (!StrUtil.isBlank(cateName)) {
				// "STREAMAPI" is used directly as the category uid, as "STREAMJOB" is for stream
				// jobs.
				cateuid = "STREAMAPI".equals(cateName) ? cateName :
						(String)DBApiCategory.getInstance().getByName(con, cateName).get("categoryuid");
				uidMap.putAll((Map) DBApi.getInstance().getByCategory(con, cateuid).stream()
						.collect(Collectors.toMap(
								row -> row.get("apiuid"),
								row -> row.get("apiname")
						)));
			}

			return uidMap;
		}
	}
	
	private Map<String,String> getStreamJobCategory(String cateName) throws Exception {
		try (Connection con = ConnectionUtil.getConnection()) {
			String cateuid = new ViewStreamJobCategoryFullPathService().getByFullPath(con, cateName).getCategoryuid();
			// Returns the category record itself with every non-null value turned into its string
			// form.
			return (Map) DBStreamJobCategory.getInstance().getRecord(con, cateuid).entrySet().stream()
					.collect(Collectors.toMap(
							Map.Entry::getKey,
							entry -> entry.getValue() != null ? entry.getValue().toString() : null
					));	
		}
	}
	
	private Map<String,String> getStreamApiCategory(String cateName) throws Exception {
		try (Connection con = ConnectionUtil.getConnection()) {
			return (Map) DBApiCategory.getInstance().getByName(con, cateName).entrySet().stream()
					.collect(Collectors.toMap(
							Map.Entry::getKey,
							entry -> entry.getValue() != null ? entry.getValue().toString() : null
					));	
		}
	}
	
	/**
	 * Keys combine kind and name, e.g. "Job:Load", "LinkJob:Load", "Flow:Daily", "JobDAG:Main". A
	 * job with an unlisted type gets a key like ":Load". Keeping the kind in the key lets a job
	 * and a flow with the same name both appear.
	 */
	private Map<String, String> getJobTypeByCategory(Connection con, String cateUid) {
		Map<String, String> retMap = new HashMap<String, String>();

		/*For Jobs*/
		try {
			IDBJob dbJob = new DBJob();
			Vector<Map<String, Object>> vectors = new Vector<Map<String,Object>>();
			dbJob.getRecordsByCategory(con, cateUid, vectors);
			for (Map<String, Object> record : vectors) {
				String jobName = (String) record.get("JobName");
				String jobUid = (String) record.get("JobUID");
				retMap.put((getJobType(con, jobUid) + ":" + jobName), "Job");
			}
		} catch (Exception e) {/*Nothing to do*/}
		
		/*For Flows*/
		try {
			IDBJobFlow dbJobFlow = new DBJobFlow();
			Vector<Map<String, Object>> vectors = new Vector<Map<String,Object>>();
			dbJobFlow.getRecordsByCategory(con, cateUid, vectors);
			for (Map<String, Object> record : vectors) {
				String flowName = (String) record.get("FlowName");
				retMap.put(("Flow:" + flowName), "Flow");
			}
		} catch (Exception e) {/*Nothing to do*/}
		
		/*For JobDAGs*/
		try {
			IDBJobDAG dbJobDAG = new DBJobDAG();
			Vector<Map<String, Object>> vectors = new Vector<Map<String,Object>>();
			dbJobDAG.getRecordsByCategory(con, cateUid, vectors);
			for (Map<String, Object> record : vectors) {
				String dagName = (String) record.get("DAGName");
				retMap.put(("JobDAG:" + dagName), "JobDAG");
			}
		} catch (Exception e) {/*Nothing to do*/}
		
		return retMap;
	}
	
	/*Not Export Relations*/
	@Override
	public Map<String, Object> exportDAG(String entityName, String categoryName,
			String dagName, Map<String, Object> userRecord, boolean isLastVersion) {
		// Exports without any relations: both flags false and both uid sets null.
		return exportDAG(entityName, categoryName, dagName, userRecord, false, null, false, null, isLastVersion);
	}
	

	/*Export JobDAG Relations*/
	@Override
	public Map<String, Object> exportDAG(String entityName, String categoryName, String dagName,
			 Map<String, Object> userRecord, boolean relationsJobDependency, Set<String> depJobUidSet, boolean relationsJobStream, Set<String> streamJobUidSet, boolean isLastVersion) {

		// Failures are reported in the map under "result" and "log" rather than thrown to the
		// caller.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();

			String useruid = (String)userRecord.get("UserUID"); 
			String usertype = (String)userRecord.get("UserType"); 
			
			String entityUid = null;
			String cateUid = null;
			String dagUid = null;
			
			/*Bus Entity Name*/
			entityUid = findBusEntityUidByName(con, entityName);
			/*Category Name*/
			cateUid = findCategoryUidByName(con, entityUid, categoryName);
			
			/*JobDAG Name*/
			dagUid = findDAGUidByName(con, cateUid, dagName);
			
			// The permission check runs on the resolved JobDAG uid before any export work starts.
			// Without the right, only "result" and "log" are set.
			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			if (!accessRight.checkExportRight(dagUid)) {
				resultMap.put("result", Boolean.FALSE);
				resultMap.put("log", "You don't have this job permission.");
				return resultMap;
			}
						
			List<TableVO> tableList = null;
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			Map<String, String> jobFullNameMap = null;
			/* no relations */
			if (!relationsJobDependency && (depJobUidSet == null || depJobUidSet.size() == 0)
					&& !relationsJobStream && (streamJobUidSet == null || streamJobUidSet.size() == 0)) {

				tableList = startExportDAG(exportDao, entityUid, cateUid, dagUid, isLastVersion);
				jobFullNameMap = exportDao.getFullNameMap();
				
				List<List<TableVO>> list = new ArrayList<>();
				list.add(tableList);
				
				ResourceElement resource = exportDao.getResourceTable();
				Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				Map<String, String> jobNameMap = exportDao.getJobNameMap();
				resultData = ParseDataToXML.parseDAGData(list, dagUid, exportDao.getDBVersion(), jobFullNameMap, resource, jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
				resultMap.put("result", Boolean.TRUE);
				resultMap.put("data", resultData);
				return resultMap;
					
			}
			/* use relations */
			else {

				Map<String, Object> retMap = startExportRelationsDAG(con, entityUid, cateUid, dagUid, 
						relationsJobDependency, depJobUidSet, relationsJobStream, streamJobUidSet, isLastVersion, accessRight);
				resultMap.put("result", Boolean.TRUE);
				// Maps the keys returned by startExportRelationsDAG onto the keys callers read.
				// "MainJob" becomes "data".
				resultMap.put("data", retMap.get("MainJob"));
				resultMap.put("relationJobs", retMap.get("DepJob"));
				resultMap.put("relationFlows", retMap.get("DepFlow"));
				resultMap.put("relationDAGs", retMap.get("DepDAG"));
				resultMap.put("linkJobs", retMap.get("LinkJob"));
				return resultMap;
			}

		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", e.getMessage());
		} finally {
			// A failure while closing is ignored so it cannot replace the result already built.
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

	@Override
	public Map<String, Object> importDAG(String mode, String opt, String xmldata, Map<String, Object> userRecord, String jobMatchMode,
			String resourceMatchMode, String entityName, String categoryName, String dagName, String ip, String fileName) {
		
		// Defaults: an empty diffColumnMap, resources not excluded, and jobs imported when the
		// resource exists.
		return importDAG(mode, opt, xmldata, userRecord, jobMatchMode, resourceMatchMode, entityName, 
				categoryName, dagName, new HashMap<String, String>(), ip, fileName,
				false, true);
	}
	
	@Override
	public Map<String, Object> importDAG(String mode, String opt, String xmldata, Map<String, Object> userRecord, String jobMatchMode,
			String resourceMatchMode, String entityName, String categoryName, String dagName,
			Map<String, String> diffColumnMap, String ip, String fileName, boolean isExcludeResource, boolean isResourceExistImportJob) {
		
		// Default: new UUIDs are generated rather than reusing the exported ones.
		return importDAG(mode, opt, xmldata, userRecord, jobMatchMode,
				resourceMatchMode, entityName, categoryName, dagName,
				diffColumnMap, ip, fileName, isExcludeResource, isResourceExistImportJob, false);
	}
	
	@Override
	public Map<String, Object> importDAG(String mode, String opt, String xmldata, Map<String, Object> userRecord, String jobMatchMode,
			String resourceMatchMode, String entityName, String categoryName, String dagName,
			Map<String, String> diffColumnMap, String ip, String fileName, boolean isExcludeResource,
			boolean isResourceExistImportJob, boolean isUseOriginalUUID) {
		
		// Defaults: stream data is overwritten, and the import is not limited to dependent
		// streams.
		return importDAG(mode, opt, xmldata, userRecord, jobMatchMode,
				resourceMatchMode, entityName, categoryName, dagName,
				diffColumnMap, ip, fileName, isExcludeResource, isResourceExistImportJob, isUseOriginalUUID,
				true, false); 
	}
	
	@Override
	public Map<String, Object> importDAG(String mode, String opt, String xmldata, Map<String, Object> userRecord, String jobMatchMode,
			String resourceMatchMode, String entityName, String categoryName, String dagName,
			Map<String, String> diffColumnMap, String ip, String fileName, boolean isExcludeResource,
			boolean isResourceExistImportJob, boolean isUseOriginalUUID, boolean isOverwriteStream,
			boolean onlyDepStream) {
		// "name" matching is case-insensitive. Any other value, including null, falls to uid
		// matching, which does not use the entity, category, JobDAG name, file name or any of the
		// later flags.
		if ("name".equalsIgnoreCase(jobMatchMode)) {
			return importDAGByName(mode, opt, xmldata, userRecord, resourceMatchMode, entityName, 
					categoryName, dagName, diffColumnMap, ip, fileName, isExcludeResource, isResourceExistImportJob, 
					isUseOriginalUUID, isOverwriteStream, onlyDepStream);
		} else {
			return importDAGByUid(mode, opt, xmldata, userRecord, resourceMatchMode, diffColumnMap, ip);
		}		
	}
		
}
