/*
 * Reads plugin properties from streamjob.pluginproperty, either for one plugin or for all plugins
 * at once. Both methods return every matching row as column maps and open and close their own
 * connection. Failures are rethrown as JCSRuntimeException with the stack trace appended.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.IDBStreamJobPluginProperty;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.StreamJobPluginPropertyDTO;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStreamJobPluginProperty extends AbstractAPI<StreamJobPluginPropertyDTO> implements IDBStreamJobPluginProperty {


	@Autowired
	private StreamDBUtil dbUtil;
	
	
	@Override
	public List<Map<String, Object>> getRecordsById(String pluginid) throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.pluginproperty", PLUGINPROPERTY_COLUMN_NAMES);
		builder.append(" WHERE pluginid = ? ");
		
		try (Connection con = getConnection()) {
			// A plugin can have many property rows, so the whole list is returned rather than just
			// the first row.
			return dbUtil.executeSELECT(con, builder.toString(), pluginid);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get pluginProperties failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.pluginproperty", PLUGINPROPERTY_COLUMN_NAMES);
		// Sorting by pluginid and then Seq keeps each plugin's properties together and in
		// sequence, so callers can group them in a single pass.
		builder.append(" ORDER BY pluginid, Seq ");
		
		try (Connection con = getConnection()) {
			return dbUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new JCSRuntimeException("Get all pluginProperties failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}
	
}
