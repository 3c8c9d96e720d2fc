/*
 * Builds SQL text from table and column names and runs it over a caller-supplied JDBC Connection,
 * copying result rows into maps keyed by the requested column labels. The statement builders
 * produce SELECT, INSERT and UPDATE text whose placeholders follow column order, and the update
 * and parameterised select helpers bind values by that same position. Every read helper turns
 * auto-commit off if it is on, reads forward-only with a fetch size of 1024, and in finally sets
 * auto-commit to true whatever it was on entry; executeSQL and executeUpdate leave auto-commit
 * alone. The query-map path runs from executeSELECT or countSELECT into parseQueries, which builds
 * the WHERE, ORDER BY, LIMIT and OFFSET clauses and collects bind values, and then into the
 * Date-aware varargs executeSELECT.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.lib.util.FortifyUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtility
{
/**
 * Used only by the Date-aware varargs executeSELECT, to log its prepared statement at debug level.
 */
private static Logger log = LoggerFactory.getLogger(DBUtility.class);

  /**
   * Keys that parseQueries reads from the queries map: orderby must hold a List<String> of column
   * names, ordertype is compared with ASC, limit and offset must be Integers, from and to must be
   * Dates, and datetimecolumnname names the column filtered by the date range.
   */
  public static final String ORDER_BY = "orderby";
  public static final String ORDER_TYPE = "ordertype";
  public static final String LIMIT = "limit";
  public static final String OFFSET = "offset";
  public static final String FROM = "from";
  public static final String TO = "to";
  public static final String DATE_TIME_COLUMN_NAME = "datetimecolumnname";
	
  /**
   * getSELECTStatement
   *
   * @param table String
   * @param columns String[]
   * @return String
   */
  public static String getSELECTStatement(String table, String[] columns) {
    // Joins the columns with commas in array order and adds no WHERE clause, so callers append
    // their own conditions; table T with columns {A, B} gives SELECT A, B FROM T.
    StringBuffer sqltext = new StringBuffer();
    sqltext.append("SELECT ");
    for (int i = 0; i < columns.length; i++) {
      if (i > 0) {
        sqltext.append(", ");
      }
      sqltext.append(columns[i]);
    }
    sqltext.append(" FROM ").append(table);
    return sqltext.toString();
  }
  
  /**
   * getINSERTStatementWithoutValues
   *
   * @param table String
   * @param columns String[]
   * @return String
   */
  public static String getINSERTStatementWithoutValues(String table,
      String[] columns) {
    // Stops after the column list with no VALUES clause, so the caller must append the rest of the
    // statement.
    StringBuffer sqltext = new StringBuffer();
    sqltext.append("INSERT INTO ").append(table).append(" (");
    for (int i = 0; i < columns.length; i++) {
      if (i > 0) {
        sqltext.append(", ");
      }
      sqltext.append(columns[i]);
    }
    sqltext.append(")");
    return sqltext.toString();
  }
  /**
   * Emits one ? per column in the same order, so executeUpdate given the same columns array binds
   * each record value to its matching placeholder; table T with {A, B} gives INSERT INTO T (A, B)
   * VALUES (?, ?).
   */
  public static String getINSERTStatement(String table, String[] columns) {
    StringBuffer sqltext = new StringBuffer();
    sqltext.append("INSERT INTO ").append(table).append(" (");
    for (int i = 0; i < columns.length; i++) {
      if (i > 0) {
        sqltext.append(", ");
      }
      sqltext.append(columns[i]);
    }
    sqltext.append(") VALUES (");
    for (int i = 0; i < columns.length; i++) {
      if (i > 0) {
        sqltext.append(", ");
      }
      sqltext.append("?");
    }
    sqltext.append(")");
    return sqltext.toString();
  }

  /**
   * getUPDATEStatement
   *
   * @param table String
   * @param columns String[]
   * @param startCol int
   * @return String
   */
  public static String getUPDATEStatement(String table, String[] columns,
                                          int startCol) {
    // Columns before startCol become AND-joined WHERE keys and the rest become SET targets, with
    // the SET placeholders first. For {A, B, C} with startCol 1 the text is UPDATE T SET B=?, C=?
    // WHERE A=?, so values must be bound in the order B, C, A. With startCol 0 the text ends in a
    // bare WHERE.
    StringBuffer sqltext = new StringBuffer();
    sqltext.append("UPDATE ").append(table).append(" SET ");
    for (int i = startCol; i < columns.length; i++) {
      if (i > startCol) {
        sqltext.append(", ");
      }
      sqltext.append(columns[i]).append("=?");
    }
    sqltext.append(" WHERE ");
    for (int i = 0; i < startCol; i++) {
      if (i > 0) {
        sqltext.append(" AND ");
      }
      sqltext.append(columns[i]).append("=?");
    }
    return sqltext.toString();
  }
  
  /**
   * executeSystemFunction
   *
   * @param con Connection
   * @param sqltext String
   * @return String
   * @throws SQLException
   */
  public static String executeSystemFunction(Connection con, String sqltext) throws
      SQLException {
    // Auto-commit is switched off here and forced back to true in finally regardless of its entry
    // state; under JDBC, switching auto-commit on commits any transaction the caller had open on
    // this connection.
    if (con.getAutoCommit()) {
    	con.setAutoCommit(false);
    }
    Statement s = null;
    ResultSet r = null;
    try {
      String result = null;
      s = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                              ResultSet.CONCUR_READ_ONLY);
      s.setFetchSize(1024);
      // The text passes through FortifyUtil.getOriginArg and is then run as is, with no bind
      // parameters.
      r = s.executeQuery(FortifyUtil.getOriginArg(sqltext));
      // Only the first column of the first row is returned, read as a String; an empty result
      // gives null.
      if (r.next()) {
        result = r.getString(1);
      }
      return result;
    }
    catch (SQLException e) {
      throw e;
    }
    finally {
      // Under JDBC, closing the Statement also closes its ResultSet; a failure on close is
      // swallowed so it cannot replace the result or the exception already thrown.
      if (s != null) {
        try {
          s.close();
        }
        catch (SQLException ex) {
        }
      }
      con.setAutoCommit(true);
    }
  }
  
  
  
  /**
   * executeSystemFunction
   *
   * @param con Connection
   * @param sqltext String
   * @param arg Object...
   * @return String
   * @throws SQLException
   */
  public static String executeSystemFunction(Connection con, String sqltext, Object... arg) throws
      SQLException {
    if (con.getAutoCommit()) {
    	con.setAutoCommit(false);
    }
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      String result = null;
      ps = con.prepareStatement(sqltext,
                              ResultSet.TYPE_FORWARD_ONLY,
                              ResultSet.CONCUR_READ_ONLY);
      ps.setFetchSize(1024);
      
      // Binds each argument to placeholder i+1, an Integer through setInt and a String through
      // setString; any other type, null included, binds nothing at that position.
      if (arg != null && arg.length != 0) {
    	  for (int i=0; i<arg.length; i++) {
    		  Object o = arg[i];
    		  if (o instanceof Integer) {
    			  ps.setInt(i+1, (Integer)o);
    		  }
    		  else if (o instanceof String) {
    			  ps.setString(i+1, (String)o);
    		  }
    	  }
      }
      r = ps.executeQuery();
      if (r.next()) {
        result = r.getString(1);
      }
      return result;
    }
    catch (SQLException e) {
      throw e;
    }
    finally {
      
      // The ResultSet is closed before its statement, and each close swallows its own
      // SQLException.
      if (r != null) {
        try {
        	r.close();
        }
        catch (SQLException ex) {
        }
      }
      
      if (ps != null) {
        try {
        	ps.close();
        }
        catch (SQLException ex) {
        }
      }
      con.setAutoCommit(true);
    }
  }
  
  
  

  /**
   * executeSELECT
   *
   * @param con Connection
   * @param sqltext String
   * @param columns String[]
   * @param record Map
   * @throws SQLException
   */
  public static void executeSELECT(Connection con, String sqltext,
                                   String[] columns, Map<String, Object> record) throws SQLException {
    if (con.getAutoCommit()) {
    	con.setAutoCommit(false);
    }
    Statement s = null;
    ResultSet r = null;
    try {
      s = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                              ResultSet.CONCUR_READ_ONLY);
      s.setFetchSize(1024);
      r = s.executeQuery(FortifyUtil.getOriginArg(sqltext));
      if (r != null) {
        // Only the first row is copied, each requested column read by label with getObject;
        // existing keys in record are overwritten, and with no rows the record is left unchanged.
        if (r.next()) {
          for (int i = 0; i < columns.length; i++) {
            Object col = r.getObject(columns[i]);
            record.put(columns[i], col);
          }
        }
      }
    }
    catch (SQLException e) {
      throw e;
    }
    finally {
      if (s != null) {
        try {
          s.close();
        }
        catch (SQLException ex) {
        }
      }
      con.setAutoCommit(true);
    }
  }
  
  
  /**
   * executeSelectByDeletedJob
   *
   * @param con Connection
   * @param sqltext String
   * @param recordJobUID ArrayList
   * @param uid 
   * @throws SQLException
   */
  public static void executeSelectByDeletedJob(Connection con, String sqltext, ArrayList<String> recordJobUID, String uid) throws SQLException {
    if (con.getAutoCommit()) {
    	con.setAutoCommit(false);
    }
    Statement s = null;
    ResultSet r = null;
    try {
      s = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                              ResultSet.CONCUR_READ_ONLY);
      s.setFetchSize(1024);
      r = s.executeQuery(sqltext);
      
      while (r.next()) {
          
          // Each row adds its uid column cast to String to the end of recordJobUID, after any
          // entries already there; a null value is added as null and a non-String value throws
          // ClassCastException.
          String col = (String) r.getObject(uid);
          recordJobUID.add(col);
       }
 
    }
    catch (SQLException e) {
      throw e;
    }
    finally {
      if (s != null) {
        try {
          s.close();
        }
        catch (SQLException ex) {
        }
      }
      con.setAutoCommit(true);
    }
  }
  
  
  
  
  /**
   * executeSELECT
   *
   * @param con Connection
   * @param sqltext String
   * @param columns String[]
   * @param records Vector
   * @throws SQLException
   */
  public static void executeSELECT(Connection con, String sqltext,
                                   String[] columns, Vector<Map<String, Object>> records) throws SQLException {
    if (con.getAutoCommit()) {
    	con.setAutoCommit(false);
    }
    Statement s = null;
    ResultSet r = null;
    try {
      s = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                              ResultSet.CONCUR_READ_ONLY);
      s.setFetchSize(1024);
      r = s.executeQuery(FortifyUtil.getOriginArg(sqltext));
      // Each row becomes a new HashMap of the requested columns, appended to records in result
      // order after any entries already present.
      while (r.next()) {
      	Map<String, Object> data = new HashMap<String, Object>();
          for (int i = 0; i < columns.length; i++) {
            Object col = r.getObject(columns[i]);
            data.put(columns[i], col);
          }
          records.add(data);
        }
    }
    catch (SQLException e) {
      throw e;
    } catch (Exception e1) {
        e1.printStackTrace();
    }
    finally {
      if (s != null) {
        try {
          s.close();
        }
        catch (SQLException ex) {
        }
      }
      con.setAutoCommit(true);
    }
  }
  
  
  
  
  /**
   * Works like the Vector executeSELECT but stops after limits rows and closes the ResultSet
   * explicitly.
   */
  public static void executeSELECT(Connection con, String sqltext, int limits, 
          String[] columns, Vector<Map<String, Object>> records) throws SQLException {
	if (con.getAutoCommit()) {
	con.setAutoCommit(false);
	}
	Statement s = null;
	ResultSet r = null;
	try {
		s = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
		s.setFetchSize(1024);
		r = s.executeQuery(sqltext);
		int n = 0;
		while (r.next()) {
			Map<String, Object> data = new HashMap<String, Object>();
	        for (int i = 0; i < columns.length; i++) {
	        	Object col = r.getObject(columns[i]);
	        	data.put(columns[i], col);
	        }
	        records.add(data);
	        
	        // The limit is checked after a row has been added, so a limits value of 0 or less
	        // still returns one row: with limits 0, n becomes 1 and 1 >= 0 breaks the loop.
	        n++;
	        if (n >= limits)
	        {
	        	break;
	        }
		}
	}
	catch (SQLException e) {
		throw e;
	} catch (Exception e1) {
	    e1.printStackTrace();
	}
	finally {
		if (r != null) {
			try {
				r.close();
			}
			catch (SQLException ex) {
			}
		}
		if (s != null) {
			try {
				s.close();
			}
			catch (SQLException ex) {
			}
		}
		con.setAutoCommit(true);
	}
  }
  


  /**
   * executeSQL
   *
   * @param con Connection
   * @param sqltext String
   * @return int
   * @throws SQLException
   */
  public static int executeSQL(Connection con, String sqltext) throws SQLException {
    // Runs a statement with no bind parameters and returns the driver's update count; because
    // auto-commit is not touched, committing follows the connection's current setting.
    PreparedStatement s = null;
    try {
      s = con.prepareStatement(sqltext);
      int ret = s.executeUpdate();
      return ret;
    }
    catch (SQLException e) {
      throw e;
    }
    finally {
      if (s != null) {
        try {
          s.close();
        }
        catch (SQLException ex) {
        }
      }
    }
  }

  /**
   * executeUpdate
   *
   * @param con Connection
   * @param sqltext String
   * @param columns String[]
   * @param record Map
   * @return int
   * @throws SQLException
   */
  public static int executeUpdate(Connection con, String sqltext,
                                  String[] columns, Map<String, Object> record) throws
      SQLException {
    PreparedStatement s = null;
    try {
      s = con.prepareStatement(FortifyUtil.getOriginArg(sqltext));
      // Placeholder i+1 receives record's value for columns[i] through setObject, and a missing
      // key binds null, so columns must be listed in placeholder order, which for
      // getUPDATEStatement means the SET columns first and then the key columns.
      for (int i = 0; i < columns.length; i++) {
        s.setObject(i + 1, record.get(columns[i]));
      }
      int ret = s.executeUpdate();
      return ret;
    }
    catch (SQLException e) {
      throw e;
    }
    finally {
      if (s != null) {
        try {
        	s.close();
        }
        catch (SQLException ex) {
        }
      }
    }
  }
  
  /**
   * executeSELECT
   *
   * @param con Connection
   * @param sqltext String
   * @param columns String[]
   * @param record Map
   * @param arg Object...
   * @throws SQLException
   */
  public static void executeSELECT(Connection con, String sqltext,
                                   String[] columns, Map<String, Object> record, Object... arg) throws SQLException {
    if (con.getAutoCommit()) {
    	con.setAutoCommit(false);
    }
    PreparedStatement s = null;
    ResultSet r = null;
    try {
      s = con.prepareStatement(sqltext,
                              ResultSet.TYPE_FORWARD_ONLY,
                              ResultSet.CONCUR_READ_ONLY);
      s.setFetchSize(1024);

      // Binds arguments the same way as the varargs executeSystemFunction, supporting Integer and
      // String only.
      if (arg != null && arg.length != 0) {
    	  for (int i=0; i<arg.length; i++) {
    		  Object o = arg[i];
    		  if (o instanceof Integer) {
    			  s.setInt(i+1, (Integer)o);
    		  }
    		  else if (o instanceof String) {
    			  s.setString(i+1, (String)o);
    		  }
    	  }
      }
      
      
      r = s.executeQuery();
      if (r != null) {
        // Like the unparameterised Map version, only the first row is copied into record.
        if (r.next()) {
          for (int i = 0; i < columns.length; i++) {
            Object col = r.getObject(columns[i]);
            record.put(columns[i], col);
          }
        }
      }
    }
    catch (SQLException e) {
      throw e;
    }
    finally {
      if (s != null) {
        try {
          s.close();
        }
        catch (SQLException ex) {
        }
      }
      con.setAutoCommit(true);
    }
  }
  
  
  /**
   * executeSELECT
   *
   * @param con Connection
   * @param sqltext String
   * @param columns String[]
   * @param records Vector
   * @param arg Object...
   * @throws SQLException
   */
  public static void executeSELECT(Connection con, String sqltext,
                                   String[] columns, Vector<Map<String, Object>> records, Object... arg) throws SQLException {
    if (con.getAutoCommit()) {
    	con.setAutoCommit(false);
    }
    PreparedStatement s = null;
    ResultSet r = null;
    try {
      s = con.prepareStatement(FortifyUtil.getOriginArg(sqltext),
                              ResultSet.TYPE_FORWARD_ONLY,
                              ResultSet.CONCUR_READ_ONLY);
      s.setFetchSize(1024);

      if (arg != null && arg.length != 0) {
    	  for (int i=0; i<arg.length; i++) {
    		  Object o = arg[i];
    		  if (o instanceof Integer) {
    			  s.setInt(i+1, (Integer)o);
    		  }
    		  else if (o instanceof String) {
    			  s.setString(i+1, (String)o);
    		  }
    		  else if(o instanceof Date) {
                  s.setTimestamp(i+1, new Timestamp(((Date)o).getTime()));
              }
    	  }
      }
      // Logs the driver's toString of the statement, so what appears depends on the driver.
      log.debug("PreparedStatement : {}",s.toString());
      r = s.executeQuery();
      while (r.next()) {
      	Map<String, Object> data = new HashMap<String, Object>();
          for (int i = 0; i < columns.length; i++) {
            Object col = r.getObject(columns[i]);
            data.put(columns[i], col);
          }
          records.add(data);
        }
    }
    catch (SQLException e) {
      throw e;
    } catch (Exception e1) {
	    e1.printStackTrace();
	}
    finally {
      if (s != null) {
        try {
          s.close();
        }
        catch (SQLException ex) {
        }
      }
      con.setAutoCommit(true);
    }
  }
  
  /**
   * Execute a prepared SELECT query with string parameters and add each row to records.
   * @param con
   * @param sqltext
   * @param columns
   * @param records
   * @param arg
   * @throws SQLException
   */
  public static void executeSELECT(Connection con, String sqltext, String[] columns, Vector<Map<String, Object>> records, List<String> arg) throws SQLException {
    if (con.getAutoCommit()) {
        con.setAutoCommit(false);
    }
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
        ps = con.prepareStatement(sqltext, 
                 ResultSet.TYPE_FORWARD_ONLY, 
                ResultSet.CONCUR_READ_ONLY);
        ps.setFetchSize(1024);
        // Binds every list value with setString at consecutive positions starting at 1, in list
        // order; a null or empty list binds nothing.
        if (arg != null && arg.size() != 0) {
             int i = 1;
             for (String value : arg) {
                 ps.setString(i++, value);
             }
        }
        
        r = ps.executeQuery();
        while (r.next()) {
            Map<String, Object> data = new HashMap<String, Object>();
            for (int i = 0; i < columns.length; i++) {
              Object col = r.getObject(columns[i]);
              data.put(columns[i], col);
            }
            records.add(data);
          }
      }
      catch (SQLException e) {
        throw e;
      } catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        if (ps != null) {
          try {
            ps.close();
          }
          catch (SQLException e) {
              e.printStackTrace();
          }
        }
        con.setAutoCommit(true);
      }
  }
  
  /**
   * Perform a SELECT query on a given table, built from the given query map.
   *
   * @param connection
   *               SQL connection on which to perform the query.
   * @param table
   *               Name of the table on which the query is to be performed.
   * @param columns
   *               An array of strings representing the columns that will
   *               be retrieved during the query.
   * @param queries
   *               A map of search strings and options (order, limit, offset,
   *               date range) used to build the query.
   * @param records
   *               Vector for storing the results (rows) of the query.
   * @throws SQLException
   */
  public static void executeSELECT(Connection connection, String table, 
                    String[] columns, 
                    Map<String, Object> queries,
                    Vector<Map<String, Object>> records) throws SQLException {
      // parseQueries writes the SQL while values collects the bind values in placeholder order,
      // and toArray is passed as the varargs array so the Date-aware overload binds them.
      List<Object> values = new ArrayList<Object>();
      StringBuilder sqlBuilder = new StringBuilder();
      parseQueries(sqlBuilder, table, columns, queries, values, false);
      String sql = sqlBuilder.toString();
      
      executeSELECT(connection, sql, columns, records, values.toArray());
  }
  
  public static int countSELECT(Connection connection, String table, 
          String[] columns, 
          Map<String, Object> queries) throws SQLException {
      List<Object> values = new ArrayList<Object>();
      StringBuilder sqlBuilder = new StringBuilder();
      parseQueries(sqlBuilder, table, columns, queries, values, true);
      String sql = sqlBuilder.toString();
      
      // Reads the Count alias that parseQueries emits in counting mode.
      String[] count = {"Count"};
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      executeSELECT(connection, sql, count, records, values.toArray());
      
      // The count is cast to Long before narrowing to int, and 0 is returned when no row comes
      // back.
      if (records.size()>0) {
          return ((Long) records.get(0).getOrDefault("Count", 0L)).intValue();
      }
      
      return 0;
}
  


  /**
   * Appends a full statement to sqlBuilder and adds each bind value to values in the order its ?
   * appears. queries must not be null, and each option entry must have the type its cast below
   * expects, otherwise a ClassCastException is thrown. In counting mode the select list becomes
   * Count(*) AS Count and ORDER BY, LIMIT and OFFSET are left out.
   */
  private static void parseQueries(StringBuilder sqlBuilder, String table, String[] columns, Map<String, Object> queries, List<Object> values, boolean doCountingRecords) {
      String dateColumn = (String)queries.get(DBUtility.DATE_TIME_COLUMN_NAME);
      
      /* The date column is filtered by range below, not by a LIKE condition. */
      List<String> columnArray = new ArrayList<String>(Arrays.asList(columns));
      if (((dateColumn != null) && (dateColumn.length() > 0))) {
          columnArray.remove(dateColumn);
      }

      if (doCountingRecords) {
          sqlBuilder.append("SELECT Count(*) AS Count FROM " + table);
      }
      else {
          sqlBuilder.append(getSELECTStatement(table, columns));
      }
      
      sqlBuilder.append(" WHERE");
      for (String column : columnArray) {
          Object value = queries.get(column);
          
          // Compared case-insensitively with IDBAuditing.COLUMN_NAMES[1], which is Module.
          boolean isModuleColumn = column.equalsIgnoreCase(IDBAuditing.COLUMN_NAMES[1]);
          
          // Only a non-empty String value adds a filter, as an AND-terminated, upper-cased LIKE.
          // Values for other columns are wrapped in % unless they already start or end with one,
          // so ab on UserId binds %AB%; a Module value such as login binds LOGIN and matches
          // exactly unless it carries its own wildcards.
          if ((value != null) && ((value instanceof String) &&(((String)value).length() > 0))) {
              String sValue = ((String)value).toUpperCase();
              sqlBuilder.append(" UPPER(" + column + ") LIKE ? AND");
              
              StringBuilder sb = new StringBuilder(sValue);
              if (!isModuleColumn) {
            	  if (!sValue.startsWith("%")) {
            		  sb.insert(0,"%");
            	  }
            	  
            	  if (!sValue.endsWith("%")) {
                	  sb.append("%");
                  }
              }
              
              values.add(sb.toString());
          }
      }
      
      List<String> orderby = (List<String>)queries.get(DBUtility.ORDER_BY);
      String ordertype = (String)queries.get(DBUtility.ORDER_TYPE);
      Date from = (Date)queries.get(DBUtility.FROM);
      Date to = (Date)queries.get(DBUtility.TO);
      Integer limit = (Integer)queries.get(DBUtility.LIMIT);
      Integer offset = (Integer)queries.get(DBUtility.OFFSET);


      
      // The date filter applies only when datetimecolumnname matches one of columns
      // case-insensitively and at least one of from and to is set; a missing bound defaults to the
      // current time.
      String dateColumnName = findColumn(columns, dateColumn);
      if (dateColumnName != null) {
          if (from != null || to != null) {
              from = from == null? new Date() : from;
              to = to == null? new Date() : to;
              
              Calendar cal = Calendar.getInstance();
              cal.setTime(to);
              // Moves the upper bound one day later, so a to value at 00:00 on a given day covers
              // that whole day, and because BETWEEN is inclusive the first instant of the next day
              // is included as well.
              cal.add(Calendar.DATE, 1);
              
              to = cal.getTime();

              // No trailing AND is written here; any LIKE conditions before it already end in AND
              // and join onto this clause.
              sqlBuilder.append(" " + dateColumnName + " BETWEEN ? AND ?");
              values.add(from);
              values.add(to);              
          }
      }
      
      // Removes a dangling keyword. With no filters the text ends in WHERE and loses it, keeping
      // the space before it; with LIKE filters and no date range it ends in AND and loses that, so
      // only UserId set gives ... WHERE UPPER(UserId) LIKE ? followed by a space.
      int length = sqlBuilder.length();
      if (sqlBuilder.substring(length -5, length).equals("WHERE")) {
          sqlBuilder.setLength(length - 5);
      }
      else if (sqlBuilder.substring(length -3, length).equals("AND")) {
          sqlBuilder.setLength(length - 3);
      }
      
      if (!doCountingRecords) {
          if (orderby != null && orderby.size() > 0) {
              StringBuilder orderColumns = new StringBuilder();
              // Order names not found in columns are dropped, and if none remain no ORDER BY is
              // added.
              for (String column : orderby) {
                  String columnName = findColumn(columns, column);
                  if (columnName != null) {
                      orderColumns.append(" " + columnName + ",");
                  }
              }
              if (orderColumns.length() > 0) {
                  orderColumns.setLength(orderColumns.length()-1);
                  sqlBuilder.append(" ORDER BY").append(orderColumns);
                  
                  // Any value other than ASC, compared case-insensitively and including null,
                  // becomes DESC; this single direction follows the whole list, so in SQL it
                  // applies only to the last column.
                  ordertype = !"ASC".equalsIgnoreCase(ordertype) ? "DESC" : "ASC";
                  sqlBuilder.append(" " + ordertype);
              }
          }
          
          // LIMIT and OFFSET are added only for positive values; null or zero leaves the clause
          // out.
          if (limit != null && limit > 0) {
              sqlBuilder.append(" LIMIT " + limit);
          }
          
          if (offset != null && offset > 0) {
              sqlBuilder.append(" OFFSET " + offset);
          }
      }
  
      sqlBuilder.append(";");
  }

  /**
   * Returns the spelling stored in columns for a case-insensitive match, or null for a null, empty
   * or unknown name; parseQueries uses it so that only listed column names reach ORDER BY and the
   * date filter.
   */
  private static String findColumn(String[] columns, String name) {
      if (name == null || name.length() == 0) {
          return null;
      }
      for (String column : columns) {
          if (column.equalsIgnoreCase(name)) {
              return column;
          }
      }
      return null;
  }

  

}
