/*
 * Runs connection checks and metadata lookups against a NoSQL source by invoking a class in a
 * separately loaded library through BDUtil.query. Each method copies the caller's configuration
 * and resolves the library path for nosqlName through the DAO. It then names the remote class,
 * method, parameter types and arguments reflectively. The server home comes from the
 * com.lanmeren.dis.server.home system property, and no state is kept between calls because each
 * call builds its own DAO.
 */
package com.lanmeren.trinity.nosql;

import com.lanmeren.bd.BDException;
import com.lanmeren.bd.util.BDUtil;
import com.lanmeren.trinity.dao.IConnectionLibRefDAO;
import com.lanmeren.trinity.dao.impl.ConnectionLibRefDAOImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericNOSqlService implements INOSqlService {

	public boolean testConnection(String nosqlName, Map<String, String> configuration) throws Exception {
		boolean isCon = false;
		// The remote call gets its own copy, so clearing that copy afterwards leaves the caller's
		// map intact; a null configuration makes putAll throw NullPointerException before the try.
		Map<String, String> shallowCopy = new HashMap<String, String>();
		shallowCopy.putAll(configuration);
		try {
			IConnectionLibRefDAO dao = new ConnectionLibRefDAOImpl();
			String bdPath = dao.getLibPathByKey(nosqlName);
			isCon = (Boolean) BDUtil.query("localhost", 19100, 60, System.getProperty("com.lanmeren.dis.server.home"),
					bdPath, "com.lanmeren.bd.util.BDConnectionVerification", null, "isConnect",
					new Class[] { Map.class }, new Object[] { shallowCopy });
		} catch (BDException e) {
			// Only the message of the BDException is kept, and exceptions of other types pass
			// through unchanged.
			throw new Exception(e.getMessage());
		} finally {
			shallowCopy.clear();
			shallowCopy = null;
		}
		return isCon;
	}

	public List<Map<String, String>> getTables(String nosqlName, Map<String, String> configuration) throws Exception {
		List<Map<String, String>> list = null;
		Map<String, String> shallowCopy = new HashMap<String, String>();
		shallowCopy.putAll(configuration);
		try {
			IConnectionLibRefDAO dao = new ConnectionLibRefDAOImpl();
			String bdPath = dao.getLibPathByKey(nosqlName);
			// The first String argument of getTables is passed as null, and the untyped result is
			// cast unchecked to the list type.
			list = (List<Map<String, String>>) BDUtil.query("localhost", 19100, 60, System.getProperty("com.lanmeren.dis.server.home"), bdPath,
					"com.lanmeren.bd.util.BDMetadata", null, "getTables",
					new Class[] { String.class, Map.class }, new Object[] { null, shallowCopy });
		} catch (BDException e) {
			throw new Exception(e.getMessage());
		} finally {
			shallowCopy.clear();
			shallowCopy = null;
		}
		return list;
	}

	public List<Map<String, String>> getDetailColumns(String nosqlName, Map<String, String> configuration, String tableName) throws Exception {
		List<Map<String, String>> list = null;
		Map<String, String> shallowCopy = new HashMap<String, String>();
		shallowCopy.putAll(configuration);
		try {
			IConnectionLibRefDAO dao = new ConnectionLibRefDAOImpl();
			String bdPath = dao.getLibPathByKey(nosqlName);
			list = (List<Map<String, String>>) BDUtil.query("localhost", 19100, 60, System.getProperty("com.lanmeren.dis.server.home"), bdPath,
					"com.lanmeren.bd.util.BDMetadata", null, "getDetailColumns",
					new Class[] { Map.class, String.class }, new Object[] { shallowCopy, tableName });
		} catch (BDException e) {
			throw new Exception(e.getMessage());
		} finally {
			shallowCopy.clear();
			shallowCopy = null;
		}
		return list;
	}
}
