/*
 * Keeps auth records whose names must be non-empty and unique. add and batchAdd write a fresh
 * random UUID into each DTO as its authuid before inserting, so any uid the caller supplied is
 * replaced. Edits may keep the current name but may not rename to one that is already in use.
 * Removal is refused while any row in IDBApiAuthRelation still references the auth, so those links
 * must be removed first, for example through ApiAuthRelationService.removeByAuth. Batch variants
 * filter the caller's collection in place and write only the entries that survive.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBApiAuth;
import com.lanmeren.trinity.streamjob.db.IDBApiAuthRelation;
import com.lanmeren.trinity.streamjob.db.model.ApiAuthDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiAuthService extends AbstractService<ApiAuthDTO> {
	
	private IDBApiAuth dbApiAuth;
	private IDBApiAuthRelation dbApiAuthRelation;
	
	public ApiAuthService(IDBApiAuth dbApiAuth
			, IDBApiAuthRelation dbApiAuthRelation) {
		
		this.dbApiAuth = dbApiAuth;
		this.dbApiAuthRelation = dbApiAuthRelation;
	}
	
	/**
	 * The uid format is checked before the query, and an empty row means the auth does not exist.
	 */
	public ApiAuthDTO get(Connection con, String authuid) throws SQLException {
		
		if (!StrUtil.checkUUID(authuid)) throw new RuntimeException("Invalid authuid: " + authuid);
		
		Map<String, Object> row = dbApiAuth.get(con, authuid);
		if (row.size() == 0) throw new RuntimeException("Api auth does not exist.");
		return convertToDTO(row);
	}

	/**
	 * The name is not validated; a blank or unknown name simply finds no row and throws.
	 */
	public ApiAuthDTO getByName(Connection con, String authname) throws SQLException {
		
		Map<String, Object> row = dbApiAuth.getByName(con, authname);
		if (row.size() == 0) throw new RuntimeException("Api auth does not exist.");
		return convertToDTO(row);
	}

	public List<ApiAuthDTO> getAll(Connection con) throws SQLException {
		return convertToDTOs(dbApiAuth.getAll(con));
	}
	
	public List<ApiAuthDTO> get(Connection con, Set<String> authuids) throws SQLException {
		
		// A null or empty set short-circuits to a new empty list with no query.
		if (authuids == null || authuids.size() == 0) return new ArrayList<>();
		return convertToDTOs(dbApiAuth.get(con, authuids));
	}
	
	public List<ApiAuthDTO> getByType(Connection con, String authtype) throws SQLException {
		
		// A blank type is rejected with an exception rather than returning an empty list.
		if (StrUtil.isBlank(authtype)) throw new RuntimeException("Invalid auth type: " + authtype);
		
		return convertToDTOs(dbApiAuth.getByType(con, authtype));
	}
	
	public List<ApiAuthDTO> getByTypes(Connection con, Set<String> authtypes) throws SQLException {
		
		if (authtypes == null || authtypes.size() == 0) return new ArrayList<>();
		
		return convertToDTOs(dbApiAuth.getByTypes(con, authtypes));
	}
	
	public List<ApiAuthDTO> getByAuthValue(Connection con, String authvalue) throws SQLException {
		
		if (StrUtil.isBlank(authvalue)) throw new RuntimeException("Invalid auth value: " + authvalue);
		
		return convertToDTOs(dbApiAuth.getByAuthValue(con, authvalue));
	}
	
	public String add(Connection con, ApiAuthDTO apiAuth) throws SQLException {

		String name = apiAuth.getAuthname();
		// Uniqueness is checked against the store only, so the name must be non-null and non-empty
		// before that lookup.
		if (name == null || name.length() == 0) throw new RuntimeException("Invalid auth name: " + name);
		if (dbApiAuth.isNameExisting(con, name)) throw new RuntimeException("Duplicate auth name: " + name);
		
		// The uid is written into the caller's DTO, so after the call the caller's object carries
		// the same uid that is returned.
		apiAuth.setAuthuid(UUID.randomUUID().toString());
		dbApiAuth.insert(con, convertToRecord(apiAuth, IDBApiAuth.COLUMN_NAMES));
		
		return apiAuth.getAuthuid();
	}
	
	public int batchAdd(Connection con, List<ApiAuthDTO> apiAuthes) throws SQLException {

		// Filters the caller's list in place, dropping blank, already used or repeated names. An
		// SQLException is rethrown wrapped.
		Set<String> seenNames = new HashSet<>();
		apiAuthes.removeIf(apiAuth -> {
			try {
				String name = apiAuth.getAuthname();
				// Because of short-circuiting, seenNames.add runs only for names that passed the
				// earlier tests, and the first occurrence wins. For example, ["a","a","b"] with
				// none stored keeps the first "a" and "b".
				return (name == null || name.length() == 0 || dbApiAuth.isNameExisting(con, name) || !seenNames.add(name));
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}		
		});

		// Uids are assigned after filtering, so dropped entries are left unchanged.
		apiAuthes.forEach(apiAuth -> apiAuth.setAuthuid(UUID.randomUUID().toString()));
		return dbApiAuth.batchInsert(con, convertToRecords(apiAuthes, IDBApiAuth.COLUMN_NAMES));
	}

	public int edit(Connection con, ApiAuthDTO apiAuth) throws SQLException {
		
		if (!StrUtil.checkUUID(apiAuth.getAuthuid())) throw new RuntimeException("Invalid authuid: " + apiAuth.getAuthuid());
		
		// The stored row supplies the current name, read from its "authname" column.
		Map<String, Object> origin = dbApiAuth.get(con, apiAuth.getAuthuid());
		if (origin.size() == 0) throw new RuntimeException("Api auth does not exist.");
		String oldName = (String) origin.get("authname");
		String newName = apiAuth.getAuthname();
		
		if (newName == null || newName.length() == 0) throw new RuntimeException("Invalid auth name: " + newName);
		// Keeping the same name skips the lookup, so a record never collides with itself. For
		// example, old "x" and new "x" passes, while new "y" throws if "y" is stored.
		if (!(oldName.equals(newName)) && dbApiAuth.isNameExisting(con, newName)) throw new RuntimeException("Duplicate auth name: " + newName);
		
		return dbApiAuth.update(con, convertToRecord(apiAuth, IDBApiAuth.COLUMN_NAMES));
	}
	
	public int batchEdit(Connection con, List<ApiAuthDTO> apiAuthes) throws SQLException {
		
		Set<String> seenNames = new HashSet<>();
		apiAuthes.removeIf(apiAuth -> {
			try {
				// An entry is dropped when its row is missing, its uid is malformed, its name is
				// blank, or it renames to a name already in use or repeated in the list.
				Map<String, Object> origin = dbApiAuth.get(con, apiAuth.getAuthuid());
				if (origin.size() == 0) return true;
				
				String oldName = (String) origin.get("authname");
				String newName = apiAuth.getAuthname();
				
				return (!StrUtil.checkUUID(apiAuth.getAuthuid())
						|| newName == null || newName.length() == 0
						|| (!(oldName.equals(newName)) && dbApiAuth.isNameExisting(con, newName)) || !seenNames.add(newName));
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		});
		
		return dbApiAuth.batchUpdate(con, convertToRecords(apiAuthes, IDBApiAuth.COLUMN_NAMES));
	}
	
	public int remove(Connection con, String authuid) throws SQLException {
		
		if (!StrUtil.checkUUID(authuid)) throw new RuntimeException("Invalid authuid: " + authuid);
		
		// Any single relation row for this auth blocks the delete.
		List<Map<String, Object>> rows = dbApiAuthRelation.getByAuth(con, authuid);
		
		if (rows.size() > 0) throw new RuntimeException("This auth is still being applied, remove failed.");
		return dbApiAuth.delete(con, authuid);
	}
	
	public int batchRemove(Connection con, Set<String> authuids) throws SQLException {
		
		// Filters the caller's set in place, dropping malformed uids and auths still linked to an
		// api. An SQLException is rethrown wrapped.
		authuids.removeIf(authuid -> {
			try {
				if (!StrUtil.checkUUID(authuid)) return true;
				return dbApiAuthRelation.getByAuth(con, authuid).size() > 0;
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		});
		// The set now holds only well-formed uids with no relations, and it is passed to
		// batchDelete even when it is empty.
		return dbApiAuth.batchDelete(con, authuids);
	}
	
	public boolean isNameExisting(Connection con, String authname) throws SQLException {
		
		// A blank name throws instead of returning false, which differs from the blank-name
		// handling in add.
		if (StrUtil.isBlank(authname)) throw new RuntimeException("Invalid auth name: " + authname);
		return dbApiAuth.isNameExisting(con, authname);
	}
	
}
