package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Azure blob storage connection (type Z).
 * Each field is one prop of the connection's XMLData, under the field's own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "AzureConnection")
public class AzureConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String accountname;
    @XmlElement
    public String container;
    @XmlElement
    public String endpoint;
    @XmlElement
    public String accountkey;
}
