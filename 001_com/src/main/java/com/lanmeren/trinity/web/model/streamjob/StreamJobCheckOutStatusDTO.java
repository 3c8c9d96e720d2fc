/*
 * Holds checkout details for one job, namely user, IP, note and time, all as Strings, for JSON and
 * for XML under a streamjobcheckoutstatus root; with no accessors, callers and binders use the
 * public fields directly.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobcheckoutstatus")
public class StreamJobCheckOutStatusDTO {

	@XmlElement
	public String jobuid;

	@XmlElement
	public String checkoutuseruid;

	@XmlElement
	public String checkoutip;

	@XmlElement
	public String checkoutnote;

	@XmlElement
	public String checkoutdatetime;

	@Override
	public String toString() {
		return "StreamJobCheckOutStatusDTO [jobuid=" + jobuid + ", checkoutuseruid=" + checkoutuseruid + ", checkoutip="
				+ checkoutip + ", checkoutnote=" + checkoutnote + ", checkoutdatetime=" + checkoutdatetime + "]";
	}

}
