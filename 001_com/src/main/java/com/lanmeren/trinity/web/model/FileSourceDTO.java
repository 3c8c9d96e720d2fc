/*
 * Flat record of a file source's settings held in public fields: directory paths, a filename and
 * pattern, position and count limits, a timeout, flag-like strings and FTP or SFTP options. JAXB
 * maps each field to an XML element of the same name under root FileSource, and Jackson binds the
 * public fields as JSON, skipping unknown properties. No field is validated or checked against
 * another.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="FileSource")
public class FileSourceDTO {
	@XmlElement
	public String filesourceuid;
	@XmlElement
	public String filesourcename;
	@XmlElement
	public String description;
	@XmlElement
	public String filetrigger;
	@XmlElement
	public String receive_dir;
	@XmlElement
	public String target_dir;
	@XmlElement
	public String complete_dir;
	@XmlElement
	public String corrupt_dir;
	@XmlElement
	public String duplicate_dir;
	@XmlElement
	public String error_dir;
	@XmlElement
	public String filename;
	@XmlElement
	public String pattern;
	/**
	 * start_position and end_position are boxed Integers, so a missing value stays null rather
	 * than becoming 0, and unboxing one that is absent throws a NullPointerException.
	 */
	@XmlElement
	public Integer start_position;
	@XmlElement
	public Integer end_position;
	@XmlElement
	public String filetype;
	@XmlElement
	public Integer min_file;
	@XmlElement
	public Integer max_file;
	@XmlElement
	public Integer timeout;
	@XmlElement
	public String check_duplicate;
	@XmlElement
	public String filter_duplicate;
	@XmlElement
	public String checkrow;
	@XmlElement
	public String bypass_zero;
	@XmlElement
	public String ftpget;
	/**
	 * txdate_end_pos and txdate_start_pos are Strings, unlike the Integer start_position and
	 * end_position, so any numeric parsing happens wherever they are read.
	 */
	@XmlElement
	public String txdate_end_pos;
	@XmlElement
	public String ftp_connection_uid;
	@XmlElement
	public String ftp_post_action;
	@XmlElement
	public String trigger_job_uid;
	@XmlElement
	public String sftp;
	@XmlElement
	public String checksum;
	@XmlElement
	public String ftp_move_dir;
	/**
	 * The double underscore is part of the name, so the XML element and JSON property are
	 * txdate__format as well; renaming the field changes the name on the wire.
	 */
	@XmlElement
	public String txdate__format;
	@XmlElement
	public String checksum_fe;
	@XmlElement
	public String passive;
	@XmlElement
	public String ftp_binary;
	@XmlElement
	public String txdate_start_pos;
	@XmlElement
	public String checksum_alg;
	@XmlElement
	public String ftp_remote_dir;
	@XmlElement
	public String root_dir;
	
	public FileSourceDTO() {
		
	}

	@Override
	public String toString() {
		// Concatenates every field in declaration order; null fields appear as the text null.
		return "FileSourceDTO [filesourceuid=" + filesourceuid + ", filesourcename=" + filesourcename + ", description="
				+ description + ", filetrigger=" + filetrigger + ", receive_dir=" + receive_dir + ", target_dir="
				+ target_dir + ", complete_dir=" + complete_dir + ", corrupt_dir=" + corrupt_dir + ", duplicate_dir="
				+ duplicate_dir + ", error_dir=" + error_dir + ", filename=" + filename + ", pattern=" + pattern
				+ ", start_position=" + start_position + ", end_position=" + end_position + ", filetype=" + filetype
				+ ", min_file=" + min_file + ", max_file=" + max_file + ", timeout=" + timeout + ", check_duplicate="
				+ check_duplicate + ", filter_duplicate=" + filter_duplicate + ", checkrow=" + checkrow
				+ ", bypass_zero=" + bypass_zero + ", ftpget=" + ftpget + ", txdate_end_pos=" + txdate_end_pos
				+ ", ftp_connection_uid=" + ftp_connection_uid + ", ftp_post_action=" + ftp_post_action
				+ ", trigger_job_uid=" + trigger_job_uid + ", sftp=" + sftp + ", checksum=" + checksum
				+ ", ftp_move_dir=" + ftp_move_dir + ", txdate__format=" + txdate__format + ", checksum_fe="
				+ checksum_fe + ", passive=" + passive + ", ftp_binary=" + ftp_binary + ", txdate_start_pos="
				+ txdate_start_pos + ", checksum_alg=" + checksum_alg + ", ftp_remote_dir=" + ftp_remote_dir
				+ ", root_dir=" + root_dir + "]";
	}

	
		
}
