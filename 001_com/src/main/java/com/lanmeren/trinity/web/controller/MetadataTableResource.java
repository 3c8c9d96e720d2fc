package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MetaLookupTableAPI;
import com.lanmeren.trinity.lib.api.MetaTableAPI;
import com.lanmeren.trinity.lib.api.MetadataTableAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MetaTableDTO;
import com.lanmeren.trinity.web.model.MetadataTableDTO;
import com.lanmeren.trinity.web.model.MetadataTableLayoutDTO;
import com.lanmeren.trinity.web.model.RemoteTableDTO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * This web controller class will act as web interface for managing metadata
 * tables. And it will provide below features:
 * 
 * 1). Creating table(s) as meta data object.
 * 
 * 2). Updating existing meta table object.
 * 
 * 3). Removing meta table.
 * 
 * 4). Visiting meta table by meta table uid.
 * 
 * 5). Visiting meta tables by meta database uid.
 * 
 * 6). Visiting meta lookup tables.
 * 
 * 7). Visiting meta tables by last update time.
 * 
 * 8). Listing database/remote tables based on provided remote database record
 * information.
 * 
 * 9). Importing remote table(s) as meta table records.
 * 
 * 10). Visiting local/remote layout information.
 * 
 * 11). Visiting diff local/remote layout information.
 * 
 * @see com.lanmeren.trinity.lib.api.MetadataTableAPI for more details about how
 *      to manage metadata table and layouts.
 * 
 */
@Secured(value = { "ROLE_USER" })
@AuditingType(targetType = "MetaTable")
@RestController
@RequestMapping(path = "/metadata-table-resource", produces = { "application/json", "application/xml" })
public class MetadataTableResource {

	private MetadataTableAPI tableAPI = new MetadataTableAPI();

	@Autowired 
	private MetaLookupTableAPI metaLookupTableAPI;

	@Autowired
	private MetaTableAPI metaTableAPI;

	/**
	 * Sets an empty list of disallowed fields on the binder.
	 */
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[] {});
	}

	/**
	 * Lists the remote tables of a database.
	 * 
	 * @param databaseUid , the UID for the database.
	 * @param prefix      , the filter to list database or remote tables. It may
	 *                    be left out; a missing prefix, "null" or "..." is
	 *                    treated as an empty filter.
	 * @return ResponseEntity containing the remote tables.
	 */
	@GetMapping(path = { "/list-remote-tables/{databaseUid}/{prefix}", "/list-remote-tables/{databaseUid}" })
	public ResponseEntity<?> listRemoteTables(@PathVariable("databaseUid") String databaseUid,
			@PathVariable(required = false, name = "prefix") String prefix) throws SQLException {
		if (null == prefix || prefix.trim().equals("null") || prefix.equals("...")) {
			prefix = "";
		}
		return ResponseEntity.ok(tableAPI.listRemoteTables(databaseUid, prefix, null));
	}

	/**
	 * Lists the remote tables of a database, matching the prefix ignoring case.
	 * A missing prefix, "null" or "..." is treated as an empty filter.
	 */
	@GetMapping(path = { "/list-remote-tables-ignorecase/{databaseUid}/{prefix}","/list-remote-tables-ignorecase/{databaseUid}" })
	public ResponseEntity<?> listRemoteTablesIgnoreCase(@PathVariable("databaseUid") String databaseUid,
			@PathVariable(required = false, name = "prefix") String prefix) throws SQLException {
		if (null == prefix || prefix.trim().equals("null") || prefix.equals("...")) {
			prefix = "";
		}
		return ResponseEntity.ok(tableAPI.listRemoteTables(databaseUid, prefix, true));
	}
	
	/**
	 * Lists the remote tables of a Notes database.
	 *
	 * @param databaseUid , the UID for the database.
	 * @param prefix      , the filter to list database or remote tables. It may
	 *                    be left out; a missing prefix, "null" or "..." is
	 *                    treated as an empty filter.
	 * @param notesType   , the Notes type.
	 * @return ResponseEntity containing the remote tables.
	 */
	@GetMapping(path = { "/list-remote-tables-for-notes/{databaseUid}/{prefix}/{notesType}", "/list-remote-tables-for-notes/{databaseUid}/{notesType}" })
	public ResponseEntity<?> listRemoteTablesForNotes(@PathVariable("databaseUid") String databaseUid,
			@PathVariable(required = false, name = "prefix") String prefix,
			@PathVariable("notesType") String notesType
	) throws SQLException {
		if (null == prefix || prefix.trim().equals("null") || prefix.equals("...")) {
			prefix = "";
		}
		return ResponseEntity.ok(tableAPI.listRemoteSchemeForNotes(databaseUid, prefix, notesType));
	}

	/**
	 * Imports remote tables.
	 * 
	 * @param databaseUid : the UID for the database.
	 * @param remotesDto  : the remote tables to import, sent as JSON or XML.
	 * @see com.lanmeren.trinity.web.model.RemoteTableDTO
	 * @return ResponseEntity with the HTML-encoded result of the import.
	 */
	@Auditing(action = Action.Add, level = Level.MIDDLE, parameterUid = "${p1}", parameterDescription = "Import tables [${p2}]")
	@PostMapping(path = "/import-tables/{databaseUid}", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> importTables(@PathVariable String databaseUid,
			@RequestBody List<RemoteTableDTO> remotesDto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(tableAPI.importTables(databaseUid, remotesDto)));
	}

	@Auditing(action = Action.Add, level = Level.MIDDLE, parameterUid = "${p1}", parameterDescription = "Import tables for notes, NoteType [${p2}], Tables [${p3}]")
	@PostMapping(path = "/import-tables-for-notes/{databaseUid}/{notestype}", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> importTablesForNotes(@PathVariable("databaseUid") String databaseUid,
			@PathVariable("notestype") String notesType, @RequestBody List<RemoteTableDTO> remotesDto
	) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(tableAPI.importTablesForNotes(databaseUid, notesType, remotesDto)));
	}

	@Auditing(action = Action.Add, level = Level.MIDDLE, parameterUid = "${p1}", parameterDescription = "Import tables for sap [${p2}]")
	@PostMapping(path = "/import-tables-for-sap/{databaseUid}", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> importTablesForSap(@PathVariable String databaseUid,
	                                        @RequestBody List<RemoteTableDTO> remotesDto
	) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(tableAPI.importTablesForSap(databaseUid,remotesDto)));
	}
	
	/**
	 * Creates a table.
	 * 
	 * @param tableDto , the MetadataTableDTO object sent in the request body as
	 *                 JSON or XML.
	 * @return ResponseEntity with the result of the creation.
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.metatableuid}", parameterDescription = "${p1.metatablename}")
	@PostMapping(path = "/create-table", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createTable(@RequestBody MetadataTableDTO tableDto) throws SQLException {
		return ResponseEntity.ok(tableAPI.createTable(tableDto));
	}

	/**
	 * Edits a table.
	 * 
	 * @param tableDto , the MetadataTableDTO object sent in the request body as
	 *                 JSON or XML.
	 * @return ResponseEntity with the HTML-encoded result of the edit.
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.metatableuid}", parameterDescription = "${p1.metatablename}")
	@PostMapping(path = "/edit-table", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editTable(@RequestBody MetadataTableDTO tableDto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(tableAPI.editTable(tableDto)));
	}

	/**
	 * Removes a table.
	 * 
	 * @param tableUid , the UID for the table.
	 * @return ResponseEntity with the result of the removal.
	 */
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}")
	@GetMapping(path = "/remove-table/{tableUid}")
	public ResponseEntity<?> removeTable(@PathVariable String tableUid) throws SQLException {
		return ResponseEntity.ok(tableAPI.removeTable(tableUid));
	}

	/**
	 * Views a table by table uid.
	 * 
	 * @param tableUid , the UID for the table.
	 * @return ResponseEntity containing the table.
	 * @see com.lanmeren.trinity.web.model.MetadataTableDTO
	 */
	@GetMapping(path = "/visit-table-by-tableuid/{tableUid}")
	public ResponseEntity<?> visitTableByTBUid(@PathVariable String tableUid) throws SQLException {
		return ResponseEntity.ok(tableAPI.getTableByTableUid(tableUid));
	}

	/**
	 * Views a table by table name and database uid.
	 * 
	 * @param tableName , the name of table.
	 * @param dbuid     , the database uid of table.
	 * @return ResponseEntity containing the table.
	 * @see com.lanmeren.trinity.web.model.MetadataTableDTO
	 */
	@GetMapping(path = "/visit-table-by-name-and-dbuid/{tableName}/{dbuid}")
	public ResponseEntity<?> visitTableByNameAndDBuid(@PathVariable("tableName") String tableName,
			@PathVariable("dbuid") String dbuid) throws SQLException {
		return ResponseEntity.ok(tableAPI.getTableByNameAndDBUid(tableName, dbuid));
	}

	/**
	 * Views all tables by database uid.
	 * 
	 * @param databaseUid , the UID for the database.
	 * @return ResponseEntity containing the tables.
	 * @see com.lanmeren.trinity.web.model.MetadataTableDTO
	 */
	@GetMapping(path = "/visit-tables-by-databaseuid/{databaseUid}")
	public ResponseEntity<?> visitTablesByDBUid(@PathVariable String databaseUid) throws SQLException {
		return ResponseEntity.ok(tableAPI.getTablesByDBUid(databaseUid));
	}

	/**
	 * Views all tables of a database updated within a period.
	 * 
	 * @param databaseUid   , the UID for the database.
	 * @param startDateTime , the time period start time
	 * @param endDateTime   , the time period end time
	 * @return ResponseEntity containing the tables.
	 * @see com.lanmeren.trinity.web.model.MetadataTableDTO
	 */
	@GetMapping(path = "/visit-tables-by-updatetime/{databaseUid}/{startDateTime}/{endDateTime}")
	public ResponseEntity<?> visitTablesByUpdateTime(@PathVariable("databaseUid") String databaseUid,
			@PathVariable("startDateTime") String startDateTime, @PathVariable("endDateTime") String endDateTime)
			throws SQLException {
		return ResponseEntity.ok(tableAPI.getTablesByUpdateTime(databaseUid, startDateTime, endDateTime));
	}

	/**
	 * Views local-layout by database uid and table name.
	 * 
	 * @param databaseUid , the UID for the database.
	 * @param tableName   , table name.
	 * @return ResponseEntity containing the layouts.
	 * @see com.lanmeren.trinity.web.model.MetadataTableLayoutDTO
	 */
	@GetMapping(path = "/visit-local-layout/{databaseUid}/{tableName}")
	public ResponseEntity<?> visitLocalLayout(@PathVariable("databaseUid") String databaseUid,
			@PathVariable("tableName") String tableName) throws SQLException {
		return ResponseEntity.ok(tableAPI.getLocalLayout(databaseUid, tableName));
	}

	/**
	 * Views local-layout diff by database uid and table name.
	 * 
	 * @param databaseUid , the UID for the database.
	 * @param tableName   , table name.
	 * @return ResponseEntity containing the layouts.
	 * @see com.lanmeren.trinity.web.model.MetadataTableLayoutDTO
	 */
	@GetMapping(path = "/visit-local-layout-diff/{databaseUid}/{tableName}")
	public ResponseEntity<?> visitLocalLayoutDiff(@PathVariable("databaseUid") String databaseUid,
			@PathVariable("tableName") String tableName) throws SQLException {
		return ResponseEntity.ok(tableAPI.getLocalLayoutDiff(databaseUid, tableName));
	}

	/**
	 * Views remote-layout by database uid and table name.
	 * 
	 * @param databaseUid , the UID for the database.
	 * @param tableName   , table name.
	 * @return ResponseEntity containing the layouts.
	 * @see com.lanmeren.trinity.web.model.MetadataTableLayoutDTO
	 */
	@GetMapping(path = "/visit-remote-layout/{databaseUid}/{tableName}")
	public ResponseEntity<?> visitRemoteLayout(@PathVariable("databaseUid") String databaseUid,
			@PathVariable("tableName") String tableName) throws SQLException {
		return ResponseEntity.ok(tableAPI.getRemoteLayouts(databaseUid, tableName));
	}

	@GetMapping(path = "/visit-remote-layout-for-sap/{databaseUid}/{tableName}")
	public ResponseEntity<?> visitRemoteLayoutForSAP(@PathVariable("databaseUid") String databaseUid,
	                                           @PathVariable("tableName") String tableName) throws SQLException {
		return ResponseEntity.ok(tableAPI.getRemoteLayoutForSAP(databaseUid, tableName));
	}

	@GetMapping(path = "/visit-remote-layout-for-notes/{databaseUid}/{tableName}")
	public ResponseEntity<?> visitRemoteLayoutForNotes(@PathVariable("databaseUid") String databaseUid,
	                                             @PathVariable("tableName") String tableName) throws SQLException {
		return ResponseEntity.ok(tableAPI.getRemoteLayoutForNotes(databaseUid, tableName));
	}

	/**
	 * Views remote-layout diff by database uid and table name.
	 * 
	 * @param databaseUid , the UID for the database.
	 * @param tableName   , table name.
	 * @return ResponseEntity containing the layouts.
	 * @see com.lanmeren.trinity.web.model.MetadataTableLayoutDTO
	 */
	@GetMapping(path = "/visit-remote-layout-diff/{databaseUid}/{tableName}")
	public ResponseEntity<?> visitRemoteLayoutDiff(@PathVariable("databaseUid") String databaseUid,
			@PathVariable("tableName") String tableName) throws SQLException {
		return ResponseEntity.ok(tableAPI.getRemoteLayoutDiff(databaseUid, tableName));
	}

	/**
	 * Views remote-layout diff by database uid and table name, keeping only the
	 * layouts whose compare flag is "1".
	 * 
	 * @param databaseUid , the UID for the database.
	 * @param tableName   , table name.
	 * @return ResponseEntity containing the differing layouts.
	 * @see com.lanmeren.trinity.web.model.MetadataTableLayoutDTO
	 */
	@GetMapping(path = "/visit-remote-layout-only-diff/{databaseUid}/{tableName}")
	public ResponseEntity<?> visitRemoteLayoutOnlyDiff(@PathVariable("databaseUid") String databaseUid,
			@PathVariable("tableName") String tableName) throws SQLException {
		List<MetadataTableLayoutDTO> layoutsDto = new ArrayList<MetadataTableLayoutDTO>();
		List<MetadataTableLayoutDTO> _layoutsDto = tableAPI.getRemoteLayoutDiff(databaseUid, tableName);
		for (MetadataTableLayoutDTO _layoutDto : _layoutsDto) {
			if (null != _layoutDto.compare_flag && _layoutDto.compare_flag.trim().equals("1")) {
				layoutsDto.add(_layoutDto);
			}
		}
		return ResponseEntity.ok(layoutsDto);
	}

	/***** Meta Table *****/
	/**
	 * retrieve all meta lookup table
	 */
	@Deprecated
	@GetMapping(path = "/visit-all-lookup-table")
	public ResponseEntity<?> visitAllLookupTable() throws SQLException {
		return ResponseEntity.ok(metaLookupTableAPI.getAllMetaLookupTable());
	}

	/**
	 * retrieve all meta lookup table by database uid
	 * 
	 * @param metadatabaseuid , the database uid in String format
	 */
	@Deprecated
	@GetMapping(path = "/visit-lookup-table-by-metadatabaseuid")
	public ResponseEntity<?> visitLookupTableByMetaDatabaseUID(@RequestParam(name = "metadatabaseuid") String metadatabaseuid)
			throws SQLException {
		return ResponseEntity.ok(metaLookupTableAPI.getMetaLookupTablebyMetaDatabaseUID(metadatabaseuid));
	}

	/**
	 * Return meta table objects by meta database uid
	 * 
	 * @param metadatabaseuid
	 * @return List of meta tables in the database
	 * @throws SQLException - Exceptions when executing data-fetch.
	 */
	@GetMapping(path = "/visit-meta-tables-by-metadatabaseuid")
	public ResponseEntity<?> visitMetaTablesByMetaDatabaseUID(@RequestParam(name = "metadatabaseuid") String metadatabaseuid)
			throws SQLException {
		return ResponseEntity.ok(metaTableAPI.getMetaTablesByMetaDatabseUID(metadatabaseuid));
	}

	/**
	 * Return single meta table object by its meta table uid.
	 *
	 * @param metatableuid
	 * @return Single meta table object.
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-meta-table-by-metatableuid/{metatableuid}")
	public ResponseEntity<?> visitMetaTableByMetaTableUID(@PathVariable(name = "metatableuid") String metatableuid)
			throws SQLException {
		return ResponseEntity.ok(metaTableAPI.getMetaTableByMetaTableUID(metatableuid));
	}

	/**
	 * Create a meta table from its dto.
	 * @param dto
	 * @throws SQLException
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.metatableuid}", parameterDescription = "${p1.metatablename}")
	@PostMapping(path = "/create-meta-table", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createMetaTable(@RequestBody MetaTableDTO dto) throws SQLException {
		return ResponseEntity.ok(metaTableAPI.createMetaTable(dto));
	}

	/**
	 * Update meta table's properties by given meta-table object dto.
	 * @param dto
	 * @return HTML-encoded result of the update.
	 * @throws SQLException
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.metatableuid}", parameterDescription = "${p1.metatablename}")
	@PostMapping(path = "/edit-meta-table", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editMetaTable(@RequestBody MetaTableDTO dto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(metaTableAPI.editMetaTable(dto)));
	}

	/**
	 * Remove meta table by meta-table-uid.
	 * @param tableUid
	 * @throws SQLException
	 */
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}")
	@DeleteMapping(path = "/remove-meta-table/{tableUid}")
	public ResponseEntity<?> removeMetaTable(@PathVariable("tableUid") String tableUid) throws SQLException {
		return ResponseEntity.ok(metaTableAPI.removeMetaTable(tableUid));
	}

	/**
	 * Delete meta tables by meta-database-uid
	 * @param metadatabaseuid
	 * @throws SQLException - Any database exceptions while deleting records.
	 */
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}")
	@DeleteMapping(path = "/remove-meta-table-by-metadatabaseuid")
	public ResponseEntity<?> removeMetaTableByMetaDatabaseUID(@RequestParam(name = "metadatabaseuid") String metadatabaseuid)
			throws SQLException {
		return ResponseEntity.ok(metaTableAPI.removeMetaTableByMetaDatabaseUID(metadatabaseuid));
	}

}
