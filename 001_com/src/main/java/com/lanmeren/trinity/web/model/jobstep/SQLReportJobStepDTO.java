/*
 * Extends JobStepDTO with a JDBC and a mail connection uid, mail header fields, an SQL script,
 * output layout and sensitive-field options, file, zip and encryption settings, FTP options, and
 * lists of file names and of user and group recipients. Jackson binds it from JSON, skipping
 * unknown keys, and JAXB maps it as SQLReportJobStep.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.JobStepDTO;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="SQLReportJobStep")
public class SQLReportJobStepDTO extends JobStepDTO {

	@XmlElement
	public String jdbc_connectionuid;
	@XmlElement
	public String mail_connectionuid;
	@XmlElement
	public String mail_from;
	@XmlElement
	public String mail_subject;
	@XmlElement
	public String mail_footer;
	@XmlElement
	public String mail_recipient;
	@XmlElement
	public String mail_from_file;
	@XmlElement
	public String scriptsql;
	@XmlElement
	public String output_format;
	@XmlElement
	public String delimiter_char;
	@XmlElement
	public String output_title;
	@XmlElement
	public String output_separator_line;
	@XmlElement
	public String output_separator_char;
	/**
	 * Every option in this class, flags such as is_zipfile and ftp_passive included, is a String
	 * rather than a Boolean. Values are therefore kept exactly as sent, and any yes or no test
	 * becomes a string comparison in the reading code.
	 */
	@XmlElement
	public String output_sensitive;
	@XmlElement
	public String output_sensitive_delimiter;
	@XmlElement
	public String output_sensitive_filepath;
	@XmlElement
	public String output_sensitive_fields;
	/**
	 * This class does not link is_zipfile to zipfile_name or is_encryptfile to is_bundlekey, and
	 * it enforces no consistency between such pairs.
	 */
	@XmlElement
	public String is_autogenerate;
	@XmlElement
	public String output_file;
	@XmlElement
	public String output_file_encoding;
	@XmlElement
	public String is_zipfile;
	@XmlElement
	public String zipfile_name;
	@XmlElement
	public String is_encryptfile;
	@XmlElement
	public String is_bundlekey;
	@XmlElement
	public String is_not_send_empty;
	@XmlElement
	public String fileto;
	@XmlElement
	public String ftp_connectionuid;
	@XmlElement
	public String ftp_sftp;
	@XmlElement
	public String ftp_binary;
	@XmlElement
	public String ftp_passive;
	@XmlElement
	public String ftp_checksize;
	@XmlElement
	public String ftp_remotepath;
	@XmlElement
	public String local_path;
	public List<String> file_name;
	public List<SQLReportRecipientFromUserDTO> recipient_from_user;
	public List<SQLReportRecipientFromGroupDTO> recipient_from_group;
	/**
	 * Prints each field, the whole SQL script included. Recipient entries print through Object's
	 * default toString, because neither recipient class overrides it.
	 */
	public String toString() {
		return "SQLReportJobStepDTO [jdbc_connectionuid=" + jdbc_connectionuid + ", mail_connectionuid="
				+ mail_connectionuid + ", mail_from=" + mail_from + ", mail_subject=" + mail_subject + ", mail_footer="
				+ mail_footer + ", mail_recipient=" + mail_recipient + ", mail_from_file=" + mail_from_file
				+ ", scriptsql=" + scriptsql + ", output_format=" + output_format + ", delimiter_char="
				+ delimiter_char + ", output_title=" + output_title + ", output_separator_line="
				+ output_separator_line + ", output_separator_char=" + output_separator_char + ", output_sensitive="
				+ output_sensitive + ", output_sensitive_delimiter=" + output_sensitive_delimiter
				+ ", output_sensitive_filepath=" + output_sensitive_filepath + ", output_sensitive_fields="
				+ output_sensitive_fields + ", is_autogenerate=" + is_autogenerate + ", output_file=" + output_file
				+ ", output_file_encoding=" + output_file_encoding + ", is_zipfile=" + is_zipfile + ", zipfile_name="
				+ zipfile_name + ", is_encryptfile=" + is_encryptfile + ", is_bundlekey=" + is_bundlekey
				+ ", is_not_send_empty=" + is_not_send_empty + ", fileto=" + fileto + ", ftp_connectionuid="
				+ ftp_connectionuid + ", ftp_sftp=" + ftp_sftp + ", ftp_binary=" + ftp_binary + ", ftp_passive="
				+ ftp_passive + ", ftp_checksize=" + ftp_checksize + ", ftp_remotepath=" + ftp_remotepath
				+ ", local_path=" + local_path + ", file_name=" + file_name + ", recipient_from_user="
				+ recipient_from_user + ", recipient_from_group=" + recipient_from_group + "]";
	}
	
	
	
	
}
