/*
 * Reads and writes the trinityconfig table with plain JDBC and the static DBUtility helpers
 * instead of StreamDBUtil. insert binds one record's values by position in COLUMN_NAMES order, and
 * delete clears the whole table. getTrinityConfig loads rows into a caller-supplied Vector, and
 * isCluster inspects the schema catalog. Each method closes what it opens and lets SQLException
 * propagate.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBTrinityConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBTrinityConfig implements IDBTrinityConfig {


	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {

		// The INSERT's placeholders follow COLUMN_NAMES order, which the positional setters below
		// depend on.
		String sqltext = DBUtility.getINSERTStatement("trinityconfig", COLUMN_NAMES);
		PreparedStatement statement = null;
		try {
			statement = con.prepareStatement(sqltext);
			// Each value is cast to the type its position expects, and a value of another type
			// throws ClassCastException. A missing value for an Integer or Boolean column throws
			// NullPointerException on unboxing, while a null String is passed on to setString.
			statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
			statement.setString(2, (String)record.get(COLUMN_NAMES[1]));
			statement.setString(3, (String)record.get(COLUMN_NAMES[2]));
			statement.setInt(4, (Integer)record.get(COLUMN_NAMES[3]));
			statement.setString(5, (String)record.get(COLUMN_NAMES[4]));
			statement.setInt(6, (Integer)record.get(COLUMN_NAMES[5]));
			statement.setString(7, (String)record.get(COLUMN_NAMES[6]));
			statement.setString(8, (String)record.get(COLUMN_NAMES[7]));
			statement.setString(9, (String)record.get(COLUMN_NAMES[8]));
			statement.setString(10, (String)record.get(COLUMN_NAMES[9]));
            statement.setString(11, (String)record.get(COLUMN_NAMES[10]));
            statement.setString(12, (String)record.get(COLUMN_NAMES[11]));
            statement.setString(13, (String)record.get(COLUMN_NAMES[12]));
            statement.setInt(14, (Integer)record.get(COLUMN_NAMES[13]));
            statement.setString(15, (String)record.get(COLUMN_NAMES[14]));
            statement.setInt(16, (Integer)record.get(COLUMN_NAMES[15]));
            statement.setString(17, (String)record.get(COLUMN_NAMES[16]));
            statement.setString(18, (String)record.get(COLUMN_NAMES[17]));
            statement.setInt(19, (Integer)record.get(COLUMN_NAMES[18]));
            statement.setInt(20, (Integer)record.get(COLUMN_NAMES[19]));
            statement.setInt(21, (Integer)record.get(COLUMN_NAMES[20]));
            statement.setBoolean(22, (Boolean) record.get(COLUMN_NAMES[21]));

			// Returns the driver's count of inserted rows.
			int ret = statement.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// Close failures are ignored so they cannot replace the insert's result or an
			// exception already propagating.
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int delete(Connection con) throws SQLException {

		// With no WHERE clause, this removes every configuration row and returns how many were
		// deleted.
		String sqltext = "DELETE FROM trinityconfig";
		PreparedStatement statement = null;
		try {
			statement = con.prepareStatement(sqltext);
			int ret = statement.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
				}
			}
		}

	}

	@Override
	public void getTrinityConfig(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {

		String sqltext = DBUtility.getSELECTStatement("trinityconfig", COLUMN_NAMES);
		try {
			// Rows are delivered into the caller's records Vector rather than returned, since the
			// method itself returns nothing.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public boolean isCluster(Connection con) throws SQLException {

		// Asks the catalog whether public.trinityconfig has an iscluster column, so the result
		// reports whether the column exists, not any stored cluster setting.
		String sqltext = "SELECT EXISTS ( SELECT 1 FROM information_schema.columns WHERE table_schema = 'public' "
				+ "AND table_name = 'trinityconfig' AND column_name = 'iscluster' )";
		ResultSet rs = null;
		PreparedStatement statement = null;
		try {
			statement = con.prepareStatement(sqltext);
			rs = statement.executeQuery();
			// EXISTS yields one row; the false return after the block covers a query that yields
			// none.
			if (rs.next())
				return rs.getBoolean(1);
		} catch (SQLException e) {
			throw e;
		} finally {
			// The result set is closed before its statement, each in its own try, so a failure
			// closing one does not skip the other.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
				}
			}
		}
		return false;
	}

}
