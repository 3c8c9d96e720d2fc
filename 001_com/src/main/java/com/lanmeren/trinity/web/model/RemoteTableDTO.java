package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A table found in a registered database and not yet imported into the metadata.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "RemoteTable")
public class RemoteTableDTO {

	@XmlElement
	public String databaseuid;

	@XmlElement
	public String tablename;

	@XmlElement
	public String tabletype;

	@XmlElement
	public String tabletype_mapping;
}
