/*
 * Holds the basic identity of a published job as a plain getter/setter bean: job uid and version,
 * broker uid and name, job name, and category uid, name and path. Jackson binds each property
 * through its accessor pair and ignores unknown properties. The XML form uses
 * View_PublishJobBasicInfo as its root element name. The bean has no validation and no shared
 * state; every setter simply overwrites its field.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "View_PublishJobBasicInfo")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewPublishJobBasicInfoDTO {
	
    private String jobuid;
    /**
     * A primitive int, so a missing version reads as 0 rather than null, unlike the Integer
     * version of StreamJobVersionDTO.
     */
    private int version;
    private String brokeruid;
    private String brokername;
    private String jobname;
    private String categoryuid;
    private String categoryname;
    private String categorypath;

    public String getJobuid() {
        return this.jobuid;
    }

    public void setJobuid(String jobuid) {
        this.jobuid = jobuid;
    }

    
    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    
    public String getBrokeruid() {
        return this.brokeruid;
    }

    public void setBrokeruid(String brokeruid) {
        this.brokeruid = brokeruid;
    }

    public String getBrokername() {
        return this.brokername;
    }

    public void setBrokername(String brokername) {
        this.brokername = brokername;
    }

    public String getJobname() {
        return this.jobname;
    }

    public void setJobname(String jobname) {
        this.jobname = jobname;
    }

    public String getCategoryuid() {
        return this.categoryuid;
    }

    public void setCategoryuid(String categoryuid) {
        this.categoryuid = categoryuid;
    }
    
    public String getCategoryname() {
        return this.categoryname;
    }

    public void setCategoryname(String categoryname) {
        this.categoryname = categoryname;
    }
    
    public String getCategorypath() {
        return this.categorypath;
    }

    public void setCategorypath(String categorypath) {
        this.categorypath = categorypath;
    }

	@Override
	public String toString() {
		// Produces a bracketed, comma-separated dump of all eight fields for log output.
		return "ViewPublishJobBasicInfoDTO [jobuid=" + jobuid + ", version=" + version + ", brokeruid=" + brokeruid
				+ ", brokername=" + brokername + ", jobname=" + jobname + ", categoryuid=" + categoryuid
				+ ", categoryname=" + categoryname + ", categorypath=" + categorypath + "]";
	}

}
