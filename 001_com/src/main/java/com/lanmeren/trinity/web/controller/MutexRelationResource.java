/*
 * Exposes a single read-only endpoint, /mutexrelation-resource/visit-all. It returns every mutex
 * relation reported by the injected MutexRelationAPI in a 200 response, as JSON or XML depending
 * on the client's Accept header.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MutexRelationAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/mutexrelation-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class MutexRelationResource {

    @Autowired
    private MutexRelationAPI mutexRelationAPI;

    // Takes no parameters and is not audited; an SQLException from the API propagates to Spring's
    // exception handling.
    @GetMapping(path = "/visit-all")
    public ResponseEntity<?> visitAll() throws SQLException {
        return ResponseEntity.ok(mutexRelationAPI.getAllMutexRelations());
    }
}
