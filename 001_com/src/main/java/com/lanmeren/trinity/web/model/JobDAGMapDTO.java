/*
 * Pairs a job DAG id with its dagmap text. Jackson binds both through the getters and setters and
 * writes XML under JobDAGMap, skipping unknown input properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobDAGMap")
public class JobDAGMapDTO
{
    private String jobdaguid;
    /**
     * The map is held as an opaque string, and nothing here parses or validates its content.
     */
    private String dagmap;

    public JobDAGMapDTO() {
	}

    public String getJobdaguid() {
		return jobdaguid;
	}
	public void setJobdaguid(String jobdaguid) {
		this.jobdaguid = jobdaguid;
	}

	public String getDagmap() {
		return dagmap;
	}
	public void setDagmap(String dagmap) {
		this.dagmap = dagmap;
	}

	@Override
	public String toString() {
		return "JobDAGMap [jobdaguid=" + jobdaguid + ", dagmap=" + dagmap + "]";
	}

}
