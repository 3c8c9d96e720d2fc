/*
 * Parses one message, entirely in the constructor, into two flags and at most one StatisticRecord,
 * which the getters then only report. valid means the text parsed as XML, and statistic means a
 * record was built, so a message can be valid without being a statistic.
 */
package com.lanmeren.jcs.server.statistic;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a statistic message that an agent sends over UDP, the form StatisticXMLGenerator writes:
 * &lt;jcs command="setrecord|getrecord"&gt;&lt;statistic taskuid jobuid stepuid&gt;&lt;prop name value/&gt;...
 * The command becomes the record's comment.
 */
public class StatisticXMLParser {

	private boolean valid;
	private boolean statistic;
	private StatisticRecord record;

	public StatisticXMLParser(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// With DOCTYPE declarations refused, any message that carries one fails to parse and
			// leaves valid false. A parser that does not support this feature also throws here,
			// with the same result.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			valid = true;
			NodeList stats = root.getElementsByTagName("statistic");
			// A well-formed message whose root is not jcs, or that has no statistic element,
			// returns here with valid true, statistic false and getRecord() returning null.
			if (!"jcs".equals(root.getTagName()) || stats.getLength() == 0) {
				return;
			}
			Element stat = (Element) stats.item(0);
			record = new StatisticRecord();
			record.comment = root.getAttribute("command");
			record.taskUid = stat.getAttribute("taskuid");
			record.jobUid = stat.getAttribute("jobuid");
			record.stepUid = stat.getAttribute("stepuid");
			List<Reccount> counts = new ArrayList<Reccount>();
			NodeList props = stat.getElementsByTagName("prop");
			for (int i = 0; i < props.getLength(); i++) {
				Element prop = (Element) props.item(i);
				Reccount count = new Reccount();
				count.setName(prop.getAttribute("name"));
				try {
					// For a missing or non-numeric value, getAttribute gives "" or the text, and
					// Long.valueOf throws. A prop whose value is "x" is therefore kept with a null
					// value rather than failing the whole message.
					count.setValue(Long.valueOf(prop.getAttribute("value")));
				} catch (NumberFormatException e) {
					count.setValue(null);
				}
				counts.add(count);
			}
			record.setReccounts(counts);
			statistic = true;
		} catch (Exception e) {
			valid = false;
		}
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isStatistic() {
		return statistic;
	}

	public StatisticRecord getRecord() {
		return record;
	}
}
