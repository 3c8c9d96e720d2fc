/*
 * Follows the reader and writer layout of RWPluginDTO, but names the reader by source table and
 * database type instead of uids, and each column list holds per-column metadata objects. Three
 * flags and a step size get defaults here, so input that omits them still yields false, false,
 * false and 100. Jackson skips unknown JSON keys, and JAXB maps the root as
 * RWPluginWithMetacolumns.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="RWPluginWithMetacolumns")
public class RWPluginWithMetacolumnsDTO {
	@XmlElement
	public String readername;
	@XmlElement
	public String source_tablename;
	@XmlElement
	public String reader_dbtype;
	@XmlElement
	public String reader_connectionuid;
	@XmlElement
	public String reader_file_path;
	@XmlElement
	public String reader_file_name;
	@XmlElement
	public String reader_sql_statement;
	@XmlElement
	public Map<String, Object> reader_properties; 
	/**
	 * ReaderMetacolumnsDTO declares no toString, so in this class's toString each reader column
	 * prints as Object's class@hash text, while writer columns print in full.
	 */
	@XmlElement
	public List<ReaderMetacolumnsDTO> reader_columns;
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
	public List<WriterMetacolumnsDTO> writer_columns;
	/**
	 * Primitive booleans cannot be null, so an absent value simply leaves the false set here.
	 */
	@XmlElement
	public boolean isTransformer=false;
	@XmlElement
	public boolean isKeepNull=false;
	@XmlElement
	public boolean useBatchTransformer=false;
	/**
	 * Boxed Integer, so unlike the flags above, an explicit JSON null replaces the default of 100
	 * with null.
	 */
	@XmlElement
	public Integer step_size =100;
	
	public String toString() {
		return "RWPluginWithMetacolumnsDTO [readername=" + readername + ", source_tablename=" + source_tablename
				+ ", reader_dbtype=" + reader_dbtype + ", reader_connectionuid=" + reader_connectionuid
				+ ", reader_file_path=" + reader_file_path + ", reader_file_name=" + reader_file_name
				+ ", reader_sql_statement=" + reader_sql_statement + ", reader_properties=" + reader_properties
				+ ", reader_columns=" + reader_columns + ", writername=" + writername + ", writer_connectionuid="
				+ writer_connectionuid + ", writer_dbtype=" + writer_dbtype + ", writer_inputfile_type="
				+ writer_inputfile_type + ", writer_file_path=" + writer_file_path + ", writer_file_name="
				+ writer_file_name + ", writer_file_encoding=" + writer_file_encoding + ", writer_properties="
				+ writer_properties + ", writer_columns=" + writer_columns + ", isTransformer=" + isTransformer
				+ ", isKeepNull=" + isKeepNull + ", useBatchTransformer=" + useBatchTransformer + ", step_size="
				+ step_size + "]";
	}
	
	

	
	
}
