/*
 * Serves NoSQL connection create and edit requests under /connection-resource/nosql, each turned
 * into a NoSQLConnectionDTO for ConnectionAPI. Content type decides the overload. JSON/XML bodies
 * bind straight to the DTO, while form posts go through convertParamToNoSQLDTO first. Unlike the
 * form overloads for the other connection kinds, these audit the first connectionname value rather
 * than the whole form map. The class needs ROLE_USER and offers no test endpoint.
 */
package com.lanmeren.trinity.web.controller.connection;

import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.connection.NoSQLConnectionDTO;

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
@RequestMapping(path = "/connection-resource/nosql", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class NoSQLConnectionResource {

	@Autowired
	private ConnectionAPI conAPI;
	
	// No names are given as disallowed, so every field stays open to binding.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(
				new String[] { });
	}
	
	// The audit uid and description come from the DTO's connectionuid and connectionname.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p2.connectionuid}", parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid,
			@RequestBody NoSQLConnectionDTO noSqlDto, User user) throws SQLException {
		// Null, empty, or "null" categories (judged after trim) route to createConnection without
		// a category. Otherwise the raw path value is used.
		if (null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, noSqlDto));
		}
		return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), noSqlDto));
	}
	
	// getFirst('connectionname') logs only the first value under that key, or nothing meaningful
	// if the form omits it.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "${p2.getFirst('connectionname')}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid,
			@RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException {
		NoSQLConnectionDTO noSqlDto = convertParamToNoSQLDTO(formParams);
		if (null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, noSqlDto));
		}
		return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), noSqlDto));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editConnection(@PathVariable	String conUid, @RequestBody NoSQLConnectionDTO noSqlDto, User user) throws SQLException {
		// Encode.forHtml escapes the String that editConnection returns before it is wrapped in a
		// 200 response.
		return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, noSqlDto)));
	}
	
	// p1 is the conUid path value, used as the audit uid. The description is again the first
	// connectionname form value.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.getFirst('connectionname')}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> editConnection(@PathVariable	String conUid, @RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException{
		NoSQLConnectionDTO noSqlDto = convertParamToNoSQLDTO(formParams);
		return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, noSqlDto)));
	}

	// Reflection over getFields means only public fields, inherited ones included, are filled.
	// Each field gets the first form value with its exact, case-sensitive name.
	private NoSQLConnectionDTO convertParamToNoSQLDTO(MultiValueMap<String, String> formParams) {
		NoSQLConnectionDTO noSqlDto = new NoSQLConnectionDTO();
		Field[] fields = noSqlDto.getClass().getFields();
		for (Field field : fields) {
			String key = field.getName();
			String value = formParams.getFirst(key);
			try {
				// A missing key leaves value null and overwrites the field. A field type that
				// rejects a String or null throws, and the error is rethrown as
				// JCSRuntimeException.
				field.set(noSqlDto, value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new JCSRuntimeException(e);
			}
		}
		return noSqlDto;
	}
}
