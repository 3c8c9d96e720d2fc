package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MetaDatabaseAPI;
import com.lanmeren.trinity.lib.api.MetadataDatabaseAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MetaDatabaseDTO;
import com.lanmeren.trinity.web.model.MetadataDatabaseDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.util.MultiValueMap;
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
 * databases. and it will provide below features:
 * 
 * 1). Creating database connection as database.
 * 
 * 2). Updating database connection as database.
 * 
 * 3). Removing database record programmatically.
 * 
 * 4). Visiting database by primary key.
 * 
 * 5). Visiting databases by database name.
 * 
 * 6). Visiting all databases.
 * 
 * 7). Testing database connectivity.
 * 
 * 8). Managing meta database objects.
 * 
 * @see com.lanmeren.trinity.lib.api.MetadataDatabaseAPI for more details about
 *      how to manage metadata database.
 * 
 * */
@Secured(value = { "ROLE_USER" })
@AuditingType(targetType = "MetadataDatabase")
@RestController
@RequestMapping(path = "/metadata-database-resource", produces = { "application/json", "application/xml" })
public class MetadataDatabaseResource {

	private MetadataDatabaseAPI metadbAPI = new MetadataDatabaseAPI();

	@Autowired
	private MetaDatabaseAPI metaDatabaseAPI;

	/**
	 * Sets an empty list of disallowed fields on the binder.
	 */
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[] {});
	}

	/**
	 * Creates a new database.
	 * 
	 * @param metadbDto , the MetadataDatabaseDTO object sent in the request
	 *                  body as JSON or XML.
	 * @return ResponseEntity with the result of the creation.
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.metadatabaseuid}", parameterDescription = "${p1.metadatabasename}")
	@PostMapping(path = "/create-database", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createDatabase(@RequestBody MetadataDatabaseDTO metadbDto) throws SQLException {
		return ResponseEntity.ok(metadbAPI.createDatabase(metadbDto));
	}

	/**
	 * This method will support traditional form based submit.
	 * 
	 * @param formParams , The input values will come from user's input form
	 *                     based on application/x-www-form-urlencoded.
	 * @return ResponseEntity with the result of the creation.
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "${p1.getFirst('metadatabasename')}")
	@PostMapping(path = "/create-database", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> createDatabase(@RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		MetadataDatabaseDTO metadbDto = convertParamToDatabaseDTO(formParams);
		return ResponseEntity.ok(metadbAPI.createDatabase(metadbDto));
	}

	/**
	 * Edits a database.
	 * 
	 * @param databaseUid , the UID for the database.
	 * @param metadbDto   , the MetadataDatabaseDTO object sent in the request
	 *                    body as JSON or XML.
	 * @return ResponseEntity with the HTML-encoded result of the edit.
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.metadatabasename}")
	@PostMapping(path = "/edit-database/{databaseUid}", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editDatabase(@PathVariable String databaseUid, @RequestBody MetadataDatabaseDTO metadbDto)
			throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(metadbAPI.editDatabase(databaseUid, metadbDto)));
	}

	/**
	 * Edits a database from a traditional form based submit.
	 * 
	 * @param databaseUid , the UID for the database.
	 * @param formParams  , The input values based on
	 *                    application/x-www-form-urlencoded.
	 * @return ResponseEntity with the HTML-encoded result of the edit.
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.getFirst('metadatabasename')}")
	@PostMapping(path = "/edit-database/{databaseUid}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> editDatabase(@PathVariable String databaseUid,
			@RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		MetadataDatabaseDTO metadbDto = convertParamToDatabaseDTO(formParams);
		return ResponseEntity.ok(Encode.forHtml(metadbAPI.editDatabase(databaseUid, metadbDto)));
	}

	/**
	 * Removes a database.
	 * 
	 * @param databaseUid , the UID for the database.
	 * @return ResponseEntity with the result of the removal.
	 */
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}")
	@GetMapping(path = "/remove-database/{databaseUid}")
	public ResponseEntity<?> removeDatabase(@PathVariable String databaseUid) throws SQLException {
		return ResponseEntity.ok(metadbAPI.removeDatabase(databaseUid));
	}

	/**
	 * Views a database by database uid.
	 * 
	 * @param databaseUid , the UID for the database.
	 * @return ResponseEntity containing the database.
	 * @see com.lanmeren.trinity.web.model.MetadataDatabaseDTO
	 */
	@GetMapping(path = "/visit-database-by-databaseuid/{databaseUid}")
	public ResponseEntity<?> visitDatabaseByDBUid(@PathVariable String databaseUid) throws SQLException {
		return ResponseEntity.ok(metadbAPI.getDatabaseByDBUid(databaseUid));
	}

	/**
	 * Views databases by database name.
	 * 
	 * @param databaseName , the Database Name for the databases.
	 * @return ResponseEntity containing the matching databases.
	 * @see com.lanmeren.trinity.web.model.MetadataDatabaseDTO
	 */
	@GetMapping(path = "/visit-databases-by-databasename/{databaseName}")
	public ResponseEntity<?> visitDatabasesByDBName(@PathVariable String databaseName) throws SQLException {
		return ResponseEntity.ok(metadbAPI.getDatabasesByDBName(databaseName));
	}

	/**
	 * Views all databases.
	 * 
	 * @return ResponseEntity containing all databases.
	 * @see com.lanmeren.trinity.web.model.MetadataDatabaseDTO
	 */
	@GetMapping(path = "/visit-all-databases")
	public ResponseEntity<?> visitAllDatabases() throws SQLException {
		return ResponseEntity.ok(metadbAPI.getAllDatabases());
	}

	/**
	 * This method tests if the connection information is correct.
	 * 
	 * @param dbDto , the connection information sent as JSON or XML.
	 * @return ResponseEntity with the result of the connection test.
	 */
	@Deprecated
	@PostMapping(path = "/test-databases-connection", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> testDatabaseConnection(@RequestBody MetadataDatabaseDTO dbDto) throws SQLException {
		return ResponseEntity.ok(metadbAPI.testConnection(dbDto));
	}

	/**
	 * This method will support traditional form based submit.
	 * 
	 * Tests if the connection information is correct.
	 * 
	 * @param formParams , The input values will come from user's input form
	 *                     based on application/x-www-form-urlencoded.
	 * @return ResponseEntity with the result of the connection test.
	 */
	@Deprecated
	@PostMapping(path = "/test-databases-connection", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> testDatabaseConnection(@RequestParam MultiValueMap<String, String> formParams)
			throws SQLException {
		MetadataDatabaseDTO dbDto = convertParamToDatabaseDTO(formParams);
		return ResponseEntity.ok(metadbAPI.testConnection(dbDto));
	}

	private MetadataDatabaseDTO convertParamToDatabaseDTO(MultiValueMap<String, String> formParams) {
		MetadataDatabaseDTO dbDto = new MetadataDatabaseDTO();
		dbDto.databasetype = formParams.getFirst("databasetype");
		dbDto.description = formParams.getFirst("description");
		dbDto.driverclass = formParams.getFirst("driverclass");
		dbDto.hbaseHost = formParams.getFirst("hbaseHost");
		dbDto.hbasePort = formParams.getFirst("hbasePort");
		dbDto.metadatabasename = formParams.getFirst("metadatabasename");
		dbDto.metadatabaseuid = formParams.getFirst("metadatabaseuid");
		dbDto.notesDBName = formParams.getFirst("notesDBName");
		dbDto.notesHostIP = formParams.getFirst("notesHostIP");
		dbDto.notesIor = formParams.getFirst("notesIor");
		dbDto.notesServerName = formParams.getFirst("notesServerName");
		dbDto.password = formParams.getFirst("password");
		dbDto.productName = formParams.getFirst("productName");
		dbDto.sapClient = formParams.getFirst("sapClient");
		dbDto.sapCodePage = formParams.getFirst("sapCodePage");
		dbDto.sapHostIP = formParams.getFirst("sapHostIP");
		dbDto.SAPLANGUAGE = formParams.getFirst("SAPLANGUAGE");
		dbDto.sapSystemName = formParams.getFirst("sapSystemName");
		dbDto.sapSystemNumber = formParams.getFirst("sapSystemNumber");
		dbDto.schema = formParams.getFirst("schema");
		dbDto.url = formParams.getFirst("url");
		dbDto.username = formParams.getFirst("username");
		return dbDto;
	}

	/***** Meta Database *****/

	/**
	 * retrieve all meta database objects
	 */
	@GetMapping(path = "/visit-all-meta-database")
	public ResponseEntity<?> visitAllMetaDatabase() throws SQLException {
		return ResponseEntity.ok(metaDatabaseAPI.getAllMetaDatabase());
	}

	/**
	 * retrieve meta database object by metadatabase uid
	 * 
	 * @param metadatabaseuid
	 */
	@GetMapping(path = "/visit-meta-database-by-metadatabaseuid/{metadatabaseuid}")
	public ResponseEntity<?> visitMetaDatabaseByUID(@PathVariable String metadatabaseuid) throws SQLException {
		return ResponseEntity.ok(metaDatabaseAPI.getMetaDatabaseByUID(metadatabaseuid));
	}

	/**
	 * store meta database object
	 * 
	 * @param dto , the object will be converted from JSON format
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.metadatabaseuid}", parameterDescription = "${p1.metadatabasename}")
	@PostMapping(path = "/create-meta-database", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createMetaDatabase(@RequestBody MetaDatabaseDTO dto) throws SQLException {
		return ResponseEntity.ok(metaDatabaseAPI.createMetaDatabase(dto));
	}

	/**
	 * update meta database object
	 * 
	 * @param dto , the object will be converted from JSON format
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.metadatabaseuid}", parameterDescription = "${p1.metadatabasename}")
	@PostMapping(path = "/edit-meta-database", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editMetaDatabase(@RequestBody MetaDatabaseDTO dto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(metaDatabaseAPI.editMetaDatabase(dto)));
	}

	/**
	 * remove meta database by metadatabase uid
	 * 
	 * @param metadatabaseuid
	 */
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}")
	@DeleteMapping(path = "/remove-meta-database/{metadatabaseuid}")
	public ResponseEntity<?> removeMetaDatabase(@PathVariable String metadatabaseuid) throws SQLException {
		return ResponseEntity.ok(metaDatabaseAPI.removeMetaDatabase(metadatabaseuid));
	}

}
