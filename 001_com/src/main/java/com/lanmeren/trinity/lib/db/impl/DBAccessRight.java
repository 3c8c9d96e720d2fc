/*
 * Data access for the AccessRight table, built on the db-package implementation, adding bulk and
 * batch writes, existence checks and single-row deletes. Each method runs on a Connection passed
 * in by the caller. insert and update also fetch the AccessRightFactory bean through
 * SpringContextUtil and make it reload access rights on that same connection, so the reload reads
 * within the caller's transaction. The batch methods use the inherited COLUMN_NAMES array and
 * depend on its order: batchUpdate treats entries 0 and 1 as the people and object keys and the
 * rest as the eight flags.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.security.AccessRightFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBAccessRight extends com.lanmeren.trinity.db.impl.DBAccessRight implements IDBAccessRight {

    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public int deleteByPeopleUIDsWithObjectUID(Connection connection, Set<String> peopleUids, String objectUid)
            throws SQLException {
        // An empty IN() list is not valid SQL; nothing to delete
        if (peopleUids.isEmpty()) {
            return 0;
        }
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("AccessRight");
        builder.append(" WHERE ObjectUID=? AND PeopleUID IN(");
        // For three uids the list becomes "?,?,?," and the trailing comma is cut, giving
        // "IN(?,?,?)". The args are objectUid and then the uids in the same set order, matching
        // ObjectUID being the first placeholder.
        peopleUids.forEach(__ -> builder.append("?,"));
        builder.setLength(builder.length() - 1);
        builder.append(");");

        List<Object> args = new ArrayList<>();
        args.add(objectUid);
        args.addAll(peopleUids);

        return dbUtil.executeUPDATE(connection, builder.toString(), args.toArray());
    }

    @Override
    public int batchUpdate(Connection connection, List<Map<String, Object>> records) throws SQLException {
        String sqltext = "UPDATE accessright SET flag1 = ? , flag2 = ?,  flag3 = ? , flag4 = ? , flag5 = ? , flag6 = ? , flag7 = ? , flag8 = ? WHERE peopleuid = ? And objectuid = ?";

        try (PreparedStatement ps = connection.prepareStatement(sqltext)) {
            for (Map<String, Object> record : records) {
                // Flags start at index 2 and shift down by one: COLUMN_NAMES[2] binds parameter 1
                // (flag1), and so on up to parameter 8. The two keys then fill parameters 9 and 10
                // of the WHERE clause. A missing map key binds null.
                for (int i = 2; i < COLUMN_NAMES.length; i++) {
                    ps.setObject(i - 1, record.get(COLUMN_NAMES[i]));
                }

                ps.setObject(9, record.get(COLUMN_NAMES[0]));
                ps.setObject(10, record.get(COLUMN_NAMES[1]));

                ps.addBatch();
            }
            // Returns the sum of the per-row counts from the batch; an empty list runs an empty
            // batch and gives 0.
            return Arrays.stream(ps.executeBatch()).sum();
        }
    }

    @Override
    public int batchInsert(Connection connection, List<Map<String, Object>> records) throws SQLException {
        // The INSERT lists the columns in COLUMN_NAMES order, so placeholder i+1 takes
        // COLUMN_NAMES[i].
        String sqltext = DBUtility.getINSERTStatement("AccessRight", COLUMN_NAMES);

        try (PreparedStatement ps = connection.prepareStatement(sqltext)) {
            for (Map<String, Object> record : records) {
                for (int i = 0; i < COLUMN_NAMES.length; i++) {
                    ps.setObject(i + 1, record.get(COLUMN_NAMES[i]));
                }

                ps.addBatch();
            }
            return Arrays.stream(ps.executeBatch()).sum();
        }
    }

    /**
     * Removes every right on one object and returns the number of rows deleted. The statement is
     * closed in finally, and a failure to close it is ignored.
     */
    @Override
    public int deleteByObjectWithRet(Connection con, String objectuid) throws SQLException {
        String sqltext = "DELETE FROM AccessRight WHERE ObjectUID = ?";
        PreparedStatement s = null;
        int ret = 0;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, objectuid);
            ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    @Override
    public int deleteByPeopleWithRet(Connection con, String peopleuid) throws SQLException {
        // Same as deleteByObjectWithRet but keyed on the person.
        String sqltext = "DELETE FROM AccessRight WHERE PeopleUID = ?";
        PreparedStatement s = null;
        int ret = 0;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, peopleuid);
            ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    @Override
    public int deleteByPKs(Connection con, String peopleuid, String objectuid) throws SQLException {
        // ObjectUID is bound first even though peopleuid comes first in the method's arguments.
        String sqltext = "DELETE FROM AccessRight WHERE ObjectUID = ? AND PeopleUID = ?";
        PreparedStatement s = null;
        int ret = 0;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, objectuid);
            s.setString(2, peopleuid);
            ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    @Override
    public int update(Connection con, String peopleuid, String objectuid, Map<String, Object> record)
            throws SQLException {
        // Reads the flags under the keys Flag1 to Flag8, not through COLUMN_NAMES; a value that is
        // not a String throws ClassCastException.
        String sqltext = "UPDATE accessright SET flag1 = ? , flag2 = ?,  flag3 = ? , flag4 = ? , flag5 = ? , flag6 = ? , flag7 = ? , flag8 = ? WHERE peopleuid = ? And objectuid = ?";
        PreparedStatement s = null;
        int ret = 0;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String) record.get("Flag1"));
            s.setString(2, (String) record.get("Flag2"));
            s.setString(3, (String) record.get("Flag3"));
            s.setString(4, (String) record.get("Flag4"));
            s.setString(5, (String) record.get("Flag5"));
            s.setString(6, (String) record.get("Flag6"));
            s.setString(7, (String) record.get("Flag7"));
            s.setString(8, (String) record.get("Flag8"));
            s.setString(9, peopleuid);
            s.setString(10, objectuid);
            ret = s.executeUpdate();

            // The reload runs after the update and before the count is returned. If the reload
            // throws, the exception is passed up and the count is lost.
            AccessRightFactory arf = SpringContextUtil.getContext().getBean(AccessRightFactory.class);
            arf.forceReloadDBAccessRight(con);
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    @Override
    public boolean isPKsExisting(Connection con, String peopleuid, String objectuid) throws SQLException {
        String sqltext = "SELECT 1 FROM accessright WHERE peopleuid = ? And objectuid = ?";
        // True only when the helper returns a non-null string that ends in "1".
        String result = DBUtility.executeSystemFunction(con, sqltext, peopleuid, objectuid);
        if (result != null && result.endsWith("1")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int insert(Connection con, Map<String, Object> record) throws SQLException {
        // Delegates the row write to the parent class, then reloads the factory as update does.
        int ret = super.insert(con, record);
        AccessRightFactory arf = SpringContextUtil.getContext().getBean(AccessRightFactory.class);
        arf.forceReloadDBAccessRight(con);
        return ret;
    }
}
