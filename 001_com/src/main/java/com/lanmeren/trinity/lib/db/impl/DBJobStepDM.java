/*
 * Checks whether the XML text of any JobStepDM row contains a given connection uid.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobStepDM;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class DBJobStepDM extends com.lanmeren.trinity.db.impl.DBJobStepDM implements IDBJobStepDM {
	@Override
	public boolean checkConnectionExist(Connection con, String connectionUid)
			throws SQLException {
		// Returns false at once for null, or for any uid whose length is not 36, so no query runs
		// for malformed input.
		if (connectionUid==null) {
			return false;
		}
		if (connectionUid.length()==0 || connectionUid.length()!=36) {
			return false;
		}
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT EXISTS (")
			.append(" SELECT 1 FROM ")
			.append("JobStepDM")
			.append(" WHERE xmldata LIKE ? ")
			.append(")");

		// The % wildcards let LIKE match the uid anywhere in xmldata.
		String uid = "%" + connectionUid + "%";

		boolean exist = true;
		// Only "t", compared ignoring case, means found; null or any other text yields false.
		String rs = DBUtility.executeSystemFunction(con, sql.toString(), uid);
		if (!"t".equalsIgnoreCase(rs)) {
			exist = false;
		}
		return exist;
	} 
}
