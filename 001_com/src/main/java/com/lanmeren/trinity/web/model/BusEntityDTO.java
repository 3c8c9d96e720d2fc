/*
 * Public-field carrier for one bus entity: its uid, name and description, plus an xmldata string
 * kept as raw text and not parsed here.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "BusEntity")
public class BusEntityDTO {
    @XmlElement
    public String busentityuid;
    @XmlElement
    public String busentityname;
    @XmlElement
    public String description;
    @XmlElement
    public String xmldata;
}
