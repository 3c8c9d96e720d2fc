/*
 * Spring REST controller for DM job steps under /dm-step-resource, and access needs ROLE_USER.
 * Each handler takes path variables and an optional JSON or XML body, delegates to one
 * DMJobStepAPI held in a field, and wraps the result in a 200 response. Mutating handlers carry
 * @Auditing at HIGH level with placeholders for the step uid and description, while the visit-*
 * readers are not audited. Some string results are HTML-encoded with the OWASP encoder before
 * return, and SQLException from the API passes out uncaught. The class is deprecated yet still
 * mapped.
 */
package com.lanmeren.trinity.web.controller.jobstep;

import com.lanmeren.trinity.lib.api.jobstep.DMJobStepAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.jobstep.CopyOfJobStepDTO;
import com.lanmeren.trinity.web.model.jobstep.DMJobStepDTO;
import com.lanmeren.trinity.web.model.jobstep.RWPluginDTO;
import com.lanmeren.trinity.web.model.jobstep.RWPluginWithMetacolumnsDTO;
import com.lanmeren.trinity.web.model.jobstep.ReaderSQLStatementDTO;
import com.lanmeren.trinity.web.model.jobstep.ReplaceDMStepConnectionDTO;
import com.lanmeren.trinity.web.model.jobstep.SQLExecutorPluginDTO;

import java.sql.SQLException;
import java.util.Map;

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
import org.springframework.web.bind.annotation.RestController;

@Deprecated
@Secured("ROLE_USER")
@AuditingType(targetType = "JobStepDM")
@RestController
@RequestMapping(path = "/dm-step-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class DMJobStepResource {

	// Created with new rather than injected, so this API object is not managed by Spring and is
	// shared by every request this controller instance serves.
	private DMJobStepAPI stepAPI = new DMJobStepAPI();
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// Called with no field names, so no request fields are blocked from binding for this
		// controller.
		binder.setDisallowedFields();
	}
	
	// The audit uid comes from the stepuid property of the request body rather than from a path
	// variable.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.stepuid}", parameterDescription = "${p1}")
	@PostMapping(path = "/create-dm-step", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createDMStep(@RequestBody DMJobStepDTO stepDto) throws SQLException {
		return ResponseEntity.ok(stepAPI.createDMStep(stepDto));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/edit-dm-step/{stepUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editDMStep(@PathVariable String stepUid, @RequestBody DMJobStepDTO stepDto) throws SQLException {
		// The edit result is a string and is HTML-escaped before return, so characters such as <
		// and & reach the client as entities.
		return ResponseEntity.ok(Encode.forHtml(stepAPI.editDMStep(stepUid, stepDto)));
	}
	
	// Two copyStep overloads share a name but differ in path: this one takes only the copy body,
	// and the next also takes a job uid from the path.
	@Auditing(action = Action.Duplicate, level = Level.HIGH, parameterDescription = "${p1}")
	@PostMapping(path = "/copy-step", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> copyStep(@RequestBody CopyOfJobStepDTO copyDto) throws SQLException {
		return ResponseEntity.ok(stepAPI.duplicateSingleStep(copyDto));
	}
	
	@Auditing(action = Action.Duplicate, level = Level.HIGH, parameterDescription = "${p2}")
	@PostMapping(path = "/copy-step/{jobUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> copyStep(@PathVariable String jobUid, @RequestBody CopyOfJobStepDTO copyDto) throws SQLException {
		return ResponseEntity.ok(stepAPI.duplicateSingleStep(jobUid, copyDto));
	}
	
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "#{getJobStepDesc('${p2}')}")
	@GetMapping(path = "/remove-dm-step/{jobUid}/{stepUid}")
	public ResponseEntity<?> removeDMStep(@PathVariable("jobUid") String jobUid, @PathVariable("stepUid") String stepUid) throws SQLException {
		return ResponseEntity.ok(stepAPI.removeDMStep(jobUid, stepUid));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Replace dm step connections [${p1}]")
	@PostMapping(path = "/replace-dm-step-connections", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> replaceDMStepConnections(@RequestBody ReplaceDMStepConnectionDTO replaceDto) throws SQLException {
		return ResponseEntity.ok(stepAPI.replaceDMStepConnections(replaceDto));
	}
	
	@GetMapping(path = "/visit-dm-step-by-stepuid/{stepUid}")
	public ResponseEntity<?> visitDMStepByStepUid(@PathVariable String stepUid) throws SQLException {
		return ResponseEntity.ok(stepAPI.getDMStepByStepUid(stepUid));
	}
	
	@GetMapping(path = "/visit-dm-steps-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitDMStepsByJobUid(@PathVariable String jobUid) throws SQLException {
		return ResponseEntity.ok(stepAPI.getDMStepsByJobUid(jobUid));
	}
	
	@GetMapping(path = "/visit-dm-steps-by-stepname/{stepName}/{jobUid}")
	public ResponseEntity<?> visitDMStepsByStepName(@PathVariable("stepName") String stepName, @PathVariable("jobUid") String jobUid) throws SQLException {
		return ResponseEntity.ok(stepAPI.getDMStepByStepName(stepName, jobUid));
	}
	
	@GetMapping(path = "/visit-dm-step-plugins-by-stepuid/{stepUid}")
	public ResponseEntity<?> visitDMStepPluginsByStepUid(@PathVariable String stepUid) throws SQLException {
		return ResponseEntity.ok(stepAPI.getDMStepPluginsByStepUid(stepUid));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Set rw plugin [${p2}]")
	@PostMapping(path = "/set-rw-plugin/{stepUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> setRWPlugin(@PathVariable String stepUid, @RequestBody RWPluginDTO rwDto) throws SQLException {
		return ResponseEntity.ok(stepAPI.setRWPlugin(stepUid, rwDto));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Set rw plugin with metacolumns [${p2}]")
	@PostMapping(path = "/set-rw-plugin-with-metacolumns/{stepUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> setRWPluginWithMetacolumns(@PathVariable String stepUid, @RequestBody RWPluginWithMetacolumnsDTO rwDto) throws SQLException {
		return ResponseEntity.ok(stepAPI.setRWPluginWithMetacolumns(stepUid, rwDto));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Set sqlexecutor plugin [${p2}]")
	@PostMapping(path = "/set-sqlexecutor-plugin/{stepUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> setSQLExecutorPlugin(@PathVariable String stepUid, @RequestBody SQLExecutorPluginDTO sqlDto) throws SQLException {
		return ResponseEntity.ok(stepAPI.setSQLExecutorPlugin(stepUid, sqlDto));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Set plugin props [${p3}]")
	@PostMapping(path = "/set-plugin-props-by-stepuid-type/{stepUid}/{type}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> setPluginPropsByStepUidAndType(@PathVariable("stepUid") String stepUid, @PathVariable("type") String type, @RequestBody Map<String, String> propMap) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(stepAPI.setPluginPropsByStepUidAndType(stepUid, type, propMap)));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Set plugin props [${p3}]")
	@PostMapping(path = "/set-plugin-props-by-stepuid-pluginuid/{stepUid}/{pluginUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> setPluginPropsByStepUidAndPluginUid(@PathVariable("stepUid") String stepUid, @PathVariable("pluginUid") String pluginUid, @RequestBody Map<String, String> propMap) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(stepAPI.setPluginPropsByStepUidAndPluginUid(stepUid, pluginUid, propMap)));
	}

	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Delete dm step plugins")
	@GetMapping(path = "/remove-dm-step-plugins/{stepUid}")
	public ResponseEntity<?> removeDMStepPlugins(@PathVariable String stepUid) throws SQLException {
		return ResponseEntity.ok(stepAPI.removeDMStepPlugins(stepUid));
	}

	@PostMapping(path = "/visit-sqlstatement", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> visitSqlStatement(@RequestBody ReaderSQLStatementDTO sqlDto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(stepAPI.getSQLStatement(sqlDto)));
	}
	
	@PostMapping(path = "/visit-reader-columns-by-sqlstatement/{conUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> visitReaderMetaColumnsBySQLStatement(@PathVariable String conUid, @RequestBody String sqlstatement) throws SQLException {
		// The raw request body is taken as the SQL text, and the API receives the statement first
		// and the connection uid second, the reverse of their order in the path.
		return ResponseEntity.ok(stepAPI.getReaderMetaColumnsBySQLStatement(sqlstatement, conUid));
	}
	
}
