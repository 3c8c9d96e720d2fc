/*
 * Serves stream broker alert records over REST. It covers single lookup by numeric log id, listing
 * all alerts or those of one broker, filtered search with or without paging, single and batch
 * edits, and deletes by id, broker, time window or the same filters. Each handler makes one call
 * to the injected StreamBrokerAlertAPI and returns its result in a 200 response. Every writing
 * endpoint is a POST with an @Auditing annotation under the StreamBrokerAlert target type, while
 * reads are not audited. Filters travel as plain strings, so their parsing and meaning are left to
 * the API.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamBrokerAlertAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamBrokerAlertDTO;
import com.lanmeren.trinity.streamjob.service.model.OrderInfo;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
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
@AuditingType(targetType = "StreamBrokerAlert")
@RestController
@RequestMapping(path = {"/streambroker-alert-resource" }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamBrokerAlertResource {

    @Autowired
    private StreamBrokerAlertAPI brokerAlertAPI;

    @InitBinder
    public void disAllowedFields(WebDataBinder binder) {
        binder.setDisallowedFields();
    }

    @GetMapping(path= {"/visit/{logid}"})
    public ResponseEntity<?> visit(@PathVariable Integer logid) {
        // logid binds to Integer, so a non-numeric path segment fails conversion with 400 before
        // the API runs.
        StreamBrokerAlertDTO dto = brokerAlertAPI.get(logid);
        return ResponseEntity.ok(dto);
    }

    @GetMapping(path= {"/visit-all"})
    public ResponseEntity<?> visitAll() {
        List<StreamBrokerAlertDTO> alerts = brokerAlertAPI.getAll();
        return ResponseEntity.ok(alerts);
    }

    @GetMapping(path = {"/visit-by-broker/{brokeruid}"})
    public  ResponseEntity<?> visitByBroker(@PathVariable String brokeruid) {
        List<StreamBrokerAlertDTO> alerts = brokerAlertAPI.getByBroker(brokeruid);
        return ResponseEntity.ok(alerts);
    }

    @GetMapping(path = {"/visit-by-conditions"})
    public ResponseEntity<?> visitByCondition(@RequestParam String brokeruid, @RequestParam String alerttype, @RequestParam String dismiss, @RequestParam String start, @RequestParam String end){
        // All five filters are required query parameters. A missing one yields 400, but an empty
        // value reaches the API as an empty string.
        List<StreamBrokerAlertDTO> alerts = brokerAlertAPI.getByConditions(brokeruid, alerttype, dismiss, start, end);
        return ResponseEntity.ok(alerts);
    }

    // POST lets the sort order travel in the body as a JSON or XML list of OrderInfo, while the
    // filters, page number and page size stay in the query string.
    @PostMapping(path = {"/visit-by-conditions-paging"})
    public ResponseEntity<?> visitByConditionsPaging(@RequestParam String brokeruid, @RequestParam String alerttype, @RequestParam String dismiss, @RequestParam String start, @RequestParam String end, @RequestParam Integer pages, @RequestParam Integer rows, @RequestBody List<OrderInfo> orderList){
        // The API takes orderList before pages and rows, unlike this method's parameter order, so
        // any change here must follow the API's argument order.
        return ResponseEntity.ok(brokerAlertAPI.getByConditionsPaging(brokeruid, alerttype, dismiss, start, end, orderList, pages, rows));
    }

    // The audit uid is read from the brokeruid of the body, and the description template wraps
    // that same uid in a getStreamBrokerName expression.
    @Auditing(action = Action.Edit, level = Level.HIGH
            , parameterUid="${p1.brokeruid}", parameterDescription="#{getStreamBrokerName('${p1.brokeruid}')}")
    @PostMapping(path = {"/edit"})
    public ResponseEntity<?> edit(@RequestBody StreamBrokerAlertDTO dto) {
        int edited = brokerAlertAPI.update(dto);
        return ResponseEntity.ok(edited);
    }

    // The audit carries no uid template, only the fixed description Batch Edit.
    @Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription="Batch Edit")
    @PostMapping(path = {"/batch-edit"})
    public ResponseEntity<?> batchEdit(@RequestBody List<StreamBrokerAlertDTO> dtos) {
        int edited = brokerAlertAPI.batchUpdate(dtos);
        return ResponseEntity.ok(edited);
    }

    @Auditing(action = Action.Delete, level = Level.HIGH
            , parameterUid="${p1}", parameterDescription="${p1}", quickEvaluate = true)
    @PostMapping(path = {"/remove"})
    public ResponseEntity<?> remove(@RequestParam Integer logid) {
        int deleted = brokerAlertAPI.remove(logid);
        return ResponseEntity.ok(deleted);
    }

    @Auditing(action = Action.Delete, level = Level.HIGH
            , parameterUid="${p1}", parameterDescription="#{getStreamBrokerName('${p1}')}", quickEvaluate = true)
    @PostMapping(path = {"/remove-by-broker"})
    public ResponseEntity<?> removeByBroker(@RequestParam String brokeruid) {
        int deleted = brokerAlertAPI.removeByBroker(brokeruid);
        return ResponseEntity.ok(deleted);
    }

    // For start S and end E, the audit uid becomes S-E and the description S - E.
    @Auditing(action = Action.Delete, level = Level.HIGH
            , parameterUid="${p1}-${p2}", parameterDescription="${p1} - ${p2}", quickEvaluate = true)
    @PostMapping(path = {"/remove-by-time"})
    public ResponseEntity<?> removeByTime(@RequestParam String start, @RequestParam String end) {
        int deleted = brokerAlertAPI.removeByTime(start, end);
        return ResponseEntity.ok(deleted);
    }

    // No uid or description templates are set, so the audit entry names no specific target for
    // this filtered delete.
    @Auditing(action = Action.Delete, level = Level.HIGH)
    @PostMapping(path = {"/remove-by-conditions"})
    public ResponseEntity<?> removeByConditions(@RequestParam String brokeruid, @RequestParam String alerttype, @RequestParam String dismiss, @RequestParam String start, @RequestParam String end) {
        int deleted = brokerAlertAPI.removeByConditions(brokeruid, alerttype, dismiss, start, end);
        return ResponseEntity.ok(deleted);
    }
}
