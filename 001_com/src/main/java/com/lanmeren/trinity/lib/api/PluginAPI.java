/*
 * Reads plugin rows through the plugin DAO, turns them into PluginDTOs with the inherited
 * converters, and decides whether plugin licenses are valid. isPluginLicenseValid sorts plugins by
 * whether they are licensed under a license group or under their own id. It fetches the licenses
 * for all those keys in one call to PluginLicenseAPI and checks each key through isPluginValid and
 * the license utility. The lookups by uid, name and type drop plugins whose joined LicenseKey is
 * blank. Each public method opens its own connection and closes it before returning.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.dao.ILicenseUtil;
import com.lanmeren.trinity.lib.db.IDBPlugin;
import com.lanmeren.trinity.lib.db.IDBPluginProperty;
import com.lanmeren.trinity.lib.db.impl.DBPluginProperty;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.PluginDTO;
import com.lanmeren.trinity.web.model.PluginLicenseDTO;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class PluginAPI extends AbstractAPI<PluginDTO>{
	
	@Autowired
	private IDBPlugin dbPlugin;
	
	@Autowired
	private PluginLicenseAPI pluginLicenseAPI;
	
	@Autowired
	private ILicenseUtil licenseUtil;
	
	/**
	 * Returns an entry only for ids whose license could be decided, as true or false. Ids with no
	 * plugin row, no matching license or a blank key are absent, because every id is first set to
	 * null and null entries are stripped at the end. Example: ids {A, B}, where A is in group G
	 * whose key is "*" and B has no license row, gives {A=true}.
	 */
	public Map<String, Boolean> isPluginLicenseValid(@NotEmpty Set<@NotBlank String> pluginIds) throws SQLException {
		Map<String, Boolean> results = new HashMap<>();
		for (String pluginid : pluginIds) {
			results.put(pluginid, null);
		}
		try(Connection connection = getConnection()) {
			List<Map<String, Object>> licenseGroupRecords = new ArrayList<>();
			Set<String> pluginLicenseIds = new HashSet<>();
			List<Map<String, Object>> records = new ArrayList<>();
			// A row with a licensegroup is licensed through its group, so the group name is
			// collected as the license lookup key. Any other row uses its own pluginid as the key.
			dbPlugin.getRecordsByPluginIds(connection, pluginIds)
				.forEach(record -> {
					String licenseGroup = (String) record.get("licensegroup");
					if (licenseGroup != null) {
						licenseGroupRecords.add(record);
						pluginLicenseIds.add(licenseGroup);
					}
					else {
						records.add(record);
						pluginLicenseIds.add((String) record.get("pluginid"));
					}
				});
			// Returning here keeps an empty set away from getPluginLicensesByPluginIds, whose
			// parameter is marked @NotEmpty.
			if (pluginLicenseIds.isEmpty()) {
				return results;
			}
			List<PluginLicenseDTO> pluginLicenses = pluginLicenseAPI.getPluginLicensesByPluginIds(pluginLicenseIds);
			records.forEach(record -> {
				String pluginId = (String) record.get("pluginid");
				// Matching ignores case and takes the first license found. The verdict is stored
				// under the license row's pluginid.
				Optional<PluginLicenseDTO> option = pluginLicenses.stream().filter(pl -> pl.getPluginid().equalsIgnoreCase(pluginId)).findFirst();
				if (option.isPresent()) {
					PluginLicenseDTO license = option.get();
					results.put(license.getPluginid(), isPluginValid(license.getPluginid(), license.getLicensekey()));
				}
			});
			licenseGroupRecords.forEach(record -> {
				String licenseGroup = (String) record.get("licensegroup");
				String pluginid = (String) record.get("pluginid");
				// A group member's license is found by its group name, but the verdict is stored
				// under the member's own pluginid. So every plugin in a group gets the group's
				// result.
				Optional<PluginLicenseDTO> option = pluginLicenses.stream().filter(pl -> pl.getPluginid().equalsIgnoreCase(licenseGroup)).findFirst();
				if (option.isPresent()) {
					PluginLicenseDTO license = option.get();
					results.put(pluginid, isPluginValid(license.getPluginid(), license.getLicensekey()));
				}
			});
			// Removes ids that are still null, meaning no license matched or the key was blank.
			Iterator<Map.Entry<String, Boolean>> it = results.entrySet().iterator();
			while(it.hasNext()) {
				if (it.next().getValue() == null) {
					it.remove();
				}
			}
			return results;
		}
	}
	
	public List<PluginDTO> getAll() throws SQLException {
		try(Connection connection = getConnection()) {
			return convertToDTOs(dbPlugin.getAll(connection));
		}
	}
	
	/**
	 * Returns null for a blank key, which marks the plugin as undecided so the caller drops it.
	 * The "*" wildcard is true without calling the license utility. Any other key is true only
	 * when validateLicense reports PluginStatus "OK".
	 */
	private Boolean isPluginValid(String id, String licenseKey) {
		if (StringUtils.isBlank(licenseKey)) {
			return null;
		}
		if ("*".equals(licenseKey)) {
			return true;
		}
		if("OK".equals(licenseUtil.validateLicense(id, licenseKey).get("PluginStatus"))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Loads one plugin joined to its license by uid. A missing or blank LicenseKey is treated like
	 * a missing row, so both cases throw JCSRuntimeException. The connection is closed in finally,
	 * and errors from closing are ignored.
	 */
	public PluginDTO getPluginByPluginUid(String pluginUid) throws SQLException{
		Map<String, Object> record = new HashMap<>();
		Connection conn = null;		
		try{			
			conn = getConnection();			
			dbPlugin.getRecordJoinLicenseById(conn, pluginUid, record);
			String license = (String) record.get("LicenseKey");
			if ((null == license) || (license.trim().equals("")))
			{
				record.clear();
			}
			if(record.size() <= 0){
				throw new JCSRuntimeException("Plugin does not exist!");
			}
		}finally{				
			if(conn != null){				
				try{
					conn.close();
				}
				catch(SQLException ex){					
				}
			}
		}	
		return convertToDTO(record);		
	}
	
	/**
	 * Works like the uid lookup, but matches on the plugin name.
	 */
	public PluginDTO getPluginByPluginName(String pluginName) throws SQLException{
		Map<String, Object> record = new HashMap<>();
		Connection conn = null;		
		try{			
			conn = getConnection();			
			dbPlugin.getRecordJoinLicenseByName(conn, pluginName, record);
			String license = (String) record.get("LicenseKey");
			if ((null == license) || (license.trim().equals("")))
			{
				record.clear();
			}
			
			if(record.size() <= 0){
				throw new JCSRuntimeException("Plugin does not exist!");
			}
		}finally{				
			if(conn != null){				
				try{
					conn.close();
				}
				catch(SQLException ex){					
				}
			}
		}	
		return convertToDTO(record);		
	}
	
	/**
	 * Upper-cases the type before querying and keeps only rows with a non-blank LicenseKey. If
	 * none qualify, the list is empty. A null type throws NullPointerException at toUpperCase.
	 */
	public List<PluginDTO> getPluginByType(String type) throws SQLException{
		List<PluginDTO> pluginsDto = new ArrayList<PluginDTO>();		
		Connection conn = null;		
		try{			
			conn = getConnection();			
			type = type.toUpperCase();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbPlugin.getRecordsJoinLicense(conn, type, records);
			for(Map<String, Object> record : records){				
				String license = (String) record.get("LicenseKey");
				if ((null != license) && (!license.trim().equals(""))){ 
					pluginsDto.add(convertToDTO(record));
				}
			}
		}finally{				
			if(conn != null){				
				try{
					conn.close();
				}
				catch(SQLException ex){					
				}
			}
		}		
		return pluginsDto;
	}
	
	@Deprecated
	public Map<String, Object> getPluginPropertyByUid(String pluginUid) throws SQLException{
		// Properties in this set are skipped when the map is built, so JDBC settings never appear
		// in the result.
		Set<String> HideProp = new HashSet<String>();
		//The following properties are confidential and are never exposed through the API
		HideProp.add("JDBC_DRIVER");
		HideProp.add("JDBC_URL");
		HideProp.add("JDBC_USERID");
		HideProp.add("JDBC_PASSWORD");
		
		Map<String, Object> retMap = new HashMap<String, Object>();		
		Connection conn = null;
		
		try{			
			IDBPluginProperty dbProperty = new DBPluginProperty();
			conn = getConnection();
			Vector<Map<String, Object>> readerAttrRecords = new Vector<Map<String, Object>>();
			dbProperty.getRecords(conn, pluginUid, readerAttrRecords);
			for(int i = 0; i < readerAttrRecords.size(); i++){
				Map<String, Object> m = readerAttrRecords.get(i);	
				String propname = (String) m.get("Property");
				if(!HideProp.contains(propname)){
					String defaultvalue = (String) m.get("DefaultValue");			
					String propoptions = (String) m.get("Options");
					Object propvalue = null;
					// The second character of Options marks a boolean property, so Options needs
					// at least two characters. With '1', DefaultValue goes through
					// Boolean.parseBoolean, where any value other than "true" (ignoring case)
					// becomes false. Otherwise the raw string is kept.
					if(propoptions.charAt(1) == '1'){
						propvalue = Boolean.parseBoolean(defaultvalue);
					}
					else{
						propvalue = defaultvalue;
					}
					retMap.put(propname, propvalue);
				}
			}			
		}finally{
			if(conn != null){				
				try{
					conn.close();
				}
				catch(SQLException ex){					
				}
			}
		}		
		return retMap;
	}
}
