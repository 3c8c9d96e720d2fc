/*
 * Exposes endpoints under /connection-resource/jdbc that build a JDBC connection description and
 * pass it to the injected ConnectionAPI to create, edit or test a connection. Each operation has
 * two overloads on the same path, and Spring picks one by the request's content type. The JSON/XML
 * overload receives a bound JDBCConnectionDTO, while the form overload rebuilds the DTO through
 * convertParamToJDBCDTO. Create and edit are audited at HIGH level. The class needs ROLE_USER, and
 * ConnectionAPI is its only state.
 */
package com.lanmeren.trinity.web.controller.connection;

import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.connection.JDBCConnectionDTO;

import java.lang.reflect.Field;
import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "Connection")
@RestController
@RequestMapping(path = "/connection-resource/jdbc", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JDBCConnectionResource {

	@Autowired
	private ConnectionAPI conAPI;

	// Passes an empty disallowed list, so the binder excludes no field names for this controller.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(
				new String[] { });
	}
	
	// The audit placeholders read the second parameter, the DTO, for the record's uid and
	// description.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p2.connectionuid}" ,parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestBody JDBCConnectionDTO jdbcDto, User user) throws SQLException {
		// A category that is null, blank after trimming, or the text "null" (for example " null ")
		// counts as absent, and the overload without a category is used. Any other value is passed
		// on untrimmed.
		if (null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null"))
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, jdbcDto));
		return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), jdbcDto));
	}
	
	// Here p2 is the form map itself, so the whole map becomes the audit description and no uid is
	// recorded.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "${p2}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException {
		JDBCConnectionDTO jdbcDto = convertParamToJDBCDTO(formParams);
		if (null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null"))
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, jdbcDto));
		return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), jdbcDto));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editConnection(@PathVariable	String conUid, @RequestBody JDBCConnectionDTO jdbcDto, User user) throws SQLException {
		// Only the edit result is HTML-encoded before it is returned. Create results are returned
		// unchanged.
		return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, jdbcDto)));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> editConnection(@PathVariable	String conUid, @RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException{
		JDBCConnectionDTO jdbcCon = convertParamToJDBCDTO(formParams);
		return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, jdbcCon)));
	}
	
	// No @Auditing here, so testing a connection writes no audit record.
	@PostMapping(path = "/test-connection/{schema}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> testConnection(@PathVariable(required = false) String schema, @RequestBody 	JDBCConnectionDTO jdbcDto, User user) throws SQLException{
		// The match is exact and case-sensitive: "NullSpace" and "null" become the empty schema,
		// but "NULL" or " null" pass through unchanged.
		if (null == schema || schema.equals("NullSpace") || schema.equals("null"))
			schema = "";
		return ResponseEntity.ok(conAPI.testJDBCConnection(schema, jdbcDto));				
	}

	@PostMapping(path = "/test-connection/{schema}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> testConnection(@PathVariable	String schema, @RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException{
		JDBCConnectionDTO jdbcDto = convertParamToJDBCDTO(formParams);
		if (null == schema || schema.equals("NullSpace") || schema.equals("null"))
			schema = "";
		return ResponseEntity.ok(conAPI.testJDBCConnection(schema, jdbcDto));				
	}
	
	// Fills a new DTO by reflection. Each public field, including inherited ones, takes the first
	// value sent under its exact name.
	private JDBCConnectionDTO convertParamToJDBCDTO(MultiValueMap<String, String> formParams) {
		JDBCConnectionDTO jdbcDto = new JDBCConnectionDTO();
		Field[] fields = jdbcDto.getClass().getFields();
		for (Field field : fields) {
			String key = field.getName();
			// A field with no matching parameter receives null, which overwrites any default the
			// DTO constructor set.
			String value = formParams.getFirst(key);
			try {
				// A non-String field, a primitive given null, or a final field makes set throw.
				// The exception is wrapped in JCSRuntimeException.
				field.set(jdbcDto, value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new JCSRuntimeException(e);
			}
		}
		return jdbcDto;
	}
}
