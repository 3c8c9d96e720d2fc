/*
 * Stores and copies the data-miner XML of job steps in the JobStepDM table, with one row per
 * StepUID. Reads go through the DBUtility SELECT helpers. Writes bind parameters on their own
 * prepared statements, and each statement is closed in a finally block, where a close failure is
 * only reported. duplicate is the main path: it reads the old step's row, rewrites the XML by step
 * type with the private helpers, and inserts the result under the new StepUID. For type B the
 * helpers also rewrite the new step's JobStep row, so that row must exist before duplicate runs.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobStepDM;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DBJobStepDM implements IDBJobStepDM
{

	/**
	 * Builds a SELECT of the COLUMN_NAMES columns for one StepUID and lets DBUtility fill the
	 * caller's map.
	 */
	public void getRecord(Connection con, String uid, Map<String, Object> record) 
			throws SQLException 
	{
		String sqltext = DBUtility.getSELECTStatement("JobStepDM", COLUMN_NAMES);
		sqltext += " WHERE StepUID = ?";					

		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}

	/**
	 * For each entry of recordsStepID this queries by that entry's StepUID into the shared records
	 * vector. It then scans the whole vector and stamps the entry's JobStepVersionUID on every row
	 * with the same StepUID, so each row carries the version id of the entry that matches its
	 * step.
	 */
	public void getRecords(Connection con, String jobuid, Vector<Map<String, Object>> records, Vector<Map<String, Object>> recordsStepID)
			throws SQLException
	{
		
		for (Map<?, ?> recordSingleStepID : recordsStepID)
		{	String sqltext = DBUtility.getSELECTStatement("JobStepDM", COLUMN_NAMES);
			sqltext += " WHERE StepUID = ?";					

			try
			{
				DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, (String)recordSingleStepID.get("StepUID"));
			}
			catch(SQLException e)
			{
				throw e;
			}
			
			//add the JobStepVerUid to the records using the StepUid
			Iterator<Map<String, Object>> i = records.iterator();

			while (i.hasNext()) 
			{
				Map<String, Object> tempMap = i.next();
			    if (tempMap.get("StepUID").equals((String)recordSingleStepID.get("StepUID")))
			    {
			    	//get the jobstep version uid by the stepid
			    	tempMap.put("JobStepVersionUID", (String)recordSingleStepID.get("JobStepVersionUID"));
			    }
			}		
			//end add the JobStepVerId
		}
	}

	/**
	 * Parameters are bound by position in COLUMN_NAMES order. The first and third come from the
	 * record, and the second is always the literal N, whatever the record holds. Returns the
	 * driver's row count.
	 */
	public int insert(Connection con, Map<String, Object> record) throws SQLException 
	{
		String sqltext = DBUtility.getINSERTStatement("JobStepDM", COLUMN_NAMES);
		PreparedStatement s = null;

		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, "N");
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));

			int ret = s.executeUpdate();

			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if(s != null)
				try
				{
					s.close();
				}
				catch(SQLException e)
				{
					ErrorReport.report(e, "close resource failed.");
				}
		}
	}

	/**
	 * A new statement is prepared and closed for each record. The first SQLException is rethrown,
	 * and rows inserted before it stay, since nothing here rolls back.
	 */
	public void insertMany(Connection con, Vector<Map<String, Object>> records) 
			throws SQLException 
	{
		String sqltext = DBUtility.getINSERTStatement("JobStepDM", COLUMN_NAMES);
		PreparedStatement s = null;

		for (Map<?, ?> record : records)
		{
			try
			{
				s = con.prepareStatement(sqltext);
				s.setString(1, (String)record.get(COLUMN_NAMES[0]));
				s.setString(2, "N");
				s.setString(3, (String)record.get(COLUMN_NAMES[2]));

				s.executeUpdate();
			}
			catch(SQLException e)
			{
				throw e;
			}
			finally
			{
				if(s != null)
					try
					{
						s.close();
					}
					catch(SQLException e)
					{
						ErrorReport.report(e, "close resource failed.");
					}
			}
		}
	}

	/**
	 * Changes only XMLData. The return value is 0 when no row has the given StepUID.
	 */
	public int update(Connection con, Map<String, Object> record) 
			throws SQLException 
	{
		String sqltext = "UPDATE JobStepDM SET XMLData = ? WHERE StepUID = ?";
		PreparedStatement s = null;

		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get("XMLData"));
			s.setString(2, (String)record.get("StepUID"));

			int ret = s.executeUpdate();

			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if(s != null)
				try
				{
					s.close();
				}
				catch(SQLException e)
				{
					ErrorReport.report(e, "close resource failed.");
				}
		}
	}

	public int delete(Connection con, Map<String, Object> record) 
			throws SQLException 
	{
		String sqltext = "DELETE FROM JobStepDM WHERE StepUID = ?";
		PreparedStatement s = null;

		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get("StepUID"));

			int ret = s.executeUpdate();

			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if(s != null)
				try
				{
					s.close();
				}
				catch(SQLException e)
				{
					ErrorReport.report(e, "close resource failed.");
				}
		}
	}

	/**
	 * Runs the same statement as the record overload, keyed by the bare StepUID.
	 */
	public int delete(Connection con, String stepuid) throws SQLException 
	{
		String sqltext = "DELETE FROM JobStepDM WHERE StepUID = ?";
		PreparedStatement s = null;

		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, stepuid);

			int ret = s.executeUpdate();

			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if(s != null)
				try
				{
					s.close();
				}
				catch(SQLException e)
				{
					ErrorReport.report(e, "close resource failed.");
				}
		}
	}

	public int deleteByJob(Connection con, String jobuid) 
			throws SQLException 
	{
		// The StepUIDs come from JobStep through the subquery, so this must run while the job's
		// JobStep rows still exist; once they are gone, it deletes nothing.
		String sqltext = "DELETE FROM JobStepDM WHERE StepUID IN " +
						"(SELECT StepUID FROM JobStep WHERE JobUID = ?)";
		PreparedStatement s = null;

		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);

			int ret = s.executeUpdate();

			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if(s != null)
				try
				{
					s.close();
				}
				catch(SQLException e)
				{
					ErrorReport.report(e, "close resource failed.");
				}
		}
	}

	public int duplicate(Connection con, String oldstepuid, String newstepuid, String stepType, boolean isRemoveConnection)
			throws SQLException
	{
		Map<String, Object> record = new HashMap<String, Object>();

		try
		{
			// getRecord fills the map with the old row, and only StepUID and XMLData are changed
			// before the insert.
			getRecord(con, oldstepuid, record);
			record.put("StepUID", newstepuid);
			String dmxml = (String) record.get("XMLData");
			
			// Type B gets fresh reader, writer and transformer ids, both in this XML and in the
			// new step's JobStep XML.
			if(stepType.equals("B"))
			{
				dmxml = changePluginID(dmxml,newstepuid,con);
			}	
			
			// Connection contents are stripped only on request and only for types B and E. For
			// type B this runs after the id rewrite, on its output.
			if(isRemoveConnection && (stepType.equals("B") || stepType.equals("E")))
			{
				//remove the dataminer connections
				dmxml = replaceDMConnection(dmxml);
			}
			if(stepType.equals("E")){
				// Type E gets new bigdata-operation ids, so the copy shares none of them with the
				// source.
				dmxml = replaceBigDataUuid(dmxml);
			}
			record.put("XMLData",dmxml);
			// Returns insert's row count; insert writes the second column as N again.
			return insert(con, record);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
	/**
	 * Works through the DOM: the id of every bigdata-operation element is set to a fresh random
	 * UUID, then the document is serialized indented and without an XML declaration. Input that
	 * fails to parse is returned unchanged.
	 */
	private String replaceBigDataUuid(String xml){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
        Document doc;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return xml;
		}
		// give every bigdata operation a new id
		NodeList list = doc.getElementsByTagName("bigdata-operation");
		if(null!=list){
			for(int index=0; index<list.getLength(); index++) {
				Element parent = (Element) list.item(index);
				parent.setAttribute("id", UUID.randomUUID().toString());
			}
		}
		StringWriter writer = new StringWriter();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(writer);
		// A failed transform is only reported, and the method then returns whatever the writer
		// holds at that point.
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, result);
		} catch (Throwable e) {
			ErrorReport.report(e, "job step dm replace bd connection uuid with fatal error.");
		}
		try{
			return writer.toString();
		} finally {
			try {
				writer.close();
			} catch (Exception e){
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}
	
	

	/**
	 * Keeps every connectionuid tag but drops what lies between a start tag and its end tag. For
	 * example, <a><connectionuid>abc</connectionuid></a> becomes
	 * <a><connectionuid></connectionuid></a>. At i = 0 the start tag is found at 3, the text
	 * through its '>' at 17 is copied, and the end tag is at 21, so i moves there. From 21 only 20
	 * characters remain, so the rest is copied whole.
	 */
	protected String replaceDMConnection(String xml) 
	{
		StringBuffer sbuf = new StringBuffer();
		String str1 = "<connectionuid";
		String str1End = ">";
		String str2 = "</connectionuid>";
		String str3 = "<connectionuid/>";

		for (int i = 0; i < xml.length(); i++) 
		{
			// Once 20 or fewer characters remain from i, they are copied as they are and the scan
			// stops, so tags in that tail are not examined.
			if (i + 20 >= xml.length())
			{
				sbuf.append(xml.substring(i));
				break;
			}
			
			int idxStartTagBegin = xml.indexOf(str1, i);
			int idxSelfClosingBegin = xml.indexOf(str3, i);
			
			// Because <connectionuid/> also begins with <connectionuid, the two indexes are equal
			// when the next tag is self-closing, or both are -1 when no tag is left. In that case
			// one character is copied and the scan moves on, which leaves self-closing tags
			// intact.
			if(idxStartTagBegin != idxSelfClosingBegin && idxStartTagBegin >= i)
			{
				int idxStartTagEnd = xml.indexOf(str1End, idxStartTagBegin);
				
				if(idxStartTagEnd > idxStartTagBegin)
				{
					// Copies everything from i through the start tag's '>' in one step, including
					// any text before the tag.
					sbuf.append(xml.substring(i,idxStartTagEnd + str1End.length()));
				}
				
				int idxEngTag = xml.indexOf(str2, idxStartTagEnd);
				
				if(idxEngTag != -1)
				{
					// Set one short of the end tag because the loop's i++ follows; the end tag
					// itself is copied on later passes.
					i = idxEngTag - 1;
				}
			}
			else
			{
				sbuf.append(xml.charAt(i));
			}
		}

		return sbuf.toString();
	}
	
	
	/**
	 * Parses the XML only to collect the id attributes of reader, writer and transformer elements.
	 * Each id then gets a random UUID and is replaced as text everywhere in the raw string, not
	 * just in the attribute. The same old-to-new map is applied to the new step's JobStep XML so
	 * both stay in step. Unparseable input is returned unchanged, and JobStep is left untouched.
	 */
	private String changePluginID(String xml, String newstepuid, Connection con) throws SQLException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
        Document doc;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return xml;
		}
        NodeList readList = doc.getElementsByTagName("reader");
        NodeList writerList = doc.getElementsByTagName("writer");
        NodeList transformerList = doc.getElementsByTagName("transformer");
        
        List<String> idList = new ArrayList<String>();
        idList.addAll(getIdList(readList));
        idList.addAll(getIdList(writerList));
        idList.addAll(getIdList(transformerList));
        
        //store old and new ids
        Map<String,String> idMap = new HashMap<String,String>();
        for(String oldId: idList)
        {
        	String newId = UUID.randomUUID().toString();
        	// replaceAll reads oldId as a regular expression pattern and replaces every match in
        	// the string.
        	xml = xml.replaceAll(oldId, newId);
        	idMap.put(oldId, newId);
        }
        
        //replace with new id in xml step
        changeStepXMLData(newstepuid,con,idMap);

		return xml;
	}

	/**
	 * Returns the non-empty id attributes in document order, keeping duplicates. A null or empty
	 * node list gives an empty result.
	 */
	private List<String> getIdList(NodeList list)
	{
		List<String> retList = new ArrayList<String>();
		
		if(list == null || list.getLength() == 0)
			return retList;

		for(int i = 0; i < list.getLength(); i++) 
		{
			Element node = (Element) list.item(i);
			String id = node.getAttribute("id");
			
			if(id != null && !id.isEmpty())
				retList.add(id);
		}

		return retList;
	}
	
	
	/**
	 * Reads JobStep.xmldata for the step, applies each old-to-new id replacement, and writes the
	 * text back. A missing row or a null or empty value ends the method with no update.
	 */
	private void changeStepXMLData(String newstepuid, Connection con,Map<String,String> idMap) throws SQLException
	{
		String xmldata = "";
		
		//get the data
		String sql = "select xmldata from jobstep where stepuid = ?";
		PreparedStatement ps = con.prepareStatement(sql);
		ResultSet rs = null;
		try
		{
			ps.setString(1, newstepuid);
			
			rs = ps.executeQuery();
			
			if(rs.next())
			{
				xmldata = rs.getString(1);
			}
		}
		finally
		{
			// The nested finally closes the statement even if closing the result set throws.
			try
			{
				if(rs != null)
					rs.close();
			}
			finally
			{
				ps.close();
			}
		}
		
		if(xmldata == null || xmldata.isEmpty())
		{
			return;
		}
		
		//replace the ids
		for(Map.Entry<String, String> entry : idMap.entrySet())
		{
			xmldata = xmldata.replaceAll(entry.getKey(), entry.getValue());
		}
		
		//write the data
		sql = "update jobstep set xmldata = ? where stepuid = ?";
		ps = con.prepareStatement(sql);
		try
		{
			ps.setString(1, xmldata);
			ps.setString(2, newstepuid);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}

	}
}
