/*
 * Looks up the help row for one plugin in help.streamjobpluginhelp by pluginid. The query runs on
 * a connection from getConnection() that is closed afterwards. Failures become JCSRuntimeException
 * carrying the stack trace text.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.IDBStreamJobPluginHelp;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.StreamJobPluginHelpDTO;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStreamJobPluginHelp extends AbstractAPI<StreamJobPluginHelpDTO> implements IDBStreamJobPluginHelp {


	@Autowired
	private StreamDBUtil dbUtil;
	
	@Override
	public Map<String, Object> getRecord(String pluginid) throws JCSRuntimeException {
		
		StringBuilder builder = dbUtil.getSelectSQLBuilder("help.streamjobpluginhelp", PLUGINHELP_COLUMN_NAMES);
		builder.append(" WHERE pluginid = ? ");
		
		try (Connection con = getConnection()) {
			List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(), pluginid);
			// Only the first matching row is returned; no match gives an empty map rather than
			// null, so callers test isEmpty().
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch (Exception e) {
			throw new JCSRuntimeException("Get pluginHelp failed! " + LogHelper.getInstance().getStackTrace(e));
		}
	}

	
}
