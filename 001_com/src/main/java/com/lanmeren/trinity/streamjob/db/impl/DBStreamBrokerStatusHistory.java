/*
 * Stores and removes rows of streamjob.brokerstatushistory through JDBC, with column lists built
 * by StreamDBUtil from the interface's column-name array. Each method uses a connection the caller
 * passes in and never closes. Statements are closed in finally blocks, and errors from closing
 * them are ignored. Insert returns the generated logid. Reads return rows as maps, and deletes
 * return the number of affected rows, filtered by logid, broker or a cutoff time.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamBrokerStatusHistory;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DBStreamBrokerStatusHistory implements IDBStreamBrokerStatusHistory
{
	private DBStreamBrokerStatusHistory()
	{

	}

	private static DBStreamBrokerStatusHistory dbStreamBrokerStatusHistory = null;
	
	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static DBStreamBrokerStatusHistory getInstance()
	{
		if ( dbStreamBrokerStatusHistory == null ){
			dbStreamBrokerStatusHistory =  new DBStreamBrokerStatusHistory();
		}
		return dbStreamBrokerStatusHistory;
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {

		// logid and logtime are filled in by the database
		List<String> list = new ArrayList<>(Arrays.asList(BROKERSTATUSHISTORY_COLUMN_NAMES));
		list.remove("logid");
		list.remove("logtime");
		String[] array = list.toArray(new String[list.size()]);

		// The column list no longer holds logid and logtime, so the statement has three
		// placeholders.
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder( "streamjob.brokerstatushistory", array );
		PreparedStatement ps = null;
		ResultSet rs = null;
		int logid = -1;
		try {

			// RETURN_GENERATED_KEYS lets the logid that the database assigns be read back after
			// the insert.
			ps = con.prepareStatement(builder.toString(), Statement.RETURN_GENERATED_KEYS);
			// Values come from entries 1, 2 and 4 of the full column array, so that array's order
			// must stay in step with the filtered insert column list built above.
			ps.setString(1, (String)record.get( BROKERSTATUSHISTORY_COLUMN_NAMES[1] ) );
			ps.setString(2, (String)record.get( BROKERSTATUSHISTORY_COLUMN_NAMES[2] ) );
			ps.setString(3, (String)record.get( BROKERSTATUSHISTORY_COLUMN_NAMES[4] ) );
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			// If the driver returns no key, the method returns the starting value of -1.
			if( rs.next() ) {
				logid = rs.getInt( 1 );
			}
			return logid;
		}catch(Exception e) {
			throw new SQLException( e );
		}finally{
			if( ps!=null ) {
				try {
					ps.close();
				}catch(SQLException e) {
				}
			}
		}
	}

	@Override
	public List<Map<String, Object>> getAll(Connection con) throws SQLException {

		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder( "streamjob.brokerstatushistory", BROKERSTATUSHISTORY_COLUMN_NAMES );
		try {
			// There is no WHERE clause, so every history row is returned.
			return StreamDBUtil.executeSELECT( con, builder.toString()  );
		}catch(Exception e) {
			throw new SQLException( e );
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByBroker(Connection con, String brokeruid) throws SQLException {

		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder( "streamjob.brokerstatushistory", BROKERSTATUSHISTORY_COLUMN_NAMES );
		// The broker uid is bound as a parameter. A broker with no history gives whatever
		// StreamDBUtil returns for no rows.
		builder.append( " WHERE brokeruid = ? " );
		try {
			return StreamDBUtil.executeSELECT( con, builder.toString() , brokeruid );
		}catch(Exception e) {
			throw new SQLException( e );
		}
	}

	@Override
	public int delete(Connection con, Integer logid) throws SQLException {

		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder( "streamjob.brokerstatushistory" );
		builder.append( " WHERE logid = ? " );
		PreparedStatement s = null;
		try {
			s = con.prepareStatement( builder.toString() );
			// A null logid fails while being unboxed here, inside the try, so it reaches the
			// caller as a wrapped SQLException.
			s.setInt( 1, logid );
			return s.executeUpdate();

		}catch(Exception e) {
			throw new SQLException( e );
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
	public int deleteByBroker(Connection con, String brokeruid) throws SQLException {

		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder( "streamjob.brokerstatushistory" );
		builder.append( " WHERE brokeruid = ? " );
		PreparedStatement s = null;
		try {
			s = con.prepareStatement( builder.toString() );
			// Removes all history rows for the broker in one statement and returns how many there
			// were, 0 if none.
			s.setString( 1, brokeruid );
			return s.executeUpdate();
		}catch(Exception e) {
			throw new SQLException( e );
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
	public int deleteByTime(Connection con, Date logtime) throws SQLException {

		// Rows with a logtime strictly earlier than the given time are deleted. The cutoff is
		// written with a four-digit year and whole seconds. A null logtime throws
		// NullPointerException here, before the try, so it is not wrapped in SQLException.
		String formatTime  = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( logtime );
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder( "streamjob.brokerstatushistory" );
		// The cutoff is written into the SQL as a quoted literal, not bound, so the database must
		// read that text as a timestamp. SimpleDateFormat writes it in the JVM's default time
		// zone.
		builder.append( " WHERE logtime < '"+formatTime+"' " );
		Statement s = null;
		try {
			s = con.createStatement();
			return s.executeUpdate( builder.toString() );
		}catch(Exception e) {
			throw new SQLException( e );
		}finally{
			if( s!=null ) {
				try {
					s.close();
				}catch(SQLException e) {
				}
			}
		}
	}
}
