/*
 * Wraps one XML command string: the constructor parses it straight away into a DOM document, and
 * the other methods read from that document. A parse or configuration failure is logged and leaves
 * the document null, which isValidXML reports and parseTrinityXML answers with null.
 * parseTrinityXML copies fixed tags and attributes into a TrinityXML, taking the first element of
 * each tag name anywhere in the tree. get reads the text of the first element with any given tag.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class TrinityXMLHandler {
	/**
	 * Null when parsing failed; set only once, by the constructor's call to parseXML.
	 */
	private Document xml;
	private String xmlString;
	/**
	 * Only set here and never changed in this class, so the silent error handler is always
	 * installed.
	 */
	private boolean printXMLSyntaxErrorMsgflag = false;

	public TrinityXMLHandler(String xml) {
		this.xmlString = xml;
		parseXML();
	}
	
	public Document getXMLDoc(){
		return this.xml;
	}

	// parse xml
	private void parseXML() {

		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();

		try {
			// Refuses any DOCTYPE, so parsing such input fails with a SAXException and the
			// document stays null. If the factory does not support this feature, setFeature throws
			// ParserConfigurationException before a builder is made.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			if (!printXMLSyntaxErrorMsgflag) {
				// Replaces the parser's default reporting, so errors and warnings are not printed;
				// parse failures reach the catch blocks below instead.
				ErrorHandler h = new EmptyErrorHandler();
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

	}

	/*
	 * user should verify is it a valid xml before parse it 
	 */
	public boolean isValidXML() {
		if(xml == null) return false;		
		return true;
	}

	/*
	 * parse string command to TrinityXML
	 */
	public TrinityXML parseTrinityXML() {

		// user should verify is it a valid xml before parse it
		if (xml == null){
			return null;
		}
		
		TrinityXML txml = new TrinityXML();

		// Each tag read this way must be present: item(0) returns null for an absent tag, and the
		// following getAttribute call then throws. A missing attribute yields an empty string.
		Element el_jcs = (Element) xml.getElementsByTagName("jcs").item(0);
		txml.setJcs_cmd(el_jcs.getAttribute("cmd"));

		Element el_domain = (Element) xml.getElementsByTagName("domain").item(0);
		txml.setJcs_domain_uid(el_domain.getAttribute("uuid"));
		txml.setJcs_domain_name(el_domain.getAttribute("name"));

		Element el_category = (Element) xml.getElementsByTagName("category").item(0);
		txml.setJcs_category_uid(el_category.getAttribute("uuid"));
		txml.setJcs_category_name(el_category.getAttribute("name"));

		Element el_job = (Element) xml.getElementsByTagName("job").item(0);
		txml.setJcs_job_uid(el_job.getAttribute("uuid"));
		txml.setJcs_job_name(el_job.getAttribute("name"));

		Element el_step = (Element) xml.getElementsByTagName("step").item(0);
		txml.setJcs_job_step_uid(el_step.getAttribute("uuid"));
		txml.setJcs_job_step_name(el_step.getAttribute("name"));
		txml.setJcs_job_step_type(el_step.getAttribute("type"));

		Element el_command = (Element) xml.getElementsByTagName("command").item(0);
		txml.setJcs_job_command_str(el_command.getAttribute("str"));
		
		Element el_log = (Element) xml.getElementsByTagName("log").item(0);
		txml.setJcs_job_log(el_log.getTextContent());

		// get profile vars
		NodeList nl = xml.getElementsByTagName("var");

		// The two lists stay parallel by index. For example, var name="a" value="1" followed by
		// var name="b" gives names [a, b] and values [1, ""]. With no var elements, neither setter
		// is called.
		if (nl != null && nl.getLength() > 0) {
			List<String> valueList = new ArrayList<String>();
			List<String> nameList = new ArrayList<String>();
			for (int i = 0; i < nl.getLength(); i++) {
				Element el = (Element) nl.item(i);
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
		
		Element el_dm = (Element) xml.getElementsByTagName("dm").item(0);
		txml.setDm(el_dm.getTextContent());
		
		Element rec_dm = (Element)xml.getElementsByTagName("receiver").item(0);
		// The receiver element is the only optional one here.
		if(rec_dm!= null){
			txml.setReceiver(rec_dm.getTextContent());
		}
		
		return txml;
	}

	/*
	 * get value of an element by name
	 */
	public String get(String path) {
		
		// Uses the document without a null check, so call it only after isValidXML returns true
		// and with a tag that exists.
		Element el_command = (Element) xml.getElementsByTagName(path).item(0);
		return  el_command.getTextContent();
	}
	
    /**
     * Ignores every report the parser passes to it.
     */
    private static class EmptyErrorHandler implements ErrorHandler {	    
	    public void error(SAXParseException exception) throws SAXException {
	    }
	    public void fatalError(SAXParseException exception) throws SAXException {
	    }
	    public void warning(SAXParseException exception) throws SAXException {
	    }
	}

}
