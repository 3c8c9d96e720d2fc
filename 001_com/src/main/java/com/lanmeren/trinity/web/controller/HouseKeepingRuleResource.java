/*
 * Creates, edits, removes and reads housekeeping rules by delegating each request to
 * HouseKeepingRuleAPI. Each rule is addressed by a housekeepingruleuid query parameter rather than
 * a path segment. Create and edit return their String result HTML-encoded, and the three write
 * operations are audited at HIGH level against the HouseKeepingRule target.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.HouseKeepingRuleAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.HouseKeepingRuleDTO;

import jakarta.validation.Valid;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType="HouseKeepingRule")
@RestController
@RequestMapping(path="/house-keeping-rule-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class HouseKeepingRuleResource {

    // The only dependency; injected by Spring and shared by all requests.
    @Autowired
    private HouseKeepingRuleAPI hkrAPI;

    // The audit reads hkruleuid and name from the request DTO, so the uid logged is whatever the
    // client sent, not one the API might assign.
    @Auditing(action = Action.Add, level = Level.HIGH,
    parameterUid = "${p1.hkruleuid}",
    parameterDescription = "${p1.name}")
    @PostMapping(path="/create-house-keeping-rule", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> createHouseKeepingRule(@RequestBody HouseKeepingRuleDTO hkrDto) throws SQLException{
        // Encode.forHtml escapes the returned String, so characters such as < and & reach the
        // client as entities. Unlike edit, this body carries no @Valid.
        return ResponseEntity.ok(Encode.forHtml(hkrAPI.createHouseKeepingRule(hkrDto)));
    }

    @Auditing(action = Action.Edit, level = Level.HIGH,
    parameterUid = "${p1}",
    parameterDescription = "${p2.name}")
    @PostMapping(path="/edit-house-keeping-rule", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> editHouseKeepingRule(@RequestParam(name="housekeepingruleuid") String housekeepingruleuid, @Valid @RequestBody HouseKeepingRuleDTO hkrDto) throws SQLException{
        // The rule uid comes from the query string, and @Valid asks Spring to validate the body
        // before the call.
        return ResponseEntity.ok(Encode.forHtml(hkrAPI.editHouseKeepingRule(housekeepingruleuid, hkrDto)));
    }

    @Auditing(action = Action.Delete, level = Level.HIGH,
    parameterUid = "${p1}",
    parameterDescription = "#{getHouseKeepingRuleName('${q1}')}",
    quickEvaluate = true)
    @DeleteMapping(path="/remove-house-keeping-rule")
    public ResponseEntity<?> removeHouseKeepingRule(@RequestParam(name="housekeepingruleuid") String housekeepingruleuid) throws SQLException{
        // Removal uses DELETE, and the audit resolves the rule name through
        // getHouseKeepingRuleName with quickEvaluate set.
        return ResponseEntity.ok(hkrAPI.removeHouseKeepingRule(housekeepingruleuid));
    }

    @GetMapping(path="/visit-house-keeping-rule-by-uid")
    public ResponseEntity<?> visitHouseKeepingRuleByUid(@RequestParam(name="housekeepingruleuid") String housekeepingruleuid) throws SQLException{
        // Reads pass the HouseKeepingRuleAPI result back unencoded and without auditing.
        return ResponseEntity.ok(hkrAPI.getHouseKeepingRuleByUid(housekeepingruleuid));
    }

    @GetMapping(path="/visit-all-house-keeping-rule")
    public ResponseEntity<?> visitAllHouseKeepingRule() throws SQLException{
        return ResponseEntity.ok(hkrAPI.getAllHouseKeepingRule());
    }

}
