/*
 * Maps pluginlet operations under /pluginlet-resource onto the injected PluginletAPI. Checkout,
 * checkin, lock release, rollback, duplication, create, edit and delete are POST, PUT or DELETE
 * handlers, each carrying an @Auditing description. The GET handlers list pluginlets by category,
 * type or uid and read a pluginlet's records. Each handler only binds request values, sometimes
 * HTML-escapes the API's string result, and wraps it in a 200 response. Any exception from the API
 * propagates to Spring's error handling. Every endpoint requires ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.PluginletAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.DuplicatePluginletDTO;
import com.lanmeren.trinity.web.model.PluginletDTO;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/pluginlet-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
@Secured("ROLE_USER")
@AuditingType(targetType = "Pluginlet")
public class PluginletResource {

	@Autowired
	private PluginletAPI pluginletAPI;

	// Runs before binding request parameters and path variables for this controller's handlers.
	// Called with no field names, it leaves the disallowed list empty. It does not affect the
	// @RequestBody DTOs, which message converters read rather than this binder.
	@InitBinder
	public void disAllowedFields(final WebDataBinder binder) {
		binder.setDisallowedFields();
	}

	/**
	 * Check Out Pluginlet
	 * @param pluginletUid
	 * @param comment
	 * @return
	 * @throws Exception
	 */
	@Auditing(action = Action.CheckOut, level = Level.HIGH,
			parameterUid = "${p1}", 
			parameterDescription = "#{getPluginletDesc('${p1}')}")
	@PostMapping(path = "/checkout/{pluginletUid}")
	public ResponseEntity<?> checkOut(@PathVariable final String pluginletUid, 
			@RequestParam final String comment) throws Exception {
		// The API's string result is HTML-escaped before it is returned, so a "<" in it reaches
		// the client as "&lt;". comment is a required query parameter; a request without it is
		// rejected with 400 before the API is called.
		return ResponseEntity.ok(Encode.forHtml(pluginletAPI.checkout(pluginletUid, comment)));
	}

	/**
	 * Check in Pluginlet
	 * @param pluginletUid
	 * @param comment
	 * @return
	 * @throws Exception
	 */
	@Auditing(action = Action.CheckIn, level = Level.HIGH,
			parameterUid = "${p1}", 
			parameterDescription = "#{getPluginletDesc('${p1}')}")
	@PostMapping(path = "/checkin/{pluginletUid}")
	public ResponseEntity<?> checkIn(@PathVariable final String pluginletUid, 
			@RequestParam final String comment) throws Exception {
		// Escaped the same way as checkOut's result, and comment is again a required query
		// parameter.
		return ResponseEntity.ok(Encode.forHtml(pluginletAPI.checkin(pluginletUid, comment)));
	}

	@Auditing(action = Action.ReleaseLock, level = Level.HIGH,
			parameterUid = "${p1}", 
			parameterDescription = "#{getPluginletDesc('${p1}')}")
	@PostMapping(path = "/release-lock/{pluginletUid}")
	public ResponseEntity<?> releaseLockPluginletByUid(@PathVariable final String pluginletUid) throws SQLException {
		// Takes no comment, unlike checkIn and checkOut, and its string result is HTML-escaped in
		// the same way.
		return ResponseEntity.ok(Encode.forHtml(pluginletAPI.releaseLock(pluginletUid)));
	}

	/**
	 * Force Release Lock Pluginlet
	 * @param pluginletUid
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.ForceReleaseLock, level = Level.HIGH, 
			parameterUid = "${p1}", 
			parameterDescription = "#{getPluginletDesc('${p1}')}")
	@PostMapping(path = "/force-release-lock/{pluginletUid}")
	public ResponseEntity<?> forceRealeaseLockPluginletByUid(@PathVariable final String pluginletUid) throws SQLException {
		// Differs from releaseLockPluginletByUid only in the API method called and the audit
		// action recorded.
		return ResponseEntity.ok(Encode.forHtml(pluginletAPI.forceReleaseLock(pluginletUid)));
	}

	/**
	 * Rollback Pluginlet version, doCheckin = true to checkin after roll back
	 * @param pluginletUid
	 * @param versionId : version to rollback
	 * @param doCheckIn
	 * @param comment
	 * @param request
	 * @param user
	 * @return
	 * @throws Exception
	 */
	@Auditing(action = Action.Rollback, level = Level.HIGH, 
			parameterUid = "${p1}", 
			parameterDescription = "[#{getPluginletDesc('${p1}')}] Rollback to version [${p2}]")
	@PostMapping(path = "/rollback-pluginlet/{pluginletUid}")
	public ResponseEntity<?> rollbackPluginlet(@PathVariable("pluginletUid") final String pluginletUid,
			@RequestParam(name = "versionid") final Short versionId,
			@RequestParam(name = "docheckin") final Boolean doCheckIn,
			@RequestParam(name="comment", required = false) final String comment,
			final HttpServletRequest request, final User user) throws Exception {
		// versionid must parse as a Short, so a non-numeric value or one outside -32768..32767 is
		// rejected with 400 before the API runs. docheckin is required, while a missing comment
		// arrives as null. The client address is read from the request here and passed to the API
		// along with the user. Unlike the lock handlers, the result is returned without HTML
		// escaping.
		return ResponseEntity.ok(pluginletAPI.rollbackPluginlet(pluginletUid, versionId, doCheckIn, comment, RequestUtil.getIP(request), user));
	}

	@GetMapping(path = "/visit-pluginlets-by-pluginletcategoryuid")
	public ResponseEntity<?> visitPluginletsByPluginletCategoryUid(@RequestParam(name = "pluginletcategoryuid") final String pluginletCategoryUid) throws SQLException {
		// pluginletcategoryuid is a required query parameter, and the API's result is serialized
		// as JSON or XML according to the Accept header.
		return ResponseEntity.ok(pluginletAPI.getPluginletsByPluginletCategoryUid(pluginletCategoryUid));
	}

	@GetMapping(path = "/visit-pluginlet-by-pluginletuid/{pluginletUid}")
	public ResponseEntity<?> visitPluginletByPluginletUid(@PathVariable final String pluginletUid) throws SQLException {
		return ResponseEntity.ok(pluginletAPI.getPluginletByPluginletUid(pluginletUid));
	}

	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		// Returns every pluginlet the API lists in one response; this handler takes no paging or
		// filter parameters.
		return ResponseEntity.ok(pluginletAPI.getAllPluginlets());
	}

	/**
	 * Duplicate Pluginlet
	 * @param dupDto
	 * @return
	 * @throws Exception
	 */
	@Auditing(action = Action.Duplicate, level = Level.HIGH,
			parameterUid = "${p1.getOldpluginletuid()}", 
			parameterDescription = "[#{getPluginletDesc('${p1.getOldpluginletuid()}')}] Copy to [#{getPluginletDesc('${r.getBody()}')}]")
	@PostMapping(path = "/duplicate-pluginlet", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> copyPluginlet(@Valid @RequestBody final DuplicatePluginletDTO dupDto) throws Exception {
		// @Valid checks dupDto's constraints first and answers 400 on a violation without calling
		// the API. A Content-Type other than JSON or XML is refused with 415.
		return ResponseEntity.ok(pluginletAPI.duplicatePluginlet(dupDto));
	}

	@GetMapping(path = "/visit-pluginlet-by-pluginlettype")
	public ResponseEntity<?> visitPluginletByPluginletType(@RequestParam(name = "pluginlettype") final String pluginlettype) throws SQLException {
		// pluginlettype is passed to the API as a raw string; this handler does not check it
		// against known types.
		return ResponseEntity.ok(pluginletAPI.getPluginletsByPluginletType(pluginlettype));
	}

	@GetMapping(path = "/visit-pluginletrecords-by-pluginletuid/{pluginletUid}")
	public ResponseEntity<?> visitPluginletRecordsByPluginletUid(@PathVariable final String pluginletUid) throws SQLException {
		return ResponseEntity.ok(pluginletAPI.getPluginletRecordsByPluginletUid(pluginletUid));
	}

	/**
	 * Create Pluginlet
	 * @param pluginletDTO
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, 
			parameterUid = "${p1.getPluginletuid()}", 
			parameterDescription = "#{getPluginletDesc('${p1.getPluginletuid()}')}")
	@PostMapping(path = "/create-pluginlet", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createPluginlet(@RequestBody final PluginletDTO pluginletDTO) throws SQLException {
		// There is no @Valid here, unlike copyPluginlet, so the body reaches the API without bean
		// validation. Its audit uid is read from the DTO's getPluginletuid().
		return ResponseEntity.ok(pluginletAPI.createPluginlet(pluginletDTO));
	}

	/**
	 * Edit Pluginlet Record
	 * @param pluginletDTO
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, 
			parameterUid = "${p1.getPluginletuid()}", 
			parameterDescription = "#{getPluginletDesc('${p1.getPluginletuid()}')}")
	@PutMapping(path = "/edit-pluginlet", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editPluginlet(@RequestBody final PluginletDTO pluginletDTO) throws SQLException {
		// Edit uses PUT with the same DTO type and audit expressions as create; only the API
		// method differs.
		return ResponseEntity.ok(pluginletAPI.updatePluginlet(pluginletDTO));
	}

	/**
	 * Remove Pluginlet by Uid
	 * @param pluginletUid
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}", 
			parameterDescription = "#{getPluginletDesc('${q1}')}",
			quickEvaluate = true)
	@DeleteMapping(path = "/remove-pluginlet/{pluginletUid}")
	public ResponseEntity<?> removePluginlet(@PathVariable final String pluginletUid) throws SQLException {
		// Nothing from the deletion is returned. An SQLException propagates, so the 200 below is
		// sent only when the API call finishes without throwing.
		pluginletAPI.deletePluginletByPluginletUid(pluginletUid);
		return ResponseEntity.ok().build();
	}
}
