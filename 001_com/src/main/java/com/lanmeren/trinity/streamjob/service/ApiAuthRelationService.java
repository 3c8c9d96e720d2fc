/*
 * Manages links between an api and an auth, where each link is keyed by the pair of an authuid and
 * an apiuid. Reads turn rows from IDBApiAuthRelation into DTOs through the converters inherited
 * from AbstractService. Writes first look up IDBApi and IDBApiAuth to confirm both ends exist,
 * then check the relation store for the pair. Single-item methods throw RuntimeException on the
 * first failed check. The batch methods instead drop failing entries from the caller's list and
 * write the rest. Every method works on the Connection passed in, so several calls can share one
 * connection.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.streamjob.db.IDBApiAuth;
import com.lanmeren.trinity.streamjob.db.IDBApiAuthRelation;
import com.lanmeren.trinity.streamjob.db.model.ApiAuthRelationDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiAuthRelationService extends AbstractService<ApiAuthRelationDTO> {
	
	private IDBApi dbApi;
	private IDBApiAuth dbApiAuth;
	private IDBApiAuthRelation dbApiAuthRelation;
	
	/**
	 * The three stores are held for the service's lifetime; the api and auth stores are used only
	 * for existence checks.
	 */
	public ApiAuthRelationService(IDBApi dbApi
			, IDBApiAuth dbApiAuth
			, IDBApiAuthRelation dbApiAuthRelation) {
		this.dbApi = dbApi;
		this.dbApiAuth = dbApiAuth;
		this.dbApiAuthRelation = dbApiAuthRelation;
	}
	
	/**
	 * Both uids must pass the UUID format check before any query runs; the argument order, authuid
	 * then apiuid, matches dbApiAuthRelation.get.
	 */
	public ApiAuthRelationDTO get(Connection con, String authuid, String apiuid) throws SQLException {
		
		if (!StrUtil.checkUUID(authuid)) throw new RuntimeException("Invalid authuid: " + authuid);
		if (!StrUtil.checkUUID(apiuid)) throw new RuntimeException("Invalid apiuid: " + apiuid);
		
		Map<String, Object> row = dbApiAuthRelation.get(con, authuid, apiuid);
		// An empty row map is how the store reports that no link exists for the pair.
		if (row.size() == 0) throw new RuntimeException("Auth relation does not exist.");
		return convertToDTO(row);
	}
	
	public List<ApiAuthRelationDTO> getAll(Connection con) throws SQLException {
		return convertToDTOs(dbApiAuthRelation.getAll(con));
	}
	
	/**
	 * The api is looked up first, so an unknown apiuid throws, while a known api with no links
	 * returns an empty list.
	 */
	public List<ApiAuthRelationDTO> getByApi(Connection con, String apiuid) throws SQLException {
		
		if (!StrUtil.checkUUID(apiuid)) throw new RuntimeException("Invalid apiuid: " + apiuid);
		if (dbApi.get(con, apiuid).size() == 0) throw new RuntimeException("Api does not exist.");

		return convertToDTOs(dbApiAuthRelation.getByApi(con, apiuid));
	}
	
	public List<ApiAuthRelationDTO> getByApis(Connection con, Set<String> apiuids) throws SQLException {
		
		// A null or empty set returns a new empty list without querying the store.
		if (apiuids == null || apiuids.size() == 0) return new ArrayList<>();
		return convertToDTOs(dbApiAuthRelation.getByApis(con, apiuids));
	}
	
	/**
	 * Mirrors getByApi: an unknown auth throws, while a known auth with no links gives an empty
	 * list.
	 */
	public List<ApiAuthRelationDTO> getByAuth(Connection con, String authuid) throws SQLException {
		
		if (!StrUtil.checkUUID(authuid)) throw new RuntimeException("Invalid authuid: " + authuid);
		if (dbApiAuth.get(con, authuid).size() == 0) throw new RuntimeException("Api auth does not exist.");
		
		return convertToDTOs(dbApiAuthRelation.getByAuth(con, authuid));
	}
	
	/**
	 * The checks run in order (api, then auth, then the pair), and the first one that fails throws
	 * before anything is inserted; the insert result is returned as is.
	 */
	public int add(Connection con, ApiAuthRelationDTO relation) throws SQLException {
		
		String apiuid = relation.getApiuid();
		String authuid = relation.getAuthuid();
		
		if (dbApi.get(con, apiuid).size() == 0) throw new RuntimeException("Api does not exist.");
		if (dbApiAuth.get(con, authuid).size() == 0) throw new RuntimeException("Api auth does not exist.");
		if (dbApiAuthRelation.get(con, authuid, apiuid).size() > 0) throw new RuntimeException("Auth relation has already existed.");
		
		return dbApiAuthRelation.insert(con, convertToRecord(relation, IDBApiAuthRelation.COLUMN_NAMES));
	}
	
	public int batchAdd(Connection con, List<ApiAuthRelationDTO> relations) throws SQLException {
		
		// Filters the caller's list in place. An entry is dropped when its api or auth is missing
		// or the pair is already linked. An SQLException is rethrown wrapped. Two equal
		// pairs in one list both pass, because nothing is inserted until filtering ends.
		relations.removeIf(relation -> {
			try {
				String apiuid = relation.getApiuid();
				String authuid = relation.getAuthuid();
				
				return (dbApi.get(con, apiuid).size() == 0
						|| dbApiAuth.get(con, authuid).size() == 0
						|| dbApiAuthRelation.get(con, authuid, apiuid).size() > 0);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		});
		// By this point the list holds only the entries that passed the filter; it is handed to
		// batchInsert even when it is empty.
		return dbApiAuthRelation.batchInsert(con, convertToRecords(relations, IDBApiAuthRelation.COLUMN_NAMES));
	}
	
	/**
	 * Same checks as add except the last, which is inverted: the link must already exist.
	 */
	public int edit(Connection con, ApiAuthRelationDTO relation) throws SQLException {
		
		String apiuid = relation.getApiuid();
		String authuid = relation.getAuthuid();
		
		if (dbApi.get(con, apiuid).size() == 0) throw new RuntimeException("Api does not exist.");		
		if (dbApiAuth.get(con, authuid).size() == 0) throw new RuntimeException("Api auth does not exist.");
		if (dbApiAuthRelation.get(con, authuid, apiuid).size() == 0) throw new RuntimeException("Auth relation does not exist.");
		
		return dbApiAuthRelation.update(con, convertToRecord(relation, IDBApiAuthRelation.COLUMN_NAMES));
	}
	
	public int batchEdit(Connection con, List<ApiAuthRelationDTO> relations) throws SQLException {
		
		// Same in-place filtering as batchAdd, but an entry is kept only when its link already
		// exists. An SQLException is rethrown wrapped; any other exception drops the entry.
		relations.removeIf(relation -> {
			try {
				String apiuid = relation.getApiuid();
				String authuid = relation.getAuthuid();
				
				return (dbApi.get(con, apiuid).size() == 0
						|| dbApiAuth.get(con, authuid).size() == 0
						|| dbApiAuthRelation.get(con, authuid, apiuid).size() == 0);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} catch (Exception e) {
				return true;
			}
		});
		// Only entries whose api, auth and link all exist reach batchUpdate.
		return dbApiAuthRelation.batchUpdate(con, convertToRecords(relations, IDBApiAuthRelation.COLUMN_NAMES));
	}
	
	/**
	 * There is no existence check, so removing a pair that is not linked is not an error; the
	 * caller gets whatever delete returns.
	 */
	public int remove(Connection con, String authuid, String apiuid) throws SQLException {
		
		if (!StrUtil.checkUUID(authuid)) throw new RuntimeException("Invalid authuid: " + authuid);
		if (!StrUtil.checkUUID(apiuid)) throw new RuntimeException("Invalid apiuid: " + apiuid);
		
		return dbApiAuthRelation.delete(con, authuid, apiuid);
	}
	
	public int batchRemove(Connection con, List<ApiAuthRelationDTO> relations) throws SQLException {
		// Entries are passed straight to batchDelete with no format or existence filtering.
		return dbApiAuthRelation.batchDelete(con, convertToRecords(relations, IDBApiAuthRelation.COLUMN_NAMES));
	}

	public int removeByApi(Connection con, String apiuid) throws SQLException {
		
		if (!StrUtil.checkUUID(apiuid)) throw new RuntimeException("Invalid apiuid: " + apiuid);
		// Removes every link of one api in one call; the uid is only checked for format.
		return dbApiAuthRelation.deleteByApi(con, apiuid);
	}

	public int removeByAuth(Connection con, String authuid) throws SQLException {
		
		if (!StrUtil.checkUUID(authuid)) throw new RuntimeException("Invalid authuid: " + authuid);
		// Counterpart of removeByApi for all the links of one auth.
		return dbApiAuthRelation.deleteByAuth(con, authuid);
	}
	
}
