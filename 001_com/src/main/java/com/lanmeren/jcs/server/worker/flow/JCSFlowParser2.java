/*
 * The map and the mask are parsed independently: parseFlowMap needs only the constructor's text,
 * while parseFlowMask reads the text given to setMaskPath, so that call must come first. Each job
 * fills a FlowCell in the map's grid, placed by its L/J key. Each goto becomes one JCSFlowElement2
 * that is shared by the source cell's children and the target cell's parents. Any failure to parse
 * or place a job surfaces as JCSDataFormatException.
 */
package com.lanmeren.jcs.server.worker.flow;

import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.trinity.jobdag.DAGMask;
import com.lanmeren.trinity.jobdag.Mask;

import java.io.StringReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import lombok.SneakyThrows;

/**
 * Builds the worker's FlowMap from a job flow map (jobflowmap.flowmap: level elements holding job
 * elements id="L&lt;level&gt;J&lt;column&gt;" uuid="&lt;job uid&gt;" flag="start|skip|stop", whose
 * next elements carry a condition and goto elements jobid="L..J.." group="true|false") and its
 * FlowMask from a flow mask, which has the form of a DAG mask (trinity.jobdag.DAGMask).
 */
public class JCSFlowParser2 {

	private final String mapXml;
	private String maskXml;

	public JCSFlowParser2(String mapXml) {
		this.mapXml = mapXml;
	}

	public void setMaskPath(String maskXml) {
		this.maskXml = maskXml;
	}

	/**
	 * SneakyThrows lets the exceptions thrown here leave without a throws clause, even if they are
	 * checked.
	 */
	@SneakyThrows
	public FlowMap parseFlowMap() {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(mapXml)));
		} catch (Exception e) {
			throw new JCSDataFormatException("Parse flow map failed, please check xml format.");
		}
		FlowMap flowMap = new FlowMap();
		FlowCell[][] cells = flowMap.getCells();
		NodeList jobs = doc.getElementsByTagName("job");
		try {
			for (int n = 0; n < jobs.getLength(); n++) {
				Element job = (Element) jobs.item(n);
				String key = job.getAttribute("id");
				// A job already named as a goto target earlier has a cell from cellAt, so its own
				// element fills that same cell rather than replacing it.
				FlowCell cell = cellAt(cells, key);
				cell.setJobName(job.getAttribute("uuid"));
				// The level is the 1-based row, so key L3J2 gives index [2, 1] and level 3.
				cell.setLevel(index(key)[0] + 1);
				String flag = job.getAttribute("flag");
				if ("start".equalsIgnoreCase(flag)) {
					flowMap.addStartJob(key);
				} else if ("skip".equalsIgnoreCase(flag)) {
					flowMap.addSkipJob(key);
				} else if ("stop".equalsIgnoreCase(flag)) {
					flowMap.addEndJob(key);
				}
				// getElementsByTagName searches all descendants, so gotos under any next element
				// of this job are found, and each condition is read from the goto's parent
				// element.
				NodeList gotos = job.getElementsByTagName("goto");
				for (int g = 0; g < gotos.getLength(); g++) {
					Element go = (Element) gotos.item(g);
					String target = go.getAttribute("jobid");
					String condition = ((Element) go.getParentNode()).getAttribute("condition");
					JCSFlowElement2 link = new JCSFlowElement2(key, condition, go.getAttribute("group"), target, null);
					cell.getChildren().add(link);
					cellAt(cells, target).getParents().add(link);
					// Each link adds its source key to the sources and its target key to the
					// sinks.
					flowMap.getSources().add(key);
					flowMap.getSinks().add(target);
				}
			}
		} catch (RuntimeException e) {
			// A key without J, a part that is not a number, or a row or column outside the grid
			// throws a runtime exception, which is reported here as an invalid job id.
			throw new JCSDataFormatException("Parse flow map failed, invalid job id in flow map.");
		}
		return flowMap;
	}

	@SneakyThrows
	public FlowMask parseFlowMask() {
		FlowMask flowMask = new FlowMask();
		try {
			DAGMask mask = DAGMask.fromXML(maskXml);
			Integer startLevel = mask.getStartLevel();
			// A missing start level, or one below 1, leaves the FlowMask's own start level in
			// place.
			if (startLevel != null && startLevel.intValue() >= 1) {
				flowMask.setStartLevel(startLevel.intValue());
			}
			for (Iterator it = mask.getAllMasks().iterator(); it.hasNext();) {
				Mask m = (Mask) it.next();
				FlowMaskElement element = new FlowMaskElement();
				element.setJobUid(m.getJobUid());
				element.setType(m.getType());
				element.setTmpStatus(m.getTmpStatus());
				element.setTmpReturn(m.getTmpReturn());
				// Types match without regard to case. Branch and tag keep only the uid, and any
				// other type is dropped.
				if ("skip".equalsIgnoreCase(m.getType())) {
					flowMask.putSkipElement(m.getJobUid(), element);
				} else if ("endpointrun".equalsIgnoreCase(m.getType())) {
					flowMask.putRunElement(m.getJobUid(), element);
				} else if ("endpointignore".equalsIgnoreCase(m.getType())) {
					flowMask.putIgnoreElement(m.getJobUid(), element);
				} else if ("branch".equalsIgnoreCase(m.getType())) {
					flowMask.addBranch(m.getJobUid());
				} else if ("tag".equalsIgnoreCase(m.getType())) {
					flowMask.addTag(m.getJobUid());
				}
			}
		} catch (Exception e) {
			throw new JCSDataFormatException("Parse flow mask failed, please check xml format.");
		}
		return flowMask;
	}

	/** The cell of a grid key "L&lt;row&gt;J&lt;column&gt;" (1-based), created when empty. */
	private static FlowCell cellAt(FlowCell[][] cells, String key) {
		int[] ij = index(key);
		if (cells[ij[0]][ij[1]] == null) {
			FlowCell cell = new FlowCell();
			cell.setJobUid(key);
			cells[ij[0]][ij[1]] = cell;
		}
		return cells[ij[0]][ij[1]];
	}

	private static int[] index(String key) {
		// For L12J3, split is 3, giving row 11 and column 2 zero-based. With no J, split is -1 and
		// substring(1, -1) throws.
		int split = key.indexOf("J");
		return new int[] { Integer.parseInt(key.substring(1, split)) - 1, Integer.parseInt(key.substring(split + 1)) - 1 };
	}
}
