/*
 * Holds one user account's identifiers, profile, contact details and several String settings in
 * public XmlElement fields that Jackson reads directly, skipping unknown input properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "TrinityUser")
public class TrinityUserDTO {

    @XmlElement
    public String useruid;
    @XmlElement
    public String userid;
    @XmlElement
    public String username;
    @XmlElement
    public String description;
    @XmlElement
    public String usertype;
    @XmlElement
    public String password;
    @XmlElement
    public String activate;
    @XmlElement
    public String email;
    @XmlElement
    public String mobile;
    @XmlElement
    public String defaultlang;
    @XmlElement
    public String createduseruid;
    @XmlElement
    public String ssoid;
    @XmlElement
    public String localaccount;
    @XmlElement
    public String onlyforexecution;
    @XmlElement
    public String homedir;

    /**
     * Builds the text by concatenating every field except password, and a null field is shown as
     * the word null. For example, a user with only userid set to admin prints useruid=null,
     * userid=admin, and so on.
     */
    @Override
    public String toString() {
        return "TrinityUserDTO [" + "useruid=" + useruid + ", userid=" + userid + ", username=" + username + ", description=" + description + ", usertype=" + usertype + ", activate=" + activate + ", email=" + email + ", mobile=" + mobile + ", defaultlang=" + defaultlang + ", createduseruid=" + createduseruid + ", ssoid=" + ssoid + ", localaccount=" + localaccount + ", onlyforexecution=" + onlyforexecution + ", homedir=" + homedir + "]";
    }
}
