/*
 * Carries one stored version of a stream job as a bean with public fields. JAXB maps it to and
 * from a streamjobversion XML element, and Jackson skips unknown properties when reading it. Each
 * field carries @XmlElement, so the field name is also its element name. toString lists all
 * nineteen fields for logging.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "streamjobversion")
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamJobVersionDTO {
	
	@XmlElement
	public String jobuid;
	
	/**
	 * Integer rather than int, so an absent element leaves null instead of 0; minmem, maxmem,
	 * publishversion and keepperiod behave the same way.
	 */
	@XmlElement
    public Integer version;
	
	@XmlElement
	public String jobname;
	
	@XmlElement
	public String description;	
	
	@XmlElement
    public String categoryuid;
	
	@XmlElement
	public String activate;
	
	@XmlElement
	public String encoding;
	
	@XmlElement
    public Integer minmem;
	
	@XmlElement
    public Integer maxmem;
	
	@XmlElement
	public String javaoption;
	
	@XmlElement
	public String joboption;
	
	@XmlElement
	public String jobxml;
	
	@XmlElement
	public String extendattr;
	
	@XmlElement
    public Integer publishversion;
	
	@XmlElement
    public Integer keepperiod;
    
	@XmlElement
	public String checkinip;  // ip which publish the streamjob
    
	@XmlElement
	public String checkinuserid;  // userid which publish the streamjob
    
	@XmlElement
	public String checkinnote;
    
	@XmlElement
	public Date checkindatetime;

	@Override
	public String toString() {
		// Includes jobxml in full, so the output grows with the size of the job XML.
		return "StreamJobVersionDTO [jobuid=" + jobuid + ", version=" + version + ", jobname=" + jobname
				+ ", description=" + description + ", categoryuid=" + categoryuid + ", activate=" + activate
				+ ", encoding=" + encoding + ", minmem=" + minmem + ", maxmem=" + maxmem + ", javaoption=" + javaoption
				+ ", joboption=" + joboption + ", jobxml=" + jobxml + ", extendattr=" + extendattr
				+ ", publishversion=" + publishversion + ", keepperiod=" + keepperiod + ", checkinip=" + checkinip
				+ ", checkinuserid=" + checkinuserid + ", checkinnote=" + checkinnote + ", checkindatetime="
				+ checkindatetime + "]";
	}

}
