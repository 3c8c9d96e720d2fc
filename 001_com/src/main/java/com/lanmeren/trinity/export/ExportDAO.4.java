package com.lanmeren.trinity.export;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBFileSourceCategory;
import com.lanmeren.trinity.db.IDBFileSourceRelation;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobDependencyRule;
import com.lanmeren.trinity.db.IDBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobStepDMVersion;
import com.lanmeren.trinity.db.IDBJobStepVersion;
import com.lanmeren.trinity.db.IDBJobStream;
import com.lanmeren.trinity.db.IDBJobStreamVersion;
import com.lanmeren.trinity.db.IDBJobVersion;
import com.lanmeren.trinity.db.IDBWorkingCalendar;
import com.lanmeren.trinity.db.IDBWorkingCalendarList;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBFileSourceCategory;
import com.lanmeren.trinity.db.impl.DBFileSourceRelation;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobDependencyRule;
import com.lanmeren.trinity.db.impl.DBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobStepDMVersion;
import com.lanmeren.trinity.db.impl.DBJobStepVersion;
import com.lanmeren.trinity.db.impl.DBJobStream;
import com.lanmeren.trinity.db.impl.DBJobStreamVersion;
import com.lanmeren.trinity.db.impl.DBJobVersion;
import com.lanmeren.trinity.db.impl.DBWorkingCalendar;
import com.lanmeren.trinity.db.impl.DBWorkingCalendarList;
import com.lanmeren.trinity.export.vo.ColumnVO;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.AgentResource;
import com.lanmeren.trinity.export.vo.resource.AliasResource;
import com.lanmeren.trinity.export.vo.resource.BusEntityVariableResource;
import com.lanmeren.trinity.export.vo.resource.CategoryVariableResource;
import com.lanmeren.trinity.export.vo.resource.ConnectionResource;
import com.lanmeren.trinity.export.vo.resource.DomainResource;
import com.lanmeren.trinity.export.vo.resource.ExcludeFrequencyResource;
import com.lanmeren.trinity.export.vo.resource.FileSourceResource;
import com.lanmeren.trinity.export.vo.resource.FrequencyResource;
import com.lanmeren.trinity.export.vo.resource.GroupResource;
import com.lanmeren.trinity.export.vo.resource.MetaDatabaseResource;
import com.lanmeren.trinity.export.vo.resource.MutexResource;
import com.lanmeren.trinity.export.vo.resource.NotificationResource;
import com.lanmeren.trinity.export.vo.resource.PermissionResource;
import com.lanmeren.trinity.export.vo.resource.PluginletResource;
import com.lanmeren.trinity.export.vo.resource.ResourceElement;
import com.lanmeren.trinity.export.vo.resource.RoleResource;
import com.lanmeren.trinity.export.vo.resource.UserResource;
import com.lanmeren.trinity.export.vo.resource.WorkingCalendarResource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Collects export tables for jobs and their related resources over one JDBC connection. The UID
 * sets and resource objects keep growing over the instance's lifetime, so later calls see what
 * earlier calls added.
 */
public class ExportDAO {
    private Connection conn;
    private Map<String, String> fullNameMap = new HashMap<String, String>();
    /**
     * Holds every dependency UID reached so far. It also serves as the visited set that stops
     * recursion on cyclic dependency rules.
     */
    private Set<String> jobDepUidSet = new HashSet<String>();
    private Set<String> jobStreamUidSet = new HashSet<String>();
    /**
     * Union of dependency UIDs, stream UIDs and referenced-job UIDs from every call, not just the
     * current one.
     */
    private Set<String> allDepJobAneStreamJobUidSet = new HashSet<String>();
    private ConnectionResource connectionRes = new ConnectionResource();
    private DomainResource domainRes = new DomainResource();
    private FileSourceResource filesourceRes = new FileSourceResource();
    private FrequencyResource frequencyRes = new FrequencyResource();
    private WorkingCalendarResource wcalendarRes = new WorkingCalendarResource();
    private MutexResource mutexRes = new MutexResource();
    private AgentResource agentRes = new AgentResource();
    private ExcludeFrequencyResource excFreqRes = new ExcludeFrequencyResource();
    private AliasResource aliasRes = new AliasResource();
    private BusEntityVariableResource beVarRes = new BusEntityVariableResource();
    private PermissionResource permissionRes = new PermissionResource();
    private RoleResource roleRes = new RoleResource();
    private UserResource userRes = new UserResource();
    private GroupResource groupRes = new GroupResource();
    private NotificationResource notificationRes = new NotificationResource();
    private MetaDatabaseResource metaDBRes = new MetaDatabaseResource();
    private CategoryVariableResource catVarRes = new CategoryVariableResource();
    private PluginletResource pluginletRes = new PluginletResource();

    /**
     * Overwritten by every getVersionJob call, so it holds the values of the last job version
     * read.
     */
    private String agentUid;
    private String domainUid;


    /**
     * Returns an empty list when the file source has no relation record. Otherwise it returns the
     * relation table followed by its category table.
     */
    private List<TableVO> getFilesourceRelationAndCategory(String fsUid) throws SQLException {
        List<TableVO> retList = new ArrayList<TableVO>();

        Map<String, Object> record = new HashMap<String, Object>();
        IDBFileSourceRelation dbFileSourceRelation = new DBFileSourceRelation();
        dbFileSourceRelation.getRecordsByfsUid(conn, fsUid, record);

        if(record.size() != 0) {
            TableVO table = new TableVO();
            table.setTableName("FileSourceRelation");

            RowVO dvRow = new RowVO();
            for(int i = 0; i < IDBFileSourceRelation.COLUMN_NAMES.length; ++i) {
                dvRow.addColumn(new ColumnVO(IDBFileSourceRelation.COLUMN_NAMES[i], record.get(IDBFileSourceRelation.COLUMN_NAMES[i])));
            }
            table.addRow(dvRow);
            retList.add(table);

            // The category is looked up only through the relation row. A file source with no
            // relation therefore exports no category.
            String fsCateUid = (String)record.get("FSCategoryUID");
            retList.add(getFilesourceCategory(fsCateUid));
        }

        return retList;
    }

    /**
     * Always yields one row. If the category is not found, every column value is null because the
     * map lookups miss.
     */
    private TableVO getFilesourceCategory(String fsCategoryUid) throws SQLException {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBFileSourceCategory dbFileSourceCategory = new DBFileSourceCategory();
        dbFileSourceCategory.getRecord(conn, fsCategoryUid, record);
        TableVO table = new TableVO();
        table.setTableName("FileSourceCategory");
        RowVO row = new RowVO();
        for(int i = 0; i < IDBFileSourceCategory.COLUMN_NAMES.length; ++i) {
            row.addColumn(new ColumnVO(IDBFileSourceCategory.COLUMN_NAMES[i], record.get(IDBFileSourceCategory.COLUMN_NAMES[i])));
        }
        table.addRow(row);
        return table;
    }

    /**
     * Adds each calendar at most once. UIDs already present in wcalendarRes are skipped, so
     * repeated calls add nothing twice.
     */
    public void initWorkingCalendar(Set<String> wcUids) throws SQLException {
        if (wcUids.size() == 0) {
            return;
        }
        for (String wcUid : wcUids) {
            // "SYSTEMDAY" is compared after trimming, so padded variants of it are skipped as
            // well.
            if (!wcalendarRes.isExistUid(wcUid) && !"SYSTEMDAY".equals(wcUid.trim())) {
                List<TableVO> tableList = new ArrayList<TableVO>();
                TableVO table = new TableVO();
                table.setTableName("WorkingCalendar");
                Map<String, Object> record = new HashMap<String, Object>();
                IDBWorkingCalendar dbWorkingCalendar = new DBWorkingCalendar();
                dbWorkingCalendar.getRecord(conn, wcUid, record);
                RowVO dvRow = new RowVO();
                for (int i = 0; i < IDBWorkingCalendar.COLUMN_NAMES.length; ++i) {
                    dvRow.addColumn(new ColumnVO(IDBWorkingCalendar.COLUMN_NAMES[i], record.get(IDBWorkingCalendar.COLUMN_NAMES[i])));
                }
                table.addRow(dvRow);
                tableList.add(table);
                // Order matters to consumers of the list: the calendar header row comes first,
                // then its list entries.
                tableList.add(getWorkingCalendarList(wcUid));
                wcalendarRes.add(wcUid, tableList);
            }
        }
    }

    /**
     * A calendar with no list records gives a table with no rows, not null.
     */
    private TableVO getWorkingCalendarList(String wcUid) throws SQLException {
        TableVO table = new TableVO();
        table.setTableName("WorkingCalendarList");
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBWorkingCalendarList dbWorkingCalendarList = new DBWorkingCalendarList();
        dbWorkingCalendarList.getRecords(conn, wcUid, records);
        for (Map<String, Object> record : records) {
            RowVO row = new RowVO();
            for (int i = 0; i < IDBWorkingCalendarList.COLUMN_NAMES.length; i++) {
                row.addColumn(new ColumnVO(IDBWorkingCalendarList.COLUMN_NAMES[i], record.get(IDBWorkingCalendarList.COLUMN_NAMES[i])));
            }
            table.addRow(row);
        }
        return table;


    }

    /**
     * Convenience form. Passing null for both caller sets means nothing is merged when a relation
     * flag is false.
     */
    public List<Map<String, String>> getDependencyJobAndStreamJob(String jobUid, boolean relationsJobDependency,
                                                                  boolean relationsJobStream, boolean isLastVersion) throws SQLException {
        return getDependencyJobAndStreamJob(jobUid, relationsJobDependency, null,
            relationsJobStream, null, isLastVersion);
    }

    /**
     * With a relation flag set, the related jobs are walked in the database, using the last stored
     * version or the current rules. With it cleared, the caller-supplied set, if any, is merged
     * instead. Each map returned has EntityUid, CategoryUid, JobUid, EntityName, CategoryName,
     * JobName and JobType.
     */
    public List<Map<String, String>> getDependencyJobAndStreamJob(String jobUid, boolean relationsJobDependency, Set<String> depJobUidSet,
                                                                  boolean relationsJobStream, Set<String> streamJobUidSet, boolean isLastVersion) throws SQLException {
        List<Map<String, String>> retList = new ArrayList<Map<String, String>>();
        if (relationsJobDependency) {
            if (isLastVersion)
                getDepLastVersionRecords(jobUid);
            else
                getDepRecords(jobUid);
        }
        else {
            if (depJobUidSet != null)
                jobDepUidSet.addAll(depJobUidSet);
        }
        if (relationsJobStream) {
            if (isLastVersion)
                getStreamLastVersionRecords(jobUid);
            else
                getStreamRecords(jobUid);
        }
        else {
            if (streamJobUidSet != null)
                jobStreamUidSet.addAll(streamJobUidSet);
        }
        IDBJob dbJob = new DBJob();
        IDBJobFlow dbJobFlow = new DBJobFlow();
        IDBJobDAG dbJobDAG = new DBJobDAG();
        // Includes the seed job for now, so that its own RefJobUID is collected in the loop below.
        // It is removed again afterwards.
        allDepJobAneStreamJobUidSet.addAll(jobDepUidSet);
        allDepJobAneStreamJobUidSet.addAll(jobStreamUidSet);
        allDepJobAneStreamJobUidSet.add(jobUid);

        Set<String> newAddSet = new HashSet<String>();
        // Only one level of references is followed. A UID added through RefJobUID is not itself
        // checked for a further reference.
        for (String jUid : allDepJobAneStreamJobUidSet) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbJob.getRecord(conn, jUid, record);
            if(record.size() == 0) {
                continue;
            }
            String jobType = (String)record.get("JobType");
            // For type "L", RefJobUID names another job, which is exported alongside. Null or
            // blank references are ignored.
            if ("L".equals(jobType)) {
                String refJobUID = (String) record.get("RefJobUID");
                if (refJobUID != null && !refJobUID.trim().isEmpty()) {
                    newAddSet.add(refJobUID);
                }
            }
        }
        // Merged after the loop, because adding to a HashSet while iterating it would throw
        // ConcurrentModificationException.
        allDepJobAneStreamJobUidSet.addAll(newAddSet);
        // The seed job is never listed among its own related jobs, even though it stays in the
        // referenced set of an earlier call.
        allDepJobAneStreamJobUidSet.remove(jobUid);

        // Each UID is looked up in the job, flow and DAG tables in turn. A UID missing from one
        // table is skipped there and may still match another, so one UID can produce entries from
        // more than one table.
        for (String jUid : allDepJobAneStreamJobUidSet) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbJob.getRecord(conn, jUid, record);
            if(record.size() == 0) {
                continue;
            }
            String jobName = (String)record.get("JobName");
            String cateUid = (String)record.get("CategoryUID");
            String jobType = (String)record.get("JobType");

            // Job type "1" is reported as "J". All other job types pass through unchanged.
            if("1".equals(jobType))
                jobType = "J";

            record.clear();
            IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
            // If the category is not found, EntityUid, EntityName and CategoryName are stored as
            // null.
            dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
            String eUid = (String)record.get("BusEntityUID");
            String cateName = (String)record.get("CategoryName");
            String bName = (String)record.get("BusEntityName");
            Map<String, String> map = new HashMap<String, String>();
            map.put("EntityUid", eUid);
            map.put("CategoryUid", cateUid);
            map.put("JobUid", jUid);
            map.put("EntityName", bName);
            map.put("CategoryName", cateName);
            map.put("JobName", jobName);
            map.put("JobType", jobType);
            retList.add(map);
        }

        for (String jUid : allDepJobAneStreamJobUidSet) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbJobFlow.getRecord(conn, jUid, record);
            if(record.size() == 0) {
                continue;
            }
            String jobName = (String)record.get("FlowName");
            String cateUid = (String)record.get("CategoryUID");

            record.clear();
            IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
            dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
            String eUid = (String)record.get("BusEntityUID");
            String cateName = (String)record.get("CategoryName");
            String bName = (String)record.get("BusEntityName");
            Map<String, String> map = new HashMap<String, String>();
            map.put("EntityUid", eUid);
            map.put("CategoryUid", cateUid);
            map.put("JobUid", jUid);
            map.put("EntityName", bName);
            map.put("CategoryName", cateName);
            map.put("JobName", jobName);
            // Flows have no job type column, so they are tagged "F". DAGs below are tagged "D".
            map.put("JobType", "F");
            retList.add(map);
        }

        for (String jUid : allDepJobAneStreamJobUidSet) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbJobDAG.getRecord(conn, jUid, record);
            if(record.size() == 0) {
                continue;
            }
            String jobName = (String)record.get("DAGName");
            String cateUid = (String)record.get("CategoryUID");
            record.clear();
            IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
            dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
            String eUid = (String)record.get("BusEntityUID");
            String cateName = (String)record.get("CategoryName");
            String bName = (String)record.get("BusEntityName");
            Map<String, String> map = new HashMap<String, String>();
            map.put("EntityUid", eUid);
            map.put("CategoryUid", cateUid);
            map.put("JobUid", jUid);
            map.put("EntityName", bName);
            map.put("CategoryName", cateName);
            map.put("JobName", jobName);
            map.put("JobType", "D");
            retList.add(map);
        }

        return retList;
    }

    /**
     * Depth-first walk of dependency rules. A UID is marked as seen before recursing, so A->B->A
     * stops at the second A instead of recursing forever.
     */
    private void getDepRecords(String jobUid) throws SQLException {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobDependencyRule dbJobDependencyRule = new DBJobDependencyRule();
        dbJobDependencyRule.getRecords(conn, jobUid, records);
        if(records.size() == 0) {
            return;
        } else {
            for(Map<String, Object> record : records) {
                String depJobUid = (String)record.get("DepJobUID");
                if (jobDepUidSet.contains(depJobUid))
                    continue;
                else {
                    jobDepUidSet.add(depJobUid);
                    getDepRecords(depJobUid);
                    initNameMapByUid(depJobUid);
                }
            }
        }
    }

    /**
     * Same walk as getDepRecords, but over the rules stored with each job's last version.
     */
    private void getDepLastVersionRecords(String jobUid) throws SQLException {
        String jobVersionUid = "";
        try {
            jobVersionUid = getJobLastVersionUID(jobUid);
        }
        catch(Exception e) {
            // Any failure to resolve the last version silently ends this branch. Dependencies seen
            // earlier are kept.
            return;
        }
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobDependencyRuleVersion dbJobDependencyRule = new DBJobDependencyRuleVersion();
        dbJobDependencyRule.getRecords(conn, null, null, records, jobVersionUid);
        if(records.size() == 0) {
            return;
        } else {
            for(Map<String, Object> record : records) {
                String depJobUid = (String)record.get("DepJobUID");
                if (jobDepUidSet.contains(depJobUid))
                    continue;
                else {
                    jobDepUidSet.add(depJobUid);
                    getDepLastVersionRecords(depJobUid);
                    initNameMapByUid(depJobUid);
                }
            }
        }
    }

    private void getStreamRecords(String jobUid) throws SQLException {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobStream dbJobStream = new DBJobStream();
        dbJobStream.getRecords(conn, jobUid, records);
        if(records.size() == 0) {
            return;
        } else {
            for(Map<String, Object> record : records) {
                String streamJobUid = (String)record.get("StreamJobUID");
                if (jobStreamUidSet.contains(streamJobUid))
                    continue;
                else {
                    jobStreamUidSet.add(streamJobUid);
                    getStreamRecords(streamJobUid);
                    initNameMapByUid(streamJobUid);
                    initNameMapByFlowUid(streamJobUid);
                    initNameMapByDAGUid(streamJobUid);
                }
            }
        }
    }

    /**
     * The stream UID may belong to a job or to a flow. The job's last version is tried first, and
     * the flow's is used only if that gave an empty UID.
     */
    private void getStreamLastVersionRecords(String jobUid) throws SQLException {
        String jobVersionUid = "";
        try {
            jobVersionUid = getJobLastVersionUID(jobUid);
        }
        catch(Exception e) {
            // not a job; falls back to the flow's last version below
        }
        // An empty UID from a successful job lookup also falls through to the flow lookup.
        if (jobVersionUid.isEmpty()) {
            try {
                jobVersionUid = getFlowLastVersionUID(jobUid);
            } catch(Exception e) {
                return;
            }
        }
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobStreamVersion dbJobStreamVersion = new DBJobStreamVersion();
        dbJobStreamVersion.getRecords(conn, null, null, records, jobVersionUid);
        if(records.size() == 0) {
            return;
        } else {
            for(Map<String, Object> record : records) {
                String streamJobUid = (String)record.get("StreamJobUID");
                if (jobStreamUidSet.contains(streamJobUid))
                    continue;
                else {
                    jobStreamUidSet.add(streamJobUid);
                    getStreamLastVersionRecords(streamJobUid);
                    initNameMapByUid(streamJobUid);
                    initNameMapByFlowUid(streamJobUid);
                    initNameMapByDAGUid(streamJobUid);
                }
            }
        }
    }

    //Report VO preparing...
    public ResourceElement getResourceTable() {
        // Hands over the resources gathered by all calls so far. Call it after the init and get
        // methods have run.
        ResourceElement re = new ResourceElement();
        re.setConnectionRes(connectionRes);
        re.setDomainRes(domainRes);
        re.setFilesourceRes(filesourceRes);
        re.setFrequencyRes(frequencyRes);
        re.setWcalendarRes(wcalendarRes);
        re.setMutexRes(mutexRes);
        re.setAgentRes(agentRes);
        re.setExcFreqRes(excFreqRes);
        re.setAliasRes(aliasRes);
        re.setUserRes(userRes);
        re.setRoleRes(roleRes);
        re.setPermissionRes(permissionRes);
        re.setBeVarRes(beVarRes);
        re.setGroupRes(groupRes);
        re.setNotificationRes(notificationRes);
        re.setMetadatabaseRes(metaDBRes);
        re.setCategoryVarRes(catVarRes);
        re.setPluginletRes(pluginletRes);
        return re;
    }

    /**
     * Reads a job version record but emits it with IDBJob columns under table name "Job", so it
     * exports as a current job row. Version columns outside IDBJob.COLUMN_NAMES are dropped.
     */
    public TableVO getVersionJob(String jobVersionUid) throws SQLException {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobVersion dbJobVersion = new DBJobVersion();
        dbJobVersion.getRecord(conn, jobVersionUid, record);
        String jobUid = (String)record.get("JobUID");
        TableVO table = new TableVO();
        table.setTableName("Job");
        RowVO row = new RowVO();
        for(int i = 0; i < IDBJob.COLUMN_NAMES.length; ++i) {
            row.addColumn(new ColumnVO(IDBJob.COLUMN_NAMES[i], record.get(IDBJob.COLUMN_NAMES[i])));
            // Side effect: remembers the job's agent and domain UIDs in fields for later use.
            if ("AgentUID".equals(IDBJob.COLUMN_NAMES[i])) {
                agentUid = (String)record.get(IDBJob.COLUMN_NAMES[i]);
            }
            else if("DomainUID".equals(IDBJob.COLUMN_NAMES[i])) {
                domainUid = (String)record.get(IDBJob.COLUMN_NAMES[i]);
            }
        }
        table.addRow(row);

        String jobName = (String)record.get("JobName");
        String cateUid = (String)record.get("CategoryUID");
        record.clear();
        IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
        dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
        String busName = (String)record.get("BusEntityName");
        String cateName = (String)record.get("CategoryName");
        // Key is the live job UID, not the version UID. Example: entity "Sales", category "Daily"
        // and job "Load" give "Sales::Daily::Load". A missing category yields "null::null::Load"
        // through string concatenation.
        fullNameMap.put(jobUid, busName + "::" + cateName + "::" + jobName);
        return table;
    }

    /**
     * Converts stored step versions into plain "JobStep" rows for the given job. No version
     * produces an empty table.
     */
    public TableVO getJobStepVersion(String jobVersionUid, String jobUid) throws SQLException {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBJobStepVersion dbJobStepVersion = new DBJobStepVersion();
        dbJobStepVersion.getRecords(conn, null, null, records, jobVersionUid);
        TableVO table = new TableVO();
        table.setTableName("JobStep");
        for(Map<String, Object> record : records) {
            RowVO row = new RowVO();
            for(int i = 0; i < IDBJobStepVersion.COLUMN_NAMES.length; ++i) {
                // The version key is dropped so the row matches the current step layout.
                if ("JobStepVersionUID".equals(IDBJobStepVersion.COLUMN_NAMES[i]))
                    continue;
                // The version link is replaced by the live job UID passed in, in the same column
                // position.
                if ("JobVersionUID".equals(IDBJobStepVersion.COLUMN_NAMES[i])) {
                    row.addColumn(new ColumnVO("JobUID", jobUid));
                }
                else {
                    row.addColumn(new ColumnVO(IDBJobStepVersion.COLUMN_NAMES[i], record.get(IDBJobStepVersion.COLUMN_NAMES[i])));
                }
            }
            table.addRow(row);
        }
        return table;
    }

    /**
     * Emits one DM row per step version that has a DM record. Steps without one are skipped.
     */
    public TableVO getJobStepDMVersion(String jobVersionUid) throws SQLException {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        // A single map is reused for every step. It is cleared after each match so values from one
        // step cannot leak into the next.
        Map<String, Object> record = new HashMap<String, Object>();

        IDBJobStepVersion dbJobStepVersion = new DBJobStepVersion();
        dbJobStepVersion.getRecords(conn, null, null, records, jobVersionUid);

        IDBJobStepDMVersion dbJobStepDMVersion = new DBJobStepDMVersion();
        TableVO table = new TableVO();
        table.setTableName("JobStepDM");
        for(Map<String, Object> stepRec : records) {
            String stepUidVersion = (String) stepRec.get("JobStepVersionUID");
            String stepUid = (String) stepRec.get("StepUID");
            dbJobStepDMVersion.getRecord(conn, stepUidVersion, record);
            if (record.size() != 0) {
                RowVO row = new RowVO();
                for (int i = 0; i < IDBJobStepDMVersion.COLUMN_NAMES.length; ++i) {
                    // The DM row is keyed back to the live StepUID instead of the step version
                    // UID.
                    if ("JobStepVersionUID".equals(IDBJobStepDMVersion.COLUMN_NAMES[i])) {
                        row.addColumn(new ColumnVO("StepUID", stepUid));
                    } else {
                        row.addColumn(new ColumnVO(IDBJobStepDMVersion.COLUMN_NAMES[i], record.get(IDBJobStepDMVersion.COLUMN_NAMES[i])));
                    }
                }
                table.addRow(row);
                record.clear();
            }
        }
        return table;
    }
}
