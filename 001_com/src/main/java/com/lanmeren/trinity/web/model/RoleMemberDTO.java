/*
 * Pairs a role uid with a user uid in public fields. toString prints both, and Jackson ignores
 * unknown properties when reading one.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "RoleMember")
public class RoleMemberDTO {

    @XmlElement
    public String roleuid;
    @XmlElement
    public String useruid;

    @Override
    public String toString() {
        return "RoleMemberDTO [" + "roleuid=" + roleuid + ", useruid=" + useruid + "]";
    }
}
