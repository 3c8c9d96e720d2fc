package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * OS account connection (type O), used to run steps as another user.
 * Each field is one prop of the connection's XMLData, under the field's own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "OSConnection")
public class OSConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String userid;
    @XmlElement
    public String password;
    @XmlElement
    public String port;
}
