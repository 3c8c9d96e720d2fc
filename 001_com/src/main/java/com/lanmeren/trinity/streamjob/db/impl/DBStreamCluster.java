/*
 * Reads and writes rows of streamjob.cluster through JDBC, mostly with statements that
 * StreamDBUtil builds from COLUMN_NAMES. Lookups by uid or name return the first matching row, or
 * an empty map when nothing matches. Insert and update bind values by position from a record map
 * keyed by those column names. getNameByUids fills a map that the caller supplies, and it always
 * adds a name for the built-in StreamCluster when that uid is asked for. The caller owns the
 * connection. Statements are closed here, either in finally blocks or by try-with-resources.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamCluster;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBStreamCluster implements IDBStreamCluster {

	private static DBStreamCluster dbStreamCluster = null;
	
	private DBStreamCluster(){}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DBStreamCluster getInstance(){
		
		if( dbStreamCluster == null ){
			dbStreamCluster = new DBStreamCluster();
		}
		
		return dbStreamCluster;
	}

	@Override
	public List<Map<String, Object>> getRecords( Connection connection ) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder( "streamjob.cluster", COLUMN_NAMES );
		
		java.util.List<Map<String, Object>>  recordList = StreamDBUtil.executeSELECT( connection, builder.toString() );
		return recordList;
	}

	@Override
	public List<Map<String, Object>> getRecordsByType(Connection con, String clustertype) throws SQLException {

		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder( "streamjob.cluster", COLUMN_NAMES );
		builder.append( " WHERE clustertype = ?" );

		try{
			java.util.List<Map<String, Object>>  recordList = StreamDBUtil.executeSELECT( con, builder.toString(), clustertype );
			return recordList;
		}catch( SQLException ex ){
			throw ex;
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByUids( Connection con, Set<String> uids) throws SQLException {
		// An empty set returns early, because the trimming below would otherwise cut into " in ("
		// and produce invalid SQL.
		if ( uids.isEmpty() ) {
			return new ArrayList<Map<String, Object>>();
		}

		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder( "streamjob.cluster", COLUMN_NAMES );
		builder.append( " WHERE clusteruid in (" );
		uids.forEach( uid -> builder.append( "?, " ));
		// Removes the trailing ", " left by the loop. For three uids, "(?, ?, ?, " becomes "(?, ?,
		// ?", and then ")" closes it.
		builder.setLength( builder.length()-2 );
		builder.append( ")" );

		// toArray yields one value per placeholder. All the placeholders are alike, so the set's
		// iteration order does not matter.
		return StreamDBUtil.executeSELECT( con, builder.toString(), uids.toArray() );
	}

	@Override
	public Map<String, Object> getRecordByUid( Connection con, String uid ) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder( "streamjob.cluster", COLUMN_NAMES );
		builder.append( " WHERE ClusterUid = ?" );
		
		try{
			java.util.List<Map<String, Object>>  recordList = StreamDBUtil.executeSELECT( con, builder.toString(), uid );
			// Only the first row is used. No match gives a new empty map rather than null, so
			// callers check for emptiness.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get( 0 );
		}catch( SQLException ex ){
			throw ex;
		}
	}

	@Override
	public int insert(Connection con, Map<String,Object> record) throws SQLException {

		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder( "streamjob.cluster", COLUMN_NAMES );
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement( builder.toString() );
			// Values are bound in COLUMN_NAMES order, so the insert column list and this binding
			// share one order.
			s.setString( 1, (String)record.get( COLUMN_NAMES[0] ) );
			s.setString( 2, (String)record.get( COLUMN_NAMES[1] ) );
			s.setString( 3, (String)record.get( COLUMN_NAMES[2] ) );
			// This value is cast to int. A null fails with a NullPointerException while unboxing,
			// and a non-Integer fails with a ClassCastException. Neither is caught here, so both
			// reach the caller unwrapped.
			s.setInt( 4, (int)record.get( COLUMN_NAMES[3] ) );
			s.setString( 5, (String)record.get( COLUMN_NAMES[4] ) );
			s.setString( 6, (String)record.get( COLUMN_NAMES[5] ) );
			s.setString( 7, (String)record.get( COLUMN_NAMES[6] ) );
			return s.executeUpdate();

		}catch(SQLException e) {
			throw e;
		}finally{
			if( s!=null ) {
				try {
					s.close();
				}catch(SQLException e) {
				}
			}
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {

		String sqltext = "UPDATE StreamJob.Cluster SET ClusterName = ?, Description = ?, " +
                "MaxBrokerInstance = ?, ClusterType = ?, StopExecution = ?, XmlData = ? WHERE ClusterUID = ?";

		PreparedStatement s = null;
 		try
		{
			s = con.prepareStatement( sqltext );
			// Entries 1 to 6 fill the SET list in the order written in the SQL text, and entry 0,
			// the uid, fills the WHERE clause last.
			s.setString( 1, (String)record.get( COLUMN_NAMES[1] ) );
			s.setString( 2, (String)record.get( COLUMN_NAMES[2] ) );
			s.setInt( 3, (int)record.get( COLUMN_NAMES[3] ) );
			s.setString( 4, (String)record.get( COLUMN_NAMES[4] ) );
			s.setString( 5, (String)record.get( COLUMN_NAMES[5] ) );
			s.setString( 6, (String)record.get( COLUMN_NAMES[6] ) );
			s.setString( 7, (String)record.get( COLUMN_NAMES[0] ) );
			return s.executeUpdate();

		}catch(SQLException e) {
			throw e;
		}finally{
			if( s!=null ) {
				try {
					s.close();
				}catch(SQLException e) {
				}
			}
		}
	}

	@Override
	public int updateStopExecution(Connection con, String uid, String stopexecution) throws SQLException {

		String sqlText = "UPDATE StreamJob.Cluster SET StopExecution = ? WHERE ClusterUID = ?";
		// Try-with-resources closes the statement. The result is the updated row count, so an
		// unknown uid gives 0.
		try(PreparedStatement ps = con.prepareStatement(sqlText)) {
			ps.setString(1, stopexecution);
			ps.setString(2, uid);
            return ps.executeUpdate();
		}

	}

	@Override
	public int delete(Connection con, String clusterUid) throws SQLException
	{
		String sqltext = "DELETE FROM StreamJob.Cluster WHERE ClusterUID = ?";
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement( sqltext );
			s.setString( 1, clusterUid );
			return s.executeUpdate();

		}catch(SQLException e) {
			throw e;
		}finally{
			if( s!=null ) {
				try {
					s.close();
				}catch(SQLException e) {
				}
			}
		}
	}
	
	@Override
	public boolean isNameExisting(Connection con, String clusterName) throws SQLException {

		// Only whether a row exists matters, so the query selects a constant and reads at most one
		// row.
		String sqltext = "SELECT 1 FROM StreamJob.Cluster WHERE ClusterName = ?";
		PreparedStatement s = null;
		ResultSet r = null;
		try
		{
			s = con.prepareStatement( sqltext );
			s.setString( 1, clusterName );
			r = s.executeQuery();
			if( !r.next() ) {
				return false;
			}
			return true;
		}catch(Exception e) {
			throw new SQLException( e );
		}finally{
			if( r!=null ) {
				try {
					r.close();
				}catch(SQLException e) {
				}
			}
			if( s!=null ) {
				try {
					s.close();
				}catch(SQLException e) {
				}
			}
		}
	}
	
	@Override
	public Map<String, Object> getRecordByName(Connection con, String brokername) throws SQLException {
		
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder( "streamjob.cluster", COLUMN_NAMES );
		builder.append( " WHERE ClusterName = ? " );
		try {

			java.util.List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT( con, builder.toString(), brokername );
			// Returns the first row with that cluster name, or an empty map if none is found.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get( 0 ); 

		}catch(Exception e) {
			throw new SQLException( e );
		}
	}

	@Override
	public void getNameByUids(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {

		// With no uids, the caller's map is left unchanged.
		if(uidList == null || uidList.size() == 0){
			return ;
		}

		String uids = "";
		for(String uid : uidList ){
			uids += "? ,";
		}
		// Drops the final comma. For two uids, "? ,? ," becomes "? ,? ".
		if(uids.length() >0 && uids.lastIndexOf(",") != -1){
			uids = uids.substring(0, uids.length()-1);
		}

		String sqltext = "SELECT clusteruid, clustername  FROM streamjob.cluster WHERE clusteruid IN (" + uids + ")";

		try {
			String[] columns = new String[]{"clusteruid", "clustername"};
			List<Map<String, Object> > result = StreamDBUtil.executeSELECT( con, sqltext, uidList.toArray());
			for(Map<String, Object> map : result){
				// A repeated uid gives one row from the IN list, and put keeps one entry per uid.
				records.put((String)map.get(columns[0]), (String)map.get(columns[1]));
			}

			// the built-in StreamCluster has no row in the table
			if(uidList.contains("StreamCluster")){
				// The uid is mapped to itself, and this replaces any name read from the table.
				records.put("StreamCluster", "StreamCluster");
			}
 		}catch(SQLException e){
			throw e;
		}
	}
}
