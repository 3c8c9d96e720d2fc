/*
 * Manages the jobs attached to a mutex under /mutexjob-resource, with one read by mutex uid, a
 * batch create and a batch update that each take a list of MutexJobDTO, and a delete that removes
 * listed jobs from one mutex. Every call goes to the injected MutexJobAPI. The writes are audited
 * as MutexJob changes and answer with an empty 200 body.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MutexJobAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MutexJobDTO;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType="MutexJob")
@RestController
@RequestMapping(path = "/mutexjob-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class MutexJobResource {

    @Autowired
    private MutexJobAPI mutexJobAPI;

    // mutexuid is a required query parameter; the API result is returned unchanged in a 200
    // response.
    @GetMapping(path = "/visit-mutexjob-by-mutexuid")
    public ResponseEntity<?> visitMutexJobByUid(@RequestParam(name = "mutexuid") String mutexuid)
            throws SQLException {
        return ResponseEntity.ok(mutexJobAPI.getMutexJobByMutexUid(mutexuid));
    }

    // The audit uid expression calls get(0).getMutexuid() on the body, so the entry is keyed to
    // the first job's mutex uid, which only a non-empty list can supply. The description embeds
    // the whole list.
    @Auditing(action = Action.Add, level = Level.HIGH, parameterUid="${p1.get(0).getMutexuid()}", parameterDescription="${p1}")
    @PostMapping(path = "/create-mutexjob",
            consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> createMutexJob(@RequestBody List<MutexJobDTO> mutexJobDto) throws SQLException {
        mutexJobAPI.createMutex(mutexJobDto);
        return ResponseEntity.ok().build();
    }

    // PUT counterpart of create with the same audit expressions; the entire list is passed to
    // updateMutexJob in one call.
    @Auditing(action = Action.Edit, level = Level.HIGH, parameterUid="${p1.get(0).getMutexuid()}", parameterDescription="${p1}")
    @PutMapping(path = "/edit-mutexjob",
            consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> editMutexJob(@RequestBody List<MutexJobDTO> mutexJobDto) throws SQLException {
        mutexJobAPI.updateMutexJob(mutexJobDto);
        return ResponseEntity.ok().build();
    }

    // jobuid binds to a list, so jobuid=j1&jobuid=j2&mutexuid=m1 asks the API to remove two jobs
    // under m1; both parameters are required. The audit template uses ${p2} for the uid and ${p1}
    // for the description, so reordering the parameters changes what is recorded.
    @Auditing(action = Action.Delete, level = Level.HIGH, parameterUid="${p2}", parameterDescription="${p1}")
    @DeleteMapping(path = "/remove-mutexjob")
    public ResponseEntity<?> removeMutexJob(@RequestParam(name = "jobuid") List<String> jobUids,
                                            @RequestParam(name = "mutexuid") String mutexuid)
            throws SQLException {
        mutexJobAPI.deleteMutexJobByMutexUid(jobUids, mutexuid);
        return ResponseEntity.ok().build();
    }
}
