/*
 * Carries a named, typed view together with three groups of access-right rows, each row a list of
 * strings, read and written as JSON or as XML under the root element ExportAccessRight. Unknown
 * input properties are skipped rather than failing the read. No step checks or copies anything, so
 * each getter hands back the same list object its setter stored.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ExportAccessRight")
public class ExportAccessRightDTO {
	
	/**
	 * Both string fields start as an empty string, so input that omits them leaves them non-null,
	 * while the three list fields stay null when omitted and need a null check before use.
	 */
	private String viewName="";
	
	private String viewType="";
	
	private List<List<String>> trinityAccessRights;
	
	private List<List<String>> streamDataAccessRights;
	
	private List<List<String>> otherAccessRights;

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public List<List<String>> getTrinityAccessRights() {
		return trinityAccessRights;
	}

	public void setTrinityAccessRights(List<List<String>> trinityAccessRights) {
		this.trinityAccessRights = trinityAccessRights;
	}

	public List<List<String>> getStreamDataAccessRights() {
		return streamDataAccessRights;
	}

	public void setStreamDataAccessRights(List<List<String>> streamDataAccessRights) {
		this.streamDataAccessRights = streamDataAccessRights;
	}

	public List<List<String>> getOtherAccessRights() {
		return otherAccessRights;
	}

	public void setOtherAccessRights(List<List<String>> otherAccessRights) {
		this.otherAccessRights = otherAccessRights;
	}
	
}
