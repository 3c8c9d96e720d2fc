/*
 * Gives any user the current waiting tasks and running tasks, each taken directly from
 * TaskConsoleAPI with no parameters or filtering at this layer.
 */
package com.lanmeren.trinity.web.controller.ui.taskconsole;

import com.lanmeren.trinity.lib.api.TaskConsoleAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured({"ROLE_USER"})
@RestController
@RequestMapping(path = "/current-task-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class CurrentTaskResource {

    @Autowired
    private TaskConsoleAPI taskConsoleAPI;

    public CurrentTaskResource() {
    }

    // Returns the API result unchanged as the response body.
    @GetMapping(path = "visit-waiting-tasks")
    public ResponseEntity<?> visitWaitingTasks() throws SQLException {
        return ResponseEntity.ok(taskConsoleAPI.getWaitingTasks());
    }

    @GetMapping(path = "visit-running-tasks")
    public ResponseEntity<?> visitRunningTasks() throws SQLException {
        return ResponseEntity.ok(taskConsoleAPI.getRunningTasks());
    }

}
