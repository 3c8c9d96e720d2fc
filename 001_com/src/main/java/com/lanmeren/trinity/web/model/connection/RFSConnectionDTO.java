package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JCS remote file service connection (type X).
 * Each field is one prop of the connection's XMLData, under the field's own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "RFSConnection")
public class RFSConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String host;
    @XmlElement
    public String port;
    @XmlElement
    public String ssl;
}
