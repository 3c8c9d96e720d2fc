package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JDBC connection (type J).
 * Each field is one prop of the connection's XMLData, under the field's own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JDBCConnection")
public class JDBCConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String jdbc_dbType;
    @XmlElement
    public String jdbc_driver;
    @XmlElement
    public String jdbc_url;
    @XmlElement
    public String jdbc_userid;
    @XmlElement
    public String jdbc_password;
}
