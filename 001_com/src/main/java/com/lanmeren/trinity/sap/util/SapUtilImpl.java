/*
 * Implements SAP access over JCo. Each public lookup parses the XML settings into a connection,
 * hands it to SapTable or SapFunction, and closes it in a finally block, so a connection lasts for
 * one call. testSapConnection instead opens and closes a connection from explicit fields and
 * reports the outcome as a map with "success" and, on failure, "errormsg". selectSapSampData calls
 * BBP_RFC_READ_TABLE directly, reads the returned field layout, then slices each fixed-width DATA
 * row into named, trimmed values.
 */
package com.lanmeren.trinity.sap.util;

import com.lanmeren.trinity.lib.sap.Connection;
import com.lanmeren.trinity.lib.sap.SapDriver;
import com.lanmeren.trinity.lib.sap.SapFunction;
import com.lanmeren.trinity.lib.sap.SapTable;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SapUtilImpl implements ISapUtil {
	
	public Map<String,String> testSapConnection(String systemName, String hostIP, String client, String systemNumber, String codePage, String userID, String pwd) {
		Map<String,String> map = new HashMap<String,String>();
		try {
			Connection c = SapDriver.connect(systemName, hostIP, client, systemNumber, codePage, userID, pwd);	
			SapDriver.close(c);
			map.put("success","true");
		} catch (Exception e) {
			// Any failure, including a failed logon, becomes success=false plus the exception
			// text, so callers must check the map rather than catch an exception.
			e.printStackTrace();
			map.put("success","false");
			map.put("errormsg",e.toString());
		}
		return map;
	}
	
	/**
	 * Builds a connection from the XML keys username, password, sapSystemName, sapHostIP,
	 * sapClient, sapSystemNumber and sapCodePage.
	 */
	private Connection getSapConnection(String xmlData) throws Exception {
		// A null or empty XML string yields no connection and the method returns null; otherwise
		// the stored password is decrypted before logon.
		if (xmlData != null && xmlData.getBytes().length > 0) {
			XMLDataUtility xmlDataUtil = new XMLDataUtility();
			HashMap<String, String> tempMetaDBMap = xmlDataUtil.parseXMLDataToHashMap(xmlData);
			String user = tempMetaDBMap.get("username");
			String pwd = tempMetaDBMap.get("password");
			pwd = Crypto.getDecryptString(pwd);
			
			String systemName =tempMetaDBMap.get("sapSystemName");
			String hostIP =tempMetaDBMap.get("sapHostIP");
			String client =tempMetaDBMap.get("sapClient");
			String systemNumber =tempMetaDBMap.get("sapSystemNumber");
			String codePage =tempMetaDBMap.get("sapCodePage");
			return SapDriver.connect(systemName, hostIP, client, systemNumber, codePage, user, pwd);
			
		}
		return null;
	}
	
	@Override
	public List<Map<String, Object>> getTableMetadata(String sapXmlData,
			String tablename, boolean bPrint) throws Exception {
		Connection connect = null;
		try {
			connect = this.getSapConnection(sapXmlData);
			SapTable st = new SapTable();
			return st.getTableMetadata(connect, tablename, bPrint);
		} finally {
			SapDriver.close(connect);
		}
	}

	@Override
	public List<Map<String, Object>> getTableList(String sapXmlData,
			String prefix, boolean bPrint) throws Exception {
		Connection connect = null;
		try {
			connect = this.getSapConnection(sapXmlData);
			SapTable st = new SapTable();
			return st.getTableList(connect, prefix, bPrint);
		} finally {
			SapDriver.close(connect);
		}
	}

	@Override
	public List<Map<String, String>> getBAPIFunctionList(String sapXmlData,
			boolean bPrint) throws Exception {
		Connection connect = null;
		try {
			connect = this.getSapConnection(sapXmlData);
			SapFunction sf = new SapFunction();
			return sf.getBAPIFunctionList(connect,bPrint);		
		} finally {
			SapDriver.close(connect);
		}
	}
	
	@Override
	public List<Map<String, String>> getBAPIFunctionList(String sapXmlData,String pattern, boolean bPrint) throws Exception {
		Connection connect = null;
		try {
			connect = this.getSapConnection(sapXmlData);
			SapFunction sf = new SapFunction();
			return sf.getBAPIFunctionList(connect, pattern, bPrint);
		} finally {
			SapDriver.close(connect);
		}
	}

	@Override
	public List<Map<String, String>> getFunctionList(String sapXmlData,
			String prefix, boolean bPrint) throws Exception {
		Connection connect = null;
		try {
			connect = this.getSapConnection(sapXmlData);
			SapFunction sf = new SapFunction();
			return sf.getFunctionList(connect, prefix, bPrint);
		} finally {
			SapDriver.close(connect);
		}
	}

	@Override
	public Map<String, Object> getFunctionMeta(String sapXmlData, String func,
			boolean bPrint) throws Exception {
		Connection connect = null;
		try {
			connect = this.getSapConnection(sapXmlData);
			SapFunction sf = new SapFunction();	
			Map<String,Object> metainfo = new HashMap<String,Object>();
			// getFunctionMeta fills metainfo in place and reports success through its boolean;
			// false makes this method return null rather than a partly filled map.
			if(sf.getFunctionMeta(connect, func, metainfo, bPrint)) {
				return metainfo;
			} else {
				return null;
			}
		} finally {
			SapDriver.close(connect);
		}
	}

	@Override
	public List<Map<String, String>> getRFCFunctionList(String sapXmlData,
			boolean bPrint) throws Exception {
		Connection connect = null;
		try {
			connect = this.getSapConnection(sapXmlData);
			SapFunction sf = new SapFunction();
			return sf.getRFCFunctionList(connect,bPrint);	
		} finally {
			SapDriver.close(connect);
		}
	}

	@Override
	public List<Map<String, String>> selectSapSampData(String sapXmlData,List<String> checkColList, String tableName, int settingNum) throws Exception {
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		Connection connect = null;
		try {
			connect = this.getSapConnection(sapXmlData);

			JCoFunction func = connect.getFunction("BBP_RFC_READ_TABLE");
			JCoParameterList importParaList = func.getImportParameterList();
			// 設定SAP 資料表名稱
			importParaList.setValue("QUERY_TABLE", tableName);
			// 設定查詢筆數
			importParaList.setValue("ROWCOUNT", settingNum);

			JCoParameterList exportParaList = func.getTableParameterList();
			JCoTable tableFields = exportParaList.getTable("FIELDS");
			// Each requested column becomes one FIELDS row, and after execute the same rows are
			// read back carrying OFFSET and LENGTH.
			for (String colName : checkColList) {
				tableFields.appendRow();
				tableFields.setValue("FIELDNAME", colName);
			}
			connect.execute(func);

			JCoRecordMetaData fieldmeta = tableFields.getRecordMetaData();
			List<Map<String, Object>> metainfo = new ArrayList<Map<String, Object>>();

			// The loop advances the table cursor with nextRow, so metainfo keeps the FIELDS order
			// that the DATA loop walks for every row.
			for (int n = 0; n < tableFields.getNumRows(); n++) {
				Map<String, Object> m = new HashMap<String, Object>();
				for (int i = 0; i < tableFields.getNumColumns(); i++) {
					String name = fieldmeta.getName(i);
					String value = tableFields.getValue(i).toString();
					// OFFSET and LENGTH are stored as Integer because the slicing below casts
					// them; a non-numeric value would throw NumberFormatException here.
					if (name.equals("OFFSET") || name.equals("LENGTH")) {
						m.put(name, Integer.parseInt(value));
					} else {
						m.put(name, value);
					}
				}
				metainfo.add(m);
				tableFields.nextRow();
			}
			JCoTable tableData = exportParaList.getTable("DATA");
			long readRecord = 0;
			// Each DATA row becomes one map keyed by FIELDNAME, and the ROWCOUNT set from
			// settingNum limits how many rows come back.
			for (int n = 0; n < tableData.getNumRows(); n++) {
				readRecord++;
				// each DATA row is one fixed-width string; fields are cut out by OFFSET/LENGTH
				String data = tableData.getValue(0).toString();
				Map<String, String> row_map = new HashMap<String, String>();
				for (int i = 0; i < metainfo.size(); i++) {
					Map<String, Object> m = metainfo.get(i);
					int offset = (Integer) m.get("OFFSET");
					int length = (Integer) m.get("LENGTH");
					String name = (String) m.get("FIELDNAME");
					String value = null;
					// Example: for a 12-character row, offset 10 with length 5 runs past the end,
					// so substring(10) keeps the last 2 characters; offset 12 gives "" from
					// substring, and offset 13 takes the else branch and also stores "".
					if (offset <= data.length()) {
						if (offset + length <= data.length()) {
							value = data.substring(offset, offset + length);
						} else {
							value = data.substring(offset);
						}
						value = value.trim();
						row_map.put(name, value);
					} else {
						row_map.put(name, "");
					}
				}
				dataList.add(row_map);
				tableData.nextRow();
			}
			return dataList;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			SapDriver.close(connect);
		}
	}

}
