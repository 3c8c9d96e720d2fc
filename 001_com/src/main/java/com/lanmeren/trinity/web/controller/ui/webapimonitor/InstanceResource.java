/*
 * Exposes two read-only GET endpoints under /instance-resource that answer in JSON or XML and
 * accept cross-origin calls. One returns whatever the injected InstanceManager reports as all
 * instances, and the other is a liveness probe.
 */
package com.lanmeren.trinity.web.controller.ui.webapimonitor;

import com.lanmeren.trinity.web.management.InstanceManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/instance-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
        MediaType.APPLICATION_XML_VALUE })
public class InstanceResource {
    @Autowired
    private InstanceManager instanceManager;

    @CrossOrigin
    @GetMapping(path = "visit-all-instances")
    public ResponseEntity<?> visitAllInstances() {
        return ResponseEntity.ok(instanceManager.getAllInstances());
    }

    @CrossOrigin
    @GetMapping(path = "is-alive")
    public ResponseEntity<?> isAlive() {
        // Answers true with a no-cache header so that every probe reaches the server instead of a
        // cached reply.
        return ResponseEntity.ok().cacheControl(CacheControl.noCache()).body(true);
    }
}
