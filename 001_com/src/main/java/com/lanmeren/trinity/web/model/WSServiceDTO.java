/*
 * Holds a service's name, protocol, host, port and description as a mutable Jackson bean with XML
 * root WSService that ignores unknown input properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Row of ws.service: a service that clients reach by name and protocol, such as the WebServiceAPI
 * itself or the NatsService.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "WSService")
public class WSServiceDTO {
    private String servicename;
    private String serviceprotocol;
    /**
     * A plain String with no format check, so a host name and an IP address are both stored as
     * given.
     */
    private String servicehost;
    /**
     * Boxed Integer, so a missing port stays null, and nothing here checks that it lies within 0
     * to 65535.
     */
    private Integer serviceport;
    private String description;

    public String getServicename() {
        return servicename;
    }

    public void setServicename(String servicename) {
        this.servicename = servicename;
    }

    public String getServiceprotocol() {
        return serviceprotocol;
    }

    public void setServiceprotocol(String serviceprotocol) {
        this.serviceprotocol = serviceprotocol;
    }

    public String getServicehost() {
        return servicehost;
    }

    public void setServicehost(String servicehost) {
        this.servicehost = servicehost;
    }

    public Integer getServiceport() {
        return serviceport;
    }

    public void setServiceport(Integer serviceport) {
        this.serviceport = serviceport;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
