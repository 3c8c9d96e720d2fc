/*
 * Adds an insert and a name check for DomainVariable rows to the inherited data-access class, as a
 * Spring repository bean. Both methods use the static DBUtility helpers with a caller-supplied
 * connection.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBDomainVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class DBDomainVariable extends com.lanmeren.trinity.db.impl.DBDomainVariable implements IDBDomainVariable {
    
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("DomainVariable", COLUMN_NAMES);

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Values are cast to String and bound in COLUMN_NAMES order. The statement is closed
			// in finally, whatever the outcome.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));

			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e1) {
				}
			}
		}
	}

	@Override
	public boolean isNameExisting(Connection con, String domainUid, String name)
			throws SQLException {
		// The name is checked only within one domain, so the same VariableName under a different
		// DomainUID does not count. A null result returns false.
		String sqltext = "SELECT 1 FROM DomainVariable WHERE DomainUID = ? And VariableName = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, domainUid, name);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}

}
