/*
 * Holds a role's uid, name, description and home directory as public fields marked @XmlElement.
 * Unknown JSON properties are ignored, and Role is the XML root.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "Role")
public class RoleDTO {

    @XmlElement
    public String roleuid;
    @XmlElement
    public String rolename;
    @XmlElement
    public String description;
    @XmlElement
    public String homedir;

    @Override
    public String toString() {
        return "RoleDTO [" + "roleuid=" + roleuid + ", rolename=" + rolename + ", description=" + description + ", homedir=" + homedir + "]";
    }
}
