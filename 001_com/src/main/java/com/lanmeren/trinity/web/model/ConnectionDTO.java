/*
 * Carries one connection record: uid, name, type and description, plus a withpim flag held as text
 * and four pim fields for endpoint and account details.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "Connection")
public class ConnectionDTO {
    @XmlElement
    public String connectionuid;
    @XmlElement
    public String connectionname;
    @XmlElement
    public String connectiontype;
    @XmlElement
    public String description;
    /**
     * withpim is a string, not a boolean, so its accepted values are not fixed here.
     */
    @XmlElement
    public String withpim;
    @XmlElement
    public String pimendpointname;
    @XmlElement
    public String pimaccountcontainer;
    @XmlElement
    public String pimendpointtype;
    @XmlElement
    public String pimaccountname;

}
