/*
 * Reads job flows by business entity, domain, frequency, flow uid, or flow name plus category. It
 * also fetches one flow with its category and business entity names and tests whether a flow uid
 * exists. The Set-based methods build IN clauses with one placeholder per element. All methods run
 * on the caller's Connection.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobFlow;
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
public class DBJobFlow extends com.lanmeren.trinity.db.impl.DBJobFlow implements IDBJobFlow{
	/**
	 * Injected by Spring; the getSelectSQLBuilder and list-returning executeSELECT calls depend on
	 * it being set.
	 */
	@Autowired
	private StreamDBUtil dbUtil;

	/**
	 * Returns the flows whose category belongs to the given business entity, via the
	 * busentitycategory link table.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByEntityUid(Connection connection, String entityUid) throws SQLException {
		String[] columns = new String[COLUMN_NAMES.length];
		// Each column name gets the "j." table alias so the joined query is unambiguous. If
		// COLUMN_NAMES were {"JobFlowUID","FlowName"}, this gives {"j.JobFlowUID","j.FlowName"}.
		Arrays.setAll(columns, i -> "j."+COLUMN_NAMES[i]);
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobFlow", columns);
		builder.append(" j JOIN busentitycategory bc ON j.categoryuid = bc.categoryuid WHERE busentityuid = ? ;");
		Vector<Map<String, Object>> records = new Vector<>();
		// The SQL uses the prefixed names, while the unprefixed COLUMN_NAMES are what is handed to
		// executeSELECT here.
		DBUtility.executeSELECT(connection, builder.toString(), COLUMN_NAMES, records, entityUid);
		return records;
	}

	/**
	 * Unlike the Set variants, this takes a single DomainUID and binds it to one placeholder.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByDomainUidEx(Connection connection, String domainUid)
			throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobFlow", COLUMN_NAMES);
		builder.append(" WHERE DomainUID = ? ;");
		return dbUtil.executeSELECT(connection,builder.toString(),domainUid);
	}

	@Override
	public List<Map<String, Object>> getRecordsByFrequencyUidEx(Connection connection, String frequencyUid)
			throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobFlow", COLUMN_NAMES);
		builder.append(" WHERE FrequencyUID = ? ;");
		return dbUtil.executeSELECT(connection,builder.toString(),frequencyUid);
	}

	/**
	 * With a set of two domain uids the clause becomes "IN (?,?);", and the set's elements supply
	 * the values in array order.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByDomainUids(Connection connection, Set<String> domainUids) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobFlow", COLUMN_NAMES);
		builder.append(" WHERE DomainUID IN (");
		domainUids.forEach(uid -> builder.append("?,"));
		// Removes the comma after the last placeholder.
		builder.setLength(builder.length() - 1);
		builder.append(");");
		return dbUtil.executeSELECT(connection,builder.toString(), domainUids.toArray());
	}

	@Override
	public List<Map<String, Object>> getRecordsByFrequencyUids(Connection connection, Set<String> frequencyUids)
			throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobFlow", COLUMN_NAMES);
		builder.append(" WHERE FrequencyUID IN (");
		frequencyUids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		return dbUtil.executeSELECT(connection,builder.toString(), frequencyUids.toArray());
	}

	@Override
	public List<Map<String, Object>> getRecordsByJobFlowUids(Connection connection, Set<String> jobFlowUids)
			throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobFlow", COLUMN_NAMES);
		builder.append(" WHERE JobFlowUID IN (");
		jobFlowUids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		return dbUtil.executeSELECT(connection,builder.toString(), jobFlowUids.toArray());
	}

	/**
	 * flowName is bound to LIKE unchanged, so any wildcard characters must come from the caller.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByFlowNameAndCategoryUids(Connection connection, String flowName,
			Set<String> categoryUids) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("JobFlow", COLUMN_NAMES);
		builder.append(" WHERE FlowName LIKE ? AND CategoryUID IN (");
		categoryUids.forEach(categoryUid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");
		List<String> args = new ArrayList<>();
		args.add(flowName);
		// The argument order has to match the placeholder order: the LIKE value comes first, then
		// one value per category uid.
		args.addAll(categoryUids);
		return dbUtil.executeSELECT(connection,builder.toString(),args.toArray());
	}


	/**
	 * Fills the caller's map with one flow plus its category and business entity details. An empty
	 * uid drops the WHERE clause and runs over all flows. uid must not be null, because equals is
	 * called on it.
	 */
	@Override
	    public void getRecordExByUID(Connection con, String uid, Map<String, Object> record) throws SQLException {
	    	String sqltext = 
	    			"SELECT A.JobFlowUID, A.FlowName, A.Description, B.CategoryUID, B.CategoryName, BE.BusEntityUID, BE.BusEntityName FROM JobFlow A " 
	    			+ " LEFT JOIN JobCategory B ON A.CategoryUID = B.CategoryUID"
	    			+ " LEFT JOIN BusEntityCategory BEC ON A.CategoryUID = BEC.categoryuid"
	    			+ " LEFT JOIN BusEntity BE ON BEC.BusEntityUID = BE.BusEntityUID";
	    	// The same emptiness test guards the setString below, so a placeholder is bound only
	    	// when one exists.
	    	if (!uid.equals("")) sqltext +=" WHERE A.JobFlowUID = ?";
    		PreparedStatement ps = null;
    		ResultSet r = null;
    		try {
                ps = con.prepareStatement(sqltext);
                if (!uid.equals("")) ps.setString(1, uid);
                r = ps.executeQuery();
                while (r.next()) {
                	// Every row writes the same keys, so after several rows the map holds the
                	// values of the last one. If no row matches, the map is left untouched.
                	record.put("JobFlowUID", r.getString(1));
    				record.put("FlowName", r.getString(2));
    				record.put("Description", r.getString(3));
    				record.put("CategoryUID", r.getString(4));
    				record.put("CategoryName", r.getString(5));
    				record.put("BusEntityUID", r.getString(6));
    				record.put("BusEntityName", r.getString(7));
                }

            } catch (SQLException e) {
                throw e;
            } finally {
	              if (ps != null) {
	                  try {
	                      ps.close();
	                  } catch (SQLException e) {
	                      // do nothing
	                  }
			      }
            }
	    }
	
		/**
		 * True only when the helper returns a non-null string ending in "1".
		 */
		@Override		
	    public boolean isUidExisting(Connection con, String jobflowuid) throws SQLException {
	        boolean ret = false;
	        String sqltext = "SELECT 1 FROM jobflow WHERE jobflowuid = ?";
	        String result = DBUtility.executeSystemFunction(con, sqltext, jobflowuid);
	        if (result != null) {
	        	if (result.endsWith("1")) ret = true;
	        }
	        
	        return ret;
	    }


}
