/*
 * Copies a category and its jobs, with each job's steps, notes, owners, alerts, variables,
 * executions and step DM data, into another category and business entity. createNewCategory clones
 * the old category row under a new UID and name and links it to the target entity, unless that
 * name is already taken there. duplicateJobs loads the source and target job lists on one
 * connection and refuses to copy if any job name clashes. Otherwise it passes each source job to
 * duplicateJob, which inserts the job row and its related rows, then calls duplicateSteps.
 * duplicateSteps copies step rows and rewrites their XML with the private string and DOM helpers.
 * Each public method opens its own connection and closes it in a finally block.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IDuplicateControl;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobAlert;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobExecution;
import com.lanmeren.trinity.db.IDBJobNote;
import com.lanmeren.trinity.db.IDBJobOwner;
import com.lanmeren.trinity.db.IDBJobStep;
import com.lanmeren.trinity.db.IDBJobStepDM;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobAlert;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobExecution;
import com.lanmeren.trinity.db.impl.DBJobNote;
import com.lanmeren.trinity.db.impl.DBJobOwner;
import com.lanmeren.trinity.db.impl.DBJobStep;
import com.lanmeren.trinity.db.impl.DBJobStepDM;
import com.lanmeren.trinity.db.impl.DBJobVariable;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import org.springframework.stereotype.Service;

@Service
public class DuplicateControlImpl implements IDuplicateControl{
	/**
	 * Returns true when the target entity already has a category with this name, and then inserts
	 * nothing; returns false after inserting the copied category and its entity link.
	 */
	@Override
	public boolean createNewCategory(String targetentuid,String newcateuid, String newcatename,
			String oldcateuid) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try {
		IDBJobCategory dbcategory = new DBJobCategory();
		IDBBusEntityCategory dbentcategory = new DBBusEntityCategory();
		// The name is checked before anything is read or written, so a clash leaves the database
		// unchanged.
		if(dbcategory.isNameExisting(conn, targetentuid, newcatename)){
			return true;
		}
		Map<String,Object> record = new HashMap<String, Object>();
		// getRecord fills the map in place, so every column of the old category carries over
		// except the UID and name overwritten next.
		dbcategory.getRecord(conn, oldcateuid, record);
		record.put("CategoryUID", newcateuid);
		record.put("CategoryName", newcatename);
		dbcategory.insert(conn, record);
		Map<String,Object> ecrecord = new HashMap<String, Object>();
		ecrecord.put("BusEntityUID", targetentuid);
		ecrecord.put("CategoryUID", newcateuid);
		dbentcategory.insert(conn, ecrecord);
		return false;
		} finally {
			conn.close();
		}
	}
	
	/**
	 * The DAO fills the vector passed to it; an empty vector means the category has no jobs.
	 */
	private Vector<Map<String,Object>> getJobs(Connection conn,String cateuid) throws SQLException{
		IDBJob dbjob = new DBJob();
		Vector<Map<String, Object>> vecJobs = new Vector<Map<String,Object>>();
		dbjob.getRecordsByCategory(conn,cateuid,vecJobs);
		return vecJobs;
	}
	
	/**
	 * Mutates the caller's job record in place, so after this call the map in the source list
	 * holds the new job's values.
	 */
	private boolean duplicateJob(Connection conn,String doaminuid,String newcateuid, Map<String,Object> record,boolean isReplaceDomain,
			boolean isRemoveFrequency, boolean isRemoveConnection
			,Map<String, Object> recordCheckOutStatus) throws SQLException{
		String newjobuid = UUID.randomUUID().toString();
		// The old UID must be read before the next line overwrites it, because every duplicate
		// call below copies rows from the old job to the new one.
		String oldjobuid = (String)record.get("JobUID");
		record.put("JobUID", newjobuid);
		record.put("CategoryUID", newcateuid);
		// Copies always get status "O", whatever the source job's status was.
		record.put("Status", "O");
		if (isReplaceDomain) {
			record.put("DomainUID", doaminuid);
		}
		if (isRemoveFrequency) {
			// The frequency is blanked to an empty string rather than removed from the record.
			record.put("FrequencyUID", "");
		}
		
		IDBJob dbjob =  new DBJob();
		// The job row is inserted before its child rows, which are then copied by old and new job
		// UID.
		dbjob.insert(conn, record);
		
		IDBJobExecution jobExecution = new DBJobExecution();
		jobExecution.duplicate(conn,oldjobuid,newjobuid);
		
		IDBJobNote jobNote = new DBJobNote();
		jobNote.duplicate(conn,oldjobuid,newjobuid);
		
		IDBJobOwner jobOwner = new DBJobOwner();
		jobOwner.duplicate(conn,oldjobuid,newjobuid);
		
		IDBJobAlert jobAlert = new DBJobAlert();
		jobAlert.duplicate(conn,oldjobuid,newjobuid);
		
		IDBJobVariable jobVariable = new DBJobVariable();
		jobVariable.duplicate(conn,oldjobuid,newjobuid);
		
		// Copies the shared check-out template so the caller's map, reused for every job, is not
		// changed; copies of it differ only in JobUID.
		Map<String,Object> newCHeckOutStatusMap = new HashMap<String,Object>();
		newCHeckOutStatusMap.putAll(recordCheckOutStatus);
		newCHeckOutStatusMap.put("JobUID", newjobuid);
		IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
		dbcos.insert(conn, newCHeckOutStatusMap);
		// The result comes from duplicateSteps, which returns true whenever it completes.
		return duplicateSteps(conn,oldjobuid,newjobuid, isRemoveConnection);
	}
	
	/**
	 * Gives each step of the old job a new random UID under the new job and inserts it. Steps of
	 * type E or B also get their DM record copied under the new step UID, with the DM XML
	 * rewritten.
	 */
	private boolean duplicateSteps(Connection conn,String oldjobuid,String newjobuid, boolean isRemoveConnection) throws SQLException{
		IDBJobStep dbstep = new DBJobStep();
		IDBJobStepDM dbstepdm = new DBJobStepDM();
		
		Vector<Map<String,Object>> steprecords = new Vector<Map<String,Object>>();
		dbstep.getRecords(conn,oldjobuid,steprecords);
		for(int i=0;i<steprecords.size();i++){
			Map<String,Object> record = steprecords.get(i);
			String oldstepuid = (String)record.get("StepUID");
			String steptype = (String)record.get("StepType");
			String xmldata = (String)record.get("XMLData");
			String newstepuid = UUID.randomUUID().toString();
			record.put("StepUID", newstepuid);
			record.put("JobUID", newjobuid);
			
			// Type B steps keep the connections in their step XML, but their DM XML below is still
			// cleared when isRemoveConnection is set.
			if(isRemoveConnection && !steptype.equals("B")){//remove connections except for type B steps
				xmldata = replaceConnection(xmldata);
			}
			record.put("XMLData", xmldata);

			dbstep.insert(conn, record);
			
			if(steptype.equals("E")||steptype.equals("B")){
				Map<String,Object> dmrecord = new HashMap<String, Object>();
				// The DM record is looked up by the old step UID, since the new step has no DM row
				// yet.
				dbstepdm.getRecord(conn, oldstepuid, dmrecord);
				String dmxml = (String)dmrecord.get("XMLData");
				if(steptype.equals("E")){//only replace BigData uuid for type E steps
					dmxml = replaceBigDataUuid(dmxml);
				}
				if(isRemoveConnection){
					dmxml = replaceDMConnection(dmxml);
				}
				dmrecord.put("StepUID", newstepuid);
				dmrecord.put("XMLData", dmxml);
				dbstepdm.insert(conn, dmrecord);
			}
		}
		
		return true;
	}
	
    /**
     * Gives each bigdata-operation element a fresh random id attribute and serializes the document
     * back to text, indented and without an XML declaration. If parsing fails the input is
     * returned unchanged.
     */
    private String replaceBigDataUuid(String xml){
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	DocumentBuilder db = null;
    	Document doc = null;
    	try {
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return xml;
		}
		// getElementsByTagName searches the whole document, so nested bigdata-operation elements
		// get new ids too.
		NodeList list = doc.getElementsByTagName("bigdata-operation");
		if(null != list){
			for(int i=0;i<list.getLength();i++){
				Element parent = (Element)list.item(i);
				parent.setAttribute("id", UUID.randomUUID().toString());
			}
		}
		StringWriter writer = new StringWriter();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(writer);
		try{
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, result);
		}catch(Throwable e){}
		try {
			return writer.toString();
		}finally{ 
			try {
				writer.close();
			}catch (Exception ex) {
		    } 
		}
	}
    
    /**
     * Scans the XML character by character and empties the value of the sourceconnectionuid,
     * targetconnectionuid and mailServer attributes. For example, sourceconnectionuid" value="abc"
     * becomes sourceconnectionuid" value="". Once fewer than 31 characters remain, the rest is
     * copied unchanged, so a match that close to the end is not emptied. That guard also keeps the
     * substring calls below within bounds, since the longest prefix is 28 characters.
     */
    private String replaceConnection(String xml){
    	StringBuffer sbuf = new StringBuffer();
    	String str1="sourceconnectionuid\" value=\"";
    	String str2="targetconnectionuid\" value=\"";
    	String str3 = "mailServer\" value=\"";
    	for(int i=0;i<xml.length();i++){
    		if(i+30>=xml.length()){
    			sbuf.append(xml.substring(i));
    			break;
    		}
    		if(str1.equals(xml.substring(i, i+str1.length()))){
    			sbuf.append(xml.substring(i, i+str1.length()));
    			int idx = xml.indexOf("\"", i+str1.length());
    			if(idx!=-1){
    				// Setting i to one before the closing quote makes the loop's i++ land on that
    				// quote, which the else branch then copies as an ordinary character, so the
    				// value between the quotes is skipped.
    				i = idx - 1;
    			}
    		}else if(str2.equals(xml.substring(i, i+str2.length()))){
    			sbuf.append(xml.substring(i, i+str2.length()));
    			int idx = xml.indexOf("\"", i+str2.length());
    			if(idx!=-1){
    				i = idx - 1;
    			}
    		}else if (str3.equals(xml.substring(i, i+str3.length()))){
    			sbuf.append(xml.substring(i, i+str3.length()));
    			int idx = xml.indexOf("\"", i+str3.length());
    			if(idx!=-1){
    				i = idx - 1;
    			}
    		}
    		else{
    			sbuf.append(xml.charAt(i));
    		}
    	}
    	return sbuf.toString();
    }
    
    /**
     * Empties the text between each <connectionuid> and </connectionuid> with the same scan as
     * replaceConnection. For example, <connectionuid>c1</connectionuid> becomes
     * <connectionuid></connectionuid>. The last 20 characters are always copied unchanged.
     */
    private String replaceDMConnection(String xml){
    	StringBuffer sbuf = new StringBuffer();
    	String str1 = "<connectionuid>";
    	String str2 = "</connectionuid>";
    	for(int i=0;i<xml.length();i++){
    		if(i+20 >= xml.length()){
    			sbuf.append(xml.substring(i));
    			break;
    		}
    		if(str1.equals(xml.substring(i,i+str1.length()))){
    			sbuf.append(xml.substring(i,i+str1.length()));
    			int idx = xml.indexOf(str2, i+str1.length());
    			if(idx!=-1){
    				// i++ then lands on the '<' of the closing tag, which is copied character by
    				// character, so only the content is dropped.
    				i = idx -1;
    			}
    		}else{
    			sbuf.append(xml.charAt(i));
    		}
    	}
    	
    	return sbuf.toString();
    }
	
    /**
     * Always returns false on success. It throws before any insert when a source job name already
     * exists in the target category, so a clash copies nothing.
     */
    @Override
	public boolean duplicateJobs(String oldCateUid, String domainuid, String targetcateuid, boolean isReplaceDomain,
			boolean isRemoveFrequency, boolean isRemoveConnection, Map<String,Object> recordCheckOutStatus)throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try {
		Vector<Map<String, Object>> oldJobRecords = getJobs(conn, oldCateUid);//Get Jobs from old category.
		Vector<Map<String, Object>> targetJobRecords = getJobs(conn, targetcateuid);//Get Jobs from target category. Check if there are duplicated Job Name.
		if(targetJobRecords.size() > 0){ //If existing some jobs in target category, then check if there are duplicated Job Name before executing "Duplicate Job" logic.
			Set<String> targetJobNameSet = new HashSet<String>();
			StringBuilder sb = new StringBuilder();
			// get the job names from target category:
			for(Map<String, Object> job : targetJobRecords) {
				targetJobNameSet.add((String) job.get("JobName"));
			}
			
			// check if there exist duplicate job name between old category and target category,
			// if found one, put it into string builder.
			String oldJobName;
			for(Map<String, Object> record : oldJobRecords) {
				oldJobName = (String) record.get("JobName");
				if(targetJobNameSet.contains(oldJobName)) {
					// Each clash is prefixed with ", ". For example, clashes A and B give ", A,
					// B", and replaceFirst drops the first comma to give the message "Duplicate
					// Job Name:  A, B". A name that appears twice in the source is listed twice.
					sb.append(", ");
					sb.append(oldJobName);
				}
			}
			
			if(sb.length() > 0) { // if found duplicate job name, do not duplicate job in old category any more.
				throw new Exception("Duplicate Job Name: " + sb.toString().replaceFirst(",", ""));
			}
		}
		
		// Each source job is copied into the target category with the same check-out template and
		// flags.
		for(Map<String, Object> record: oldJobRecords){
			duplicateJob(conn, domainuid, targetcateuid, record, isReplaceDomain, isRemoveFrequency, isRemoveConnection
					,recordCheckOutStatus);
		}
		return false;
		} finally {
			conn.close();
		}
	}
}
