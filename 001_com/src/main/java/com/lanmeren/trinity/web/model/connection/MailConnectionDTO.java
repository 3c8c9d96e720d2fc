package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Mail server connection (type M).
 * Each field is one prop of the connection's XMLData, under the field's own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MailConnection")
public class MailConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String host;
    @XmlElement
    public String port;
    @XmlElement
    public String user;
    @XmlElement
    public String password;
    @XmlElement
    public String mailssl;
}
