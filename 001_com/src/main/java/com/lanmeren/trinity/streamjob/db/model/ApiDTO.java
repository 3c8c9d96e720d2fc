/*
 * Carries one row of streamjob.api as a bean for Jackson and JAXB, with fields in the same order
 * as IDBApi.COLUMN_NAMES. JSON properties it does not declare are ignored, and in XML it is the
 * root element api with one child element per field.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * API gateway API definition, a row of streamjob.api
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "api")
public class ApiDTO {

	/**
	 * Identifies the row; DBApi uses apiuid as the key for lookups, updates and deletes.
	 */
	@XmlElement
	private String apiuid;

	@XmlElement
	private String apiname;

	@XmlElement
	private String categoryuid;

	@XmlElement
	private String description;

	@XmlElement
	private String endpoint;

	/**
	 * mget to mdelete each hold "1" when the api accepts that HTTP method; DBApi.getByHttpMethod
	 * selects on exactly that value.
	 */
	@XmlElement
	private String mget;

	@XmlElement
	private String mpost;

	@XmlElement
	private String mput;

	@XmlElement
	private String mpatch;

	@XmlElement
	private String mdelete;

	@XmlElement
	private String activate;

	@XmlElement
	private String xmldata;

	/**
	 * DBApi neither inserts nor updates this column, so it holds whatever the table keeps, and
	 * stays null on a bean whose setter was never called.
	 */
	@XmlElement
	private Date lastupdatetime;

	public String getApiuid() {
		return apiuid;
	}

	public void setApiuid(String apiuid) {
		this.apiuid = apiuid;
	}

	public String getApiname() {
		return apiname;
	}

	public void setApiname(String apiname) {
		this.apiname = apiname;
	}

	public String getCategoryuid() {
		return categoryuid;
	}

	public void setCategoryuid(String categoryuid) {
		this.categoryuid = categoryuid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getMget() {
		return mget;
	}

	public void setMget(String mget) {
		this.mget = mget;
	}

	public String getMpost() {
		return mpost;
	}

	public void setMpost(String mpost) {
		this.mpost = mpost;
	}

	public String getMput() {
		return mput;
	}

	public void setMput(String mput) {
		this.mput = mput;
	}

	public String getMpatch() {
		return mpatch;
	}

	public void setMpatch(String mpatch) {
		this.mpatch = mpatch;
	}

	public String getMdelete() {
		return mdelete;
	}

	public void setMdelete(String mdelete) {
		this.mdelete = mdelete;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getXmldata() {
		return xmldata;
	}

	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}

	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

}
