/*
 * Answers column-level impact analysis questions from stored relations between the plugins and
 * tables of job steps, and writes new relations for SQL executor plugins and the job wizard. The
 * left and right analyses start from one table and its columns. They follow relations through
 * plugin mappings toward sources or toward targets, gathering the tables reached with their column
 * names and the plugins passed, which are marked R, while the step's other plugins are marked B.
 * Every instance shares one relation DAO and one analysis service, created once when the class
 * loads. Writes build all relation and mapping objects in memory first, then save relations before
 * the mappings that carry their uids.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.common.util.tool.ImpactAnalysisComparatorByPluginName;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.IImpactAnalysis;
import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.dao.IMetadataDAO;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobStep;
import com.lanmeren.trinity.db.IDBJobStepDM;
import com.lanmeren.trinity.db.IDBMetaTable;
import com.lanmeren.trinity.db.IDBMetaTableLayout;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobStep;
import com.lanmeren.trinity.db.impl.DBJobStepDM;
import com.lanmeren.trinity.db.impl.DBMetaTable;
import com.lanmeren.trinity.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.db.metaman.IDBMetaAttribute;
import com.lanmeren.trinity.db.metaman.IDBMetaEntity;
import com.lanmeren.trinity.db.metaman.impl.DBMetaAttribute;
import com.lanmeren.trinity.db.metaman.impl.DBMetaEntity;
import com.lanmeren.trinity.impactanalysis.ServiceFactory;
import com.lanmeren.trinity.impactanalysis.dao.MetarelationDAO;
import com.lanmeren.trinity.impactanalysis.service.AnalysisService;
import com.lanmeren.trinity.impactanalysis.vo.Metarelation;
import com.lanmeren.trinity.impactanalysis.vo.Metarelationmapping;
import com.lanmeren.trinity.impactanalysis.vo.MetarelationmappingPK;
import com.lanmeren.trinity.impactanalysis.vo.ViewMetarelation;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.Vector;

import org.springframework.stereotype.Service;

@Service
public class ImpactAnalysisImpl implements IImpactAnalysis {

	/**
	 * Shared by all instances and filled once by the static initializer below; every query in this
	 * class goes through it.
	 */
	private static MetarelationDAO dao;
	/**
	 * Shared analysis service that runs the bulk analyses and performs every save and delete in
	 * this class.
	 */
	private static AnalysisService service;
	
	/**
	 * Layout name given to both sides of the placeholder mapping that a relation without any
	 * mapping receives.
	 */
	private static final String NO_SETTING = "NoSetting";
	/**
	 * Suffix added to a table key that could not be resolved to a metadata table uid, so the key
	 * is stored as the relation's uid instead.
	 */
	private static final String NO_MAPPING = "(NoMapping)";
	
	static {
		ServiceFactory serviceFactory = ServiceFactory.newInstance();
		dao = serviceFactory.getMetarelationDao();
		service = serviceFactory.getAnalysisService();
	}
	
	/**
	 * Passes straight through to the shared DAO; the next two methods do the same for source step
	 * uids and for a step's target tables.
	 */
	@Override
	public List<String> queryTargetJobStepUid(String tableUid, List<String> columns) {
		return dao.queryTargetJobStepUid(tableUid, columns);
	}

	@Override
	public List<String> querySourceJobStepUid(String tableUid, List<String> columns) {
		return dao.querySourceJobStepUid(tableUid, columns);
	}

	@Override
	public List<String> queryJobStepTargetTable(String jobStepUid) {
		return dao.queryJobStepTargetTable(jobStepUid);
	}

	/**
	 * {plugin:[{uid:uid, name:name, color:B/R},{uid:uid, name:name, color:B/R}......], 
	 * metaData: {tableUid:{columns[String], tableName, fullcolumns[String]}, tableUid:{columns[String], tableName, fullcolumns[String]}}  }
	 */
	@Override
	public Map<String, Object> impactAnalysisLeft(String stepUid, String srctableUid, List<String> srcColumns) {
		Map<String, Object> ret = new HashMap<String, Object>();
		Map<String, Map<String, Object>> metaData = new HashMap<String, Map<String, Object>>();
		Map<String, String> impactPlugin = new HashMap<String, String>();
		//query metarelation use JobStepUid and sourceUid(tableUid)
		List<Metarelation> list = dao.queryMetarelationByStepUidAndTableUidForSource(stepUid, srctableUid);
		// Each relation has its own column positions, so the relations gathered from it are parsed
		// with them. If no relation is found, metaData stays empty and only the step's plugins are
		// returned.
		for (Metarelation meta : list) {
			 List<Metarelation> found = dao.queryMetarelationByTargetTableUid(meta.getJobstepuid(), meta.getSourceuid(), srcColumns);
			 List<Integer> srcColumnIndex = dao.parseSourceColumnNameToIndex(meta.getMetarelationuid(), 
					 						meta.getSourceuid(), srcColumns);
			 parseSourceMetarelation(found, metaData, srcColumnIndex, impactPlugin);
		}
		
		// The second query lists every relation of the step, so plugins not reached by the trace
		// can still be shown.
		List<Metarelation> dbMeta = dao.queryMetarelationByStepUid(stepUid);
		Map<String, String> dbMap = getDistinctPlugin(dbMeta);
		List<Map<String, String>> rows = new LinkedList<Map<String, String>>();
		// Plugins reached by the trace are marked R.
		for (Entry<String, String> data : impactPlugin.entrySet()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", data.getValue());
			map.put("color", "R");
			map.put("uid", data.getKey());
			rows.add(map);
		}
		// Remaining plugins of the step are marked B, skipping uids already marked R, so each
		// plugin uid appears only once in the rows.
		for (Entry<String, String> data : dbMap.entrySet()) {
			if (!impactPlugin.keySet().contains(data.getKey())) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", data.getValue());
				map.put("color", "B");
				map.put("uid", data.getKey());
				rows.add(map);
			}
		}
		// Rows are sorted by the named comparator, so the R and B rows end up mixed in its order
		// rather than insertion order.
		Collections.sort(rows, new ImpactAnalysisComparatorByPluginName());
		ret.put("metaData", metaData);
		ret.put("plugin", rows);
		return ret;
	}
	
	/**
	 * Applies the same column indexes to every relation, and all of them add to the same result
	 * and plugin maps.
	 */
	private void parseSourceMetarelation(final List<Metarelation> metas,
			final Map<String, Map<String, Object>> ret, List<Integer> srcColumns, final Map<String, String> impactPlugin) {
		for (Metarelation meta : metas) {
			 parseSourceMetarelation(meta, ret, srcColumns, impactPlugin);
		}
	}
	
	/**
	 * Walks one relation toward its source side. A source of type T is a table and ends the walk;
	 * any other source is a plugin, and the walk goes on through the relations that feed it.
	 */
	private void parseSourceMetarelation(final Metarelation meta,
			final Map<String, Map<String, Object>> ret, List<Integer> srcColumnIndex, 
													final Map<String, String> impactPlugin) {
		if (meta.getSourcetype().equals("T")) {
			String tableuid = meta.getSourceuid();
			String tableName = "";
			Map<String, Object> map = new HashMap<String, Object>();
			// A 36-character uid, the length of a canonical UUID string, is looked up as a
			// metadata table and then as a metadata entity. Any other uid is used as the table
			// name, and its column list comes from the relation's mappings.
			if (tableuid.trim().length() == 36) {
				try {
					Map<String, Object> record = getDBMetaTableRecord(tableuid);
					// An empty record means the uid is not a metadata table, so the entity record
					// is tried and its EntityName is used.
					if (record.size() != 0) {
						tableName = (String) record.get("MetaTableName");
					} else {
						record = getDBMetaentityRecord(tableuid);
						tableName = (String) record.get("EntityName");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else { // File type or ExecutorSql type with no mapping
					tableName = tableuid;
					List<Metarelationmapping> mappingList = dao.queryMetarelationmapping(meta.getMetarelationuid());
					List<String> fullcolumns = new LinkedList<String>(); 
					for (Metarelationmapping mapping : mappingList) {
						String columnName = mapping.getTargetlayout();
						fullcolumns.add(columnName);
					}
					map.put("fullcolumns", fullcolumns);
				}
				
			map.put("tableName", tableName);
			// The column indexes carried down the walk are turned into names for this relation.
			// The lookup is keyed by the relation's target uid, which is the plugin it feeds.
			List<String> srcColumn = dao.parseSourceColumnIndexToName(meta.getMetarelationuid(), 
														meta.getTargetuid(), srcColumnIndex);
			map.put("columns", srcColumn);
			// A later relation reaching the same table replaces the earlier entry rather than
			// merging the columns.
			ret.put(tableuid, map);
			impactPlugin.put(meta.getTargetuid(), getTypeName(meta.getTargettype(), meta.getTargetname()));
		} else {
			String sourcePluginUid = meta.getSourceuid();
			String stepUid = meta.getJobstepuid();
			List<Metarelation> metalist = dao.queryMetarelationByTargetTableUidUseColumnIndex(stepUid, sourcePluginUid, srcColumnIndex);
			
			// Turns the current column indexes into the plugin's source-side positions through its
			// mappings. These positions are used one level further up.
			List<Integer> targetColumns = getPluginSourceColumns(sourcePluginUid, srcColumnIndex);
			 // No mapped column means the change does not pass through this plugin, so the branch
			 // stops before the plugin is marked.
			 if (targetColumns.size() == 0)
            	return;
            impactPlugin.put(meta.getTargetuid(), getTypeName(meta.getTargettype(), meta.getTargetname()));
			// Recursion continues only when relations were found; with none, the plugin is marked
			// but no table is added.
			if (metalist.size() == 1) {			 
				 parseSourceMetarelation(metalist.get(0), ret, targetColumns, impactPlugin);
			} else if (metalist.size() > 1) {
				 parseSourceMetarelation(metalist, ret, targetColumns, impactPlugin);
			}
		}
	}
	
	 private Map<String, Object> getDBMetaTableRecord(String uid) throws Exception {
    	Map<String, Object> data = new HashMap<String, Object>();
    	IDBMetaTable dbmetatab = new DBMetaTable();
    	// This opens a new connection for each lookup and closes it afterwards, also when
    	// getRecord throws.
    	Connection conn = ConnectionUtil.getConnection();
    	try {
    		dbmetatab.getRecord(conn, uid, data);
    	} finally {
    		conn.close();
    	}
    	
    	return data;
    }
    
    private Map<String, Object> getDBMetaentityRecord(String uid) throws Exception {
    	Map<String, Object> data = new HashMap<String, Object>();
    	IDBMetaEntity dbmetatab = new DBMetaEntity();
    	Connection conn = ConnectionUtil.getConnection();
    	try {
    		dbmetatab.getRecord(conn, uid, data);
    	} finally {
    		conn.close();
    	}
    	
    	return data;
    }
	
	/**
	 * Collects the distinct source sequence numbers of the plugin's mappings for the given
	 * columns, in the order first seen. It skips mappings with an empty source layout. For
	 * example, source seqs 2, 2 and 5, plus one empty layout, give [2, 5].
	 */
	private List<Integer> getPluginSourceColumns(String targetPluginUid, List<Integer> columnIndex) {
		List<ViewMetarelation> mpList = dao.queryMetarelationmappingIncludeTargetColumns(targetPluginUid, columnIndex);
		List<Integer> targetList = new LinkedList<Integer>();
		
		for (ViewMetarelation mp : mpList) {
			if (mp.getSourcelayout().equals(""))
				continue;
			if (!targetList.contains(mp.getSourceseq())) {
				targetList.add(mp.getSourceseq());
			}
		}
		return targetList; 
	}
	
	@Override
	public Map<String, Object> impactAnalysisRight(String stepUid, String srctableUid, List<String> srcColumns) {
		Map<String, Object> ret = new HashMap<String, Object>();
		Map<String, Map<String, Object>> metaData = new HashMap<String, Map<String, Object>>();
		Map<String, String> impactPlugin = new LinkedHashMap<String, String>();
		//query metarelation use JobStepUid and TargetUid(tableUid)
		List<Metarelation> list = dao.queryMetarelationByStepUidAndTableUidForTarget(stepUid, srctableUid);
		
		for (Metarelation meta : list) {
			 // The relation's target uid and the requested column names select the next relations;
			 // the names are also turned into this relation's target-side indexes.
			 List<Metarelation> found = dao.queryMetarelationBySourceTableUid(meta.getJobstepuid(), meta.getTargetuid(), srcColumns);
			 List<Integer> srcColumnIndex = dao.parseTargetColumnNameToIndex(meta.getMetarelationuid(), 
					 						meta.getTargetuid(), srcColumns);
			 parseTargetMetarelation(found, metaData, srcColumnIndex, impactPlugin);
		}
		// The R and B plugin rows are built exactly as in the left analysis.
		List<Metarelation> dbMeta = dao.queryMetarelationByStepUid(stepUid);
		Map<String, String> dbMap = getDistinctPlugin(dbMeta);
		List<Map<String, String>> rows = new LinkedList<Map<String,String>>();
		for (Entry<String, String> data : impactPlugin.entrySet()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", data.getValue());
			map.put("color", "R");
			map.put("uid", data.getKey());
			rows.add(map);
		}
		for (Entry<String, String> data : dbMap.entrySet()) {
			if (!impactPlugin.keySet().contains(data.getKey())) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", data.getValue());
				map.put("color", "B");
				map.put("uid", data.getKey());
				rows.add(map);
			}
		}
		//sort the plugins
		Collections.sort(rows, new ImpactAnalysisComparatorByPluginName());
		ret.put("metaData", metaData);
		ret.put("plugin", rows);
		return ret;
	}
	
	/**
	 * Builds a map from plugin uid to display name for relations between two plugins, skipping any
	 * relation with a table on either side. A plugin seen several times keeps the last name given.
	 */
	private Map<String, String> getDistinctPlugin(Collection<Metarelation> set) {
		Map<String, String> ret = new HashMap<String, String>();
		for (Metarelation metare : set) {
			if (metare.getTargettype().equals("T") || metare.getSourcetype().equals("T"))
				continue;
			ret.put(metare.getSourceuid(), getTypeName(metare.getSourcetype(), metare.getSourcename()));
			ret.put(metare.getTargetuid(), getTypeName(metare.getTargettype(), metare.getTargetname()));
		}
		// getTypeName returns an empty name for unknown types, but the key removed here is the
		// empty uid.
		ret.remove("");
		return ret;
	}
	
	/**
	 * Prefixes the short plugin name with its role. For example, type "X" with the name
	 * "a.b.Sample" gives "Transformer(Sample)". Any type other than R, X or W gives an empty
	 * string.
	 */
	private String getTypeName(String type, String fullName) {
		String pluginName = getPluginName(fullName);
		
		if ("R".equals(type)) {
			return "Reader" + pluginName;
		}
		if ("X".equals(type)) {
			return "Transformer" + pluginName;
		}
		if ("W".equals(type)) {
			return "Writer" + pluginName;
		}
		return "";
	}
	
	/**
	 * Keeps the part after the last dot, in parentheses. A name without dots is kept whole. A null
	 * name throws inside the try, so the result is empty.
	 */
	private String getPluginName(String fullName) {
		try {
			String[] temp = fullName.split("\\.");
			return "(" + temp[temp.length - 1] + ")";
		} catch (Throwable e) {
			return "";
		}
	}
	
	/**
	 * Walks one relation toward its target side, ending at a target of type T. Unlike the source
	 * walk, it adds a table and marks the plugin only when at least one column name resolves.
	 */
	private void parseTargetMetarelation(final Metarelation meta,
			final Map<String, Map<String, Object>> ret, List<Integer> srcColumnIndex, final Map<String, String> impactPlugin) {
		if (meta.getTargettype().equals("T")) {
			String tableuid = meta.getTargetuid();
			String tableName = "";
			Map<String, Object> map = new HashMap<String, Object>();
			// Uses the same 36-character rule as the source walk: metadata table, then entity,
			// otherwise the uid is the name and the mapping target layouts are the full column
			// list.
			if (tableuid.trim().length() == 36) {
				try {
					Map<String, Object> record = getDBMetaTableRecord(tableuid);
					if (record.size() != 0) {
						tableName = (String) record.get("MetaTableName");
					} else {
						record = getDBMetaentityRecord(tableuid);
						tableName = (String) record.get("EntityName");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else { // File type or ExecutorSql type with no mapping
				tableName = tableuid;
				List<Metarelationmapping> mappingList = dao.queryMetarelationmapping(meta.getMetarelationuid());
				List<String> fullcolumns = new LinkedList<String>(); 
				for (Metarelationmapping mapping : mappingList) {
					String columnName = mapping.getTargetlayout();
					fullcolumns.add(columnName);
				}
				map.put("fullcolumns", fullcolumns);
			}
				
			map.put("tableName", tableName);
			// Indexes are resolved against this relation with the source uid, which is the plugin
			// that writes the table.
			List<String> srcColumn = dao.parseTargetColumnIndexToName(meta.getMetarelationuid(), 
											meta.getSourceuid(), srcColumnIndex);
			if (srcColumn.size() != 0) {
				map.put("columns", srcColumn);
				ret.put(tableuid, map);
				impactPlugin.put(meta.getSourceuid(), getTypeName(meta.getSourcetype(), meta.getSourcename()));
			}
		} else {
			String targetPluginUid = meta.getTargetuid();
			String stepUid = meta.getJobstepuid();	
			List<Metarelation> metalist = dao.queryMetarelationBySourceTableUidUseColumnIndex(stepUid, targetPluginUid, srcColumnIndex);
			// Turns the columns into the plugin's target-side positions for the next level down.
			// An empty result stops this branch before the plugin is marked.
			List<Integer> targetColumns = getPluginTargetColumns(meta, stepUid, srcColumnIndex);
            if (targetColumns.size() == 0)
            	return;
            impactPlugin.put(meta.getSourceuid(), getTypeName(meta.getSourcetype(), meta.getSourcename()));
			if (metalist.size() == 1) {			 
				 parseTargetMetarelation(metalist.get(0), ret, targetColumns, impactPlugin);
			} else if (metalist.size() > 1) {
				 parseTargetMetarelation(metalist, ret, targetColumns, impactPlugin);
			}
		}
	}
	
	/**
	 * Applies the same column indexes to each relation in turn, all adding to the shared maps.
	 */
	private void parseTargetMetarelation(final List<Metarelation> metas,
			final Map<String, Map<String, Object>> ret, List<Integer> srcColumns, final Map<String, String> impactPlugin) {
		for (Metarelation meta : metas) {
			 parseTargetMetarelation(meta, ret, srcColumns, impactPlugin);
		}
	}
	
	/**
	 * Returns the distinct target sequence numbers of the mappings of the relation's target plugin
	 * for the given columns. It skips empty target layouts and keeps first-seen order.
	 */
	private List<Integer> getPluginTargetColumns(Metarelation meta, String stepUid, List<Integer> columnIndex) {
		
		List<ViewMetarelation> mpList = dao.queryMetarelationmappingIncludeSourceColumns(meta.getTargetuid(), columnIndex);
		List<Integer> targetList = new LinkedList<Integer>();
		for (ViewMetarelation mp : mpList) {
			if (mp.getTargetlayout().equals(""))
				continue;
			if (!targetList.contains(mp.getTargetseq())) {
				targetList.add(mp.getTargetseq());
			}
		}
		return targetList; 
	}

	/**
	 * {tableUid:{columns[String], tableName}, tableUid:{columns[String], tableName}}
	 */
	@Override
	public Map<String, Map<String, Object>> impactAnalysisJobStep(final String jobstepUid) {
		Map<String, Map<String, Object>> ret = new LinkedHashMap<String, Map<String, Object>>();
		List<Metarelation> metareList = dao.queryJobStepTargetTableMetarelation(jobstepUid);
		for (Metarelation meta : metareList) {
			String tableName = "";
			try {
				if (meta.getTargetuid().trim().length() == 36) {
					Map<String, Object> record = getDBMetaTableRecord(meta.getTargetuid());
					if (record.size() != 0) {
						tableName = (String) record.get("MetaTableName");
						Vector<Map<String, Object>> records = getDBMetaTableLayoutRecords(meta.getTargetuid());
						List<String> columns = new LinkedList<String>();
						for (Map<String, Object> column : records) {
							String columnName = (String) column.get("LayoutName");
							columns.add(columnName);
						}
						Map<String, Object> value = new HashMap<String, Object>();
						value.put("columns", columns);
						value.put("tableName", tableName);
 						ret.put(meta.getTargetuid(), value);
					} else {
						record = getDBMetaentityRecord(meta.getTargetuid());
						tableName = (String) record.get("EntityName");
						Vector<Map<String, Object>> records = getDBMetaAttributeRecords(meta.getTargetuid());
						List<String> columns = new LinkedList<String>();
						for (Map<String, Object> column : records) {
							String columnName = (String) column.get("AttributeName");
							columns.add(columnName);
						}
						Map<String, Object> value = new HashMap<String, Object>();
						value.put("columns", columns);
						value.put("tableName", tableName);
 						ret.put(meta.getTargetuid(), value);
					}
				} else { // File type or ExecutorSql type with no mapping
					List<Metarelationmapping> mappingList = dao.queryMetarelationmapping(meta.getMetarelationuid());
					List<String> columns = new LinkedList<String>(); 
					for (Metarelationmapping mapping : mappingList) {
						String columnName = mapping.getTargetlayout();
						columns.add(columnName);
					}
					Map<String, Object> value = new HashMap<String, Object>();
					value.put("columns", columns);
					String tmpName = meta.getTargetuid().trim();
					value.put("tableName", tmpName);
					ret.put(tmpName, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Opens its own connection for this single read and closes it even when the read throws. The
	 * attribute variant below works the same way.
	 */
	public Vector<Map<String, Object>> getDBMetaTableLayoutRecords(String metaTableUID) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBMetaTableLayout metaLayout = new DBMetaTableLayout();
		Connection conn = ConnectionUtil.getConnection();
		try {
			metaLayout.getRecords(conn, metaTableUID, records);
		} finally {
			conn.close();
		}
		return records;
	}
	
	public Vector<Map<String, Object>> getDBMetaAttributeRecords(String metaTableUID) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBMetaAttribute metaLayout = new DBMetaAttribute();
		Connection conn = ConnectionUtil.getConnection();
		try {
			metaLayout.getRecords(conn, metaTableUID, records);
		} finally {
			conn.close();
		}
		return records;
	}
	
	@Override
	public List<Map<String, String>> getAllPluginByJobStep(final String jobstepUid) {
		List<Metarelation> dbMeta = dao.queryMetarelationByStepUid(jobstepUid);
		Map<String, String> dbMap = getDistinctPlugin(dbMeta);
		List<Map<String, String>> rows = new LinkedList<Map<String, String>>();
		
		for (Entry<String, String> data : dbMap.entrySet()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", data.getValue());
			map.put("color", "R");
			map.put("uid", data.getKey());
			rows.add(map);
		}
		Collections.sort(rows, new ImpactAnalysisComparatorByPluginName());
		return rows;
	}

	@Override
	public void impactAnalysisAll() {
		service.analysisDmImpact();
	}
	
	@Override
	public void impactAnalysisByJobStepUid(String jobStepUid) {
		service.analysisImpactDmJobStepUid(jobStepUid);
	}
	
	@Override
	public void impactAnalysisByJobStepUids(List<String> jobStepUidList) {
		for (String stepUid : jobStepUidList) {
			service.analysisImpactDmJobStepUid(stepUid);
		}
	}

	@Override
	public void deleteMetarelationByStepUid(String jobStepUid) {
		service.deleteMetarelationByStepUid(jobStepUid);
	}
	
	@Override
	public void deleteMetarelationByStepUidList(List<String> stepUidList) {
		service.deleteMetarelationByStepUidList(stepUidList);
	}
	
	/**
	 * Records the tables an SQL executor plugin reads and writes. Key 0 of data holds source
	 * tables and key 1 holds target tables, each mapping a table key to its column names, in the
	 * same shape getImpactData returns. Each relation of the step that targets the plugin gets new
	 * relations and mappings built from this data.
	 */
	@Override
	public void impactAnalysisSqlExecutor(String stepUid, String pluginUid, Map<Integer, Map<String, List<String>>> data) {
		// All metadata databases are loaded once up front, keyed by URL and then schema, and used
		// to resolve table keys to table uids.
		Map<String, Map<String, MetaDatabaseModel>> dbDataMap = getAllMetaDatabase();
		List<Metarelation> addMetaList = new ArrayList<Metarelation>();
		List<Metarelationmapping> addMetaMapList = new ArrayList<Metarelationmapping>();
		List<Metarelation> dbMetaList = dao.queryMetarelationByStepUid(stepUid);
		for(Metarelation dbMeta : dbMetaList) {
			if(dbMeta.getTargetuid().equals(pluginUid)) {
				Map<String, List<String>> srcData = data.get(0);
				Map<String, List<String>> tgtData = data.get(1);
				insertSrcMeta(srcData, dbDataMap, addMetaList, addMetaMapList, dbMeta);
				insertTgtMeta(tgtData, dbDataMap, addMetaList, addMetaMapList, dbMeta);
				//Check is there any mapping, insert a new empty mapping record
				List<Metarelationmapping> mpList = dao.queryMetarelationmapping(dbMeta.getMetarelationuid());
				if (mpList.size() == 0) {
					Metarelationmapping mp = new Metarelationmapping();
					MetarelationmappingPK id = new MetarelationmappingPK();
					id.setMetarelationuid(dbMeta.getMetarelationuid());
					id.setMappingseq(0);
					mp.setId(id);
					mp.setSourcelayout(NO_SETTING);
					mp.setSourceseq(0);
					mp.setSourcexml("");
					mp.setTargetlayout(NO_SETTING);
					mp.setTargetseq(0);
					mp.setTargetxml("");
					addMetaMapList.add(mp);
				}
			}
		}
		
		// Nothing is written until every matched relation is processed; relations are saved first
		// and then the mappings carrying their uids.
		service.saveMetarelation(addMetaList);
		service.saveMetarelationmapping(addMetaMapList);
	}
	
	/**
	 * Builds one new relation per source table. Its source is the table and its target is copied
	 * from the existing relation, which is the plugin. An entry with a null column list adds
	 * nothing.
	 */
	private void insertSrcMeta(Map<String, List<String>> srcData, Map<String, Map<String, MetaDatabaseModel>> dbDataMap, List<Metarelation> addList, List<Metarelationmapping> addMetaMapList, Metarelation dbMeta) {
		if(srcData == null) {
			return;
		}
		// The stored connection is turned into its JDBC URL; that URL selects the schemas of the
		// known metadata databases.
		String connURL = getConnectionURL(dbMeta.getConnectionhash());
		Map<String, MetaDatabaseModel> schemaDataMap = dbDataMap.get(connURL);
		// No metadata database for this URL, so every key is stored with the NoMapping suffix,
		// added only if missing. For example, "dbo.orders" becomes "dbo.orders(NoMapping)".
		if(schemaDataMap == null) {
			for(Entry<String, List<String>> inSrcData : srcData.entrySet()) {
				if(inSrcData.getValue() == null) {
					continue;
				}
				
				Metarelation meta = new Metarelation();
				String metaUid = UUID.randomUUID().toString();
				meta.setMetarelationuid(metaUid);
				meta.setMetarelationtype(dbMeta.getMetarelationtype());
				meta.setJobstepuid(dbMeta.getJobstepuid());
				meta.setConnectionhash(dbMeta.getConnectionhash());
				meta.setTargetuid(dbMeta.getTargetuid());				
				meta.setTargettype(dbMeta.getTargettype());
				meta.setTargetname(dbMeta.getTargetname());
				meta.setStatus(dbMeta.getStatus());
				
				meta.setSourcename("");
				meta.setSourcetype("T");
				if(inSrcData.getKey().endsWith(NO_MAPPING)) {
					meta.setSourceuid(inSrcData.getKey());
				} else {
					meta.setSourceuid(inSrcData.getKey() + NO_MAPPING);
				}
				addList.add(meta);
				
				// Each column gets one mapping whose seq 0, 1, 2 and so on is both the mapping key
				// and the position on both sides, with the same name as source and target layout.
				int index = 0;
				for(String column : inSrcData.getValue()) {
					int seq = index++;
					Metarelationmapping mp = new Metarelationmapping();
					MetarelationmappingPK id = new MetarelationmappingPK();
					id.setMetarelationuid(metaUid);
					id.setMappingseq(seq);
					mp.setId(id);
					mp.setSourcelayout(column);
					mp.setSourceseq(seq);
					mp.setSourcexml("");
					mp.setTargetlayout(column);
					mp.setTargetseq(seq);
					mp.setTargetxml("");
					addMetaMapList.add(mp);
				}
			}
			
		} else {
			for(Entry<String, List<String>> inSrcData : srcData.entrySet()) {
				if(inSrcData.getValue() == null) {
					continue;
				}
				String schema = "";
				String tableName = "";
				// A key with exactly one dot is split into schema and table, so "sales.orders"
				// gives schema "sales" and table "orders". Any other count of parts leaves the
				// schema empty and takes the first part as the table name.
				String[] temp = inSrcData.getKey().split("\\.");
				if(temp.length == 2) {
					schema = temp[0];
					tableName = temp[1];
				} else {
					tableName = temp[0];
				}
				
				Metarelation meta = new Metarelation();
				String metaUid = UUID.randomUUID().toString();
				meta.setMetarelationuid(metaUid);
				meta.setMetarelationtype(dbMeta.getMetarelationtype());
				meta.setJobstepuid(dbMeta.getJobstepuid());
				meta.setConnectionhash(dbMeta.getConnectionhash());	
				meta.setTargetuid(dbMeta.getTargetuid());				
				meta.setTargettype(dbMeta.getTargettype());
				meta.setTargetname(dbMeta.getTargetname());
				meta.setStatus(dbMeta.getStatus());
				// An unknown schema or table name falls back to the NoMapping uid. A match stores
				// the table uid as source uid and the original key as source name.
				MetaDatabaseModel dbModel = schemaDataMap.get(schema);
				if(dbModel == null) {
					meta.setSourcename("");
					meta.setSourcetype("T");
					meta.setSourceuid(inSrcData.getKey().endsWith(NO_MAPPING) ? inSrcData.getKey() : inSrcData.getKey() + NO_MAPPING);
				} else {
					Map<String, String> tableMap = dbModel.getTableMap();
					String tableUid = tableMap.get(tableName);
					if(tableUid == null) {
						meta.setSourcename("");
						meta.setSourcetype("T");
						meta.setSourceuid(inSrcData.getKey().endsWith(NO_MAPPING) ? inSrcData.getKey() : inSrcData.getKey() + NO_MAPPING);
					} else {
						meta.setSourcename(inSrcData.getKey());
						meta.setSourcetype("T");
						meta.setSourceuid(tableUid);
					}
				}
				
				int index = 0;
				for(String column : inSrcData.getValue()) {
					int seq = index++;
					Metarelationmapping mp = new Metarelationmapping();
					MetarelationmappingPK id = new MetarelationmappingPK();
					id.setMetarelationuid(metaUid);
					id.setMappingseq(seq);
					mp.setId(id);
					mp.setSourcelayout(column);
					mp.setSourceseq(seq);
					mp.setSourcexml("");
					mp.setTargetlayout(column);
					mp.setTargetseq(seq);
					mp.setTargetxml("");
					addMetaMapList.add(mp);
				}
				
				addList.add(meta);
			}
		}
	}
	
	/**
	 * Mirror of insertSrcMeta for tables the plugin writes. The existing relation's target, the
	 * plugin, becomes the new source, and the table becomes the target, with the same NoMapping
	 * and schema rules.
	 */
	private void insertTgtMeta(Map<String, List<String>> tgtData, Map<String, Map<String, MetaDatabaseModel>> dbDataMap, List<Metarelation> addList, List<Metarelationmapping> addMetaMapList, Metarelation dbMeta) {
		if(tgtData == null) {
			return;
		}
		String connURL = getConnectionURL(dbMeta.getConnectionhash());
		Map<String, MetaDatabaseModel> schemaDataMap = dbDataMap.get(connURL);
		if(schemaDataMap == null) {
			for(Entry<String, List<String>> inTgtData : tgtData.entrySet()) {
				if(inTgtData.getValue() == null) {
					continue;
				}
				Metarelation meta = new Metarelation();
				String metaUid = UUID.randomUUID().toString();
				meta.setMetarelationuid(metaUid);
				meta.setMetarelationtype(dbMeta.getMetarelationtype());
				meta.setJobstepuid(dbMeta.getJobstepuid());
				meta.setConnectionhash(dbMeta.getConnectionhash());
				
				// With no metadata database for the URL, the target name stays empty and only the
				// suffixed key identifies the table.
				meta.setTargettype("T");
				meta.setTargetname("");				
				meta.setStatus(dbMeta.getStatus());
				meta.setSourcename(dbMeta.getTargetname());
				meta.setSourcetype(dbMeta.getTargettype());
				meta.setSourceuid(dbMeta.getTargetuid());
				
				if(inTgtData.getKey().endsWith(NO_MAPPING)) {
					meta.setTargetuid(inTgtData.getKey());
				} else {
					meta.setTargetuid(inTgtData.getKey() + NO_MAPPING);
				}
				addList.add(meta);
				
				int index = 0;
				for(String column : inTgtData.getValue()) {
					int seq = index++;
					Metarelationmapping mp = new Metarelationmapping();
					MetarelationmappingPK id = new MetarelationmappingPK();
					id.setMetarelationuid(metaUid);
					id.setMappingseq(seq);
					mp.setId(id);
					mp.setSourcelayout(column);
					mp.setSourceseq(seq);
					mp.setSourcexml("");
					mp.setTargetlayout(column);
					mp.setTargetseq(seq);
					mp.setTargetxml("");
					addMetaMapList.add(mp);
				}
			}
		} else {
			for(Entry<String, List<String>> inTgtData : tgtData.entrySet()) {
				if(inTgtData.getValue() == null) {
					continue;
				}
				String schema = "";
				String tableName = "";
				String[] temp = inTgtData.getKey().split("\\.");
				if(temp.length == 2) {
					schema = temp[0];
					tableName = temp[1];
				} else {
					tableName = temp[0];
				}
				Metarelation meta = new Metarelation();
				String metaUid = UUID.randomUUID().toString();
				meta.setMetarelationuid(metaUid);
				meta.setMetarelationtype(dbMeta.getMetarelationtype());
				meta.setJobstepuid(dbMeta.getJobstepuid());
				meta.setConnectionhash(dbMeta.getConnectionhash());
				
				meta.setSourcename(dbMeta.getTargetname());
				meta.setSourcetype(dbMeta.getTargettype());
				meta.setSourceuid(dbMeta.getTargetuid());
				meta.setStatus(dbMeta.getStatus());			
				
				MetaDatabaseModel dbModel = schemaDataMap.get(schema);
				if(dbModel == null) {
					meta.setTargetuid(inTgtData.getKey().endsWith(NO_MAPPING) ? inTgtData.getKey() : inTgtData.getKey() + NO_MAPPING);
					meta.setTargettype("T");
					meta.setTargetname("");
				} else {
					Map<String, String> tableMap = dbModel.getTableMap();
					String tableUid = tableMap.get(tableName);
					if(tableUid == null) {
						meta.setTargetuid(inTgtData.getKey().endsWith(NO_MAPPING) ? inTgtData.getKey() : inTgtData.getKey() + NO_MAPPING);
						meta.setTargettype("T");
						meta.setTargetname("");
					} else {
						// A resolved table keeps its uid as target uid and the original key as
						// target name.
						meta.setTargetuid(tableUid);
						meta.setTargettype("T");
						meta.setTargetname(inTgtData.getKey());
					}
				}
				
				// Columns become mappings with seq 0, 1, 2 and so on, as in insertSrcMeta.
				int index = 0;
				for(String column : inTgtData.getValue()) {
					int seq = index++;
					Metarelationmapping mp = new Metarelationmapping();
					MetarelationmappingPK id = new MetarelationmappingPK();
					id.setMetarelationuid(metaUid);
					id.setMappingseq(seq);
					mp.setId(id);
					mp.setSourcelayout(column);
					mp.setSourceseq(seq);
					mp.setSourcexml("");
					mp.setTargetlayout(column);
					mp.setTargetseq(seq);
					mp.setTargetxml("");
					addMetaMapList.add(mp);
				}
				
				addList.add(meta);
			}
		}
	}
	
	/**
	 * Reads the jdbc_url property from the connection's XML. A missing XML or any exception gives
	 * an empty string, so the caller finds no metadata database for it.
	 */
	private String getConnectionURL(String connUid) {
		IHelpDAO helpDAO = new HelpDAOImpl();
        try {
			String xmlData = helpDAO.getDBConnectionXmlData(connUid);
			if(xmlData == null) {
				return "";
			}
			XMLDataUtility xmlUtil = new XMLDataUtility();
			Map<String, String> propMap = xmlUtil.parseXMLDataToHashMap(xmlData);
			return propMap.get("jdbc_url");
		} catch (Exception e) {
			e.printStackTrace();
		} 
        return "";
	}
	
	/**
	 * 
	 * @return key: database url,
	 * 			value: key: schema (catalog), value: meta database model.
	 */
	private Map<String, Map<String, MetaDatabaseModel>> getAllMetaDatabase() {
		Map<String, Map<String, MetaDatabaseModel>> ret = new HashMap<String, Map<String, MetaDatabaseModel>>();
		IMetadataDAO metadataDAO = new MetadataDAOImpl(); 
		try {
			Vector<Map<String, Object>> records = metadataDAO.getDBMetaDatabaseRecords();
			for(Map<String, Object> record : records) {
				String metaUid = (String)record.get("MetaDatabaseUID");
				String xmlData = (String)record.get("XMLData");
				String dbType = (String)record.get("DatabaseType");
				// Database types listed here are left out of the lookup, so keys for them always
				// fall back to NoMapping.
				if("SAP".equals(dbType) || "File".equals(dbType) || "HBase".equals(dbType) || "Notes".equals(dbType)) {
					continue;
				}
				XMLDataUtility xmlUtil = new XMLDataUtility();
				Map<String, String> propMap = xmlUtil.parseXMLDataToHashMap(xmlData);
				// Databases are grouped by their url property and then by catalog. This url has to
				// equal the connection's jdbc_url string for a key to resolve.
				String schema = propMap.get("catalog");
				String url = propMap.get("url");
				Map<String, MetaDatabaseModel> dataMap = ret.get(url);
				if(dataMap == null) {
					dataMap = new HashMap<String, MetaDatabaseModel>();
					ret.put(url, dataMap);
				}
				
				// Table uids are keyed by table name; if two tables share a name in one database,
				// the later record wins.
				Map<String, String> tableMap = new HashMap<String, String>();
				Vector<Map<String, Object>> tableVet = metadataDAO.getDBMetaTableRecordsByDB(metaUid);
				for(Map<String, Object> tableData : tableVet) {
					String tableName = (String)tableData.get("MetaTableName");
					String tableUid = (String)tableData.get("MetaTableUID");
					tableMap.put(tableName, tableUid);
				}
				MetaDatabaseModel model = new MetaDatabaseModel();
				model.setSchema(schema);
				model.setUid(metaUid);
				model.setUrl(url);
				model.setTableMap(tableMap);
				// A second database with the same url and catalog replaces the first.
				dataMap.put(schema, model);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike most lookups here, a failure while loading metadata is rethrown, which stops
			// impactAnalysisSqlExecutor before anything is saved.
			throw new RuntimeException(e);
		}
		
		return ret;
	}

	@Override
	public Map<Integer, Map<String, List<String>>> getImpactData(String stepUid, String pluginUid) {
		Map<Integer, Map<String, List<String>>> ret = new HashMap<Integer, Map<String, List<String>>>();
		Map<String, List<String>> srcData = new LinkedHashMap<String, List<String>>();
		Map<String, List<String>> tgtData = new LinkedHashMap<String, List<String>>();
		 
		List<Metarelation> metaList = dao.queryMetarelationByStepUid(stepUid);
		for(Metarelation meta : metaList) {
			// A relation from the plugin to a table is a written table, named by its target name
			// or by its target uid when the name is null or empty.
			if(pluginUid.equals(meta.getSourceuid()) && "T".equals(meta.getTargettype())) {
				String name = meta.getTargetname();
				List<Metarelationmapping> metaMapList = dao.queryMetarelationmapping(meta.getMetarelationuid());
				List<String> colList = new LinkedList<String>();
				for(Metarelationmapping mp : metaMapList) {
					colList.add(mp.getSourcelayout());
				}
				if(name == null || name.isEmpty()) {
					name = meta.getTargetuid();
				}
				tgtData.put(name, colList);
				
			} else if(pluginUid.equals(meta.getTargetuid()) && "T".equals(meta.getSourcetype())
					&& !meta.getSourceuid().startsWith("ExecutorSQL")){
				String name = meta.getSourcename();
				List<Metarelationmapping> metaMapList = dao.queryMetarelationmapping(meta.getMetarelationuid());
				List<String> colList = new LinkedList<String>();
				for(Metarelationmapping mp : metaMapList) {
					colList.add(mp.getSourcelayout());
				}
				if(name == null || name.isEmpty()) {
					name = meta.getSourceuid();
				}
				srcData.put(name, colList);
			}
		}
		
		ret.put(0, srcData);
		ret.put(1, tgtData);
		return ret;
	}
	
	@Override
	public void saveImpactDataForJobWizard(List<Map<String, String>> relationList) {
		IMetadataDAO metadataDao = new MetadataDAOImpl();
		IJobDAO jobDAO = new JobDAOImpl();
		List<Metarelation> relations = new ArrayList<Metarelation>();
		List<Metarelationmapping> relationMappings = new ArrayList<Metarelationmapping>();
		Metarelation relation;
		
	
		for (Map<String, String> map : relationList) {
			String stepuid=map.get("stepUid");
			try {
				if(!jobDAO.isStepUidExisting(stepuid)){
					continue;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				continue;
			}
			
			relation = new Metarelation();
			// The caller supplies the relation uid, and the mappings below reuse it as their key.
			relation.setMetarelationuid(map.get("relationUid"));
			relation.setMetarelationtype(map.get("relationType"));
			relation.setJobstepuid(stepuid);
			
			relation.setConnectionhash(map.get("connectionUid"));
			relation.setSourceuid(map.get("sourceUid"));
			relation.setSourcetype(map.get("sourceType"));
			relation.setSourcename(map.get("sourceName"));
			relation.setTargetuid(map.get("targetUid"));
			relation.setTargettype(map.get("targetType"));
			relation.setTargetname(map.get("targetName"));
			relation.setStatus(map.get("status"));			
			relations.add(relation);

			// If the layout read fails, the empty vector stays and the relation is saved with no
			// mappings.
			Vector<Map<String, Object>> vec=new Vector<Map<String, Object>>();
			try {
				vec = metadataDao.getDBMetaTableLayoutRecords(map.get("tableUid"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Seq starts at 0 for each relation and rises by one per layout, as mapping seq and on
			// both sides.
			int i = 0;
			for (Map<String, Object> layoutMap : vec) {
				MetarelationmappingPK pk=new MetarelationmappingPK();
					pk.setMappingseq(i);
					pk.setMetarelationuid(map.get("relationUid"));
				Metarelationmapping mapping=new Metarelationmapping();
				mapping.setId(pk);
				mapping.setSourcelayout(String.valueOf(layoutMap.get("LayoutName")));
				mapping.setSourceseq(i);
				mapping.setSourcexml("");
				mapping.setTargetlayout(String.valueOf(layoutMap.get("LayoutName")));
				mapping.setTargetseq(i);
				mapping.setTargetxml("");
				relationMappings.add(mapping);
				i++;
			}
		}
		service.saveMetarelation(relations);
		service.saveMetarelationmapping(relationMappings);
		
	}

	@Override
	public List<Map<String, Object>> getUseTableStep(String tableUid) {
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>();
		List<Metarelation> mtrList = dao.queryMetarelationBySourceTableUid(tableUid);
		// One record map is reused for every step and cleared at the start of each loop pass.
		Map<String, Object> stepRecord = new HashMap<String, Object>();
		IDBJobStepDM dbJobStepDM = new DBJobStepDM();
		if(mtrList == null) {
			return retList;
		}
		Connection conn = null;
		try {
			// One connection serves every lookup in the loop and is closed in the finally block.
			conn = ConnectionUtil.getConnection();
			for(Metarelation m : mtrList) {
				try {
				Map<String, Object> map = new HashMap<String, Object>();
				List<String> readerList = new ArrayList<String>();
				List<String> writerList = new ArrayList<String>();
				Map<String, String> writerTableMap = new HashMap<String, String>();
				Map<String, String> pluginMapping = new HashMap<String, String>();
				stepRecord.clear();
				
				String stepuid = m.getJobstepuid();
				String fullName = getJobStepFullNameDetail(conn, stepuid);
				// The relation's target is the plugin that reads the table.
				String readerPluginUid = m.getTargetuid();
				dbJobStepDM.getRecord(conn, stepuid, stepRecord);
				String xmldata = (String)stepRecord.get("XMLData");
				readerList.add(readerPluginUid);
				
				List<Metarelation> mtwList = dao.queryMetarelationBySourceTableUid(readerPluginUid);
				if(mtwList != null) {
					boolean hasOtherPlugin = false;
					for(Metarelation mw : mtwList) {
						// Relations of other steps that use the same plugin uid are skipped.
						if(!stepuid.equals(mw.getJobstepuid())) {
							continue;
						}
						if("W".equals(mw.getTargettype())) {
							writerList.add(mw.getTargetuid());
							// A writer's table is recorded only when the writer has exactly one
							// outgoing relation and that relation's target uid is 36 characters
							// long.
							List<Metarelation> mtwTList = dao.queryMetarelationBySourceTableUid(mw.getTargetuid());
							if(mtwTList != null && mtwTList.size() == 1) {
								Metarelation mWriter = mtwTList.get(0);
								String targetTableUid = mWriter.getTargetuid();
								if(targetTableUid.length() == 36) {
									writerTableMap.put(mw.getTargetuid(), targetTableUid);
								}
							}
							pluginMapping.put(mw.getTargetuid(), readerPluginUid);
						} else {
							// Any direct successor that is not a writer marks the step as also
							// having a transformer.
							hasOtherPlugin = true;
						}
					}
					// The Type key is set only when the reader's relation list is not null.
					if(hasOtherPlugin) {
						map.put("Type", "R + X + W");
					} else {
						map.put("Type", "R + W");
					}
				}
				
				map.put("XmlData", xmldata);
				map.put("StepUid", stepuid);
				map.put("FullName", fullName);
				map.put("Reader", readerList);
				map.put("Writer", writerList);
				map.put("WriterTableMap", writerTableMap);
				map.put("PluginMapping", pluginMapping);
				
				retList.add(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return retList;
	}
	
	/**
	 * Chains lookups from step to job, to its category, and to the category's business entity, and
	 * returns "entity::category::job::step". One record map serves every lookup, so each key is
	 * read right after the call meant to fill it.
	 */
	private String getJobStepFullNameDetail(Connection conn, String stepuid) throws Exception{
		Map <String, Object> record = new HashMap<String, Object>();
		IDBJobStep jobstep = new DBJobStep();
		jobstep.getRecord(conn, stepuid, record);
		String jobUid = (String)record.get("JobUID");
		String jobStepName = (String)record.get("StepName");
		
		IDBJob job = new DBJob();
		job.getRecord(conn, jobUid, record);
		String jobName = (String)record.get("JobName");
		String categoryUid = (String)record.get("CategoryUID");
		
		IDBBusEntityCategory busCategory = new DBBusEntityCategory();
		busCategory.getRecordByCategory(conn, categoryUid, record);
		String busUid = (String)record.get("BusEntityUID");
		
		IDBJobCategory jobCategory = new DBJobCategory();
		jobCategory.getRecord(conn, categoryUid, record);
		String categoryName = (String)record.get("CategoryName");
		
		IDBBusEntity busEntity = new DBBusEntity();
		busEntity.getRecord(conn, busUid, record);
		String busName = (String)record.get("BusEntityName");
		
		return busName + "::" + categoryName + "::" + jobName + "::" + jobStepName;
	}
}
