package com.lanmeren.trinity.export;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBDomainVariable;
import com.lanmeren.trinity.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.IDBNotificationList2018;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBDomainVariable;
import com.lanmeren.trinity.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.db.impl.DBJobVariable;
import com.lanmeren.trinity.db.impl.DBNotificationList2018;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Maps in the fields below are keyed by a uid read from the import data and hold the uid to use in
 * the target database instead. Methods that query through con need it set first.
 */
public class ImportUtil {

    protected Map<String, String> connUidReplaceMap = new HashMap<String, String>();
    protected Map<String, String> frequencyUidReplaceMap = new HashMap<String, String>();
    protected Map<String, String> wcalendarUidReplaceMap = new HashMap<String, String>();
    protected Map<String, String> pluginletUidReplaceMap = new HashMap<String, String>();
    protected IDBJobVariable dbJobVariable = new DBJobVariable();
    protected IDBBusEntityVariable dbBusEntityVariable = new DBBusEntityVariable();
    protected IDBJobCategoryVariable dbJobCategoryVariable = new DBJobCategoryVariable();
    protected IDBDomainVariable dbdomainVariable = new DBDomainVariable();

    protected Connection con;
    private boolean checkNotificationColumn = false;
    private boolean notificationColumnFlag = false;
    
    
    public void checkFrequency( String frequencyUid, ImportXMLUtil resourceUtil, OptionSetting opt,
                                StringBuffer sb, Map<String, String> columnMap, boolean isExcludeResource ) {
        String newFrequencyUid = null;
        // In exclude mode the frequency is not imported; an existing one with the same name is
        // matched instead. Otherwise the resource check runs and the uid mapped in
        // frequencyUidReplaceMap is used.
        if ( isExcludeResource ) {
            List<TableVO> fqList = resourceUtil.getFrequency( frequencyUid );
            String fqName = ImportUtil.getColumn( "Frequency", "FrequencyName", fqList );
            newFrequencyUid = frequencyIsExist( fqName );
        }
        else {
            sb.append( checkFrequencyResource( resourceUtil, opt, frequencyUid ) );
            newFrequencyUid = frequencyUidReplaceMap.get( frequencyUid );
        }
        // The column is overwritten only when a new uid was found. Otherwise the imported
        // frequency uid stays in columnMap as it was.
        if ( newFrequencyUid != null ) {
            columnMap.put( "frequencyuid", newFrequencyUid );
        }
    }

    public void checkWCalendar( String jobWCalendarUid, ImportXMLUtil resourceUtil, OptionSetting opt,
                                StringBuffer sb, Map<String, String> columnMap, boolean isExcludeResource,
                                String checkColumnName ) {
        String newWcalendarUid = null;
        if ( isExcludeResource ) {
            // In exclude mode a SYSTEMDAY calendar is never looked up by name, so no new uid is
            // found and the column keeps its value.
            if ( !"SYSTEMDAY".equals( jobWCalendarUid ) ) {
                List<TableVO> wcList = resourceUtil.getWCalendar( jobWCalendarUid );
                String wcName = ImportUtil.getColumn( "WorkingCalendar", "WCalendarName", wcList );
                newWcalendarUid = workingCalendarIsExist( wcName );
            }
        }
        else {
            sb.append( checkWCalendarResource( resourceUtil, opt, jobWCalendarUid ) );
            newWcalendarUid = wcalendarUidReplaceMap.get( jobWCalendarUid );
        }

        if ( newWcalendarUid != null ) {
            columnMap.put( checkColumnName, newWcalendarUid );
        }
    }

    public void checkConnection( List<RowVO> rows, ImportXMLUtil resourceUtil, OptionSetting opt,
                                 StringBuffer sb, boolean isExcludeResource ) {
        List<String> connUidList = new ArrayList<String>();
        if ( isExcludeResource ) {
            for ( RowVO row : rows ) {
                String connUid = (String) row.getMapColumns().get( "connectionuid" );
                String connName = (String) row.getMapColumns().get( "connectionname" );
                String newConnUid = connectionIsExist( connName );
                // Only connections whose name already exists get an entry. An unmatched uid has no
                // mapping, and later lookups for it return null.
                if ( newConnUid != null ) {
                    connUidReplaceMap.put( connUid, newConnUid );
                }
            }
        }
        else {
            for ( RowVO row : rows ) {
                String connUid = (String) row.getMapColumns().get( "connectionuid" );
                connUidList.add( connUid );
            }
            // All uids from the rows are passed in row order, duplicates included.
            sb.append( checkConnectionResource( resourceUtil, opt, connUidList ) );
        }
    }

    public void checkDomain( String domainUid, String dmName, ImportXMLUtil resourceUtil, StringBuffer sb,
                             boolean isExcludeResource ) {
        String newUid = domainIsExist( domainUid, dmName );
        // Only reports a domain that is not found; nothing is imported or remapped here.
        if ( newUid == null ) {
            sb.append( "\tCan't find the domain [" + dmName + "].\n" );
        }
    }
    
    public void checkAgent( String agentUid, String agentName, ImportXMLUtil resourceUtil, StringBuffer sb,
            boolean isExcludeResource ) {
        String newUid = jcsAgentIsExist( agentUid, agentName );
        if ( newUid == null ) {
           sb.append( "\tCan't find the jcsagent [" + agentName + "].\n" );
        }
    }

    public void checkPluginlet( List<RowVO> rows, ImportXMLUtil resourceUtil, OptionSetting opt,
                                StringBuffer sb, boolean isExcludeResource ) {
        List<String> pluginletUidList = new ArrayList<String>();
        if ( isExcludeResource ) {
            for ( RowVO row : rows ) {
                String pluginletUid = (String) row.getMapColumns().get( "pluginletuid" );
                String pluginletName = (String) row.getMapColumns().get( "pluginletname" );
                String newPluginletUid = pluginletIsExist( pluginletName );
                // Same rule as for connections: an entry is added only when a pluginlet with that
                // name exists.
                if ( newPluginletUid != null ) {
                    pluginletUidReplaceMap.put( pluginletUid, newPluginletUid );
                }
            }
        }
        else {
            for ( RowVO row : rows ) {
                String connUid = (String) row.getMapColumns().get( "pluginletuid" );
                pluginletUidList.add( connUid );
            }
            sb.append( checkPluginletResource( resourceUtil, opt, pluginletUidList ) );
        }
    }


    public Set<String> getVariable( String domainUid, String entityUid, String categoryUid,
                                    String jobUid ) {
        // Collects variable names from five scopes, from global down to job. The set keeps a name
        // defined at several scopes only once. A null name becomes the text "null" through the
        // concatenation.
        Set<String> retList = new HashSet<String>();

        Vector<Map<String, Object>> varRecords = new Vector<Map<String, Object>>();
        try {
            dbdomainVariable.getRecordsByUID( con, "global", varRecords );
            for ( Map<String, Object> varRecord : varRecords ) {
                retList.add( "" + varRecord.get( "VariableName" ) );
            }
            // The same vector is reused for each scope, so it is cleared to keep each loop to that
            // scope's rows.
            varRecords.clear();

            dbdomainVariable.getRecordsByUID( con, domainUid, varRecords );
            for ( Map<String, Object> varRecord : varRecords ) {
                retList.add( "" + varRecord.get( "VariableName" ) );
            }
            varRecords.clear();

            dbBusEntityVariable.getRecordsByUID( con, entityUid, varRecords );
            for ( Map<String, Object> varRecord : varRecords ) {
                retList.add( "" + varRecord.get( "VariableName" ) );
            }
            varRecords.clear();

            dbJobCategoryVariable.getRecordsByUID( con, categoryUid, varRecords );
            for ( Map<String, Object> varRecord : varRecords ) {
                retList.add( "" + varRecord.get( "VariableName" ) );
            }
            varRecords.clear();

            dbJobVariable.getRecordsByUID( con, jobUid, varRecords );
            for ( Map<String, Object> varRecord : varRecords ) {
                retList.add( "" + varRecord.get( "VariableName" ) );
            }
        }
        catch ( SQLException e ) {
            e.printStackTrace();
        }
        return retList;
    }

    /**
     * Removes every schedule row of the job. A SQL error is printed, not thrown.
     */
    public void deleteJobExecutionSchedule( String jobuid ) {
        PreparedStatement ps = null;
        try {
            ps =
                    con.prepareStatement( "Delete from jobexecutionschedule where jobuid = ?" );
            ps.setString( 1, jobuid );
            ps.executeUpdate();
        }
        catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    public boolean pluginletIsNotCheckOut( String pluginletUid ) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement( "select status from pluginlet where pluginletuid = ?" );
            ps.setString( 1, pluginletUid );
            rs = ps.executeQuery();
            rs.next();
            String status = rs.getString( "status" );
            // Returns false only for status "O", in any case. Any other status, or a SQL error,
            // gives true.
            if ( "O".equalsIgnoreCase( status ) ) {
                return false;
            }
        }
        catch ( SQLException e ) {
            e.printStackTrace();
        }
        finally {
            try {
                if ( rs != null ) {
                    rs.close();
                }
                if ( ps != null ) {
                    ps.close();
                }
            }
            catch ( SQLException e ) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    private void checkNotification() {
        // The column check runs once per instance. The flag is set only after a successful check,
        // so a failed check is tried again on the next call.
        if(checkNotificationColumn) return;
        Connection conn = null;
        try 
        {
            // Uses its own connection, not con, and closes it in finally. If any exception occurs,
            // notificationColumnFlag keeps its previous value.
            conn = ConnectionUtil.getConnection();
            IDBNotificationList2018 dbNotificationList2018 = new DBNotificationList2018();
            notificationColumnFlag = dbNotificationList2018.checkNotificationTypeColumnExist( conn );
            checkNotificationColumn = true;
        }
        catch (Exception e) {}
        finally
        {
            try
            {
                if (conn != null) conn.close();
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
}
