/*
 * Extends JobStepDTO with a command, its arguments and encoding, three connection uids, SQL script
 * options and two further flags. Jackson binds it from JSON, skipping unknown properties, and JAXB
 * maps it as ExternalCommandJobStep.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.JobStepDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="ExternalCommandJobStep")
public class ExternalCommandJobStepDTO extends JobStepDTO{
	@XmlElement
	public String command;
	@XmlElement
	public String args;
	@XmlElement
	public String encoding;
	/**
	 * The three connection fields hold uids as text, not connection objects, so resolving them is
	 * left to the code that reads this DTO.
	 */
	@XmlElement
	public String run_as_os_connectionuid;
	@XmlElement
	public String source_ftp_connectionuid;
	@XmlElement
	public String target_ftp_connectionuid;
	/**
	 * Boxed Boolean fields are null when the input omits them, which is distinct from false.
	 */
	@XmlElement
	public Boolean embedded_sql;
	@XmlElement
	public String file_extensions;
	@XmlElement
	public String script_sql;
	@XmlElement
	public Boolean do_not_apply_file_arg;
	@XmlElement
	public Boolean load_profile;
	@Override
	public String toString() {
		return "ExternalCommandJobStepDTO [command=" + command + ", args=" + args + ", encoding=" + encoding
				+ ", run_as_os_connectionuid=" + run_as_os_connectionuid + ", source_ftp_connectionuid="
				+ source_ftp_connectionuid + ", target_ftp_connectionuid=" + target_ftp_connectionuid
				+ ", embedded_sql=" + embedded_sql + ", file_extensions=" + file_extensions + ", script_sql="
				+ script_sql + ", do_not_apply_file_arg=" + do_not_apply_file_arg + ", load_profile=" + load_profile
				+ "]";
	}
	
	
}
