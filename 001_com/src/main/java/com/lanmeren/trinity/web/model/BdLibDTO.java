/*
 * Mutable bean describing one library record by id, type, version, library type, name, jar and
 * path. Jackson binds it through the getters and setters, and its XML root element is named BdLib.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "BdLib")
public class BdLibDTO {
	
	/**
	 * Every field starts as an empty string, so a getter returns empty text rather than null until
	 * it is set. A setter can still store null.
	 */
	private String bdlibid = "";
	private String bdtype = "";
	private String bdversion = "";
	private String bdlibtype = "";
	private String bdlibname = "";
	private String bdlibjar = "";
	private String bdlibpath = "";
	
	public String getBdlibid() {
		return bdlibid;
	}
	public void setBdlibid(String bdlibid) {
		this.bdlibid = bdlibid;
	}
	public String getBdtype() {
		return bdtype;
	}
	public void setBdtype(String bdtype) {
		this.bdtype = bdtype;
	}
	public String getBdversion() {
		return bdversion;
	}
	public void setBdversion(String bdversion) {
		this.bdversion = bdversion;
	}
	public String getBdlibtype() {
		return bdlibtype;
	}
	public void setBdlibtype(String bdlibtype) {
		this.bdlibtype = bdlibtype;
	}
	public String getBdlibname() {
		return bdlibname;
	}
	public void setBdlibname(String bdlibname) {
		this.bdlibname = bdlibname;
	}
	public String getBdlibjar() {
		return bdlibjar;
	}
	public void setBdlibjar(String bdlibjar) {
		this.bdlibjar = bdlibjar;
	}
	public String getBdlibpath() {
		return bdlibpath;
	}
	public void setBdlibpath(String bdlibpath) {
		this.bdlibpath = bdlibpath;
	}	

}
