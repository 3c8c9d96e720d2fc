package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FTP/SFTP server connection (type F).
 * Each field is one prop of the connection's XMLData, under the field's own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "FTPConnection")
public class FTPConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String server;
    @XmlElement
    public String port;
    @XmlElement
    public String userid;
    @XmlElement
    public String password;
    @XmlElement
    public String targetdir;
}
