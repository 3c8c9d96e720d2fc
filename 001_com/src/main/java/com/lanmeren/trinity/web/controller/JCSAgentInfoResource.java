/*
 * Offers read-only access to agent information, either for one agent addressed by a path segment
 * or for all agents, returning JCSAgentInfoAPI results unchanged.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JCSAgentInfoAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ROLE_USER is the only guard here, and nothing in this controller is audited.
 */
@Secured("ROLE_USER")
@RestController
@RequestMapping(path="/agentinfo-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class JCSAgentInfoResource {

    @Autowired
    private JCSAgentInfoAPI agentInfoAPI;

    // The agent uid is the last path segment and is passed on as given, without trimming or
    // checks.
    @GetMapping(path="/visit-agentinfo-by-agentuid/{agentUid}")
    public ResponseEntity<?> visitAgentInfoByAgentUid(@PathVariable String agentUid) throws SQLException{
        return ResponseEntity.ok(agentInfoAPI.getAgentInfoByAgentUid(agentUid));
    }

    // Returns every agent record that getAllAgentInfos supplies, in the order it gives them.
    @GetMapping(path="/visit-all-agentinfos")
    public ResponseEntity<?> visitAllAgentInfos() throws SQLException{
        return ResponseEntity.ok(agentInfoAPI.getAllAgentInfos());
    }

}
