/*
 * Loads every transform rule record through DBTransformRule on a new connection, which is closed
 * in a finally block.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.ITransformDAO;
import com.lanmeren.trinity.db.IDBTransformRule;
import com.lanmeren.trinity.db.impl.DBTransformRule;

import java.sql.Connection;
import java.util.Map;
import java.util.Vector;

/**
 * ITransformDAO implementation 
 *
 */
public class TransformDAOImpl implements ITransformDAO {

	/**
	 * The vector starts empty and holds whatever rows getRecords adds to it.
	 */
	@Override
	public Vector<Map<String, Object>> getDBTransformRuleRecords() throws Exception {
		Vector<Map<String, Object>> vec = new Vector<Map<String, Object>>();
		IDBTransformRule dbrule = new DBTransformRule();
		
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbrule.getRecords(conn, vec);
		} finally {
			conn.close();
		}
		
		return vec;
	}

}
