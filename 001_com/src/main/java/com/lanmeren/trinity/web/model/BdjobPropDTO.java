/*
 * Mutable bean for one property of a job, keyed by job id and sequence, holding a property name
 * and value for JSON or XML binding.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "BdjobProp")
public class BdjobPropDTO {
	
	private String bdjobid = "";
	/**
	 * The sequence is kept as text, so any sort on it is lexical: 10 sorts before 9 unless the
	 * values are padded.
	 */
	private String bdjobpropseq = "";
	private String bdjobpropname = "";
	private String bdjobpropvalue = "";
	
	public String getBdjobid() {
		return bdjobid;
	}
	public void setBdjobid(String bdjobid) {
		this.bdjobid = bdjobid;
	}
	public String getBdjobpropseq() {
		return bdjobpropseq;
	}
	public void setBdjobpropseq(String bdjobpropseq) {
		this.bdjobpropseq = bdjobpropseq;
	}
	public String getBdjobpropname() {
		return bdjobpropname;
	}
	public void setBdjobpropname(String bdjobpropname) {
		this.bdjobpropname = bdjobpropname;
	}
	public String getBdjobpropvalue() {
		return bdjobpropvalue;
	}
	public void setBdjobpropvalue(String bdjobpropvalue) {
		this.bdjobpropvalue = bdjobpropvalue;
	}	

}
