/*
 * Holds one upload entry for FTPJobStepDTO: a local file path and name, a remote path and a rename
 * value, bound from JSON or from XML as FTPUploadFilePath.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="FTPUploadFilePath")
public class FTPUploadFilePathDTO {
	@XmlElement
	public String file_path;
	@XmlElement
	public String file_name;
	@XmlElement
	public String remote_path;
	@XmlElement
	public String rename;
}
