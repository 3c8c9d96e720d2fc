/*
 * Holds a jobflowuid and a jobuid as a two-field mutable Jackson bean with XML root
 * ViewFlowMapJob. Unknown input properties are skipped, and either uid may be null because the
 * setters store whatever they receive.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ViewFlowMapJob")
public class ViewFlowMapJobDTO {

    private String jobflowuid;
    private String jobuid;

    public String getJobflowuid() {
        return jobflowuid;
    }

    public void setJobflowuid(String jobflowuid) {
        this.jobflowuid = jobflowuid;
    }

    public String getJobuid() {
        return jobuid;
    }

    public void setJobuid(String jobuid) {
        this.jobuid = jobuid;
    }
}
