/*
 * Holds one auditing record as public fields for JSON or XML binding: who did which action on what
 * target, at what level, from which ip and when.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "Auditing")
public class AuditingDTO {
    @XmlElement
    public String auditingid;
    @XmlElement
    public String module;
    @XmlElement
    public String userid;
    @XmlElement
    public String action;
    @XmlElement
    public String targettype;
    @XmlElement
    public String parameteruid;
    @XmlElement
    public String parameterdescription;
    @XmlElement
    public String level;
    @XmlElement
    public String ip;
    /**
     * The pattern limits the JSON text to whole seconds, with a space between date and time and no
     * zone. Input with fractional seconds or an offset will not match it.
     */
    @XmlElement
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    public LocalDateTime timestamp;
}
