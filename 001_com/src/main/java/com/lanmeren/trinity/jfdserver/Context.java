/*
 * Loads server-wide switches from the DisConfig tables into public static flags, which hold their
 * values after loadConfig has run. Each flag keeps its default until a matching record sets it.
 */
package com.lanmeren.trinity.jfdserver;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.db.dis.IDBDisConfig;
import com.lanmeren.trinity.db.dis.impl.DBDisConfig;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Context {

	private static final Logger log = LoggerFactory.getLogger(Context.class);


	/**
	 * Defaults used when no config record is found, or when a record's value is something other
	 * than "1" or "0".
	 */
	public static  boolean bDeleteDependencyRule = true ;
	public static  boolean bDeleteJobStream = true;
	public static  boolean bReplaceFilesourceTriggerUID = true;
	
	public static boolean bJCSLiteVersion = false;

	public static void loadConfig() throws Exception{
		Connection conn = ConnectionUtil.getConnection();
		IDBDisConfig disconfig = new DBDisConfig();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		try {
			disconfig.getRecordsByPrefix(conn, "system", "uiap.", records);
			for (Map<String, Object> map : records) {
				String configname = (String) map.get("ConfigName");
				String value = (String) map.get("Value");
				log.info("DisConfig setting: key="+configname + ", value="+value);
				if ("uiap.delete.dependencyrule".equals(configname)) {
					// Only "1" and "0" change a flag; any other value leaves the previous setting.
					if ("1".equals(value))
						bDeleteDependencyRule = true;
					else if("0".equals(value))
						bDeleteDependencyRule = false;
				} else if ("uiap.delete.jobstream".equals(configname)) {
					if ("1".equals(value))
						bDeleteJobStream = true;
					else if("0".equals(value))
						bDeleteJobStream = false;
				} else if ("uiap.replace.filesource.triggeruid".equals(configname)) {
					if ("1".equals(value))
						bReplaceFilesourceTriggerUID = true;
					else if("0".equals(value))
						bReplaceFilesourceTriggerUID = false;
				}
			}
			
			Map<String, Object> record = new HashMap<String, Object>();
			disconfig.getRecordsByPK(conn, "server", "type", record);
			// Lite mode is switched on only by a server/type value equal to "jcslite" in any case;
			// another value leaves the flag as it was.
			if(record == null || record.size()==0){
				bJCSLiteVersion = false;
			}else{
				String value = (String) record.get("Value");
				if("jcslite".equalsIgnoreCase(value)){
					bJCSLiteVersion = true;
				}
			}
		} finally {
			// The connection is closed even if a lookup throws, and that exception still reaches
			// the caller.
			if (conn != null)
				conn.close();
		}
	}
}
