/*
 * Reports the result of importing one file: its name, a log text, a result type, and counts of
 * succeeded and failed items, with all five fields marked @NotNull for validation. Jackson binds
 * them through the getter and setter pairs and skips unknown properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ImportResult")
public class ImportResultDTO {
	@NotNull
	private String filename;
	@NotNull
	private String log;
	@NotNull
	private String resulttype;
	/**
	 * Integer wrappers rather than int, so an unset count stays null instead of reading as zero.
	 */
	@NotNull
	private Integer successcount;
	@NotNull
	private Integer errorcount;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getResulttype() {
		return resulttype;
	}

	public void setResulttype(String resulttype) {
		this.resulttype = resulttype;
	}

	public Integer getSuccesscount() {
		return successcount;
	}

	public void setSuccesscount(Integer successcount) {
		this.successcount = successcount;
	}

	public Integer getErrorcount() {
		return errorcount;
	}

	public void setErrorcount(Integer errorcount) {
		this.errorcount = errorcount;
	}

}
