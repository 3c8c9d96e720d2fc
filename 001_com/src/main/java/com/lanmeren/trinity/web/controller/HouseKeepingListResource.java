/*
 * Maintains the housekeeping list, meaning the entries that pair a housekeeping rule uid with
 * target object uids, and delegates every call to HouseKeepingListAPI. Replace (PUT), edit (PATCH)
 * and add (POST) take a whole list of HouseKeepingListDTO in one request body and are audited per
 * batch. Entries are removed either one pair at a time or all at once for a rule, and lookups go
 * by rule uid, by rule and target, or by one or many target uids.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.HouseKeepingListAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.HouseKeepingListDTO;

import jakarta.validation.Valid;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType="HouseKeepingList")
@RestController
@RequestMapping(path="/house-keeping-list-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class HouseKeepingListResource {

    @Autowired
    private HouseKeepingListAPI hkListAPI;

    // The audit uid comes from the first list element only, so a batch holding entries for several
    // rules is logged under the first entry's hkruleuid. The description is the whole list.
    @Auditing(action = Action.Edit, level = Level.HIGH,
    parameterUid = "${p1.get(0).hkruleuid}",
    parameterDescription = "${p1}")
    @PutMapping(path="/replace-house-keeping-list", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> replaceHouseKeepingList(@Valid @RequestBody List<HouseKeepingListDTO> hklist) throws SQLException{
        return ResponseEntity.ok(hkListAPI.replaceHouseKeepingList(hklist));
    }
    
    @Auditing(action = Action.Edit, level = Level.HIGH,
    parameterUid = "${p1.get(0).hkruleuid}",
    parameterDescription = "${p1}")
    @PatchMapping(path="/edit-house-keeping-list", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> editHouseKeepingList(@Valid @RequestBody List<HouseKeepingListDTO> hklist) throws SQLException{
        return ResponseEntity.ok(hkListAPI.editHouseKeepingList(hklist));
    }
    
    @Auditing(action = Action.Add, level = Level.HIGH,
    parameterUid = "${p1.get(0).hkruleuid}",
    parameterDescription = "${p1}")
    @PostMapping(path="/add-house-keeping-list", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> addHouseKeepingList(@Valid @RequestBody List<HouseKeepingListDTO> hklist) throws SQLException{
        return ResponseEntity.ok(hkListAPI.addHouseKeepingList(hklist));
    }

    // Removes one entry, identified by both query parameters together. The audit logs the rule uid
    // as uid and names the target in the description.
    @Auditing(action = Action.Delete, level = Level.HIGH,
    parameterUid = "${p1}",
    parameterDescription = "Remove target [${p2}]")
    @DeleteMapping(path="/remove-house-keeping-list")
    public ResponseEntity<?> removeHouseKeepingList(@RequestParam(name="housekeepingruleuid") String hkrUid, @RequestParam(name="targetobjectuid") String targetobjectuid) throws SQLException{
        return ResponseEntity.ok(hkListAPI.removeHouseKeepingList(hkrUid,targetobjectuid));
    }
    
    // Removes every entry for one rule uid. The audit description looks up the rule name by uid,
    // with quickEvaluate set.
    @Auditing(action = Action.Delete, level = Level.HIGH,
    parameterUid = "${p1}",
    parameterDescription = "#{getHouseKeepingRuleName('${q1}')}",
    quickEvaluate = true)
    @DeleteMapping(path="/remove-house-keeping-list-by-hkruid")
    public ResponseEntity<?> removeHouseKeepingListByHkruid(@RequestParam(name="housekeepingruleuid") String hkrUid) throws SQLException{
        // The API call's result, if any, is discarded, and the client receives an empty 200.
        hkListAPI.removeHouseKeepingListByHkrUid(hkrUid);
        return ResponseEntity.ok().build();
    }

    @GetMapping(path="/visit-house-keeping-list")
    public ResponseEntity<?> visitHouseKeepingListByHKRUid(@RequestParam(name="housekeepingruleuid") String hkrUid) throws SQLException{
        return ResponseEntity.ok(hkListAPI.getHouseKeepingListByHKRUid(hkrUid));
    }
    
    // Narrows the lookup to a single rule and target pair, where visit-house-keeping-list above
    // returns everything for the rule.
    @GetMapping(path="/visit-house-keeping-list-by-uid")
    public ResponseEntity<?> visitHouseKeepingListByHKRUidAndTOUid(@RequestParam(name="housekeepingruleuid") String hkrUid, @RequestParam(name="targetobjectuid") String targetUid) throws SQLException{
        return ResponseEntity.ok(hkListAPI.getHouseKeepingListByHKRUidAndTOUid(hkrUid,targetUid));
    }
    
    @GetMapping(path="/visit-house-keeping-list-by-targetuid")
    public ResponseEntity<?> visitHouseKeepingListByTargetUid(@RequestParam(name="targetobjectuid") String targetUid) throws SQLException{
        return ResponseEntity.ok(hkListAPI.getHouseKeepingListByTgtUid(targetUid));
    }

    // POST is used so that many target uids can go in the body. Binding to a Set collapses
    // duplicates, so ["a","a","b"] is queried as two uids.
    @PostMapping(path="/visit-house-keeping-list-by-targetuids")
    public ResponseEntity<?> visitHouseKeepingListByTargetUids(@RequestBody Set<String> targetuids) throws SQLException{
        return ResponseEntity.ok(hkListAPI.getHouseKeepingListByTgtUids(targetuids));
    }
}
