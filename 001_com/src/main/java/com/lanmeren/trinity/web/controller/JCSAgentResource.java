/*
 * Exposes agent and virtual-agent operations as REST endpoints under /agent-resource. Each handler
 * delegates to the injected JCSAgentAPI and wraps its result in a 200 response. Agent write
 * endpoints come in pairs on the same path. One reads a JSON or XML body into a DTO. The other
 * reads a URL-encoded form, which convertParamToJCSAgentDTO maps field by field onto a
 * JCSAgentDTO. Create endpoints pass the calling user's uid along with the DTO, and edit endpoints
 * HTML-encode the string the API returns before sending it.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JCSAgentAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JCSAgentDTO;
import com.lanmeren.trinity.web.model.JCSVirtualAgentDTO;

import java.sql.SQLException;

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
 * Every endpoint here requires ROLE_USER. Spring chooses between the paired handlers on one path
 * by the request's Content-Type, matched against each mapping's consumes list.
 */
@Secured("ROLE_USER")
@AuditingType(targetType = "JCSAgent")
@RestController
@RequestMapping(path = "/agent-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JCSAgentResource {

	// Sole collaborator: every handler forwards to it, and its calls are where the declared
	// SQLException comes from.
	@Autowired
	private JCSAgentAPI agentAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// An empty disallowed-field list means data binding on this controller blocks no field
		// names.
		binder.setDisallowedFields(new String[0]);
	}
	
	@Deprecated
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.agentuid}", parameterDescription = "${p1.agentname}")
	@PostMapping(path = "/create-agent", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createAgent(@RequestBody JCSAgentDTO agentDto, User user) throws SQLException {
		// The caller's user uid goes to the API together with the bound DTO, and the API's return
		// value becomes the response body unchanged.
		return ResponseEntity.ok(agentAPI.createAgent(user.getUseruid(), agentDto));
	}
	
	@Deprecated
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${r.getBody()}", parameterDescription = "${p1}")
	@PostMapping(path = "/create-agent", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> createAgent(@RequestParam MultiValueMap<String, String> formParams, User user)
			throws SQLException {
		// Form variant: the DTO is built from the first value of each known form field. A missing
		// or non-numeric port or maximumjob makes Integer.valueOf throw NumberFormatException
		// before the API is called.
		JCSAgentDTO agentDto = convertParamToJCSAgentDTO(formParams);
		return ResponseEntity.ok(agentAPI.createAgent(user.getUseruid(), agentDto));
	}
	
	@Deprecated
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/edit-agent/{agentUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editAgent(@PathVariable String agentUid, @RequestBody JCSAgentDTO agentDto) throws SQLException {
		// Encode.forHtml escapes HTML metacharacters in the returned string, e.g. '<' becomes
		// '&lt;', so the body carries escaped text rather than the raw API result.
		return ResponseEntity.ok(Encode.forHtml(agentAPI.editAgent(agentUid, agentDto)));
	} 
	
	@Deprecated
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/edit-agent/{agentUid}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> editAgent(@PathVariable String agentUid, @RequestBody MultiValueMap<String, String> formParams) throws SQLException {
		// Uses the same conversion as the form create path, here fed by a map bound from the
		// request body. The result is HTML-encoded like the JSON edit.
		JCSAgentDTO agentDto = convertParamToJCSAgentDTO(formParams);
		return ResponseEntity.ok(Encode.forHtml(agentAPI.editAgent(agentUid, agentDto)));
	} 
	
	@Deprecated
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJCSAgentName('${q1}')}", quickEvaluate = true)
	@GetMapping(path = "/remove-agent/{agentUid}")
	public ResponseEntity<?> removeAgent(@PathVariable String agentUid) throws SQLException {
		// Deletion is mapped to GET and takes only the path uid. The API's return value is sent
		// as-is.
		return ResponseEntity.ok(agentAPI.removeAgent(agentUid)); 
	}
	
	@Deprecated
	@Auditing(action = Action.Duplicate, level = Level.HIGH, parameterUid = "${p1}, ${p2.agentuid}", parameterDescription = "[#{getJCSAgentName('${p1}')}] Copy to [#{getJCSAgentName('${p2.agentuid}')}]")
	@PostMapping(path = "/copy-agent/{agentUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> copyJCSAgent(@PathVariable String agentUid, @RequestBody JCSAgentDTO agentDto) throws SQLException {
		// The path uid and the bound DTO go to the API in that order, and the API's result is
		// returned without encoding.
		return ResponseEntity.ok(agentAPI.copyJCSAgent(agentUid, agentDto));
	}
	
	@Deprecated
	@Auditing(action = Action.Duplicate, level = Level.HIGH, parameterDescription = "${p2}")
	@PostMapping(path = "/copy-agent/{agentUid}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> copyJCSAgent(@PathVariable String agentUid, @RequestBody MultiValueMap<String, String> formParams) throws SQLException {
		// The DTO built from form fields carries no agentuid, because convertParamToJCSAgentDTO
		// never sets it.
		JCSAgentDTO agentDto = convertParamToJCSAgentDTO(formParams);
		return ResponseEntity.ok(agentAPI.copyJCSAgent(agentUid, agentDto));
	}
	
	// This and the other visit and check handlers carry no @Auditing and are not deprecated. They
	// pass the path value straight to the API.
	@GetMapping(path = "/visit-agent-by-agentuid/{agentUid}")
	public ResponseEntity<?> visitAgentByAgentUid(@PathVariable String agentUid) throws SQLException {
		return ResponseEntity.ok(agentAPI.getAgentByAgentUid(agentUid));
	}
	
	@GetMapping(path = "/visit-agent-by-agentname/{agentName}")
	public ResponseEntity<?> visitAgentByAgentName(@PathVariable String agentName) throws SQLException {
		return ResponseEntity.ok(agentAPI.getAgentByAgentName(agentName));  
	}
	
	@GetMapping(path = "/visit-all-agents")
	public ResponseEntity<?> visitAllAgents() throws SQLException {
		return ResponseEntity.ok(agentAPI.getAllAgents());
	}
	
	@GetMapping(path = "/check-agent-is-virtual/{agentUid}")
	public ResponseEntity<?> checkAgentIsVirtual(@PathVariable String agentUid) throws SQLException {
		return ResponseEntity.ok(agentAPI.checkAgentIsVirtual(agentUid));
	}
	
	// Virtual-agent handlers override the class-level audit target type with JCSVirtualAgent and
	// have only the JSON/XML body variant, with no form-encoded twin. The creator's uid is passed
	// as for agents.
	@Deprecated
	@Auditing(targetType = "JCSVirtualAgent", action = Action.Add, level = Level.HIGH, parameterUid = "${p1.virtualagentuid}", parameterDescription = "${p1.virtualagentname}")
	@PostMapping(path = "/create-virtualagent", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createVirtualAgent(@RequestBody JCSVirtualAgentDTO vagentDto, User user) throws SQLException {
		return ResponseEntity.ok(agentAPI.createVirtualAgent(user.getUseruid(), vagentDto));
	}
	
	@Deprecated
	@Auditing(targetType = "JCSVirtualAgent", action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/edit-virtualagent/{virtualAgentUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editVirtualAgent(@PathVariable String virtualAgentUid, @RequestBody JCSVirtualAgentDTO vagentDto) throws SQLException {
		// As with agent edits, the API's string result is HTML-encoded before it is returned.
		return ResponseEntity.ok(Encode.forHtml(agentAPI.editVirtualAgent(virtualAgentUid, vagentDto)));
	}

	@Deprecated
	@Auditing(targetType = "JCSVirtualAgent", action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJCSVirtualAgentName('${q1}')}", quickEvaluate = true)
	@GetMapping(path = "/remove-virtualagent/{virtualAgentUid}")
	public ResponseEntity<?> removeVirtualAgent(@PathVariable String virtualAgentUid) throws SQLException {
		return ResponseEntity.ok(agentAPI.removeVirtualAgent(virtualAgentUid));
	}

	@GetMapping(path = "/visit-virtualagent-by-virtualagentuid/{virtualAgentUid}")
	public ResponseEntity<?> visitVirtualAgentByVirtualAgentUid(@PathVariable String virtualAgentUid) throws SQLException {
		return ResponseEntity.ok(agentAPI.getVirtualAgentByVirtualAgentUid(virtualAgentUid));
	}

	@GetMapping(path = "/visit-virtualagent-by-virtualagentname/{virtualAgentName}")
	public ResponseEntity<?> visitVirtualAgentByVirtualAgentName(@PathVariable String virtualAgentName) throws SQLException {
		return ResponseEntity.ok(agentAPI.getVirtualAgentByVirtualAgentName(virtualAgentName));
	}
	
	@GetMapping(path = "/visit-all-virtualagents")
	public ResponseEntity<?> visitAllVirtualAgents() throws SQLException {
		return ResponseEntity.ok(agentAPI.getAllJCSVirtualAgents());
	}
	
	// getFirst returns null for an absent key, so string fields left out of the form stay null,
	// while port and maximumjob must be present as integer text. Example: port=8080 becomes
	// Integer 8080, but port=abc, or no port at all, throws NumberFormatException.
	private JCSAgentDTO convertParamToJCSAgentDTO(MultiValueMap<String, String> formParams) {
		JCSAgentDTO agentDto = new JCSAgentDTO();
		agentDto.agentname = formParams.getFirst("agentname");
		agentDto.description = formParams.getFirst("description");
		agentDto.host = formParams.getFirst("host");
		agentDto.port = Integer.valueOf(formParams.getFirst("port"));
		agentDto.maximumjob = Integer.valueOf(formParams.getFirst("maximumjob"));
		agentDto.activate = formParams.getFirst("activate");
		agentDto.ostype = formParams.getFirst("ostype");
		agentDto.osname = formParams.getFirst("osname");
		agentDto.agentstatus = formParams.getFirst("agentstatus");
		agentDto.compresstransfer = formParams.getFirst("compresstransfer");
		agentDto.cpuweight = formParams.getFirst("cpuweight");
		agentDto.deadperiod = formParams.getFirst("deadperiod");
		agentDto.encoding = formParams.getFirst("encoding");
		agentDto.memweight = formParams.getFirst("memweight");
		agentDto.monitortime = formParams.getFirst("monitortime");
		
		return agentDto;
	}
}
