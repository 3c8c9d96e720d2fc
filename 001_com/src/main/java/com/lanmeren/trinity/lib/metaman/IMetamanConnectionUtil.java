package com.lanmeren.trinity.lib.metaman;

import java.util.Map;

/**
 * Metaman Connection Util Interface
 * 
 *
 */
public interface IMetamanConnectionUtil {
	
	/** 
	 * @Description: get the schemas of a database connection
	 * @param dbType
	 * @param driver
	 * @param url
	 * @param user
	 * @param pwd
	 * @return Map<String, Object>
	 *each item in return map is: 
	 * key		  type						value
	 * schemas        List<String>		list of schema name
	 * result         String			indicates if this get schema process is succeed
	 * errorMsg       String			error message
	 */
	public Map<String, Object> getSchemas(String dbType, String driver, String url, String user, String pwd);

	/**
	 * @Description: test connection
	 * @return Map<String, String>
	 */
	public Map<String, String> testConnection(String dbType, String driver, String url, String user, String pwd);
	

	//Metadata functions for non-relational databases:
	/** 
	 * @Description: get hcataLog database
	 * @param prop
	 * @return Map<String, Object>
	 */
	public Map<String, Object> getHcataLogDatabase(Map<String, String> prop);
	
	/**
	 * @Description: test hcataLog connection
	 * @param prop
	 * @return Map<String, String>
	 *each itme in return map: 
	 * key		  type
	 * result     String		indicates if this connection is succeed
	 */
	public Map<String, String> testHcataLogConnection(Map<String, String> prop);
}
