/*
 * Reads table metadata from the Metatable and Metatablelayout tables, finding tables by name or
 * uid and their columns by table uid. Each method opens its own connection, binds one string
 * parameter to a forward-only, read-only query, and turns each row into a value object through
 * that object's parse method. Exceptions are printed and not rethrown, so callers get a list back
 * even on failure, possibly an empty one.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.impactanalysis.vo.Metatable;
import com.lanmeren.trinity.impactanalysis.vo.Metatablelayout;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MetatableDAOImpl implements MetatableDAO {

	@Override
	public List<Metatable> queryMetatableByTableName(String tableName) {
		List<Metatable> retList = new ArrayList<Metatable>();
		// The connection is closed when the try block ends, including after an exception.
		try (Connection conn = ConnectionUtil.getConnection();) {
			String sql = "Select * from Metatable t where t.metatablename = ?";
			PreparedStatement ps = conn.prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY,       ResultSet.CONCUR_READ_ONLY);
		      // Asks the driver to fetch 256 rows per round trip; it does not limit how many rows
		      // come back.
		      ps.setFetchSize(256);
		      ps.setString(1, tableName);
		      ResultSet rs = ps
		        .executeQuery();
		      while (rs.next()) {
		    	  retList.add(Metatable.parse(rs));
		      }

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// After an error this holds whatever rows were parsed before it, or none.
		return retList;
	}

	@Override
	public List<Metatablelayout> queryMetatablelayoutByUid(String uid) {
		List<Metatablelayout> retList = new ArrayList<Metatablelayout>();
		try (Connection conn = ConnectionUtil.getConnection();) {
			String sql = "Select * from Metatablelayout t where t.metatableuid = ?";
			PreparedStatement ps = conn.prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY,       ResultSet.CONCUR_READ_ONLY);
		      ps.setFetchSize(256);
		      ps.setString(1, uid);
		      ResultSet rs = ps
		        .executeQuery();
		      while (rs.next()) {
		    	  // getMatchTable compares the layout names of these rows with incoming column
		    	  // names.
		    	  retList.add(Metatablelayout.parse(rs));
		      }

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

	@Override
	public List<Metatable> queryMetatableByTableUid(String tableUid) {
		List<Metatable> retList = new ArrayList<Metatable>();
		try (Connection conn = ConnectionUtil.getConnection();) {
			String sql = "Select * from Metatable t where t.metatableuid = ?";
			PreparedStatement ps = conn.prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY,       ResultSet.CONCUR_READ_ONLY);
		      ps.setFetchSize(256);
		      ps.setString(1, tableUid);
		      ResultSet rs = ps
		        .executeQuery();
		      while (rs.next()) {
		    	  retList.add(Metatable.parse(rs));
		      }

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retList;
	}

}
