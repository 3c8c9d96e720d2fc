/*
 * Builds, for one selected table, the job XML of a three-step pipeline (reader, transformer,
 * writer) and a separate layout XML for the same steps. The constructor fixes random UUIDs for the
 * three steps and the queue names queue1 and queue2. getDMXml writes plugin headers, queue
 * declarations and plugin bodies into one buffer through JobWizardDMUtil, and getXMLString writes
 * a loc_ property for each step id. Because the ids live in the instance, the two strings have
 * matching ids only when both come from the same object.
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

public class JobWizardRTWTemplete implements IJobWizardTemplete {
	// Job Wizard Reader Transformer Writer Templete (JobWizardRTWTemplete)
	private Map<String, Map<String, String>> ruleMap;
	/**
	 * Setting groups keyed by name ("reader", "writer", "inputFileType", "connection", and the
	 * r_/w_ prop, default and option maps); getDMXml reads each group with a direct get, so a
	 * missing group throws NullPointerException.
	 */
	private Map<String, Map<String, Object>> stepSettingMap;
	/**
	 * Supplies "tableName" for every plugin and "tableUid" for picking the column layout.
	 */
	private Map<String, String> tableRecord;
	private ReaderPropertyModel readerPropModel;
	private WriterPropertyModel writerPropModel;
	private String readerId;
	private String transformerId;
	private String writerId;
	private String inputQId;
	private String outputQId;
	private String sourceDBType;
	private String whichWriter;
	private Map<String, Vector<Map<String, Object>>> selectedTableLayoutMap;
	/**
	 * Passed through unchanged to all three body builders.
	 */
	private int type;

	public JobWizardRTWTemplete(Map<String, Map<String, Object>> stepSettingMap,
			Map<String, String> tableRecord, Map<String, Map<String, String>> ruleMap,
			ReaderPropertyModel readerPropModel, WriterPropertyModel writerPropModel,
			Map<String, Vector<Map<String, Object>>> selectedTableLayoutMap, int type, String sourceDBType,
			String whichWriter) {
		super();
		this.stepSettingMap = stepSettingMap;
		this.tableRecord = tableRecord;
		this.ruleMap = ruleMap;
		this.readerPropModel = readerPropModel;
		this.writerPropModel = writerPropModel;
		this.selectedTableLayoutMap = selectedTableLayoutMap;
		this.type = type;
		this.sourceDBType = sourceDBType;
		this.whichWriter = whichWriter;

		// Fresh ids on each construction, so two templates built for the same table never share
		// step ids.
		this.readerId = UUID.randomUUID().toString();
		this.writerId = UUID.randomUUID().toString();
		this.transformerId = UUID.randomUUID().toString();
		// The reader header gets queue1, the writer header gets queue2 and the transformer header
		// gets both, which links the three steps.
		this.inputQId = "queue1";
		this.outputQId = "queue2";
	}

	@Override
	public String getDMXml() {
		final StringBuffer xmlbuf = new StringBuffer();
		JobWizardDMUtil.getDMXMLData(xmlbuf);

		// reader model
		final String r_classname = String.valueOf(stepSettingMap.get("reader").get("ClassName"));
		final String r_jarname = String.valueOf(stepSettingMap.get("reader").get("JarName"));
		final String r_inputFileType = String
				.valueOf(stepSettingMap.get("inputFileType").get("r_inputFileType"));

		final Map<String, Object> r_prop = stepSettingMap.get("r_prop");
		final Map<String, Object> r_propDefault = stepSettingMap.get("r_propDefault");
		final Map<String, Object> r_propOption = stepSettingMap.get("r_propOption");

		final String sconUid = String.valueOf(stepSettingMap.get("connection").get("sconUid"));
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

		// Headers are written in reader, writer, transformer order, each keyed by its step id; the
		// reader passes null where the writer passes its input file type.
		JobWizardDMUtil.getReaderPluginHeaderXMLString(xmlbuf, readerPropModel, inputQId, readerId,
				r_classname, r_jarname, sconUid, tablename, r_prop, r_propDefault, r_propOption, null);

		JobWizardDMUtil.getWriterPluginHeaderXMLString(xmlbuf, writerPropModel, outputQId, writerId,
				w_classname, w_jarname, t_conUid, tablename, w_prop, w_propDefault, w_propOption,
				w_inputFileType);

		JobWizardDMUtil.getTransformerPluginHeaderXMLString(xmlbuf, transformerId, inputQId, outputQId);
		// Both queues are declared here, before the wrapper element is closed below.
		xmlbuf.append("\n");
		JobWizardDMUtil.getQueueXMLStringDQ(xmlbuf, this.inputQId);
		JobWizardDMUtil.getQueueXMLStringDQ(xmlbuf, this.outputQId);
		// Everything after this point is plugin bodies, and the final dm element closes them.
		xmlbuf.append("</wrapper>\n\n");

		// Looked up by the table's uid, not its name; if the layout map has no entry, the null
		// vector is handed on to all three body builders.
		final Vector<Map<String, Object>> colVec = this.selectedTableLayoutMap
				.get(this.tableRecord.get("tableUid"));
		JobWizardDMUtil.getReaderPluginBodyXMLString(xmlbuf, readerPropModel, tablename, readerId, colVec,
				r_inputFileType, type);
		// The transformer body sits between the reader and writer bodies and, like the writer
		// body, receives the rule map.
		JobWizardDMUtil.getTransformerPluginBodyXMLString(xmlbuf, transformerId, colVec, type, ruleMap);
		JobWizardDMUtil.getWriterPluginBodyXMLString(xmlbuf, writerPropModel, tablename, writerId, colVec,
				w_inputFileType, sourceDBType, whichWriter, type, ruleMap);

		xmlbuf.append("</dm>\n");
		return xmlbuf.toString();
	}

	@Override
	public String getXMLString() {
		final StringBuffer sbuf = new StringBuffer();
		sbuf.append("<xmldata>");
		sbuf.append("<prop name=\"");
		// Names are escaped with outputXMLText because they embed the step id; values are fixed
		// pairs: reader 10,10, transformer 150,10, writer 300,10.
		final String id1 = "loc_" + readerId;
		sbuf.append(StrUtil.outputXMLText(id1)).append("\"");
		final String value1 = "10,10";
		sbuf.append(" value=\"").append(value1).append("\"/>");

		sbuf.append("<prop name=\"");
		final String id3 = "loc_" + writerId;
		sbuf.append(StrUtil.outputXMLText(id3)).append("\"");
		final String value3 = "300,10";
		sbuf.append(" value=\"").append(value3).append("\"/>");

		sbuf.append("<prop name=\"");
		final String id2 = "loc_" + transformerId;
		sbuf.append(StrUtil.outputXMLText(id2)).append("\"");
		final String value2 = "150,10";
		sbuf.append(" value=\"").append(value2).append("\"/>");

		// Each statistic entry becomes one prop, in the map's iteration order, with key and value
		// appended as they are.
		Map<String, Object> stepStatisticrecord = JobWizardDMUtil.getStepStatisticData();

		for (final String key : stepStatisticrecord.keySet()) {
			sbuf.append("<prop name=\"");
			sbuf.append(key).append("\"");
			sbuf.append(" value=\"").append(stepStatisticrecord.get(key)).append("\"/>");
		}

		// The step condition is switched off and its text is left empty.
		sbuf.append("<prop name=\"applystepcondi\" value=\"false\"/>");
		sbuf.append("<prop name=\"stepcondi\" value=\"" + StrUtil.outputXMLText("") + "\"/>");

		sbuf.append("</xmldata>");
		return sbuf.toString();
	}
}
