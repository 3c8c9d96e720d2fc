/*
 * Provides the /connection-resource/gcs endpoints for creating and editing GCS connections from
 * either a JSON/XML body or URL-encoded form data. Body requests arrive as a bound
 * GCSConnectionDTO. Form requests are turned into one by convertParamToGCSDTO, which matches form
 * keys to the DTO's public field names through reflection. The DTO then goes to the injected
 * ConnectionAPI. Create chooses the category or no-category overload, and edit returns the API's
 * text HTML-escaped inside a 200 response.
 */
package com.lanmeren.trinity.web.controller.connection;

import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.connection.GCSConnectionDTO;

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

/**
 * Only ROLE_USER callers may call these methods, and audit entries from them are typed as
 * Connection.
 */
@Secured("ROLE_USER")
@AuditingType(targetType = "Connection")
@RestController
@RequestMapping(path = "/connection-resource/gcs", produces = { MediaType.APPLICATION_JSON_VALUE,
	MediaType.APPLICATION_XML_VALUE })
public class GCSConnectionResource {
	
	// The injected ConnectionAPI does all the work; this controller only converts input and picks
	// the call.
	@Autowired
	private ConnectionAPI conAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// With an empty argument list, the binder keeps no field names on its disallowed list.
		binder.setDisallowedFields();
	}
	
	/**
	 * This endpoint API for Create Connection
	 * @param user
	 * @param gcsDto
	 * @throws SQLException
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p2.connectionuid}", parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestBody GCSConnectionDTO gcsDto, User user) throws SQLException {
		
		// Null, blank or "null" (after trimming) means no category. For example " null " creates
		// the connection without a category, while "grp7" creates it under that uid.
		if(null == categoryUid || categoryUid.trim().equals("") || categoryUid.trim().equals("null")) { 
		    return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), gcsDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, gcsDto));
		}
	}
	
	/**
	 * Handles incoming new request.
	 *
	 * @param categoryUid
	 * @param formParams
	 * @param user
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "${p2}")
	@PostMapping(path="/create-connection/{categoryUid}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException {
        GCSConnectionDTO gcsDto = convertParamToGCSDTO(formParams);
        
        // The form variant applies the same three-way test as the body variant, so both treat the
        // text "null" as no category.
        if(null == categoryUid || categoryUid.trim().equals("") || categoryUid.trim().equals("null")) { 
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), gcsDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, gcsDto));
		}
    }
	
	/**
	 * 
	 * This endpoint API for Edit Connection
	 * @param conUid
	 * @param user
	 * @param gcsDto
	 * @throws SQLException
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/edit-connection/{conUid}"
			, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editConnection(@PathVariable String conUid
			, @RequestBody GCSConnectionDTO gcsDto
            , User user) throws SQLException {
		
			// The edit result is HTML-escaped, so "<x>" is returned as "&lt;x&gt;".
			return  ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, gcsDto)));
			
	}
	
	/**
	 * Handles upcoming Edit request
	 *
	 * @param conUid
	 * @param formParams
	 * @param user
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path="/edit-connection/{conUid}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> editConnection(@PathVariable String conUid, @RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException {
        GCSConnectionDTO gcsDto = convertParamToGCSDTO(formParams);
        // Escapes the edit result for HTML, so markup in it is returned as text.
        return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, gcsDto)));
    }

    /**
     * Helper method to set form param into DTO object
     *
     * @param formParams
     */
    private GCSConnectionDTO convertParamToGCSDTO(MultiValueMap<String, String> formParams) {
		GCSConnectionDTO gcsDto = new GCSConnectionDTO();
        // getFields covers public fields only, inherited ones too; other fields are never written
        // here.
        final Field[] fields = GCSConnectionDTO.class.getFields();
        for (Field field : fields) {
        	String key = field.getName();
        	// A key missing from the form gives null and the field is set to null; for a repeated
        	// key such as bucket=a&bucket=b only "a" is used.
        	String value = formParams.getFirst(key);
        	try {
				// The DTO's public fields must be assignable from String and not final, or set
				// throws.
				field.set(gcsDto, value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// Rethrown unchecked as JCSRuntimeException so the failure aborts the request.
				throw new JCSRuntimeException(e);
			}
        }
        return gcsDto;
	}

}
