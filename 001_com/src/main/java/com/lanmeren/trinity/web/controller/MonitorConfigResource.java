/*
 * Exposes HTTP endpoints under /monitorconfig-resource for monitor configurations, a single
 * resource notification and lists of resource notifications. Each handler forwards its input in
 * one call to a single MonitorConfigAPI object and wraps the result in a 200 response. The two
 * config writes and the three list writes pass the API's string result through Encode.forHtml. The
 * reads and the single-notification endpoints return the API result as is. The controller keeps no
 * state besides the API object, so the endpoints do not depend on the order in which they are
 * called.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MonitorConfigAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MonitorConfigDTO;
import com.lanmeren.trinity.web.model.NotificationDTO;
import com.lanmeren.trinity.web.model.NotificationListDTO;

import java.sql.SQLException;
import java.util.List;

import org.owasp.encoder.Encode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType="MonitorConfig")
@RestController
@RequestMapping(path = "/monitorconfig-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class MonitorConfigResource {

	// Built with new rather than injected, so it lives outside the Spring container; one instance
	// serves every request handled by this singleton controller.
	private MonitorConfigAPI configAPI = new MonitorConfigAPI();
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// Runs before request data is bound in this controller; the empty array leaves no field
		// name blocked from binding onto the DTOs.
		binder.setDisallowedFields(new String[]{});
	}

	// Accepts a JSON or XML list of configs and hands the whole list to the API in one call. The
	// string it gets back is HTML-escaped, so characters such as < and & reach the client as
	// entities.
	@Deprecated
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Create MonitorConfigs [${p1}]")
	@PostMapping(path = "/create-monitorconfig", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createMonitorConfig(@RequestBody List<MonitorConfigDTO> configsDto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(configAPI.createMonitorConfig(configsDto)));
	}

	// Same flow as create, but routed to editMonitorConfig and audited as an Edit instead of an
	// Add.
	@Deprecated
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Edit MonitorConfigs [${p1}]")
	@PostMapping(path = "/edit-monitorconfig", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editMonitorConfig(@RequestBody List<MonitorConfigDTO> configsDto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(configAPI.editMonitorConfig(configsDto)));
	}

	// machineUid is taken from the last path segment; this read is unaudited, and its result is
	// serialized without HTML encoding.
	@GetMapping(path = "/visit-monitorconfig-by-machineuid/{machineUid}")
	public ResponseEntity<?> visitMonitorConfigByMachineUid(@PathVariable String machineUid) throws SQLException {
		return ResponseEntity.ok(configAPI.getMonitorConfigByMachineUid(machineUid));
	}

	// isResourceMonitorEnable is required; Spring converts text such as true or false to Boolean
	// and answers 400 when the parameter is absent or cannot be converted.
	@GetMapping(path = "/visit-monitorconfig-by-resourcemonitor")
	public ResponseEntity<?> getMonitorConfigByResourceMonitor(
			@RequestParam(name = "isResourceMonitorEnable") Boolean isResourceMonitorEnable) throws SQLException {
		return ResponseEntity.ok(configAPI.getMonitorConfigByResourceMonitor(isResourceMonitorEnable));
	}
	
	// Audited under the Notification target rather than the class default, and, unlike the list
	// endpoints below, its API result is returned without encoding.
	@Auditing(targetType="Notification", action = Action.Add, level = Level.HIGH, parameterDescription = "Create resource notification [${p1}]")
	@PostMapping(path = "/create-resource-notification", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createResourceNotification(@RequestBody NotificationDTO notiDto) throws SQLException {
		return ResponseEntity.ok(configAPI.createResourceNotification(notiDto));
	}
	
	// Mapped to GET yet audited as an Edit; the type string from the path is passed unchanged to
	// setResourceNotificationType.
	@Auditing(targetType="Notification", action = Action.Edit, level = Level.HIGH, parameterDescription = "Set resource notification type [${p1}]")
	@GetMapping(path = "/set-resource-notification-type/{type}")
	public ResponseEntity<?> setResourceNotificationType(@PathVariable String type) throws SQLException {
		return ResponseEntity.ok(configAPI.setResourceNotificationType(type));
	}
	
	// Takes no input and names no notification, so its audit description has no placeholder.
	@Auditing(targetType="Notification", action = Action.Delete, level = Level.HIGH, parameterDescription = "Delete resource notification")
	@GetMapping(path = "/remove-resource-notification")
	public ResponseEntity<?> removeResourceNotification() throws SQLException {
		return ResponseEntity.ok(configAPI.removeResourceNotification());
	}
	
	// Read counterpart of the notification endpoints above; it is neither audited nor encoded.
	@GetMapping(path = "/visit-resource-notification")
	public ResponseEntity<?> visitResourceNotification() throws SQLException {
		return ResponseEntity.ok(configAPI.getResourceNotification());
	}
	
	// The three list endpoints share one shape: the whole body list goes to the API in a single
	// call, the string result is HTML-escaped, and each is audited under NotificationList with its
	// own action.
	@Auditing(targetType="NotificationList", action = Action.Add, level = Level.HIGH, parameterDescription = "Add resource notification list [${p1}]")
	@PostMapping(path = "/add-resource-notification-list", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addResourceNotificationList(@RequestBody List<NotificationListDTO> notisDto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(configAPI.addResourceNotificationList(notisDto)));
	}
	
	@Auditing(targetType="NotificationList", action = Action.Edit, level = Level.HIGH, parameterDescription = "Edit resource notification list [${p1}]")
	@PostMapping(path = "/edit-resource-notification-list", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editResourceNotificationList(@RequestBody List<NotificationListDTO> notisDto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(configAPI.editResourceNotificationList(notisDto)));
	}
	
	// Removal is mapped to POST with a body rather than DELETE, so the items to remove travel in
	// the request body.
	@Auditing(targetType="NotificationList", action = Action.Delete, level = Level.HIGH, parameterDescription = "Delete resource notification list [${p1}]")
	@PostMapping(path = "/remove-resource-notification-list", consumes = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> removeResourceNotificationList(@RequestBody List<NotificationListDTO> notisDto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(configAPI.removeResourceNotificationList(notisDto)));
	}
}
