/*
 * Admin-only read endpoints over agent update logs under /jcsagentupdatelog-resource. Each returns
 * the list produced by the injected JCSAgentUpdateLogAPI, serialized as JSON. Handlers return the
 * list directly instead of wrapping it in ResponseEntity, so Spring sends it with a default 200
 * status.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JCSAgentUpdateLogAPI;
import com.lanmeren.trinity.web.model.JCSAgentUpdateLogDTO;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_ADMIN")
@RestController
@RequestMapping(path = "/jcsagentupdatelog-resource", produces = MediaType.APPLICATION_JSON_VALUE)
public class JCSAgentUpdateLogResource {

	@Autowired
	private JCSAgentUpdateLogAPI jcsAgentUpdatelogService;

	/**
	 * Accepts GET or POST. Repeated agentuid request parameters, e.g.
	 * ?agentuid=a&agentuid=b&agentuid=a, bind into a Set, so the duplicate 'a' collapses before
	 * the API call.
	 */
	@RequestMapping(path = "visit-latest-by-agentuids", method = { RequestMethod.GET, RequestMethod.POST })
	public List<JCSAgentUpdateLogDTO> visitLastestByAgentUIDs(
			@RequestParam(name = "agentuid") Set<String> agentUIDs) throws SQLException {
		return jcsAgentUpdatelogService.findLatestByAgentUIDs(agentUIDs);
	}

	/**
	 * Takes a single uid from the path, in contrast to the set-based endpoint above.
	 */
	@GetMapping(path = "visit-all-by-agentuid/{agentUID}")
	public List<JCSAgentUpdateLogDTO> visitAllByAgentUID(@PathVariable String agentUID) throws SQLException {
		return jcsAgentUpdatelogService.findAllByAgentUID(agentUID);
	}

	@GetMapping(path = "visit-all-latest")
	public List<JCSAgentUpdateLogDTO> visitAllLatest() throws SQLException {
		return jcsAgentUpdatelogService.findAllLatest();
	}

}
