/*
 * Contract for testing a NoSQL connection and listing its tables and column details, where each
 * call names the source type and passes its configuration map.
 */
package com.lanmeren.trinity.nosql;

import java.util.List;
import java.util.Map;

public interface INOSqlService {

	public boolean testConnection(String nosqlName, Map<String, String> configuration) throws Exception;
	
	public List<Map<String, String>> getTables(String nosqlName, Map<String, String> configuration) throws Exception;
	
	public List<Map<String, String>> getDetailColumns(String nosqlName, Map<String, String> configuration, String tableName) throws Exception;
	
}
