/*
 * Queries the ReceiveFileLog table by task uid, by job uid, or by both, and deletes single entries
 * by their own uid. All statements are built through the injected StreamDBUtil's SQL builders and
 * run with bound parameters.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBReceiveFileLog;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBReceiveFileLog implements IDBReceiveFileLog {

    @Autowired
    private StreamDBUtil dbUtil;

	@Override
	public List<Map<String, Object>> getRecordsByTaskUID(Connection connection, String taskUID) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("ReceiveFileLog", COLUMN_NAMES);
        // Returns every log row for the task, whatever job it belongs to.
        builder.append(" WHERE TaskUID=?;");
        return dbUtil.executeSELECT(connection, builder.toString(), taskUID);
	}

	@Override
	public List<Map<String, Object>> getRecordsByJobUID(Connection connection, String jobUID) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("ReceiveFileLog", COLUMN_NAMES);
        builder.append(" WHERE JobUID=?;");
        return dbUtil.executeSELECT(connection, builder.toString(), jobUID);
	}

	@Override
	public List<Map<String, Object>> getRecordsByTaskUIDandJobUID(Connection connection, String taskUID, String jobUID) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("ReceiveFileLog", COLUMN_NAMES);
        // Both conditions must hold, so the result is the subset of the task's rows that also
        // belong to the job.
        builder.append(" WHERE TaskUID=? AND JobUID=?;");
        return dbUtil.executeSELECT(connection, builder.toString(), taskUID, jobUID);
	}

	@Override
	public boolean deleteRecordByReceiveFileLogUID(Connection connection, String receiveFileLogUID)
			throws SQLException {
		
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("ReceiveFileLog");
        builder.append(" WHERE ReceiveFileLogUID=?;");
        // executeUPDATE returns the number of rows the delete removed.
        int ret = dbUtil.executeUPDATE(connection, builder.toString(), receiveFileLogUID);
        // Only a count of exactly 1 means success. Deleting no row gives false, and so would
        // deleting more than one row under the same uid.
        if(ret == 1) {
        	return true;
        }
        return false;
	}

}
