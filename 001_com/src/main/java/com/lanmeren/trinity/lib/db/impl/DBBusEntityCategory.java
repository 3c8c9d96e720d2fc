/*
 * Reads and maintains the links between business entities and categories, as a Spring repository.
 * Most reads select from the View_BusEntityCategory view. The job and flow lookup instead reads
 * the BusEntityCategory table through a subquery. Each read hands the SQL, the column names and
 * the bind values to DBUtility.executeSELECT, which fills a Map or Vector supplied by the caller.
 * Writes prepare a statement on the caller's Connection, bind String parameters by position and
 * return the executeUpdate row count. No method opens, commits or closes the Connection; each
 * write closes only the statement it prepared.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBBusEntityCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

/**
 * Class DBBusEntityCategory.
 * Implementation of {@link IDBBusEntityCategory}.
 */
@Repository
public class DBBusEntityCategory implements IDBBusEntityCategory {

    /**
     * @see IDBBusEntityCategory#getRecords(Connection, Vector)
     */
    @Override
    public void getRecords(Connection con, Vector<Map<String, Object>> records)
            throws SQLException {
        // Selects four columns from every row with no ORDER BY, so rows are appended to records in
        // whatever order the database returns them.
        String sqltext = "SELECT BusEntityUID, BusEntityName, CategoryUID, CategoryName FROM View_BusEntityCategory";
        try {
            // These names match the SELECT list one for one, in the same order.
            String[] colname = { "BusEntityUID", "BusEntityName",
                    "CategoryUID", "CategoryName" };
            DBUtility.executeSELECT(con, sqltext, colname, records);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBBusEntityCategory#getRecordByCategory(Connection, String, Map)
     */
    @Override
    public void getRecordByCategory(Connection con, String uid,
            Map<String, Object> record) throws SQLException {
        // Selects every column of the view but passes the same four names that getRecords uses.
        // The uid fills the single placeholder, and the result goes into one Map rather than a
        // Vector.
        String sqltext = "SELECT * FROM View_BusEntityCategory WHERE categoryuid = ?";
        try {
            String[] colname = { "BusEntityUID", "BusEntityName",
                    "CategoryUID", "CategoryName" };
            DBUtility.executeSELECT(con, sqltext, colname, record, uid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBBusEntityCategory#getRecordsBySEntityCategory(Connection, String,
     *      Map, String)
     */
    @Override
    public void getRecordsBySEntityCategory(Connection con, String uid,
            Map<String, Object> record, String objectType) throws SQLException {
        String sqltext = null;
        // objectType chooses the parent table that maps the given uid to its category: "job" goes
        // through job.jobuid and "flow" goes through jobflow.jobflowuid. The comparison is
        // case-sensitive, and a null objectType throws NullPointerException.
        if (objectType.equals("job")) {
            sqltext = "SELECT * FROM busentitycategory WHERE categoryuid IN (SELECT categoryuid FROM job WHERE jobuid= ?)";
        } else if (objectType.equals("flow")) {
            sqltext = "SELECT * FROM busentitycategory WHERE categoryuid IN (SELECT categoryuid FROM jobflow WHERE jobflowuid= ?)";
        }
        try {
            // Unlike the reads based on the view, this one uses the shared COLUMN_NAMES array, so
            // the record keys follow the BusEntityCategory column list.
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBBusEntityCategory#getRecordsByEntity(Connection, String, Vector)
     */
    @Override
    public void getRecordsByEntity(Connection con, String uid,
            Vector<Map<String, Object>> records) throws SQLException {
        // Only category columns are selected because the bound uid already fixes the entity. Each
        // matching category becomes one entry in records.
        String sqltext = "SELECT CategoryUID, CategoryName FROM View_BusEntityCategory WHERE BusEntityUID = ?";
        try {
            String[] colname = { "CategoryUID", "CategoryName" };
            DBUtility.executeSELECT(con, sqltext, colname, records, uid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBBusEntityCategory#insert(Connection, Map)
     */
    @Override
    public int insert(Connection con, Map<String, Object> record)
            throws SQLException {
        // The generated INSERT is filled by position: placeholder 1 takes COLUMN_NAMES[0] and
        // placeholder 2 takes COLUMN_NAMES[1]. Reordering that array changes which record value
        // lands in which column. Values are cast to String, so a value of another type in record
        // fails with ClassCastException.
        String sqltext = DBUtility.getINSERTStatement("BusEntityCategory",
                COLUMN_NAMES);
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String) record.get(COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(COLUMN_NAMES[1]));
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    // A failure while closing is ignored, so it cannot replace the row count
                    // already being returned or the SQLException being rethrown.
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * @see IDBBusEntityCategory#delete(Connection, String)
     */
    @Override
    public int delete(Connection con, String cateuid) throws SQLException {
        // Removes every entity link for the category, so the count can exceed one: a category
        // attached to three entities returns 3.
        String sqltext = "DELETE FROM BusEntityCategory WHERE CategoryUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, cateuid);
            int ret = s.executeUpdate();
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

    /**
     * @see IDBBusEntityCategory#delete(Connection, String, String)
     */
    @Override
    public int delete(Connection con, String entityuid, String cateuid)
            throws SQLException {
        // Both keys are bound, so only that one entity/category pair is removed. A result of 0
        // means the pair did not exist.
        String sqltext = "DELETE FROM BusEntityCategory WHERE BusEntityUID = ? AND CategoryUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, entityuid);
            s.setString(2, cateuid);
            int ret = s.executeUpdate();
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

    /**
     * @see IDBBusEntityCategory#move(Connection, String, String, String)
     */
    @Override
    public int move(Connection con, String oldentityuid, String newentityuid,
            String cateuid) throws SQLException {
        // Moves the category from the old entity to the new one with an in-place update, not a
        // delete followed by an insert. The bind order differs from the argument order: the new
        // uid comes first for SET, then the old uid and the category for WHERE. Returns 0 when the
        // old pair is absent.
        String sqltext = "UPDATE BusEntityCategory SET BusEntityUID = ? WHERE BusEntityUID = ? AND CategoryUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, newentityuid);
            s.setString(2, oldentityuid);
            s.setString(3, cateuid);
            int ret = s.executeUpdate();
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

}
