/*
 * Carries a table uid, a clause and a list of column names, bound from JSON with unknown keys
 * skipped, or from XML as ReaderSQLStatement; it declares no toString.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="ReaderSQLStatement")
public class ReaderSQLStatementDTO {
	@XmlElement
	public String tableuid;
	@XmlElement
	public String clause;
	@XmlElement
	public List<String> readerColumns;
	

	
	
}
