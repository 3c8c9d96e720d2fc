package com.lanmeren.trinity.web.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.ConnectionDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Notes server connection (type N).
 * Each field is one prop of the connection's XMLData, under the field's own name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "NotesConnection")
public class NotesConnectionDTO extends ConnectionDTO {
    @XmlElement
    public String notesHostIP;
    @XmlElement
    public String notesIor;
    @XmlElement
    public String notesServerName;
    @XmlElement
    public String notesDBName;
    @XmlElement
    public String username;
    @XmlElement
    public String password;
}
