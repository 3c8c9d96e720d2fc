/*
 * Records one received file's log id, name, size, source address, path and receive time as a
 * mutable bean mapped to a "filereceivelog" XML root and to JSON with unknown keys ignored.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A file received by the file gateway
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "filereceivelog")
public class FileReceiveLogDTO {

	/**
	 * Boxed Integer, so a row without an id can stay null; unboxing it to int then throws
	 * NullPointerException.
	 */
	@XmlElement
	private Integer logid;

	@XmlElement
	private String filename;

	/**
	 * Long rather than Integer, so sizes above 2147483647 fit.
	 */
	@XmlElement
	private Long filesize;

	@XmlElement
	private String receiveip;

	@XmlElement
	private String receivepath;

	@XmlElement
	private Date receivetime;

	public Integer getLogid() {
		return logid;
	}

	public void setLogid(Integer logid) {
		this.logid = logid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Long getFilesize() {
		return filesize;
	}

	public void setFilesize(Long filesize) {
		this.filesize = filesize;
	}

	public String getReceiveip() {
		return receiveip;
	}

	public void setReceiveip(String receiveip) {
		this.receiveip = receiveip;
	}

	public String getReceivepath() {
		return receivepath;
	}

	public void setReceivepath(String receivepath) {
		this.receivepath = receivepath;
	}

	public Date getReceivetime() {
		return receivetime;
	}

	/**
	 * The Date is stored by reference, so later changes to the caller's object show up here.
	 */
	public void setReceivetime(Date receivetime) {
		this.receivetime = receivetime;
	}

}
