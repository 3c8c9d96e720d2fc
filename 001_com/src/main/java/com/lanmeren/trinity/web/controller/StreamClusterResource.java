/*
 * Manages stream cluster records over HTTP by forwarding every request to the injected
 * StreamClusterAPI. Reads cover all clusters, clusters of one type, one cluster uid, a set of
 * uids, and a check on whether a cluster name exists. Writes create or edit a cluster from a
 * StreamClusterDTO body, change its stopexecution value, or delete it by uid. Each write carries
 * an Auditing annotation whose uid comes from the DTO's getter or from the clusteruid parameter.
 * Results become 200 bodies, except deletion, which answers with an empty 200.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamClusterAPI;
import com.lanmeren.trinity.web.model.streamjob.StreamClusterDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.SQLException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured(value = { "ROLE_USER" })
@AuditingType(targetType = "StreamCluster")
@RestController
@RequestMapping(path="/cluster-resource", produces = {MediaType.APPLICATION_JSON_VALUE,MediaType.APPLICATION_XML_VALUE})
public class StreamClusterResource {
	@Autowired
	private StreamClusterAPI clusterAPI;
	
	// An empty disallowed list leaves every request field open to binding for this controller.
	@InitBinder
    public void disAllowedFields(WebDataBinder binder) {
           binder.setDisallowedFields(new String[] {});
    }
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException{
		return ResponseEntity.ok(this.clusterAPI.getAll());
	}
	
	// This mapping has no leading slash. Spring joins it to the class path, so the endpoint still
	// resolves to /cluster-resource/visit-cluster-by-type.
	@GetMapping(path = "visit-cluster-by-type")
	public ResponseEntity<?> visitClusterByType(@RequestParam(name = "clustertype") String clustertype) throws SQLException{
		return ResponseEntity.ok(this.clusterAPI.getClusterByType(clustertype));
	}
	
	@GetMapping(path = "/visit-cluster-by-clusteruid")
	public ResponseEntity<?> visitClusterByUid(@RequestParam(name = "clusteruid") String clusteruid) throws SQLException{
		return ResponseEntity.ok(this.clusterAPI.getClusterByUid(clusteruid));
	}
	
	// The uids are bound to a Set, so a body of ["c1","c1"] reaches the API as the single uid c1.
	@PostMapping(path = "/visit-cluster-by-clusteruids")
	public ResponseEntity<?> visitClusterByUids(@RequestBody Set<String> clusteruids) throws SQLException{
		return ResponseEntity.ok(this.clusterAPI.getClusterByUids(clusteruids));
	}
	
	// consumes limits the body to JSON or XML, and a request with any other Content-Type is
	// refused with 415 before the handler runs. The audit description looks up the cluster's
	// description by the uid taken from the DTO.
	@Auditing(action = Action.Add, level = Level.HIGH,
			parameterUid = "${p1.getClusteruid()}",
			parameterDescription = "#{getStreamClusterDesc('${p1.getClusteruid()}')}" )
	@PostMapping(path = "/create-cluster", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createCluster(@RequestBody StreamClusterDTO clusterDTO) throws SQLException{
		return ResponseEntity.ok(this.clusterAPI.createCluster(clusterDTO));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH,
			parameterUid = "${p1.getClusteruid()}",
			parameterDescription = "${p1.getClustername()}" )
	@PutMapping(path = "/edit-cluster", consumes = {MediaType.APPLICATION_JSON_VALUE,MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editCluster(@RequestBody StreamClusterDTO clusterDTO) throws SQLException{
		return ResponseEntity.ok(clusterAPI.updateCluster(clusterDTO));		
	}
	
	// stopexecution arrives as a raw string and is passed on as is, so its allowed values are
	// decided by the API. Both parameters are required.
	@Auditing(action = Action.Edit, level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "${p1}" )
	@PutMapping(path = "/edit-stopexecution")
	public ResponseEntity<?> editStopExecution(@RequestParam(name = "clusteruid") String clusteruid, @RequestParam(name = "stopexecution") String stopexecution) throws SQLException{
		return ResponseEntity.ok(this.clusterAPI.updateStopExecution(clusteruid, stopexecution));
	}
	
	// The API call returns nothing to this handler, and the response is an empty 200. Any
	// SQLException from the delete propagates out instead.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}", quickEvaluate=true,
			parameterDescription = "#{getStreamClusterDesc('${q1}')}" )
	@DeleteMapping(path = "/remove-cluster")
	public ResponseEntity<?> removeCluster(@RequestParam(name = "clusteruid") String clusteruid) throws SQLException{
		this.clusterAPI.deleteClusterByUid(clusteruid);
		return ResponseEntity.ok().build();
	}
	
	// A read-only check of a proposed cluster name; whatever the API reports is returned as the
	// 200 body.
	@GetMapping(path = "/is-name-exist")
	public ResponseEntity<?> isNameExist(@RequestParam(name = "clustername") String clusterName) throws SQLException{
		return ResponseEntity.ok(this.clusterAPI.isNameExisting(clusterName));
	}
}
