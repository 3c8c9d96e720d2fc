package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * NoSQL connection: connectiontype names the kind (G MongoDB, C Cassandra, R OrientDB, L Solr, E Elasticsearch).
 * Each field is one prop of the connection's XMLData, under the field's own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "NoSQLConnection")
public class NoSQLConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String host;
    @XmlElement
    public String port;
    @XmlElement
    public String database;
    @XmlElement
    public String userid;
    @XmlElement
    public String password;
}
