package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * AWS S3 connection (type W).
 * Each field is one prop of the connection's XMLData, under the field's own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "AWSS3Connection")
public class AWSS3ConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String region;
    @XmlElement
    public String bucket;
    @XmlElement
    public String endpoint;
    @XmlElement
    public String accesskey;
    @XmlElement
    public String secretkey;
}
