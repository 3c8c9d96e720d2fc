/*
 * Declares user account lookups and deletion over the TrinityUser table, all on a caller-supplied
 * Connection. Single-row reads fill a Map and multi-row reads fill a Vector, while the ID and name
 * helpers return a String directly and delete returns an int. The two getRecords overloads differ
 * only by the createdUserID argument, so the number of arguments picks between them.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBUser {
    public static final String TABLE_NAME = "TrinityUser";
    public static final String[] COLUMN_NAMES = {"UserUID", "UserID", "UserName", "Description", "UserType", "Password",
                                                    "Activate", "Email", "Mobile", "DefaultLang", "CreatedUserUID",
                                                    "SSOID", "LocalAccount", "OnlyForExecution", "HomeDir",
                                                    "PwdChangeTime", "XMLData"};
    
    public void getRecord(Connection sqlcon, String userUid, Map<String,Object> v) throws SQLException;
    public void getRecords(Connection sqlcon, Vector<Map<String,Object>> v) throws SQLException;
    public void getRecords(Connection sqlcon, String createdUserID, Vector<Map<String,Object>> v) throws SQLException;
    public void getRecordsByUidList(Connection sqlcon, List<String> userUids, Vector<Map<String,Object>> v) throws SQLException;
    /**
     * Results go into the caller's userUidUserIdMap of String to String rather than into row maps,
     * so the caller allocates and owns that map.
     */
    public void getUserIdByUidList(Connection sqlcon, List<String> userUids, Map<String,String> userUidUserIdMap) throws SQLException;
    public String getUserIDbyUID(Connection sqlcon, String userUid) throws SQLException;
    public String getUserNamebyUID(Connection sqlcon, String userUid) throws SQLException;
    public void getRecordByUserID(Connection sqlcon, String userID, Map<String,Object> v) throws  SQLException;
    public int delete(Connection sqlcon, String userUID) throws SQLException;
}
