/*
 * Builds relation records, then per-column mapping records, from a parsed plugin map.
 * createMetarelationList must run first: it resets the static uuidMap, and createMetarelation
 * stores a "relationuid|targetid" entry there under the source id for each record.
 * createMetarelationmappingList then reads those entries, builds mappings through
 * createMetarelationmapping and sets uuidMap back to null. Because the map is static, all callers
 * share it between those two calls.
 */
package com.lanmeren.trinity.lib.impactanalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

public class MetaRelationUtil {
	private static Map<String,List<String>> uuidMap = null;
	
	/**
	 * Return one metarelation information by given source/target plugin
	 *
	 * @param source
	 * @param target
	 * @param metaRelationType
	 * @param srcType
	 * @param targetType
	 * @return Map<String,String> map
	 */
	public static Map<String,String> createMetarelation(DMPlugin source, DMPlugin target, String metaRelationType,
								String srcType, String targetType, String sourceTableName) {

		Map<String,String> table = new HashMap<String,String>();
		
		String id = UUID.randomUUID().toString();
		String plugId = source.getId();
		String targetId = "";
		
		if(target != null) {
			targetId = target.getId();
		}
		// put the mapping between source and target plugin
		if(uuidMap.containsKey(plugId) == false) {
			List<String> uuidList = new ArrayList<String>();
			// With no target this stores "uuid|". The tokenizer in createMetarelationmappingList
			// then finds no target id and passes "" for it.
			uuidList.add(id+"|"+targetId);
			uuidMap.put(plugId, uuidList);
		}
		else {
			List<String> uuidList = uuidMap.get(plugId);
			uuidList.add(id+"|"+targetId);
		}
		
		table.put("relationuid",id);

		String connectionHash = source.getConnectionuid();
		table.put("connectionhash", connectionHash==null?"":connectionHash);
		table.put("jobstepuid",source.getJobStepId());
		table.put("relationtype",metaRelationType);
		
		String srcName = "";

		if(DMPluginType.READER.equals(targetType)) {
			srcName = source.getProperty("TABLE_NAME");
			if(null == srcName || srcName.equals("")){
				srcName = sourceTableName;
			}
		}
		else {
			srcName = source.getClassName();
		}
		
		if(srcName == null) {
			srcName = "";
		}
		
		String srcUid = "";
		if(source != null) {
			srcUid = source.getId();
		}
		
		table.put("sourcename",srcName);
		table.put("sourcetype",srcType);
		table.put("sourceuid",srcUid);
		
		String targetName = "";
		if(DMPluginType.TABEL.equals(targetType)){
			targetName = source.getProperty("TABLE_NAME");
		}
		else {
			if(target != null) {
				targetName = target.getClassName();
			}
		}
		
		String targetUid =  "";
		if(target != null) {
			targetUid = target.getId();
		}
		
		table.put("targetname",targetName==null?"":targetName);
		table.put("targettype",targetType);
		table.put("targetuid",targetUid);
		
		return table;
	}

	/**
	 * Build the metarelation list for all the plugins
	 *
	 * @param pluginMap
	 * @return List<Map<String,String>>
	 */
	public static List<Map<String,String>> createMetarelationList(Map<String, DMPlugin> pluginMap, String sourceTableName) {
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		uuidMap = new HashMap<String, List<String>>();

		Set<String> keySet = pluginMap.keySet();
		
		for(String key: keySet) {
			DMPlugin source = pluginMap.get(key);

			int srcType = source.getPluginType();
			
			// a writer relates to its table
			if(srcType == DMPluginType.I_WRITER) {
				Map<String,String> metaRelation = createMetarelation(source, null, DMPluginType.WRITER, 
											DMPluginType.WRITER, DMPluginType.TABEL, sourceTableName);
				list.add(metaRelation);
				continue;
			}

			// A reader with no successors falls into the else branch, adds nothing there, and
			// still gets its table relation below.
			if(source.getNextPluginId().size() == 0 && srcType == DMPluginType.I_TRANSFORMER) {
				// Transformer without next plugin
				
				Map<String,String> metaRelation = createMetarelation(source, null, DMPluginType.TRANSFORMER, 
											DMPluginType.TRANSFORMER, "", sourceTableName);
				list.add(metaRelation);
			}
			else {
				// go through all the plugin, check for next one's type
				for(String pluginId: source.getNextPluginId()) {

					DMPlugin target = pluginMap.get(pluginId);
					
					// skip the plugin if target can't find associated to Plugin map
					if(target == null) {
						continue;
					}
					
					int targetType = target.getPluginType();
					String metaType = null;
					String metaTargetType = null;
					String metaSrcType = null;
					
					if(srcType == DMPluginType.I_READER) {
						metaSrcType = DMPluginType.READER;
						metaType = DMPluginType.READER;
					}
					else {
						metaSrcType = DMPluginType.TRANSFORMER;
						metaType = DMPluginType.TRANSFORMER;
					}
					if(targetType == DMPluginType.I_WRITER) {
						metaTargetType = DMPluginType.WRITER;
					}
					else {
						metaTargetType = DMPluginType.TRANSFORMER;
					}

					Map<String,String> meta = createMetarelation(source, target, metaType, 
							metaSrcType, metaTargetType, sourceTableName);
					list.add(meta);
				}
			}
			
			
			if(srcType == DMPluginType.I_READER) {
				Map<String,String> table = createMetarelation(source, source, DMPluginType.TABEL, DMPluginType.TABEL, 
						DMPluginType.READER, sourceTableName);
				list.add(table);
			}
		}
		
		return list;
	}
	
	/**
	 * Make mapping relation between source and target plugin
	 *
	 * @param uuid
	 * @param srcPlugin
	 * @param targetPlugin
	 * @return List<Map<String,String>>
	 */
	public static List<Map<String,String>> createMetarelationmapping(String uuid, DMPlugin srcPlugin, DMPlugin targetPlugin) {
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		
		List<String> srcList = null;
		List<String> targetList = null;
		
		int srcType = srcPlugin.getPluginType();
		switch(srcType) {
		case DMPluginType.I_READER:
			// only read inputcolumns in Reader.. it doesn't matter whether it has OutputColumnNames or not
			srcList = srcPlugin.getInputColumnNames();
			break;
		case DMPluginType.I_TRANSFORMER:
			srcList = srcPlugin.getOutputColumnNames();
			// fall back to input columns when there are no output columns
			if(srcList.size() == 0) {
				srcList = srcPlugin.getInputColumnNames();
			}
			break;
		case DMPluginType.I_WRITER:
			srcList = srcPlugin.getInputColumnNames();
			break;
		}
				
		// Type 0 matches no case, so it leaves srcList null and gets an empty list here.
		if(srcList == null) {
			srcList = new ArrayList<String>();
		}

		if(targetPlugin != null) {
			targetList = targetPlugin.getOutputColumnNames();
			// fall back to input columns when there are no output columns
			if(targetList.size() == 0) {
				targetList = targetPlugin.getInputColumnNames();
			}
		}
		else {
			// for the condition: source is Writer without target plugin
			if(DMPluginType.I_WRITER == srcPlugin.getPluginType()) {
				targetList = srcPlugin.getInputColumnNames();
			}
			else {
				targetList = new ArrayList<String>();
			}
		}
		
		boolean srcflag = false;
		List<String> colList = null;
		
		// When both lists are empty, no mapping rows come out.
		if(srcList.size()>= targetList.size()) {
			colList = srcList;
			srcflag = true;
		}
		else {
			colList = targetList;
		}
		
		int colSeq = 0;
		int srcColSeq = 0;
		int targetColSeq = 0;

		String tmpSrcName = "";
		String tmpTargetName = "";
		for(String colName: colList) {
			Map<String,String> mapping = new HashMap<String,String>();
			// relation UID
			mapping.put("relationuid",uuid);
			// mapping sequence no
			mapping.put("seq", String.valueOf(colSeq));

			if(srcflag) {
				// set column name as source column
				String tarColName = "";
				if(colSeq < targetList.size()) {
					tarColName = targetList.get(colSeq);
				}
				
				// Example: source [A, A, B] and target [X] give rows A/X with seqs 0/0, then A/""
				// with 0/1, then B/"" with 1/1.
				if(colSeq == 0) {
					tmpSrcName = colName;
					tmpTargetName = tarColName;
				}

				if(!(tmpSrcName.equals(colName)) ) {
					tmpSrcName = colName;
					srcColSeq++;
				}
				
				mapping.put("sourcelayout", colName);
				mapping.put("sourceseq", String.valueOf(srcColSeq));
				mapping.put("sourcexml", "");

				if(!(tmpTargetName.equals(tarColName)) ) {
					tmpTargetName = tarColName;
					targetColSeq++;
				}
				
				mapping.put("targetlayout", tarColName);
				mapping.put("targetseq", String.valueOf(targetColSeq));
				mapping.put("targetxml", "");
			}
			else {
				// set column name as target column
				String srcColName = "";
				if(colSeq < srcList.size()) {
					srcColName = srcList.get(colSeq);
				}

				if(colSeq == 0) {
					tmpSrcName = srcColName;
					tmpTargetName = colName;
				}

				if(!(tmpSrcName.equals(srcColName)) ) {
					tmpSrcName = srcColName;
					srcColSeq++;
				}

				mapping.put("sourcelayout", srcColName);
				mapping.put("sourceseq", String.valueOf(srcColSeq));
				mapping.put("sourcexml", "");

				if(!(tmpTargetName.equals(colName)) ) {
					tmpTargetName = colName;
					targetColSeq++;
				}

				mapping.put("targetlayout", colName);
				mapping.put("targetseq", String.valueOf(targetColSeq));
				mapping.put("targetxml", "");
			}
			
			list.add(mapping);
			colSeq++;
		}

		return list;
	}
	
	public static List<Map<String,String>> createMetarelationmappingList(Map<String, DMPlugin> pluginMap) {
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		
		Set<String> keySet = uuidMap.keySet();
		
		for(String key: keySet) {
			List<String> uuidList = uuidMap.get(key);
			DMPlugin srcPlugin = pluginMap.get(key);
			
			for(String uuidType: uuidList) {
				// each entry is "relationuid|targetid"
				StringTokenizer stk = new StringTokenizer(uuidType, "|");
				String uuid = (String)stk.nextElement();
				String targetId = "";
				
				if(stk.hasMoreElements()) {
					targetId = (String)stk.nextElement();
				}
				
				// An entry without a target id looks up "", which normally finds no plugin, so
				// createMetarelationmapping takes its null-target branch.
				DMPlugin targetPlugin = pluginMap.get(targetId);
				List<Map<String,String>> mappingList = createMetarelationmapping(uuid, srcPlugin, targetPlugin);
				list.addAll(mappingList);
			}
		}
		
		// After this the next mapping list needs a fresh createMetarelationList call to rebuild
		// uuidMap.
		uuidMap = null;
		
		return list;
	}
}
