/*
 * Collects exported table lists for agents and virtual agents in two separate maps keyed by uid,
 * then renders both as one AgentElement XML block. addAgent and addVAgent fill the maps, and
 * isExistUid looks in both of them. getXMLString writes every Agent entry before any VAgent entry,
 * and the inherited writer produces the table, row and column markup inside each entry.
 */
package com.lanmeren.trinity.export.vo.resource;

import com.lanmeren.trinity.export.vo.TableVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentResource extends ResourceUtil {
	
	private List<String> agentUidList = new ArrayList<String>();
	private List<String> vAgentUidList = new ArrayList<String>();
	
	private Map<String, List<TableVO>> agentRecords = new HashMap<String, List<TableVO>>();
	private Map<String, List<TableVO>> vAgentRrecords = new HashMap<String, List<TableVO>>();
	
	@Override
	public boolean isExistUid(String uid) {
		// A uid counts as present if either agent map holds it; the inherited records map is not
		// consulted here.
		return agentRecords.containsKey(uid) || vAgentRrecords.containsKey(uid);
	}
	
	public void addAgent(String uid, List<TableVO> tables) {
		// Adding the same uid again replaces its earlier table list rather than appending to it.
		agentRecords.put(uid, tables);
	}
	
	public void addVAgent(String uid, List<TableVO> tables) {
		vAgentRrecords.put(uid, tables);
	}

	public String getXMLString(String space) {
		// When neither map has entries, the result is an empty string, not an empty AgentElement.
		if (agentRecords.size() == 0 && vAgentRrecords.size() == 0) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(space + "<AgentElement>\n");
		
		// HashMap iteration order is unspecified, so agents within each group may appear in any
		// order.
		for(Map.Entry<String, List<TableVO>> entry : agentRecords.entrySet()) {
			List<TableVO> tables = entry.getValue();
			sb.append(space + "\t<Agent" + " uid=\"" + entry.getKey() + "\" >\n");
			writeXmlDataInStringBuffer(tables, sb, space);
			sb.append(space + "\t</Agent>\n");
		}
		
		for(Map.Entry<String, List<TableVO>> entry : vAgentRrecords.entrySet()) {
			List<TableVO> tables = entry.getValue();
			sb.append(space + "\t<VAgent" + " uid=\"" + entry.getKey() + "\" >\n");
			writeXmlDataInStringBuffer(tables, sb, space);
			sb.append(space + "\t</VAgent>\n");
		}
		sb.append(space + "</AgentElement>\n");
		return sb.toString();
	}
}
