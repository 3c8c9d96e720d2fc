/*
 * Serves the function settings as JSON or XML through a single read-only endpoint that returns
 * FunctionSettingAPI.getSetting() unchanged.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.FunctionSettingAPI;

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
@RequestMapping(path="/functionsetting-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class FunctionSettingResource {

    @Autowired
    private FunctionSettingAPI functionSettingAPI;

    @GetMapping(path="/visit-setting")
    public ResponseEntity<?> visitSetting() throws SQLException{
        // Any SQLException from getSetting leaves the handler unchanged.
        return ResponseEntity.ok(functionSettingAPI.getSetting());
    }
}
