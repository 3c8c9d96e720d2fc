/*
 * Adds one boolean check by job uid, checkConnectionExist, with the same signature as in
 * IDBJobStep.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBJobStepDM extends com.lanmeren.trinity.db.IDBJobStepDM{

	public boolean checkConnectionExist(Connection dbConnection, String jobUid) throws SQLException;

}
