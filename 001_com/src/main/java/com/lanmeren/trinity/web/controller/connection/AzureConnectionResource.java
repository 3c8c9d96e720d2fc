/*
 * Creates and edits Azure connections. Each operation accepts the connection either as a JSON or
 * XML body or as URL-encoded form fields on the same path, and the Content-Type decides which
 * overload Spring calls. Form fields are copied into the same DTO by reflection, so both input
 * styles call the API identically. Create sends the current user's uid and an optional category
 * uid. Edit returns the API's string HTML-encoded.
 */
package com.lanmeren.trinity.web.controller.connection;

import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.connection.AzureConnectionDTO;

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
@RequestMapping(path= "/connection-resource/azure", produces = {
		MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class AzureConnectionResource {

	@Autowired
	private ConnectionAPI conAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// Calling with no arguments leaves the binder with an empty disallowed-field list.
		binder.setDisallowedFields();
	}
	
	// Add Connection Json or Xml
	@Auditing(action=Action.Add, level=Level.HIGH, parameterUid="${p2.connectionuid}", parameterDescription="${p2.connectionname}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createConnection(@PathVariable(required=false) String categoryUid, @RequestBody AzureConnectionDTO azureDto, User user) throws SQLException {
		// The category branch is taken only when the path value, after trimming, is neither empty
		// nor the text "null". For example, " abc " passes as untrimmed " abc ", while "null" uses
		// the two-argument create.
		if ( null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null") )
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, azureDto));
		else
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), azureDto));
	}
	
	// Add Connection x-www-form-urlencoded
	@Auditing(action=Action.Add, level=Level.HIGH, parameterDescription="${p2}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = {
			MediaType.APPLICATION_FORM_URLENCODED_VALUE})
	public ResponseEntity<?> createConnection(@PathVariable(required=false) String categoryUid, @RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException {
		// The audit annotation for this overload records the whole form map (p2) as the
		// description and gives no uid.
		AzureConnectionDTO azureDto = convertParamToAzureDTO(formParams);
		// After conversion, the same category rule applies as for JSON or XML input.
		if ( null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null") )
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, azureDto));
		else
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), azureDto));
	}
	
	// Edit Json or Xml
	@Auditing(action=Action.Edit, level=Level.HIGH, parameterUid="${p1}", parameterDescription="${p2.connectionname}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = {
			MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editConnection(@PathVariable String conUid, @RequestBody AzureConnectionDTO azureDto, User user) throws SQLException {
		// Here p1 is the connection uid from the path, and the audit description is the DTO's
		// connectionname. The returned string is HTML-encoded.
		return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, azureDto)));
	}
	
	// Edit Connection x-www-form-urlencoded
	@Auditing(action=Action.Edit, level=Level.HIGH, parameterUid="${p1}", parameterDescription="${p2}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = {
			MediaType.APPLICATION_FORM_URLENCODED_VALUE})
	public ResponseEntity<?> editConnection(@PathVariable String conUid, @RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException {
		AzureConnectionDTO azureDto = convertParamToAzureDTO(formParams);
		// A conversion failure is raised before editConnection, so no partial edit reaches the
		// API.
		return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, azureDto)));
	}
	
	// Walks the DTO's public fields, inherited ones included, and assigns each the form value
	// under the exactly matching key, or null if that key is absent. Each field must accept a
	// String for field.set to succeed.
	private AzureConnectionDTO convertParamToAzureDTO(MultiValueMap<String, String> formParams) {
		AzureConnectionDTO azureDto = new AzureConnectionDTO();
		for ( Field field : AzureConnectionDTO.class.getFields() ) {
			String key = field.getName();
			// Only the first value of a repeated key is used: x=a&x=b yields a.
			String value = formParams.getFirst(key);
			
			try {
				field.set(azureDto, value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// The unchecked wrapper carries the reflection error to the controller advice,
				// which maps it to 500.
				throw new JCSRuntimeException(e);
			}
		}
		
		return azureDto;
	}
	
}
