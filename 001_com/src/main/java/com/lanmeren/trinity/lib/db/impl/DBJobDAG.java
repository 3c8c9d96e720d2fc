/*
 * Extends the inherited JobDAG access with bulk lookups by entity, domain, frequency, DAG UID and
 * category, plus an existence check and a joined detail read. Most list queries build their SQL
 * with the injected StreamDBUtil and return its row list, while the entity lookup and the
 * existence check go through DBUtility. Each multi-value lookup adds one placeholder per set
 * element and binds the set converted to an array.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobDAG;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobDAG extends com.lanmeren.trinity.db.impl.DBJobDAG implements IDBJobDAG {

	@Autowired
	private StreamDBUtil dbUtil;

	@Override
	public List<Map<String, Object>> getRecordsByEntityUid(Connection connection, String entityUid)
			throws SQLException {
		// Each column gets the "j" alias used in the join below, so "X" becomes "j.X". The
		// unprefixed COLUMN_NAMES are passed as result keys, so callers see plain column names.
		String[] columns = new String[COLUMN_NAMES.length];
		Arrays.setAll(columns, i -> ("j." + COLUMN_NAMES[i]));
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobDAG", columns);
		// Joining through busentitycategory links each DAG's category to a business entity, which
		// keeps only DAGs whose category belongs to entityUid.
		builder.append(" j JOIN busentitycategory bc ON j.categoryuid = bc.categoryuid WHERE busentityuid = ? ;");
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, entityUid);
		return records;
	}

	@Override
	public List<Map<String, Object>> getRecordsByDomainUidEx(Connection connection, String domainUid)
			throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobDAG", COLUMN_NAMES);
		builder.append(" WHERE DomainUID = ? ;");
		return dbUtil.executeSELECT(connection, builder.toString(), domainUid);
	}

	@Override
	public List<Map<String, Object>> getRecordsByFrequencyUidEx(Connection connection, String frequencyUid)
			throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobDAG", COLUMN_NAMES);
		builder.append(" WHERE FrequencyUID = ? ;");
		return dbUtil.executeSELECT(connection, builder.toString(), frequencyUid);
	}

	@Override
	public List<Map<String, Object>> getRecordsByDomainUids(Connection connection, Set<String> domainUids)
			throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobDAG", COLUMN_NAMES);
		builder.append(" WHERE DomainUID IN (");
		// Adds one "?," per UID, then setLength removes the final comma; for two domains the
		// clause reads "DomainUID IN (?,?);".
		domainUids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		// The array holds one value per placeholder, because the placeholders and the array are
		// both built from the same set.
		return dbUtil.executeSELECT(connection, builder.toString(), domainUids.toArray());
	}

	@Override
	public List<Map<String, Object>> getRecordsByFrequencyUids(Connection connection, Set<String> frequencyUids)
			throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobDAG", COLUMN_NAMES);
		builder.append(" WHERE FrequencyUID IN (");
		// Uses the same placeholder expansion as the domain lookup, here over frequency UIDs.
		frequencyUids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		return dbUtil.executeSELECT(connection, builder.toString(), frequencyUids.toArray());
	}

	@Override
	public List<Map<String, Object>> getRecordsByJobDAGUids(Connection connection, Set<String> jobDAGUids)
			throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobDAG", COLUMN_NAMES);
		builder.append(" WHERE JobDAGUID IN (");
		jobDAGUids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		return dbUtil.executeSELECT(connection, builder.toString(), jobDAGUids.toArray());
	}

	@Override
	public boolean isJobDAGUidExisting(Connection connection, String jobDAGUid) throws SQLException {
		String sql = "SELECT 1 FROM JobDAG WHERE JobDAGUID=?;";
		String result = DBUtility.executeSystemFunction(connection, "SELECT 1 FROM JobDAG WHERE JobDAGUID=?;",
				jobDAGUid);
		// Only a non-null result ending in "1" is treated as an existing DAG.
		if (result != null && result.endsWith("1"))
			return true;
		return false;
	}

	@Override
	public List<Map<String, Object>> getRecordsByDAGNameAndCategoryUids(Connection connection, String dagName,
			Set<String> categoryUids) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobDAG", COLUMN_NAMES);
		// The first placeholder takes the DAG name for LIKE, so any wildcards the caller supplies
		// apply; the placeholders after it take the category UIDs.
		builder.append(" WHERE DAGName LIKE ? AND CategoryUID IN (");
		categoryUids.forEach(categoryUid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		
		// args puts dagName first and the category UIDs after it, matching the placeholder order.
		// For "load%" and two categories, the bound values are "load%", uid1 and uid2.
		List<String> args = new ArrayList<String>();
		args.add(dagName);
		args.addAll(categoryUids);

		return dbUtil.executeSELECT(connection, builder.toString(), args.toArray());
	}

	@Override
	public void getRecordExByUID(Connection con, String uid, Map<String, Object> data) throws SQLException {

		// The LEFT JOINs keep a DAG even when it has no category or entity link; those fields then
		// come back null.
		String sqltext = "SELECT A.jobdaguid, A.dagname, A.Description, B.CategoryUID, B.CategoryName, BE.BusEntityUID, BE.BusEntityName FROM "
				+ "jobdag A " + " LEFT JOIN JobCategory B "
				+ "ON A.CategoryUID = B.CategoryUID "
				+ "LEFT JOIN BusEntityCategory BEC ON A.CategoryUID = BEC.categoryuid "
				+ "LEFT JOIN BusEntity BE ON BEC.BusEntityUID = BE.BusEntityUID";

		// An empty uid leaves out the WHERE clause, so the query covers every DAG.
		if (!uid.equals(""))
			sqltext += " WHERE A.jobdaguid = ?";

		PreparedStatement ps = null;
		ResultSet r = null;

		try {
			ps = con.prepareStatement(sqltext);
			if (!uid.equals(""))
				ps.setString(1, uid);

			r = ps.executeQuery();
			// Each row overwrites the same seven keys, so data keeps the last row returned. No
			// match leaves data unchanged.
			while (r.next()) {
				data.put("JobDAGUID", r.getString(1));
				data.put("DAGName", r.getString(2));
				data.put("Description", r.getString(3));
				data.put("CategoryUID", r.getString(4));
				data.put("CategoryName", r.getString(5));
				data.put("BusEntityUID", r.getString(6));
				data.put("BusEntityName", r.getString(7));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}
}
