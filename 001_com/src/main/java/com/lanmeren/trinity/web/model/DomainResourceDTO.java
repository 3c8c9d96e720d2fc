/*
 * Holds one resource of a domain as a name and value keyed by the domain's uid, written by Jackson
 * under a DomainResource root with unknown properties skipped on read.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * A named resource of a domain.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "DomainResource")
public class DomainResourceDTO {

    private String domainuid;
    private String resourcename;
    private String resourcevalue;

    public String getDomainuid() {
        return domainuid;
    }

    public void setDomainuid(String domainuid) {
        this.domainuid = domainuid;
    }

    public String getResourcename() {
        return resourcename;
    }

    public void setResourcename(String resourcename) {
        this.resourcename = resourcename;
    }

    public String getResourcevalue() {
        return resourcevalue;
    }

    public void setResourcevalue(String resourcevalue) {
        this.resourcevalue = resourcevalue;
    }

    @Override
    public String toString() {
        // Prints the three fields in order, a null as the text null, e.g. DomainResourceDTO
        // [domainuid=d1, resourcename=name1, resourcevalue=v1].
        return "DomainResourceDTO [" + "domainuid=" + domainuid + ", " + "resourcename=" + resourcename + ", " + "resourcevalue=" + resourcevalue + "]";
    }
}
