/*
 * Exposes POST endpoints under /connection-resource/database that create or edit a database
 * connection for the calling user. Each endpoint accepts either a JSON/XML body or URL-encoded
 * form data. Spring binds body requests straight into DatabaseConnectionDTO. Form requests go
 * through convertParamToDatabaseDTO, which copies same-named form values into the DTO's public
 * fields by reflection. Both kinds then pass the DTO to the injected ConnectionAPI: create picks
 * the overload with or without a category uid, and edit HTML-escapes the returned text before
 * wrapping it in a 200 response.
 */
package com.lanmeren.trinity.web.controller.connection;

import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.connection.DatabaseConnectionDTO;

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
 * Only callers holding ROLE_USER can reach these endpoints, and the auditing target type records
 * each audited action here as a Connection.
 */
@Secured("ROLE_USER")
@AuditingType(targetType = "Connection")
@RestController
@RequestMapping(path = "/connection-resource/database", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class DatabaseConnectionResource {
	
	// Injected service that performs every create and edit; the controller holds no other state,
	// so requests share nothing but this reference.
	@Autowired
	private ConnectionAPI conAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// Called with no field names, so this binder's disallowed-field list is empty.
		binder.setDisallowedFields();
	}
	
	/**
	 * This endpoint API for Create Connection
	 * @param user
	 * @param databaseDto
	 * @throws SQLException
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p2.connectionuid}", parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestBody DatabaseConnectionDTO databaseDto, User user) throws SQLException {

		// A missing, blank or literal "null" category selects the overload without a category,
		// checked after trimming so " null " also counts. For example "/create-connection/null"
		// creates an uncategorised connection, while "abc" is passed on as the category uid.
		if(null == categoryUid || categoryUid.trim().equals("") || categoryUid.trim().equals("null")) { 
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), databaseDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, databaseDto));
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
        DatabaseConnectionDTO databaseDto = convertParamToDatabaseDTO(formParams);
        
        // Only a null or blank category counts as absent here; the text "null" goes to the API as
        // a category uid.
        if(null == categoryUid || categoryUid.trim().equals("")) { 
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), databaseDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, databaseDto));
		}
    }
	
	/**
	 * 
	 * This endpoint API for Edit Connection
	 * @param conUid
	 * @param user
	 * @param databaseDto
	 * @throws SQLException
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/edit-connection/{conUid}"
			, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editConnection(@PathVariable String conUid
			, @RequestBody DatabaseConnectionDTO databaseDto
            , User user) throws SQLException {
		
			// The result is HTML-escaped before it is returned, so "<b>" arrives as "&lt;b&gt;".
			return  ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, databaseDto)));
			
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
        DatabaseConnectionDTO databaseDto = convertParamToDatabaseDTO(formParams);
        return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, databaseDto)));
    }

    /**
     * Helper method to set form param into DTO object
     *
     * @param formParams
     */
    private DatabaseConnectionDTO convertParamToDatabaseDTO(MultiValueMap<String, String> formParams) {
		DatabaseConnectionDTO databaseDto = new DatabaseConnectionDTO();
        // getFields returns only public fields, inherited ones included, so non-public fields keep
        // their defaults.
        final Field[] fields = DatabaseConnectionDTO.class.getFields();
        for (Field field : fields) {
        	String key = field.getName();
        	// getFirst takes the first value of a repeated key and gives null for an absent one.
        	// For example name=a&name=b sets the field to "a", and a field missing from the form
        	// is set to null.
        	String value = formParams.getFirst(key);
        	try {
				// Each public field must accept a String; a field of another type, or a final one,
				// makes set throw.
				field.set(databaseDto, value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// Reflection failures become the unchecked JCSRuntimeException, so the request
				// fails instead of carrying on with a partly filled DTO.
				throw new JCSRuntimeException(e);
			}
        }
        return databaseDto;
	}

}
