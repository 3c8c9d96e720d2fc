/*
 * Handles POST endpoints under /connection-resource/sap to create, edit and test connections
 * described by SapConnectionDTO on behalf of a ROLE_USER caller. Each endpoint has a JSON/XML form
 * bound by Spring and a URL-encoded form converted by convertParamToSapDTO, so both reach
 * ConnectionAPI with an identical DTO. Create chooses the categorized or uncategorized API
 * overload from the path segment, edit returns the API's string result HTML-escaped, and test
 * passes the DTO to testSapConnection. The create and edit endpoints carry @Auditing entries; the
 * test endpoints carry none.
 */
package com.lanmeren.trinity.web.controller.connection;

import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.connection.SapConnectionDTO;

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
@AuditingType(targetType="Connection")
@RestController
@RequestMapping(path = "/connection-resource/sap", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class SapConnectionResource {
	
	// Injected by Spring and used by every endpoint; the controller holds no other state.
	@Autowired
	private ConnectionAPI conAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder){
		// The empty array means the binder rejects no field name for requests on this controller.
		binder.setDisallowedFields(new String[]{});
	}
	
	@Auditing(action=Action.Add,level=Level.HIGH,parameterUid="${p2.connectionuid}",parameterDescription="${p2.connectionname}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestBody SapConnectionDTO sapDto,
			User user) throws SQLException {
		// Treats null, whitespace-only and the literal "null" (after trimming) as no category;
		// e.g. "/create-connection/%20" takes the else branch, while "x1" is forwarded unchanged
		// to the categorized overload.
		if (null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, sapDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), sapDto));
		}
	}
	
	// Form-encoded counterpart of the previous create; Spring routes between the two by
	// Content-Type because they share a path.
	@Auditing(action=Action.Add,level=Level.HIGH,parameterDescription="${p2}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestParam MultiValueMap<String, String> formParams,
			User user) throws SQLException {
		
		SapConnectionDTO sapDto = convertParamToSapDTO(formParams);
		if (null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, sapDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), sapDto));
		}
	}
	
	@Auditing(action=Action.Edit,level=Level.HIGH,parameterUid="${p1}",parameterDescription="${p2.connectionname}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editConnection(@PathVariable String conUid, @RequestBody SapConnectionDTO sapDto,
			User user) throws SQLException {
			// The edit result is escaped for HTML before being wrapped in the response, so &
			// becomes &amp; and quotes become entities.
			return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, sapDto)));
	}
	
	@Auditing(action=Action.Edit,level=Level.HIGH,parameterUid="${p1}",parameterDescription="${p2}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> editConnection(@PathVariable String conUid, @RequestParam MultiValueMap<String, String> formParams,
			User user) throws SQLException {
			SapConnectionDTO sapDto = convertParamToSapDTO(formParams);
			return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, sapDto)));
	}

	// Sends the DTO to testSapConnection and returns its result as received, without the HTML
	// escaping applied to edits and without an @Auditing entry.
	@PostMapping(path = "/test-connection", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> testConnection(@RequestBody SapConnectionDTO sapDto,
			User user) throws SQLException {
		return ResponseEntity.ok(conAPI.testSapConnection(sapDto));
	}

	@PostMapping(path = "/test-connection", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> testConnection(@RequestParam MultiValueMap<String, String> formParams,
			User user) throws SQLException {
		// Conversion happens first, so a form field that cannot be assigned to the DTO aborts with
		// JCSRuntimeException before testSapConnection is called.
		SapConnectionDTO sapDto = convertParamToSapDTO(formParams);
		return ResponseEntity.ok(conAPI.testSapConnection(sapDto));
	}
	
	// Creates a SapConnectionDTO and sets every public field, inherited public ones included, to
	// the first value of the form key with the same name, or to null when that key is absent;
	// extra form keys are ignored.
	private SapConnectionDTO convertParamToSapDTO(MultiValueMap<String, String> formParams){
		SapConnectionDTO sapDto = new SapConnectionDTO();
		Field[] fields = SapConnectionDTO.class.getFields();
		for(Field field : fields){
			String key = field.getName();
			String value = formParams.getFirst(key);
			try {
				// Assigning the String throws for a field of a non-String type or a primitive
				// receiving null, and for a field that cannot be written; the catch rethrows
				// either as JCSRuntimeException.
				field.set(sapDto, value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new JCSRuntimeException(e);
			}
		}
		return sapDto;
	}

}
