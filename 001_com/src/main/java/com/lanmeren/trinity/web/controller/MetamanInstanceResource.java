/*
 * Handles database instance records: create, edit and remove; lookups by instance uid, by
 * collection uid or for all instances; and a connection test. Every operation is delegated to a
 * single instance API object. Create, edit and the connection test each come in a JSON/XML body
 * variant and a URL-encoded form variant. The form variant is turned into the same DTO by
 * convertParamToInstanceDTO before the shared API call. The write and connection-test endpoints
 * are marked @Deprecated while the three lookups are not, and edit results are HTML-encoded before
 * being returned.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MetamanInstanceAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MetamanInstanceDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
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
 * Each endpoint requires ROLE_USER, and MetaInstance is the auditing target type declared for the
 * audited methods.
 */
@Secured({ "ROLE_USER" })
@AuditingType(targetType = "MetaInstance")
@RestController
@RequestMapping(path = "/metaman-instance-resource", produces = { "application/json", "application/xml" })
public class MetamanInstanceResource {

	// One API object per controller, built with new rather than injected.
	private MetamanInstanceAPI instanceAPI = new MetamanInstanceAPI();
	
	// An empty disallowed list leaves every request field open to binding.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		String[] disallowedFields = new String[] { };
		binder.setDisallowedFields(disallowedFields);
	}
	
	// The audit record for this JSON/XML create takes its uid and description from the DTO's
	// instanceuuid and instancename.
	@Deprecated
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.instanceuuid}", parameterDescription = "${p1.instancename}")
	@PostMapping(path = "/create-instance", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createInstance(
		@RequestBody MetamanInstanceDTO instanceDto) throws SQLException {
		return ResponseEntity.ok(instanceAPI.createInstance(instanceDto));
	}

	// This audit description reads instancename straight from the form map with getFirst, because
	// the DTO exists only inside the method.
	@Deprecated
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "${p1.getFirst('instancename')}")
	@PostMapping(path = "/create-instance", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> createInstance(
		@RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		MetamanInstanceDTO instanceDto = convertParamToInstanceDTO(formParams);
		return ResponseEntity.ok(instanceAPI.createInstance(instanceDto));
	}
	
	@Deprecated
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.instancename}")
	@PostMapping(path = "/edit-instance/{instanceUid}", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editInstance(
		@PathVariable String instanceUid,
		@RequestBody MetamanInstanceDTO instanceDto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(instanceAPI.editInstance(instanceUid, instanceDto)));
	}

	// This form handler binds its map with @RequestBody, where the other form handlers use
	// @RequestParam. Its audit description also reads instancename from the map.
	@Deprecated
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.getFirst('instancename')}")
	@PostMapping(path = "/edit-instance/{instanceUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> editInstance(
		@PathVariable String instanceUid,
		@RequestBody MultiValueMap<String, String> formParams) throws SQLException {
		MetamanInstanceDTO instanceDto = convertParamToInstanceDTO(formParams);
		return ResponseEntity.ok(Encode.forHtml(instanceAPI.editInstance(instanceUid, instanceDto)));
	}

	@Deprecated
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}")
	@GetMapping(path = "/remove-instance/{instanceUid}")
	public ResponseEntity<?> removeInstance(@PathVariable String instanceUid) throws SQLException {
		return ResponseEntity.ok(instanceAPI.removeInstance(instanceUid));
	}
	
	@GetMapping(path = "/visit-instance-by-instanceuid/{instanceUid}")
	public ResponseEntity<?> visitInstanceByInstanceUid(@PathVariable String instanceUid) throws SQLException {
		return ResponseEntity.ok(instanceAPI.getInstanceByInstanceUid(instanceUid));
	}

	@GetMapping(path = "/visit-instances-by-collectionuid/{collectionUid}")
	public ResponseEntity<?> visitInstancesByCollectionUid(@PathVariable String collectionUid) throws SQLException {
		return ResponseEntity.ok(instanceAPI.getInstancesByCollectionUid(collectionUid));
	}

	@GetMapping(path = "/visit-all-instances")
	public ResponseEntity<?> visitAllInstances() throws SQLException {
		return ResponseEntity.ok(instanceAPI.getAllInstances());
	}
	
	// Tests a connection described by the submitted DTO, whose fields include driver class, URL,
	// user name and password, and returns the API's result as is.
	@Deprecated
	@PostMapping(path = "/test-instance-connection", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> testInstanceConnection(
		@RequestBody MetamanInstanceDTO instanceDto) throws SQLException {
		return ResponseEntity.ok(instanceAPI.testConnection(instanceDto));
	}

	// Form variant of the connection test. Its path has no leading slash, and Spring resolves it
	// under the same /metaman-instance-resource prefix.
	@Deprecated
	@PostMapping(path = "test-instance-connection", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> testInstanceConnection(
			@RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		MetamanInstanceDTO instanceDto = convertParamToInstanceDTO(formParams);
		return ResponseEntity.ok(instanceAPI.testConnection(instanceDto));
	}
	
	// Builds a DTO from seventeen form keys with getFirst. Only the first value of a repeated key
	// is kept, an absent key leaves its field null, and unrecognised keys are dropped. Every value
	// stays a string, including autocompare, the compare-time hour and minute, and status; no
	// conversion is done here.
	private MetamanInstanceDTO convertParamToInstanceDTO(MultiValueMap<String, String> formParams) {
		MetamanInstanceDTO instanceDto = new MetamanInstanceDTO();
		instanceDto.autocompare = formParams.getFirst("autocompare");
		instanceDto.collectionuuid = formParams.getFirst("collectionuuid");
		instanceDto.compareTime_hour = formParams.getFirst("compareTime_hour");
		instanceDto.compareTime_minute = formParams.getFirst("compareTime_minute");
		instanceDto.description = formParams.getFirst("description");
		instanceDto.driverclass = formParams.getFirst("driverclass");
		instanceDto.instancename = formParams.getFirst("instancename");
		instanceDto.instancetype = formParams.getFirst("instancetype");
		instanceDto.instanceuuid = formParams.getFirst("instanceuuid");
		instanceDto.jdbctype = formParams.getFirst("jdbctype");
		instanceDto.password = formParams.getFirst("password");
		instanceDto.physicalname = formParams.getFirst("physicalname");
		instanceDto.schema = formParams.getFirst("schema");
		instanceDto.secondname = formParams.getFirst("secondname");
		instanceDto.status = formParams.getFirst("status");
		instanceDto.url = formParams.getFirst("url");
		instanceDto.username = formParams.getFirst("username");
		return instanceDto;
	}
}
