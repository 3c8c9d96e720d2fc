package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBExcludeFrequency;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBExcludeFrequency;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-run import state. It records which referenced resources (agents, virtual agents, exclude
 * frequencies) have already been handled, so each one is written at most once per import, however
 * many imported objects refer to it.
 */
public class ImportUtil {

    /**
     * Message produced the first time a resource was handled, keyed by a kind prefix plus uid (for
     * example "Agent" + uid). Repeat requests for the same resource get this same text back.
     */
    protected Map<String, String> resourceObjectMsg = new HashMap<String, String>();
    /**
     * Keys of resources handled in insert mode. The kind prefix keeps an agent and an exclude
     * frequency that share a uid from colliding.
     */
    protected List<String> alreadyInsert = new ArrayList<String>();
    protected List<String> alreadyUpdate = new ArrayList<String>();
    protected IDBBusEntity dbBusEntity = new DBBusEntity();
    protected IDBJobCategory dbJobCategory = new DBJobCategory();
    protected IDBJob dbJob = new DBJob();
    protected IDBJobFlow dbJobFlow = new DBJobFlow();
    protected IDBJobDAG dbJobDAG = new DBJobDAG();
    protected IDBFrequency dbFrequency = new DBFrequency();
    protected IDBExcludeFrequency dbExcludeFrequency = new DBExcludeFrequency();
    protected Connection con;
    protected boolean isResourceByUUID;
    protected CheckAccessRight accessRight;

    /**
     * These flags make each permission-denied message appear once per instance. After that the
     * same check returns an empty string, so the combined log does not repeat it for every
     * reference.
     */
    private boolean isFirstImportResAgent = true;
    private boolean isFirstImportResExcFreq = true;
    private boolean isFirstImportResVAgent = true;

    /**
     * Imports the agent with the given uid according to the agent mode in opt. Returns a log
     * fragment, or the cached fragment if this uid was already handled in the same mode.
     */
    public String checkAgentResource(ImportXMLUtil resourceUtil,
                                     OptionSetting opt, String agentUid) {
        StringBuffer sb = new StringBuffer();
        // Either add or modify right is enough to continue. The chosen mode is not checked against
        // the specific right here.
        if ((!accessRight.checkAddRight("function-jcsagent"))
                && (!accessRight.checkModifyRight("function-jcsagent"))) {
            if (isFirstImportResAgent) {
                isFirstImportResAgent = false;
                return "\t-You don't have permission to add/update jcs agent.\n";
            } else {
                return "";
            }
        }
        Integer type = opt.getAgentMode();
        List<TableVO> tables = resourceUtil.getAgent(agentUid);
        if (OptionSetting.OVERWRITE == type) {
            if (alreadyUpdate.contains("Agent" + agentUid)) {
                return resourceObjectMsg.get("Agent" + agentUid);
            }
            sb.append(overwriteAgent(tables, agentUid));
            alreadyUpdate.add("Agent" + agentUid);
        } else if (OptionSetting.NO_CHANGE == type) {
            return "";
        } else {
            if (alreadyInsert.contains("Agent" + agentUid)) {
                return resourceObjectMsg.get("Agent" + agentUid);
            }
            sb.append(insertAgent(tables, agentUid));
            alreadyInsert.add("Agent" + agentUid);
        }
        // The message is cached even when it is empty, so a later call for this uid returns the
        // same empty text.
        resourceObjectMsg.put("Agent" + agentUid, sb.toString());
        return sb.toString();
    }

    /**
     * Same flow as checkAgentResource, but with the virtual-agent mode and "VAgent" cache keys. It
     * shares the agent permission check.
     */
    public String checkVAgentResource(ImportXMLUtil resourceUtil,
                                      OptionSetting opt, String vAgentUid) {
        StringBuffer sb = new StringBuffer();
        if ((!accessRight.checkAddRight("function-jcsagent"))
                && (!accessRight.checkModifyRight("function-jcsagent"))) {
            if (isFirstImportResVAgent) {
                isFirstImportResVAgent = false;
                return "\t-You don't have permission to add/update virtual agent.\n";
            } else {
                return "";
            }
        }

        Integer type = opt.getvAgentMode();
        List<TableVO> tables = resourceUtil.getVAgent(vAgentUid);
        if (OptionSetting.OVERWRITE == type) {
            if (alreadyUpdate.contains("VAgent" + vAgentUid)) {
                return resourceObjectMsg.get("VAgent" + vAgentUid);
            }
            sb.append(overwriteVAgent(tables, vAgentUid));
            alreadyUpdate.add("VAgent" + vAgentUid);
        } else if (OptionSetting.NO_CHANGE == type) {
            return "";
        } else {
            if (alreadyInsert.contains("VAgent" + vAgentUid)) {
                return resourceObjectMsg.get("VAgent" + vAgentUid);
            }
            sb.append(insertVAgent(tables, vAgentUid));
            alreadyInsert.add("VAgent" + vAgentUid);
        }
        resourceObjectMsg.put("VAgent" + vAgentUid, sb.toString());
        return sb.toString();
    }

    /**
     * Same flow as the agent check, except that exclude frequencies need the admin role instead of
     * add/modify rights.
     */
    public String checkExcFrequencyResource(ImportXMLUtil resourceUtil,
                                            OptionSetting opt, String excFreqUid) {
        StringBuffer sb = new StringBuffer();
        if (!accessRight.isAdminRole()) {
            if (isFirstImportResExcFreq) {
                isFirstImportResExcFreq = false;
                return "\t-You don't have permission to add/update exclude frequency.\n";
            } else {
                return "";
            }
        }
        Integer type = opt.getExFrequencyMode();
        List<TableVO> tables = resourceUtil.getExcFrequency(excFreqUid);
        if (OptionSetting.OVERWRITE == type) {
            if (alreadyUpdate.contains("ExcFreq" + excFreqUid)) {
                return resourceObjectMsg.get("ExcFreq" + excFreqUid);
            }
            sb.append(overwriteExcludeFrequency(tables, excFreqUid,
                    resourceUtil, opt));
            alreadyUpdate.add("ExcFreq" + excFreqUid);
        } else if (OptionSetting.NO_CHANGE == type) {
            return "";
        } else {
            if (alreadyInsert.contains("ExcFreq" + excFreqUid)) {
                return resourceObjectMsg.get("ExcFreq" + excFreqUid);
            }
            sb.append(insertExcludeFrequency(tables, excFreqUid, resourceUtil,
                    opt));
            alreadyInsert.add("ExcFreq" + excFreqUid);
        }
        resourceObjectMsg.put("ExcFreq" + excFreqUid, sb.toString());
        return sb.toString();
    }

    /**
     * Adds one exclude frequency and its JobExclude, JobFlowExclude, JobDAGExclude and FreqExclude
     * link rows. A link whose target cannot be found is skipped and logged rather than failing the
     * whole import. Returns "already exist"/"duplicate" text without writing anything, or the
     * success line followed by the skip log.
     */
    private String insertExcludeFrequency(List<TableVO> tables, String uid,
                                          ImportXMLUtil resourceUtil, OptionSetting opt) {
        // One map is reused for every lookup. Each lookup fills it, so it is cleared before each
        // call, and size 0 is read as "not found".
        Map<String, Object> record = new HashMap<String, Object>();
        try {
            StringBuffer applyLog = new StringBuffer();
            // UIDs of referenced objects that do not exist; their rows are skipped
            List<String> continueUIDList = new ArrayList<String>();
            Map<String, Map<String, String>> fileJobNameMap = resourceUtil
                    .getJobNameMap();
            String name = "";
            String excfrequid = "";
            // UUID mode keeps the file's uids. The exclude frequency and every referenced object
            // must exist under exactly those uids.
            if (isResourceByUUID) {
                dbExcludeFrequency.getRecord(con, uid, record);
                if (record.size() != 0) {
                    name = record.get("ExcludeFrequencyName").toString();
                    return "\t-Exclude frequency [" + name
                            + "] already exist, can not be add.\n";
                }
                // The name becomes known only inside this loop, so the name-duplicate check has to
                // wait until after it.
                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("ExcludeFrequency".equals(tableName)) {
                        // Only the first row of the ExcludeFrequency table supplies the name.
                        name = table.getRow().get(0).getMapColumns()
                                .get("excludefrequencyname");
                        continue;
                    }
                    if ("JobExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String jobuid = row.getMapColumns().get("jobuid");
                            record.clear();
                            dbJob.getRecord(con, jobuid, record);
                            // A missing job is reported by its business-entity, category and job
                            // names, taken from the file's name map, because the database has no
                            // record to name it from.
                            if (record.size() == 0) {
                                Map<String, String> nameMap = fileJobNameMap
                                        .get(jobuid);
                                String bName = nameMap.get("BusEntityName");
                                String cName = nameMap.get("CategoryName");
                                String jName = nameMap.get("JobName");
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                            }
                        }
                        continue;
                    }
                    if ("JobFlowExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String flowuid = row.getMapColumns().get("jobflowuid");
                            record.clear();
                            dbJobFlow.getRecord(con, flowuid, record);
                            if (record.size() == 0) {
                                Map<String, String> nameMap = fileJobNameMap
                                        .get(flowuid);
                                String bName = nameMap.get("BusEntityName");
                                String cName = nameMap.get("CategoryName");
                                String jName = nameMap.get("JobName");
                                continueUIDList.add(flowuid);
                                applyLog.append("\t-Apply Flow [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                            }
                        }
                        continue;
                    }
                    if ("JobDAGExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String daguid = row.getMapColumns().get("jobdaguid");
                            record.clear();
                            dbJobDAG.getRecord(con, daguid, record);
                            if (record.size() == 0) {
                                Map<String, String> nameMap = fileJobNameMap
                                        .get(daguid);
                                String bName = nameMap.get("BusEntityName");
                                String cName = nameMap.get("CategoryName");
                                String jName = nameMap.get("JobName");
                                continueUIDList.add(daguid);
                                applyLog.append("\t-Apply DAG [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                            }
                        }
                        continue;
                    }
                    if ("FreqExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String frequid = row.getMapColumns().get("frequencyuid");
                            String freqName = row.getMapColumns().get("frequencyname");
                            record.clear();
                            dbFrequency.getRecord(con, frequid, record);
                            if (record.size() == 0) {
                                continueUIDList.add(frequid);
                                applyLog.append("\t-Apply Frequency [" + freqName
                                        + "] not exist.\n");
                            }
                        }
                        continue;
                    }
                }
                record.clear();
                dbExcludeFrequency.getRecordByName(con, name, record);
                if (record.size() != 0) {
                    return "\t-Exclude frequency [" + name
                            + "] name duplicate, can not be add.\n";
                } else {
                    // The file uid is kept as is; the earlier getRecord check already proved it is
                    // unused.
                    excfrequid = uid;
                }
            } else {
                // Name mode ignores the file's uids for referenced objects. Each job, flow or DAG
                // is located by business-entity name, then category name, then object name.
                for (TableVO table : tables) {
                    String tableName = table.getTableName();
                    if ("ExcludeFrequency".equals(tableName)) {
                        name = table.getRow().get(0).getMapColumns()
                                .get("excludefrequencyname");
                        excfrequid = table.getRow().get(0).getMapColumns()
                                .get("excludefrequencyuid");
                        continue;
                    }
                    if ("JobExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String jobuid = row.getMapColumns().get("jobuid");
                            Map<String, String> nameMap = fileJobNameMap
                                    .get(jobuid);
                            String bName = nameMap.get("BusEntityName");
                            String cName = nameMap.get("CategoryName");
                            String jName = nameMap.get("JobName");
                            record.clear();
                            // Each step of the name chain needs the uid found by the step before
                            // it. The first miss logs the row and skips it.
                            dbBusEntity.getRecordByName(con, bName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String entityUid = (String) record.get("BusEntityUID");
                            record.clear();
                            dbJobCategory.getRecordByNameInEntity(con,
                                    entityUid, cName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String cateUid = (String) record.get("CategoryUID");
                            record.clear();
                            dbJob.getRecordByNameInCategory(con, cateUid,
                                    jName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String dbJobUid = (String) record.get("JobUID");
                            // The row is rewritten in place, so the insert loop below stores the
                            // database uid instead of the file's.
                            row.getMapColumns().put("jobuid", dbJobUid);
                        }
                        continue;
                    }
                    if ("JobFlowExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String flowuid = row.getMapColumns().get("jobflowuid");
                            Map<String, String> nameMap = fileJobNameMap
                                    .get(flowuid);
                            String bName = nameMap.get("BusEntityName");
                            String cName = nameMap.get("CategoryName");
                            String jName = nameMap.get("JobName");
                            record.clear();
                            dbBusEntity.getRecordByName(con, bName, record);
                            if (record.size() == 0) {
                                // Unresolved rows keep their file uid, so that uid is what the
                                // skip check below matches against.
                                continueUIDList.add(flowuid);
                                applyLog.append("\t-Apply flow [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String entityUid = (String) record.get("BusEntityUID");
                            record.clear();
                            dbJobCategory.getRecordByNameInEntity(con,
                                    entityUid, cName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(flowuid);
                                applyLog.append("\t-Apply flow [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String cateUid = (String) record.get("CategoryUID");
                            record.clear();
                            dbJobFlow.getRecordByNameInCategory(con, cateUid,
                                    jName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(flowuid);
                                applyLog.append("\t-Apply flow [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String dbJobFlowUid = (String) record.get("JobFlowUID");
                            row.getMapColumns().put("jobflowuid", dbJobFlowUid);
                        }
                        continue;
                    }
                    if ("JobExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String jobuid = row.getMapColumns().get("jobuid");
                            Map<String, String> nameMap = fileJobNameMap
                                    .get(jobuid);
                            String bName = nameMap.get("BusEntityName");
                            String cName = nameMap.get("CategoryName");
                            String jName = nameMap.get("JobName");
                            record.clear();
                            dbBusEntity.getRecordByName(con, bName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String entityUid = (String) record.get("BusEntityUID");
                            record.clear();
                            dbJobCategory.getRecordByNameInEntity(con,
                                    entityUid, cName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String cateUid = (String) record.get("CategoryUID");
                            record.clear();
                            dbJob.getRecordByNameInCategory(con, cateUid,
                                    jName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(jobuid);
                                applyLog.append("\t-Apply job [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String dbJobUid = (String) record.get("JobUID");
                            row.getMapColumns().put("jobuid", dbJobUid);
                        }
                        continue;
                    }
                    if ("JobDAGExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String daguid = row.getMapColumns().get("jobdaguid");
                            Map<String, String> nameMap = fileJobNameMap
                                    .get(daguid);
                            String bName = nameMap.get("BusEntityName");
                            String cName = nameMap.get("CategoryName");
                            String jName = nameMap.get("JobName");
                            record.clear();
                            dbBusEntity.getRecordByName(con, bName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(daguid);
                                applyLog.append("\t-Apply DAG [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String entityUid = (String) record.get("BusEntityUID");
                            record.clear();
                            dbJobCategory.getRecordByNameInEntity(con,
                                    entityUid, cName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(daguid);
                                applyLog.append("\t-Apply DAG [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String cateUid = (String) record.get("CategoryUID");
                            record.clear();
                            dbJobDAG.getRecordByNameInCategory(con, cateUid,
                                    jName, record);
                            if (record.size() == 0) {
                                continueUIDList.add(daguid);
                                applyLog.append("\t-Apply DAG [" + bName + "::"
                                        + cName + "::" + jName
                                        + "] not exist.\n");
                                continue;
                            }
                            String dbJobDAGUid = (String) record.get("JobDAGUID");
                            row.getMapColumns().put("jobdaguid", dbJobDAGUid);
                        }
                        continue;
                    }
                    if ("FreqExclude".equals(tableName)) {
                        for (RowVO row : table.getRow()) {
                            String freqName = row.getMapColumns().get("frequencyname");
                            String frequid = row.getMapColumns().get("frequencyuid");
                            record.clear();
                            // Frequencies are matched by name alone, with no entity or category
                            // chain.
                            dbFrequency.getRecordByName(con, freqName, record);
                            if (record.size() == 0) {
                                // The file uid is recorded before any rewrite, matching the value
                                // the unresolved row still carries.
                                continueUIDList.add(frequid);
                                applyLog.append("\t-Apply frequency [" + freqName
                                        + "] not exist.\n");
                                continue;
                            }
                            String dbFreqUid = (String) record.get("FrequencyUID");
                            row.getMapColumns().put("frequencyuid", dbFreqUid);
                        }
                        continue;
                    }
                }
                // In name mode an existing name means the object is already there, so the import
                // is rejected as "already exist", not "duplicate".
                record.clear();
                dbExcludeFrequency.getRecordByName(con, name, record);
                if (record.size() != 0) {
                    return "\t-Exclude frequency [" + name
                            + "] already exist, can not be add.\n";
                }
                // If the file's uid is already used by a differently named exclude frequency, a
                // fresh random UUID is generated, so the new record and all its link rows get a
                // unique key.
                record.clear();
                dbExcludeFrequency.getRecord(con, excfrequid, record);
                if (record.size() != 0) {
                    excfrequid = UUID.randomUUID().toString();
                }
            }
            // Insert pass over all tables, including the ExcludeFrequency row itself. It uses the
            // possibly rewritten rows and the final excfrequid.
            for (TableVO table : tables) {
                String tablename = table.getTableName();
                for (RowVO row : table.getRow()) {
                    Map<String, String> columnMap = row.getMapColumns();
                    // A row is skipped when its reference column holds a uid that was logged as
                    // missing. Each table type is checked against its own column.
                    if (("JobExclude"
                            .equals(tablename) && continueUIDList
                            .contains(columnMap.get("jobuid")))
                            || ("JobFlowExclude"
                            .equals(tablename) && continueUIDList
                            .contains(columnMap.get("jobflowuid")))
                            || ("JobDAGExclude"
                            .equals(tablename) && continueUIDList
                            .contains(columnMap.get("jobdaguid")))
                            || ("FreqExclude"
                            .equals(tablename) && continueUIDList
                            .contains(columnMap.get("frequencyuid")))) {
                        continue;
                    }
                    // frequencyname is carried only for lookup and logging. It is removed before
                    // the row reaches insertTable.
                    if ("FreqExclude"
                            .equals(tablename)) {
                        columnMap.remove("frequencyname");
                    }
                    // Only rows that carry the column are repointed. This keeps the parent row and
                    // its link rows on the same final uid, which may differ from the file's.
                    if (columnMap.get("excludefrequencyuid") != null) {
                        columnMap.put("excludefrequencyuid", excfrequid);
                    }
                    // Rows that checkRecordIsExist reports as present are not inserted again.
                    if (!checkRecordIsExist(tablename, columnMap)) {
                        insertTable(tablename, columnMap);
                    }
                }
            }
            // The skip log follows the success line, so a partial import still reads as "add
            // success".
            return "\t+Exclude frequency [" + name + "] add success.\n"
                    + applyLog.toString();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

}
