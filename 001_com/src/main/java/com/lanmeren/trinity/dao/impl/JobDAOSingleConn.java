/*
 * Wraps one JDBC Connection and forwards each call to a per-table helper from the db and
 * streamjob.db packages. This lets a caller read and change jobs, steps, flows, DAGs, streams,
 * dependency rules, check-out states and related rows on one connection. Each method builds its
 * helper on the spot, with new for most tables and getInstance for the stream job helpers, and
 * passes the stored connection as the first argument. Most readers allocate an empty HashMap or
 * Vector, let the helper fill it in place and return it, and most writers hand back the helper's
 * int unchanged. No method here commits, rolls back or closes the connection, and any Exception
 * from a helper reaches the caller as thrown.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.db.IDBCDSJob;
import com.lanmeren.trinity.db.IDBDAGMap;
import com.lanmeren.trinity.db.IDBFlowMap;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobAlert;
import com.lanmeren.trinity.db.IDBJobCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobDAGCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobDependencyRule;
import com.lanmeren.trinity.db.IDBJobExecution;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobFlowCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobNote;
import com.lanmeren.trinity.db.IDBJobOwner;
import com.lanmeren.trinity.db.IDBJobStep;
import com.lanmeren.trinity.db.IDBJobStepDM;
import com.lanmeren.trinity.db.IDBJobStream;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.IDBPluginlet;
import com.lanmeren.trinity.db.IDBPluginletCheckOutStatus;
import com.lanmeren.trinity.db.IDBStepStatistic;
import com.lanmeren.trinity.db.impl.DBCDSJob;
import com.lanmeren.trinity.db.impl.DBDAGMap;
import com.lanmeren.trinity.db.impl.DBFlowMap;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobAlert;
import com.lanmeren.trinity.db.impl.DBJobCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobDAGCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobDependencyRule;
import com.lanmeren.trinity.db.impl.DBJobExecution;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobFlowCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobNote;
import com.lanmeren.trinity.db.impl.DBJobOwner;
import com.lanmeren.trinity.db.impl.DBJobStep;
import com.lanmeren.trinity.db.impl.DBJobStepDM;
import com.lanmeren.trinity.db.impl.DBJobStream;
import com.lanmeren.trinity.db.impl.DBJobVariable;
import com.lanmeren.trinity.db.impl.DBPluginlet;
import com.lanmeren.trinity.db.impl.DBPluginletCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBStepStatistic;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobCheckOutStatus;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobCheckOutStatus;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One instance is tied to one connection. The field is set once and every method reuses it, so all
 * work done through an instance shares that connection's transaction and auto-commit state. A run
 * of inserts and deletes across several tables therefore lands in whatever transaction the caller
 * has open, and the caller decides when it ends.
 */
public class JobDAOSingleConn {
    /**
     * Set only by the constructor and never reassigned. No method in this class closes it, so
     * closing it is left to the caller.
     */
    private Connection conn;

    /**
     * There is no null check: a null connection is stored as given and only reaches the helpers
     * once a method is called.
     */
    public JobDAOSingleConn(Connection conn) {
        this.conn = conn;
    }

    // DBJob
    public Map<String, Object> getDBJobRecord(String jobuid) throws Exception {
        // The map starts empty and getRecord fills it in place. If the helper adds nothing for
        // this uid, the caller receives an empty map rather than null, so callers test for missing
        // keys, not for null.
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJob dbjob = new DBJob();
        dbjob.getRecord(conn, jobuid, record);
        return record;
    }

    /**
     * Each call builds a fresh Vector for the helper to fill, so the returned list belongs to the
     * caller and is never shared with later calls or other callers.
     */
    public Vector<Map<String, Object>> getDBJobRecordsByCategory(String cateid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJob dbjob = new DBJob();
        dbjob.getRecordsByCategory(conn, cateid, records);
        return records;
    }

    /**
     * Reads every job row the helper's getRecords returns, without a uid or category filter, into
     * a new Vector.
     */
    public Vector<Map<String, Object>> getDBJobRecords() throws Exception {
        Vector<Map<String, Object>> recordsJob = new Vector<Map<String, Object>>();
        IDBJob dbjob = new DBJob();
        dbjob.getRecords(conn, recordsJob);
        return recordsJob;
    }

    /**
     * Follows the same pattern as getDBJobRecordsByCategory, but selects through getRecordsEx by
     * job name. How names are matched is decided inside DBJob.
     */
    public Vector<Map<String, Object>> getDBJobRecordsEx(String jobname) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJob dbjob = new DBJob();
        dbjob.getRecordsEx(conn, jobname, records);
        return records;
    }

    /**
     * The helper's String is returned as is, null included if getJobName yields null.
     */
    public String getDBJobName(String jobuid) throws Exception {
        IDBJob dbjob = new DBJob();
        String ret = dbjob.getJobName(conn, jobuid);
        return ret;
    }

    /**
     * The int is whatever DBJob.insert returns. This wrapper neither checks it nor turns it into
     * an exception.
     */
    public int insertDBJob(Map<String, Object> record) throws Exception {
        IDBJob dbjob = new DBJob();
        int ret = dbjob.insert(conn, record);
        return ret;
    }

    /**
     * Passes the whole record map to DBJob.update. Which keys identify the row and which are
     * written is decided by the helper.
     */
    public int updateDBJob(Map<String, Object> record) throws Exception {
        IDBJob dbjob = new DBJob();
        int ret = dbjob.update(conn, record);
        return ret;
    }

    /**
     * Returns void, so the caller gets no row count. A uid that matches nothing is only reported
     * if updateStatus throws.
     */
    public void updateDBJobStatus(String status, String uid) throws Exception {
        IDBJob dbjob = new DBJob();
        dbjob.updateStatus(conn, status, uid);
    }

    public int deleteDBJob(String uid) throws Exception {
        IDBJob dbjob = new DBJob();
        int ret = dbjob.delete(conn, uid);
        return ret;
    }

    /**
     * Calls the same DBJob.insert as insertDBJob, so the two give the same result for the same
     * record. The flow, DAG and map variants below call a separate insertFromVC on their helpers
     * instead.
     */
    public int insertDBJobFromVC(Map<String, Object> record) throws Exception {
        IDBJob dbjob = new DBJob();
        int ret = dbjob.insert(conn, record);
        return ret;
    }

    /**
     * The name is checked within one category; the overload below also passes a job uid to DBJob's
     * own overload of the check.
     */
    public boolean isNameExisting(String categoryuid, String jobname) throws Exception {
        IDBJob dbjob = new DBJob();
        boolean ret = dbjob.isNameExisting(conn, categoryuid, jobname);
        return ret;
    }

    /**
     * This overload adds jobuid to the call, so DBJob can treat that job's own row differently
     * from the others when it checks the name.
     */
    public boolean isNameExisting(String categoryuid, String jobuid, String jobname) throws Exception {
        IDBJob dbjob = new DBJob();
        boolean ret = dbjob.isNameExisting(conn, categoryuid, jobuid, jobname);
        return ret;
    }

    public int duplicateDBJob(String oldjobuid, String newjobuid, String newjobname, String newjobdesc, String newcateuid) throws Exception {
        IDBJob dbjob = new DBJob();
        // The last three arguments are fixed to an empty string and two false flags, so callers of
        // this wrapper cannot choose them. Code that needs other values has to call
        // DBJob.duplicate directly.
        int ret = dbjob.duplicate(conn, oldjobuid, newjobuid, newjobname, newjobdesc, newcateuid, "", false, false);
        return ret;
    }

    /**
     * Name, description and target category are passed in one call, so a move can also rename the
     * job.
     */
    public int moveDBJob(String jobuid, String newjobname, String newjobdesc, String newcateuid) throws Exception {
        IDBJob dbjob = new DBJob();
        int ret = dbjob.moveJob(conn, jobuid, newjobname, newjobdesc, newcateuid);
        return ret;
    }

    // DBJobStep
    public Map<String, Object> getDBJobStepRecord(String stepuid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobStep dbjobstep = new DBJobStep();
        dbjobstep.getRecord(conn, stepuid, record);
        return record;
    }

    public Vector<Map<String, Object>> getDBJobStepRecords(String jobuid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobStep dbstep = new DBJobStep();
        dbstep.getRecords(conn, jobuid, records);
        return records;
    }

    public int insertDBJobStep(Map<String, Object> record) throws Exception {
        IDBJobStep dbstep = new DBJobStep();
        int ret = dbstep.insert(conn, record);
        return ret;
    }

    /**
     * The batch insert returns nothing. A failure on any record reaches the caller only as an
     * exception from insertMany.
     */
    public void insertDBJobStepMany(Vector<Map<String, Object>> records) throws Exception {
        IDBJobStep dbstep = new DBJobStep();
        dbstep.insertMany(conn, records);
    }

    /**
     * The count returned is DBJobStep.update's value, passed back unchanged.
     */
    public int updateDBJobStep(Map<String, Object> record) throws Exception {
        IDBJobStep dbstep = new DBJobStep();
        int ret = dbstep.update(conn, record);
        return ret;
    }

    public int deleteDBJobStep(String uid) throws Exception {
        IDBJobStep dbstep = new DBJobStep();
        int ret = dbstep.delete(conn, uid);
        return ret;
    }

    /**
     * Takes a job uid, not a step uid, so it removes by parent job as DBJobStep.deleteByJob
     * defines. Its count is returned as given.
     */
    public int deleteDBJobStepByJob(String jobuid) throws Exception {
        IDBJobStep dbstep = new DBJobStep();
        int ret = dbstep.deleteByJob(conn, jobuid);
        return ret;
    }

    /**
     * updateSeq receives the whole record map, so the keys it needs for the step and its new
     * sequence are set by DBJobStep.updateSeq, not by this wrapper.
     */
    public int updateDBJobStepSeq(Map<String, Object> record) throws Exception {
        IDBJobStep dbstep = new DBJobStep();
        int ret = dbstep.updateSeq(conn, record);
        return ret;
    }

    public int duplicateDBJobStep(String oldjobuid, String newjobuid) throws Exception {
        IDBJobStep dbstep = new DBJobStep();
        // The trailing flag is fixed to false for every job-level step copy made through this
        // wrapper.
        int ret = dbstep.duplicate(conn, oldjobuid, newjobuid, false);
        return ret;
    }

    /**
     * With no job uid, the copy goes through the helper's four-argument duplicateSingleStep. The
     * overload below adds newjobuid as the target job.
     */
    public int duplicateSingleStep(String stepuid, String stepname, String stepdesc) throws Exception {
        IDBJobStep dbstep = new DBJobStep();
        int ret = dbstep.duplicateSingleStep(conn, stepuid, stepname, stepdesc);
        return ret;
    }

    public int duplicateSingleStep(String stepuid, String stepname, String stepdesc, String newjobuid) throws Exception {
        IDBJobStep dbstep = new DBJobStep();
        int ret = dbstep.duplicateSingleStep(conn, stepuid, stepname, stepdesc, newjobuid);
        return ret;
    }

    /**
     * moveStep takes the same arguments as the job-targeted duplicateSingleStep. Whether the
     * source step is kept or removed is decided by DBJobStep.
     */
    public int moveDBJobStepStep(String stepuid, String stepname, String stepdesc, String newjobuid) throws Exception {
        IDBJobStep dbstep = new DBJobStep();
        int ret = dbstep.moveStep(conn, stepuid, stepname, stepdesc, newjobuid);
        return ret;
    }

    // DBJobStepDM
    public Map<String, Object> getDBJobStepDMRecord(String stepuid) throws Exception {
        Map<String, Object> dmrecord = new HashMap<String, Object>();
        IDBJobStepDM dbstepdm = new DBJobStepDM();
        dbstepdm.getRecord(conn, stepuid, dmrecord);
        return dmrecord;
    }

    /**
     * recordsStepID goes straight to the helper next to the fresh output Vector. This wrapper
     * neither reads nor changes it.
     */
    public Vector<Map<String, Object>> getDBJobStepDMRecords(String jobuid, Vector<Map<String, Object>> recordsStepID) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobStepDM dbstepdm = new DBJobStepDM();
        dbstepdm.getRecords(conn, jobuid, records, recordsStepID);
        return records;
    }

    public int insertDBJobStepDM(Map<String, Object> dmRecord) throws Exception {
        IDBJobStepDM dbstepdm = new DBJobStepDM();
        int ret = dbstepdm.insert(conn, dmRecord);
        return ret;
    }

    /**
     * Like insertDBJobStepMany, this returns nothing, and failures arrive only as exceptions from
     * insertMany.
     */
    public void insertDBJobStepDMMany(Vector<Map<String, Object>> records) throws Exception {
        IDBJobStepDM dbstepdm = new DBJobStepDM();
        dbstepdm.insertMany(conn, records);
    }

    public int updateDBJobStepDM(Map<String, Object> dmRecord) throws Exception {
        IDBJobStepDM dbstepdm = new DBJobStepDM();
        int ret = dbstepdm.update(conn, dmRecord);
        return ret;
    }

    public int deleteDBJobStepDM(String uid) throws Exception {
        IDBJobStepDM dbstepdm = new DBJobStepDM();
        int ret = dbstepdm.delete(conn, uid);
        return ret;
    }

    /**
     * Deletes by parent job uid through DBJobStepDM.deleteByJob and returns its count unchanged.
     */
    public int deleteDBJobStepDMByJob(String jobuid) throws Exception {
        IDBJobStepDM dbstepdm = new DBJobStepDM();
        int ret = dbstepdm.deleteByJob(conn, jobuid);
        return ret;
    }

    // DBJobFlow
    public Map<String, Object> getDBJobFlowRecord(String flowuid) throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        IDBJobFlow dbflow = new DBJobFlow();
        dbflow.getRecord(conn, flowuid, data);
        return data;
    }

    /**
     * Although it sits under the flow heading, this reads a DAG record through DBJobDAG, using the
     * same fill-in-place pattern.
     */
    public Map<String, Object> getDBJobDAGRecord(String daguid) throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        IDBJobDAG dbDAG = new DBJobDAG();
        dbDAG.getRecord(conn, daguid, data);
        return data;
    }

    /**
     * Uses getRecordByUid rather than getRecord. The map is still created here and filled by the
     * helper.
     */
    public Map<String, Object> getDBPluginletRecord(String uid) throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        IDBPluginlet dbpluginlet = new DBPluginlet();
        dbpluginlet.getRecordByUid(conn, uid, data);
        return data;
    }

    /**
     * Reads every flow row the helper returns into a new Vector, with no filter.
     */
    public Vector<Map<String, Object>> getDBJobFlowRecords() throws Exception {
        Vector<Map<String, Object>> recordsFlow = new Vector<Map<String, Object>>();
        IDBJobFlow dbflow = new DBJobFlow();
        dbflow.getRecords(conn, recordsFlow);
        return recordsFlow;
    }

    public Vector<Map<String, Object>> getDBJobFlowRecordsByCategory(String uid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobFlow dbflow = new DBJobFlow();
        dbflow.getRecordsByCategory(conn, uid, records);
        return records;
    }

    public String getDBJobFlowName(String uid) throws Exception {
        IDBJobFlow dbjobflow = new DBJobFlow();
        String ret = dbjobflow.getFlowName(conn, uid);
        return ret;
    }

    public int insertDBJobFlow(Map<String, Object> record) throws Exception {
        IDBJobFlow dbflow = new DBJobFlow();
        int ret = dbflow.insert(conn, record);
        return ret;
    }

    /**
     * Unlike insertDBJobFromVC, the flow helper has its own insertFromVC, so this path can differ
     * from insertDBJobFlow.
     */
    public int insertDBJobFlowFromVC(Map<String, Object> record) throws Exception {
        IDBJobFlow dbflow = new DBJobFlow();
        int ret = dbflow.insertFromVC(conn, record);
        return ret;
    }

    public int updateDBJobFlow(Map<String, Object> record) throws Exception {
        IDBJobFlow dbflow = new DBJobFlow();
        int ret = dbflow.update(conn, record);
        return ret;
    }

    public void updateDBJobFlowStatus(String status, String uid) throws Exception {
        IDBJobFlow dbflow = new DBJobFlow();
        dbflow.updateStatus(conn, status, uid);
    }

    /**
     * This is a pluginlet status update placed among the flow methods. It returns void, so no row
     * count reaches the caller.
     */
    public void updateDBPluginletStatus(String status, String uid) throws Exception {
        IDBPluginlet dbpluginlet = new DBPluginlet();
        dbpluginlet.updateStatus(conn, status, uid);
    }

    public int deleteDBJobFlow(String flowuid) throws Exception {
        IDBJobFlow dbflow = new DBJobFlow();
        int ret = dbflow.delete(conn, flowuid);
        return ret;
    }

    /**
     * Returns the whole flow map row as a Map filled in place, while getDBFlowMap below returns
     * only the map as a String.
     */
    public Map<String, Object> getDBFlowMapRecord(String flowuid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBFlowMap dbflow = new DBFlowMap();
        dbflow.getRecord(conn, flowuid, record);
        return record;
    }

    /**
     * The String comes straight from getMap, null included if the helper yields null.
     */
    public String getDBFlowMap(String flowuid) throws Exception {
        IDBFlowMap dbflowmap = new DBFlowMap();
        String ret = dbflowmap.getMap(conn, flowuid);
        return ret;
    }

    /**
     * The flow uid and the map text are passed as two plain Strings, so no record map is needed
     * for this insert.
     */
    public int insertDBFlowMap(String flowuid, String xmldata) throws Exception {
        IDBFlowMap dbflowmap = new DBFlowMap();
        int ret = dbflowmap.insert(conn, flowuid, xmldata);
        return ret;
    }

    public int insertDBFlowMapFromVC(Map<String, Object> record) throws Exception {
        IDBFlowMap dbflowmap = new DBFlowMap();
        int ret = dbflowmap.insertFromVC(conn, record);
        return ret;
    }

    /**
     * A DAG map insert placed among the flow map methods. It calls DBDAGMap.insertFromVC with the
     * whole record.
     */
    public int insertDBDAGMapFromVC(Map<String, Object> record) throws Exception {
        IDBDAGMap dbDAGmap = new DBDAGMap();
        int ret = dbDAGmap.insertFromVC(conn, record);
        return ret;
    }

    /**
     * The map text replaces the stored one through DBFlowMap.update, and the helper's count is
     * returned unchanged.
     */
    public int updateDBFlowMap(String flowuid, String xmldata) throws Exception {
        IDBFlowMap dbflowmap = new DBFlowMap();
        int ret = dbflowmap.update(conn, flowuid, xmldata);
        return ret;
    }

    /**
     * Reads every DAG row the helper returns into a new Vector, with no filter.
     */
    public Vector<Map<String, Object>> getDBJobDAGRecords() throws Exception {
        Vector<Map<String, Object>> recordsDAG = new Vector<Map<String, Object>>();
        IDBJobDAG dbDAG = new DBJobDAG();
        dbDAG.getRecords(conn, recordsDAG);
        return recordsDAG;
    }

    public Vector<Map<String, Object>> getDBJobDAGRecordsByCategory(String uid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobDAG dbDAG = new DBJobDAG();
        dbDAG.getRecordsByCategory(conn, uid, records);
        return records;
    }

    public String getDBJobDAGName(String uid) throws Exception {
        IDBJobDAG dbjobDAG = new DBJobDAG();
        String ret = dbjobDAG.getDAGName(conn, uid);
        return ret;
    }

    public int insertDBJobDAG(Map<String, Object> record) throws Exception {
        IDBJobDAG dbDAG = new DBJobDAG();
        int ret = dbDAG.insert(conn, record);
        return ret;
    }

    public int insertDBJobDAGFromVC(Map<String, Object> record) throws Exception {
        IDBJobDAG dbDAG = new DBJobDAG();
        int ret = dbDAG.insertFromVC(conn, record);
        return ret;
    }

    public int updateDBJobDAG(Map<String, Object> record) throws Exception {
        IDBJobDAG dbDAG = new DBJobDAG();
        int ret = dbDAG.update(conn, record);
        return ret;
    }

    public void updateDBJobDAGStatus(String status, String uid) throws Exception {
        IDBJobDAG dbDAG = new DBJobDAG();
        dbDAG.updateStatus(conn, status, uid);
    }

    public int deleteDBJobDAG(String daguid) throws Exception {
        IDBJobDAG dbDAG = new DBJobDAG();
        int ret = dbDAG.delete(conn, daguid);
        return ret;
    }

    public Map<String, Object> getDBDAGMapRecord(String daguid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBDAGMap dbDAG = new DBDAGMap();
        dbDAG.getRecord(conn, daguid, record);
        return record;
    }

    /**
     * Like getDBFlowMap, this returns the DAG map as a String from getMap rather than as a record.
     */
    public String getDBDAGMap(String daguid) throws Exception {
        IDBDAGMap dbDAGmap = new DBDAGMap();
        String ret = dbDAGmap.getMap(conn, daguid);
        return ret;
    }

    public int insertDBDAGMap(String daguid, String xmldata) throws Exception {
        IDBDAGMap dbDAGmap = new DBDAGMap();
        int ret = dbDAGmap.insert(conn, daguid, xmldata);
        return ret;
    }

    // DBJobStream
    public Vector<Map<String, Object>> getDBJobStreamRecordsByJob(String jobuid) throws Exception {
        // This uses getRecordsByJob, while the method below uses getRecords with the same job uid.
        // How the two selections differ is set in DBJobStream.
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobStream dbstream = new DBJobStream();
        dbstream.getRecordsByJob(conn, jobuid, records);
        return records;
    }

    public Vector<Map<String, Object>> getDBJobStreamRecords(String jobuid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobStream dbstream = new DBJobStream();
        dbstream.getRecords(conn, jobuid, records);
        return records;
    }

    public int insertDBJobStream(Map<String, Object> record) throws Exception {
        IDBJobStream dbstream = new DBJobStream();
        int ret = dbstream.insert(conn, record);
        return ret;
    }

    public void insertDBJobStreamMany(Vector<Map<String, Object>> records) throws Exception {
        IDBJobStream dbstream = new DBJobStream();
        dbstream.insertMany(conn, records);
    }

    public int updateDBJobStream(Map<String, Object> record) throws Exception {
        IDBJobStream dbstream = new DBJobStream();
        int ret = dbstream.update(conn, record);
        return ret;
    }

    /**
     * A stream link is addressed by the pair of parent uid and stream job uid, so both are needed
     * to delete one entry.
     */
    public int deleteDBJobStream(String parentuid, String streamjobuid) throws Exception {
        IDBJobStream dbstream = new DBJobStream();
        int ret = dbstream.delete(conn, parentuid, streamjobuid);
        return ret;
    }

    /**
     * isRollBack is forwarded unchanged, and DBJobStream.deleteByJob decides what it changes.
     */
    public int deleteDBJobStreamByJob(String jobuid, boolean isRollBack) throws Exception {
        IDBJobStream dbstream = new DBJobStream();
        int ret = dbstream.deleteByJob(conn, jobuid, isRollBack);
        return ret;
    }

    public Map<String, Object> getDBJobStreamRecordEx(String parentuid, String streamjobuid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobStream dbstream = new DBJobStream();
        // getRecordEx reports a result code instead of leaving the map empty.
        int ret = dbstream.getRecordEx(conn, parentuid, streamjobuid, record);
        // Only a code of exactly 1 returns the filled map. Any other value, such as 0 or 2, makes
        // this method return null, even if the helper already wrote keys into the map.
        if (ret == 1)
            return record;
        else
            return null;
    }

    // DBJobDependencyRule
    public Vector<Map<String, Object>> getDBJobDependencyRuleRecords(String jobuid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
        dbdeprule.getRecords(conn, jobuid, records);
        return records;
    }

    /**
     * Selects through getRecordsByJob, while getDBJobDependencyRuleRecords above uses getRecords
     * for the same job uid. The difference is defined in DBJobDependencyRule.
     */
    public Vector<Map<String, Object>> getDBJobDependencyRuleRecordsByJob(String jobuid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
        dbdeprule.getRecordsByJob(conn, jobuid, records);
        return records;
    }

    public int insertDBJobDependencyRule(Map<String, Object> record) throws Exception {
        IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
        int ret = dbdeprule.insert(conn, record);
        return ret;
    }

    public void insertDBJobDependencyRuleMany(Vector<Map<String, Object>> records) throws Exception {
        IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
        dbdeprule.insertMany(conn, records);
    }

    public int updateDBJobDependencyRule(Map<String, Object> record) throws Exception {
        IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
        int ret = dbdeprule.update(conn, record);
        return ret;
    }

    /**
     * As with the stream delete, isRollBack is passed through unchanged to the helper's
     * deleteByJob.
     */
    public int deleteDBJobDependencyRuleByJob(String jobuid, boolean isRollBack) throws Exception {
        IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
        int ret = dbdeprule.deleteByJob(conn, jobuid, isRollBack);
        return ret;
    }

    /**
     * A single rule is addressed by the job together with the job it depends on.
     */
    public int deleteDBJobDependencyRule(String jobuid, String depjobuid) throws Exception {
        IDBJobDependencyRule dbdeprule = new DBJobDependencyRule();
        int ret = dbdeprule.delete(conn, jobuid, depjobuid);
        return ret;
    }

    public Map<String, Object> getDBJobDependencyRuleRecordEx(String jobuid, String depjobuid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobDependencyRule dbjobdep = new DBJobDependencyRule();
        // Uses the same result-code rule as getDBJobStreamRecordEx.
        int ret = dbjobdep.getRecordEx(conn, jobuid, depjobuid, record);
        // A code of 1 returns the map, and any other code returns null.
        if (ret == 1)
            return record;
        else
            return null;
    }

    // DBJobCheckOutStatus
    public Map<String, Object> getDBJobCheckOutStatusRecord(String uid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
        dbcos.getRecord(conn, uid, record);
        return record;
    }

    public int insertDBJobCheckOutStatus(Map<String, Object> record) throws Exception {
        IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
        int ret = dbcos.insert(conn, record);
        return ret;
    }

    /**
     * The argument is named jobuid but is passed to the check-out helper's delete as its key, so
     * it must match what DBJobCheckOutStatus deletes by.
     */
    public int deleteDBJobCheckOutStatus(String jobuid) throws Exception {
        IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
        int ret = dbcos.delete(conn, jobuid);
        return ret;
    }

    // DBJobFlowCheckOutStatus
    public Map<String, Object> getDBJobFlowCheckOutStatusRecord(String uid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobFlowCheckOutStatus dbfcos = new DBJobFlowCheckOutStatus();
        dbfcos.getRecord(conn, uid, record);
        return record;
    }

    public int insertDBJobFlowCheckOutStatus(Map<String, Object> record) throws Exception {
        IDBJobFlowCheckOutStatus dbfcos = new DBJobFlowCheckOutStatus();
        int ret = dbfcos.insert(conn, record);
        return ret;
    }

    public int deleteDBJobFlowCheckOutStatus(String jobuid) throws Exception {
        IDBJobFlowCheckOutStatus dbfcos = new DBJobFlowCheckOutStatus();
        int ret = dbfcos.delete(conn, jobuid);
        return ret;
    }

    // DBJobDAGCheckOutStatus
    public int deleteDBJobDAGCheckOutStatus(String jobuid) throws Exception {
        IDBJobDAGCheckOutStatus dbfcos = new DBJobDAGCheckOutStatus();
        int ret = dbfcos.delete(conn, jobuid);
        return ret;
    }

    public int deleteDBStreamJobCheckOutStatus(String jobuid) throws Exception {
        // The stream job check-out helper comes from getInstance, so repeated calls reuse one
        // helper object. The connection is still passed on every call.
        IDBStreamJobCheckOutStatus dbsjcos = DBStreamJobCheckOutStatus.getInstance();
        int ret = dbsjcos.delete(conn, jobuid);
        return ret;
    }

    public Map<String, Object> getDBJobDAGCheckOutStatusRecord(String uid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobDAGCheckOutStatus dbfcos = new DBJobDAGCheckOutStatus();
        dbfcos.getRecord(conn, uid, record);
        return record;
    }

    public int insertDBJobDAGCheckOutStatus(Map<String, Object> record) throws Exception {
        IDBJobDAGCheckOutStatus dbfcos = new DBJobDAGCheckOutStatus();
        int ret = dbfcos.insert(conn, record);
        return ret;
    }

    // DBPluginletCheckOutStatus
    public int deleteDBPluginletCheckOutStatus(String uid) throws Exception {
        // The pluginlet check-out state is deleted by uid through its own helper, and the count is
        // returned unchanged.
        IDBPluginletCheckOutStatus dbfcos = new DBPluginletCheckOutStatus();
        int ret = dbfcos.delete(conn, uid);
        return ret;
    }

    // DBCDSJob
    public Map<String, Object> getDBSDSJobRecord(String jobuid) throws Exception {
        // The method name says SDS, but the helper used is DBCDSJob. The record is filled in place
        // as in the other readers.
        Map<String, Object> record = new HashMap<String, Object>();
        IDBCDSJob dbjob = new DBCDSJob();
        dbjob.getRecord(conn, jobuid, record);
        return record;
    }

    public void updateSDSJobStatus(String status, String uid) throws Exception {
        IDBCDSJob dbjob = new DBCDSJob();
        dbjob.updateStatus(conn, status, uid);
    }

    public void updateStreamJobStatus(String status, String uid) throws Exception {
        // Like the stream check-out delete, this takes the shared helper from getInstance and
        // returns void, so no row count is reported.
        IDBStreamStreamJob dbstreamjob = DBStreamStreamJob.getInstance();
        dbstreamjob.updateStatus(conn, status, uid);
    }

    // DBJobAlert
    public Map<String, Object> getDBJobAlertRecord(String jobuid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobAlert dbJobAlert = new DBJobAlert();
        dbJobAlert.getRecord(conn, jobuid, record);
        return record;
    }

    // DBJobVariable
    public Vector<Map<String, Object>> getDBJobVariableRecord(String jobuid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobVariable dbJobVariable = new DBJobVariable();
        dbJobVariable.getRecords(conn, jobuid, records);
        return records;
    }

    // DBJobExecution
    public Map<String, Object> getDBJobExecutionRecord(String jobuid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobExecution dbexe = new DBJobExecution();
        // getRecordByJobForVersion takes the map before the job uid, the reverse of the other
        // readers. The map is still filled in place and returned.
        dbexe.getRecordByJobForVersion(conn, record, jobuid);
        return record;
    }

    // DBStreamJob
    public Map<String, Object> getDBStreamJobRecord(String jobuid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBStreamStreamJob dbjob = DBStreamStreamJob.getInstance();

        // Unlike the other readers, the result is the map that getRecord returns, not one filled
        // in place. Whatever getRecord returns, null included, goes back to the caller.
        record = dbjob.getRecord(conn, jobuid);
        return record;
    }

    //DBStepStatistic
    public int deleteDBStepStatisticByJob(String jobuid) throws Exception {
        IDBStepStatistic dbStepStatistic = new DBStepStatistic();
        // Removes statistics by job uid and returns the helper's count as given.
        int ret = dbStepStatistic.deleteByJob(conn, jobuid);
        return ret;
    }

    //DBJobVariable
    public int deleteDBJobVariable(String jobuid) throws Exception {
        IDBJobVariable dbJobVar = new DBJobVariable();
        // The helper's result is not used.
        dbJobVar.delete(conn, jobuid);
        // This method returns 1 whenever delete finishes without an exception, whatever number of
        // rows was removed, including none. Callers therefore cannot use this value to tell
        // whether any variable existed.
        return 1;
    }

    //DBJobExecution
    public int deleteDBJobExecution(String uid) throws Exception {
        IDBJobExecution dbjobExec = new DBJobExecution();
        // Deletes execution rows by the given uid, and the count from DBJobExecution.delete is
        // passed back unchanged.
        int ret = dbjobExec.delete(conn, uid);
        return ret;
    }

    //DBJobAlert
    public int deleteDBJobAlert(String uid) throws Exception {
        IDBJobAlert dbjobAlert = new DBJobAlert();
        // Removes the alert rows for the uid, with the helper's count returned as given.
        int ret = dbjobAlert.delete(conn, uid);
        return ret;
    }

    //DBJobNote
    public int deleteDBJobNote(String uid) throws Exception {
        IDBJobNote dbjobNote = new DBJobNote();
        // Removes note rows for the uid through DBJobNote.delete and returns its count.
        int ret = dbjobNote.delete(conn, uid);
        return ret;
    }

    //DBJobOwner
    public int deleteDBJobOwnerAll(String uid) throws Exception {
        IDBJobOwner dbjobOwner = new DBJobOwner();
        // deleteAll takes a single uid, and DBJobOwner decides which owner rows belong to it. The
        // count comes back unchanged.
        int ret = dbjobOwner.deleteAll(conn, uid);
        return ret;
    }
}
