/*
 * Builds an XML reply for one StatisticRecord as a DOM document, then serializes it to a string
 * with a JAXP Transformer. The root jcs element holds one statistic element with the three uids as
 * attributes and one prop child per Reccount carrying name and value. A parser or transformer
 * failure is logged and yields an empty string.
 */
package com.lanmeren.jcs.server.statistic;

import com.lanmeren.jcs.server.dispatcher.TrinityJCSXMLGenerator;
import com.lanmeren.jcs.server.log.JCSLog;

import java.io.StringWriter;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates the XML reply for a StatisticRecord
 * 
 */
public class StatisticXMLGenerator {

	private StatisticRecord record;

	public StatisticXMLGenerator(StatisticRecord record) {
		this.record = record;
	}

	//transfer the statistic information to XML
	public String toXml() {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			Document doc = docBuilderFactory.newDocumentBuilder().newDocument();
			Element root = doc.createElement("jcs");
			doc.appendChild(root);
			// The reply reads, for example, <jcs command="recordreply"><statistic taskuid="t"
			// jobuid="j" stepuid="s"><prop name="rows" value="5"/></statistic></jcs>.
			root.setAttribute("command", Method.RECORD_REPLY);

			Element statistic_prop = doc.createElement("statistic");
			root.appendChild(statistic_prop);

			// step information
			statistic_prop.setAttribute("taskuid", record.taskUid);
			statistic_prop.setAttribute("jobuid", record.jobUid);
			statistic_prop.setAttribute("stepuid", record.stepUid);

			for (Reccount reccount : (List<Reccount>) record.getReccounts()) {
				Element prop = doc.createElement("prop");
				statistic_prop.appendChild(prop);
				prop.setAttribute("name", reccount.getName());
				// Concatenation turns a null value into the text null instead of throwing.
				prop.setAttribute("value", reccount.getValue() + "");
			}

			// transform to string
			TransformerFactory transFactory = TransformerFactory.newInstance();
			// An empty string for ACCESS_EXTERNAL_DTD permits no protocol for external DTDs during
			// the transform.
			transFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			StringWriter buffer = new StringWriter();
			StreamResult fileResult = new StreamResult(buffer);
			DOMSource source = new DOMSource(doc);
			// This is set before transform, so the output declaration states XML version 1.1.
			doc.setXmlVersion("1.1");
			transformer.transform(source, fileResult);

			return buffer.toString();

		} catch (ParserConfigurationException e) {
			JCSLog.c(TrinityJCSXMLGenerator.class, e);
		} catch (TransformerConfigurationException e) {
			JCSLog.c(TrinityJCSXMLGenerator.class, e);
		} catch (TransformerException e) {
			JCSLog.c(TrinityJCSXMLGenerator.class, e);
		}
		// Reached only after a logged parser or transformer error, so callers get an empty string
		// rather than null.
		return "";
	}
}
