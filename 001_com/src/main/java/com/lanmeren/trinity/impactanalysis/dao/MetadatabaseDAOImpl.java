/*
 * Fetches at most one Metadatabase row by uid over a fresh ConnectionUtil connection and builds it
 * with Metadatabase.parse. Database errors reach the caller as IllegalStateException; other
 * failures are printed and yield null.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.impactanalysis.vo.Metadatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MetadatabaseDAOImpl implements MetadatabaseDAO {

    @Override
    public Metadatabase queryMetadatabaseByDBUid(String id) {
        try
        {
            try (Connection conn = ConnectionUtil.getConnection())
            {
                String sql = "Select * from Metadatabase d where d.metadatabaseuid = ?";
                PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                ps.setFetchSize(256);
                ps.setString(1, id);
                ResultSet rs = ps.executeQuery();

                // Only the first matching row is parsed; any further rows are ignored.
                if (rs.next())
                {
                    Metadatabase ret = Metadatabase.parse(rs);
                    return ret;
                }
            } catch (SQLException e)
            {
                // The SQLException is kept as the cause, and the outer handler tests for that
                // cause.
                throw new IllegalStateException("Metadatabase lookup failed for uid " + id, e);
            }
        }
        catch (Exception ex)
        {
            // The outer catch also receives the IllegalStateException thrown above, so it is
            // rethrown here rather than printed.
            if (ex instanceof IllegalStateException && ex.getCause() instanceof SQLException)
            {
                throw (IllegalStateException) ex;
            }
            ex.printStackTrace();
        }
        // This is reached when no row matched or a non-database exception was swallowed above, so
        // callers must null-check.
        return null;
    }
}
