/*
 * Manages job categories in the JobCategory table and their links to business entities. Links are
 * read through the View_BusEntityCategory view and changed through DBBusEntityCategory. Every
 * query binds its keys as parameters on the caller's Connection, fills collections owned by the
 * caller and rethrows SQLExceptions unchanged. Deleting a category also deletes its entity links,
 * and moving one inserts the new link before deleting the old. The isContain and isNameExisting
 * checks select the literal 1 and test the returned string, and getNameByUidList builds an IN list
 * to map category uids to "entity/category" labels.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBJobCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBJobCategory implements IDBJobCategory {
    /**
     * @see IDBJobCategory#getRecord
     */
    public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("JobCategory", COLUMN_NAMES);
        // Filters on the category uid, so the caller's single map receives that category's
        // columns.
        sqltext = sqltext + " WHERE CategoryUID = ?;";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBJobCategory#getRecords
     */
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
        // Create select statement
        String sqltext = DBUtility.getSELECTStatement("JobCategory", COLUMN_NAMES);

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        } catch (SQLException e) {
            throw e;
        }
    }
    public void getRecordsByBusentity(Connection con, Vector<Map<String, Object>> records, Map<String, Object> record) throws SQLException {
        String sqltext = "SELECT  *  FROM JobCategory   where categoryuid IN "
                + "(SELECT CategoryUID FROM  BusentityCategory WHERE BusentityUID = ? );";

        try {
            // The subquery restricts the result to categories linked to the entity whose uid the
            // caller's map holds under BusEntityUID. Only that one entry of the map is read.
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, (String)record.get("BusEntityUID"));
        } catch (SQLException e) {
            throw e;
        }
    }
    

    /**
     * @see IDBJobCategory#getRecordsByEntity
     */
    public void getRecordsByEntity(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
        // Reads from the view, so only categories linked to the given entity are returned. The
        // columns are listed by name here and read back through COLUMN_NAMES.
        String sqltext = "SELECT CategoryUID, CategoryName, Description, Activate, XMLData ";
        sqltext = sqltext + " FROM View_BusEntityCategory WHERE BusEntityUID = ?;";

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
        } catch (SQLException e) {
            throw e;
        }

    }

    /**
     * @see IDBJobCategory#getRecordsByName
     */
    public void getRecordsByName(Connection con, String pattern, Vector<Map<String, Object>> records)
            throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("JobCategory", COLUMN_NAMES);
        // The pattern is bound unchanged, so the caller supplies any LIKE wildcards, for example
        // "Daily%". Results are sorted by category name.
        sqltext = sqltext + " WHERE CategoryName LIKE ? ORDER BY CategoryName";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, pattern);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBJobCategory#getRecordsByNameInEntity
     */
    public void getRecordsByNameInEntity(Connection con, String entityUid, String pattern,
            Vector<Map<String, Object>> records) throws SQLException {
        String sqltext = "SELECT CategoryUID, CategoryName, Description, Activate, XMLData ";
        // Combines the entity filter with a LIKE on the name; as in getRecordsByName, wildcards
        // come from the caller's pattern.
        sqltext += " FROM View_BusEntityCategory WHERE BusEntityUID = ? AND CategoryName like ?;";

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, entityUid, pattern);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBJobCategory#insert
     */
    public int insert(Connection con, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getINSERTStatement("JobCategory", COLUMN_NAMES);
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            // The five values are bound as strings in COLUMN_NAMES order, matching the column list
            // getINSERTStatement built from the same array.
            s.setString(1, (String) record.get(COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(COLUMN_NAMES[1]));
            s.setString(3, (String) record.get(COLUMN_NAMES[2]));
            s.setString(4, (String) record.get(COLUMN_NAMES[3]));
            s.setString(5, (String) record.get(COLUMN_NAMES[4]));

            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null)
                try {
                    s.close();
                } catch (SQLException e) {
                    ErrorReport.report(e, "close resource failed.");
                }
        }
    }

    /**
     * @see IDBJobCategory#update
     */
    public int update(Connection con, Map<String, Object> record) throws SQLException {
        // CategoryUID only locates the row. The four other columns are all rewritten from the
        // record on each call.
        String sqltext = "UPDATE JobCategory SET CategoryName = ?, Description = ?, Activate = ?, XMLData = ? WHERE CategoryUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String) record.get("CategoryName"));
            s.setString(2, (String) record.get("Description"));
            s.setString(3, (String) record.get("Activate"));
            s.setString(4, (String) record.get("XMLData"));
            s.setString(5, (String) record.get("CategoryUID"));

            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null)
                try {
                    s.close();
                } catch (SQLException e) {
                    ErrorReport.report(e, "close resource failed.");
                }
        }
    }

    /**
     * @see IDBJobCategory#delete
     */
    public int delete(Connection con, String cateuid) throws SQLException {
        // A new DBBusEntityCategory handles the link table and is given the caller's connection,
        // so both deletes run on it.
        IDBBusEntityCategory entcate = new DBBusEntityCategory();
        String sqltext = "DELETE FROM JobCategory WHERE CategoryUID = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, cateuid);

            // The category row is deleted first and its entity links second, both before the
            // statement is closed in finally. ret counts only JobCategory rows, not the link rows.
            // If the link delete throws, the category delete has already run on the connection.
            int ret = s.executeUpdate();

            // delete entity category
            entcate.delete(con, cateuid);
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null)
                try {
                    s.close();
                } catch (SQLException e) {
                    ErrorReport.report(e, "close resource failed.");
                }
        }
    }

    /**
     * @see IDBJobCategory#moveCategory
     */
    public int moveCategory(Connection con, String cateuid, String oldentityuid, String newentityuid)
            throws SQLException {
        // The record carries only the two link keys: BusEntityUID set to the new entity and
        // CategoryUID to the category.
        IDBBusEntityCategory entcate = new DBBusEntityCategory();
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("BusEntityUID", newentityuid);
        record.put("CategoryUID", cateuid);
        // The new link is inserted before the old one is deleted. A failure between the two steps
        // therefore leaves the category linked to both entities rather than to none. Nothing here
        // rolls back the insert.
        try {
            // create new category
            entcate.insert(con, record);
            // delete old category
            entcate.delete(con, oldentityuid, cateuid);
        } catch (SQLException e) {
            throw e;
        }
        // Always returns 1 once both calls complete; failures surface only as the rethrown
        // SQLException.
        return 1;
    }

    /**
     * @see IDBJobCategory#isContainJob
     */
    public boolean isContainJob(Connection con, String cateuid) throws SQLException {
        // execute system function to query data.
        String sqltext = "SELECT 1 FROM Job WHERE CategoryUID = ? limit 1;";

        // The query selects the literal 1 for at most one job in the category, so a result ending
        // in "1" means at least one job exists. Null or any other string is read as none.
        String result = DBUtility.executeSystemFunction(con, sqltext, cateuid);
        if (result != null && result.endsWith("1")) {
            return true;
        }

        return false;
    }

    /**
     * @see IDBJobCategory#isContainFlow
     */
    public boolean isContainFlow(Connection con, String cateuid) throws SQLException {
        // execute system function to query data.
        String sqltext = "SELECT 1 FROM jobflow WHERE categoryuid = ? limit 1";

        // Same existence test as isContainJob, applied to the jobflow table.
        String result = DBUtility.executeSystemFunction(con, sqltext, cateuid);
        if (result != null && result.endsWith("1")) {
            return true;
        }

        return false;
    }

    /**
     * @see IDBJobCategory#isContainJobDAG
     */
    public boolean isContainJobDAG(Connection con, String cateuid) throws SQLException {
        // execute system function to query data.
        String sqltext = "SELECT 1 FROM jobdag WHERE categoryuid = ? limit 1";

        // Same existence test, applied to the jobdag table.
        String result = DBUtility.executeSystemFunction(con, sqltext, cateuid);
        if (result != null && result.endsWith("1")) {
            return true;
        }

        return false;
    }

    /**
     * @see IDBJobCategory#isNameExisting
     */
    public boolean isNameExisting(Connection con, String entityuid, String catename) throws SQLException {
        // execute System function to query data.
        String sqltext = "SELECT 1 FROM View_BusEntityCategory ";
        // Looks for a category with exactly this name among those linked to the entity; the same
        // name under another entity does not count.
        sqltext = sqltext + "WHERE BusEntityUID = ? AND CategoryName = ?;";

        String result = DBUtility.executeSystemFunction(con, sqltext, entityuid, catename);
        if (result != null && result.endsWith("1")) {
            return true;
        }

        return false;
    }

    /**
     * @see IDBJobCategory#isNameExisting
     */
    public boolean isNameExisting(Connection con, String entityuid, String cateuid, String catename)
            throws SQLException {
        // execute System function to query data.
        String sqltext = "SELECT 1 FROM View_BusEntityCategory ";
        // Excluding cateuid lets a category keep its own name during a rename. Only another
        // category of the same entity with that name makes this return true.
        sqltext = sqltext + "WHERE BusEntityUID = ? AND CategoryUID <> ? AND CategoryName = ?;";

        String result = DBUtility.executeSystemFunction(con, sqltext, entityuid, cateuid, catename);
        if (result != null && result.endsWith("1")) {
            return true;
        }

        return false;
    }

    /**
     * @see IDBJobCategory#getRecordByNameInEntity
     */
    @Override
    public void getRecordByNameInEntity(Connection con, String entityUid, String name, Map<String, Object> record)
            throws SQLException {
        // Matches the name exactly within the entity, and the caller's single map receives the
        // matching category's columns.
        String sqltext = "SELECT CategoryUID, CategoryName, Description, Activate, XMLData ";
        sqltext = sqltext + " FROM View_BusEntityCategory WHERE BusEntityUID = ? AND CategoryName = ?;";

        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, entityUid, name);
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public void getNameByUidList(Connection con, List<String> uidList, Map<String, String> records)
            throws SQLException {
        // A null or empty list returns at once, leaving records untouched and avoiding an empty IN
        // clause.
        if (uidList == null || uidList.size() == 0)
            return;
        // Builds one placeholder per uid, then removes the trailing comma. For example, two uids
        // give "? ,? " inside the parentheses.
        String uids = "";
        for (int i = 0; i < uidList.size(); i++) {
            uids += "? ,";
        }

        if (uids.length() > 0 && uids.lastIndexOf(",") != -1) {
            uids = uids.substring(0, uids.length() - 1);
        }

        // The uid and name columns are taken from the first two COLUMN_NAMES entries, while the
        // entity name column comes from the view.
        String cateuid = COLUMN_NAMES[0];
        String catename = COLUMN_NAMES[1];
        String busentityname = "busentityname";
        String sqltext = "SELECT " + cateuid + ", " + catename + ", " + busentityname + " FROM view_busentitycategory WHERE " + cateuid + " IN (" + uids + ")"; 

        try {
            String[] columns = new String[3];
            columns[0] = cateuid;
            columns[1] = catename;
            columns[2] = busentityname;

            Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
            // Rows are read with this three-column array rather than COLUMN_NAMES, because the
            // result also includes the view's busentityname.
            DBUtility.executeSELECT(con, sqltext, columns, result, uidList);

            for (Map<String, Object> map : result) {
                String key = (String) map.get(columns[0]);
                String categoryName = (String) map.get(columns[1]);
                String busEntityName = (String) map.get(columns[2]);

                // Each label is "entity/category", with surrounding spaces trimmed from the key
                // and both parts. For example, uid "c1 " with entity " Sales" and category "Daily
                // " becomes c1 mapped to "Sales/Daily".
                records.put(key.trim(), busEntityName.trim() + "/" + categoryName.trim());
            }

        } catch (SQLException e) {
            throw e;
        }
    }
}
