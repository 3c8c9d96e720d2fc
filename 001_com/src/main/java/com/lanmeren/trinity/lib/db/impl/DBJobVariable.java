/*
 * Removes a single named variable from one job, adding this delete to the base repository of the
 * same name.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJobVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class DBJobVariable extends com.lanmeren.trinity.db.impl.DBJobVariable implements IDBJobVariable {
	public DBJobVariable() {
		super();
	}

	
	@Override
	public int deleteByUIDAndName(Connection con, String uid, String varName) throws SQLException {
		String sqltext = "DELETE FROM JobVariable " +
				 	     "WHERE JobUID = ? AND VariableName = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);			
			s.setString(1, uid);
			s.setString(2, varName);
			// The update count is returned, so the caller can tell zero (no such variable) from a
			// deletion.
			ret = s.executeUpdate();
		} catch (SQLException e) {			
			throw e;
		}		
		finally {
			if (s!=null)
				try {
					s.close();
				} catch (SQLException e) {
				}								
		}			
		return ret;
	}
}
