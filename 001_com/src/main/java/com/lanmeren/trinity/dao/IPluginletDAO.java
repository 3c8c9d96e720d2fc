/*
 * Declares storage for pluginlets, their categories, the relations that place a pluginlet in a
 * group, and a check-out status record per pluginlet uid. The jobs that use a pluginlet can be
 * read either as a list of strings or as detail records. Name and category checks return booleans,
 * while most writes return an int.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IPluginletDAO {
	
	public Vector<Map<String, Object>> getDBPluginletRecords() throws Exception;
	public Map<String, Object> getDBPluginletRecordByUid(String uid) throws Exception;
	public Vector<Map<String, Object>> getDBPluginletRecordsByCategory(String uid) throws Exception;
	public String getDBPluginletName(String uid) throws Exception;
	public void updateDBPluginlet(Map<String, Object> record) throws Exception;
	public void updateDBPluginletStatus(String uid, String status) throws Exception;
	public int insertDBPluginlet(Map<String, Object> record) throws Exception;
	/**
	 * A second insert path, separate from insertDBPluginlet, that takes the same record map type.
	 */
	public int insertDBPluginletFromVC(Map<String, Object> record) throws Exception;
	public int deleteDBPluginlet(String uid) throws Exception;
	public boolean isDBPluginletNameExisting(String pluginletName) throws Exception;
	/**
	 * Unlike the one-argument check, this one takes a pluginlet uid together with
	 * oldPluginletName.
	 */
	public boolean isDBPluginletNameExisting(String pluginletUid, String oldPluginletName) throws Exception;
	
	public Vector<Map<String, Object>> getDBPluginletRecordsByType(String plugin_type) throws Exception;
	

	/**
	 * Returns plain strings, while hasJobUseDetailDBPluginlet returns full records for the same
	 * pluginlet uid.
	 */
	public List<String> hasJobUseDBPluginlet(String pluginletUid)throws Exception;
	
	public Vector<Map<String, Object>> hasJobUseDetailDBPluginlet(String pluginletUid)throws Exception;
	
	/**
	 * Check-out status is kept as its own record per uid and is read, inserted and deleted
	 * separately from the pluginlet row.
	 */
	public Map<String, Object> getDBPluginletCheckOutStatusRecord(String uid) throws Exception;
	public int insertDBPluginletCheckOutStatus(Map<String, Object> record) throws Exception;
	public int deleteDBPluginletCheckOutStatus(String uid) throws Exception;
	

	public Vector<Map<String, Object>> getDBPluginletCategoryRecords() throws Exception;
	public Map<String, Object> getDBPluginletCategoryRecord(String uid) throws Exception;
	public boolean isDBPluginletCategoryNameExisting(String name) throws Exception;
	public boolean isDBPluginletCategoryNameExisting(String name, String uid) throws Exception;
	public boolean isDBPluginletCategoryContainPluginlet(String uid) throws Exception;
	public int insertDBPluginletCategory(Map<String, Object> record) throws Exception;
	public int updateDBPluginletCategory(Map<String, Object> record) throws Exception;
	public int deleteDBPluginletCategory(String uid) throws Exception;
	
	public Vector<Map<String, Object>> getDBPluginletRelation() throws Exception;

	public Map<String, Object> getDBPluginletRelationRecordByPluginlet(String pluginletUid) throws Exception;
	public int insertDBPluginletRelation(Map<String, Object> record) throws Exception;
	public int deleteDBPluginletRelation(String pluginletUid) throws Exception;
	/**
	 * Takes the pluginlet uid plus two group strings, moveToGroup and targetGroup.
	 */
	public int moveDBPluginletRelation(String pluginletUid, String moveToGroup, String targetGroup) throws Exception;
}
