/*
 * Serialized by Jackson under a ClusterNode root, with unknown properties skipped on read; active
 * defaults to false when never set.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * One member of the job-control server cluster, "host:port", and whether it answered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ClusterNode")
public class ClusterNodeDTO {

    private String ipAndPort;
    private boolean active;

    /**
     * Jackson names this property from the accessor getIPandPort, not from the field ipAndPort, so
     * the wire name follows the method.
     */
    public String getIPandPort() {
        return ipAndPort;
    }

    public void setIPandPort(String ipAndPort) {
        this.ipAndPort = ipAndPort;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
