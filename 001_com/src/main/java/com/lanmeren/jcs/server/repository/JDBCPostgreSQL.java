/*
 * Wraps one PostgreSQL JDBC connection behind JDBCAccess, loading the driver class from a jar on a
 * configured library path rather than from the class path. setConnectionParams must run first;
 * ensureConnection (or isConnected) then opens the connection and prepares four fixed statements
 * against the Task table, which updateField, insertRow, insertRowWithFlags and queryMap reuse. The
 * executeQuery family shares one queryStatement field, so each call closes the statement behind
 * the ResultSet the previous call returned. Every write method commits on success and rolls back
 * on SQLException only when auto-commit is off, then logs the failure (unless executeWithCommit is
 * told to suppress it) and returns false or -1 instead of throwing. isConnected2 probes the link
 * with SELECT 1 and, on failure, tears down the statements and connection through isValid so the
 * next ensureConnection reconnects.
 */
package com.lanmeren.jcs.server.repository;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.NoticeManager;
import com.lanmeren.jcs.server.utility.FortifyUtil;
import com.lanmeren.jcs.server.utility.PropertyReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class JDBCPostgreSQL implements JDBCAccess {
    /**
     * The single live connection; null until ensureConnection succeeds, and null again after
     * isValid or a failed isConnected2 probe.
     */
    private Connection connection = null;
    private Statement statement = null;
    /**
     * Holds the statement behind the most recent ResultSet from executeQuery,
     * executeQueryWithParam or executeQueryWithParams; replacing it closes that earlier ResultSet.
     */
    private PreparedStatement queryStatement = null;

    private String driverName;
    private String dbUrl;
    private String username;
    private String password;

    /**
     * Loader, class and driver instance are static, so the jar is loaded once and shared by every
     * instance; ensureConnection reloads only while any of the three is still null.
     */
    private static URLClassLoader driverLoader;
    private static Class driverClass;
    private static Driver driver;

    /**
     * Set by setDataSourceName and returned by getDriverName; getSchema declares its own local of
     * the same name and does not read this field.
     */
    private String schema = "";

    /**
     * Each of the four SQL strings below is prepared once per new connection in ensureConnection
     * and reused, with its parameters rebound on every call.
     */
    private String updateReasonSql = "UPDATE Task SET Reason=? WHERE TaskUID=?";
    private PreparedStatement updateReasonStatement = null;

    private String updateStatusSql = "UPDATE Task SET JCSStatus=?, TaskStatus=?, Reason=? WHERE TaskUID=?";
    private PreparedStatement updateStatusStatement = null;

    private String updateTaskSql = "UPDATE Task SET TaskStatus=?, RunningCount=?, RerunStep=?, RetryCount=?, Reason=? WHERE TaskUID=?";
    private PreparedStatement updateTaskStatement = null;

    private String selectStatusSql = "SELECT JCSStatus, TaskStatus FROM Task WHERE TaskUID=?";
    private PreparedStatement selectStatusStatement = null;

    /**
     * Closes only the two ad hoc statement fields; the connection and the four prepared Task
     * statements stay open, and with auto-commit off any pending work is committed. Returns false
     * if a close or the commit throws.
     */
    @Override
	public boolean closeConnection() {
        try {
            if (statement != null) {
                statement.close();
                statement = null;
            }
            if (queryStatement != null) {
                queryStatement.close();
                queryStatement = null;
            }
            if ((connection != null) && (!connection.getAutoCommit())) {
                connection.commit();
            }
            return true;
        } catch (SQLException ex) {
            JCSLog.logException(getClass(), ex);
            return false;
        }
    }

    /**
     * Releases everything this object holds, the statements first and the connection last, nulling
     * each reference so isConnected2 sees no connection and ensureConnection rebuilds it all. A
     * SQLException from any close skips the remaining steps and returns false.
     */
    @Override
    public boolean isValid() {
        try {
            if (statement != null) {
                statement.close();
                statement = null;
            }
            if (queryStatement != null) {
                queryStatement.close();
                queryStatement = null;
            }
            if (updateReasonStatement != null) {
                updateReasonStatement.close();
                updateReasonStatement = null;
            }
            if (updateStatusStatement != null) {
                updateStatusStatement.close();
                updateStatusStatement = null;
            }
            if (updateTaskStatement != null) {
                updateTaskStatement.close();
                updateTaskStatement = null;
            }
            if (selectStatusStatement != null) {
                selectStatusStatement.close();
                selectStatusStatement = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
            return true;
        } catch (SQLException ex) {
            JCSLog.logException(getClass(), ex);
            return false;
        }
    }

    /**
     * Reads four keys from the map and casts each to String, so a non-String value throws
     * ClassCastException. A missing key leaves that field null, which makes ensureConnection
     * return false without trying to connect. New values take effect on the next new connection,
     * not on one already open.
     */
    @Override
    public void setConnectionParams(HashMap si) {
        driverName = (String) si.get("DRIVERNAME");
        dbUrl = (String) si.get("DBURL");
        username = (String) si.get("USERNAME");
        password = (String) si.get("PASSWORD");
    }

    /**
     * This method will try to connect to the database if there is no JDBC connection.
     * NOTE - There's no harm if this method is called repeatedly even if there is a JDBC connection.
     */
    @Override
    public boolean isConnected() {
        // Always asks for auto-commit on, but that setting applies only when a new connection has
        // to be opened here.
        return ensureConnection(true);
    }

    @Override
    public boolean ensureConnection(boolean autoCommit) {
        // A responsive existing connection is kept as is, so the autoCommit argument is ignored in
        // that case; a failed probe has already nulled the connection and sent an alert.
        if (isConnected2()) {
            return true;
        }

        if ((driverName == null) || (dbUrl == null) || (username == null) || (password == null)) {
            return false;
        }

        try {
            // The jar path is JCS_SERVER_LIB_PATH, the platform file separator and
            // POSTGRESQL_JARNAME joined together, and driverName must name a java.sql.Driver class
            // inside that jar.
            if (driverLoader == null || driverClass == null || driver == null) {
                // 載入POSTGRESQL_JARNAME
                String jarName = PropertyReader.getProperty("JCS_SERVER_LIB_PATH") + System.getProperty("file.separator") + PropertyReader.getProperty("POSTGRESQL_JARNAME");

                File file = new File(jarName);
                URL[] urls = new URL[1];
                urls[0] = file.toURI().toURL();
                driverLoader = new URLClassLoader(urls);
                driverClass = driverLoader.loadClass(driverName);
                // The driver is created through its no-argument constructor and used directly
                // through connect, not looked up through DriverManager.
                driver = ((Driver) driverClass.getDeclaredConstructor().newInstance());
            }

            // ok open connection
            Properties props = new Properties();
            // The credentials travel in the standard user and password properties handed to
            // Driver.connect.
            props.put("user", username);
            props.put("password", password);

            // Driver.connect returns null for a URL the driver does not accept; setAutoCommit then
            // throws, and the catch turns that into false.
            connection = driver.connect(dbUrl, props);
            connection.setAutoCommit(autoCommit);

            // These statements are bound to this connection, so they are recreated whenever a new
            // connection is opened.
            updateReasonStatement = connection.prepareStatement(updateReasonSql);
            updateStatusStatement = connection.prepareStatement(updateStatusSql);
            updateTaskStatement = connection.prepareStatement(updateTaskSql);
            selectStatusStatement = connection.prepareStatement(selectStatusSql);
            return true;
        } catch (Exception ex) {
            JCSLog.error(getClass(), ex.getMessage());
            return false;
        }
    }

    /**
     * The SQL passes through FortifyUtil.sanitizeSql and runs as a prepared statement with no
     * parameters. The fetch size of 1024 is a hint, and a driver refusing it is ignored. The
     * ResultSet is returned open for the caller to read and close; it is null when there is no
     * connection or the query fails.
     */
    @Override
    public ResultSet executeQuery(String query) {
        logQuery(query);
        // Closing the previous statement also closes any ResultSet the last query call handed out,
        // so that result must be fully read before the next call.
        if (queryStatement != null) {
            try {
                queryStatement.close();
            } catch (SQLException ex) {
            }
        }
        ResultSet rs = null;
        if (connection != null) {
            try {
                queryStatement = connection
                        .prepareStatement((new FortifyUtil()).sanitizeSql(query),
                                1004, 1007);
                try {
                    queryStatement.setFetchSize(1024);
                } catch (SQLException ignored) {
                }
                rs = queryStatement.executeQuery();
            } catch (SQLException ex) {
                JCSLog.logException(getClass(), ex);
            }
        } else {
            JCSLog.error(getClass(), "No JDBC connection available");
        }
        return rs;
    }

    /**
     * Same flow as executeQuery, but the query text is prepared as given and param is bound as a
     * string to placeholder 1. A query with no placeholder, or with more than one, fails and
     * yields null.
     */
    @Override
    public ResultSet executeQueryWithParam(String query, String param) {
        logQuery(query);
        if (queryStatement != null) {
            try {
                queryStatement.close();
            } catch (SQLException e) {

            }
        }
        ResultSet rs = null;
        if (connection != null) {
            try {
                queryStatement = connection
                        .prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                ResultSet.CONCUR_READ_ONLY);
                queryStatement.setString(1, param);
                try {
                    queryStatement.setFetchSize(1024);
                } catch (SQLException ignored) {
                }
                rs = queryStatement.executeQuery();
            } catch (SQLException ex) {
                JCSLog.logException(getClass(), ex);
            }
        } else {
            JCSLog.error(getClass(), "No JDBC connection available");
        }
        return rs;
    }

    /**
     * Binds each list element with setObject at positions 1, 2, 3 in list order; for example ["A",
     * 5] binds "A" to the first placeholder and 5 to the second. An empty list binds nothing, and
     * a null list throws a NullPointerException that is not caught here.
     */
    @Override
    public ResultSet executeQueryWithParams(String query, List params) {
        logQuery(query);
        if (queryStatement != null) {
            try {
                queryStatement.close();
            } catch (SQLException e) {
            }
        }
        ResultSet rs = null;
        if (connection != null) {
            try {
                queryStatement = connection
                        .prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                ResultSet.CONCUR_READ_ONLY);
                int index = 1;
                for (Object param : params) {
                    queryStatement.setObject(index++, param);
                }
                try {
                    queryStatement.setFetchSize(1024);
                } catch (SQLException ignored) {
                }
                rs = queryStatement.executeQuery();
            } catch (SQLException ex) {
                JCSLog.logException(getClass(), ex);
            }
        } else {
            JCSLog.error(getClass(), "No JDBC connection available");
        }
        return rs;
    }

    /**
     * SQL logging is switched by the LOGPRINT_MYSQL property, compared case-insensitively with
     * "true", and written at log level 4.
     */
    private void logQuery(String query) {
        if (PropertyReader.getProperty("LOGPRINT_MYSQL").equalsIgnoreCase("true")) {
            JCSLog.log(4, getClass(), "SQL Query: " + query);
        }
    }

    /**
     * Returns the server's version() text, or an empty string when there is no connection, no row
     * or an error. Because it goes through executeQuery, it closes whatever ResultSet the caller's
     * last query returned.
     */
    @Override
    public String getHost() {
        String result = "";
        ResultSet rsHostName = executeQuery("SELECT version()");
        try {
            if (rsHostName != null && rsHostName.next()) {
                result +=  rsHostName.getString("version");
            }
        } catch (SQLException ex) {
            JCSLog.logException(getClass(), ex);
        } finally {
            if (rsHostName != null) {
                try {
                    rsHostName.close();
                } catch (SQLException sqlEx) {
                }
                rsHostName = null;
            }
        }
        return result;
    }

    /**
     * Executes the SQL query in the <code>sql</code> argument which should be
     * an INSERT, UPDATE or DELETE statement. Errors are logged.
     * 
     * @param sql -
     *            The SQL query to execute.
     * @return true if the query was executed successfully.
     */
    @Override
    public boolean executeUpdate(String sql) {
        return (executeWithCommit(sql, false));
    }

    /**
     * This method simply executes the supplied SQL statement and, if
     * auto-commit is off, commits the changes.
     * 
     * @param sql -
     *            The SQL statement to execute.
     * @param supressErrorLog -
     *            If <code>true</code> then any errors are not logged.
     * @return true if the statement was executes successfully.
     */
    @Override
    public boolean executeWithCommit(String sql, boolean supressErrorLog) {
        logQuery(sql);
        Statement st = null;
        if (connection != null) {
            try {
                // A fresh Statement is created for each call and closed in finally, so this method
                // leaves queryStatement and any open query result alone.
                st = connection.createStatement();
                st.executeUpdate((new FortifyUtil()).sanitizeSql(sql));
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                return true;
            } catch (SQLException ex) {
                // The stack trace goes to standard error whatever supressErrorLog says; that flag
                // controls only the JCSLog entry.
                ex.printStackTrace();
                try {
                    // With auto-commit off, the rollback discards the failed transaction. A
                    // failing rollback is swallowed so that the original error is the one
                    // reported.
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException rollbackEx) {
                }
                if (!supressErrorLog) {
                    JCSLog.logException(getClass(), ex);
                }
            } finally {
                if (st != null) {
                    try {
                        st.close();
                    } catch (SQLException sqlEx) {
                    }
                    st = null;
                }
            }
        } else {
            JCSLog.error(getClass(), "No JDBC connection available");
        }
        return false;
    }

    /**
     * Binds only the non-null arguments as strings, packed into consecutive placeholders: with
     * p1="a", p2=null, p3="c" and p4=null, "a" goes to placeholder 1 and "c" to 2. The SQL must
     * therefore have as many placeholders as there are non-null arguments. Returns true once the
     * update and any needed commit succeed, whatever the row count.
     */
    @Override
    public boolean insertFiveFields(String sql, String p1, String p2,
            String p3, String p4) {
        logQuery(sql);
        PreparedStatement ps = null;
        if (connection != null) {
            try {
                ps = connection.prepareStatement(sql);
                int index = 1;
                if (p1 != null) {
                    ps.setString(index++, p1);
                }
                if (p2 != null) {
                    ps.setString(index++, p2);
                }
                if (p3 != null) {
                    ps.setString(index++, p3);
                }
                if (p4 != null) {
                    ps.setString(index++, p4);
                }
                ps.executeUpdate();
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                return true;
            } catch (SQLException ex) {
                ex.printStackTrace();
                try {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException rollbackEx) {
                }
                JCSLog.logException(getClass(), ex);
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException sqlEx) {
                        JCSLog.logException(getClass(), sqlEx);
                    }
                    ps = null;
                }
            }
        } else {
            JCSLog.error(getClass(), "No JDBC connection available");
        }
        return false;

    }

    /**
     * Runs one executeUpdate with the list elements bound by setObject at positions 1 onward;
     * addBatch is not used, so one call means one execution. Returns true regardless of how many
     * rows were affected.
     */
    @Override
    public boolean executeBatch(String query, List params) {
        logQuery(query);
        PreparedStatement ps = null;
        if (connection != null) {
            try {
                ps = connection.prepareStatement(query);
                int index = 1;
                for (Object param : params) {
                    ps.setObject(index++, param);
                }
                ps.executeUpdate();
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                return true;
            } catch (SQLException ex) {
                ex.printStackTrace();
                try {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException rollbackEx) {
                }
                JCSLog.logException(getClass(), ex);
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException sqlEx) {
                    }
                    ps = null;
                }
            }
        } else {
            JCSLog.error(getClass(), "No JDBC connection available");
        }
        return false;
    }

    /**
     * Binds logDate to placeholder 1 as a SQL timestamp, and the caller's SQL supplies the
     * comparison. The row count is discarded, so deleting no rows still returns true.
     */
    @Override
    public boolean deleteBefore(String sql, Timestamp logDate) {
        logQuery(sql);
        PreparedStatement ps = null;
        if (connection != null) {
            try {
                ps = connection.prepareStatement(sql);
                ps.setTimestamp(1, logDate);
                ps.executeUpdate();
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                return true;
            } catch (SQLException ex) {
                try {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException rollbackEx) {
                }
                JCSLog.logException(getClass(), ex);
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException sqlEx) {
                    }
                    ps = null;
                }
            }
        } else {
            JCSLog.error(getClass(), "No JDBC connection available");
        }
        return false;
    }

    /**
     * Executes the SQL query in the <code>sql</code> argument which should be
     * an INSERT, UPDATE or DELETE statement. If an exception occurs the
     * error is logged.
     * 
     * @param sql -
     *            The SQL query to execute.
     * @return Returns the number of rows affected, -1 if an error occured.
     */
    @Override
    public int executeUpdateCount(String sql) {
        logQuery(sql);
        Statement st = null;
        if (connection != null) {
            try {
                st = connection.createStatement();
                int rows = st.executeUpdate((new FortifyUtil()).sanitizeSql(sql));
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                // The count is returned only after any needed commit succeeds; a failed commit
                // lands in the catch, and the result is -1.
                return rows;
            } catch (SQLException ex) {
                try {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException rollbackEx) {
                }
                JCSLog.logException(getClass(), ex);
            } finally {
                if (st != null) {
                    try {
                        st.close();
                    } catch (SQLException sqlEx) {
                    }
                    st = null;
                }
            }
        } else {
            JCSLog.error(getClass(), "No JDBC connection available");
        }
        return -1;
    }

    /**
     * Executes the specified statement with up to two string parameters
     * (null parameters are skipped).
     * 
     * @param sql -
     *            The SQL statement to execute.
     * @return Returns the number of rows affected, -1 if it fails.
     */
    @Override
    public int executeInsertReturningKey(String sql, String p1, String p2) {
        logQuery(sql);
        PreparedStatement ps = null;
        if (connection != null) {
            try {
                ps = connection.prepareStatement(sql);
                // Nulls shift later arguments forward: with p1 null and p2 "x", "x" is bound to
                // placeholder 1.
                int index = 1;
                if (p1 != null) {
                    ps.setString(index++, p1);
                }
                if (p2 != null) {
                    ps.setString(index++, p2);
                }
                int rows = ps.executeUpdate();
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                return rows;
            } catch (SQLException ex) {
                try {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException rollbackEx) {
                }
                JCSLog.logException(getClass(), ex);
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException sqle) {
                        JCSLog.logException(getClass(), sqle);
                    }
                    ps = null;
                }
            }
        } else {
            JCSLog.error(getClass(), "No JDBC connection available");
        }
        return -1;
    }

    /**
     * Stores parameterized binary data. If an error occurs
     * it gets logged by the method.
     * 
     * @param sql -
     *            The insert SQL query to execute.
     * @param data -
     *            The parameterized data to store.
     * @param key -
     *            The "key" field.
     * @return true if it worked, false otherwise.
     */
    @Override
    public boolean storeBlob(String sql, byte[] data, String key) {
        logQuery(sql);
        // data must not be null, because the ByteArrayInputStream constructor throws a
        // NullPointerException before the connection is even checked.
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        PreparedStatement ps = null;
        if (connection != null) {
            try {
                ps = connection.prepareStatement(sql);
                // For a fresh ByteArrayInputStream, available() equals data.length, so the whole
                // array is streamed into placeholder 1, and key fills placeholder 2.
                ps.setBinaryStream(1, bais, bais.available());
                ps.setString(2, key);
                ps.executeUpdate();
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                return true;
            } catch (SQLException ex) {
                try {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException rollbackEx) {
                }
                JCSLog.logException(getClass(), ex);
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException sqle) {
                    }
                    ps = null;
                }
            }
        } else {
            JCSLog.error(getClass(), "No JDBC connection available");
        }
        return false;
    }

    /**
     * Returns the live connection or null. Callers share it with this object, so closing it or
     * changing its auto-commit mode affects every later call here.
     */
    @Override
    public Connection getConnection() {
        return connection;
    }

    /**
     * A fixed string, not a catalog name read from the database.
     */
    @Override
    public String getCatalog() {
        return "CATALOG";
    }

    @Override
    public String getDbUrl() {
        return dbUrl;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getUsername() {
        return username;
    }

    /**
     * Returns the value stored by setDataSourceName, not the driverName field.
     */
    @Override
    public String getDriverName() {
        return schema;
    }

    @Override
    public void setDataSourceName(String ds) {
        schema = ds;
    }

    /**
     * 執行SQL, 每筆資料組成Map{COLUMNNAME = Object}, COLUMNNAME = columns[], 放到vector裡
     * 
     * @param SQL
     * @param columns
     * @param vector
     */
    @Override
    public void queryIntoVector(String SQL, String[] columns, Vector vector) {
        // Values are read by position, so columns[k] names result column k+1 whatever the SELECT
        // calls it; for example, columns {"ID","NAME"} over SELECT uid, label stores uid under
        // "ID". A columns array longer than the result makes getObject throw: the error is logged,
        // and maps already added stay in the vector. With no connection, nothing is added and
        // nothing is logged.
        Statement st = null;
        ResultSet rs = null;

        if (connection != null) {
            try {
                st = connection.createStatement();
                try {
                    st.setFetchSize(1024);
                } catch (SQLException ignored) {
                }
                // The SQL runs as given on its own Statement, which leaves queryStatement and its
                // ResultSet untouched.
                rs = st.executeQuery(SQL);
                while (rs.next()) {
                    Map map = new HashMap();
                    for (int k = 0; k < columns.length; k++) {
                        Object colObj = rs.getObject(k + 1);
                        map.put(columns[k], colObj);
                    }
                    vector.add(map);
                }// end while(rs.next())

                // With auto-commit off, committing after the read ends the transaction that the
                // SELECT opened.
                if (!connection.getAutoCommit())
                    connection.commit();
            } catch (SQLException ex) {
                JCSLog.logException(getClass(), ex);
                try {
                    if (!connection.getAutoCommit())
                        connection.rollback();
                } catch (SQLException rollbackEx) {
                }
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException ignored) {
                    }
                    rs = null;
                }
                if (st != null) {
                    try {
                        st.close();
                    } catch (SQLException sqlEx) {
                    }
                    st = null;
                }
            }
        }
    }

    /**
     * 執行SQL, 每筆資料組成Map{COLUMNNAME = Object}, COLUMNNAME = columns[], 放到list裡
     * 
     * @param SQL
     * @param columns
     * @param list
     */
    @Override
    public void queryIntoList(String SQL, String[] columns, List list) {
        // Uses the same positional mapping and error handling as queryIntoVector, but the SQL
        // passes through FortifyUtil.sanitizeSql first and the maps go into any List.
        Statement st = null;
        ResultSet rs = null;

        if (connection != null) {
            try {
                st = connection.createStatement();
                try {
                    st.setFetchSize(1024);
                } catch (SQLException ignored) {
                }
                rs = st.executeQuery((new FortifyUtil()).sanitizeSql(SQL));
                while (rs.next()) {
                    Map map = new HashMap();
                    for (int k = 0; k < columns.length; k++) {
                        Object colObj = rs.getObject(k + 1);
                        map.put(columns[k], colObj);
                    }
                    list.add(map);
                }// end while(rs.next())

                if (!connection.getAutoCommit())
                    connection.commit();
            } catch (SQLException ex) {
                JCSLog.logException(getClass(), ex);
                try {
                    if (!connection.getAutoCommit())
                        connection.rollback();
                } catch (SQLException rollbackEx) {
                }
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException ignored) {
                    }
                    rs = null;
                }
                if (st != null) {
                    try {
                        st.close();
                    } catch (SQLException sqlEx) {
                    }
                    st = null;
                }
            }
        }
    }

    /**
     * 更新Reason
     * 
     * @param taskUid
     * @param reason
     * @return
     */
    @Override
    public boolean updateField(String taskUid, String reason) {
        // Null becomes an empty string and longer text keeps only its first 255 characters; a
        // 300-character reason stores characters 0 to 254. The method must follow a successful
        // ensureConnection, because it uses the prepared updateReasonStatement.
        if (reason == null)
            reason = "";
        else if (reason.length() > 255)
            reason = reason.substring(0, 255);

        try {
            updateReasonStatement.setString(1, reason);
            updateReasonStatement.setString(2, taskUid);
            int rows = updateReasonStatement.executeUpdate();
            // The commit runs before the row check, so an update that matched no Task row is still
            // committed and reported as false.
            if (!connection.getAutoCommit())
                connection.commit();

            if (rows <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException ex) {
            JCSLog.logException(getClass(), ex);
            try {
                if (!connection.getAutoCommit())
                    connection.rollback();
            } catch (SQLException sqlEx) {
            }
        }

        return false;
    }

    /**
     * 更新JCSStatus, TaskStatus, Reason
     * 
     * @param taskUid
     * @param JCSStatus
     * @return
     */
    @Override
    public boolean insertRow(String taskUid, String JCSStatus, String TaskStatus, String reason) {
        // Writes through updateStatusStatement with the same 255-character reason truncation as
        // updateField. No row is inserted, so a taskUid with no Task row yields false.
        if (reason == null)
            reason = "";
        else if (reason.length() > 255)
            reason = reason.substring(0, 255);

        try {
            updateStatusStatement.setString(1, JCSStatus);
            updateStatusStatement.setString(2, TaskStatus);
            updateStatusStatement.setString(3, reason);
            updateStatusStatement.setString(4, taskUid);
            int rows = updateStatusStatement.executeUpdate();
            if (!connection.getAutoCommit())
                connection.commit();

            if (rows <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException ex) {
            JCSLog.logException(getClass(), ex);
            try {
                if (!connection.getAutoCommit())
                    connection.rollback();
            } catch (SQLException sqlEx) {
            }
        }

        return false;
    }

    /**
     * 更新下列欄位TaskStatus, RunningCount, RerunStep, RetryCount, Reason
     * 
     * @param taskUid
     * @param taskStatus
     * @return
     */
    @Override
    public boolean insertRowWithFlags(String taskUid, String taskStatus, int runningCount, int rerunStep, int retryCount, String reason) {
        // The counters are bound with setInt in the order runningCount, rerunStep, retryCount to
        // match the SQL, and taskUid goes last for the WHERE clause. Reason truncation and the
        // false result for zero rows work as in updateField.
        if (reason == null)
            reason = "";
        else if (reason.length() > 255)
            reason = reason.substring(0, 255);

        try {
            updateTaskStatement.setString(1, taskStatus);
            updateTaskStatement.setInt(2, runningCount);
            updateTaskStatement.setInt(3, rerunStep);
            updateTaskStatement.setInt(4, retryCount);
            updateTaskStatement.setString(5, reason);
            updateTaskStatement.setString(6, taskUid);
            int rows = updateTaskStatement.executeUpdate();
            if (!connection.getAutoCommit())
                connection.commit();

            if (rows <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException ex) {
            JCSLog.logException(getClass(), ex);
            try {
                if (!connection.getAutoCommit())
                    connection.rollback();
            } catch (SQLException sqlEx) {
            }
        }

        return false;
    }

    /**
     * 回傳Map, key jcsstatus為JCSStatus, key taskstatus為TaskStatus
     * 
     * @param taskUid
     * @return
     */
    @Override
    public Map queryMap(String taskUid) {
        // Returns null both when no Task row matches and when the query fails, so the result alone
        // cannot tell the two apart. A match yields the lower-case keys jcsstatus and taskstatus,
        // read from the first row only.
        Map map = null;
        ResultSet rs = null;

        try {
            selectStatusStatement.setString(1, taskUid);
            rs = selectStatusStatement.executeQuery();
            if (rs.next()) {
                map = new HashMap();
                map.put("jcsstatus", rs.getString(1));
                map.put("taskstatus", rs.getString(2));
            }

            // A failed commit after a successful read is ignored, and the map is still returned.
            try {
                if (!connection.getAutoCommit())
                    connection.commit();
            } catch (SQLException ignored) {
            }
            return map;
        } catch (SQLException ex) {
            try {
                if (!connection.getAutoCommit())
                    connection.rollback();
            } catch (SQLException sqlEx) {
            }
            JCSLog.logException(getClass(), ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqlEx) {
                }
                rs = null;
            }
        }

        return null;
    }

    /**
     * 檢查目前的PostgreSQL連線是否可用; 失敗時清除連線並發出通知
     * 
     * @return boolean true 連線可用; false 連線不可用
     */
    public boolean isConnected2() {
        if (connection == null) {
            return false;
        }

        // SELECT 1 makes a round trip to the server, so a broken link shows up here as a
        // SQLException.
        String sql = "SELECT 1";

        Statement st = null;
        ResultSet rs = null;

        try {
            st = connection.createStatement();
            rs = st.executeQuery(sql);

            // The returned value is not examined; reaching this point without an exception is the
            // success signal.
            rs.next();
            rs.close();
            return true;
        } catch (SQLException ex) {
            // On any failure the statements and connection are closed and the reference is
            // dropped, so the next ensureConnection opens a fresh connection. Every failed check
            // sends another watchdog alert.
            isValid();
            connection = null;
            NoticeManager.createFromConfig().sendWatchdogAlert("PostgreSQL");
            return false;
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (SQLException ex) {
            }
        }
    }

    @Override
    public String getSchema() {
        String server = "";
        int port = 0;
        // This local hides the schema field, so the value returned here is the database name taken
        // from dbUrl.
        String schema = "";
        try {
        	URI uri = new URI(dbUrl.substring(5));
        	server = uri.getHost();
        	port = uri.getPort();
        	schema = uri.getPath().substring(1);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            JCSLog.error(getClass(), "Failed to get DB Infroamtion");
        	return "";
        }

        String ssl = "disable";
        return String.join("::", server, Integer.toString(port), username, password, schema, ssl); 
    }

}
