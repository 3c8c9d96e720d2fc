/*
 * Exposes pluginlet relations over HTTP under /pluginletrelation-resource. One audited PATCH moves
 * a pluginlet between categories, and two GETs read relations. Each handler passes its request
 * values straight to the injected PluginletRelationAPI and wraps the result in a 200 response. The
 * class keeps no state beyond that API reference. Callers need ROLE_USER, and responses are JSON
 * or XML depending on the Accept header.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.PluginletRelationAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/pluginletrelation-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
@Secured("ROLE_USER")
@AuditingType(targetType = "PluginletRelation")
public class PluginletRelationResource {

	// Spring injects this field after construction, so it stays null in an instance created with
	// new outside the container.
	@Autowired
	private PluginletRelationAPI pluginletRelationAPI;

	/**
	 * Move Pluginlet to another Pluginlet Group
	 * @param pluginletCategoryUid
	 * @param pluginletUid
	 * @param targetPluginletCategoryUid
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Move, level = Level.HIGH, 
			parameterUid = "${p2}", 
			parameterDescription = "[#{getPluginletDesc('${q2}')}] Move to [#{getPluginletDesc('${p2}')}]",
			quickEvaluate = true)
	@PatchMapping(path = "/move-pluginlet")
	public ResponseEntity<?> movePluginlet(@RequestParam(name = "pluginletcategoryuid") final String pluginletCategoryUid,
			@RequestParam(name = "pluginletuid") final String pluginletUid,
			@RequestParam(name = "targetpluginletcategoryuid") final String targetPluginletCategoryUid) throws SQLException {
		// All three query parameters are required, so a request missing any of them gets 400 and
		// the move is never attempted. An SQLException from the API propagates instead of
		// producing the 200 below.
		pluginletRelationAPI.movePluginlet(pluginletCategoryUid, pluginletUid, targetPluginletCategoryUid);
		// The 200 has no body, so clients can rely only on the status.
		return ResponseEntity.ok().build();
	}

	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		return ResponseEntity.ok(pluginletRelationAPI.getAllPluginletRelations());
	}

	/**
	 * Get Pluginlet Relation By Pluginlet Uid
	 * @param pluginletUid
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-relation-by-pluginletuid/{pluginletUid}")
	public ResponseEntity<?> visitRelationByPluginletuid(@PathVariable final String pluginletUid) throws SQLException {
		return ResponseEntity.ok(pluginletRelationAPI.getPluginletRelationByPluginletUid(pluginletUid));
	}
}
