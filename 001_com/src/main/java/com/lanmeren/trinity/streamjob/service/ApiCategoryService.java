/*
 * Manages api categories: lookup by uid or name, creation with a generated uid and a unique
 * non-empty name, and update under the same rename rule used for auths. A category can be removed
 * only while no api row refers to it, which is checked through IDBApi. isCategoryExisting accepts
 * any uid starting with STREAMAPI, in any case, without a lookup, and checks other uids against
 * the category store.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBApiCategory;
import com.lanmeren.trinity.streamjob.db.model.ApiCategoryDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ApiCategoryService extends AbstractService<ApiCategoryDTO> {
	
	private IDBApi dbApi;
	private IDBApiCategory dbApiCategory;
	
	public ApiCategoryService(IDBApi dbApi
			, IDBApiCategory dbApiCategory) {
		this.dbApi = dbApi;
		this.dbApiCategory = dbApiCategory;
	}

	public ApiCategoryDTO get(Connection con, String categoryuid) throws SQLException {
		
		if (!StrUtil.checkUUID(categoryuid)) throw new RuntimeException("Invalid categoryuid: " + categoryuid);
		
		Map<String, Object> row = dbApiCategory.get(con, categoryuid);
		if (row.size() == 0) throw new RuntimeException("Api category does not exist.");
		return convertToDTO(row);
	}
	
	public ApiCategoryDTO getByName(Connection con, String categoryname) throws SQLException {
		
		// The name is not validated; an empty row for a blank or unknown name throws.
		Map<String, Object> row = dbApiCategory.getByName(con, categoryname);
		if (row.size() == 0) throw new RuntimeException("Api category does not exist.");
		return convertToDTO(row);
	}
	
	public List<ApiCategoryDTO> getAll(Connection con) throws SQLException {
		return convertToDTOs(dbApiCategory.getAll(con));
	}
	
	public String add(Connection con, ApiCategoryDTO apiCategory) throws SQLException {
		
		String name = apiCategory.getCategoryname();
		if (name == null || name.length() == 0) throw new RuntimeException("Invalid categoryname: " + name);
		if (dbApiCategory.isNameExisting(con, name)) throw new RuntimeException("Duplicate categoryname: " + name);
		
		// Any uid already in the DTO is overwritten with a fresh random UUID, and the same value
		// is returned.
		apiCategory.setCategoryuid(UUID.randomUUID().toString());
		dbApiCategory.insert(con, convertToRecord(apiCategory, IDBApiCategory.COLUMN_NAMES));
		
		return apiCategory.getCategoryuid();
	}
	
	public int update(Connection con, ApiCategoryDTO apiCategory) throws SQLException {
		
		if (!StrUtil.checkUUID(apiCategory.getCategoryuid())) throw new RuntimeException("Invalid categoryuid: " + apiCategory.getCategoryuid());
		Map<String, Object> origin = dbApiCategory.get(con, apiCategory.getCategoryuid());
		if (origin.size() == 0) throw new RuntimeException("Api category does not exist.");
		
		String oldName = (String) origin.get("categoryname");
		String newName = apiCategory.getCategoryname();
		
		if (newName == null || newName.length() == 0) throw new RuntimeException("Invalid categoryname: " + newName);
		// Same rule as auth edits: an unchanged name skips the uniqueness lookup, and a rename to
		// a stored name throws.
		if (!(oldName.equals(newName)) && dbApiCategory.isNameExisting(con, newName)) throw new RuntimeException("Duplicate categoryname: " + newName);
		
		return dbApiCategory.update(con, convertToRecord(apiCategory, IDBApiCategory.COLUMN_NAMES));
	}
	
	public int remove(Connection con, String categoryuid) throws SQLException {
	
		// Apis are looked up by this category uid; one or more matches blocks the delete.
		List<Map<String, Object>> registeredApiRows = dbApi.getByCategory(con, categoryuid);
		
		if (registeredApiRows.size() > 0) throw new RuntimeException("There is at least one api under this category, remove failed.");
		return dbApiCategory.delete(con, categoryuid);
	}
	
	public boolean isCategoryExisting(Connection con, String categoryuid) throws SQLException {
		// Locale.ENGLISH keeps the upper-casing independent of the default locale. For example,
		// "streamApi1" returns true with no query, and a null uid throws NullPointerException.
		return (categoryuid.toUpperCase(Locale.ENGLISH).startsWith("STREAMAPI")) || (dbApiCategory.get(con, categoryuid).size() > 0);
	}

}
