/*
 * Serves reads and deletes of file gateway receive log records, passing each request's values
 * straight to FileGatewayReceiveLogAPI and returning its result with status 200. Reads are GET
 * endpoints keyed by log id, file name, receive path, a time range, or all of file name, path and
 * time together; getAll takes no key. Deletes are POST endpoints with matching keys taken from
 * request parameters. Start and end times stay strings throughout this class, so their format is
 * not checked here.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.FileGatewayReceiveLogAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint requires ROLE_USER; no method overrides it.
 */
@Secured("ROLE_USER")
@AuditingType(targetType = "FileGatewayReceiveLog")
@RestController
@RequestMapping(path = "/file-gateway-receive-log-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class FileGatewayReceiveLogResource {

    @Autowired
    private FileGatewayReceiveLogAPI receiveLogAPI;
    
    // Runs before parameter binding for each request this controller handles. The empty array
    // blocks no field names, so it leaves binding unchanged.
    @InitBinder
    public void disAllowedFields(WebDataBinder binder) {
        binder.setDisallowedFields(new String[] {});
    }

    // logid must convert to an Integer; a non-numeric segment fails conversion with 400 before the
    // API is called.
    @GetMapping(path = "/visit/{logid}")
    public ResponseEntity<?> visit(@PathVariable Integer logid) {
        return ResponseEntity.ok(receiveLogAPI.get(logid));
    }
    
    @GetMapping(path = "/visit-all")
    public ResponseEntity<?> visitAll() {
        return ResponseEntity.ok(receiveLogAPI.getAll());
    }

    @GetMapping(path = "/visit-by-filename/{filename}")
    public ResponseEntity<?> visitByFileName(@PathVariable String filename) {
        return ResponseEntity.ok(receiveLogAPI.getByFileName(filename));
    }

    // start and end are two separate path segments passed through unparsed, so /visit-by-time/A/B
    // calls getByTime("A", "B").
    @GetMapping(path = "/visit-by-time/{start}/{end}")
    public ResponseEntity<?> visitByTime(@PathVariable String start, @PathVariable String end) {
    	return ResponseEntity.ok(receiveLogAPI.getByTime(start, end));
    }
    
    // {receivepath} matches a single path segment, so the value cannot contain an unencoded '/'.
    @GetMapping(path = "/visit-by-path/{receivepath}")
    public ResponseEntity<?> visitByPath(@PathVariable String receivepath) {
    	return ResponseEntity.ok(receiveLogAPI.getByPath(receivepath));
    }

    // All four parameters are required, and a missing one yields 400 before the API is reached.
    // They arrive as query parameters, unlike the path-based lookups above.
    @GetMapping(path = "/visit-by-conditions")
    public ResponseEntity<?> visitByCondition(@RequestParam String filename, @RequestParam String receivepath
    		, @RequestParam String start, @RequestParam String end) {
    	return ResponseEntity.ok(receiveLogAPI.getByConditions(filename, receivepath, start, end));
    }
    
    @Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove log ${p1}", quickEvaluate = true)
    @PostMapping(path = "/remove")
    public ResponseEntity<?> remove(@RequestParam Integer logid) {
        return ResponseEntity.ok(receiveLogAPI.remove(logid));
    }
    
    @Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove log ${p1}", quickEvaluate = true)
    @PostMapping(path = "/remove-by-filename")
    public ResponseEntity<?> removeByFilename(@RequestParam String filename) {
        return ResponseEntity.ok(receiveLogAPI.removeByFileName(filename));
    }
    
    // The request parameter name is taken from the Java parameter name, so clients must send
    // reveivepath, not receivepath.
    @Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove log ${p1}", quickEvaluate = true)
    @PostMapping(path = "/remove-by-path")
    public ResponseEntity<?> removeByPath(@RequestParam String reveivepath) {
        return ResponseEntity.ok(receiveLogAPI.removeByPath(reveivepath));
    }
    
    // Both bounds are required; parameterUid joins the two placeholders with a dash.
    @Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}-${p2}", parameterDescription = "Remove log by time ${p1} - ${p2}", quickEvaluate = true)
    @PostMapping(path = "/remove-by-time")
    public ResponseEntity<?> removeByTime(@RequestParam String start, @RequestParam String end) {
        return ResponseEntity.ok(receiveLogAPI.removeByTime(start, end));
    }
    
    // This annotation has no parameterUid, unlike the other delete endpoints.
    @Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "Remove log by conditions", quickEvaluate = true)
    @PostMapping(path = "/remove-by-conditions")
    public ResponseEntity<?> removeByConditions(@RequestParam String filename, @RequestParam String receivepath
    		, @RequestParam String start, @RequestParam String end) {
        return ResponseEntity.ok(receiveLogAPI.removeByConditions(filename, receivepath, start, end));
    }
}
