package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A table of a metaman instance not yet imported as an entity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "RemoteEntity")
public class RemoteEntityDTO {

	@XmlElement
	public String instanceuid;

	@XmlElement
	public String entityname;

	@XmlElement
	public String entitytype;
}
