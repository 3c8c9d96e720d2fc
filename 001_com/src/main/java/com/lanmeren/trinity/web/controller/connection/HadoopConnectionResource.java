/*
 * Handles /connection-resource/hadoop requests: creating and editing Hadoop connections, plus
 * listing HDFS paths. Create and edit each accept a JSON/XML body bound to HadoopConnectionDTO, or
 * form data that convertParamToHadoopDTO maps onto the DTO. Plain fields are copied by name, but
 * the TREXT and AP fields collect every form key with those prefixes into maps. The DTO goes to
 * the injected ConnectionAPI, with edit results HTML-escaped. The listing endpoint instead opens a
 * UIAPSession, asks it for an IHdfsService and returns that service's entries as a list.
 */
package com.lanmeren.trinity.web.controller.connection;

import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.trinity.hadoop.IHdfsService;
import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.uiap.UIAPSession;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.connection.HadoopConnectionDTO;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Requires ROLE_USER for every endpoint here, including the HDFS listing, and tags audited actions
 * with the Connection target type.
 */
@Secured("ROLE_USER")
@AuditingType(targetType = "Connection")
@RestController
@RequestMapping(path = "/connection-resource/hadoop", produces = { MediaType.APPLICATION_JSON_VALUE,
	MediaType.APPLICATION_XML_VALUE })
public class HadoopConnectionResource {
	
	// Service used by the create and edit endpoints; the listing endpoint does not use it.
	@Autowired
	private ConnectionAPI conAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// The binder is given no names, so it disallows no fields.
		binder.setDisallowedFields();
	}
	
	/**
	 * This endpoint API for Create Connection
	 * @param user
	 * @param hadoopDto
	 * @throws SQLException
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p2.connectionuid}", parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestBody HadoopConnectionDTO hadoopDto, User user) throws SQLException {
		
		// A category that is null, blank or "null" after trimming means none. For example "null"
		// creates an uncategorised connection, while "cat1" is sent with the user uid to the
		// category overload.
		if(null == categoryUid || categoryUid.trim().equals("") || categoryUid.trim().equals("null")) { 
		    return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), hadoopDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, hadoopDto));
		}
	}
	
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "${p2}")
	@PostMapping(path = "/create-connection/{categoryUid}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> createConnection(@PathVariable(required = false) String categoryUid, @RequestParam MultiValueMap<String, String> formParams, User user) throws SQLException {
		HadoopConnectionDTO hadoopDto = convertParamToHadoopDTO(formParams);
		
		// The same test as the body variant, written as its negation: a non-null, non-blank
		// category that is not "null" goes to the category overload. For example " x " is
		// forwarded as given, untrimmed.
		if(null != categoryUid && !categoryUid.trim().equals("") && !categoryUid.trim().equals("null")) {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), categoryUid, hadoopDto));
		} else {
			return ResponseEntity.ok(conAPI.createConnection(user.getUseruid(), hadoopDto));
		}
		
	}
	
	/**
	 * 
	 * This endpoint API for Edit Connection
	 * @param conUid
	 * @param user
	 * @param hadoopDto
	 * @throws SQLException
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.connectionname}")
	@PostMapping(path = "/edit-connection/{conUid}"
			, consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editConnection(@PathVariable String conUid
			, @RequestBody HadoopConnectionDTO hadoopDto
            , User user) throws SQLException {
		
			// The edit result is HTML-escaped, so "<x>" is returned as "&lt;x&gt;".
			return  ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, hadoopDto)));
			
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
        HadoopConnectionDTO hadoopDto = convertParamToHadoopDTO(formParams);
        // Like the body-based edit, the returned text is HTML-escaped.
        return ResponseEntity.ok(Encode.forHtml(conAPI.editConnection(conUid, hadoopDto)));
    }

    /**
     * Helper method to set form param into DTO object
     *
     * @param formParams
     */
	private HadoopConnectionDTO convertParamToHadoopDTO(MultiValueMap<String, String> formParams) {
		HadoopConnectionDTO hadoopDto = new HadoopConnectionDTO();
        // Covers public fields only, including inherited ones; the TREXT and AP fields are
        // assigned directly, not through reflection.
        final Field[] fields = HadoopConnectionDTO.class.getFields();
        for (Field field : fields) {
        	String key = field.getName();
        	if(key.equals("TREXT")) {
        		// Gathers every form key that starts with "TREXT", including the bare key, into a
        		// map that keeps the full key. Each key maps to its first value, or "" when its
        		// value list is empty. For example TREXT.a=1&TREXT.a=2&TREXT.b=3 gives {TREXT.a=1,
        		// TREXT.b=3}.
        		hadoopDto.TREXT = formParams.entrySet().stream().filter(prop -> prop.getKey().startsWith("TREXT")).collect(HashMap::new,
        				(m, e) -> m.put(e.getKey(), e.getValue().stream().findFirst().orElse("")), HashMap::putAll);
        	} else if(key.equals("AP")) {
        		// Same prefix collection for "AP". The test is a plain startsWith, so any form key
        		// beginning with those two letters lands in this map.
        		hadoopDto.AP = formParams.entrySet().stream().filter(prop -> prop.getKey().startsWith("AP")).collect(HashMap::new,
        				(m, e) -> m.put(e.getKey(), e.getValue().stream().findFirst().orElse("")), HashMap::putAll);
        	} else {
            	// Other fields take the first form value of their name, or null when the key is
            	// absent.
            	String value = formParams.getFirst(key);
            	try {
    				// Requires each remaining public field to accept a String and not be final, or
    				// set throws.
    				field.set(hadoopDto, value);
    			} catch (IllegalArgumentException | IllegalAccessException e) {
    				// Reflection errors are rethrown unchecked as JCSRuntimeException, ending the
    				// request.
    				throw new JCSRuntimeException(e);
    			}
        	}
        }
        return hadoopDto;
	}
	
	@GetMapping(path = "/hdfs-list-remote-path")
	public List<String> listHDFSRemotePath(@RequestParam(name="connectionuuid") String connuid, @RequestParam(name="rootpath") String rootPath) throws JCSRuntimeException {
		// Try-with-resources closes the session when the method returns or throws, so the service
		// is only used inside this block.
		try(UIAPSession session = UIAPSession.createSession()) {
			// Requests the service with the ThreadLocal instance type.
			IHdfsService hdfsService = session.getService(IHdfsService.class, InstanceType.ThreadLocal);
			// Arrays.asList wraps the returned array in a fixed-size list that Spring serialises
			// as the response.
			return Arrays.asList(hdfsService.list(connuid, rootPath));
		} catch(Exception e) {
			// Every failure, checked or not, is rethrown as JCSRuntimeException, so the endpoint
			// declares only that type.
			throw new JCSRuntimeException(e);
		} 
	}

}
