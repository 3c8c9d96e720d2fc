/*
 * Builds, for one selected table, the job XML of a two-step pipeline in which a reader and a
 * writer are linked through one queue, plus a layout XML for the two steps. The constructor fixes
 * random UUIDs for both steps and points both queue ids at queue1. getDMXml emits the reader and
 * writer headers, one queue declaration and the two plugin bodies through JobWizardDMUtil, while
 * getXMLString writes a loc_ property for each step id. The ids are held per instance, so the job
 * and layout strings line up only when taken from the same object.
 */
package com.lanmeren.trinity.lib.util.wizard.impl;

import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.wizard.IJobWizardTemplete;
import com.lanmeren.trinity.lib.util.wizard.JobWizardDMUtil;
import com.lanmeren.trinity.lib.util.wizard.model.ReaderPropertyModel;
import com.lanmeren.trinity.lib.util.wizard.model.WriterPropertyModel;

import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class JobWizardRWTemplete implements IJobWizardTemplete {
	// Job Wizard Reader Writer Templete (JobWizardRWTemplete)
	private Map<String, Map<String, Object>> stepSettingMap;
	private Map<String, String> tableRecord;
	private ReaderPropertyModel readerPropModel;
	private WriterPropertyModel writerPropModel;
	private String readerId;
	private String writerId;
	private String inputQId;
	private String outputQId;
	private String sourceDBType;
	private String whichWriter;
	private Map<String, Vector<Map<String, Object>>> selectedTableLayoutMap;
	/**
	 * Passed unchanged to the reader and writer body builders.
	 */
	private int type;

	public JobWizardRWTemplete(Map<String, Map<String, Object>> stepSettingMap,
			Map<String, String> tableRecord, ReaderPropertyModel readerPropModel,
			WriterPropertyModel writerPropModel,
			Map<String, Vector<Map<String, Object>>> selectedTableLayoutMap, int type, String sourceDBType,
			String whichWriter) {
		super();
		this.stepSettingMap = stepSettingMap;
		this.tableRecord = tableRecord;
		this.readerPropModel = readerPropModel;
		this.writerPropModel = writerPropModel;
		this.selectedTableLayoutMap = selectedTableLayoutMap;
		this.type = type;
		this.sourceDBType = sourceDBType;
		this.whichWriter = whichWriter;

		// New ids on every construction, so each template instance yields its own step ids.
		this.readerId = UUID.randomUUID().toString();
		this.writerId = UUID.randomUUID().toString();
		// reader and writer share a single queue
		this.inputQId = "queue1";
		// Keeping the two ids equal is what lets a single queue declaration in getDMXml serve both
		// headers.
		this.outputQId = "queue1";
	}

	@Override
	public String getDMXml() {
		final StringBuffer xmlbuf = new StringBuffer();
		JobWizardDMUtil.getDMXMLData(xmlbuf);

		// reader model
		final String r_classname = String.valueOf(stepSettingMap.get("reader").get("ClassName"));
		// String.valueOf turns an absent key into the text "null" instead of an exception.
		final String r_jarname = String.valueOf(stepSettingMap.get("reader").get("JarName"));
		final String r_inputFileType = String
				.valueOf(stepSettingMap.get("inputFileType").get("r_inputFileType"));

		final Map<String, Object> r_prop = stepSettingMap.get("r_prop");
		final Map<String, Object> r_propDefault = stepSettingMap.get("r_propDefault");
		final Map<String, Object> r_propOption = stepSettingMap.get("r_propOption");

		// Source connection uid for the reader; the writer gets the target uid tconUid below.
		final String s_conUid = String.valueOf(stepSettingMap.get("connection").get("sconUid"));

		final String tablename = tableRecord.get("tableName");

		// writer model
		final String w_classname = String.valueOf(stepSettingMap.get("writer").get("ClassName"));
		final String w_jarname = String.valueOf(stepSettingMap.get("writer").get("JarName"));
		final String w_inputFileType = String
				.valueOf(stepSettingMap.get("inputFileType").get("w_inputFileType"));
		final Map<String, Object> w_prop = stepSettingMap.get("w_prop");

		final Map<String, Object> w_propDefault = stepSettingMap.get("w_propDefault");
		final Map<String, Object> w_propOption = stepSettingMap.get("w_propOption");

		final String t_conUid = String.valueOf(stepSettingMap.get("connection").get("tconUid"));

		// The reader header comes first, then the writer; the reader passes null for the file type
		// argument that the writer fills with w_inputFileType.
		JobWizardDMUtil.getReaderPluginHeaderXMLString(xmlbuf, readerPropModel, inputQId, readerId,
				r_classname, r_jarname, s_conUid, tablename, r_prop, r_propDefault, r_propOption, null);
		JobWizardDMUtil.getWriterPluginHeaderXMLString(xmlbuf, writerPropModel, outputQId, writerId,
				w_classname, w_jarname, t_conUid, tablename, w_prop, w_propDefault, w_propOption,
				w_inputFileType);
		xmlbuf.append("\n");
		// Only inputQId is declared because outputQId names the same queue, and a second call with
		// it would emit queue1 again.
		JobWizardDMUtil.getQueueXMLStringDQ(xmlbuf, this.inputQId);
		xmlbuf.append("</wrapper>\n\n");

		// The layout is found by the table's uid; a missing entry leaves a null vector that goes
		// to both body builders.
		final Vector<Map<String, Object>> colVec = this.selectedTableLayoutMap
				.get(this.tableRecord.get("tableUid"));
		JobWizardDMUtil.getReaderPluginBodyXMLString(xmlbuf, readerPropModel, tablename, readerId, colVec,
				r_inputFileType, type);
		// This writer-body call takes no rule map, and no transformer body is written between
		// reader and writer.
		JobWizardDMUtil.getWriterPluginBodyXMLString(xmlbuf, writerPropModel, tablename, writerId, colVec,
				w_inputFileType, sourceDBType, whichWriter, type);
		xmlbuf.append("</dm>\n");
		return xmlbuf.toString();
	}

	@Override
	public String getXMLString() {
		final StringBuffer sbuf = new StringBuffer();
		sbuf.append("<xmldata>");
		sbuf.append("<prop name=\"");
		// Escaped names carry the step id; the fixed values are 10,10 for the reader and 150,10
		// for the writer.
		final String id1 = "loc_" + readerId;
		sbuf.append(StrUtil.outputXMLText(id1)).append("\"");
		final String value1 = "10,10";
		sbuf.append(" value=\"").append(value1).append("\"/>");

		sbuf.append("<prop name=\"");
		final String id2 = "loc_" + writerId;
		sbuf.append(StrUtil.outputXMLText(id2)).append("\"");
		final String value2 = "150,10";
		sbuf.append(" value=\"").append(value2).append("\"/>");

		// One prop per statistic entry, in the map's iteration order, with key and value appended
		// as they are.
		Map<String, Object> stepStatisticrecord = JobWizardDMUtil.getStepStatisticData();

		for (final String key : stepStatisticrecord.keySet()) {
			sbuf.append("<prop name=\"");
			sbuf.append(key).append("\"");
			sbuf.append(" value=\"").append(stepStatisticrecord.get(key)).append("\"/>");
		}

		// The step condition stays off, with empty text.
		sbuf.append("<prop name=\"applystepcondi\" value=\"false\"/>");
		sbuf.append("<prop name=\"stepcondi\" value=\"" + StrUtil.outputXMLText("") + "\"/>");

		sbuf.append("</xmldata>");
		return sbuf.toString();
	}

}
