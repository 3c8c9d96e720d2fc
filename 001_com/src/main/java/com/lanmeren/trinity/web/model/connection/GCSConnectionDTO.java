package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Google Cloud Storage connection (type K); credentials is the service account key (JSON).
 * Each field is one prop of the connection's XMLData, under the field's own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "GCSConnection")
public class GCSConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String projectid;
    @XmlElement
    public String bucket;
    @XmlElement
    public String credentials;
}
