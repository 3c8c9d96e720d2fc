/*
 * Exposes a configured database stored procedure to other components through a shared pool; the
 * transformer's own record path returns nothing. initialize reads column metadata and JDBC
 * settings, registers the instance in DMWrapper.SPPool under the upper-cased SPROC_REF_NAME, and
 * opens the connection. run then calls open, which builds the JDBC call escape string and prepares
 * the CallableStatement. Callers then use callStoreProcedure or callStoreProcedureWithReturn,
 * which bind inputs from column metadata, execute, commit when auto-commit is off and read
 * outputs. The connection and statement are shared by every call and are released by uninitialize
 * through close.
 */
package com.lanmeren.dm.storedprocedure;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class StoredProcedureTransformer extends DMTransformer {

    private static Log log = Log.logFor(StoredProcedureTransformer.class);
    
    protected String jdbcDriverClass =null;
    protected String jdbcURL =null;
    protected String jdbcUser =null;
    protected String jdbcPassword =null;
    protected String jdbcDbType =null;
    /**
     * Key for DMWrapper.SPPool. It is stored upper-cased there, so two names differing only in
     * case collide.
     */
    protected String storeProcedureRefName ="";
    protected String databaseName = null;
    protected String storeProcedureName ="";

    /**
     * Opened once in initialize and reused by every call. csStmt is prepared in open, so the call
     * methods need open to have run first.
     */
    protected Connection dbCon = null;
    protected CallableStatement csStmt = null;
    protected String callSQLText = "";
    /**
     * Set to true by generateSPCallSQL when some column is a return column but not an output
     * column. Once true it stays true and shifts every placeholder by one for the leading "? ="
     * result.
     */
    protected boolean bReturn = false;
    protected String returnType = "";
    /**
     * Number of input columns, counted in initialize; callStoreProcedureWithReturn requires
     * exactly this many args.
     */
    protected int inputArgsNum = 0;
    /**
     * Static, so the value read by any instance's initialize applies to all instances. It turns on
     * per-input logging in callStoreProcedureWithReturn.
     */
    private static boolean DEBUG = false;
    public List<String> outputColumn = new ArrayList<String>();
    public List<String> returnColumn = new ArrayList<String>();
    /**
     * trimColumn and columnDelimiter are filled together with returnColumn, one entry per return
     * column in column order, so index n in all three refers to the same column.
     */
    public List<Boolean> trimColumn = new ArrayList<Boolean>();
    public List<String> columnDelimiter = new ArrayList<String>();

    /**
     * True only for driver classes starting with com.teradata. open then leaves the connection in
     * auto-commit, so the explicit commits after execute are skipped.
     */
    protected boolean bAutoCommitMode =false;

    /**
     * Closes the statement, commits pending work when auto-commit is off, then closes the
     * connection in the finally block even if the commit throws. SQLExceptions are printed, not
     * thrown, and a null connection makes the method a no-op.
     */
    @Override
    protected void close() throws DMTransformerException {
        if (dbCon == null) {
            return;
        }
        
        try {
            try {
                if (csStmt != null)
                    csStmt.close();
                if(!dbCon.getAutoCommit())
                    dbCon.commit();
            } finally {
                dbCon.close();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The initialized guard makes this a one-time step per instance. The reference name is checked
     * and registered before the JDBC settings are read, and the input count and return-column
     * lists are built from the metadata in column order, which the call methods rely on.
     */
    @Override
    public void initialize() throws DMTransformerException {
        if (initialized)
                return;
        DEBUG = (Boolean) DMContext.get("DEBUG");
        
        columnMetaInput = prop.getColumnMeta();
        
        if (columnMetaInput == null) {
            log.error(Messages.getString("System.Initial.InputColumnMetaEmpty"));
            throw new DMTransformerException(Messages.getString("System.Initial.InputColumnMetaEmpty"));
        }
        
        storeProcedureName = prop.getProperty("SPROC_NAME");
        if(StringUtil.isBlank(storeProcedureName)){
            log.error(Messages.getString("System.Initial.PropertyIsEmpty", "SPROC_NAME"));
            throw new DMTransformerException(Messages.getString("System.Initial.PropertyIsEmpty", "SPROC_NAME"));
        }
        
        storeProcedureRefName = prop.getProperty("SPROC_REF_NAME");
        if(StringUtil.isBlank(storeProcedureRefName)){
            log.error(Messages.getString("System.Initial.PropertyIsEmpty", "SPROC_REF_NAME"));
            throw new DMTransformerException(Messages.getString("System.Initial.PropertyIsEmpty", "SPROC_REF_NAME"));
        }

        // A duplicate reference name, compared case-insensitively through upper-casing, aborts
        // initialization instead of replacing the existing entry.
        if (DMWrapper.SPPool.containsKey(storeProcedureRefName.toUpperCase())) {
            log.error("Stored Procedure reference name already exists:"+storeProcedureRefName);
            throw new DMTransformerException("Stored Procedure reference name already exists:"+storeProcedureRefName);
        }
        DMWrapper.SPPool.put(storeProcedureRefName.toUpperCase(), this);
        
        // One pass over the metadata. A column may be input, output and return at once, and is
        // counted in each list it qualifies for.
        for (int i = 0; i < columnMetaInput.size(); i++) {
            DMMetaColumn meta = columnMetaInput.get(i);
            if(meta.inputColumn)
                inputArgsNum++;
            
            if(meta.outputColumn)
                outputColumn.add(meta.columnName.toUpperCase());
            if(meta.returnColumn){
                returnColumn.add(meta.columnName.toUpperCase());
                trimColumn.add(Boolean.valueOf(meta.trim));
                columnDelimiter.add(meta.delimiter);
            }
        }
        
        String stemp = prop.getProperty("DATABASE");
        if (!StringUtil.isBlank(stemp))
                databaseName = stemp;
        
        // Each setting has a fallback key that is read only when the primary value is null or
        // empty: JDBC_DRIVER_CLASS then JDBC_DRIVER, USERID then JDBC_USERID, PASSWORD then
        // JDBC_PASSWORD. Passwords are decrypted using the user id as read at that point.
        jdbcDriverClass = prop.getProperty("JDBC_DRIVER_CLASS");
        if(jdbcDriverClass==null || jdbcDriverClass.equals(""))
            jdbcDriverClass = prop.getProperty("JDBC_DRIVER");
        
        //Teradata Driver set auto commit mode true
        if(jdbcDriverClass!=null && jdbcDriverClass.startsWith("com.teradata"))
            bAutoCommitMode = true;
        
        jdbcURL = prop.getProperty("JDBC_URL");
        jdbcUser = prop.getProperty("USERID");
        jdbcPassword = prop.getPropertyDecrypt("PASSWORD", jdbcUser);
        jdbcDbType = prop.getProperty("JDBC_DBTYPE");
        
        if(jdbcUser==null || jdbcUser.equals(""))
            jdbcUser = prop.getProperty("JDBC_USERID");
        if(jdbcPassword==null || jdbcPassword.equals(""))
            jdbcPassword = prop.getPropertyDecrypt("JDBC_PASSWORD", jdbcUser);

        // Validation runs after the fallbacks, so a setting is rejected only when it is missing
        // under both keys.
        if ((jdbcDriverClass == null) || jdbcDriverClass.equals(""))
            throw new DMTransformerException(Messages.getString("System.Initial.JDBCDriverEmpty"));
        if ((jdbcURL == null) || jdbcURL.equals(""))
            throw new DMTransformerException(Messages.getString("System.Initial.JDBCURLEmpty"));
        if ((jdbcUser == null) || jdbcUser.equals(""))
            throw new DMTransformerException(Messages.getString("System.Initial.JDBCUserIdEmpty"));
        if ((jdbcPassword == null) || jdbcPassword.equals(""))
            throw new DMTransformerException(Messages.getString("System.Initial.JDBCPasswordEmpty"));

        Driver driver = null;

        try {
            driver = DMPluginUtil.getDriver(jdbcDriverClass, jdbcDbType);
        } catch (Exception e) {
            e.printStackTrace();
            String s = Messages.getString("System.Initial.JDBCDriverLoadError", jdbcDriverClass);
            DMTransformerException ex = new DMTransformerException(s, e);
            throw ex;
        }

        try {
            dbCon = DMPluginUtil.connect(driver, jdbcURL, jdbcUser, jdbcPassword);
        } catch (SQLException e) {
            String s = Messages.getString("System.Initial.JDBCConnectError", jdbcURL);
            DMTransformerException ex = new DMTransformerException(s, e);
            throw ex;
        }
        // A failure to switch catalog is ignored, leaving the connection's default catalog in
        // place.
        try {
            if (databaseName != null) {
                dbCon.setCatalog(databaseName);
            }
        } catch (SQLException e) {
        }

        initialized = true;
    }

    /**
     * Builds the JDBC call escape string: an optional "? =" for the result, then one "?" per
     * column that is input or output, in column order. Columns A (input), B (output) and C (return
     * only) give "{ ? = call NAME(?,?) }". It also sets bReturn, which every later index
     * calculation depends on, so it must run before any call method.
     */
    protected String generateSPCallSQL(){
        for (int i = 0; i < columnMetaInput.size(); i++) {
            DMMetaColumn meta = columnMetaInput.get(i);
            if(!meta.outputColumn && meta.returnColumn)
                bReturn = true;
        }
        
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("{ ");
        if(bReturn)
            sbuf.append("? = ");
        sbuf.append("call ").append(storeProcedureName);
        sbuf.append("(");
        
        for (int i = 0; i < columnMetaInput.size(); i++) {
            DMMetaColumn meta = columnMetaInput.get(i);
            if(meta.inputColumn||meta.outputColumn){
                // A comma goes before every placeholder except the first, which is detected by the
                // buffer still ending in the opening parenthesis.
                if(sbuf.charAt(sbuf.length()-1) != '(')
                    sbuf.append(",");
                sbuf.append("?");
            }
        }
        sbuf.append(") }");
        return sbuf.toString();
    }
    
    /**
     * Delegates to close and discards any exception so shutdown continues.
     */
    @Override
    public void uninitialize() {
        log.message("uninitialize in store procedure");
        try {
            close();
        } catch (DMTransformerException e) {
        }
    }

    /**
     * Records are not transformed here; this class exposes the procedure through the call methods
     * instead.
     */
    @Override
    protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
        return null;
    }

    /**
     * Sets the commit mode, builds the call text and prepares the statement. All OUT parameters
     * registered here are VARCHAR; callStoreProcedureWithReturn re-registers them with
     * column-specific types on each call.
     */
    protected void open() throws DMTransformerException {
        String fetchsize = prop.getProperty("SQL_FETCH_SIZE");
        int nFetchSize = 0;
        if (fetchsize != null && !fetchsize.equals(""))
            nFetchSize = prop.getPropertyInt("SQL_FETCH_SIZE");
        else
            nFetchSize = 0;
        

        String msg = MessageFormat.format(Messages.getString("DMJDBCReader.SetFetchSize"), nFetchSize);
        log.message(msg);

        msg = Messages.getString("DMJDBCReader.6", getName());
        log.message(msg);
        
        // Other drivers are asked for auto-commit off with TRANSACTION_NONE, and a driver that
        // refuses either setting is ignored. The call methods check getAutoCommit before
        // committing, so they follow whichever mode actually took effect.
        if (bAutoCommitMode) {
            try {
                dbCon.setAutoCommit(true);
            } catch (SQLException e) {
            }
        } else {
            try {
                dbCon.setAutoCommit(false);
                dbCon.setTransactionIsolation(java.sql.Connection.TRANSACTION_NONE);
            } catch (SQLException e) {
            }
        }
        
        callSQLText = generateSPCallSQL();
        
        log.message("Call Statement:"+callSQLText);
        try {
            csStmt = dbCon.prepareCall(callSQLText);
            // n is the 1-based JDBC position, and with bReturn the result takes position 1. With
            // columns A (input) and B (output), B is registered at 3. Input-only columns still
            // advance n, so positions match generateSPCallSQL.
            int n = 1;
            if(bReturn)
                csStmt.registerOutParameter(n++,java.sql.Types.VARCHAR);
            for (int i = 0; i < columnMetaInput.size(); i++) {
                DMMetaColumn meta = columnMetaInput.get(i);
                if(meta.outputColumn){
                    csStmt.registerOutParameter(n,java.sql.Types.VARCHAR);
                }
                if(meta.inputColumn||meta.outputColumn)
                    n++;
            }
            
        } catch (SQLException e) {
            String s = Messages.getString("DMJDBCReader.7", getName(), "{ call pstage.sp_test(?) }");
            DMTransformerException ex = new DMTransformerException(s, e);
            throw ex;
        }

    }
    

    /**
     * Initializes if needed, then opens the statement between the start and end timestamps. An
     * initialize failure sets stopFlag and returns early. An open failure is recorded through
     * setError and logged, and the end time is still recorded.
     */
    @Override
    public void run() {
        try {
            if (!initialized)
                initialize();
        } catch (DMTransformerException ex) {
            log.error("Initialize error at transformer plug-in [" + description + "]");
            String s = Messages.getString("System.Initial.Error", getName());
            log.error(s, ex);
            stopFlag = true;
            return;
        }

        startProcessTime = System.currentTimeMillis();

        try {
            
            try {
                open();
                
            } catch (Exception e) {
                setError(e);
                String msg = Messages.getString("DMTransformer.ExceptionMessage", getName(), e.getMessage());
                log.error(msg, e);
            }

        } finally {
        }
        endProcessTime = System.currentTimeMillis();
    }
    
    
    /**
     * Binds each input from args in order, executes, commits when auto-commit is off, and returns
     * the columns that are both output and return, keyed by upper-cased column name. The "? ="
     * result value is not read here. args is not checked against inputArgsNum, and each element is
     * converted with toString.
     */
    public Map<String,Object> callStoreProcedure(List<Object> args) throws DMTransformerException{
        Map<String,Object> retmap = new HashMap<String,Object>();
        try {
            int n = 0;
            for (int i = 0; i < columnMetaInput.size(); i++) {
                DMMetaColumn meta = columnMetaInput.get(i);
                if(meta.inputColumn){
                    // n counts the input columns seen so far, because args holds only input values
                    // while i walks all columns.
                    String valString = args.get(n).toString();
                    // p is the zero-based placeholder including the result slot, and the setters
                    // below use p + 1. With bReturn and columns A (output) and B (input), B gets p
                    // = 2, which is JDBC position 3.
                    int p = placeholderIndex(i) + (bReturn ? 1 : 0);
                    
                    try{
                        // dataType codes: 1 int, 2 date, 3 and 7 timestamp with an optional
                        // trailing zone offset, 5 double, 6 time; anything else binds as a string.
                        switch (meta.dataType) {
                        case 1:
                            csStmt.setInt(p + 1, Integer.valueOf(valString));
                            break;
    
                        case 2:
                            csStmt.setDate(p + 1, java.sql.Date.valueOf(valString));
                            break;
                        case 3:
                        case 7:
                            
                            int index = getTimeZoneIndex(valString);
                            if (index > -1) {
                                csStmt.setTimestamp(p+1, getSqlTimestamp(index, valString),getTimeZone(index, valString));
                            } else {
                                csStmt.setTimestamp(p+1, java.sql.Timestamp.valueOf(valString));
                            }
                            break;
                        case 5:
                            csStmt.setDouble(p + 1, Double.valueOf(valString));
                            break;
                        case 6:
                            csStmt.setTime(p + 1, java.sql.Time.valueOf(valString));
                            break;
                        default:
                            csStmt.setString(p + 1, valString);
                            break;
                        }
                    }catch (Exception ex) {
                        csStmt.setString(p + 1, valString);
                    }
                    n++;
                }
            }
            csStmt.execute();
            if (!dbCon.getAutoCommit()) {
                try {
                    dbCon.commit();
                } catch (SQLException e) {
                    throw new DMTransformerException(e);
                }
            }
            int n1 = 1;
            for (int i = 0; i < columnMetaInput.size(); i++) {
                DMMetaColumn meta = columnMetaInput.get(i);
                if(meta.outputColumn && meta.returnColumn){
                    // Uses the same position formula as binding, so each output is fetched from
                    // the placeholder its column occupies in the call text.
                    Object retobj = csStmt.getObject(placeholderIndex(i) + (bReturn ? 1 : 0) + 1);
                    retmap.put(meta.columnName.toUpperCase(), retobj);
                    n1++;
                }
            }
            
        } catch (SQLException e) {
            throw new DMTransformerException(e);
        }
        return retmap;
    }
    
    /**
     * Binds value at zero-based parmIndex (JDBC position parmIndex + 1) by java.sql.Types code.
     * Character types bind as strings, small integers as int, and BIGINT, NUMERIC and DECIMAL as
     * BigDecimal, plus float, double, date, time, timestamp and boolean; unknown codes bind as
     * strings. Parse failures throw unchecked exceptions, which callStoreProcedureWithReturn
     * catches to fall back to setString.
     */
    public void setStmtPramByDbType(int dbType,int parmIndex,String value) throws SQLException{
        switch (dbType) {
        case java.sql.Types.LONGNVARCHAR: 
        case java.sql.Types.NCHAR:  
        case java.sql.Types.NVARCHAR: 
        case java.sql.Types.LONGVARCHAR:  
        case java.sql.Types.CHAR:  
        case java.sql.Types.VARCHAR:  {
              csStmt.setString(parmIndex+1, value);   
              break;
        }
        case java.sql.Types.TINYINT:  
        case java.sql.Types.INTEGER: 
        case java.sql.Types.SMALLINT: {
            csStmt.setInt(parmIndex+1, Integer.valueOf(value));
            break;
      }
        case java.sql.Types.BIGINT: 
        case java.sql.Types.NUMERIC: 
        case java.sql.Types.DECIMAL: {
            csStmt.setBigDecimal(parmIndex+1, new BigDecimal(value));
            break;
          }
        case java.sql.Types.FLOAT: {
            csStmt.setFloat(parmIndex+1, Float.valueOf(value));
            break;
          }
        case java.sql.Types.DOUBLE: {
              csStmt.setDouble(parmIndex+1, Double.valueOf(value));
              break;
             }
        case java.sql.Types.DATE:  {
              csStmt.setDate(parmIndex+1, java.sql.Date.valueOf(value));
              break;
            }
        case java.sql.Types.TIME:  {
              csStmt.setTime(parmIndex+1, java.sql.Time.valueOf(value));
              break;
            }
        case java.sql.Types.TIMESTAMP: {
              csStmt.setTimestamp(parmIndex+1, java.sql.Timestamp.valueOf(value));
              break;
            }
        case java.sql.Types.BOOLEAN: {
              csStmt.setBoolean(parmIndex+1, Boolean.valueOf(value));
              break;
            }
        default: {
              csStmt.setString(parmIndex+1, value);
            }
        }
    }
    
    /**
     * Uses the same dataType code mapping as callStoreProcedure, with a zero-based index. It is
     * used when a column has no DB type set.
     */
    private void setStmtParmByDataType(int dataType,int parmIndex,String valString) throws SQLException{
        switch (dataType) {
        case 1:
            csStmt.setInt(parmIndex + 1, Integer.valueOf(valString));
            break;

        case 2:
            csStmt.setDate(parmIndex + 1, java.sql.Date.valueOf(valString));
            break;
        case 3:
        case 7:
            
            int index = getTimeZoneIndex(valString);
            if (index > -1) {
                csStmt.setTimestamp(parmIndex+1, getSqlTimestamp(index, valString),getTimeZone(index, valString));
            } else {
                csStmt.setTimestamp(parmIndex+1, java.sql.Timestamp.valueOf(valString));
            }
            break;
        case 5:
            csStmt.setDouble(parmIndex + 1, Double.valueOf(valString));
            break;
        case 6:
            csStmt.setTime(parmIndex + 1, java.sql.Time.valueOf(valString));
            break;
        default:
            csStmt.setString(parmIndex + 1, valString);
            break;
        }
    }
    
    /**
     * Validates the arg count, binds inputs and registers output types per column, executes, and
     * commits when auto-commit is off. It then concatenates every return column, in column order,
     * into one string. Each arg is cast to String, so callers must pass String values.
     */
    public String callStoreProcedureWithReturn(List<Object> args) throws DMTransformerException{
        if(args.size()!=inputArgsNum){
            String msg = "[Stored Procedure:"+storeProcedureRefName+"] The input argument is not equal to stored procedure's declare. It needs "+inputArgsNum + " input argument";
            log.error(msg);
            throw new DMTransformerException(msg);
        }
        
        StringBuffer sbuf = new StringBuffer();
        int returnIndex = 0;
        try {
            boolean returnFlag = true;
            // args holds only the input values, so it is indexed separately from the columns
            int argIndex = 0;
            for (int i = 0; i < columnMetaInput.size(); i++) {
                DMMetaColumn meta = columnMetaInput.get(i);
                // On the first column only, when a result slot exists, position 1 (i + 1 with i =
                // 0) is registered as VARCHAR and returnIndex becomes 1, shifting every later
                // position by one.
                if(bReturn && returnFlag){
                  csStmt.registerOutParameter(i+1,java.sql.Types.VARCHAR);
                  returnFlag = false;
                  returnIndex = 1;
                }
                int p = placeholderIndex(i) + returnIndex;
                
                if(meta.inputColumn){
                    String valString = (String) args.get(argIndex++);
                    if(DEBUG){
                        String message = i+",input DB Type: "+meta.getDBType()+", value:"+valString;
                        log.message(message);
                    }
                    try{
                          // A non-empty DB type string is parsed as a java.sql.Types code and
                          // takes precedence; otherwise the dataType code mapping is used.
                          if(meta.getDBType()==null || meta.getDBType().length()==0){
                              // The setters add 1 themselves, so passing p lands on
                              // position p+1.
                              setStmtParmByDataType(meta.dataType,p,valString);
                          }else{
                              int dbType = Integer.valueOf(meta.getDBType());
                              setStmtPramByDbType(dbType,p,valString);
                          }
                    }catch (Exception ex) {
                        csStmt.setString(p + 1 , valString);
                    }
                }
                // OUT types come from getType(): 2 DATE, 5 DECIMAL, 1 INTEGER, 6 TIME, 3 or 7
                // TIMESTAMP, otherwise VARCHAR. Registering on every call replaces the VARCHAR
                // registration made in open. A column that is both input and output is bound and
                // registered at the same position.
                if(meta.outputColumn){
                    
                    int type = meta.getType();
                    if(type ==2) {    
                        csStmt.registerOutParameter(p+1,java.sql.Types.DATE); 
                    }else if(type ==5) {
                        csStmt.registerOutParameter(p+1,java.sql.Types.DECIMAL);   
                    }else if(type ==1) {    
                        csStmt.registerOutParameter(p+1,java.sql.Types.INTEGER);   
                    }else if(type ==6) {   
                        csStmt.registerOutParameter(p+1,java.sql.Types.TIME);
                    }else if(type ==7 ||type ==3) {
                        csStmt.registerOutParameter(p+1,java.sql.Types.TIMESTAMP);
                    }else {
                        csStmt.registerOutParameter(p+1,java.sql.Types.VARCHAR);
                    }
                }
            }
            csStmt.execute();
            if (!dbCon.getAutoCommit()) {
                try {
                    dbCon.commit();
                } catch (SQLException e) {
                    throw new DMTransformerException(e);
                }
            }
            // n indexes trimColumn and columnDelimiter and advances only on return columns,
            // matching how initialize filled those lists. Example: return columns X (trim,
            // delimiter ",") holding " a " and Y (no trim, empty delimiter) holding 5 give "a,5".
            int n = 0;
            for (int i = 0; i < columnMetaInput.size(); i++) {
                DMMetaColumn meta = columnMetaInput.get(i);
                // String.valueOf turns a null OUT value into the text "null".
                if(meta.outputColumn && meta.returnColumn){
                    Object retobj = csStmt.getObject(placeholderIndex(i)+1+returnIndex);
                    if(trimColumn.get(n))
                        sbuf.append(String.valueOf(retobj).trim());
                    else
                        sbuf.append(String.valueOf(retobj));
                    if(!columnDelimiter.get(n).equals(""))
                        sbuf.append(columnDelimiter.get(n));
                    n++;
                }else if(!meta.outputColumn && meta.returnColumn){
                    // A return-only column has no placeholder of its own, so it reads the "? ="
                    // result at position 1; several such columns all read that same value.
                    Object retobj = csStmt.getObject(1);
                    if(trimColumn.get(n))
                        sbuf.append(String.valueOf(retobj).trim());
                    else
                        sbuf.append(String.valueOf(retobj));
                    if(!columnDelimiter.get(n).equals(""))
                        sbuf.append(columnDelimiter.get(n));
                    n++;
                }
            }
        } catch (SQLException e) {
            throw new DMTransformerException(e);
        }
        return sbuf.toString();
    }
    
    /**
     * Finds a trailing zone offset: the last '+' or '-' past index 18, beyond the 19-character
     * yyyy-mm-dd hh:mm:ss part, so the date's own hyphens at 4 and 7 are never picked. For
     * "yyyy-mm-dd hh:mm:ss+08:00" it returns 19, and with no offset it returns -1. A '+' wins when
     * both qualify.
     */
    protected int getTimeZoneIndex(String timestamp) {
        int plusIndex = timestamp.lastIndexOf("+");
        int minusIndex = timestamp.lastIndexOf("-");
        if (plusIndex > 18) {
            return plusIndex;
        }
        if (minusIndex > 18) {
            return minusIndex;
        }
        return -1;
    }

    /**
     * Parses only the text before the offset, which must be in java.sql.Timestamp.valueOf format.
     */
    protected  Timestamp getSqlTimestamp(int index, String timestamp) {
        return Timestamp.valueOf(timestamp.substring(0, index));
    }

    /**
     * Builds a calendar in the zone "GMT" plus the offset text, for example "GMT+08:00", which
     * setTimestamp uses to interpret the value. TimeZone.getTimeZone yields GMT for an
     * unrecognized ID.
     */
    protected Calendar getTimeZone(int index, String timestamp) {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT" + timestamp.substring(index, timestamp.length())));
    }

    /**
     * Zero-based placeholder position of column col among the input and output columns,
     * not counting the "? =" result slot.
     */
    private int placeholderIndex(int col) {
        // Counts only the input or output columns before col. For columns [input, return-only,
        // output], column 2 maps to 1 because the return-only column takes no placeholder.
        int k = 0;
        for (int j = 0; j < col; j++) {
            DMMetaColumn m = columnMetaInput.get(j);
            if (m.inputColumn || m.outputColumn)
                k++;
        }
        return k;
    }
}
