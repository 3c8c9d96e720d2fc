/*
 * Extends JobStepDTO with an FTP connection uid, transfer options, a post-transfer local action
 * and a list of upload paths, bound from JSON or from XML as FTPJobStep.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.JobStepDTO;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="FTPJobStep")
public class FTPJobStepDTO extends JobStepDTO {
	@XmlElement
	public String ftp_connectionuid;
	@XmlElement
	public String error_handler;
	@XmlElement
	public String protocol;
	/**
	 * binary, passive and the other options are plain strings kept exactly as sent, so any true or
	 * false test is left to the reading code.
	 */
	@XmlElement
	public String binary;
	@XmlElement
	public String passive;
	@XmlElement
	public String check_size_after_post;
	@XmlElement
	public String file_validation;
	@XmlElement
	public String post_local_action;
	@XmlElement
	public String move_path;
	@XmlElement
	public List<FTPUploadFilePathDTO> upload_file_path;
	/**
	 * The upload list prints through List.toString, and FTPUploadFilePathDTO has no toString of
	 * its own, so each entry shows in Object's default class@hash form.
	 */
	public String toString() {
		return "FTPJobStepDTO [ftp_connectionuid=" + ftp_connectionuid + ", error_handler=" + error_handler
				+ ", protocol=" + protocol + ", binary=" + binary + ", passive=" + passive + ", check_size_after_post="
				+ check_size_after_post + ", file_validation=" + file_validation + ", post_local_action="
				+ post_local_action + ", move_path=" + move_path + ", upload_file_path=" + upload_file_path + "]";
	}

	
	

}
