/*
 * Creates and edits AWS S3 connections. The connection arrives either as a JSON or XML body or as
 * URL-encoded form fields on the same paths, and Spring picks the overload from the request's
 * Content-Type. Form input is copied into the same DTO by reflection, so both forms reach the API
 * in one shape. Create passes the current user's uid and, when one is given, a category uid. Edit
 * results are HTML-encoded before they are returned.
 */
package com.lanmeren.trinity.web.controller.connection;

import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.connection.AWSS3ConnectionDTO;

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
@RequestMapping(path= "/connection-resource/awss3", produces = {
		MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class AWSS3ConnectionResource {

	@Autowired
	private ConnectionAPI conAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// An empty argument list leaves the binder with no disallowed fields.
		binder.setDisallowedFields();
	}
	
	// Add Connection Json or Xml
	@Auditing(action=Action.Add, level=Level.HIGH, parameterUid="${p2.connectionuid}", parameterDescription="${p2.connectionname}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createConnection(@PathVariable(required=false) String categoryUid, @RequestBody AWSS3ConnectionDTO awsDto, User user) throws SQLException {
		// A category uid counts as given only if it is non-null and, after trimming, neither empty
		// nor the literal text "null". For example, /create-connection/null falls to the overload
		// without a category.
		if ( null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null") )
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, awsDto));
		else
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), awsDto));
	}
	
	// Add Connection x-www-form-urlencoded
	@Auditing(action=Action.Add, level=Level.HIGH, parameterDescription="${p2}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = {
			MediaType.APPLICATION_FORM_URLENCODED_VALUE})
	public ResponseEntity<?> createConnection(@PathVariable(required=false) String categoryUid, @RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException {
		// In this form variant the audit description p2 is the whole form map, since there is no
		// DTO parameter to read properties from.
		AWSS3ConnectionDTO awsDto = convertParamToAWSS3DTO(formParams);
		// Same category test as the JSON/XML overload, applied after the form is converted.
		if ( null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null") )
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, awsDto));
		else
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), awsDto));
	}
	
	// Edit Json or Xml
	@Auditing(action=Action.Edit, level=Level.HIGH, parameterUid="${p1}", parameterDescription="${p2.connectionname}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editConnection(@PathVariable String conUid, @RequestBody AWSS3ConnectionDTO awsDto, User user) throws SQLException {
		// The API's string result is HTML-encoded. The audit uid comes from the path (p1) and the
		// description from the DTO's connectionname.
		return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, awsDto)));
	}
	
	// Edit Connection x-www-form-urlencoded
	@Auditing(action=Action.Edit, level=Level.HIGH, parameterUid="${p1}", parameterDescription="${p2}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = {
			MediaType.APPLICATION_FORM_URLENCODED_VALUE})
	public ResponseEntity<?> editConnection(@PathVariable String conUid, @RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException {
		AWSS3ConnectionDTO awsDto = convertParamToAWSS3DTO(formParams);
		// Conversion runs before the API call, so a field that cannot be assigned stops the edit
		// with a JCSRuntimeException.
		return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, awsDto)));
	}
	
	// Sets each public field of the DTO, inherited ones included, from the form value whose key
	// matches the field name exactly. A field with no matching key is set to null. field.set
	// expects each field to accept a String.
	private AWSS3ConnectionDTO convertParamToAWSS3DTO(MultiValueMap<String, String> formParams) {
		AWSS3ConnectionDTO awsDto = new AWSS3ConnectionDTO();
		for ( Field field : AWSS3ConnectionDTO.class.getFields() ) {
			String key = field.getName();
			// getFirst keeps only the first value of a repeated key: x=a&x=b gives a.
			String value = formParams.getFirst(key);
			
			try {
				field.set(awsDto, value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// Wrapping the reflection error in the unchecked JCSRuntimeException lets it reach
				// the controller advice, which answers 500.
				throw new JCSRuntimeException(e);
			}
		}
		
		return awsDto;
	}
}
