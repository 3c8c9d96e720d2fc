/*
 * Stores uploaded package files and sends stored packages to agents, for ROLE_ADMIN callers only.
 * Upload saves the multipart file through FileStorageAPI and returns that service's string. The
 * two update endpoints look up a stored file by packageuid and hand it, with the agent uid, to
 * UpdateAPI.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.FileStorageAPI;
import com.lanmeren.trinity.lib.api.UpdateAPI;

import java.io.IOException;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Secured("ROLE_ADMIN")
@RestController
@RequestMapping(path = "update-resource",produces = "application/json")
   
   public class UpdateResosource {

    @Autowired
    private FileStorageAPI fileStorageService;

    @Autowired
    private UpdateAPI updateService;

    @PostMapping(path = "uploadpackage", consumes = { MediaType.MULTIPART_FORM_DATA_VALUE })
    public String uploadPackage(@RequestParam MultipartFile file) throws IOException{
        // The service's return string is sent back as the response body; an IOException from
        // storage propagates to Spring.
        return fileStorageService.saveMultipartFile(file);
    }

    @PostMapping(path = "update-jcsagent")
    public String updateJCSAgent(@RequestParam(name = "agentuid") String agentUid,
                                 @RequestParam(name = "packageuid") String packageUid) throws SQLException {
        // The file lookup runs before the update call, so a SQLException from getFileByUID stops
        // the request before updateJCSAgent runs. "Send" is returned once updateJCSAgent returns.
        updateService.updateJCSAgent(agentUid,fileStorageService.getFileByUID(packageUid));
        return "Send";
    }

    @PostMapping(path = "update-jcsagent-env")
    public String updateJCSAgentEnv(@RequestParam(name = "agentuid") String agentUid,
                                    @RequestParam(name = "packageuid") String packageUid) throws SQLException {
        // Same lookup-then-update order as updateJCSAgent, but routed to updateJCSAgentEnv.
        updateService.updateJCSAgentEnv(agentUid,fileStorageService.getFileByUID(packageUid));
        return "Send";
    }
}
