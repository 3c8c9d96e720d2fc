/*
 * Serves POST endpoints under /connection-resource/rfs that create and edit connections described
 * by RFSConnectionDTO, all restricted to ROLE_USER and tagged for auditing as Connection targets.
 * Every operation has a JSON/XML variant bound by Spring and a URL-encoded variant whose map
 * convertParamToRFSDTO turns into the same DTO, after which both call ConnectionAPI with the
 * current user's uid. Create picks the categorized or uncategorized API overload from the path
 * segment; edit returns the API's string result HTML-escaped.
 */
package com.lanmeren.trinity.web.controller.connection;

import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.connection.RFSConnectionDTO;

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
@RequestMapping(path = "/connection-resource/rfs", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class RFSConnectionResource {
	@Autowired
	private ConnectionAPI conAPI;
	
	// Passing an empty array disallows nothing, so any request parameter name remains eligible for
	// binding in this controller.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder){
		binder.setDisallowedFields(new String[]{});
	}
	
	@Auditing(action=Action.Add,level=Level.HIGH,parameterUid="${p2.connectionuid}",parameterDescription="${p2.connectionname}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestBody RFSConnectionDTO rfsDto,
			User user) throws SQLException {
		// A segment that is null, empty or whitespace only, or that trims to "null", selects the
		// overload without a category; any other value, e.g. "abc", is passed through exactly as
		// received.
		if (null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, rfsDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), rfsDto));
		}
	}
	
	// Form-encoded twin of the create above; the matching consumes type decides which one handles
	// a request on the shared path.
	@Auditing(action=Action.Add,level=Level.HIGH,parameterDescription="${p2}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestParam MultiValueMap<String, String> formParams,
			User user) throws SQLException {
		
		RFSConnectionDTO rfsDto = convertParamToRFSDTO(formParams);
		if (null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, rfsDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), rfsDto));
		}
	}
	
	@Auditing(action=Action.Edit,level=Level.HIGH,parameterUid="${p1}",parameterDescription="${p2.connectionname}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editConnection(@PathVariable String conUid, @RequestBody RFSConnectionDTO rfsDto,
			User user) throws SQLException {
			// Encode.forHtml replaces markup characters in the edit result, e.g. "<b>" is returned
			// as "&lt;b&gt;".
			return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, rfsDto)));
	}
	
	@Auditing(action=Action.Edit,level=Level.HIGH,parameterUid="${p1}",parameterDescription="${p2}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> editConnection(@PathVariable String conUid, @RequestParam MultiValueMap<String, String> formParams,
			User user) throws SQLException {
			// Reflection-built DTO from the form, so fields the form omits arrive at
			// editConnection as null rather than keeping any earlier value.
			RFSConnectionDTO rfsDto = convertParamToRFSDTO(formParams);
			return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, rfsDto)));
	}
	
	
	// Copies form values onto a fresh RFSConnectionDTO by matching each public field name to a
	// form key and taking only the first value, e.g. name=a&name=b yields "a"; non-public fields
	// are never touched.
	private RFSConnectionDTO convertParamToRFSDTO(MultiValueMap<String, String> formParams){
		RFSConnectionDTO rfsDto = new RFSConnectionDTO();
		Field[] fields = RFSConnectionDTO.class.getFields();
		for(Field field : fields){
			String key = field.getName();
			String value = formParams.getFirst(key);
			try {
				// Fails with IllegalArgumentException for a field whose type cannot hold a String,
				// or a primitive given null, and with IllegalAccessException where assignment is
				// not permitted; both are wrapped in JCSRuntimeException.
				field.set(rfsDto, value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new JCSRuntimeException(e);
			}
		}
		return rfsDto;
	}
}
