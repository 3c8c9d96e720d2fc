package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.export.ExportDAO;
import com.lanmeren.trinity.export.ImportJobUtil;
import com.lanmeren.trinity.export.ImportXMLUtil;
import com.lanmeren.trinity.export.OptionSetting;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.export.vo.ParseDataToXML;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.ResourceElement;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exports resources to XML and imports them back. Name caches and pending dependency and stream
 * rows are kept on this instance between calls.
 */
public class ExportAndImportUtil implements IExportAndImportUtil {
	// Map<name, job_map_uid >
	private Map<String, String> dbJobNameMap = new HashMap<String, String>();
	// Map<job_map_uid, name_map >
	private Map<String, Map<String, String>> fileJobNameMap = new HashMap<String, Map<String, String>>();
	/**
	 * Keyed by the job's "::"-joined full name. Values are the rows to add for that job.
	 */
	private Map<String, List<RowVO>> addDependencyMap = new HashMap<String, List<RowVO>>();
	/**
	 * Same key as addDependencyMap. These rows replace any matching rule.
	 */
	private Map<String, List<RowVO>> updateDependencyMap = new HashMap<String, List<RowVO>>();
	/**
	 * Same key as addDependencyMap. These rows hold downstream targets under "streamjobuid".
	 */
	private Map<String, List<RowVO>> addStreamMap = new HashMap<String, List<RowVO>>();
	private ImportMetaData importMetaData;

	@Override
	public Map<String, Object> exportExcludeFrequency(Map<String, Map<String, List<String>>> excFreqMap) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportExcludeFrequency(excFreqMap);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap,
					jobCategoryNameMap, jobNameMap);
			resultMap.put("result", Boolean.TRUE);
			resultMap.put("data", resultData);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
		return resultMap;
	}

	@Override
	public Map<String, Object> exportPluginlet(List<String> uidList) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection();
			String resultData = "";
			ExportDAO exportDao = new ExportDAO(con);
			exportDao.exportPluginlet(uidList);
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			resultData = ParseDataToXML.parseResource(exportDao.getDBVersion(), resource, jobBusEntityNameMap,
					jobCategoryNameMap, jobNameMap);
			resultMap.put("result", Boolean.TRUE);
			resultMap.put("data", resultData);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
		return resultMap;
	}

	@Override
	public Map<String, Object> importResource(String opt, String xmldata,
			Map<String, Object> userRecord) {

		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			StringBuffer resultInfo = new StringBuffer();
			con = ConnectionUtil.getConnection();
			OptionSetting optsetting = new OptionSetting(null, opt);
			// userRecord must hold String values under "UserUID" and "UserType". A non-String
			// value fails the cast, and the import is reported as failed.
			String useruid = (String) userRecord.get("UserUID");
			String usertype = (String) userRecord.get("UserType");
			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);
			ImportJobUtil dbUtil = new ImportJobUtil(con, "name", accessRight, importMetaData);
			// The check calls run in this fixed order, and their messages appear in the report in
			// the same order.
			resultInfo.append("Resource\n");

			// import domain table first
			for (String domainUid : resourceUtil.getDomainTableMap().keySet()) {
				resultInfo.append(dbUtil.checkDomainResource(resourceUtil, optsetting, domainUid));
			}

			for (String fsUid : resourceUtil.getFilesourceTableMap().keySet()) {
				resultInfo.append(dbUtil.checkFileSourceResource(resourceUtil, optsetting, fsUid));
			}

			for (String fqUid : resourceUtil.getFrequencyTableMap().keySet()) {
				resultInfo.append(dbUtil.checkFrequencyResource(resourceUtil, optsetting, fqUid));
			}

			for (String wcUid : resourceUtil.getWcalendarTableMap().keySet()) {
				resultInfo.append(dbUtil.checkWCalendarResource(resourceUtil, optsetting, wcUid));
			}

			for (String mutexUid : resourceUtil.getMutexTableMap().keySet()) {
				resultInfo.append(dbUtil.checkMutexResource(resourceUtil, optsetting, mutexUid));
			}

			for (String agentUid : resourceUtil.getAgentTableMap().keySet()) {
				resultInfo.append(dbUtil.checkAgentResource(resourceUtil, optsetting, agentUid));
			}

			for (String agentUid : resourceUtil.getvAgentTableMap().keySet()) {
				resultInfo.append(dbUtil.checkVAgentResource(resourceUtil, optsetting, agentUid));
			}

			for (String uid : resourceUtil.getExcFreqTableMap().keySet()) {
				resultInfo.append(dbUtil.checkExcFrequencyResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getUserTableMap().keySet()) {
				resultInfo.append(dbUtil.checkUserResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getAliasTableMap().keySet()) {
				resultInfo.append(dbUtil.checkAliasResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getRoleTableMap().keySet()) {
				resultInfo.append(dbUtil.checkRoleResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getPermissionTableMap().keySet()) {
				resultInfo.append(dbUtil.checkPermissionResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getBeVarTableMap().keySet()) {
				resultInfo.append(dbUtil.checkBEVarResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getGroupTableMap().keySet()) {
				resultInfo.append(dbUtil.checkGroupResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getMetaDBTableMap().keySet()) {
				resultInfo.append(dbUtil.checkMetaDBResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getCategoryVarTableMap().keySet()) {
				resultInfo.append(dbUtil.checkCategoryVarResource(resourceUtil, optsetting, uid));
			}

			for (String uid : resourceUtil.getPluginletTableMap().keySet()) {
				resultInfo.append(dbUtil.checkPluginletResource(resourceUtil, optsetting, uid));
			}

			// Connection resources are handled last, and all at once as a list rather than one uid
			// at a time.
			List<String> connList = new ArrayList<String>();
			for (String connUid : resourceUtil.getConnTableMap().keySet()) {
				connList.add(connUid);
			}
			resultInfo.append(dbUtil.checkConnectionResource(resourceUtil, optsetting, connList));
			resultMap.put("result", Boolean.TRUE);
			resultMap.put("importInfo", resultInfo.toString());
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", Boolean.FALSE);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					// Auto-commit is set back to true before closing, whatever mode the import
					// left it in. Errors from either call are ignored.
					con.setAutoCommit(true);
					con.close();
				}
			} catch (SQLException e1) {
			}
		}
		return resultMap;
	}

	private String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		// Auto-flush is on so the trace is fully in the buffer when it is read.
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	private List<RowVO> getDependencyRow(TableVO depTable, String jobUid) {
		if (depTable == null) {
			return null;
		}
		List<RowVO> retList = new ArrayList<RowVO>();
		for (RowVO row : depTable.getRow()) {
			Map<String, String> columns = row.getMapColumns();
			if (jobUid.equals(columns.get("jobuid"))) {
				retList.add(row);
			}
		}
		// Returns null rather than an empty list when the table is null or no row has this jobuid,
		// so callers must test for null.
		if (retList.size() == 0) {
			return null;
		}
		return retList;
	}

	private List<RowVO> getStreamRow(TableVO streamTable, String jobUid) {
		if (streamTable == null) {
			return null;
		}
		List<RowVO> retList = new ArrayList<RowVO>();
		for (RowVO row : streamTable.getRow()) {
			Map<String, String> columns = row.getMapColumns();
			if (jobUid.equals(columns.get("jobuid"))) {
				retList.add(row);
			}
		}
		// Same rule as getDependencyRow: null for a null table or no match, never an empty list.
		if (retList.size() == 0) {
			return null;
		}
		return retList;
	}

	private void putToFileNameMap(Map<String, Map<String, String>> jobNameMap) {
		// Entries with a uid already present are overwritten by the new name map.
		fileJobNameMap.putAll(jobNameMap);
	}

	private String checkJobIsExist(Connection con, String bName, String cName, String jName) {
		String retUid = null;
		// The cache key is the three names joined by "::", e.g. "B1::C1::J1". Any exception in the
		// lookup chain is swallowed, so null means either not found or lookup failed.
		retUid = dbJobNameMap.get(bName + "::" + cName + "::" + jName);
		if (retUid != null) {
			return retUid;
		}
		try {
			String bUid = this.findBusEntityUidByName(con, bName);
			String cUid = this.findCategoryUidByName(con, bUid, cName);
			retUid = this.findJobUidByName(con, cUid, jName);
		} catch (Exception e) {
		}
		return retUid;
	}

	private String checkFlowIsExist(Connection con, String bName, String cName, String jName) {
		String retUid = null;
		retUid = dbJobNameMap.get(bName + "::" + cName + "::" + jName);
		if (retUid != null) {
			return retUid;
		}
		try {
			String bUid = this.findBusEntityUidByName(con, bName);
			String cUid = this.findCategoryUidByName(con, bUid, cName);
			retUid = this.findFlowUidByName(con, cUid, jName);
		} catch (Exception e) {
		}
		return retUid;
	}

	private String checkJobDAGIsExist(Connection con, String bName, String cName, String jName) {
		String retUid = null;
		retUid = dbJobNameMap.get(bName + "::" + cName + "::" + jName);
		if (retUid != null) {
			return retUid;
		}
		try {
			String bUid = this.findBusEntityUidByName(con, bName);
			String cUid = this.findCategoryUidByName(con, bUid, cName);
			retUid = this.findDAGUidByName(con, cUid, jName);
		} catch (Exception e) {
		}
		return retUid;
	}

	private Map<String, List<String>> checkAddDependency(Connection con, ImportJobUtil util, String logfile) {
		Map<String, List<String>> retMap = new HashMap<String, List<String>>();
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, List<RowVO>> entry : addDependencyMap.entrySet()) {
			String jobFullName = entry.getKey();
			// The uid of the job that owns these rows, looked up by its full name. It is written
			// into each row's "jobuid".
			String dbJobUid = dbJobNameMap.get(jobFullName);
			List<RowVO> rowList = entry.getValue();
			for (RowVO row : rowList) {
				Map<String, String> colMap = row.getMapColumns();
				String jobUid = colMap.get("depjobuid");
				String rule = colMap.get("rule");
				// depjobuid still holds the file's uid here, so the name map is looked up by that
				// uid.
				Map<String, String> jobNameMap = fileJobNameMap.get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				String depJobUid = this.checkJobIsExist(con, jobBName, jobCName, jobJName);
				if (depJobUid == null) {
					appendToMap(retMap, jobFullName, "\tJob [" + jobFullName + "] dependency Job [" + jobBName + "::"
							+ jobCName + "::" + jobJName + "] does not exists.");
					continue;
				}
				// replace jobuid & depjobuid
				colMap.put("jobuid", dbJobUid);
				colMap.put("depjobuid", depJobUid);
				// Matching rules already in the database are left as they are and get no message.
				if (!util.checkRecordIsExist("JobDependencyRule", colMap)) {
					util.insertTable("JobDependencyRule", colMap);
					sb.append("Add job [" + jobFullName + "] dependency job [" + jobBName + "::" + jobCName + "::"
							+ jobJName + "] rule [" + rule + "]\n");
					appendToMap(retMap, jobFullName, "\tAdd job [" + jobFullName + "] dependency job [" + jobBName
							+ "::" + jobCName + "::" + jobJName + "] rule [" + rule + "]");
				}
			}
		}
		// The log file gets one write per pass, holding only the inserted lines. It may be an
		// empty string.
		this.writeDSInfoToImportLogFile(logfile, sb.toString());
		return retMap;
	}

	private Map<String, List<String>> checkUpdateDependency(Connection con, ImportJobUtil util, String logfile) {
		Map<String, List<String>> retMap = new HashMap<String, List<String>>();
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, List<RowVO>> entry : updateDependencyMap.entrySet()) {
			String jobFullName = entry.getKey();
			String dbJobUid = dbJobNameMap.get(jobFullName);
			List<RowVO> rowList = entry.getValue();
			for (RowVO row : rowList) {
				Map<String, String> colMap = row.getMapColumns();
				String jobUid = colMap.get("depjobuid");
				String rule = colMap.get("rule");
				Map<String, String> jobNameMap = fileJobNameMap.get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				String depJobUid = this.checkJobIsExist(con, jobBName, jobCName, jobJName);
				// A dependency on a job that cannot be found is reported and skipped, and the rest
				// of the rows still run.
				if (depJobUid == null) {
					appendToMap(retMap, jobFullName, "\tJob [" + jobFullName + "] dependency Job [" + jobBName + "::"
							+ jobCName + "::" + jobJName + "] does not exists.");
					continue;
				}
				// replace jobuid & depjobuid
				colMap.put("jobuid", dbJobUid);
				colMap.put("depjobuid", depJobUid);
				boolean isExistDep = false;
				// An existing rule is removed by the job pair before the insert, so the new rule
				// replaces the old one. The insert runs whether or not a match was found.
				if (util.checkRecordIsExist("JobDependencyRule", colMap)) {
					isExistDep = true;
					util.deleteDependency(dbJobUid, depJobUid);
				}
				util.insertTable("JobDependencyRule", colMap);
				// The log file line always says "Update", while the returned message says "Add"
				// when no matching rule existed before.
				sb.append("Update job [" + jobFullName + "] dependency job [" + jobBName + "::" + jobCName + "::"
						+ jobJName + "] rule [" + rule + "]\n");
				appendToMap(retMap, jobFullName,
						"\t" + (isExistDep ? "Update" : "Add") + " job [" + jobFullName + "] dependency job [" + jobBName
								+ "::" + jobCName + "::" + jobJName + "] rule [" + rule + "]");
			}
		}
		this.writeDSInfoToImportLogFile(logfile, sb.toString());
		return retMap;
	}

	private Map<String, List<String>> checkAddStream(Connection con, ImportJobUtil util, String logfile) {
		Map<String, List<String>> retMap = new HashMap<String, List<String>>();
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, List<RowVO>> entry : addStreamMap.entrySet()) {
			String jobFullName = entry.getKey();
			String dbJobUid = dbJobNameMap.get(jobFullName);
			List<RowVO> rowList = entry.getValue();
			for (RowVO row : rowList) {
				Map<String, String> colMap = row.getMapColumns();
				String jobUid = colMap.get("streamjobuid");
				Map<String, String> jobNameMap = fileJobNameMap.get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				String streamJobUid = this.checkJobIsExist(con, jobBName, jobCName, jobJName);
				// A downstream target is looked up as a job first, then a flow, then a job DAG;
				// the first uid found wins. All three lookups check the same name cache first, so
				// a cached name never reaches the flow or DAG query.
				if (streamJobUid == null) {
					streamJobUid = this.checkFlowIsExist(con, jobBName, jobCName, jobJName);
				}
				if (streamJobUid == null) {
					streamJobUid = this.checkJobDAGIsExist(con, jobBName, jobCName, jobJName);
				}
				if (streamJobUid == null) {
					appendToMap(retMap, jobFullName, "\tJob [" + jobFullName + "] down stream job/flow/jobdag ["
							+ jobBName + "::" + jobCName + "::" + jobJName + "] does not exists.");
					continue;
				}
				// replace jobuid & streamjobuid
				colMap.put("jobuid", dbJobUid);
				colMap.put("streamjobuid", streamJobUid);
				// As with dependencies, an existing stream record is skipped without a message.
				if (!util.checkRecordIsExist("JobStream", colMap)) {
					util.insertTable("JobStream", colMap);
					sb.append("Add job [" + jobFullName + "] down stream job/flow/jobdag [" + jobBName + "::" + jobCName
							+ "::" + jobJName + "]\n");
					appendToMap(retMap, jobFullName, "\tAdd job [" + jobFullName + "] down stream job/flow/jobdag ["
							+ jobBName + "::" + jobCName + "::" + jobJName + "]");
				}
			}
		}
		this.writeDSInfoToImportLogFile(logfile, sb.toString());
		return retMap;
	}

}
