/*
 * Holds one user group's uid, name and description in public XmlElement fields that Jackson reads
 * directly, skipping unknown properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "UserGroup")
public class UserGroupDTO {

    @XmlElement
    public String groupuid;
    @XmlElement
    public String groupname;
    @XmlElement
    public String description;

    /**
     * Lists all three fields, and null fields print as null.
     */
    @Override
    public String toString() {
        return "UserGroupDTO [" + "groupuid=" + groupuid + ", groupname=" + groupname + ", description=" + description + "]";
    }
}
