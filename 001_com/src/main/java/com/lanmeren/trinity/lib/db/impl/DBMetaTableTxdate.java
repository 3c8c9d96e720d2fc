/*
 * Deletes the metatabletxdate rows belonging to one table, through a statement it opens and closes
 * itself on the caller's connection.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBMetaTableTxdate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class DBMetaTableTxdate implements IDBMetaTableTxdate {

    @Override
    public int delete(Connection con, String uid) throws SQLException {
        // Every row with the given metatableuid is removed; the return value is the number
        // deleted, zero when none matched.
        String sqltext = "DELETE FROM metatabletxdate WHERE metatableuid = ?";
        PreparedStatement s = null;
        try
        {

            s = con.prepareStatement(sqltext);
            s.setString(1, uid);

            int ret = s.executeUpdate();
            return ret;
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            if (s != null)
            {
                try
                {
                    s.close();
                }
                catch (SQLException ignored)
                {
                }
            }
        }    }
}
