/*
 * Holds a Property list read from text that may be either XML or JSON. The nested deserializer
 * takes the incoming node's text value. If that text begins with '<', an XmlMapper reads it;
 * otherwise a plain ObjectMapper does. Both produce this same class, whose props come from
 * AbstractXMLData.
 */
package com.lanmeren.trinity.web.model.xmldata.impl;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdNodeBasedDeserializer;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;

public class JCSAgentInfoTextXMLData extends AbstractXMLData {
	
	public static class JCSAgentInfoTextXMLDataDeserializer extends StdNodeBasedDeserializer<JCSAgentInfoTextXMLData> {
		
		private static final long serialVersionUID = -8581066431700346944L;
		
		private ObjectMapper jsonMapper;
		private ObjectMapper xmlMapper;
		
		/**
		 * Delegates with a null target type; both mappers are still created in the protected
		 * constructor.
		 */
		public JCSAgentInfoTextXMLDataDeserializer() {
			this(null);
		}

		protected JCSAgentInfoTextXMLDataDeserializer(Class<JCSAgentInfoTextXMLData> targetType) {
			super(targetType);
			jsonMapper = new ObjectMapper();
			xmlMapper = new XmlMapper();
		}

		@Override
		public JCSAgentInfoTextXMLData convert(JsonNode root, DeserializationContext ctx) throws IOException {
			// asText yields the node's textual value, so the whole XML or JSON document arrives as
			// one string field before it is parsed again.
			String content = root.asText();
			if (content.startsWith("<")) {
				return xmlMapper.readValue(content, JCSAgentInfoTextXMLData.class);
			}
			return jsonMapper.readValue(content, JCSAgentInfoTextXMLData.class);
		}
		
	}
	
	@Override
	public String toString() {
		return "JCSAgentInfoTextXMLData [getProp()=" + getProp() + "]";
	}	
}
