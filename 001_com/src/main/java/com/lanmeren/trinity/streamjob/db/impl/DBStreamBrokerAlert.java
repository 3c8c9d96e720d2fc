/*
 * Reads, counts, inserts, updates and deletes alert rows in streamjob.brokeralert over a JDBC
 * Connection that the caller supplies, returning rows as column-name maps produced by
 * StreamDBUtil. Each method builds its SQL text with a StreamDBUtil builder or by hand, binds
 * values by position, and rethrows errors raised inside its try block as SQLException. The
 * filtered reads, the count and the conditional delete share generateConditions. It appends WHERE,
 * ORDER BY, LIMIT and OFFSET text and fills a list with bind values in the same order as the
 * placeholders, so callers bind that list unchanged. Insert and update read record values by
 * indexing COLUMN_NAMES directly.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert;
import com.lanmeren.trinity.streamjob.service.model.OrderInfo;
import com.lanmeren.trinity.streamjob.util.StrUtil;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBStreamBrokerAlert implements IDBStreamBrokerAlert {

	/**
	 * Created lazily by getInstance and then handed to every caller. The class keeps no other
	 * state, so the one instance works with whatever Connection each call passes in.
	 */
	private static DBStreamBrokerAlert dbStreamBrokerAlert;
    
    /**
     * Create a new DBStreamBrokerAlert instance
     */
    private DBStreamBrokerAlert() { }
    
    /**
     * Get a DBStreamBrokerAlert instance.
     * 
     * @return A DBStreamBrokerAlert instance.
     */
    public static DBStreamBrokerAlert getInstance() {
    	// The instance is created on the first call only; later calls return the same object.
    	if(dbStreamBrokerAlert == null) {
    		dbStreamBrokerAlert = new DBStreamBrokerAlert();
    	}
        return dbStreamBrokerAlert;
    }
    
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#getRecord(java.sql.Connection, java.lang.Integer)
	 */
    @Override
    public Map<String, Object> getRecord(Connection con, Integer logid) throws SQLException {
    	StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.brokeralert", 
    			COLUMN_NAMES);
        builder.append(" WHERE logid = ? ");
        try {
            List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), logid);
            // When no row matches, the result is an empty map rather than null. When several rows
            // match, only the first returned row is used.
            return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#getAllRecords(java.sql.Connection)
	 */
    @Override
    public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
    	StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.brokeralert", 
    			COLUMN_NAMES);
        try {
            // No WHERE clause is added, so every row in the table is returned.
            return StreamDBUtil.executeSELECT(con, builder.toString());
        } catch (Exception e) {
        	throw new SQLException(e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#getRecordsByBroker(java.sql.Connection, java.lang.String)
	 */
    @Override
    public List<Map<String, Object>> getRecordsByBroker(Connection con, String brokeruid) throws SQLException {
    	StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.brokeralert", 
    			COLUMN_NAMES);
        builder.append(" WHERE brokeruid = ? ");
        try {
            return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruid);
        } catch (Exception e) {
        	throw new SQLException(e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#getRecordsByType(java.sql.Connection, java.lang.String)
	 */
    @Override
    public List<Map<String, Object>> getRecordsByType(Connection con, String alerttype) throws SQLException {
    	StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.brokeralert", 
    			COLUMN_NAMES);
        builder.append(" WHERE alerttype = ? ");
        try {
            return StreamDBUtil.executeSELECT(con, builder.toString(), alerttype);
        } catch (Exception e) {
        	throw new SQLException(e);
        }
    }
    
    @Override
    public Integer getCountByConditions(Connection con, String brokeruid, String alerttype, String dismiss, 
    		String start, String end) throws SQLException {
        // If no filter is set, generateConditions returns an empty string and the count covers the
        // whole table. The null order, limit and offset arguments keep ORDER BY and paging out of
        // a count query.
        List<Object> validConditions = new ArrayList<>();
        StringBuilder builder = new StringBuilder("SELECT count(*) FROM ");
        builder.append("streamjob.brokeralert");
        builder.append(generateConditions(validConditions, brokeruid, alerttype, dismiss, 
        		start, end, null, null, null, null));
    	// The statement is closed by try-with-resources. Bind values are set in list order, which
    	// matches the placeholder order generateConditions wrote.
    	try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
    		
            for (int i = 0; i < validConditions.size(); i ++) {
            	ps.setObject(i + 1, validConditions.get(i));
            }
            
            ResultSet rs = ps.executeQuery();
            
            // count(*) yields one row; the 0 branch only covers a driver that returns none.
            if (rs.next()){
            	return rs.getInt(1);
            } else {
            	return 0;
            }
            
        } catch (Exception e) {
        	throw new SQLException(e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#getRecordsByConditions(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
    @Override
    public List<Map<String, Object>> getRecordsByConditions(Connection con, String brokeruid, String alerttype, String dismiss, String start, String end) throws SQLException {
        List<Object> validConditions = new ArrayList<>();
        StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.brokeralert", 
        		COLUMN_NAMES);
        // A start or end string that is not in Timestamp.valueOf format throws
        // IllegalArgumentException inside generateConditions, before the try below, so it is not
        // wrapped in SQLException.
        builder.append(generateConditions(validConditions, brokeruid, alerttype, dismiss, 
        		start, end, null, null, null, null));
        // Refusing an empty filter list stops this method from returning the whole table;
        // getAllRecords exists for that.
        if (validConditions.size() < 1) {
            throw new SQLException("There should be at least one conditon.");
        }
        try {
            return StreamDBUtil.executeSELECT(con, builder.toString(), validConditions.toArray());
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#getRecordsByConditionsPaging(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.List, java.lang.Integer, java.lang.Integer)
	 */
    @Override
    public List<Map<String, Object>> getRecordsByConditionsPaging(Connection con, 
    		String brokeruid, String alerttype, String dismiss, String start, String end,
    		List<OrderInfo> orderList, Integer limit, Integer offset) throws SQLException {
    	
        List<Object> validConditions = new ArrayList<>();
        StringBuilder builder = new StringBuilder("");
        builder.append("SELECT ba.logid, ba.brokeruid AS brokeruid, ba.alertcontent, ba.alerttype, ");
        builder.append("ba.dismiss, ba.alerttime, ba.dismissuser, ba.dismissip, ba.dismisstime, ba.comment ");
        builder.append("FROM streamjob.brokeralert ba ");
        // The join keeps only alerts whose brokeruid also exists in streamjob.broker. The "ba"
        // alias is passed on so the brokeruid filter is written as ba.brokeruid.
        builder.append("JOIN streamjob.broker b ON ba.brokeruid = b.brokeruid");
        builder.append(generateConditions(validConditions, brokeruid, alerttype, dismiss,
        		start, end, orderList, limit, offset, "ba"));
        // Limit and offset are added to validConditions as well, so a call with only a limit or
        // offset set still passes this check.
        if (validConditions.size() < 1) {
            throw new SQLException("There should be at least one conditon.");
        }
        try {
            return StreamDBUtil.executeSELECT(con, builder.toString(), validConditions.toArray());
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#insert(java.sql.Connection, java.util.Map)
	 */
    @Override
    public int insert(Connection con, Map<String, Object> record) throws SQLException {
    	// The insert column list is COLUMN_NAMES without logid and without its last four entries.
    	// The five bindings below assume this leaves brokeruid, alertcontent, alerttype, dismiss
    	// and alerttime, in that order.
    	List<String> list = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
    	list.remove("logid"); // remove primary key
    	list = list.subList(0, list.size() - 4); //remove dismiss columns
    	String[] array = list.toArray(new String[list.size()]);
        StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.brokeralert", array);
        PreparedStatement ps = null;
        try {
        	// Values are cast straight to String, so each must be a String or null in the map, or
        	// a ClassCastException is rethrown as SQLException. Timestamp.valueOf rejects null, so
        	// a record without an alerttime string fails.
        	ps = con.prepareStatement(builder.toString());
        	// brokeruid
        	ps.setString(1, (String) record.get(COLUMN_NAMES[1]));
        	// alertcontent
        	ps.setString(2, (String) record.get(COLUMN_NAMES[2]));
        	// alerttype
        	ps.setString(3, (String) record.get(COLUMN_NAMES[3]));
        	// dismiss
        	ps.setString(4, (String) record.get(COLUMN_NAMES[4]));
        	// alerttime
        	ps.setTimestamp(5, Timestamp.valueOf((String) record.get(COLUMN_NAMES[5])));
            // Returns the row count reported by the driver, normally 1.
            return ps.executeUpdate();
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
        	// Errors while closing are ignored, so they cannot hide the result or the exception
        	// from the try block.
        	if (ps != null) { try { ps.close(); } catch(SQLException e) {} }
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#batchInsert(java.sql.Connection, java.util.List)
	 */
    @Override
    public int batchInsert(Connection con, List<Map<String, Object>> records) throws SQLException {
    	// The column list is derived the same way as in insert, so both methods must change
    	// together if COLUMN_NAMES changes.
    	List<String> list = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
    	list.remove("logid"); // remove primary key
    	list = list.subList(0, list.size() - 4); //remove dismiss columns
    	String[] array = list.toArray(new String[list.size()]);
        StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.brokeralert", array);
        PreparedStatement ps = null;
        try {
        	ps = con.prepareStatement(builder.toString());
        	// One prepared statement is reused: each record overwrites all five parameters and is
        	// then queued with addBatch.
        	for( Map<String, Object> record : records) {
            	// brokeruid
            	ps.setString(1, (String) record.get(COLUMN_NAMES[1]));
            	// alertcontent
            	ps.setString(2, (String) record.get(COLUMN_NAMES[2]));
            	// alerttype
            	ps.setString(3, (String) record.get(COLUMN_NAMES[3]));
            	// dismiss
            	ps.setString(4, (String) record.get(COLUMN_NAMES[4]));
            	// alerttime
            	ps.setTimestamp(5, Timestamp.valueOf((String) record.get(COLUMN_NAMES[5])));
            	ps.addBatch();
        	}
            // Returns the number of statements in the batch, which equals records.size(), not the
            // sum of rows changed. An empty list sends an empty batch.
            return ps.executeBatch().length;
        } catch (Exception e) {
        	throw new SQLException(e);
        } finally {
        	if (ps != null) { try { ps.close(); } catch(SQLException e) {} }
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#update(java.sql.Connection, java.util.Map)
	 */
    @Override
    public int update(Connection con, Map<String, Object> record) throws SQLException {
        // The full COLUMN_NAMES array is passed with 1. The bindings below put the nine non-key
        // columns in positions 1 to 9 and logid in position 10, the key condition.
        StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.brokeralert", 
        		COLUMN_NAMES, 1);
        PreparedStatement ps = null;
        try {
        	// Both timestamps go through Timestamp.valueOf, so an update needs alerttime and
        	// dismisstime strings in the record. A missing logid fails when it is unboxed for
        	// setInt. Both failures are rethrown as SQLException.
        	ps = con.prepareStatement(builder.toString());
        	// brokeruid
        	ps.setString(1, (String) record.get(COLUMN_NAMES[1]));
        	// alertcontent
        	ps.setString(2, (String) record.get(COLUMN_NAMES[2]));
        	// alerttype
        	ps.setString(3, (String) record.get(COLUMN_NAMES[3]));
        	// dismiss
        	ps.setString(4, (String) record.get(COLUMN_NAMES[4]));
        	// alerttime
        	ps.setTimestamp(5, Timestamp.valueOf((String) record.get(COLUMN_NAMES[5])));
        	// dismissuser
        	ps.setString(6, (String) record.get(COLUMN_NAMES[6]));
        	// dismissip
        	ps.setString(7, (String) record.get(COLUMN_NAMES[7]));
        	// comment
        	ps.setString(8, (String) record.get(COLUMN_NAMES[8]));
        	// dismisstime
        	ps.setTimestamp(9, Timestamp.valueOf((String) record.get(COLUMN_NAMES[9])));
        	// logid
        	ps.setInt(10, (Integer) record.get(COLUMN_NAMES[0]));
            return ps.executeUpdate();
        } catch (Exception e) {
        	throw new SQLException(e);
        } finally {
        	if (ps != null) { try { ps.close(); } catch(SQLException e) {} }
        }
    }

    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#batchUpdate(java.sql.Connection, java.util.List)
	 */
    @Override
    public int batchUpdate(Connection con, List<Map<String, Object>> records) throws SQLException {	
        // The SQL and bind order are the same as in update. Each record becomes one batched
        // statement.
        StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.brokeralert", 
        		COLUMN_NAMES, 1);
        PreparedStatement ps = null;
        try {
        	ps = con.prepareStatement(builder.toString());
        	for( Map<String, Object> record : records) {
            	// brokeruid
            	ps.setString(1, (String) record.get(COLUMN_NAMES[1]));
            	// alertcontent
            	ps.setString(2, (String) record.get(COLUMN_NAMES[2]));
            	// alerttype
            	ps.setString(3, (String) record.get(COLUMN_NAMES[3]));
            	// dismiss
            	ps.setString(4, (String) record.get(COLUMN_NAMES[4]));
            	// alerttime
            	ps.setTimestamp(5, Timestamp.valueOf((String) record.get(COLUMN_NAMES[5])));
            	// dismissuser
            	ps.setString(6, (String) record.get(COLUMN_NAMES[6]));
            	// dismissip
            	ps.setString(7, (String) record.get(COLUMN_NAMES[7]));
            	// comment
            	ps.setString(8, (String) record.get(COLUMN_NAMES[8]));
            	// dismisstime
            	ps.setTimestamp(9, Timestamp.valueOf((String) record.get(COLUMN_NAMES[9])));
            	// logid
            	ps.setInt(10, (Integer) record.get(COLUMN_NAMES[0]));
            	ps.addBatch();
        	}
            // Like batchInsert, this counts queued statements, not matched rows.
            return ps.executeBatch().length;
        } catch (Exception e) {
        	throw new SQLException(e);
        } finally {
        	if (ps != null) { try { ps.close(); } catch(SQLException e) {} }
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#delete(java.sql.Connection, java.lang.Integer)
	 */
    @Override
    public int delete(Connection con, Integer logid) throws SQLException {
        StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.brokeralert");
        builder.append(" WHERE logid = ? ");
        PreparedStatement ps = null;
        try {
        	ps = con.prepareStatement(builder.toString());
        	// Unboxing a null logid throws NullPointerException here, which is rethrown as
        	// SQLException.
        	ps.setInt(1, logid);
            return ps.executeUpdate();
        } catch (Exception e) {
        	throw new SQLException(e);
        } finally {
        	if (ps != null) { try { ps.close(); } catch(SQLException e) {} }
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#deleteByBroker(java.sql.Connection, java.lang.String)
	 */
    @Override
    public int deleteByBroker(Connection con, String brokeruid) throws SQLException {
        StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.brokeralert");
        builder.append(" WHERE brokeruid = ? ");
        PreparedStatement ps = null;
        try {
        	ps = con.prepareStatement(builder.toString());
        	ps.setString(1, brokeruid);
            return ps.executeUpdate();
        } catch (Exception e) {
        	throw new SQLException(e);
        } finally {
        	if (ps != null) { try { ps.close(); } catch(SQLException e) {} }
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#deleteByTime(java.sql.Connection, java.lang.String, java.lang.String)
	 */
    @Override
    public int deleteByTime(Connection con, String start, String end) throws SQLException {
		// Builds its own time-range filter instead of using generateConditions. The comparisons
		// are strict: an alert whose alerttime equals start or end exactly is kept.
		List<Timestamp> validConditions = new ArrayList<>();
        StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.brokeralert");
        PreparedStatement ps = null;
        builder.append(" WHERE ");
        if(start != null && start.length() > 0) {
        	validConditions.add(Timestamp.valueOf(start));
        	builder.append("alerttime > ?");
        	builder.append(" AND ");
        }
        if(end != null && end.length() > 0) {
        	validConditions.add(Timestamp.valueOf(end));
        	builder.append("alerttime < ?");
        	builder.append(" AND ");
        }
        // At least one conditon there to let system delete the correct data.
        if (validConditions.size() < 1) {
            // Without this check the trim below would cut into " WHERE " and produce a delete with
            // no filter.
            throw new SQLException("There should be at least one conditon.");
        }
        
        // Removes the trailing " AND " (five characters). For example, with both bounds set, the
        // text ends "alerttime > ? AND alerttime < ?" and binds start, then end.
        builder.setLength(builder.length() - 5);
        try {
        	ps = con.prepareStatement(builder.toString());
	        for (int i = 0; i < validConditions.size(); i ++) {
	        	ps.setTimestamp(i + 1, validConditions.get(i));
	        }
            return ps.executeUpdate();
        } catch (Exception e) {
        	throw new SQLException(e);
        } finally {
        	if (ps != null) { try { ps.close(); } catch(SQLException e) {} }
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanmeren.trinity.streamjob.db.IDBStreamBrokerAlert#deleteByConditions(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
    @Override
    public int deleteByConditions(Connection con, String brokeruid, String alerttype, String dismiss, String start,
    		String end) throws SQLException {
        List<Object> validConditions = new ArrayList<>();
        StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.brokeralert");
        // Shares the filter logic of the reads and the count. Invalid timestamp strings fail here,
        // outside the try.
        builder.append(generateConditions(validConditions, brokeruid, alerttype, dismiss, 
        		start, end, null, null, null, null));
        // At least one conditon there to let system delete the correct data.
        if (validConditions.size() < 1) {
            throw new SQLException("There should be at least one conditon.");
        }
        try {
            // The SQL and bind values are handed to StreamDBUtil.executeUPDATE, whose return value
            // is passed straight back.
            return StreamDBUtil.executeUPDATE(con, builder.toString(), validConditions.toArray());
        } catch (Exception e) {
        	throw new SQLException(e);
        }
    }
    
    /**
     * Appends a filter clause for each non-empty argument, always in the order brokeruid,
     * alerttype, dismiss, start, end, then limit and offset. It adds each bind value to
     * validConditions as its placeholder is written, so list index i binds to placeholder i+1.
     * Example: brokeruid "B1" and dismiss "0" give " WHERE brokeruid = ? AND dismiss = ?" with
     * values [B1, 0]. Null and empty strings are both treated as "no filter".
     */
    private StringBuilder generateConditions(List<Object> validConditions, String brokeruid, 
    		String alerttype, String dismiss, String start, String end, List<OrderInfo> orderList, 
    		Integer limit, Integer offset, String tableAlias) {
    	StringBuilder builder = new StringBuilder(" WHERE ");
        if(brokeruid != null && brokeruid.length() > 0) {
        	validConditions.add(brokeruid);
        	// Only brokeruid takes the alias, because it is the column named on both sides of the
        	// join in getRecordsByConditionsPaging.
        	if (tableAlias != null) {
        		builder.append(tableAlias);
        		builder.append(".");
        	}
        	builder.append("brokeruid = ?");
        	builder.append(" AND ");
        }
        if(alerttype != null && alerttype.length() > 0) {
        	validConditions.add(alerttype);
        	builder.append("alerttype = ?");
        	builder.append(" AND ");
        }
        if(dismiss != null && dismiss.length() > 0) {
        	validConditions.add(dismiss);
        	builder.append("dismiss = ?");
        	builder.append(" AND ");
        }
        // start and end are turned into Timestamp values here, so the bound list holds Timestamps,
        // not strings. The range is exclusive at both ends.
        if(start != null && start.length() > 0) {
        	validConditions.add(Timestamp.valueOf(start));
        	builder.append("alerttime > ?");
        	builder.append(" AND ");
        }
        if(end != null && end.length() > 0) {
        	validConditions.add(Timestamp.valueOf(end));
        	builder.append("alerttime < ?");
        	builder.append(" AND ");
        }
        
        // With conditions present, the trailing " AND " (5 characters) is cut. With none, the
        // whole " WHERE " (7 characters) is cut, leaving an empty string to which ORDER BY or
        // LIMIT can still be appended.
        if(validConditions.size() > 0) {
        	builder.setLength(builder.length() - 5);
        } else {
        	builder.setLength(builder.length() - 7);
        }
        
        // orderStart records the length before " ORDER BY " is added. If every entry is then
        // skipped, the clause is cut back to that point, so no empty ORDER BY is left.
        if (orderList != null && orderList.size() > 0) {
            int orderStart = builder.length();
            boolean ordered = false;
            builder.append(" ORDER BY ");
            for (OrderInfo info : orderList) {
            	// Entries with a blank column name are skipped rather than failing the query.
            	if (StrUtil.isBlank(info.getOrderBy())) {
            		continue;
            	}
            	// only plain column names may be placed into the ORDER BY clause
            	if (!info.getOrderBy().matches("[A-Za-z0-9_.]+")) {
            		continue;
            	}
            	builder.append(info.getOrderBy());
            	builder.append(" ");
            	// Any direction other than DESC, in any case and including null, sorts ascending.
            	// Example: ("alerttime","desc") followed by ("bad name","asc") gives " ORDER BY
            	// alerttime DESC".
            	if ("DESC".equalsIgnoreCase(info.getOrderDir())) {
            		builder.append("DESC");
            	} else {
            		builder.append("ASC");
            	}
            	builder.append(", ");
            	ordered = true;
            }
            // Cuts the trailing ", " after the last column that was accepted.
            if (ordered) {
            	builder.setLength(builder.length() - 2);
            } else {
            	builder.setLength(orderStart);
            }
        }
        
        // Limit and offset go in after all WHERE values, matching their placeholders at the end of
        // the SQL. Either one can be set without the other.
        if (limit != null) {
        	validConditions.add(limit);
        	builder.append(" LIMIT ?");
        }
        
        if (offset != null) {
        	validConditions.add(offset);
        	builder.append(" OFFSET ?");
        }
        
		return builder;
    }
 
}
