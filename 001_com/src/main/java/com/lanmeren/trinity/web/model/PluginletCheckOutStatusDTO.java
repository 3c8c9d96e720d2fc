/*
 * Records a pluginlet checkout through pluginletuid, fromip, checkouttime, checkoutuseruid and an
 * optional comment. Jackson writes it under the root PluginletCheckOutStatus and ignores unknown
 * properties. The limits below are enforced only when the object is validated.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "PluginletCheckOutStatus")
public class PluginletCheckOutStatusDTO {
	
	@Size(max = 36) @NotBlank
	private String pluginletuid;

    @Size(max = 20) @NotBlank
    private String fromip;

    /**
     * The time is plain text capped at 19 characters; no date format is checked here.
     */
    @Size(max = 19) @NotBlank
    private String checkouttime;

    @Size(max = 36) @NotBlank
    private String checkoutuseruid;

    /**
     * The comment is optional, with at most 255 characters.
     */
    @Size(max = 255)
    private String comment;

	public String getPluginletuid() {
		return pluginletuid;
	}

	public void setPluginletuid(String pluginletuid) {
		this.pluginletuid = pluginletuid;
	}

	public String getFromip() {
		return fromip;
	}

	public void setFromip(String fromip) {
		this.fromip = fromip;
	}

	public String getCheckouttime() {
		return checkouttime;
	}

	public void setCheckouttime(String checkouttime) {
		this.checkouttime = checkouttime;
	}

	public String getCheckoutuseruid() {
		return checkoutuseruid;
	}

	public void setCheckoutuseruid(String checkoutuseruid) {
		this.checkoutuseruid = checkoutuseruid;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public String toString() {
		return "PluginletCheckOutStatusDTO [pluginletuid=" + pluginletuid + ", fromip=" + fromip + ", checkouttime="
				+ checkouttime + ", checkoutuseruid=" + checkoutuseruid + ", comment=" + comment + "]";
	} 
	
}
