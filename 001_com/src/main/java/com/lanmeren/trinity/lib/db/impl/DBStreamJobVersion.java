/*
 * Stores and reads the versions of a stream job in the streamjob.streamjobversion table, where a
 * row is picked by jobuid together with version. Each method opens its own connection, builds SQL
 * from STREAMJOBVERSION_COLUMN_NAMES through DBUtility or dbUtil, and rethrows any failure as a
 * JCSRuntimeException carrying the stack trace text. getMaxVersionByJob reads the highest version
 * number of a job, and -1 means the job has none.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBStreamJobVersion;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.StreamJobVersionDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStreamJobVersion extends AbstractAPI<StreamJobVersionDTO> implements IDBStreamJobVersion {

    /**
     * Gives the SELECT and DELETE builders and executeSELECT, which returns one map per row.
     */
    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public Map<String, Object> getRecord(String jobuid, Integer version) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.streamjobversion", STREAMJOBVERSION_COLUMN_NAMES);
        builder.append(" WHERE jobuid = ? AND version = ? ");

        try(Connection con = this.getConnection()){
        	
            List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(), jobuid, version);
            // When no row matches, an empty map is returned rather than null; when several match,
            // only the first is used.
            return recordList.size() < 1 ? (new HashMap<String, Object>()) : recordList.get(0);
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Get streamjobVersion failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException {
        String sqlText = DBUtility.getSELECTStatement("streamjob.streamjobversion", STREAMJOBVERSION_COLUMN_NAMES);

        try(Connection con = this.getConnection()){
        	
            return dbUtil.executeSELECT(con, sqlText);
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Get all streamJobVersions failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public List<Map<String, Object>> getRecordsByJob(String jobuid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.streamjobversion", IDBStreamJobVersion.STREAMJOBVERSION_COLUMN_NAMES);
        builder.append(" WHERE jobuid = ? ");

        try(Connection con = this.getConnection()){
        	
            return dbUtil.executeSELECT(con, builder.toString(), jobuid);
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Get streamJobVersions by job failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public int insert(Map<String, Object> record) throws JCSRuntimeException {
    	// The names are copied into an ArrayList because the list from Arrays.asList has a fixed
    	// size and cannot have entries removed.
    	List<String> list = new ArrayList<String>(Arrays.asList(STREAMJOBVERSION_COLUMN_NAMES));
		// checkindatetime is left out of the statement, so this method binds no value for it.
		list.remove("checkindatetime");
		String[] columnArray = list.toArray(new String[list.size()]);
		String sqlText = DBUtility.getINSERTStatement("streamjob.streamjobversion", columnArray);

        PreparedStatement ps = null;
        try(Connection con = this.getConnection()) {
            ps = con.prepareStatement(sqlText);
            // Eighteen values are bound by position in columnArray, so its order and length must
            // match these bindings exactly. Positions 1, 7, 8, 13 and 14 must hold Integer values:
            // a missing one throws NullPointerException on unboxing and a String throws
            // ClassCastException, and the catch below wraps both.
            ps.setString(1, (String)record.get(columnArray[0]));
            ps.setInt(2, (Integer)record.get(columnArray[1]));
            ps.setString(3, (String)record.get(columnArray[2]));
            ps.setString(4, (String)record.get(columnArray[3]));
            ps.setString(5, (String)record.get(columnArray[4]));
            ps.setString(6, (String)record.get(columnArray[5]));
            ps.setString(7, (String)record.get(columnArray[6]));
            ps.setInt(8, (Integer)record.get(columnArray[7]));
            ps.setInt(9, (Integer)record.get(columnArray[8]));
            ps.setString(10, (String)record.get(columnArray[9]));
            ps.setString(11, (String)record.get(columnArray[10]));
            ps.setString(12, (String)record.get(columnArray[11]));
            ps.setString(13, (String)record.get(columnArray[12]));
            ps.setInt(14, (Integer)record.get(columnArray[13]));
            ps.setInt(15, (Integer)record.get(columnArray[14]));     
            ps.setString(16, (String)record.get(columnArray[15]));    
            ps.setString(17, (String)record.get(columnArray[16]));
            ps.setString(18, (String)record.get(columnArray[17]));
            // Gives the number of rows inserted.
            return ps.executeUpdate();
        } catch(Exception e) {
            throw new JCSRuntimeException("Insert streamJobVersion failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if(ps != null)
                try {
                    ps.close();
                } catch (SQLException e) {}
        }
    }

    @Override
    public int delete(String jobuid, Integer version) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.streamjobversion");
        builder.append(" WHERE jobuid = ? AND version = ? ");

        PreparedStatement ps = null;
        try(Connection con = this.getConnection()) {
            ps = con.prepareStatement(builder.toString());
            ps.setString(1, jobuid);
            // version is unboxed here, so a null version fails and is wrapped by the catch.
            ps.setInt(2, version);
            return ps.executeUpdate();
        } catch(Exception e) {
            throw new JCSRuntimeException("Delete streamJobVersion failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if(ps != null)
                try {
                    ps.close();
                } catch (SQLException e) {}
        }
    }

    @Override
    public int deleteByJob(String jobuid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.streamjobversion");
        builder.append(" WHERE jobuid = ? ");

        PreparedStatement ps = null;
        try(Connection con = this.getConnection()){
            ps = con.prepareStatement(builder.toString());
            ps.setString(1, jobuid);
            // Removes all versions of the job and returns how many there were.
            return ps.executeUpdate();
        } catch(Exception e) {
            throw new JCSRuntimeException("Delete streamJobVersions by job failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if(ps != null)
                try {
                    ps.close();
                } catch (SQLException e) {}
        }
    }
    
    @Override
	public int getMaxVersionByJob(String jobuid) throws JCSRuntimeException {
    	// Every version of the job is fetched, but only the first row is read.
    	String sqltext = "SELECT version FROM streamjob.streamjobversion WHERE jobuid = ? ORDER BY version DESC";
    	
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays -1 when the job has no rows, which is how callers can tell that no version exists.
		int maxVersion = -1;
		
		try (Connection con = this.getConnection()) {
			
			ps = con.prepareStatement(sqltext);
			ps.setString(1, jobuid);
			rs = ps.executeQuery();
			
			// rows are ordered by version descending, so the first one holds the maximum
			while (rs.next()) {
				// For stored versions 1, 3 and 2, the rows come back as 3, 2, 1, so 3 is returned.
				maxVersion = rs.getInt("version");
				break;
			} 
			
			return maxVersion;
			
		} catch(Exception e) {
			throw new JCSRuntimeException("Get max version number by job failed! " + LogHelper.getInstance().getStackTrace(e));
		} finally {
			// The statement is closed before its result set, and close errors are ignored so they
			// cannot mask the result or the original exception.
			if(ps != null)
				try {
					ps.close();
				} catch (SQLException e) {}
			if(rs != null)
				try {
					rs.close();
				} catch (SQLException e) {}
		}
	}

} // End of class
