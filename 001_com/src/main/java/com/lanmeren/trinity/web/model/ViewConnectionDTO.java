/*
 * Carries a connection's uid, name, type and description together with its category's uid and
 * name, as a mutable Jackson bean rooted at ViewConnection. Input properties with no setter, such
 * as a settings payload, are skipped.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * A connection with its category (view view_connection); its settings (XMLData) are not shown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ViewConnection")
public class ViewConnectionDTO {
    private String connectionuid;
    private String connectionname;
    /**
     * Free text: nothing here limits it to a fixed set of values.
     */
    private String connectiontype;
    private String description;
    /**
     * Category uid and name are two independent Strings, so either can be null while the other is
     * set.
     */
    private String conncategoryuid;
    private String conncategoryname;

    /**
     * Jackson derives the property name connectionuid from this getter, so JSON keys and XML
     * element names match the lowercase field names.
     */
    public String getConnectionuid() {
        return connectionuid;
    }

    public void setConnectionuid(String connectionuid) {
        this.connectionuid = connectionuid;
    }

    public String getConnectionname() {
        return connectionname;
    }

    public void setConnectionname(String connectionname) {
        this.connectionname = connectionname;
    }

    public String getConnectiontype() {
        return connectiontype;
    }

    public void setConnectiontype(String connectiontype) {
        this.connectiontype = connectiontype;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getConncategoryuid() {
        return conncategoryuid;
    }

    public void setConncategoryuid(String conncategoryuid) {
        this.conncategoryuid = conncategoryuid;
    }

    public String getConncategoryname() {
        return conncategoryname;
    }

    public void setConncategoryname(String conncategoryname) {
        this.conncategoryname = conncategoryname;
    }
}
