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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportAndImportUtil implements IExportAndImportUtil {
  
  private ImportMetaData importMetaData;
  /**
   * 进行外部接口导入
   */
  @Override
  public Map<String, Object> importStreamApi(Map<String, Object> properties) {
    String mode = (String) properties.get("PROP_MODE");
    String opt = (String) properties.get("PROP_OPT");
    String xmldata = (String) properties.get("PROP_XMLDATA");
    Map<String, Object> userRecord = (Map<String, Object>) properties.get("PROP_USER_RECORD");
    Map<String, String> importOptMap = (Map<String, String>) properties.get("PROP_IMPORT_OPT_MAP");
    String resourceMatchMode = (String) properties.get("PROP_RESOURCE_MATCH_MODE");
    String categoryName = (String) properties.get("PROP_CATEGORY_NAME");
    String apiName = (String) properties.get("PROP_JOB_NAME");
    Map<String, String> diffColumnMap = (Map<String, String>) properties.get("PROP_DIFF_COLUMN_MAP");
    String ip = (String) properties.get("PROP_IP");
    String fileName = (String) properties.get("PROP_FILE_NAME");
    Boolean isExcludeResource = (Boolean) properties.get("PROP_IS_EXCLUDE_RESOURCE");
    Boolean isResourceExistImportJob = (Boolean) properties.get("PROP_IS_RESOURCE_EXIST_IMPORT_JOB");
    Boolean isUseOriginalUUID = (Boolean) properties.get("PROP_IS_USE_ORIGINAL_UUID");

    // A missing flag means new UUIDs. The other two flags are passed on as read and may be null.
    if (isUseOriginalUUID == null) {
      isUseOriginalUUID = false;
    }
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    String ts = sdf.format(new Date());
    String dishome = getHomePath();
    String importLogDir = dishome + File.separator + "log";
    // There is one log file per day, named import_ plus yyyyMMdd. Every import that day appends to
    // it.
    String importLogFile = importLogDir + File.separator + "import_" + ts + ".log";
    // userRecord must be present, or this throws before anything is imported.
    String userId = (String) userRecord.get("UserID");
    
    StringBuilder sbHeader = new StringBuilder();
    sbHeader.append("Import User ID=" + userId + ", From IP=" + ip + ", Target StreamApi=" + apiName + "\n");
    sbHeader.append("ExcludeResource=" + isExcludeResource + ", ResourceExistImportApi=" + isResourceExistImportJob);
    sbHeader.append(", UseOriginalUUID=" + isUseOriginalUUID);
    Map<String, Object> retobj = importStreamApiByName(mode, opt, xmldata, userRecord, importOptMap, resourceMatchMode,
        categoryName, apiName, diffColumnMap, ip, fileName, isExcludeResource, isResourceExistImportJob,
        isUseOriginalUUID);
    // The callee must always put a Boolean under "result". "importInfo" may be missing, and is
    // then logged as "null".
    boolean result = ((Boolean) retobj.get("result")).booleanValue();
    String importInfo = (String) retobj.get("importInfo");
    writeToImportLogFile(importLogFile, fileName, result, importInfo, sbHeader.toString());
    return retobj;
  }

  /**
   * Failed items in importInfo are lines starting with "-", successes start with "+". A null log
   * counts as a warning.
   */
  private boolean hasWarning(String log) {
    if (log == null) {
      return true;
    }
    String[] lines = log.split("\n");
    for (String line : lines) {
      line = line.trim();
      if (line.startsWith("-")) {
        return true;
      }
    }
    return false;
  }

  private void writeToImportLogFile(String logfile, String xdlfile, boolean status, String logcontent, String header) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    String ts = sdf.format(new Date());
    File file = new File(logfile);
    // The log directory may not exist yet. FileWriter would fail without it.
    file.getParentFile().mkdirs();
    FileWriter fw = null;
    BufferedWriter bw = null;
    PrintWriter pw = null;
    try {
      // Append mode, so earlier entries in the day's file are kept.
      fw = new FileWriter(file, true);
      bw = new BufferedWriter(fw);
      pw = new PrintWriter(bw);
      StringBuilder sbHeader = new StringBuilder();
      sbHeader.append("[" + ts + "] ").append("xdl_file=" + xdlfile);
      // Failed takes precedence. A successful run whose log contains any "-" line is reported as
      // Warning.
      if (status) {
        if (hasWarning(logcontent)) {
          sbHeader.append(", result=Warning\n");
        } else {
          sbHeader.append(", result=Success\n");
        }
      } else {
        sbHeader.append(", result=Failed\n");
      }
      sbHeader.append(header + "\n");
      // A null logcontent is written as the text "null".
      pw.println(sbHeader + logcontent);
      pw.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        // Closing the PrintWriter also closes the writers beneath it. The bw close is a no-op
        // afterwards.
        if (pw != null)
          pw.close();
        if (bw != null)
          bw.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void writeDSInfoToImportLogFile(String logfile, String info) {
    // Null or blank info writes nothing and does not touch the file.
    if (info == null || info.trim().isEmpty()) {
      return;
    }
    File file = new File(logfile);
    file.getParentFile().mkdirs();
    FileWriter fw = null;
    BufferedWriter bw = null;
    PrintWriter pw = null;
    try {
      fw = new FileWriter(file, true);
      bw = new BufferedWriter(fw);
      pw = new PrintWriter(bw);
      // println plus "\n" leaves a blank line after each entry.
      pw.println(info + "\n");
      pw.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (pw != null)
          pw.close();
        if (bw != null)
          bw.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 进行Job的导入
   * 
   * @param userRecord
   *          用户信息
   * @param importOptMap
   *          作业与导入选项对应关系Map
   * @param jobMatchMode
   *          作业匹配方式，name时按名称匹配，否则按UID匹配
   */
  @Override
  public Map<String, Object> importJob(String mode, String opt, String xmldata, Map<String, Object> userRecord,
      Map<String, String> importOptMap, Map<String, List<String>> dependencyUidMap,
      Map<String, List<String>> streamUidMap, String jobMatchMode, String resourceMatchMode, String entityName,
      String categoryName, String jobName, boolean onlyStep, Map<String, String> diffColumnMap, String ip,
      String fileName, boolean isExcludeResource, boolean isResourceExistImportJob) {
    // Only "name" (any case) selects name matching. Null or any other value uses UID matching,
    // which ignores the name, category, entity, onlyStep, file and resource-exclusion arguments.
    if ("name".equalsIgnoreCase(jobMatchMode)) {
      return importJobByName(mode, opt, xmldata, userRecord, importOptMap, dependencyUidMap, streamUidMap,
          resourceMatchMode, entityName, categoryName, jobName, onlyStep, diffColumnMap, ip, fileName,
          isExcludeResource, isResourceExistImportJob, true, true, false, false);
    } else {
      return importJobByUid(mode, opt, xmldata, userRecord, importOptMap, dependencyUidMap, streamUidMap,
          resourceMatchMode, diffColumnMap, ip);
    }
  }

  /**
   * 按照UUID进行导入
   * 
   * @param userRecord
   *          用户信息
   * @param importOptMap
   *          作业与导入选项对应关系Map
   */
  private Map<String, Object> importJobByUid(String mode, String opt, String xmldata, Map<String, Object> userRecord,
      Map<String, String> importOptMap, Map<String, List<String>> dependencyUidMap,
      Map<String, List<String>> streamUidMap, String resourceMatchMode, Map<String, String> diffColumnMap, String ip) {
    Map<String, Object> resultMap = new HashMap<String, Object>();
    Connection con = null;
    try {
      StringBuffer resultInfo = new StringBuffer();

      con = ConnectionUtil.getConnection();

      String useruid = (String) userRecord.get("UserUID");
      String userid = (String) userRecord.get("UserID");
      String usertype = (String) userRecord.get("UserType");
      CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
      accessRight.loadAccessRight();
      ImportJobUtil jobDBUtil = new ImportJobUtil(con, resourceMatchMode, accessRight, importMetaData);
      // With auto-commit off, every job's changes are made permanent only by the explicit commit
      // in its branch.
      jobDBUtil.setAutoCommit(false);
      ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);
      Map<String, OptionSetting> jobOptionMap = parseOption(importOptMap);
      OptionSetting mainJobSetting = null;
      // Mode "nc" leaves no main-job option, so the main job is never imported on this path.
      if (!"nc".equals(mode)) {
        mainJobSetting = new OptionSetting(mode, opt);
      }

      Map<String, List<TableVO>> jobTableMap = resourceUtil.getJobTables();

      for (Map.Entry<String, List<TableVO>> entry : jobTableMap.entrySet()) {
        // Each job gets its own savepoint. An exception escaping the per-job try rolls back only
        // that job's uncommitted changes, and the loop goes on with the next job.
        Savepoint sp = jobDBUtil.getSavePoint();
        // UID对应的Table对象信息
        String jobUid = entry.getKey();
        List<TableVO> jobTableList = entry.getValue();
        String jobFullName = resourceUtil.getFullName(jobUid);
        String busName = resourceUtil.getBusEntityName(jobTableList);
        String cateName = resourceUtil.getCategoryName(jobTableList);
        String jobName = resourceUtil.getJobName(jobTableList);

        TableVO jobTable = ImportUtil.getTableVO("Job", jobTableList);
        TableVO busEntityTable = ImportUtil.getTableVO("BusEntity", jobTableList);
        // jcsagent set
        TableVO agentTable = ImportUtil.getTableVO("JCSAgent", jobTableList);
        String agentUid = ImportUtil.getColumn("AgentUID", jobTable);

        // resolve the job's jcsagent in the target
        if (agentTable != null || (agentUid != null && agentUid.startsWith("$"))) {
          // rebuild the full name from bus entity, category and job name
          jobFullName = busName + "::" + cateName + "::" + jobName;
          String busEntityUid = ImportUtil.getColumn("BusEntityUID", busEntityTable);

          if (agentUid == null || agentUid.trim().isEmpty()) {
            // no agent to resolve
          } else if (agentUid.startsWith("$")) {
            // seek the alias
            if (!jobDBUtil.jcsAgentAliasIsExist(busEntityUid, agentUid)) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tCan't find the jcsagent [" + agentUid + "].\n\n");
              // Skipping here happens before any write for this job, so nothing needs rolling
              // back.
              continue;
            }
          } else {
            String agentName = ImportUtil.getColumn("AgentName", agentTable);
            String newAgentUid = jobDBUtil.jcsAgentIsExist(agentUid, agentName);
            if (newAgentUid == null) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tCan't find the jcsagent [" + agentName + "].\n\n");
              continue;
            } else {
              // point the job at the agent found in the target
              ((RowVO)jobTable.getRow().get(0)).getMapColumns().put("agentuid", newAgentUid);
            }
          }
        }

        // resolve the job's domain in the target
        String domainUid = ImportUtil.getColumn("DomainUID", jobTable);
        TableVO domainTable = ImportUtil.getTableVO("Domain", jobTableList);
        if (domainTable != null || (domainUid != null && domainUid.startsWith("$"))) {
          // rebuild the full name from bus entity, category and job name
          jobFullName = busName + "::" + cateName + "::" + jobName;
          String busEntityUid = ImportUtil.getColumn("BusEntityUID", busEntityTable);

          if (domainUid == null || domainUid.trim().isEmpty()) {
            // no domain to resolve
          } else if (domainUid.startsWith("$")) {
            // seek the alias
            if (!jobDBUtil.domainAliasIsExist(busEntityUid, domainUid)) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tCan't find the domain [" + domainUid + "].\n\n");
              continue;
            }
          } else {
            String domainName = ImportUtil.getColumn("Name", domainTable);
            String newDomainUid = jobDBUtil.domainIsExist(domainUid, domainName);
            if (newDomainUid == null) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tCan't find the domain [" + domainName + "].\n\n");
              continue;
            } else {
              // point the job at the domain found in the target
              ((RowVO)jobTable.getRow().get(0)).getMapColumns().put("domainuid", newDomainUid);
            }
          }
        }
        try {
          OptionSetting optSetting = null;
          // 主作业使用主选项，其他作业使用各自的导入选项
          if (resourceUtil.isMainJob(jobUid)) {
            optSetting = mainJobSetting;
          } else {
            optSetting = jobOptionMap.get(jobUid);
          }
          // A job with no option is skipped and gets no line in the result. In "nc" mode this
          // includes the main job, because mainJobSetting stays null.
          if (optSetting == null) {
            continue;
          }
          boolean jobIsExist = jobDBUtil.jobIsExist(jobUid);
          // ADD rejects a job if either its UID or its bus entity, category and name triple
          // already exists in the target.
          boolean jobNameIsExist = jobDBUtil.jobIsExistByName(busName, cateName, jobName);

          // 如果选项是增加
          if (OptionSetting.ADD == optSetting.getJobMode()) {
            // 如果目标中有这个JOB
            if (jobIsExist) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tAlready exists, can not add.\n\n");
              continue;
            } else if (jobNameIsExist) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tName duplicate, can not add.\n\n");
              continue;
            }
            String categoryUid = resourceUtil.getCategoryUid(jobUid);
            boolean hasRight = accessRight.checkAddRight(categoryUid);

            if (hasRight) {
              try {
                String log = jobDBUtil.insertJobByUid(jobTableList, resourceUtil, optSetting, jobUid, useruid, userid);
                resultInfo.append("+Job [" + jobFullName + "]" + "\n");
                resultInfo.append(log);
              } catch (Exception e) {
                resultInfo.append("-Job [" + jobFullName + "]" + "\n");
                resultInfo.append(e.getMessage());
              }
              // These checks run even when the insert above failed. The map lookups may yield null
              // for jobs without dependencies or streams.
              checkDependencyRule(jobDBUtil, jobUid, dependencyUidMap.get(jobUid), jobTableMap);
              checkStream(jobDBUtil, jobUid, streamUidMap.get(jobUid), jobTableMap);
              jobDBUtil.commit();
              // The version is recorded only after the insert has been committed.
              jobDBUtil.addVersion("job", jobUid, useruid, ip);
              resultInfo.append("\tJob check in success.\n");
            } else {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tYou don't have the category add permission.\n\n");
              continue;
            }
          } else if (OptionSetting.OVERWRITE == optSetting.getJobMode()) {
            if (!jobIsExist) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tDoes not exists, can not update.\n\n");
              continue;
            }
            boolean hasJobRight = accessRight.checkModifyRight(jobUid);
            if (!hasJobRight) {
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tYou don't have the job permission.\n\n");
              continue;
            }
            boolean notCheckOut = jobDBUtil.jobIsNotCheckOut(jobUid);
            if (notCheckOut) {
              try {
                // On overwrite, the version is recorded before the update, and both are committed
                // together below.
                jobDBUtil.addVersion("job", jobUid, useruid, ip);
                String log = jobDBUtil
                    .updateJobByUid(jobTableList, resourceUtil, optSetting, jobUid, useruid, userid);
                resultInfo.append("+Job [" + jobFullName + "]." + "\n");
                resultInfo.append("\tJob check in success.\n");
                resultInfo.append(log);
                // 记录版本变化信息
                String diffString = diffColumnMap.get("JOB:" + busName + cateName + jobName);
                if (diffString != null) {
                  resultInfo.append(diffString);
                }
              } catch (Exception e) {
                resultInfo.append("-Job [" + jobFullName + "]." + "\n");
                resultInfo.append("\tJob check in success.\n");
                resultInfo.append(e.getMessage());
              }
              jobDBUtil.commit();
            } else {
              // A job checked out by someone is left untouched, and the result names the
              // checking-out user.
              String checkOutUserid = jobDBUtil.getCheckOutUserID(jobUid);
              resultInfo.append("-Job [" + jobFullName + "]" + "\n\tCheck out by userid [" + checkOutUserid + "].\n\n");
              continue;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          resultInfo.append("-Job [" + jobFullName + "]" + "\n\tError, Exception : " + e.getMessage() + "\n");
          jobDBUtil.rollback(sp);
        }

      }
      // The result is TRUE even if every job failed. Per-job failures show only as lines starting
      // with "-" in importInfo.
      resultMap.put("result", Boolean.TRUE);
      resultMap.put("importInfo", resultInfo.toString());
    } catch (Exception e) {
      e.printStackTrace();
      // On failure the trace goes under "log", and "importInfo" is absent.
      resultMap.put("result", Boolean.FALSE);
      resultMap.put("log", getStackTrace(e));
    } finally {
      try {
        if (con != null) {
          // Auto-commit is restored before closing. A SQLException here is swallowed so the result
          // map is still returned.
          con.setAutoCommit(true);
          con.close();
        }
      } catch (SQLException e) {
      }
    }
    return resultMap;
  }

}
