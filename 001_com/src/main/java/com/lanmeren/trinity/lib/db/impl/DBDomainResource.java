/*
 * Adds to an inherited DomainResource data-access class with a Spring-managed bean. The bean reads
 * every DomainResource row through the injected StreamDBUtil and inserts rows through the static
 * DBUtility path. The two helpers are used side by side, one for reading and one for writing.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBDomainResource;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBDomainResource extends com.lanmeren.trinity.db.impl.DBDomainResource implements IDBDomainResource {

	/**
	 * The field is set by Spring injection. On an instance created with new, it stays null and
	 * getAllRecords throws NullPointerException.
	 */
	@Autowired
	private StreamDBUtil dbUtil;
	
	@Override
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("DomainResource", COLUMN_NAMES);
		// The query has no WHERE or ORDER BY, so every row is returned in whatever order the
		// database gives.
		return dbUtil.executeSELECT(connection, builder.toString());
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("DomainResource", COLUMN_NAMES);

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Each of the three COLUMN_NAMES entries must map to a String, and they are bound in
			// array order.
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

}
