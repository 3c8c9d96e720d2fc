/*
 * Pairs a job DAG id with its dagmask text. Jackson binds it through the accessors and writes XML
 * under JobDAGMask, ignoring unknown input properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobDAGMask")
public class JobDAGMaskDTO
{
    private String jobdaguid;
    /**
     * The mask is stored unparsed, so any structure in it is left to the code that reads it.
     */
    private String dagmask;

    public JobDAGMaskDTO() {
	}

    public String getJobdaguid() {
		return jobdaguid;
	}
	public void setJobdaguid(String jobdaguid) {
		this.jobdaguid = jobdaguid;
	}
	
	public String getDagmask() {
		return dagmask;
	}
	public void setDagmask(String dagmask) {
		this.dagmask = dagmask;
	}

	@Override
	public String toString() {
		return "JobDAGMask [jobdaguid=" + jobdaguid + ", dagmask=" + dagmask + "]";
	}

}
