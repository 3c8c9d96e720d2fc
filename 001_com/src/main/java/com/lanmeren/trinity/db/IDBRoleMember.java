/*
 * Declares the data-access contract for role membership, stored as pairs of RoleUID and UserUID,
 * with reads by role, user, both or a role list, and a delete by user uid, all on the caller's
 * Connection.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBRoleMember
{
 public static final String TABLE_NAME = "RoleMember";
 public static final String[] COLUMN_NAMES = new String[]{"RoleUID",
                                                          "UserUID"};
 public void getRecords(Connection connection, Vector<Map<String, Object>> vector) throws SQLException;
 public void getRecordsByRoleUid(Connection connection, String roleUid, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * Singular in name but takes both uids and fills a Vector, so the caller checks its size for the
  * result.
  */
 public void getRecordByUids(Connection connection, String roleUid, String userUid, Vector<Map<String, Object>> vector) throws SQLException;
 /**
  * The argument is a user uid, not a role uid.
  */
 public int deleteByUid(Connection connection, String userUid) throws SQLException;
 public void getRecordsByRoleUidList(Connection connection ,
                                     List<String> roleUids,
                                     Vector<Map<String,Object>> vector) throws SQLException;
 public void getRecordsByUserUid(Connection connection, String userUid, Vector<Map<String, Object>> vector) throws SQLException;
 
}
