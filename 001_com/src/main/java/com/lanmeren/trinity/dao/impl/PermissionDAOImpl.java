/*
 * Serves as the data-access layer for users, roles, access rights, personal settings and
 * configuration. Each public method opens its own connection from ConnectionUtil and hands it,
 * with a fresh result container, to one or more table helpers. It then closes the connection in a
 * finally block, so the connection is released on success and on failure alike. No connection or
 * state is carried between calls, so callers may invoke the methods in any order. loadAccessRight
 * gathers many tables into one keyed map over a single connection, while
 * getDBAccessRightRecordsPermissionView joins access-right rows with display names built by
 * getAllObjectName into TargetObjectBean holders.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IPermissionDAO;
import com.lanmeren.trinity.db.IDBAccessRight;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBMutexCategory;
import com.lanmeren.trinity.db.IDBMutexRelation;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBPluginletRelation;
import com.lanmeren.trinity.db.IDBRole;
import com.lanmeren.trinity.db.IDBRoleMember;
import com.lanmeren.trinity.db.IDBTrinityConfig;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.IDBUserPersonalSetting;
import com.lanmeren.trinity.db.impl.DBAccessRight;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBMutexCategory;
import com.lanmeren.trinity.db.impl.DBMutexRelation;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBPluginletRelation;
import com.lanmeren.trinity.db.impl.DBRole;
import com.lanmeren.trinity.db.impl.DBRoleMember;
import com.lanmeren.trinity.db.impl.DBTrinityConfig;
import com.lanmeren.trinity.db.impl.DBUser;
import com.lanmeren.trinity.db.impl.DBUserPersonalSetting;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobCategory;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobCategory;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds no instance fields; every helper object and connection is local to the call that creates
 * it.
 */
public class PermissionDAOImpl implements IPermissionDAO {
    
    /**
     * Returns every user row the helper places into the new vector; the result is never null, and
     * it is empty when the helper adds nothing.
     */
    @Override
    public Vector<Map<String,Object>> getDBUserRecords() throws Exception {
        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
        IDBUser dbuser = new DBUser();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbuser.getRecords(conn, records);
        } finally {
            conn.close();
        }
        return records;
    }
    
    /**
     * Works like the no-argument form but passes the user id to the helper to narrow the rows; an
     * empty vector, not null, comes back when nothing matches.
     */
    @Override
    public Vector<Map<String,Object>> getDBUserRecords(String userid) throws Exception {
        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
        IDBUser dbuser = new DBUser();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbuser.getRecords(conn, userid, records);
        } finally {
            conn.close();
        }
        return records;
    }
    
    /**
     * The helper's value is returned from inside the try, so the lookup completes before the
     * finally block closes the connection.
     */
    @Override
    public String getDBUserIDbyUID(String createduseruid) throws Exception {
        IDBUser dbuser = new DBUser();
        Connection conn = ConnectionUtil.getConnection();
        try {
            return dbuser.getUserIDbyUID(conn, createduseruid);
        } finally {
            conn.close();
        }
    }
    
    /**
     * Same pattern as getDBUserIDbyUID: one helper lookup by UID on a connection that is closed
     * afterwards whatever the outcome.
     */
    @Override
    public String getDBUserNamebyUID(String uid) throws Exception {
        IDBUser dbuser = new DBUser();
        Connection conn = ConnectionUtil.getConnection();
        try {
            return dbuser.getUserNamebyUID(conn, uid);
        } finally {
            conn.close();
        }
    }
    
    /**
     * Builds a comma-joined list of the home directories of each role the user belongs to. It
     * reads the memberships first, then each role's row on the same connection. For example,
     * memberships in roles with HomeDir "/a" and "/b" yield "/a,/b," with a trailing comma. Roles
     * with a null or empty HomeDir are skipped, so the result can be empty even when memberships
     * exist.
     */
    @Override
    public String getDBUserInRoleHomeDir(String uid) throws Exception {
        Connection conn = ConnectionUtil.getConnection();
        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
        IDBRoleMember dbRoleMember = new DBRoleMember();
        IDBRole dbRole = new DBRole();
        try {
            dbRoleMember.getRecordsByUserUid(conn, uid, records);
            // No memberships gives an empty string rather than null, so callers always get a
            // String back.
            if (records.size() == 0)
                return "";
            StringBuffer sb = new StringBuffer();
            for (Map<String,Object> record : records) {
                // A fresh map per role keeps one role's fields from carrying over into the next
                // lookup.
                Map<String,Object> roleRecord = new HashMap<String,Object>();
                String roleUid = (String) record.get("RoleUID");
                dbRole.getRecord(conn, roleUid, roleRecord);
                String homedir = (String) roleRecord.get("HomeDir");
                if (homedir != null && !homedir.isEmpty()) {
                    sb.append(homedir + ",");
                }
            }
            // Duplicate home directories from different roles are kept, and each one is followed
            // by a comma.
            return sb.toString() ;
        } finally {
            conn.close();
        }
    }
    
    /**
     * Returns access-right rows for one object UID; getDBAccessRightRecordsByPeople below does the
     * same, filtered by the person's UID instead.
     */
    @Override
    public Vector<Map<String,Object>> getDBAccessRightRecordsByObject(String objectUID) throws Exception {
        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
        IDBAccessRight dbaccess = new DBAccessRight();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbaccess.getRecordsByObject(conn, objectUID, records);
        } finally {
            conn.close();
        }
        return records;
    }
    
    @Override
    public Vector<Map<String,Object>> getDBAccessRightRecordsByPeople(String peopleUID) throws Exception {
        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
        IDBAccessRight dbaccess = new DBAccessRight();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbaccess.getRecordsByPeople(conn, peopleUID, records);
        } finally {
            conn.close();
        }
        return records;
    }
    
    /**
     * Returns the whole access-right table; loadAccessRight and the permission view read the same
     * rows, each through its own connection.
     */
    @Override
    public Vector<Map<String,Object>> getDBAccessRightRecords() throws Exception {
        Vector<Map<String,Object>> recordsAccessRight = new Vector<Map<String,Object>>();
        IDBAccessRight dbAccessRight = new DBAccessRight();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbAccessRight.getRecords(conn, recordsAccessRight);
        } finally {
            conn.close();
        }
        return recordsAccessRight;
    }
    
    /**
     * Removes the rights of one object; this delete and any later insertDBAccessRight calls run on
     * separate connections opened by separate calls.
     */
    @Override
    public void deleteDBAccessRightByObject(String objectUID) throws Exception {
        IDBAccessRight dbAccessRight = new DBAccessRight();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbAccessRight.deleteByObject(conn, objectUID);
        } finally {
            conn.close();
        }
    }
    
    /**
     * Inserts one access-right row from the given field map and returns the helper's int result
     * unchanged.
     */
    @Override
    public int insertDBAccessRight(Map<String,Object> record) throws Exception {
        IDBAccessRight dbAccessRight = new DBAccessRight();
        Connection conn = ConnectionUtil.getConnection();
        try {
            return dbAccessRight.insert(conn, record);
        } finally {
            conn.close();
        }
    }
    
    /**
     * Reads access rights, role members and the objects they apply to over one connection and
     * returns them keyed by name. The keys are RecordsAccessRight, RecordsRoleMember,
     * RecordsEntityCategory, RecordsJob, RecordsFlow, RecordsDAG, RecordsMetamanAccessRight,
     * RecordsPluginlet and RecordsMutex, plus the two stream-job keys when those load. A failure
     * outside the stream-job block propagates after the connection closes, so callers get either
     * the map or an exception.
     */
    @Override
    public Map<String,Vector<Map<String,Object>>> loadAccessRight() throws Exception {
        Map<String,Vector<Map<String,Object>>> ret = new HashMap<String,Vector<Map<String,Object>>>();
        IDBAccessRight dbAccessRight = new DBAccessRight();
        IDBRoleMember dbRoleMember = new DBRoleMember();
        IDBBusEntityCategory dbentitycate = new DBBusEntityCategory();
        IDBJob dbjob = new DBJob();
        IDBJobFlow dbflow = new DBJobFlow();
        IDBJobDAG dbdag = new DBJobDAG();
        IDBMutexRelation dbMutexRelation = new DBMutexRelation();
        IDBMutexCategory dbMutexCategory = new DBMutexCategory();
        IDBPluginletRelation dbPluginletRelation = new DBPluginletRelation();
        // The metaman access-right helper is a separate type from the IDBAccessRight used above,
        // so its rows go under their own key.
        com.lanmeren.trinity.db.metaman.IDBAccessRight metamanAccessRight = new com.lanmeren.trinity.db.metaman.impl.DBAccessRight();
        // The stream-job helpers are obtained through getInstance rather than new, unlike the
        // other helpers here.
        IDBStreamStreamJob dbStreamJob = DBStreamStreamJob.getInstance();
        IDBStreamJobCategory dbStreamJobCategory = DBStreamJobCategory.getInstance();
        Connection conn = ConnectionUtil.getConnection();
        try {
            Vector<Map<String,Object>> recordsAccessRight = new Vector<Map<String,Object>>();
            dbAccessRight.getRecords(conn, recordsAccessRight);
            ret.put("RecordsAccessRight", recordsAccessRight);
            Vector<Map<String,Object>> recordsRoleMember = new Vector<Map<String,Object>>();
            dbRoleMember.getRecords(conn, recordsRoleMember);
            ret.put("RecordsRoleMember", recordsRoleMember);
            Vector<Map<String,Object>> recordsEntityCategory = new Vector<Map<String,Object>>();
            dbentitycate.getRecords(conn, recordsEntityCategory);
            ret.put("RecordsEntityCategory", recordsEntityCategory);
            Vector<Map<String,Object>> recordsJob = new Vector<Map<String,Object>>();
            dbjob.getRecordsForAccessRight(conn, recordsJob);
            ret.put("RecordsJob", recordsJob);
            Vector<Map<String,Object>> recordsFlow = new Vector<Map<String,Object>>();
            dbflow.getRecordsForAccessRight(conn, recordsFlow);
            ret.put("RecordsFlow", recordsFlow);
            Vector<Map<String,Object>> recordsDAG = new Vector<Map<String,Object>>();
            dbdag.getRecordsForAccessRight(conn, recordsDAG);
            ret.put("RecordsDAG", recordsDAG);
            Vector<Map<String,Object>> recordsMetamanAccessRight = new Vector<Map<String,Object>>();
            metamanAccessRight.getRecords(conn, recordsMetamanAccessRight);
            ret.put("RecordsMetamanAccessRight", recordsMetamanAccessRight);
            Vector<Map<String,Object>> recordsPluginlet = new Vector<Map<String,Object>>();
            dbPluginletRelation.getRecords(conn, recordsPluginlet);
            ret.put("RecordsPluginlet", recordsPluginlet);
            Vector<Map<String,Object>> recordsMutexCategory = new Vector<Map<String,Object>>();
            dbMutexCategory.getRecords(conn, recordsMutexCategory);
            Vector<Map<String,Object>> recordsMutex = new Vector<Map<String,Object>>();
            dbMutexRelation.getRecords(conn, recordsMutex);
            // Each mutex category is appended to the mutex relations as a pseudo-row. Its
            // MutexCategoryUID is the literal "Mutex" and its MutexUID is the category UID, so
            // category "C1" becomes {MutexCategoryUID=Mutex, MutexUID=C1}. The category vector
            // itself is not put into the result.
            for (Map<String,Object> record : recordsMutexCategory) {
                String cateUid = (String) record.get("MutexCategoryUID");
                Map<String,Object> rec = new HashMap<String,Object>();
                rec.put("MutexCategoryUID", "Mutex");
                rec.put("MutexUID", cateUid);
                recordsMutex.add(rec);
            }
            ret.put("RecordsMutex", recordsMutex);
            
            // Both stream-job lists are fetched before either is put, so if either query throws,
            // neither key is present; callers must treat RecordsStreamJob and
            // RecordsStreamJobCategory as optional.
            try{
                List<Map<String,Object>> recordsStreamJob = dbStreamJob.getRecordsForAccessRight(conn);
                List<Map<String,Object>> recordsStreamJobCategory = dbStreamJobCategory.getRecordsForAccessRight(conn);
                // Copies the returned lists into Vectors so that every value in the map has the
                // same type.
                ret.put("RecordsStreamJob", new Vector<Map<String,Object>>(recordsStreamJob));
                ret.put("RecordsStreamJobCategory", new Vector<Map<String,Object>>(recordsStreamJobCategory));
            }catch (Exception e){
                // stream job records are left out when they cannot be loaded
            }
        } finally {
            conn.close();
        }
        return ret;
    }
    
    /**
     * Returns access-right rows enriched with TargetName, TargetType and JobOrOther from the name
     * map. Rows whose object UID has no entry in that map are dropped, so the result can be
     * shorter than the table.
     */
    @Override
    public Vector<Map<String,Object>> getDBAccessRightRecordsPermissionView() throws Exception {
        Vector<Map<String,Object>> ret = new Vector<Map<String,Object>>();
        Connection conn = ConnectionUtil.getConnection();
        try {
            // The name map is built on the same connection before the access rows are read.
            Map<String,TargetObjectBean> uidNameMap = getAllObjectName(conn);
            Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
            IDBAccessRight dbaccess = new DBAccessRight();
            dbaccess.getRecords(conn, records);
            for (Map<String,Object> access : records) {
                String oUid = (String) access.get("ObjectUID");
                // The UID is trimmed to match the trimmed keys of the name map, and a null
                // ObjectUID would throw here. Alias rights match only when ObjectUID equals the
                // parent UID and the alias name joined with no separator.
                TargetObjectBean tob = uidNameMap.get(oUid.trim());
                if (tob != null) {
                    access.put("TargetName", tob.getName());
                    access.put("TargetType", tob.getType());
                    access.put("JobOrOther", tob.getJoro());
                    // The helper's row map is changed in place and added as is, not copied.
                    ret.add(access);
                }
            }
        } finally {
            conn.close();
        }
        return ret;
    }
    
    /**
     * Returns all role-membership rows, one connection per call.
     */
    @Override
    public Vector<Map<String,Object>> getDBRoleMemberRecords() throws Exception {
        Vector<Map<String,Object>> recordsRoleMember = new Vector<Map<String,Object>>();
        IDBRoleMember dbRoleMember = new DBRoleMember();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbRoleMember.getRecords(conn, recordsRoleMember);
        } finally {
            conn.close();
        }
        return recordsRoleMember;
    }
    
    /**
     * Looks up membership rows matching both the role UID and the user UID; the vector comes back
     * empty when the helper finds no row.
     */
    @Override
    public Vector<Map<String,Object>> getDBRoleMemberRecordByUids(String roleuid, String useruid) throws Exception {
        Vector<Map<String,Object>> recordsRoleMember = new Vector<Map<String,Object>>();
        IDBRoleMember dbRoleMember = new DBRoleMember();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbRoleMember.getRecordByUids(conn, roleuid, useruid, recordsRoleMember);
        } finally {
            conn.close();
        }
        return recordsRoleMember;
    }
    
    /**
     * Returns every role row the helper adds to the new vector.
     */
    @Override
    public Vector<Map<String,Object>> getDBRoleRecords() throws Exception{
        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
        IDBRole dbrole = new DBRole();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbrole.getRecords(conn, records);
        } finally {
            conn.close();
        }
        return records;
    }
    
    /**
     * Returns the configuration rows filled in by the config helper.
     */
    @Override
    public Vector<Map<String,Object>> getTrinityConfig() throws Exception {
        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
        IDBTrinityConfig dbconfig = new DBTrinityConfig();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbconfig.getTrinityConfig(conn, records);
        } finally {
            conn.close();
        }
        return records;
    }

    /**
     * Returns the personal settings of one user, keyed by user UID in the helper call.
     */
    @Override
    public Vector<Map<String,Object>> getUserPersonalSetting(String useruid) throws Exception {
        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
        IDBUserPersonalSetting dbUserPer = new DBUserPersonalSetting();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbUserPer.getRecordsByUserUid(conn, useruid, records);
        } finally {
            conn.close();
        }
        return records;
    }
    
    /**
     * Deletes one setting, identified by user UID and config name together; it uses its own
     * connection, separate from insertUserPersonalSetting.
     */
    @Override
    public void deleteUserPersonalSettingByPK(String useruid, String configname) throws Exception {
        IDBUserPersonalSetting dbUserPer = new DBUserPersonalSetting();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbUserPer.deleteByPK(conn, useruid, configname);
        } finally {
            conn.close();
        }
    }
    
    /**
     * Passes the whole vector to the helper in a single call on one connection.
     */
    @Override
    public void insertUserPersonalSetting(Vector<Map<String,Object>> records) throws Exception {
        IDBUserPersonalSetting dbUserPer = new DBUserPersonalSetting();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbUserPer.insert(conn, records);
        } finally {
            conn.close();
        }
    }
    
    /**
     * Builds a map from trimmed object UID to display name, type and joro flag for each kind of
     * object read below. The order of the reads matters: categories fill caMap and bcMap, and
     * entities fill beMap, before job categories and jobs look them up. Connections, agents,
     * domains, frequencies and file sources are read before aliases, which resolve their target
     * names through those maps. A later put with the same UID replaces an earlier one.
     */
    private Map<String,TargetObjectBean> getAllObjectName(Connection conn) throws Exception {
        Map<String,TargetObjectBean> retMap = new HashMap<String,PermissionDAOImpl.TargetObjectBean>();
        Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
        // get all business category name
        Map<String,String> beMap = new HashMap<String,String>(); // Map<busentityuid, busentityname>
        Map<String,String> caMap = new HashMap<String,String>(); // Map<categoryuid, categoryname>
        Map<String,String> bcMap = new HashMap<String,String>(); // Map<categoryuid, busentityuid>
        Map<String,String> connMap = new HashMap<String,String>(); // Map<connectionuid, connectionname>
        Map<String,String> domainMap = new HashMap<String,String>(); // Map<domainuid, domainname>
        Map<String,String> agentMap = new HashMap<String,String>(); // Map<agentuid, agentname>
        Map<String,String> fqMap = new HashMap<String,String>(); // Map<frequencyuid, frequencyname>
        Map<String,String> fsMap = new HashMap<String,String>(); // Map<filesourceuid, filesourcename>
        // The category rows are read into the shared records vector; each kind below clears it
        // first so that rows of different tables never mix.
        IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
        dbBusEntityCategory.getRecords(conn, records);
        for (Map<String,Object> rec : records) {
            String buid = (String) rec.get("BusEntityUID");
            String cuid = (String) rec.get("CategoryUID");
            String cname = (String) rec.get("CategoryName");
            caMap.put(cuid.trim(), cname);
            // Both the category key and the stored entity UID are trimmed, so the entity UID
            // matches beMap's trimmed keys.
            bcMap.put(cuid.trim(), buid.trim());
        }
        records.clear(); // get all business entity name
        IDBBusEntity dbBusEntity = new DBBusEntity();
        dbBusEntity.getRecords(conn, records);
        for (Map<String,Object> rec : records) {
            String uid = (String) rec.get("BusEntityUID");
            String name = (String) rec.get("BusEntityName");
            beMap.put(uid.trim(), name);
            // Business entities serve as name sources for the paths below and are also targets
            // themselves, with joro flag J.
            retMap.put(uid.trim(), new TargetObjectBean(uid.trim(), name, "Business Entity", "J"));
        }
        records.clear(); // get all job category name
        IDBJobCategory dbJobCategory = new DBJobCategory();
        dbJobCategory.getRecords(conn, records);
        for (Map<String,Object> rec : records) {
            String uid = (String) rec.get("CategoryUID");
            String name = (String) rec.get("CategoryName");
            // A job category's entity comes from bcMap. If the category has no business-entity
            // row, bUid and bName are null and the name starts with "null::".
            String bUid = bcMap.get(uid.trim());
            String bName = beMap.get(bUid);
            retMap.put(uid.trim(), new TargetObjectBean(uid.trim(), bName + "::" + name, "Category", "J"));
        }
        records.clear(); // get all job name
        IDBJob dbJob = new DBJob();
        dbJob.getRecords(conn, records);
        for (Map<String, Object> rec : records) {
            String uid = (String) rec.get("JobUID");
            String name = (String) rec.get("JobName");
            String cuid = (String) rec.get("CategoryUID");
            String cname = caMap.get(cuid.trim());
            String bUid = bcMap.get(cuid.trim());
            String bName = beMap.get(bUid);
            agentMap.put(uid.trim(), name);
            // Job names are full paths: entity Sales, category Daily and job Load give
            // "Sales::Daily::Load". A missing category or entity shows as "null" in its place.
            retMap.put(uid.trim(), new TargetObjectBean(uid.trim(), bName + "::" + cname + "::" + name, "Job", "J"));
        }
        // Flows and DAGs use their own names with no entity or category path.
        records.clear(); // get all flow name
        IDBJobFlow dbJobFlow = new DBJobFlow();
        dbJobFlow.getRecords(conn, records);
        for (Map<String, Object> rec : records) {
            String uid = (String) rec.get("JobFlowUID");
            String name = (String) rec.get("FlowName");
            retMap.put(uid.trim(), new TargetObjectBean(uid.trim(), name, "Flow", "J"));
        }
        records.clear(); // get all dag name
        IDBJobDAG dbJobDAG = new DBJobDAG();
        dbJobDAG.getRecords(conn, records);
        for (Map<String, Object> rec : records) {
            String uid = (String) rec.get("JobDAGUID");
            String name = (String) rec.get("DAGName");
            retMap.put(uid.trim(), new TargetObjectBean(uid.trim(), name, "DAG", "J"));
        }
        records.clear(); // get all jcsagent name
        IDBJCSAgent dbJCSAgent = new DBJCSAgent();
        dbJCSAgent.getRecords(conn, records);
        for (Map<String, Object> rec : records) {
            String uid = (String) rec.get("AgentUID");
            String name = (String) rec.get("AgentName");
            agentMap.put(uid.trim(), name);
            // From agents onward every object is stored with joro flag O.
            retMap.put(uid.trim(), new TargetObjectBean(uid.trim(), name, "JCSAgent", "O"));
        }
        records.clear(); // get all virtual jcsagent name
        IDBJCSVirtualAgent dbJCSVirtualAgent = new DBJCSVirtualAgent();
        dbJCSVirtualAgent.getRecords(conn, records);
        for (Map<String, Object> rec : records) {
            String uid = (String) rec.get("VirtualAgentUID");
            String name = (String) rec.get("VirtualAgentName");
            retMap.put(uid.trim(), new TargetObjectBean(uid.trim(), name, "Virtual JCSAgent", "O"));
        }
        records.clear(); // get all connection name
        IDBConnection dbConnection = new DBConnection();
        dbConnection.getRecords(conn, records);
        for (Map<String, Object> rec : records) {
            String uid = (String) rec.get("ConnectionUID");
            String name = (String) rec.get("ConnectionName");
            connMap.put(uid.trim(), name);
            retMap.put(uid.trim(), new TargetObjectBean(uid.trim(), name, "Connection", "O"));
        }
        // Domains, frequencies and file sources only feed the lookup maps used for alias names;
        // they are not added to retMap themselves.
        records.clear(); // get all domain name
        IDBDomain dbDomain = new DBDomain();
        dbDomain.getRecords(conn, records);
        for (Map<String, Object> rec : records) {
            String uid = (String) rec.get("DomainUID");
            String name = (String) rec.get("Name");
            domainMap.put(uid.trim(), name);
        }
        records.clear(); // get all frequency name
        IDBFrequency dbFrequency = new DBFrequency();
        dbFrequency.getRecords(conn, records);
        for (Map<String, Object> rec : records) {
            String uid = (String) rec.get("FrequencyUID");
            String name = (String) rec.get("FrequencyName");
            fqMap.put(uid.trim(), name);
        }
        records.clear(); // get all filesource name
        IDBFileSource dbFileSource = new DBFileSource();
        dbFileSource.getRecords(conn, records);
        for (Map<String, Object> rec : records) {
            String uid = (String) rec.get("FileSourceUID");
            String name = (String) rec.get("FileSourceName");
            fsMap.put(uid.trim(), name);
        }
        // Aliases are keyed not by their own UID but by parent UID plus alias name, and their
        // display name names the object they point to.
        records.clear(); // get all alias name
        IDBObjectAlias dbObjectAlias = new DBObjectAlias();
        dbObjectAlias.getRecords(conn, records);
        for (Map<String, Object> rec : records) {
            String parentuid = (String) rec.get("parentuid");
            String aliasname = (String) rec.get("aliasname");
            String aliastype = (String) rec.get("aliastype");
            String objectuid = ((String) rec.get("objectuid")).trim();
            // The alias key joins the trimmed parent UID and the trimmed alias name with no
            // separator: parent "global" and alias "db1" give "globaldb1".
            String uid = parentuid.trim() + aliasname.trim();
            String name = "";
            String parentName = "";
            // The parent "global" shows as Global; any other parent is looked up as a business
            // entity, and an unknown parent shows as null in the name.
            if ("global".equals(parentuid.trim())) {
                parentName = "Global";
            } else {
                parentName = beMap.get(parentuid.trim());
            }
            // The display name is the parent, a backslash, the alias and then the target in
            // parentheses: parent Global, alias db1 and a connection named Prod give "Global\db1
            // (Connection:Prod)". A target missing from its map shows as null.
            if ("Connection".equals(aliastype)) {
                name = connMap.get(objectuid);
                name = parentName + "\\" + aliasname + " (Connection:" + name +")";
            } else if ("Domain".equals(aliastype)) {
                name = domainMap.get(objectuid);
                name = parentName + "\\" + aliasname + " (Domain:" + name +")";
            } else if ("Agent".equals(aliastype)) {
                name = agentMap.get(objectuid);
                name = parentName + "\\" + aliasname + " (JCSAgent:" + name +")";
            } else if ("Frequency".equals(aliastype)) {
                name = fqMap.get(objectuid);
                name = parentName + "\\" + aliasname + " (Frequency:" + name +")";
            } else if ("Filesource".equals(aliastype)) {
                name = fsMap.get(objectuid);
                name = parentName + "\\" + aliasname + " (Filesource:" + name +")";
            }
            // Every alias is added with type Alias; a type outside the five branches above keeps
            // the empty name.
            retMap.put(uid, new TargetObjectBean(uid, name, "Alias", "O"));
        }
        records.clear(); // contruct function-*** name
        // Fixed function- UIDs stand for whole kinds of objects, so an access-right row can
        // target, say, all connections. They are put last and would replace any read object with
        // the same UID.
        retMap.put("function-jcsagent", new TargetObjectBean("function-jcsagent", "All JCSAgent", "JCSAgent", "O"));
        retMap.put("function-profile", new TargetObjectBean("function-profile", "All Profile", "Profile", "O"));
        retMap.put("function-frequency", new TargetObjectBean("function-frequency", "All Frequency", "Frequency", "O"));
        retMap.put("function-domain", new TargetObjectBean("function-domain", "All Domain", "Domain", "O"));
        retMap.put("function-extrule", new TargetObjectBean("function-extrule", "All Extension Rule", "Extension Rule", "O"));
        retMap.put("function-filesource", new TargetObjectBean("function-filesource", "All Filesource", "Filesource", "O"));
        retMap.put("function-connection", new TargetObjectBean("function-connection", "All Connection", "Connection", "O"));
        retMap.put("function-aliasref", new TargetObjectBean("function-aliasref", "All Alias", "Alias", "O"));
        retMap.put("function-entityvar", new TargetObjectBean("function-entityvar", "All Entity Variable", "Entity Variable", "O"));
        retMap.put("function-performance", new TargetObjectBean("function-performance", "Performance Viewer", "Performance", "O"));
        retMap.put("function-metadata", new TargetObjectBean("function-metadata", "All Metadata", "Metadata", "O"));
        
        return retMap;
    }
    
    /**
     * Holds one target's UID, display name, type label and joro flag; as an inner class, each
     * instance is tied to an enclosing PermissionDAOImpl.
     */
    class TargetObjectBean {
        String uid;
        String name;
        String type;
        String joro;
        
        /**
         * Stores the four values exactly as given, with no trimming or null checks.
         */
        public TargetObjectBean(String uid, String name, String type, String joro) {
            super();
            this.uid = uid;
            this.name = name;
            this.type = type;
            this.joro = joro;
        }
        
        public String getUid() {
            return uid;
        }
        
        public String getName() {
            return name;
        }
        
        public String getType() {
            return type;
        }
        
        /**
         * Returns "J" for entities, categories, jobs, flows and DAGs, and "O" for every other kind
         * built in getAllObjectName.
         */
        public String getJoro() {
            return joro;
        }
    }
}
