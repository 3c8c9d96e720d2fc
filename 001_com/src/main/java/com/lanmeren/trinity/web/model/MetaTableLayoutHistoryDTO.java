/*
 * Snapshot of one column layout of a meta table at a given version. The table uid and version
 * identify the snapshot, and the other fields describe the column: name, sequence, types, key,
 * length limits, nullability, scale, fixed length and an XML payload. It has the same column
 * fields as MetadataTableLayoutDTO plus the version, but it is bound through getters and setters
 * rather than public fields, as JSON or as XML under its Jackson root name.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "MetaTableLayoutHisotry")

public class MetaTableLayoutHistoryDTO {

	private String 	metatableuid;
	/**
	 * Primitive int, so a snapshot read without a version gets 0, while the numeric column fields
	 * below are Integer and stay null when absent.
	 */
	private int		version;
	
	private String 	layoutname;
	private String 	description;
	private Integer layoutseq;
	private String 	layouttype;
	private String 	dbtype;
	private String 	keycol;
	private Integer minlength;
	private Integer maxlength;
	/**
	 * Nullability, key column and fixed length are plain strings, and nothing here checks or
	 * converts their values.
	 */
	private String 	nullable;
	private Integer scale;
	private String 	fixedlength;
	private String 	xmldata;
	 
	public String getMetatableuid() {
		return metatableuid;
	}
	public void setMetatableuid(String metatableuid) {
		this.metatableuid = metatableuid;
	}
	
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	
	public String getLayoutname() {
		return layoutname;
	}
	public void setLayoutname(String layoutname) {
		this.layoutname = layoutname;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Integer getLayoutseq() {
		return layoutseq;
	}
	public void setLayoutseq(Integer layoutseq) {
		this.layoutseq = layoutseq;
	}
	public String getLayouttype() {
		return layouttype;
	}
	public void setLayouttype(String layouttype) {
		this.layouttype = layouttype;
	}
	public String getDbtype() {
		return dbtype;
	}
	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}
	public String getKeycol() {
		return keycol;
	}
	public void setKeycol(String keycol) {
		this.keycol = keycol;
	}
	public Integer getMinlength() {
		return minlength;
	}
	public void setMinlength(Integer minlength) {
		this.minlength = minlength;
	}
	public Integer getMaxlength() {
		return maxlength;
	}
	public void setMaxlength(Integer maxlength) {
		this.maxlength = maxlength;
	}
	public String getNullable() {
		return nullable;
	}
	public void setNullable(String nullable) {
		this.nullable = nullable;
	}
	public Integer getScale() {
		return scale;
	}
	public void setScale(Integer scale) {
		this.scale = scale;
	}
	public String getFixedlength() {
		return fixedlength;
	}
	public void setFixedlength(String fixedlength) {
		this.fixedlength = fixedlength;
	}
	public String getXmldata() {
		return xmldata;
	}
	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}
	
	
	

}
