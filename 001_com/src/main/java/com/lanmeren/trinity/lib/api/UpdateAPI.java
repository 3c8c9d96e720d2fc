/*
 * Checks that an update package file exists and looks up the target agent by its uid. It then
 * hands both to UpdateUtil, which forwards the request to a separate update service over a socket.
 * Both update entry points follow the same order: validate, look up, send. Failures become HTTP
 * status exceptions: a missing file or an unknown agent gives 400, and an I/O failure while
 * sending gives 500. A SQLException from the lookup propagates unchanged.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.web.model.JCSAgentDTO;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class UpdateAPI {

    @Autowired
    private JCSAgentAPI jcsAgentAPI;

    @Autowired
    private UpdateUtil updateUtil;

    public void updateJCSAgent(String agentUid, File updatePackage) throws SQLException {

        // Validation runs before the agent lookup, so a missing file is rejected without touching
        // the database.
        validateUpdatePackage(updatePackage);

        JCSAgentDTO agent = jcsAgentAPI.getAgentByAgentUid(agentUid);
        if (agent == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "JCSAgent does not exist, agentUID : " + agentUid);
        }

        try {
            updateUtil.updateJCSAgent(agent, updatePackage);
        } catch (IOException e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Update failed.", e);
        }
    }

    public void updateJCSAgentEnv(String agentUid, File updatePackage) throws SQLException {

        validateUpdatePackage(updatePackage);

        JCSAgentDTO agent = jcsAgentAPI.getAgentByAgentUid(agentUid);
        if (agent == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "JCSAgent does not exist, agentUID : " + agentUid);
        }

        try {
            updateUtil.updateJCSAgent(agent, updatePackage);
        } catch (IOException e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Update failed.", e);
        }
    }

    public boolean isJCSAgentReadyToUpdate(String agentUid) {
        return true;
    }

    public boolean isJCSAgentEnvReadyToUpdate(String agentUid) {
        return true;
    }

    private void validateUpdatePackage(File updatePackage) {
        if (updatePackage == null || !updatePackage.exists()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Update package does not exist : "
                    + (updatePackage == null ? null : updatePackage.getName()));
        }
    }

}
