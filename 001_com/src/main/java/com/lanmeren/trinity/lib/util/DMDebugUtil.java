/*
 * Builds a debug controller over an RPC session for a DM definition and reshapes its results for
 * JSON. getDmDebugController first passes the definition XML through fullConnectionAttribute. That
 * method resolves each connectionuid element through an alias map read from the database, fetches
 * the connection's XML through a DAO, decrypts password-like values and appends them as prop
 * elements. The enriched XML is parsed with JDOM and given to the controller's init, and then the
 * breakpoints grouped by key are set. The session is kept in a field, so getDebugSession returns
 * the session of the latest getDmDebugController call on this instance.
 */
package com.lanmeren.trinity.lib.util;

import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.debug.breakpoint.DMBreakOnPosition;
import com.lanmeren.dm.debug.breakpoint.DMBreakOnTransRule;
import com.lanmeren.dm.debug.breakpoint.IDMBreakPoint;
import com.lanmeren.dm.debug.server.IDMDebugController;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.trinity.dao.IDisMQDAO;
import com.lanmeren.trinity.lib.db.IDBObjectAlias;
import com.lanmeren.trinity.lib.db.impl.DBObjectAlias;
import com.lanmeren.trinity.uiap.UIAPSession;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DMDebugDTO;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DMDebugUtil {
	/**
	 * Assigned by each getDmDebugController call, so a later call on the same instance replaces
	 * it.
	 */
	RpcSessionUtil debugSession;
	
	public IDMDebugController getDmDebugController(DMDebugDTO debugDTO) throws Exception {
		debugSession = RpcSessionUtil.createSession("dmdebug", 60000);
		IDMDebugController dmDebugController = debugSession.getService(IDMDebugController.class, InstanceType.ThreadLocal);
        // parseDocToString omits the XML declaration, which is what lets the enriched document be
        // embedded inside the trinity root; a declaration in the middle would fail to parse.
        String fullDmXml = "<trinity>\n" + fullConnectionAttribute(debugDTO.dmxml,debugDTO.entityuid) + "\n</trinity>";
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(new InputSource(new StringReader(fullDmXml)));
        dmDebugController.init(doc);
        // Uses the same keys as the DTO maps; each list holds the position breakpoints in list
        // order, then at most one rule breakpoint.
        Map<String, List<IDMBreakPoint>> breakMap = new HashMap<String, List<IDMBreakPoint>>();
        if (debugDTO.breakposition != null)
        {
        	Iterator<String> keySet = debugDTO.breakposition.keySet().iterator();
        	while (keySet.hasNext())
        	{
        		String key = keySet.next();
            	List<IDMBreakPoint> breakpointList = new ArrayList<IDMBreakPoint>();
            	// Each key must map to a non-null list; an empty list adds no entry for that key.
            	List<Integer> positionList = debugDTO.breakposition.get(key);  
            	positionList.forEach((Integer position) -> {
                    DMBreakOnPosition breakPosition = new DMBreakOnPosition(position);
                    breakpointList.add(breakPosition);
                });            	
            	if (0 < breakpointList.size()) {
            		breakMap.put(key, breakpointList);
            	}
        	}      	
        } 
        if (debugDTO.breakrule != null)
        {
        	Iterator<String> keySet = debugDTO.breakrule.keySet().iterator();
        	while (keySet.hasNext())
        	{
        		String key = keySet.next();
        		// A key with a rule but no positions gets a new list holding only the rule.
        		List<IDMBreakPoint> breakpointList = breakMap.get(key); 
        		String rule = debugDTO.breakrule.get(key);
        		// A null or empty rule is skipped, so a key with no positions and an empty rule
        		// gets no breakpoints at all.
        		if ((rule != null) && (0 < rule.length()))
        		{
        			DMBreakOnTransRule breakRule = new DMBreakOnTransRule(rule);
        			if (breakpointList != null) {
        				breakpointList.add(breakRule);
        			}else {
        				breakpointList = new ArrayList<IDMBreakPoint> ();
        				breakpointList.add(breakRule);
        				breakMap.put(key, breakpointList);
        			}
        		}       		
        	}       	
        }
        // setBreakpoints is only called when at least one breakpoint exists.
        if (!breakMap.isEmpty()) {
        	 dmDebugController.setBreakpoints(breakMap);
        }       	
        return dmDebugController;
	}
	
	public RpcSessionUtil getDebugSession() {
		return debugSession;
	}
	
	/**
	 * For example, connectionuid text "A" with alias A→U1 is fetched as U1, and unaliased text is
	 * fetched as written. The alias map is loaded before the session opens, and any failure is
	 * rethrown as JCSRuntimeException.
	 */
	public String fullConnectionAttribute(String xmldata,String entityUID) {
		Map<String,String> aliasMap = getConnectionAliasMap(entityUID);
		// One UIAPSession serves every node and is closed by try-with-resources after
		// serialization.
		try (UIAPSession session = UIAPSession.createSession();){
			org.w3c.dom.Document doc =  parseXML(xmldata);
			NodeList connNodeList = doc.getElementsByTagName("connectionuid");
			for (int i = 0; i < connNodeList.getLength(); i++) {
				Node connNode = connNodeList.item(i);
				// The props are appended to the parent of connectionuid, so they become siblings
				// of it.
				Node pluginNode = connNode.getParentNode();
				java.lang.String connXml = "";	
				IDisMQDAO disMQDAO = session.getService(IDisMQDAO.class, InstanceType.ThreadLocal);
				try {
					String uid = connNode.getTextContent();
					if (aliasMap.containsKey(uid)) {
						uid = aliasMap.get(uid);
					}
					connXml = disMQDAO.getConnectionXMLData(uid);	
				} catch (Exception e) {
					throw new JCSRuntimeException(e);
				}
				// Blank connection XML leaves the parent element unchanged.
				if (connXml.trim().length() != 0) {
					// The lookups use exact, case-sensitive keys, including the mixed-case
					// "jdbc_dbType".
					HashMap<java.lang.String, java.lang.String> propMap = getRealConnAttrbute(connXml);					
					Element elem_JDBC_DRIVER = doc.createElement("prop");
					elem_JDBC_DRIVER.setAttribute("name", "JDBC_DRIVER");
					elem_JDBC_DRIVER.setAttribute("value",propMap.get("jdbc_driver"));
					pluginNode.appendChild(elem_JDBC_DRIVER);
					Element elem_JDBC_URL = doc.createElement("prop");
					elem_JDBC_URL.setAttribute("name", "JDBC_URL");
					elem_JDBC_URL.setAttribute("value",propMap.get("jdbc_url"));
					pluginNode.appendChild(elem_JDBC_URL);
					Element elemJDBC_USERID = doc.createElement("prop");
					elemJDBC_USERID.setAttribute("name", "JDBC_USERID");
					elemJDBC_USERID.setAttribute("value", propMap.get("jdbc_userid"));
					pluginNode.appendChild(elemJDBC_USERID);
					Element elemJDBC_PASSWORD = doc.createElement("prop");
					elemJDBC_PASSWORD.setAttribute("name", "JDBC_PASSWORD");
					elemJDBC_PASSWORD.setAttribute("value", propMap.get("jdbc_password"));
					pluginNode.appendChild(elemJDBC_PASSWORD);
					Element elem_JDBC_DBTYPE = doc.createElement("prop");
					elem_JDBC_DBTYPE.setAttribute("name", "JDBC_DBTYPE");
					elem_JDBC_DBTYPE.setAttribute("value",propMap.get("jdbc_dbType"));
					pluginNode.appendChild(elem_JDBC_DBTYPE);
					
				}
			}
			return parseDocToString(doc);
		}catch(Exception e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * DOCTYPE declarations are refused, so input that has one fails to parse. Any failure is
	 * rethrown as JCSRuntimeException.
	 */
	private org.w3c.dom.Document parseXML(String xmlString) {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		DocumentBuilder b = null;
		org.w3c.dom.Document doc =null;
		try {
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			b = f.newDocumentBuilder();
			doc = b.parse(new InputSource(new StringReader(xmlString)));
		} catch (SAXException e) {
			throw new JCSRuntimeException(e);
		} catch (IOException e) {
			throw new JCSRuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new JCSRuntimeException(e);
		}
		
		return doc;
	}
	
	/**
	 * Any key containing PASSWORD in any case, such as "jdbc_password" or "dbPassword", has its
	 * value replaced with the decrypted string; other values pass through unchanged.
	 */
	private HashMap<java.lang.String, java.lang.String> getRealConnAttrbute(java.lang.String connXml){
		HashMap<java.lang.String, java.lang.String> propMap = new XMLDataUtility().parseXMLDataToHashMap(connXml);
		for (Iterator<java.lang.String> iterator = propMap.keySet().iterator(); iterator.hasNext();) {
			java.lang.String key = iterator.next();
			if (key.toUpperCase().indexOf("PASSWORD") > -1) {
				// Replacing the value of an existing key is not a structural change, so the keySet
				// iterator keeps working.
				propMap.put(key, Crypto.getDecryptString(propMap.get(key)));
			}			
		}
		return 	propMap;	
	}
	
	/**
	 * On a transformer failure the stack trace is printed and "" is returned, so the caller gets
	 * an empty string and no exception.
	 */
	private String parseDocToString(org.w3c.dom.Document doc) {
		try {
			TransformerFactory transfac = TransformerFactory.newInstance();
			// An empty protocol list blocks external DTD access during the transform.
			transfac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Transformer trans;
			trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);
			return sw.toString();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}

		return "";
	}
	/**
	 * Mutates each map in place and returns the same list. CurrentRecord must be a DMRecord and
	 * storedRecords a DMRecord[], or the casts throw ClassCastException.
	 */
	public List<Map<String,Object>> transform2EnableJsonSerialize(List<Map<String,Object>> records){
        for (int i = 0; i < records.size(); i++) {
            Map<String,Object> record = records.get(i);
            DMRecord currentRecord = (DMRecord)record.get("CurrentRecord");
            DMRecord[] storedRecords = (DMRecord[])record.get("storedRecords");
            // BreakBy is removed here and always put back: "ROW-<position>", "RULE-<text>", the
            // object itself for other types, or "" when it is absent.
            Object breakBy = record.remove("BreakBy");
            if (currentRecord != null) {
                record.put("CurrentRecord", currentRecord.data);
            }
            if (storedRecords != null) {
                // Holds each stored record's data list, in array order.
                List<List<Object>> new_records = new ArrayList();
                for (int j = 0; j < storedRecords.length; j++) {
                    List<Object> storedRecord = storedRecords[j].data;
                    new_records.add(storedRecord);
                }
                record.put("storedRecords", new_records);
            }
            if (breakBy != null) {
                if (breakBy instanceof DMBreakOnPosition) {
                    long position = ((DMBreakOnPosition)breakBy).getPosition();
                    record.put("BreakBy", "ROW-"+position);
                }
                else if (breakBy instanceof DMBreakOnTransRule) {
                    String temp = breakBy.toString();
                    // For example, toString "X[a>1]" gives s1 = 2 and substring(2, 5) = "a>1".
                    // With no '[' present, s1 is 0 and only the last character is dropped.
                    int s1 = temp.indexOf("[")+1;
                    temp = temp.substring(s1,temp.length()-1);
                    record.put("BreakBy", "RULE-"+temp);
                }
                else {
                    record.put("BreakBy", breakBy);
                }

            }
            else {
                record.put("BreakBy", "");
            }

        }
        return records;
    }
	
	/**
	 * Maps aliasname to objectuid for the entity; if an alias appears twice, the later record
	 * wins. The connection closes via try-with-resources, and an SQLException is rethrown carrying
	 * only its message.
	 */
	public Map<String,String> getConnectionAliasMap(String entityUID){		
		Map<String,String> aliasMap = new HashMap<String,String>();
		try(Connection connection = ConnectionUtil.getConnection();){
			IDBObjectAlias dbObjectAlias = new DBObjectAlias();	
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbObjectAlias.getConnectionRecords(connection, entityUID, records);
			for (Map<String, Object> record:records) {
				aliasMap.put((String)record.get("aliasname"), (String)record.get("objectuid"));
			}
		}catch(SQLException e) {
			throw new JCSRuntimeException(e.getMessage());
		}
		return aliasMap;
	}
}
