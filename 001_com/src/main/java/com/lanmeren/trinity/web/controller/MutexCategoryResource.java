/*
 * Provides list, lookup, create, update and delete endpoints for mutex categories under
 * /mutexcategory-resource, each forwarding to the injected MutexCategoryAPI. The three writes are
 * audited as MutexCategory changes. Their audit annotations take the uid from the request and
 * build the description through a getMutexCategoryName expression. Reads return the API result
 * directly, and delete answers with an empty 200 body.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MutexCategoryAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MutexCategoryDTO;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType="MutexCategory")
@RestController
@RequestMapping(path = "/mutexcategory-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class MutexCategoryResource {

    @Autowired
    private MutexCategoryAPI mutexCategoryAPI;

    @GetMapping(path = "/visit-all")
    public ResponseEntity<?> visitAll() throws SQLException {
        return ResponseEntity.ok(mutexCategoryAPI.getAllMutexCategories());
    }

    // mutexcategoryuid is a required query parameter, so a request without it gets 400 instead of
    // reaching the API.
    @GetMapping(path = "/visit-mutexcategory")
    public ResponseEntity<?> visitMutexByMutexCategoryUid(
            @RequestParam(name = "mutexcategoryuid") String mutexcategoryuid) throws SQLException {
        return ResponseEntity.ok(mutexCategoryAPI.getMutexCategoryByUid(mutexcategoryuid));
    }

    // The audit uid is read from the body through getMutexcategoryuid(), and the description
    // expression passes that same uid to getMutexCategoryName. The recorded name therefore follows
    // whatever uid the DTO carries.
    @Auditing(action = Action.Add, level = Level.HIGH, parameterUid="${p1.getMutexcategoryuid()}", parameterDescription="#{getMutexCategoryName('${p1.getMutexcategoryuid()}')}")
    @PostMapping(path = "/create-mutexcategory",
            consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> createMutex(@RequestBody MutexCategoryDTO dto) throws SQLException {
        return ResponseEntity.ok(mutexCategoryAPI.createMutexCategory(dto));
    }

    // Uses PUT where create uses POST; its audit expressions match create's, so an edit is
    // recorded under the uid of the category it changes.
    @Auditing(action = Action.Edit, level = Level.HIGH, parameterUid="${p1.getMutexcategoryuid()}", parameterDescription="#{getMutexCategoryName('${p1.getMutexcategoryuid()}')}")
    @PutMapping(path = "/edit-mutexcategory",
            consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> editMutex(@RequestBody MutexCategoryDTO dto) throws SQLException {
        return ResponseEntity.ok(mutexCategoryAPI.updateMutexCategory(dto));
    }

    // The uid arrives as a path segment. The API call's outcome is not sent to the client: success
    // is an empty 200, and an SQLException from the API propagates to Spring's exception handling
    // instead.
    @Auditing(action = Action.Delete, level = Level.HIGH, parameterUid="${p1}", parameterDescription="#{getMutexCategoryName('${q1}')}", quickEvaluate=true)
    @DeleteMapping(path = "/remove-mutexcategory/{mutexcategoryUid}")
    public ResponseEntity<?> removeMutexCategory(@PathVariable String mutexcategoryUid)
            throws SQLException {
        mutexCategoryAPI.deleteMutexCategory(mutexcategoryUid);
        return ResponseEntity.ok().build();
    }

}
