package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.export.ImportJobUtil;
import com.lanmeren.trinity.export.ImportStreamApiUtil;
import com.lanmeren.trinity.export.ImportStreamJobUtil;
import com.lanmeren.trinity.export.ImportXMLUtil;
import com.lanmeren.trinity.export.OptionSetting;
import com.lanmeren.trinity.export.vo.ImportMetaData;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.streamjob.db.impl.DBApiCategory;
import com.lanmeren.trinity.streamjob.db.model.ViewStreamJobFullPathDTO;
import com.lanmeren.trinity.streamjob.service.ViewStreamJobCategoryFullPathService;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ExportAndImportUtil implements IExportAndImportUtil {

	/**
	 * Maps a full name (category path plus "\" plus name) to the uid that was written. Entries
	 * build up across every import made through this instance.
	 */
	private Map<String,String> dbJobNameMap = new HashMap<String,String>();

    private ImportMetaData importMetaData;

    /**
     * Imports every stream job in the XML into one category on a single connection with
     * auto-commit off. Each job commits or rolls back on its own. The result is true with per-job
     * messages in "importInfo" even when some jobs fail.
     */
    @SuppressWarnings("resource")
	private Map<String, Object> importStreamJobByName(String mode, String opt, String xmldata, Map<String, Object> userRecord,
                                                      Map<String, String> importOptMap, String resourceMatchMode, String categoryuid, String targetJobName, Map<String, String> diffColumnMap, String ip, String fileName, boolean isExcludeResource, boolean isResourceExistImportJob, boolean isUseOriginalUUID) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        Connection con = null;
        try {
            StringBuffer resultInfo = new StringBuffer();

            con = ConnectionUtil.getConnection();

            // user info
            String useruid = (String) userRecord.get("UserUID");
            String usertype = (String) userRecord.get("UserType");

            // get access right
            CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
            accessRight.loadAccessRight();

            ImportStreamJobUtil jobDBUtil = new ImportStreamJobUtil(con, resourceMatchMode, accessRight, importMetaData);
            jobDBUtil.setAutoCommit(false);

            ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);

            OptionSetting mainJobSetting = new OptionSetting(mode, opt);

            Map<String, List<TableVO>> jobTableMap = resourceUtil.getJobTables();

            String fullTargetCategoryName = "";
            String targetCategoryName = "";
            // "STREAMJOB" is the root category. Both names stay empty, so a job "J1" is named
            // "\J1". Otherwise the "/" separators become backslashes: path "A/B" gives "A\B", and
            // the full name is "A\B\J1".
            if(!"STREAMJOB".equals(categoryuid.trim())){
                ViewStreamJobFullPathDTO catePathDto = new ViewStreamJobCategoryFullPathService().getByCategoryUid(con,categoryuid);
                fullTargetCategoryName = catePathDto.getCategorypath().replaceAll("/","\\\\");
                targetCategoryName = catePathDto.getCategoryname();
            }

            // This is false only when the category lookup returns a null name. In that case no job
            // is imported, yet the result is still true with empty info.
            if(targetCategoryName!=null) {
            	for(Map.Entry<String, List<TableVO>> entry : jobTableMap.entrySet()) {
	                // A savepoint is taken per entry before any writes, so a failure rolls back
	                // only this job's changes. Jobs committed earlier in the loop stay committed.
	                Savepoint sp = jobDBUtil.getSavePoint();

	                String jobUid = entry.getKey();
	                List<TableVO> jobTableList = entry.getValue();
	                String jobFullName = "";
	                String jobName = resourceUtil.getStreamJobName(jobTableList);
	                boolean hasError = false;
	                boolean hasWarning = false;
	                // check aliases and resources
	                Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(jobTableList, resourceUtil, jobDBUtil, con, "", targetCategoryName, "StreamJob" , fullTargetCategoryName+"\\"+jobName,
	                        mainJobSetting, accessRight, isExcludeResource, false, false, false);

	                if(isResourceExistImportJob) {
	                    // on a resource error, this job is skipped
	                    hasError = (boolean) checkResourceResultMap.get("ERROR");
	                    hasWarning = (boolean) checkResourceResultMap.get("WARNING");
	                    if(hasError) {
	                        resultInfo.append(""+checkResourceResultMap.get("TITLE"));
	                        resultInfo.append(""+checkResourceResultMap.get("INFO"));

	                        if(hasWarning) {
	                            resultInfo.append(""+checkResourceResultMap.get("WARNINFO"));
	                        }
	                    }
	                }

	                // hasError can only be true here when isResourceExistImportJob is set. The
	                // title, errors and warnings were already logged above.
	                if (hasError) {
	                    continue;
	                }

	                try {

	                    //check job mode
	                    boolean jobIsExist = false;
	                    // In ADD mode the name is checked within the target category only.
	                    // Existing jobs are reported and skipped, never changed.
	                    if (OptionSetting.ADD == mainJobSetting.getJobMode()){
	                        jobIsExist = jobDBUtil.streamjobIsExistByCategory(categoryuid , jobName);
	                        jobFullName = fullTargetCategoryName+"\\"+jobName;
	                        if (jobIsExist) {
	                            resultInfo.append("-StreamJob [" + jobFullName + "]\n\tAlready exists, can not add.\n\n");
	                            continue;
	                        }
	                        else {
	                            // check category import right
	                            if (accessRight.checkImportRight(categoryuid)) {
	                                resultInfo.append("+StreamJob ["+ jobFullName + "]\n");

	                                String newJobUid = "";

	                                // The source uid is kept only if no stream job already has it.
	                                // Otherwise a fresh random uid is used, so an import never
	                                // reuses an existing uid in ADD mode.
	                                if(isUseOriginalUUID){
	                                    if(jobDBUtil.streamjobIsExist(jobUid)){
	                                        newJobUid = UUID.randomUUID().toString();
	                                    }else{
	                                        newJobUid = jobUid;
	                                    }
	                                }else {
	                                    newJobUid = UUID.randomUUID().toString();
	                                }

	                                // When resources are excluded, resource errors do not stop the
	                                // import. They are only logged. Replacing each tab with "\t-"
	                                // marks every reported line as a sub-item.
	                                if(isExcludeResource){
	                                    hasError = (boolean) checkResourceResultMap.get("ERROR");
	                                    if(hasError){

	                                        String info = (String) checkResourceResultMap.get("INFO");
	                                        info = info.replace("\t","\t-");

	                                        resultInfo.append(""+info);
	                                    }
	                                }

	                                // hasWarning is only set when isResourceExistImportJob is
	                                // true, so warnings are never logged otherwise.
	                                if(hasWarning){
	                                    String info = (String) checkResourceResultMap.get("WARNINFO");
	                                    info = info.replace("\t","\t-");

	                                    resultInfo.append(""+info);
	                                }

	                                String importLog = jobDBUtil.onlyInsertStreamJobByTargetUid(jobTableList, resourceUtil,
	                                        mainJobSetting, categoryuid, newJobUid, isExcludeResource);
	                                resultInfo.append(importLog);
	                                jobDBUtil.commit();
	                                jobDBUtil.addVersion("streamjob", newJobUid, useruid, ip);
	                                resultInfo.append("\tStreamJob check in success."  +"\n");
	                                dbJobNameMap.put(jobFullName, newJobUid);
	                                putToFileNameMap(resourceUtil.getJobNameMap());
	                            } else {
	                                resultInfo.append("-Job ["+jobFullName + "]\n\tYou don't have the category add permission.\n\n");
	                            }
	                        }

	                    } else if (OptionSetting.OVERWRITE == mainJobSetting.getJobMode()){
	                        // OVERWRITE applies targetJobName to every entry in the map, replacing
	                        // the name read from the XML. A blank target rejects each entry with a
	                        // message instead of throwing.
	                        if (targetJobName != null && !targetJobName.isEmpty()) {
	                            jobIsExist = jobDBUtil.streamjobIsExistByCategory(categoryuid , targetJobName);
	                            jobName = targetJobName;
	                            jobFullName = fullTargetCategoryName+"\\"+targetJobName;
	                            // With isUseOriginalUUID a missing target is not rejected here,
	                            // and the uid lookup below still runs by name.
	                            if (!jobIsExist && !isUseOriginalUUID) {
	                                resultInfo.append("-StreamJob [" + jobFullName + "]\n\tDoes not exists, can not update.\n\n");
	                                continue;
	                            }
	                            else {

	                                String targetJobUid = "";
	                                // The exception is rethrown unchanged to the per-job catch,
	                                // which logs it and rolls back to this job's savepoint.
	                                try {
	                                    targetJobUid = findStreamJobUidByName(con, categoryuid, jobName);
	                                } catch (Exception e) {
	                                    throw e;
	                                }

	                                // check job access right
	                                if (accessRight.checkImportRight(targetJobUid)) {
	                                    // A job checked out by another user is not updated. The
	                                    // message names the user holding it instead.
	                                    if(jobDBUtil.streamJobIsNotCheckOut(targetJobUid)) {
	                                        resultInfo.append("+StreamJob ["+ jobFullName + "].\n");

	                                        // In OVERWRITE the version entry is added before the
	                                        // update and inside this job's savepoint. ADD records
	                                        // it only after the commit, once the new uid is
	                                        // written.
	                                        jobDBUtil.addVersion("streamjob", targetJobUid, useruid, ip);
	                                        resultInfo.append("\tStreamJob check in success."  +"\n");


	                                        if(isExcludeResource){
	                                            hasError = (boolean) checkResourceResultMap.get("ERROR");
	                                            if(hasError){
	                                                String info = (String) checkResourceResultMap.get("INFO");
	                                                info = info.replace("\t","\t-");

	                                                resultInfo.append(""+info);
	                                            }
	                                        }

	                                        if(hasWarning){
	                                            String info = (String) checkResourceResultMap.get("WARNINFO");
	                                            info = info.replace("\t","\t-");

	                                            resultInfo.append(""+info);
	                                        }

	                                        String importLog = jobDBUtil.onlyUpdateStreamJobByTargetUid(jobTableList, resourceUtil,
	                                                mainJobSetting, targetJobUid, isExcludeResource);
	                                        resultInfo.append(importLog);

	                                        // The diff key joins categoryuid and job name with no
	                                        // separator: categoryuid "C1" and job "J" give
	                                        // "STREAMJOB:C1J".
	                                        String diffString = diffColumnMap.get("STREAMJOB"+":"+categoryuid+jobName);
	                                        if(diffString != null){
	                                            resultInfo.append(diffString);
	                                        }
	                                        jobDBUtil.commit();
	                                        dbJobNameMap.put(jobFullName, targetJobUid);
	                                        putToFileNameMap(resourceUtil.getJobNameMap());
	                                    } else {
	                                        String checkOutUserid = jobDBUtil.getCheckOutUserID(targetJobUid);
	                                        resultInfo.append("-Job ["+jobFullName + "]\n\tCheck out by userid [" + checkOutUserid + "].\n\n");
	                                    }
	                                } else {
	                                    resultInfo.append("-Job ["+jobFullName + "]\n\tYou don't have the job permission.\n\n");

	                                }
	                            }
	                        } else {
	                            resultInfo.append("-Please input job name.\n\n");
	                        }
	                    }

	                } catch (Exception e) {
	                    e.printStackTrace();
	                    resultInfo.append("-Job [" + jobFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
	                    jobDBUtil.rollback(sp);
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
            // Turning auto-commit back on before close also commits any work still pending on this
            // connection, as JDBC commits the open transaction when the mode changes
            // mid-transaction. A SQLException here is swallowed so it cannot replace the result
            // map already built.
            try {
                if (con != null) {
                    con.setAutoCommit(true);
                    con.close();
                }
            } catch(SQLException e) {
            }
        }
        return resultMap;
    }

    /**
     * Imports every stream api in the XML, using the same per-entry savepoint and commit scheme as
     * the stream job import. No version entry is recorded for apis.
     */
    private Map<String, Object> importStreamApiByName(String mode, String opt, String xmldata, Map<String, Object> userRecord,
                                                      Map<String, String> importOptMap, String resourceMatchMode, String categoryName,
                                                      String targetApiName, Map<String, String> diffColumnMap, String ip,
                                                      String fileName, boolean isExcludeResource, boolean isResourceExistImportJob,
                                                      boolean isUseOriginalUUID) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        Connection con = null;
        try {
            StringBuffer resultInfo = new StringBuffer();
            con = ConnectionUtil.getConnection();

            // user info
            String useruid = (String) userRecord.get("UserUID");
            String usertype = (String) userRecord.get("UserType");

            // get access right
            CheckAccessRight accessRight = new CheckAccessRight(useruid, usertype);
            accessRight.loadAccessRight();

            ImportStreamApiUtil apiUtil = new ImportStreamApiUtil(con, resourceMatchMode, accessRight, importMetaData);
            apiUtil.setAutoCommit(false);

            ImportXMLUtil resourceUtil = new ImportXMLUtil(xmldata);

            OptionSetting mainApiSetting = new OptionSetting(mode, opt);

            Map<String, List<TableVO>> apiTableMap = resourceUtil.getJobTables();

            String categoryuid = "";
            // A null or empty category name means the root "STREAMAPI" category. Any other name is
            // resolved to its uid by lookup.
            categoryName = categoryName == null ? "" : categoryName;
            if (categoryName.length()==0) {
                categoryuid = "STREAMAPI";
            }
            else {
                categoryuid = (String) DBApiCategory.getInstance().getByName(con, categoryName).get("categoryuid");
            }

            for (Map.Entry<String, List<TableVO>> entry : apiTableMap.entrySet()) {
                Savepoint sp = apiUtil.getSavePoint();

                String apiUid = entry.getKey();
                List<TableVO> apiTableList = entry.getValue();
                String apiFullName = "";
                boolean hasError = false;
                boolean hasWarning = false;

                // apiFullName is still empty here because it is only set inside the mode branches
                // below, unlike the stream job path.
                Map<String, Object> checkResourceResultMap = checkAllAliasAndResource(apiTableList, resourceUtil, apiUtil, con, "",
                        categoryName, "StreamApi" , apiFullName, mainApiSetting, accessRight, isExcludeResource, false, false, false);

                if(isResourceExistImportJob) {
                    hasError = (boolean) checkResourceResultMap.get("ERROR");
                    hasWarning = (boolean) checkResourceResultMap.get("WARNING");
                    if(hasError) {
                        resultInfo.append(""+checkResourceResultMap.get("TITLE"));
                        resultInfo.append(""+checkResourceResultMap.get("INFO"));

                        if(hasWarning) {
                            resultInfo.append(""+checkResourceResultMap.get("WARNINFO"));
                        }
                    }
                }

                if (hasError) {
                    continue;
                }

                try {

                    //check api mode
                    boolean apiIsExist = false;
                    if (OptionSetting.ADD == mainApiSetting.getJobMode()){
                        String apiName = resourceUtil.getStreamApiName(apiTableList);
                        apiFullName = categoryName+"\\"+apiName;
                        // Existence is checked by api name alone, not within the target category.
                        apiIsExist = apiUtil.streamApiIsExist(apiName);
                        if (apiIsExist) {
                            resultInfo.append("-StreamApi [" + apiFullName + "]\n\tAlready exists, can not add.\n\n");
                            continue;
                        }
                        else {
                            // check category import right
                            if (accessRight.checkImportRight(categoryuid)) {
                                resultInfo.append("+StreamApi ["+  apiFullName + "]\n");

                                String newApiUid = "";
                                // Unlike the stream job path, the original uid is used here
                                // without first checking whether it already exists.
                                if(isUseOriginalUUID){
                                    newApiUid = apiUid;
                                }else {
                                    newApiUid = UUID.randomUUID().toString();
                                }

                                if(isExcludeResource){
                                    hasError = (boolean) checkResourceResultMap.get("ERROR");
                                    if(hasError){
                                        String info = (String) checkResourceResultMap.get("INFO");
                                        info = info.replace("\t","\t-");

                                        resultInfo.append(""+info);
                                    }
                                }

                                if(hasWarning){
                                    String info = (String) checkResourceResultMap.get("WARNINFO");
                                    info = info.replace("\t","\t-");

                                    resultInfo.append(""+info);
                                }

                                String importLog = apiUtil.onlyInsertStreamApiByTargetUid(apiTableList, resourceUtil,
                                        mainApiSetting, categoryuid, newApiUid, isExcludeResource);
                                resultInfo.append(importLog);
                                apiUtil.commit();
                                dbJobNameMap.put(apiFullName, newApiUid);
                                putToFileNameMap(resourceUtil.getJobNameMap());
                            } else {
                                resultInfo.append("-Api ["+  apiFullName + "]\n\tYou don't have the category add permission.\n\n");
                            }
                        }

                    } else if (OptionSetting.OVERWRITE == mainApiSetting.getJobMode()){

                        // As with stream jobs, targetApiName applies to every entry in the map,
                        // and a blank value rejects each entry with a message.
                        if (targetApiName != null && !targetApiName.isEmpty()) {
                            apiIsExist = apiUtil.streamApiIsExist(targetApiName);
                            apiFullName = categoryName+"\\"+targetApiName;

                            if (!apiIsExist && !isUseOriginalUUID) {
                                resultInfo.append("-StreamApi [" + apiFullName + "]\n\tDoes not exists, can not update.\n\n");
                                continue;
                            }
                            else {
                                String targetApiUid = "";
                                try {
                                    targetApiUid = findStreamApiUidByName(con, targetApiName);
                                } catch (Exception e) {
                                    throw e;
                                }

                                // check api access right
                                if (accessRight.checkImportRight(targetApiUid)) {
                                    resultInfo.append("+StreamApi ["+  apiFullName + "].\n");

                                    if(isExcludeResource){
                                        hasError = (boolean) checkResourceResultMap.get("ERROR");
                                        if(hasError){
                                            String info = (String) checkResourceResultMap.get("INFO");
                                            info = info.replace("\t","\t-");

                                            resultInfo.append(""+info);
                                        }
                                    }

                                    if(hasWarning){
                                        String info = (String) checkResourceResultMap.get("WARNINFO");
                                        info = info.replace("\t","\t-");

                                        resultInfo.append(""+info);
                                    }

                                    String importLog = apiUtil.onlyUpdateStreamApiByTargetUid(apiTableList, resourceUtil,
                                            mainApiSetting, targetApiUid, isExcludeResource);
                                    resultInfo.append(importLog);

                                    // The diff key joins categoryuid and api name with no
                                    // separator: "STREAMAPI:" + "C1" + "A" gives "STREAMAPI:C1A".
                                    String diffString = diffColumnMap.get("STREAMAPI"+":"+categoryuid+targetApiName);
                                    if(diffString != null){
                                        resultInfo.append(diffString);
                                    }
                                    apiUtil.commit();
                                    dbJobNameMap.put(apiFullName, targetApiUid);
                                    putToFileNameMap(resourceUtil.getJobNameMap());
                                } else {
                                    resultInfo.append("-Api ["+apiFullName + "]\n\tYou don't have the api permission.\n\n");

                                }
                            }
                        } else {
                            resultInfo.append("-Please input api name.\n\n");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultInfo.append("-Api [" + apiFullName + "]\n\tError, Exception : " + e.getMessage() + "\n");
                    apiUtil.rollback(sp);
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
                    con.setAutoCommit(true);
                    con.close();
                }
            } catch(SQLException e) {
            }
        }

        return resultMap;
    }

    /**
     * For each parent uid listed in depJobUidList, copies the parent's JobDependencyRule rows that
     * point at jobUid into the database, skipping rows already present. A null or empty list does
     * nothing. Parents absent from jobTableMap are skipped.
     */
    private void checkDependencyRule(ImportJobUtil jobDBUtil, String jobUid, List<String> depJobUidList, Map<String, List<TableVO>> jobTableMap){
        if(depJobUidList==null || depJobUidList.size()==0){
            return;
        }
        for(String parentUid : depJobUidList){
            List<TableVO> tables = jobTableMap.get(parentUid);
            if(tables==null){
                continue;
            }
            for(TableVO table : tables){
                String tableName = table.getTableName();

                if("JobDependencyRule".equals(table.getTableName())){
                    for(RowVO row : table.getRow()){
                        Map<String, String> columns = row.getMapColumns();
                        String depjobuid = columns.get("depjobuid");
                        if(jobUid.equals(depjobuid)){
                            if(!jobDBUtil.checkRecordIsExist(tableName, columns)){
                                jobDBUtil.insertTable(tableName, columns);
                            }
                        }
                    }
                    // Only the first JobDependencyRule table of each parent is read.
                    break;
                }
            }
        }
    }

}
