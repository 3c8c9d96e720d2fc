/*
 * Manages MetaLookupTable rows over a caller-supplied connection and decodes the XML a row can
 * carry. Selects go through DBUtility and fill caller maps. Insert, update, delete and the name
 * and existence checks prepare their own statements and close them in finally blocks, reporting
 * close failures through ErrorReport. getKeyValueMap needs no connection: parseXML turns the
 * string into a DOM with external entities and DTD loading switched off, and the key and value
 * attributes of each lookup element become one map entry.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBMetaLookupTable;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DBMetaLookupTable implements IDBMetaLookupTable {

	public void getRecordsByDB(Connection con, String dbuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetaLookupTable", COLUMN_NAMES);
		// Results are sorted by LookupTableName within one database.
		sqltext += " WHERE MetaDatabaseUID = ? ORDER BY LookupTableName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, dbuid);
		} catch (SQLException e) {
			throw e;
		}
		return;
	}

	public void getRecord(Connection con, String tableuid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetaLookupTable", COLUMN_NAMES);
		sqltext += " WHERE LookupTableUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, tableuid);
		} catch (SQLException e) {
			throw e;
		}
		return;
	}

	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("MetaLookupTable", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			// The sixth column is always written as 1, whatever the record holds at that index.
			s.setInt(6, 1);
			s.setString(7,  (String)record.get(COLUMN_NAMES[6]));
			// Returns the insert count, 1 when the row was added.
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}

	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM MetaLookupTable WHERE LookupTableUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}

	/**
	 * Rewrites only COLUMN_NAMES entries 1, 3, 4 and 6, keyed on entry 0; entries 2 and 5 keep
	 * their stored values, and the bind order must follow the SET list.
	 */
	public void update(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = "UPDATE MetaLookupTable SET LookupTableName = ?, Description = ?, LookupTableType = ?, XMLData = ?" +
				" WHERE LookupTableUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[1]));
			s.setString(2, (String)record.get(COLUMN_NAMES[3]));
			s.setString(3, (String)record.get(COLUMN_NAMES[4]));
			s.setString(4, (String)record.get(COLUMN_NAMES[6]));
			s.setString(5, (String)record.get(COLUMN_NAMES[0]));
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}

	public String getDBLookupName(Connection con, String lookupuid) throws SQLException {
		// The LEFT JOIN keeps lookup tables whose database row is missing; for those, the database
		// name comes back null.
		String sqltext = "SELECT A.LookupTableName, B.MetaDatabaseName" +
					" FROM MetaLookupTable A LEFT JOIN MetaDatabase B ON A.MetaDatabaseUID = B.MetaDatabaseUID" +
					" WHERE LookupTableUID = ?";
		
		String lookupname = null;
		String dbname = null;
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, lookupuid);
			r = ps.executeQuery();
			String fullname = "";
			if(r.next()){
				lookupname = r.getString(1);
				dbname = r.getString(2);
				// For database Sales and table Region this yields "Sales.Region"; with no database
				// it is just "Region", and an unknown uid returns "".
				fullname = (dbname == null ? "" : dbname + ".") + lookupname;
			}
			return fullname;
		} catch (SQLException e) {
			throw e;
		}finally{
			try {
				if(ps != null) ps.close();
			} catch(SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}
	
	public boolean isExisting(Connection con, String lookupuid) throws SQLException{
		String sqltext = "SELECT 1 FROM MetaLookupTable WHERE LookupTableUID = ?";
		
		PreparedStatement ps = null;
		ResultSet r = null;
		try{
			ps = con.prepareStatement(sqltext);
			ps.setString(1, lookupuid);
			r = ps.executeQuery();
			// Any row means the uid exists; SELECT 1 avoids reading the row's columns.
			if(r.next()){
				return true;
			} else {
				return false;
			}
		} catch(SQLException e) {
			throw e;
		}finally {
			try {
				if(ps != null) ps.close();
			} catch(SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}
	
	public Map<String, String> getKeyValueMap(String xml) {
		// LinkedHashMap keeps the document order of the lookup elements; a repeated key keeps its
		// first position but takes the later value.
		Map<String, String> hm = new LinkedHashMap<String, String>();
		// Null or empty input and an unparsable document both give null rather than an empty map,
		// so callers must check for null.
		if (xml == null || xml.length() < 1) return null;
		Document doc = parseXML(xml);
		if (doc == null) return null;

		NodeList node = doc.getElementsByTagName("lookup");
		int length = node.getLength();
		
		for(int i = 0; i < length; i++) {
			Node nodeItem = node.item(i);
			NamedNodeMap map = nodeItem.getAttributes();
			// Every lookup element needs both key and value attributes; if one is missing,
			// getNamedItem returns null and this line throws NullPointerException.
			hm.put(map.getNamedItem("key").getNodeValue(), map.getNamedItem("value").getNodeValue());
		}
		return hm;
	}
	
	private Document parseXML(String xmlString) {
		 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 DocumentBuilder builder = null;
		 Document doc = null;
		
		 try {
			 // keep external entities and DTDs from being resolved
			 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			 factory.setXIncludeAware(false);
			 factory.setExpandEntityReferences(false);
			 builder = factory.newDocumentBuilder();
			 // The empty handler means the parser reports nothing itself; a parse that throws is
			 // reported through ErrorReport below and leaves doc null.
			 ErrorHandler handler = new EmptyErrorHandler();
			 builder.setErrorHandler(handler);
			 doc = builder.parse(new InputSource(new StringReader(xmlString)));
		 } catch (SAXException e) {
			 ErrorReport.report(e, "parse xml content SAX paser failed.");
		 } catch (IOException e) {
			 ErrorReport.report(e, "parse xml content i/o failed.");
		 } catch (ParserConfigurationException e) {
			 ErrorReport.report(e, "parse xml content parser configuration failed.");
		 }
	   
		 // Returns null whenever the factory, the builder or the parse failed, because doc is
		 // assigned only by a successful parse.
		 return doc;
	}

	/**
	 * Every callback is empty, so warnings and recoverable errors are ignored and the parse goes
	 * on.
	 */
	private static class EmptyErrorHandler implements ErrorHandler {
		public void warning(SAXParseException exception) throws SAXException {
		}

		public void error(SAXParseException exception) throws SAXException {
		}

		public void fatalError(SAXParseException exception) throws SAXException {
		}
	}
}
