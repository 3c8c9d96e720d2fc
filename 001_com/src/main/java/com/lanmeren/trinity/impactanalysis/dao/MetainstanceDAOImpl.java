/*
 * Loads one Metainstance from metaman.Metainstance by instanceuuid, using a new ConnectionUtil
 * connection, and parses the first row with Metainstance.parse. Every exception is printed and
 * swallowed.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.impactanalysis.vo.Metainstance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MetainstanceDAOImpl implements MetainstanceDAO {

    @Override
    public Metainstance queryMetainstanceByDBUid(String id) {
        try
        {
            try (Connection conn = ConnectionUtil.getConnection())
            {
                String sql = "Select * from metaman.Metainstance d where d.instanceuuid = ?";
                PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                ps.setFetchSize(256);
                ps.setString(1, id);
                ResultSet rs = ps.executeQuery();

                // Only the first row is used. No row and any failure both lead to the final null,
                // so callers cannot tell a miss from an error.
                if (rs.next())
                {
                    Metainstance ret = Metainstance.parse(rs);
                    return ret;
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
}
