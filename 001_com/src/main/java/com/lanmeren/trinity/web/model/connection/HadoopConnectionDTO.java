package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Hadoop connection (type H): hadooptype is Hive, HBase or HDFS; properties holds the Kerberos settings as name=value;;name=value.
 * Each field is one prop of the connection's XMLData, under the field's own name; TREXT and AP
 * hold further props whose names start with TREXT or AP.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "HadoopConnection")
public class HadoopConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String hadooptype;
    @XmlElement
    public String url;
    @XmlElement
    public String classloaderpath;
    @XmlElement
    public String userid;
    @XmlElement
    public String password;
    @XmlElement
    public String properties;
    @XmlElement
    public Map<String, String> TREXT;
    @XmlElement
    public Map<String, String> AP;
}
