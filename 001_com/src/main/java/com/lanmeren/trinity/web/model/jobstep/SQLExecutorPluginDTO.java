/*
 * Holds the reader half of RWPluginDTO's fields, without the file path and name, plus a has_writer
 * flag that defaults to false when the input leaves it out.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Uses the root element name RWPlugin, the same as RWPluginDTO, so the XML root alone does not say
 * which of the two classes a document maps to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="RWPlugin")
public class SQLExecutorPluginDTO {
	@XmlElement
	public String readername;
	@XmlElement
	public String reader_dbuid;
	@XmlElement
	public String reader_tableuid;
	@XmlElement
	public String reader_connectionuid;
	@XmlElement
	public String reader_sql_statement;
	@XmlElement
	public Map<String, Object> reader_properties; 
	@XmlElement
	public List<String> reader_columns;
	@XmlElement
	public boolean has_writer=false;
	public String toString() {
		return "SQLExecutorPluginDTO [readername=" + readername + ", reader_dbuid=" + reader_dbuid + ", reader_tableuid="
				+ reader_tableuid + ", reader_connectionuid=" + reader_connectionuid + ", reader_sql_statement="
				+ reader_sql_statement + ", reader_properties=" + reader_properties + ", reader_columns="
				+ reader_columns + ", has_writer=" + has_writer + "]";
	}
	
	
}
