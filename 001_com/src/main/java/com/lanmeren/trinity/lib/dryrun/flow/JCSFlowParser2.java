/*
 * Turns job flow XML into a FlowMap. The constructor and setXmlString parse the string into a DOM
 * at once, and parse() then takes level elements in ascending numeric id order through
 * getNextNode. For each job in a level, parseJob puts a FlowCell at the grid position its id
 * encodes and links each goto edge into that job's children and the target's parents. A
 * NullPointerException during this walk, including the one from a document left null by a failed
 * parse, makes parse() print a message and return null.
 */
package com.lanmeren.trinity.lib.dryrun.flow;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class JCSFlowParser2 {
	private Document xml;
    private String xmlString;
    /**
     * Only when this is false does the builder get EmptyErrorHandler, which discards error and
     * warning reports.
     */
    private boolean printXMLSyntaxErrorMsgflag=true;
	/**
	 * Job Flow parser
	 *
	 */
    public JCSFlowParser2 (String xml) {
    	this.xmlString = xml;
    	// Parsing happens here, and again whenever setXmlString is called.
    	this.parseXML();
    }
    public void setXmlString(String xmlString) {
        this.xmlString = xmlString;
        this.parseXML();
    }
    private void parseXML() {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        try {
        	// With this feature on, input that contains a DOCTYPE declaration fails to parse and
        	// leaves xml null; a factory that rejects the feature does the same.
        	f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            if(!printXMLSyntaxErrorMsgflag)
            {
            	ErrorHandler h=new EmptyErrorHandler();
            	b.setErrorHandler(h);
            }
            // A parse failure is printed here, and xml is then left null.
            xml = b.parse(new InputSource(new StringReader(xmlString)));
        } catch (ParserConfigurationException|SAXException|IOException e) {
            e.printStackTrace();
            xml = null;
        }

    }
	public FlowMap parse() {
		FlowMap flowMap = new FlowMap();

		Node currentNode = null;
		int lastLevel = 0;
		try {
			NodeList nlist = xml.getElementsByTagName("level");
			int levelSize = nlist.getLength();
			for (int counter = 0; counter < levelSize; counter++) {
				currentNode = getNextNode(lastLevel, nlist);
				lastLevel = Integer.parseInt(((Element) currentNode).getAttribute("id"));
				parseLevel(currentNode,flowMap);
			}
	    } catch (java.lang.NullPointerException e) {
	    	e.printStackTrace();
	    	System.out.println("Job Flow Error (either sequence or relationship). Please check Job Flow XML.");
	    	return null;
	    }
		return flowMap;
	}

	private void parseLevel(Node node, FlowMap flowMap) {
		String levelid = ((Element) node).getAttribute("id");
		NodeList nList = ((Element) node).getElementsByTagName("job");
        int jobSize = nList.getLength();
        for (int counter = 0; counter < jobSize; counter++) {
            parseJob(Integer.parseInt(levelid),nList.item(counter), flowMap);
        }
	}

	private void parseJob(int levelid, Node node,FlowMap flowMap) {
	    FlowCell[][] flowCell = flowMap.getFlowCell();
	    Set<String> parentList= flowMap.getParentList();
	    Set<String> childList= flowMap.getChildList();
	    String lj = ((Element) node).getAttribute("id");
	    // For an id such as "L3J5", split is 2, the text between index 1 and the J gives level 3
	    // and the rest gives job 5, so the cell sits at [2][4].
	    int split = lj.indexOf("J");
	    int l = Integer.parseInt(lj.substring(1,split)) -1 ;
	    int j = Integer.parseInt(lj.substring(split+1)) -1 ;
	    // The cell may already exist if an earlier job's goto created it as a child; its edges are
	    // kept and its id and uuid are filled in here.
	    FlowCell thisCell = flowCell[l][j];
	    if (thisCell == null) {
	        thisCell = new FlowCell();
	        flowCell[l][j] = thisCell;
	    }
	    String uuid = ((Element) node).getAttribute("uuid");
	    thisCell.setLJ(lj);
	    thisCell.setUuid(uuid);

	    String flag = ((Element) node).getAttribute("flag");
		// Flags compare case-insensitively and at most one list gets the id; any other value adds
		// it to none.
		if("start".equalsIgnoreCase(flag)) {
			flowMap.addStartList(lj);
		} else if("skip".equalsIgnoreCase(flag)){
			flowMap.addSkipList(lj);
		} else if("stop".equalsIgnoreCase(flag)){
			flowMap.addStopList(lj);
		}

		NodeList nlist = ((Element) node).getElementsByTagName("goto");
		int pJobSize = nlist.getLength();
		for (int counter = 0; counter < pJobSize; counter++) {
			Element thisElement = (Element) nlist.item(counter);
			String childId = thisElement.getAttribute("jobid");
			String group = thisElement.getAttribute("group");
			parentList.add(lj);
			childList.add(childId);
			int cSplit = childId.indexOf("J");
			int cl = Integer.parseInt(childId.substring(1,cSplit)) -1 ;
			int cj = Integer.parseInt(childId.substring(cSplit+1)) -1 ;
			FlowCell childCell = flowCell[cl][cj];
			// A child created here keeps an empty id and uuid until its own job element is parsed;
			// it is stored in the grid at the end of the loop.
			if (childCell == null) childCell = new FlowCell();

			// The condition comes from the goto's parent element, and the cycle from the first
			// cycle element under the goto's grandparent.
			Element NextElement = (Element) thisElement.getParentNode();
			String condition = NextElement.getAttribute("condition");
			JCSFlowElement2 jele = new JCSFlowElement2(lj, condition,group,childId);

			Element JobElement = (Element) NextElement.getParentNode();
			NodeList cyclenode = JobElement.getElementsByTagName("cycle");
			if (cyclenode.getLength()>0) {
				String cyc = ((Element) cyclenode.item(0)).getAttribute("count");
				jele.setCycle(validDigit(cyc)?Integer.parseInt(cyc):0);
			}
			List<JCSFlowElement2> children = thisCell.getChildren();
			children.add(jele);
			thisCell.setChildren(children);

			// A group of "true", or a missing one that the edge reads as "true", registers the
			// parent in the child's trigger map, starting as "disable".
			if("true".equals(jele.getGroup())) {
				Map<String,String> triggerMap = childCell.getTriggerMap();
				triggerMap.put(lj, "disable");
				childCell.setTriggerMap(triggerMap);
			}
			List<JCSFlowElement2> parents = childCell.getParents();
			parents.add(jele);
			childCell.setParents(parents);
			flowCell[cl][cj] = childCell;
		}
		flowCell[l][j] = thisCell;

		// The sets and grid were taken from flowMap at the start, so these setters store the same
		// references again.
		flowMap.setParentList(parentList);
		flowMap.setChildList(childList);
		flowMap.setFlowCell(flowCell);
	}

	private Node getNextNode(int level, NodeList nlist) {
	    Node nod = null;
	    boolean nextLevel = true;
	    String id;
	    // Searches for an id equal to level+1, then level+2 and so on, but stops once the target
	    // passes the number of level elements: with three levels numbered 1, 2 and 5, the call
	    // after level 2 tries 3, moves to 4, finds 4 > 3 and returns null, which makes parse()
	    // return null.
	    int nodePointer = level + 1;

	    while (nextLevel) {
	        for (int poi = 0; poi < nlist.getLength(); poi++) {
	            Node nextnod = nlist.item(poi);
	            id = ((Element) nextnod).getAttribute("id");
	            if (validDigit(id) && Integer.parseInt(id)==nodePointer) {
	                return nextnod;
	            }
	        }
	        nodePointer++;
	        if (nodePointer > nlist.getLength())
	            nextLevel = false;
	    }

	    return nod;
    }

    /**
     * True only when Integer.parseInt accepts the text, so null and empty strings give false.
     */
    private boolean validDigit(String str) {
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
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
