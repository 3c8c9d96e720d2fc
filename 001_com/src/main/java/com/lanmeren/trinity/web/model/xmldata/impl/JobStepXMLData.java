/*
 * Holds the parsed content of a job step: the inherited Property list plus lists of ftp and mail
 * entries. Each entry is written as a repeated attribute-only element without a wrapper. The
 * nested deserializer checks whether the node's text starts with '<'. If so, it parses that text
 * as XML into this class; otherwise it parses the node's own JSON form with a plain ObjectMapper.
 * The ftp and mail setters merge successive calls into one list, following the same rule as
 * setProp in the base class.
 */
package com.lanmeren.trinity.web.model.xmldata.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdNodeBasedDeserializer;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.IOException;
import java.util.List;

public class JobStepXMLData extends AbstractXMLData {
	
	@JacksonXmlElementWrapper(useWrapping = false)
	private List<Ftp> ftp;

	@JacksonXmlElementWrapper(useWrapping = false)
	private List<Mail> mail;
	
	public List<Ftp> getFtp() {
		return this.ftp;
	}
	/**
	 * Adopts the first list passed and appends later ones, so ftp elements delivered in separate
	 * setter calls end up in one list.
	 */
	public void setFtp(List<Ftp> ftp) {
		if (this.ftp == null) {
			this.ftp = ftp;
		} else {
			this.ftp.addAll(ftp);
		}
	}
	
	public List<Mail> getMail() {
		return this.mail;
	}
	/**
	 * Same merge rule as setFtp: the first list is kept, and later lists are appended to it.
	 */
	public void setMail(List<Mail> mail) {
		if (this.mail == null) {
			this.mail = mail;
		} else {
			this.mail.addAll(mail);
		}
	}
	
	@Override
	public String toString() {
		return "JobStepXMLData [getProp()=" + getProp() + ", ftp=" + ftp + ", mail=" + mail + "]";
	}
	
	public static class JobStepXMLDataDeserializer extends StdNodeBasedDeserializer<JobStepXMLData> {

		private static final long serialVersionUID = 8820921751669741742L;
		
		private ObjectMapper jsonMapper;
		private ObjectMapper xmlMapper;
		
		/**
		 * Delegates with a null target type; the two mappers are built in the protected
		 * constructor.
		 */
		public JobStepXMLDataDeserializer() {
			this(null);
		}
		
		protected JobStepXMLDataDeserializer(Class<JobStepXMLData> targetType) {
			super(targetType);
			jsonMapper = new ObjectMapper();
			xmlMapper = new XmlMapper();
		}

		@Override
		public JobStepXMLData convert(JsonNode root, DeserializationContext ctx) throws IOException {
			String content = root.asText();
			if (content.startsWith("<")) {
				return xmlMapper.readValue(content, JobStepXMLData.class);				
			}
			// This branch parses root.toString(), the node serialized back to JSON, not its text
			// value, so an object node is re-read directly into this class.
			return jsonMapper.readValue(root.toString(), JobStepXMLData.class);
		}

	}
	
	/**
	 * One ftp entry whose path, name and remote are XML attributes; null attributes are left out
	 * on output, and unknown ones are ignored on input.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JacksonXmlRootElement(localName = "ftp")
	public static class Ftp {
		
		@JacksonXmlProperty(isAttribute = true)
		private String path;
		
		@JacksonXmlProperty(isAttribute = true)
		private String name;
		
		@JacksonXmlProperty(isAttribute = true)
		private String remote;

		public String getPath() {
			return this.path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getRemote() {
			return this.remote;
		}

		public void setRemote(String remote) {
			this.remote = remote;
		}

		@Override
		public String toString() {
			return "Ftp [path=" + path + ", name=" + name + ", remote=" + remote + "]";
		}
		
	}
	
	/**
	 * One mail entry with type, value and mail as XML attributes; null attributes are omitted on
	 * output, and unknown ones are ignored on input.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JacksonXmlRootElement(localName = "mail")
	public static class Mail {
		
		@JacksonXmlProperty(isAttribute = true)
		private String type;

		@JacksonXmlProperty(isAttribute = true)
		private String value;

		@JacksonXmlProperty(isAttribute = true)
		private String mail;
		
		public String getType() {
			return this.type;
		}
		
		public void setType(String type) {
			this.type = type;
		}
		
		public String getValue() {
			return this.value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public String getMail() {
			return this.mail;
		}
		
		public void setMail(String mail) {
			this.mail = mail;
		}

		@Override
		public String toString() {
			return "Mail [type=" + type + ", value=" + value + ", mail=" + mail + "]";
		}
		
	}	
	
}
