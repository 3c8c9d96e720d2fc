/*
 * Adds, removes and reads the variables stored against business entities, mapping between DTOs and
 * the Map-based records that the DB helpers take and fill. Every public method gets its own
 * connection from ConnectionUtil and closes it in finally, ignoring close errors, so the existence
 * checks called from inside addVariablesToEntity run on connections of their own. Variable names
 * are upper-cased before every insert, delete and lookup by name, so callers may pass any case.
 * The two batch methods report success as the changed names joined with "/".
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBBusEntity;
import com.lanmeren.trinity.lib.db.IDBBusEntityVariable;
import com.lanmeren.trinity.lib.db.impl.DBBusEntity;
import com.lanmeren.trinity.lib.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.BusEntityVariableDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BusEntityVariableAPI {

	/**
	 * Inserts one row per usable DTO and returns the upper-cased names that were inserted, e.g.
	 * "A/B". An entry is skipped rather than rejected when its uid is null or names no existing
	 * entity, when its name is null, or when the entity already has that name. A null value is
	 * stored as given, and only a null or empty list throws.
	 */
	public String addVariablesToEntity(List<BusEntityVariableDTO> varsDto) throws SQLException {
		if(null==varsDto || varsDto.size()<1)
			throw new JCSRuntimeException("Variable List can not be empty!");
		
		StringBuffer retMsg = new StringBuffer("");
		
		Connection conn = null;
		try{
			IDBBusEntityVariable dbVar = new DBBusEntityVariable();
			conn = ConnectionUtil.getConnection();
			
			for(BusEntityVariableDTO varDto : varsDto){
				String entityuid = varDto.busentityuid;
				String varname = varDto.variablename;
				String varvalue = varDto.variablevalue;
				// The null test comes first so isEntityUidExisting is never called with null.
				if(null==entityuid || !isEntityUidExisting(entityuid))
					continue;
				if(null==varname)
					continue;
				varname = varname.toUpperCase();
				// Checking after upper-casing lets "abc" collide with a stored "ABC".
				if(isEntityVariableNameExisting(entityuid, varname))
					continue;
				
				Map<String, Object> varRecord = new HashMap<String, Object>();
				varRecord.put("BusEntityUID", entityuid);
				varRecord.put("VariableName", varname);
				varRecord.put("VariableValue", varvalue);
				int ret = dbVar.insert(conn, varRecord);
				// Only rows the insert reports as written go into the result, so the returned
				// string can list fewer names than were passed.
				if(ret > 0)
					retMsg.append(varname+"/");
			}
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		
		// strip the trailing separator
		String retMsgStr = retMsg.toString();
		// A non-empty buffer ends in "/", so "A/B/" becomes "A/B". An empty buffer is returned
		// as "".
		if(retMsgStr.length()>0){
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}
	
	/**
	 * Deletes each named variable and returns the upper-cased names whose delete removed at least
	 * one row, joined with "/". Entries with a null uid or name are skipped. The entity itself is
	 * not checked, so an unknown uid deletes nothing and its name is left out of the result.
	 */
	public String removeVariablesFromEntity(List<BusEntityVariableDTO> varsDto) throws SQLException {
		if(null==varsDto || varsDto.size()<1)
			throw new JCSRuntimeException("Variable List can not be empty!");
		
		StringBuffer retMsg = new StringBuffer("");
		
		Connection conn = null;
		try{
			IDBBusEntityVariable dbVar = new DBBusEntityVariable();
			conn = ConnectionUtil.getConnection();
			
			for(BusEntityVariableDTO varDto:varsDto){
				String entityuid = varDto.busentityuid;
				String varname = varDto.variablename;
				if(null==entityuid)
					continue;
				if(null==varname)
					continue;
				varname = varname.toUpperCase();
				
				int ret = dbVar.deleteByEntityUidAndVarName(conn, entityuid, varname);
				if(ret > 0)
					retMsg.append(varname+"/");
			}
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		
		String retMsgStr = retMsg.toString();
		if(retMsgStr.length()>0){
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}
	
	/**
	 * Returns one variable. A null uid or name throws, and so does a missing row. The name is
	 * upper-cased before the lookup to match the stored form.
	 */
	public BusEntityVariableDTO getVarByEntityUidAndVarName(String entityUid, String varName) throws SQLException {
		BusEntityVariableDTO varDto = new BusEntityVariableDTO();
		
		Connection conn = null;
		try{
			if(null==entityUid)
				throw new JCSRuntimeException("Entity Uid can not be empty!");
			if(null==varName)
				throw new JCSRuntimeException("Variable Name can not be empty!");

			IDBBusEntityVariable dbVar = new DBBusEntityVariable();
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> record = new HashMap<String, Object>();
			dbVar.getRecordByEntityUIDAndVariableName(conn, entityUid, varName.toUpperCase(), record);
			// The record is converted before the size check, so on a missing row the empty DTO is
			// discarded by the throw.
			varDto = convertToBusEntityVariableDTO(record);
			if(record.size()<=0){
				throw new JCSRuntimeException("Entity Variable does not exist!");
			}
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		return varDto;
	}
	
	/**
	 * Returns all variables of the entity, or an empty list when it has none; the uid is passed
	 * through unchecked and unnormalised.
	 */
	public List<BusEntityVariableDTO> getVarByEntityUid(String entityUid) throws SQLException {
		List<BusEntityVariableDTO> varsDto = new ArrayList<BusEntityVariableDTO>();
		
		Connection conn = null;
		try{
			IDBBusEntityVariable dbVar = new DBBusEntityVariable();
			conn = ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> records = new Vector<Map<String,Object>>();
			dbVar.getRecordsByUID(conn, entityUid, records);
			for(Map<String, Object> record : records){
				varsDto.add(convertToBusEntityVariableDTO(record));
			}
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		return varsDto;
	}

	/**
	 * Upper-cases the name the same way the insert path does before asking the DB layer; a null
	 * name throws NullPointerException here.
	 */
	public boolean isEntityVariableNameExisting(String entityUid,
			String entityVariableName) throws SQLException {
		boolean ret = false;
		
		Connection conn = null;
		try{
			IDBBusEntityVariable dbVar = new DBBusEntityVariable();
			conn = ConnectionUtil.getConnection();
			
			entityVariableName = entityVariableName.toUpperCase();
			ret = dbVar.isNameExisting(conn, entityUid, entityVariableName);
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		
		return ret;
	}
	
	public boolean isEntityUidExisting(String entityUid)
			throws SQLException {
		boolean ret = false;
		
		Connection conn = null;
		try{
			IDBBusEntity dbEntity = new DBBusEntity();
			conn = ConnectionUtil.getConnection();
			
			ret = dbEntity.isUidExisting(conn, entityUid);
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		
		return ret;
	}

	/**
	 * Copies the three columns by their record keys; any key absent from the map leaves that DTO
	 * field null.
	 */
	private BusEntityVariableDTO convertToBusEntityVariableDTO(Map<String, Object> record) {
		BusEntityVariableDTO varDto = new BusEntityVariableDTO();
		varDto.busentityuid = (String) record.get("BusEntityUID");
		varDto.variablename = (String) record.get("VariableName");
		varDto.variablevalue = (String) record.get("VariableValue");
		return varDto;
	}
}
