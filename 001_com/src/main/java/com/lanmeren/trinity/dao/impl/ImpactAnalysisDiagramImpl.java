/*
 * Builds the data behind an impact-analysis diagram and checks stored column layouts against live
 * databases. Six DAOs are fetched once from ServiceFactory in a static block and shared by every
 * instance; they supply relation, mapping, table, entity, instance and reference-code records.
 * Relation queries turn Metarelation and Metarelationmapping rows into string maps, and into pairs
 * of index lists that link source and target column positions. The layout checks first decide
 * whether a table uid belongs to a Metatable or a Metaentity. They then open a JDBC connection
 * from that record's XML settings, read the live column metadata, and either compare it with the
 * stored layout or list it beside it.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.dao.IImpactAnalysisDiagram;
import com.lanmeren.trinity.lib.metaman.meta.db.IJDBCMetadata;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCMetaOracle;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCTypeEnum;
import com.lanmeren.trinity.impactanalysis.ServiceFactory;
import com.lanmeren.trinity.impactanalysis.dao.MetadatabaseDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetaentityDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetainstanceDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetarelationDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetatableDAO;
import com.lanmeren.trinity.impactanalysis.dao.ReferencecodeDAO;
import com.lanmeren.trinity.impactanalysis.vo.Metaattribute;
import com.lanmeren.trinity.impactanalysis.vo.MetaattributePK;
import com.lanmeren.trinity.impactanalysis.vo.Metadatabase;
import com.lanmeren.trinity.impactanalysis.vo.Metaentity;
import com.lanmeren.trinity.impactanalysis.vo.Metainstance;
import com.lanmeren.trinity.impactanalysis.vo.Metarelation;
import com.lanmeren.trinity.impactanalysis.vo.Metarelationmapping;
import com.lanmeren.trinity.impactanalysis.vo.Metatable;
import com.lanmeren.trinity.impactanalysis.vo.Metatablelayout;
import com.lanmeren.trinity.impactanalysis.vo.MetatablelayoutPK;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ImpactAnalysisDiagramImpl implements IImpactAnalysisDiagram {
	/**
	 * These DAO fields are static and shared by all instances. They are assigned only in the
	 * static block below, so every method relies on ServiceFactory having supplied them.
	 */
	private static MetarelationDAO relationDao;
	private static MetadatabaseDAO dbDao;
	private static MetatableDAO tableDao;
	private static ReferencecodeDAO referencecodeDAO;
	private static MetaentityDAO metaentityDao;
	private static MetainstanceDAO metainstanceDao;

	static {
		// Runs once, when the class loads. If ServiceFactory throws here, the class fails to
		// initialise and none of its methods can be used.
		ServiceFactory serviceFactory = ServiceFactory.newInstance();
		relationDao = serviceFactory.getMetarelationDao();
		dbDao = serviceFactory.getMetadatabaseDao();
		tableDao = serviceFactory.getMetatableDao();
		referencecodeDAO = serviceFactory.getReferencecodeDAO();
		metaentityDao = serviceFactory.getMetaentityDAO();
		metainstanceDao = serviceFactory.getMetainstanceDAO();
	}

	@Override
	public List<String> queryTargetJobStepUid(String targetUid,
			List<String> columns) {
		// Delegates straight to the relation DAO and passes columns through unchanged.
		return relationDao.queryTargetJobStepUid(targetUid, columns);
	}

	@Override
	public List<Map<String, String>> queryMetarelationByStepUidAndTargetUidForSource(
			String stepUid, String targetUid) {
		// Builds one map per relation of the step that touches the given table uid. Relations with
		// a null or empty source name are dropped, so the result can be shorter than the DAO list,
		// or empty. Readers must use the keys exactly as written, including "matarelationuid".
		List<Map<String, String>> metarelationInfoList = new ArrayList<Map<String, String>>();
		List<Metarelation> metarelationList = relationDao
				.queryMetarelationByStepUidAndTableUidForSource(stepUid,
						targetUid);
		for (Metarelation metarelation : metarelationList) {
			if (metarelation.getSourcename() == null
					|| metarelation.getSourcename().equals("")) {
				continue;
			}

			Map<String, String> metarelationInfoMap = new HashMap<String, String>();
			metarelationInfoMap.put("stepuid", metarelation.getJobstepuid());
			metarelationInfoMap.put("sourceuid", metarelation.getSourceuid());
			metarelationInfoMap.put("sourcetype", metarelation.getSourcetype());
			metarelationInfoMap.put("sourcename", metarelation.getSourcename());
			metarelationInfoMap.put("targettype", metarelation.getTargettype());
			metarelationInfoMap.put("matarelationuid",
					metarelation.getMetarelationuid());
			metarelationInfoMap.put("stepuid", metarelation.getJobstepuid());
			metarelationInfoList.add(metarelationInfoMap);
		}
		return metarelationInfoList;
	}

	@Override
	public List<Object> queryMetamappingByMetarelationUidForSource(
			String metarelationUid, String uid, String newNodeType,
			List<String> columns) {
		// newNodeType must not be null. For a table node ("T") the caller's columns are thrown
		// away and reloaded from the stored table layouts. If that list is empty, they come from
		// entity attributes instead.
		if (newNodeType.equals("T")) {
			columns = relationDao.queyMetaTableForLayoutByTableUid(uid);
			if (columns.size() == 0) {
				columns = relationDao.queyMetaAttribuateByTableUid(uid);
			}
		}

		// Only mappings fetched with the "Source" direction flag are examined here.
		List<Metarelationmapping> metamappingList = relationDao
				.queryMetamappingByMetarelationUidForColumns(metarelationUid,
						"Source");
		List<Object> layoutInfoList = new ArrayList<Object>();
		List<String> fieldNames = new ArrayList<String>();
		List<Integer> fieldsPairs1 = new ArrayList<Integer>();
		List<Integer> fieldsPairs2 = new ArrayList<Integer>();

		for (Metarelationmapping metarelationmapping : metamappingList) {
			// A mapping without a source layout name adds nothing, not even an entry in
			// fieldNames.
			if (metarelationmapping.getSourcelayout() == null
					|| metarelationmapping.getSourcelayout().equals("")) {
				continue;
			}

			// Collects each distinct source layout name in first-seen order. For a "T" node this
			// list is replaced by columns further down, so it only reaches the caller for other
			// node types.
			if (!fieldNames.contains(metarelationmapping.getSourcelayout())) {
				fieldNames.add(metarelationmapping.getSourcelayout());
			}

			// A mapping whose target layout is not in columns still adds to fieldNames but adds no
			// pair. The two pair lists therefore always have the same length, which can be less
			// than the number of names.
			if (!columns.contains(metarelationmapping.getTargetlayout())) {
				continue;
			}

			// Entries at the same index of fieldsPairs1 and fieldsPairs2 form one link. For a "T"
			// node, the first value is the position of the source layout in columns (indexOf gives
			// -1 if it is absent), and the second is the stored target sequence. Otherwise, the
			// first value is the stored source sequence and the second is the position of the
			// target layout. Example: columns [A, B, C] and a mapping with source seq 4 to target
			// layout C give the pair (4, 2).
			if (newNodeType.equals("T")) {
				fieldsPairs1.add(columns.indexOf(metarelationmapping
						.getSourcelayout()));
				fieldsPairs2.add(metarelationmapping.getTargetseq());

			} else {
				fieldsPairs1.add(metarelationmapping.getSourceseq());
				fieldsPairs2.add(columns.indexOf(metarelationmapping
						.getTargetlayout()));

			}

		}

		// Key columns are looked up only for a "T" node; for any other type keyFields stays empty.
		// The lookup mirrors the column lookup: table key columns first, then entity attribute
		// keys if none are found.
		List<String> keyFields = new ArrayList<String>();
		if (newNodeType.equals("T")) {
			fieldNames = columns;
			List<String> keyList = relationDao
					.queyMetaTableForKeyColByTableUid(uid);
			if (keyList.size() == 0) {
				keyList = relationDao.queyMetaAttribuateForKeyColByTableUid(uid);
			}

			keyFields.addAll(keyList);
		}

		// The order of the four entries is what callers read by position: names, first pair list,
		// second pair list, keys.
		layoutInfoList.add(fieldNames);
		layoutInfoList.add(fieldsPairs1);
		layoutInfoList.add(fieldsPairs2);
		layoutInfoList.add(keyFields);
		return layoutInfoList;
	}
	
	@Override
	public List<Object> queryMetamappingPairsByMetarelationUidForSource(
			String metarelationUid,String uid, String newNodeType,
			List<String> columns) {
		// Repeats the pair computation of queryMetamappingByMetarelationUidForSource, without
		// field names or keys, and returns just [fieldsPairs1, fieldsPairs2]. Any change to
		// filtering or pair orientation in one of these two methods should be made in the other
		// too, so the pairs agree.
		if (newNodeType.equals("T")) {
			columns = relationDao.queyMetaTableForLayoutByTableUid(uid);
			if (columns.size() == 0) {
				columns = relationDao.queyMetaAttribuateByTableUid(uid);
			}
		}

		List<Metarelationmapping> metamappingList = relationDao
				.queryMetamappingByMetarelationUidForColumns(metarelationUid,
						"Source");
		List<Object> layoutInfoList = new ArrayList<Object>();
		List<Integer> fieldsPairs1 = new ArrayList<Integer>();
		List<Integer> fieldsPairs2 = new ArrayList<Integer>();

		for (Metarelationmapping metarelationmapping : metamappingList) {
			if (metarelationmapping.getSourcelayout() == null
					|| metarelationmapping.getSourcelayout().equals("")) {
				continue;
			}

			// As in the fuller method, a target layout missing from columns produces no pair.
			if (! columns.contains(metarelationmapping.getTargetlayout())) {
				continue;
			}

			if (newNodeType.equals("T")) {
				fieldsPairs1.add(columns.indexOf(metarelationmapping
						.getSourcelayout()));
				fieldsPairs2.add(metarelationmapping.getTargetseq());

			} else {
				fieldsPairs1.add(metarelationmapping.getSourceseq());
				fieldsPairs2.add(columns.indexOf(metarelationmapping
						.getTargetlayout()));
			}
		}

		layoutInfoList.add(fieldsPairs1);
		layoutInfoList.add(fieldsPairs2);

		return layoutInfoList;
	}

	@Override
	public List<String> querySourceJobStepUid(String sourceUid,
			List<String> columns) {
		// Delegates straight to the relation DAO.
		return relationDao.querySourceJobStepUid(sourceUid, columns);
	}

	@Override
	public List<Map<String, String>> queryMetarelationByStepUidAndTargetUidForTarget(
			String stepUid, String sourceUid) {
		// Mirrors the source-side variant for relations of the step that read the given table.
		// Relations with a null or empty target name are dropped, and the map carries targetuid
		// and targetname in place of the source keys.
		List<Map<String, String>> metarelationInfoList = new ArrayList<Map<String, String>>();
		List<Metarelation> metarelationList = relationDao
				.queryMetarelationByStepUidAndTableUidForTarget(stepUid,
						sourceUid);
		for (Metarelation metarelation : metarelationList) {
			if (metarelation.getTargetname() == null
					|| metarelation.getTargetname().equals("")) {
				continue;
			}

			Map<String, String> metarelationInfoMap = new HashMap<String, String>();
			metarelationInfoMap.put("stepuid", metarelation.getJobstepuid());
			metarelationInfoMap.put("targetuid", metarelation.getTargetuid());
			metarelationInfoMap.put("targettype", metarelation.getTargettype());
			metarelationInfoMap.put("targetname", metarelation.getTargetname());
			metarelationInfoMap.put("sourcetype", metarelation.getSourcetype());
			metarelationInfoMap.put("matarelationuid",
					metarelation.getMetarelationuid());
			metarelationInfoMap.put("stepuid", metarelation.getJobstepuid());
			metarelationInfoList.add(metarelationInfoMap);
		}
		return metarelationInfoList;
	}

	@Override
	public List<Object> queryMetamappingByMetarelationUidForTarget(
			String metarelationUid, String uid, String newNodeType,
			List<String> columns) {
		// Copies the caller's list before columns can be reassigned, so columns must not be null
		// even for a "T" node. For a "T" node whose table layouts and entity attributes are both
		// empty, this copy becomes the column list.
		List<String> srcColumns = new ArrayList<String>(columns);
		if (newNodeType.equals("T")) {
			columns = relationDao.queyMetaTableForLayoutByTableUid(uid);
			if (columns.size() == 0) {
				columns = relationDao.queyMetaAttribuateByTableUid(uid);
			}

			// Only this method falls back to the caller's list. With an empty columns list, the
			// other mapping methods find no matches and return no pairs.
			if (columns.size() == 0) {
				columns = srcColumns;
			}
		}

		// Uses the "Target" direction flag, so the roles of source and target below are swapped
		// compared with the source-side method.
		List<Metarelationmapping> metamappingList = relationDao
				.queryMetamappingByMetarelationUidForColumns(metarelationUid,
						"Target");
		List<Object> layoutInfoList = new ArrayList<Object>();
		List<String> fieldNames = new ArrayList<String>();
		List<Integer> fieldsPairs1 = new ArrayList<Integer>();
		List<Integer> fieldsPairs2 = new ArrayList<Integer>();

		for (Metarelationmapping metarelationmapping : metamappingList) {
			// Mappings without a target layout name are skipped entirely. The distinct target
			// names are gathered in first-seen order.
			if (metarelationmapping.getTargetlayout() == null
					|| metarelationmapping.getTargetlayout().equals("")) {
				continue;
			}

			if (!fieldNames.contains(metarelationmapping.getTargetlayout())) {
				fieldNames.add(metarelationmapping.getTargetlayout());
			}

			// The membership test here is on the source layout, the reverse of the source-side
			// method.
			if (!columns.contains(metarelationmapping.getSourcelayout())) {
				continue;
			}

			// For a "T" node, the first value is the stored source sequence and the second is the
			// position of the target layout in columns. Otherwise, the first value is the position
			// of the source layout and the second is the stored target sequence. Example: columns
			// [X, Y] and a mapping from source layout Y to target seq 7 give the pair (1, 7)
			// outside the "T" branch.
			if (newNodeType.equals("T")) {
				fieldsPairs1.add(metarelationmapping.getSourceseq());
				fieldsPairs2.add(columns.indexOf(metarelationmapping
						.getTargetlayout()));
			} else {
				fieldsPairs1.add(columns.indexOf(metarelationmapping
						.getSourcelayout()));
				fieldsPairs2.add(metarelationmapping.getTargetseq());
			}

		}

		List<String> keyFields = new ArrayList<String>();
		// Same key-column lookup as the source side: table keys first, entity attribute keys if
		// none; other node types get an empty list.
		if (newNodeType.equals("T")) {
			fieldNames = columns;
			List<String> keyList = relationDao
					.queyMetaTableForKeyColByTableUid(uid);
			if (keyList.size() == 0) {
				keyList = relationDao.queyMetaAttribuateForKeyColByTableUid(uid);
			}

			keyFields.addAll(keyList);
		}

		layoutInfoList.add(fieldNames);
		layoutInfoList.add(fieldsPairs1);
		layoutInfoList.add(fieldsPairs2);
		layoutInfoList.add(keyFields);
		return layoutInfoList;
	}
	
	@Override
	public List<Object> queryMetamappingPairsByMetarelationUidForTarget(
			String metarelationUid,String uid, String newNodeType,
			List<String> columns) {
		// Pair-only counterpart of queryMetamappingByMetarelationUidForTarget, returning
		// [fieldsPairs1, fieldsPairs2]. Unlike that method, it has no fallback to the caller's
		// columns when both lookups come back empty.
		if (newNodeType.equals("T")) {
			columns = relationDao.queyMetaTableForLayoutByTableUid(uid);
			if (columns.size() == 0) {
				columns = relationDao.queyMetaAttribuateByTableUid(uid);
			}

		}

		List<Metarelationmapping> metamappingList = relationDao
				.queryMetamappingByMetarelationUidForColumns(metarelationUid,
						"Target");
		List<Object> layoutInfoList = new ArrayList<Object>();
		List<Integer> fieldsPairs1 = new ArrayList<Integer>();
		List<Integer> fieldsPairs2 = new ArrayList<Integer>();

		for (Metarelationmapping metarelationmapping : metamappingList) {
			if (metarelationmapping.getTargetlayout() == null
					|| metarelationmapping.getTargetlayout().equals("")) {
				continue;
			}

			if (!columns.contains(metarelationmapping.getSourcelayout())) {
				continue;
			}

			if (newNodeType.equals("T")) {
				fieldsPairs1.add(metarelationmapping.getSourceseq());
				fieldsPairs2.add(columns.indexOf(metarelationmapping
						.getTargetlayout()));
			} else {
				fieldsPairs1.add(columns.indexOf(metarelationmapping
						.getSourcelayout()));
				fieldsPairs2.add(metarelationmapping.getTargetseq());
			}
		}

		layoutInfoList.add(fieldsPairs1);
		layoutInfoList.add(fieldsPairs2);
		return layoutInfoList;
	}
	
	/**
	 * key : target uid, value : columns, table name or target uid and name,
	 * and jobstepuid.
	 */
	@Override
	public Map<String, Map<String, Object>> impactAnalysisJobStep(
			String jobstepUid) {
		// A LinkedHashMap keeps entries in the DAO's relation order. When a later relation has the
		// same key, it replaces the earlier value but keeps the earlier position.
		Map<String, Map<String, Object>> ret = new LinkedHashMap<String, Map<String, Object>>();
		List<Metarelation> metareList = relationDao
				.queryJobStepTargetTableMetarelation(jobstepUid);
		for (Metarelation meta : metareList) {
	
			String tableName = "";
			try {
				// A trimmed target uid of exactly 36 characters takes the table branch. Its
				// columns come from the stored layouts, falling back to entity attributes, and its
				// entry holds columns, tableName and an empty stepuid. Any other length takes the
				// second branch. A null target uid throws here, and the catch below handles it.
				if (meta.getTargetuid().trim().length() == 36) {
					tableName = meta.getTargetname();
					List<String> columns = relationDao
							.queyMetaTableForLayoutByTableUid(meta
									.getTargetuid().trim());
					if (columns.size() == 0) {
						columns = relationDao.queyMetaAttribuateByTableUid(meta
								.getTargetuid().trim());
					}

					Map<String, Object> value = new HashMap<String, Object>();
					value.put("columns", columns);
					value.put("tableName", tableName);
					value.put("stepuid", "");
					ret.put(meta.getTargetuid(), value);
				} else {

					List<Metarelationmapping> mappingList = relationDao
							.queryMetarelationmapping(meta.getMetarelationuid());
					// Target layout names are added in mapping order with no filtering, so nulls
					// and repeats pass through. This entry holds targetUid, targetName and the
					// relation's job step uid in place of tableName.
					List<String> columns = new LinkedList<String>();
					for (Metarelationmapping mapping : mappingList) {
						String columnName = mapping
								.getTargetlayout();
						columns.add(columnName);
					}

					Map<String, Object> value = new HashMap<String, Object>();
					value.put("columns", columns);
					String targetUid = meta.getTargetuid().trim();
					value.put("targetUid", targetUid );
					value.put("targetName", meta.getTargetname());

					value.put("stepuid", meta.getJobstepuid());
					ret.put(targetUid, value);
				}
			} catch (Exception e) {
				// A failure on one relation is printed and that relation is left out. The loop
				// carries on with the rest, so the map can be partial.
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	@Override
	public List<String> getErrorLayout(String tableUid, String tableName) {
		boolean isMetamanDB = false;
		// A non-empty Metatable list always wins; the Metaentity DAO is queried only when that
		// list is null or empty. The result is the list of stored column names with no exact live
		// match. It is null when neither record exists or the chosen path cannot reach the
		// database, and empty when everything matches.
		List<Metatable> table = tableDao.queryMetatableByTableUid(tableUid);
		List<Metaentity> metaentity = null;
		if (table == null || table.size() == 0) {
			metaentity = metaentityDao
					.queryMetaentityByTableUid(tableUid);
			if (metaentity == null || metaentity.size() == 0) {
				return null;
			}
			isMetamanDB = true;
		}

		if (isMetamanDB) {
			return getMetaentityErrorLayout(tableUid, tableName, metaentity);
		} else {
			return getMetatableErrorLayout(tableUid, tableName, table);
		}
	}

	private List<String> getMetatableErrorLayout(String tableUid,
			String tableName, List<Metatable> table) {
		List<Map<String, String>> return_list = new ArrayList<Map<String, String>>();
		// table is non-empty here because getErrorLayout takes this path only then. Only the first
		// Metatable's database record is used.
		Metadatabase db = dbDao.queryMetadatabaseByDBUid(table.get(0)
				.getMetadatabaseuid());
		if (db == null) {
			return null;
		}

		String dbtype = db.getDatabasetype();
		if (dbtype == null) {
			return null;
		}

		// Null means the connection could not be opened. Errors raised after connecting are not
		// caught by getColumnsDetail and reach the caller.
		List<Metatablelayout> layoutList = getColumnsDetail(db.getXmldata(),
				dbtype, tableName);
		if (layoutList == null) {
			return null;
		}

		for (Metatablelayout schLayIndex : layoutList) {
			String layoutTypeValue = schLayIndex.getLayouttype();
			// The looked-up reference value is stored for display under layoutType. The raw code
			// goes under layoutTypeValue, which is the value compareSchemaLayout actually
			// compares.
			String layoutType = referencecodeDAO.getReferenceValue("LayoutType",
					layoutTypeValue);

			String keyCol = schLayIndex.getKeycol();

			Map<String, String> tempMetaSchLayListMap = new HashMap<String, String>();
			tempMetaSchLayListMap.put("layoutName", schLayIndex.getPk()
					.getLayoutname());
			tempMetaSchLayListMap.put("layoutSeq",
					Integer.toString(schLayIndex.getLayoutseq()));
			tempMetaSchLayListMap.put("layoutType", layoutType);
			tempMetaSchLayListMap.put("layoutTypeValue", layoutTypeValue);
			tempMetaSchLayListMap.put("dbType", schLayIndex.getDbtype());
			tempMetaSchLayListMap.put("keyColValue", keyCol);
			tempMetaSchLayListMap.put("minLength",
					Integer.toString(schLayIndex.getMinlength()));
			tempMetaSchLayListMap.put("maxLength",
					Integer.toString(schLayIndex.getMaxlength()));
			tempMetaSchLayListMap.put("layXMLData", schLayIndex.getXmldata());
			tempMetaSchLayListMap.put("description", schLayIndex.getDescription());

			return_list.add(tempMetaSchLayListMap);
		}

		return compareSchemaLayout(tableUid, return_list);
	}

	private List<String> getMetaentityErrorLayout(String tableUid,
			String tableName, List<Metaentity> table) {
		List<Map<String, String>> return_list = new ArrayList<Map<String, String>>();
		// Entity counterpart of getMetatableErrorLayout. Connection settings and the database type
		// come from the first entity's instance, read from its extend-attribute XML rather than
		// from a database record.
		Metainstance db = metainstanceDao.queryMetainstanceByDBUid(table.get(0)
				.getInstanceuuid());
		if (db == null) {
			return null;
		}

		Map<String, String> map = new XMLDataUtility()
				.parseXMLDataToHashMap(db.getExtendattribute());
		// Without a jdbctype entry no metadata helper can be chosen, so the method returns null.
		String dbtype = map.get("jdbctype");
		if (dbtype == null) {
			return null;
		}

		List<Metaattribute> layoutList = getMetaentityColumnsDetail(map,
				dbtype, tableName);
		if (layoutList == null) {
			return null;
		}

		for (Metaattribute schLayIndex : layoutList) {
			// The map is filled under attribute key names (AttributeName, AttributeTypeValue,
			// PhysicalType, Key, Size), which are the keys compareMetaAttribuate reads.
			String layoutTypeValue = schLayIndex.getAttributetype();
			String layoutType = referencecodeDAO.getReferenceValue("LayoutType",
					layoutTypeValue);
			String keyCol = schLayIndex.getKey();

			Map<String, String> tempMetaSchLayListMap = new HashMap<String, String>();
			tempMetaSchLayListMap.put("AttributeName",
					schLayIndex.getAttributename());
			tempMetaSchLayListMap.put("Sequence",
					Integer.toString(schLayIndex.getId().getSequence()));
			tempMetaSchLayListMap.put("AttributeType", layoutType);
			tempMetaSchLayListMap.put("AttributeTypeValue", layoutTypeValue);
			tempMetaSchLayListMap.put("PhysicalType",
					schLayIndex.getPhysicaltype());
			tempMetaSchLayListMap.put("Key", keyCol);
			tempMetaSchLayListMap.put("Size",
					Integer.toString(schLayIndex.getSize()));
			tempMetaSchLayListMap.put("ExtendAttribute",
					schLayIndex.getExtendattribute());
			tempMetaSchLayListMap.put("description", schLayIndex.getDescription());

			return_list.add(tempMetaSchLayListMap);

		}

		return compareMetaAttribuate(tableUid, return_list);
	}

	@Override
	public Map<String, Object> getErrorLayoutAndDetail(String tableUid,
			String tableName) {
		boolean isMetamanDB = false;
		// Makes the same table-or-entity choice as getErrorLayout. It returns stored and live
		// column details side by side instead of a list of mismatches, and returns null in the
		// same cases.
		List<Metatable> table = tableDao.queryMetatableByTableUid(tableUid);
		List<Metaentity> metaentity = null;
		if (table == null || table.size() == 0) {
			metaentity = metaentityDao
					.queryMetaentityByTableUid(tableUid);
			if (metaentity == null || metaentity.size() == 0) {
				return null;
			}
			isMetamanDB = true;
		}

		if (isMetamanDB) {
			return getMetaentityErrorLayoutAndDetail(tableUid, tableName,
					metaentity);
		} else {
			return getMetatableErrorLayoutAndDetail(tableUid, tableName, table);
		}
	}

	private Map<String, Object> getMetatableErrorLayoutAndDetail(
			String tableUid, String tableName, List<Metatable> table) {
		List<Map<String, String>> return_list = new ArrayList<Map<String, String>>();
		// Builds the same live-column maps as getMetatableErrorLayout, but hands them to
		// getSchemaLayoutDetail instead of the comparison.
		Metadatabase db = dbDao.queryMetadatabaseByDBUid(table.get(0)
				.getMetadatabaseuid());
		if (db == null) {
			return null;
		}

		String dbtype = db.getDatabasetype();
		if (dbtype == null) {
			return null;
		}

		List<Metatablelayout> layoutList = getColumnsDetail(db.getXmldata(),
				dbtype, tableName);
		if (layoutList == null) {
			return null;
		}

		for (Metatablelayout schLayIndex : layoutList) {
			String layoutTypeValue = schLayIndex.getLayouttype();
			String layoutType = referencecodeDAO.getReferenceValue("LayoutType",
					layoutTypeValue);

			String keyCol = schLayIndex.getKeycol();

			Map<String, String> tempMetaSchLayListMap = new HashMap<String, String>();
			tempMetaSchLayListMap.put("layoutName", schLayIndex.getPk()
					.getLayoutname());
			tempMetaSchLayListMap.put("layoutSeq",
					Integer.toString(schLayIndex.getLayoutseq()));
			tempMetaSchLayListMap.put("layoutType", layoutType);
			tempMetaSchLayListMap.put("layoutTypeValue", layoutTypeValue);
			tempMetaSchLayListMap.put("dbType", schLayIndex.getDbtype());
			tempMetaSchLayListMap.put("keyColValue", keyCol);
			tempMetaSchLayListMap.put("minLength",
					Integer.toString(schLayIndex.getMinlength()));
			tempMetaSchLayListMap.put("maxLength",
					Integer.toString(schLayIndex.getMaxlength()));
			tempMetaSchLayListMap.put("layXMLData", schLayIndex.getXmldata());
			tempMetaSchLayListMap.put("description", schLayIndex.getDescription());

			return_list.add(tempMetaSchLayListMap);
		}

		return getSchemaLayoutDetail(tableUid, return_list);
	}

	private Map<String, Object> getMetaentityErrorLayoutAndDetail(
			String tableUid, String tableName, List<Metaentity> table) {
		List<Map<String, String>> return_list = new ArrayList<Map<String, String>>();
		// Builds the same live-attribute maps as getMetaentityErrorLayout, but hands them to
		// getMetaAttribuateDetail.
		Metainstance db = metainstanceDao.queryMetainstanceByDBUid(table.get(0)
				.getInstanceuuid());
		if (db == null) {
			return null;
		}

		Map<String, String> map = new XMLDataUtility()
				.parseXMLDataToHashMap(db.getExtendattribute());
		String dbtype = map.get("jdbctype");
		if (dbtype == null) {
			return null;
		}

		List<Metaattribute> layoutList = getMetaentityColumnsDetail(map,
				dbtype, tableName);
		if (layoutList == null) {
			return null;
		}

		for (Metaattribute schLayIndex : layoutList) {
			String layoutTypeValue = schLayIndex.getAttributetype();
			String layoutType = referencecodeDAO.getReferenceValue("LayoutType",
					layoutTypeValue);
			String keyCol = schLayIndex.getKey();

			Map<String, String> tempMetaSchLayListMap = new HashMap<String, String>();
			tempMetaSchLayListMap.put("AttributeName",
					schLayIndex.getAttributename());
			tempMetaSchLayListMap.put("Sequence",
					Integer.toString(schLayIndex.getId().getSequence()));
			tempMetaSchLayListMap.put("AttributeType", layoutType);
			tempMetaSchLayListMap.put("AttributeTypeValue", layoutTypeValue);
			tempMetaSchLayListMap.put("PhysicalType",
					schLayIndex.getPhysicaltype());
			tempMetaSchLayListMap.put("Key", keyCol);
			tempMetaSchLayListMap.put("Size",
					Integer.toString(schLayIndex.getSize()));
			tempMetaSchLayListMap.put("ExtendAttribute",
					schLayIndex.getExtendattribute());
			tempMetaSchLayListMap.put("description", schLayIndex.getDescription());

			return_list.add(tempMetaSchLayListMap);

		}

		return getMetaAttribuateDetail(tableUid, return_list);
	}

	private List<Metatablelayout> getColumnsDetail(String xmlData,
			String dbtype, String tableName) {
		// Reads the live columns of tableName through a JDBC connection built from the XML
		// settings. The catalog entry is passed as both the catalog and the schema argument. The
		// finally block closes the connection whether the loop returns normally or throws.
		Map<String, String> map = new XMLDataUtility()
				.parseXMLDataToHashMap(xmlData);
		String driverClass = map.get("driverclass");
		String url = map.get("url");
		String username = map.get("username");
		String password = map.get("password");
		// The stored password is decrypted before it is used to connect.
		password = Crypto.getDecryptString(password);
		String schema = map.get("catalog");
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection(driverClass, url, username,
					password);
		} catch (Exception e1) {		
			// 當找不到對應的詳細屬性時,不進行這一步驟
			return null;
		}

		try {
		// The metadata helper is chosen from the database type and the driver class. It needs the
		// open connection set before any metadata query.
		IJDBCMetadata metadata = JDBCTypeEnum
				.getJdbcMetadataInstance(dbtype, driverClass);
		metadata.setConnection(con);
		List<Metatablelayout> retList = new ArrayList<Metatablelayout>();
		List<Map<String, Object>> columnList = metadata.getMetaColumns(schema,
				schema, tableName);
		// Primary key names are fetched once; each column's key flag is a membership test against
		// this list.
		List<String> keyList = metadata.getPrimaryKeys(schema, schema,
				tableName);
		for (Map<String, Object> column : columnList) {
			String columnName = (String) column.get("COLUMN_NAME");
			String typeName = (String) column.get("TYPE_NAME");
			Integer seq = (Integer) column.get("ORDINAL_POSITION");
			Integer nullable = (Integer) column.get("NULLABLE");
			
			// COLUMN_SIZE may arrive as a String or an Integer. Any other type, null included,
			// leaves the size at 0. Example: "20" becomes 20.
			Integer columnSize = 0;
			Object objSize = column.get("COLUMN_SIZE");
			if(objSize instanceof String){
				columnSize = Integer.valueOf((String)objSize);
			}else if(objSize instanceof Integer){
				columnSize = (Integer)objSize;
			}
			
			// DECIMAL_DIGITS is passed on as is and may be null. NULLABLE, by contrast, is turned
			// into a string below and so must be present.
			Integer decimalDigits = (Integer) column.get("DECIMAL_DIGITS");
			String layoutType = metadata.getColumnTypeInUI(typeName);
			String dbType = metadata.getColumnTypeInDB(typeName, columnSize,
					decimalDigits);
			// When the helper is a JDBCMetaOracle, its overload that also takes the table and
			// column name replaces the generic DB type.
			if (metadata instanceof JDBCMetaOracle) {
				JDBCMetaOracle oracleMeta = (JDBCMetaOracle) metadata;
				dbType = oracleMeta.getColumnTypeInDB(typeName, columnSize,
						decimalDigits, tableName, columnName);
			}

			Metatablelayout columns = new Metatablelayout();
			MetatablelayoutPK columnsId = new MetatablelayoutPK();
			// The key flag is "1" for a primary key column and "0" otherwise. Min length is fixed
			// at 0 and max length is the column size. These string forms are what
			// compareSchemaLayout matches against the stored values.
			columns.setLayoutseq(seq);
			columns.setKeycol(keyList.contains(columnName) ? "1" : "0");
			columnsId.setLayoutname(columnName);
			columns.setPk(columnsId);
			columns.setDbtype(dbType);
			columns.setLayouttype(layoutType);
			columns.setMinlength(0);
			columns.setMaxlength(columnSize);
			columns.setNullable(nullable.toString());
			columns.setXmldata("");
			columns.setDescription("");
			columns.setScale(decimalDigits);
			columns.setFixedlength(metadata.isFixedLength(dbType) ? "1" : "0");
			retList.add(columns);
		}
		return retList;
		} finally {
			ConnectionUtil.closeConnection(con);
		}
	}

	private List<Metaattribute> getMetaentityColumnsDetail(
			Map<String, String> map, String dbtype, String tableName) {
		// Entity counterpart of getColumnsDetail. It takes an already parsed settings map and
		// passes its schema entry, not catalog, as both the catalog and the schema argument.
		String driverClass = map.get("driverclass");
		String url = map.get("url");
		String username = map.get("username");
		String password = map.get("password");
		password = Crypto.getDecryptString(password);
		String schema = map.get("schema");
		Connection con = null;
		try {
			con = ConnectionUtil.getConnection(driverClass, url, username,
					password);
		} catch (Exception e1) {	
			// 當找不到對應的詳細屬性時,不進行這一步驟
			return null;
		}

		try {
		IJDBCMetadata metadata = JDBCTypeEnum
				.getJdbcMetadataInstance(dbtype, driverClass);
		metadata.setConnection(con);
		List<Metaattribute> retList = new ArrayList<Metaattribute>();
		List<Map<String, Object>> columnList = metadata.getMetaColumns(schema,
				schema, tableName);
		List<String> keyList = metadata.getPrimaryKeys(schema, schema,
				tableName);
		for (Map<String, Object> column : columnList) {
			String columnName = (String) column.get("COLUMN_NAME");
			String typeName = (String) column.get("TYPE_NAME");
			Integer seq = (Integer) column.get("ORDINAL_POSITION");
			Integer nullable = (Integer) column.get("NULLABLE");
			
			Integer columnSize = 0;
			Object objSize = column.get("COLUMN_SIZE");
			if(objSize instanceof String){
				columnSize = Integer.valueOf((String)objSize);
			}else if(objSize instanceof Integer){
				columnSize = (Integer)objSize;
			}
			
			Integer decimalDigits = (Integer) column.get("DECIMAL_DIGITS");
			String layoutType = metadata.getColumnTypeInUI(typeName);
			String dbType = metadata.getColumnTypeInDB(typeName, columnSize,
					decimalDigits);
			if (metadata instanceof JDBCMetaOracle) {
				JDBCMetaOracle oracleMeta = (JDBCMetaOracle) metadata;
				dbType = oracleMeta.getColumnTypeInDB(typeName, columnSize,
						decimalDigits, tableName, columnName);
			}

			// Fills a Metaattribute instead of a layout: the column size goes into size, decimal
			// digits into decimaldigit, and there is no min or max length.
			Metaattribute columns = new Metaattribute();
			MetaattributePK columnsId = new MetaattributePK();
			columnsId.setSequence(seq);
			columns.setKey(keyList.contains(columnName) ? "1" : "0");
			columns.setAttributename(columnName);
			columns.setId(columnsId);
			columns.setPhysicaltype(dbType);
			columns.setAttributetype(layoutType);
			columns.setSize(columnSize);
			columns.setNullable(nullable.toString());
			columns.setDescription("");
			columns.setDecimaldigit(decimalDigits);
			columns.setFixedlength(metadata.isFixedLength(dbType) ? "1" : "0");
			retList.add(columns);
		}
		return retList;
		} finally {
			ConnectionUtil.closeConnection(con);
		}
	}

	private List<String> compareSchemaLayout(String tableUid,
			List<Map<String, String>> remoteSchLayout) {
		// A null stored list gives null, while an empty stored list gives an empty result.
		List<Metatablelayout> localSchLayout = relationDao
				.queyMetaTableLayoutByTableUid(tableUid);
		if (localSchLayout == null) {
			// can't query database layout information.
			return null;
		}

		List<String> errorField = new ArrayList<String>();

		for (Metatablelayout index : localSchLayout) {
			String importKeyCol = index.getKeycol();
			String importLayoutName = index.getPk().getLayoutname();
			String importLayoutType = index.getLayouttype();
			String importDBType = index.getDbtype();
			String importMinLength = String.valueOf(index.getMinlength());
			String importMaxLength = String.valueOf(index.getMaxlength());

			boolean compareFlag = false;
			// A stored column matches only if some live column agrees, as strings, on key flag,
			// name, layout type code, DB type, min length and max length. Example: stored max
			// length 20 against live "30" puts that column name in the result. Live columns
			// missing from the stored layout are never reported.
			for (int j = 0; j < remoteSchLayout.size(); j++) {
				Map<String, String> remoteSchLayForm = remoteSchLayout.get(j);
				String remoteKeyCol = remoteSchLayForm.get("keyColValue");
				String remoteLayoutName = remoteSchLayForm.get("layoutName");
				String remoteLayoutType = remoteSchLayForm
						.get("layoutTypeValue");
				String remoteDBType = remoteSchLayForm.get("dbType");
				String remoteMinLength = remoteSchLayForm.get("minLength");
				String remoteMaxLength = remoteSchLayForm.get("maxLength");

				if ((importKeyCol.equals(remoteKeyCol))
						&& (importLayoutName.equals(remoteLayoutName))
						&& (importLayoutType.equals(remoteLayoutType))
						&& (importDBType.equals(remoteDBType))
						&& (importMinLength.equals(remoteMinLength))
						&& (importMaxLength.equals(remoteMaxLength))) {
					compareFlag = true;
					break;
				}
			}

			if (!compareFlag) {
				errorField.add(importLayoutName);
			}
		}

		return errorField;
	}

	private List<String> compareMetaAttribuate(String tableUid,
			List<Map<String, String>> remoteSchLayout) {
		List<Metaattribute> localSchLayout = relationDao
				.queyMetaAttributeByTableUid(tableUid);
		// A null stored list gives null, which callers see the same way as a database that cannot
		// be reached.
		if (localSchLayout == null) {
			// can't query database layout information.
			return null;
		}

		List<String> errorField = new ArrayList<String>();

		for (Metaattribute index : localSchLayout) {
			String importKeyCol = index.getKey();
			String importLayoutName = index.getAttributename();
			String importLayoutType = index.getAttributetype();
			String importDBType = index.getPhysicaltype();
			String importMinLength = String.valueOf(index.getSize());

			boolean compareFlag = false;
			// Same rule as compareSchemaLayout, over key flag, name, attribute type code, physical
			// type and size. Results follow the order of the stored attributes.
			for (int j = 0; j < remoteSchLayout.size(); j++) {
				Map<String, String> remoteSchLayForm = remoteSchLayout.get(j);
				String remoteKeyCol = remoteSchLayForm.get("Key");
				String remoteLayoutName = remoteSchLayForm.get("AttributeName");
				String remoteLayoutType = remoteSchLayForm
						.get("AttributeTypeValue");
				String remoteDBType = remoteSchLayForm.get("PhysicalType");
				String remoteMinLength = remoteSchLayForm.get("Size");


				if ((importKeyCol.equals(remoteKeyCol))
						&& (importLayoutName.equals(remoteLayoutName))
						&& (importLayoutType.equals(remoteLayoutType))
						&& (importDBType.equals(remoteDBType))
						&& (importMinLength.equals(remoteMinLength))) {
					compareFlag = true;
					break;
				}
			}

			if (!compareFlag) {
				errorField.add(importLayoutName);
			}
		}

		return errorField;
	}

	private Map<String, Object> getSchemaLayoutDetail(String tableUid,
			List<Map<String, String>> remoteSchLayout) {
		// Lists stored and live columns without comparing them. Both sides use the keys KeyCol,
		// LayoutName, LayoutType, DBType, MinLength and MaxLength so callers can line them up.
		// LayoutType carries the raw type code on both sides, not the reference value.
		List<Metatablelayout> localSchLayout = relationDao
				.queyMetaTableLayoutByTableUid(tableUid);
		if (localSchLayout == null) {
			// can't query database layout information.
			return null;
		}

		Map<String, Object> allFieldsDetailMap = new HashMap<String, Object>();
		List<Object> localFieldDetailList = new ArrayList<Object>();
		List<Object> remoteFieldDetailList = new ArrayList<Object>();

		for (Metatablelayout index : localSchLayout) {
			String importKeyCol = index.getKeycol();
			String importLayoutName = index.getPk().getLayoutname();
			String importLayoutType = index.getLayouttype();
			String importDBType = index.getDbtype();
			String importMinLength = String.valueOf(index.getMinlength());
			String importMaxLength = String.valueOf(index.getMaxlength());

			Map<String, String> localFieldDetail = new HashMap<String, String>();
			localFieldDetail.put("KeyCol", importKeyCol);
			localFieldDetail.put("LayoutName", importLayoutName);
			localFieldDetail.put("LayoutType", importLayoutType);
			localFieldDetail.put("DBType", importDBType);
			localFieldDetail.put("MinLength", importMinLength);
			localFieldDetail.put("MaxLength", importMaxLength);
			localFieldDetailList.add(localFieldDetail);
		}

		for (int j = 0; j < remoteSchLayout.size(); j++) {
			Map<String, String> remoteSchLayForm = remoteSchLayout.get(j);
			String remoteKeyCol = remoteSchLayForm.get("keyColValue");
			String remoteLayoutName = remoteSchLayForm.get("layoutName");
			String remoteLayoutType = remoteSchLayForm.get("layoutTypeValue");
			String remoteDBType = remoteSchLayForm.get("dbType");
			String remoteMinLength = remoteSchLayForm.get("minLength");
			String remoteMaxLength = remoteSchLayForm.get("maxLength");

			Map<String, String> remoteFieldDetail = new HashMap<String, String>();
			remoteFieldDetail.put("KeyCol", remoteKeyCol);
			remoteFieldDetail.put("LayoutName", remoteLayoutName);
			remoteFieldDetail.put("LayoutType", remoteLayoutType);
			remoteFieldDetail.put("DBType", remoteDBType);
			remoteFieldDetail.put("MinLength", remoteMinLength);
			remoteFieldDetail.put("MaxLength", remoteMaxLength);
			remoteFieldDetailList.add(remoteFieldDetail);
		}

		allFieldsDetailMap.put("Local", localFieldDetailList);
		allFieldsDetailMap.put("Remote", remoteFieldDetailList);
		// IsMetaman false tells the caller to read the layout key set above.
		allFieldsDetailMap.put("IsMetaman", false);

		return allFieldsDetailMap;
	}

	private Map<String, Object> getMetaAttribuateDetail(String tableUid,
			List<Map<String, String>> remoteSchLayout) {
		// Entity counterpart of getSchemaLayoutDetail. Both sides share the keys Key,
		// AttributeName, AttributeType, PhysicalType and Size.
		List<Metaattribute> localSchLayout = relationDao
				.queyMetaAttributeByTableUid(tableUid);
		if (localSchLayout == null) {
			// can't query database layout information.
			return null;
		}

		Map<String, Object> allFieldsDetailMap = new HashMap<String, Object>();
		List<Object> localFieldDetailList = new ArrayList<Object>();
		List<Object> remoteFieldDetailList = new ArrayList<Object>();

		for (Metaattribute index : localSchLayout) {
			String importKeyCol = index.getKey();
			String importLayoutName = index.getAttributename();
			String importLayoutType = index.getAttributetype();
			String importDBType = index.getPhysicaltype();
			String importMaxLength = String.valueOf(index.getSize());

			Map<String, String> localFieldDetail = new HashMap<String, String>();
			localFieldDetail.put("Key", importKeyCol);
			localFieldDetail.put("AttributeName", importLayoutName);
			localFieldDetail.put("AttributeType", importLayoutType);
			localFieldDetail.put("PhysicalType", importDBType);
			localFieldDetail.put("Size", importMaxLength);
			localFieldDetailList.add(localFieldDetail);
		}

		for (int j = 0; j < remoteSchLayout.size(); j++) {
			Map<String, String> remoteSchLayForm = remoteSchLayout.get(j);
			String remoteKeyCol = remoteSchLayForm.get("Key");
			String remoteLayoutName = remoteSchLayForm.get("AttributeName");
			String remoteLayoutType = remoteSchLayForm.get("AttributeTypeValue");
			String remoteDBType = remoteSchLayForm.get("PhysicalType");
			String remoteMaxLength = remoteSchLayForm.get("Size");

			Map<String, String> remoteFieldDetail = new HashMap<String, String>();
			remoteFieldDetail.put("Key", remoteKeyCol);
			remoteFieldDetail.put("AttributeName", remoteLayoutName);
			remoteFieldDetail.put("AttributeType", remoteLayoutType);
			remoteFieldDetail.put("PhysicalType", remoteDBType);
			remoteFieldDetail.put("Size", remoteMaxLength);
			remoteFieldDetailList.add(remoteFieldDetail);
		}

		allFieldsDetailMap.put("Local", localFieldDetailList);
		allFieldsDetailMap.put("Remote", remoteFieldDetailList);
		// IsMetaman true tells the caller to read the attribute key set, not the layout one.
		allFieldsDetailMap.put("IsMetaman", true);

		return allFieldsDetailMap;
	}
}
