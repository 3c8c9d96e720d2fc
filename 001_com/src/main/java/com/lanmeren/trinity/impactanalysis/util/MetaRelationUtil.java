/*
 * Converts a DMPlugin map into Metarelation rows (one per plugin link or plugin endpoint) and then
 * Metarelationmapping rows (column pairs for each relation). The two steps share the static
 * uuidMap. createMetarelationList resets it and every createMetarelation call records the
 * relation's uuid and target id in it. createMetarelationmappingList then reads those entries back
 * and clears the map. So the mapping list has to be built after createMetarelationList and with
 * the same plugin map.
 */
package com.lanmeren.trinity.impactanalysis.util;

import com.lanmeren.trinity.impactanalysis.service.DMPluginType;
import com.lanmeren.trinity.impactanalysis.vo.DMPlugin;
import com.lanmeren.trinity.impactanalysis.vo.Metarelation;
import com.lanmeren.trinity.impactanalysis.vo.Metarelationmapping;
import com.lanmeren.trinity.impactanalysis.vo.MetarelationmappingPK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

public class MetaRelationUtil {
	
	/**
	 * Maps a source plugin id to entries of the form "relationUuid|targetId". The target id is
	 * empty when the relation has no target.
	 */
	private static Map<String, List<String>> uuidMap = null;
	
	/**
	 * Create a Metarelation by parameters
	 * 
	 * @param source
	 * @param target
	 * @param metaRelationType, T, R, W, X
	 * @param srcType
	 * @param targetType
	 * @return
	 */
	public static Metarelation createMetarelation(DMPlugin source, DMPlugin target, String metaRelationType, 
			String srcType, String targetType) {
		// Creates one relation with a random UUID and records it in uuidMap under the source's id.
		// The uuidMap has to have been created by createMetarelationList first.
		Metarelation table = new Metarelation();
		String id = UUID.randomUUID().toString();
		
		String plugId = source.getId();
		String targetId = "";
		if(target != null) targetId = target.getId();
		
		if(!uuidMap.containsKey(plugId)) {
			List<String> uuidList = new ArrayList<String>();
			uuidList.add(id + "|" + targetId);
			uuidMap.put(plugId, uuidList);
		} else {
			List<String> uuidList = uuidMap.get(plugId);
			uuidList.add(id + "|" + targetId);
		}
		
		table.setMetarelationuid(id);
		String connectionHash = source.getConnectionuid();
		
		table.setConnectionhash(connectionHash==null?"":connectionHash);
		table.setJobstepuid(source.getJobStepId());
		table.setMetarelationtype(metaRelationType);
		String srcName = "";
		// For the reader's table relation (target type "R"), the source name is the reader's
		// TABLE_NAME property. Otherwise it is the source's class name.
		if("R".equals(targetType)) {
			srcName = source.getProperty("TABLE_NAME");
		} else {
			srcName = source.getClassName();
		}
		if(srcName == null) {
			srcName = "";
		}
		String srcUid = "";
		if(source != null) srcUid = source.getId();
		
		table.setSourcename(srcName);
		table.setSourcetype(srcType);
		table.setSourceuid(srcUid);

		String targetName = "";
		// For a writer's table relation (target type "T"), the target name is the writer's own
		// TABLE_NAME property. Otherwise it is the target's class name, or empty when there is no
		// target.
		if("T".equals(targetType)) {
			targetName = source.getProperty("TABLE_NAME");
		} else if(target != null){
			targetName = target.getClassName();
		}

		String targetUid = "";
		if(target != null) targetUid = target.getId();
		
		table.setTargetname(targetName==null?"":targetName);
		table.setTargettype(targetType);
		table.setTargetuid(targetUid);
		return table;
	}
	
	/**
	 * Create the list of Metarelation by DMPlugin map
	 * 
	 * @param pluginMap
	 * @return
	 */
	public static List<Metarelation> createMetarelationList(Map<String, DMPlugin> pluginMap) {
		
		// Walks plugins in HashMap order. A writer gets one "W" relation with no target. A
		// transformer with no successors gets one "X" relation with an empty target type. Every
		// other plugin gets one relation per successor found in the map.
		List<Metarelation> list = new ArrayList<Metarelation>();
		uuidMap = new HashMap<String, List<String>>();
		
		Set<String> keySet = pluginMap.keySet();
		
		for(String key: keySet) {
			DMPlugin source = pluginMap.get(key);
			
			// plugin types: 1 reader, 2 node, 3 writer
			int srcType = source.getPluginType();
			
			// Example: writer w1 yields type W, source type W, target type T, with source name =
			// w1's class name and target name = w1's TABLE_NAME.
			if(srcType == DMPluginType.I_WRITER) {
				Metarelation metaRelation = createMetarelation(source, null, 
						"W", "W", "T");
				list.add(metaRelation);
				continue;
			} else if(source.getNextPluginId().size() == 0 && 
					srcType == DMPluginType.I_TRANSFORMER) {
				Metarelation metaRelation = createMetarelation(source, null, 
						"X", "X", "");
				list.add(metaRelation);
			} else {
				for(String pluginId: source.getNextPluginId()) {
					DMPlugin target = pluginMap.get(pluginId);
					// Next-plugin ids can be null or unknown (an output queue with no consumer),
					// and those links are skipped.
					if(target == null) {
						continue;
					}
					int targetType = target.getPluginType();
					String metaType = null;
					String metaTargetType = null;
					String metaSrcType = null;
					if(srcType == DMPluginType.I_READER) {
						metaSrcType = "R";
						metaType = "R";
					} else {
						metaSrcType = "X";
						metaType = "X";
					}
					
					if(targetType == DMPluginType.I_WRITER) {
						metaTargetType = "W";
					} else {
						metaTargetType = "X";
					}
					
					Metarelation meta = createMetarelation(source, target, 
							metaType, metaSrcType, metaTargetType);
					list.add(meta);
				}
			}
			
			// Besides its links, each reader gets a "T" relation that targets itself. Through
			// createMetarelationmapping, this maps the reader's columns onto themselves.
			if(srcType == DMPluginType.I_READER) {
				Metarelation table = createMetarelation(source, source, 
						"T", "T", "R");
				list.add(table);
			}
			
		}
		
		return list;
	}
	
	/**
	 * Create a list of Metarelationmapping by metarelation uuid and two Plugins
	 * 
	 * @param uuid
	 * @param srcPlugin
	 * @param targetPlugin
	 * @return
	 */
	public static List<Metarelationmapping> createMetarelationmapping( 
			String uuid, DMPlugin srcPlugin, DMPlugin targetPlugin) {
		// Pairs source and target column names row by row. The longer list drives the rows, and
		// the shorter side is padded with "".
		List<Metarelationmapping> list = new ArrayList<Metarelationmapping>();
		
		List<String> srcList = null,
				targetList = null;
		int srcType = srcPlugin.getPluginType();
		// Source columns: a reader or writer uses its inputs, and a transformer uses its outputs,
		// or its inputs when it has no outputs. Any other plugin type gives an empty list.
		switch(srcType) {
		case DMPluginType.I_READER:
			srcList = srcPlugin.getInputColumnNames();
			break;
		case DMPluginType.I_TRANSFORMER:
			srcList = srcPlugin.getOutputColumnNames();
			if(srcList.size() == 0) {
				srcList = srcPlugin.getInputColumnNames();
			}
			break;
		case DMPluginType.I_WRITER:
			srcList = srcPlugin.getInputColumnNames();
			break;
		}
		
		if(srcList == null) {
			srcList = new ArrayList<String>();
		}
		
		// Target columns use the target's outputs, or its inputs when it has no outputs. A writer
		// with no target maps onto its own inputs.
		if(targetPlugin != null) {
			
			targetList = targetPlugin.getOutputColumnNames();
			if(targetList.size() == 0) {
				targetList = targetPlugin.getInputColumnNames();
			}
			
		} else if(DMPluginType.I_WRITER == srcPlugin.getPluginType()) {
			targetList = srcPlugin.getInputColumnNames();
		} else {
			targetList = new ArrayList<String>();
		}
		
		boolean srcflag = false;
		List<String> colList = null;
		// On equal lengths the source list drives the rows.
		if(srcList.size() >= targetList.size()) {
			colList = srcList;
			srcflag = true;
		} else {
			colList = targetList;
		}
		
		int colSeq = 0;
		int srcColSeq = 0,
				targetColSeq = 0;
		String tmpSrcName = "", tmpTargetName = "";
		// mappingseq counts rows, while sourceseq and targetseq only increase when the name
		// differs from the previous row's. Example: source [a,b,b], target [x,y] gives rows
		// (a,0,x,0), (b,1,y,1), (b,1,"",2).
		for(String colName: colList) {
			Metarelationmapping mapping = new Metarelationmapping();
			MetarelationmappingPK pk = new MetarelationmappingPK();
			pk.setMetarelationuid(uuid);
			pk.setMappingseq(colSeq);
			mapping.setId(pk);
			
			if(srcflag) {
				String tarColName = "";
				if(colSeq < targetList.size()) {
					tarColName = targetList.get(colSeq);
				}
				
				if(colSeq == 0) {
					tmpSrcName = colName;
					tmpTargetName = tarColName;
				}
				
				if(!tmpSrcName.equals(colName)) {
					tmpSrcName = colName;
					srcColSeq++;
				} 
				
				mapping.setSourcelayout(colName);
				mapping.setSourceseq(srcColSeq);
				mapping.setSourcexml("");		
				
				if(!tmpTargetName.equals(tarColName)) {
					tmpTargetName = tarColName;
					targetColSeq++;
				}
				
				mapping.setTargetlayout(tarColName);
				mapping.setTargetseq(targetColSeq);
				mapping.setTargetxml("");
				
			} else {
				String srcColName = "";
				if(colSeq < srcList.size()) {
					srcColName = srcList.get(colSeq);
				}
				if(colSeq == 0) {
					tmpSrcName = srcColName;
					tmpTargetName = colName;
				}
				
				if(!tmpSrcName.equals(srcColName)) {
					tmpSrcName = srcColName;
					srcColSeq++;
				} 
				
				mapping.setSourcelayout(srcColName);
				mapping.setSourceseq(srcColSeq);
				mapping.setSourcexml("");

				if(!tmpTargetName.equals(colName)) {
					tmpTargetName = colName;
					targetColSeq++;
				} 
				
				mapping.setTargetlayout(colName);
				mapping.setTargetseq(targetColSeq);
				mapping.setTargetxml("");
				
			}
			
			list.add(mapping);
			
			colSeq++;
		}
		
		return list;
	}
	
	/**
	 * Create the list of Metarelationmapping
	 * 
	 * @param pluginMap
	 * @return
	 */
	public static List<Metarelationmapping> createMetarelationmappingList(Map<String, DMPlugin> pluginMap) {
		// Iterates the uuidMap entries recorded by the last createMetarelationList call, and looks
		// both plugins up by id in pluginMap.
		List<Metarelationmapping> list = new ArrayList<Metarelationmapping>();
		
		Set<String> keySet = uuidMap.keySet();
		
		for(String key: keySet) {
			List<String> uuidList = uuidMap.get(key);
			DMPlugin srcPlugin = pluginMap.get(key);
			for(String uuidType: uuidList) {
				// StringTokenizer skips empty tokens, so "uuid|" yields only the uuid. The target
				// id then stays "", and pluginMap.get("") gives no target unless a plugin has that
				// id.
				StringTokenizer stk = new StringTokenizer(uuidType,"|");
				String uuid = (String) stk.nextElement();
				String targetId = "";
				if(stk.hasMoreElements()) {
					targetId = (String) stk.nextElement();
				}
				DMPlugin targetPlugin = pluginMap.get(targetId);
				List<Metarelationmapping> mappingList = 
						createMetarelationmapping(uuid, srcPlugin, targetPlugin);
				list.addAll(mappingList);
			}
		}
		
		// Clears the shared state, so another mapping list needs a new createMetarelationList call
		// first.
		uuidMap = null;
		return list;
	}
	

}
