/*
 * Connection settings for one metadata database, held in public fields and mapped by JAXB under
 * MetadataDatabase and by Jackson with unknown properties ignored. Besides the common name, type,
 * driver class, URL, schema and credentials, it holds groups of fields named for particular
 * systems (SAP, Notes, Hadoop, HBase), and nothing here checks which of them are filled. All
 * values, including ports, are strings.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MetadataDatabase")

public class MetadataDatabaseDTO {

	
	@XmlElement
	public String 	metadatabaseuid;

	@XmlElement
	public String 	metadatabasename;
	
	@XmlElement
	public String 	description;

	@XmlElement
	public String 	databasetype;
	
	/**
	 * This field name is upper case, so the JSON property and the XML element are SAPLANGUAGE,
	 * unlike the camel-case fields around it.
	 */
	@XmlElement
	public String 	SAPLANGUAGE;
	
	@XmlElement
	public String 	sapSystemNumber;

	
	@XmlElement
	public String 	driverclass;
	
	@XmlElement
	public String 	schema;
	
	
	@XmlElement
	public String 	notesIor;
	
	@XmlElement
	public String 	hadoopName;
	
	
	@XmlElement
	public String 	sapSystemName;
	
	@XmlElement
	public String 	sapClient;

	@XmlElement
	public String 	password;
	
	@XmlElement
	public String 	url;

	@XmlElement
	public String 	notesDBName;
	
	
	@XmlElement
	public String 	hbaseHost;


	
	@XmlElement
	public String 	username;
	
	@XmlElement
	public String 	notesHostIP;
	
	@XmlElement
	public String 	notesServerName;
	
	@XmlElement
	public String 	hbasePort;
	
	@XmlElement
	public String 	sapHostIP;
	
	@XmlElement
	public String 	sapCodePage;
	
	@XmlElement
	public String 	productName;
	
	

	
	/**
	 * Prints every field but masks password: a non-null value always shows as ****, whatever its
	 * length, and a null one prints as null.
	 */
	@Override
	public String toString() {
		return "MetadataDatabaseDTO [metadatabaseuid=" + metadatabaseuid + ", metadatabasename=" + metadatabasename
				+ ", description=" + description + ", databasetype=" + databasetype +  ", SAPLANGUAGE=" + SAPLANGUAGE + ", sapSystemNumber=" + sapSystemNumber  + ", driverclass=" + driverclass
				+ ", schema=" + schema + ", notesIor=" + notesIor  + ", hadoopName=" + hadoopName + ", sapSystemName=" + sapSystemName 
				+ ", sapClient=" + sapClient   + ", password=" + (password == null ? null : "****")
				+ ", url=" + url 
                + ", notesDBName=" + notesDBName
                + ", hbaseHost=" + hbaseHost 
                + ", username=" + username 
                + ", notesHostIP=" + notesHostIP 
                + ", notesServerName=" + notesServerName
                + ", hbasePort=" + hbasePort 
				+ ", sapHostIP=" + sapHostIP 
                + ", sapCodePage=" + sapCodePage  
                + ", productName=" + productName  + "]";
	}
	
	
	
}
