/*
 * Manages data-movement job steps, marked by step type "B": it creates, edits, copies, removes and
 * reads them, and builds the DM XML that connects a reader plugin, an optional transformer and a
 * writer plugin through named queues. Each step lives in two rows. The job step row holds
 * scheduling props in its XMLData, built by getXMLString. The DM row's XMLData starts with a
 * header from DMJobStepUtil.getDMStepExtXml. Most public methods open a connection from
 * ConnectionUtil, work through the IDB* table helpers and close it in finally. The plugin setters
 * rebuild the DM XML, save it, and on a one-row update rewrite the step's meta relations in
 * dmstepImpactAnalysis.
 */
package com.lanmeren.trinity.lib.api.jobstep;

import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.db.IDBConnection;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobStep;
import com.lanmeren.trinity.lib.db.IDBJobStepDM;
import com.lanmeren.trinity.lib.db.IDBMetaDatabase;
import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayout;
import com.lanmeren.trinity.lib.db.IDBMetarelation;
import com.lanmeren.trinity.lib.db.IDBMetarelationmapping;
import com.lanmeren.trinity.lib.db.IDBPlugin;
import com.lanmeren.trinity.lib.db.IDBPluginProperty;
import com.lanmeren.trinity.lib.db.impl.DBConnection;
import com.lanmeren.trinity.lib.db.impl.DBJob;
import com.lanmeren.trinity.lib.db.impl.DBJobStep;
import com.lanmeren.trinity.lib.db.impl.DBJobStepDM;
import com.lanmeren.trinity.lib.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.lib.db.impl.DBMetaTable;
import com.lanmeren.trinity.lib.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.lib.db.impl.DBMetarelation;
import com.lanmeren.trinity.lib.db.impl.DBMetarelationmapping;
import com.lanmeren.trinity.lib.db.impl.DBPlugin;
import com.lanmeren.trinity.lib.db.impl.DBPluginProperty;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverMaintain;
import com.lanmeren.trinity.lib.drivermanager.MetadataDriverManager;
import com.lanmeren.trinity.lib.impactanalysis.DMParser;
import com.lanmeren.trinity.lib.impactanalysis.DMPlugin;
import com.lanmeren.trinity.lib.impactanalysis.MetaRelationUtil;
import com.lanmeren.trinity.lib.metaman.meta.db.IJDBCMetadata;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCTypeEnum;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.DMJobStepUtil;
import com.lanmeren.trinity.lib.util.FortifyUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.ConnectionDTO;
import com.lanmeren.trinity.web.model.PluginExDTO;
import com.lanmeren.trinity.web.model.connection.JDBCConnectionDTO;
import com.lanmeren.trinity.web.model.jobstep.CopyOfJobStepDTO;
import com.lanmeren.trinity.web.model.jobstep.DMJobStepDTO;
import com.lanmeren.trinity.web.model.jobstep.RWPluginDTO;
import com.lanmeren.trinity.web.model.jobstep.RWPluginWithMetacolumnsDTO;
import com.lanmeren.trinity.web.model.jobstep.ReaderMetacolumnsDTO;
import com.lanmeren.trinity.web.model.jobstep.ReaderSQLStatementDTO;
import com.lanmeren.trinity.web.model.jobstep.ReplaceDMStepConnectionDTO;
import com.lanmeren.trinity.web.model.jobstep.SQLExecutorPluginDTO;
import com.lanmeren.trinity.web.model.jobstep.WriterMetacolumnsDTO;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * The only instance fields are the two helper objects. Step data moves through method parameters
 * and database rows, and each public call gets and releases its own connection.
 */
public class DMJobStepAPI {

	/**
	 * Turns the flat prop-style XMLData of a job step row into a map and back. Used by
	 * convertDMStepToDTO, addLocation and removeDMStepPlugins.
	 */
	private XMLDataUtility xmlUtil = new XMLDataUtility();
	/**
	 * Builds and reads the DM row's XML: header props, plugin headers and bodies, queue
	 * declarations, and the plugin locations stored in the step XML.
	 */
	private DMJobStepUtil dmUtil = new DMJobStepUtil();
	
	/**
	 * Accepted lowercase database type names. The plugin setters lower-case a requested writer
	 * type (and, in setRWPluginWithMetacolumns, the reader type) and replace it with "generic"
	 * when it is not here. For example "MySQL" becomes "mysql" and is kept, while "sybase" becomes
	 * "generic". The set is public and mutable, so adding a name here widens what those methods
	 * accept.
	 */
	public static Set<String> DBType = new HashSet<String>();
	/**
	 * Property names that getReaderProperty and getWriterProperty skip when loading plugin
	 * defaults, and that getDMStepPluginsByStepUid leaves out of its results. As a result, the
	 * JDBC driver, URL, user and password are neither pre-filled as defaults nor returned by the
	 * listing API.
	 */
	private static Set<String> HideProp = new HashSet<String>();
	
	/**
	 * Fills both sets once, when the class is loaded. The clear-then-add inside each size check
	 * leaves exactly the listed entries.
	 */
	static
	{
		if (DBType.size() <= 0)
		{
			DBType.clear();
			
			DBType.add("generic");
			DBType.add("db2");
			DBType.add("msaccess");
			DBType.add("mysql");
			DBType.add("oracle");
			DBType.add("postgresql");
			DBType.add("sqlserver");
			DBType.add("teradata");
		}
		
		if (HideProp.size() <= 0)
		{
			HideProp.clear();
			
			HideProp.add("JDBC_DRIVER");
			HideProp.add("JDBC_URL");
			HideProp.add("JDBC_USERID");
			HideProp.add("JDBC_PASSWORD");
		}		
	}

	/**
	 * Validates the DTO and fills in defaults, checks that the job exists and that the upper-cased
	 * name is unused in it, then inserts the step row and after it the DM row. The DM row holds
	 * only the header props and an empty wrapper. The step uid is generated before any check,
	 * written back into stepDto.stepuid and returned.
	 */
	public String createDMStep(DMJobStepDTO stepDto) throws SQLException
	{
		String stepuid = UUID.randomUUID().toString();
		Connection conn = null;
				
		try
		{
			String jobuid = stepDto.jobuid;
			// Only null is rejected here. An empty job uid gets past this line and fails at the
			// existence check further down.
			if(null == jobuid)
				throw new JCSRuntimeException("Job Uid can not be empty!");
						
			String stepname = stepDto.stepname;
			if (null == stepname || stepname.isEmpty())
				throw new JCSRuntimeException("Step Name can not be empty!");
			
			// Names are stored upper-case, so "load_a" is both checked for duplicates and stored
			// as "LOAD_A".
			stepname = stepname.toUpperCase();
						
			String description = stepDto.description;
			if (null == description)
				description = "";
			
			String activate = stepDto.activate;
			// Any value other than "1" or "0", null included, becomes "1". The blocks below use
			// the same pattern: success_rule is limited to "1"/"2", overtime_rule to "0"/"1"/"2"
			// and difference_base to "T"/"P", with defaults "1", "1" and "T".
			if (null == activate || (!activate.equals("1") && !activate.equals("0")))
				activate = "1";
			
			String success_rule = stepDto.success_rule;
			if (null == success_rule || (!success_rule.equals("1") && !success_rule.equals("2")))
				success_rule = "1";
			
			Integer success_value1 = stepDto.success_value1;
			if (null == success_value1)
				success_value1 = 0;
			
			Integer success_value2 = stepDto.success_value2;
			if (null == success_value2)
				success_value2 = 0;
			
			Boolean collect_statistic = stepDto.collect_statistic;
			if (null == collect_statistic)
				collect_statistic = false;
			
			String overtime_rule = stepDto.overtime_rule;
			if (null == overtime_rule || (!overtime_rule.equals("1") && !overtime_rule.equals("2") && !overtime_rule.equals("0")))
				overtime_rule = "1";
			
			String difference_base = stepDto.difference_base;
			if (null == difference_base || (!difference_base.equals("T") && !difference_base.equals("P")))
				difference_base = "T";
			
			Integer difference_value = stepDto.difference_value;
			if (null == difference_value)
				difference_value = 0;
			
			Boolean apply_step_condiction = stepDto.apply_step_condiction;
			if (null == apply_step_condiction)
				apply_step_condiction = false;
			
			String step_condiction = stepDto.step_condiction;
			if (null == step_condiction)
				step_condiction = "";
			
			// Missing timings default to 300 each. They are stored in the step record as MinTime,
			// MaxTime and AvgTime.
			Long min_seconds = stepDto.min_seconds;
			if (null == min_seconds)
				min_seconds = 300L;
			
			Long max_seconds = stepDto.max_seconds;
			if (null == max_seconds)
				max_seconds = 300L;
			
			Long avg_seconds = stepDto.avg_seconds;
			if (null == avg_seconds)
				avg_seconds = 300L;
			
			// resource_name and resource_count get no default. They reach the step XML only when
			// the name is non-empty, as the map below and getXMLString check.
			String resource_name = stepDto.resource_name;
			
			Integer resource_count = stepDto.resource_count;
			
			Boolean debug_mode = stepDto.debug_mode;
			if (null == debug_mode)
				debug_mode = false;
			Boolean simple_mode = stepDto.simple_mode;
			if (null == simple_mode)
				simple_mode = false;
			Boolean pushdown = stepDto.pushdown;
			if (null == pushdown)
				pushdown = false;
			Integer min_memory = stepDto.min_memory;
			// Missing minimum and maximum memory both default to 64. Both go into the DM header,
			// not into the step row.
			if (null == min_memory)
				min_memory = 64;
			Integer max_memory = stepDto.max_memory;
			if (null == max_memory)
				max_memory = 64;
			String encoding = stepDto.encoding;
			if (null == encoding)
				encoding = "";
			String jvm_option = stepDto.jvm_option;
			if (null == jvm_option)
				jvm_option = "";
			Integer jvm_setting = stepDto.jvm_setting;
			if (null == jvm_setting)
				jvm_setting = 0;			
			
			// The check runs after defaulting, so it rejects only a request that sets both flags
			// to true explicitly.
			if (debug_mode && simple_mode)
				throw new JCSRuntimeException("Can not use debug_mode and simple_mode in same time");
			
			// Header values for the DM row. getDMStepExtXml takes these keys, and the readers in
			// this class look up the same keys in the map that getDMStepExtData returns.
			Map<String, Object> mapDMStepXMLProperty = new HashMap<String, Object>();
			mapDMStepXMLProperty.put("debug", debug_mode);
			mapDMStepXMLProperty.put("min", min_memory);
			mapDMStepXMLProperty.put("max", max_memory);
			mapDMStepXMLProperty.put("simple", simple_mode);
			mapDMStepXMLProperty.put("pushdown", pushdown);
			mapDMStepXMLProperty.put("encoding", encoding);
			mapDMStepXMLProperty.put("jvmoption", jvm_option);
			mapDMStepXMLProperty.put("jvmsetting", jvm_setting);				
						
			IDBJob dbJob = new DBJob();
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();
			
			conn = ConnectionUtil.getConnection();
			
			// The existence and duplicate-name checks run before any write, so a rejected request
			// leaves no rows behind.
			if (!dbJob.isJobUidExisting(conn, jobuid))
				throw new JCSRuntimeException("Job Uid does not exist!");
			
			if (dbStep.isNameExisting(conn, jobuid, stepname))
				throw new JCSRuntimeException("Duplicate Step name!");
						
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobuid, jobRecord);
			
			// Key order does not matter here, because getXMLString writes the props in its own
			// fixed order whatever order they were put in.
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("CollectStat" , collect_statistic ? "1" : "0");
			map.put("OvertimeRule", overtime_rule );
			map.put("DifferenceBase", difference_base);
			map.put("DifferenceValue", String.valueOf(difference_value));
			// Stored as the text "true" or "false". convertDMStepToDTO reads it back by comparing
			// with "true".
			map.put("applystepcondi", String.valueOf(apply_step_condiction));
			map.put("stepcondi", step_condiction);
			if (resource_name != null && !resource_name.isEmpty())
			{
				map.put("resourcename", resource_name);
				map.put("resourcecount", String.valueOf(resource_count));							
			}
			// For example, with defaults and no resource this yields <xmldata> holding CollectStat
			// "0", OvertimeRule "1", DifferenceBase "T", DifferenceValue "0", applystepcondi
			// "false" and an empty stepcondi.
			String xmldata = getXMLString(map);
			
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			stepRecord.put("MinTime", min_seconds);
			stepRecord.put("MaxTime", max_seconds);
			stepRecord.put("AvgTime", avg_seconds);
			stepRecord.put("StepName", stepname);
			stepRecord.put("Description", description);
			stepRecord.put("Activate", activate);
			stepRecord.put("SuccessRule", success_rule);
			stepRecord.put("SuccessValue1", success_value1);		
			stepRecord.put("SuccessValue2", success_value2);
			stepRecord.put("JobUID", jobuid);
			// Type "B" marks a DM step. The get, edit, remove and plugin-setter lookups in this
			// class filter on it.
			stepRecord.put("StepType", "B");
			
			stepRecord.put("StepUID", stepuid);
			stepRecord.put("XMLData", xmldata);
			stepDto.stepuid = stepuid;

			// If no row is inserted the method throws before the DM row is written, so the DM row
			// is never created without its step row.
			int ret = dbStep.insert(conn, stepRecord);
			
			if (ret < 1)
				throw new JCSRuntimeException("Create DM Job Step Fail!");
			
			// getDMStepExtXml returns the dm root with its header and an open wrapper. Appending
			// the closing wrapper and dm tags completes a DM document that has no plugins yet.
			String extXml = dmUtil.getDMStepExtXml(mapDMStepXMLProperty);
			extXml += "\n" + "</wrapper>" + "\n" + "</dm>" + "\n";
			
			Map<String, Object> dmRecord = new HashMap<String, Object>();
			dmRecord.put("XMLData", extXml);
			dmRecord.put("StepUID", stepuid);			

			dbDM.insert(conn, dmRecord);
		}
		finally
		{
			// Errors while closing the connection are swallowed, so they never hide the method's
			// result or its original exception. Every method below ends the same way.
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}			
		}
		
		return stepuid;
	}
	
	/**
	 * Applies the same checks and defaults as createDMStep to an existing type-"B" step. It
	 * rewrites the step row, then either patches the DM header text in place or, when the DM row
	 * has no XML, inserts a fresh header. The DTO's jobuid must exist, but JobUID is never written
	 * to the record and the duplicate check uses the job stored on the step, so the step stays in
	 * its original job.
	 */
	public String editDMStep(String stepUid, DMJobStepDTO stepDto) throws SQLException
	{		
		Connection conn = null;	
		
		try
		{
			String jobuid = stepDto.jobuid;
			if (null == jobuid)
				throw new JCSRuntimeException("Job Uid can not be empty!");
						
			String stepname = stepDto.stepname;
			if (null == stepname || stepname.isEmpty())
				throw new JCSRuntimeException("Step Name can not be empty!");
			
			stepname = stepname.toUpperCase();
						
			String description = stepDto.description;
			if (null == description)
				description = "";
			
			String activate = stepDto.activate;
			if (null == activate || (!activate.equals("1") && !activate.equals("0")))
				activate = "1";
			
			String success_rule = stepDto.success_rule;
			if (null == success_rule || (!success_rule.equals("1") && !success_rule.equals("2")))
				success_rule = "1";
			
			Integer success_value1 = stepDto.success_value1;
			if (null == success_value1)
				success_value1 = 0;
			
			Integer success_value2 = stepDto.success_value2;
			if (null == success_value2)
				success_value2 = 0;
			
			Boolean collect_statistic = stepDto.collect_statistic;
			if (null == collect_statistic)
				collect_statistic = false;
			
			String overtime_rule = stepDto.overtime_rule;
			if (null == overtime_rule || (!overtime_rule.equals("1") && !overtime_rule.equals("2") && !overtime_rule.equals("0")))
				overtime_rule = "1";
			
			String difference_base = stepDto.difference_base;
			if (null == difference_base || (!difference_base.equals("T") && !difference_base.equals("P")))
				difference_base = "T";
			
			Integer difference_value = stepDto.difference_value;
			if (null == difference_value)
				difference_value = 0;
			
			Boolean apply_step_condiction = stepDto.apply_step_condiction;
			if (null == apply_step_condiction)
				apply_step_condiction = false;
			
			String step_condiction = stepDto.step_condiction;
			if (null == step_condiction)
				step_condiction = "";
			
			Long min_seconds = stepDto.min_seconds;
			if (null == min_seconds)
				min_seconds = 300L;
			
			Long max_seconds = stepDto.max_seconds;
			if (null == max_seconds)
				max_seconds = 300L;
			
			Long avg_seconds = stepDto.avg_seconds;
			if (null == avg_seconds)
				avg_seconds = 300L;
			
			String resource_name = stepDto.resource_name;
			
			Integer resource_count = stepDto.resource_count;

			Boolean debug_mode = stepDto.debug_mode;
			if (null == debug_mode)
				debug_mode = false;
			Boolean simple_mode = stepDto.simple_mode;
			if (null == simple_mode)
				simple_mode = false;
			Boolean pushdown = stepDto.pushdown;
			if (null == pushdown)
				pushdown = false;
			Integer min_memory = stepDto.min_memory;
			if (null == min_memory)
				min_memory = 64;
			Integer max_memory = stepDto.max_memory;
			if (null == max_memory)
				max_memory = 64;
			String encoding = stepDto.encoding;
			if (null == encoding)
				encoding = "";
			String jvm_option = stepDto.jvm_option;
			if (null == jvm_option)
				jvm_option = "";
			Integer jvm_setting = stepDto.jvm_setting;
			if (null == jvm_setting)
				jvm_setting = 0;			
			
			if (debug_mode && simple_mode)
				throw new JCSRuntimeException("Can not use debug_mode and simple_mode in same time");
			
			Map<String, Object> mapDMStepXMLProperty = new HashMap<String, Object>();
			mapDMStepXMLProperty.put("debug", debug_mode);
			mapDMStepXMLProperty.put("min", min_memory);
			mapDMStepXMLProperty.put("max", max_memory);
			mapDMStepXMLProperty.put("simple", simple_mode);
			mapDMStepXMLProperty.put("pushdown", pushdown);
			mapDMStepXMLProperty.put("encoding", encoding);
			mapDMStepXMLProperty.put("jvmoption", jvm_option);
			mapDMStepXMLProperty.put("jvmsetting", jvm_setting);			
			
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();
			IDBJob dbJob = new DBJob();
			
			conn = ConnectionUtil.getConnection();
			
			if (!dbJob.isJobUidExisting(conn, jobuid))
				throw new JCSRuntimeException("Job Uid does not exist!");
			
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			// Fills stepRecord only for a step of type "B". An empty map therefore means the uid
			// is unknown or the step belongs to another type.
			dbStep.getRecordByUidAndType(conn, stepUid, "B", stepRecord);
			
			if (stepRecord.size() < 1)
				throw new JCSRuntimeException("Step Uid does not exist or this step is not dm step!");
			
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobuid, jobRecord);
			
			
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("CollectStat" , collect_statistic ? "1" : "0");
			map.put("OvertimeRule", overtime_rule );
			map.put("DifferenceBase", difference_base);
			map.put("DifferenceValue", String.valueOf(difference_value));
			map.put("applystepcondi", String.valueOf(apply_step_condiction));
			map.put("stepcondi", step_condiction);
			if (resource_name != null && !resource_name.isEmpty())
			{
				map.put("resourcename", resource_name);
				map.put("resourcecount", String.valueOf(resource_count));							
			}
			String xmldata = getXMLString(map);
			
			// The stored name is kept before the record is overwritten, so the rename test below
			// can compare old and new names.
			String oldName = (String)stepRecord.get("StepName");
			stepRecord.put("MinTime", min_seconds);
			stepRecord.put("MaxTime", max_seconds);
			stepRecord.put("AvgTime", avg_seconds);
			stepRecord.put("StepName", stepname);
			stepRecord.put("Description", description);
			stepRecord.put("Activate", activate);
			stepRecord.put("SuccessRule", success_rule);
			stepRecord.put("SuccessValue1", success_value1);
			stepRecord.put("SuccessValue2", success_value2);
			stepRecord.put("StepType", "B");
			stepRecord.put("StepUID", stepUid);
			stepRecord.put("XMLData", xmldata);
			
			// Only a real rename, ignoring case, runs the duplicate check. Saving "load_a" over
			// "LOAD_A" therefore does not collide with the step itself.
			if (!oldName.equalsIgnoreCase(stepname))
			{
				if (dbStep.isNameExisting(conn, (String)stepRecord.get("JobUID"), stepname))
					throw new JCSRuntimeException("Duplicate Step Name!");
			}

			int ret = dbStep.update(conn, stepRecord);
			
			if (ret < 1)
				throw new JCSRuntimeException("Edit DM Job Step Fail!");
			
			Map<String, Object> dmRecord = new HashMap<String, Object>();
			// The DM row is read after the step update. When the lookup finds no XML, the else
			// branch below inserts a new DM row instead of updating one.
			dbDM.getRecord(conn, stepUid, dmRecord);
			
			String dmXml = (String) dmRecord.get("XMLData");
			
			if (dmXml != null && !dmXml.isEmpty())
			{			
				// Reads the stored header values so each one can be found as its exact serialized
				// prop line and replaced. The plugin sections of the DM XML are left as they are,
				// unlike getNewDmXmlPropery, which regenerates the whole header.
				Map<String, Object> extDataMap = dmUtil.getDMStepExtData(dmXml);
				
				String old_debug_mode = String.valueOf(extDataMap.get("debug"));
				String old_min_memory = String.valueOf(extDataMap.get("min"));
				String old_max_memory = String.valueOf(extDataMap.get("max"));
				String old_simple_mode = String.valueOf(extDataMap.get("simple"));
				String old_pushdown = String.valueOf(extDataMap.get("pushdown"));
				String old_encoding = String.valueOf(extDataMap.get("encoding"));
				String old_jvm_option = String.valueOf(extDataMap.get("jvmoption"));			
				String old_jvm_setting = String.valueOf(extDataMap.get("jvmsetting"));
				
				if (old_debug_mode != null)
				{
					// The match is on the whole line, including the two-space indent. For example,
					// stored debug "false" turns `  <prop name="debug" value="false"/>` into the
					// same line with value "true". If the stored text differs in spacing or
					// quoting, nothing is replaced and the old value stays.
					String oldDebugStr = "  <prop name=\"debug\" value=\"" + old_debug_mode + "\"/>";
					String newDebugStr = "  <prop name=\"debug\" value=\"" + debug_mode + "\"/>";
					if (dmXml.indexOf(oldDebugStr) > -1)
						dmXml = dmXml.replace(oldDebugStr, newDebugStr);
				}
				if (old_simple_mode != null)
				{
					String oldSimpleStr = "  <prop name=\"simple\" value=\"" + old_simple_mode + "\"/>";
					String newSimpleStr = "  <prop name=\"simple\" value=\"" + simple_mode + "\"/>";
					if (dmXml.indexOf(oldSimpleStr) > -1)
						dmXml = dmXml.replace(oldSimpleStr, newSimpleStr);					
				}
				if (old_pushdown != null)
				{
					String oldPushdownStr = "  <prop name=\"pushdown\" value=\"" + old_pushdown + "\"/>";
					String newPushdownStr = "  <prop name=\"pushdown\" value=\"" + pushdown + "\"/>";
					if (dmXml.indexOf(oldPushdownStr) > -1)
						dmXml = dmXml.replace(oldPushdownStr, newPushdownStr);					
				}
				if (old_min_memory != null)
				{
					// Memory values are matched on props named minmem and maxmem, while the header
					// map and the read side use the keys min and max.
					String oldMinStr = "  <prop name=\"minmem\" value=\"" + old_min_memory + "\"/>";
					String newMinStr = "  <prop name=\"minmem\" value=\"" + min_memory + "\"/>";
					if (dmXml.indexOf(oldMinStr) > -1)
						dmXml = dmXml.replace(oldMinStr, newMinStr);					
				}
				if (old_max_memory != null)
				{
					String oldMaxStr = "  <prop name=\"maxmem\" value=\"" + old_max_memory + "\"/>";
					String newMaxStr = "  <prop name=\"maxmem\" value=\"" + max_memory + "\"/>";
					if (dmXml.indexOf(oldMaxStr) > -1)
						dmXml = dmXml.replace(oldMaxStr, newMaxStr);					
				}
				if (old_encoding != null)
				{
					String oldEncodingStr = "  <prop name=\"encoding\" value=\"" + old_encoding + "\"/>";
					String newEncodingStr = "  <prop name=\"encoding\" value=\"" + encoding + "\"/>";
					if (dmXml.indexOf(oldEncodingStr) > -1)
						dmXml = dmXml.replace(oldEncodingStr, newEncodingStr);					
				}
				if (old_jvm_option != null)
				{
					String oldJvmOptionStr = "  <prop name=\"jvmoption\" value=\"" + old_jvm_option + "\"/>";
					String newJvmOptionStr = "  <prop name=\"jvmoption\" value=\"" + jvm_option + "\"/>";
					if (dmXml.indexOf(oldJvmOptionStr) > -1)
						dmXml = dmXml.replace(oldJvmOptionStr, newJvmOptionStr);					
				}
				if (old_jvm_setting != null)
				{
					String oldJvmSettingStr = "  <prop name=\"jvmsetting\" value=\"" + old_jvm_setting + "\"/>";
					String newJvmSettingStr = "  <prop name=\"jvmsetting\" value=\"" + jvm_setting + "\"/>";
					if (dmXml.indexOf(oldJvmSettingStr) > -1)
						dmXml = dmXml.replace(oldJvmSettingStr, newJvmSettingStr);					
				}	
				
				// The rebuilt text replaces the DM row's XMLData. The update count is not checked
				// here, unlike the step update above.
				dmRecord.put("XMLData", dmXml);
				dmRecord.put("StepUID", stepUid);
				dbDM.update(conn, dmRecord);
			}
			else
			{
				// The DM row has no usable XML, so a header-only document is inserted, built the
				// same way as in createDMStep.
				String extXml = dmUtil.getDMStepExtXml(mapDMStepXMLProperty);
				extXml += "\n" + "</wrapper>" + "\n" + "</dm>" + "\n";				
				
				dmRecord.put("XMLData", extXml);
				dmRecord.put("StepUID", stepUid);		
				dbDM.insert(conn, dmRecord);					
			}
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}			
		}
		
		return stepUid;
	}
	
	/**
	 * Copies a step within its own job. The new row keeps the original name, settings and
	 * Activate. The existing step is renamed to name plus suffix, and its Activate is set from
	 * originalActivate. The copy is moved to the original's sequence position, the DM data is
	 * copied, and the new uid is returned.
	 */
	public String duplicateSingleStep(CopyOfJobStepDTO copyDto) throws SQLException
	{
		String newstepuid = UUID.randomUUID().toString();
		Connection conn = null;
		
		try
		{
			if (null == copyDto.originalJobUid || copyDto.originalJobUid.trim().isEmpty())
				throw new JCSRuntimeException("Job Uid can not be empty!");
						
			if (null == copyDto.originalStepName || copyDto.originalStepName.trim().isEmpty())
				throw new JCSRuntimeException("Job step name can not be empty!");
			
			// The trimmed, upper-cased name is written back into the DTO, so the caller sees the
			// normalized value after the call.
			copyDto.originalStepName = copyDto.originalStepName.trim().toUpperCase();
			
			if (null == copyDto.suffix)
				copyDto.suffix = "";		
			
			copyDto.suffix = copyDto.suffix.trim().toUpperCase();
			
			// A suffix longer than 32 characters is rejected before the combined name is cut.
			if (copyDto.suffix.length() > 32)
				throw new JCSRuntimeException("The length of suffix has more than 32!");
			
			if (null == copyDto.originalActivate)
				copyDto.originalActivate = false;
			
			// The combined name is cut to its last 32 characters. For example,
			// "DAILY_CUSTOMER_ORDER_EXTRACT_01" (31) plus "_OLD" (4) is 35 long, diff is 3, and
			// dropping the first three characters gives "LY_CUSTOMER_ORDER_EXTRACT_01_OLD".
			String stepname = copyDto.originalStepName + copyDto.suffix;
			int diff = stepname.length() - 32;
			if (diff > 0)
				stepname = stepname.substring(diff, stepname.length());			
			
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();
			IDBJob dbJob = new DBJob();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> originalStepRecord = new HashMap<String, Object>();
			
			// The lookup is by name with no step-type filter, so a step of any type can be copied.
			// The original type is passed on to the DM copy below.
			dbStep.getRecordByStepName(conn, copyDto.originalJobUid, copyDto.originalStepName, originalStepRecord);
			
			if (originalStepRecord.size() <= 0)
				throw new JCSRuntimeException("Job Step does not exist!(" + copyDto.originalStepName + ")");
			
			String originalStepUid = (String)originalStepRecord.get("StepUID");
			String originalStepType = (String)originalStepRecord.get("StepType");
			Integer originalStepSeq = (Integer)originalStepRecord.get("StepSeq");
			
			// With an empty suffix the new name equals the original, so this check looks up the
			// original step's own name.
			if (dbStep.isNameExisting(conn, copyDto.originalJobUid, stepname))
				throw new JCSRuntimeException("Duplicate Step name!(" + stepname + ")");
			
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, copyDto.originalJobUid, jobRecord);
			
			// The copy is taken before the original map is renamed, so the new row inherits the
			// old name, old Activate and old StepSeq.
			Map<String, Object> newStepRecord = new HashMap<String, Object>(originalStepRecord);
			newStepRecord.put("StepUID", newstepuid);
			
			// Fills the copied map from the statistics of the original uid before the insert.
			dbStep.getStepStatisticRecord(conn, originalStepUid, newStepRecord);
			
			originalStepRecord.put("StepName", stepname);
			if (copyDto.originalActivate)
				originalStepRecord.put("Activate", "1");
			else
				originalStepRecord.put("Activate", "0");		
			
			// The original is renamed first, which frees its name, and only then is the copy
			// inserted under that name.
			dbStep.update(conn, originalStepRecord);
			
			dbStep.insert(conn, newStepRecord);
			
			// Places the new step at the original's sequence number. The call receives the job,
			// the new uid and that position.
			dbStep.resetStepSeqByPosition(conn, copyDto.originalJobUid, newstepuid, originalStepSeq);
			
			// Copies the original step's DM data to the new uid, passing the original step type.
			dbDM.duplicate(conn, originalStepUid, newstepuid, originalStepType, false);
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}	
		}
				
		return newstepuid;
	}
	
	/**
	 * Copies a step into another job. The copy takes the original name, newJobUid and a new uid.
	 * The source step stays in its job, is renamed with the suffix, and gets Activate from
	 * originalActivate. There is no sequence reset here, so the copy keeps the source's StepSeq
	 * value.
	 */
	public String duplicateSingleStep(String newJobUid, CopyOfJobStepDTO copyDto) throws SQLException
	{
		String newstepuid = UUID.randomUUID().toString();
		Connection conn = null;
		
		try
		{
			if (null == copyDto.originalJobUid || copyDto.originalJobUid.trim().isEmpty())
				throw new JCSRuntimeException("Source Job Uid can not be empty!");
						
			if (null == copyDto.originalStepName || copyDto.originalStepName.trim().isEmpty())
				throw new JCSRuntimeException("Source Job step name can not be empty!");
			
			copyDto.originalStepName = copyDto.originalStepName.trim().toUpperCase();
			
			if (null == copyDto.suffix)
				copyDto.suffix = "";		
			
			copyDto.suffix = copyDto.suffix.trim().toUpperCase();
			
			if (copyDto.suffix.length() > 32)
				throw new JCSRuntimeException("The length of suffix has more than 32!");
			
			if (null == copyDto.originalActivate)
				copyDto.originalActivate = false;
			
			String stepname = copyDto.originalStepName + copyDto.suffix;
			int diff = stepname.length() - 32;
			if (diff > 0)
				stepname = stepname.substring(diff, stepname.length());			
			
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();
			IDBJob dbJob = new DBJob();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> originalStepRecord = new HashMap<String, Object>();
			
			dbStep.getRecordByStepName(conn, copyDto.originalJobUid, copyDto.originalStepName, originalStepRecord);
			
			if (originalStepRecord.size() <= 0)
				throw new JCSRuntimeException("Source Job Step does not exist!(" + copyDto.originalStepName + ")");
			
			String originalStepUid = (String)originalStepRecord.get("StepUID");
			String originalStepType = (String)originalStepRecord.get("StepType");
			
			// The target job is checked only after the source step is found, so the error names
			// whichever side is missing first.
			if (!dbJob.isJobUidExisting(conn, newJobUid))
				throw new JCSRuntimeException("Target Job Uid does not exist!(" + newJobUid + ")");
			
			// When the suffix leaves the name unchanged, the source-name check is skipped, because
			// the only holder of that name is the source step itself.
			if (!stepname.equals(copyDto.originalStepName) && dbStep.isNameExisting(conn, copyDto.originalJobUid, stepname))
				throw new JCSRuntimeException("Duplicate Source Step name!(" + stepname + ")");
			
			// The target job is checked for the original name, because that is the name the copy
			// will take there.
			if (dbStep.isNameExisting(conn, newJobUid, copyDto.originalStepName))
				throw new JCSRuntimeException("Duplicate Target Step name!(" + copyDto.originalStepName + ")");					
			
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, newJobUid, jobRecord);
			
			Map<String, Object> newStepRecord = new HashMap<String, Object>(originalStepRecord);
						
			// The copied record keeps every other column of the source, including its step type
			// and XMLData.
			newStepRecord.put("JobUID", newJobUid);
			newStepRecord.put("StepUID", newstepuid);
			
			dbStep.getStepStatisticRecord(conn, originalStepUid, newStepRecord);
			
			originalStepRecord.put("StepName", stepname);
			if (copyDto.originalActivate)
				originalStepRecord.put("Activate", "1");
			else
				originalStepRecord.put("Activate", "0");		
			
			dbStep.update(conn, originalStepRecord);
			
			dbStep.insert(conn, newStepRecord);
			
			dbDM.duplicate(conn, originalStepUid, newstepuid, originalStepType, false);
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}	
		}
				
		return newstepuid;
	}

	/**
	 * Deletes a DM step, renumbers the steps left in the job, and removes the step's meta relation
	 * rows. The step must be type "B", must belong to jobUid, and its job must not be checked out.
	 */
	public String removeDMStep(String jobUid, String stepUid) throws SQLException
	{
		Connection conn = null;
		
		try
		{
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();
			IDBMetarelation dbRelation = new DBMetarelation();
			IDBMetarelationmapping dbMapping = new DBMetarelationmapping();
			IDBJob dbJob = new DBJob();
			
			conn = ConnectionUtil.getConnection();
			
			if (!dbJob.isJobUidExisting(conn, jobUid))
				throw new JCSRuntimeException("Job Uid does not exist!");

			Map<String, Object> stepRecord = new HashMap<String, Object>();
			dbStep.getRecordByUidAndType(conn, stepUid, "B", stepRecord);
			
			if (stepRecord.size() < 1)
				throw new JCSRuntimeException("Step Uid does not exist or this step is not dm step!");
			
			// Rejects removing a step through another job's uid, even when both the job and the
			// step exist.
			if (!jobUid.equals(stepRecord.get("JobUID")))
				throw new JCSRuntimeException("Step does not belong to this job!");
			
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobUid, jobRecord);
			
			String status = (String)jobRecord.get("Status");
			// Status "O" marks a checked-out job, and nothing is deleted while it is set. The
			// plugin setters apply the same rule through checkJobCheckoutStatusByStepRecord.
			if (null != status && status.equals("O"))
				throw new JCSRuntimeException("Job Status is check out!");
			
			// Both rows are deleted before the job's steps are read back, so the removed step is
			// not renumbered.
			dbDM.delete(conn, stepUid);

			dbStep.delete(conn, stepUid);
			
			Vector<Map<String, Object>> vStep = new Vector<Map<String, Object>>();
			dbStep.getRecords(conn, jobUid, vStep);
			Iterator<Map<String, Object>> itVS = vStep.iterator();
			
			// The remaining steps are numbered from 1 in the order getRecords returns them,
			// closing the gap. For example, deleting the second of steps 1, 2, 3 leaves sequence
			// numbers 1 and 2.
			int i = 1;
			
			while (itVS.hasNext())
			{
				Map<String, Object> record = itVS.next();
				record.put("StepSeq", i++);
				dbStep.updateSeq(conn, record);
			}
			
			// Relation mappings are deleted before the relations they belong to.
			dbMapping.deleteMetarelationMappingByStepUid(conn, stepUid);
			dbRelation.deleteMetarelationByStepUid(conn, stepUid);
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}			
		}
		
		return "Remove DM Job Step Success.";
	}
	
	/**
	 * Builds a DTO from the step row, then overlays the timings from the step statistics and the
	 * header values from the DM XML.
	 */
	public DMJobStepDTO getDMStepByStepUid(String stepUid) throws SQLException
	{
		DMJobStepDTO stepDto = new DMJobStepDTO();
		Connection conn = null;

		try
		{
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();		
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			dbStep.getRecordByUidAndType(conn, stepUid, "B", stepRecord);

			if (stepRecord.size() < 1)
				throw new JCSRuntimeException("Step Uid does not exist or this step is not dm step!");
			
			// convertDMStepToDTO returns a new object, so the DTO created at the top is discarded.
			stepDto = convertDMStepToDTO(stepRecord);
			
			Map<String, Object> statisticRecord = new HashMap<String, Object>();
			dbStep.getStepStatisticRecord(conn, stepUid, statisticRecord);
			
			// The casts expect Long values in the statistics record. A missing key leaves that
			// timing null in the DTO.
			Long min = (Long)statisticRecord.get("MinTime");
			Long max = (Long)statisticRecord.get("MaxTime");
			Long avg = (Long)statisticRecord.get("AvgTime");
			
			stepDto.min_seconds = min;
			stepDto.max_seconds = max;
			stepDto.avg_seconds = avg;
			
			Map<String, Object> dmRecord = new HashMap<String, Object>();
			dbDM.getRecord(conn, stepUid, dmRecord);
			
			String dmXml = (String) dmRecord.get("XMLData");
			
			if (dmXml != null && !dmXml.isEmpty())
			{			
				Map<String, Object> extDataMap = dmUtil.getDMStepExtData(dmXml);
				
				// min and max must be stored as numeric strings, because Integer.valueOf throws
				// NumberFormatException on null or non-digits. getNewDmXmlPropery handles the same
				// case by falling back to 64. A missing or empty jvmsetting reads as 0.
				Boolean old_debug_mode = (Boolean)extDataMap.get("debug");
				Integer old_min_memory = Integer.valueOf((String)extDataMap.get("min"));
				Integer old_max_memory = Integer.valueOf((String)extDataMap.get("max"));
				Boolean old_simple_mode = (Boolean)extDataMap.get("simple");
				Boolean old_pushdown = (Boolean)extDataMap.get("pushdown");
				String old_encoding = extDataMap.get("encoding") != null ? String.valueOf(extDataMap.get("encoding")) : null;
				String old_jvm_option = extDataMap.get("jvmoption") != null ? String.valueOf(extDataMap.get("jvmoption")) : null;
				Integer old_jvm_setting = 0;
				String str = (String) extDataMap.get("jvmsetting");
				if (str != null && str.length() > 0)
					old_jvm_setting = Integer.valueOf(str);
				
				stepDto.debug_mode = old_debug_mode;				
				stepDto.simple_mode = old_simple_mode;
				stepDto.pushdown = old_pushdown;
				stepDto.min_memory = old_min_memory;
				stepDto.max_memory = old_max_memory;
				stepDto.encoding = old_encoding;
				stepDto.jvm_option = old_jvm_option;
				stepDto.jvm_setting = old_jvm_setting;
			}			
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}			
		}
		
		return stepDto;
	}		
	
	/**
	 * Lists every type-"B" step of a job. Each step costs one statistics query and one DM row
	 * query, all on one connection. Steps without DM XML keep the DTO's initial header fields.
	 */
	public List<DMJobStepDTO> getDMStepsByJobUid(String jobUid) throws SQLException
	{
		List<DMJobStepDTO> stepsDto = new ArrayList<DMJobStepDTO>();
		Connection conn = null;

		try
		{
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();			
			
			conn = ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> stepRecords = new Vector<Map<String, Object>>();
			dbStep.getRecordsByJobUidAndType(conn, jobUid, "B", stepRecords);
			
			for (Map<String, Object> stepRecord : stepRecords)
			{
				DMJobStepDTO stepDto = convertDMStepToDTO(stepRecord);
				
				Map<String, Object> statisticRecord = new HashMap<String, Object>();
				dbStep.getStepStatisticRecord(conn, stepDto.stepuid, statisticRecord);
				
				Long min = (Long)statisticRecord.get("MinTime");
				Long max = (Long)statisticRecord.get("MaxTime");
				Long avg = (Long)statisticRecord.get("AvgTime");
				
				stepDto.min_seconds = min;
				stepDto.max_seconds = max;
				stepDto.avg_seconds = avg;
				
				Map<String, Object> dmRecord = new HashMap<String, Object>();
				dbDM.getRecord(conn, stepDto.stepuid, dmRecord);
				
				String dmXml = (String) dmRecord.get("XMLData");
				
				if (dmXml != null && !dmXml.isEmpty())
				{			
					Map<String, Object> extDataMap = dmUtil.getDMStepExtData(dmXml);
					
					Boolean old_debug_mode = (Boolean)extDataMap.get("debug");
					Integer old_min_memory = Integer.valueOf((String)extDataMap.get("min"));
					Integer old_max_memory = Integer.valueOf((String)extDataMap.get("max"));
					Boolean old_simple_mode = (Boolean)extDataMap.get("simple");
					Boolean old_pushdown = (Boolean)extDataMap.get("pushdown");
					String old_encoding = extDataMap.get("encoding") != null ? String.valueOf(extDataMap.get("encoding")) : null;
					String old_jvm_option = extDataMap.get("jvmoption") != null ? String.valueOf(extDataMap.get("jvmoption")) : null;
					Integer old_jvm_setting = 0;
					String str = (String) extDataMap.get("jvmsetting");
					if (str != null && str.length() > 0)
						old_jvm_setting = Integer.valueOf(str);
					
					stepDto.debug_mode = old_debug_mode;				
					stepDto.simple_mode = old_simple_mode;
					stepDto.pushdown = old_pushdown;
					stepDto.min_memory = old_min_memory;
					stepDto.max_memory = old_max_memory;
					stepDto.encoding = old_encoding;
					stepDto.jvm_option = old_jvm_option;
					stepDto.jvm_setting = old_jvm_setting;
				}
				
				stepsDto.add(stepDto);
			}
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}			
		}
		
		return stepsDto;
	}
	
	/**
	 * Same assembly as getDMStepByStepUid, but the step is found by job uid and name instead of by
	 * uid.
	 */
	public DMJobStepDTO getDMStepByStepName(String name, String jobuid) throws SQLException
	{
		DMJobStepDTO stepDto = new DMJobStepDTO();
		Connection conn = null;
		
		try
		{
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			// The overload with "B" restricts the name lookup to DM steps, so a step of another
			// type with this name counts as not found.
			dbStep.getRecordByStepName(conn, jobuid, name, "B", stepRecord);
			
			if (stepRecord.size() < 1)
				throw new JCSRuntimeException("DM step does not exist!");
						
			stepDto = convertDMStepToDTO(stepRecord);
			
			Map<String, Object> statisticRecord = new HashMap<String, Object>();
			dbStep.getStepStatisticRecord(conn, stepDto.stepuid, statisticRecord);
			
			Long min = (Long)statisticRecord.get("MinTime");
			Long max = (Long)statisticRecord.get("MaxTime");
			Long avg = (Long)statisticRecord.get("AvgTime");
			
			stepDto.min_seconds = min;
			stepDto.max_seconds = max;
			stepDto.avg_seconds = avg;
			
			Map<String, Object> dmRecord = new HashMap<String, Object>();
			dbDM.getRecord(conn, stepDto.stepuid, dmRecord);
			
			String dmXml = (String) dmRecord.get("XMLData");
			
			if (dmXml != null && !dmXml.isEmpty())
			{			
				Map<String, Object> extDataMap = dmUtil.getDMStepExtData(dmXml);
				
				Boolean old_debug_mode = (Boolean)extDataMap.get("debug");
				Integer old_min_memory = Integer.valueOf((String)extDataMap.get("min"));
				Integer old_max_memory = Integer.valueOf((String)extDataMap.get("max"));
				Boolean old_simple_mode = (Boolean)extDataMap.get("simple");
				Boolean old_pushdown = (Boolean)extDataMap.get("pushdown");
				String old_encoding = extDataMap.get("encoding") != null ? String.valueOf(extDataMap.get("encoding")) : null;
				String old_jvm_option = extDataMap.get("jvmoption") != null ? String.valueOf(extDataMap.get("jvmoption")) : null;
				Integer old_jvm_setting = 0;
				String str = (String) extDataMap.get("jvmsetting");
				if (str != null && str.length() > 0)
					old_jvm_setting = Integer.valueOf(str);				
				
				stepDto.debug_mode = old_debug_mode;				
				stepDto.simple_mode = old_simple_mode;
				stepDto.pushdown = old_pushdown;
				stepDto.min_memory = old_min_memory;
				stepDto.max_memory = old_max_memory;
				stepDto.encoding = old_encoding;
				stepDto.jvm_option = old_jvm_option;
				stepDto.jvm_setting = old_jvm_setting;
			}
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}			
		}
		
		return stepDto;
	}
	
	/**
	 * Parses the DM XML with external entity and external DTD loading turned off. Each plugin
	 * element under the root's wrapper becomes a PluginExDTO holding its class, jar, id, type,
	 * connection uid and visible properties.
	 */
	public List<PluginExDTO> getDMStepPluginsByStepUid(String stepUid) throws SQLException
	{
		List<PluginExDTO> pluginsDto = new ArrayList<PluginExDTO>();
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
		Connection conn = null;

		try 
		{		
			if (null == stepUid || stepUid.trim().equals(""))
				throw new JCSRuntimeException("Step Uid can not be empty!");
			
			IDBJobStepDM dbDM = new DBJobStepDM();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> pluginRecord = new HashMap<String, Object>();
			dbDM.getRecord(conn, stepUid, pluginRecord);
			
			// An empty record means there is no DM row for this uid.
			if (pluginRecord.size() < 1)
				throw new JCSRuntimeException("Step Uid does not exist or this step is not dm step!");
			
			String xml = (String)pluginRecord.get("XMLData");
			
			try
			{
				// Any parse failure is rethrown as JCSRuntimeException carrying only the parser's
				// message.
				doc = builder.build(new InputSource(new StringReader(xml)));
			}
			catch (Exception e)
			{
				throw new JCSRuntimeException(e.getMessage());
			}
			
			if (doc == null)
				throw new JCSRuntimeException("DM Step DOC NULL Error!");
			
			Element root = doc.getRootElement();

			// Assumes the root has a wrapper child. DM XML without one makes the next line throw
			// NullPointerException.
			Element wrapper = root.getChild("wrapper");
			
			List<Element> plugins = wrapper.getChildren("plugin");
			
			for (Element plugin : plugins)
			{
				PluginExDTO pluginDto = new PluginExDTO();
				
				pluginDto.classname = plugin.getAttributeValue("class");
				pluginDto.jarname = plugin.getAttributeValue("jar");
				pluginDto.pluginid = plugin.getAttributeValue("id");
				pluginDto.plugintype = plugin.getAttributeValue("type");
				// A plugin without a connectionuid element is reported with an empty string, not
				// null.
				Element connUid = plugin.getChild("connectionuid");
				if(null != connUid)
					pluginDto.connectionuid = connUid.getText();
				else
					pluginDto.connectionuid = "";
				
				Map<String, Object> propMap = new HashMap<String, Object>();
				
				List<Element> props = plugin.getChildren("prop");
				
				for(Element prop : props)
				{
					String name = prop.getAttributeValue("name");
					
					// @DBTYPE and the JDBC_* names in HideProp are left out. Every other prop is
					// returned with its raw value string, and a later prop overwrites an earlier
					// one of the same name. A prop without a name attribute throws
					// NullPointerException here.
					if (name.equals("@DBTYPE") || HideProp.contains(name))
						continue;
					
					String value = prop.getAttributeValue("value");
					propMap.put(name, value);
				}
				
				pluginDto.properties = propMap;
				
				pluginsDto.add(pluginDto);
			}
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}
			builder = null;
			doc = null;
		}		
		
		return pluginsDto;
	}
	
	/**
	 * Replaces a DM step's plugin XML with one reader and one writer joined by queue1, taking
	 * columns from the metadata table reader_tableuid. It checks that the job is not checked out,
	 * finds both plugins by name through a license join, loads their default properties, and
	 * records the plugin ids in the step XML. It then builds the header, plugin headers, queue and
	 * plugin bodies, saves them, and refreshes the meta relations.
	 */
	public String setRWPlugin(String stepUid, RWPluginDTO rwDto) throws SQLException
	{		
		Connection conn = null;
		
		try
		{
			if (null == stepUid)
				throw new JCSRuntimeException("Step Uid can not be empty!");
			
			String readername = rwDto.readername;
			if (null == readername || readername.trim().equals(""))
				throw new JCSRuntimeException("Reader Name can not be empty!");
			String reader_dbuid = rwDto.reader_dbuid;
			if (null == reader_dbuid)
				reader_dbuid = "";
			String reader_tableuid = rwDto.reader_tableuid;
			if (null == reader_tableuid)
				reader_tableuid = "";
			String reader_connectionuid = rwDto.reader_connectionuid;
			if (null == reader_connectionuid)
				reader_connectionuid = "";
			String r_file_path = rwDto.reader_file_path;
			if (null == r_file_path)
				r_file_path = "";
			String r_file_name = rwDto.reader_file_name;
			if (null == r_file_name)
				r_file_name = "";
			String reader_sql_statement = rwDto.reader_sql_statement;
			if (null == reader_sql_statement)
				reader_sql_statement = "";
			Map<String, Object> reader_properties = rwDto.reader_properties;
			if (null == reader_properties)
				reader_properties = new HashMap<String, Object>();
			
			String writername = rwDto.writername;
			if (null == writername || writername.trim().equals(""))
				throw new JCSRuntimeException("Writer Name can not be empty!");
			String writer_connectionuid = rwDto.writer_connectionuid;
			if (null == writer_connectionuid)
				writer_connectionuid = "";
			// Missing writer file settings default to type "assign" and encoding "utf8"; path and
			// name default to empty strings.
			String w_file_type = rwDto.writer_inputfile_type;
			if (null == w_file_type)
				w_file_type = "assign";
			String w_file_path = rwDto.writer_file_path;
			if (null == w_file_path)
				w_file_path = "";
			String w_file_name = rwDto.writer_file_name;
			if (null == w_file_name)
				w_file_name = "";
			String w_file_encoding = rwDto.writer_file_encoding;
			if (null == w_file_encoding)
				w_file_encoding = "utf8";
			String writer_dbtype = rwDto.writer_dbtype;
			if (null == writer_dbtype || writer_dbtype.trim().equals(""))
				writer_dbtype = "generic";
			writer_dbtype = writer_dbtype.toLowerCase();
			if (!DBType.contains(writer_dbtype))
				writer_dbtype = "generic";
			Map<String, Object> writer_properties = rwDto.writer_properties;
			if (null == writer_properties)
				writer_properties = new HashMap<String, Object>();
			
			List<String> reader_columns = rwDto.reader_columns;
			List<String> writer_columns = rwDto.writer_columns;
			// Columns are assigned explicitly only when both lists are given. If either list is
			// null, every column of the reader table is used.
			boolean asignColumns = true;
			if (null == reader_columns || null == writer_columns)
				asignColumns = false;
			
			IDBMetaDatabase dbDB = new DBMetaDatabase();			
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();
			IDBPlugin dbPlugin = new DBPlugin();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			dbStep.getRecordByUidAndType(conn, stepUid, "B", stepRecord);
			
			if (stepRecord.size() < 1)
				throw new JCSRuntimeException("Step Uid does not exist or this step is not dm step!");
			checkJobCheckoutStatusByStepRecord(conn, stepRecord);
			
			Map<String, Object> reader_dbRecord = new HashMap<String, Object>();
			// With an empty or unknown reader_dbuid the lookup finds nothing and the else branch
			// below supplies the type.
			dbDB.getRecord(conn, reader_dbuid, reader_dbRecord);
			
			String reader_dbtype = "generic";
			if(reader_dbRecord.size() > 0)
			{
				reader_dbtype = (String)reader_dbRecord.get("DatabaseType");
				reader_dbtype = reader_dbtype.toLowerCase();
			}
			else
			{
				// Without a metadata database record, the reader type copies the writer type,
				// which has already been normalized to a DBType entry.
				reader_dbtype = writer_dbtype;
			}
			
			Map<String, Object> reader_tableRecord = new HashMap<String, Object>();
			dbTable.getRecord(conn, reader_tableuid, reader_tableRecord);
			
			String sourceTableName = "";
			if(reader_tableRecord.size() > 0)
			{
				// The table name is passed to dmstepImpactAnalysis. It stays empty when
				// reader_tableuid matches no table.
				sourceTableName = (String)reader_tableRecord.get("MetaTableName");		
			}
			
			Map<String, Object> readerRecord = new HashMap<String, Object>();
			// Plugin type "R" selects readers. An empty result means the reader name is unknown or
			// has no license.
			dbPlugin.getRecordJoinLicenseByTypeAndName(conn, "R", readername, readerRecord);
			
			if (readerRecord.size() <= 0)
				throw new JCSRuntimeException("Reader does not exist, or no license!");
			
			String r_pluginid = (String)readerRecord.get("PluginID");
			String r_options = (String)readerRecord.get("Options");
			String r_classname = (String)readerRecord.get("ClassName");
			String r_jarname = (String)readerRecord.get("JarName");
			
			String r_inputFileType = "0";
			// Only the first character of the plugin's Options decides file input: '1' gives "1",
			// anything else gives "0". An empty Options string throws
			// StringIndexOutOfBoundsException.
			if(r_options.charAt(0) == '1')
				r_inputFileType = "1";
			else
			{
				r_inputFileType = "0";
			}
			
			Map<String, Object> r_prop = new LinkedHashMap<String, Object>();
			Map<String, Object> r_propDefault = new HashMap<String, Object>();
			Map<String, Object> r_propOption = new HashMap<String, Object>();
			
			getReaderProperty(conn, r_prop, r_propDefault, r_propOption, r_pluginid);
			
			Map<String, Object> writerRecord = new HashMap<String, Object>();
			dbPlugin.getRecordJoinLicenseByTypeAndName(conn, "W", writername, writerRecord);
			
			if (writerRecord.size() <= 0)
				throw new JCSRuntimeException("Writer does not exist, or no license!");			
			
			String w_pluginid = (String)writerRecord.get("PluginID");
			String w_options = (String)writerRecord.get("Options");
			String w_classname = (String)writerRecord.get("ClassName");
			String w_jarname = (String)writerRecord.get("JarName");
			
			String w_inputFileType = "0";
			if(w_options.charAt(0) == '1')
				w_inputFileType = "1";
			else
			{
				w_inputFileType = "0";
			}
			
			// The writer's plugin id overrides the Options flag: any id starting with WPHDFS gives
			// "2", except WPHDFSFileXml, which gives "3", and WPXMLWRITER gives "4". For example,
			// an id of WPHDFSFileXml whose Options starts with '1' ends as "3".
			if(w_pluginid.startsWith("WPHDFS"))
			{
				w_inputFileType = "2";
				if(w_pluginid.equals("WPHDFSFileXml"))
				{
					w_inputFileType = "3";
				}
			}
			
			if(w_pluginid.equals("WPXMLWRITER"))
			{
				w_inputFileType = "4";
			}
			
			// Any writer whose code is not "0" is written without a connection uid, whatever the
			// request supplied.
			if(!w_inputFileType.equals("0"))
			{
				writer_connectionuid = "";
			}
			
			Map<String, Object> w_prop = new LinkedHashMap<String, Object>();
			Map<String, Object> w_propDefault = new HashMap<String, Object>();
			Map<String, Object> w_propOption = new HashMap<String, Object>();
			
			getWriterProperty(conn, w_prop, w_propDefault, w_propOption, w_pluginid);
			
			// Plugin ids are new UUIDs on every call. Both queue ids are "queue1", so the reader's
			// output queue is the writer's input queue.
			String readerId = UUID.randomUUID().toString();
			String inputQId = "queue1";
			
			String writerId = UUID.randomUUID().toString();
			String outputQId = "queue1";
			
			// Records the new reader and writer ids in the step row's XML before the DM XML is
			// built. Passing null for the transformer id means no transformer location is
			// recorded.
			addLocation(conn, dbStep, stepRecord, readerId, writerId, null, stepUid); 
			
			Map<String, Object>dmStepXMLRecord = new HashMap<String, Object>();
			dbDM.getRecord(conn, stepUid, dmStepXMLRecord);
			
			// Regenerates only the header from the stored DM XML. The buffer therefore starts
			// without any earlier plugins or queues, and this call replaces the plugins rather
			// than adding to them.
			String dmStepXML = getNewDmXmlPropery(dmStepXMLRecord);
			
			StringBuffer xmlbuf = new StringBuffer(dmStepXML);
			
			dmUtil.getReaderPluginHeaderXMLString(xmlbuf, inputQId, readerId, r_classname, r_jarname, reader_connectionuid, 
					reader_properties, reader_sql_statement, r_prop, r_propDefault, r_propOption);
			
			dmUtil.getWriterPluginHeaderXMLString(xmlbuf, outputQId, writerId, w_classname, w_jarname, writer_connectionuid, 
					writer_properties, w_prop, w_propDefault, w_propOption, w_inputFileType, w_file_encoding);
			
			// Assembly order: plugin headers, queue declaration, closing wrapper tag, plugin
			// bodies, closing dm tag. The bodies therefore sit outside the wrapper, directly under
			// dm.
			xmlbuf.append("\n");
			dmUtil.getQueueXMLStringDQ(xmlbuf, inputQId);
			xmlbuf.append("</wrapper>\n");
			xmlbuf.append("\n");
			
			Vector<Map<String, Object>> readerColVec = new Vector<Map<String, Object>>();		
			Vector<Map<String, Object>> writerColVec = new Vector<Map<String, Object>>();
			
			if (asignColumns)
			{
				// With equal list sizes, the reader names are fetched once and shared. For
				// example, reader [A,B] and writer [A,B,C] fetch A, B and C once for both. With
				// more reader than writer names, each list is fetched separately. Every lookup
				// reads from reader_tableuid.
				if (reader_columns.size() == writer_columns.size())
				{
					dbLayout.getRecordsByNames(conn, reader_tableuid, reader_columns, readerColVec);
					// The writer vector becomes the same Vector object as the reader vector, not a
					// copy.
					writerColVec = readerColVec;
				}
				else if (reader_columns.size() < writer_columns.size())
				{
					dbLayout.getRecordsByNames(conn, reader_tableuid, writer_columns, writerColVec);
					readerColVec = writerColVec;
				}
				else
				{
					dbLayout.getRecordsByNames(conn, reader_tableuid, reader_columns, readerColVec);
					dbLayout.getRecordsByNames(conn, reader_tableuid, writer_columns, writerColVec);
				}				
			}
			else
			{
				dbLayout.getRecords(conn, reader_tableuid, readerColVec);
				writerColVec = readerColVec;
			}

			boolean scale_fixed_flag = false;
			// The flag is true only when checkScaleExisting and checkFixedLengthExisting both
			// report true. It is passed to the body builders.
			if (dbLayout.checkScaleExisting(conn) && dbLayout.checkFixedLengthExisting(conn))
				scale_fixed_flag = true;
			
			dmUtil.getReaderPluginBodyXMLString(xmlbuf, readerId, readerColVec, r_inputFileType, r_file_path, r_file_name, scale_fixed_flag);
			
			// The writer body gets both database types, the file settings and a final true.
			// setRWPluginWithMetacolumns passes false in that position.
			dmUtil.getWriterPluginBodyXMLString(xmlbuf, writerId, writerColVec, writer_dbtype, reader_dbtype, w_inputFileType, w_file_type, w_file_path, w_file_name, true);
			
			xmlbuf.append("</dm>\n");
			String dmXmldata = xmlbuf.toString();
			
			Map<String, Object> dmRecord = new HashMap<String, Object>();
			dmRecord.put("XMLData", dmXmldata);
			dmRecord.put("StepUID", stepUid);

			// Meta relations are rebuilt only when exactly one DM row was updated. Otherwise the
			// stored relations stay as they were.
			if (dbDM.update(conn, dmRecord) == 1)
			{
				dmstepImpactAnalysis(conn, dbLayout, stepUid, dmXmldata, sourceTableName);
			}
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}			
		}
		
		return "Set Reader/Writer Plugin Success.";
	}

	/**
	 * Works like setRWPlugin, but the column layouts come from the request instead of the metadata
	 * tables. It inserts a transformer and a second queue when the writer has more columns than
	 * the reader or isTransformer is set. The source table name is required and feeds the impact
	 * analysis. The reader type is normalized against DBType like the writer type.
	 */
	public String setRWPluginWithMetacolumns(String stepUid, RWPluginWithMetacolumnsDTO rwDto) throws SQLException
	{
		Connection conn = null;
		
		try
		{
			if (null == stepUid)
				throw new JCSRuntimeException("Step Uid can not be empty!");
			
			String readername = rwDto.readername;
			if (null == readername || readername.trim().equals(""))
				throw new JCSRuntimeException("Reader Name can not be empty!");
			String sourceTableName = rwDto.source_tablename;
			if (null == sourceTableName || sourceTableName.trim().equals(""))
				throw new JCSRuntimeException("Source Table Name can not be empty!");
			
			String reader_connectionuid = rwDto.reader_connectionuid;
			if (null == reader_connectionuid)
				reader_connectionuid = "";			
			
			String reader_dbtype = rwDto.reader_dbtype;
			if (null == reader_dbtype || reader_dbtype.trim().equals(""))
				reader_dbtype = "generic";			
			reader_dbtype = reader_dbtype.toLowerCase();
			if (!DBType.contains(reader_dbtype))
				reader_dbtype = "generic";			
			
			String r_file_path = rwDto.reader_file_path;
			if (null == r_file_path)
				r_file_path = "";
			String r_file_name = rwDto.reader_file_name;
			if (null == r_file_name)
				r_file_name = "";			
			
			String reader_sql_statement = rwDto.reader_sql_statement;
			if (null == reader_sql_statement)
				reader_sql_statement = "";			
			
			Map<String, Object> reader_properties = rwDto.reader_properties;
			if (null == reader_properties)
				reader_properties = new HashMap<String, Object>();
			
			String writername = rwDto.writername;
			if (null == writername || writername.trim().equals(""))
				throw new JCSRuntimeException("Writer Name can not be empty!");
			
			String writer_connectionuid = rwDto.writer_connectionuid;
			if (null == writer_connectionuid)
				writer_connectionuid = "";			
			
			String w_file_type = rwDto.writer_inputfile_type;
			if (null == w_file_type)
				w_file_type = "assign";
			
			String w_file_path = rwDto.writer_file_path;
			if (null == w_file_path)
				w_file_path = "";
			String w_file_name = rwDto.writer_file_name;
			if (null == w_file_name)
				w_file_name = "";
			
			String w_file_encoding = rwDto.writer_file_encoding;
			if (null == w_file_encoding)
				w_file_encoding = "utf8";
			
			String writer_dbtype = rwDto.writer_dbtype;
			if (null == writer_dbtype || writer_dbtype.trim().equals(""))
				writer_dbtype = "generic";
			writer_dbtype = writer_dbtype.toLowerCase();
			if (!DBType.contains(writer_dbtype))
				writer_dbtype = "generic";
			
			Map<String, Object> writer_properties = rwDto.writer_properties;
			if (null == writer_properties)
				writer_properties = new HashMap<String, Object>();			
			
			List<ReaderMetacolumnsDTO> reader_columns = rwDto.reader_columns;
			List<WriterMetacolumnsDTO> writer_columns = rwDto.writer_columns;
			
			// Null column lists become empty lists. The two converters below also drop entries
			// whose column name is blank.
			if (null == reader_columns)
				reader_columns = new ArrayList<ReaderMetacolumnsDTO>();
			if (null == writer_columns)
				writer_columns = new ArrayList<WriterMetacolumnsDTO>();
			
			Vector<Map<String, Object>> readerColVec = new Vector<Map<String, Object>>();
			Vector<Map<String, Object>> writerColVec = new Vector<Map<String, Object>>();
			
			getReaderMetaColumnsVec(reader_columns, readerColVec);
			getWriterMetaColumnsVec(writer_columns, writerColVec);
			
			boolean bTrans = false;
			
			// For example, 2 reader and 3 writer columns add a transformer. 3 and 3 add one only
			// when isTransformer is set.
			if (readerColVec.size() < writerColVec.size() || rwDto.isTransformer)
				bTrans = true;
			
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();
			IDBPlugin dbPlugin = new DBPlugin();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			dbStep.getRecordByUidAndType(conn, stepUid, "B", stepRecord);
			
			if (stepRecord.size() < 1)
				throw new JCSRuntimeException("Step Uid does not exist or this step is not dm step!");
			
			checkJobCheckoutStatusByStepRecord(conn, stepRecord);
			
			Map<String, Object> readerRecord = new HashMap<String, Object>();
			dbPlugin.getRecordJoinLicenseByTypeAndName(conn, "R", readername, readerRecord);
			
			if (readerRecord.size() <= 0)
				throw new JCSRuntimeException("Reader does not exist, or no license!");
			
			String r_pluginid = (String)readerRecord.get("PluginID");
			String r_options = (String)readerRecord.get("Options");
			String r_classname = (String)readerRecord.get("ClassName");
			String r_jarname = (String)readerRecord.get("JarName");
			
			String r_inputFileType = "0";
			if(r_options.charAt(0) == '1')
				r_inputFileType = "1";
			else
			{
				r_inputFileType = "0";
			}
			
			Map<String, Object> r_prop = new LinkedHashMap<String, Object>();
			Map<String, Object> r_propDefault = new HashMap<String, Object>();
			Map<String, Object> r_propOption = new HashMap<String, Object>();
			
			getReaderProperty(conn, r_prop, r_propDefault, r_propOption, r_pluginid);
			
			Map<String, Object> writerRecord = new HashMap<String, Object>();
			dbPlugin.getRecordJoinLicenseByTypeAndName(conn, "W", writername, writerRecord);
			
			if (writerRecord.size() <= 0)
				throw new JCSRuntimeException("Writer does not exist, or no license!");			
			
			String w_pluginid = (String)writerRecord.get("PluginID");
			String w_options = (String)writerRecord.get("Options");
			String w_classname = (String)writerRecord.get("ClassName");
			String w_jarname = (String)writerRecord.get("JarName");
			
			String w_inputFileType = "0";
			if(w_options.charAt(0) == '1')
				w_inputFileType = "1";
			else
			{
				w_inputFileType = "0";
			}
			
			if(w_pluginid.startsWith("WPHDFS"))
			{
				w_inputFileType = "2";
				if(w_pluginid.equals("WPHDFSFileXml"))
				{
					w_inputFileType = "3";
				}
			}
			
			if(w_pluginid.equals("WPXMLWRITER"))
			{
				w_inputFileType = "4";
			}
			
			if (!w_inputFileType.equals("0"))
			{
				writer_connectionuid = "";
			}
			
			Map<String, Object> w_prop = new LinkedHashMap<String, Object>();
			Map<String, Object> w_propDefault = new HashMap<String, Object>();
			Map<String, Object> w_propOption = new HashMap<String, Object>();
			
			getWriterProperty(conn, w_prop, w_propDefault, w_propOption, w_pluginid);
			
			String readerId = UUID.randomUUID().toString();
			String inputQId = "queue1";
			
			String writerId = UUID.randomUUID().toString();
			String outputQId = "queue1";		
			
			String transId = "";
			
			// With a transformer, the reader writes to queue1, the transformer reads queue1 and
			// writes queue2, and the writer reads queue2.
			if (bTrans)
			{
				outputQId = "queue2";
				transId = UUID.randomUUID().toString();
			}			
			
			// transId is the empty string when there is no transformer. setRWPlugin passes null
			// instead.
			addLocation(conn, dbStep, stepRecord, readerId, writerId, transId, stepUid); 
			
			Map<String, Object>dmStepXMLRecord = new HashMap<String, Object>();
			dbDM.getRecord(conn, stepUid, dmStepXMLRecord);
			
			String dmStepXML = getNewDmXmlPropery(dmStepXMLRecord);
			
			StringBuffer xmlbuf = new StringBuffer(dmStepXML);
			
			dmUtil.getReaderPluginHeaderXMLString(xmlbuf, inputQId, readerId, r_classname, r_jarname, reader_connectionuid, 
					reader_properties, reader_sql_statement, r_prop, r_propDefault, r_propOption);
			
			if (bTrans)
				dmUtil.getTransformerPluginHeaderXMLString(xmlbuf, transId, inputQId, outputQId, rwDto.isKeepNull, rwDto.useBatchTransformer, rwDto.step_size);
			
			dmUtil.getWriterPluginHeaderXMLString(xmlbuf, outputQId, writerId, w_classname, w_jarname, writer_connectionuid, 
					writer_properties, w_prop, w_propDefault, w_propOption, w_inputFileType, w_file_encoding);
			xmlbuf.append("\n");
			dmUtil.getQueueXMLStringDQ(xmlbuf, inputQId);
			// A second queue is declared only when the transformer uses queue2.
			if (bTrans)
			{
				dmUtil.getQueueXMLStringDQ(xmlbuf, outputQId);
			}
			xmlbuf.append("</wrapper>\n");
			xmlbuf.append("\n");
	
			boolean scale_fixed_flag = false;
			if (dbLayout.checkScaleExisting(conn) && dbLayout.checkFixedLengthExisting(conn))
				scale_fixed_flag = true;
			dmUtil.getReaderPluginBodyXMLString(xmlbuf, readerId, readerColVec, r_inputFileType, r_file_path, r_file_name, scale_fixed_flag);

			// The transformer body receives both the reader and the writer column layouts.
			if (bTrans)
				dmUtil.getTransformerPluginBodyXMLString(xmlbuf, transId, readerColVec, writerColVec, scale_fixed_flag);
			
			dmUtil.getWriterPluginBodyXMLString(xmlbuf, writerId, writerColVec, writer_dbtype, reader_dbtype, w_inputFileType, w_file_type, w_file_path, w_file_name, false);
			
			xmlbuf.append("</dm>\n");
			String dmXmldata = xmlbuf.toString();
			
			Map<String, Object> dmRecord = new HashMap<String, Object>();
			dmRecord.put("XMLData", dmXmldata);
			dmRecord.put("StepUID", stepUid);
			
			System.out.println(dmXmldata);
			
			if (dbDM.update(conn, dmRecord) == 1)
			{
				dmstepImpactAnalysis(conn, dbLayout, stepUid, dmXmldata, sourceTableName);
			}
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}			
		}		
		
		return "Set Reader/Writer Plugin Success.";
	}
	
	/**
	 * Configures a step whose only plugin is the SQL executor reader; no writer or transformer is
	 * written. The table uid and connection uid must each be 36 characters after trimming, the
	 * length of a standard UUID string. The connection must exist, and the reader is looked up as
	 * plugin type "E".
	 */
	public String setSQLExecutorPlugin(String stepUid, SQLExecutorPluginDTO sqlDto) throws SQLException
	{
		Connection conn = null;
		
		try
		{
			if (null == stepUid)
				throw new JCSRuntimeException("Step Uid can not be empty!");
			
			String readername = sqlDto.readername;
			if (null == readername || readername.trim().equals(""))
				throw new JCSRuntimeException("Reader Name can not be empty!");
			
			String reader_tableuid = sqlDto.reader_tableuid;
			if (null == reader_tableuid || reader_tableuid.trim().equals("") || reader_tableuid.trim().length() != 36)
				throw new JCSRuntimeException("Reader - Table Uid format error!");	
			
			String reader_connectionuid = sqlDto.reader_connectionuid;
			if (null == reader_connectionuid || reader_connectionuid.trim().equals("") || reader_connectionuid.trim().length() != 36)
				throw new JCSRuntimeException("Reader - Connection Uid format error!");
			
			String reader_sql_statement = sqlDto.reader_sql_statement;
			if (null == reader_sql_statement)
				reader_sql_statement = "";			
			
			Map<String, Object> reader_properties = sqlDto.reader_properties;
			if (null == reader_properties)
				reader_properties = new HashMap<String, Object>();
			
			List<String> reader_columns = sqlDto.reader_columns;
			
			boolean asignColumns = true;
			
			if (null == reader_columns)
				asignColumns = false;
			
			IDBConnection dbCon = new DBConnection();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();
			IDBPlugin dbPlugin = new DBPlugin();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> stepRecord = new HashMap<String, Object>();
			dbStep.getRecordByUidAndType(conn, stepUid, "B", stepRecord);
			
			if (stepRecord.size() < 1)
				throw new JCSRuntimeException("Step Uid does not exist or this step is not dm step!");
			checkJobCheckoutStatusByStepRecord(conn, stepRecord);
			
			Map<String, Object> reader_conRecord = new HashMap<String, Object>();
			dbCon.getRecord(conn, reader_connectionuid, reader_conRecord);
			
			if(reader_conRecord.size() <= 0)
			{
				throw new JCSRuntimeException("Reader - Connection does not exist!");
			}			
			
			Map<String, Object> readerRecord = new HashMap<String, Object>();
			dbPlugin.getRecordJoinLicenseByTypeAndName(conn, "E", readername, readerRecord);
			
			if (readerRecord.size() <= 0)
				throw new JCSRuntimeException("Reader does not exist, or no license!");
			
			String r_pluginid = (String)readerRecord.get("PluginID");
			String r_options = (String)readerRecord.get("Options");
			
			// The plugin's Options must equal this exact string, and its id must be RPSQLExecuter.
			// Either mismatch rejects the request.
			if (!r_options.equals("01200"))
				throw new JCSRuntimeException("Illegal Reader, must be SQL Executor!");
			
			String r_classname = (String)readerRecord.get("ClassName");
			String r_jarname = (String)readerRecord.get("JarName");
			
			if (!"RPSQLExecuter".equals(r_pluginid))
				throw new JCSRuntimeException("Unavailable Reader!");
			
			Map<String, Object> r_prop = new LinkedHashMap<String, Object>();
			Map<String, Object> r_propDefault = new HashMap<String, Object>();
			Map<String, Object> r_propOption = new HashMap<String, Object>();
			
			getReaderProperty(conn, r_prop, r_propDefault, r_propOption, r_pluginid);
			
			String readerId = UUID.randomUUID().toString();
			// The reader gets queue1 only when has_writer is set, and the empty id otherwise. No
			// queue element is written here in either case.
			String inputQId = "";
			
			if (sqlDto.has_writer)
				inputQId = "queue1";
			
			// Only a reader id is recorded in the step XML; the writer and transformer ids are
			// null.
			addLocation(conn, dbStep, stepRecord, readerId, null, null, stepUid); 
			
			Map<String, Object>dmStepXMLRecord = new HashMap<String, Object>();
			dbDM.getRecord(conn, stepUid, dmStepXMLRecord);
			
			String dmStepXML = getNewDmXmlPropery(dmStepXMLRecord);
			
			StringBuffer xmlbuf = new StringBuffer(dmStepXML);
			
			dmUtil.getReaderPluginHeaderXMLString(xmlbuf, inputQId, readerId, r_classname, r_jarname, reader_connectionuid, 
					reader_properties, reader_sql_statement, r_prop, r_propDefault, r_propOption);
			
			xmlbuf.append("\n");
			xmlbuf.append("</wrapper>\n");
			xmlbuf.append("\n");
			
			Vector<Map<String, Object>> readerColVec = new Vector<Map<String, Object>>();
			
			if (asignColumns)
			{
				dbLayout.getRecordsByNames(conn, reader_tableuid, reader_columns, readerColVec);
			}
			else
			{
				// Without a column list, every column of reader_tableuid is used.
				dbLayout.getRecords(conn, reader_tableuid, readerColVec);
			}
			
			boolean scale_fixed_flag = false;
			if (dbLayout.checkScaleExisting(conn) && dbLayout.checkFixedLengthExisting(conn))
				scale_fixed_flag = true;
			
			// The reader body gets a null file type and empty path and name, since this reader has
			// no file input.
			dmUtil.getReaderPluginBodyXMLString(xmlbuf, readerId, readerColVec, null, "", "", scale_fixed_flag);
			
			xmlbuf.append("</dm>\n");
			String dmXmldata = xmlbuf.toString();
			
			Map<String, Object> dmRecord = new HashMap<String, Object>();
			dmRecord.put("XMLData", dmXmldata);
			dmRecord.put("StepUID", stepUid);

			if (dbDM.update(conn, dmRecord) == 1)
			{
				// An empty source table name is passed, because this request has none.
				dmstepImpactAnalysis(conn, dbLayout, stepUid, dmXmldata, "");
			}
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}			
		}
		
		return "Set SQL Executor Plugin Success.";
	}
	
	/**
	 * Sets the value attribute of each prop named in propMap on every plugin whose type attribute
	 * matches type, ignoring case. The document is then written out with XMLOutputter, reshaped as
	 * text and saved. Prop names the plugin lacks are not added, and props with no entry in
	 * propMap keep their values.
	 */
	public String setPluginPropsByStepUidAndType(String stepUid, String type, Map<String, String> propMap) throws SQLException
	{
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
		Connection conn = null;
		
		try 
		{
			IDBJobStepDM dbDM = new DBJobStepDM();
			
			// The connection is opened before the argument checks, so even a rejected call opens
			// one. The finally block still closes it.
			conn = ConnectionUtil.getConnection();
			
			if (null == type || type.trim().equals(""))
				throw new JCSRuntimeException("Plugin Type can not be empty!");
			
			if (null == stepUid || stepUid.trim().equals(""))
				throw new JCSRuntimeException("Step Uid can not be empty!");
			
			Map<String, Object> pluginRecord = new HashMap<String, Object>();
			dbDM.getRecord(conn, stepUid, pluginRecord);
			
			if (pluginRecord.size() < 1)
				throw new JCSRuntimeException("Step Uid does not exist or this step is not dm step!");
			
			String xml = (String)pluginRecord.get("XMLData");
			
			try
			{
				doc = builder.build(new InputSource(new StringReader(xml)));
			}
			catch (Exception e)
			{
				throw new JCSRuntimeException(e.getMessage());
			}
			
			if (doc == null)
				throw new JCSRuntimeException("DM Step DOC NULL Error!");
			
			Element root = doc.getRootElement();

			Element wrapper = root.getChild("wrapper");
			
			List<Element> plugins = wrapper.getChildren("plugin");
						
			for (Element plugin : plugins)
			{
				String plugintype = plugin.getAttributeValue("type");
				// A plugin without a type attribute makes this comparison throw
				// NullPointerException.
				if (plugintype.equalsIgnoreCase(type))
				{
					List<Element> props = plugin.getChildren("prop");
					for (Element prop : props)
					{
						String name = prop.getAttributeValue("name");
						String new_value = propMap.get(name);
						if (new_value != null)
						{
							prop.setAttribute("value", new_value);
						}
					}
				}					
			}
			
			// XMLOutputter's default format puts the XML declaration first and writes empty
			// elements as " />" with no line breaks between them. The replacements below undo
			// this. `<prop a="1" /><prop` first becomes `<prop a="1" />` + newline + two spaces +
			// `<prop`, then " />" is shortened to "/>". The line-break step must run first,
			// because it keys on " /><".
			String new_xml = (new XMLOutputter()).outputString(doc); 
			
			// drop the XML declaration
			new_xml = new_xml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
			// restore line breaks between elements
			new_xml = new_xml.replace(" -->", " -->\n");            
			new_xml = new_xml.replace(" /><", " />\n  <");        
			new_xml = new_xml.replace(" />", "/>");       
			new_xml = new_xml.replace("<column-meta><column id=", "<column-meta>\n  <column id=");          
			
			// Trimming removes the line break that followed the removed declaration.
			new_xml = new_xml.trim();
			
			Map<String, Object> updateDMRecord = new HashMap<String, Object>();
			updateDMRecord.put("StepUID", stepUid);
			updateDMRecord.put("XMLData", new_xml);			
			
			int i = dbDM.update(conn, updateDMRecord);
			
			// An update that touches no row is reported as a failure.
			if (i <= 0)
				throw new JCSRuntimeException("Fail to update DM Plugins!");
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}
			builder = null;
			doc = null;
		}
				
		return stepUid;		
	}
	
	/**
	 * Same flow as setPluginPropsByStepUidAndType, but plugins are selected by their id attribute,
	 * ignoring case. A plugin without an id never matches, because equalsIgnoreCase returns false
	 * for null.
	 */
	public String setPluginPropsByStepUidAndPluginUid(String stepUid, String pluginUid, Map<String, String> propMap) throws SQLException
	{
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
		Connection conn = null;
		
		try 
		{
			IDBJobStepDM dbDM = new DBJobStepDM();
			
			conn = ConnectionUtil.getConnection();
			
			if (null == pluginUid || pluginUid.trim().equals(""))
				throw new JCSRuntimeException("Plugin Uid can not be empty!");
			
			if (null == stepUid || stepUid.trim().equals(""))
				throw new JCSRuntimeException("Step Uid can not be empty!");
			
			Map<String, Object> pluginRecord = new HashMap<String, Object>();
			dbDM.getRecord(conn, stepUid, pluginRecord);
			
			if (pluginRecord.size() < 1)
				throw new JCSRuntimeException("Step Uid does not exist or this step is not dm step!");
			
			String xml = (String)pluginRecord.get("XMLData");
			
			try
			{
				doc = builder.build(new InputSource(new StringReader(xml)));
			}
			catch (Exception e)
			{
				throw new JCSRuntimeException(e.getMessage());
			}
			
			if (doc == null)
				throw new JCSRuntimeException("DM Step DOC NULL Error!");
			
			Element root = doc.getRootElement();

			Element wrapper = root.getChild("wrapper");
			
			List<Element> plugins = wrapper.getChildren("plugin");
						
			for (Element plugin : plugins)
			{
				String id = plugin.getAttributeValue("id");
				if (pluginUid.equalsIgnoreCase(id))
				{
					List<Element> props = plugin.getChildren("prop");
					for (Element prop : props)
					{
						String name = prop.getAttributeValue("name");
						String new_value = propMap.get(name);
						if (new_value != null)
						{
							prop.setAttribute("value", new_value);
						}
					}
				}					
			}
			
			String new_xml = (new XMLOutputter()).outputString(doc); 
			
			// drop the XML declaration
			new_xml = new_xml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
			// restore line breaks between elements
			new_xml = new_xml.replace(" -->", " -->\n");            
			new_xml = new_xml.replace(" /><", " />\n  <");        
			new_xml = new_xml.replace(" />", "/>");       
			new_xml = new_xml.replace("<column-meta><column id=", "<column-meta>\n  <column id=");          
			
			new_xml = new_xml.trim();
			
			Map<String, Object> updateDMRecord = new HashMap<String, Object>();
			updateDMRecord.put("StepUID", stepUid);
			updateDMRecord.put("XMLData", new_xml);			
			
			int i = dbDM.update(conn, updateDMRecord);
			
			if (i <= 0)
				throw new JCSRuntimeException("Fail to update DM Plugins!");
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}
			builder = null;
			doc = null;
		}
				
		return stepUid;		
	}	
	
	/**
	 * Replaces the text of each connectionuid element in the DM XML by a character scan instead of
	 * a parser. An element after a reader plugin tag gets reader_connectionuid, and one after a
	 * writer plugin tag gets writer_connectionuid. A null replacement leaves the stored text. An
	 * unknown step uid leaves XMLData null, and xml.length() then throws NullPointerException.
	 */
	public String replaceDMStepConnections(ReplaceDMStepConnectionDTO replaceDto) throws SQLException
	{
		Connection conn = null;
		
		try
		{
			if (null == replaceDto.stepuid)
				throw new JCSRuntimeException("Step Uid can not be empty!");
			
			IDBJobStepDM dm = new DBJobStepDM();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> record = new HashMap<String, Object>();
			dm.getRecord(conn, replaceDto.stepuid, record);
			
			String xml = (String)record.get("XMLData");
			
			StringBuffer sbuf = new StringBuffer();
			String connUidStartTag = "<connectionuid>";
			String connUidEndTag = "</connectionuid>";
			// The tags match only when type is the first attribute, written exactly as `<plugin
			// type="reader"` or `<plugin type="writer"`.
			String readerPluginTag = "<plugin type=\"reader\"";
			String writerPluginTag = "<plugin type=\"writer\"";
			String readerORwriter = "";
			// conUid keeps its last value between matches. Before any plugin tag is seen it is the
			// empty string, which is not null, so that path still rewrites the element.
			String conUid = "";
			
			for (int i = 0 ; i < xml.length() ; i++)
			{
				// The last 20 characters are copied unchanged. The longest tag compared is 21
				// characters, so stopping here keeps every substring below in bounds, and tags
				// starting in that tail are not examined.
				if (i+20 >= xml.length())
				{
					sbuf.append(xml.substring(i));
					break;
				}
				if (readerPluginTag.equals(xml.substring(i, i+readerPluginTag.length())))
				{
					readerORwriter = "reader";		
				}
				else if (writerPluginTag.equals(xml.substring(i, i+writerPluginTag.length())))
				{
					readerORwriter = "writer";
				}
				
				if (connUidStartTag.equals(xml.substring(i, i+connUidStartTag.length())))
				{
					if (readerORwriter.equals("reader"))
					{
						conUid = replaceDto.reader_connectionuid;
					}
					else if (readerORwriter.equals("writer"))
					{
						conUid = replaceDto.writer_connectionuid;
					}					
					
					if (conUid != null)
					{
						// Writes the start tag and the new uid, then moves i to one character
						// before the end tag, so the loop's i++ lands on the end tag and the old
						// text is skipped. For example `<connectionuid>OLD</connectionuid>`
						// becomes `<connectionuid>NEW</connectionuid>`.
						sbuf.append(xml.substring(i, i+connUidStartTag.length()) + conUid);
						int idx = xml.indexOf(connUidEndTag, i+connUidStartTag.length());
						if (idx != -1)
						{
							i = idx - 1;
						}	
						continue;
					}
				}	
				
				sbuf.append(xml.charAt(i));
			}		
			
			record.put("XMLData", sbuf.toString());
			
			int ret = dm.update(conn, record);
			
			if (ret < 1)
				throw new JCSRuntimeException("Replace DM Job Step Connections fail!");
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}			
		}
		
		return "Replace DM Job Step Connections Success.";
	}
	
	/**
	 * Removes a DM step's plugins while keeping the step. It strips the plugin ids from the step
	 * XML, rewrites the DM row as a header-only document with the same header values, and deletes
	 * the step's meta relations. None of this happens unless the step XML update touches a row.
	 */
	public String removeDMStepPlugins(String stepUid) throws SQLException
	{
		Connection conn = null;
		
		try
		{
			if (null == stepUid)
				throw new JCSRuntimeException("Step Uid can not be empty!");
			
			IDBJobStep dbStep = new DBJobStep();
			IDBJobStepDM dbDM = new DBJobStepDM();
			IDBMetarelation dbRelation = new DBMetarelation();
			IDBMetarelationmapping dbMapping = new DBMetarelationmapping();
			IDBJob dbJob = new DBJob();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> stepXMLRecord = new HashMap<String, Object>();
			dbStep.getRecordByUidAndType(conn, stepUid, "B", stepXMLRecord);
			
			if (stepXMLRecord.size() < 1)
				throw new JCSRuntimeException("Step Uid does not exist or this step is not dm step!");
			
			String jobUid = (String) stepXMLRecord.get("JobUID");
			
			Map<String, Object> jobRecord = new HashMap<String, Object>();
			dbJob.getRecord(conn, jobUid, jobRecord);			
			
			String stepXMLData = (String) stepXMLRecord.get("XMLData");			
			HashMap<String, String> stepXMLMap = xmlUtil.parseXMLDataToHashMap(stepXMLData);
			
			// Removes the plugin location entries from the step XML map before it is turned back
			// into text.
			Map<String, String> newStepXMLMap = dmUtil.deletePluginsLocation(stepXMLMap);
			String newStepXMLData = xmlUtil.parseHashMapToXMLString(newStepXMLMap, false);
			
			int ret = dbStep.updateXML(conn, stepUid, newStepXMLData);
			
			if (ret > 0)
			{
				Map<String, Object> dmRecord = new HashMap<String, Object>();
				dbDM.getRecord(conn, stepUid, dmRecord);
				
				String dmXml = (String) dmRecord.get("XMLData");
				
				if (dmXml != null && !dmXml.isEmpty())
				{			
					// Header values are read back so the rebuilt document keeps them. min and max
					// must be numeric strings, and missing encoding or jvmoption become empty
					// strings.
					Map<String, Object> extDataMap = dmUtil.getDMStepExtData(dmXml);
					
					Boolean debug_mode = (Boolean)extDataMap.get("debug");
					Integer min_memory = Integer.valueOf((String)extDataMap.get("min"));
					Integer max_memory = Integer.valueOf((String)extDataMap.get("max"));
					Boolean simple_mode = (Boolean)extDataMap.get("simple");
					Boolean pushdown = (Boolean)extDataMap.get("pushdown");
					String encoding = extDataMap.get("encoding") != null ? String.valueOf(extDataMap.get("encoding")) : "";
					String jvm_option = extDataMap.get("jvmoption") != null ? String.valueOf(extDataMap.get("jvmoption")) : "";
					Integer jvm_setting = 0;
					String str = (String) extDataMap.get("jvmsetting");
					if (str != null && str.length() > 0)
						jvm_setting = Integer.valueOf(str);
					
					Map<String, Object> mapDMStepXMLProperty = new HashMap<String, Object>();
					mapDMStepXMLProperty.put("debug", debug_mode);
					mapDMStepXMLProperty.put("min", min_memory);
					mapDMStepXMLProperty.put("max", max_memory);
					mapDMStepXMLProperty.put("simple", simple_mode);
					mapDMStepXMLProperty.put("pushdown", pushdown);
					mapDMStepXMLProperty.put("encoding", encoding);
					mapDMStepXMLProperty.put("jvmoption", jvm_option);
					mapDMStepXMLProperty.put("jvmsetting", jvm_setting);
					
					String dmStepXML = dmUtil.getDMStepExtXml(mapDMStepXMLProperty);
					
					// Same closing tags as in createDMStep, which leaves an empty wrapper with no
					// plugins or queues.
					dmStepXML += "\n" + "</wrapper>" + "\n" + "</dm>" + "\n";					
					
					dmRecord.put("XMLData", dmStepXML);
					dmRecord.put("StepUID", stepUid);
					
					dbDM.update(conn, dmRecord);
				}
				
				// Relations are cleared only on this branch. If the step XML update touched no
				// row, they stay as they were.
				dbMapping.deleteMetarelationMappingByStepUid(conn, stepUid);
				dbRelation.deleteMetarelationByStepUid(conn, stepUid);
			}		
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}			
		}
		
		return "Remove DM Step Plugins Success.";		
	}
	
	/**
	 * Builds a SELECT for a metadata table from the requested columns, or from every layout column
	 * when none are given, and appends the optional clause. For example, columns [ID, NAME], table
	 * CUSTOMER and clause "WHERE ID > 0" give "SELECT ID, NAME FROM CUSTOMER WHERE ID > 0". Column
	 * names and the clause are inserted as given.
	 */
	public String getSQLStatement(ReaderSQLStatementDTO sqlDto) throws SQLException
	{		
		StringBuffer sb = new StringBuffer();	
		Connection conn = null;
		
		try
		{
			String tableuid = sqlDto.tableuid;
			if (null == tableuid)
				throw new JCSRuntimeException("Table Uid can not be empty!");
			
			String clause = sqlDto.clause;
			if (null == clause)
				clause = "";
			
			IDBMetaTable dbTable = new DBMetaTable();
			IDBMetaTableLayout dbLayout = new DBMetaTableLayout();
			
			conn = ConnectionUtil.getConnection();
			
			Map<String, Object> tableRecord = new HashMap<String, Object>();
			dbTable.getRecord(conn, tableuid, tableRecord);
			
			if (tableRecord.size() < 1)
				throw new JCSRuntimeException("Table Uid does not exist!");
			
			String tablename = (String) tableRecord.get("MetaTableName");
			
			sb.append("SELECT ");
			
			List<String> readerColumns = sqlDto.readerColumns;
			
			if (null == readerColumns || readerColumns.size() < 1)
			{
				Vector<Map<String, Object>> layoutRecords = new Vector<Map<String, Object>>();
				dbLayout.getRecords(conn, tableuid, layoutRecords);
				
				// A table with no layout columns is rejected, so the column list below is never
				// empty.
				if (layoutRecords.size() < 1)
					throw new JCSRuntimeException("Table Columns does not exist!");
				
				for (Map<String, Object> layoutRecord : layoutRecords)
				{
					String layoutname = (String) layoutRecord.get("LayoutName");
					sb.append(layoutname + ", ");
				}
			}
			else
			{
				for (String column : readerColumns)
				{
					sb.append(column + ", ");
				}
			}
			
			// Removes the trailing ", ". Both branches appended at least one column, so at least
			// two characters are always there to remove.
			sb.delete(sb.length()-2, sb.length());
			
			if (clause.trim().equals(""))
				sb.append(" FROM " + tablename);
			else
				sb.append(" FROM " + tablename + " " + clause);
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Describes the result columns of a SQL statement by preparing it on the JDBC connection
	 * conuid and reading its metadata. The statement is not executed. Each column becomes a
	 * ReaderMetacolumnsDTO with its label, UI type code, display size and scale.
	 */
	public List<ReaderMetacolumnsDTO> getReaderMetaColumnsBySQLStatement(String sqlstatemnt, String conuid) throws SQLException
	{
		List<ReaderMetacolumnsDTO> metaColumns = new ArrayList<ReaderMetacolumnsDTO>();
		Connection conn = null;
		// ConnectionAPI is taken from the Spring context at call time, not injected.
		ConnectionAPI conAPI = SpringContextUtil.getContext().getBean(ConnectionAPI.class);
			
		try
		{	
			ConnectionDTO conDto = conAPI.getConnectionByConnectionUid(conuid);
			
			String type = conDto.connectiontype;
			
			// Only connection type "J" is accepted. The cast below depends on this check.
			if (!type.equals("J"))
				throw new JCSRuntimeException("This method must be used in JDBC Connection!");
			
			JDBCConnectionDTO jdbcDto = (JDBCConnectionDTO) conDto;
			
			String dbtype = jdbcDto.jdbc_dbType;
			String driver = jdbcDto.jdbc_driver;
			if (null == driver)
				throw new JCSRuntimeException("JDBC Driver can not be empty!");
			String pwd = jdbcDto.jdbc_password;
			if (null == pwd)
				throw new JCSRuntimeException("Password can not be empty!");
			String url = jdbcDto.jdbc_url;
			if (null == url)
				throw new JCSRuntimeException("URL can not be empty!");
			String user = jdbcDto.jdbc_userid;
			if (null == user)
				throw new JCSRuntimeException("User ID can not be empty!");
			
			// The driver set for dbtype is loaded once, then the driver class is resolved through
			// MetadataDriverManager. A missing class becomes JCSRuntimeException.
			if (!MetadataDriverManager.hasLoad(dbtype)) 
				MetadataDriverMaintain.load(dbtype);
			
			try 
			{
				MetadataDriverManager.forName(driver);
			} 
			catch (ClassNotFoundException e) 
			{
				throw new JCSRuntimeException(e);
			}
			
			// With no dbtype, a plain URL/user/password connection is used. "MSAccess", matched
			// case-sensitively, gets properties including charSet big5. Any other type is passed
			// to the typed getConnection.
			if (dbtype == null) 
			{
				conn = MetadataDriverManager.getConnection(url, user, pwd);
			} 
			else if ("MSAccess".equals(dbtype)) 
			{
				Properties prop = new Properties();
				prop.put("charSet", "big5");
				prop.put("user", user);
				prop.put("password", pwd);
				conn = MetadataDriverManager.getConnection(url, prop);
			} 
			else 
			{
				conn = MetadataDriverManager.getConnection(dbtype, url, user, pwd);
			}
			if (conn == null) 
			{
				throw new JCSRuntimeException("Database Type Error!");
			}			
			
			IJDBCMetadata jdbcMeta = JDBCTypeEnum.getJdbcMetadataInstance(dbtype, driver);
			PreparedStatement pstmt = conn.prepareStatement(FortifyUtil.getOriginArg(sqlstatemnt));
			// Metadata is read from the prepared statement, so the SQL is parsed but no rows are
			// fetched.
			ResultSetMetaData rsMeta = pstmt.getMetaData();
			int cols = rsMeta.getColumnCount();
			
			for (int i = 0 ; i < cols ; i ++)
			{
				int index = i+1;
				
				String colname = rsMeta.getColumnLabel(index);
				
				// Labels longer than 30 characters are rejected. An alias in the SQL, for example
				// `AS CUST_NM`, is the way around it.
				if (colname.length() > 30)
					throw new JCSRuntimeException("Column Name is over than 30 character. (" + colname + "), please give a alias name.");
				
				String typename = rsMeta.getColumnTypeName(index);
				Integer scale = rsMeta.getScale(index);
				Integer max = rsMeta.getColumnDisplaySize(index);	
									
				String uiType = "";
				// A null type name gives UI type "1" without asking jdbcMeta.
				if (typename == null)
				{
					typename = "";
					uiType = "1";
				}
				else
					uiType = jdbcMeta.getColumnTypeInUI(typename);
				
				ReaderMetacolumnsDTO metaColumn = new ReaderMetacolumnsDTO();
				metaColumn.column_name = colname;
				metaColumn.column_type = uiType;
				metaColumn.max = max;
				metaColumn.scale = scale;
				
				metaColumns.add(metaColumn);				
			}
		}
		finally
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch (SQLException e) 
				{
					
				}
			}
		}
		
		return metaColumns;
	}
	
	/**
	 * Turns request reader columns into layout-style records under the same keys the metadata
	 * table helpers use, so the body builders can take either source. Blank names are skipped and
	 * missing values get defaults. For example, min -5 becomes 0, max 0 becomes 1, scale null
	 * becomes 0, and key true becomes "1". LayoutSeq keeps the given index, which may be null.
	 */
	private void getReaderMetaColumnsVec(List<ReaderMetacolumnsDTO> columns, Vector<Map<String, Object>> records) throws SQLException
	{	
		for (ReaderMetacolumnsDTO column : columns)
		{
			Map<String, Object> record = new HashMap<String, Object>();
			
			String column_name = column.column_name;
			if (null == column_name || column_name.equals(""))
				continue;
			
			String index = column.index;
			
			String column_type = column.column_type;
			if (null == column_type || column_type.equals(""))
				column_type = "1";
			
			Boolean key = column.key;
			String keyStr = "0";
			if (null != key && key)
				keyStr = "1";
			
			Integer min = column.min;
			if (null == min || min.intValue() < 0)
				min = 0;
			
			Integer max = column.max;
			if (null == max || max.intValue() < 1)
				max = 1;
			
			Integer scale = column.scale;
			if (null == scale || scale.intValue() < 0)
				scale = 0;
			
			Boolean fix_length = column.fix_length;
			String fix_lengthStr = "0";
			if (null != fix_length && fix_length)
				fix_lengthStr = "1";
			
			String in_format = column.in_format;
			if (null == in_format)
				in_format = "";
			
			String out_format = column.out_format;
			if (null == out_format)
				out_format = "";
			
			Boolean trim = column.trim;
			if (null == trim)
				trim = false;
			
			record.put("LayoutName", column_name);
			record.put("LayoutSeq", index);
			record.put("LayoutType", column_type);
			record.put("KeyCol", keyStr);
			record.put("MinLength", min);
			record.put("MaxLength", max);
			record.put("Scale", scale);
			record.put("FixedLength", fix_lengthStr);
			record.put("InFormat", in_format);
			record.put("OutFormat", out_format);
			record.put("Trim", trim);
			
			records.add(record);
		}
	}

	/**
	 * Writer counterpart of getReaderMetaColumnsVec. Out and Nullable are "1" unless explicitly
	 * false, key is "1" only when explicitly true, max is at least 1, and missing strings become
	 * empty. A column with out=false and nullable=null gives Out "0" and Nullable "1".
	 */
	private void getWriterMetaColumnsVec(List<WriterMetacolumnsDTO> columns, Vector<Map<String, Object>> records) throws SQLException
	{	
		for (WriterMetacolumnsDTO column : columns)
		{
			Map<String, Object> record = new HashMap<String, Object>();
			
			String column_name = column.column_name;
			if (null == column_name || column_name.equals(""))
				continue;
			
			String index = column.index;
			
			String column_type = column.column_type;
			if (null == column_type || column_type.equals(""))
				column_type = "1";
			
			String db_type = column.db_type;
			if (null == db_type)
				db_type = "";
			
			Boolean key = column.key;
			String keyStr = "0";
			if (null != key && key)
				keyStr = "1";
						
			Integer max = column.max;
			if (null == max || max.intValue() < 1)
				max = 1;
			
			Boolean out = column.out;
			String outStr = "1";
			if (null != out && !out)
				outStr = "0";
			
			Boolean nullable = column.nullable;
			String nullableStr = "1";
			if (null != nullable && !nullable)
				nullableStr = "0";			
			
			Boolean trim = column.trim;
			if (null == trim)
				trim = false;
			
			String out_format = column.out_format;
			if (null == out_format)
				out_format = "";
			
			Boolean nullif = column.nullif;
			if (null == nullif)
				nullif = false;			
			
			String nullif_value = column.nullif_value;
			if (null == nullif_value)
				nullif_value = "";
			
			String rule = column.rule;
			if (rule == null)
				rule = "";			
			
			record.put("LayoutName", column_name);
			record.put("LayoutSeq", index);
			record.put("LayoutType", column_type);
			record.put("DBType", db_type);
			record.put("KeyCol", keyStr);
			record.put("MaxLength", max);
			record.put("Out", outStr);
			record.put("Nullable", nullableStr);
			record.put("NullIf", nullif);
			record.put("NullIfValue", nullif_value);
			record.put("OutFormat", out_format);
			record.put("Trim", trim);
			record.put("Rule", rule);
			
			records.add(record);
		}
	}

	/**
	 * Throws when the step's job has status "O". A job record that is missing or has no status
	 * passes.
	 */
	private void checkJobCheckoutStatusByStepRecord(Connection conn, Map<String, Object> stepRecord) throws SQLException
	{
		IDBJob dbJob = new DBJob();
		String jobUid = (String)stepRecord.get("JobUID");
		
		Map<String, Object> jobRecord = new HashMap<String, Object>();
		dbJob.getRecord(conn, jobUid, jobRecord);
		
		String checkoutStatus = (String)jobRecord.get("Status");
		if (null != checkoutStatus && checkoutStatus.equals("O"))
			throw new JCSRuntimeException("Job Status is check out!");
	}
	
	/**
	 * Loads the reader plugin's property rows into three maps keyed by property name: the typed
	 * value, the raw default and the option string. Names in HideProp are skipped. When the second
	 * character of the option string is '1' the value is Boolean.parseBoolean(default), so "true"
	 * gives true and any other text gives false; otherwise the default string is kept.
	 */
	private void getReaderProperty(Connection conn, Map<String, Object>r_prop, Map<String, Object> r_propDefault, 
			Map<String, Object> r_propOption, String r_pluginid) throws SQLException
	{
		IDBPluginProperty dbProperty = new DBPluginProperty();
		
		Vector<Map<String, Object>> readerAttrRecords = new Vector<Map<String, Object>>();
		dbProperty.getRecords(conn, r_pluginid, readerAttrRecords);
		
		for(int i=0 ; i < readerAttrRecords.size() ; i++)
		{
			Map<String, Object> m = readerAttrRecords.get(i);
			String propname = (String)m.get("Property");
			
			if (HideProp.contains(propname))
				continue;
			
			String defaultvalue = (String)m.get("DefaultValue");
			String propoptions = (String)m.get("Options");
			Object propvalue = null;
			
			// The option string must have at least two characters, or charAt(1) throws
			// StringIndexOutOfBoundsException.
			if (propoptions.charAt(1) == '1')
				propvalue = Boolean.parseBoolean(defaultvalue);
			else
				propvalue = defaultvalue;
			
			// r_prop is a LinkedHashMap, so the header builder receives properties in the order
			// the property rows arrived.
			r_prop.put(propname, propvalue);
			r_propDefault.put(propname, defaultvalue);
			r_propOption.put(propname, propoptions);		
		}
	}
	
	private void getWriterProperty(Connection conn, Map<String, Object>w_prop, Map<String, Object> w_propDefault, 
			Map<String, Object>w_propOption, String w_pluginid) throws SQLException
	{
		IDBPluginProperty dbProperty = new DBPluginProperty();
		
		Vector<Map<String, Object>> writerAttrRecords = new Vector<Map<String, Object>>();
		dbProperty.getRecords(conn, w_pluginid, writerAttrRecords);
		
		for(int i=0 ; i < writerAttrRecords.size() ; i++)
		{
			Map<String, Object> m = writerAttrRecords.get(i);
			String propname = (String)m.get("Property");
			
			if (propname.equals("@DBTYPE"))
				continue;
			
			if (HideProp.contains(propname))
				continue;
			
			String defaultvalue = (String)m.get("DefaultValue");
			String propoptions = (String)m.get("Options");
			Object propvalue = null;
			
			if (propoptions.charAt(1) == '1')
				propvalue = Boolean.parseBoolean(defaultvalue);
			else
				propvalue = defaultvalue;
			
			w_prop.put(propname, propvalue);
			w_propDefault.put(propname, defaultvalue);
			w_propOption.put(propname, propoptions);		
		}
	}
	
	/**
	 * Parses the step row's XMLData, lets insertRWLocation add the given plugin ids, and writes
	 * the result back. When insertRWLocation returns null the step row is left untouched. When the
	 * write touches no row the call fails.
	 */
	private void addLocation(Connection conn, IDBJobStep dbStep, Map<String, Object> stepRecord, String readerId, String writerId, 
			String transformerId, String stepUid) throws SQLException
	{
		String stepXMLData = (String) stepRecord.get("XMLData");			
		HashMap<String, String> stepXMLMap = xmlUtil.parseXMLDataToHashMap(stepXMLData);
		
		Map<String, String> newStepXMLMap = dmUtil.insertRWLocation(stepXMLMap, readerId, writerId, transformerId);
		
		if (newStepXMLMap != null)
		{
			String newStepXMLData = xmlUtil.parseHashMapToXMLString(newStepXMLMap, false);
			
			int stepXMLRet = dbStep.updateXML(conn, stepUid, newStepXMLData);
			if(stepXMLRet < 1)
			{
				throw new JCSRuntimeException("Insert R/W Plugin Location error!");
			}
		}
	}
	
	/**
	 * Regenerates the DM header from the header values in a stored DM XML, filling in defaults:
	 * false for the flags, 64 for min and max when they are missing or not numeric, empty strings,
	 * and 0 for jvmsetting. The returned text still has dm and wrapper open, so callers append
	 * plugins and the closing tags. A non-numeric jvmsetting still throws.
	 */
	private String getNewDmXmlPropery(Map<String, Object> dmStepXMLRecord) throws SQLException
	{
		String dmStepXMLData = (String) dmStepXMLRecord.get("XMLData");			
		Map<String, Object> dmStepXMLMap = dmUtil.getDMStepExtData(dmStepXMLData);
		
		Boolean debug_mode = (Boolean)dmStepXMLMap.get("debug");
		if (debug_mode == null)
			debug_mode = false;
		
		Integer min_memory = 64;
		try{
			// Integer.valueOf(null) also throws NumberFormatException, so a missing min falls back
			// to 64 the same way as a bad one.
			min_memory = Integer.valueOf((String)dmStepXMLMap.get("min"));
		}catch (NumberFormatException e) { }
		
		Integer max_memory = 64;
		try{
			max_memory = Integer.valueOf((String)dmStepXMLMap.get("max"));
		}catch (NumberFormatException e) { }	
		
		Boolean simple_mode = (Boolean)dmStepXMLMap.get("simple");
		if (simple_mode == null)
			simple_mode = false;
		Boolean pushdown = (Boolean)dmStepXMLMap.get("pushdown");
		if (pushdown == null)
			pushdown = false;
		String encoding = dmStepXMLMap.get("encoding") != null ? String.valueOf(dmStepXMLMap.get("encoding")) : null;
		if (encoding == null)
			encoding = "";
		String jvm_option = dmStepXMLMap.get("jvmoption") != null ? String.valueOf(dmStepXMLMap.get("jvmoption")) : null;
		if (jvm_option == null)
			jvm_option = "";
		Integer jvm_setting = 0;
		String str = (String) dmStepXMLMap.get("jvmsetting");
		if (str != null && str.length() > 0)
			jvm_setting = Integer.valueOf(str);
		
		Map<String, Object> mapDMStepXMLProperty = new HashMap<String, Object>();
		mapDMStepXMLProperty.put("debug", debug_mode);
		mapDMStepXMLProperty.put("min", min_memory);
		mapDMStepXMLProperty.put("max", max_memory);
		mapDMStepXMLProperty.put("simple", simple_mode);
		mapDMStepXMLProperty.put("pushdown", pushdown);
		mapDMStepXMLProperty.put("encoding", encoding);
		mapDMStepXMLProperty.put("jvmoption", jvm_option);
		mapDMStepXMLProperty.put("jvmsetting", jvm_setting);
		
		String dmStepXML = dmUtil.getDMStepExtXml(mapDMStepXMLProperty);	
		
		return dmStepXML;
	}
	
	/**
	 * Parses the saved DM XML into plugins, builds the meta relation list, and resolves each
	 * reader source and writer target to the metadata table whose columns best match the plugin's
	 * input columns. Each relation is marked "N" for a full match, "W" for a partial match or "E"
	 * for no match. The step's existing relations and mappings are then deleted and the new ones
	 * inserted. Parse errors become JCSRuntimeException.
	 */
	private void dmstepImpactAnalysis(Connection conn, IDBMetaTableLayout dbLayout, String stepUid, String dmXmldata, String sourceTableName) throws SQLException
	{
		Map<String, DMPlugin> pluginMap;
		
		try
		{
			pluginMap = DMParser.createPlugin(stepUid, dmXmldata);
		}
		catch (JDOMException | IOException e)
		{
			throw new JCSRuntimeException(e);
		}				
		
		List<Map<String, String>> metaList = MetaRelationUtil.createMetarelationList(pluginMap, sourceTableName);
		String status = "";
		String jobStepUid = "";
		
		IDBMetaTable dbTable = new DBMetaTable();
		IDBMetarelation dbRelation = new DBMetarelation();
		IDBMetarelationmapping dbMapping = new DBMetarelationmapping();	
		
		List<String> noMappingNameList = new ArrayList<String>();
		
		for (Map<String, String> m : metaList)
		{
			String targetType = m.get("targettype");
			String srcType = m.get("sourcetype");
			status = "";
			// Each relation overwrites jobStepUid. The value from the last entry decides which
			// relations are deleted below, and it stays "" when metaList is empty.
			jobStepUid = m.get("jobstepuid");
			
			if ("R".equals(targetType))
			{
				DMPlugin plugin = pluginMap.get(m.get("targetuid"));
				
				String tableName = m.get("sourcename");	
				
				// Slot 0 holds the best table uid and slot 1 the status. With an empty table name
				// they stay "" and "E".
				String [] matchTable = {"", "E"};
				String qryTableName = tableName;
				if (tableName.length() != 0)
				{
					// A qualified name loses its quotes and everything up to the first dot. For
					// example "SALES"."ORDERS" becomes SALES.ORDERS and then ORDERS.
					if (tableName.indexOf(".") != -1) 
					{
						qryTableName = tableName.replaceAll("\"", "");
						int beginIdx = qryTableName.indexOf(".") + 1;
						int endIdx = qryTableName.length();
						qryTableName = qryTableName.substring(beginIdx, endIdx);  
					} 
					
					int count = 0;
					int matchCount = 0;
					
					Vector<Map<String, Object>> tableVec = new Vector<Map<String, Object>>();
					dbTable.getRecordsByTableName(conn, qryTableName, tableVec);
					
					for (Map<String, Object> table : tableVec)
					{	
						Vector<Map<String, Object>> colVec = new Vector<Map<String, Object>>();
						dbLayout.getRecords(conn, (String)table.get("MetaTableUID"), colVec);
						
						// The count covers all of the plugin's input columns against one table,
						// and a table replaces the current best as soon as its running count
						// passes the best count. For example, with inputs [ID, NAME, AMT], a table
						// holding ID and NAME scores 2 and beats a table holding only ID. Its
						// matchCount of 2 is below 3, so the status is "W".
						count = 0;
						
						for (String dmColName : plugin.getInputColumnNames())
						{
							for (Map<String, Object> col : colVec)
							{
								if (dmColName.equalsIgnoreCase((String)col.get("LayoutName")))
									count++;
								
								if (count > matchCount)
								{
									matchTable[0] = (String)table.get("MetaTableUID");
									matchCount = count;
								}
							}
						}
					}
					
					// Status rule: no matching column gives "E", every input column matched gives
					// "N", and anything in between gives "W".
					if (matchCount == 0)
						matchTable[1] = "E";
					else if (matchCount == plugin.getInputColumnNames().size())
						matchTable[1] = "N";
					else
						matchTable[1] = "W";		
				}
				
				status = matchTable[1];
				
				// Without a matching table, the source uid is a name from getName built on the
				// target name plus "Input1", with noMappingNameList passed along. Otherwise it is
				// the matched table uid.
				if ("E".equals(matchTable[1]))
					m.put("sourceuid", dmUtil.getName(noMappingNameList, m.get("targetname") + "Input1"));
				else
					m.put("sourceuid", matchTable[0]);
			}
			
			// Writer relations are resolved the same way, using the target table name and the
			// plugin found under the relation's source uid. Unmatched ones get a name built on the
			// source name plus "Output1".
			if ("W".equals(srcType))
			{
				DMPlugin plugin = pluginMap.get(m.get("sourceuid"));
				
				String tableName = m.get("targetname");
				
				String [] matchTable = {"", "E"};
				String qryTableName = tableName;
				if (tableName.length() != 0)
				{
					if (tableName.indexOf(".") != -1) 
					{
						qryTableName = tableName.replaceAll("\"", "");
						int beginIdx = qryTableName.indexOf(".") + 1;
						int endIdx = qryTableName.length();
						qryTableName = qryTableName.substring(beginIdx, endIdx);  
					} 
					
					int count = 0;
					int matchCount = 0;
					
					Vector<Map<String, Object>> tableVec = new Vector<Map<String, Object>>();
					dbTable.getRecordsByTableName(conn, qryTableName, tableVec);
					
					for (Map<String, Object> table : tableVec)
					{	
						Vector<Map<String, Object>> colVec = new Vector<Map<String, Object>>();
						dbLayout.getRecords(conn, (String)table.get("MetaTableUID"), colVec);
						
						count = 0;
						
						for (String dmColName : plugin.getInputColumnNames())
						{
							for (Map<String, Object> col : colVec)
							{
								if (dmColName.equalsIgnoreCase((String)col.get("LayoutName")))
									count++;
								
								if (count > matchCount)
								{
									matchTable[0] = (String)table.get("MetaTableUID");
									matchCount = count;
								}
							}
						}
					}
					
					if (matchCount == 0)
						matchTable[1] = "E";
					else if (matchCount == plugin.getInputColumnNames().size())
						matchTable[1] = "N";
					else
						matchTable[1] = "W";		
				}
				
				status = matchTable[1];
				
				if ("E".equals(matchTable[1]))
					m.put("targetuid", dmUtil.getName(noMappingNameList, m.get("sourcename") + "Output1"));
				else
					m.put("targetuid", matchTable[0]);
			}
			
			m.put("status", status);
		}
		
		List<Map<String, String>> mappingList = MetaRelationUtil.createMetarelationmappingList(pluginMap);
		
		Vector<Map<String, Object>> relations = new Vector<Map<String, Object>>();
		dbRelation.getRecordsByStepUid(conn, jobStepUid, relations);
		
		// Old relations are looked up by step uid, and both relations and mappings are deleted by
		// relation uid before the new rows go in, so rerunning the analysis does not duplicate
		// them.
		if (relations.size() > 0)
		{
			List<String> metaUidList = new ArrayList<String>();
			for (Map<String, Object> m : relations)
				metaUidList.add((String)m.get("metarelationuid"));
			dbRelation.deleteByRelationUids(conn, metaUidList);
			dbMapping.deleteByRelationUids(conn, metaUidList);
		}
		
		for (Map<String, String> metarelation : metaList)
		{
			dbRelation.insertForString(conn, metarelation);
		}
		
		for (Map<String, String> metamapping : mappingList)
		{
			dbMapping.insertForString(conn, metamapping);
		}
	}
	
	/**
	 * Copies the step row columns into a new DTO and unpacks its XMLData props. CollectStat "1"
	 * gives true; anything else, or a missing prop, gives false. The statistics and DM header
	 * fields are left for the callers to fill.
	 */
	private DMJobStepDTO convertDMStepToDTO(Map<String, Object> record)
	{
		DMJobStepDTO stepDto = new DMJobStepDTO();
		
		stepDto.activate = (String)record.get("Activate");
		stepDto.description = (String)record.get("Description");
		stepDto.jobuid = (String)record.get("JobUID");
		stepDto.setpseq = (Integer)record.get("StepSeq");
		stepDto.stepname = (String)record.get("StepName");
		stepDto.steptype = (String)record.get("StepType");
		stepDto.stepuid = (String)record.get("StepUID");
		stepDto.success_rule = (String)record.get("SuccessRule");
		stepDto.success_value1 = (Integer)record.get("SuccessValue1");
		stepDto.success_value2 = (Integer)record.get("SuccessValue2");
		
		String xmldata = (String)record.get("XMLData");
		
		Map<String, String> extData = xmlUtil.parseXMLDataToHashMap(xmldata);
		
		if (extData != null)
		{
			String collectStat = extData.get("CollectStat");
			String overtimeRule = extData.get("OvertimeRule");
			String differenceBase = extData.get("DifferenceBase");
			String differenceValue = extData.get("DifferenceValue");
	        
	        if (collectStat != null && collectStat.equals("1"))
				stepDto.collect_statistic = true;
	        else
	        	stepDto.collect_statistic = false;
	        
	        	// These assignments run whatever the CollectStat result; the indentation puts them
	        	// under the else, but only the line directly after else belongs to it.
	        	stepDto.overtime_rule = overtimeRule;
	        	stepDto.difference_base = differenceBase;
	        
	        	try
	        	{
	        		// A missing or non-numeric DifferenceValue is ignored, leaving
	        		// difference_value at whatever the new DTO holds.
	        		stepDto.difference_value = Integer.valueOf(differenceValue);        
	        	}
	        	catch(Exception ex)
	        	{
	        		
	        	}
	        
	        String applyStepCondi = extData.get("applystepcondi");
	        String stepCondi = extData.get("stepcondi");
	        String resName = extData.get("resourcename");
	        String resCnt = extData.get("resourcecount");
	        
	        if (applyStepCondi != null && applyStepCondi.equals("true"))
				stepDto.apply_step_condiction = true;
	        else
	        	stepDto.apply_step_condiction = false;
	        	// As with the earlier block, only the line right after else belongs to it. The
	        	// condition text and resource name are always copied, and a bad resource count is
	        	// ignored.
	        	stepDto.step_condiction = stepCondi;
	        	stepDto.resource_name = resName;
	        	
	        	try
	        	{
	        		stepDto.resource_count = Integer.valueOf(resCnt);
	            
	        	}
	        	catch(Exception e)
	        	{
	        		
	        	}
		}
		
		return stepDto;
	}
	
	/**
	 * Serializes the step scheduling props into the xmldata element in a fixed order, whatever
	 * order the map holds. Values are written with StringBuffer.append, so a missing key appears
	 * as "null". Only stepcondi and the resource props pass through StrUtil.outputXMLText; the
	 * other values are inserted raw.
	 */
	public String getXMLString(Map<String, String> map)
	{
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append("<xmldata>");
		sbuf.append("<prop name=\"");
		sbuf.append("CollectStat").append("\"");
		sbuf.append(" value=\"").append(map.get("CollectStat")).append("\"/>"); 
		sbuf.append("<prop name=\"");
		sbuf.append("OvertimeRule").append("\"");
		sbuf.append(" value=\"").append(map.get("OvertimeRule")).append("\"/>"); 
		sbuf.append("<prop name=\"");
		sbuf.append("DifferenceBase").append("\"");
		sbuf.append(" value=\"").append(map.get("DifferenceBase")).append("\"/>"); 
		sbuf.append("<prop name=\"");
		sbuf.append("DifferenceValue").append("\"");
		sbuf.append(" value=\"").append(map.get("DifferenceValue")).append("\"/>");
		String applystepcondi = map.get("applystepcondi");
		sbuf.append("<prop name=\"applystepcondi\" value=\"" + applystepcondi + "\"/>");
		String stepcondi = map.get("stepcondi");
		// The step condition is free text, so it is run through StrUtil.outputXMLText before being
		// placed inside a quoted attribute value.
		sbuf.append("<prop name=\"stepcondi\" value=\"" + StrUtil.outputXMLText(stepcondi) + "\"/>");
		String resourcename = map.get("resourcename");
		String resourcecount = map.get("resourcecount");
		
		// The resource props are written only in pairs: a non-empty name and a non-empty count
		// must both be present, or neither prop appears.
		if (null != resourcename && !resourcename.equals("") && null != resourcecount && resourcecount.length() > 0)
		{
			sbuf.append("<prop name=\"resourcename\" value=\"" + StrUtil.outputXMLText(resourcename) + "\"/>");
			sbuf.append("<prop name=\"resourcecount\" value=\"" + StrUtil.outputXMLText(resourcecount) + "\"/>");
			
		}

		sbuf.append("</xmldata>");
		
		return sbuf.toString();
	}
}
