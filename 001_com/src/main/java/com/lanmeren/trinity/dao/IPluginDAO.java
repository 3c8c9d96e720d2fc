/*
 * Declares reads of plugin records, properties and categories, plus plugin and license checks that
 * answer with a boolean. Plugin records are either filtered by a plugin_type string or fetched one
 * at a time by pk. getPluginBarByType returns lists of strings grouped under type keys.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IPluginDAO {
	
	public Vector<Map<String,Object>> getDBPluginRecords(String plugin_type) throws Exception;
	public Map<String,Object> getDBPluginRecord(String pk) throws Exception;
	public String getDBPluginLicense(String pk) throws Exception;
	
	//取得plugin_property資料表，只取出有關所有Plugin所擁有的結構資料
	public Vector<Map<String, Object>> getDBPluginPropertyRecords()throws Exception;
	public Vector<Map<String, Object>> getDBPluginPropertyRecord(String pk)throws Exception;
	public Vector<Map<String, Object>> getDBPluginCategoryRecords() throws Exception;
	public Map<String, Object> getDBPluginCategoryRecord(String pk) throws Exception;	
	//取得複合型欄位，對應來源與目的地plugin物件與資料
	public Map<String, Object> getPluginInitData() throws Exception;
	public Map<String, List<String>> getPluginBarByType()  throws Exception;
	public boolean validatePlugin(String pluginId) throws Exception;
	/**
	 * Checks a plugin id against a licenseList passed as one String, whereas the three license
	 * methods below take no arguments.
	 */
	public boolean validateLicense(String pluginId, String licenseList) throws Exception;
	public boolean validateDmLicense() throws Exception;
	public boolean validateBigDataLicense() throws Exception;
	public boolean validateMetamanLicense() throws Exception;
	
	public Map<String, String> getDMPluginMappingData() throws Exception;
}
