/*
 * Builds the two XML strings for a job step that writes one table through several writer nodes.
 * With the router option, a single reader feeds one router through queue1, and the router feeds
 * writerAmount writers through queue2 onward. Without it, the step holds writerAmount independent
 * reader-to-writer pairs. The constructor creates the queue list once with random UUIDs for the
 * nodes; getDMXml and getXMLString both derive node ids and queue names from that list. The first
 * emits plugin headers, queue tags and bodies through JobWizardDMUtil, and the second emits canvas
 * positions and step options.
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

public class JobWizardRMWTemplete implements IJobWizardTemplete{
	
	private Map<String, Map<String, Object>> stepSettingMap;
	private Map<String, String> tableRecord;
	private ReaderPropertyModel readerPropModel;
	private WriterPropertyModel writerPropModel;
	private String sourceDBType;
	private String whichWriter;
	/**
	 * Maps a table uid to its column list; "LayoutName" in each column map names the column used
	 * in the SELECT.
	 */
	private Map<String, Vector<Map<String, Object>>> selectedTableLayoutMap;
	private int type;
	/**
	 * List order fixes queue names, since index i is emitted as "queue"+(i+1); in router mode
	 * index 0 is always reader-to-router.
	 */
	private List<Queue> queueList;
	private boolean useRouter;
	/**
	 * Unboxed in the constructor loop and passed to the router header, so it must not be null.
	 */
	private Integer writerAmount;
	
	public JobWizardRMWTemplete(Map<String, Map<String, Object>> stepSettingMap, Map<String, String> tableRecord,
			ReaderPropertyModel readerPropModel, WriterPropertyModel writerPropModel,
			Map<String, Vector<Map<String, Object>>> selectedTableLayoutMap, int type, String sourceDBType,
			String whichWriter, Integer writerAmount, boolean useRouter) {
		queueList = new ArrayList<Queue>();
		this.stepSettingMap = stepSettingMap;
		this.tableRecord = tableRecord;
		this.readerPropModel = readerPropModel;
		this.writerPropModel = writerPropModel;
		this.selectedTableLayoutMap = selectedTableLayoutMap;
		this.type = type;
		this.sourceDBType = sourceDBType;
		this.whichWriter = whichWriter;
		this.writerAmount = writerAmount;
		this.useRouter = useRouter;
		
		// Router mode: one reader and one router id are created up front, and every later queue
		// starts at that router. For writerAmount 2 this gives queue1 r->R, queue2 R->w1 and
		// queue3 R->w2.
		if(useRouter) {
			String readerId = UUID.randomUUID().toString();
			String routerId = UUID.randomUUID().toString();
			Queue q = new Queue("queue" + 1, readerId, routerId);
			queueList.add(q);
			for(int i = 1; i <= writerAmount; i++) {
				String writerId = UUID.randomUUID().toString();
				q = new Queue("queue" + (i+1), routerId, writerId);
				queueList.add(q);
			}
			
		} else {
			// Without router, each queue gets its own reader and writer ids.
			for(int i = 1; i <= writerAmount; i++) {
				String readerId = UUID.randomUUID().toString();
				String writerId = UUID.randomUUID().toString();
				Queue q = new Queue("queue" + i, readerId, writerId);
				queueList.add(q);
			}
		}
		
	}
	
	/**
	 * Writes into one buffer in the order the closing literals need: dm data, headers, queue tags,
	 * </wrapper>, bodies, then </dm>.
	 */
	public String getDMXml() {
		StringBuffer xmlbuf = new StringBuffer();
		//添加dm标签
		JobWizardDMUtil.getDMXMLData(xmlbuf);
		
		// The outer keys "reader", "writer", "inputFileType" and "connection" must be present, or
		// the chained .get throws NullPointerException; absent inner keys turn into "null".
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
        String tconUid  = String.valueOf(stepSettingMap.get("connection").get("tconUid"));
        
        // With no layout entry for the table uid, colVec is null and getSql fails while iterating
        // it.
        Vector<Map<String, Object>> colVec = selectedTableLayoutMap.get(tableRecord.get("tableUid"));
        
        //添加header标签
        String sql = getSql(tablename, colVec);
        if(useRouter) {
        	// Router mode emits a single reader header on queue1 and passes null for the SQL
        	// argument; only the non-router branch hands over the built SELECT.
        	JobWizardDMUtil.getReaderPluginHeaderXMLString(xmlbuf, readerPropModel, "queue1", queueList.get(0).getLeftUid(), r_classname, r_jarname, sconUid, tablename, r_prop, r_propDefault, r_propOption, null);
        	// Writer queues start at index 1, and index i is named queue(i+1), so the writers sit
        	// on queue2 through queue(writerAmount+1).
        	for(int i = 1; i < queueList.size(); i++) {
	    		JobWizardDMUtil.getWriterPluginHeaderXMLString(xmlbuf, writerPropModel, "queue"+(i+1), queueList.get(i).getRightUid(), w_classname, w_jarname, tconUid, tablename, w_prop, w_propDefault, w_propOption, w_inputFileType);
	    	}
	    	// The router id comes from queue1's right end, which is also the left end of every
	    	// writer queue; the call passes it with the literal 1 and writerAmount.
	    	JobWizardDMUtil.getRouterPluginHeaderXMLString(xmlbuf, queueList.get(0).getRightUid(), 1, writerAmount);
        } else {
        	for(int i = 0; i < queueList.size(); i++) {
	    		JobWizardDMUtil.getReaderPluginHeaderXMLString(xmlbuf, readerPropModel, "queue"+(i+1), queueList.get(i).getLeftUid(), r_classname, r_jarname, sconUid, tablename, r_prop, r_propDefault, r_propOption, sql);
	    		JobWizardDMUtil.getWriterPluginHeaderXMLString(xmlbuf, writerPropModel, "queue"+(i+1), queueList.get(i).getRightUid(), w_classname, w_jarname, tconUid, tablename, w_prop, w_propDefault, w_propOption, w_inputFileType);
	    	}
        }
        
        xmlbuf.append("\n");
        //添加queue标签
        for(int i = 0; i < queueList.size(); i++) {
        	// Emits one queue tag for every list entry, so router mode declares writerAmount+1
        	// queues.
        	JobWizardDMUtil.getQueueXMLStringDQ(xmlbuf, "queue"+(i+1));
        }
        
        xmlbuf.append("</wrapper>\n\n");
        
        //添加body标签
        if(useRouter) {
        	// The body order in router mode follows the header order: reader, then writers, then
        	// router.
        	JobWizardDMUtil.getReaderPluginBodyXMLString(xmlbuf, readerPropModel, tablename, queueList.get(0).getLeftUid(), colVec, r_inputFileType, type);
        	for(int i = 1; i < queueList.size(); i++) {
        		JobWizardDMUtil.getWriterPluginBodyXMLString(xmlbuf, writerPropModel, tablename, queueList.get(i).getRightUid(), colVec, w_inputFileType, sourceDBType, whichWriter, type);
        	}
        	JobWizardDMUtil.getRouterPluginBodyXMLString(xmlbuf, queueList.get(0).getRightUid(), colVec, type);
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
	 * Emits one loc_<node id> prop per node with its "x,y" canvas position, then the step
	 * statistic and step-condition props.
	 */
	public String getXMLString() {
		StringBuffer sbuf = new StringBuffer();
		//添加总标签
		sbuf.append("<xmldata>");
		//添加DM位置信息
		if(useRouter) {
			sbuf.append("<prop name=\"");
			String id2 = "loc_" + queueList.get(0).getLeftUid();
			sbuf.append(StrUtil.outputXMLText(id2)).append("\"");
			// The reader sits at a fixed (10,10) in router mode.
			String value2 = "10"+","+"10";
			sbuf.append(" value=\"").append(value2).append("\"/>");
			int x = 0;
			int y = 0;
			for(int i = 1; i < queueList.size(); i++) {
				// Writers start at index 1 in two columns 100 apart, and each odd index after 1
				// opens a row 70 lower. For writerAmount 3 this gives (290,10), (390,10) and
				// (290,80).
				if((i % 2) == 0){
					x = 100;
				} else {
					x = 0;
					if(i != 1) {
						y = y + 70;
					}
				}
				sbuf.append("<prop name=\"");
				String id1 = "loc_" + queueList.get(i).getRightUid();
				sbuf.append(StrUtil.outputXMLText(id1)).append("\"");
				String value1 = (290+x) + "," + (10+y);
				sbuf.append(" value=\"").append(value1).append("\"/>");
			}
			sbuf.append("<prop name=\"");
			String id3 = "loc_" + queueList.get(0).getRightUid();
			sbuf.append(StrUtil.outputXMLText(id3)).append("\"");
			// The router sits at a fixed (150,10), between the reader and the writer columns.
			String value3 = "150"+","+"10";
			sbuf.append(" value=\"").append(value3).append("\"/>");
		} else {
			int x = 0;
			int y = 0;
			for(int i = 0; i < queueList.size(); i++) {
				// Pairs alternate between two columns 200 apart, with each writer 140 to the right
				// of its reader. Two queues give reader and writer at (10,10) and (150,10), then
				// (210,10) and (350,10).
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
		// Appends one prop for each entry from getStepStatisticData, following that map's
		// iteration order.
		for(String key : stepStatisticrecord.keySet()) {
			sbuf.append("<prop name=\"");
			sbuf.append(key).append("\"");
			sbuf.append(" value=\"").append(stepStatisticrecord.get(key)).append("\"/>");
		}
		
		// Step conditions are always disabled here, and the condition text is empty.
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
	 * An edge between two node ids, leftUid upstream and rightUid downstream. The output methods
	 * name queues by list index rather than by queueid, so both must stay aligned.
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
	 * Builds "SELECT c1, c2 FROM table WHERE ;" from each column's LayoutName. For ID and NAME on
	 * table T, the result is "SELECT ID, NAME FROM T WHERE ;".
	 */
	private String getSql(String tableName, Vector<Map<String, Object>> colVec) {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
		for(Map<String, Object> map : colVec) {
			String colname = String.valueOf(map.get("LayoutName"));
    		sb.append(colname + ", ");
    	}
		// Removes the trailing ", " left by the loop; at least one column is expected.
		sb.delete(sb.length() - 2, sb.length());
		sb.append(" FROM " + tableName + " WHERE ;");
		return sb.toString();
	}
}
