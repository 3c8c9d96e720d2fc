package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.export.ImportJobUtil;
import com.lanmeren.trinity.export.ImportUtil;
import com.lanmeren.trinity.export.ImportXMLUtil;
import com.lanmeren.trinity.export.OptionSetting;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Imports jobs from an XML export into the database. The maps below are fields, so they keep
 * growing across calls on the same instance and carry names, rows and file names forward for a
 * later dependency and stream import.
 */
public class ExportAndImportUtil implements IExportAndImportUtil {

	private Map<String, String> dbJobNameMap = new HashMap<String, String>(); // Map Full job name and import job uid when import job filter by name

	private Map<String, List<RowVO>> addDependencyMap = new HashMap<String, List<RowVO>>(); // Store RowVO when import
																							// add job
	private Map<String, List<RowVO>> updateDependencyMap = new HashMap<String, List<RowVO>>(); // Store RowVO when
																								// import update job
	private Map<String, List<RowVO>> addStreamMap = new HashMap<String, List<RowVO>>(); // Store RowVO when import add
																						// job
	private Map<String, List<RowVO>> updateStreamMap = new HashMap<String, List<RowVO>>(); // Store RowVO when import
																							// update job
	private Map<String, String> fileMap = new HashMap<String, String>(); // Map Full job name and file name when import

	/**
	 * Handed unchanged to every ImportJobUtil this class creates.
	 */
	private ImportMetaData importMetaData;

	/**
	 * Single Import Job
	 */
	private Map<String, Object> importJobByName(String mode, String opt, String xmldata,
			Map<String, Object> userRecord, Map<String, String> importOptMap,
			Map<String, List<String>> dependencyUidMap, Map<String, List<String>> streamUidMap,
			String resourceMatchMode, String targetEntityName, String targetCategoryName, String targetJobName,
			boolean onlyStep, Map<String, String> diffColumnMap, String ip, String fileName,
			boolean isExcludeResource, boolean isResourceExistImportJob, boolean isOverwriteDep,
			boolean isOverwriteStream, boolean isUseOriginalUUID, boolean onlyDepStream) {
		// On success holds "result" = true and "importInfo" with the per-job log. A job that fails
		// alone only adds a "-Job" line, so "result" stays true. Only an error outside the per-job
		// handling gives "result" = false and a "log" stack trace.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection con = null;
		try {
			StringBuffer resultInfo = new StringBuffer();

			con = ConnectionUtil.getConnection();
			String useruid = (String) userRecord.get("UserUID");
			String usertype = (String) userRecord.get("UserType");

			CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
			accessRight.loadAccessRight();
			ImportJobUtil jobDBUtil = new ImportJobUtil(con, resourceMatchMode, accessRight, importMetaData);
			// Each job is committed on its own below. Disabling auto-commit lets a failed job be
			// rolled back to its savepoint.
			jobDBUtil.setAutoCommit(false);

			ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);
			Map<String, OptionSetting> jobOptionMap = parseOption(importOptMap);
			OptionSetting mainJobSetting = new OptionSetting(mode, opt);
			Map<String, List<TableVO>> jobTableMap = resourceUtil.getJobTables();
			jobDBUtil.initJobuidReplaceMap(jobTableMap);

			String aliasFsRealUid = null;
			if (targetEntityName != null && targetCategoryName != null) {
				// import the main job into the given target entity and category
				for (Map.Entry<String, List<TableVO>> entry : jobTableMap.entrySet()) {
					// Taken before any write for this job so the catch at the end can undo only
					// this job's partial changes.
					Savepoint sp = jobDBUtil.getSavePoint();
					String jobUid = entry.getKey();

					if (!resourceUtil.isMainJob(jobUid)) {
						// With an explicit target entity and category only main jobs are imported;
						// sub jobs in the file are dropped.
						continue; // ignore sub job
					}

					List<TableVO> jobTableList = entry.getValue();

					String jobFullName = "";
					String busName = resourceUtil.getBusEntityName(jobTableList);
					String cateName = resourceUtil.getCategoryName(jobTableList);
					String jobName = resourceUtil.getJobName(jobTableList);

					TableVO jobDepTable = ImportUtil.getTableVO("JobDependencyRule", jobTableList);
					TableVO jobStrTable = ImportUtil.getTableVO("JobStream", jobTableList);

					boolean hasError = false;
					boolean hasWarning = false;
					Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(jobTableList, resourceUtil,
							jobDBUtil, con, targetEntityName, targetCategoryName, "Job", "", mainJobSetting,
							accessRight, isExcludeResource, isOverwriteDep, isOverwriteStream, onlyDepStream);

					// Overwritten for every job, so each import uses the value found for its own
					// tables.
					aliasFsRealUid = (String) checkResourceResultMap.get("AliasFsRealUid");
					// ERROR and WARNING are read here only when this flag is set. Otherwise a
					// missing resource does not stop the job, and hasWarning stays false for the
					// log below.
					if (isResourceExistImportJob) {
						// Check Resource exist or not for import job
						hasError = (boolean) checkResourceResultMap.get("ERROR");
						hasWarning = (boolean) checkResourceResultMap.get("WARNING");

						if (hasError) {
							resultInfo.append(checkResourceResultMap.get("TITLE") + "");
							resultInfo.append(checkResourceResultMap.get("INFO") + "");
							if (hasWarning) {
								resultInfo.append(checkResourceResultMap.get("WARNINFO") + "");
							}
						}
					}
					if (hasError) {
						continue;
					}

					try {
						boolean jobIsExist = false;

						if (OptionSetting.ADD == mainJobSetting.getJobMode()) {
							// import as new job
							jobIsExist = jobDBUtil.jobIsExistByName(targetEntityName, targetCategoryName, jobName);
							// Built as "Entity::Category::Job", e.g. "E1::C1::J1". This is the key
							// for dbJobNameMap, fileMap and the dependency and stream maps.
							jobFullName = targetEntityName + "::" + targetCategoryName + "::" + jobName;

							if (jobIsExist) {
								resultInfo.append("-Job [" + jobFullName + "]\n\tAlready exists, can not add.\n\n");
								continue;
							}

							String targetBusUid = "";
							String targetCategoryUid = "";

							try {
								// Get Bus Name Uid by name
								targetBusUid = findBusEntityUidByName(con, targetEntityName);
								targetCategoryUid = findCategoryUidByName(con, targetBusUid, targetCategoryName);
							} catch (Exception e) {
								// An empty bus uid means the entity lookup itself threw. A filled
								// bus uid with an empty category uid means only the category
								// lookup threw.
								if (targetBusUid.isEmpty()) {
									if (!accessRight.isAdminRole()) {
										resultInfo.append("-Job [" + jobFullName
												+ "]\n\tDon't have permission to add business entity [" + busName
												+ "]\n");
										continue;
									}
									targetBusUid = jobDBUtil.insertBusEntityWithNewName(jobTableList, useruid, usertype,
											targetEntityName);
									// The new entity is committed at once, so it stays even if
									// this job later fails or is skipped. A savepoint taken before
									// a commit cannot be rolled back to afterwards, so a fresh one
									// is taken.
									jobDBUtil.commit();
									sp = jobDBUtil.getSavePoint();
									// Reloaded so the following right checks see the entity just
									// created.
									accessRight.loadAccessRight();
								}

								if (targetCategoryUid.isEmpty()) {
									if (!accessRight.checkImportRight(targetBusUid)) {
										resultInfo.append("-Job [" + jobFullName
												+ "]\n\tDon't have permission to add category [" + cateName + "]\n");
										continue;
									}
									targetCategoryUid = jobDBUtil.insertCategoryWithNewName(jobTableList, targetBusUid,
											targetCategoryName);
									jobDBUtil.commit();
									sp = jobDBUtil.getSavePoint();
									accessRight.loadAccessRight();
								}
							}

							if (!accessRight.checkImportRight(targetCategoryUid)) {
								resultInfo.append("-Job [" + jobFullName
										+ "]\n\tYou don't have the category add permission.\n\n");
								continue;
							}

							resultInfo.append("+Job [" + jobFullName + "]\n");

							String newJobUid = "";
							// The source uid is kept only when no job with that uid exists.
							// Otherwise a random one avoids a clash.
							if (isUseOriginalUUID) {
								if (jobDBUtil.jobIsExist(jobUid)) {
									newJobUid = UUID.randomUUID().toString();
								} else {
									newJobUid = jobUid;
								}
							} else {
								newJobUid = UUID.randomUUID().toString();
							}

							if (isExcludeResource) {
								hasError = (boolean) checkResourceResultMap.get("ERROR");
								if (hasError) {
									String info = (String) checkResourceResultMap.get("INFO");
									// Puts "-" after every tab so each reported line is marked as
									// a failure, e.g. "\tX missing" becomes "\t-X missing".
									info = info.replace("\t", "\t-");
									resultInfo.append(info + "");
								}
							}
							if (hasWarning) {
								String info = (String) checkResourceResultMap.get("WARNINFO");
								info = info.replace("\t", "\t-");
								resultInfo.append(info + "");
							}

							// Import Job
							String importLog = jobDBUtil.onlyInsertJobByTargetUid(jobTableList, resourceUtil,
									mainJobSetting, targetCategoryUid, newJobUid, isExcludeResource, aliasFsRealUid,
									isUseOriginalUUID);
							TableVO jobTable = ImportUtil.getTableVO("Job", jobTableList);
							String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
							String result = checkResourceVariable(jobDBUtil, resourceUtil.getVariableSet(), domainUid,
									targetBusUid, targetCategoryUid, newJobUid);
							if (!result.isEmpty()) {
								result = result.replace("\t", "\t-");
								resultInfo.append(result + "");
							}
							resultInfo.append(importLog);
							// The job rows are committed before versioning. If addVersion throws,
							// the rollback to sp cannot remove the committed job.
							jobDBUtil.commit();

							// Publish job
							jobDBUtil.addVersion("job", newJobUid, useruid, ip);
							resultInfo.append("\tJob check in success.\n");

							// Map full name and import job uid for import dependency
							dbJobNameMap.put(jobFullName, newJobUid);

							// Map job name and file name for import dependency
							Map<String, Map<String, String>> jobNameMap = resourceUtil.getJobNameMap();
							putToFileNameMap(jobNameMap);

							List<RowVO> depRow = getDependencyRow(jobDepTable, newJobUid);
							// Rows are queued only when the caller asked to overwrite dependencies
							// and the job has such rows. fileMap then records which file the job
							// came from.
							if (isOverwriteDep && depRow != null) {
								fileMap.put(jobFullName, fileName);
								addDependencyMap.put(jobFullName, depRow);
							}

							List<RowVO> streamRow = getStreamRow(jobStrTable, newJobUid);
							if (isOverwriteStream && streamRow != null) {
								fileMap.put(jobFullName, fileName);
								addStreamMap.put(jobFullName, streamRow);
							}
						} else if (OptionSetting.OVERWRITE == mainJobSetting.getJobMode()) {
							// import override job
							if (targetJobName == null || targetJobName.isEmpty()) {
								resultInfo.append("-Please input job name.\n\n");
								continue;
							}

							jobIsExist = jobDBUtil.jobIsExistByName(targetEntityName, targetCategoryName,
									targetJobName);
							// In overwrite mode the given target job name replaces the name from
							// the file.
							jobName = targetJobName;
							jobFullName = targetEntityName + "::" + targetCategoryName + "::" + targetJobName;

							// With the original-uuid option a missing target is allowed; the
							// source uid is used instead.
							if (!jobIsExist && !isUseOriginalUUID) {
								resultInfo.append("-Job [" + jobFullName + "]\n\tDoes not exists, can not update.\n\n");
								continue;
							}

							// Get Job Uid by name
							String targetBusUid = findBusEntityUidByName(con, targetEntityName);
							String targetCategoryUid = findCategoryUidByName(con, targetBusUid, targetCategoryName);
							String targetJobUid = "";
							try {
								targetJobUid = findJobUidByName(con, targetCategoryUid, jobName);
							} catch (Exception e) {
								if (!isUseOriginalUUID) {
									// Without the original-uuid option a missing job is an error
									// for this job only, handled by the catch below.
									throw e;
								} else {
									targetJobUid = jobUid;
								}
							}

							if (!accessRight.checkImportRight(targetJobUid)) {
								resultInfo.append(
										"-Job [" + jobFullName + "]\n\tYou don't have the job permission.\n\n");
								continue;
							}

							if (!jobDBUtil.jobIsNotCheckOut(targetJobUid)) {
								String checkOutUserid = jobDBUtil.getCheckOutUserID(targetJobUid);
								resultInfo.append("-Job [" + jobFullName + "]\n\tCheck out by userid ["
										+ checkOutUserid + "].\n\n");
								continue;
							}

							resultInfo.append("+Job [" + jobFullName + "].\n");

							// The version is added before the update and commit that follow,
							// unlike the add path.
							jobDBUtil.addVersion("job", targetJobUid, useruid, ip);
							resultInfo.append("\tJob check in success.\n");

							if (isExcludeResource) {
								hasError = (boolean) checkResourceResultMap.get("ERROR");
								if (hasError) {
									String info = (String) checkResourceResultMap.get("INFO");
									info = info.replace("\t", "\t-");
									resultInfo.append(info + "");
								}
							}
							if (hasWarning) {
								String info = (String) checkResourceResultMap.get("WARNINFO");
								info = info.replace("\t", "\t-");
								resultInfo.append(info + "");
							}

							if (!onlyDepStream) {
								boolean hasDepStreamJob = resourceUtil.isDepStrJob(targetJobUid);

								// Import Job
								String importLog = jobDBUtil.onlyUpdateJobByTargetUid(jobTableList, resourceUtil,
										mainJobSetting, targetJobUid, onlyStep, isExcludeResource, isOverwriteDep,
										isOverwriteStream, aliasFsRealUid, isUseOriginalUUID, hasDepStreamJob);
								TableVO jobTable = ImportUtil.getTableVO("Job", jobTableList);
								String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
								String result = checkResourceVariable(jobDBUtil, resourceUtil.getVariableSet(),
										domainUid, targetBusUid, targetCategoryUid, targetJobUid);
								if (!result.isEmpty()) {
									result = result.replace("\t", "\t-");
									resultInfo.append(result + "");
								}
								resultInfo.append(importLog);

								// Key is the three names joined with no separator after "JOB:",
								// e.g. "JOB:" + "E1" + "C1" + "J1" = "JOB:E1C1J1".
								String diffString = diffColumnMap.get("JOB:" + busName + cateName + jobName);
								if (diffString != null) {
									resultInfo.append(diffString);
								}
							} else {
								// skip job/step import
								for (TableVO table : jobTableList) {
									List<RowVO> rows = table.getRow();
									for (RowVO row : rows) {
										Map<String, String> columnMap = row.getMapColumns();
										if (columnMap.size() == 0 || columnMap.get("jobuid") == null) {
											continue;
										}
										columnMap.put("jobuid", targetJobUid);
									}
								}
								resultInfo.append("\tSkip job/step import.\n");
							}

							jobDBUtil.commit();

							// Map full name and import job uid for import dependency
							dbJobNameMap.put(jobFullName, targetJobUid);

							// Map job name and file name for import dependency
							Map<String, Map<String, String>> jobNameMap = resourceUtil.getJobNameMap();
							putToFileNameMap(jobNameMap);

							List<RowVO> depRow = getDependencyRow(jobDepTable, targetJobUid);
							if (isOverwriteDep && depRow != null) {
								fileMap.put(jobFullName, fileName);
								updateDependencyMap.put(jobFullName, depRow);
							}

							List<RowVO> streamRow = getStreamRow(jobStrTable, targetJobUid);
							if (isOverwriteStream && streamRow != null) {
								fileMap.put(jobFullName, fileName);
								updateStreamMap.put(jobFullName, streamRow);
							}
						}
					} catch (Exception e) {
						// Only this job is undone; the loop goes on with the next one.
						e.printStackTrace();
						resultInfo.append("-Job [" + jobFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
						jobDBUtil.rollback(sp);
						continue;
					}
				}
			} else {
				// import every job under its own entity and category
				for (Map.Entry<String, List<TableVO>> entry : jobTableMap.entrySet()) {
					Savepoint sp = jobDBUtil.getSavePoint();
					String jobUid = entry.getKey();
					List<TableVO> jobTableList = entry.getValue();
					String jobFullName = resourceUtil.getFullName(jobUid);
					String busName = resourceUtil.getBusEntityName(jobTableList);
					String cateName = resourceUtil.getCategoryName(jobTableList);
					String jobName = resourceUtil.getJobName(jobTableList);

					boolean hasError = false;
					boolean hasWarning = false;
					Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(jobTableList, resourceUtil,
							jobDBUtil, con, targetEntityName, targetCategoryName, "Job", jobFullName, mainJobSetting,
							accessRight, isExcludeResource, isOverwriteDep, isOverwriteStream, onlyDepStream);
					aliasFsRealUid = (String) checkResourceResultMap.get("AliasFsRealUid");
					if (isResourceExistImportJob) {
						// Check Resource exist or not for import job
						hasError = (boolean) checkResourceResultMap.get("ERROR");
						hasWarning = (boolean) checkResourceResultMap.get("WARNING");

						if (hasError) {
							resultInfo.append(checkResourceResultMap.get("TITLE") + "");
							resultInfo.append(checkResourceResultMap.get("INFO") + "");
							if (hasWarning) {
								resultInfo.append(checkResourceResultMap.get("WARNINFO") + "");
							}
						}
					}
					if (hasError) {
						continue;
					}

					try {
						OptionSetting optSetting = null;
						if (resourceUtil.isMainJob(jobUid)) {
							optSetting = mainJobSetting;
						} else {
							// Sub jobs use their own option from importOptMap. A sub job with no
							// option there is skipped.
							optSetting = jobOptionMap.get(jobUid);
						}

						if (optSetting == null) {
							continue;
						}

						// Checked by the names from the file, not by uid.
						boolean jobIsExist = jobDBUtil.jobIsExistByName(busName, cateName, jobName);
						TableVO jobDepTable = ImportUtil.getTableVO("JobDependencyRule", jobTableList);
						TableVO jobStrTable = ImportUtil.getTableVO("JobStream", jobTableList);
						if (OptionSetting.ADD == optSetting.getJobMode()) {
							if (jobIsExist) {
								resultInfo.append("-Job [" + jobFullName + "]\n\tAlready exists, can not add.\n\n");
								continue;
							}

							String busUid = "";
							String categoryUid = "";
							try {
								// Get Bus Name Uid by name
								busUid = findBusEntityUidByName(con, busName);
								categoryUid = findCategoryUidByName(con, busUid, cateName);
							} catch (Exception e) {
								if (busUid.isEmpty()) {
									if (!accessRight.isAdminRole()) {
										resultInfo.append("-Job [" + jobFullName
												+ "]\n\tDon't have permission to add business entity [" + busName
												+ "]\n");
										continue;
									}
									// Created from the entity data in the job's own tables, unlike
									// the target path which uses the given target name.
									busUid = jobDBUtil.insertBusEntity(jobTableList, useruid, usertype);
									jobDBUtil.commit();
									sp = jobDBUtil.getSavePoint();
									accessRight.loadAccessRight();
								}

								if (categoryUid.isEmpty()) {
									if (!accessRight.checkImportRight(busUid)) {
										resultInfo.append("-Job [" + jobFullName
												+ "]\n\tDon't have permission to add category [" + cateName + "]\n");
										continue;
									}
									categoryUid = jobDBUtil.insertCategory(jobTableList, busUid);
									jobDBUtil.commit();
									sp = jobDBUtil.getSavePoint();
									accessRight.loadAccessRight();
								}
							}

							if (!accessRight.checkImportRight(categoryUid)) {
								resultInfo.append("-Job [" + jobFullName
										+ "]\n\tYou don't have the category add permission.\n\n");
								continue;
							}

							resultInfo.append("+Job [" + jobFullName + "]\n");

							String newJobUid = "";
							if (isUseOriginalUUID) {
								if (jobDBUtil.jobIsExist(jobUid)) {
									newJobUid = UUID.randomUUID().toString();
								} else {
									newJobUid = jobUid;
								}
							} else {
								newJobUid = UUID.randomUUID().toString();
							}

							if (isExcludeResource) {
								hasError = (boolean) checkResourceResultMap.get("ERROR");
								if (hasError) {
									String info = (String) checkResourceResultMap.get("INFO");
									info = info.replace("\t", "\t-");
									resultInfo.append(info + "");
								}
							}
							if (hasWarning) {
								String info = (String) checkResourceResultMap.get("WARNINFO");
								info = info.replace("\t", "\t-");
								resultInfo.append(info + "");
							}

							// Import Job
							String importLog = jobDBUtil.onlyInsertJobByTargetUid(jobTableList, resourceUtil, optSetting,
									categoryUid, newJobUid, isExcludeResource, aliasFsRealUid, isUseOriginalUUID);
							TableVO jobTable = ImportUtil.getTableVO("Job", jobTableList);
							String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
							String result = checkResourceVariable(jobDBUtil, resourceUtil.getVariableSet(), domainUid,
									busUid, categoryUid, newJobUid);
							if (!result.isEmpty()) {
								result = result.replace("\t", "\t-");
								resultInfo.append(result + "");
							}
							resultInfo.append(importLog);

							jobDBUtil.commit();

							// Publish job
							jobDBUtil.addVersion("job", newJobUid, useruid, ip);
							resultInfo.append("\tJob check in success.\n");

							// Map full name and import job uid for import dependency
							dbJobNameMap.put(jobFullName, newJobUid);

							// Map job name and file name for import dependency
							Map<String, Map<String, String>> jobNameMap = resourceUtil.getJobNameMap();
							putToFileNameMap(jobNameMap);

							List<RowVO> depRow = getDependencyRow(jobDepTable, newJobUid);
							if (isOverwriteDep && depRow != null) {
								fileMap.put(jobFullName, fileName);
								addDependencyMap.put(jobFullName, depRow);
							}

							List<RowVO> streamRow = getStreamRow(jobStrTable, newJobUid);
							if (isOverwriteStream && streamRow != null) {
								fileMap.put(jobFullName, fileName);
								addStreamMap.put(jobFullName, streamRow);
							}
						} else if (OptionSetting.OVERWRITE == optSetting.getJobMode()) {
							if (!jobIsExist && !isUseOriginalUUID) {
								resultInfo
										.append("Job [" + jobFullName + "]\n\tDoes not exists, can not update.\n\n");
								continue;
							}

							// Get Job Uid by name
							String busUid = findBusEntityUidByName(con, busName);
							String categoryUid = findCategoryUidByName(con, busUid, cateName);

							try {
								// jobUid is replaced by the database uid of the job with this
								// name. If none is found and the original-uuid option is set, the
								// source uid from the file is kept.
								jobUid = findJobUidByName(con, categoryUid, jobName);
							} catch (Exception e) {
								if (!isUseOriginalUUID) {
									throw e;
								}
							}

							if (!accessRight.checkImportRight(jobUid)) {
								resultInfo.append(
										"-Job [" + jobFullName + "]\n\tYou don't have the job permission.\n\n");
								continue;
							}

							if (!jobDBUtil.jobIsNotCheckOut(jobUid)) {
								String checkOutUserid = jobDBUtil.getCheckOutUserID(jobUid);
								resultInfo.append("-Job [" + jobFullName + "]\n\tCheck out by userid ["
										+ checkOutUserid + "].\n\n");
								continue;
							}

							resultInfo.append("+Job [" + jobFullName + "].\n");

							jobDBUtil.addVersion("job", jobUid, useruid, ip);
							resultInfo.append("\tJob check in success.\n");

							if (isExcludeResource) {
								hasError = (boolean) checkResourceResultMap.get("ERROR");
								if (hasError) {
									String info = (String) checkResourceResultMap.get("INFO");
									info = info.replace("\t", "\t-");
									resultInfo.append(info + "");
								}
							}
							if (hasWarning) {
								String info = (String) checkResourceResultMap.get("WARNINFO");
								info = info.replace("\t", "\t-");
								resultInfo.append(info + "");
							}

							if (!onlyDepStream) {
								boolean hasDepStreamJob = resourceUtil.isDepStrJob(jobUid);

								// Import Job
								String importLog = jobDBUtil.onlyUpdateJobByTargetUid(jobTableList, resourceUtil,
										optSetting, jobUid, onlyStep, isExcludeResource, isOverwriteDep,
										isOverwriteStream, aliasFsRealUid, isUseOriginalUUID, hasDepStreamJob);
								TableVO jobTable = ImportUtil.getTableVO("Job", jobTableList);
								String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
								String result = checkResourceVariable(jobDBUtil, resourceUtil.getVariableSet(),
										domainUid, busUid, categoryUid, jobUid);
								if (!result.isEmpty()) {
									result = result.replace("\t", "\t-");
									resultInfo.append(result + "");
								}
								resultInfo.append(importLog);

								String diffString = diffColumnMap.get("JOB:" + busName + cateName + jobName);
								if (diffString != null) {
									resultInfo.append(diffString);
								}
							} else {
								// skip job/step import
								for (TableVO table : jobTableList) {
									List<RowVO> rows = table.getRow();
									for (RowVO row : rows) {
										Map<String, String> columnMap = row.getMapColumns();
										if (columnMap.size() == 0 || columnMap.get("jobuid") == null) {
											continue;
										}
										// Rewrites the jobuid column in place, as in the target
										// branch above.
										columnMap.put("jobuid", jobUid);
									}
								}
								resultInfo.append("\tSkip job/step import.\n");
							}

							jobDBUtil.commit();

							// Map full name and import job uid for import dependency
							dbJobNameMap.put(jobFullName, jobUid);

							// Map job name and file name for import dependency
							Map<String, Map<String, String>> jobNameMap = resourceUtil.getJobNameMap();
							putToFileNameMap(jobNameMap);

							List<RowVO> depRow = getDependencyRow(jobDepTable, jobUid);
							if (isOverwriteDep && depRow != null) {
								fileMap.put(jobFullName, fileName);
								updateDependencyMap.put(jobFullName, depRow);
							}

							List<RowVO> streamRow = getStreamRow(jobStrTable, jobUid);
							if (isOverwriteStream && streamRow != null) {
								fileMap.put(jobFullName, fileName);
								updateStreamMap.put(jobFullName, streamRow);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						resultInfo.append("-Job [" + jobFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
						jobDBUtil.rollback(sp);
						continue;
					}
				}
			}

			resultMap.put("result", true);
			resultMap.put("importInfo", resultInfo.toString());
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", false);
			resultMap.put("log", getStackTrace(e));
		} finally {
			try {
				if (con != null) {
					// Restored before closing so the connection is not left in manual-commit mode.
					// A close failure is ignored.
					con.setAutoCommit(true);
					con.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultMap;
	}

}
