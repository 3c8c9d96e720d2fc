/*
 * Queries profile groups and builds the search views for data monitoring, which join each profile
 * to its target database or table, its handler and, in most variants, its run results. Every
 * search starts from a fixed SELECT and appends one AND condition per entry of a caller-supplied
 * map. The key becomes column text after passing columnName, and the value is bound as a parameter
 * in the same order. Variants differ in whether they read the local meta tables or the metaman
 * ones, and whether results come from dpresult alone or its union with dpresulthistory.
 */
package com.lanmeren.dp.dao;

import com.lanmeren.dp.dto.DpProfileGroup;
import com.lanmeren.dp.dto.DpResult;
import com.lanmeren.dp.dto.DpResultHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.zalbetec.Persist;

/**
 * @description Some DB operation related to data profiler profile group.
 * 
 * 
 */
public class DpProfileGroupDao {
	

	
	public static final String TARGET_DB ="D";
	public static final String TARGET_TABLE ="T";
	public static final String TARGET_ERROR ="E";
	
	Persist persist;
	
	public DpProfileGroupDao(Persist persist){
		this.persist = persist;
	}
	
	/** Accepts a column reference such as "name" or "p.name" for use in a search condition. */
	private static String columnName(String key) {
		// Keys are spliced into the SQL text rather than bound, so only a plain identifier or one
		// alias-qualified identifier passes. For example, "p.profilename" is accepted, while
		// anything with spaces, quotes or operators throws IllegalArgumentException before any
		// query runs.
		if (key == null || !key.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?")) {
			throw new IllegalArgumentException("Invalid column name: " + key);
		}
		return key;
	}
	
	/** The children of a data profiler profile group. */
	public List<DpProfileGroup> getChildrenGroup (String parentUid){
		
		// The condition on b.pid keeps only groups mapped as children of parentUid, ordered by
		// name.
		String sql_folder = "SELECT a.id, a.name, a.description FROM dpprofilegroup a LEFT JOIN dpprofilegroupmap b ON a.id = b.cid WHERE b.pid = ? " +
				"ORDER BY a.name ASC";
		
		java.util.List<DpProfileGroup> list = persist.readList(DpProfileGroup.class, sql_folder,parentUid);
		
		return list;
	}

	public void deleteGroupByUid (String uid){
		// Removes the group row and every map row where it is the child, which unlinks it from its
		// parents.
		persist.executeUpdate("DELETE FROM dpprofilegroup WHERE id= ?", uid);
		persist.executeUpdate("DELETE FROM dpprofilegroupmap WHERE cid= ?", uid);
	}
	
	
	/**
	 * Search profiles with their current and historical run results, for data monitoring views.
	 */
	public List<Map<String, Object>> searchProfileResultWithHistory(Map<String, String> meta)
	{
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		// The metadatabase join matches either a database-level target directly or the database of
		// a table-level target. The right join keeps every current and history result row;
		// profiles whose target is themselves are kept only for runs with status 'F', and all
		// other profiles are kept unconditionally.
		sb.append(
				   "SELECT DISTINCT p.profileuid, p.profilename, metadatabasename, metatablename, p.config, h.handleruid ,handlername, r.runstatus, r.starttime, r.endtime" 
				+ " FROM dpprofile p" 
				+ " LEFT JOIN metatable mt ON mt.metatableuid = p.targetuid"
				+ " LEFT JOIN metadatabase md ON md.metadatabaseuid IN (p.targetuid, mt.metadatabaseuid)"
				+ " LEFT JOIN dphandler h ON h.handleruid = p.handleruid" 
				+ " RIGHT JOIN (SELECT " + DpResult.getAllColumnString + " FROM dpresult" 
										  + " UNION SELECT " + DpResultHistory.getAllColumnString + " FROM dpresulthistory ) as r ON r.profileuid = p.profileuid" 
				+ " WHERE ((p.targetuid = p.profileuid AND r.runstatus = 'F') OR p.targetuid <> p.profileuid)");
		for( java.util.Map.Entry<String, String> e : meta.entrySet() )
		{
			String column = columnName(e.getKey());
			// Time keys become range bounds, starttime as a lower limit and endtime as an upper
			// one; any other key, including a qualified form such as r.starttime, is matched for
			// equality.
			if ("starttime".equals(column)){
				sb.append(" AND " +column + " >= ?");
			}
			else if ("endtime".equals(column)){
				sb.append(" AND " +column + " <= ?");
			}
			else sb.append(" AND " +column + " = ?");
			// Parameters are added in the same loop that appends the placeholders, so both follow
			// the map's iteration order and stay aligned.
			params.add(e.getValue());
		}
		// Rows are sorted by profile name, with the newest run of each profile first.
		sb.append(" ORDER BY p.profilename ASC, r.starttime DESC");
		return persist.readMapList(sb.toString(), params.toArray());
	}
	
	/**
	 * Search metaman profiles with their current and historical run results, for data monitoring views.
	 */
	public List<Map<String, Object>> searchMetamanProfileResultWithHistory(Map<String, String> meta)
	{
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		// Works like searchProfileResultWithHistory, but resolves the target through
		// metaman.metaentity and metaman.metainstance, so the name columns returned are
		// instancename and entityname.
		sb.append(
				   "SELECT DISTINCT p.profileuid, p.profilename, instancename, entityname, p.config, h.handleruid ,handlername, r.runstatus, r.starttime, r.endtime" 
				+ " FROM dpprofile p" 
				+ " LEFT JOIN metaman.metaentity mt ON mt.entityuuid = p.targetuid"
				+ " LEFT JOIN metaman.metainstance md ON md.instanceuuid IN (p.targetuid, mt.instanceuuid)"
				+ " LEFT JOIN dphandler h ON h.handleruid = p.handleruid" 
				+ " RIGHT JOIN (SELECT " + DpResult.getAllColumnString + " FROM dpresult" 
										  + " UNION SELECT " + DpResultHistory.getAllColumnString + " FROM dpresulthistory ) as r ON r.profileuid = p.profileuid" 
				+ " WHERE ((p.targetuid = p.profileuid AND r.runstatus = 'F') OR p.targetuid <> p.profileuid)");
		for( java.util.Map.Entry<String, String> e : meta.entrySet() )
		{
			String column = columnName(e.getKey());
			if ("starttime".equals(column)){
				sb.append(" AND " +column + " >= ?");
			}
			else if ("endtime".equals(column)){
				sb.append(" AND " +column + " <= ?");
			}
			else sb.append(" AND " +column + " = ?");
			params.add(e.getValue());
		}
		sb.append(" ORDER BY p.profilename ASC, r.starttime DESC");
		
		return persist.readMapList(sb.toString(), params.toArray());
	}
	/**
	 * Search profiles with their current run results, for data monitoring views.
	 */
	public List<Map<String, Object>> searchProfileResultWithCurrent(Map<String, String> meta)
	{
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		// Only current results from dpresult are joined, and all rows whose target equals the
		// profile uid are excluded; every map entry is an equality filter, with no range handling
		// for times.
		sb.append("SELECT DISTINCT p.profileuid, p.profilename, metadatabasename, metatablename, p.config, h.handleruid ,handlername, r.runstatus, r.starttime, r.endtime" 
				+ " FROM dpprofile p" 
				+ " LEFT JOIN metatable mt ON mt.metatableuid = p.targetuid"
				+ " LEFT JOIN metadatabase md ON md.metadatabaseuid IN (p.targetuid, mt.metadatabaseuid)"
				+ " LEFT JOIN dphandler h ON h.handleruid = p.handleruid" 
				+ " RIGHT JOIN dpresult as r ON r.profileuid = p.profileuid" 
				+ " WHERE p.targetuid <> p.profileuid");
		for(Map.Entry<String, String> e : meta.entrySet() )
		{
			sb.append(" AND " +columnName(e.getKey()) + " = ?");
			params.add(e.getValue());
		}
		sb.append(" ORDER BY p.profilename ASC, r.starttime DESC");
		
		return persist.readMapList(sb.toString(), params.toArray());
	}
	
	/**
	 * Search metaman profiles with their current run results, for data monitoring views.
	 */
	public List<Map<String, Object>> searchMetamanProfileResultWithCurrent(Map<String, String> meta)
	{
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		// Metaman counterpart of searchProfileResultWithCurrent, naming targets by instancename
		// and entityname.
		sb.append("SELECT DISTINCT p.profileuid, p.profilename, instancename, entityname, p.config, h.handleruid ,handlername, r.runstatus, r.starttime, r.endtime" 
				+ " FROM dpprofile p" 
				+ " LEFT JOIN metaman.metaentity mt ON mt.entityuuid = p.targetuid"
				+ " LEFT JOIN metaman.metainstance md ON md.instanceuuid IN (p.targetuid, mt.instanceuuid)"
				+ " LEFT JOIN dphandler h ON h.handleruid = p.handleruid" 
				+ " RIGHT JOIN dpresult as r ON r.profileuid = p.profileuid" 
				+ " WHERE p.targetuid <> p.profileuid");
		for(Map.Entry<String, String> e : meta.entrySet() )
		{
			sb.append(" AND " +columnName(e.getKey()) + " = ?");
			params.add(e.getValue());
		}
		sb.append(" ORDER BY p.profilename ASC, r.starttime DESC");
		
		return persist.readMapList(sb.toString(), params.toArray());
	}
	
	/**
	 * Search profiles with their database, table and handler, for data monitoring views.
	 */
	public List<Map<String, Object>> searchProfile(Map<String, String> meta)
	{
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		// No result table is joined, so profiles are listed whether or not they have ever run.
		sb.append("SELECT DISTINCT p.profileuid, p.profilename, metadatabasename, metatablename,  p.config, h.handleruid ,handlername" 
				+ " FROM dpprofile p" 
				+ " LEFT JOIN metatable mt ON mt.metatableuid = p.targetuid"
				+ " LEFT JOIN metadatabase md ON md.metadatabaseuid IN (p.targetuid, mt.metadatabaseuid)"
				+ " LEFT JOIN dphandler h ON h.handleruid = p.handleruid" 
				+ " WHERE p.targetuid <> p.profileuid");
		for(Map.Entry<String, String> e : meta.entrySet() )
		{
			sb.append(" AND " +columnName(e.getKey()) + " = ?");
			params.add(e.getValue());
		}
		sb.append(" ORDER BY p.profilename ASC");
		
		return persist.readMapList(sb.toString(), params.toArray());
	}
	
	/**
	 * Search profiles with their current run results, filtered by run status and start time, for data monitoring views.
	 */
	public List<Map<String, Object>> searchProfile(Map<String, String> meta,Map<String, String> condi)
	{
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		// Works like searchProfileResultWithCurrent, with extra filters from condi, and returns
		// rows in no explicit order.
		sb.append("SELECT DISTINCT p.profileuid, p.profilename, metadatabasename, metatablename, p.config, h.handleruid ,handlername, r.runstatus, r.starttime, r.endtime" 
				+ " FROM dpprofile p" 
				+ " LEFT JOIN metatable mt ON mt.metatableuid = p.targetuid"
				+ " LEFT JOIN metadatabase md ON md.metadatabaseuid IN (p.targetuid, mt.metadatabaseuid)"
				+ " LEFT JOIN dphandler h ON h.handleruid = p.handleruid" 
				+ " RIGHT JOIN dpresult r ON r.profileuid = p.profileuid" 
				+ " WHERE p.targetuid <> p.profileuid");
		for(Map.Entry<String, String> e : meta.entrySet() )
		{
			sb.append(" AND " +columnName(e.getKey()) + " = ?");
			params.add(e.getValue());
		}
		for(Map.Entry<String, String> e1:condi.entrySet() )
		{
			// Only the runstatus and starttime keys of condi are used, both as exact matches, and
			// all other keys are ignored. Because the key must equal one of these literals, the
			// column text appended is fixed.
			if ("runstatus".equals(e1.getKey())){
				sb.append(" AND " +e1.getKey() + " = ?");
				params.add(e1.getValue());
			}else if ("starttime".equals(e1.getKey())){
				sb.append(" AND " +e1.getKey() + " = ?");
				params.add(e1.getValue());
			}
		}
		
		return persist.readMapList(sb.toString(), params.toArray());
	}
}
