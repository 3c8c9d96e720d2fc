/*
 * Serves the /connection-resource/ftp endpoints that create and edit FTP connections, in two forms
 * for each action. The JSON/XML variants receive a Spring-bound FTPConnectionDTO. The URL-encoded
 * variants build one through convertParamToFTPDTO, which sets every public DTO field from the form
 * value of the same name. Every path ends in the injected ConnectionAPI. Creation goes with or
 * without a category depending on the path variable, and edit results are HTML-escaped before
 * being returned in a 200 response.
 */
package com.lanmeren.trinity.web.controller.connection;

import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.connection.FTPConnectionDTO;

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
 * Restricted to ROLE_USER callers; every audited method in this class is logged against the
 * Connection target type.
 */
@Secured("ROLE_USER")
@AuditingType(targetType = "Connection")
@RestController
@RequestMapping(path = "/connection-resource/ftp", produces = { MediaType.APPLICATION_JSON_VALUE,
	MediaType.APPLICATION_XML_VALUE })
public class FTPConnectionResource {
	
	// Single injected dependency through which all creates and edits are delegated.
	@Autowired
	private ConnectionAPI conAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// No names are passed, so no request field is excluded from binding by this binder.
		binder.setDisallowedFields();
	}
	
	/**
	 * This endpoint API for Create Connection
	 * @param user
	 * @param ftpDto
	 * @throws SQLException
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p2.connectionuid}", parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestBody FTPConnectionDTO ftpDto, User user) throws SQLException {
		
		// The category is treated as absent when it is null, empty after trimming, or the word
		// "null". For example "  " and "null" both use the uncategorised overload, while "c1" is
		// forwarded with the user uid.
		if(null == categoryUid || categoryUid.trim().equals("") || categoryUid.trim().equals("null")) { 
		    return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), ftpDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, ftpDto));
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
        FTPConnectionDTO ftpDto = convertParamToFTPDTO(formParams);
        
        // This form variant tests only null and blank, so a category of "null" is forwarded to the
        // API as given.
        if(null == categoryUid || categoryUid.trim().equals("")) { 
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), ftpDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, ftpDto));
		}
    }
	
	/**
	 * 
	 * This endpoint API for Edit Connection
	 * @param conUid
	 * @param user
	 * @param ftpDto
	 * @throws SQLException
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/edit-connection/{conUid}"
			, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editConnection(@PathVariable String conUid
			, @RequestBody FTPConnectionDTO ftpDto
            , User user) throws SQLException {
		
			// The returned text is HTML-escaped, so "a&b" comes back as "a&amp;b".
			return  ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, ftpDto)));
			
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
        FTPConnectionDTO ftpDto = convertParamToFTPDTO(formParams);
        // The API's edit result is escaped for HTML before being returned, just like the
        // body-based edit.
        return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, ftpDto)));
    }

    /**
     * Helper method to set form param into DTO object
     *
     * @param formParams
     */
    private FTPConnectionDTO convertParamToFTPDTO(MultiValueMap<String, String> formParams) {
		FTPConnectionDTO ftpDto = new FTPConnectionDTO();
        // Only public fields, including inherited public ones, are filled; any other field stays
        // as the no-arg constructor left it.
        final Field[] fields = FTPConnectionDTO.class.getFields();
        for (Field field : fields) {
        	String key = field.getName();
        	// An absent key yields null and a repeated key yields its first value, so
        	// host=x&host=y fills the field with "x".
        	String value = formParams.getFirst(key);
        	try {
				// Assigning a String to a field of another type, or to a final field, throws one
				// of the caught exceptions.
				field.set(ftpDto, value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// Wrapped as the unchecked JCSRuntimeException, which ends the request with no DTO
				// returned.
				throw new JCSRuntimeException(e);
			}
        }
        return ftpDto;
	}
	
}
