/*
 * Queries the metaman schema for Metaentity and Metaattribute rows. Each method uses its own
 * ConnectionUtil connection, a forward-only, read-only cursor and a fetch size of 256, and builds
 * every row with the matching parse method. The table name is matched against entityname and the
 * table uid against entityuuid. Every method prints and swallows exceptions and returns the rows
 * parsed so far, which may be none.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.impactanalysis.vo.Metaattribute;
import com.lanmeren.trinity.impactanalysis.vo.Metaentity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MetaentityDAOImpl implements MetaentityDAO {

    @Override
    public List<Metaentity> queryMetaentityByTableName(String tableName)
    {
        // Returned even on failure, so callers get an empty or partial list, never null.
        List<Metaentity> retList = new ArrayList<>();
        try
        {
            try (Connection conn = ConnectionUtil.getConnection())
            {
                // Schema-qualified, so the connection must be able to see the metaman schema; a
                // name with no match gives an empty list.
                String sql = "Select * from metaman.Metaentity t where t.entityname = ?";
                PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                ps.setFetchSize(256);
                ps.setString(1, tableName);
                ResultSet rs = ps.executeQuery();

                while (rs.next())
                {
                    Metaentity ret = Metaentity.parse(rs);
                    retList.add(ret);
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
        return retList;
    }

    @Override
    public List<Metaattribute> queryMetaattribuateByUid(String Uid) {
        List<Metaattribute> retList = new ArrayList<>();
        try
        {
            try (Connection conn = ConnectionUtil.getConnection())
            {
                String sql = "Select * from metaman.Metaattribute t where t.id.entityuuid = ?";
                PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                ps.setFetchSize(256);
                ps.setString(1, Uid);
                ResultSet rs = ps.executeQuery();

                while (rs.next())
                {
                    Metaattribute ret = Metaattribute.parse(rs);
                    retList.add(ret);
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            // Catches non-SQL failures such as a runtime exception from Metaattribute.parse; the
            // list then holds only the rows read before it.
            ex.printStackTrace();
        }
        return retList;
    }

    @Override
    public List<Metaentity> queryMetaentityByTableUid(String tableUid)
    {
        List<Metaentity> retList = new ArrayList<>();
        try
        {
            try (Connection conn = ConnectionUtil.getConnection())
            {
                // Same shape as the name lookup but filtered on entityuuid; every matching row is
                // collected.
                String sql = "Select * from metaman.Metaentity t where t.entityuuid = ?";
                PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                ps.setFetchSize(256);
                ps.setString(1, tableUid);
                ResultSet rs = ps.executeQuery();

                while (rs.next())
                {
                    Metaentity ret = Metaentity.parse(rs);
                    retList.add(ret);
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
        return retList;
    }
}
