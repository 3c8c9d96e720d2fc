/*
 * Turns an agent's XML reply text into a TrinityJCSXML value. The constructor only stores the
 * text, and each parse call parses it again. Parse errors end as JCSDataFormatException. Fields
 * then come from the first stepstatus, filesource and task elements found at any depth, applied in
 * that order, so later ones overwrite earlier ones.
 */
package com.lanmeren.jcs.server.dispatcher;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.lanmeren.jcs.server.xml.dm.EmptyErrorHandler;

/**
 * Reads an agent's reply to a file service request: &lt;trinity cmd="replystatus"&gt; with a
 * stepstatus element (task, job and step uids, start and end, elapsed time, status, return code),
 * or &lt;trinity cmd="replyfile"&gt; with a filesource element (its status is the run state, e.g.
 * "Running") or a task element, and a filelist of fileitem elements.
 */
public class TrinityJCSXMLHandler {

	private final String xml;

	public TrinityJCSXMLHandler(String xml) {
		this.xml = xml;
	}

	public TrinityJCSXML parse() throws JCSDataFormatException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// A document carrying a DOCTYPE declaration fails here and surfaces as
			// JCSDataFormatException.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new EmptyErrorHandler());
			// A null xml throws NullPointerException at trim, which the catch below also turns
			// into JCSDataFormatException.
			doc = b.parse(new InputSource(new StringReader(xml.trim())));
		} catch (Exception e) {
			throw new JCSDataFormatException("Invalid reply xml from agent: " + e.getMessage());
		}
		TrinityJCSXML reply = new TrinityJCSXML();
		// Missing attributes read as empty strings, never null, under DOM getAttribute.
		reply.setCommand(doc.getDocumentElement().getAttribute("cmd"));
		Element step = first(doc, "stepstatus");
		if (step != null) {
			reply.setTaskUid(step.getAttribute("taskuuid"));
			reply.setJobUid(step.getAttribute("jobuuid"));
			reply.setStepUid(step.getAttribute("stepuuid"));
			reply.setStartDate(step.getAttribute("startdate"));
			reply.setStartTime(step.getAttribute("starttime"));
			reply.setEndDate(step.getAttribute("enddate"));
			reply.setEndTime(step.getAttribute("endtime"));
			reply.setElapsedTime(step.getAttribute("elapsedtime"));
			reply.setStatus(step.getAttribute("status"));
			reply.setReturnCode(step.getAttribute("returncode"));
		}
		Element fileSource = first(doc, "filesource");
		if (fileSource != null) {
			reply.setFileSourceUid(fileSource.getAttribute("uuid"));
			reply.setFileSourceName(fileSource.getAttribute("name"));
			reply.setFileTrigger(fileSource.getAttribute("triggerjob"));
			reply.setRunState(fileSource.getAttribute("status"));
			// When both stepstatus and filesource are present, this status replaces the one set
			// from stepstatus.
			reply.setStatus(fileSource.getAttribute("status"));
		}
		Element task = first(doc, "task");
		if (task != null) {
			// Overrides any taskuuid taken from stepstatus.
			reply.setTaskUid(task.getAttribute("uuid"));
		}
		// Collects fileitem elements from the whole document, not just those inside filelist.
		NodeList items = doc.getElementsByTagName("fileitem");
		// File items are set only when a filelist exists; an empty filelist yields an empty list.
		if (first(doc, "filelist") != null) {
			List<FileItem> list = new ArrayList<FileItem>();
			for (int i = 0; i < items.getLength(); i++) {
				Element el = (Element) items.item(i);
				FileItem item = new FileItem();
				item.setFileName(el.getAttribute("filename"));
				item.setFilePath(el.getAttribute("filepath"));
				item.setStatus(el.getAttribute("result"));
				list.add(item);
			}
			reply.setFileItems(list);
		}
		return reply;
	}

	/**
	 * Returns the first match in document order, or null when the tag is absent.
	 */
	private static Element first(Document doc, String tag) {
		NodeList nl = doc.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}
}
