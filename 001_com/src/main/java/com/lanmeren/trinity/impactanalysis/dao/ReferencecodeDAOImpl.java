/*
 * Reads the value stored in the Referencecode table for one reference object and code pair.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.lib.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ReferencecodeDAOImpl implements ReferencecodeDAO {


	@Override
	public String getReferenceValue(String referenceObject, String referenceCode) {
		try (Connection conn = ConnectionUtil.getConnection();) {
			String sql = "SELECT referencevalue FROM Referencecode WHERE referenceobject = ? and referencecode = ?";
			PreparedStatement ps = conn.prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY,       ResultSet.CONCUR_READ_ONLY);
		      ps.setFetchSize(256);
		      ps.setString(1, referenceObject);
		      ps.setString(2, referenceCode);
		      ResultSet rs = ps.executeQuery();
		      // Only the first matching row is read; any further matches are ignored.
		      if(rs.next()) {
		    	  return rs.getString("referencevalue");
		      } else {
		    	  return "";
		      }

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, so a failed query and a missing code both give an empty
		// string.
		return "";
	}

}
