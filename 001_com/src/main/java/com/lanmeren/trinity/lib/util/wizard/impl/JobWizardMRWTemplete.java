/*
 * Builds the two XML strings for a job step in which several reader nodes move one table's rows.
 * With the union option, every reader's queue runs into one shared union node, and a final queue
 * carries the union's output to a single writer. Without it, each reader gets its own writer. The
 * constructor builds the queue list once with random UUIDs for every node, and both getDMXml and
 * getXMLString walk that same list, so node ids in the step definition match the ids in the layout
 * data of the same instance. getDMXml pulls plugin, connection and property settings from
 * stepSettingMap and emits everything through JobWizardDMUtil. getXMLString emits canvas positions
 * and step options.
 */
package com.lanmeren.trinity.lib.util.wizard.impl;

import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.wizard.IJobWizardTemplete;
import com.lanmeren.trinity.lib.util.wizard.JobWizardDMUtil;
import com.lanmeren.trinity.lib.util.wizard.model.ReaderPropertyModel;
import com.lanmeren.trinity.lib.util.wizard.model.WriterPropertyModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class JobWizardMRWTemplete implements IJobWizardTemplete{
	
	private Map<String, Map<String, Object>> stepSettingMap;
	private Map<String, String> tableRecord;
	private ReaderPropertyModel readerPropModel;
	private WriterPropertyModel writerPropModel;
	private String sourceDBType;
	private String whichWriter;
	/**
	 * Keyed by table uid; each value is the column list of that table, and each column map's
	 * "LayoutName" entry supplies a column name for the generated SELECT.
	 */
	private Map<String, Vector<Map<String, Object>>> selectedTableLayoutMap;
	private int type;
	/**
	 * Position in this list decides the queue name used later, because index i is always emitted
	 * as "queue"+(i+1); in union mode the entry at index readerAmount is the union-to-writer
	 * queue.
	 */
	private List<Queue> queueList;
	private boolean useUnion;
	/**
	 * Unboxed in the loop bounds and index arithmetic, so a null value throws NullPointerException
	 * in the constructor.
	 */
	private Integer readerAmount;
	
	public JobWizardMRWTemplete(Map<String, Map<String, Object>> stepSettingMap, Map<String, String> tableRecord,
			ReaderPropertyModel readerPropModel, WriterPropertyModel writerPropModel,
			Map<String, Vector<Map<String, Object>>> selectedTableLayoutMap, int type, String sourceDBType,
			String whichWriter, Integer readerAmount, boolean useUnion) {
		queueList = new ArrayList<Queue>();
		this.stepSettingMap = stepSettingMap;
		this.tableRecord = tableRecord;
		this.readerPropModel = readerPropModel;
		this.writerPropModel = writerPropModel;
		this.selectedTableLayoutMap = selectedTableLayoutMap;
		this.type = type;
		this.sourceDBType = sourceDBType;
		this.whichWriter = whichWriter;
		this.readerAmount = readerAmount;
		this.useUnion = useUnion;
		
		// Union mode: every reader queue shares unionId as its right end. For readerAmount 2 this
		// gives queue1 r1->u, queue2 r2->u and queue3 u->w, three queues in all.
		if(useUnion) {
			String unionId = UUID.randomUUID().toString();
			for(int i = 1; i <= readerAmount; i++) {
				String readerId = UUID.randomUUID().toString();
				Queue q = new Queue("queue" + i, readerId, unionId);
				queueList.add(q);
			}
			String writerId = UUID.randomUUID().toString(); // single writer after the union
			// Appended last, so it sits at index readerAmount; both output methods find the writer
			// id and the union id through this entry.
			Queue q = new Queue("queue" + (readerAmount + 1), unionId, writerId);
			queueList.add(q);
		} else {
			// Without union, each queue gets a fresh reader id and writer id, giving readerAmount
			// separate reader-to-writer pairs.
			for(int i = 1; i <= readerAmount; i++) {
				String readerId = UUID.randomUUID().toString();
				String writerId = UUID.randomUUID().toString();
				Queue q = new Queue("queue" + i, readerId, writerId);
				queueList.add(q);
			}
		}
		
	}
	
	/**
	 * Appends to one buffer in a fixed order that the closing tags depend on: the dm data, then
	 * plugin headers, then queue tags, then the literal </wrapper>, then plugin bodies, then
	 * </dm>.
	 */
	public String getDMXml() {
		StringBuffer xmlbuf = new StringBuffer();
		//添加dm标签
		JobWizardDMUtil.getDMXMLData(xmlbuf);
		
		// Each outer key read here and below must exist in stepSettingMap, or .get on the missing
		// inner map throws NullPointerException; a missing inner key becomes the text "null"
		// through String.valueOf.
		String r_classname  = String.valueOf(stepSettingMap.get("reader").get("ClassName"));
		String r_jarname    = String.valueOf(stepSettingMap.get("reader").get("JarName"));
		String r_inputFileType = String.valueOf(stepSettingMap.get("inputFileType").get("r_inputFileType"));
		//得到Reader---properties属性列表的配置
        Map<String, Object> r_prop = stepSettingMap.get("r_prop");
        Map<String, Object> r_propDefault = stepSettingMap.get("r_propDefault");
        Map<String, Object> r_propOption = stepSettingMap.get("r_propOption");
        String sconUid = String.valueOf(stepSettingMap.get("connection").get("sconUid"));
        String tablename = tableRecord.get("tableName");
        
        //writer
        String w_classname  = String.valueOf(stepSettingMap.get("writer").get("ClassName"));
		String w_jarname    = String.valueOf(stepSettingMap.get("writer").get("JarName"));
		String w_inputFileType = String.valueOf(stepSettingMap.get("inputFileType").get("w_inputFileType"));
		//得到properties属性列表的配置
        Map<String, Object> w_prop = stepSettingMap.get("w_prop");
        Map<String, Object> w_propDefault = stepSettingMap.get("w_propDefault");
        Map<String, Object> w_propOption = stepSettingMap.get("w_propOption");
        String t_conUid  = String.valueOf(stepSettingMap.get("connection").get("tconUid"));
        
        // A table uid with no layout entry yields null here, and getSql then fails on it.
        Vector<Map<String, Object>> colVec = selectedTableLayoutMap.get(tableRecord.get("tableUid"));
        
        //添加header标签
        String sql = getSql(tablename, colVec);
        // The union branch emits reader headers first, then the single writer, then the union
        // node.
        if(useUnion) {
        	for(int i = 0; i < queueList.size(); i++) {
	    		// Index readerAmount is the union-to-writer queue, which has no reader, so it is
	    		// skipped; the first readerAmount queues carry the readers on their left ends.
	    		if(i != readerAmount) {
	    			JobWizardDMUtil.getReaderPluginHeaderXMLString(xmlbuf, readerPropModel, "queue"+(i+1), queueList.get(i).getLeftUid(), r_classname, r_jarname, sconUid, tablename, r_prop, r_propDefault, r_propOption, sql);
	    		}
	    	}
	    	JobWizardDMUtil.getWriterPluginHeaderXMLString(xmlbuf, writerPropModel, "queue"+(readerAmount+1), queueList.get(readerAmount).getRightUid(), w_classname, w_jarname, t_conUid, tablename, w_prop, w_propDefault, w_propOption, w_inputFileType);
	    	// The union id is read from the first queue's right end, which every reader queue
	    	// shares; readerAmount is passed along with it.
	    	JobWizardDMUtil.getUnionPluginHeaderXMLString(xmlbuf, queueList.get(0).getRightUid(), readerAmount);
        } else {
        	for(int i = 0; i < queueList.size(); i++) {
	    		JobWizardDMUtil.getReaderPluginHeaderXMLString(xmlbuf, readerPropModel, "queue"+(i+1), queueList.get(i).getLeftUid(), r_classname, r_jarname, sconUid, tablename, r_prop, r_propDefault, r_propOption, sql);
	    		JobWizardDMUtil.getWriterPluginHeaderXMLString(xmlbuf, writerPropModel, "queue"+(i+1), queueList.get(i).getRightUid(), w_classname, w_jarname, t_conUid, tablename, w_prop, w_propDefault, w_propOption, w_inputFileType);
		    }
        }
        xmlbuf.append("\n");
        //添加queue标签
        for(int i = 0; i < queueList.size(); i++) {
        	// Queue tags cover every queue, including the union-to-writer one, so names run from
        	// queue1 to queue(readerAmount+1) in union mode.
        	JobWizardDMUtil.getQueueXMLStringDQ(xmlbuf, "queue"+(i+1));
        }
        
        xmlbuf.append("</wrapper>\n\n");
        
        //添加body标签
        if(useUnion) {
        	for(int i = 0; i < queueList.size(); i++) {
	    		if(i != readerAmount) {
	    			JobWizardDMUtil.getReaderPluginBodyXMLString(xmlbuf, readerPropModel, tablename, queueList.get(i).getLeftUid(), colVec, r_inputFileType, type);
	    		}
	    	}
	    	// The writer body uses the right end of the last queue, matching the writer header
	    	// emitted above.
	    	JobWizardDMUtil.getWriterPluginBodyXMLString(xmlbuf, writerPropModel, tablename, queueList.get(readerAmount).getRightUid(), colVec, w_inputFileType, sourceDBType, whichWriter, type);
	    	JobWizardDMUtil.getUnionPluginBodyXMLString(xmlbuf, queueList.get(0).getRightUid(), colVec, type);
        } else {
        	for(int i = 0; i < queueList.size(); i++) {
        		JobWizardDMUtil.getReaderPluginBodyXMLString(xmlbuf, readerPropModel, tablename, queueList.get(i).getLeftUid(), colVec, r_inputFileType, type);
                JobWizardDMUtil.getWriterPluginBodyXMLString(xmlbuf, writerPropModel, tablename, queueList.get(i).getRightUid(), colVec, w_inputFileType, sourceDBType, whichWriter, type);
        	}
        }
        
        xmlbuf.append("</dm>\n");

		return xmlbuf.toString();
	}
	
	/**
	 * Produces layout data: one loc_<node id> prop per node giving its canvas position as "x,y",
	 * then step statistic and step-condition props.
	 */
	public String getXMLString() {
		StringBuffer sbuf = new StringBuffer();
		//添加总标签
		sbuf.append("<xmldata>");
		//添加DM位置信息
		if(useUnion) {
			int x = 0;
			int y = 0;
			for(int i = 0; i < queueList.size(); i++) {
				// Readers fill two columns: odd indexes move right by 100, and each new even index
				// after the first starts a row 70 lower. For readerAmount 3 this gives (10,10),
				// (110,10) and (10,80); index 3 is the union-to-writer queue and gets no reader
				// prop.
				if((i % 2) == 1){
					x = 100;
				} else {
					x = 0;
					if(i != 0) {
						y = y + 70;
					}
				}
				if(i != readerAmount) {
					sbuf.append("<prop name=\"");
					String id1 = "loc_" + queueList.get(i).getLeftUid();
					sbuf.append(StrUtil.outputXMLText(id1)).append("\"");
					String value1 = (10+x) + "," + (10+y);
					sbuf.append(" value=\"").append(value1).append("\"/>");
				}
			}
			sbuf.append("<prop name=\"");
			// The writer and union node sit at fixed spots (390,10) and (250,10), whatever the
			// reader count.
			String id2 = "loc_" + queueList.get(readerAmount).getRightUid();
			sbuf.append(StrUtil.outputXMLText(id2)).append("\"");
			String value2 = "390"+","+"10";
			sbuf.append(" value=\"").append(value2).append("\"/>");
			sbuf.append("<prop name=\"");
			String id3 = "loc_" + queueList.get(readerAmount).getLeftUid();
			sbuf.append(StrUtil.outputXMLText(id3)).append("\"");
			String value3 = "250"+","+"10";
			sbuf.append(" value=\"").append(value3).append("\"/>");
		} else {
			int x = 0;
			int y = 0;
			for(int i = 0; i < queueList.size(); i++) {
				// Pairs fill two columns 200 apart, with the writer 140 to the right of its
				// reader. With three queues the readers land at (10,10), (210,10) and (10,80), and
				// the writers at (150,10), (350,10) and (150,80).
				if((i % 2) == 1){
					x = 200;
				} else {
					x = 0;
					if(i != 0) {
						y = y + 70;
					}
				}
				sbuf.append("<prop name=\"");
				String id1 = "loc_" + queueList.get(i).getLeftUid();
				sbuf.append(StrUtil.outputXMLText(id1)).append("\"");
				String value1 = (10+x) + "," + (10+y);
				sbuf.append(" value=\"").append(value1).append("\"/>");
				sbuf.append("<prop name=\"");
				String id2 = "loc_" + queueList.get(i).getRightUid();
				sbuf.append(StrUtil.outputXMLText(id2)).append("\"");
				String value2 = (150+x) + "," + (10+y);
				sbuf.append(" value=\"").append(value2).append("\"/>");
			}
		}
		//添加任务步骤执行配置
		Map<String, Object> stepStatisticrecord = JobWizardDMUtil.getStepStatisticData();
		// One prop per entry returned by getStepStatisticData, in that map's iteration order.
		for(String key : stepStatisticrecord.keySet()) {
			sbuf.append("<prop name=\"");
			sbuf.append(key).append("\"");
			sbuf.append(" value=\"").append(stepStatisticrecord.get(key)).append("\"/>");
		}
		
		// Step conditions are always written as switched off, with an empty condition text.
		sbuf.append("<prop name=\"");
		sbuf.append("applystepcondi").append("\"");
		sbuf.append(" value=\"").append("false").append("\"/>");
		
		sbuf.append("<prop name=\"");
		sbuf.append("stepcondi").append("\"");
		sbuf.append(" value=\"").append(StrUtil.outputXMLText("")).append("\"/>");
		
		sbuf.append("</xmldata>");
		
		return sbuf.toString();
	}
	
	/**
	 * One edge of the step graph: leftUid is the upstream node and rightUid the downstream node.
	 * queueid is stored, but the output methods rebuild names from the list index instead, so
	 * queueid and list order must agree.
	 */
	class Queue {
		private String queueid;
		private String leftUid;
		private String rightUid;
		public Queue(String queueid, String leftUid, String rightUid) {
			super();
			this.queueid = queueid;
			this.leftUid = leftUid;
			this.rightUid = rightUid;
		}
		public String getQueueid() {
			return queueid;
		}
		public void setQueueid(String queueid) {
			this.queueid = queueid;
		}
		public String getLeftUid() {
			return leftUid;
		}
		public void setLeftUid(String leftUid) {
			this.leftUid = leftUid;
		}
		public String getRightUid() {
			return rightUid;
		}
		public void setRightUid(String rightUid) {
			this.rightUid = rightUid;
		}
		@Override
		public String toString() {
			return "Queue [leftUid=" + leftUid + ", rightUid=" + rightUid + "]";
		}
	}
	
	/**
	 * Joins each column's LayoutName with ", " and wraps the result. For columns ID and NAME on
	 * table T, this gives "SELECT ID, NAME FROM T WHERE ;".
	 */
	private String getSql(String tableName, Vector<Map<String, Object>> colVec) {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
		for(Map<String, Object> map : colVec) {
			String colname = String.valueOf(map.get("LayoutName"));
    		sb.append(colname + ", ");
    	}
		// Drops the final ", " after the last column; this relies on colVec holding at least one
		// column.
		sb.delete(sb.length() - 2, sb.length());
		sb.append(" FROM " + tableName + " WHERE ;");
		return sb.toString();
	}
	
}
