/*
 * Holds a jobdaguid and a jobuid as a two-field mutable Jackson bean with XML root ViewDAGMapJob.
 * Unknown input properties are skipped, and either uid may be null because the setters store what
 * they get.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ViewDAGMapJob")
public class ViewDAGMapJobDTO {

    private String jobdaguid;
    private String jobuid;

    public String getJobdaguid() {
        return jobdaguid;
    }

    public void setJobdaguid(String jobdaguid) {
        this.jobdaguid = jobdaguid;
    }

    public String getJobuid() {
        return jobuid;
    }

    public void setJobuid(String jobuid) {
        this.jobuid = jobuid;
    }
}
