/*
 * Builds XML for a job in which several reader plugins feed one union plugin, which feeds a router
 * that fans out to several writers. The constructor makes random UIDs and a list of queue
 * descriptors in a fixed order: one reader→union queue per reader, one union→router queue, then
 * one router→writer queue per writer. Both getDMXml and getXMLString find plugins by their index
 * in that list. getDMXml writes plugin headers, queue declarations and plugin bodies through
 * JobWizardDMUtil, with one SELECT built from the chosen table's columns; getXMLString writes a
 * canvas position for each plugin plus step statistics.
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

public class JobWizardMRMWTemplete implements IJobWizardTemplete {

	private Map<String, Map<String, Object>> stepSettingMap;
	private Map<String, String> tableRecord;
	private ReaderPropertyModel readerPropModel;
	private WriterPropertyModel writerPropModel;
	private String sourceDBType;
	private String whichWriter;
	private Map<String, Vector<Map<String, Object>>> selectedTableLayoutMap;
	private int type;
	/**
	 * Index i below readerAmount holds reader i in leftUid, index readerAmount holds union (left)
	 * and router (right), and higher indexes hold a writer in rightUid; queue names are always
	 * "queue" plus index+1.
	 */
	private List<Queue> queueDescriptorList = new ArrayList<Queue>();//连接queue
	/**
	 * Unboxed in every loop, so both amounts must be non-null.
	 */
	private Integer readerAmount;
	private Integer writerAmount;	
	
	/**多读多写构造方法
	 * 
	 * @param stepSettingMap
	 * @param tableRecord
	 * @param readerPropModel
	 * @param writerPropModel
	 * @param selectedTableLayoutMap
	 * @param type
	 * @param sourceDBType
	 * @param whichWriter
	 * @param readerAmount
	 * @param writerAmount 
	 */
	public JobWizardMRMWTemplete(
			Map<String, Map<String, Object>> stepSettingMap,
			Map<String, String> tableRecord,
			ReaderPropertyModel readerPropModel,
			WriterPropertyModel writerPropModel, 
			Map<String, Vector<Map<String, Object>>> selectedTableLayoutMap, 
			int type, 
			String sourceDBType,
			String whichWriter,
			Integer readerAmount,
			Integer writerAmount) {
		this.stepSettingMap = stepSettingMap;
		this.tableRecord = tableRecord;
		this.readerPropModel = readerPropModel;
		this.writerPropModel = writerPropModel;
		this.selectedTableLayoutMap = selectedTableLayoutMap;
		this.type = type;
		this.sourceDBType = sourceDBType;
		this.whichWriter = whichWriter;
		this.readerAmount = readerAmount;
		this.writerAmount = writerAmount;
		
		//创建queue描述器
		//queue1~queueN: 每个reader Uid 和 unionId相连
		String unionId = UUID.randomUUID().toString();
		// With 2 readers and 3 writers: queue1 and queue2 join the readers to the union, queue3
		// joins union to router, and queue4 to queue6 join router to writers, giving six entries.
		for(int i=1; i<=readerAmount; i++){
			String readerId =  UUID.randomUUID().toString();	
			Queue q = new Queue("queue"+i, readerId, unionId);
			queueDescriptorList.add(q);
		}
		//queue(N+1): unionId 和 routerId相连
		String routerId = UUID.randomUUID().toString();
		Queue q  =new Queue("queue"+(readerAmount+1), unionId, routerId);
		queueDescriptorList.add(q);	
		
		//其余queue: routerId 和 每个writer Uid相连
		for(int i=1; i<=writerAmount; i++){
			String writerId = UUID.randomUUID().toString();			
			q = new Queue("queue"+ (readerAmount+1+i) , routerId, writerId);
			queueDescriptorList.add(q);
		}
	}
	
	/**
	 * queue描述器: 记录queue两端相连的插件Uid
	 */
 class Queue {
		/**
		 * Always "queue" plus index+1, the same name getDMXml rebuilds from the index rather than
		 * reading it here.
		 */
		private String queueid;
		private String leftUid;
		private String rightUid;
		
		public Queue(String queueid, String leftUid, String rightUid) {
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
	 * Output order matters: DM preamble, every plugin header, all queue declarations, the closing
	 * wrapper tag, every plugin body, then the closing dm tag.
	 */
	public String getDMXml() {			
		StringBuffer xmlbuf = new StringBuffer();
		
		JobWizardDMUtil.getDMXMLData( xmlbuf );
				
		//Reader部分
		String r_classname = String.valueOf( stepSettingMap.get("reader").get("ClassName") );
		String r_jarname = String.valueOf( stepSettingMap.get("reader").get("JarName") );
		String r_inputFileType = String.valueOf( stepSettingMap.get("inputFileType").get("r_inputFileType") );
		Map<String, Object> r_prop = stepSettingMap.get("r_prop");
		Map<String, Object> r_propDefault = stepSettingMap.get("r_propDefault");
		Map<String, Object> r_propOption = stepSettingMap.get("r_propOption");		
		String sconUid = String.valueOf( stepSettingMap.get("connection").get("sconUid") );
		String tablename = tableRecord.get("tableName");	
		
		//Writer部分						
		String w_classname = String.valueOf( stepSettingMap.get("writer").get("ClassName") );
		String w_jarname = String.valueOf( stepSettingMap.get("writer").get("JarName") );
		String w_inputFileType = String.valueOf( stepSettingMap.get("inputFileType").get("w_inputFileType") );	
		Map<String, Object> w_prop = stepSettingMap.get("w_prop");
		Map<String, Object> w_propDefault = stepSettingMap.get("w_propDefault");
		Map<String, Object> w_propOption = stepSettingMap.get("w_propOption");	
		String tconUid = String.valueOf( stepSettingMap.get("connection").get("tconUid") );

		// The columns chosen for this table feed the SQL and every plugin body alike.
		Vector<Map<String, Object>> colVec = selectedTableLayoutMap.get(tableRecord.get("tableUid"));
		String sql = getSql(tablename, colVec);
		
		for(int i=0; i<readerAmount; i++){						
			// Reader i sits on queue i+1 as its left end.
			JobWizardDMUtil.getReaderPluginHeaderXMLString(xmlbuf, readerPropModel,"queue"+(i+1), queueDescriptorList.get(i).getLeftUid(), r_classname, r_jarname, sconUid, tablename, r_prop, r_propDefault, r_propOption, sql);
		}	
		
		// Starts past the union→router entry; with 2 readers and 3 writers, i runs 3 to 5 and
		// names queue4 to queue6, each the queue whose right end is that writer.
		for(int i=readerAmount+1; i<queueDescriptorList.size(); i++){
		JobWizardDMUtil.getWriterPluginHeaderXMLString(xmlbuf, writerPropModel,"queue"+(i+1), queueDescriptorList.get(i).getRightUid(), w_classname, w_jarname, tconUid,tablename,w_prop,  w_propDefault, w_propOption, w_inputFileType);
		}
		
		// 多对多中间插件
		JobWizardDMUtil.getUnionPluginHeaderXMLString(xmlbuf,queueDescriptorList.get(readerAmount).getLeftUid(),readerAmount);
		JobWizardDMUtil.getRouterPluginHeaderXMLString(xmlbuf, queueDescriptorList.get(readerAmount).getRightUid(), readerAmount+1, writerAmount);				
			
		// Every queue is declared after all headers and before the wrapper closes.
		xmlbuf.append("\n");						
		for(int i=0; i<queueDescriptorList.size(); i++){
			JobWizardDMUtil.getQueueXMLStringDQ( xmlbuf,"queue"+(i+1) );
		}								
		xmlbuf.append("</wrapper>\n\n");						
		

		for(int i=0; i<readerAmount; i++){
		JobWizardDMUtil.getReaderPluginBodyXMLString(xmlbuf, readerPropModel,tablename , queueDescriptorList.get(i).getLeftUid(), colVec, r_inputFileType, type);
		}
		
		for(int i=readerAmount+1; i<queueDescriptorList.size(); i++){
			JobWizardDMUtil.getWriterPluginBodyXMLString(xmlbuf, writerPropModel, tablename, queueDescriptorList.get(i).getRightUid(), colVec, w_inputFileType, sourceDBType, whichWriter, type);			
		}
		// 多对多中间插件
		JobWizardDMUtil.getUnionPluginBodyXMLString(xmlbuf, queueDescriptorList.get(readerAmount).getLeftUid(), colVec, type);
		JobWizardDMUtil.getRouterPluginBodyXMLString(xmlbuf, queueDescriptorList.get(readerAmount).getRightUid(), colVec, type);
		
		xmlbuf.append("</dm>\n");
		return xmlbuf.toString();
	}

	/*
	 * 多读多写位置:
	 *  reader 从(10,10)开始, 每行两个, 横向间隔100, 纵向间隔70
	 *  union  250,10
	 *  router 390,10
	 *  writer 从(530,10)开始, 每行两个, 横向间隔100, 纵向间隔70
	 */
	public String getXMLString() {		
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("<xmldata>"); 

		//readerUid
		int rx = 0, ry=0;
		// Readers sit two per row: even i starts a row, moving down 70 except for the first, and
		// odd i shifts 100 right; i=0 gives (10,10), i=1 gives (110,10), i=2 gives (10,80).
		for(int i=0; i<readerAmount; i++){
			if( (i % 2) == 1){
				rx = 100;
			}else{
				rx = 0;
				if(i != 0)
					ry+=70;
			}
			sbuf.append("<prop name=\"");
			// Each position prop is named "loc_" plus the plugin UID, passed through
			// StrUtil.outputXMLText.
			String id1 = "loc_"+queueDescriptorList.get(i).getLeftUid();
			sbuf.append( StrUtil.outputXMLText(id1) ).append("\"");
			String value1 = (10 + rx) + "," + (10 + ry);
			sbuf.append( " value=\"").append(value1).append("\"/>");
		}
		
		//writerUid
		int wx = 0, wy=0;
		int count = 0;
		// count restarts at 0 so the writers repeat the reader layout from x=530; the third writer
		// lands at (530,80).
		for(int i=readerAmount+1; i<queueDescriptorList.size(); i++){
		       if( (count % 2) == 1){
				wx = 100;
			}else{
				wx = 0;
			    if(count != 0)
			         wy+=70;
			}
		
			sbuf.append("<prop name=\"");
			String id1 = "loc_"+queueDescriptorList.get(i).getRightUid();
			sbuf.append( StrUtil.outputXMLText(id1) ).append("\"");
			String value1 = (530 + wx) + "," + (10 + wy);
			sbuf.append( " value=\"").append(value1).append("\"/>");
			count++;
		}
		
		//unionId
		sbuf.append("<prop name=\"");
		String id3 = "loc_"+queueDescriptorList.get(readerAmount).getLeftUid();
		sbuf.append( StrUtil.outputXMLText(id3) ).append("\"");
		String value3 = "250,10";
		sbuf.append( " value=\"").append(value3).append("\"/>");
		
		//routerId
		sbuf.append("<prop name=\"");
		String id2 = "loc_"+queueDescriptorList.get(readerAmount).getRightUid();
		sbuf.append( StrUtil.outputXMLText(id2) ).append("\"");
		String value2 = "390,10";
		sbuf.append( " value=\"").append(value2).append("\"/>");
		
		Map<String, Object>  stepStatisticrecord=JobWizardDMUtil.getStepStatisticData();
				
		// Each step statistic becomes one prop, in the map's iteration order.
		for(String key: stepStatisticrecord.keySet()){
		  sbuf.append("<prop name=\"");
		  sbuf.append(key).append("\"");
		  sbuf.append(" value=\"").append(stepStatisticrecord.get(key)).append("\"/>");
		 }	
				
		//设置默认的
		sbuf.append("<prop name=\"applystepcondi\" value=\"false\"/>");	
		sbuf.append("<prop name=\"stepcondi\" value=\""+StrUtil.outputXMLText("")+"\"/>");	

		sbuf.append("</xmldata>");
		return sbuf.toString();
	}
	
	/**
	 * Columns ID and NAME of table T give "SELECT ID, NAME FROM T WHERE ;"; the delete trims the
	 * trailing ", ", but with no columns it cuts the end of "SELECT " instead.
	 */
	private String getSql(String tableName, Vector<Map<String, Object>> colVec){
		StringBuffer sb = new StringBuffer(); 
		sb.append("SELECT ");
		for(Map<String, Object> map : colVec){	
			 String colname = String.valueOf(map.get("LayoutName"));
			 sb.append(colname+", ");
		}		
		sb.delete(sb.length()-2, sb.length());		
		sb.append(" FROM "+tableName + " WHERE ;");	
		
		return sb.toString();
	}
}
