/*
 * Spring service for jobs: lookup, create, edit, move, copy, duplicate, link and delete,
 * check-out, check-in and lock release, and rollback or restore from stored versions. It also
 * manages a job's execution schedule, note, owners, alert and step statistics. Many public methods
 * follow one pattern: validate the input, check access rights or the check-out lock, open their
 * own JDBC connection from ConnectionUtil, call the injected record-level IDB* objects or DAOs,
 * and close the connection before returning. Rows travel as column-name maps, which the private
 * convert* and set* helpers turn into DTOs and back. Schedule rules and job options are stored as
 * small XML strings built here and parsed back through XMLDataUtility. Edits generally require
 * status 'O' with the caller holding the lock, which inspectCheckOutStatus enforces; the removal
 * used by rollback and restore skips that check and keeps the job's note, owners and access
 * rights.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.IImpactAnalysis;
import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.dao.IMetadataDAO;
import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.db.IDBJobGroupList;
import com.lanmeren.trinity.db.IDBJobNote;
import com.lanmeren.trinity.db.IDBJobOwner;
import com.lanmeren.trinity.db.IDBMutexJob;
import com.lanmeren.trinity.lib.api.jobstep.JobStepAPI;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBBusEntity;
import com.lanmeren.trinity.lib.db.IDBFrequency;
import com.lanmeren.trinity.lib.db.IDBHouseKeepingList;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobAlert;
import com.lanmeren.trinity.lib.db.IDBJobCategory;
import com.lanmeren.trinity.lib.db.IDBJobCheckOutStatus;
import com.lanmeren.trinity.lib.db.IDBJobDAG;
import com.lanmeren.trinity.lib.db.IDBJobDependencyRule;
import com.lanmeren.trinity.lib.db.IDBJobExclude;
import com.lanmeren.trinity.lib.db.IDBJobExecution;
import com.lanmeren.trinity.lib.db.IDBJobFlow;
import com.lanmeren.trinity.lib.db.IDBJobSourceMetaTable;
import com.lanmeren.trinity.lib.db.IDBJobStep;
import com.lanmeren.trinity.lib.db.IDBJobStepDM;
import com.lanmeren.trinity.lib.db.IDBJobStream;
import com.lanmeren.trinity.lib.db.IDBJobTargetMetaTable;
import com.lanmeren.trinity.lib.db.IDBJobVariable;
import com.lanmeren.trinity.lib.db.IDBJobVersionHistory;
import com.lanmeren.trinity.lib.db.IDBMetarelation;
import com.lanmeren.trinity.lib.db.IDBMetarelationmapping;
import com.lanmeren.trinity.lib.db.IDBNotification;
import com.lanmeren.trinity.lib.db.IDBNotificationList;
import com.lanmeren.trinity.lib.db.IDBObjectAlias;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.db.config.DBMetaDataHandler;
import com.lanmeren.trinity.lib.db.impl.DBBusEntity;
import com.lanmeren.trinity.lib.db.impl.DBJobAlert;
import com.lanmeren.trinity.lib.db.impl.DBJobCategory;
import com.lanmeren.trinity.lib.db.impl.DBJobCheckOutStatus;
import com.lanmeren.trinity.lib.db.impl.DBJobStepDM;
import com.lanmeren.trinity.lib.db.impl.DBJobVersionHistory;
import com.lanmeren.trinity.lib.db.impl.DBMetarelation;
import com.lanmeren.trinity.lib.db.impl.DBMetarelationmapping;
import com.lanmeren.trinity.lib.db.impl.DBNotification;
import com.lanmeren.trinity.lib.db.impl.DBNotificationList;
import com.lanmeren.trinity.lib.db.impl.DBUser;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.SearchJobExportExcel;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.AuditingHelper;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DuplicateJobDTO;
import com.lanmeren.trinity.web.model.JobAlertDTO;
import com.lanmeren.trinity.web.model.JobCheckOutStatusDTO;
import com.lanmeren.trinity.web.model.JobCopyDTO;
import com.lanmeren.trinity.web.model.JobDTO;
import com.lanmeren.trinity.web.model.JobExecutionDTO;
import com.lanmeren.trinity.web.model.JobExecutionDateRuleDTO;
import com.lanmeren.trinity.web.model.JobExecutionTimeRuleDTO;
import com.lanmeren.trinity.web.model.JobNoteDTO;
import com.lanmeren.trinity.web.model.JobOwnerDTO;
import com.lanmeren.trinity.web.model.JobStepDTO;
import com.lanmeren.trinity.web.model.JobStepDTOEx;
import com.lanmeren.trinity.web.model.SearchJobResultDTO;
import com.lanmeren.trinity.web.model.StepStatisticDataDTO;
import com.lanmeren.trinity.web.model.SwapJobStepDTO;
import com.lanmeren.trinity.web.model.TrinityUserDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spring creates one shared instance of this service, so concurrent requests read all instance
 * fields at the same time; the date format field below is cloned before each use for that reason.
 */
@Service
public class JobAPI {

    /**
     * Keys of the seven job options stored inside a job's XMLData column. createJob and editJob
     * write all of them through parseHashMapToXMLString, and convertJobToDTO reads them back.
     * Renaming a value here would make existing rows read back as defaults: false for the
     * booleans, 1 for the waiting time and '' for the working calendar.
     */
    private String WAITINGTIME="waitingtime";
    private String USESTEPCONDI="usestepcondi";
    private String SKIPMISSTASK="skipmissingtask";
    private String APPLYCOMTASK="applycompletedtask";
    private String NOHISTORY="dontsavehistory";
    private String RERUNFILESOURCE="rerunfromfs";
    private String TXDATERULEWORKINGCALENDAR="txdateruleworkingcalendar";

    /**
     * Shared parser used only by convertJobStepToDTO; the other converters and builders create
     * their own XMLDataUtility on each call.
     */
    private XMLDataUtility xmlUtil;
    /**
     * Jackson XML mapper that turns each step statistic's xmldata object into the XML string sent
     * with the batch statistic update.
     */
    private XmlMapper xmlMapper;

    /**
     * SimpleDateFormat keeps mutable state and is unsafe across threads, so restoreJob and
     * rollbackJob clone this instance before formatting instead of calling it directly.
     */
    private final SimpleDateFormat versionControlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Record-level IDB* collaborators take an open Connection supplied by each method here; the
     * DAO, versionControl and *API collaborators are called without one.
     */
    @Autowired
    private AccessRightUtil accessRightUtil;
    @Autowired
    private IDBJob dbJob;
    @Autowired
    private IDBJobFlow dbJobFlow;
    @Autowired
    private IDBJobDAG dbJobDAG;
    @Autowired
    private IDBJobStep dbStep;
    @Autowired
    private IDBJobStepDM dbStepDM;
    @Autowired
    private IDBJobExecution dbJobExecution;
    @Autowired
    private IDBJobAlert dbJobAlert;
    @Autowired
    private IDBJobTargetMetaTable dbJobTargetMetaTable;
    @Autowired
    private IDBJobSourceMetaTable dbJobSourceMetaTable;
    @Autowired
    private IDBJobDependencyRule dbJobDependencyRule;
    @Autowired
    private IDBJobStream dbJobStream;
    @Autowired
    private IDBJobVariable dbJobVariable;
    @Autowired
    private IDBJobGroupList dbJobGroupList;
    @Autowired
    private IDBJobNote dbJobNote;
    @Autowired
    private IDBJobOwner dbJobOwner;
    @Autowired
    private IDBJobExclude dbJobExclude;
    @Autowired
    private IDBMutexJob dbMutexJob;
    @Autowired
    private IDBAccessRight dbAccessRight;
    @Autowired
    private IDBFrequency dbFreq;
    @Autowired
    private IDBNotification dbNotification;
    @Autowired
    private IDBObjectAlias dbObjectAlias;
    @Autowired
    private IDBHouseKeepingList dbHouseKeepingList;

    @Autowired
    private JobCheckOutStatusAPI jobCheckOutStatusAPI;
    @Autowired
    private JobStepAPI jobStepAPI ;
    @Autowired
    private TrinityUserAPI trinityUserAPI;
    @Autowired
    private  IVersionControl versionControl;
    @Autowired
    private AuditingHelper auditingHelper;
    @Autowired
    private IJobDAO jobDAO ;

    @Autowired
    private IHelpDAO helpDAO;

    @Autowired
    private IMetadataDAO metadataDAO;

    @Autowired
    private IImpactAnalysis impactAnalysis;

    /**
     * authenticationProvider and auth are the same injected type. The first supplies the user and
     * IP for lock inspection, link creation and the check-out after create. The second supplies
     * the client IP recorded on automatic check-outs and compared on lock release.
     */
    @Autowired
    private AuthenticationProvider authenticationProvider;

    @Autowired
    private AccessRightAPI accessRightAPI;

    @Autowired
    private JobFlowAPI jobFlowAPI;
    @Autowired
    private JobDAGAPI jobDAGAPI;
    @Autowired
    private FunctionSettingAPI functionSettingAPI;
    @Autowired
    private AuthenticationProvider auth;
    @Autowired
    private DBMetaDataHandler dbMetaDataHandler;

    /**
     * Builds the two non-injected helpers; injected fields are still null while the constructor
     * runs, so nothing here may use them.
     */
    public JobAPI() {
        xmlUtil = new XMLDataUtility();
        xmlMapper = new XmlMapper();
    }

    /**
     * Converts every DTO into a column map (StepUid, XML, MinTime, MaxTime, AvgTime) and hands the
     * whole list to one DAO batch call. A null or empty list is rejected before any work. Any
     * failure during conversion or the batch, including Jackson serialization errors and SQL
     * errors, is rethrown wrapped in JCSRuntimeException.
     */
    public void batchUpdateJobStepStatistic (List<StepStatisticDataDTO> statisticData) throws SQLException {
        if(statisticData==null||statisticData.size()==0){
            throw new JCSRuntimeException("Update List is empty or invalid!");
        }
        try {
            List<Map<String,String>> updateList=new Vector<>();
            for (int i=0;i<statisticData.size();i++){
                updateList.add(convertStepStatisticDTO(statisticData.get(i)));
            }
            jobDAO.batchUpdateDBJobStepStatistic(updateList);
        }catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Lookups by one referenced object share one shape: reject anything StrUtil.checkUUID refuses,
     * query on a connection closed by try-with-resources, and map every row through
     * convertJobToDTO. This one matches jobs whose agent uid is the given uid.
     */
    public List<JobDTO> getJobsByAgentUid(String agentUid) throws SQLException {
        if ((!StrUtil.checkUUID(agentUid))) {
            throw new JCSRuntimeException ("Invalid value of agentuid : " + agentUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
             return dbJob.getRecordsByAgentUidEx(connection,agentUid).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Same shape as getJobsByAgentUid, matching on the job's file source uid.
     */
    public List<JobDTO> getJobsByFileSourceUid(String fileSourceUid) throws SQLException {
        if ((!StrUtil.checkUUID(fileSourceUid))) {
            throw new JCSRuntimeException ("Invalid value of filesourceuid : " + fileSourceUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            return dbJob.getRecordsByFileSourceUidEx(connection,fileSourceUid).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Same shape, matching jobs by connection uid through getRecordsByConnectionUidEx.
     */
    public List<JobDTO> getJobsByConnectionUid(String connectionUid) throws SQLException {
        if ((!StrUtil.checkUUID(connectionUid))) {
            throw new JCSRuntimeException ("Invalid value of connectionuid : " + connectionUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            return dbJob.getRecordsByConnectionUidEx(connection,connectionUid).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Same shape, matching on the job's domain uid.
     */
    public List<JobDTO> getJobsByDomainUid(String domianUid ) throws SQLException {
        if ((!StrUtil.checkUUID(domianUid))) {
            throw new JCSRuntimeException ("Invalid value of domainuid : " + domianUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            return dbJob.getRecordsByDomainUidEx(connection,domianUid).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Same shape, matching on the job's frequency uid.
     */
    public List<JobDTO> getJobsByFrequencyUid(String frequencyUid) throws SQLException {
        if ((!StrUtil.checkUUID(frequencyUid))) {
            throw new JCSRuntimeException ("Invalid value of frequencyuid : " + frequencyUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            return dbJob.getRecordsByFrequencyUidEx(connection,frequencyUid).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Besides the agent uid itself, this collects every alias row that targets the agent, grouped
     * by the row's parentuid, and passes both to getRecordsByAgentUids. Example: alias rows
     * (E1,'AG_A'), (E1,'AG_B') and (E2,'AG_A') give {E1:[AG_A,AG_B], E2:[AG_A]}. Rows with a null
     * aliasname are skipped, and with no alias rows at all the map stays empty.
     */
    public List<JobDTO> getJobsByAgentUidAndAlias(String agentUid) throws SQLException {
        if ((!StrUtil.checkUUID(agentUid))) {
            throw new JCSRuntimeException ("Invalid value of agentuid : " + agentUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            Set<String> agentUids = new HashSet<>();
            Map<String, Set<String>> aliases = new HashMap<>();
            Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
            dbObjectAlias.getRecordsByTargetUid(connection,agentUid,records);
            for (Map<String,Object> record:records){
                String aliasName=(String) record.get("aliasname");
                String busentityUid=(String) record.get("parentuid");
                if (aliasName!=null){
                    // computeIfAbsent creates the set the first time a parentuid appears, so a
                    // repeated alias name under one parent collapses to a single entry.
                    aliases
                            .computeIfAbsent(busentityUid, k -> new HashSet<>())
                            .add(aliasName);
                }
            }
            // The DAO takes a set of uids, so the single validated uid is wrapped in one.
            agentUids.add(agentUid);
            return dbJob.getRecordsByAgentUids(connection, agentUids,aliases).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Same alias grouping as getJobsByAgentUidAndAlias, applied to a file source uid and its
     * aliases.
     */
    public List<JobDTO> getJobsByFileSourceUidAndAlias(String fileSourceUid) throws SQLException {
        if ((!StrUtil.checkUUID(fileSourceUid))) {
            throw new JCSRuntimeException ("Invalid value of filesourceuid : " + fileSourceUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            Set<String> fileSourceUids = new HashSet<>();
            Map<String, Set<String>> aliases = new HashMap<>();
            Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
            dbObjectAlias.getRecordsByTargetUid(connection,fileSourceUid,records);
            for (Map<String,Object> record:records){
                String aliasName=(String) record.get("aliasname");
                String busentityUid=(String) record.get("parentuid");
                if (aliasName!=null){
                    aliases
                            .computeIfAbsent(busentityUid, k -> new HashSet<>())
                            .add(aliasName);
                }
            }
            fileSourceUids.add(fileSourceUid);
            return dbJob.getRecordsByFileSourceUids(connection,fileSourceUids,aliases).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Same alias grouping, applied to a connection uid and the aliases that target it.
     */
    public List<JobDTO> getJobsByConnectionUidAndAlias(String connectionUid) throws SQLException {
        if ((!StrUtil.checkUUID(connectionUid))) {
            throw new JCSRuntimeException ("Invalid value of connectionuid : " + connectionUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            Set<String> connectionUids = new HashSet<>();
            Map<String, Set<String>> aliases = new HashMap<>();
            Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
            dbObjectAlias.getRecordsByTargetUid(connection,connectionUid,records);
            for (Map<String,Object> record:records){
                String aliasName=(String) record.get("aliasname");
                String busentityUid=(String) record.get("parentuid");
                if (aliasName!=null){
                    aliases
                            .computeIfAbsent(busentityUid, k -> new HashSet<>())
                            .add(aliasName);
                }
            }
            connectionUids.add(connectionUid);
            return dbJob.getRecordsByConnectionUids(connection, connectionUids,aliases).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Same alias grouping, applied to a domain uid.
     */
    public List<JobDTO> getJobsByDomainUidAndAlias(String domainUid) throws SQLException {
        if ((!StrUtil.checkUUID(domainUid))) {
            throw new JCSRuntimeException ("Invalid value of domainuid : " + domainUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            Map<String, Set<String>> aliases = new HashMap<>();
            Set<String> domainUids = new HashSet<>();
            Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
            dbObjectAlias.getRecordsByTargetUid(connection,domainUid,records);
            for (Map<String,Object> record:records){
                String aliasName=(String) record.get("aliasname");
                String busentityUid=(String) record.get("parentuid");
                if (aliasName!=null){
                    aliases
                            .computeIfAbsent(busentityUid, k -> new HashSet<>())
                            .add(aliasName);
                }
            }
            domainUids.add(domainUid);
            return dbJob.getRecordsByDomainUids(connection, domainUids,aliases).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Same alias grouping, applied to a frequency uid.
     */
    public List<JobDTO> getJobsByFrequencyUidAndAlias(String frequencyUid) throws SQLException {
        if ((!StrUtil.checkUUID(frequencyUid))) {
            throw new JCSRuntimeException ("Invalid value of frequencyuid : " + frequencyUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            Set<String> frequencyUids = new HashSet<>();
            Map<String, Set<String>> aliases = new HashMap<>();
            Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
            dbObjectAlias.getRecordsByTargetUid(connection,frequencyUid,records);
            for (Map<String,Object> record:records){
                String aliasName=(String) record.get("aliasname");
                String busentityUid=(String) record.get("parentuid");
                if (aliasName!=null){
                    aliases
                            .computeIfAbsent(busentityUid, k -> new HashSet<>())
                            .add(aliasName);
                }
            }

            frequencyUids.add(frequencyUid);
            return dbJob.getRecordsByFrequencyUids(connection, frequencyUids,aliases).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Creates a link job that refers to an existing job, placed under the target category with the
     * given name. The caller needs modify right on the source job and add right on the target
     * category. The string the DAO returns is passed straight back.
     */
    public String makeLinkJob(String jobUid, String targetCategoryUid, String newJobName) throws SQLException {
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
        }
        if ((!StrUtil.checkUUID(targetCategoryUid))) {
            throw new JCSRuntimeException ("Invalid value of categoryuid : " + targetCategoryUid);
        }
        // The name is trimmed and upper-cased inside the test itself, so ' etl_a ' becomes 'ETL_A'
        // and a name of only spaces fails; the error message then shows the emptied value.
        if ((newJobName==null||(newJobName=newJobName.trim().toUpperCase()).isEmpty())) {
            throw new JCSRuntimeException ("Invalid value of jobname : " + newJobName);
        }
        JobDTO job = getJobByJobUid(jobUid);
        if (job==null){
            throw new JCSRuntimeException("Job does not exist!");
        }
        User user=authenticationProvider.getUser();
        if(!accessRightUtil.checkJobPermission(jobUid,user,AccessRightUtil.RIGHT_MODIFY)||
                !accessRightAPI.checkJobCategoryRight(targetCategoryUid,user,AccessRightUtil.RIGHT_ADD)){
            throw new AccessDeniedException("Permission deny!");
        }
        // SQLException passes through unchanged to honour the throws clause; any other exception
        // is wrapped in JCSRuntimeException.
        try {
            return jobDAO.makeLinkJob(jobUid,targetCategoryUid,newJobName);
        }catch (SQLException e ){
            throw e;
        }catch (Exception e){
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Uids of job DAGs that map this job; removeJob runs the same query to refuse deleting a job
     * that a DAG still references.
     */
    public List<String> getReferencedJobDAGUids(String jobUid) throws SQLException {
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            return dbJob.getDAGUidByMapJob(connection,jobUid);
        }
    }

    /**
     * Uids of job flows that map this job; removeJob uses this query to block deletion while a
     * flow references the job.
     */
    public List<String> getReferencedJobFlowUids(String jobUid) throws SQLException {
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            return dbJob.getFlowUidByMapJob(connection,jobUid);
        }
    }

    /**
     * Loads the job first, which throws when the uid is null or unknown, then runs the DTO check.
     */
    public void inspectCheckOutStatus(String jobUid) throws AccessDeniedException, SQLException {
        inspectCheckOutStatus(getJobByJobUid(jobUid));
    }

    /**
     * Gatekeeper for edits. It passes only when the job's status is 'O' and the check-out row
     * names both the current user's uid and the current request IP. Otherwise it throws
     * AccessDeniedException, with a message chosen by what is known: a blank holder uid gives a
     * generic text, a holder without a user name gives the IP only, and otherwise the name and the
     * IP are both shown.
     */
    public void inspectCheckOutStatus(JobDTO job) throws AccessDeniedException, SQLException {
        if (job==null) {
            throw new JCSRuntimeException("Job does not exist!");
        }
        // equalsIgnoreCase accepts a null status and treats it as not checked out, giving the
        // 'check-in' denial.
        if (!"O".equalsIgnoreCase(job.status)) {
            throw new AccessDeniedException("Job status is check-in!");
        }
        JobCheckOutStatusDTO checkOut = jobCheckOutStatusAPI.getCheckOutStatus(job.jobuid);
        // The holder must match on both uid and IP, so the same user editing from another client
        // IP is refused.
        if (authenticationProvider.getUser().getUseruid().equals(checkOut.getCheckoutuseruid()) &&
                authenticationProvider.getFromIp().equals(checkOut.getFromip())) {
            return;
        }
        if (checkOut.getCheckoutuseruid() == null || checkOut.getCheckoutuseruid().isEmpty()) {
            throw new AccessDeniedException("The job has been checkout!");
        } else {
            TrinityUserDTO checkOutUser = trinityUserAPI.getTrinityUserByUserUid(checkOut.getCheckoutuseruid());
            if (checkOutUser.username == null || checkOutUser.username.isEmpty()) {
                throw new AccessDeniedException("The job has been checkout at " + checkOut.getFromip() + "!");
            } else {
                throw new AccessDeniedException("The job has been checkout by the " + checkOutUser.username + " at " + checkOut.getFromip() + "!");
            }
        }
    }

    /**
     * Locks a job for editing by the given user. Modify right is required first. A job already in
     * status 'O' is refused even when this user holds the lock, and the message reports the holder
     * where known. On success versionControl.checkOut records type 'job', the comment, the user,
     * the IP and a database timestamp, and the job uid is returned.
     */
    public String checkOutJob(String jobUid, String comment, String fromIp, User user) throws Exception {
        if(!accessRightUtil.checkJobPermission(jobUid,user,AccessRightUtil.RIGHT_MODIFY)){
            throw new AccessDeniedException("Permission deny!");
        }
        JobDTO job = getJobByJobUid(jobUid);
        if ("O".equalsIgnoreCase(job.status)) {
            JobCheckOutStatusDTO checkOut = jobCheckOutStatusAPI.getCheckOutStatus(jobUid);
            if (checkOut.getCheckoutuseruid() == null || checkOut.getCheckoutuseruid().isEmpty()) {
                throw new JCSRuntimeException("The job has been checkout!");
            } else {
                TrinityUserDTO checkOutUser = trinityUserAPI.getTrinityUserByUserUid(checkOut.getCheckoutuseruid());
                if (checkOutUser.username == null || checkOutUser.username.isEmpty()) {
                    throw new JCSRuntimeException("The job has been checkout at " + checkOut.getFromip() + "!");
                } else {
                    throw new JCSRuntimeException("The job has been checkout by the " + checkOutUser.username + " at " + checkOut.getFromip() + "!");
                }
            }
        }
        Map<String, String> checkOutDataMap = new HashMap<>();
        checkOutDataMap.put("type", "job");
        checkOutDataMap.put("objuid", jobUid);
        checkOutDataMap.put("comment", comment);
        checkOutDataMap.put("checkoutuseruid", user.getUseruid());
        checkOutDataMap.put("fromip", fromIp);
        // The timestamp comes from the database clock through getDatetimeString, which opens a
        // second short-lived connection.
        checkOutDataMap.put("checkouttime", getDatetimeString());
        versionControl.checkOut(checkOutDataMap);
        return jobUid;
    }

    /**
     * Finds jobs with this name inside a set of categories. A blank name or an empty set is
     * refused before any query runs.
     */
    public List<JobDTO> getJobsByJobNameAndCategoryUids(String jobName, Set<String> categoryUids) throws SQLException {
        if (StringUtils.isBlank(jobName)) {
            throw new JCSRuntimeException ("Empty job name.");
        }

        if (categoryUids.isEmpty()) {
            throw new JCSRuntimeException ("Empty category uid.");
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            return dbJob.getRecordsByJobNameAndCategoryUids(connection,jobName,categoryUids).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Renames, re-describes and moves a job to another category in one DAO update. The
     * 50-character limit is applied before trimming, so surrounding spaces count toward it; the
     * stored name is trimmed and upper-cased. The caller needs modify right on the job and add
     * right on the target category. The update must report exactly one row, otherwise 'Move job
     * failed!' is thrown, so an unknown job uid fails here.
     */
    public String moveJob(String jobUid, String jobName, String description, String categoryUid, User user) throws SQLException {
        if (StringUtils.isBlank(jobName)||jobName.length()>50) {
            throw new JCSRuntimeException("Invalid value of jobname : " + jobName);
        }
        if ((!StrUtil.checkUUID(categoryUid))) {
            throw new JCSRuntimeException ("Invalid value of categoryuid : " + categoryUid);
        }
        if(!accessRightUtil.checkJobPermission(jobUid,user,AccessRightUtil.RIGHT_MODIFY)){
            throw new AccessDeniedException( accessRightUtil.handlePermissionDeny("Job",AccessRightUtil.RIGHT_MODIFY));
        }
        if(!accessRightAPI.checkJobCategoryRight(categoryUid,user,AccessRightUtil.RIGHT_ADD)){
            throw new AccessDeniedException( accessRightUtil.handlePermissionDeny("target Category",AccessRightUtil.RIGHT_ADD));
        }
        jobName=jobName.trim().toUpperCase();
        try(Connection connection = ConnectionUtil.getConnection()) {
            int ret=dbJob.moveJob(connection,jobUid,jobName,description,categoryUid);
            if(ret!=1){
                throw new JCSRuntimeException("Move job failed!");
            }
            return jobUid;
        }
    }

    /**
     * Turns a job's activate column on (1) or off (0) with a parameterized UPDATE. It requires run
     * right rather than modify right and does not consult the check-out lock. The job uid is
     * returned whether or not a row matched.
     */
    public String changeJobActivate(String jobUid,boolean activate,User user) throws SQLException{
        if(!accessRightUtil.checkJobPermission(jobUid,user,AccessRightUtil.RIGHT_RUN)){
            throw new AccessDeniedException("Permission deny!");
        }
        String sql = "UPDATE Job SET activate=? WHERE JobUID=?;";
        int act=activate?1:0;
        try(Connection connection = ConnectionUtil.getConnection();
            PreparedStatement pstmt = connection.prepareStatement(sql);
        ) {
            pstmt.setInt(1, act);
            pstmt.setString(2, jobUid);
            pstmt.execute();

            return jobUid;
        }
    }

    /**
     * Normalizes a JobDTO into a Job row, inserts it with status 'C', and checks it out to the
     * current user when that user may modify it. Most optional fields fall back to a default when
     * null or out of range instead of failing. The errors are an empty or over-long name, a null
     * or unknown category, and a duplicate name within the category. The uid is returned.
     */
    public String createJob(String rmoteAddr,String userid,JobDTO jobDto) throws SQLException {
        String jobuid;
        // A parsable uid in the DTO is kept, so callers can choose the job uid; anything else,
        // including null (UUID.fromString throws on it), yields a random uid.
        try{
            jobuid =  UUID.fromString(jobDto.jobuid).toString();
        }catch (Exception e){
            jobuid = UUID.randomUUID().toString();
        }
        Connection conn=null;
        try {
            String jobname = jobDto.jobName;
            if (null == jobname || jobname.length() <= 0) {
                throw new JCSRuntimeException("Job Name can not be empty!");
            }
            // The length limit is read from database metadata through dbMetaDataHandler and is
            // checked before upper-casing.
            int jobnameMaxSize=dbMetaDataHandler.getJobNameMaxSize();
            if(jobname.length() > jobnameMaxSize) {
                throw new JCSRuntimeException("Job Name can not more than " + jobnameMaxSize+" words");
            }
            jobname = jobname.toUpperCase();

            String description = jobDto.description;
            if (null == description) {
                description = "";
            }

            // Values outside the accepted set are replaced without an error, e.g. activate 'Y'
            // becomes '1' and retry '5' becomes '0'.
            String activate = jobDto.activate;
            if (null == activate || (!activate.equals("1") && !activate.equals("0"))) {
                activate = "1";
            }

            String domainuid = jobDto.domainuid;
            if (null == domainuid) {
                domainuid = "default";
            }

            String categoryuid = jobDto.categoryuid;
            if (null == categoryuid) {
                throw new JCSRuntimeException("Category Uid can not be empty!");
            }

            String agentuid = jobDto.agentuid;
            if (null == agentuid) {
                agentuid = "";
            }

            String frequencyuid = jobDto.frequencyuid;
            if (null == frequencyuid) {
                frequencyuid = "";
            }

            String filesourceuid = jobDto.filesourceuid;
            if (null == filesourceuid) {
                filesourceuid = "";
            }

            String jobtype = jobDto.jobtype;
            // A job type outside the eight accepted codes, or a null one, is stored as '1'.
            if (null == jobtype || (!jobtype.equals("1") && !jobtype.equals("2") && !jobtype.equals("3") && !jobtype.equals("X") && !jobtype.equals("O") && !jobtype.equals("Y") && !jobtype.equals("Z")&& !jobtype.equals("L"))) {
                jobtype = "1";
            }

            String retry = jobDto.retry;
            if (null == retry || (!retry.equals("1") && !retry.equals("0"))) {
                retry = "0";
            }

            // Numeric ranges enforced here: retry interval 1..360, max retries 1..999, priority
            // 1..199 and waiting time 1..999. A null or out-of-range value becomes 1, e.g.
            // priority 250 is stored as 1.
            Integer retryinterval = jobDto.retryinterval;
            if (null == retryinterval || retryinterval < 1 || retryinterval > 360) {
                retryinterval = 1;
            }

            Integer maxretrytime = jobDto.maxretrytime;
            if (null == maxretrytime || maxretrytime < 1 || maxretrytime > 999) {
                maxretrytime = 1;
            }

            String retrymode = jobDto.retrymode;
            if (null == retrymode || (!retrymode.equals("1") && !retrymode.equals("0") && !retrymode.equals("2"))) {
                retrymode = "0";
            }

            Integer priority = jobDto.priority;
            if (null == priority || priority < 1 || priority > 199) {
                priority = 1;
            }

            Integer timewindowbegin_hour = jobDto.timewindowbegin_hour;
            if (null == timewindowbegin_hour || timewindowbegin_hour < 0 || timewindowbegin_hour > 23) {
                timewindowbegin_hour = 0;
            }

            Integer timewindowbegin_minute = jobDto.timewindowbegin_minute;
            if (null == timewindowbegin_minute || timewindowbegin_minute < 0 || timewindowbegin_minute > 59) {
                timewindowbegin_minute = 0;
            }
            // Time-window bounds are stored as minutes after midnight. Invalid begin parts default
            // to 0 and invalid end parts to 23 and 59, so a job with no window spans 0 to 1439.
            // Example: begin 8:30 gives 8*60+30 = 510, and convertJobToDTO splits it back into
            // 510/60 = 8 and 510%60 = 30.
            Integer timewindowbegin = timewindowbegin_hour * 60 + timewindowbegin_minute;

            Integer timewindowend_hour = jobDto.timewindowend_hour;
            if (null == timewindowend_hour || timewindowend_hour < 0 || timewindowend_hour > 23) {
                timewindowend_hour = 23;
            }

            Integer timewindowend_minute = jobDto.timewindowend_minute;
            if (null == timewindowend_minute || timewindowend_minute < 0 || timewindowend_minute > 59) {
                timewindowend_minute = 59;
            }
            Integer timewindowend = timewindowend_hour * 60 + timewindowend_minute;

            // Only rules 0..8 are kept. Integer.parseInt throws NumberFormatException for null or
            // for text such as 'abc', so both become '0', and '12' also becomes '0'. '03' parses
            // to 3 and is kept as the original string '03'.
            String txdaterule = jobDto.txdaterule;
            try {
                int rule = Integer.parseInt(jobDto.txdaterule);
                if (rule < 0 || rule > 8) {
                    txdaterule = "0";
                }
            } catch (NumberFormatException|NullPointerException e) {
                txdaterule = "0";
            }
            String txdateruleworkingcalendar=jobDto.txdate_rule_workingcalendar;

            if(null==txdateruleworkingcalendar){
                txdateruleworkingcalendar="";
            }

            // No range is applied to the offset, so any integer, negative included, is stored as
            // given.
            Integer txoffsetday = jobDto.txoffsetday;
            if (null == txoffsetday) {
                txoffsetday = 0;
            }

            String bypasserror = jobDto.bypasserror;
            if (null == bypasserror || (!bypasserror.equals("1") && !bypasserror.equals("0"))) {
                bypasserror = "1";
            }

            // New jobs are inserted with status 'C'; any check-out happens afterwards through
            // versionControl.
            String status = "C";

            String criticaljob = jobDto.criticaljob;
            if (null == criticaljob || (!criticaljob.equals("1") && !criticaljob.equals("0"))) {
                criticaljob = "0";
            }



            // The creator comes from the userid argument, while the automatic check-out below uses
            // the authenticated user; the two are not compared.
            String createuseruid = userid;

            Boolean use_step_postcondition = jobDto.use_step_postcondition;
            if (null == use_step_postcondition) {
                use_step_postcondition = false;
            }

            Boolean apply_completed_task = jobDto.apply_completed_task;
            if (null == apply_completed_task) {
                apply_completed_task = false;
            }

            Boolean dont_save_history = jobDto.dont_save_history;
            if (null == dont_save_history) {
                dont_save_history = false;
            }

            Integer waiting_time = jobDto.waiting_time;
            if (null == waiting_time || waiting_time < 1 || waiting_time > 999) {
                waiting_time = 1;
            }

            Boolean skip_missing_task = jobDto.skip_missing_task;
            if (null == skip_missing_task) {
                skip_missing_task = false;
            }

            Boolean rerun_from_filesource = jobDto.rerun_from_filesource;
            if (null == rerun_from_filesource) {
                rerun_from_filesource = false;
            }


            String online_datetime=jobDto.online_datetime;
            if (null==online_datetime){
                online_datetime="";
            }

            String offline_datetime=jobDto.offline_datetime;
            if (null==offline_datetime){
                offline_datetime="";
            }

            String refJobUid = jobDto.ref_jobuid;
            if (refJobUid == null) {
                refJobUid = "";
            }

            // The connection is opened only after all field normalization, so validation failures
            // never touch the database; finally closes it and ignores close errors.
            conn = ConnectionUtil.getConnection();
            IDBJobCategory dbCategory = new DBJobCategory();

            if (!dbCategory.isUidExisting(conn, categoryuid)) {
                throw new JCSRuntimeException("Job Category Uid does not exist!");
            }
            // The seven options without their own columns are packed into XMLData. Each value is
            // stringified, so booleans become 'true' or 'false', which convertJobToDTO parses back
            // with Boolean.valueOf.
            HashMap<String,String> xmlDataMap = new HashMap<>();
            xmlDataMap.put(WAITINGTIME, String.valueOf(waiting_time));
            xmlDataMap.put(USESTEPCONDI, String.valueOf(use_step_postcondition));
            xmlDataMap.put(SKIPMISSTASK, String.valueOf(skip_missing_task));
            xmlDataMap.put(APPLYCOMTASK, String.valueOf(apply_completed_task));
            xmlDataMap.put(NOHISTORY, String.valueOf(dont_save_history));
            xmlDataMap.put(RERUNFILESOURCE, String.valueOf(rerun_from_filesource));
            xmlDataMap.put(TXDATERULEWORKINGCALENDAR,String.valueOf(txdateruleworkingcalendar));
            String xmlData = new XMLDataUtility().parseHashMapToXMLString(xmlDataMap,false);

            Map<String, Object> jobRecord = new HashMap<>();
            jobRecord.put("JobName", jobname);
            jobRecord.put("Description", description);
            jobRecord.put("Activate", activate);
            jobRecord.put("DomainUID", domainuid);
            jobRecord.put("AgentUID", agentuid);
            jobRecord.put("FileSourceUID", filesourceuid);
            jobRecord.put("FrequencyUID", frequencyuid);
            jobRecord.put("CategoryUID", categoryuid);
            jobRecord.put("JobType", jobtype);
            jobRecord.put("Retry", retry);
            jobRecord.put("RetryInterval", retryinterval);
            jobRecord.put("MaxRetryTime", maxretrytime);
            jobRecord.put("RetryMode", retrymode);
            jobRecord.put("BypassError", bypasserror);
            jobRecord.put("Priority", priority);
            jobRecord.put("TimeWindowBegin", timewindowbegin);
            jobRecord.put("TimeWindowEnd", timewindowend);
            jobRecord.put("TxDateRule", txdaterule);
            jobRecord.put("TxOffsetDay", txoffsetday);
            jobRecord.put("CriticalJob", criticaljob);
            jobRecord.put("CreateUserUID", createuseruid);
            jobRecord.put("XMLData", xmlData);
            jobRecord.put("Status", status);
            jobRecord.put("JobUID", jobuid);
            jobRecord.put("OnlineDateTime",online_datetime);
            jobRecord.put("OfflineDateTime",offline_datetime);
            jobRecord.put("RefJobUID",refJobUid);

            // The DTO is updated before the duplicate check, so even a failed create leaves the
            // chosen uid and the upper-cased name in the caller's object.
            jobDto.jobuid = jobuid;
            jobDto.jobName = jobname;

            // The duplicate test is per category on the upper-cased name, through
            // isJobNameExisting, which opens its own connection.
            if (isJobNameExisting(categoryuid, jobname)) {
                throw new JCSRuntimeException("Duplicate Job Name!");
            }
            dbJob.insert(conn, jobRecord);
            // Only users with modify right on the new job are checked out automatically. Any
            // failure of that check-out is reported as 'Fail to checkOut after create job!'
            // without the original cause.
            User user=authenticationProvider.getUser();
            if(accessRightUtil.checkJobPermission(jobuid,user, AccessRightUtil.RIGHT_MODIFY)){
                try {
                    Map<String, String> checkOutDataMap = new HashMap<>();
                    checkOutDataMap.put("type", "job");
                    checkOutDataMap.put("objuid", jobuid);
                    checkOutDataMap.put("comment", "New Job");
                    checkOutDataMap.put("checkoutuseruid", user.getUseruid());
                    checkOutDataMap.put("fromip", auth.getFromIp());
                    checkOutDataMap.put("checkouttime", getDatetimeString());
                    versionControl.checkOut(checkOutDataMap);
                }catch (Exception e){
                    throw new JCSRuntimeException("Fail to checkOut after create job!");
                }
            }
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }

        return jobuid;
    }

    /**
     * Overwrites every editable column of an existing job from the DTO, using the same defaults
     * and ranges as createJob. inspectCheckOutStatus runs before any field is read, so the caller
     * must hold the lock. The stored row is loaded and then overlaid, so columns not set here,
     * such as Status and CreateUserUID, keep their values in the full-row update.
     */
    public String editJob(String jobUid,JobDTO jobDto) throws SQLException {
        Connection conn=null;
        try {
            if(null==jobUid) {
                throw new JCSRuntimeException("Job Uid can not be empty!");
            }
            inspectCheckOutStatus(jobUid);
            String jobname = jobDto.jobName;

            if(null==jobname||jobname.length()<=0) {
                throw new JCSRuntimeException("Job Name can not be empty!");
            }
            int jobnameMaxSize=dbMetaDataHandler.getJobNameMaxSize();
            if(jobname.length() > jobnameMaxSize) {
                throw new JCSRuntimeException("Job Name can not more than " + jobnameMaxSize+" words");
            }
            jobname = jobname.toUpperCase();

            String description = jobDto.description;
            if(null==description) {
                description = "";
            }

            String activate = jobDto.activate;
            if(null==activate||(!activate.equals("1")&&!activate.equals("0"))) {
                activate = "1";
            }

            String domainuid = jobDto.domainuid;
            if(null==domainuid) {
                domainuid = "default";
            }

            // A null category becomes '', which means keep the job's current category; a non-empty
            // uid must exist.
            String cateInsertUid = jobDto.categoryuid;
            if(null==cateInsertUid) {
                cateInsertUid = "";
            }

            String agentuid = jobDto.agentuid;
            if(null==agentuid) {
                agentuid = "";
            }

            String frequencyuid = jobDto.frequencyuid;
            if(null==frequencyuid) {
                frequencyuid = "";
            }

            String filesourceuid = jobDto.filesourceuid;
            if(null==filesourceuid) {
                filesourceuid = "";
            }

            String jobtype = jobDto.jobtype;
            if(null==jobtype||(!jobtype.equals("1")&&!jobtype.equals("2")&&!jobtype.equals("3")&&!jobtype.equals("X")&&!jobtype.equals("O")&&!jobtype.equals("Y")&&!jobtype.equals("Z")&&!jobtype.equals("L"))) {
                jobtype = "1";
            }

            String retry = jobDto.retry;
            if(null==retry||(!retry.equals("1")&&!retry.equals("0"))) {
                retry = "0";
            }

            Integer retryinterval = jobDto.retryinterval;
            if(null==retryinterval||retryinterval<1||retryinterval>360) {
                retryinterval = 1;
            }

            Integer maxretrytime = jobDto.maxretrytime;
            if(null==maxretrytime||maxretrytime<1||maxretrytime>999) {
                maxretrytime = 1;
            }

            String retrymode = jobDto.retrymode;
            if(null==retrymode||(!retrymode.equals("1")&&!retrymode.equals("0")&&!retrymode.equals("2"))) {
                retrymode = "0";
            }

            Integer priority = jobDto.priority;
            if(null==priority||priority<1||priority>199) {
                priority = 1;
            }

            Integer timewindowbegin_hour = jobDto.timewindowbegin_hour;
            if(null==timewindowbegin_hour||timewindowbegin_hour<0||timewindowbegin_hour>23) {
                timewindowbegin_hour = 0 ;
            }

            Integer timewindowbegin_minute = jobDto.timewindowbegin_minute;
            if(null==timewindowbegin_minute||timewindowbegin_minute<0||timewindowbegin_minute>59) {
                timewindowbegin_minute = 0;
            }
            Integer timewindowbegin=timewindowbegin_hour*60+timewindowbegin_minute;

            Integer timewindowend_hour = jobDto.timewindowend_hour;
            if(null==timewindowend_hour||timewindowend_hour<0||timewindowend_hour>23) {
                timewindowend_hour = 23;
            }

            Integer timewindowend_minute = jobDto.timewindowend_minute;
            if(null==timewindowend_minute||timewindowend_minute<0||timewindowend_minute>59) {
                timewindowend_minute = 59;
            }
            Integer timewindowend=timewindowend_hour*60+timewindowend_minute;

            String txdaterule = jobDto.txdaterule;
            try {
                int rule = Integer.parseInt(jobDto.txdaterule);
                if( rule < 0 || rule > 8 ) txdaterule = "0";
            }catch(NumberFormatException | NullPointerException e) {
                txdaterule = "0";
            }
            String txdateruleworkingcalendar=jobDto.txdate_rule_workingcalendar;
            if(null==txdateruleworkingcalendar){
                txdateruleworkingcalendar="";
            }

            Integer txoffsetday = jobDto.txoffsetday;
            if(null==txoffsetday) {
                txoffsetday = 0;
            }

            String bypasserror = jobDto.bypasserror;
            if(null==bypasserror||(!bypasserror.equals("1")&&!bypasserror.equals("0"))) {
                bypasserror = "1";
            }

            String criticaljob = jobDto.criticaljob;
            if(null==criticaljob||(!criticaljob.equals("1")&&!criticaljob.equals("0"))) {
                criticaljob = "0";
            }

            Boolean use_step_postcondition = jobDto.use_step_postcondition;
            if(null==use_step_postcondition) {
                use_step_postcondition = false;
            }

            Boolean apply_completed_task = jobDto.apply_completed_task;
            if(null==apply_completed_task) {
                apply_completed_task = false;
            }

            Boolean dont_save_history = jobDto.dont_save_history;
            if(null==dont_save_history) {
                dont_save_history = false;
            }

            Integer waiting_time = jobDto.waiting_time;
            if(null==waiting_time||waiting_time<1||waiting_time>999) {
                waiting_time = 1;
            }

            Boolean skip_missing_task = jobDto.skip_missing_task;
            if(null==skip_missing_task) {
                skip_missing_task = false;
            }

            Boolean rerun_from_filesource = jobDto.rerun_from_filesource;
            if(null==rerun_from_filesource) {
                rerun_from_filesource = false;
            }

            String online_datetime=jobDto.online_datetime;
            if(null==online_datetime){
                online_datetime="";
            }
            String offline_datetime=jobDto.offline_datetime;
            if(null==offline_datetime){
                offline_datetime="";
            }

            String refJobUid = jobDto.ref_jobuid;
            if (refJobUid == null) {
                refJobUid = "";
            }

            conn = ConnectionUtil.getConnection();
            IDBJobCategory dbCategory=new DBJobCategory();

            // The existence query runs even for '', but only a non-empty uid can fail the test.
            if( !dbCategory.isUidExisting(conn,cateInsertUid)&&!cateInsertUid.equals("")) {
                throw new JCSRuntimeException("Category Uid does not exist!");
            }

            HashMap<String, String> xmlDataMap = new HashMap<>();

            xmlDataMap.put(WAITINGTIME, String.valueOf(waiting_time));
            xmlDataMap.put(USESTEPCONDI, String.valueOf(use_step_postcondition));
            xmlDataMap.put(SKIPMISSTASK, String.valueOf(skip_missing_task));
            xmlDataMap.put(APPLYCOMTASK, String.valueOf(apply_completed_task));
            xmlDataMap.put(NOHISTORY, String.valueOf(dont_save_history));
            xmlDataMap.put(RERUNFILESOURCE, String.valueOf(rerun_from_filesource));
            xmlDataMap.put(TXDATERULEWORKINGCALENDAR,String.valueOf(txdateruleworkingcalendar));
            String xmlData = new XMLDataUtility().parseHashMapToXMLString(xmlDataMap,false);

            Map<String,Object> jobRecord = new HashMap<String,Object>();
            // The full stored row is read; an empty map means the job uid is unknown.
            dbJob.getRecord(conn,jobUid,jobRecord);
            if(jobRecord.size()<1) {
                throw new JCSRuntimeException("Job Uid does not exist!");
            }
            String oldName=(String)jobRecord.get("JobName");
            String categoryUid=(String)jobRecord.get("CategoryUID");

            if(!cateInsertUid.equals("")){
                jobRecord.put("CategoryUID", cateInsertUid);
            }else{
                jobRecord.put("CategoryUID", categoryUid);
            }

            jobRecord.put("JobName", jobname);
            jobRecord.put("Description", description);
            jobRecord.put("Activate", activate);
            jobRecord.put("DomainUID", domainuid);
            jobRecord.put("AgentUID", agentuid);
            jobRecord.put("FileSourceUID", filesourceuid);
            jobRecord.put("FrequencyUID", frequencyuid);
            jobRecord.put("JobType", jobtype);
            jobRecord.put("Retry", retry);
            jobRecord.put("RetryInterval", retryinterval);
            jobRecord.put("MaxRetryTime", maxretrytime);
            jobRecord.put("RetryMode", retrymode);
            jobRecord.put("BypassError", bypasserror);
            jobRecord.put("Priority", priority);
            jobRecord.put("TimeWindowBegin", timewindowbegin);
            jobRecord.put("TimeWindowEnd", timewindowend);
            jobRecord.put("TxDateRule", txdaterule);
            jobRecord.put("TxOffsetDay", txoffsetday);
            jobRecord.put("CriticalJob", criticaljob);
            jobRecord.put("XMLData", xmlData);
            jobRecord.put("JobUID", jobUid);
            jobRecord.put("OnlineDateTime",online_datetime);
            jobRecord.put("OfflineDateTime",offline_datetime);
            jobRecord.put("RefJobUID",refJobUid);

            String targetCategoryUid=(String)jobRecord.get("CategoryUID");
            // Duplicate names are checked only when the name or the category actually changes,
            // comparing both case-insensitively and the category uids after trimming. Saving a job
            // under its own name therefore never collides with itself. Example: 'LOAD_A'
            // resubmitted as 'load_a' upper-cases to the same name and skips the query.
            if((!oldName.equalsIgnoreCase(jobname)||!targetCategoryUid.trim().equalsIgnoreCase(categoryUid.trim()))&&dbJob.isNameExisting(conn, targetCategoryUid,jobname)) {
                throw new JCSRuntimeException("Duplicate Job Name!");
            }
            dbJob.update(conn, jobRecord);
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return jobUid;
    }

    /**
     * Sets or clears a job's frequency. The lock is checked first. Null or the literal 'empty' in
     * any case clears the frequency to '', and any other value must be an existing frequency uid.
     */
    public String editJobFrequency(String jobUid,String frequencyuid ) throws SQLException {
        Connection conn=null;
        try {
            if(null==jobUid) {
                throw new JCSRuntimeException("Job Uid can not be empty!");
            }
            inspectCheckOutStatus(jobUid);

            if(null==frequencyuid||frequencyuid.equalsIgnoreCase("empty")) {
                frequencyuid = "";
            }

            conn = ConnectionUtil.getConnection();

            if( !frequencyuid.equals("")&& !dbFreq.isUidExisting(conn,frequencyuid)) {
                throw new JCSRuntimeException("Frequency Uid does not exist!");
            }

            dbJob.updateFrequency(conn, frequencyuid,jobUid);

        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return jobUid;
    }

    /**
     * Changes only the priority. A null or out-of-range value becomes 1, e.g. 250 is stored as 1.
     * The range is applied before the lock check, but nothing is written unless the caller holds
     * the lock.
     */
    public String editJobPriority(String jobUid, Integer priority) throws SQLException {
        Connection conn=null;
        try {
            if(null==jobUid) {
                throw new JCSRuntimeException("Job Uid can not be empty!");
            }

            Integer new_priority = priority;
            if(null==new_priority||new_priority<1||new_priority>199) {
                new_priority = 1;
            }

            inspectCheckOutStatus(jobUid);
            conn = ConnectionUtil.getConnection();

            Map<String,Object> jobRecord = new HashMap<String,Object>();
            dbJob.getRecord(conn,jobUid,jobRecord);
            dbJob.updatePriority(conn, new_priority, jobUid);

        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return jobUid;
    }

    /**
     * Deactivates every active step of a job and appends a suffix to each step name. The first
     * pass validates all new names before any write: at most 32 characters and no clash with
     * another step of the job. An invalid suffix therefore aborts with nothing changed. The second
     * pass repeats the clash test right before each update and stops at the first update that
     * touches no row. Example: suffix '_OLD' turns active step 'LOAD' into inactive 'LOAD_OLD'.
     */
    public String changeStepsInActivateByJobUid(String jobUid,String suffix) throws SQLException {
        Connection conn=null;
        try {
            if(null==jobUid) {
                throw new JCSRuntimeException("Job Uid can not be empty!");
            }
            inspectCheckOutStatus(jobUid);
            conn = ConnectionUtil.getConnection();
            Vector<Map<String, Object>> stepRecords = new Vector<Map<String, Object>>();

            dbStep.getRecordsByJobUidAndActivate(conn, jobUid,"1", stepRecords);
            for (Map<String, Object> stepRecord : stepRecords) {
                String oldName = (String) stepRecord.get("StepName");
                String newName = oldName + suffix;
                // The cap applies to the combined name: a 30-character name plus '_OLD' is 34
                // characters and fails.
                if(newName.length()>32) {
                    throw new JCSRuntimeException("The length of the Job Step name has more than 32! All changes will be rolled back.");
                }
                // With an empty suffix the old and new names are equal, so the clash test is
                // skipped and the steps are only deactivated.
                if (!oldName.equalsIgnoreCase(newName) && dbStep.isNameExisting(conn, jobUid, newName)) {
                    throw new JCSRuntimeException("Fail! Duplicate Step Name [" + newName + "]");
                }
            }
            for (Map<String, Object> stepRecord : stepRecords) {
                String oldName = (String) stepRecord.get("StepName");
                String newName = oldName + suffix;

                if (!oldName.equalsIgnoreCase(newName) && dbStep.isNameExisting(conn, jobUid, newName)) {
                    throw new JCSRuntimeException("Fail! Duplicate Step Name [" + newName + "]");
                }

                stepRecord.put("StepName", newName);
                stepRecord.put("Activate","0");

                int ret = dbStep.update(conn, stepRecord);
                if (ret < 1) {
                    throw new JCSRuntimeException("Change Job Steps Inactivate happens error!");
                }
            }

        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return jobUid;
    }

    /**
     * Copies a job, identified by entity, category and job names, into a target entity and
     * category under a new name and a fresh random uid. Names are upper-cased before lookup, and
     * each level must exist or the copy stops with that level's message. The target name must be
     * free in the target category. No access right or lock is checked here.
     */
    public String copyJob(JobCopyDTO copyDto) throws SQLException {
        String newjobuid = UUID.randomUUID().toString();
        Connection conn=null;
        try {
            String source_entityName = copyDto.source_entityName;
            if(null==source_entityName||source_entityName.trim().equals("")) {
                throw new JCSRuntimeException("Source Entity Name can not be empty!");
            }
            source_entityName = source_entityName.toUpperCase();

            String source_categoryName = copyDto.source_categoryName;
            if(null==source_categoryName||source_categoryName.trim().equals("")) {
                throw new JCSRuntimeException("Source Category Name can not be empty!");
            }
            source_categoryName = source_categoryName.toUpperCase();

            String source_jobName = copyDto.source_jobName;
            if(null==source_jobName||source_jobName.trim().equals("")) {
                throw new JCSRuntimeException("Source Job Name can not be empty!");
            }
            source_jobName = source_jobName.toUpperCase();

            String target_entityName = copyDto.target_entityName;
            if(null==target_entityName||target_entityName.trim().equals("")) {
                throw new JCSRuntimeException("Target Entity Name can not be empty!");
            }
            target_entityName = target_entityName.toUpperCase();

            String target_categoryName = copyDto.target_categoryName;
            if(null==target_categoryName||target_categoryName.trim().equals("")) {
                throw new JCSRuntimeException("Target Category Name can not be empty!");
            }
            target_categoryName = target_categoryName.toUpperCase();

            String target_jobName = copyDto.target_jobName;
            if(null==target_jobName||target_jobName.trim().equals("")) {
                throw new JCSRuntimeException("Target Job Name can not be empty!");
            }
            target_jobName = target_jobName.toUpperCase();

            // Steps are copied by default; connections are kept unless isRemoveConnection is true.
            Boolean isDuplicateSteps = copyDto.isDuplicateSteps;
            if(null==isDuplicateSteps) {
                isDuplicateSteps = true;
            }

            Boolean isRemoveConnection=copyDto.isRemoveConnection;
            if(null==isRemoveConnection) {
                isRemoveConnection = false;
            }

            // Target domain, agent, frequency, file source and description are passed to the DAO
            // as given, null included.
            String target_domainuid = copyDto.target_domainuid;
            String target_agentuid = copyDto.target_agentuid;
            String target_frequencyuid = copyDto.target_frequencyuid;
            String target_filesourceuid = copyDto.target_filesourceuid;
            String target_jobDescription=copyDto.target_jobDescription;

            IDBBusEntity dbEntity = new DBBusEntity();
            IDBJobCategory dbCategory = new DBJobCategory();

            conn = ConnectionUtil.getConnection();

            Map<String, Object> source_entityRecord = new HashMap<String, Object>();
            dbEntity.getRecordByName(conn, source_entityName, source_entityRecord);
            if (source_entityRecord.size() <= 0)
                throw new JCSRuntimeException("Source Entity Name does not exist!");
            String source_entityuid = (String) source_entityRecord.get("BusEntityUID");

            Map<String, Object> source_categoryRecord = new HashMap<String, Object>();
            dbCategory.getRecordByEntityAndName(conn, source_entityuid, source_categoryName, source_categoryRecord);
            if (source_categoryRecord.size() <= 0)
                throw new JCSRuntimeException("Source Category Name does not exist!");
            String source_categoryuid = (String) source_categoryRecord.get("CategoryUID");

            Map<String, Object> source_jobRecord = new HashMap<String, Object>();
            dbJob.getRecordByName(conn, source_categoryuid, source_jobName, source_jobRecord);
            if (source_jobRecord.size() <= 0)
                throw new JCSRuntimeException("Source Job does not exist!");
            String source_jobuid = (String) source_jobRecord.get("JobUID");

            Map<String, Object> target_entityRecord = new HashMap<String, Object>();
            dbEntity.getRecordByName(conn, target_entityName, target_entityRecord);
            if (target_entityRecord.size() <= 0)
                throw new JCSRuntimeException("Target Entity Name does not exist!");
            String target_entityuid = (String) target_entityRecord.get("BusEntityUID");

            Map<String, Object> target_categoryRecord = new HashMap<String, Object>();
            dbCategory.getRecordByEntityAndName(conn, target_entityuid,target_categoryName, target_categoryRecord);
            if (target_categoryRecord.size() <= 0)
                throw new JCSRuntimeException("Source Category Name does not exist!");
            String target_categoryuid = (String) target_categoryRecord.get("CategoryUID");

            if (isJobNameExisting(target_categoryuid, target_jobName)) {
                throw new JCSRuntimeException("Duplicate Target Job Name!");
            }
            int ret = dbJob.duplicate(conn, source_jobuid, newjobuid, target_jobName, target_jobDescription,
                    target_categoryuid, target_domainuid, target_agentuid, target_frequencyuid, target_filesourceuid);

            // Execution, note, owner, alert and variable rows are copied only when the job row
            // copy returned a positive count; step copying below depends on the flag alone.
            if (ret > 0) {
                dbJobExecution.duplicate(conn, source_jobuid, newjobuid);
                dbJobNote.duplicate(conn, source_jobuid, newjobuid);
                dbJobOwner.duplicate(conn, source_jobuid, newjobuid);
                dbJobAlert.duplicate(conn, source_jobuid, newjobuid);
                dbJobVariable.duplicate(conn, source_jobuid, newjobuid);
            }

            if (isDuplicateSteps) {
                dbStep.duplicate(conn, source_jobuid, newjobuid, isRemoveConnection);
            }
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return newjobuid;
    }

    /**
     * Replaces a job with a stored version, optionally renaming it and placing it in another
     * category. The version must exist before anything is removed. The current rows are then
     * removed in rollback mode, the version's rows are reinserted under the same job uid, and a
     * version record is written with the given comment or '[Restore from version N]', e.g.
     * '[Restore from version 3]'.
     */
    public String restoreJob(String jobUid, Short versionId,String categoryUid,String newJobname,String fromIp,User user,String comment) throws Exception{
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
        }
        if ((!StrUtil.checkUUID(categoryUid))) {
            throw new JCSRuntimeException ("Invalid value of categoryuid : " + categoryUid);
        }
        if(versionId==null||versionId<1){
            throw new JCSRuntimeException ("Invalid value of versionid : " + versionId);
        }
        // Only an administrator or the user recorded as the job's current check-out holder may
        // restore; the holder comparison uses the uid only, not the IP.
        if(!accessRightUtil.isAdminUser(user)&&
                !user.getUseruid().equals(jobCheckOutStatusAPI.getCheckOutStatus(jobUid).getCheckoutuseruid())){
            throw new AccessDeniedException("Permisssion deny!");
        }
        // Validating the version before removal means an unknown version id leaves the job
        // untouched.
        Map<String, Object> versionRecord = helpDAO.getDBJobVersionRecordForVC(jobUid, versionId.toString());
        if (versionRecord == null || versionRecord.isEmpty()) {
            throw new JCSRuntimeException ("Invalid value of versionid : " + versionId);
        }
        // Rollback-mode removal skips the lock and flow or DAG reference checks, but still refuses
        // while a link job points at this job.
        removeJob(jobUid,true,user);
        insertJobFromVersion( jobUid, newJobname, versionId.toString(),categoryUid);
        String formatDate = ((SimpleDateFormat) versionControlDateFormat.clone())
            .format(new Date());
        if(comment==null||comment.isEmpty()){
            comment="[Restore from version "+ versionId+"]";
        }
        // The timestamp here comes from the application server clock (new Date()), not from the
        // database clock used for check-outs.
        versionControl.insertVersionData("job", jobUid,user.getUseruid(),fromIp, formatDate, comment);
        return "Restore Job success.";
    }

    /**
     * Returns a checked-in job to an earlier version under the same uid. The job must not be
     * checked out, and the caller needs modify right. When doCheckIn is true, a version record of
     * the current state is written before removal. The job is then removed in rollback mode and
     * rebuilt from the chosen version.
     */
    public String rollbackJob(String jobUid, Short versionId, boolean doCheckIn ,String comment,String fromIp,User user) throws Exception{
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
        }
        if(versionId==null||versionId<1){
            throw new JCSRuntimeException ("Invalid value of versionid : " + versionId);
        }
        if(comment==null){
            comment="";
        }
        JobDTO job = getJobByJobUid(jobUid);
        // Checked-out jobs are refused, so a rollback cannot replace content that another user is
        // editing.
        if (job.status.equals("O")) {
            throw new JCSRuntimeException ("Job Status is check out!");
        }
        if(!accessRightUtil.checkJobPermission(jobUid,user,AccessRightUtil.RIGHT_MODIFY)){
            throw new AccessDeniedException("Permisssion deny!");
        }
        Map<String, Object> versionRecord = helpDAO.getDBJobVersionRecordForVC(jobUid, versionId.toString());
        if (versionRecord == null || versionRecord.isEmpty()) {
            throw new JCSRuntimeException ("Invalid value of versionid : " + versionId);
        }
        // This version record uses the application server clock and the given comment, which
        // defaults to ''.
        if(doCheckIn) {
            String formatDate = ((SimpleDateFormat) versionControlDateFormat.clone())
                .format(new Date());
            versionControl.insertVersionData("job", jobUid,user.getUseruid(),fromIp, formatDate, comment);
        }
        removeJob(jobUid,true,user);
        // '' as the new name keeps the name stored in the version; the category is the job's
        // current one, not the version's.
        insertJobFromVersion(jobUid, "", versionId.toString(),job.categoryuid);
        return "Rollback Job success.";
    }

    /**
     * Rebuilds a job and its child rows from version tables under the original job uid. The
     * version's job record gets its CategoryUID replaced, and its JobVersionUID then keys the
     * alert, variable and execution lookups. Steps, streams, dependency rules and meta tables are
     * fetched by job uid, version and that key. Each of these lists gets JobUID reset before its
     * bulk insert.
     */
    private void insertJobFromVersion(String jobUid, String newname, String versionId,String categoryUid) throws Exception{
        Map<String, Object> record = helpDAO.getDBJobVersionRecordForVC(jobUid, versionId);
        record.remove("CategoryUID");
        record.put("CategoryUID",categoryUid);
        if (newname != null && !newname.isEmpty()) record.put("JobName", newname);
        jobDAO.insertDBJob(record);
        String jobversionUid = (String) record.get("JobVersionUID");

        // The step records must be read and inserted first, because the step DM lookup is driven
        // by this same list.
        Vector<Map<String, Object>> recordsStepID = helpDAO.getDBJobStepVersionRecords(jobUid, versionId, jobversionUid);
        recordsStepID.forEach(s -> {s.put("JobUID", jobUid);});
        jobDAO.insertDBJobStepMany(recordsStepID);
        Vector<Map<String, Object>> stepDMRecords = helpDAO.getDBJobStepDMVersionRecords(recordsStepID, versionId);
        jobDAO.insertDBJobStepDMMany(stepDMRecords);

        Vector<Map<String, Object>> jobStreamRecords = helpDAO.getDBJobStreamVersionRecords(jobUid, versionId, jobversionUid);
        jobStreamRecords.forEach(s -> {s.put("JobUID", jobUid);});
        jobDAO.insertDBJobStreamMany(jobStreamRecords);

        Vector<Map<String, Object>> jobDepRuleRecords = helpDAO.getDBJobDependencyRuleVersionRecords(jobUid, versionId, jobversionUid);
        jobDepRuleRecords.forEach(s -> {s.put("JobUID", jobUid);});
        jobDAO.insertDBJobDependencyRuleMany(jobDepRuleRecords);

        Vector<Map<String, Object>> jobTargetMetaTableRecords = helpDAO.getDBJobTargetMetaTableVersionRecords(jobUid, versionId,jobversionUid);
        jobTargetMetaTableRecords.forEach(s -> {s.put("JobUID", jobUid);});
        metadataDAO.insertDBJobTargetMetaTableMany(jobTargetMetaTableRecords);

        Vector<Map<String, Object>> jobSourceMetaTableVersionRecords = helpDAO.getDBJobSourceMetaTableVersionRecords(jobUid, versionId,jobversionUid);
        jobSourceMetaTableVersionRecords.forEach(s -> {s.put("JobUID", jobUid);});
        metadataDAO.insertDBJobSourceMetaTableMany(jobSourceMetaTableVersionRecords);

        Map<String, Object> jobAlertVersionRecord = jobDAO.getDBJobAlertVersionRecord(jobversionUid);
        // An empty map means the version had no alert row; JobVersionUID is removed before the
        // live insert.
        if (jobAlertVersionRecord.size() != 0) {
            jobAlertVersionRecord.remove("JobVersionUID");
            jobDAO.insertDBJobAlert(jobAlertVersionRecord);
        }

        Vector<Map<String, Object>> jobVarVersionRecords = jobDAO.getDBJobVariableVersionRecord(jobversionUid);
        if (jobVarVersionRecords.size() != 0) {
            jobDAO.insertDBJobVariable(jobVarVersionRecords);
        }

        Map<String, Object> jobExecutionVersionRecord = jobDAO.getDBJobExecutionVersionRecord(jobversionUid);
        if (jobExecutionVersionRecord.size() != 0) {
            jobExecutionVersionRecord.remove("JobVersionUID");
            jobDAO.insertDBJobExecution(jobExecutionVersionRecord);
        }

        // Rollback removal keeps the job note, so a note is inserted with empty text only when
        // none exists. This keeps getJobNoteByJobUid from throwing for a rebuilt job.
        if(jobDAO.getDBJobNoteRecord(jobUid).size()==0){
            Map<String, Object> noteRecord=new HashMap<>();
            noteRecord.put("JobUID", jobUid);
            noteRecord.put("JobNote", "");
            jobDAO.insertDBJobNote(noteRecord);
        }
    }

    /**
     * Deletes a job and its dependent rows. Normal mode refuses checked-out jobs, requires delete
     * right, and refuses while any flow or DAG references the job. Rollback mode skips those
     * checks and keeps group list, note, owner, exclusion, mutex, notification list, access right
     * and housekeeping rows, so a job rebuilt under the same uid still has them. A referencing
     * link job blocks removal in both modes.
     */
    private String removeJob(String jobUid, boolean isRollback,User user) throws Exception {
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException("Invalid value of jobuid : " + jobUid);
        }
        // The status and delete-right checks apply only to normal removal.
        if(!isRollback) {
            JobDTO job = getJobByJobUid(jobUid);
            if (job.status.equals("O")) {
                throw new JCSRuntimeException ("Job Status is check out!");
            }
            if (!accessRightUtil.checkJobPermission(jobUid, user, AccessRightUtil.RIGHT_DELETE)) {
                throw new AccessDeniedException("Permisssion deny!");
            }
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            // One builder collects the names for whichever reference check fails; each branch
            // throws, so entries from different checks never mix.
            StringBuilder msg = new StringBuilder();
            if(!isRollback) {

                List<String> inJobFlowUidList = dbJob.getFlowUidByMapJob(connection, jobUid);
                List<String> inJobDAGUidList = dbJob.getDAGUidByMapJob(connection, jobUid);
                if (inJobFlowUidList.size() > 0) {
                    for (String jobFlowUid : inJobFlowUidList) {
                        msg.append(auditingHelper.getJobFlowDesc(jobFlowUid) + ",");
                    }
                    // Drops the trailing comma, e.g. 'F1,F2,' becomes 'F1,F2'.
                    msg.setLength(msg.length() - 1);
                    throw new JCSRuntimeException("This Job referenced by Flow (" + msg.toString() + ")");
                }

                if (inJobDAGUidList.size() > 0) {
                    for (String jobDAGUid : inJobDAGUidList) {
                        msg.append(auditingHelper.getJobDAGDesc(jobDAGUid) + ",");
                    }
                    msg.setLength(msg.length() - 1);
                    throw new JCSRuntimeException("This Job referenced by JobDAG (" + msg.toString() + ")");
                }
            }
            // Link jobs pointing at this job block removal in both modes, so rollback and restore
            // also fail while such a link exists.
            List<String> inLinkJobUidList = dbJob.getJobUidRefLinkJob(connection,jobUid);
            if(inLinkJobUidList.size()>0){
                for (String linkJobUid:inLinkJobUidList){
                    msg.append(auditingHelper.getJobDesc(linkJobUid)+",");
                }
                msg.setLength(msg.length() - 1);
                throw new JCSRuntimeException("This job referenced by link Job (" + msg.toString() + ")");
            }

            // Step uids are captured before the step rows are deleted, because the metarelation
            // cleanup at the end needs them and they cannot be read afterwards.
            List<String> jobStepUids = jobStepAPI.getJobStepsByJobUid(jobUid).stream().map(JobStepDTOEx::getStepuid).collect(Collectors.toList());

            dbStepDM.deleteByJob(connection, jobUid);
            dbStep.deleteByJob(connection, jobUid);
            dbJob.delete(connection, jobUid);
            dbJobExecution.delete(connection, jobUid);
            dbJobAlert.delete(connection, jobUid);
            dbJobTargetMetaTable.deleteByJob(connection, jobUid);
            dbJobSourceMetaTable.deleteByJob(connection, jobUid);
            // Dependency rules and streams receive the mode flag, so their deletion can differ
            // during rollback.
            dbJobDependencyRule.deleteByJob(connection, jobUid,isRollback);
            dbJobStream.deleteByJob(connection, jobUid,isRollback);
            dbJobVariable.delete(connection,jobUid);
            dbNotification.deleteByJob(connection, jobUid);
            // These rows survive rollback and restore, which reinsert the job under the same uid.
            if(!isRollback) {
                dbJobGroupList.deleteByJob(connection, jobUid);
                dbJobNote.delete(connection, jobUid);
                dbJobOwner.deleteAll(connection, jobUid);
                dbJobExclude.deleteByJob(connection, jobUid);
                dbMutexJob.deleteByJobUid(connection, jobUid);
                helpDAO.deleteNotificationAndList(jobUid);
                dbAccessRight.deleteByObject(connection,jobUid);
                dbHouseKeepingList.deleteByTarget(connection, jobUid);
            }
            // Metarelations are removed through impactAnalysis with the uids captured earlier;
            // that call is made without this connection.
            impactAnalysis.deleteMetarelationByStepUidList(jobStepUids);
        }
        return "Remove Job success.";
    }

    /**
     * Public entry for normal removal. SQLException passes through, and anything else is wrapped
     * in a plain RuntimeException, including JCSRuntimeException and AccessDeniedException.
     */
    public String removeJob(String jobUid,User user )throws SQLException{
        try {
            return removeJob(jobUid,false,user );
        }catch (SQLException e){
            throw e;
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes all step DM rows, then each step's metarelation mappings and metarelations, then the
     * steps themselves, leaving the job row in place. The uid is trimmed, and no lock or access
     * check is made. Steps are read before they are deleted so that their uids are available for
     * the per-step cleanup.
     */
    public String removeAllJobStepsUnderTheJob(String jobUid) throws SQLException {
        Connection conn=null;
        try {
            if(null==jobUid) {
                throw new JCSRuntimeException("Job Uid can not be empty!");
            }
            jobUid = jobUid.trim();

            IDBJobStepDM dbDM = new DBJobStepDM();
            IDBMetarelation dbRelation = new DBMetarelation();
            IDBMetarelationmapping dbMapping = new DBMetarelationmapping();

            conn = ConnectionUtil.getConnection();

            dbDM.deleteByJob(conn, jobUid);

            Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
            dbStep.getRecords(conn, jobUid, records);

            for (Map<String,Object> record : records) {
                String stepUid = (String)record.get("StepUID");
                // For each step, mapping rows are removed before the metarelations of that step.
                dbMapping.deleteMetarelationMappingByStepUid(conn,stepUid);
                dbRelation.deleteMetarelationByStepUid(conn, stepUid);
            }
            dbStep.deleteByJob(conn, jobUid);
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return "Remove All JobStep success.";
    }

    /**
     * Every uid must pass checkUUID. One bad value rejects the whole set, and the message lists
     * the full set.
     */
    public List<JobDTO> getJobsByJobUids(Set<String> jobUids) throws SQLException {
        if (jobUids.stream().anyMatch(s->(!StrUtil.checkUUID(s)))){
            throw new JCSRuntimeException ("Contain invalid jobuid : " + jobUids);
        }
        try(Connection connection = ConnectionUtil.getConnection()) {
            return dbJob.getRecordsByJobUids(connection,jobUids).stream().map(this::convertJobToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Loads one job as a DTO. A null uid and an unknown uid both throw JCSRuntimeException, so
     * callers never receive null.
     */
    public JobDTO getJobByJobUid(String jobUid) throws SQLException {

        Map<String, Object> jobRecord = new HashMap<String, Object>();
        Connection conn=null;
        try {
            if(null==jobUid) {
                throw new JCSRuntimeException("Job Uid can not be empty!");
            }

            conn = ConnectionUtil.getConnection();

            dbJob.getRecord(conn,jobUid,jobRecord);
            if(jobRecord.size()<=0){
                throw new JCSRuntimeException("Job does not exist!");
            }
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return convertJobToDTO(jobRecord);
    }

    /**
     * Resolves the entity name, then the category within that entity, then the job within that
     * category, upper-casing all three names first. Each missing level throws its own message.
     */
    public JobDTO getJobByJobName(String entityName,String categoryName,String jobName) throws SQLException {
        Map<String, Object> jobRecord = new HashMap<String, Object>();
        Connection conn=null;
        try {
            conn = ConnectionUtil.getConnection();

            entityName = entityName.toUpperCase();
            categoryName = categoryName.toUpperCase();
            jobName = jobName.toUpperCase();

            IDBBusEntity dbEntity = new DBBusEntity();
            IDBJobCategory dbCategory = new DBJobCategory();

            Map<String, Object> entityRecord = new HashMap<String, Object>();
                dbEntity.getRecordByName(conn, entityName, entityRecord);
                if (entityRecord.size() <= 0)
                    throw new JCSRuntimeException("Entity Name does not exist!");
                String entityuid = (String) entityRecord.get("BusEntityUID");

                Map<String, Object> categoryRecord = new HashMap<String, Object>();
                dbCategory.getRecordByEntityAndName(conn, entityuid,categoryName, categoryRecord);
                if (categoryRecord.size() <= 0)
                    throw new JCSRuntimeException("Category Name does not exist!");
                String categoryuid = (String) categoryRecord.get("CategoryUID");

                dbJob.getRecordByName(conn, categoryuid,jobName, jobRecord);
                if (jobRecord.size() <= 0)
                    throw new JCSRuntimeException("Job does not exist!");
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return convertJobToDTO(jobRecord);
    }

    /**
     * In this overload the name is used as given, without upper-casing, and the category uid is
     * not checked for form.
     */
    public JobDTO getJobByJobName(String categoryUid,String jobName) throws SQLException {
        Map<String, Object> jobRecord = new HashMap<String, Object>();
        Connection conn=null;
        try {
            if(null==jobName) {
                throw new JCSRuntimeException("Job Name can not be empty!");
            }

            conn = ConnectionUtil.getConnection();

            dbJob.getRecordByName(conn, categoryUid,jobName, jobRecord);
            if (jobRecord.size() <= 0)
                throw new JCSRuntimeException("Job does not exist!");
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return convertJobToDTO(jobRecord);
    }

    /**
     * Returns every job with this upper-cased name across all categories; an unknown name yields
     * an empty list.
     */
    public List<JobDTO> getJobsByJobName(String jobName) throws SQLException {
        List<JobDTO> jobsDto=new ArrayList<JobDTO>();
        Connection conn=null;
        try {
            if(null==jobName) {
                throw new JCSRuntimeException("Job Name can not be empty!");
            }

            conn = ConnectionUtil.getConnection();

            jobName = jobName.toUpperCase();

            Vector<Map<String,Object>> jobRecords = new Vector<Map<String,Object>>();
            dbJob.getRecordsByName(conn, jobName, jobRecords);
            for (Map<String,Object> jobRecord : jobRecords) {
                jobsDto.add(convertJobToDTO(jobRecord));
            }
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return jobsDto;
    }

    /**
     * Loads every job row and converts each one; results are not filtered by access right.
     */
    public List<JobDTO> getAllJobs() throws SQLException {
        List<JobDTO> jobsDto=new ArrayList<JobDTO>();
        Connection conn=null;
        try {
            conn = ConnectionUtil.getConnection();

            Vector<Map<String,Object>> jobRecords = new Vector<Map<String,Object>>();
            dbJob.getRecords(conn, jobRecords);
            for (Map<String,Object> jobRecord : jobRecords) {
                jobsDto.add(convertJobToDTO(jobRecord));
            }
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return jobsDto;
    }

    /**
     * Returns a job's steps filtered by activate. Each step is enriched with its min, max and
     * average run time from a separate statistic query. A null or empty uid is refused first, then
     * an unknown job, then a bad activate value.
     */
    public List<JobStepDTO> getAllStepsByJobUid(String jobUid, String activate) throws SQLException {
        List<JobStepDTO> stepsDto=new ArrayList<JobStepDTO>();
        Connection conn=null;
        try {
            conn = ConnectionUtil.getConnection();

            if(jobUid==null || jobUid.isEmpty()) {
                throw new JCSRuntimeException("Job Uid can not be empty!");
            }
            if(!dbJob.isJobUidExisting(conn, jobUid)) {
                throw new JCSRuntimeException("Job Uid does not exist!");
            }
            if(activate==null || activate.isEmpty()) {
                throw new JCSRuntimeException("Activate property can not be empty!");
            }
            if(!activate.equals("0") && !activate.equals("1") && !activate.equals("2")) {
                throw new JCSRuntimeException("Activate property must be 0(Inactivate), 1(Activate) or 2(All)!");
            }

            Vector<Map<String,Object>> stepRecords = new Vector<Map<String,Object>>();
            // '2' returns all steps regardless of the flag; '0' and '1' filter on it.
            if(activate.equals("2")){
                dbStep.getRecordsByJobUid(conn, jobUid, stepRecords);
            }else{
                dbStep.getRecordsByJobUidAndActivate(conn, jobUid, activate, stepRecords);
            }

            for (Map<String,Object> stepRecord : stepRecords) {
                JobStepDTO stepDto=convertJobStepToDTO(stepRecord);
                Map<String,Object> statisticRecord=new HashMap<>();
                // One statistic query runs per step; the three times are cast to Long and stay
                // null when the statistic record is empty.
                dbStep.getStepStatisticRecord(conn,stepDto.stepuid,statisticRecord);
                Long min=(Long)statisticRecord.get("MinTime");
                Long max=(Long)statisticRecord.get("MaxTime");
                Long avg=(Long)statisticRecord.get("AvgTime");
                stepDto.min_seconds = min;
                stepDto.max_seconds = max;
                stepDto.avg_seconds = avg;
                stepsDto.add(stepDto);
            }
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return stepsDto;
    }

    /**
     * A null category uid is refused; otherwise whatever rows match are returned, possibly none.
     */
    public List<JobDTO> getJobsByCategory(String categoryuid) throws SQLException {
        List<JobDTO> jobsDto=new ArrayList<JobDTO>();
        Connection conn=null;
        try {
            if(null==categoryuid) {
                throw new JCSRuntimeException("Category Uid can not be empty!");
            }

            conn = ConnectionUtil.getConnection();

            Vector<Map<String,Object>> jobRecords = new Vector<Map<String,Object>>();
            dbJob.getRecordsByCategory(conn, categoryuid, jobRecords);
            for (Map<String,Object> jobRecord : jobRecords) {
                jobsDto.add(convertJobToDTO(jobRecord));
            }
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return jobsDto;
    }

    /**
     * Lists only the jobs of a category that have at least one checked-in version. Each job costs
     * a separate version lookup through checkJobHasCheckInData. Any exception, SQL errors
     * included, is replaced by a generic JCSRuntimeException without the original cause.
     */
    public List<JobDTO> getJobsWithVersionByCategory(String categoryuid) throws SQLException {
        if ((!StrUtil.checkUUID(categoryuid))) {
            throw new JCSRuntimeException ("Invalid value of categoryuid : " + categoryuid);
        }
        List<JobDTO> jobsDto=new ArrayList<JobDTO>();
        try(Connection conn = ConnectionUtil.getConnection();) {
            Vector<Map<String,Object>> jobRecords = new Vector<Map<String,Object>>();
            dbJob.getRecordsByCategory(conn, categoryuid, jobRecords);
            for (Map<String,Object> jobRecord : jobRecords) {
                if(checkJobHasCheckInData((String)jobRecord.get("JobUID"))){
                    jobsDto.add(convertJobToDTO(jobRecord));
                }
            }
        }catch (Exception e){
            throw new JCSRuntimeException("Get jobs with version failed!");
        }
        return jobsDto;
    }

    /**
     * Creates the execution schedule for a uid that exists as a job, a job flow or a job DAG. A
     * second schedule for the same uid is refused. The row is built by the three-argument
     * setJobExecution, and no lock is checked on create.
     */
    public String addJobExecution(String jobUid,JobExecutionDTO exeDto) throws SQLException {
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
        }
        if(null==exeDto) {
            throw new JCSRuntimeException("Job Execution Information can not be empty!");
        }

        try(Connection conn = ConnectionUtil.getConnection()) {

            if (!dbJob.isJobUidExisting(conn, jobUid)
                    && !dbJobFlow.isUidExisting(conn, jobUid)
                    && !dbJobDAG.isJobDAGUidExisting(conn, jobUid)) {
                throw new JCSRuntimeException("Job/JobFlow/JobDAG does not exist!");
            }

            Map<String, Object> record = new HashMap<String, Object>();
            dbJobExecution.getRecord(conn, jobUid, record);
            if (record.size() > 0)
                throw new JCSRuntimeException("Job Execution is already existed!");

            dbJobExecution.insert(conn, setJobExecution(jobUid, exeDto, record));
        }
        return "Add Job Execution Success.";
    }

    /**
     * Updates an existing execution row. The lock check is chosen by object kind: job first, then
     * flow, then DAG, each through its own inspectCheckOutStatus. The stored row is passed to
     * setJobExecution, so columns it does not set keep their values.
     */
    public String updateJobExecution(String jobUid,JobExecutionDTO exeDto) throws SQLException {
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
        }
        if(null==exeDto) {
            throw new JCSRuntimeException("Job Execution Information can not be empty!");
        }

        try(Connection conn = ConnectionUtil.getConnection()) {
            if(dbJob.isJobUidExisting(conn, jobUid)){
                inspectCheckOutStatus(jobUid);
            } else if(dbJobFlow.isUidExisting(conn,jobUid)){
                jobFlowAPI.inspectCheckOutStatus(jobUid);
            } else if(dbJobDAG.isJobDAGUidExisting(conn,jobUid)){
                jobDAGAPI.inspectCheckOutStatus(jobUid);
            }else {
                throw new JCSRuntimeException("Job/JobFlow/JobDAG does not exist!");
            }
            Map<String,Object> record = new HashMap<String,Object>();
            dbJobExecution.getRecord(conn,jobUid,record);
            if(record.size()<1){
                throw new JCSRuntimeException("Job Execution does not exist!");
            }
            dbJobExecution.update(conn, setJobExecution(jobUid, exeDto, record));
        }
        return "Update Job Execution Success.";
    }

    /**
     * Insert-or-update form of the schedule write. It uses the same lock dispatch as
     * updateJobExecution, builds the date-rule and time-rule XML inline, and inserts or updates
     * depending on whether a row was found. The rule building mirrors the three-argument
     * setJobExecution, so a change to the XML format has to be made in both and matched in
     * setDateRule and setTimeRule.
     */
    public String setJobExecution(String jobUid,JobExecutionDTO exeDto) throws SQLException {
        Connection conn=null;
        try {
            if ((!StrUtil.checkUUID(jobUid))) {
                throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
            }
            if(null==exeDto) {
                throw new JCSRuntimeException("Job Execution Information can not be empty!");
            }

            conn=ConnectionUtil.getConnection();
            if(dbJob.isJobUidExisting(conn, jobUid)){
                inspectCheckOutStatus(jobUid);
            } else if(dbJobFlow.isUidExisting(conn,jobUid)){
                jobFlowAPI.inspectCheckOutStatus(jobUid);
            } else if(dbJobDAG.isJobDAGUidExisting(conn,jobUid)){
                jobDAGAPI.inspectCheckOutStatus(jobUid);
            }else {
                throw new JCSRuntimeException("Job/JobFlow/JobDAG does not exist!");
            }

            String exe_wcalendaruid=exeDto.wcalendaruid;
            if(null==exe_wcalendaruid) {
                exe_wcalendaruid = "";
            }

            String exe_activate=exeDto.activate;
            if(null==exe_activate||(!exe_activate.equals("1")&&!exe_activate.equals("0"))) {
                exe_activate = "1";
            }

            String exe_apply_date_mode=exeDto.apply_date_mode;
            if(null==exe_apply_date_mode||(!exe_apply_date_mode.equals("1")&&!exe_apply_date_mode.equals("0"))) {
                exe_apply_date_mode = "1";
            }

            String exe_apply_time_mode=exeDto.apply_time_mode;
            if(null==exe_apply_time_mode||(!exe_apply_time_mode.equals("1")&&!exe_apply_time_mode.equals("2")&&!exe_apply_time_mode.equals("3"))) {
                exe_apply_time_mode = "1";
            }

            Boolean is_allday=exeDto.is_allday;
            if(null==is_allday) {
                is_allday = false;
            }

            // Date-rule XML holds a prop carrying applydaterule, an optional allday rule, then one
            // rule element per DTO. Text values pass through StrUtil.outputXMLText, while numbers
            // and booleans are written directly.
            StringBuffer dateRuleXml=new StringBuffer();
            dateRuleXml.append("<xmldata>\n");
            dateRuleXml.append("  <prop name=\"applydaterule\" value=\"").append(exe_apply_date_mode).append("\"/>\n");
            if(is_allday) {
                dateRuleXml.append("  <rule type=\"allday\" />\n");
            }
            // A null rule list writes only the prop and the optional allday rule.
            List<JobExecutionDateRuleDTO> dateRuleList=exeDto.dateRuleList;
            if(dateRuleList!=null){
                for(JobExecutionDateRuleDTO dateRule:dateRuleList){
                    String rule_type=dateRule.rule_type;
                    if(null==rule_type) {
                        rule_type = "year";
                    }
                    rule_type = rule_type.toLowerCase();

                    Boolean is_first_day=dateRule.is_first_day;
                    if(null==is_first_day) {
                        is_first_day = false;
                    }

                    Boolean is_last_day=dateRule.is_last_day;
                    if(null==is_last_day) {
                        is_last_day = false;
                    }

                    Integer theNumberDay=dateRule.theNumberDay;
                    if(null==theNumberDay) {
                        theNumberDay = 1;
                    }

                    String plusOrMinus=dateRule.plusOrMinus;
                    if(null==plusOrMinus||(!plusOrMinus.equalsIgnoreCase("plus")&&!plusOrMinus.equalsIgnoreCase("minus"))) {
                        plusOrMinus = "plus";
                    }

                    Integer plusOrMinusDay=dateRule.plusOrMinusDay;
                    if(null==plusOrMinusDay||plusOrMinusDay<0||plusOrMinusDay>99) {
                        plusOrMinusDay = 0;
                    }
                    // The sign is folded into one attribute: minus 3 is written as plus="-3", and
                    // setDateRule reads a negative value back as direction 'minus'.
                    if(plusOrMinus.equals("minus")){
                        plusOrMinusDay=-1*plusOrMinusDay;
                    }

                    Integer interval=dateRule.interval;
                    if(null==interval||interval<0||interval>999) {
                        interval = 0;
                    }

                    String in_month=dateRule.in_month;

                    // Blank days and action become '', so both attributes are always present.
                    String days=StringUtils.isBlank(dateRule.days)?"":dateRule.days;

                    String action=StringUtils.isBlank(dateRule.action)?"":dateRule.action;

                    // The inmonth attribute is left out when blank; setDateRule then reads it as
                    // ''.
                    if(null == in_month || in_month.trim().equals("")) {
                        dateRuleXml.append("  <rule type=\""+StrUtil.outputXMLText(rule_type)+"\" isfirst=\""+is_first_day+"\" islast=\""+is_last_day+"\" day=\""+theNumberDay+"\" plus=\""+plusOrMinusDay+"\" interval=\""+interval+"\" days=\""+StrUtil.outputXMLText(days)+"\" action=\""+StrUtil.outputXMLText(action)+"\" />\n");
                    }else{
                        dateRuleXml.append("  <rule type=\""+StrUtil.outputXMLText(rule_type)+"\" isfirst=\""+is_first_day+"\" islast=\""+is_last_day+"\" day=\""+theNumberDay+"\" plus=\""+plusOrMinusDay+"\" interval=\""+interval+"\" inmonth=\""+StrUtil.outputXMLText(in_month)+"\" days=\""+StrUtil.outputXMLText(days)+"\" action=\""+StrUtil.outputXMLText(action)+"\" />\n");
                    }
                }
            }
            dateRuleXml.append("</xmldata>\n");

            List<JobExecutionTimeRuleDTO> timeRuleList=exeDto.timeRuleList;
            StringBuffer timeRuleXml=new StringBuffer();
            timeRuleXml.append("<xmldata>\n");
            // The time-rule XML depends on the execution type. '1' writes one start time taken
            // from the first list entry, or 00:00 when the list is null or empty. '2' writes one
            // start time per entry. '3' writes start, end and interval per entry. Out-of-range
            // hours and minutes become 0.
            if(exe_apply_time_mode.equals("1")){
                String ts="";
                if(timeRuleList!=null&&timeRuleList.size()>0){
                    JobExecutionTimeRuleDTO timeRule=timeRuleList.get(0);
                    Integer start_hour=timeRule.start_hour;
                    if(null==start_hour||start_hour<0||start_hour>23) {
                        start_hour = 0;
                    }
                    Integer start_minute=timeRule.start_minute;
                    if(null==start_minute||start_minute<0||start_minute>59) {
                        start_minute = 0;
                    }
                    // Single digits are zero-padded, e.g. hour 7 and minute 5 give '07:05'.
                    ts=(start_hour<10?"0":"")+start_hour;
                    ts+=":";
                    ts+=(start_minute<10?"0":"")+start_minute;
                }else{
                    ts="00:00";
                }
                timeRuleXml.append("  <rule starttime=\""+ts+"\" />\n");
            }else if(exe_apply_time_mode.equals("2")){
                if(timeRuleList!=null){
                    for(JobExecutionTimeRuleDTO timeRule:timeRuleList){
                        Integer start_hour=timeRule.start_hour;
                        if(null==start_hour||start_hour<0||start_hour>23) {
                            start_hour = 0;
                        }
                        Integer start_minute=timeRule.start_minute;
                        if(null==start_minute||start_minute<0||start_minute>59) {
                            start_minute = 0;
                        }
                        String ts=(start_hour<10?"0":"")+start_hour;
                        ts+=":";
                        ts+=(start_minute<10?"0":"")+start_minute;
                        timeRuleXml.append("  <rule starttime=\""+ts+"\" />\n");
                    }
                }
            }else if(exe_apply_time_mode.equals("3")){
                if(timeRuleList!=null){
                    for(JobExecutionTimeRuleDTO timeRule:timeRuleList){
                        Integer start_hour=timeRule.start_hour;
                        if(null==start_hour||start_hour<0||start_hour>23) {
                            start_hour = 0;
                        }
                        Integer start_minute=timeRule.start_minute;
                        if(null==start_minute||start_minute<0||start_minute>59) {
                            start_minute = 0;
                        }

                        Integer end_hour=timeRule.end_hour;
                        if(null==end_hour||end_hour<0||end_hour>23) {
                            end_hour = 0;
                        }
                        Integer end_minute=timeRule.end_minute;
                        if(null==end_minute||end_minute<0||end_minute>59) {
                            end_minute = 0;
                        }

                        Integer interval=timeRule.interval;
                        // The interval is limited to 1..180, so 0 or 200 becomes 1.
                        if(null==interval||interval<1||interval>180) {
                            interval = 1;
                        }

                        String ts=(start_hour<10?"0":"")+start_hour;
                        ts+=":";
                        ts+=(start_minute<10?"0":"")+start_minute;

                        String te=(end_hour<10?"0":"")+end_hour;
                        te+=":";
                        te+=(end_minute<10?"0":"")+end_minute;

                        timeRuleXml.append("  <rule starttime=\""+ts+"\" endtime=\""+te+"\" interval=\""+interval+"\" />\n");
                    }
                }
            }
            timeRuleXml.append("</xmldata>\n");

            Map<String, Object> record = new HashMap<String, Object>();
            dbJobExecution.getRecord(conn, jobUid, record);
            int recordSize = record.size();
            record.put("JobUID",jobUid);
            record.put("WCalendarUID",exe_wcalendaruid);
            record.put("Activate",exe_activate);
            record.put("ApplyDateRule",dateRuleXml.toString());
            record.put("ExecutionType",exe_apply_time_mode);
            record.put("ApplyTimeRule",timeRuleXml.toString());
            // A null holiday uid is stored as a string of spaces rather than null.
            record.put("HolidayUID", exeDto.holidayuid==null? "                                    ":exeDto.holidayuid);
            record.put("ConflictRule", exeDto.conflictrule);

            // An empty lookup means no schedule exists yet, so the record is inserted; otherwise
            // the row is updated.
            if(recordSize<1)
                dbJobExecution.insert(conn, record);
            else
                dbJobExecution.update(conn, record);

        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return "Set Job Execution Success.";
    }

    /**
     * Reads the stored schedule and parses it back into a DTO; a missing row throws. The uid is
     * not validated here.
     */
    public JobExecutionDTO getJobExecutionByJobUid(String jobUid) throws SQLException {
        Map<String, Object> record = new HashMap<String,Object>();

        Connection conn=null;
        try {
            conn=ConnectionUtil.getConnection();
            dbJobExecution.getRecord(conn, jobUid, record);
            if(record.size()<=0){
                throw new JCSRuntimeException("Job Execution Information does not exist!");
            }
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return convertExecutionToDTO(record);
    }

    /**
     * Creates or replaces the note and owner list through the private setJobNote on this
     * connection, so owners missing from the list are removed. Unlike updateJobNote, no lock is
     * checked.
     */
    public String addJobNote(String jobUid,JobNoteDTO noteDto) throws SQLException {
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
        }
        if(null==noteDto) {
            throw new JCSRuntimeException("Job Note Information can not be empty!");
        }

        try(Connection conn = ConnectionUtil.getConnection()) {
            if(!dbJob.isJobUidExisting(conn, jobUid)){
                throw new JCSRuntimeException("Job does not exist!");
            }
               
            setJobNote(jobUid,noteDto,conn);
        }
        return "Add Job Note Success.";
    }

    /**
     * Same as addJobNote, but the lock must be held by the caller.
     */
    public String updateJobNote(String jobUid,JobNoteDTO noteDto) throws SQLException {
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
        }
        if(null==noteDto) {
            throw new JCSRuntimeException("Job Note Information can not be empty!");
        }

        try(Connection conn = ConnectionUtil.getConnection()) {
            if(!dbJob.isJobUidExisting(conn, jobUid)){
                throw new JCSRuntimeException("Job does not exist!");
            }
            inspectCheckOutStatus(jobUid);
            setJobNote(jobUid,noteDto,conn);
        }
        return "Update Job Note Success.";
    }
    
    /**
     * Single-call variant that checks the lock and then upserts the note on its own connection.
     * Unlike the private setJobNote used by addJobNote and updateJobNote, it never deletes owners.
     */
    public String setJobNote(String jobUid,JobNoteDTO noteDto) throws SQLException {
        Connection conn=null;
        try {
            if(null==jobUid) {
                throw new JCSRuntimeException("Job Uid can not be empty!");
            }
            if(null==noteDto) {
                throw new JCSRuntimeException("Job Note Information can not be empty!");
            }
            inspectCheckOutStatus(jobUid);
            IDBUser dbUser=new DBUser();

            conn=ConnectionUtil.getConnection();

            String jobnote = noteDto.jobnote;
            if (null == jobnote) {
                jobnote = "";
            }
            List<JobOwnerDTO> ownersDto = noteDto.jobOwnerList;
            if (ownersDto != null) {
                Vector<Map<String, Object>> ownerRecords = new Vector<Map<String, Object>>();
                dbJobOwner.getRecord(conn, jobUid, ownerRecords);
                // only adds owners that are not yet assigned; existing owners are kept
                for (JobOwnerDTO ownerDto : ownersDto) {
                    String owner_id = ownerDto.owner_id;
                    // Owner ids must be existing user uids; null or unknown ids are skipped
                    // without error.
                    if (null != owner_id && dbUser.isUidExisting(conn, owner_id)) {
                        boolean found = false;
                        for (Map<String, Object> ownerRecord : ownerRecords) {
                            // Matching uses exact equals on OwnerId, so an id that differs only in
                            // case is inserted as a new owner.
                            if (ownerRecord.get("OwnerId").equals(owner_id)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            Map<String, Object> ownerRecord = new HashMap<String, Object>();
                            ownerRecord.put("JobUID", jobUid);
                            ownerRecord.put("OwnerId", owner_id);
                            dbJobOwner.insert(conn, ownerRecord);
                        }
                    }
                }
            }

            // An empty lookup inserts the note; otherwise the fetched map is updated with the new
            // text.
            Map<String, Object> noteRecord = new HashMap<String,Object>();
            dbJobNote.getRecord(conn, jobUid, noteRecord);

            int recordSize = noteRecord.size();
            noteRecord.put("JobUID",jobUid);
            noteRecord.put("JobNote",jobnote);
            if(recordSize<1){
                dbJobNote.insert(conn, noteRecord);
            }else{
                dbJobNote.update(conn, noteRecord);
            }
           
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return "Set Job Note Success.";
    }


    /**
     * Builds the note DTO and attaches owners with their user names, one user query per owner. An
     * owner whose user row is missing gets a null name. A missing note row throws even when owners
     * exist.
     */
    public JobNoteDTO getJobNoteByJobUid(String jobUid) throws SQLException{
        IDBUser dbUser=new DBUser();
        Connection conn=null;
        JobNoteDTO noteDto=null;
        try {
            conn=ConnectionUtil.getConnection();

            Map<String, Object> noteRecord = new HashMap<String,Object>();
            dbJobNote.getRecord(conn, jobUid, noteRecord);
            if(noteRecord.size()<=0){
                throw new JCSRuntimeException("Job Note Information does not exist!");
            }
            noteDto=convertNoteToDTO(noteRecord);

            Vector<Map<String,Object>> ownerRecords = new Vector<Map<String,Object>>();
            dbJobOwner.getRecord(conn, jobUid, ownerRecords);
            List<JobOwnerDTO> ownersDto = new ArrayList<JobOwnerDTO>();
            for (Map<String,Object> ownerRecord : ownerRecords) {
                JobOwnerDTO ownerDto = convertOwnerToDTO(ownerRecord);
                Map<String, Object> userRecord = new HashMap<String,Object>();
                dbUser.getRecordByUserUid(conn, ownerDto.owner_id, userRecord);
                String username = (String)userRecord.get("UserName");
                ownerDto.owner_name = username;
                ownersDto.add(ownerDto);
            }
            noteDto.jobOwnerList = ownersDto;
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return noteDto;
    }

    /**
     * Creates a job's alert settings. An existing alert makes the call fail, no lock is checked,
     * and the row is built by the private setJobAlert.
     */
    public String addJobAlert(String jobUid,JobAlertDTO alertDto) throws SQLException{
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
        }
        if(null==alertDto) {
            throw new JCSRuntimeException("Job Alert Information can not be empty!");
        }

        try(Connection conn = ConnectionUtil.getConnection()) {
            if(!dbJob.isJobUidExisting(conn, jobUid)){
                throw new JCSRuntimeException("Job does not exist!");
            }
               
            IDBJobAlert dbAlert = new DBJobAlert();
            Map<String, Object> record = new HashMap<String,Object>();
            dbAlert.getRecord(conn, jobUid, record);
            if(record.size()>0){
                throw new JCSRuntimeException("Job alert is already existed!");
            }
            dbAlert.insert(conn, setJobAlert(jobUid,alertDto,record));
        }
        return "Add Job Alert Success.";
    }

    /**
     * Replaces existing alert settings; the caller must hold the lock and the alert row must
     * already exist.
     */
    public String updateJobAlert(String jobUid,JobAlertDTO alertDto) throws SQLException{
        if ((!StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException ("Invalid value of jobuid : " + jobUid);
        }
        if(null==alertDto) {
            throw new JCSRuntimeException("Job Alert Information can not be empty!");
        }

        try(Connection conn = ConnectionUtil.getConnection()) {
            if(!dbJob.isJobUidExisting(conn, jobUid)){
                throw new JCSRuntimeException("Job does not exist!");
            }
            inspectCheckOutStatus(jobUid);
           
            IDBJobAlert dbAlert = new DBJobAlert();
            Map<String,Object> record = new HashMap<String,Object>();
            dbAlert.getRecord(conn,jobUid,record);
            if(record.size()<1) {
                throw new JCSRuntimeException("Job alert does not exist!");
            }
            dbAlert.update(conn,setJobAlert(jobUid,alertDto,record));
        }
        return "Update Job Alert Success.";
    }

    /**
     * Upsert variant: it checks the lock, encodes the alert like the private setJobAlert, then
     * inserts or updates depending on whether a row was found.
     */
    public String setJobAlert(String jobUid,JobAlertDTO alertDto) throws SQLException{
        Connection conn=null;
        try {
            if(null==jobUid) {
                throw new JCSRuntimeException("Job Uid can not be empty!");
            }
            if(null==alertDto) {
                throw new JCSRuntimeException("Job Alert Information can not be empty!");
            }
            inspectCheckOutStatus(jobUid);
            IDBJobAlert dbAlert = new DBJobAlert();

            conn=ConnectionUtil.getConnection();

            String checkMode1="0";
            Boolean job_alert_check_startintime=alertDto.job_alert_check_startintime;
            // A null flag counts as unchecked.
            if(null!=job_alert_check_startintime&&job_alert_check_startintime) {
                checkMode1 = "1";
            }
            String checkMode2="0";
            Boolean job_alert_check_finishintime=alertDto.job_alert_check_finishintime;
            if(null!=job_alert_check_finishintime&&job_alert_check_finishintime) {
                checkMode2 = "1";
            }
            // The first two characters carry the start and finish checks, and the last three are
            // always '000'. Example: start on and finish off gives '10000'.
            String checkMode=checkMode1+checkMode2+"000";

            String startInTime=alertDto.job_alert_startintime;
            if(null==startInTime) {
                startInTime = "0:0";
            }

            String finishInTime=alertDto.job_alert_finishintime;
            if(null==finishInTime) {
                finishInTime = "0:0";
            }

            Integer avgTime=alertDto.job_alert_avgtime;
            if(null==avgTime) {
                avgTime = 1;
            }
            // The average time must fall within 1..32767 (Short.MAX_VALUE), so 0 or 40000 becomes
            // 1.
            if(avgTime<1||avgTime>32767) {
                avgTime = 1;
            }

            Map<String,Object> jobAlertRecord = new HashMap<String,Object>();
            dbAlert.getRecord(conn, jobUid, jobAlertRecord);
            if(jobAlertRecord.size()==0) {
                jobAlertRecord.put("CheckMode",checkMode);
                jobAlertRecord.put("StartinTime",startInTime);
                jobAlertRecord.put("FinishinTime",finishInTime);
                jobAlertRecord.put("AvgTime",avgTime);
                jobAlertRecord.put("JobUID",jobUid);
                dbAlert.insert(conn, jobAlertRecord);
            }else{
                jobAlertRecord.put("CheckMode",checkMode);
                jobAlertRecord.put("StartinTime",startInTime);
                jobAlertRecord.put("FinishinTime",finishInTime);
                jobAlertRecord.put("AvgTime",avgTime);
                jobAlertRecord.put("JobUID",jobUid);
                dbAlert.update(conn, jobAlertRecord);
            }
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return "Set Job Alert Success.";
    }

    /**
     * Reads the alert row and decodes it with convertAlertToDTO; a missing row throws.
     */
    public JobAlertDTO getJobAlertByJobUid(String jobUid) throws SQLException{
        Connection conn=null;
        JobAlertDTO alertDto;
        try {
            IDBJobAlert dbAlert = new DBJobAlert();

            conn=ConnectionUtil.getConnection();

            Map<String, Object> alertRecord = new HashMap<String,Object>();
            dbAlert.getRecord(conn, jobUid, alertRecord);
            if(alertRecord.size()<=0){
                throw new JCSRuntimeException("Job Alert Information does not exist!");
            }
            alertDto=convertAlertToDTO(alertRecord);
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }

        return alertDto;
    }

    /**
     * Checks a job in through version control and returns the database check-in time. A null
     * comment gets a default text, and a comment over 255 characters is refused. The job must be
     * in status 'O'; a checked-in job gets a message saying the lock was released.
     */
    public String checkInJobByUid(String rmoteAddr,String useruid,String jobUid,String comment)throws Exception{
        if(null==jobUid) {
            throw new JCSRuntimeException("Job Uid can not be empty!");
        }

        if(comment==null){
            comment="Check in By Trinity Web Service API.";
        }else if(comment.length()>255){
            throw new JCSRuntimeException("Comment too long!");
        }
        try {
            JobDTO job = getJobByJobUid(jobUid);
            if ("O".equalsIgnoreCase(job.status)) {
               JobCheckOutStatusDTO checkOutStatus = jobCheckOutStatusAPI.getCheckOutStatus(jobUid);
               // Both the caller IP and the user uid must equal the stored check-out values
               // exactly; otherwise the caller is pointed to the forced release.
               if(rmoteAddr.equals(checkOutStatus.getFromip())&&useruid.equals(checkOutStatus.getCheckoutuseruid())) {
                   String checkInTime = getDatetimeString();
                   versionControl.insertVersionAboutDataForCheckIn("job", jobUid,useruid, rmoteAddr, checkInTime,comment);
                    return checkInTime;
               }else{
                   throw new JCSRuntimeException("Job Status is check out! Please use force realeaseLock By JobUid.");
               }
            }else{
                throw new JCSRuntimeException("The flow have been unlocked by Administrator!");
            }
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Uses the database's current time through selectNow, so check-out and check-in stamps come
     * from one clock whichever application server handles the call.
     */
    public String getDatetimeString() throws SQLException {
        try(Connection connection = ConnectionUtil.getConnection()) {
            return dbJob.selectNow(connection);
        }
    }

    /**
     * Releases the lock without recording a version. Only the holder, checked through
     * isCurrentCheckOutUid, may do this, and only from the same IP.
     */
    public String releaseLockJobByUid(String jobUid, User user) throws SQLException {
        if(null==jobUid) {
            throw new JCSRuntimeException("Job Uid can not be empty!");
        }
        JobCheckOutStatusDTO checkout = jobCheckOutStatusAPI.getCheckOutStatus(jobUid);
        if(!accessRightUtil.isCurrentCheckOutUid(user.getUseruid(),checkout.getCheckoutuseruid())||
                !auth.getFromIp().equals(checkout.getFromip())){
            throw new AccessDeniedException("Permission deny!");
        }

        try(Connection conn = ConnectionUtil.getConnection()) {
            IDBJobCheckOutStatus dbCheckOut = new DBJobCheckOutStatus();
            if ( !dbJob.isJobUidExisting(conn,jobUid)) {
                throw new JCSRuntimeException("Job Uid does not exist!");
            }
            // Status goes back to 'C' before the check-out row is deleted, on one connection.
            dbJob.updateStatus(conn,"C",jobUid);
            dbCheckOut.delete(conn,jobUid);
        }
        return jobUid;
    }

    /**
     * Administrative release. Permission is refused only when all three hold: the caller is not
     * the holder, is not an administrator, and option 2 of the function setting equals the
     * character '1'. With any other option value, any caller may release. Like
     * releaseLockJobByUid, it then sets status 'C' and deletes the check-out row.
     */
    public String forceRealeaseLockJobByUid(String jobUid,User user) throws SQLException {
        if(null==jobUid) {
            throw new JCSRuntimeException("Job Uid can not be empty!");
        }
        JobCheckOutStatusDTO checkout = jobCheckOutStatusAPI.getCheckOutStatus(jobUid);
        if(!accessRightUtil.isCurrentCheckOutUid(user.getUseruid(),checkout.getCheckoutuseruid())&&
                !accessRightUtil.isAdminUser(user)&&
                '1' == functionSettingAPI.getSetting().getOption2()){

            throw new AccessDeniedException("Permission deny!");
        }
        Connection conn=null;
        try {
            IDBJobCheckOutStatus dbCheckOut = new DBJobCheckOutStatus();

            conn = ConnectionUtil.getConnection();

            if ( !dbJob.isJobUidExisting(conn,jobUid)) {
                throw new JCSRuntimeException("Job Uid does not exist!");
            }
            dbJob.updateStatus(conn,"C",jobUid);
            dbCheckOut.delete(conn,jobUid);
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return jobUid;
    }

    /**
     * Finds jobs whose version history has a check-in between two date-time strings, which are
     * passed to the query as given. It returns one DTO per history record whose job still exists,
     * with checkin_time taken from that record. If the history query returns a job more than once,
     * the job appears that many times.
     */
    public List<JobDTO> getJobsByCheckInTime(String startDateTime,String endDateTime) throws SQLException {
        List<JobDTO> jobsDto=new ArrayList<JobDTO>();
        Connection conn=null;
        try {
            if(null==startDateTime||startDateTime.isEmpty()) {
                throw new JCSRuntimeException("Start Date Time can not be empty!");
            }
            if(null==endDateTime||endDateTime.isEmpty()) {
                throw new JCSRuntimeException("End Date Time can not be empty!");
            }

            IDBJobVersionHistory dbJobVH = new DBJobVersionHistory();

            conn=ConnectionUtil.getConnection();

            Vector<Map<String,Object>> jobVHRecords = new Vector<Map<String,Object>>();
            dbJobVH.getRecordsByCheckinTime(conn, startDateTime, endDateTime, jobVHRecords);
            for (Map<String,Object> jobVHRecord : jobVHRecords) {
                String jobuid=(String)jobVHRecord.get("jobuid");
                String checkintime=(String)jobVHRecord.get("checkintime");
                Map<String,Object> jobRecord = new HashMap<String,Object>();
                dbJob.getRecord(conn, jobuid, jobRecord);
                // Jobs deleted after their check-in have no row and are skipped.
                if(jobRecord.size()>0){
                    JobDTO jobDto=convertJobToDTO(jobRecord);
                    jobDto.checkin_time = checkintime;
                    jobsDto.add(jobDto);
                }
            }
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }

        return jobsDto;
    }

    /**
     * Swaps the StepSeq values of each pair of steps, each pair in its own transaction on one
     * shared connection. Pairs with a null uid, a missing step or an update that touches no row
     * are skipped, and only the pairs actually swapped are returned. Example: steps at positions 3
     * and 5 end at 5 and 3.
     */
    public List<SwapJobStepDTO> swapJobStep(List<SwapJobStepDTO> swapsDto) throws SQLException{
        List<SwapJobStepDTO> retDto=new ArrayList<SwapJobStepDTO>();
        Connection conn=null;
        try {
            if(null==swapsDto||swapsDto.size()<=0) {
                throw new JCSRuntimeException("Swap List can not be empty!");
            }

            conn=ConnectionUtil.getConnection();

            for(SwapJobStepDTO swapDto:swapsDto){
                String stepuid1=swapDto.stepuid1;
                String stepuid2=swapDto.stepuid2;
                if(null==stepuid1||null==stepuid2) {
                    continue;
                }
                Map<String,Object> record1 = new HashMap<String,Object>();
                dbStep.getRecord(conn, stepuid1, record1);
                if(record1.size()<=0){
                    continue;
                }
                // The two records exchange their StepSeq values in memory before either write.
                Integer seq1 = (Integer)record1.get("StepSeq");
                Map<String,Object> record2 = new HashMap<String,Object>();
                dbStep.getRecord(conn, stepuid2, record2);
                if(record2.size()<=0){
                    continue;
                }
                Integer seq2 = (Integer)record2.get("StepSeq");

                record1.put("StepSeq", seq2);
                record2.put("StepSeq", seq1);

                try{
                    // Auto-commit is switched off only when it is on; the finally block turns it
                    // back on after every pair.
                    if(conn.getAutoCommit())conn.setAutoCommit(false);

                    int ret1 = dbStep.updateSeq(conn, record1);
                    // A write that touches no row rolls back the pair, undoing the first write
                    // when the second one fails.
                    if (ret1 <= 0) {
                        conn.rollback();
                        continue;
                    }
                    int ret2 = dbStep.updateSeq(conn, record2);
                    if (ret2 <= 0) {
                        conn.rollback();
                        continue;
                    }
                    conn.commit();
                }catch(Exception e){
                    conn.rollback();
                    continue;
                }finally{
                    try{if(!conn.getAutoCommit())conn.setAutoCommit(true);}catch(Exception e){}
                }
                retDto.add(swapDto);
            }
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }

        return retDto;
    }

    /**
     * Upper-cases the name and checks it within one category, on its own connection.
     */
    public boolean isJobNameExisting(String categoryuid, String jobname) throws SQLException {
        boolean ret = false;

        Connection conn=null;
        try {
            conn=ConnectionUtil.getConnection();
                jobname=jobname.toUpperCase();
                ret=dbJob.isNameExisting(conn, categoryuid, jobname);
        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return ret;
    }

    /**
     * Removes a job's notifications and their list entries on the caller's connection. The
     * notification rows are read before they are deleted because their NotificationUIDs are needed
     * to delete the matching list entries afterwards.
     */
    public void deleteNotificationAndList(Connection conn,String targetUid)  throws SQLException{
        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
        IDBNotification noti = new DBNotification();
        noti.getRecordsByTargetUid(conn, records, targetUid);
        noti.deleteByJob(conn, targetUid);

        IDBNotificationList notiList = new DBNotificationList();
        for (Map<String,Object> record : records) {
            String notiUid =(String)record.get("NotificationUID");
            notiList.delete(conn, notiUid);
        }
    }

    /**
     * Copies one step, chosen by name from a source job found by entity, category and job names,
     * into a target job found the same way, under a new random step uid. Both job lookups throw
     * when a level is missing. When the source job has no step of that name nothing is written,
     * yet the success text is still returned.
     */
    public String CTBCCustomerAPI_InitStep(Map<String,String> initMap) throws SQLException{
        Connection conn=null;
        String ori_entityName = initMap.get("ori_entityName");
        String ori_categoryName = initMap.get("ori_categoryName");
        String ori_jobName = initMap.get("ori_jobName");
        String ori_stepName = initMap.get("ori_stepName");
        String entityName = initMap.get("entityName");
        String categoryName = initMap.get("categoryName");
        String jobName = initMap.get("jobName");
        String action = initMap.get("action");

        JobDTO ori_jobDto=getJobByJobName(ori_entityName,ori_categoryName,ori_jobName);

        JobDTO jobDto=getJobByJobName(entityName,categoryName,jobName);

        Map<String, Object> ori_stepRecord = new HashMap<String,Object>();
        Map<String, Object> ori_stepDMRecord = new HashMap<String,Object>();
        try {
            IDBJobStepDM dbDM = new DBJobStepDM();

            conn=ConnectionUtil.getConnection();

            if (dbStep.isNameExisting(conn, ori_jobDto.jobuid, ori_stepName)) {
                dbStep.getRecordByStepName(conn, ori_jobDto.jobuid, ori_stepName, ori_stepRecord);
                String ori_jobstepuid = (String)ori_stepRecord.get("StepUID");

                String newuid = UUID.randomUUID().toString();
                ori_stepRecord.put("StepUID", newuid);
                ori_stepRecord.put("JobUID",jobDto.jobuid);
                // The copied row keeps every other column read from the source step; only StepUID
                // and JobUID are replaced.
                dbStep.insert(conn, ori_stepRecord);

                // Any action other than 'external' also copies the DM record read by the old step
                // uid, rewritten with the new uid.
                if (!action.equals("external")) {
                    dbDM.getRecord(conn, ori_jobstepuid, ori_stepDMRecord);
                    ori_stepDMRecord.put("StepUID", newuid);
                    dbDM.insert(conn, ori_stepDMRecord);
                }
            }

        }finally{
            if (conn!= null) {
                try {conn.close();}
                catch(SQLException e){}
            }
        }
        return "Initial Step success.";
    }

    /**
     * Maps a Job row to a DTO. Uid columns are trimmed of surrounding blanks, time-window minutes
     * are split back into hour and minute, and the XMLData options are parsed with defaults.
     * Missing booleans read as false, a missing waiting time as 1 and a missing working calendar
     * as ''. When the XMLData parses to no map, those option fields keep the DTO's defaults.
     */
    private JobDTO convertJobToDTO(Map<String,Object> jobRecord){
        JobDTO jobDto=new JobDTO();
        String jobuid = (String)jobRecord.get("JobUID");
        if (null!=jobuid) jobuid = jobuid.trim();
        jobDto.jobuid = jobuid;
        jobDto.jobName = (String)jobRecord.get("JobName");
        jobDto.description = (String)jobRecord.get("Description");
        jobDto.activate = (String)jobRecord.get("Activate");
        String domainuid = (String)jobRecord.get("DomainUID");
        if (null!=domainuid) domainuid = domainuid.trim();
        jobDto.domainuid = domainuid;

        String categoryuid = (String)jobRecord.get("CategoryUID");
        if (null!=categoryuid) categoryuid = categoryuid.trim();
        jobDto.categoryuid = categoryuid;
        String agentuid = (String)jobRecord.get("AgentUID");
        if (null!=agentuid) agentuid = agentuid.trim();
        jobDto.agentuid = agentuid;
        String frequencyuid = (String)jobRecord.get("FrequencyUID");
        if (null!=frequencyuid) frequencyuid = frequencyuid.trim();
        jobDto.frequencyuid = frequencyuid;
        String filesourceuid = (String)jobRecord.get("FileSourceUID");
        if (null!=filesourceuid) filesourceuid = filesourceuid.trim();
        jobDto.filesourceuid = filesourceuid;
        jobDto.jobtype = (String)jobRecord.get("JobType");
        jobDto.retry = (String)jobRecord.get("Retry");
        jobDto.retryinterval = (Integer)jobRecord.get("RetryInterval");
        jobDto.maxretrytime = (Integer)jobRecord.get("MaxRetryTime");
        jobDto.retrymode = (String)jobRecord.get("RetryMode");
        jobDto.bypasserror = (String)jobRecord.get("BypassError");
        jobDto.priority = (Integer)jobRecord.get("Priority");

        // Splits minutes after midnight, e.g. 1439 gives hour 23 and minute 59.
        Integer timewindowbegin=(Integer)jobRecord.get("TimeWindowBegin");
        if(timewindowbegin!=null){
            jobDto.timewindowbegin_minute = timewindowbegin%60;
            jobDto.timewindowbegin_hour = timewindowbegin/60;
        }

        Integer timewindowend=(Integer)jobRecord.get("TimeWindowEnd");
        if(timewindowend!=null){
            jobDto.timewindowend_hour = timewindowend/60;
            jobDto.timewindowend_minute = timewindowend%60;
        }

        jobDto.txdaterule = (String)jobRecord.get("TxDateRule");
        jobDto.txoffsetday = (Integer)jobRecord.get("TxOffsetDay");
        jobDto.status = (String)jobRecord.get("Status");
        String createuseruid = (String)jobRecord.get("CreateUserUID");
        if (null!=createuseruid) createuseruid = createuseruid.trim();
        jobDto.createuseruid = createuseruid;

        // A fresh XMLDataUtility is created per call; the shared field is not used here.
        String xmldata=(String)jobRecord.get("XMLData");
        XMLDataUtility xmlUtil = new XMLDataUtility();
        Map<String,String> propMap = xmlUtil.parseXMLDataToHashMap(xmldata);
        if(propMap!=null){
            jobDto.use_step_postcondition = Boolean.valueOf(propMap.get(USESTEPCONDI));
            jobDto.apply_completed_task = Boolean.valueOf(propMap.get(APPLYCOMTASK));
            jobDto.dont_save_history = Boolean.valueOf(propMap.get(NOHISTORY));
            jobDto.waiting_time = Integer.valueOf(propMap.get(WAITINGTIME) == null ? "1" : propMap.get(WAITINGTIME));
            jobDto.skip_missing_task = Boolean.valueOf(propMap.get(SKIPMISSTASK));
            jobDto.rerun_from_filesource = Boolean.valueOf(propMap.get(RERUNFILESOURCE));
            jobDto.txdate_rule_workingcalendar = propMap.getOrDefault(TXDATERULEWORKINGCALENDAR,"");
        }

        jobDto.criticaljob = (String)jobRecord.get("CriticalJob");
        jobDto.online_datetime = (String)jobRecord.get("OnlineDateTime");
        jobDto.offline_datetime = (String)jobRecord.get("OfflineDateTime");
        jobDto.ref_jobuid = (String)jobRecord.get("RefJobUID");

        return jobDto;
    }

    /**
     * Maps a step row to a DTO and decodes its XMLData. CollectStat '1' turns statistics on and
     * applystepcondi 'true' turns the step condition on; any other value turns them off. Uses the
     * shared xmlUtil field.
     */
    private JobStepDTO convertJobStepToDTO(Map<String,Object> record) throws SQLException{
        JobStepDTO stepDto=new JobStepDTO();
        stepDto.activate = (String)record.get("Activate");
        stepDto.description = (String)record.get("Description");
        stepDto.jobuid = (String)record.get("JobUID");
        stepDto.setpseq = (Integer)record.get("StepSeq");
        stepDto.stepname = (String)record.get("StepName");
        stepDto.steptype = (String)record.get("StepType");
        stepDto.stepuid = (String)record.get("StepUID");
        stepDto.success_rule = (String)record.get("SuccessRule");
        stepDto.success_value1 = (Integer)record.get("SuccessValue1");
        stepDto.success_value2 = (Integer)record.get("SuccessValue2");
        String xmldata=(String)record.get("XMLData");
        Map<String,String> extData=xmlUtil.parseXMLDataToHashMap(xmldata);
        if(extData!=null){
            String collectStat=extData.get("CollectStat");
            String overtimeRule=extData.get("OvertimeRule");
            String differenceBase=extData.get("DifferenceBase");
            String differenceValue=extData.get("DifferenceValue");
            if(collectStat!=null && collectStat.equals("1")){
                stepDto.collect_statistic = true;
            }else{
                stepDto.collect_statistic = false;
            }
            stepDto.overtime_rule = overtimeRule;
            stepDto.difference_base = differenceBase;
            // A missing or non-numeric DifferenceValue makes Integer.valueOf throw, which is
            // caught, leaving difference_value at the DTO's default.
            try{
                stepDto.difference_value = Integer.valueOf(differenceValue);
            }catch(Exception e){}
            String applyStepCondi=extData.get("applystepcondi");
            String stepCondi=extData.get("stepcondi");
            if(applyStepCondi!=null && applyStepCondi.equals("true")){
                stepDto.apply_step_condiction = true;
            }else{
                stepDto.apply_step_condiction = false;
            }
            stepDto.step_condiction = stepCondi;

        }
        return stepDto;
    }

    private JobExecutionDTO convertExecutionToDTO(Map<String,Object> record) throws SQLException{
        JobExecutionDTO exeDto=new JobExecutionDTO();
        exeDto.activate = (String)record.get("Activate");
        exeDto.apply_time_mode = (String)record.get("ExecutionType");
        exeDto.jobuid = (String)record.get("JobUID");
        exeDto.holidayuid = (String)record.get("HolidayUID");
        exeDto.conflictrule = (String)record.get("ConflictRule");
        String wcalendaruid=(String)record.get("WCalendarUID");
        if (null!=wcalendaruid) wcalendaruid = wcalendaruid.trim();
        exeDto.wcalendaruid = wcalendaruid;

        String dateRuleXml = (String)record.get("ApplyDateRule");
        String timeRuleXml = (String)record.get("ApplyTimeRule");

        // setTimeRule reads apply_time_mode from the DTO, so ExecutionType must be copied into it
        // before this call.
        setDateRule(dateRuleXml,exeDto);
        setTimeRule(timeRuleXml,exeDto);

        return exeDto;
    }

    private JobNoteDTO convertNoteToDTO(Map<String,Object> record){
        JobNoteDTO noteDto=new JobNoteDTO();
        String jobuid = (String)record.get("JobUID");
        if (null!=jobuid) jobuid = jobuid.trim();
        noteDto.jobuid = jobuid;
        noteDto.jobnote = (String)record.get("JobNote");
        return noteDto;
    }

    private JobOwnerDTO convertOwnerToDTO(Map<String,Object> record){
        JobOwnerDTO ownerDto = new JobOwnerDTO();
        ownerDto.jobuid = (String)record.get("JobUID");
        ownerDto.owner_id = (String)record.get("OwnerId");
        return ownerDto;
    }

    /**
     * Decodes the mode written by setJobAlert: character 0 is the start check and character 1 the
     * finish check, read only when the mode is longer than two characters. Example: '01000' gives
     * start false and finish true. Null times read as '0:0' and a null average as 1.
     */
    private JobAlertDTO convertAlertToDTO(Map<String,Object> record){
        JobAlertDTO alertDto=new JobAlertDTO();
        String jobuid = (String)record.get("JobUID");
        if (null!=jobuid) jobuid = jobuid.trim();
        alertDto.jobuid = jobuid;
        boolean check_start = false;
        boolean check_finish = false;
        String checkMode=(String)record.get("CheckMode");
        if(checkMode!=null && checkMode.length()>2){
            if(checkMode.charAt(0)=='1'){
                check_start=true;
            }
            if(checkMode.charAt(1)=='1'){
                check_finish=true;
            }
        }
        alertDto.job_alert_check_startintime = check_start;
        alertDto.job_alert_check_finishintime = check_finish;
        String start=(String)record.get("StartinTime");
        if(null==start) {
            start = "0:0";
        }
        alertDto.job_alert_startintime = start;
        String finish=(String)record.get("FinishinTime");
        if(null==finish) {
            finish = "0:0";
        }
        alertDto.job_alert_finishintime = finish;
        Integer avg=(Integer)record.get("AvgTime");
        if(null==avg) {
            avg = 1;
        }
        alertDto.job_alert_avgtime = avg;
        return alertDto;
    }

    /**
     * Builds one row map for the batch statistic update: xmldata is serialized to an XML string
     * with Jackson, and the three times are turned into strings.
     */
    private Map<String,String> convertStepStatisticDTO(StepStatisticDataDTO statisticDto) throws JsonProcessingException {
        Map<String,String> stepStatisticMap=new HashMap<>();
        stepStatisticMap.put("StepUid", statisticDto.getStepuid());
        stepStatisticMap.put("XML", xmlMapper.writeValueAsString(statisticDto.getXmldata()));
        stepStatisticMap.put("MinTime", String.valueOf(statisticDto.getMintime()));
        stepStatisticMap.put("MaxTime", String.valueOf(statisticDto.getMaxtime()));
        stepStatisticMap.put("AvgTime", String.valueOf(statisticDto.getAvgtime()));
        return stepStatisticMap;
    }

    /**
     * Parses stored date-rule XML back into the DTO. An 'allday' rule only sets is_allday and adds
     * no list entry. Every other rule becomes a date-rule DTO: missing attributes default to '0'
     * for numbers and '' for text, and unparsable numbers stay 0. Example: type='month' day='15'
     * plus='-2' gives theNumberDay 15, plusOrMinusDay -2 and direction 'minus'.
     */
    private void setDateRule(String xmldata,JobExecutionDTO exeDto) throws SQLException{
        XMLDataUtility xmlUtil=new XMLDataUtility();
        Document doc=xmlUtil.parseXML(xmldata);
        NodeList propNL=doc.getElementsByTagName("prop");
        Node propNode=propNL.item(0);
        // The value attribute of the first prop element becomes apply_date_mode.
        String applyDateRule=propNode.getAttributes().getNamedItem("value").getNodeValue();
        exeDto.apply_date_mode = applyDateRule;
        exeDto.is_allday = false;

        NodeList ruleNL=doc.getElementsByTagName("rule");
        List<JobExecutionDateRuleDTO> dateRuleList=new ArrayList<JobExecutionDateRuleDTO>();
        for(int i=0 ; i < ruleNL.getLength() ; i++){
            Node rule=ruleNL.item(i);
            NamedNodeMap attrMap=rule.getAttributes();

            String type=attrMap.getNamedItem("type").getNodeValue();
            JobExecutionDateRuleDTO dateRule=new JobExecutionDateRuleDTO();

            if ("allday".equals(type)) {
                exeDto.is_allday = true;
            }else{
                dateRule.rule_type = type;
                String isFirst = attrMap.getNamedItem("isfirst") != null ? attrMap.getNamedItem("isfirst").getNodeValue() : "";
                String isLast = attrMap.getNamedItem("islast") != null ? attrMap.getNamedItem("islast").getNodeValue() : "";
                String day = attrMap.getNamedItem("day") != null ? attrMap.getNamedItem("day").getNodeValue() : "0";
                String plus = attrMap.getNamedItem("plus") != null ? attrMap.getNamedItem("plus").getNodeValue() : "0";
                String interval = attrMap.getNamedItem("interval") != null ? attrMap.getNamedItem("interval").getNodeValue() : "0";
                String days = attrMap.getNamedItem("days") != null ? attrMap.getNamedItem("days").getNodeValue() : "";
                String action = attrMap.getNamedItem("action") != null ? attrMap.getNamedItem("action").getNodeValue() : "";
                int numDay = 0;
                int numPlus = 0;
                int numInterval = 0;
                Boolean is_first = false;
                Boolean is_last = false;

                try {
                    numDay = Integer.valueOf(day);
                } catch (NumberFormatException e) {
                }
                try {
                    numPlus = Integer.valueOf(plus);
                } catch (NumberFormatException e) {
                }
                try {
                    numInterval = Integer.valueOf(interval);
                } catch (NumberFormatException e) {
                }
                try {
                    // Boolean.valueOf never throws and returns true only for 'true' in any case,
                    // so '' reads as false.
                    is_first = Boolean.valueOf(isFirst);
                } catch (Exception e) {
                }
                try {
                    is_last = Boolean.valueOf(isLast);
                } catch (NumberFormatException e) {
                }
                String inmonth = "";
                if (attrMap.getNamedItem("inmonth") != null)
                    inmonth = attrMap.getNamedItem("inmonth").getNodeValue();

                dateRule.interval = numInterval;
                dateRule.is_first_day = is_first;
                dateRule.is_last_day = is_last;
                dateRule.plusOrMinusDay = numPlus;
                dateRule.in_month = inmonth;
                dateRule.days = days;
                dateRule.action = action;

                // The direction is derived from the sign alone; the magnitude stays negative, so
                // -2 is kept as -2.
                if (numPlus < 0) {
                    dateRule.plusOrMinus = "minus";
                } else {
                    dateRule.plusOrMinus = "plus";
                }
                dateRule.theNumberDay = numDay;

                dateRuleList.add(dateRule);
            }
        }
        exeDto.dateRuleList = dateRuleList;
    }

    /**
     * Parses stored time-rule XML according to apply_time_mode. Modes '1' and '2' read starttime
     * as 'HH:MM'. Mode '3' also reads endtime and interval, and an unparsable interval becomes 0.
     * Each rule element yields one DTO, so a mode outside 1..3 yields rule objects with no fields
     * set.
     */
    private void setTimeRule(String xmldata,JobExecutionDTO exeDto) throws SQLException{
        XMLDataUtility xmlUtil=new XMLDataUtility();
        Document doc=xmlUtil.parseXML(xmldata);
        NodeList ruleNL=doc.getElementsByTagName("rule");
        List<JobExecutionTimeRuleDTO> timeRuleList=new ArrayList<JobExecutionTimeRuleDTO>();
        for(int i=0 ; i < ruleNL.getLength() ; i++){
            Node rule=ruleNL.item(i);
            NamedNodeMap attrMap=rule.getAttributes();
            JobExecutionTimeRuleDTO timeRule=new JobExecutionTimeRuleDTO();

            if(exeDto.apply_time_mode.equals("1")){
                String starttime=attrMap.getNamedItem("starttime").getNodeValue();
                String[] temp = starttime.split(":");
                timeRule.start_hour = Integer.valueOf(temp[0]);
                timeRule.start_minute = Integer.valueOf(temp[1]);
            }else if(exeDto.apply_time_mode.equals("2")){
                String starttime=attrMap.getNamedItem("starttime").getNodeValue();
                String[] temp = starttime.split(":");
                timeRule.start_hour = Integer.valueOf(temp[0]);
                timeRule.start_minute = Integer.valueOf(temp[1]);
            }else if(exeDto.apply_time_mode.equals("3")){
                String starttime=attrMap.getNamedItem("starttime").getNodeValue();
                String endtime=attrMap.getNamedItem("endtime").getNodeValue();
                String interval=attrMap.getNamedItem("interval").getNodeValue();

                String[] s_temp = starttime.split(":");
                timeRule.start_hour = Integer.valueOf(s_temp[0]);
                timeRule.start_minute = Integer.valueOf(s_temp[1]);

                String[] e_temp = endtime.split(":");
                timeRule.end_hour = Integer.valueOf(e_temp[0]);
                timeRule.end_minute = Integer.valueOf(e_temp[1]);

                int numInterval = 0;
                try{
                    numInterval=Integer.valueOf(interval);
                }catch(NumberFormatException e){}
                timeRule.interval = numInterval;
            }
            timeRuleList.add(timeRule);
        }
        exeDto.timeRuleList = timeRuleList;
    }

    /**
     * Builds the execution record on a map supplied by the caller and returns that same map: empty
     * for add, the stored row for update. It normalizes and encodes like the two-argument
     * setJobExecution, but it neither checks the lock nor writes to the database.
     */
    public Map<String, Object> setJobExecution(String jobUid, JobExecutionDTO exeDto,Map<String, Object> record) throws SQLException {

        String exe_wcalendaruid=exeDto.wcalendaruid;
        if(null==exe_wcalendaruid) {
            exe_wcalendaruid = "";
        }

        String exe_activate=exeDto.activate;
        if(null==exe_activate||(!exe_activate.equals("1")&&!exe_activate.equals("0"))) {
            exe_activate = "1";
        }

        String exe_apply_date_mode=exeDto.apply_date_mode;
        if(null==exe_apply_date_mode||(!exe_apply_date_mode.equals("1")&&!exe_apply_date_mode.equals("0"))) {
            exe_apply_date_mode = "1";
        }

        String exe_apply_time_mode=exeDto.apply_time_mode;
        if(null==exe_apply_time_mode||(!exe_apply_time_mode.equals("1")&&!exe_apply_time_mode.equals("2")&&!exe_apply_time_mode.equals("3"))) {
            exe_apply_time_mode = "1";
        }

        Boolean is_allday=exeDto.is_allday;
        if(null==is_allday) {
            is_allday = false;
        }

        StringBuffer dateRuleXml=new StringBuffer();
        dateRuleXml.append("<xmldata>\n");
        // Same date-rule format as the two-argument setJobExecution; both have to stay in step
        // with setDateRule.
        dateRuleXml.append("  <prop name=\"applydaterule\" value=\"").append(exe_apply_date_mode).append("\"/>\n");
        if(is_allday) {
            dateRuleXml.append("  <rule type=\"allday\" />\n");
        }
        List<JobExecutionDateRuleDTO> dateRuleList=exeDto.dateRuleList;
        if(dateRuleList!=null){
            for(JobExecutionDateRuleDTO dateRule:dateRuleList){
                String rule_type=dateRule.rule_type;
                if(null==rule_type) {
                    rule_type = "year";
                }
                rule_type = rule_type.toLowerCase();

                Boolean is_first_day=dateRule.is_first_day;
                if(null==is_first_day) {
                    is_first_day = false;
                }

                Boolean is_last_day=dateRule.is_last_day;
                if(null==is_last_day) {
                    is_last_day = false;
                }

                Integer theNumberDay=dateRule.theNumberDay;
                if(null==theNumberDay) {
                    theNumberDay = 1;
                }

                String plusOrMinus=dateRule.plusOrMinus;
                if(null==plusOrMinus||(!plusOrMinus.equalsIgnoreCase("plus")&&!plusOrMinus.equalsIgnoreCase("minus"))) {
                    plusOrMinus = "plus";
                }

                Integer plusOrMinusDay=dateRule.plusOrMinusDay;
                if(null==plusOrMinusDay||plusOrMinusDay<0||plusOrMinusDay>99) {
                    plusOrMinusDay = 0;
                }
                if(plusOrMinus.equals("minus")){
                    plusOrMinusDay=-1*plusOrMinusDay;
                }

                Integer interval=dateRule.interval;
                if(null==interval||interval<0||interval>999) {
                    interval = 0;
                }

                String in_month=dateRule.in_month;

                String days=StringUtils.isBlank(dateRule.days)?"":dateRule.days;

                String action=StringUtils.isBlank(dateRule.action)?"":dateRule.action;


                if(null == in_month || in_month.trim().equals("")) {
                    dateRuleXml.append("  <rule type=\""+StrUtil.outputXMLText(rule_type)+"\" isfirst=\""+is_first_day+"\" islast=\""+is_last_day+"\" day=\""+theNumberDay+"\" plus=\""+plusOrMinusDay+"\" interval=\""+interval+"\" days=\""+StrUtil.outputXMLText(days)+"\" action=\""+StrUtil.outputXMLText(action)+"\" />\n");
                }else{
                    dateRuleXml.append("  <rule type=\""+StrUtil.outputXMLText(rule_type)+"\" isfirst=\""+is_first_day+"\" islast=\""+is_last_day+"\" day=\""+theNumberDay+"\" plus=\""+plusOrMinusDay+"\" interval=\""+interval+"\" inmonth=\""+StrUtil.outputXMLText(in_month)+"\" days=\""+StrUtil.outputXMLText(days)+"\" action=\""+StrUtil.outputXMLText(action)+"\" />\n");
                }
            }
        }
        dateRuleXml.append("</xmldata>\n");

        List<JobExecutionTimeRuleDTO> timeRuleList=exeDto.timeRuleList;
        StringBuffer timeRuleXml=new StringBuffer();
        timeRuleXml.append("<xmldata>\n");
        // Same time-rule encoding by execution type, read back by setTimeRule.
        if(exe_apply_time_mode.equals("1")){
            String ts="";
            if(timeRuleList!=null&&timeRuleList.size()>0){
                JobExecutionTimeRuleDTO timeRule=timeRuleList.get(0);
                Integer start_hour=timeRule.start_hour;
                if(null==start_hour||start_hour<0||start_hour>23) {
                    start_hour = 0;
                }
                Integer start_minute=timeRule.start_minute;
                if(null==start_minute||start_minute<0||start_minute>59) {
                    start_minute = 0;
                }
                ts=(start_hour<10?"0":"")+start_hour;
                ts+=":";
                ts+=(start_minute<10?"0":"")+start_minute;
            }else{
                ts="00:00";
            }
            timeRuleXml.append("  <rule starttime=\""+ts+"\" />\n");
        }else if(exe_apply_time_mode.equals("2")){
            if(timeRuleList!=null){
                for(JobExecutionTimeRuleDTO timeRule:timeRuleList){
                    Integer start_hour=timeRule.start_hour;
                    if(null==start_hour||start_hour<0||start_hour>23) {
                        start_hour = 0;
                    }
                    Integer start_minute=timeRule.start_minute;
                    if(null==start_minute||start_minute<0||start_minute>59) {
                        start_minute = 0;
                    }
                    String ts=(start_hour<10?"0":"")+start_hour;
                    ts+=":";
                    ts+=(start_minute<10?"0":"")+start_minute;
                    timeRuleXml.append("  <rule starttime=\""+ts+"\" />\n");
                }
            }
        }else if(exe_apply_time_mode.equals("3")){
            if(timeRuleList!=null){
                for(JobExecutionTimeRuleDTO timeRule:timeRuleList){
                    Integer start_hour=timeRule.start_hour;
                    if(null==start_hour||start_hour<0||start_hour>23) {
                        start_hour = 0;
                    }
                    Integer start_minute=timeRule.start_minute;
                    if(null==start_minute||start_minute<0||start_minute>59) {
                        start_minute = 0;
                    }

                    Integer end_hour=timeRule.end_hour;
                    if(null==end_hour||end_hour<0||end_hour>23) {
                        end_hour = 0;
                    }
                    Integer end_minute=timeRule.end_minute;
                    if(null==end_minute||end_minute<0||end_minute>59) {
                        end_minute = 0;
                    }

                    Integer interval=timeRule.interval;
                    if(null==interval||interval<1||interval>180) {
                        interval = 1;
                    }

                    String ts=(start_hour<10?"0":"")+start_hour;
                    ts+=":";
                    ts+=(start_minute<10?"0":"")+start_minute;

                    String te=(end_hour<10?"0":"")+end_hour;
                    te+=":";
                    te+=(end_minute<10?"0":"")+end_minute;

                    timeRuleXml.append("  <rule starttime=\""+ts+"\" endtime=\""+te+"\" interval=\""+interval+"\" />\n");
                }
            }
        }
        timeRuleXml.append("</xmldata>\n");

        record.put("JobUID",jobUid);
        record.put("WCalendarUID",exe_wcalendaruid);
        record.put("Activate",exe_activate);
        record.put("ApplyDateRule",dateRuleXml.toString());
        record.put("ExecutionType",exe_apply_time_mode);
        record.put("ApplyTimeRule",timeRuleXml.toString());
        record.put("HolidayUID", exeDto.holidayuid==null? "                                    ":exeDto.holidayuid);
        record.put("ConflictRule", exeDto.conflictrule);

        return record;
    }

    /**
     * Makes the stored owners match the supplied list and upserts the note on the caller's
     * connection. Owners are matched by OwnerId; a matched record is taken out of the local list,
     * and whatever remains at the end is deleted. Example: stored owners A and C with requested A
     * and B: A is matched, B is inserted and C is deleted. A null owner list leaves owners
     * untouched.
     */
    private void setJobNote(String jobUid,JobNoteDTO noteDto,Connection conn) throws SQLException{
        IDBUser dbUser=new DBUser();
        String jobnote = noteDto.jobnote;
        if (null == jobnote) {
            jobnote = "";
        }
        List<JobOwnerDTO> ownersDto = noteDto.jobOwnerList;
        if (ownersDto != null) {
            Vector<Map<String, Object>> ownerRecords = new Vector<Map<String, Object>>();
            dbJobOwner.getRecord(conn, jobUid, ownerRecords);
            // removeIndex holds the position of the owner record matched last; that record is
            // removed at the start of the next iteration or after the loop.
            int removeIndex = -1;
            for (JobOwnerDTO ownerDto : ownersDto) {
                String owner_id = ownerDto.owner_id;
                if(removeIndex>=0){
                    ownerRecords.remove(removeIndex);
                    removeIndex = -1;
                }
                // Null or unknown owner ids are skipped, so a stored row for such an id is never
                // matched and ends up deleted below.
                if (null != owner_id && dbUser.isUidExisting(conn, owner_id)) {
                    boolean found = false;
                    for (Map<String, Object> ownerRecord : ownerRecords) {
                        if (ownerRecord.get("OwnerId").equals(owner_id)) {
                            found = true;
                            removeIndex = ownerRecords.indexOf(ownerRecord);
                            break;
                        }
                    }
                    if (!found) {
                        Map<String, Object> ownerRecord = new HashMap<String, Object>();
                        ownerRecord.put("JobUID", jobUid);
                        ownerRecord.put("OwnerId", owner_id);
                        dbJobOwner.insert(conn, ownerRecord);
                        removeIndex = -1;
                    }
                }
            }
            // Drops the record matched in the final iteration.
            if(removeIndex>=0){
                ownerRecords.remove(removeIndex);
            }
            // Every record still in the local list was not requested and is deleted from the
            // database.
            for (Map<String, Object> ownerRecord : ownerRecords) {
                dbJobOwner.delete(conn, jobUid, (String) ownerRecord.get("OwnerId"));
            }
        }

        Map<String, Object> noteRecord = new HashMap<String,Object>();
        dbJobNote.getRecord(conn, jobUid, noteRecord);

        int recordSize = noteRecord.size();
        noteRecord.put("JobUID",jobUid);
        noteRecord.put("JobNote",jobnote);
        if(recordSize<1){
            dbJobNote.insert(conn, noteRecord);
        }else{
            dbJobNote.update(conn, noteRecord);
        }
    }

    /**
     * Writes the encoded alert values onto the caller's map and returns it, using the same
     * encoding as the public setJobAlert; it makes no database access.
     */
    private Map<String,Object> setJobAlert(String jobUid,JobAlertDTO alertDto,Map<String,Object> record) throws SQLException{
        String checkMode1="0";
        Boolean job_alert_check_startintime=alertDto.job_alert_check_startintime;
        if(null!=job_alert_check_startintime&&job_alert_check_startintime) {
            checkMode1 = "1";
        }
        String checkMode2="0";
        Boolean job_alert_check_finishintime=alertDto.job_alert_check_finishintime;
        if(null!=job_alert_check_finishintime&&job_alert_check_finishintime) {
            checkMode2 = "1";
        }
        String checkMode=checkMode1+checkMode2+"000";

        String startInTime=alertDto.job_alert_startintime;
        if(null==startInTime) {
            startInTime = "0:0";
        }

        String finishInTime=alertDto.job_alert_finishintime;
        if(null==finishInTime) {
            finishInTime = "0:0";
        }

        Integer avgTime=alertDto.job_alert_avgtime;
        if(null==avgTime) {
            avgTime = 1;
        }
        if(avgTime<1||avgTime>32767) {
            avgTime = 1;
        }
        record.put("CheckMode",checkMode);
        record.put("StartinTime",startInTime);
        record.put("FinishinTime",finishInTime);
        record.put("AvgTime",avgTime);
        record.put("JobUID",jobUid);
        return record;
    }

    /**
     * A result of -1 from the version lookup counts as no checked-in version.
     */
    private boolean checkJobHasCheckInData( String JobUid) throws Exception {
        return helpDAO.getDBJobVersionRecordsByFindMaxVersionID(JobUid) != -1;
    }

    /**
     * Duplicates a job by uid into a category under a new name and a random uid. It needs modify
     * right on the source job and add right on the target category, and the name must be free in
     * that category. Domain replacement and frequency removal are passed to the DAO as options.
     * Steps are copied when requested, optionally without their connections.
     */
    public String duplicateJob(DuplicateJobDTO dupDto,User user) throws Exception{
        String newjobuid = UUID.randomUUID().toString();
        try(Connection conn = ConnectionUtil.getConnection()) {
            if(!accessRightUtil.checkJobPermission(dupDto.getOldjobuid(),user,AccessRightUtil.RIGHT_MODIFY)){
                throw new AccessDeniedException( accessRightUtil.handlePermissionDeny("Job",AccessRightUtil.RIGHT_MODIFY));
            }

            if(!accessRightAPI.checkJobCategoryRight(dupDto.getCategoryuid(),user,AccessRightUtil.RIGHT_ADD)){
                throw new AccessDeniedException( accessRightUtil.handlePermissionDeny("target Category",AccessRightUtil.RIGHT_ADD));
            }

            // The name is checked as given within the target category before anything is copied.
            if (dbJob.isNameExisting(conn, dupDto.getCategoryuid(), dupDto.getNewjobname())) {
                throw new JCSRuntimeException("The name is already used in repository.");
            }
            jobDAO.duplicateDBJob(dupDto.getOldjobuid(), newjobuid, dupDto.getNewjobname(),dupDto.getNewjobdesc(), dupDto.getCategoryuid(), dupDto.getDomainuid(), dupDto.getReplacedomain(), dupDto.getRemovefrequency());
            // Check-out of the copy depends on modify right for the target category rather than
            // for the job.
            if(accessRightAPI.checkJobCategoryRight(dupDto.getCategoryuid(),user,AccessRightUtil.RIGHT_MODIFY)){
                Map<String, String> checkOutDataMap = new HashMap<>();
                checkOutDataMap.put("type", "job");
                checkOutDataMap.put("objuid", newjobuid);
                checkOutDataMap.put("comment", "Duplicated Job");
                checkOutDataMap.put("checkoutuseruid", user.getUseruid());
                checkOutDataMap.put("fromip", auth.getFromIp());
                checkOutDataMap.put("checkouttime", getDatetimeString());
                versionControl.checkOut(checkOutDataMap);
            }
            // Steps are duplicated after the job row and its optional check-out.
            if (dupDto.getDuplicatestep()) {
                jobDAO.duplicateDBJobStep(dupDto.getOldjobuid(), newjobuid, dupDto.getRemoveconnection());
            }
        }
        return newjobuid;
    }

    /**
     * Free-form job and step search. Null filters become '' and are passed with the text to
     * helpDAO.searchJob. Each result map is copied field by field into a SearchJobResultDTO, and
     * keys missing from a row give null fields.
     */
    public List<SearchJobResultDTO> searchJob(String domain,String busEntity,String category,String job,String agent,String connection,String frequency,String filesource,String text,boolean codeConvert) {
        List<SearchJobResultDTO> retList=new ArrayList<>();
        if(domain==null){
            domain = "";
        }

        if(busEntity==null){
            busEntity= "";
        }

        if(category==null){
            category= "";
        }

        if(job==null){
            job= "";
        }

        if(agent==null){
            agent= "";
        }

        if(connection==null){
            connection= "";
        }

        if(frequency==null){
            frequency= "";
        }

        if(filesource==null){
            filesource= "";
        }

        if(text==null){
            text= "";
        }

        // With codeConvert the text is escaped by StrUtil.outputXMLText, the same escaping used
        // when writing schedule XML.
        if(codeConvert){
            text= StrUtil.outputXMLText(text);
        }

        List<Map<String,String>> searchRes = helpDAO.searchJob(domain,busEntity,category,job,agent,connection,frequency,filesource,text);
        for(Map<String,String> record:searchRes){
            SearchJobResultDTO dto=new SearchJobResultDTO();
            dto.setBusinessentity(record.get("BusinessEntity"));
            dto.setBusinessentityuid(record.get("BusinessEntityUid"));
            dto.setCategory(record.get("Category"));
            dto.setCategoryuid(record.get("CategoryUid"));
            dto.setJob(record.get("Job"));
            dto.setJobuid(record.get("JobUid"));
            dto.setJobstatus(record.get("JobStatus"));
            dto.setDescription(record.get("Description"));
            dto.setAgent(record.get("Agent"));
            dto.setDomain(record.get("Domain"));
            dto.setFrequency(record.get("Frequency"));
            dto.setStep(record.get("Step"));
            dto.setStepuid(record.get("StepUid"));
            dto.setStepstatus(record.get("StepStatus"));
            dto.setConnectiontype(record.get("ConnectionType"));
            dto.setConnectionname(record.get("ConnectionName"));
            dto.setAliasdomain(record.get("AliasDomain"));
            dto.setAliasagent(record.get("AliasAgent"));
            dto.setAliasconnection(record.get("AliasConnection"));
            dto.setAliasfrequency(record.get("AliasFrequency"));
            dto.setFilesource(record.get("Filesource"));
            dto.setAliasfilesource(record.get("AliasFilesource"));
            retList.add(dto);
        }
        return retList;
    }

    /**
     * Runs the same search and renders it with SearchJobExportExcel: the label row first, then the
     * data rows, then close, and only then are the bytes read.
     */
    public byte[] exportSearchJob(String domain,String busEntity,String category,String job,String agent,String connection,String frequency,String filesource,String text,boolean codeConvert){
        List<SearchJobResultDTO> data=searchJob(domain,busEntity,category,job,agent,connection,frequency,filesource,text,codeConvert);
        SearchJobExportExcel excel = new SearchJobExportExcel();
        excel.writeLabel();
        excel.writeData(data);
        excel.close();
        return excel.getData();
    }

    /**
     * Total number of jobs from a single query.
     */
    public int getJobCount() throws SQLException {
        try(Connection con=ConnectionUtil.getConnection()){
            return dbJob.getJobCount(con);
        }
    }

    /**
     * The entity uid is checked only for emptiness, not for UUID form, and the connection is
     * opened before that check.
     */
    public List<JobDTO> getJobsByEntity(String entityUid) throws SQLException {
        try (Connection con=ConnectionUtil.getConnection()) {

            if (entityUid == null || entityUid.length()==0) {
                throw new JCSRuntimeException("Entity Uid can not be empty!");
            }

            List<JobDTO> jobs = new ArrayList<>();
            List<Map<String, Object>> jobRecords = dbJob.getRecordsByEntityUid(con, entityUid);
            for (Map<String, Object> jobRecord : jobRecords) {
                jobs.add(convertJobToDTO(jobRecord));
            }
            return jobs;
        }
    }
}
