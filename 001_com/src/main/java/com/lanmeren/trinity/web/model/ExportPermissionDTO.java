/*
 * Binds a list of user uid strings and a list of role uid strings to JSON or to XML under root
 * element ExportPermission, ignoring unknown properties; either list stays null when absent from
 * the input.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ExportPermission")
public class ExportPermissionDTO {

    private List<String> useruid;

    private List<String> roleuid;

    public List<String> getUseruid() {
        return useruid;
    }

    public void setUseruid(List<String> useruid) {
        this.useruid = useruid;
    }

    public List<String> getRoleuid() {
        return roleuid;
    }

    public void setRoleuid(List<String> roleuid) {
        this.roleuid = roleuid;
    }
}
