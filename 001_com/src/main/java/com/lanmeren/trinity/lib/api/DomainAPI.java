/*
 * Creates, edits, removes and reads domains. Each domain is stored as a domain row plus one
 * TD-BULKLOAD resource row and any number of variable rows, all keyed by DomainUID. Every public
 * method opens its own connection from ConnectionUtil and closes it in finally, ignoring close
 * errors, so the existence checks called inside create, edit and remove run on separate
 * connections. Domain names other than the exact string "Default" are upper-cased on write and
 * lookup. Reads return the domain with its variable list, but the resource value is not read back.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBDomain;
import com.lanmeren.trinity.lib.db.IDBDomainResource;
import com.lanmeren.trinity.lib.db.IDBDomainVariable;
import com.lanmeren.trinity.lib.db.impl.DBDomain;
import com.lanmeren.trinity.lib.db.impl.DBDomainResource;
import com.lanmeren.trinity.lib.db.impl.DBDomainVariable;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DomainDTO;
import com.lanmeren.trinity.web.model.DomainVariableDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.springframework.stereotype.Service;

@Service
public class DomainAPI {
	
	/**
	 * Validates the DTO, inserts the domain row, then its resource row, then its variables, and
	 * returns the new random UUID. The DTO is updated in place with the uid and the normalised
	 * name, so the caller sees them even if a later step throws. Variable inserts that fail are
	 * swallowed, so a bad variable never aborts creation.
	 */
	public String createDomain(DomainDTO domainDto) throws SQLException {
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try{
			String domainname = domainDto.name;
			if(null==domainname || domainname.length()<=0)
				throw new JCSRuntimeException("Domain Name can not be empty!");
			// Only the exact string "Default" keeps its case; "sales" becomes "SALES" and
			// "default" becomes "DEFAULT".
			if(!domainname.equals("Default"))
				domainname = domainname.toUpperCase();
			String description = domainDto.description;
			if(null==description)
				description = "";
			String resource_value = domainDto.resource_value;
			if(null==resource_value)
				resource_value = "1";
			List<DomainVariableDTO> list = domainDto.variableList;
			
			Map<String, Object> domainRecord = new HashMap<String, Object>();
			domainRecord.put("DomainUID", newUid);
			domainRecord.put("Name", domainname);
			domainRecord.put("Description", description);
			
			domainDto.domainuid = newUid;
			domainDto.name = domainname;
			
			IDBDomain dbDomain = new DBDomain();
			conn = ConnectionUtil.getConnection();
			// The duplicate check runs on the normalised name, which isDomainNameExisting
			// normalises the same way, so "sales" collides with a stored "SALES".
			if(isDomainNameExisting(domainname))
				throw new JCSRuntimeException("Duplicate Domain Name!");
			int ret = dbDomain.insert(conn, domainRecord);
			if(ret<1){
				throw new JCSRuntimeException("Create Domain fail!");
			}
			
			IDBDomainResource dbResource = new DBDomainResource();
			Map<String, Object> resourceRecord = new HashMap<String, Object>();
			resourceRecord.put("DomainUID", newUid);
			resourceRecord.put("ResourceName", "TD-BULKLOAD");
			resourceRecord.put("ResourceValue", resource_value);
			// The resource insert result is not checked; the domain row already exists at this
			// point.
			dbResource.insert(conn, resourceRecord);
			
			if(null!=list){
				for(DomainVariableDTO each : list){
					String variablename = each.variablename;
					// Blank or null names are skipped silently, as are names that
					// isDomainVariableNameExisting already finds for this domain.
					if(null==variablename || variablename.trim().length()<1)
						continue;
					if(isDomainVariableNameExisting(newUid, variablename))
						continue;
					
					String variablevalue = each.variablevalue;
					
					IDBDomainVariable dbVar = new DBDomainVariable();
					Map<String, Object> varRecord = new HashMap<String, Object>();
					varRecord.put("DomainUID", newUid);
					varRecord.put("VariableName", variablename);
					varRecord.put("VariableValue", variablevalue);
					try{
						dbVar.insert(conn, varRecord);
					}catch(Exception e){
					}
				}
			}
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		return newUid;
	}
	
	/**
	 * Updates the name and description of an existing domain, then replaces its resource row and
	 * returns the uid. The variables are replaced only when variableList is non-null: a null list
	 * leaves the stored variables untouched, while an empty list deletes them all.
	 */
	public String editDomain(String domainuid, DomainDTO domainDto) throws SQLException {
		Connection conn = null;
		try{
			if(null==domainuid)
				throw new JCSRuntimeException("Domain Uid can not be empty!");
			String domainname = domainDto.name;
			if(null==domainname || domainname.length()<=0)
				throw new JCSRuntimeException("Domain Name can not be empty!");
			if(!domainname.equals("Default"))
				domainname = domainname.toUpperCase();
			String description = domainDto.description;
			if(null==description)
				description = "";
			String resource_value = domainDto.resource_value;
			if(null==resource_value)
				resource_value = "1";
			List<DomainVariableDTO> list = domainDto.variableList;
			
			IDBDomain dbDomain = new DBDomain();
			
			conn = ConnectionUtil.getConnection();
			Map<String, Object> domainRecord = new HashMap<String, Object>();
			// Loading the row first proves the uid exists and keeps any other columns in the map
			// that is passed to update.
			dbDomain.getRecord(conn, domainuid, domainRecord);
			if(domainRecord.size()<1){
				throw new JCSRuntimeException("Domain Uid does not exist!");
			}
			String oldName = (String) domainRecord.get("Name");
			domainRecord.put("Name", domainname);
			domainRecord.put("Description", description);
			
			domainDto.domainuid = domainuid;
			domainDto.name = domainname;
			
			// The duplicate check is skipped when the name only changes case, e.g. "Sales" to
			// "SALES", since the existing row with that name is this domain itself.
			if(!oldName.equalsIgnoreCase(domainname)){
				if(isDomainNameExisting(domainname)){
					throw new JCSRuntimeException("Duplicate Domain Name!");
				}
			}

			int ret = dbDomain.update(conn, domainuid, domainRecord);
			if(ret<1){
				throw new JCSRuntimeException("This Domain Uid does not exist!");
			}
			
			// replace the resource record
			IDBDomainResource dbResource = new DBDomainResource();
			try{
				// Delete errors are ignored so that a domain without a resource row still gets one
				// inserted below.
				dbResource.delete(conn, domainuid);
			}catch(Exception e){
			}
			Map<String, Object> resourceRecord = new HashMap<String, Object>();
			resourceRecord.put("DomainUID", domainuid);
			resourceRecord.put("ResourceName", "TD-BULKLOAD");
			resourceRecord.put("ResourceValue", resource_value);
			dbResource.insert(conn, resourceRecord);
			
			if(null!=list){
				// replace all variables with the given list
				IDBDomainVariable dbVar = new DBDomainVariable();
				try{
					// Old variables are deleted before the loop, so the existence check below only
					// sees names inserted earlier from this same list.
					dbVar.delete(conn, domainuid);
				}catch(Exception e){
				}
				
				for(DomainVariableDTO each : list){
					String variablename = each.variablename;
					if(null==variablename || variablename.trim().length()<1)
						continue;
					if(isDomainVariableNameExisting(domainuid, variablename))
						continue;
					
					String variablevalue = each.variablevalue;
					
					Map<String, Object> varRecord = new HashMap<String, Object>();
					varRecord.put("DomainUID", domainuid);
					varRecord.put("VariableName", variablename);
					varRecord.put("VariableValue", variablevalue);
					try{
						dbVar.insert(conn, varRecord);
					}catch(Exception e){
						// Unlike createDomain, an insert failure here aborts the edit. By then the
						// old variables are already deleted and any earlier names in the list
						// already inserted.
						throw new JCSRuntimeException("Edit Domain Variable fail! " + e.getMessage());
					}
				}
			}
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		return domainuid;
	}
	
	/**
	 * Refuses a domain that is referenced by a job, then deletes the domain row; only when a row
	 * was removed does it delete the variables and the resource row. Both child deletes share one
	 * try, so if the variable delete throws, the resource delete is skipped and the error is
	 * ignored.
	 */
	public String removeDomain(String domainUid) throws SQLException {
		Connection conn = null;
		try{
			if(null==domainUid)
				throw new JCSRuntimeException("Domain Uid can not be empty!");
			IDBDomain dbDomain = new DBDomain();
			IDBDomainVariable dbVar = new DBDomainVariable();
			IDBDomainResource dbResource = new DBDomainResource();
			
			conn = ConnectionUtil.getConnection();
			// The reference check comes before the delete so that a referenced domain is left
			// entirely intact.
			if(isReferenceJob(domainUid)){
				throw new JCSRuntimeException("Referenceing by job");
			}
			int ret = dbDomain.delete(conn, domainUid);
			if(ret<1){
				throw new JCSRuntimeException("This Domain Uid does not exist!");
			}else{
				try{
					dbVar.delete(conn, domainUid);
					dbResource.delete(conn, domainUid);
				}catch(Exception e){
				}
			}
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		return "Remove Domain success.";
	}

	/**
	 * Throws when no domain row has the uid; otherwise fills variableList from the variable rows
	 * keyed by the stored DomainUID.
	 */
	public DomainDTO getDomainByDomainUid(String domainUid) throws SQLException {
		DomainDTO domainDto = null;
		
		Connection conn = null;
		try {
			IDBDomain dbDomain = new DBDomain();
			IDBDomainVariable dbDomainVar = new DBDomainVariable();
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> record = new HashMap<String, Object>();
			dbDomain.getRecord(conn, domainUid, record);
			if (record.size() <= 0) {
				throw new JCSRuntimeException("Domain does not exist!");
			}
			
			domainDto = convertDomainToDTO(record);
			
			Vector<Map<String, Object>> domainVarRecords = new Vector<Map<String, Object>>();
			dbDomainVar.getRecordsByUID(conn, domainDto.domainuid, domainVarRecords);
			List<DomainVariableDTO> domainVarList = new ArrayList<DomainVariableDTO>();
			for (Map<String, Object> domainVarRecord : domainVarRecords) {
				domainVarList.add(convertDomainVarToDTO(domainVarRecord));
			}
			domainDto.variableList = domainVarList;
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
				}
		}

		return domainDto;
	}

	public DomainDTO getDomainByDomainName(String domainName) throws SQLException {
		
		DomainDTO domainDto = null;
		
		Connection conn = null;
		try{
			IDBDomain dbDomain = new DBDomain();
			IDBDomainVariable dbDomainVar = new DBDomainVariable();
			conn = ConnectionUtil.getConnection();
			
			// Normalisation mirrors createDomain, but the "Default" test trims while the lookup
			// uses the name as passed. A null name throws NullPointerException.
			if(!domainName.trim().equals("Default"))
				domainName = domainName.toUpperCase();
			
			Map<String, Object> record = new HashMap<String, Object>();
			dbDomain.getRecordByName(conn, domainName, record);
			if (record.size() <= 0) {
				throw new JCSRuntimeException("Domain does not exist!");
			}
			
			domainDto = convertDomainToDTO(record);
			
			Vector<Map<String, Object>> domainVarRecords = new Vector<Map<String, Object>>();
			dbDomainVar.getRecordsByUID(conn, domainDto.domainuid, domainVarRecords);
			List<DomainVariableDTO> domainVarList = new ArrayList<DomainVariableDTO>();
			for (Map<String, Object> domainVarRecord : domainVarRecords) {
				domainVarList.add(convertDomainVarToDTO(domainVarRecord));
			}
			domainDto.variableList = domainVarList;
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		
		return domainDto;
	}

	/**
	 * Runs one variable query per domain on the shared connection, so n domains cost n+1 queries;
	 * an empty table gives an empty list.
	 */
	public List<DomainDTO> getAllDomains() throws SQLException {
		List<DomainDTO> domainsDto = new ArrayList<DomainDTO>();

		Connection conn = null;
		try {
			IDBDomain dbDomain = new DBDomain();
			IDBDomainVariable dbDomainVar = new DBDomainVariable();
			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbDomain.getRecords(conn, records);
			for (Map<String, Object> record : records) {
				
				DomainDTO domainDto = convertDomainToDTO(record);
				Vector<Map<String, Object>> domainVarRecords = new Vector<Map<String, Object>>();
				dbDomainVar.getRecordsByUID(conn, domainDto.domainuid, domainVarRecords);
				List<DomainVariableDTO> domainVarList = new ArrayList<DomainVariableDTO>();
				for (Map<String, Object> domainVarRecord : domainVarRecords) {
					domainVarList.add(convertDomainVarToDTO(domainVarRecord));
				}
				domainDto.variableList = domainVarList;
				domainsDto.add(domainDto);
			}
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
				}
		}
		
		return domainsDto;
	}
	
	public boolean isDomainNameExisting(String domainName) throws SQLException {
		boolean ret = false;
		
		Connection conn = null;
		try{
			IDBDomain dbDomain = new DBDomain();
			conn = ConnectionUtil.getConnection();
			
			// Normalises the same way createDomain does, so the check compares against the stored
			// form.
			if(!domainName.equals("Default"))
				domainName = domainName.toUpperCase();
			ret = dbDomain.isNameExisting(conn, domainName);
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		return ret;
	}
	
	public boolean isDomainVariableNameExisting(String domainUid,
			String domainVariableName) throws SQLException {
		boolean ret = false;
		
		Connection conn = null;
		try{
			IDBDomainVariable dbVar = new DBDomainVariable();
			conn = ConnectionUtil.getConnection();
			
			// Only the name is upper-cased; the uid is passed as given.
			domainVariableName = domainVariableName.toUpperCase();
			ret = dbVar.isNameExisting(conn, domainUid, domainVariableName);
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		
		return ret;
	}
	
	/**
	 * Delegates to the DB layer's isReferenceJob on a connection of its own; removeDomain relies
	 * on it to block deletion.
	 */
	public boolean isReferenceJob(
			String uid) throws SQLException {
		boolean ret = false;
		
		Connection conn = null;
		try{
			IDBDomain dbDomain = new DBDomain();
			conn = ConnectionUtil.getConnection();
			
			ret = dbDomain.isReferenceJob(conn, uid);
		}finally{
			if(conn!=null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		return ret;
	}

	/**
	 * Maps the three domain columns; resource_value and variableList are not set here and are left
	 * for the caller to fill.
	 */
	private DomainDTO convertDomainToDTO(Map<String, Object> domain) {
		DomainDTO domainDto = new DomainDTO();
		domainDto.domainuid = (String) domain.get("DomainUID");
		domainDto.name = (String) domain.get("Name");
		domainDto.description = (String) domain.get("Description");
		return domainDto;
	}

	private DomainVariableDTO convertDomainVarToDTO(Map<String, Object> domainVar) {
		DomainVariableDTO domainVarDto = new DomainVariableDTO();
		domainVarDto.domainuid = (String) domainVar.get("DomainUID");
		domainVarDto.variablename = (String) domainVar.get("VariableName");
		domainVarDto.variablevalue = (String) domainVar.get("VariableValue");
		return domainVarDto;
	}
}
