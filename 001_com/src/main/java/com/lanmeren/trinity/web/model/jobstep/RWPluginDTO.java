/*
 * Describes the reader and writer sides of a transfer. The reader is given by name, database,
 * table and connection uids, a file location or an SQL statement. The writer is given by name,
 * connection uid, database type and file settings. Each side also carries a free-form property map
 * and a plain list of column names. Jackson fills it from JSON, skipping unknown keys, and JAXB
 * maps it as RWPlugin.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="RWPlugin")
public class RWPluginDTO {
	@XmlElement
	public String readername;
	@XmlElement
	public String reader_dbuid;
	@XmlElement
	public String reader_tableuid;
	@XmlElement
	public String reader_connectionuid;
	@XmlElement
	public String reader_file_path;
	@XmlElement
	public String reader_file_name;
	@XmlElement
	public String reader_sql_statement;
	/**
	 * Values are typed Object, so after JSON parsing they may be strings, numbers, booleans,
	 * nested maps or lists, and readers must cast by what they find.
	 */
	@XmlElement
	public Map<String, Object> reader_properties; 
	/**
	 * Holds column names only; RWPluginWithMetacolumnsDTO carries per-column metadata in its
	 * column lists instead.
	 */
	@XmlElement
	public List<String> reader_columns;
	@XmlElement
	public String writername;
	@XmlElement
	public String writer_connectionuid;
	@XmlElement
	public String writer_dbtype;
	@XmlElement
	public String writer_inputfile_type;
	@XmlElement
	public String writer_file_path;
	@XmlElement
	public String writer_file_name;
	@XmlElement
	public String writer_file_encoding;
	@XmlElement
	public Map<String, Object> writer_properties; 
	@XmlElement
	public List<String> writer_columns;
	@Override
	public String toString() {
		return "RWPluginDTO [readername=" + readername + ", reader_dbuid=" + reader_dbuid + ", reader_tableuid="
				+ reader_tableuid + ", reader_connectionuid=" + reader_connectionuid + ", reader_file_path="
				+ reader_file_path + ", reader_file_name=" + reader_file_name + ", reader_sql_statement="
				+ reader_sql_statement + ", reader_properties=" + reader_properties + ", reader_columns="
				+ reader_columns + ", writername=" + writername + ", writer_connectionuid=" + writer_connectionuid
				+ ", writer_dbtype=" + writer_dbtype + ", writer_inputfile_type=" + writer_inputfile_type
				+ ", writer_file_path=" + writer_file_path + ", writer_file_name=" + writer_file_name
				+ ", writer_file_encoding=" + writer_file_encoding + ", writer_properties=" + writer_properties
				+ ", writer_columns=" + writer_columns + "]";
	}	
	
	
}
