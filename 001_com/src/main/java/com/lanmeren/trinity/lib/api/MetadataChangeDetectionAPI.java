/*
 * Finds the job steps whose stored reader column metadata no longer matches a metadata table's
 * current column layout, and rewrites those steps' XML to match. initialData fills two connection
 * lookup maps. getChangedSteps then walks the relations that start at the table, parses each
 * step's XML and compares every reader's columns with the layout. It records the steps, the plugin
 * column maps and the plugin database types in instance fields. updateChangedSteps reads those
 * fields for the steps the caller selected and has getChangeDMXML rebuild each changed reader's
 * and writer's column-meta from the layout; the rebuilt XML is written back through the step DM
 * table. The calls must run in that order on one instance: without initialData the database types
 * resolve to null, and without getChangedSteps every selected step is skipped. None of the maps is
 * ever cleared, so entries from earlier calls stay in place and are overwritten by key.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBBusEntity;
import com.lanmeren.trinity.lib.db.IDBBusEntityCategory;
import com.lanmeren.trinity.lib.db.IDBConnection;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobCategory;
import com.lanmeren.trinity.lib.db.IDBJobStep;
import com.lanmeren.trinity.lib.db.IDBJobStepDM;
import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayout;
import com.lanmeren.trinity.lib.db.IDBMetarelation;
import com.lanmeren.trinity.lib.db.IDBMetarelationmapping;
import com.lanmeren.trinity.lib.db.IDBObjectAlias;
import com.lanmeren.trinity.lib.db.impl.DBBusEntity;
import com.lanmeren.trinity.lib.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.lib.db.impl.DBConnection;
import com.lanmeren.trinity.lib.db.impl.DBJob;
import com.lanmeren.trinity.lib.db.impl.DBJobCategory;
import com.lanmeren.trinity.lib.db.impl.DBJobStep;
import com.lanmeren.trinity.lib.db.impl.DBJobStepDM;
import com.lanmeren.trinity.lib.db.impl.DBMetaTable;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.lib.db.impl.DBMetarelation;
import com.lanmeren.trinity.lib.db.impl.DBMetarelationmapping;
import com.lanmeren.trinity.lib.db.impl.DBObjectAlias;
import com.lanmeren.trinity.lib.model.ChangePlugin;
import com.lanmeren.trinity.lib.model.ChangeTable;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.DatabaseDB2Impl;
import com.lanmeren.trinity.lib.util.DatabaseGenericImpl;
import com.lanmeren.trinity.lib.util.DatabaseMSAccessImpl;
import com.lanmeren.trinity.lib.util.DatabaseMySQLImpl;
import com.lanmeren.trinity.lib.util.DatabaseNetezzaImpl;
import com.lanmeren.trinity.lib.util.DatabaseOracleImpl;
import com.lanmeren.trinity.lib.util.DatabasePostgreSQLImpl;
import com.lanmeren.trinity.lib.util.DatabaseSQLServerImpl;
import com.lanmeren.trinity.lib.util.DatabaseTeradataImpl;
import com.lanmeren.trinity.lib.util.DatabaseVerticaImpl;
import com.lanmeren.trinity.lib.util.IDBTypeMapping;
import com.lanmeren.trinity.lib.util.MetaColumnTypeEnum;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetadataChangeDetectionDTO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public class MetadataChangeDetectionAPI {
	/**
	 * Step uid to the step map built by getStepByTableUid. getChangedSteps stores every step whose
	 * XML parsed, whether or not it differs; updateChangedSteps skips any selected step that has
	 * no entry here.
	 */
	private Map<String, Map<String, Object>> stepUidMap = new HashMap<String, Map<String, Object>>();  
	/**
	 * Key is the step uid joined directly to the plugin uid; value maps each column name to that
	 * column's XML attributes. It holds only readers that differ from the layout, plus every
	 * writer of a step that has such a reader.
	 */
	private Map<String, Map<String, Map<String,String>>> pluginMap = new LinkedHashMap<String, Map<String, Map<String,String>>>();  
	/**
	 * Plugin uid to the database type of its connection. It is keyed by plugin uid alone, so a
	 * later step that uses the same plugin uid overwrites the earlier value.
	 */
	private Map<String, String> pluginDbTypeMap = new HashMap<String, String>();
	/**
	 * Connection uid to the value of that connection's jdbc_dbType prop, filled by initialData and
	 * read by getPluginConnectionDbType.
	 */
	private Map<String, String> connectionDbType = new HashMap<String, String>();
	/**
	 * Alias name to object uid. It resolves a plugin's connectionuid when that value starts with
	 * "$".
	 */
	private Map<String, String> connectionAliasMap = new HashMap<String, String>();

	/**
	 * Loads both connection lookup maps through one connection of its own, which the finally block
	 * closes. Entries are added or overwritten by key and are never removed.
	 */
	public void initialData() throws SQLException{
		Connection conn=null;
		try {
			IDBConnection dbCon = new DBConnection();
			IDBObjectAlias dbAlias = new DBObjectAlias();
			conn=ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> conRecords = new Vector<>();
			// Fills conRecords with the connection records of type "J". Each record supplies a
			// ConnectionUID and its XMLData.
			dbCon.getRecordsByType(conn, "J", conRecords);
			
			SAXBuilder builder = new SAXBuilder();
			// External general entities, external parameter entities and external DTD loading are
			// all switched off, so parsing never reads anything outside the string. The same
			// builder is reused for every record.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = null;
			for (Map<String, Object> conRecord : conRecords) {
				String conUid = (String)conRecord.get("ConnectionUID");
				String xmldata = (String)conRecord.get("XMLData");
			    try {
			    	doc = builder.build(new InputSource(new StringReader(xmldata)));
			    } catch (JDOMException | IOException e) {
			    	// One unparsable connection aborts the whole load, so the alias map is not
			    	// filled either. The connection is still closed in finally.
			    	throw new JCSRuntimeException(e);
				}
			    Element root = doc.getRootElement();
			    // Only direct "prop" children of the root are examined. For example, prop
			    // name="jdbc_dbType" value="Oracle" stores "Oracle" under this connection's uid. A
			    // connection with no such prop gets no entry, so lookups for it return null.
			    List<Element> propList = root.getChildren("prop");
			    for (Element propEle : propList) {
			    	String attrName = propEle.getAttributeValue("name");
					if ("jdbc_dbType".equals(attrName)) {
						String attrValue = propEle.getAttributeValue("value");
			    		// If a connection has several jdbc_dbType props, the last one wins.
			    		connectionDbType.put(conUid, attrValue);
			    	}
			    }
			}
			Vector<Map<String, Object>> conAliasRecords = new Vector<>();
			// When two alias records share a name, the later objectuid overwrites the earlier one.
			dbAlias.getAllConnectionRecords(conn, conAliasRecords);
			for (Map<String, Object> conAliasRecord : conAliasRecords) {
				String name = (String)conAliasRecord.get("aliasname");
				String uid = (String)conAliasRecord.get("objectuid");
				connectionAliasMap.put(name, uid);
			}
			
		}finally {
			// Exceptions from close are ignored so that they cannot replace an exception already
			// thrown in the try block.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	/**
	 * Returns one DTO for each step that has at least one reader whose columns differ from the
	 * table's layout. Along the way it fills stepUidMap, pluginMap and pluginDbTypeMap, which
	 * updateChangedSteps needs later.
	 */
	public List<MetadataChangeDetectionDTO> getChangedSteps(String tableUid) throws SQLException {
		List<MetadataChangeDetectionDTO> stepsDto = new ArrayList<>();
		Connection conn=null;
		try {
			// Only null is rejected; an empty string passes through to the queries. The throw
			// happens before any connection is opened.
			if (null == tableUid) {
				throw new JCSRuntimeException("Table Uid can not be empty!");
			}
			IDBJobStep dbStep = new DBJobStep();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			conn=ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> tableColumnVector = new Vector<>();
			// Current column layout of the table. Each record carries LayoutName, LayoutType,
			// MinLength, MaxLength, KeyCol, and optionally Scale and FixedLength.
			dbLayout.getRecords(conn, tableUid, tableColumnVector);

			// This call can also delete relation rows that belong to steps which no longer exist.
			List<Map<String,Object>> stepList = getStepByTableUid(conn, tableUid);
			
			// Sorting by JobFullName groups the result by job. Collections.sort is stable, so
			// steps of the same job keep their relation order.
			Collections.sort(stepList, new Mycomparator());
			
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = null;
			
			for (Map<String,Object> stepMap : stepList) {
				String step_name = (String)stepMap.get("StepFullName");
				String job_name = (String)stepMap.get("JobFullName");
				String type = (String)stepMap.get("Type");
				String stepuid = (String)stepMap.get("StepUid");
				String xml = (String)stepMap.get("XmlData");
		    
				// Reset on every step so that a failed parse cannot leave the previous step's
				// document in place.
				doc = null;
			    try {
			    	doc = builder.build(new InputSource(new StringReader(xml)));
			    } catch (Exception e) {
				}
			    // A step whose XML fails to parse, for any exception, is skipped silently. It is
			    // not stored in stepUidMap, so it can never be updated later either.
			    if (doc == null) {
			    	continue;
			    }
			    // getStepByTableUid always puts exactly one reader uid in the reader list; the
			    // writer list may be empty.
			    List<String> readerList = (List<String>)stepMap.get("Reader");
			    List<String> writerList = (List<String>)stepMap.get("Writer");

			    boolean hasDiff = false;
			    //check reader changes
			    for (String readerPluginUid : readerList) {
				    //check reader change's plugin in the Meta table column records 
			    	Map<String, Map<String,String>> readerPluginColumn = getReaderPluginColumn(readerPluginUid, doc);
			    	// The database type is recorded for every reader, including readers that show
			    	// no difference.
			    	String dbType = getPluginConnectionDbType(readerPluginUid,doc);
			    	pluginDbTypeMap.put(readerPluginUid, dbType);
			    	// If any reader differs, hasDiff becomes true. The loop does not stop there,
			    	// because every differing reader must also get its own pluginMap entry.
			    	boolean b = checkReaderColumnDiff(readerPluginColumn, tableColumnVector);
			    	if (b) {
			    		pluginMap.put(stepuid+readerPluginUid, readerPluginColumn);
			    		hasDiff = true;
			    	}
			    } 
			    
			    // Writers are not compared with the layout at all. All of them are recorded
			    // whenever some reader of the same step differs, so their column-meta is rebuilt
			    // as well.
			    if (hasDiff) {
			    	//has Reader changes, check whether writer have to change.
			    	for (String writerPluginUid : writerList) {
			    		Map<String, Map<String,String>> writerPluginColumn = getWriterPluginColumn(writerPluginUid, doc);
				    	String dbType = getPluginConnectionDbType(writerPluginUid,doc);
				    	pluginDbTypeMap.put(writerPluginUid, dbType);
				    	pluginMap.put(stepuid+writerPluginUid, writerPluginColumn);
			    	}
			    }

			    // Stored even when nothing differs. updateChangedSteps only uses entries whose
			    // step the caller selects.
			    stepUidMap.put(stepuid, stepMap); 
			    
			    if (hasDiff) {
				    MetadataChangeDetectionDTO stepDto = new MetadataChangeDetectionDTO();
				    stepDto.stepuid = stepuid;
				    stepDto.step_full_name = step_name;
				    stepDto.step_plugin_type = type;
	
				    Map<String, Object> stepRecord = new HashMap<>();
				    // The job uid is read with a separate step query, while the job name comes
				    // from the map built earlier.
				    dbStep.getRecord(conn, stepuid, stepRecord);
				    String jobuid = (String)stepRecord.get("JobUID");
				    stepDto.jobuid = jobuid;
				    stepDto.job_full_name = job_name;
				    stepsDto.add(stepDto);
			    }
		    }
		}finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return stepsDto;
	}
	
	/**
	 * Builds a ChangeTable for each selected step found in stepUidMap, turns those into new DM XML
	 * and writes each one. The result lists only the steps whose update reported at least one
	 * affected row.
	 */
	public List<MetadataChangeDetectionDTO> updateChangedSteps(String tableUid, List<MetadataChangeDetectionDTO> selectedStepsDto) throws SQLException {
		List<MetadataChangeDetectionDTO> stepsDto = new ArrayList<>();

		Connection conn=null;
		try {
			// A null or empty selection is rejected before any connection is opened.
			if (null == selectedStepsDto || selectedStepsDto.size() < 1) {
				throw new JCSRuntimeException("Metadata Change Detection List can not be empty!");
			}
			List<ChangeTable> list = new ArrayList<>();
			for (MetadataChangeDetectionDTO stepDto : selectedStepsDto) {
				Map<String, Object> stepMap = stepUidMap.get(stepDto.stepuid);
				// A selection that the last getChangedSteps call did not store, for example a step
				// from another table or another instance, is skipped silently.
				if (null == stepMap) {
					continue;
				}
				ChangeTable ct = new ChangeTable();
				ct.setStepuid(stepDto.stepuid);
				List<String> readerList = (List<String>)stepMap.get("Reader");
				List<String> writerList = (List<String>)stepMap.get("Writer");
				Map<String, String> writerTableMap = (Map<String, String>)stepMap.get("WriterTableMap");
				// Writer uid to reader uid. getChangeDMXML uses it to find the source database
				// type for each writer.
				Map<String, String> pluginMapping = (Map<String, String>)stepMap.get("PluginMapping");
				ct.setPluginMapping(pluginMapping);

				Map<String, ChangePlugin> readerChangeMap = new  LinkedHashMap<>();
				Map<String, ChangePlugin> writerchangeMap = new  LinkedHashMap<>();

				for (String readerPluginUid : readerList) {
					// Only readers that differed have a pluginMap entry, so unchanged readers are
					// left out of the reader map and keep their XML as it is.
					Map<String, Map<String,String>> columnMeta = pluginMap.get(stepDto.stepuid + readerPluginUid);
					if (columnMeta != null) {
						ChangePlugin cp = new ChangePlugin();
						cp.setPluginUid(readerPluginUid);
						cp.setTableUid(tableUid);
						cp.setColumnMeta(columnMeta);
						String dbType = pluginDbTypeMap.get(readerPluginUid);
						cp.setDbType(dbType);
						
						readerChangeMap.put(readerPluginUid, cp);
					}
				} 
				
				for (String writerPluginUid : writerList) {
					Map<String, Map<String,String>> columnMeta = pluginMap.get(stepDto.stepuid + writerPluginUid);
					if (columnMeta != null) {
						ChangePlugin cp = new ChangePlugin();
						cp.setPluginUid(writerPluginUid);
						// A writer's own target table is used when getStepByTableUid recorded one.
						// For example, writer W1 mapped to table X gets X, while a writer with no
						// mapping falls back to the table that was checked.
						String tUid = writerTableMap.get(writerPluginUid);
						if (tUid != null && !tUid.isEmpty()) {
							cp.setTableUid(tUid);
						} else {
							cp.setTableUid(tableUid);
						}
						
						cp.setColumnMeta(columnMeta);
						String dbType = pluginDbTypeMap.get(writerPluginUid);
						cp.setDbType(dbType);

						writerchangeMap.put(writerPluginUid, cp);
					}
				} 
				ct.setReaderMap(readerChangeMap);
				ct.setWriterMap(writerchangeMap);
				
				list.add(ct);
			}
			
			IDBJobStepDM dbDM = new DBJobStepDM();
			IDBJobStep dbStep = new DBJobStep();
			// Opened only after the change list is built. getChangeDMXML opens a second connection
			// of its own, so two connections are held at the same time.
			conn=ConnectionUtil.getConnection();
			// All new XML is built before any update. A parse failure for any step therefore
			// aborts the whole batch with nothing written.
			List<Map<String, Object>> updateDMRecords = getChangeDMXML(list);
			for (Map<String, Object> updateDMRecord : updateDMRecords) {
				String stepuid = (String) updateDMRecord.get("StepUID");
				// A return of zero means no row was updated, and that step is left out of the
				// result.
				int i = dbDM.update(conn, updateDMRecord);
				if (i > 0) {
				    MetadataChangeDetectionDTO stepDto = new MetadataChangeDetectionDTO();
				    stepDto.stepuid = stepuid;
				    // Names are looked up again in the database rather than copied from the
				    // caller's DTOs.
				    stepDto.step_full_name = getJobStepFullNameByStepUid(conn, stepuid);
	
				    Map<String, Object> stepRecord = new HashMap<>();
				    dbStep.getRecord(conn, stepuid, stepRecord);
				    String jobuid = (String)stepRecord.get("JobUID");
				    stepDto.jobuid = jobuid;
				    stepDto.job_full_name = getJobFullNameByStepUid(conn, stepuid);
				    stepsDto.add(stepDto);
				}
			}
		}finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return stepsDto;
	}
	
	/**
	 * Returns the distinct uids of existing meta tables that appear as source or target in the
	 * relations of the job's steps, in the order they are first seen.
	 */
	public List<String> getTableUidByJobUid(String jobuid) throws SQLException {
		List<String> uids = new ArrayList<>();
		Connection conn=null;
		try {
			// A null or empty uid is rejected before any connection is opened, and an unknown job
			// uid right after it is opened.
			if (null == jobuid || jobuid.isEmpty()){
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}
			IDBJob dbJob = new DBJob();
			IDBJobStep dbStep = new DBJobStep();
			IDBMetarelation dbRel = new DBMetarelation();
			IDBMetaTable dbTable = new DBMetaTable();
			
			conn=ConnectionUtil.getConnection();
			boolean jobUidExist = dbJob.isJobUidExisting(conn, jobuid);
			if (!jobUidExist){
				throw new JCSRuntimeException("Job Uid does not exist!");
			}
			
			Vector<Map<String, Object>> stepRecords = new Vector<>();
			Vector<Map<String, Object>> relRecords = new Vector<>();
			dbStep.getRecords(conn, jobuid, stepRecords);
			
			for (Map<String, Object> stepRecord : stepRecords) {
				String stepuid = (String)stepRecord.get("StepUID");
				// Relations are requested for this step with "T" passed as both type arguments.
				// The source and target types are still tested one by one below.
				dbRel.getRecordsByStepUidAndTypes(conn, stepuid, "T", "T", relRecords);
				for (Map<String, Object> relRecord : relRecords) {
					String sourcetype = (String)relRecord.get("sourcetype");
					String targettype = (String)relRecord.get("targettype");
					// Each side is handled on its own. For example, source A that exists and
					// target B that does not adds only A. The contains check keeps a table that is
					// reached through several relations from being listed twice.
					if (sourcetype.equals("T")) {
						String sourceuid = (String)relRecord.get("sourceuid");
						boolean isExisting = dbTable.isUidExisting(conn, sourceuid);
						if (isExisting && !uids.contains(sourceuid)) {
							uids.add(sourceuid);
						}
					}
					if (targettype.equals("T")) {
						String targetuid = (String)relRecord.get("targetuid");
						boolean isExisting = dbTable.isUidExisting(conn, targetuid);
						if (isExisting && !uids.contains(targetuid)) {
							uids.add(targetuid);
						}
					}
				}
			}
		}finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return uids;
	}

	
	/**
	 * For each ChangeTable, reads the step's DM XML, empties the column-meta of each changed
	 * reader and writer, and refills it from the table's current layout. The document is then
	 * serialized and returned as StepUID and XMLData records. Nothing is written to the database
	 * here; the caller performs the updates.
	 */
	private List<Map<String, Object>> getChangeDMXML(List<ChangeTable> cts) throws SQLException {
		List<Map<String, Object>> updateDMRecords = new ArrayList<>();

		Connection conn=null;
		try {
			IDBJobStepDM dbDM = new DBJobStepDM();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			conn=ConnectionUtil.getConnection();
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			for (ChangeTable ct : cts) {
				String stepuid = ct.getStepuid();
				Map<String, ChangePlugin> readerMap = ct.getReaderMap();
				Map<String, ChangePlugin> writerMap = ct.getWriterMap();
				Map<String, String> writer_reader_mapping = ct.getPluginMapping();
				ByteArrayInputStream in=null;
				Map<String, Object> dmRecord = new HashMap<>();
				dbDM.getRecord(conn, stepuid, dmRecord);
				String dmXml = (String)dmRecord.get("XMLData");
				// Trimmed before parsing because an XML declaration must come first in the
				// document, and leading whitespace makes the parse fail.
				dmXml = dmXml.trim();
				Document doc;
			    try {
			    	in = new ByteArrayInputStream(dmXml.getBytes("UTF-8"));
			    	doc = builder.build(in);
			    } catch (JDOMException | IOException e) {
			    	// One unparsable step throws and abandons every record built so far.
			    	throw new JCSRuntimeException(e);
				}
				
			    Element rootElm = doc.getRootElement();
			    Map<String, Boolean> reader_SqlStatementMap = new HashMap<>();
			    List<String> reader_queueList = new ArrayList<>();
			    Map<String, String> writer_queueMap = new HashMap<>();

			    // Collects three things from the wrapper: readers that have a non-empty
			    // SQL_SELECT_STATEMENT, those readers' queue ids, and each writer's queue id.
			    // These choose how the columns are rebuilt below.
			    getReaderSqlStatementMap(rootElm, reader_SqlStatementMap, reader_queueList, writer_queueMap);
			    
				List<Element> readers = rootElm.getChildren("reader");
				for (Element reader : readers) {
					String id = reader.getAttributeValue("id");
					// Only readers present in readerMap, which are those whose columns differed,
					// are rewritten; the others are left untouched.
					ChangePlugin rChangerPlugin = readerMap.get(id);
				
					if (rChangerPlugin != null) {
						Element column_meta = reader.getChild("column-meta");
						// Removes all of the old column elements, so the list below is a complete
						// replacement rather than a merge.
						column_meta.removeContent(); //remove previous children
		
						String tableuid = rChangerPlugin.getTableUid();
						Map<String, Map<String, String>> colInfo = rChangerPlugin.getColumnMeta();
						Vector<Map<String, Object>> layoutRecords = new Vector<>();
						dbLayout.getRecords(conn, tableuid, layoutRecords);
						// Readers with a SQL statement keep the plugin's own column list, order
						// and ids, and layout values override them where the name matches. Other
						// readers get only the columns found in both the layout and the plugin, in
						// layout order.
						if (reader_SqlStatementMap.get(id) != null && reader_SqlStatementMap.get(id) == true) {
							Map<String, Map<String, Object>> layoutRecordsMap = getLayoutRecordsMap(layoutRecords);
							if (colInfo != null) {
								Iterator<String> itr = colInfo.keySet().iterator();
		
								while (itr.hasNext()) {
									String colName = itr.next();
									Map<String, Object> layoutRecord = layoutRecordsMap.get(colName);
									String layoutType = "";
									String min = "";
									String max = "";
									String scale = "0";
									String pk = "false";
									String fixedlength = "0";
									Map<String, String> info = colInfo.get(colName);

									// A column missing from the layout keeps the attributes read
									// from the old XML, which getReaderPluginColumn had already
									// defaulted.
									if (layoutRecord != null) { //found the same column name
										layoutType = MetaColumnTypeEnum.getTypeName((String) layoutRecord.get("LayoutType"));
										min = "" + (Integer) layoutRecord.get("MinLength");
										max = "" + (Integer) layoutRecord.get("MaxLength");
										
										String keyValue = (String) layoutRecord.get("KeyCol");
										pk = "false";
										// KeyCol "1" becomes "true"; any other value becomes
										// "false".
										if (keyValue.equals("1")) {
											pk = "true";
										}
										scale = "0";
										if (layoutRecord.get("Scale") != null) {
											scale = "" + (Integer) layoutRecord.get("Scale");
										}
										fixedlength = "0";
										if (layoutRecord.get("FixedLength") != null) {
											fixedlength = (String) layoutRecord.get("FixedLength");
										}
										// FixedLength "1", after trimming, becomes "true". Any
										// other value, or a missing one (which starts as "0"),
										// becomes "false".
										if (fixedlength.trim().equals("1")) {
											fixedlength = "true";
										} else {
											fixedlength = "false";
										}
									} else {
										layoutType = info.get("type");
										min = info.get("min");
										max = info.get("max");
										scale = info.get("scale");
										pk = info.get("key");
										fixedlength=info.get("fixedlength");										
									}
									
									// In this branch the id is copied from the old XML, so the ids
									// stay as the plugin numbered them.
									String index = info.get("id");
									String informat = info.get("informat");
									if (informat == null) {
										informat = "";
									}
									String outformat = info.get("outformat");
									if (outformat == null) {
										outformat = "";
									}
									String trim = info.get("trim");
									if (trim == null) {
										trim = "";
									}
			
									Element colNameElm = new Element("column");
									colNameElm.setAttribute("id", index);
									colNameElm.setAttribute("type", StrUtil.outputXMLText(layoutType));
									colNameElm.setAttribute("name", StrUtil.outputXMLText(colName));
									colNameElm.setAttribute("min", min);
									colNameElm.setAttribute("max", max);
									colNameElm.setAttribute("key", pk);
									// Scale and fixedlength are written only when the layout table
									// has those columns. Both checks run again for every column.
									if(dbLayout.checkScaleExisting(conn)){
										colNameElm.setAttribute("scale", scale);
									}
									if(dbLayout.checkFixedLengthExisting(conn)){
										colNameElm.setAttribute("fixedlength", fixedlength);
									}
									// Every rebuilt column is marked as output, whatever the old
									// out attribute was.
									colNameElm.setAttribute("out", "true");
									colNameElm.setAttribute("informat", informat);
									colNameElm.setAttribute("outformat", outformat);
									// The trim attribute is left off when empty. Because
									// getReaderPluginColumn defaults a missing trim to "false", it
									// is normally present.
									if (!trim.equals("")) {
										colNameElm.setAttribute("trim", trim);
									}
									column_meta.addContent(colNameElm);
								}
							}
						} else {
							int size = layoutRecords.size();
		
							// Loops over the layout rather than over the plugin, so column order
							// follows the layout and plugin columns missing from it are dropped.
							for (int i = 0; i < size; i++) {
								Map<String, Object> layoutRecord = layoutRecords.get(i);
								String colName = (String) layoutRecord.get("LayoutName");
								if (colInfo.get(colName) != null) { //found the same column name
									String layoutType = MetaColumnTypeEnum.getTypeName((String) layoutRecord.get("LayoutType"));
									String min = "" + (Integer) layoutRecord.get("MinLength");
									String max = "" + (Integer) layoutRecord.get("MaxLength");
									String keyValue = (String) layoutRecord.get("KeyCol");
									String pk = "false";
									if (keyValue.equals("1")) {
										pk = "true";
									}
									String scale = "0";
									if (layoutRecord.get("Scale") != null) {
										scale = "" + (Integer) layoutRecord.get("Scale");
									}
									String fixedlength = "0";
									if (layoutRecord.get("FixedLength") != null) {
										fixedlength = (String) layoutRecord.get("FixedLength");
									}
									if (fixedlength.trim().equals("1")) {
										fixedlength = "true";
									} else {
										fixedlength = "false";
									}
		
									Map<String, String> info = colInfo.get(colName);
									String informat = info.get("informat");
									if (informat == null) {
										informat = "";
									}
									String outformat = info.get("outformat");
									if (outformat == null) {
										outformat = "";
									}
									String trim = info.get("trim");
									if (trim == null) {
										trim = "";
									}
		
									Element colNameElm = new Element("column");
									// The id is the column's position in the full layout, so gaps
									// are possible. For a layout of A, B, C and a plugin holding A
									// and C, the ids are 1 and 3.
									colNameElm.setAttribute("id", String.valueOf(i + 1));
									colNameElm.setAttribute("type", StrUtil.outputXMLText(layoutType));
									colNameElm.setAttribute("name", StrUtil.outputXMLText(colName));
									colNameElm.setAttribute("min", min);
									colNameElm.setAttribute("max", max);
									colNameElm.setAttribute("key", pk);
									if(dbLayout.checkScaleExisting(conn)){
										colNameElm.setAttribute("scale", scale);
									}
									if(dbLayout.checkFixedLengthExisting(conn)){
										colNameElm.setAttribute("fixedlength", fixedlength);
									}
									colNameElm.setAttribute("out", "true");
									colNameElm.setAttribute("informat", informat);
									colNameElm.setAttribute("outformat", outformat);
									if (!trim.equals("")) {
										colNameElm.setAttribute("trim", trim);
									}
									column_meta.addContent(colNameElm);
								}
							}
						}
					}
				}

				List<Element> writers = rootElm.getChildren("writer");
				for (Element writer : writers) {
					String id = writer.getAttributeValue("id");
					// Writers are rewritten only if they are in writerMap. That holds for every
					// writer of a step that had a differing reader.
					ChangePlugin rChangePlugin = writerMap.get(id);
					// Null when the writer has no usable queue id. The layout-order branch below
					// is then taken.
					String queueID = writer_queueMap.get(id);
					
					if (rChangePlugin != null) {
						String targetDB = rChangePlugin.getDbType();
						if (targetDB == null) {
							// A missing type falls back to "Generic", which is lowercased next.
							// getDBimp then returns the generic mapping.
							targetDB = "Generic";
						}
						targetDB = targetDB.toLowerCase();
						String readerId = writer_reader_mapping.get(id);
						// The source defaults to the target, so no type conversion happens unless
						// the mapped reader is in readerMap with a known type. For example, target
						// "Oracle" and reader type "MySQL" give "oracle" and "mysql", and
						// conversion runs.
						String sourceDB = targetDB;
						ChangePlugin readerPlugin = readerMap.get(readerId);
						if (readerPlugin != null) {
							sourceDB = readerPlugin.getDbType();
							if (sourceDB != null) {
								sourceDB = sourceDB.toLowerCase();
							} else {
								sourceDB = targetDB;
							}
						}
						Element column_meta = writer.getChild("column-meta");
						column_meta.removeContent(); //remove previous children
		
						String tableuid = rChangePlugin.getTableUid();
						Map<String, Map<String, String>> colInfo = rChangePlugin.getColumnMeta();
						Vector<Map<String, Object>> layoutRecords = new Vector<>();
						dbLayout.getRecords(conn, tableuid, layoutRecords);
						// The plugin's own column order is kept only when this writer shares a
						// queue with a reader that has a SQL statement; otherwise the layout order
						// is used.
						if (queueID != null && reader_queueList.contains(queueID)) {
							Map<String, Map<String, Object>> layoutRecordsMap = getLayoutRecordsMap(layoutRecords);
							if (colInfo != null) {
								Iterator<String> itr = colInfo.keySet().iterator();
		
								while (itr.hasNext()) {
									String colName = itr.next();
									Map<String, Object> layoutRecord = layoutRecordsMap.get(colName);
									String layoutType = "";
									String dbType = "";
									String min = "";
									String max = "";
									String nullable = "false";
									String pk = "false";
									String scale="0"; //default scale to 0
									// Starts as "" rather than "0", so a layout without
									// FixedLength passes an empty value to the type mapping.
									String fixedlength="";
									Map<String, String> info = colInfo.get(colName);
									if (layoutRecord != null) { //found the same column name
										layoutType = MetaColumnTypeEnum.getTypeName((String) layoutRecord.get("LayoutType"));
										// DBType is taken from the layout as stored and is
										// replaced below only when the source and target databases
										// differ.
										dbType = (String) layoutRecord.get("DBType");
										min = "" + (Integer) layoutRecord.get("MinLength");
										max = "" + (Integer) layoutRecord.get("MaxLength");
										String keyValue = (String) layoutRecord.get("KeyCol");
										String nullableValue = (String) layoutRecord.get("Nullable");
										pk = "false";
										if (keyValue.equals("1")) {
											pk = "true";
										}
										nullable = "false";
										// Nullable "1" becomes "true"; any other value becomes
										// "false".
										if (nullableValue.equals("1")) {
											nullable = "true";
										}
										scale = "0";
										if (layoutRecord.get("Scale") != null) {
											scale = "" + (Integer) layoutRecord.get("Scale");
										}
										fixedlength = "";
										if (layoutRecord.get("FixedLength") != null) {
											fixedlength = (String) layoutRecord.get("FixedLength");
											if (fixedlength.trim().equals("1")) {
												fixedlength = "true";
											} else {
												fixedlength = "false";
											}
										}
										// Before conversion, max and scale must be numeric text,
										// because Integer.valueOf throws NumberFormatException on
										// anything else. The mapping object is chosen by the
										// target database, and the source type is passed to those
										// implementations that accept it.
										if(!sourceDB.equals(targetDB)){
											IDBTypeMapping dbimp = getDBimp(targetDB, sourceDB);
											dbType=dbimp.getDBType(layoutType, Integer.valueOf(max), Integer.valueOf(scale), fixedlength, dbType);
											// For an Oracle target, time columns become text. A
											// datetime column that maps to the date database type
											// becomes timestamp in both the type and the dbtype
											// attributes.
											if (targetDB.equalsIgnoreCase("oracle")){
												if ("time".equalsIgnoreCase(layoutType)) {
													layoutType = "text";
											    }
												if ("datetime".equalsIgnoreCase(layoutType)
														&& "date".equalsIgnoreCase(dbType)) {
													layoutType = "timestamp";
													dbType = "timestamp";
												}
										    }
										}

									} else {
										// A column missing from the layout keeps the writer
										// attributes read from the old XML, and no type conversion
										// is applied to them.
										layoutType = info.get("type");
										dbType = info.get("dbtype");
										min = info.get("min");
										max = info.get("max");
										scale = info.get("scale");
										pk = info.get("key");
										fixedlength=info.get("fixedlength");
										nullable = info.get("nullable");
									}

									String index = info.get("id");
									String outformat = info.get("outformat");
									if (outformat == null) {
										outformat = "";
									}
									
									Element colNameElm = new Element("column");
									colNameElm.setAttribute("id", index);
									colNameElm.setAttribute("type", StrUtil.outputXMLText(layoutType));
									colNameElm.setAttribute("name", StrUtil.outputXMLText(colName));
									colNameElm.setAttribute("dbtype", dbType);
									colNameElm.setAttribute("min", min);
									colNameElm.setAttribute("max", max);
									colNameElm.setAttribute("key", pk);
									// Writer columns never get scale, fixedlength, informat or
									// trim attributes; only the attributes listed here are
									// written.
									colNameElm.setAttribute("out", "true");
									colNameElm.setAttribute("nullable", nullable);
									colNameElm.setAttribute("outformat", outformat);
									column_meta.addContent(colNameElm);
								}
							}
						} else {
							int size = layoutRecords.size();
		
							for (int i = 0; i < size; i++) {
								Map<String, Object> layoutRecord = layoutRecords.get(i);
								String colName = (String) layoutRecord.get("LayoutName");
								// Layout columns that the writer did not have before are skipped,
								// so a writer never gains new columns in this branch.
								if (colInfo.get(colName) != null) { //found the same column name
									String layoutType = MetaColumnTypeEnum.getTypeName((String) layoutRecord.get("LayoutType"));
									String dbType = (String) layoutRecord.get("DBType");
									String min = "" + (Integer) layoutRecord.get("MinLength");
									String max = "" + (Integer) layoutRecord.get("MaxLength");
									String keyValue = (String) layoutRecord.get("KeyCol");
									String nullableValue = (String) layoutRecord.get("Nullable");
									String pk = "false";
									if (keyValue.equals("1")) {
										pk = "true";
									}
									String nullable = "false";
									if (nullableValue.equals("1")) {
										nullable = "true";
									}
									String scale = "0";
									if (layoutRecord.get("Scale") != null) {
										scale = "" + (Integer) layoutRecord.get("Scale");
									}
									String fixedlength = "";
									if (layoutRecord.get("FixedLength") != null) {
										fixedlength = (String) layoutRecord.get("FixedLength");
										if (fixedlength.trim().equals("1")) {
											fixedlength = "true";
										} else {
											fixedlength = "false";
										}
									}
									Map<String, String> info = colInfo.get(colName);
									String outformat = info.get("outformat");
									if (outformat == null) {
										outformat = "";
									}

									if(!sourceDB.equals(targetDB)){
										IDBTypeMapping dbimp = getDBimp(targetDB, sourceDB);
										dbType=dbimp.getDBType(layoutType, Integer.valueOf(max), Integer.valueOf(scale), fixedlength, dbType);
										if (targetDB.equalsIgnoreCase("oracle")){
											if ("time".equalsIgnoreCase(layoutType)) {
												layoutType = "text";
										    }
											if ("datetime".equalsIgnoreCase(layoutType)
													&& "date".equalsIgnoreCase(dbType)) {
												layoutType = "timestamp";
												dbType = "timestamp";
											}
									    }
									}

									Element colNameElm = new Element("column");
									// As with readers, the id is the position in the full layout,
									// not a count of the columns written.
									colNameElm.setAttribute("id", String.valueOf(i + 1));
									colNameElm.setAttribute("type", StrUtil.outputXMLText(layoutType));
									colNameElm.setAttribute("name", StrUtil.outputXMLText(colName));
									colNameElm.setAttribute("dbtype", dbType);
									colNameElm.setAttribute("min", min);
									colNameElm.setAttribute("max", max);
									colNameElm.setAttribute("key", pk);
									colNameElm.setAttribute("out", "true");
									colNameElm.setAttribute("nullable", nullable);
									colNameElm.setAttribute("outformat", outformat);
									column_meta.addContent(colNameElm);
								}
							}
						}
					}
				}

				// The string replacements run in a fixed order. For example, the output column
				// id="1" />, written directly before column id="2" />, becomes two lines joined by
				// a newline and two spaces, each ending in "/>". Collapsing " />" first would stop
				// the " /><" pattern from ever matching.
				String xml = new XMLOutputter().outputString(doc);
				// Only this exact declaration text is removed, and the remaining text is trimmed
				// at the end.
				xml = xml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
				xml = xml.replace(" -->", " -->\n");
				xml = xml.replace(" /><", " />\n  <");
				xml = xml.replace(" />", "/>");
				xml = xml.replace("<column-meta><column id=", "<column-meta>\n  <column id=");
				xml = xml.trim();

			    Map<String, Object> updateDMRecord = new HashMap<>();
				updateDMRecord.put("StepUID", stepuid);
				updateDMRecord.put("XMLData", xml);
				updateDMRecords.add(updateDMRecord);
			}
			
		}finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return updateDMRecords;
	}

	/**
	 * Scans the plugin elements under the root's wrapper child and fills the three collections the
	 * caller passed in. The root must have a wrapper child, since getChild returns null when there
	 * is none.
	 */
	private void getReaderSqlStatementMap(Element rootElm, Map<String, Boolean> reader_SqlStatementMap, List<String> reader_queueList, Map<String, String> writer_queueMap) {
		Element wrapper = rootElm.getChild("wrapper");
		List<Element> plugins = wrapper.getChildren("plugin");
		for (Element plugin : plugins) {
			String id = plugin.getAttributeValue("id");
			String type = plugin.getAttributeValue("type");
			if ("reader".equals(type)) {
				List<Element> props = plugin.getChildren("prop");
		    	// getChildText returns null when the plugin has no queue child, and that case is
		    	// treated the same as an empty queue.
		    	String queueID = plugin.getChildText("queue");
				for (Element prop : props) {
			    	String prop_name = prop.getAttributeValue("name");
					if ("SQL_SELECT_STATEMENT".equals(prop_name)) {
						String prop_value = prop.getAttributeValue("value");
						// A value that is null, empty or the literal text "null" counts as no
						// statement. Such a reader stays out of the map, and its queue is not
						// recorded.
						if (null != prop_value && !prop_value.equals("") && !prop_value.equals("null")) {
							reader_SqlStatementMap.put(id, true);
							if (null != queueID && !queueID.equals("") && !queueID.equals("null")) {
								// The list can hold the same queue id more than once; callers only
								// use contains on it.
								reader_queueList.add(queueID);
							}
						}
			    	}
				}
			} else if ("writer".equals(type)) {
		    	String queueID = plugin.getChildText("queue");
				// A writer's queue is recorded whether or not a reader uses it. The match with
				// reader queues is made later in getChangeDMXML.
				if (null != queueID && !queueID.equals("") && !queueID.equals("null")) {
					writer_queueMap.put(id, queueID);
				}
			}
		}
	}
	
	/**
	 * Indexes layout records by LayoutName. If two records share a name, the later one wins; the
	 * order is lost, which is fine because callers iterate the plugin's column map instead.
	 */
	private Map<String, Map<String,Object>> getLayoutRecordsMap(Vector<Map<String, Object>> layoutRecords) {
		Map<String, Map<String,Object>> retMap = new HashMap<>();
		int size = layoutRecords.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> layoutRecord = layoutRecords.get(i);
			String colName = (String) layoutRecord.get("LayoutName");
			retMap.put(colName, layoutRecord);
		}
		return retMap;
	}

	/**
	 * For each relation whose source is the table, builds one step map. The relation's target is
	 * taken as the single reader, and relations from that reader within the same step with target
	 * type "W" give the writers. The map also carries the step XML, both full names, the
	 * writer-to-table and writer-to-reader maps and a Type label.
	 */
	private List<Map<String,Object>> getStepByTableUid(Connection conn, String tableUid) throws SQLException {
		List<Map<String,Object>> retList = new ArrayList<>();
		IDBMetarelation dbRealtion = new DBMetarelation();
		IDBMetarelationmapping dbMapping = new DBMetarelationmapping();
		IDBJobStepDM dbDM = new DBJobStepDM();

		Vector<Map<String, Object>> relationRecords = new Vector<>();
		dbRealtion.getRecordsBySourceUid(conn, tableUid, relationRecords);
		// A single map is reused for every step's DM record and cleared first, so an earlier
		// step's XMLData cannot remain when a later lookup adds nothing.
		Map<String, Object> stepRecord = new HashMap<>();
		for (Map<String, Object> relationRecord : relationRecords) {
			Map<String,Object> map = new HashMap<>();
			List<String> readerList = new ArrayList<>();
			List<String> writerList = new ArrayList<>();
			Map<String, String> writerTableMap = new HashMap<>();
			Map<String, String> pluginMapping = new HashMap<>();
			stepRecord.clear();
			String stepuid = (String)relationRecord.get("jobstepuid");
			String step_fullName = getJobStepFullNameByStepUid(conn, stepuid);
			// A null full name means the step record is missing. Its mapping rows and relation
			// rows are deleted, mappings first, and the step is left out of the result.
			if (step_fullName == null) {
				dbMapping.deleteMetarelationMappingByStepUid(conn, stepuid);
				dbRealtion.deleteMetarelationByStepUid(conn, stepuid);
				continue;
			}
			String job_fullName = getJobFullNameByStepUid(conn, stepuid);
			
			String readerPluginUid = (String)relationRecord.get("targetuid");
		    dbDM.getRecord(conn, stepuid, stepRecord);
		    String xmldata = (String)stepRecord.get("XMLData");
			readerList.add(readerPluginUid);
			
			Vector<Map<String, Object>> wRecords = new Vector<>();
			dbRealtion.getRecordsBySourceUid(conn, readerPluginUid, wRecords);
			// Type is set only when the reader has outgoing relations. A reader with none leaves
			// Type unset, so the DTO's step_plugin_type is null.
			if (wRecords.size() > 0) {
				boolean hasOtherPlugin = false;
				for (Map<String, Object> wRecord : wRecords) {
					String jobstepuid = (String)wRecord.get("jobstepuid");
					// A reader's relations may belong to other steps; only this step's relations
					// are used.
					if (!stepuid.equals(jobstepuid)) {
						continue;
					}
					String w_targettype = (String)wRecord.get("targettype");
					if ("W".equals(w_targettype)) {
						String w_targetuid = (String)wRecord.get("targetuid");
						writerList.add(w_targetuid);
						
						Vector<Map<String, Object>> wtRecords = new Vector<>();
						dbRealtion.getRecordsBySourceUid(conn, w_targetuid, wtRecords);
						// A writer's table is recorded only when the writer has exactly one
						// outgoing relation whose target uid is exactly 36 characters long.
						// Otherwise updateChangedSteps falls back to the checked table.
						if (wtRecords.size() == 1) {
							Map<String, Object> wtRecord = wtRecords.get(0);
							String targetTableUid = (String)wtRecord.get("targetuid");
							if (targetTableUid.length() == 36) {
								writerTableMap.put(w_targetuid, targetTableUid);
							}
						}
						pluginMapping.put(w_targetuid, readerPluginUid);
					} else {
						// Any target type other than "W" marks the step "R + X + W" instead of "R
						// + W".
						hasOtherPlugin = true;
					}
				}
				if (hasOtherPlugin) {
					map.put("Type", "R + X + W");
				} else {
					map.put("Type", "R + W");
				}
			}
			map.put("XmlData", xmldata);
			map.put("StepUid", stepuid);
			map.put("StepFullName", step_fullName);
			map.put("JobFullName", job_fullName);
			map.put("Reader", readerList);
			map.put("Writer", writerList);
			map.put("WriterTableMap", writerTableMap);
			map.put("PluginMapping", pluginMapping);
			retList.add(map);
		}
		
		return retList;
	}

	//return Map<columnname, Map<columnAttributes, string_values>
	private Map<String,Map<String, String>> getReaderPluginColumn(String pluginUid, Document doc) throws SQLException {
		Map<String,Map<String, String>> retMap = new LinkedHashMap<>();
	    Element root = doc.getRootElement ();
	    List<Element> readers = root.getChildren("reader");
	    for (Element reader : readers) {
	    	String xmlReaderUid = reader.getAttributeValue("id");
	    	if (pluginUid.equals(xmlReaderUid)) {
	    		Element columnMetaElement = reader.getChild("column-meta");
	    		List<Element> columnElements = columnMetaElement.getChildren("column");
	    		for (Element column : columnElements) {
	    			Map<String,String> m = new HashMap<>();
	    			String id = column.getAttributeValue("id");
	    			String type = column.getAttributeValue("type");
	    			String name = column.getAttributeValue("name");
	    			String max = column.getAttributeValue("max");
	    			String min = column.getAttributeValue("min");
	    			String key = column.getAttributeValue("key");
	    			String out = column.getAttributeValue("out");
	    			String informat = column.getAttributeValue("informat");
	    			String outformat = column.getAttributeValue("outformat");
	    			String trim = column.getAttributeValue("trim");
	    			String scale = column.getAttributeValue("scale");
	    			String fixedlength = column.getAttributeValue("fixedlength");
	    			if (trim == null) {
	    				trim = "false";
	    			}
	    			if (scale == null) {
	    				scale = "0";
	    			}
	    			if (fixedlength == null) {
	    				fixedlength = "false";
	    			}

	    			m.put("id", id);
	    			m.put("type", type);
	    			m.put("name", name);
	    			m.put("max", max);
	    			m.put("min", min);
	    			m.put("key", key);
	    			m.put("out", out);
	    			m.put("informat", informat);
	    			m.put("outformat", outformat);
	    			m.put("trim", trim);
	    			m.put("scale", scale);
	    			m.put("fixedlength", fixedlength);
	    			retMap.put(name, m);
	    		}
	    	}
	    }
	    return retMap;
	}
	
	//return Map<columnname, Map<columnAttributes, string_values>
	private Map<String,Map<String, String>> getWriterPluginColumn(String pluginUid, Document doc) throws SQLException {
		Map<String,Map<String, String>> retMap = new LinkedHashMap<>();
	    Element root = doc.getRootElement ();
	    List<Element> writers = root.getChildren("writer");
	    for (Element writer : writers) {
	    	String xmlWriterUid = writer.getAttributeValue("id");
	    	if (pluginUid.equals(xmlWriterUid)) {
	    		Element columnMetaElement = writer.getChild("column-meta");
	    		List<Element> columnElements = columnMetaElement.getChildren("column");
	    		for (Element column : columnElements) {
	    			Map<String,String> m = new HashMap<>();
	    			String id = column.getAttributeValue("id");
	    			String type = column.getAttributeValue("type");
	    			String name = column.getAttributeValue("name");
	    			String dbtype = column.getAttributeValue("dbtype");
	    			String max = column.getAttributeValue("max");
	    			String min = column.getAttributeValue("min");
	    			String key = column.getAttributeValue("key");
	    			String out = column.getAttributeValue("out");
	    			String nullable = column.getAttributeValue("nullable");
	    			String nullif = column.getAttributeValue("nullif");
	    			String outformat = column.getAttributeValue("outformat");
	    			if (nullif == null) {
	    				nullif = "";
	    			}
	    			if (outformat == null || "null".equals(outformat)) {
	    				outformat = "";
	    			}

	    			m.put("id", id);
	    			m.put("type", type);
	    			m.put("name", name);
	    			m.put("dbtype", dbtype);
	    			m.put("max", max);
	    			m.put("min", min);
	    			m.put("key", key);
	    			m.put("out", out);
	    			m.put("nullable", nullable);
	    			m.put("nullif", nullif);
	    			m.put("outformat", outformat);
	    			retMap.put(name, m);
	    		}
	    	}
	    }
	    return retMap;
	}

	/**
	 * Finds the wrapper plugin with this id, reads its connectionuid text, resolves it through
	 * connectionAliasMap when it starts with "$", and looks the result up in connectionDbType. For
	 * example, "$src" resolves to its object uid, which then gives that connection's jdbc_dbType
	 * value. The result is "" when no plugin matches and null when the connection or alias is
	 * unknown.
	 */
	private String getPluginConnectionDbType(String pluginUid, Document doc) throws SQLException {
	    Element root = doc.getRootElement ();
	    Element dm = root.getChild("wrapper");
	    List<Element> pluginEle = dm.getChildren("plugin");
	    if (pluginEle == null) {
	    	return "";
	    }
	    for (Element plugin : pluginEle) {
	    	String id = plugin.getAttributeValue("id");
	    	if (id.equals(pluginUid)) {
	    		Element connEle = plugin.getChild("connectionuid");
	    		String connUid = "";
	    		if (connEle != null) {
	    			connUid = connEle.getValue();
	    			if (connUid != null && !connUid.isEmpty() && connUid.startsWith("$")) {
	    				connUid = connectionAliasMap.get(connUid); 
	    			}
	    		}
	    		return connectionDbType.get(connUid);
	    	}
	    }
	    return "";
	}

	
	/**
	 * Returns true at the first layout column that also exists in the plugin and whose type, max,
	 * min, key, scale or fixedlength text differs. Columns found on only one side are ignored. For
	 * example, a layout MaxLength of 50 against a plugin max of "40" compares "50" with "40" and
	 * returns true.
	 */
	private boolean checkReaderColumnDiff(Map<String,Map<String, String>> pluginColumn, Vector<Map<String, Object>> metaTableColumn) throws SQLException {
		for (Map<String, Object> m: metaTableColumn) {
			String columnname = (String)m.get("LayoutName");
			if (!pluginColumn.keySet().contains(columnname)) {
				continue;
			}
			String layouttype = (String)m.get("LayoutType");
			String tType = MetaColumnTypeEnum.getTypeName(layouttype);
			// Integer values are turned into text so that they compare with the attribute strings.
			// The match is exact, so "5" and "05" count as different.
			String tMax = "" + (Integer)m.get("MaxLength");
			String tMin = "" + (Integer)m.get("MinLength");
			String tKeyValue = (String)m.get("KeyCol");
			String tKey = "false";
			if ("1".equals(tKeyValue)) {
				tKey = "true";
			}
			String tScale = "0"; //default scale to 0
			if (m.get("Scale") != null) {
				tScale = "" + m.get("Scale");
			}
			String tFixedlength = "0"; 
			if (m.get("FixedLength") != null) {
				tFixedlength = "" + m.get("FixedLength");
			}
			// Unlike getChangeDMXML, the value is not trimmed here, so only exactly "1" becomes
			// "true".
			tFixedlength = tFixedlength.equals("1") ?"true":"false"; 
				
			
			Map<String, String> pluginRecord = pluginColumn.get(columnname);
			String pType = pluginRecord.get("type");
			String pMax = pluginRecord.get("max");
			String pMin = pluginRecord.get("min");
			String pKey = pluginRecord.get("key");
			String pScale = pluginRecord.get("scale");
			String pFixedlength = pluginRecord.get("fixedlength");

			// Each plugin value is the argument of equals. A null attribute in the XML, such as a
			// missing type, therefore counts as a difference rather than failing.
			if (!tType.equals(pType)
					|| !tMax.equals(pMax)
					|| !tMin.equals(pMin)
					|| !tKey.equals(pKey)
					|| !tScale.equals(pScale)
					|| !tFixedlength.equals(pFixedlength)
					) {
			    return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the text "business entity::category::job::step" by chaining step, job, category and
	 * business-entity lookups. Every lookup shares one record map, and each step reads keys that
	 * the one before it wrote. It returns null only when the step record is empty, which
	 * getStepByTableUid treats as a deleted step.
	 */
	private String getJobStepFullNameByStepUid(Connection conn, String stepUid) throws SQLException {
	    IDBJobStep dbStep = new DBJobStep();
		IDBJob dbJob = new DBJob();
		IDBBusEntityCategory dbEntityCate = new DBBusEntityCategory();
		IDBJobCategory dbJobCate = new DBJobCategory();
		IDBBusEntity dbEntity = new DBBusEntity();

	    Map<String, Object> record = new HashMap<>();
	    dbStep.getRecord(conn, stepUid, record);
	    if (record.size() <= 0) {
		    return null;
	    }
	    String jobUid = (String)record.get("JobUID");
	    String jobStepName = (String)record.get("StepName");

	    dbJob.getRecord(conn, jobUid, record);
	    String jobName = (String)record.get("JobName");
	
	    String categoryUid = (String)record.get("CategoryUID");
	    dbEntityCate.getRecordByCategory(conn, categoryUid, record);
	    String busUid = (String)record.get("BusEntityUID");
	
	    dbJobCate.getRecord(conn, categoryUid, record);
	    String categoryName = (String)record.get("CategoryName");
	
	    dbEntity.getRecord(conn, busUid, record);
	    String busName = (String)record.get("BusEntityName");
	    return busName+"::"+categoryName+"::"+jobName+"::"+jobStepName;
	}

	/**
	 * Same lookup chain as getJobStepFullNameByStepUid, but without the step name and without the
	 * empty-record check, so it always returns a joined string.
	 */
	private String getJobFullNameByStepUid(Connection conn, String stepUid) throws SQLException {
	    IDBJobStep dbStep = new DBJobStep();
		IDBJob dbJob = new DBJob();
		IDBBusEntityCategory dbEntityCate = new DBBusEntityCategory();
		IDBJobCategory dbJobCate = new DBJobCategory();
		IDBBusEntity dbEntity = new DBBusEntity();

	    Map<String, Object> record = new HashMap<>();
	    dbStep.getRecord(conn, stepUid, record);
	    String jobUid = (String)record.get("JobUID");

	    dbJob.getRecord(conn, jobUid, record);
	    String jobName = (String)record.get("JobName");
	
	    String categoryUid = (String)record.get("CategoryUID");
	    dbEntityCate.getRecordByCategory(conn, categoryUid, record);
	    String busUid = (String)record.get("BusEntityUID");
	
	    dbJobCate.getRecord(conn, categoryUid, record);
	    String categoryName = (String)record.get("CategoryName");
	
	    dbEntity.getRecord(conn, busUid, record);
	    String busName = (String)record.get("BusEntityName");
	    return busName+"::"+categoryName+"::"+jobName;
	}
	
	/**
	 * Chooses a type mapping by target database name, ignoring case. Any unrecognized name,
	 * including "generic", gets the generic mapping. Only the Oracle, PostgreSQL, SQL Server and
	 * Teradata mappings receive the source type, and a null source is passed as "".
	 */
	public IDBTypeMapping getDBimp(String whichDB, String sourceDBType) {
		if (sourceDBType == null) {
			sourceDBType = "";
		}
		IDBTypeMapping dbTypeHandler;
		if ("db2".equalsIgnoreCase(whichDB)) {
			dbTypeHandler = new DatabaseDB2Impl();
		} else if ("mysql".equalsIgnoreCase(whichDB)) {
			dbTypeHandler = new DatabaseMySQLImpl();
		} else if ("oracle".equalsIgnoreCase(whichDB)) {
			dbTypeHandler = new DatabaseOracleImpl(sourceDBType);
		} else if ("postgresql".equalsIgnoreCase(whichDB)) {
			dbTypeHandler = new DatabasePostgreSQLImpl(sourceDBType);
		} else if ("sqlserver".equalsIgnoreCase(whichDB)) {
			dbTypeHandler = new DatabaseSQLServerImpl(sourceDBType);
		} else if ("teradata".equalsIgnoreCase(whichDB)) {
			dbTypeHandler = new DatabaseTeradataImpl(sourceDBType);
		} else if ("msaccess".equalsIgnoreCase(whichDB)) {
			dbTypeHandler = new DatabaseMSAccessImpl();
		} else if ("netezza".equalsIgnoreCase(whichDB)) {
			dbTypeHandler = new DatabaseNetezzaImpl();
		} else if ("vertica".equalsIgnoreCase(whichDB)) {
			dbTypeHandler = new DatabaseVerticaImpl();
		} else {
			dbTypeHandler = new DatabaseGenericImpl(); 
		}
		return dbTypeHandler;
	}

	/**
	 * Orders step maps by JobFullName using the natural case-sensitive String order. Those names
	 * are always built by string concatenation, so they are never null.
	 */
	private class Mycomparator implements Comparator<Map<String,Object>>{
        @Override
        public int compare(Map<String,Object> m1, Map<String,Object> m2) {
        	String n1=(String)m1.get("JobFullName");
        	String n2=(String)m2.get("JobFullName");
        	return n1.compareTo(n2);
        }
    }

}
