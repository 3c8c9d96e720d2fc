/*
 * Carries one access-right entry that ties a people entry (uid, type, name) to an object (uid,
 * type) through a set of permission flags. Every flag is a plain string passed through a getter
 * and a setter, and nothing here limits their values or derives one flag from another, so any
 * encoding comes from the data itself. Jackson binds it from JSON, or from XML under its root
 * name, and ignores unknown properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "MetamanAccessRight")

public class MetamanAccessRightDTO {

	/**
	 * The people fields and the object fields together say whom the flags apply to and on what,
	 * and nothing in this class checks that they belong together.
	 */
	private String 	peopleuid;
	private String 	objectuid;
	private String 	peopletype;
	
	private String 	peoplename;
	/**
	 * Each named right is its own string field, and a null flag means the property was absent from
	 * the input, which differs from any value sent explicitly.
	 */
	private String 	viewflag;
	private String 	addflag;
	private String 	deleteflag;
	
	private String 	modifyflag;
	private String 	publishflag;
	private String 	grantflag;
	private String 	importflag;
	
	private String 	exportflag;
	/**
	 * The five numbered optional flags have no fixed meaning in this class and go through mapping
	 * and toString the same way as the named flags.
	 */
	private String 	optflag1;
	private String 	optflag2;
	private String 	optflag3;
		
	private String 	optflag4;
	private String 	optflag5;
	private String 	objecttype;
	 
	public String getPeopleuid() {
		return peopleuid;
	}
	public void setPeopleuid(String peopleuid) {
		this.peopleuid = peopleuid;
	}
	public String getObjectuid() {
		return objectuid;
	}
	public void setObjectuid(String objectuid) {
		this.objectuid = objectuid;
	}
	public String getPeopletype() {
		return peopletype;
	}
	public void setPeopletype(String peopletype) {
		this.peopletype = peopletype;
	}
	public String getPeoplename() {
		return peoplename;
	}
	public void setPeoplename(String peoplename) {
		this.peoplename = peoplename;
	}
	public String getViewflag() {
		return viewflag;
	}
	public void setViewflag(String viewflag) {
		this.viewflag = viewflag;
	}
	public String getAddflag() {
		return addflag;
	}
	public void setAddflag(String addflag) {
		this.addflag = addflag;
	}
	public String getDeleteflag() {
		return deleteflag;
	}
	public void setDeleteflag(String deleteflag) {
		this.deleteflag = deleteflag;
	}
	public String getModifyflag() {
		return modifyflag;
	}
	public void setModifyflag(String modifyflag) {
		this.modifyflag = modifyflag;
	}
	public String getPublishflag() {
		return publishflag;
	}
	public void setPublishflag(String publishflag) {
		this.publishflag = publishflag;
	}
	public String getGrantflag() {
		return grantflag;
	}
	public void setGrantflag(String grantflag) {
		this.grantflag = grantflag;
	}
	public String getImportflag() {
		return importflag;
	}
	public void setImportflag(String importflag) {
		this.importflag = importflag;
	}
	public String getExportflag() {
		return exportflag;
	}
	public void setExportflag(String exportflag) {
		this.exportflag = exportflag;
	}
	public String getOptflag1() {
		return optflag1;
	}
	public void setOptflag1(String optflag1) {
		this.optflag1 = optflag1;
	}
	public String getOptflag2() {
		return optflag2;
	}
	public void setOptflag2(String optflag2) {
		this.optflag2 = optflag2;
	}
	public String getOptflag3() {
		return optflag3;
	}
	public void setOptflag3(String optflag3) {
		this.optflag3 = optflag3;
	}
	public String getOptflag4() {
		return optflag4;
	}
	public void setOptflag4(String optflag4) {
		this.optflag4 = optflag4;
	}
	public String getOptflag5() {
		return optflag5;
	}
	public void setOptflag5(String optflag5) {
		this.optflag5 = optflag5;
	}
	public String getObjecttype() {
		return objecttype;
	}
	public void setObjecttype(String objecttype) {
		this.objecttype = objecttype;
	}
	/**
	 * Prints all 17 fields in declaration order as name=value pairs, so any new field must be
	 * added here by hand before it shows in logs.
	 */
	@Override
	public String toString() {
		return "MetamanAccessRightDTO [peopleuid=" + peopleuid + ", objectuid=" + objectuid + ", peopletype="
				+ peopletype + ", peoplename=" + peoplename + ", viewflag=" + viewflag + ", addflag=" + addflag
				+ ", deleteflag=" + deleteflag + ", modifyflag=" + modifyflag + ", publishflag=" + publishflag
				+ ", grantflag=" + grantflag + ", importflag=" + importflag + ", exportflag=" + exportflag
				+ ", optflag1=" + optflag1 + ", optflag2=" + optflag2 + ", optflag3=" + optflag3 + ", optflag4="
				+ optflag4 + ", optflag5=" + optflag5 + ", objecttype=" + objecttype + "]";
	}
	
	
	
	
}
