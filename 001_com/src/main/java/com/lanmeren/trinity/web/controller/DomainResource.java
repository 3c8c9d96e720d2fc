/*
 * Exposes domain records over HTTP under /domain-resource by passing each request straight to a
 * DomainAPI instance and wrapping its result in a 200 response. Every handler requires ROLE_USER.
 * The create, edit and remove handlers carry audit annotations built from their arguments, while
 * the lookups are not audited. Only the edit result is HTML-encoded before it is sent; the other
 * results pass through as the API returns them.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.DomainAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.DomainDTO;

import java.sql.SQLException;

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

/**
 * DomainResource is exposed as a REST API resource. In this class, it includes
 * the following endpoints. '/create-domain' '/edit-domain/{domainUid}'
 * '/remove-domain/{domainUid}' '/visit-domain-by-domainuid/{domainUid}'
 * '/visit-domain-by-domainname/{domainName}' '/visit-all-domains'
 */
@Secured("ROLE_USER")
@AuditingType(targetType="Domain")
@RestController
@RequestMapping(path = "/domain-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class DomainResource {

	// Created with new rather than injected, so this DomainAPI is not a Spring bean; because the
	// controller is a singleton, one instance serves all concurrent requests.
	private DomainAPI domainAPI = new DomainAPI();
	
	// Runs for each binder this controller creates; the empty array leaves no field names
	// disallowed.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[]{});
	}
	
	// Audited as a HIGH-level Add, with the uid taken from ${p1.domainuid} and the description
	// from ${p1}. A SQLException from the API is not caught and leaves the handler.
	@Auditing(action = Action.Add, level=Level.HIGH, parameterUid="${p1.domainuid}", parameterDescription="${p1}")
	@PostMapping(path = "/create-domain", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createDomain(@RequestBody DomainDTO domainDto) throws SQLException {
		return ResponseEntity.ok(domainAPI.createDomain(domainDto));
	}
	
	// Audited as a HIGH-level Edit, using ${p1} as uid and ${p2} as description, without the
	// quickEvaluate flag that remove sets.
	@Auditing(action = Action.Edit, level=Level.HIGH, parameterUid="${p1}", parameterDescription="${p2}")
	@PostMapping(path = "/edit-domain/{domainUid}", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editDomain(@PathVariable("domainUid") String domainUid, @RequestBody DomainDTO domainDto)
			throws SQLException {
		// Unlike create, the edit result goes through Encode.forHtml, so characters such as < and
		// & reach the client as &lt; and &amp;. Clients must expect the escaped form.
		return ResponseEntity.ok(Encode.forHtml(domainAPI.editDomain(domainUid, domainDto)));
	}

	// Audited as a HIGH-level Delete whose description is the getDomainName expression over q1,
	// with quickEvaluate set. Removal is mapped to GET, so it takes no request body, only the uid
	// in the path.
	@Auditing(action = Action.Delete, level=Level.HIGH, parameterUid="${p1}", parameterDescription="#{getDomainName('${q1}')}", quickEvaluate=true)
	@GetMapping(path = "/remove-domain/{domainUid}")
	public ResponseEntity<?> removeDomain(@PathVariable("domainUid") String domainUid) throws SQLException {
		return ResponseEntity.ok(domainAPI.removeDomain(domainUid));
	}
	
	// Looks up one domain by the uid path segment without auditing and returns the API result as
	// it is.
	@GetMapping(path = "/visit-domain-by-domainuid/{domainUid}")
	public ResponseEntity<?> visitDomainByDomainUid(@PathVariable("domainUid") String domainUid) throws SQLException {
		return ResponseEntity.ok(domainAPI.getDomainByDomainUid(domainUid));
	}
	
	// A path variable matches a single segment, so a domain name containing an unencoded slash
	// does not reach this handler.
	@GetMapping(path = "/visit-domain-by-domainname/{domainName}")
	public ResponseEntity<?> visitDomainByDomainName(@PathVariable("domainName") String domainName) throws SQLException {
		return ResponseEntity.ok(domainAPI.getDomainByDomainName(domainName));
	}
	
	// Returns the full list from the API in one response, with no paging here.
	@GetMapping(path = "/visit-all-domains")
	public ResponseEntity<?> visitAllDomains() throws SQLException {
		return ResponseEntity.ok(domainAPI.getAllDomains());
	}
}
