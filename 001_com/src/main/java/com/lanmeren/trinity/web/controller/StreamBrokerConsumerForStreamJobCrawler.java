/*
 * Reaches crawler captures held by a stream broker through the injected StreamBrokerConsumerAPI.
 * It can list the captures of one job on one broker, fetch one capture's content by file name, and
 * run an HTML extraction over a free-form request body. Each handler forwards its path variables
 * or body unchanged to the API and returns the result in a 200 response.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamBrokerConsumerAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import java.util.Map;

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
import org.springframework.web.bind.annotation.RestController;

/**
 Defines APIs to interact with streamBrokerConsumer to access crawler capture in Broker
**/

@Secured("ROLE_USER")
@AuditingType(targetType = "StreamBrokerConsumerWithStreamJobCrawler")
@RestController
@RequestMapping(path = {"/streambroker-consumer-with-streamjob-crawler-resource" }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamBrokerConsumerForStreamJobCrawler {
    
    @Autowired
    StreamBrokerConsumerAPI brokerConsumerAPI;

    @InitBinder
    public void disAllowedFields(WebDataBinder binder) {
        // The disallowed list is empty, and the only inputs these handlers take are path variables
        // and a converter-read body.
        binder.setDisallowedFields();
    }

    // Both uids are required path segments, broker first, then job.
    @GetMapping(path = {"/list-captures/{brokeruid}/{jobuid}"})
    public ResponseEntity<?> listCrawlerCapture(@PathVariable String brokeruid, @PathVariable String jobuid) {
        return ResponseEntity.ok(brokerConsumerAPI.listCrawlerCapture(brokeruid, jobuid));
    }

    @GetMapping(path = {"/get-capture-content/{brokeruid}/{jobuid}/{filename}"})
    public ResponseEntity<?> getCrawlerCaptureContent(@PathVariable String brokeruid, @PathVariable String jobuid, @PathVariable String filename) {
        // filename is a single path segment, so a name containing a slash cannot be addressed
        // through this route.
        return ResponseEntity.ok(brokerConsumerAPI.getCrawlerCaptureContent(brokeruid, jobuid, filename));
    }

    // The body is bound as an untyped String-keyed map, so the keys it must hold are defined only
    // by the API's htmlExtract.
    @PostMapping(path = {"/html-extract"})
    public ResponseEntity<?> htmlExtract(@RequestBody  Map<String, Object> data) {
        return ResponseEntity.ok(brokerConsumerAPI.htmlExtract(data));
    }
}
