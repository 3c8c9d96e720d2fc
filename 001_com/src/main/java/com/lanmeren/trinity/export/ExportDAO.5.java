package com.lanmeren.trinity.export;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBDAGMap;
import com.lanmeren.trinity.db.IDBDAGMapVersion;
import com.lanmeren.trinity.db.IDBFlowMap;
import com.lanmeren.trinity.db.IDBFlowMapVersion;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobDAGVersion;
import com.lanmeren.trinity.db.IDBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBJobFlowVersion;
import com.lanmeren.trinity.db.IDBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.IDBJobStreamVersion;
import com.lanmeren.trinity.db.IDBJobTargetMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBDAGMap;
import com.lanmeren.trinity.db.impl.DBDAGMapVersion;
import com.lanmeren.trinity.db.impl.DBFlowMap;
import com.lanmeren.trinity.db.impl.DBFlowMapVersion;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobDAGVersion;
import com.lanmeren.trinity.db.impl.DBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBJobFlowVersion;
import com.lanmeren.trinity.db.impl.DBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBJobStreamVersion;
import com.lanmeren.trinity.db.impl.DBJobTargetMetaTableVersion;
import com.lanmeren.trinity.export.vo.ColumnVO;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds export tables (TableVO) for jobs, flows and DAGs from the database, and gathers name maps
 * for every job, flow or DAG uid those tables refer to. The maps and domainUid keep growing across
 * calls on one instance; nothing here clears them.
 */
public class ExportDAO {
	private Connection conn;
	
	private Map<String, String> fullNameMap = new HashMap<String, String>();
	private Map<String, String> jobBusEntityNameMap = new HashMap<String, String>();
	private Map<String, String> jobCategoryNameMap = new HashMap<String, String>();
	private Map<String, String> jobNameMap = new HashMap<String, String>();
	
	private Set<String> jobDepUidSet = new HashSet<String>();
	private Set<String> jobStreamUidSet = new HashSet<String>();
	
	/**
	 * Set by each getFlow, getVersionFlow, getDAG or getVersionDAG call, so it holds the DomainUID
	 * of whichever of these ran last.
	 */
	private String domainUid;
	
	public TableVO getJobStreamVersion(String jobVersionUid, String jobUid)
			throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

		IDBJobStreamVersion dbJobStreamVersion = new DBJobStreamVersion();
		dbJobStreamVersion.getRecords(conn, null, null, records, jobVersionUid);

		TableVO table = new TableVO();
		table.setTableName("JobStream");

		for (Map<String, Object> record : records) {
			String streamJobUid = (String) record.get("StreamJobUID");
			// Only streams whose StreamJobUID was added to jobStreamUidSet are exported; if the
			// set is empty, the table has no rows.
			if (!jobStreamUidSet.contains(streamJobUid)) {
				continue;
			}

			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobStreamVersion.COLUMN_NAMES.length; i++) {
				// The version row uid is dropped, and JobVersionUID is written as JobUID with the
				// caller's job uid, so the exported row points at the job rather than at one of
				// its versions.
				if ("JobStreamVersionUID".equals(IDBJobStreamVersion.COLUMN_NAMES[i])) {
				} else if ("JobVersionUID".equals(IDBJobStreamVersion.COLUMN_NAMES[i])) {
					row.addColumn(new ColumnVO("JobUID", jobUid));
				} else {
					row.addColumn(new ColumnVO(
							IDBJobStreamVersion.COLUMN_NAMES[i],
							record.get(IDBJobStreamVersion.COLUMN_NAMES[i])));
				}
				// The job lookup runs first. The flow lookup returns early for any uid that is
				// already a key, so a uid resolved as a job is never renamed as a flow.
				if ("StreamJobUID".equals(IDBJobStreamVersion.COLUMN_NAMES[i])) {
					initNameMapByUid((String)record.get(IDBJobStreamVersion.COLUMN_NAMES[i]));
					//if the UID is not found in the job table, try it as a flow
					initNameMapByFlowUid((String)record.get(IDBJobStreamVersion.COLUMN_NAMES[i]));
					//if the UID is neither a job nor a flow, try it as a DAG
					initNameMapByDAGUid((String)record.get(IDBJobStreamVersion.COLUMN_NAMES[i]));
				}
			}
			table.addRow(row);
		}
		return table;
	}

	
	public TableVO getJobDependencyRuleVersion(String jobVersionUid, String jobUid)
			throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		
		IDBJobDependencyRuleVersion dbJobDependencyRuleVersion = new DBJobDependencyRuleVersion();
		dbJobDependencyRuleVersion.getRecords(conn, null, null, records, jobVersionUid);
		
		TableVO table = new TableVO();
		table.setTableName("JobDependencyRule");
		
		for (Map<String, Object> record : records) {
			String depJobUID = (String) record.get("DepJobUID");
			// Rules on jobs missing from jobDepUidSet are left out of the export altogether, not
			// just their names.
			if (!jobDepUidSet.contains(depJobUID)) {
				continue;
			}
			
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobDependencyRuleVersion.COLUMN_NAMES.length; i++) {
				// Same remapping as the stream table: no version uid column, and JobVersionUID
				// becomes JobUID.
				if ("JobDepRuleVersionUID".equals(IDBJobDependencyRuleVersion.COLUMN_NAMES[i])) {					
				} else if ("JobVersionUID".equals(IDBJobDependencyRuleVersion.COLUMN_NAMES[i])) {
					row.addColumn(new ColumnVO("JobUID", jobUid));
				} else {
					row.addColumn(new ColumnVO(
							IDBJobDependencyRuleVersion.COLUMN_NAMES[i],
							record.get(IDBJobDependencyRuleVersion.COLUMN_NAMES[i])));
				}			
				if ("DepJobUID".equals(IDBJobDependencyRuleVersion.COLUMN_NAMES[i])) {
					initNameMapByUid((String)record.get(IDBJobDependencyRuleVersion.COLUMN_NAMES[i]));					
				}
			}
			table.addRow(row);
		}
		return table;
	}
	

	public TableVO getJobSourceTableVersion(String jobVersionUid, String jobUid)
			throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

		IDBJobSourceMetaTableVersion dbJobSourceMetaTableVersion = new DBJobSourceMetaTableVersion();
		dbJobSourceMetaTableVersion.getRecords(conn, null, null, records, jobVersionUid);

		TableVO table = new TableVO();
		table.setTableName("JobSourceMetaTable");

		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobSourceMetaTableVersion.COLUMN_NAMES.length; i++) {
				// Column order follows COLUMN_NAMES. A column missing from the record is still
				// written, with a null value.
				if ("JobSRCMetaTableVersionUID".equals(IDBJobSourceMetaTableVersion.COLUMN_NAMES[i])) {
				} else if ("JobVersionUID".equals(IDBJobSourceMetaTableVersion.COLUMN_NAMES[i])) {
					row.addColumn(new ColumnVO("JobUID", jobUid));
				} else {
					row.addColumn(new ColumnVO(
							IDBJobSourceMetaTableVersion.COLUMN_NAMES[i],
							record.get(IDBJobSourceMetaTableVersion.COLUMN_NAMES[i])));
				}
			}
			table.addRow(row);
		}
		return table;
	}

	public TableVO getJobTargetTableVersion(String jobVersionUid, String jobUid)
			throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

		IDBJobTargetMetaTableVersion dbJobTargetMetaTableVersion = new DBJobTargetMetaTableVersion();
		dbJobTargetMetaTableVersion.getRecords(conn, null, null, records, jobVersionUid);

		TableVO table = new TableVO();
		table.setTableName("JobTargetMetaTable");

		for (Map<String, Object> record : records) {
			RowVO row = new RowVO();
			for (int i = 0; i < IDBJobTargetMetaTableVersion.COLUMN_NAMES.length; i++) {
				if ("JobTARMetaTableVersionUID".equals(IDBJobTargetMetaTableVersion.COLUMN_NAMES[i])) {
				} else if ("JobVersionUID".equals(IDBJobTargetMetaTableVersion.COLUMN_NAMES[i])) {
					row.addColumn(new ColumnVO("JobUID", jobUid));
				} else {
					row.addColumn(new ColumnVO(
							IDBJobTargetMetaTableVersion.COLUMN_NAMES[i],
							record.get(IDBJobTargetMetaTableVersion.COLUMN_NAMES[i])));
				}
			}
			table.addRow(row);
		}
		return table;
	}


	public TableVO getFlow(String flowUid)
			throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		
		IDBJobFlow dbFlow = new DBJobFlow();
		// The row is built from COLUMN_NAMES whether or not the lookup found a record, so a
		// missing flow gives a row of null values.
		dbFlow.getRecord(conn, flowUid, record);
		
		TableVO table = new TableVO();
		table.setTableName("JobFlow");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobFlow.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBJobFlow.COLUMN_NAMES[i],
					record.get(IDBJobFlow.COLUMN_NAMES[i])));
			if ("DomainUID".equals(IDBJobFlow.COLUMN_NAMES[i])) {
				domainUid =(String) record.get(IDBJobFlow.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// set flow full name
		String flowName = (String) record.get("FlowName");
		String cateUid = (String) record.get("CategoryUID");
		// The record map is reused for the category lookup, so flow fields have to be read before
		// this clear.
		record.clear();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
		String busName = (String) record.get("BusEntityName");
		String cateName = (String) record.get("CategoryName");

		// Key is the flow uid, value is "bus::category::name", for example
		// "Sales::Daily::LoadOrders". If the category lookup finds nothing, Java string
		// concatenation puts "null" in those parts.
		fullNameMap.put(flowUid, busName + "::" + cateName
				+ "::" + flowName);	
		return table;
	}


	public TableVO getFlowMap(String flowUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBFlowMap dbFlowMap = new DBFlowMap();
		dbFlowMap.getRecord(conn, flowUid, record);
		
		String xmldata = null;
		
		TableVO table = new TableVO();
		table.setTableName("JobFlowMap");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBFlowMap.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBFlowMap.COLUMN_NAMES[i],
					record.get(IDBFlowMap.COLUMN_NAMES[i])));
			
			if ("FlowMap".equals(IDBFlowMap.COLUMN_NAMES[i])) {
				xmldata = (String) record.get(IDBFlowMap.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// parse xmldata to get jobs name
		parseFlowMapJobNameMap(xmldata);
		
		return table;
	}
	
	public TableVO getVersionFlow(String flowVersionUid)
			throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		
		IDBJobFlowVersion dbJobFlowVersion = new DBJobFlowVersion();
		dbJobFlowVersion.getRecord(conn, flowVersionUid, record);
		// The flow uid comes from the version record and keys fullNameMap, so a versioned flow and
		// its current flow share one entry.
		String flowUid = (String) record.get("JobFlowUID");
		
		TableVO table = new TableVO();
		table.setTableName("JobFlow");

		RowVO row = new RowVO();
		// The version record is read through the JobFlow column list, so the exported row has the
		// same shape as one from getFlow.
		for (int i = 0; i < IDBJobFlow.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBJobFlow.COLUMN_NAMES[i],
					record.get(IDBJobFlow.COLUMN_NAMES[i])));
			if ("DomainUID".equals(IDBJobFlow.COLUMN_NAMES[i])) {
				domainUid =(String) record.get(IDBJobFlow.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// set flow full name
		String flowName = (String) record.get("FlowName");
		String cateUid = (String) record.get("CategoryUID");
		record.clear();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
		String busName = (String) record.get("BusEntityName");
		String cateName = (String) record.get("CategoryName");

		fullNameMap.put(flowUid, busName + "::" + cateName
				+ "::" + flowName);	

		return table;
	}
	
	public TableVO getFlowMapVersion(String flowVersionUid, String flowUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBFlowMapVersion dbFlowMapVersion = new DBFlowMapVersion();
		dbFlowMapVersion.getRecordForVC(conn, null, null, record, flowVersionUid);
		
		String xmldata = null;
		
		TableVO table = new TableVO();
		table.setTableName("JobFlowMap");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBFlowMapVersion.COLUMN_NAMES.length; i++) {
			// The version link is replaced by the caller's flow uid, so this row matches the
			// JobFlowMap layout that getFlowMap exports.
			if ("JobFlowVersionUID".equals(IDBFlowMapVersion.COLUMN_NAMES[i])) {
				row.addColumn(new ColumnVO("JobFlowUID", flowUid));
			} else {
				row.addColumn(new ColumnVO(
						IDBFlowMapVersion.COLUMN_NAMES[i],
						record.get(IDBFlowMapVersion.COLUMN_NAMES[i])));
			}
			
			if ("FlowMap".equals(IDBFlowMapVersion.COLUMN_NAMES[i])) {
				xmldata = (String) record.get(IDBFlowMapVersion.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// parse xmldata to get jobs name
		parseFlowMapJobNameMap(xmldata);
		
		return table;
	}


	private void parseFlowMapJobNameMap(String xml) {
		// A flow with no map XML adds no job names.
		if (xml == null || xml.isEmpty()) {
			return;
		}
		
		XMLDataUtility util = new XMLDataUtility();
		Document doc = util.parseXML(xml);
		
		// getElementsByTagName matches "job" elements at any depth, in document order.
		NodeList nl = doc.getElementsByTagName("job"); //$NON-NLS-1$
		int nodeLen = nl.getLength();
		for (int i = 0; i < nodeLen; i++) {
			Element node = (Element) nl.item(i);
			// Flow maps keep the job uid in "uuid"; DAG maps use "jobuid" instead.
			String jobUid = node.getAttribute("uuid");
			initNameMapByUid(jobUid);
		}
	}
	
	public TableVO getDAG(String dagUid)
			throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		
		IDBJobDAG dbDAG = new DBJobDAG();
		dbDAG.getRecord(conn, dagUid, record);
		
		TableVO table = new TableVO();
		table.setTableName("JobDAG");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobDAG.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBJobDAG.COLUMN_NAMES[i],
					record.get(IDBJobDAG.COLUMN_NAMES[i])));
			if ("DomainUID".equals(IDBJobDAG.COLUMN_NAMES[i])) {
				domainUid =(String) record.get(IDBJobDAG.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// set DAG full name
		String dagName = (String) record.get("DAGName");
		String cateUid = (String) record.get("CategoryUID");
		record.clear();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
		String busName = (String) record.get("BusEntityName");
		String cateName = (String) record.get("CategoryName");

		fullNameMap.put(dagUid, busName + "::" + cateName
				+ "::" + dagName);	
		return table;
	}

	public TableVO getDAGMap(String dagUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBDAGMap dbDAGMap = new DBDAGMap();
		dbDAGMap.getRecord(conn, dagUid, record);
		
		String xmldata = null;
		
		TableVO table = new TableVO();
		table.setTableName("JobDAGMap");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBDAGMap.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBDAGMap.COLUMN_NAMES[i],
					record.get(IDBDAGMap.COLUMN_NAMES[i])));
			
			if ("DAGMap".equals(IDBDAGMap.COLUMN_NAMES[i])) {
				xmldata = (String) record.get(IDBDAGMap.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// parse xmldata to get jobs name
		parseDAGMapJobNameMap(xmldata);
		
		return table;
	}
	
	public TableVO getVersionDAG(String dagVersionUid)
			throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		
		IDBJobDAGVersion dbJobDAGVersion = new DBJobDAGVersion();
		dbJobDAGVersion.getRecord(conn, dagVersionUid, record);
		// As with flows, the DAG uid comes from the version record, and the JobDAG column list is
		// used so the row shape matches getDAG.
		String dagUid = (String) record.get("JobDAGUID");
		
		TableVO table = new TableVO();
		table.setTableName("JobDAG");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBJobDAG.COLUMN_NAMES.length; i++) {
			row.addColumn(new ColumnVO(
					IDBJobDAG.COLUMN_NAMES[i],
					record.get(IDBJobDAG.COLUMN_NAMES[i])));
			if ("DomainUID".equals(IDBJobDAG.COLUMN_NAMES[i])) {
				domainUid =(String) record.get(IDBJobDAG.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// set DAG full name
		String dagName = (String) record.get("DAGName");
		String cateUid = (String) record.get("CategoryUID");
		record.clear();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
		dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
		String busName = (String) record.get("BusEntityName");
		String cateName = (String) record.get("CategoryName");

		fullNameMap.put(dagUid, busName + "::" + cateName
				+ "::" + dagName);	
		return table;
	}
	
	
	public TableVO getDAGMapVersion(String dagVersionUid, String dagUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBDAGMapVersion dbDAGMapVersion = new DBDAGMapVersion();
		dbDAGMapVersion.getRecordForVC(conn, null, null, record, dagVersionUid);
		
		String xmldata = null;
		
		TableVO table = new TableVO();
		table.setTableName("JobDAGMap");

		RowVO row = new RowVO();
		for (int i = 0; i < IDBDAGMapVersion.COLUMN_NAMES.length; i++) {
			// The version link is replaced by the caller's DAG uid, matching the JobDAGMap layout
			// from getDAGMap.
			if ("JobDAGVersionUID".equals(IDBDAGMapVersion.COLUMN_NAMES[i])) {
				row.addColumn(new ColumnVO("JobDAGUID", dagUid));
			} else {
				row.addColumn(new ColumnVO(
						IDBDAGMapVersion.COLUMN_NAMES[i],
						record.get(IDBDAGMapVersion.COLUMN_NAMES[i])));
			}
			
			if ("DAGMap".equals(IDBDAGMapVersion.COLUMN_NAMES[i])) {
				xmldata = (String) record.get(IDBDAGMapVersion.COLUMN_NAMES[i]);
			}
		}
		table.addRow(row);
		
		// parse xmldata to get jobs name
		parseDAGMapJobNameMap(xmldata);
		
		return table;
	}

	private void parseDAGMapJobNameMap(String xml) {
		if (xml == null || xml.isEmpty()) {
			return;
		}
		
		XMLDataUtility util = new XMLDataUtility();
		Document doc = util.parseXML(xml);
		
		NodeList nl = doc.getElementsByTagName("job"); //$NON-NLS-1$
		int nodeLen = nl.getLength();
		for (int i = 0; i < nodeLen; i++) {
			Element node = (Element) nl.item(i);
			// The attribute name differs from flow maps ("uuid"); both parsers feed the same job
			// lookup.
			String jobUid = node.getAttribute("jobuid");
			initNameMapByUid(jobUid);
		}
	}

	private void initNameMapByCategoryUid(String cateUid) {
		// Category uids are used as keys in the same maps that job uids use.
		if (jobBusEntityNameMap.containsKey(cateUid)) {
			return;
		}
		Map<String, Object> record = new HashMap<String, Object>();
		
		try {
			IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
			dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
			String busName = (String) record.get("BusEntityName");
			String cateName = (String) record.get("CategoryName");
			jobBusEntityNameMap.put(cateUid, busName);
			jobCategoryNameMap.put(cateUid, cateName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// The uid can be a Job, a Flow or a DAG;
	// here, we only check the Job table
	private void initNameMapByUid(String jobUid) {
		// Acts as a cache: a uid already named costs no further queries.
		if (jobBusEntityNameMap.containsKey(jobUid)) {
			return;
		}
		
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJob dbJob = new DBJob();
		
		try {
			dbJob.getRecord(conn, jobUid, record);
			// An empty record means the uid is not a job. The maps stay untouched, so a flow or
			// DAG lookup can still claim it.
			if (record.size() == 0) {
				// uid is NOT a job uid
				return;
			}
			
			if (jobBusEntityNameMap.get(jobUid) != null) {
				return;
			}

			String jobName = (String) record.get("JobName");
			String cateUid = (String) record.get("CategoryUID");
			// The record map is reused for the category lookup, so the job fields have to be read
			// before this clear.
			record.clear();
			IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
			dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
			String busName = (String) record.get("BusEntityName");
			String cateName = (String) record.get("CategoryName");

			// All three maps get the uid together, so once a uid is in jobBusEntityNameMap it also
			// has a category and a name, even if these are null.
			jobBusEntityNameMap.put(jobUid, busName);
			jobCategoryNameMap.put(jobUid, cateName);
			jobNameMap.put(jobUid, jobName);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void initNameMapByFlowUid(String flowUid) {
		if (jobBusEntityNameMap.containsKey(flowUid)) {
			return;
		}
		
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobFlow dbJobFlow = new DBJobFlow();
		
		try {
			dbJobFlow.getRecord(conn, flowUid, record);
			// An empty record means the uid is not a flow, and the maps stay as they were.
			if (record.size() == 0) {
				// uid is NOT a flow uid
				return;
			}
			
			if (jobBusEntityNameMap.get(flowUid) != null) {
				return;
			}

			String flowName = (String) record.get("FlowName");
			String cateUid = (String) record.get("CategoryUID");
			record.clear();
			IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();
			dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
			String busName = (String) record.get("BusEntityName");
			String cateName = (String) record.get("CategoryName");

			// A flow name goes into jobNameMap next to job names, so readers of that map cannot
			// tell a flow uid from a job uid.
			jobBusEntityNameMap.put(flowUid, busName);
			jobCategoryNameMap.put(flowUid, cateName);
			jobNameMap.put(flowUid, flowName);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
