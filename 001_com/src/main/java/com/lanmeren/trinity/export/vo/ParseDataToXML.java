/*
 * Serializes exported records (jobs, flows, DAGs, stream jobs, stream APIs and shared resources)
 * into one tab-indented XML string. Each public parse method writes a meta header carrying the
 * format version, the caller's version and the current time. It then writes one element per record
 * with its tables, rows and CDATA-wrapped column values, and finishes with resource sections
 * produced by the ResourceElement's sub-resources and the local name and variable helpers. The
 * static needHexColumn map, filled once when the class loads, decides which columns are
 * hex-encoded. The private helpers read a record's uid from the first row of a known table and
 * drop tables that carry no data.
 */
package com.lanmeren.trinity.export.vo;

import com.lanmeren.trinity.export.vo.resource.ResourceElement;
import com.lanmeren.trinity.lib.util.StrUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

public class ParseDataToXML {
	
	/**
	 * Shared by every export call; SimpleDateFormat is not thread-safe, so it is only read through
	 * the synchronized getDate.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	/**
	 * Format version written into every meta header; it is independent of the version string the
	 * caller passes in.
	 */
	private static String EXPORT_VER = "1.3";
	/**
	 * Maps a table name to the column names whose values are written as uppercase hex of their
	 * UTF-8 bytes. Lookups are exact and case-sensitive on both table and column name.
	 */
	public static Map<String,List<String>> needHexColumn = new HashMap<String,List<String>>();
	/**
	 * Holds a subset of needHexColumn's entries; no method in this class reads it.
	 */
	public static Map<String,List<String>> patchNeedHexColumn = new HashMap<String,List<String>>();
	
	static {
		init();
	}
	
	/**
	 * Builds the job export: one JobElement per inner list, then connection, file source,
	 * frequency, calendar, notification and pluginlet resources, the job name map and the variable
	 * list. Every map, the set and resource must be non-null, since their methods are called
	 * directly.
	 */
	public static String parseJobData(List<List<TableVO>> jobList, String mainJobUid, String version, Map<String, String> jobFullNameMap, 
			ResourceElement resource, Map<String, String> jobBusEntityNameMap, Map<String, String> jobCategoryNameMap, Map<String, String> jobNameMap, 
			Set<String> variableSet, boolean isDepStrJob) {
		StringBuffer sb = new StringBuffer();
		sb.append("<xml>\n");
		sb.append("\t<meta Version=\"" + EXPORT_VER + "\" ExportTrinityVersion=\"" + version + "\" exportDate=\"" + getDate() + "\" />\n");
		for (List<TableVO> jobTables : jobList) {
			// The uid comes from the Job table's JobUID column; it is the empty string when the
			// list has no Job table.
			String jobUid = getJobUid(jobTables);
			// Exactly the element whose uid equals mainJobUid is flagged true; a null mainJobUid
			// makes every flag false.
			boolean isMainJob = jobUid.equals(mainJobUid);
			// The full name is XML-escaped for the attribute; a uid missing from the map yields
			// null, which string concatenation writes as the text null.
			sb.append("\t<JobElement IsMainJob=\"" + isMainJob + "\" uid=\"" + jobUid + "\" JobFullName=\"" + escapeXml(jobFullNameMap.get(jobUid)) + "\" IsDepStrJob=\"" + isDepStrJob + "\" >\n");
			for (TableVO table : jobTables) {
				// Tables whose first row is all null or empty are left out entirely, with no empty
				// tag written.
				if(checkTableVOisEmpty(table)){
					continue;
				}
				String tableName = table.getTableName();
				// Looked up once per table; null means no column of this table is hex-encoded.
				List<String> hexColumnList = needHexColumn.get(tableName);
				sb.append("\t\t<" + tableName + ">\n");
				for (RowVO row : table.getRow()) {
					sb.append("\t\t\t<Row>\n");
					for (ColumnVO column : row.getColumns()) {
						sb.append("\t\t\t\t<" + column.getName() + ">\n");
						String value = column.getValue();
						// Any CDATA start or end marker inside the value is swapped for a
						// placeholder so the value cannot close the CDATA section it is wrapped
						// in. Example: a]]>b becomes a@=CDATA_END=@b.
						value = value.replaceAll("<!\\[CDATA\\[", "@=CDATA_START=@");
						value = value.replaceAll("]]>", "@=CDATA_END=@");
						// Hex encoding runs after the marker swap, so placeholders are encoded
						// too. Example: the value AB gives bytes 0x41 0x42 and is written as 4142.
						if(hexColumnList!=null && hexColumnList.contains(column.getName())) {
							try {
								// If the charset lookup threw, the exception is printed and the
								// value is written unencoded.
								value = DatatypeConverter.printHexBinary(value.getBytes("utf8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						// Every value, hex or not, is wrapped in CDATA on its own line inside the
						// column tag.
						sb.append("\t\t\t\t\t<![CDATA[" + value + "]]>\n");
						sb.append("\t\t\t\t</" + column.getName() + ">\n");
					}
					sb.append("\t\t\t</Row>\n");
				}
				sb.append("\t\t</" + tableName + ">\n");
			}
			sb.append("\t</JobElement>\n");
		}
		// Sub-resources are written in a fixed order; each getXMLString call receives the indent
		// plus the wrapper and child element names.
		sb.append("\t<ResourceElement>\n");
		sb.append(resource.getConnectionRes().getXMLString("\t\t", "ConnectionElement", "Connection"));
		sb.append(resource.getFilesourceRes().getXMLString("\t\t", "FileSourceElement", "FileSource"));
		sb.append(resource.getFrequencyRes().getXMLString("\t\t", "FrequencyElement", "Frequency"));
		sb.append(resource.getWcalendarRes().getXMLString("\t\t", "WCalendarElement", "WCalendar"));
		sb.append(resource.getNotificationRes().getXMLString("\t\t", "NotificationElement", "Notification"));
		sb.append(resource.getPluginletRes().getXMLString("\t\t", "PluginletElement", "Pluginlet"));
		// Contributes nothing when the bus entity name map is empty.
		sb.append(getJobNameMapXML("\t\t", jobBusEntityNameMap, jobCategoryNameMap, jobNameMap));
		sb.append(getVariableXML("\t\t", variableSet));
		sb.append("\t</ResourceElement>\n");
		sb.append("</xml>\n");
		return sb.toString();
	}
	
	/**
	 * Same table, row and column writing as parseJobData, with uids read from JobFlow.JobFlowUID
	 * and only the frequency, notification, job name and calendar resources included.
	 */
	public static String parseFlowData(List<List<TableVO>> flowList, String mainFlowUid, String version, Map<String, String> jobFullNameMap, 
			ResourceElement resource, Map<String, String> jobBusEntityNameMap, Map<String, String> jobCategoryNameMap, Map<String, String> jobNameMap) {
		StringBuffer sb = new StringBuffer();
		sb.append("<xml>\n");
		sb.append("\t<meta Version=\"" + EXPORT_VER + "\" ExportTrinityVersion=\"" + version + "\" exportDate=\"" + getDate() + "\" />\n");
		for (List<TableVO> flowTables : flowList) {
			String flowUid = getFlowUid(flowTables);
			boolean isMainFlow = flowUid.equals(mainFlowUid);
			// The main-record attribute keeps the name IsMainJob even on FlowElement, matching the
			// job and DAG exports.
			sb.append("\t<FlowElement IsMainJob=\"" + isMainFlow + "\" uid=\"" + flowUid + "\" FlowFullName=\"" + escapeXml(jobFullNameMap.get(flowUid)) + "\" >\n");
			for (TableVO table : flowTables) {
				if(checkTableVOisEmpty(table)){
					continue;
				}
				String tableName = table.getTableName();
				List<String> hexColumnList = needHexColumn.get(tableName);
				sb.append("\t\t<" + tableName + ">\n");
				for (RowVO row : table.getRow()) {
					sb.append("\t\t\t<Row>\n");
					for (ColumnVO column : row.getColumns()) {
						sb.append("\t\t\t\t<" + column.getName() + ">\n");
						String value = column.getValue();
						value = value.replaceAll("<!\\[CDATA\\[", "@=CDATA_START=@");
						value = value.replaceAll("]]>", "@=CDATA_END=@");
						if(hexColumnList!=null && hexColumnList.contains(column.getName())) {
							try {
								value = DatatypeConverter.printHexBinary(value.getBytes("utf8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						sb.append("\t\t\t\t\t<![CDATA[" + value + "]]>\n");
						sb.append("\t\t\t\t</" + column.getName() + ">\n");
					}
					sb.append("\t\t\t</Row>\n");
				}
				sb.append("\t\t</" + tableName + ">\n");
			}
			sb.append("\t</FlowElement>\n");
		}
		sb.append("\t<ResourceElement>\n");
		sb.append(resource.getFrequencyRes().getXMLString("\t\t", "FrequencyElement", "Frequency"));
		sb.append(resource.getNotificationRes().getXMLString("\t\t", "NotificationElement", "Notification"));
		sb.append(getJobNameMapXML("\t\t", jobBusEntityNameMap, jobCategoryNameMap, jobNameMap));
		sb.append("\t</ResourceElement>\n");
		sb.append(resource.getWcalendarRes().getXMLString("\t\t", "WCalendarElement", "WCalendar"));
		sb.append("</xml>\n");
		return sb.toString();
	}
	
	/**
	 * Same structure as parseFlowData, keyed by JobDAG.JobDAGUID and written as DAGElement
	 * entries.
	 */
	public static String parseDAGData(List<List<TableVO>> dagList, String mainDAGUid, String version, Map<String, String> jobFullNameMap, 
			ResourceElement resource, Map<String, String> jobBusEntityNameMap, Map<String, String> jobCategoryNameMap, Map<String, String> jobNameMap) {
		StringBuffer sb = new StringBuffer();
		sb.append("<xml>\n");
		sb.append("\t<meta Version=\"" + EXPORT_VER + "\" ExportTrinityVersion=\"" + version + "\" exportDate=\"" + getDate() + "\" />\n");
		for (List<TableVO> dagTables : dagList) {
			String dagUid = getDAGUid(dagTables);
			boolean isMainDAG = dagUid.equals(mainDAGUid);
			sb.append("\t<DAGElement IsMainJob=\"" + isMainDAG + "\" uid=\"" + dagUid + "\" DAGFullName=\"" + escapeXml(jobFullNameMap.get(dagUid)) + "\" >\n");
			for (TableVO table : dagTables) {
				if(checkTableVOisEmpty(table)){
					continue;
				}
				String tableName = table.getTableName();
				List<String> hexColumnList = needHexColumn.get(tableName);
				sb.append("\t\t<" + tableName + ">\n");
				for (RowVO row : table.getRow()) {
					sb.append("\t\t\t<Row>\n");
					for (ColumnVO column : row.getColumns()) {
						sb.append("\t\t\t\t<" + column.getName() + ">\n");
						String value = column.getValue();
						value = value.replaceAll("<!\\[CDATA\\[", "@=CDATA_START=@");
						value = value.replaceAll("]]>", "@=CDATA_END=@");
						if(hexColumnList!=null && hexColumnList.contains(column.getName())) {
							try {
								value = DatatypeConverter.printHexBinary(value.getBytes("utf8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						sb.append("\t\t\t\t\t<![CDATA[" + value + "]]>\n");
						sb.append("\t\t\t\t</" + column.getName() + ">\n");
					}
					sb.append("\t\t\t</Row>\n");
				}
				sb.append("\t\t</" + tableName + ">\n");
			}
			sb.append("\t</DAGElement>\n");
		}
		sb.append("\t<ResourceElement>\n");
		sb.append(resource.getFrequencyRes().getXMLString("\t\t", "FrequencyElement", "Frequency"));
		sb.append(resource.getNotificationRes().getXMLString("\t\t", "NotificationElement", "Notification"));
		sb.append(getJobNameMapXML("\t\t", jobBusEntityNameMap, jobCategoryNameMap, jobNameMap));
		sb.append("\t</ResourceElement>\n");
		sb.append(resource.getWcalendarRes().getXMLString("\t\t", "WCalendarElement", "WCalendar"));
		sb.append("</xml>\n");
		return sb.toString();
	}
	
	/**
	 * Stream job export: no main-record flag and no name maps; uid and name are both read from the
	 * streamjob.streamjob table, and only connection and notification resources follow.
	 */
	public static String parseStreamJobData(List<List<TableVO>> streamJobList, String version, ResourceElement resource) {
		StringBuffer sb = new StringBuffer();
		sb.append("<xml>\n");
		sb.append("\t<meta Version=\"" + EXPORT_VER + "\" ExportTrinityVersion=\"" + version + "\" exportDate=\"" + getDate() + "\" />\n");
		for (List<TableVO> jobTables : streamJobList) {
			// Unlike the job export, the name comes from the record's own table row rather than a
			// caller-supplied map.
			String jobUid = getStreamJobUid(jobTables);
			String streamjobName = getStreamJobName(jobTables);
			sb.append("\t<StreamJobElement uid=\"" + jobUid + "\" JobFullName=\"" + streamjobName + "\" >\n");
			for (TableVO table : jobTables) {
				if(checkTableVOisEmpty(table)){
					continue;
				}
				String tableName = table.getTableName();
				List<String> hexColumnList = needHexColumn.get(tableName);
				sb.append("\t\t<" + tableName + ">\n");
				for (RowVO row : table.getRow()) {
					sb.append("\t\t\t<Row>\n");
					for (ColumnVO column : row.getColumns()) {
						sb.append("\t\t\t\t<" + column.getName() + ">\n");
						String value = column.getValue();
						value = value.replaceAll("<!\\[CDATA\\[", "@=CDATA_START=@");
						value = value.replaceAll("]]>", "@=CDATA_END=@");
						if(hexColumnList!=null && hexColumnList.contains(column.getName())) {
							try {
								value = DatatypeConverter.printHexBinary(value.getBytes("utf8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						sb.append("\t\t\t\t\t<![CDATA[" + value + "]]>\n");
						sb.append("\t\t\t\t</" + column.getName() + ">\n");
					}
					sb.append("\t\t\t</Row>\n");
				}
				sb.append("\t\t</" + tableName + ">\n");
			}
			sb.append("\t</StreamJobElement>\n");
		}
		sb.append("\t<ResourceElement>\n");
		sb.append(resource.getConnectionRes().getXMLString("\t\t", "ConnectionElement", "Connection"));
		sb.append(resource.getNotificationRes().getXMLString("\t\t", "NotificationElement", "Notification"));
		sb.append("\t</ResourceElement>\n");
		sb.append("</xml>\n");
		return sb.toString();
	}
	
	/**
	 * Stream API export, built like parseStreamJobData but reading uid and name from the
	 * streamjob.api table.
	 */
	public static String parseStreamApiData(List<List<TableVO>> streamApiList, String version, ResourceElement resource) {
		StringBuffer sb = new StringBuffer();
		sb.append("<xml>\n");
		sb.append("\t<meta Version=\"" + EXPORT_VER + "\" ExportTrinityVersion=\"" + version + "\" exportDate=\"" + getDate() + "\" />\n");
		for (List<TableVO> apiTables : streamApiList) {
			// The column names are matched case-insensitively, so APIUID or ApiUid also match.
			String apiUid = getStreamApiColumnVal(apiTables, "apiuid");
			String apiName = getStreamApiColumnVal(apiTables, "apiname");
			sb.append("\t<StreamApiElement uid=\"" + apiUid + "\" JobFullName=\"" + apiName + "\" >\n");
			for (TableVO table : apiTables) {
				if(checkTableVOisEmpty(table)){
					continue;
				}
				String tableName = table.getTableName();
				List<String> hexColumnList = needHexColumn.get(tableName);
				sb.append("\t\t<" + tableName + ">\n");
				for (RowVO row : table.getRow()) {
					sb.append("\t\t\t<Row>\n");
					for (ColumnVO column : row.getColumns()) {
						sb.append("\t\t\t\t<" + column.getName() + ">\n");
						String value = column.getValue();
						value = value.replaceAll("<!\\[CDATA\\[", "@=CDATA_START=@");
						value = value.replaceAll("]]>", "@=CDATA_END=@");
						if(hexColumnList!=null && hexColumnList.contains(column.getName())) {
							try {
								value = DatatypeConverter.printHexBinary(value.getBytes("utf8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						sb.append("\t\t\t\t\t<![CDATA[" + value + "]]>\n");
						sb.append("\t\t\t\t</" + column.getName() + ">\n");
					}
					sb.append("\t\t\t</Row>\n");
				}
				sb.append("\t\t</" + tableName + ">\n");
			}
			sb.append("\t</StreamApiElement>\n");
		}
		sb.append("\t<ResourceElement>\n");
		sb.append(resource.getConnectionRes().getXMLString("\t\t", "ConnectionElement", "Connection"));
		sb.append(resource.getNotificationRes().getXMLString("\t\t", "NotificationElement", "Notification"));
		sb.append("\t</ResourceElement>\n");
		sb.append("</xml>\n");
		return sb.toString();
	}

	/**
	 * Writes one Name entry per key of jobBusEntityNameMap; the category and job name maps are
	 * only consulted by the same uid, so their extra keys are ignored.
	 */
	private static String getJobNameMapXML(String space, Map<String, String> jobBusEntityNameMap,
			Map<String, String> jobCategoryNameMap, Map<String, String> jobNameMap) {
		// An empty bus entity map means no JobNameElement block at all, even if the other two maps
		// hold entries.
		if (jobBusEntityNameMap.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		sb.append(space + "<JobNameElement>\n");
		for (Map.Entry<String, String> entry : jobBusEntityNameMap.entrySet()) {
			String uid = entry.getKey();
			String busName = entry.getValue();
			// A uid absent from the category map gives a null that is written as the text null,
			// while a missing job name drops the JobName attribute instead.
			String cateName = jobCategoryNameMap.get(uid);
			String jobName = jobNameMap.get(uid);
			sb.append(space + "\t<Name");
			sb.append(" uid=\"" + uid + "\"");
			sb.append(" BusEntityName=\"" + escapeXml(busName) + "\"");
			sb.append(" CategoryName=\"" + escapeXml(cateName) + "\"");
			if (jobName != null) {
				sb.append(" JobName=\"" + escapeXml(jobName) + "\"");
			}
			sb.append(" />\n");
		}
		sb.append(space + "</JobNameElement>\n");
		return sb.toString();
	}

	/**
	 * Writes one Name entry per variable in the set's iteration order; an empty set yields the
	 * empty string.
	 */
	private static String getVariableXML(String space, Set<String> variableSet) {
		if (variableSet.size() == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		sb.append(space + "<VariableElement>\n");
		for (String var : variableSet) {
			sb.append(space + "\t<Name");
			sb.append(" Name=\"" + var + "\"");
			sb.append(" />\n");
		}
		sb.append(space + "</VariableElement>\n");
		return sb.toString();
	}

	/**
	 * Scans for the first table named Job and returns the value of its first row's JobUID column,
	 * or the empty string if either is absent. The Job table must have at least one row, since row
	 * 0 is read without a check.
	 */
	private static String getJobUid(List<TableVO> jobTables) {
		String jobUid = "";
		for (TableVO table : jobTables) {
			if ("Job".equals(table.getTableName())) {
				// Only the first row is consulted; a Job table is expected to describe a single
				// job.
				for (ColumnVO column : table.getRow().get(0).getColumns()) {
					if ("JobUID".equals(column.getName())) {
						jobUid = column.getValue();
						break;
					}
				}
				// Stops after the first Job table whether or not the column was found, so a later
				// Job table is never examined.
				break;
			}
		}
		return jobUid;
	}
	
	/**
	 * Same lookup as getJobUid, against the JobFlow table and JobFlowUID column.
	 */
	private static String getFlowUid(List<TableVO> jobTables) {
		String flowUid = "";
		for (TableVO table : jobTables) {
			if ("JobFlow".equals(table.getTableName())) {
				for (ColumnVO column : table.getRow().get(0).getColumns()) {
					if ("JobFlowUID".equals(column.getName())) {
						flowUid = column.getValue();
						break;
					}
				}
				break;
			}
		}
		return flowUid;
	}
	
	/**
	 * Same lookup as getJobUid, against the JobDAG table and JobDAGUID column.
	 */
	private static String getDAGUid(List<TableVO> jobTables) {
		String dagUid = "";
		for (TableVO table : jobTables) {
			if ("JobDAG".equals(table.getTableName())) {
				for (ColumnVO column : table.getRow().get(0).getColumns()) {
					if ("JobDAGUID".equals(column.getName())) {
						dagUid = column.getValue();
						break;
					}
				}
				break;
			}
		}
		return dagUid;
	}
	
	/**
	 * Reads jobuid from the first row of the streamjob.streamjob table; the table name must match
	 * exactly while the column name is matched case-insensitively.
	 */
	private static String getStreamJobUid(List<TableVO> jobTables) {
		String jobUid = "";
		for (TableVO table : jobTables) {
			if ("streamjob.streamjob".equals(table.getTableName())) {
				for (ColumnVO column : table.getRow().get(0).getColumns()) {
					if ("jobuid".equalsIgnoreCase(column.getName())) {
						jobUid = column.getValue();
						break;
					}
				}
				break;
			}
		}
		return jobUid;
	}
	
	/**
	 * Same lookup as getStreamJobUid for the jobname column; both scans stop at the first matching
	 * table.
	 */
	private static String getStreamJobName(List<TableVO> jobTables) {
		String jobname = "";
		for (TableVO table : jobTables) {
			if ("streamjob.streamjob".equals(table.getTableName())) {
				for (ColumnVO column : table.getRow().get(0).getColumns()) {
					if ("jobname".equalsIgnoreCase(column.getName())) {
						jobname = column.getValue();
						break;
					}
				}
				break;
			}
		}
		return jobname;
	}
	
	/**
	 * Generic form of the stream lookups: returns the first case-insensitive match of colName in
	 * row 0 of streamjob.api, or the empty string.
	 */
	private static String getStreamApiColumnVal(List<TableVO> apiTables, String colName) {
		String colVal = "";
		for (TableVO table : apiTables) {
			if ("streamjob.api".equals(table.getTableName())) {
				for (ColumnVO column : table.getRow().get(0).getColumns()) {
					if (colName.equalsIgnoreCase(column.getName())) {
						colVal = column.getValue();
						break;
					}
				}
				break;
			}
		}
		return colVal;
	}
	
	/**
	 * Decides whether a table is skipped on export by inspecting only its first row's column map.
	 */
	private static boolean checkTableVOisEmpty(TableVO tablevo){
		// JobMutex tables are always written, even with no rows, so an empty mutex block still
		// appears.
		if("JobMutex".equals(tablevo.getTableName()))
			return false;
		List<RowVO> rowList = tablevo.getRow();
		// A table with no rows is empty.
		if(rowList.size() == 0)
			return true;
		// Later rows are not inspected; one non-empty value in the first row is enough to keep the
		// whole table.
		RowVO row = rowList.get(0);
		Map<String, String> columns = row.getMapColumns();
		for (Map.Entry<String, String> entry : columns.entrySet()) {
		    String value = entry.getValue();
		    if(value != null && !value.isEmpty())
		    	return false;
		}
		return true;
	}
	
	/**
	 * Synchronized because the shared formatter keeps mutable state; the pattern gives a 24-hour
	 * timestamp with seconds.
	 */
	private static synchronized String getDate(){
		return sdf.format(new Date());
	}
	
	/**
	 * Passes null through unchanged so callers can tell a missing name apart; escaping itself is
	 * done by StrUtil.outputXMLText.
	 */
	private static String escapeXml(String s) {
		return s == null ? null : StrUtil.outputXMLText(s);
	}
	
	/**
	 * Exports resources alone and returns null instead of a document when every section is empty.
	 */
	public static String parseResource(String version, ResourceElement resource, Map<String, String> jobBusEntityNameMap, 
			Map<String, String> jobCategoryNameMap, Map<String, String> jobNameMap){
		// Set by any section that contributes text, so a header-only document is never returned.
		boolean hasData = false;
		StringBuffer sb = new StringBuffer();
		sb.append("<xml>\n");
		sb.append("\t<meta Version=\"" + EXPORT_VER + "\" ExportTrinityVersion=\"" + version + "\" exportDate=\"" + getDate() + "\" />\n");
		sb.append("\t<ResourceElement>\n");
		String data = resource.getConnectionRes().getXMLString("\t\t", "ConnectionElement", "Connection");
		// Whitespace-only output counts as empty because of the trim, and null is treated the same
		// way.
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getDomainRes().getXMLString("\t\t", "DomainElement", "Domain");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getFilesourceRes().getXMLString("\t\t", "FileSourceElement", "FileSource");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getFrequencyRes().getXMLString("\t\t", "FrequencyElement", "Frequency");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getWcalendarRes().getXMLString("\t\t", "WCalendarElement", "WCalendar");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getMutexRes().getXMLString("\t\t", "MutexElement", "Mutex");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		// The agent resource takes only the indent, unlike the other sections that also receive
		// wrapper and child element names.
		data = resource.getAgentRes().getXMLString("\t\t");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getExcFreqRes().getXMLString("\t\t", "ExcludeFrequencyElement", "ExcludeFrequency");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getAliasRes().getXMLString("\t\t", "AliasElement", "Alias");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getUserRes().getXMLString("\t\t", "UserElement", "User");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getRoleRes().getXMLString("\t\t", "RoleElement", "Role");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getPermissionRes().getXMLString("\t\t", "PermissionElement", "Permission");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getBeVarRes().getXMLString("\t\t", "BusEntityVariableElement", "BusEntityVariable");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getGroupRes().getXMLString("\t\t", "GroupElement", "Group");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getNotificationRes().getXMLString("\t\t", "NotificationElement", "Notification");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getMetadatabaseRes().getXMLString("\t\t", "MetaDatabaseElement", "MetaDatabase");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getCategoryVarRes().getXMLString("\t\t", "CategoryVariableElement", "CategoryVariable");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		data = resource.getPluginletRes().getXMLString("\t\t", "PluginletElement", "Pluginlet");
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		// The job name block counts as data too, so name maps alone are enough for a non-null
		// result.
		data = getJobNameMapXML("\t\t", jobBusEntityNameMap, jobCategoryNameMap, jobNameMap);
		if(data != null && !data.trim().isEmpty()){
			sb.append(data);
			hasData = true;
		}
		sb.append("\t</ResourceElement>\n");
		sb.append("</xml>\n");
		// Example: if every getXMLString call returns an empty string and the bus entity map is
		// empty, hasData stays false and the result is null.
		if(hasData){
			return sb.toString();
		}else{
			return null;
		}
	}
	
	/**
	 * Registers, per table, the columns whose values are exported as hex binary.
	 */
	private static void init(){
		needHexColumn.put("Job", parseToList("Description", "XMLData"));
		needHexColumn.put("JobNote", parseToList("JobNote"));
		needHexColumn.put("JobStep", parseToList("Description", "XMLData"));
		needHexColumn.put("JobStepDM", parseToList("XMLData"));
		needHexColumn.put("JobVariable", parseToList("VariableValue"));
		needHexColumn.put("Connection", parseToList("Description", "XMLData"));
		needHexColumn.put("JobCategory", parseToList("Description", "XMLData"));
		needHexColumn.put("BusEntity", parseToList("Description", "XMLData"));
		needHexColumn.put("FileSource", parseToList("Description", "FileTrigger", "ReceiveDir", "TargetDir", "CompleteDir", "CorruptDir", "DuplicateDir","ErrorDir", "Pattern", "XMLData", "FileName"));
		// Column names here are matched exactly, so Frequency uses Xmldata and Notification uses
		// XmlData, not XMLData.
		needHexColumn.put("Frequency", parseToList("Description", "Xmldata"));
		needHexColumn.put("JCSAgent", parseToList("Description", "XMLData"));
		needHexColumn.put("JCSVirtualAgent", parseToList("Description", "XMLData"));
		needHexColumn.put("Notification", parseToList("Description", "XmlData"));
		needHexColumn.put("Pluginlet", parseToList("Description", "PluginletXML"));
		needHexColumn.put("streamjob.streamjob", parseToList("jobxml"));
		// These entries repeat columns already listed for the same tables in needHexColumn.
		patchNeedHexColumn.put("FileSource", parseToList("ErrorDir", "FileName"));
		patchNeedHexColumn.put("Frequency", parseToList("Xmldata"));
		patchNeedHexColumn.put("Notification", parseToList("XmlData"));
	}
	
	/**
	 * Returns a new mutable list for each call, so no two map entries share a list.
	 */
	private static List<String> parseToList(String... columns){
		List<String> list = new ArrayList<String>();
		for(String column:columns){
			list.add(column);
		}
		return list;
	}
}
