package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBConnectionCategory;
import com.lanmeren.trinity.db.IDBConnectionRelation;
import com.lanmeren.trinity.db.IDBExcludeFrequency;
import com.lanmeren.trinity.db.IDBExcludeFrequencyList;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFileSourceCategory;
import com.lanmeren.trinity.db.IDBFreqExclude;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBFrequencyCategory;
import com.lanmeren.trinity.db.IDBFrequencyRelation;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJobExclude;
import com.lanmeren.trinity.db.IDBJobFlowExclude;
import com.lanmeren.trinity.db.IDBJobFlowVersion;
import com.lanmeren.trinity.db.IDBJobStepVersion;
import com.lanmeren.trinity.db.IDBJobVersion;
import com.lanmeren.trinity.db.IDBPluginletVersion;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBConnectionCategory;
import com.lanmeren.trinity.db.impl.DBConnectionRelation;
import com.lanmeren.trinity.db.impl.DBExcludeFrequency;
import com.lanmeren.trinity.db.impl.DBExcludeFrequencyList;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFileSourceCategory;
import com.lanmeren.trinity.db.impl.DBFreqExclude;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBFrequencyCategory;
import com.lanmeren.trinity.db.impl.DBFrequencyRelation;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJobExclude;
import com.lanmeren.trinity.db.impl.DBJobFlowExclude;
import com.lanmeren.trinity.db.impl.DBJobFlowVersion;
import com.lanmeren.trinity.db.impl.DBJobStepVersion;
import com.lanmeren.trinity.db.impl.DBJobVersion;
import com.lanmeren.trinity.db.impl.DBPluginletVersion;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Each method opens its own connection, gives it to a newly built table object, and closes it
 * before returning. The class has no fields, so nothing carries over from one call to the next,
 * and a connection never outlives the call that opened it.
 */
public class HelpDAOImpl implements IHelpDAO {

    /**
     * The vector created here is the same object that is returned, filled with one map per row. If
     * the table object adds nothing, the caller gets an empty vector, never null.
     */
    @Override
    public Vector<Map<String, Object>> getDBFrequencyCategoryRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        // The connection is taken before the try block. If getConnection throws, there is nothing
        // to close and the exception reaches the caller unchanged.
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbfc.getRecords(conn, records);
        } finally {
            // Closing in finally releases the connection whether or not the read throws. If close
            // itself throws, that exception replaces any exception from the read, which is
            // standard Java finally behaviour.
            conn.close();
        }

        return records;
    }

    @Override
    public Map<String, Object> getDBFrequencyCategoryRecord(String fcUid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();

        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        dbfc.getRecord(conn, record, fcUid);
        conn.close();

        return record;
    }

    @Override
    public boolean isDBFrequencyCategoryNameExisting(String name) throws Exception {
        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        // false is only the starting value. If the lookup throws, the exception propagates after
        // close and this value is never returned.
        boolean b = false;
        try {
            b = dbfc.isNameExisting(conn, name);
        } finally {
            conn.close();
        }

        return b;
    }

    @Override
    public boolean isDBFrequencyCategoryNameExisting(String fcUid, String name) throws Exception {
        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        boolean b = dbfc.isNameExisting(conn, fcUid, name);
        conn.close();

        return b;
    }

    /**
     * The count returned is the one the delete reports. A thrown exception skips the return, so 0
     * is returned only when the delete itself yields 0.
     */
    @Override
    public int deleteDBFrequencyCategory(String fcUid) throws Exception {
        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbfc.delete(conn, fcUid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * Returns true when the category has at least one frequency row. Every matching row is loaded
     * only to be counted, so the cost grows with the category's size. For example, three rows give
     * true and none gives false.
     */
    @Override
    public boolean hasFrequencyOnCategory(String fcUid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBFrequency dbf = new DBFrequency();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbf.getRecordsByCategory(conn, records, fcUid);
        } finally {
            conn.close();
        }

        // This is the same as records.size() != 0. An empty vector counts as no frequency,
        // including one the table object never added to.
        return records.size() == 0 ? false : true;
    }

    @Override
    public int insertDBFrequencyCategory(Map<String, Object> record) throws Exception {
        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbfc.insert(conn, record);
        } finally {
            conn.close();
        }

        return ret;
    }

    @Override
    public int updateDBFrequencyCategory(Map<String, Object> record) throws Exception {
        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbfc.update(conn, record);
        } finally {
            conn.close();
        }

        return ret;
    }

    @Override
    public int insertDBFrequencyRelation(Map<String, Object> record) throws Exception {
        IDBFrequencyRelation dbfr = new DBFrequencyRelation();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbfr.insert(conn, record);
        } finally {
            conn.close();
        }

        return ret;
    }

    @Override
    public int deleteDBFrequencyRelation(String fUid) throws Exception {
        IDBFrequencyRelation dbfr = new DBFrequencyRelation();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbfr.delete(conn, fUid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * The relation lookup fills this map in place. If it adds no entries, the caller receives the
     * empty map created here.
     */
    @Override
    public Map<String, Object> getDBFrequencyRelationByFqUid(String fqUid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBFrequencyRelation dbfr = new DBFrequencyRelation();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbfr.getRecordsByFqUid(conn, fqUid, record);
        } finally {
            conn.close();
        }

        return record;
    }

    @Override
    public Vector<Map<String, Object>> getDBExcludeFrequencyRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBExcludeFrequency dbef = new DBExcludeFrequency();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbef.getRecords(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    /**
     * Rows are read for the single key efqUid. The returned vector is the one created here, so an
     * unmatched key yields an empty vector rather than null.
     */
    @Override
    public Vector<Map<String, Object>> getDBExcludeFrequencyListRecords(String efqUid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBExcludeFrequencyList dbef = new DBExcludeFrequencyList();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbef.getRecordsByExcludeFreq(conn, efqUid, records);
        } finally {
            conn.close();
        }

        return records;

    }

    @Override
    public Vector<Map<String, Object>> getDBJobExcludeRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobExclude jobExclude = new DBJobExclude();
        Connection conn = ConnectionUtil.getConnection();
        try {
            jobExclude.getRecords(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    @Override
    public Vector<Map<String, Object>> getDBJobFlowExcludeRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobFlowExclude jobFlowExclude = new DBJobFlowExclude();
        Connection conn = ConnectionUtil.getConnection();
        try {
            jobFlowExclude.getRecords(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    @Override
    public Vector<Map<String, Object>> getDBFreqExcludeRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBFreqExclude freqExclude = new DBFreqExclude();
        Connection conn = ConnectionUtil.getConnection();
        try {
            freqExclude.getRecords(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    @Override
    public Vector<Map<String, Object>> getDBJCSAgentRecords() throws Exception {
        Vector<Map<String, Object>> agentVector = new Vector<Map<String, Object>>();
        IDBJCSAgent dbagent = new DBJCSAgent();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbagent.getRecords(conn, agentVector);
        } finally {
            conn.close();
        }

        return agentVector;
    }

    @Override
    public Vector<Map<String, Object>> getDBJCSVirtualAgentRecords() throws Exception {
        Vector<Map<String, Object>> vagentVector = new Vector<Map<String, Object>>();
        IDBJCSVirtualAgent dbvirtualagent = new DBJCSVirtualAgent();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbvirtualagent.getRecords(conn, vagentVector);
        } finally {
            conn.close();
        }

        return vagentVector;
    }

    /**
     * The count comes directly from the virtual-agent table. The starting 0 is never returned when
     * that call throws.
     */
    @Override
    public int getVirtualCountByJobUid(String jobuid) throws Exception {
        IDBJCSVirtualAgent dbvirtualagent = new DBJCSVirtualAgent();
        Connection conn = ConnectionUtil.getConnection();
        int counts = 0;
        try {
            counts = dbvirtualagent.getVirtualCountByJobUid(conn, jobuid);
        } finally {
            conn.close();
        }

        return counts;
    }

    @Override
    public Vector<Map<String, Object>> getDBFileSourceRecords() throws Exception {
        Vector<Map<String, Object>> fsVector = new Vector<Map<String, Object>>();
        IDBFileSource dbfilesource = new DBFileSource();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbfilesource.getRecords(conn, fsVector);
        } finally {
            conn.close();
        }

        return fsVector;
    }

    @Override
    public Map<String, Object> getDBFileSourceRecord(String uid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBFileSource dbfilesource = new DBFileSource();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbfilesource.getRecord(conn, uid, record);
        } finally {
            conn.close();
        }

        return record;
    }

    @Override
    public Vector<Map<String, Object>> getDBFileSourceRecordsByCategory(String uid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBFileSource dbfilesource = new DBFileSource();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbfilesource.getRecordsByCategory(conn, records, uid);
        } finally {
            conn.close();
        }

        return records;
    }

    /**
     * Returns only the file sources that the table object selects as having no category, using the
     * same open, read and close sequence as the category-keyed read above.
     */
    @Override
    public Vector<Map<String, Object>> getDBFileSourceRecordsWithoutCategory() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBFileSource dbfilesource = new DBFileSource();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbfilesource.getRecordsWithoutCategory(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    @Override
    public Vector<Map<String, Object>> getDBConnectionRecords() throws Exception {
        Vector<Map<String, Object>> conVector = new Vector<Map<String, Object>>();
        IDBConnection dbconnection = new DBConnection();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbconnection.getRecords(conn, conVector);
        } finally {
            conn.close();
        }

        return conVector;

    }

    /**
     * This is the same read as the overload above, except that type is passed to the table object
     * as an extra argument.
     */
    @Override
    public Vector<Map<String, Object>> getDBConnectionRecords(String type) throws Exception {
        Vector<Map<String, Object>> conVector = new Vector<Map<String, Object>>();
        IDBConnection dbconnection = new DBConnection();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbconnection.getRecords(conn, type, conVector);
        } finally {
            conn.close();
        }

        return conVector;

    }

    /**
     * The empty string is only a starting value. It is replaced by whatever getType returns and is
     * never returned when getType throws.
     */
    @Override
    public String getDBConnectionType(String uid) throws Exception {
        IDBConnection dbconnection = new DBConnection();
        Connection conn = ConnectionUtil.getConnection();
        String ret = "";
        try {
            ret = dbconnection.getType(conn, uid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * As with the type lookup, the empty string is overwritten by getName's result and never
     * survives an exception.
     */
    @Override
    public String getDBConnectionName(String uid) throws Exception {
        IDBConnection dbconnection = new DBConnection();
        Connection conn = ConnectionUtil.getConnection();
        String ret = "";
        try {
            ret = dbconnection.getName(conn, uid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * The XML text is returned exactly as getXmldata yields it. The empty starting value applies
     * only if that call is skipped, which happens only when it throws, and then nothing is
     * returned.
     */
    @Override
    public String getDBConnectionXmlData(String uid) throws Exception {
        IDBConnection dbconnection = new DBConnection();
        Connection conn = ConnectionUtil.getConnection();
        String ret = "";
        try {
            ret = dbconnection.getXmldata(conn, uid);
        } finally {
            conn.close();
        }

        return ret;
    }

    @Override
    public Vector<Map<String, Object>> getDBConnectionCategoy() throws Exception {
        Vector<Map<String, Object>> conVector = new Vector<Map<String, Object>>();
        IDBConnectionCategory dbConnectionCategory = new DBConnectionCategory();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbConnectionCategory.getRecords(conn, conVector);
        } finally {
            conn.close();
        }

        return conVector;

    }

    @Override
    public Vector<Map<String, Object>> getDBConnectionRelation() throws Exception {
        Vector<Map<String, Object>> conVector = new Vector<Map<String, Object>>();
        IDBConnectionRelation dbConnectionRelation = new DBConnectionRelation();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbConnectionRelation.getRecords(conn, conVector);
        } finally {
            conn.close();
        }

        return conVector;

    }

    @Override
    public Vector<Map<String, Object>> getDBFileSourceCategoryRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBFileSourceCategory dbfc = new DBFileSourceCategory();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbfc.getRecords(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    /**
     * The map is filled for one job and version id pair. It is returned even when the lookup adds
     * nothing, so callers should check for keys rather than for null.
     */
    @Override
    public Map<String, Object> getDBJobVersionRecordForVC(String jobuid, String versionid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();

        IDBJobVersion dbjobver = new DBJobVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobver.getRecordForVC(conn, jobuid, versionid, record);
        } finally {
            conn.close();
        }

        return record;
    }

    /**
     * No key is taken. The table object fills the list with strings, and it stays empty if nothing
     * is added.
     */
    @Override
    public ArrayList<String> getDBJobVersionRecordsByDeleteJobUID() throws Exception {
        ArrayList<String> record = new ArrayList<String>();

        IDBJobVersion dbjobver = new DBJobVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobver.getRecordsByDeleteJobUID(conn, record);
        } finally {
            conn.close();
        }

        return record;
    }

    @Override
    public Vector<Map<String, Object>> getDBJobVersionRecordsByOrder(String jobuid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobVersion dbjobver = new DBJobVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobver.getRecordsByOrder(conn, jobuid, records);
        } finally {
            conn.close();
        }
        return records;
    }

    /**
     * The 0 set here is never returned on failure. Every returned value, including the one for a
     * job with no versions, comes from getRecordsByFindMaxVersionID.
     */
    @Override
    public int getDBJobVersionRecordsByFindMaxVersionID(String jobuid) throws Exception {
        IDBJobVersion dbjobver = new DBJobVersion();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbjobver.getRecordsByFindMaxVersionID(conn, jobuid);
        } finally {
            conn.close();
        }
        return ret;
    }

    /**
     * jid and jobversionuid are passed through unchanged as the third and fourth arguments. How
     * they are stored is decided by the table object.
     */
    @Override
    public int insertDBJobVersion(Map<String, Object> record, int jid, String jobversionuid) throws Exception {
        IDBJobVersion dbjobver = new DBJobVersion();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbjobver.insert(conn, record, jid, jobversionuid);
        } finally {
            conn.close();
        }

        return ret;
    }

    @Override
    public Map<String, Object> getDBJobFlowVersionRecordForVC(String jobuid, String versionid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobflowver.getRecordForVC(conn, jobuid, versionid, record);
        } finally {
            conn.close();
        }
        return record;
    }

    /**
     * Like the job and flow variants, this fills the map for one uid and version id pair and
     * returns it, empty if the lookup adds nothing.
     */
    @Override
    public Map<String, Object> getDBPluginletVersionRecordForVC(String uid, String versionid) throws Exception {

        Map<String, Object> record = new HashMap<String, Object>();
        IDBPluginletVersion dbpluginletver = new DBPluginletVersion();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbpluginletver.getRecordForVC(conn, uid, versionid, record);
        } finally {
            conn.close();
        }

        return record;
    }

    @Override
    public ArrayList<String> getDBJobFlowVersionRecordsByDeleteJobUID() throws Exception {
        ArrayList<String> record = new ArrayList<String>();
        IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobflowver.getRecordsByDeleteJobUID(conn, record);
        } finally {
            conn.close();
        }
        return record;
    }

    @Override
    public Vector<Map<String, Object>> getDBJobFlowVersionRecordsByOrder(String flowuid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobflowver.getRecordsByOrder(conn, flowuid, records);
        } finally {
            conn.close();
        }
        return records;
    }

    @Override
    public int getDBJobFlowVersionRecordsByFindMaxVersionID(String jobuid) throws Exception {
        IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbjobflowver.getRecordsByFindMaxVersionID(conn, jobuid);
        } finally {
            conn.close();
        }
        return ret;
    }

    /**
     * Here the third parameter is named versionid, whereas the job-version insert calls it jid.
     * Both are forwarded unchanged in the same position.
     */
    @Override
    public int insertDBJobFlowVersion(Map<String, Object> record, int versionid, String jobflowversionuid)
            throws Exception {
        IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbjobflowver.insert(conn, record, versionid, jobflowversionuid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * In the call below, records comes before jobversionuid, the reverse of this method's
     * parameter order. Keep both orders in mind when editing either signature.
     */
    @Override
    public Vector<Map<String, Object>> getDBJobStepVersionRecords(String jobuid, String versionid, String jobversionuid)
            throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobStepVersion dbjsv = new DBJobStepVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjsv.getRecords(conn, jobuid, versionid, records, jobversionuid);
        } finally {
            conn.close();
        }
        return records;
    }

}
