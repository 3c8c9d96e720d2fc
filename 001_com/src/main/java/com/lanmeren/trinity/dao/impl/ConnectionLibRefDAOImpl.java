/*
 * Looks up a connection library's path by name. It reads the matching rows on a fresh connection,
 * takes the "libpath" value of the first row and closes the connection in finally.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IConnectionLibRefDAO;
import com.lanmeren.trinity.db.IDBConnectionLibRef;
import com.lanmeren.trinity.db.impl.DBConnectionLibRef;

import java.sql.Connection;
import java.util.Map;
import java.util.Vector;

public class ConnectionLibRefDAOImpl implements IConnectionLibRefDAO {

	@Override
	public String getLibPathByKey(String libName) throws Exception {
		Vector<Map<String, Object>> record = new Vector<Map<String, Object>>();
		IDBConnectionLibRef conLibRef = new DBConnectionLibRef();
		Connection conn = ConnectionUtil.getConnection();
		try {
			conLibRef.getRecordsByObject(conn, libName, record);
			String libPath = null;
			// Returns null when no row matches; when several rows match, only the first one is
			// used.
			if(record.size()>0){
				Map<String,Object> map = record.get(0);
				libPath = (String)map.get("libpath");
			}

			return libPath;
		} finally {
			conn.close();
		}
		
	}

}
