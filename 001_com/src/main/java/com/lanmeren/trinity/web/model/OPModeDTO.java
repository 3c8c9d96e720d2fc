/*
 * Carries lastupdatetime, opmode and status as three String properties with getters and setters,
 * serialized by Jackson under the XML root OPMode. Unknown properties in incoming JSON or XML are
 * ignored, so extra fields do not cause a deserialization error.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "OPMode")
public class OPModeDTO {
    /**
     * The time is kept as plain text; nothing in this class parses it or checks its format.
     */
    private String lastupdatetime;
    private String opmode;
    private String status;

    public String getLastupdatetime() {
        return lastupdatetime;
    }

    public void setLastupdatetime(String lastupdatetime) {
        this.lastupdatetime = lastupdatetime;
    }

    public String getOpmode() {
        return opmode;
    }

    public void setOpmode(String opmode) {
        this.opmode = opmode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

	@Override
	public String toString() {
		return "OPModeDTO [lastupdatetime=" + lastupdatetime + ", opmode=" + opmode + ", status=" + status + "]";
	}
}
