/*
 * Contract for SAP access: a connection test built from separate logon fields, plus lookups of
 * tables, function lists, function metadata and sample rows. Each lookup takes its connection
 * settings as a single XML string.
 */
package com.lanmeren.trinity.sap.util;

import java.util.List;
import java.util.Map;

public interface ISapUtil {
	/**
	 * The implementation reports success or failure in the returned map instead of throwing.
	 */
	public Map<String,String> testSapConnection(String systemName, String hostIP, String client, String systemNumber, String codePage, String userID, String pwd);
	public List<Map<String, Object>> getTableMetadata(String sapXmlData, String tablename, boolean bPrint) throws Exception;
	public List<Map<String, Object>> getTableList(String sapXmlData, String prefix, boolean bPrint) throws Exception;
	public List<Map<String, String>> getRFCFunctionList(String sapXmlData, boolean bPrint) throws Exception;
	public List<Map<String, String>> getBAPIFunctionList(String sapXmlData, boolean bPrint) throws Exception;
	public List<Map<String, String>> getBAPIFunctionList(String sapXmlData,String pattern, boolean bPrint) throws Exception;
	public List<Map<String, String>> getFunctionList(String sapXmlData, String prefix, boolean bPrint) throws Exception;
	public Map<String, Object> getFunctionMeta(String sapXmlData, String func, boolean bPrint) throws Exception;
	/**
	 * checkColList names the columns to fetch, and settingNum caps how many rows are read.
	 */
	public List<Map<String, String>> selectSapSampData(String sapXmlData, List<String> checkColList, String tableName, int settingNum) throws Exception;
}
