/*
 * Turns a stored connection record into either a live JDBC connection or its plain settings. Both
 * uid-based methods open a repository connection from ConnectionUtil, read the record for the uid
 * through DBConnection, and close that connection before parsing. Only records whose
 * ConnectionType is "J" are used; their XMLData is parsed into jdbc_ properties and the password
 * is decrypted through Crypto. The five-argument getConnection makes sure the drivers for the
 * database type are loaded through MetadataDriverManager before asking it for a connection.
 */
package com.lanmeren.trinity.common.util;

import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverMaintain;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverManager;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class DriverManagerUtil {
    
    /**
     * Returns null for an unknown uid, for a record that is not of type J, or on any exception,
     * which is printed rather than thrown.
     */
    public static Connection getConnection(String connUid) {
        try {
            Connection conn = ConnectionUtil.getConnection();

            IDBConnection dbConnection = new DBConnection();
            Map<String, Object> record = new HashMap<String,Object>();

            try {
                // The finally block closes the repository connection even when the read fails, and
                // it runs before any parsing happens.
                dbConnection.getRecord(conn, connUid, record);
            } finally {
                conn.close();
            }

            // An empty record map means no row was found for the uid.
            if(record.size() == 0) 
                return null;
            
            String type = (String)record.get("ConnectionType");
            String xmldata = (String)record.get("XMLData");
            if(!"J".equals(type)) 
                return null;
            
            XMLDataUtility util = new XMLDataUtility();
            Map<String,String> propMap = util.parseXMLDataToHashMap(xmldata);
            String dbType = propMap.get("jdbc_dbType");
            String driverClass = propMap.get("jdbc_driver");
            String dbURL = propMap.get("jdbc_url");
            String dbUserName = propMap.get("jdbc_userid");
            String dbPassword = Crypto.getDecryptString(propMap.get("jdbc_password"));

            return getConnection(dbType, driverClass, dbURL, dbUserName, dbPassword);
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Loads the drivers for dbType only when MetadataDriverManager reports them not yet loaded,
     * registers driverClass, and then connects; any failure is printed and yields null.
     */
    public static Connection getConnection(String dbType, String driverClass, String dbURL, String dbUserName, String dbPassword) {
        try {
            if(!MetadataDriverManager.hasLoad(dbType))
                MetadataDriverMaintain.load(dbType);
            MetadataDriverManager.forName(driverClass);
            return MetadataDriverManager.getConnection(dbType, dbURL, dbUserName, dbPassword);
        } catch ( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Never returns null. The map is empty for an unknown uid, a record not of type J, or an
     * exception; otherwise it holds dbType, driverClass, dbURL, dbUserName and the decrypted
     * dbPassword.
     */
    public static Map<String,String> getJdbcConnInfo(String connUid){
        Map<String,String> map = new HashMap<String,String>();
        try {
            Connection conn = ConnectionUtil.getConnection();

            IDBConnection dbConnection = new DBConnection();
            Map<String, Object> record = new HashMap<String,Object>();

            try {
                dbConnection.getRecord(conn, connUid, record);
            } finally {
                conn.close();
            }

            if(record.size() == 0) 
                return map;
            
            String type = (String)record.get("ConnectionType");
            String xmldata = (String)record.get("XMLData");
            if("J".equals(type)) {
                XMLDataUtility util = new XMLDataUtility();
                Map<String,String> propMap = util.parseXMLDataToHashMap(xmldata);
                map.put("dbType", propMap.get("jdbc_dbType"));
                map.put("driverClass", propMap.get("jdbc_driver"));
                map.put("dbURL", propMap.get("jdbc_url"));
                map.put("dbUserName", propMap.get("jdbc_userid"));
                map.put("dbPassword", Crypto.getDecryptString(propMap.get("jdbc_password")));
                
                return map;
            } else {
                return map;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            return map;
        }
    }
}
