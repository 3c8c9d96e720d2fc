/*
 * Marks each file path in a request map as "duplicate" or "unique" by comparing it with the
 * ReceiveFileName values already logged in the database for the request's job. The map holds three
 * control keys written with surrounding double quotes next to the file-path keys; the control
 * values feed the query and are left out of the result. queryReceivedFiles borrows a connection
 * from ConnectionPool and hands it back before returning, retrying or throwing. The result map is
 * passed with true to XMLDataUtility's a method, and that call's string is returned.
 */
package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FileReceiveDuplicateChecker {

	public String checkDuplicates(HashMap fileList) {
		HashMap result = new HashMap();
		// Control values are fetched with exact-case keys, while the skip test below ignores case.
		List dbhashList = queryReceivedFiles((String) fileList.get("\"TaskUID\""),
				(String) fileList.get("\"JobUID\""), (String) fileList.get("\"FileSourceUID\""));
		
		Iterator itr = fileList.keySet().iterator();
		while (itr.hasNext()) {
			String filepath = (String) itr.next();
			if (filepath.equalsIgnoreCase("\"taskuid\"") || filepath.equalsIgnoreCase("\"jobuid\"")
					|| filepath.equalsIgnoreCase("\"FileSourceUID\""))
				continue;
			// List.contains needs an exact match, case included, between the key and a logged file
			// name.
			if (dbhashList.contains(filepath))
				result.put(filepath, "duplicate");
			else
				result.put(filepath, "unique");
		}
		dbhashList.clear();
		dbhashList = null;
		return new XMLDataUtility().a(true, result);
	}

	public String checkDuplicatesFromXml(String xml) {
		return checkDuplicates(new XMLDataUtility().b(xml));
	}

	private List queryReceivedFiles(String taskUid, String jobUid, String fileSourceUid) {
		List toReturn = new ArrayList();
		ResultSet queryResult = null;
		String sql = null;
		// Retries every 2 seconds until a usable connection arrives. Interruption or an SQL error
		// ends the lookup with an exception.
		while (true) {
			JDBCAccess dbaccess = ConnectionPool.c().a(getClass());

			if (dbaccess.f()) {
				try {
					// quotes are doubled so the value stays inside the SQL literal
					sql = "SELECT ReceiveFileName FROM ReceiveFileLog " + "WHERE JobUID = '"
							+ String.valueOf(jobUid).replace("'", "''") + "'";
					// All logged names for the job are loaded into memory before any key is
					// compared.
					queryResult = dbaccess.b(sql);
					while (queryResult.next()) {
						toReturn.add(queryResult.getString(1));
					}
				} catch (SQLException sqlex) {
					JCSLog.c(FileReceiveDuplicateChecker.class, sqlex);
					throw new IllegalStateException(sqlex);
				} finally {
					ConnectionPool.c().a(getClass(), dbaccess);
				}
				// break runs only after the finally block has returned the connection, so one
				// successful attempt issues exactly one query.
				break;
			}

			// release the unusable connection before waiting for another one
			ConnectionPool.c().a(getClass(), dbaccess);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				JCSLog.c(2, getClass(), "Interrupted.");
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e1);
			}
		}

		return toReturn;
	}
	
}
