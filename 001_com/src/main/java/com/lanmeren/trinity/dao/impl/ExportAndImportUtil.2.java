package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.export.ExportDAO;
import com.lanmeren.trinity.export.ImportUtil;
import com.lanmeren.trinity.export.vo.ParseDataToXML;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.ResourceElement;
import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBApi;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportAndImportUtil implements IExportAndImportUtil {

	/**
	 * An empty record means no job with that name in the category, which is reported as an
	 * exception instead of returning null.
	 */
	private String findJobUidByName(Connection con, String categoryUid,
			String jobName) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJob dbJob = new DBJob();
		dbJob.getRecordByNameInCategory(con, categoryUid, jobName, record);
		if (record.size() == 0) {
			throw new Exception("Can't find Job '" + jobName + "'");
		}
		return (String) record.get("JobUID");
	}

	private String findFlowUidByName(Connection con, String categoryUid,
			String flowName) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobFlow dbFlow = new DBJobFlow();
		dbFlow.getRecordByNameInCategory(con, categoryUid, flowName, record);
		if (record.size() == 0) {
			throw new Exception("Can't find Flow '" + flowName + "'");
		}
		return (String) record.get("JobFlowUID");
	}

	private String findDAGUidByName(Connection con, String categoryUid,
			String dagName) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobDAG dbDAG = new DBJobDAG();
		dbDAG.getRecordByNameInCategory(con, categoryUid, dagName, record);
		if (record.size() == 0) {
			throw new Exception("Can't find DAG '" + dagName + "'");
		}
		return (String) record.get("JobDAGUID");
	}

	/**
	 * The stream DAO returns a fresh map, so the one created above is replaced. The UID key here
	 * is lower case, unlike the batch job lookups.
	 */
	private String findStreamJobUidByName(Connection con, String categoryUid,
			String jobName) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBStreamStreamJob dbJob = DBStreamStreamJob.getInstance();
		record = dbJob.getRecordByNameInCategory(con, categoryUid, jobName);
		if (record.size() == 0) {
			throw new Exception("Can't find StreamJob '" + jobName + "'");
		}
		return (String) record.get("jobuid");
	}

	/**
	 * Looks up the API by name alone, with no category scope.
	 */
	private String findStreamApiUidByName(Connection con, String apiName)
			throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBApi dbApi = DBApi.getInstance();
		record = dbApi.getByName(con, apiName);
		if (record.size() == 0) {
			throw new Exception("Can't find StreamApi '" + apiName + "'");
		}
		return (String) record.get("apiuid");
	}

	/**
	 * Builds the table list for one job. With isLastVersion the job, variables, steps, streams,
	 * dependencies and source and target tables come from the version tables keyed by the job's
	 * last version UID; otherwise they come from the live job tables keyed by jobUid.
	 */
	private List<TableVO> startExportJob(ExportDAO exportDao,
			String entityUid, String cateUid, String jobUid,
			boolean isLastVersion, CheckAccessRight accessRight) throws Exception {
		List<TableVO> retList = new ArrayList<TableVO>();
		if (isLastVersion) {
			String jobVersionUid = exportDao.getJobLastVersionUID(jobUid);
			TableVO jobTable = exportDao.getVersionJob(jobVersionUid);
			retList.add(jobTable);
			// The agent and domain tables are added only when present. Every other getter's result
			// is added as returned.
			TableVO agetnTable = exportDao.getJCSAgent();
			if (agetnTable != null) {
				retList.add(agetnTable);
			}
			TableVO domainTable = exportDao.getDomain();
			if (domainTable != null) {
				retList.add(domainTable);
			}
			retList.add(exportDao.getJobExecution(jobUid));
			retList.add(exportDao.getJobAlert(jobUid));
			retList.add(exportDao.getJobNote(jobUid));
			retList.add(exportDao.getJobOwner(jobUid));
			retList.add(exportDao.getJobCategory(cateUid));
			retList.add(exportDao.getBusEntityCategory(cateUid));
			retList.add(exportDao.getBusEntity(entityUid));
			retList.add(exportDao.getJobVariableVersion(jobVersionUid));
			retList.add(exportDao.getJobCategoryVariable(cateUid));
			retList.add(exportDao.getBusEntityVariable(entityUid));
			TableVO stepTable = exportDao
					.getJobStepVersion(jobVersionUid, jobUid);
			retList.add(stepTable);
			TableVO stepDMTable = exportDao.getJobStepDMVersion(jobVersionUid);
			retList.add(stepDMTable);
			// Needs stepTable, so the steps must be fetched first.
			retList.add(exportDao.getJobStepStatistic(stepTable));
			retList.add(exportDao.getJobStreamVersion(jobVersionUid, jobUid));
			retList.add(exportDao.getJobDependencyRuleVersion(jobVersionUid,
					jobUid));
			retList.add(exportDao.getJobSourceTableVersion(jobVersionUid,
					jobUid));
			retList.add(exportDao
					.getJobTargetTableVersion(jobVersionUid, jobUid));
			retList.add(exportDao.getNotification(entityUid, cateUid, jobUid));
			// Uses the rows of both the step and step DM tables, so both must be loaded before
			// this call.
			retList.add(exportDao.getStepDMConnection(stepTable.getRow(),
					stepDMTable.getRow(), entityUid));
			retList.add(exportDao.getStepDMPluginlet(stepDMTable.getRow(),
					entityUid, accessRight));
			retList.add(exportDao.getMutex(jobUid));
			// Variable names are gathered from the "xmldata" column of steps and step DM entries;
			// the set drops names that appear in both.
			Set<String> usedVar = new HashSet<String>();
			usedVar.addAll(getVarList(stepTable, "xmldata"));
			usedVar.addAll(getVarList(stepDMTable, "xmldata"));
			// The domain UID is taken from the job row exported above.
			String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
			// The version UID and the true flag go together; the live branch passes jobUid with
			// false.
			exportDao.initVariable(usedVar, domainUid, entityUid, cateUid,
					jobVersionUid, true);
			// Called last, after the job table has been fetched.
			exportDao.initResource(jobTable);
		} else {
			TableVO jobTable = exportDao.getJob(jobUid);
			retList.add(jobTable);
			TableVO agetnTable = exportDao.getJCSAgent();
			if (agetnTable != null) {
				retList.add(agetnTable);
			}
			TableVO domainTable = exportDao.getDomain();
			if (domainTable != null) {
				retList.add(domainTable);
			}
			retList.add(exportDao.getJobExecution(jobUid));
			retList.add(exportDao.getJobAlert(jobUid));
			retList.add(exportDao.getJobNote(jobUid));
			retList.add(exportDao.getJobOwner(jobUid));
			retList.add(exportDao.getJobCategory(cateUid));
			retList.add(exportDao.getBusEntityCategory(cateUid));
			retList.add(exportDao.getBusEntity(entityUid));
			retList.add(exportDao.getJobVariable(jobUid));
			retList.add(exportDao.getJobCategoryVariable(cateUid));
			retList.add(exportDao.getBusEntityVariable(entityUid));
			TableVO stepTable = exportDao.getJobStep(jobUid);
			retList.add(stepTable);
			TableVO stepDMTable = exportDao.getJobStepDM(jobUid);
			retList.add(stepDMTable);
			retList.add(exportDao.getJobStepStatistic(stepTable));
			retList.add(exportDao.getJobStream(jobUid));
			retList.add(exportDao.getJobDependencyRule(jobUid));
			retList.add(exportDao.getJobSourceTable(jobUid));
			retList.add(exportDao.getJobTargetTable(jobUid));
			retList.add(exportDao.getNotification(entityUid, cateUid, jobUid));
			retList.add(exportDao.getStepDMConnection(stepTable.getRow(),
					stepDMTable.getRow(), entityUid));
			retList.add(exportDao.getStepDMPluginlet(stepDMTable.getRow(),
					entityUid, accessRight));
			retList.add(exportDao.getMutex(jobUid));
			Set<String> usedVar = new HashSet<String>();
			usedVar.addAll(getVarList(stepTable, "xmldata"));
			usedVar.addAll(getVarList(stepDMTable, "xmldata"));
			String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
			exportDao.initVariable(usedVar, domainUid, entityUid, cateUid,
					jobUid, false);
			exportDao.initResource(jobTable);
		}
		return retList;
	}

	/**
	 * Exports a job plus its related jobs, flows and DAGs as XML. Returns a map with MainJob as a
	 * String and DepJob, DepFlow, DepDAG and LinkJob as maps from entity_category_name to XML.
	 */
	private Map<String, Object> startExportRelationsJob(Connection con,
			String entityUid, String cateUid, String jobUid,
			boolean relationsJobDependency, Set<String> depJobUidSet,
			boolean relationsJobStream, Set<String> streamJobUidSet,
			boolean isLastVersion, boolean exportRelationJobs, CheckAccessRight accessRight) throws Exception {
		Map<String, Object> retMap = new HashMap<String, Object>();
		ExportDAO exportDao = new ExportDAO(con);
		List<List<TableVO>> mainJobList = new ArrayList<List<TableVO>>();
		List<Map<String, String>> depList = exportDao
				.getDependencyJobAndStreamJob(jobUid, relationsJobDependency,
						depJobUidSet, relationsJobStream, streamJobUidSet,
						isLastVersion);
		// These sets are read after the dependency lookup and before the main export, and are
		// handed to every per-item DAO in the loop below.
		Set<String> jobStreamUidSet = exportDao
				.getJobStreamUidSet();
		Set<String> jobDepUidSet = exportDao.getJobDepUidSet();
		mainJobList.add(startExportJob(exportDao, entityUid, cateUid, jobUid,
				isLastVersion, accessRight));
		Map<String, String> jobFullNameMap = exportDao.getFullNameMap();
		ResourceElement resource = exportDao.getResourceTable();
		Map<String, String> jobBusEntityNameMap = exportDao
				.getJobBusEntityNameMap();
		Map<String, String> jobCategoryNameMap = exportDao
				.getJobCategoryNameMap();
		Map<String, String> jobNameMap = exportDao.getJobNameMap();
		Set<String> variableSet = exportDao.getVariableSet();
		// The final false marks this as the main job; related jobs below pass true.
		String mainJobXml = ParseDataToXML.parseJobData(mainJobList, jobUid,
				exportDao.getDBVersion(), jobFullNameMap, resource,
				jobBusEntityNameMap, jobCategoryNameMap, jobNameMap,
				variableSet, false);
		Map<String, String> depJobMap = new HashMap<String, String>();
		Map<String, String> depFlowMap = new HashMap<String, String>();
		Map<String, String> depJobDAGMap = new HashMap<String, String>();
		Map<String, String> linkJobMap = new HashMap<String, String>();
		// When exportRelationJobs is true this loop is skipped, so DepJob, DepFlow, DepDAG and
		// LinkJob come back as empty maps; the dependency lookup above still runs.
		if (!exportRelationJobs)
			for (Map<String, String> job : depList) {
				String eUid = job.get("EntityUid");
				String cUid = job.get("CategoryUid");
				String jUid = job.get("JobUid");
				String bName = job.get("EntityName");
				String cName = job.get("CategoryName");
				String jName = job.get("JobName");
				String jType = job.get("JobType");
				// Each related item gets its own ExportDAO, so name maps, resources and variables
				// from one item don't leak into the next. Only the dependency and stream UID sets
				// are carried over from the first DAO.
				exportDao = new ExportDAO(con);
				exportDao
						.setJobDepUidSet(jobDepUidSet);
				exportDao
						.setJobStreamUidSet(jobStreamUidSet);
				if ("J".equals(jType) || "L".equals(jType)) {
					List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
					try {
						depJobList.add(startExportJob(exportDao, eUid, cUid,
								jUid, isLastVersion, accessRight));
					} catch (Exception e) {
						// A job or link job that fails to export is left out and the rest go on.
						// Flow and DAG exports below have no such catch, so one failure there
						// aborts the whole call.
						continue;
					}
					// The name maps, resource and variable set are re-read after each export
					// because they belong to the DAO that just did the exporting.
					jobFullNameMap = exportDao.getFullNameMap();
					resource = exportDao.getResourceTable();
					jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
					jobCategoryNameMap = exportDao.getJobCategoryNameMap();
					jobNameMap = exportDao.getJobNameMap();
					variableSet = exportDao.getVariableSet();
					String depJobXml = ParseDataToXML.parseJobData(depJobList,
							jUid, exportDao.getDBVersion(), jobFullNameMap,
							resource, jobBusEntityNameMap, jobCategoryNameMap,
							jobNameMap, variableSet, true);
					if ("L".equals(jType)) {
						// Keys are entity_category_name; a later item with the same key replaces
						// an earlier one. Type "L" goes to LinkJob, "J" to DepJob, and any type
						// other than J, L, F or D is ignored.
						linkJobMap.put(bName + "_" + cName + "_" + jName,
								depJobXml);
					} else {
						depJobMap.put(bName + "_" + cName + "_" + jName,
								depJobXml);
					}
				} else if ("F".equals(jType)) {
					List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
					depJobList.add(startExportFlow(exportDao, eUid, cUid, jUid,
							isLastVersion));
					jobFullNameMap = exportDao.getFullNameMap();
					resource = exportDao.getResourceTable();
					jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
					jobCategoryNameMap = exportDao.getJobCategoryNameMap();
					jobNameMap = exportDao.getJobNameMap();
					variableSet = exportDao.getVariableSet();
					String depJobXml = ParseDataToXML.parseFlowData(depJobList,
							jUid, exportDao.getDBVersion(), jobFullNameMap,
							resource, jobBusEntityNameMap, jobCategoryNameMap,
							jobNameMap);
					depFlowMap
							.put(bName + "_" + cName + "_" + jName, depJobXml);
				} else if ("D".equals(jType)) {
					List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
					depJobList.add(startExportDAG(exportDao, eUid, cUid, jUid,
							isLastVersion));
					jobFullNameMap = exportDao.getFullNameMap();
					resource = exportDao.getResourceTable();
					jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
					jobCategoryNameMap = exportDao.getJobCategoryNameMap();
					jobNameMap = exportDao.getJobNameMap();
					variableSet = exportDao.getVariableSet();
					String depJobXml = ParseDataToXML.parseDAGData(depJobList,
							jUid, exportDao.getDBVersion(), jobFullNameMap,
							resource, jobBusEntityNameMap, jobCategoryNameMap,
							jobNameMap);
					depJobDAGMap
							.put(bName + "_" + cName + "_" + jName, depJobXml);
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
	 * Same as startExportRelationsJob but the main item is a flow, and related items are always
	 * exported.
	 */
	private Map<String, Object> startExportRelationsFlow(Connection con,
			String entityUid, String cateUid, String jobUid,
			boolean relationsJobDependency, Set<String> depJobUidSet,
			boolean relationsJobStream, Set<String> streamJobUidSet,
			boolean isLastVersion, CheckAccessRight accessRight) throws Exception {
		Map<String, Object> retMap = new HashMap<String, Object>();
		ExportDAO exportDao = new ExportDAO(con);
		List<List<TableVO>> mainJobList = new ArrayList<List<TableVO>>();
		List<Map<String, String>> depList = exportDao
				.getDependencyJobAndStreamJob(jobUid, relationsJobDependency,
						depJobUidSet, relationsJobStream, streamJobUidSet,
						isLastVersion);
		Set<String> jobStreamUidSet = exportDao
				.getJobStreamUidSet();
		Set<String> jobDepUidSet = exportDao.getJobDepUidSet();
		mainJobList.add(startExportFlow(exportDao, entityUid, cateUid, jobUid,
				isLastVersion));
		Map<String, String> jobFullNameMap = exportDao.getFullNameMap();
		ResourceElement resource = exportDao.getResourceTable();
		Map<String, String> jobBusEntityNameMap = exportDao
				.getJobBusEntityNameMap();
		Map<String, String> jobCategoryNameMap = exportDao
				.getJobCategoryNameMap();
		Map<String, String> jobNameMap = exportDao.getJobNameMap();
		// Stays null for the main flow because parseFlowData takes no variable set; it is only
		// filled inside the loop.
		Set<String> variableSet = null;
		String mainJobXml = ParseDataToXML.parseFlowData(mainJobList, jobUid,
				exportDao.getDBVersion(), jobFullNameMap, resource,
				jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
		Map<String, String> depJobMap = new HashMap<String, String>();
		Map<String, String> depFlowMap = new HashMap<String, String>();
		Map<String, String> depJobDAGMap = new HashMap<String, String>();
		Map<String, String> linkJobMap = new HashMap<String, String>();
		for (Map<String, String> job : depList) {
			String eUid = job.get("EntityUid");
			String cUid = job.get("CategoryUid");
			String jUid = job.get("JobUid");
			String bName = job.get("EntityName");
			String cName = job.get("CategoryName");
			String jName = job.get("JobName");
			String jType = job.get("JobType");
			exportDao = new ExportDAO(con);
			exportDao
					.setJobDepUidSet(jobDepUidSet);
			exportDao
					.setJobStreamUidSet(jobStreamUidSet);
			if ("J".equals(jType) || "L".equals(jType)) {
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				try {
					depJobList.add(startExportJob(exportDao, eUid, cUid, jUid,
							isLastVersion, accessRight));
				} catch (Exception e) {
					continue;
				}
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseJobData(depJobList, jUid,
						exportDao.getDBVersion(), jobFullNameMap, resource,
						jobBusEntityNameMap, jobCategoryNameMap, jobNameMap,
						variableSet, true);
				if ("L".equals(jType)) {
					linkJobMap
							.put(bName + "_" + cName + "_" + jName, depJobXml);
				} else {
					depJobMap.put(bName + "_" + cName + "_" + jName, depJobXml);
				}
			} else if ("F".equals(jType)) {
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				depJobList.add(startExportFlow(exportDao, eUid, cUid, jUid,
						isLastVersion));
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseFlowData(depJobList,
						jUid, exportDao.getDBVersion(), jobFullNameMap,
						resource, jobBusEntityNameMap, jobCategoryNameMap,
						jobNameMap);
				depFlowMap.put(bName + "_" + cName + "_" + jName, depJobXml);
			} else if ("D".equals(jType)) {
				List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
				depJobList.add(startExportDAG(exportDao, eUid, cUid, jUid,
						isLastVersion));
				jobFullNameMap = exportDao.getFullNameMap();
				resource = exportDao.getResourceTable();
				jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
				jobCategoryNameMap = exportDao.getJobCategoryNameMap();
				jobNameMap = exportDao.getJobNameMap();
				variableSet = exportDao.getVariableSet();
				String depJobXml = ParseDataToXML.parseDAGData(depJobList, jUid,
						exportDao.getDBVersion(), jobFullNameMap, resource,
						jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
				depJobDAGMap.put(bName + "_" + cName + "_" + jName, depJobXml);
			}
		}
		retMap.put("MainJob", mainJobXml);
		retMap.put("DepJob", depJobMap);
		retMap.put("DepFlow", depFlowMap);
		retMap.put("DepDAG", depJobDAGMap);
		retMap.put("LinkJob", linkJobMap);
		return retMap;
	}

}
