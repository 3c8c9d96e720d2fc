/*
 * Declares record reads for UIDs, connections and database types, each returning string-keyed
 * maps, plus toolbar, plugin-init and library-path lookups.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;
import java.util.Vector;

public interface IBigDataDAO {

	public Vector<Map<String, Object>> getDBObjRecords(String uid) throws Exception;

	public Map<String, Object> getPluginInitData() throws Exception;
	
	public Vector<Map<String, Object>> getDBObjJobRecords(String uid) throws Exception;
	
	public Vector<Map<String, Object>> getDBObjJobPropRecords(String uid) throws Exception;
	
	public Map<String, String> getToolBarData() throws Exception;
	
	public Vector<Map<String, Object>> getDBLib(String dbType,String conUid) throws Exception;
	
	/**
	 * The only method here declaring no checked exception.
	 */
	public String getLibPath(String name,String Uid);
}
