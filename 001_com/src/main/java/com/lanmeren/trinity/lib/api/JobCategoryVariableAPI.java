/*
 * Adds, removes and reads the variables attached to a job category. Each public method opens its
 * own connection through ConnectionUtil and closes it in a finally block, ignoring any error from
 * the close. Records go through DBJobCategoryVariable as maps keyed CategoryUID, VariableName and
 * VariableValue, and add also uses DBJobCategory to check that the category exists. Variable names
 * are upper-cased before each lookup, insert and delete by name. Add and remove report the names
 * they changed as one "/"-joined string.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJobCategory;
import com.lanmeren.trinity.lib.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.lib.db.impl.DBJobCategory;
import com.lanmeren.trinity.lib.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobCategoryVariableDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JobCategoryVariableAPI {
	
	/**
	 * Inserts only new variables and skips, without error, any entry whose uid or name is null,
	 * whose category is unknown, or whose name already exists under that category. For example,
	 * given [a=1, B=2] where A is already stored, only B is inserted and "B" is returned. An empty
	 * string means nothing was inserted.
	 */
	public String addVariablesToCategory(List<JobCategoryVariableDTO> varsDto) throws SQLException{
		if(null == varsDto || varsDto.size() < 1) {
			throw new JCSRuntimeException("Variable List can not be empty!");
		}
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBJobCategoryVariable dbVar = new DBJobCategoryVariable();
			IDBJobCategory dbCategory = new DBJobCategory();
			conn  = ConnectionUtil.getConnection();
			for(JobCategoryVariableDTO varDto : varsDto) {
				String categoryuid = varDto.categoryuid;
				String varname = varDto.variablename;
				String varvalue = varDto.variablevalue;
				// Category existence is checked once for each entry, on the same connection used
				// for the inserts.
				if(null != categoryuid && dbCategory.isUidExisting(conn, categoryuid)) {
					if(null != varname) {
						varname = varname.toUpperCase();
						Map<String, Object> record = new HashMap<>();
						// getRecord fills the passed map, and an empty map afterwards means no row
						// matched.
						dbVar.getRecord(conn, categoryuid, varname, record);
						if(record.size() > 0) {
							//ignore existing one.
							continue;
						}else {
							// A missing value is stored as an empty string.
							if(null == varvalue) {
								varvalue="";
							}
							Map<String, Object> varRecord = new HashMap<>();
							varRecord.put("CategoryUID", categoryuid);
							varRecord.put("VariableName", varname);
							varRecord.put("VariableValue", varvalue);
							int ret = dbVar.insert(conn, varRecord);
							// A name is reported only when the insert says at least one row was
							// written.
							if(ret > 0) {
								retMsg.append(varname+"/");
							}							
						}
					}
				}
			}
		}finally {
			// A close failure is swallowed so it cannot replace the method's result or an
			// exception already thrown from the loop.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		//remove last  "/" marker
		if(retMsgStr.length()>0) {
			// Drops the trailing separator, so "A/B/" becomes "A/B".
			retMsgStr = retMsgStr.substring(0,retMsgStr.length()-1);
		}
		return retMsgStr;
	}
	
	/**
	 * Deletes each named variable. Entries with a null uid or name are skipped, and the category's
	 * existence is not checked. The result lists only the names whose delete removed a row, so
	 * names that were never stored are left out of it.
	 */
	public String removeVariablesFromCategory(List<JobCategoryVariableDTO> varsDto) throws SQLException{
		if(null == varsDto || varsDto.size() < 1) {
			throw new JCSRuntimeException("Variable List can not be empty!");
		}
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBJobCategoryVariable dbVar = new DBJobCategoryVariable();
			conn  = ConnectionUtil.getConnection();
			for(JobCategoryVariableDTO varDto : varsDto) {
				String categoryuid = varDto.categoryuid;
				String varname = varDto.variablename;
				if(null != categoryuid && null != varname) {
					varname = varname.toUpperCase();
					int ret = dbVar.delete(conn, categoryuid, varname);
					if(ret > 0) {
						retMsg.append(varname+"/");
					}
				}
			}
		}finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		String retMsgStr = retMsg.toString();
		//remove last  "/" marker
		if(retMsgStr.length()>0) {
			retMsgStr = retMsgStr.substring(0,retMsgStr.length()-1);
		}		
		return retMsgStr;
	}
	
	/**
	 * Like add and remove, this upper-cases varName to match the stored form. Throws if either
	 * argument is null or no row matches.
	 */
	public JobCategoryVariableDTO getVarByCategoryUidAndVarName(String categoryUid, String varName) throws SQLException{
		// This placeholder is always either replaced by the converted record or abandoned by a
		// throw.
		JobCategoryVariableDTO varDto = new JobCategoryVariableDTO();
		Connection conn = null;
		try {
			// The argument checks run inside the try while conn is still null, so the finally
			// block has nothing to close.
			if(null == categoryUid) {
				throw new JCSRuntimeException("Category Uid can not be empty!");
			}
			if(null == varName) {
				throw new JCSRuntimeException("Variable Name can not be empty!");
			}
			IDBJobCategoryVariable dbVar = new DBJobCategoryVariable();
			conn  = ConnectionUtil.getConnection();
			Map<String, Object> record = new HashMap<>();
			dbVar.getRecord(conn, categoryUid, varName.toUpperCase(), record);
			if(record.size() > 0) {
				varDto = convertToJobCategoryVariableDTO(record);
			}else {
				throw new JCSRuntimeException("Job Category Variable does not exist!");
			}			
		}finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return varDto;		
	}
	
	/**
	 * Returns every variable stored for the uid and an empty list when none match. The uid is not
	 * checked here.
	 */
	public List<JobCategoryVariableDTO> getVarByCategoryUid(String categoryUid) throws SQLException{
		List<JobCategoryVariableDTO> varsDto = new ArrayList<>();
		Connection conn = null;
		try {
			IDBJobCategoryVariable dbVar = new DBJobCategoryVariable();
			conn  = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<>();
			dbVar.getRecordsByUID(conn, categoryUid, records);
			for(Map<String, Object> record : records) {
				varsDto.add(convertToJobCategoryVariableDTO(record));
			}
		}finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return varsDto;		
	}
	
	/**
	 * Each column is cast to String, so a missing key gives a null field and a non-String value
	 * throws ClassCastException.
	 */
	private JobCategoryVariableDTO convertToJobCategoryVariableDTO(Map<String, Object> record) {
		JobCategoryVariableDTO varDto = new JobCategoryVariableDTO();
		varDto.categoryuid = (String)record.get("CategoryUID");
		varDto.variablename = (String)record.get("VariableName");
		varDto.variablevalue = (String)record.get("VariableValue");
		
		return varDto;		
	}
}
