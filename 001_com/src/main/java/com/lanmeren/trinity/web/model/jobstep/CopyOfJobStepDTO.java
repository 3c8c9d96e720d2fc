/*
 * Carries four public values (a job uid, a step name, a suffix and an activation flag) that
 * Jackson binds from JSON and JAXB maps as CopyOfJobStep. Unknown JSON properties are skipped
 * rather than rejected.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="CopyOfJobStep")
public class CopyOfJobStepDTO {
	@XmlElement
	public String originalJobUid;
	@XmlElement
	public String originalStepName;
	@XmlElement
	public String suffix;
	@XmlElement
	public Boolean originalActivate;
	@Override
	public String toString() {
		return "CopyOfJobStepDTO [originalJobUid=" + originalJobUid + ", originalStepName=" + originalStepName
				+ ", suffix=" + suffix + ", originalActivate=" + originalActivate + "]";
	}
	
	
}
