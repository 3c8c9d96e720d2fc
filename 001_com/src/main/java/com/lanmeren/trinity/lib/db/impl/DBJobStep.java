/*
 * Reads and updates JobStep rows. It looks them up by job, step uid, type, name or activation
 * flag, renumbers the steps after a position, updates XML and activation flags, and searches step
 * XML for a connection uid. The set-based lookups build IN lists through the injected StreamDBUtil
 * and return lists. The other methods use static DBUtility calls that fill a map or vector
 * supplied by the caller.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobStep;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobStep extends com.lanmeren.trinity.db.impl.DBJobStep implements IDBJobStep {
    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public List<Map<String, Object>> getRecordsByJobUids(Connection connection, Set<String> jobUids) throws SQLException {
        // Adds one placeholder per job uid. The set must not be empty, because the trailing-comma
        // trim expects at least one "?," to remove.
        StringBuilder builder = dbUtil.getSelectSQLBuilder("JobStep", COLUMN_NAMES);
        builder.append(" WHERE JobUID IN (");
        jobUids.forEach(jobUid -> builder.append("?,"));
        builder.setLength(builder.length() - 1);
        builder.append(");");

        // The uids are passed as an array whose length equals the number of placeholders.
        return dbUtil.executeSELECT(connection, builder.toString(), jobUids.toArray());
    }

    @Override
    public void getRecordByUidAndType(Connection con, String uid, String type, 
			Map<String,Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobStep", COLUMN_NAMES);
		// Both StepUID and StepType must match, and the row goes into the caller's map rather than
		// a return value.
		sqltext = sqltext + " WHERE StepUID = ? And StepType = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid, type);
		} catch (SQLException e) {
			throw e;
		}
	}
    
    @Override
    public void getRecordsByJobUid(Connection con, String jobuid, 
			Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobStep", COLUMN_NAMES);
		// Returns all steps of one job with no ORDER BY, appended to the caller's vector.
		sqltext = sqltext + " WHERE JobUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		} catch (SQLException e) {
			throw e;
		}
	}
    
    @Override
    public void getRecordsByJobUidAndActivate(Connection con, String jobuid, String activate, 
			Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobStep", COLUMN_NAMES);
		// Activate is compared exactly as passed, so the caller must supply the stored flag value.
		sqltext = sqltext + " WHERE JobUID = ? And Activate = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid, activate);
		} catch (SQLException e) {
			throw e;
		}
	}
    
    @Override
    public void getRecordsByJobUidAndType(Connection con, String jobuid, String type, 
			Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobStep", COLUMN_NAMES);
		// Sorting by StepSeq returns the steps of one type in sequence order.
		sqltext = sqltext + " WHERE JobUID = ? And StepType = ? ORDER BY StepSeq";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid, type);
		} catch (SQLException e) {
			throw e;
		}
	}
    
    @Override
    public void resetStepSeqByPosition(Connection con, String jobuid, String stepuid, Integer originalSeq) throws SQLException {
	    // Shifts the steps that sit after originalSeq. Every other step moves up by one, while the
	    // step named by stepuid takes originalSeq + 1. Example: originalSeq 2, with A at 3, B
	    // (stepuid) at 4 and C at 5, gives A 4, B 3, C 6, so B lands right after position 2 ahead
	    // of the others.
	    String _stepuid = "";
	    Integer seq = 0;
	    Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
	    String sqltext = DBUtility.getSELECTStatement("JobStep", COLUMN_NAMES);
	    // Only steps after originalSeq are loaded, walked in StepSeq order. Earlier steps keep
	    // their numbers.
	    sqltext = sqltext + " WHERE JobUID = ? And StepSeq > ? Order By StepSeq";
	    try {
	        DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid, originalSeq);
	    } catch (SQLException e) {
	        throw e;
	    }
    	
	    for(Map<String,Object> record: records) {
	    	// StepSeq must come back as an Integer for the cast. StepUID must be a non-null
	    	// String, because equals is called on it.
	    	seq = (Integer)record.get("StepSeq");
	        _stepuid = (String)record.get("StepUID");
	    	if(!_stepuid.equals(stepuid)) {
	    		record.put("StepSeq", ++seq);
	    	} else {
	    		record.put("StepSeq", ++originalSeq);
	    	}
	    	// Each row is written back at once through updateSeq. A failure partway leaves the
	    	// earlier rows already renumbered on this connection.
	    	updateSeq(con, record);
	    }
    }
    
    @Override
    public int updateXML(Connection con, String stepUid,	String xmlData)throws SQLException {
        // Replaces the whole XMLData of one step and returns the update count, which is 0 when no
        // StepUID matches.
        String sqltext = "UPDATE JobStep SET XMLData = ? WHERE StepUID = ?";
        PreparedStatement s = null;
        int ret = 0;
        try {
            s = con.prepareStatement(sqltext);
            s.setString( 1, xmlData);
            s.setString( 2, stepUid );
            ret = s.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            // Close errors are ignored so they cannot hide an SQLException from the update.
            if (s!=null) {
                try {
                    s.close();
                } catch(SQLException ex) {
                }
            }
        }
        return ret;
    }

    @Override
    public void getRecordByStepName(Connection con, String jobuid, 
    		String stepname, String steptype, Map<String,Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobStep", COLUMN_NAMES);
		// Matches on job, name and type together; the overload below drops the type filter.
		sqltext = sqltext + " WHERE JobUID = ? And StepName = ? And StepType = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid, 
					stepname, steptype);
		} catch (SQLException e) {
			throw e;
		}
	}
    
    @Override
    public void getRecordByStepName(Connection con, String jobuid, 
    		String stepname, Map<String,Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobStep", COLUMN_NAMES);
		// Without StepType, several rows may match the job and name, yet the result goes into the
		// caller's single map.
		sqltext = sqltext + " WHERE JobUID = ? And StepName = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid, 
					stepname);
		} catch (SQLException e) {
			throw e;
		}
	}
    
    
    /**
	 * Looks up business entity, category, job and step names for the given steps.
	 * 
	 * <pre>
     * SELECT bc.busentityname, bc.categoryname, j.jobname, s.stepname, s.stepuid FROM jobstep s
		LEFT JOIN job j ON s.jobuid = j.jobuid
		LEFT JOIN view_busentitycategory bc ON bc.categoryuid = j.categoryuid
	 * </pre>
	 */
	@Override
	public void getJobCateBusentityByStepUids(Connection con, Set<String> stepUids, Vector<Map<String, Object>> records)throws SQLException {
		// The set is copied into a list, and that list is passed to DBUtility as the bind
		// argument. The placeholder count comes from the set size.
		List<String> stepList = new ArrayList<String>(stepUids);
		StringBuilder sqlBuilder = new StringBuilder("SELECT bc.busentityname, bc.categoryname, j.jobname, s.stepname, s.stepuid FROM jobstep s\r\n");
				sqlBuilder.append("LEFT JOIN job j ON s.jobuid = j.jobuid\r\n");
				// The LEFT JOINs keep a step even when its job or category view row is missing, so
				// that step gets null names.
				sqlBuilder.append("LEFT JOIN view_busentitycategory bc ON bc.categoryuid = j.categoryuid");
				sqlBuilder.append(" WHERE s.stepuid IN (");
				// Adds one "?," per step uid, then cuts the last comma, so at least one uid is
				// expected.
				stepUids.forEach(uid -> sqlBuilder.append("?,"));
				sqlBuilder.setLength(sqlBuilder.length() - 1);
				sqlBuilder.append(") ;");
		// These are the column keys for the result maps, in the order of the SELECT list.
		String[] columnName = new String[] {"busentityname", "categoryname", "jobname", "stepname", "stepuid"};
		try {
			DBUtility.executeSELECT(con, sqlBuilder.toString(), columnName, records, stepList);
		} catch (SQLException e) {
			throw e;
		}
	}

    @Override
	public boolean checkConnectionExist(Connection con, String connectionUid)
			throws SQLException {
		// Returns false without any query unless the uid is exactly 36 characters, the length of a
		// hyphenated UUID string. Null is tested first so length() is never called on it.
		if (connectionUid==null) {
			return false;
		}
		if (connectionUid.length()==0 || connectionUid.length()!=36) {
			return false;
		}
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT EXISTS (")
			.append(" SELECT 1 FROM ")
			.append("JobStep")
			.append(" WHERE xmldata LIKE ? ")
			.append(")");

		// Wrapping the uid in % wildcards lets LIKE find it anywhere inside the step XML.
		String uid = "%" + connectionUid + "%";

		boolean exist = true;
		// EXISTS yields one boolean. Only a result of "t", in any case, counts as found, so null
		// or any other text gives false.
		String rs = DBUtility.executeSystemFunction(con, sql.toString(), uid);
		if (!"t".equalsIgnoreCase(rs)) {
			exist = false;
		}
		return exist;
	}

    @Override
    public int batchUpdateActivate(Connection con, List<Map<String, Object>> records) throws SQLException {
        String sql = "UPDATE JobStep SET activate = ? WHERE stepuid = ?";
        // One prepared statement is reused for every record and the batch is sent at once.
        // Try-with-resources closes it even when execution throws.
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (Map<String, Object> record : records) {
                // Each record must hold String values under the lowercase keys activate and
                // stepuid.
                ps.setString(1, (String) record.get("activate"));
                ps.setString(2, (String) record.get("stepuid"));
                ps.addBatch();
            }
            // Returns the number of batched commands, one per record, not the row counts inside
            // the array.
            return ps.executeBatch().length;
        }
    }
}
