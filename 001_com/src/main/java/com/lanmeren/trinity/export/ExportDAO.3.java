package com.lanmeren.trinity.export;

import com.lanmeren.trinity.common.util.CheckAccessRight;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBConnectionCategory;
import com.lanmeren.trinity.db.IDBConnectionRelation;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBDomainResource;
import com.lanmeren.trinity.db.IDBDomainVariable;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBFrequencyCategory;
import com.lanmeren.trinity.db.IDBFrequencyList;
import com.lanmeren.trinity.db.IDBFrequencyRelation;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBPluginlet;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBConnectionCategory;
import com.lanmeren.trinity.db.impl.DBConnectionRelation;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBDomainResource;
import com.lanmeren.trinity.db.impl.DBDomainVariable;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBFrequencyCategory;
import com.lanmeren.trinity.db.impl.DBFrequencyList;
import com.lanmeren.trinity.db.impl.DBFrequencyRelation;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBPluginlet;
import com.lanmeren.trinity.export.vo.ColumnVO;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;
import com.lanmeren.trinity.export.vo.resource.ConnectionResource;
import com.lanmeren.trinity.export.vo.resource.DomainResource;
import com.lanmeren.trinity.export.vo.resource.FileSourceResource;
import com.lanmeren.trinity.export.vo.resource.FrequencyResource;
import com.lanmeren.trinity.export.vo.resource.PluginletResource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gathers the tables to export for connections, domains, file sources, frequencies and pluginlets
 * into per-kind resource holders keyed by uid. Every database lookup goes through the conn field.
 */
public class ExportDAO {

	private Connection conn;
	/**
	 * Working calendar uids collected by initFrequency across calls. Being a set, a calendar
	 * shared by several frequencies appears once, and the whole set is passed to
	 * initWorkingCalendar each time.
	 */
	private Set<String> wcUidSet = new HashSet<String>();
    
    private ConnectionResource connectionRes = new ConnectionResource();
    private DomainResource domainRes = new DomainResource();
    private FileSourceResource filesourceRes = new FileSourceResource();
    private FrequencyResource frequencyRes = new FrequencyResource();
    private PluginletResource pluginletRes = new PluginletResource();
    
    /**
     * Returns one summary row (uid, name, MD5) per pluginlet named in the XMLData columns. Full
     * pluginlet tables are stored in pluginletRes only when the export right is granted.
     */
    public TableVO getStepDMPluginlet(List<RowVO> stepDMRows, String entityUid, 
    		CheckAccessRight accessRight) throws SQLException {
		// find pluginlets from Step Data Mapping
    	Set<String> pluginletUidList = new HashSet<String>();
    	// Uids are collected into a set first, so a pluginlet mapped by several steps is looked up
    	// only once.
    	for(RowVO row: stepDMRows) {
    		for(ColumnVO column: row.getColumns()) {
    			if("XMLData".equals(column.getName())) {
    				List<String> cList = parseDMPluginletUid(column.getValue());
    				pluginletUidList.addAll(cList);
    			}
    		}
    	}
    	IDBPluginlet dbPluginlet = new DBPluginlet();
    	// Shared by every uid in the loop; cleared at the end of each pass so that the size check
    	// for the next uid does not see the previous pluginlet's columns.
    	Map<String, Object> record = new HashMap<String, Object>();
    	TableVO retTable = new TableVO();
    	retTable.setTableName("Pluginlet");
    	for(String pluginletuid: pluginletUidList) {
    		// get Pluginlet from resource
    		if(pluginletRes.isExistUid(pluginletuid)) {
    			RowVO onlyUidRow = new RowVO();
    			onlyUidRow.addColumn(new ColumnVO("PluginletUID", pluginletuid));
    			onlyUidRow.addColumn(new ColumnVO("PluginletName", pluginletRes.getPluginletName(pluginletuid)));
    			onlyUidRow.addColumn(new ColumnVO("MD5", pluginletRes.getPluginletMD5(pluginletuid)));
    			retTable.addRow(onlyUidRow);
    			continue;
    		}
    		// get Pluginlet from database
    		List<TableVO> pluginletList = new ArrayList<TableVO>();
    		TableVO pluginletTable = new TableVO();
    		pluginletTable.setTableName("Pluginlet");
    		dbPluginlet.getRecordByUid(conn, pluginletuid, record);
    		// No record means no summary row, but relation and category tables are still collected
    		// and may be stored for this uid.
    		if(record.size() != 0) {
    			RowVO row = new RowVO();
    			for(int i=0; i<IDBPluginlet.COLUMN_NAMES.length; i++){
    				row.addColumn(new ColumnVO(IDBPluginlet.COLUMN_NAMES[i], record.get(IDBPluginlet.COLUMN_NAMES[i])));
    				// The summary row is added once, when the loop reaches the uid column. Name
    				// and MD5 are read from the record directly, so column order does not matter.
    				if ("PluginletUID".equals(IDBPluginlet.COLUMN_NAMES[i])) {
    					RowVO onlyUidRow = new RowVO();
    					onlyUidRow.addColumn(new ColumnVO(IDBPluginlet.COLUMN_NAMES[i], record.get(IDBPluginlet.COLUMN_NAMES[i])));
    					onlyUidRow.addColumn(new ColumnVO("PluginletName", record.get("PluginletName")));
    	    			onlyUidRow.addColumn(new ColumnVO("MD5", record.get("MD5")));
    					retTable.addRow(onlyUidRow);
					}
    			}
    			pluginletTable.addRow(row);
    		}
    		pluginletList.add(pluginletTable);
    		pluginletList.addAll(getPluginletRelationAndCategory(pluginletuid));
    		// add to pluginlet resource
    		if(accessRight.checkExportRight(pluginletuid))
    			pluginletRes.add(pluginletuid, pluginletList);
    		record.clear();
    	}
    	return retTable;
    }

	/**
	 * Resolves a connection alias to that connection's name and type. Global aliases are scanned
	 * first and non-global ones second, so a non-global match always wins whatever the record
	 * order. Within one pass the last match wins. On SQLException the stack trace is printed and
	 * whatever was already added is returned.
	 */
	private List<ColumnVO> getConnAliasTargetInfo(String entityUid, String alias) {
    	List<ColumnVO> retList = new ArrayList<ColumnVO>();
    	IDBObjectAlias dbAlias = new DBObjectAlias();
    	IDBConnection dbConn = new DBConnection();
    	Vector<Map<String, Object>> records = new Vector<Map<String,Object>>();
    	String targetUid = "";
    	try {
	    	// a non-global alias overrides a global one
	    	dbAlias.getConnectionRecords(conn, entityUid, records);
			for(Map<String, Object> rec: records) {
				String parentUid = (String) rec.get("parentuid");
				String aliasName = (String) rec.get("aliasname");
				String objectuid = (String) rec.get("objectuid");
				if("global".equals(parentUid.trim())) {
					if(alias.trim().equals(aliasName.trim())) {
						targetUid = objectuid;
					}
				}
			}
			for(Map<String, Object> rec: records) {
				String parentUid = (String) rec.get("parentuid");
				String aliasName = (String) rec.get("aliasname");
				String objectuid = (String) rec.get("objectuid");
				if(!"global".equals(parentUid.trim())) {
					if(alias.trim().equals(aliasName.trim())) {
						targetUid = objectuid;
					}
				}
			}
			// get the connection information by target uid
			Map<String, Object> record = new HashMap<String, Object>();
			dbConn.getRecord(conn, targetUid, record);
			String connName = (String) record.get("ConnectionName");
			String connType = (String) record.get("ConnectionType");
			retList.add(new ColumnVO("ConnectionName", connName));
			retList.add(new ColumnVO("ConnectionType", connType));	
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return retList;
    }
    
	/**
	 * Stores every uid given, even one with no record, which yields an empty Connection table plus
	 * any relation tables.
	 */
	public void exportConnection(List<String> uidList) throws SQLException{
		IDBConnection dbConnection = new DBConnection();
		Map<String, Object> record = new HashMap<String, Object>();
		for(String connUid: uidList) {
			List<TableVO> connList = new ArrayList<TableVO>();
			TableVO connTable = new TableVO();
			connTable.setTableName("Connection");
			dbConnection.getRecord(conn, connUid, record);
			if(record.size() != 0) {
				RowVO row = new RowVO();
				for(int i=0; i<IDBConnection.COLUMN_NAMES.length; i++){
					row.addColumn(new ColumnVO(IDBConnection.COLUMN_NAMES[i], 
																record.get(IDBConnection.COLUMN_NAMES[i])));
					if("ConnectionUID".equals(IDBConnection.COLUMN_NAMES[i])) {
					}
				}
				connTable.addRow(row);
			}
			connList.add(connTable);
			connList.addAll(getConnectionRelationAndCategory(connUid));
			connectionRes.add(connUid, connList);
			// Needed so that the size check for the next uid does not see this record.
			record.clear();
		}
	}
	
	/**
	 * Frequencies go first because initFrequency adds their calendar uids to wcUidSet. The
	 * explicit calendar list is merged in afterwards, and all calendars are initialised in one
	 * call.
	 */
	public void exportFrequency(List<String> uidList, List<String> wcUidList) throws SQLException {
		for(String freqUid: uidList) {
			initFrequency(freqUid);
		}
		this.wcUidSet.addAll(wcUidList);
		initWorkingCalendar(this.wcUidSet);
	}
    
	/**
	 * The relation lookup fills a single record. When one exists, its category table follows the
	 * relation table in the returned list.
	 */
	private List<TableVO> getConnectionRelationAndCategory(String connUid) throws SQLException {
		List<TableVO> retList = new ArrayList<TableVO>();
		Map<String, Object> record = new HashMap<String, Object>();
		IDBConnectionRelation dbConnectionRelation = new DBConnectionRelation();
		dbConnectionRelation.getRecordsByConnUid(conn, connUid, record);
		if(record.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("ConnectionRelation");
			RowVO dvRow = new RowVO();
			for(int i=0; i<IDBConnectionRelation.COLUMN_NAMES.length; i++){
				dvRow.addColumn(new ColumnVO(IDBConnectionRelation.COLUMN_NAMES[i], 
												record.get(IDBConnectionRelation.COLUMN_NAMES[i])));
			}
			table.addRow(dvRow);
			retList.add(table);
			String connCateUid = (String) record.get("ConnCategoryUID");
			retList.add(getConnectionCategory(connCateUid));
		}
		return retList;
	}

	/**
	 * A row is built even when no category record is found; its columns then hold whatever the map
	 * returns for missing keys.
	 */
	private TableVO getConnectionCategory(String connCateUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBConnectionCategory dbConnectionCategory = new DBConnectionCategory();
		dbConnectionCategory.getRecord(conn, connCateUid, record);
		TableVO table = new TableVO();
		table.setTableName("ConnectionCategory");
		RowVO row = new RowVO();
		for(int i=0; i<IDBConnectionCategory.COLUMN_NAMES.length; i++){
			row.addColumn(new ColumnVO(IDBConnectionCategory.COLUMN_NAMES[i], 
											record.get(IDBConnectionCategory.COLUMN_NAMES[i])));
		}
		table.addRow(row);
		return table;
	}
	
	/**
	 * Takes the text of every connectionuid element anywhere in the document and skips empty ones.
	 * Duplicates are kept. Null or empty input gives an empty list.
	 */
	private List<String> parseDMConnectionUid(String xmldata) {
		List<String> retList = new ArrayList<>();
		if(xmldata != null && !xmldata.isEmpty()) {
			XMLDataUtility xmlData = new XMLDataUtility();
			Document doc = xmlData.parseXML(xmldata);
			NodeList nl = doc.getElementsByTagName("connectionuid");
			for(int i=0; i<nl.getLength(); i++){
				Node connNode = nl.item(i);
				String connUid = connNode.getTextContent();
				if(!connUid.isEmpty()) { // connectionuid is optional
					retList.add(connUid);
				}
			}
			return retList;
		} else {
			return retList;
		}
	}
	
	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so the empty check covers
	 * both an absent and a blank connectionuid.
	 */
	private List<String> parseDMPluginletConnectionUid(String xmldata) {
		List<String> retList = new ArrayList<>();
		if(xmldata != null && !xmldata.isEmpty()) {
			XMLDataUtility xmlData = new XMLDataUtility();
			Document doc = xmlData.parseXML(xmldata);
			NodeList nl = doc.getElementsByTagName("conn");
			for(int i=0; i<nl.getLength(); i++){
				Element connNode = (Element) nl.item(i);
				String connUid = connNode.getAttribute("connectionuid");
				if(!connUid.isEmpty()) { // connectionuid is optional
					retList.add(connUid);
				}
			}
			return retList;
		} else {
			return retList;
		}
	}
	
	/**
	 * The result follows the order of nameAry. A uid found under two keys is listed twice.
	 */
	private List<String> parseStepConnectionUid(String xmldata) {
		List<String> retList = new ArrayList<>();
		XMLDataUtility xmlData = new XMLDataUtility();
		Map<String, String> map = xmlData.parseXMLDataToHashMap(xmldata);
		String[] nameAry = {"sourceconnectionuid", "targetconnectionuid",
				"mailServer", "runasconnectionuid", "jdbcconnectionuid", "mailconnectionuid", "ftpconnectionuid"};
		for(String name: nameAry) {
			String conn = map.get(name);
			if(conn != null && !conn.isEmpty()) {
				retList.add(conn);
			}
		}
		return retList;
	}

	/**
	 * Collects the uuid attribute of every pluginlet element. A missing attribute reads as empty
	 * and is skipped.
	 */
	private List<String> parseDMPluginletUid(String xmldata) {
		List<String> retList = new ArrayList<>();
		if(xmldata != null && !xmldata.isEmpty()) {
			XMLDataUtility xmlData = new XMLDataUtility();
			Document doc = xmlData.parseXML(xmldata);
			NodeList nl = doc.getElementsByTagName("pluginlet");
			for(int i=0; i<nl.getLength(); i++){
				Element pluginletEle = (Element) nl.item(i);
				String pluginUid = pluginletEle.getAttribute("uuid");
				if(!pluginUid.isEmpty()) { // uuid is optional
					retList.add(pluginUid);
				}
			}
			return retList;
		} else {
			return retList;
		}
	}
    
    /**
     * Only the first row of the job table is read. Blank values, values starting with "$" and the
     * DomainUID column are skipped. Calendars are initialised after the loop, so those of every
     * frequency found are included.
     */
    public void initResource(TableVO jobTable) throws SQLException {
    	List<ColumnVO> cList = ((RowVO) jobTable.getRow().get(0)).getColumns();
    	for(ColumnVO col: cList) {
    		String name = col.getName();
    		String value = col.getValue();
    		if(value == null || value.trim().isEmpty() ||
    				value.startsWith("$") || "DomainUID".equals(name)) {
				// skip empty values, variables and the domain
			} else if("FrequencyUID".equals(name)) {
				initFrequency(value);
			} else if("FileSourceUID".equals(name)) {
				initFileSource(value);
			}
    	}
    	initWorkingCalendar(this.wcUidSet);
    }
    
    /**
     * Tables are added in the order Domain, DomainVariable, DomainResource. A uid already in the
     * resource is not fetched again.
     */
    public void initDomain(String domainUid) throws SQLException {
		// check resource
		if(domainRes.isExistUid(domainUid)) {
			return;
		}
		List<TableVO> tableList = new ArrayList<TableVO>();
    	Map<String, Object> dRecord = new HashMap<>();
		IDBDomain dbDomain = new DBDomain();
		dbDomain.getRecord(conn, domainUid, dRecord);
		TableVO domainTable = new TableVO();
		domainTable.setTableName("Domain");
		RowVO dRow = new RowVO();
		for(int i=0; i<IDBDomain.COLUMN_NAMES.length; i++){
			dRow.addColumn(new ColumnVO(IDBDomain.COLUMN_NAMES[i], 
											dRecord.get(IDBDomain.COLUMN_NAMES[i])));
		}
		domainTable.addRow(dRow);
		tableList.add(domainTable);
		tableList.add(getDomainVariable(domainUid));
		tableList.add(getDomainResource(domainUid));
		domainRes.add(domainUid, tableList);
    }
    
    /**
     * One row per variable record; with no records the table has only its name.
     */
    public TableVO getDomainVariable(String domainUid) throws SQLException {
		Vector<Map<String, Object>> dvRecords = new Vector<Map<String,Object>>();
		IDBDomainVariable dbDomainVariable = new DBDomainVariable();
		dbDomainVariable.getRecordsByUID(conn, domainUid, dvRecords);
		TableVO dvTable = new TableVO();
		dvTable.setTableName("DomainVariable");
		for(Map<String, Object> dvRecord: dvRecords) {
			RowVO dvRow = new RowVO();
			for(int i=0; i<IDBDomainVariable.COLUMN_NAMES.length; i++){
				dvRow.addColumn(new ColumnVO(IDBDomainVariable.COLUMN_NAMES[i], 
												dvRecord.get(IDBDomainVariable.COLUMN_NAMES[i])));
			}
			dvTable.addRow(dvRow);
		}
    	return dvTable;
    }
    
    public TableVO getDomainResource(String domainUid) throws SQLException {
		Vector<Map<String, Object>> drRecords = new Vector<Map<String,Object>>();
		IDBDomainResource dbDomainResource = new DBDomainResource();
		dbDomainResource.getRecords(conn, domainUid, drRecords);
		TableVO drTable = new TableVO();
		drTable.setTableName("DomainResource");
		for(Map<String, Object> drRecord: drRecords) {
			RowVO dvRow = new RowVO();
			for(int i=0; i<IDBDomainResource.COLUMN_NAMES.length; i++){
				dvRow.addColumn(new ColumnVO(IDBDomainResource.COLUMN_NAMES[i], 
												drRecord.get(IDBDomainResource.COLUMN_NAMES[i])));
			}
			drTable.addRow(dvRow);
		}
    	return drTable;
    }
    
    /**
     * Tables are added in the order Frequency, FrequencyList, then relation and category. A
     * frequency already in the resource returns early, but its calendar uid stays in wcUidSet from
     * the first call.
     */
    public void initFrequency(String freqUid) throws SQLException {
		// check resource
		if(frequencyRes.isExistUid(freqUid)) {
			return;
		}
		List<TableVO> tableList = new ArrayList<TableVO>();
		Map<String, Object> record = new HashMap<>();
		IDBFrequency dbFrequency = new DBFrequency();
		dbFrequency.getRecord(conn, freqUid, record);
		TableVO table = new TableVO();
		table.setTableName("Frequency");
		RowVO row = new RowVO();
		for(int i=0; i<IDBFrequency.COLUMN_NAMES.length; i++){
			row.addColumn(new ColumnVO(IDBFrequency.COLUMN_NAMES[i], 
											record.get(IDBFrequency.COLUMN_NAMES[i])));
		}
		table.addRow(row);
		tableList.add(table);
		tableList.add(getFrequencyList(freqUid));
		tableList.addAll(getFrequencyRelationAndCategory(freqUid));
		// collect the working calendar used by this frequency
		if("1".equals(record.get("ByWCalendar"))) {
			String wcUid = (String) record.get("WCalendarUID");
			this.wcUidSet.add(wcUid);
		}
		frequencyRes.add(freqUid, tableList);
    }
    
    public TableVO getFrequencyList(String freqUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String,Object>>();
		IDBFrequencyList dbFrequencyList = new DBFrequencyList();
		dbFrequencyList.getRecordsByUid(conn, freqUid, records);
		TableVO drTable = new TableVO();
		drTable.setTableName("FrequencyList");
		for(Map<String, Object> record: records) {
			RowVO dvRow = new RowVO();
			for(int i=0; i<IDBFrequencyList.COLUMN_NAMES.length; i++){
				dvRow.addColumn(new ColumnVO(IDBFrequencyList.COLUMN_NAMES[i], 
												record.get(IDBFrequencyList.COLUMN_NAMES[i])));
			}
			drTable.addRow(dvRow);
		}
    	return drTable;
    }

	private List<TableVO> getFrequencyRelationAndCategory(String freqUid) throws SQLException {
		List<TableVO> retList = new ArrayList<TableVO>();
		Map<String, Object> record = new HashMap<String, Object>();
		IDBFrequencyRelation dbFrequencyRelation = new DBFrequencyRelation();
		dbFrequencyRelation.getRecordsByFqUid(conn, freqUid, record);
		if(record.size() != 0) {
			TableVO table = new TableVO();
			table.setTableName("FrequencyRelation");
			RowVO dvRow = new RowVO();
			for(int i=0; i<IDBFrequencyRelation.COLUMN_NAMES.length; i++){
				dvRow.addColumn(new ColumnVO(IDBFrequencyRelation.COLUMN_NAMES[i], 
												record.get(IDBFrequencyRelation.COLUMN_NAMES[i])));
			}
			table.addRow(dvRow);
			retList.add(table);
			String freqCateUid = (String) record.get("FreqCategoryUID");
			retList.add(getFrequencyCategory(freqCateUid));
		}
		return retList;
	}

	private TableVO getFrequencyCategory(String fqCategoryUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBFrequencyCategory dbFrequencyCategory = new DBFrequencyCategory();
		// This lookup takes the map before the uid, unlike the other getRecord calls here.
		dbFrequencyCategory.getRecord(conn, record, fqCategoryUid);
		TableVO table = new TableVO();
		table.setTableName("FrequencyCategory");
		RowVO row = new RowVO();
		for(int i=0; i<IDBFrequencyCategory.COLUMN_NAMES.length; i++){
			row.addColumn(new ColumnVO(IDBFrequencyCategory.COLUMN_NAMES[i], 
											record.get(IDBFrequencyCategory.COLUMN_NAMES[i])));
		}
		table.addRow(row);
		return table;
	}
	
	/**
	 * Besides the FileSource table, the FTP connection named in XMLData is added to connectionRes.
	 */
	public void initFileSource(String fsUid) throws SQLException {
		// check resource
		if(filesourceRes.isExistUid(fsUid)) {
			return;
		}
		List<TableVO> tableList = new ArrayList<TableVO>();
		Map<String, Object> record = new HashMap<>();
		IDBFileSource dbFileSource = new DBFileSource();
		dbFileSource.getRecordAllColumn(conn, fsUid, record);
		TableVO table = new TableVO();
		table.setTableName("FileSource");
		RowVO row = new RowVO();
		for(int i=0; i<IDBFileSource.ALL_COLUMN_NAMES.length; i++){
			row.addColumn(new ColumnVO(IDBFileSource.ALL_COLUMN_NAMES[i], 
											record.get(IDBFileSource.ALL_COLUMN_NAMES[i])));
			if("XMLData".equals(IDBFileSource.ALL_COLUMN_NAMES[i])) {
				String xmldata = (String) record.get(IDBFileSource.ALL_COLUMN_NAMES[i]);
				// ftpconnectionuid
				XMLDataUtility xmlData = new XMLDataUtility();
				Map<String, String> map = xmlData.parseXMLDataToHashMap(xmldata);
				String fConn = map.get("ftpconnectionuid");
				if(fConn != null && !fConn.isEmpty()) {
					// A connection already in the resource is not fetched again, so one shared by
					// several file sources is read once.
					if(!connectionRes.isExistUid(fConn)) {
						IDBConnection dbConnection = new DBConnection();
						List<TableVO> connList = new ArrayList<TableVO>();
						TableVO connTable = new TableVO();
						connTable.setTableName("Connection");
						dbConnection.getRecord(conn, fConn, record);
						RowVO conRow = new RowVO();
						for(int j=0; j<IDBConnection.COLUMN_NAMES.length; j++){
							conRow.addColumn(new ColumnVO(IDBConnection.COLUMN_NAMES[j], 
															record.get(IDBConnection.COLUMN_NAMES[j])));
						}
						connTable.addRow(conRow);
						connList.add(connTable);
						connList.addAll(getConnectionRelationAndCategory(fConn));
						connectionRes.add(fConn, connList);
						record.clear();
					}
				}
			}
		}
		table.addRow(row);
		tableList.add(table);
		tableList.addAll(getFilesourceRelationAndCategory(fsUid));
		filesourceRes.add(fsUid, tableList);
	}

}
