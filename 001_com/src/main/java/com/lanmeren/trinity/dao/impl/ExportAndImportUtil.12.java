package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.export.ExportDAO;
import com.lanmeren.trinity.export.ImportUtil;
import com.lanmeren.trinity.export.ImportXMLUtil;
import com.lanmeren.trinity.export.OptionSetting;
import com.lanmeren.trinity.export.vo.ParseDataToXML;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.ResourceElement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks that the resources an imported job, flow, DAG or stream item refers to can be found in
 * the target repository, and builds the error and warning text reported for it.
 */
public class ExportAndImportUtil implements IExportAndImportUtil {

	/**
	 * Returns a map whose "ERROR" and "WARNING" entries are always set. "TITLE" is added when
	 * either flag is true, with "INFO" for errors and "WARNINFO" for warnings. "AliasFsRealUid" is
	 * added when a file source alias resolves. Agent, domain and link-job uids in the first row of
	 * the main table may be rewritten to the uids found in the target.
	 */
	@SuppressWarnings("unchecked")
	private Map<String,Object> checkAllAliasAndResource(List<TableVO> tableList, ImportXMLUtil resourceUtil, ImportUtil jobDBUtil,
			Connection con, String targetEntityName, String targetCategoryName, String type, String jobSourceFullName,
			OptionSetting option, CheckAccessRight accessRight, boolean isExcludeResource, boolean isOverwriteDep,
			boolean isOverwriteStream, boolean onlyDepStream) throws Exception {
		Map<String,Object> retMap = new HashMap<String, Object>();
		boolean hasError = false;
		boolean hasWarning = false;

		StringBuffer errorAliasSB = new StringBuffer();
		StringBuffer warningSB = new StringBuffer();
		String jobFullName = "";
		String busName = resourceUtil.getBusEntityName(tableList);
		String cateName = resourceUtil.getCategoryName(tableList);
		String name = "";
		TableVO mainTable = null;
		if ("Job".equals(type)) {
			name = resourceUtil.getJobName(tableList);
			mainTable = ImportUtil.getTableVO("Job", tableList);
		} else if ("Flow".equals(type)) {
			name = resourceUtil.getFlowName(tableList);
			mainTable = ImportUtil.getTableVO("JobFlow", tableList);
		} else if ("DAG".equals(type)) {
			name = resourceUtil.getDAGName(tableList);
			mainTable = ImportUtil.getTableVO("JobDAG", tableList);
		} else if ("StreamJob".equals(type)) {
			name = resourceUtil.getStreamJobName(tableList);
			mainTable = ImportUtil.getTableVO("streamjob.streamjob", tableList);
		} else if ("StreamApi".equals(type)) {
			name = resourceUtil.getStreamApiName(tableList);
			mainTable = ImportUtil.getTableVO("streamjob.api", tableList);
		}

		String busEntityUid = "";
		// Stream jobs and stream APIs have no business entity. Their aliases are looked up under
		// "global", and the bare name is used in messages.
		if (!"StreamJob".equals(type) && !"StreamApi".equals(type)) {
			try {
				if (targetEntityName != null) {
					busEntityUid = findBusEntityUidByName(con, targetEntityName);
					jobFullName = targetEntityName + "::" + targetCategoryName + "::" + name;
				} else {
					busEntityUid = findBusEntityUidByName(con, busName);
					jobFullName = busName + "::" + cateName + "::" + name;
				}
			} catch (Exception e) {
				jobFullName = jobSourceFullName;
			}
		} else {
			busEntityUid = "global";
			jobFullName = name;
		}

		// When only dependencies and streams are requested, steps 1 to 7 are skipped and only
		// steps 8 and 9 run.
		if (!onlyDepStream) {
			// 1.check JCSAgent Table
			String agentUid = ImportUtil.getColumn("AgentUID", mainTable);
			// A leading "$" marks an alias, which is resolved within the business entity. Any
			// other non-blank value is a concrete uid, which is matched by name in the target.
			if (agentUid != null && agentUid.startsWith("$")) {
				if (!jobDBUtil.jcsAgentAliasIsExist(busEntityUid, agentUid)) {
					errorAliasSB.append("\tCan't find the alias jcsagent [" + agentUid + "].\n");
					hasError = true;
				}
			} else if (agentUid != null && !agentUid.trim().isEmpty()) {
				String agentName = ImportUtil.getColumn("JCSAgent", "AgentName", tableList);
				if (agentName == null) {
					errorAliasSB.append("\tCan't find the jcsagent [" + agentUid + "].\n");
					hasError = true;
				} else {
					String newAgentUid = jobDBUtil.jcsAgentIsExist(agentUid, agentName);
					if (newAgentUid == null) {
						errorAliasSB.append("\tCan't find the jcsagent [" + agentName + "].\n");
						hasError = true;
					} else {
						// Points the imported row at the target agent's uid so the later insert
						// references an existing agent.
						mainTable.getRow().get(0).getMapColumns().put("agentuid", newAgentUid);
					}
				}
			}

			// 2.check Domain Table
			String domainUid = ImportUtil.getColumn("DomainUID", mainTable);
			if (domainUid != null && domainUid.startsWith("$")) {
				if (!jobDBUtil.domainAliasIsExist(busEntityUid, domainUid)) {
					errorAliasSB.append("\tCan't find the alias domain [" + domainUid + "].\n");
					hasError = true;
				}
			} else if (domainUid != null && !domainUid.trim().isEmpty()) {
				String domainName = ImportUtil.getColumn("Domain", "Name", tableList);
				if (domainName == null) {
					errorAliasSB.append("\tCan't find the domain [" + domainUid + "].\n");
					hasError = true;
				} else {
					String newDomainUid = jobDBUtil.domainIsExist(domainUid, domainName);
					if (newDomainUid == null) {
						errorAliasSB.append("\tCan't find the domain [" + domainName + "].\n");
						hasError = true;
					} else {
						mainTable.getRow().get(0).getMapColumns().put("domainuid", newDomainUid);
					}
				}
			}

			// 3.check Frequency Table
			String freqUid = ImportUtil.getColumn("FrequencyUID", mainTable);
			if (freqUid != null && freqUid.startsWith("$")) {
				if (!jobDBUtil.frequencyAliasIsExist(busEntityUid, freqUid)) {
					errorAliasSB.append("\tCan't find the alias frequency [" + freqUid + "].\n");
					hasError = true;
				}
			} else if (freqUid != null && !freqUid.trim().isEmpty() && isExcludeResource) {
				List<TableVO> freqList = resourceUtil.getFrequency(freqUid);
				String freqName = ImportUtil.getColumn("Frequency", "FrequencyName", freqList);
				if (freqName == null) {
					errorAliasSB.append("\tCan't find the frequency [" + freqUid + "].\n");
					hasError = true;
				} else {
					String newFreqUid = jobDBUtil.frequencyIsExist(freqName);
					if (newFreqUid == null) {
						errorAliasSB.append("\tCan't find the frequency [" + freqName + "].\n");
						hasError = true;
					}
				}
			}

			// 4.check FileSource Table
			String fsUid = ImportUtil.getColumn("FileSourceUID", mainTable);
			if (fsUid != null && fsUid.startsWith("$")) {
				String aliasFsRealUid = jobDBUtil.filesourceAliasIsExist(busEntityUid, fsUid);
				if (aliasFsRealUid == null) {
					errorAliasSB.append("\tCan't find the alias filesource [" + fsUid + "].\n");
					hasError = true;
				} else {
					// Hands the resolved file source uid back to the caller through the result
					// map.
					retMap.put("AliasFsRealUid", aliasFsRealUid);
				}
			} else if (fsUid != null && !fsUid.trim().isEmpty() && isExcludeResource) {
				List<TableVO> fsList = resourceUtil.getFileSource(fsUid);
				String fsName = ImportUtil.getColumn("FileSource", "FileSourceName", fsList);
				if (fsName == null) {
					errorAliasSB.append("\tCan't find the filesource [" + fsUid + "].\n");
					hasError = true;
				} else {
					String newFsUid = jobDBUtil.filesourceIsExist(fsName);
					if (newFsUid == null) {
						errorAliasSB.append("\tCan't find the filesource [" + fsName + "].\n");
						hasError = true;
					}
				}
			}

			// 5.check Connection Table
			TableVO connTable = ImportUtil.getTableVO("Connection", tableList);
			if (connTable != null) {
				List<RowVO> rows = connTable.getRow();
				for (RowVO row : rows) {
					Map<String, String> columnMap = row.getMapColumns();
					String conUid = columnMap.get("connectionuid");
					String conName = columnMap.get("connectionname");
					String conType = columnMap.get("connectiontype");

					if (conUid != null && conUid.startsWith("$")) {
						if (!jobDBUtil.connectionAliasIsExist(busEntityUid, conUid)) {
							errorAliasSB.append("\tCan't find the alias connection [" + conUid + "].\n");
							hasError = true;
						} else {
							// if connection alias exist, check connection
							// type
							String tcName = jobDBUtil.getTargetConnNameByAlias(busEntityUid, conUid);
							String targetType = jobDBUtil.getTargetConnectionType(tcName);
							// An alias is only accepted if the source and target connections are
							// of the same type.
							if (!targetType.equals(conType)) {
								errorAliasSB.append("\tAlias name(" + conUid + "), source connection type("
										+ getConnFullTypeName(conType) + ") and target connection type("
										+ getConnFullTypeName(targetType) + ") are not match.\n");
								hasError = true;
							}
						}
					} else if (conUid != null && option.getConnectionMode() == OptionSetting.ADD) {
						// in add mode an existing target connection must have the same type;
						// with excluded resources the connection must exist in db
						String targetType = jobDBUtil.getTargetConnectionType(conName);
						if (targetType != null && !targetType.equals(conType)) {
							errorAliasSB.append("\tConnection name(" + conName + "), source connection type("
									+ getConnFullTypeName(conType) + ") and target connection type("
									+ getConnFullTypeName(targetType) + ") are not match.\n");
							hasError = true;
						} else if (isExcludeResource) {
							String newConnUid = jobDBUtil.connectionIsExist(conName);
							if (newConnUid == null) {
								errorAliasSB.append("\tCan't find the connection [" + conName + "].\n");
								hasError = true;
							}
						}
					} else if (conUid != null && !conUid.trim().isEmpty() && isExcludeResource) {
						String newConnUid = jobDBUtil.connectionIsExist(conName);
						if (newConnUid == null) {
							errorAliasSB.append("\tCan't find the connection [" + conName + "].\n");
							hasError = true;
						}
					}
				}
			}

			// 5.check WorkingCalendar Table
			Map<String, List<TableVO>> wcMap = resourceUtil.getWcalendarTableMap();
			if (wcMap != null && wcMap.size() != 0) {
				for (Map.Entry<String, List<TableVO>> entry : wcMap.entrySet()) {
					List<TableVO> wcList = entry.getValue();
					TableVO wcTable = ImportUtil.getTableVO("WorkingCalendar", wcList);
					List<RowVO> rows = wcTable.getRow();
					for (RowVO row : rows) {
						Map<String, String> columnMap = row.getMapColumns();
						String wcName = columnMap.get("wcalendarname");

						// Excluded calendars must already exist in the target. Otherwise, a user
						// without add right on the calendar folder in add mode can only import
						// calendars whose names already exist.
						if (isExcludeResource) {
							String newWCUid = jobDBUtil.workingCalendarIsExist(wcName);
							if (newWCUid == null) {
								errorAliasSB.append("\tCan't find the working calendar [" + wcName + "].\n");
								hasError = true;
							}
						} else if (option.getWCalendarMode() == OptionSetting.ADD
								&& !accessRight.checkAddRight("working-calendar-folder")) {
							if (!jobDBUtil.checkWCalendarNameExist(wcName)) {
								errorAliasSB.append("\tYou don't have permission to add workingCalendar [" + wcName + "].\n");
								hasError = true;
							}
						}
					}
				}
			}

			// 6.check RefJobUID in Job table (link job)
			String refJobUid = ImportUtil.getColumn("RefJobUID", mainTable);
			if (refJobUid != null && !refJobUid.trim().isEmpty()) {
				Map<String, String> jobNameMap = (Map<String, String>) resourceUtil.getJobNameMap().get(refJobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				String dbRefJobUid = checkJobIsExist(con, jobBName, jobCName, jobJName);
				if (dbRefJobUid == null) {
					errorAliasSB.append("\tJob [" + jobFullName + "] link job [" + jobBName + "::" + jobCName + "::"
							+ jobJName + "] does not exists.\n");
					hasError = true;
				} else {
					// Replaces the source link-job uid with the uid of the matching job in the
					// target.
					mainTable.getRow().get(0).getMapColumns().put("refjobuid", dbRefJobUid);
				}
			}

			// 7.check Pluginlet Table
			TableVO pluginletTable = ImportUtil.getTableVO("Pluginlet", tableList);
			if (pluginletTable != null) {
				List<RowVO> rows = pluginletTable.getRow();
				for (RowVO row : rows) {
					Map<String, String> columnMap = row.getMapColumns();
					String pluginletUid = columnMap.get("pluginletuid");
					String pluginletName = columnMap.get("pluginletname");
					String md5 = columnMap.get("md5");

					if (pluginletUid != null && option.getPluginletMode() == OptionSetting.ADD) {
						String dbMD5 = jobDBUtil.getTargetPluginletMD5(pluginletName);
						// A differing md5 is only a warning, because the pluginlet exists in the
						// target under the same name.
						if (dbMD5 != null && !dbMD5.equals(md5)) {
							warningSB.append("\tPluginlet [" + pluginletName + "], source plubinlet md5 (" + md5
									+ ") and target plubinlet md5(" + dbMD5 + ") are not match.\n");
							hasWarning = true;
						} else if (isExcludeResource || (dbMD5 == null && resourceUtil.getPluginlet(pluginletUid) == null)) {
							String newPluginletUid = jobDBUtil.pluginletIsExist(pluginletName);
							if (newPluginletUid == null) {
								errorAliasSB.append("\tCan't find the plubinlet [" + pluginletName + "].\n");
								hasError = true;
							}
						}
					} else if (pluginletUid != null && !pluginletUid.trim().isEmpty() && isExcludeResource) {
						String newPluginletUid = jobDBUtil.pluginletIsExist(pluginletName);
						if (newPluginletUid == null) {
							errorAliasSB.append("\tCan't find the plubinlet [" + pluginletName + "].\n");
							hasError = true;
						}
					}
				}
			}
		}

		// 8.if selected DownStreamJob check DownStreamJob exist
		TableVO streamTable = ImportUtil.getTableVO("JobStream", tableList);
		// The downstream target may be a job, a flow or a DAG, tried in that order. Dependency
		// targets in step 9 must be jobs.
		if (isOverwriteStream && streamTable != null && streamTable.getRow() != null) {
			for (RowVO row : streamTable.getRow()) {
				String jobUid = row.getMapColumns().get("streamjobuid");
				Map<String, String> jobNameMap = (Map<String, String>) resourceUtil.getJobNameMap().get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				String streamJobUid = checkJobIsExist(con, jobBName, jobCName, jobJName);
				if (streamJobUid == null)
					streamJobUid = checkFlowIsExist(con, jobBName, jobCName, jobJName);
				if (streamJobUid == null)
					streamJobUid = checkJobDAGIsExist(con, jobBName, jobCName, jobJName);
				if (streamJobUid == null) {
					errorAliasSB.append("\tJob [" + jobFullName + "] down stream job/flow/jobdag [" + jobBName + "::"
							+ jobCName + "::" + jobJName + "] does not exists.\n");
					hasError = true;
				}
			}
		}

		// 9.if selected DependencyJob check DependencyJob exist
		TableVO dependencyTable = ImportUtil.getTableVO("JobDependencyRule", tableList);
		if (isOverwriteDep && dependencyTable != null && dependencyTable.getRow() != null) {
			for (RowVO row : dependencyTable.getRow()) {
				String jobUid = row.getMapColumns().get("depjobuid");
				Map<String, String> jobNameMap = (Map<String, String>) resourceUtil.getJobNameMap().get(jobUid);
				String jobBName = jobNameMap.get("BusEntityName");
				String jobCName = jobNameMap.get("CategoryName");
				String jobJName = jobNameMap.get("JobName");
				String depJobUid = checkJobIsExist(con, jobBName, jobCName, jobJName);
				if (depJobUid == null) {
					errorAliasSB.append("\tJob [" + jobFullName + "] down dependency Job [" + jobBName + "::" + jobCName
							+ "::" + jobJName + "] does not exists.\n");
					hasError = true;
				}
			}
		}

		retMap.put("ERROR", hasError);
		// Warnings and errors share one "TITLE" value, so either flag sets the same header line.
		if (hasError) {
			retMap.put("TITLE", "-" + type + " [" + jobFullName + "]\n");
			retMap.put("INFO", errorAliasSB.toString());
		}
		retMap.put("WARNING", hasWarning);
		if (hasWarning) {
			retMap.put("TITLE", "-" + type + " [" + jobFullName + "]\n");
			retMap.put("WARNINFO", warningSB.toString());
		}
		return retMap;
	}
	
	/**
	 * Collects the names written as ${name} in one column of every row, upper-cased, with
	 * duplicates kept. For example, "a${x}b${Y}" splits into "a", "x}b", "Y}" and yields X, Y.
	 */
	private List<String> getVarList(TableVO table, String inColumnName) {
		List<String> retList = new ArrayList<String>();
		for (RowVO row : table.getRow()) {
			String data = row.getMapColumns().get(inColumnName);
			String[] StringPair = data.split("\\$\\{");
			for (String str : StringPair) {
				if (str.indexOf("}") > -1) {
					// Only the text before the first "}" of each piece is taken, so "${x}}" yields
					// X.
					String temp = str.substring(0, str.indexOf("}")).toUpperCase();
					retList.add(temp);
				}
			}
		}
		return retList;
	}

	/**
	 * Exports every dependency and stream job of jobUid to XML. Jobs of type "L" go under
	 * "linkJobs" and all others under "relationJobs", keyed by entity_category_job.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> checkIsLinkJob(Connection con, String jobUid, boolean isLastVersion, CheckAccessRight accessRight)
			throws Exception {
		ExportDAO exportDao = new ExportDAO(con);
		List<Map<String, String>> depList = exportDao.getDependencyJobAndStreamJob(jobUid, false, null, false, null, isLastVersion);
		Map<String, String> depJobMap = new HashMap<String, String>();
		Map<String, String> linkJobMap = new HashMap<String, String>();

		for (Map<String, String> job : depList) {
			String eUid = job.get("EntityUid");
			String cUid = job.get("CategoryUid");
			String jUid = job.get("JobUid");
			String bName = job.get("EntityName");
			String cName = job.get("CategoryName");
			String jName = job.get("JobName");
			String jType = job.get("JobType");
			
			List<List<TableVO>> depJobList = new ArrayList<List<TableVO>>();
			// Each job is exported in its own single-element list, because the XML builder takes a
			// list of table lists.
			depJobList.add(startExportJob(exportDao, eUid, cUid, jUid, isLastVersion, accessRight));

			Map<String, String> jobFullNameMap = exportDao.getFullNameMap();
			ResourceElement resource = exportDao.getResourceTable();
			Map<String, String> jobBusEntityNameMap = exportDao.getJobBusEntityNameMap();
			Map<String, String> jobCategoryNameMap = exportDao.getJobCategoryNameMap();
			Map<String, String> jobNameMap = exportDao.getJobNameMap();
			Set<String> variableSet = exportDao.getVariableSet();
			String depJobXml = ParseDataToXML.parseJobData(depJobList, jUid, exportDao.getDBVersion(), jobFullNameMap, resource, jobBusEntityNameMap,
					jobCategoryNameMap, jobNameMap, variableSet, true);
			if("L".equals(jType))
				linkJobMap.put(bName + "_" + cName + "_" + jName, depJobXml);
			else
				depJobMap.put(bName + "_" + cName + "_" + jName, depJobXml);
		}
		Map<String, Object> retMap = new HashMap<String, Object>();
		retMap.put("relationJobs", depJobMap);
		retMap.put("linkJobs", linkJobMap);
		return retMap;
	}

	/**
	 * Returns one warning line for each variable of varSet that is missing from the target's
	 * variables for the given scope, or an empty string when all are present.
	 */
	protected String checkResourceVariable(ImportUtil jobDBUtil, Set<String> varSet, 
			String domainUid, String busEntityUid, String categoryUid, String jobUid) {
		Set<String> dbVarSet = jobDBUtil.getVariable(domainUid, busEntityUid, categoryUid, jobUid);
		StringBuffer warningSB = new StringBuffer();
		for (String var : varSet) {
			// The lookup is an exact set match, so names must be in the same case as those
			// returned by getVariable.
			if (!dbVarSet.contains(var))
				warningSB.append("\tVariable (${" + var + "}) not exist in trinity repository.\n");
		}
		return warningSB.toString();
	}
}
