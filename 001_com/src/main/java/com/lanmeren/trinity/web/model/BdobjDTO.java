/*
 * Mutable bean describing one object record by id, type, object type, name, class and jar. Jackson
 * binds it through its accessors, with XML root element Bdobj.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "Bdobj")
public class BdobjDTO {
	
	/**
	 * Fields default to empty strings, so an object built without setters serializes every
	 * property as empty text rather than null.
	 */
	private String bdobjid = "";
	private String bdtype = "";
	private String bdobjtype = "";
	private String bdobjname = "";
	private String bdobjclass = "";
	private String bdobjjar = "";
	
	public String getBdobjid() {
		return bdobjid;
	}
	public void setBdobjid(String bdobjid) {
		this.bdobjid = bdobjid;
	}
	public String getBdtype() {
		return bdtype;
	}
	public void setBdtype(String bdtype) {
		this.bdtype = bdtype;
	}
	public String getBdobjtype() {
		return bdobjtype;
	}
	public void setBdobjtype(String bdobjtype) {
		this.bdobjtype = bdobjtype;
	}
	public String getBdobjname() {
		return bdobjname;
	}
	public void setBdobjname(String bdobjname) {
		this.bdobjname = bdobjname;
	}
	public String getBdobjclass() {
		return bdobjclass;
	}
	/**
	 * Setters store the value as given, with no trimming or checks.
	 */
	public void setBdobjclass(String bdobjclass) {
		this.bdobjclass = bdobjclass;
	}
	public String getBdobjjar() {
		return bdobjjar;
	}
	public void setBdobjjar(String bdobjjar) {
		this.bdobjjar = bdobjjar;
	}

}
