package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SAP system connection (type S).
 * Each field is one prop of the connection's XMLData, under the field's own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "SapConnection")
public class SapConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String sapSystemName;
    @XmlElement
    public String sapHostIP;
    @XmlElement
    public String sapClient;
    @XmlElement
    public String sapSystemNumber;
    @XmlElement
    public String sapCodePage;
    @XmlElement
    public String username;
    @XmlElement
    public String password;
}
