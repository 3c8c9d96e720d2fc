/*
 * Parses an XML string into a DOM document once, at construction, and then reads values out of
 * that document. The constructor stores the text and calls parseXML, which leaves the document
 * field null on any setup or parse failure. isValidXML reports that state, and parseTrinityXML
 * returns null for it. parseTrinityXML copies attributes and text of the first element of each
 * expected tag into a TrinityXML, while get returns the text of the first element with a given tag
 * name.
 */
package com.lanmeren.jcs.agent.utility;

import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityXML;
import com.lanmeren.jcs.agent.log.JCSLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

//trinity.xml
//<?xml version="1.0" encoding="UTF-8" standalone="no"?>
//<trinity>
//<jcs><![CDATA[
//	<?xml version="1.0" encoding="UTF-8"?>
//	<trinity>
//	<jcs cmd="run">
//	    <domain uuid="d11" name="Domain_#1"/>
//		<category uuid="c22" name="Command Report"/>
//		<job uuid="d33" name="PDF Report"/>
//		<step uuid="e44" name="Client Folder" type="op"/>
//		<command str="%insqbscliTB%,&#32;-v" />
//		<log><![CDATA[ latest 29 lines! ]]></log>
//		<profile>
//    		<var name="USERNAME" value="system"/>
//    		<var name="SYSTEMDIR" value="C:\WINDOWS\system32"/>
//    		<var name="ALLUSERSPROFILE" value="C:\Documents%20and%20Settings\All%20Users"/>
//    		<var name="ProgramFiles" value="C:\Program%20Files"/>
//    		<var name="TEMP" value="C:\WINDOWS\TEMP"/>
//        </profile>
//	</jcs>
//	</trinity>
//]]></jcs>
//<dm><![CDATA[<trinity/>]]></dm>
//<receiver><![CDATA[...]]></receiver>
//</trinity>
public class TrinityXMLHandler {
	/**
	 * Parsed document; null when parsing failed.
	 */
	private org.w3c.dom.Document xml;
	private String xmlString;
	/**
	 * Never set to true in this class, so parseXML always installs the silent error handler.
	 */
	private boolean printXMLSyntaxErrorMsgflag = false;

	public TrinityXMLHandler(String xml) {
		xmlString = xml;
		parseXML();
	}

	public org.w3c.dom.Document getXMLDoc() {
		return xml;
	}

	/**
	 * Builds into a local variable and assigns the field only at the end, so a failed parse leaves
	 * the field null rather than partly set.
	 */
	private void parseXML() {
		DocumentBuilderFactory f = null;
		DocumentBuilder b = null;
		Document xml = null;

		f = DocumentBuilderFactory.newInstance();
		try {
			// This Xerces feature rejects any DOCTYPE declaration: such input makes parse throw a
			// SAXException, which is logged below, and the document stays null.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			b = f.newDocumentBuilder();
			if (printXMLSyntaxErrorMsgflag == false) {
				/** Substitute with a silent error handler. */
				ErrorHandler h = new TrinityXMLHandler.EmptyErrorHandler();
				b.setErrorHandler(h);
			}
			xml = b.parse(new InputSource(new StringReader(xmlString)));
		} catch (ParserConfigurationException e) {
			JCSLog.error(TrinityXMLHandler.class, e);
		} catch (SAXException e) {
			JCSLog.error(TrinityXMLHandler.class, e);
		} catch (IOException e) {
			JCSLog.error(TrinityXMLHandler.class, e);
		}

		this.xml = xml;
	}

	public boolean isValidXML() {
		return (xml != null);
	}

	/**
	 * Each lookup takes item(0) of getElementsByTagName, which searches the whole document at any
	 * depth, so the first matching element wins. The jcs, domain, category, job, step, command,
	 * log and dm elements are read without a presence check; only receiver may be absent.
	 */
	public TrinityXML parseTrinityXML() {
		if (xml == null)
			return null;

		TrinityXML txml = new TrinityXML();

		org.w3c.dom.Element el_jcs = (org.w3c.dom.Element) xml.getElementsByTagName("jcs").item(0);
		txml.setJcs_cmd(el_jcs.getAttribute("cmd"));

		org.w3c.dom.Element el_domain = (org.w3c.dom.Element) xml.getElementsByTagName("domain").item(0);
		txml.setJcs_domain_uid(el_domain.getAttribute("uuid"));
		txml.setJcs_domain_name(el_domain.getAttribute("name"));

		org.w3c.dom.Element el_category = (org.w3c.dom.Element) xml.getElementsByTagName("category").item(0);
		txml.setJcs_category_uid(el_category.getAttribute("uuid"));
		txml.setJcs_category_name(el_category.getAttribute("name"));

		org.w3c.dom.Element el_job = (org.w3c.dom.Element) xml.getElementsByTagName("job").item(0);
		txml.setJcs_job_uid(el_job.getAttribute("uuid"));
		txml.setJcs_job_name(el_job.getAttribute("name"));

		org.w3c.dom.Element el_step = (org.w3c.dom.Element) xml.getElementsByTagName("step").item(0);
		txml.setJcs_job_step_uid(el_step.getAttribute("uuid"));
		txml.setJcs_job_step_name(el_step.getAttribute("name"));
		txml.setJcs_job_step_type(el_step.getAttribute("type"));

		org.w3c.dom.Element el_command = (org.w3c.dom.Element) xml.getElementsByTagName("command").item(0);
		txml.setJcs_job_command_str(el_command.getAttribute("str"));

		org.w3c.dom.Element el_log = (org.w3c.dom.Element) xml.getElementsByTagName("log").item(0);
		txml.setJcs_job_log(el_log.getTextContent());

		// Names and values are added in the same pass, so index i in both arrays belongs to the
		// same var element, and a missing attribute yields an empty string. With no var elements,
		// neither setter is called.
		org.w3c.dom.NodeList nl = xml.getElementsByTagName("var");
		if (nl != null && nl.getLength() > 0) {
			List<String> valueList = new ArrayList<String>();
			List<String> nameList = new ArrayList<String>();
			for (int i = 0; i < nl.getLength(); i++) {
				org.w3c.dom.Element el = (org.w3c.dom.Element) nl.item(i);
				nameList.add(el.getAttribute("name"));
				valueList.add(el.getAttribute("value"));
			}
			if (nameList.size() > 0) {
				txml.setJcs_job_profile_var_name(nameList.toArray(new String[nameList.size()]));
			}
			if (valueList.size() > 0) {
				txml.setJcs_job_profile_var_value(valueList.toArray(new String[valueList.size()]));
			}
		}

		org.w3c.dom.Element el_dm = (org.w3c.dom.Element) xml.getElementsByTagName("dm").item(0);
		txml.setDm(el_dm.getTextContent());

		// If there is no receiver element, setReceiver is not called.
		org.w3c.dom.Element rec_dm = (org.w3c.dom.Element) xml.getElementsByTagName("receiver").item(0);
		if (rec_dm != null) {
			txml.setReceiver(rec_dm.getTextContent());
		}

		return txml;
	}

	/**
	 * The argument is a tag name, not a path. Call this only when isValidXML is true, since the
	 * document is dereferenced directly.
	 */
	public String get(String path) {
		org.w3c.dom.Element el_command = (org.w3c.dom.Element) xml.getElementsByTagName(path).item(0);
		return el_command.getTextContent();
	}

	/**
	 * Ignores every warning, error and fatal error callback, so the parser prints nothing through
	 * its handler.
	 */
	private static class EmptyErrorHandler implements ErrorHandler {
		@Override
		public void error(SAXParseException exception) throws SAXException {
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
		}

		@Override
		public void warning(SAXParseException exception) throws SAXException {
		}
	}
}
