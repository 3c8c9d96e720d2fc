/*
 * Inserts, reads, edits and deletes rows of streamjob.brokerstatus, keyed by brokeruid, over a
 * Connection that the caller supplies. SQL text comes from StreamDBUtil builders over
 * BROKERSTATUS_COLUMN_NAMES. For writes, lastupdatetime is removed from that list, so this class
 * never binds that column. Parameters are bound by position, and errors inside each try block are
 * rethrown as SQLException.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamBrokerStatus;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBStreamBrokerStatus implements IDBStreamBrokerStatus {

	/**
	 * Created lazily on the first getInstance call and shared afterwards; the class keeps no other
	 * state.
	 */
	private static DBStreamBrokerStatus dbStreamBrokerStatus;
    
    /**
     * Create a new DBStreamBrokerStatus instance
     */
    private DBStreamBrokerStatus() { }
    
    /**
     * Get a DBStreamBrokerStatus instance.
     * 
     * @return A DBStreamBrokerStatus instance.
     */
    public static DBStreamBrokerStatus getInstance() {
    	if(dbStreamBrokerStatus == null) {
    		dbStreamBrokerStatus = new DBStreamBrokerStatus();
    	}
        return dbStreamBrokerStatus;
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerStatus#insert(java.sql.Connection, java.util.Map)
	 */
    @Override
    public int insert(Connection con, Map<String, Object> record) throws SQLException {
    	
    	// After lastupdatetime is removed, three columns remain and three values are bound. The
    	// array indexes used below skip 2, so these bindings match the reduced list only while
    	// lastupdatetime sits at index 2 of BROKERSTATUS_COLUMN_NAMES.
    	List<String> list = new ArrayList<String>(Arrays.asList(BROKERSTATUS_COLUMN_NAMES));
    	list.remove("lastupdatetime");
    	String[] array = list.toArray(new String[list.size()]);
        StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.brokerstatus", array);
        PreparedStatement s = null;
        try {
        	// Values are cast to String, so non-String map entries fail with ClassCastException,
        	// which is rethrown as SQLException.
        	s = con.prepareStatement(builder.toString());
            // brokeruid
            s.setString(1, (String) record.get(BROKERSTATUS_COLUMN_NAMES[0]));
            // brokeralias
            s.setString(2, (String) record.get(BROKERSTATUS_COLUMN_NAMES[1]));
            // consolidatedstatus
            s.setString(3, (String) record.get(BROKERSTATUS_COLUMN_NAMES[3]));         
            return s.executeUpdate();
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
        	if (s != null) { try { s.close(); } catch(SQLException e) {} }
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerStatus#getAllRecords(java.sql.Connection)
	 */
    @Override
    public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
    	StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.brokerstatus", 
    			BROKERSTATUS_COLUMN_NAMES);
        try {
            // No filter is added, so every status row is returned.
            return StreamDBUtil.executeSELECT(con, builder.toString());
        } catch (Exception e) {
        	throw new SQLException(e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerStatus#getRecord(java.sql.Connection, java.lang.String)
	 */
    @Override
    public Map<String, Object> getRecord(Connection con, String brokeruid) throws SQLException {
    	StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.brokerstatus", 
    			BROKERSTATUS_COLUMN_NAMES);
        builder.append(" WHERE brokeruid = ? ");
        try {
            List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), brokeruid);
            // Gives an empty map instead of null when the uid has no row, and only the first row
            // if several match.
            return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerStatus#getRecordsByUids(java.sql.Connection, java.util.Set)
	 */
    @Override
    public List<Map<String, Object>> getRecordsByUids(Connection con, Set<String> brokeruids) throws SQLException {
    	// Returns early because the placeholder loop below needs at least one uid: with none, the
    	// trim would remove the opening parenthesis.
    	if (brokeruids.isEmpty()) {
    		return new ArrayList<Map<String, Object>>();
    	}
    	StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.brokerstatus", 
    			BROKERSTATUS_COLUMN_NAMES);

    	// Adds one placeholder per uid, then swaps the final comma for ")". For example, three
    	// uids give "IN (?,?,?);". An empty set returns above, before the trim.
    	builder.append(" WHERE brokeruid IN (");
    	brokeruids.forEach(brokeruid -> builder.append("?,"));
        builder.setLength(builder.length() - 1);
        builder.append(");");
        
        try {
            // The set is iterated twice, once for placeholders and once by toArray. Only the count
            // has to match, since every placeholder compares against the same column.
            return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruids.toArray());
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerStatus#edit(java.sql.Connection, java.lang.String, java.util.Map)
	 */
    @Override
    public int edit(Connection con, String brokeruid, Map<String, Object> record) throws SQLException {
    	
    	// The column list matches insert. The three bindings below suggest the builder turns alias
    	// and status into SET items and uses brokeruid as the key condition.
    	List<String> list = new ArrayList<String>(Arrays.asList(BROKERSTATUS_COLUMN_NAMES));
    	list.remove("lastupdatetime");
    	String[] columnAry = list.toArray(new String[list.size()]);
        StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.brokerstatus", 
        		columnAry, 1);
        PreparedStatement s = null;
        try {
        	// The brokeruid argument, not the record's brokeruid entry, picks the row, so this
        	// method cannot change a row's uid.
        	s = con.prepareStatement(builder.toString());
            // brokeralias
            s.setString(1, (String) record.get(BROKERSTATUS_COLUMN_NAMES[1]));
            // consolidatedstatus
            s.setString(2, (String) record.get(BROKERSTATUS_COLUMN_NAMES[3]));
            // brokeruid
            s.setString(3, brokeruid);
            // Returns the count of matched rows; 0 means no row had that brokeruid.
            int ret = s.executeUpdate();
            s.clearParameters();
            return ret;
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
        	if (s != null) { try { s.close(); } catch(SQLException e) {} }
        }
    }

    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerStatus#delete(java.sql.Connection, java.lang.String)
	 */
    @Override
    public int delete(Connection con, String brokeruid) throws SQLException {
        StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.brokerstatus");
        builder.append(" WHERE brokeruid = ? ");
        PreparedStatement s = null;
        try {
        	s = con.prepareStatement(builder.toString());
        	s.setString(1, brokeruid);
            // Returns how many rows were removed; 0 when the uid is absent.
            return s.executeUpdate();
        } catch (Exception e) {
        	throw new SQLException(e);
        } finally {
        	if (s != null) { try { s.close(); } catch(SQLException e) {} }
        }
    }
    

}
