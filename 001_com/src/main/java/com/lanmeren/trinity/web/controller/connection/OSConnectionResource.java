/*
 * Exposes POST endpoints under /connection-resource/os that create and edit connections from an
 * OSConnectionDTO for the calling user. Each operation accepts either a JSON/XML body bound
 * straight to the DTO or a URL-encoded form that convertParamToOSDTO copies onto a new DTO by
 * reflection. Both input styles then take the same route: creation goes to one of two
 * ConnectionAPI.createConnection overloads depending on the category segment, and edits go to
 * ConnectionAPI.editConnection. The injected ConnectionAPI is the class's only state.
 */
package com.lanmeren.trinity.web.controller.connection;

import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.connection.OSConnectionDTO;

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
@RequestMapping(path = "/connection-resource/os", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class OSConnectionResource {
	
	@Autowired
	private ConnectionAPI conAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder){
		// Setting an empty array leaves the disallowed list empty, so the binder blocks no
		// parameter name for requests handled by this controller.
		binder.setDisallowedFields(new String[]{});
	}
	
	@Auditing(action=Action.Add,level=Level.HIGH,parameterUid="${p2.connectionuid}",parameterDescription="${p2.connectionname}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestBody OSConnectionDTO osDto,
			User user) throws SQLException {
		// Uses the category-less overload when the segment is null, blank after trimming, or the
		// literal text "null"; "/create-connection/null" therefore creates an uncategorized
		// connection, while " c1 " passes the check and is forwarded untrimmed.
		if (null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, osDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), osDto));
		}
	}
	
	// Shares its path with the JSON/XML create; Spring chooses between the two by the request
	// Content-Type matched against each consumes list.
	@Auditing(action=Action.Add,level=Level.HIGH,parameterDescription="${p2}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestParam MultiValueMap<String, String> formParams,
			User user) throws SQLException {
		
		OSConnectionDTO osDto = convertParamToOSDTO(formParams);
		if (null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, osDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), osDto));
		}
	}
	
	@Auditing(action=Action.Edit,level=Level.HIGH,parameterUid="${p1}",parameterDescription="${p2.connectionname}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editConnection(@PathVariable String conUid, @RequestBody OSConnectionDTO osDto,
			User user) throws SQLException {
			// The string returned by editConnection is HTML-escaped by the OWASP encoder before it
			// becomes the body, so a value containing < or & reaches the client as entities.
			return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, osDto)));
	}
	
	@Auditing(action=Action.Edit,level=Level.HIGH,parameterUid="${p1}",parameterDescription="${p2}")
	@PostMapping(path = "/edit-connection/{conUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> editConnection(@PathVariable String conUid, @RequestParam MultiValueMap<String, String> formParams,
			User user) throws SQLException {
			OSConnectionDTO osDto = convertParamToOSDTO(formParams);
			return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, osDto)));
	}
	
	
	// Fills only the DTO's public fields, inherited public ones included, each from the first
	// value of the same-named form key; form keys with no matching field are ignored and a field
	// whose key is absent is set to null.
	private OSConnectionDTO convertParamToOSDTO(MultiValueMap<String, String> formParams){
		OSConnectionDTO osDto = new OSConnectionDTO();
		Field[] fields = OSConnectionDTO.class.getFields();
		for(Field field : fields){
			String key = field.getName();
			String value = formParams.getFirst(key);
			try {
				// A String cannot be stored in a field of another type, nor null in a primitive,
				// so such a field makes set throw and the request fails with JCSRuntimeException.
				field.set(osDto, value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new JCSRuntimeException(e);
			}
		}
		return osDto;
	}

}
