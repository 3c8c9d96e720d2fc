package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaLookupTable;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.stereotype.Repository;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * @내용 데이터베이스의 테이블과 그 하나의 row들이 가진 Key,Value정보를 다루는 클래스
 */
@Repository
public class DBMetaLookupTable implements IDBMetaLookupTable
{

	/**
	 * @내용 데이터베이스로부터 하나(여러개)의 테이블을 가져온다.
	 * @param con 데이터베이스 접속 객체
	 * @param dbuid Lookup테이블이 속하는 데이터베이스 UID
	 * @param records Lookup 테이블 레코드에 해당하는 Key, Value를 갖는 컬렉션
	 * @throws SQLException 데이터베이스를 다루는 도중 오류 발생 시
	 */
	@Override
	public void getRecordsByDB(Connection con, String dbuid, Vector<Map<String, Object>> records) throws SQLException
	{
		// This table name has no schema prefix, unlike the metaman tables, so it resolves in the
		// connection's default schema.
		String sqltext =  DBUtility.getSELECTStatement("MetaLookupTable", COLUMN_NAMES);
        sqltext += " WHERE MetaDatabaseUID = ? ORDER BY LookupTableName";
        try
        {
		    DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, dbuid);
        }
        catch (SQLException e)
        {
            throw e;
        }
	}

	/**
	 * @내용 자신의 UID로 자기 레코드를 얻는다.
	 * @param con 데이터베이스 접속 객체
	 * @param tableuid 테이블 자신의 UID
	 * @param record 테이블 자기 레코드에 해당하는 Key, Value를 갖는 컬렉션
	 * @throws SQLException 데이터베이스를 다루는 도중 오류 발생 시
	 */
	@Override
	public void getRecord(Connection con, String tableuid, Map<String, Object> record) throws SQLException
	{
	    String sqltext =  DBUtility.getSELECTStatement("MetaLookupTable", COLUMN_NAMES);
	    sqltext += " WHERE LookupTableUID = ?";
	    try
	    {
	        DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, tableuid);
	    }
	    catch (SQLException e)
	    {
	        throw e;
	    }
	}

	/**
	 * @내용 데이터베이에 Lookup 테이블을 삽입한다.
	 * @param con 데이터베이스 접속 객체
	 * @param record 삽입될 Lookup 테이블 정보(Key, value로 구성)
	 * @return insert 성공 row수
	 * @throws SQLException insert할 때 발생하는 오류
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		// Only eight parameters are bound, so the column list built from COLUMN_NAMES must have
		// exactly eight entries or the insert fails.
		String sqltext =  DBUtility.getINSERTStatement("MetaLookupTable", COLUMN_NAMES);
	
		PreparedStatement statement = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			
			statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
			statement.setString(2, (String)record.get(COLUMN_NAMES[1]));
			statement.setString(3, (String)record.get(COLUMN_NAMES[2]));
			statement.setString(4, (String)record.get(COLUMN_NAMES[3]));
			statement.setString(5, (String)record.get(COLUMN_NAMES[4]));
			// The sixth column is always written as 1 and the eighth as NULL, whatever the record
			// holds for COLUMN_NAMES[5] and [7].
			statement.setInt(6, 1);
			statement.setString(7, (String)record.get(COLUMN_NAMES[6]));
			statement.setTimestamp(8, null);
			
			int ret = statement.executeUpdate();
			
			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					//ignore exception
				}
			}
		}
	}
	
	/**
	 * @내용 데이터베이스로부터 Lookup 테이블을 삭제
	 * @param con 데이터베이스 접속 객체
	 * @param uid 삭제하려는 LookupTable 레코드가 가진 자신의 Uid
	 * @return 삭제 성공한 row 수
	 * @throws SQLException 삭제 시 오류가 발생하면
	 */
	@Override
	public int delete(Connection con, String uid) throws SQLException
	{
		    String sqltext =  "DELETE FROM MetaLookupTable WHERE LookupTableUID = ?";
		    
			PreparedStatement statement = null;
			try
			{
				statement = con.prepareStatement(sqltext);
				statement.setString(1, uid);
				
				int ret = statement.executeUpdate();
				
				return ret;
			}
			catch(SQLException e)
			{
				throw e;
			}
			finally
			{
				if (statement != null)
				{
					try
					{
						statement.close();
					}
					catch(SQLException e)
					{
						//ignore exception
					}
				}
			}
	}
	
	/**
	 * @내용 데이터베이스의 특정 테이블로부터 모든 Lookup 테이블들을 삭제
	 * @param con 데이터베이스 접속 객체
	 * @param dbUid 삭제하려는 LookupTable 들이 속한 데이터베이스의 Uid
	 * @return 삭제 성공한 row 수
	 * @throws SQLException 삭제 시 오류가 발생하면
	 */
	@Override
	public int deleteByDBUid(Connection con, String dbUid) throws SQLException
	{
        // Removes every lookup of the database in one statement; returns 0 when it has none.
        String sqltext =  "DELETE FROM MetaLookupTable WHERE MetaDatabaseUid = ?";
        
        PreparedStatement statement = null;
        try
        {
            statement = con.prepareStatement(sqltext);
            statement.setString(1, dbUid);
            
            int ret = statement.executeUpdate();
            
            return ret;
        }
        catch(SQLException e)
        {
            throw e;
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch(SQLException e)
                {
                    //ignore exception
                }
            }
        }
	}
	
    /**
     * @내용 데이터베이에 Lookup테이블을 업데이트한다.
     * @param con 데이터베이스 접속 객체
     * @param record 업데이트될 Lookup 레코드 정보(Key, value로 구성)
     * @throws SQLException update할 때 발생하는 오류
     * @throws JCSRuntimeException 업데이트할 Lookup 레코드가 없으면
     */
	@Override
	public void update(Connection con, Map<String, Object> record) throws SQLException
	{
		String sqltext =  "UPDATE MetaLookupTable SET LookupTableName = ?, Description = ?, LookupTableType = ?, XMLData = ? WHERE LookupTableUID = ?";
		
		PreparedStatement statement = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			
			// Parameters do not follow COLUMN_NAMES order. Entries 1, 3, 4 and 6 fill the SET
			// list, and entry 0, the UID, fills the WHERE clause. Entries 2, 5 and 7 are never
			// updated.
			statement.setString(1, (String)record.get(COLUMN_NAMES[1]));
			statement.setString(2, (String)record.get(COLUMN_NAMES[3]));
			statement.setString(3, (String)record.get(COLUMN_NAMES[4]));
			statement.setString(4, (String)record.get(COLUMN_NAMES[6]));
			statement.setString(5, (String)record.get(COLUMN_NAMES[0]));
			
			int rowsAffected = statement.executeUpdate();
			// Zero rows means no lookup has this UID. The unchecked JCSRuntimeException passes the
			// SQLException catch, but finally still closes the statement.
			if (rowsAffected == 0) {
				throw new JCSRuntimeException("Lookup dose not exist!");
			}
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					//ignore exception
				}
			}
		}
	}

	/**
	 * @내용 Lookup Table의 데이터베이스.테이블 명을 가져온다.
	 * @param con 데이터베이스 접속 객체
	 * @param lookupuid Lookup의 UID
	 * @return 데이터베이스명.Lookup명, 없으면 빈 문자열
	 * @throws SQLException 데이터베이스를 다루는 도중 오류 발생 시
	 */
	@Override
	public String getDBLookupName(Connection con, String lookupuid) throws SQLException
	{
		// The LEFT JOIN keeps a lookup whose database row is missing. dbname is then null, and the
		// result is the lookup name alone.
		String sqltext = "SELECT A.LookupTableName, B.MetaDatabaseName FROM MetaLookupTable A " +
							 "LEFT JOIN MetaDatabase B " +
							 "ON A.MetaDatabaseUID = B.MetaDatabaseUID " +
							 "WHERE LookupTableUID = ?";
		String lookupname = null;
		String dbname = null;
		
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			statement.setString(1, lookupuid);
			
			resultSet = statement.executeQuery();
			
			// Example: database "SALES" and lookup "Codes" give "SALES.Codes"; an unknown UID
			// gives "".
			String fullname = "";
			if(resultSet.next())
			{
				lookupname = resultSet.getString(1);
				dbname = resultSet.getString(2);
				fullname = (dbname == null ? "" : dbname + ".") + lookupname;
			}
			return fullname;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					//ignore exception
				}
			}
		}
	}

	/**
	 * @내용 Lookup Table UID가 데이터베이스에 존재하는지(즉 UID 중복 검사)
	 * @param con 데이터베이스 접속 객체
	 * @param lookupuid Lookup Uid
	 * @return 존재하면 true 아니면 false
	 * @throws SQLException uid로 Lookup 레코드를 찾을 때 오류가 발생하면
	 */
	@Override
	public boolean isExisting(Connection con, String lookupuid) throws SQLException
	{
		String sqltext =  "SELECT 1 FROM MetaLookupTable WHERE LookupTableUID = ?";
		
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			statement.setString(1, lookupuid);
			
			resultSet = statement.executeQuery();
			// Only whether a first row exists matters.
			if(resultSet.next())
				return true;
			else
				return false;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					//ignore exception
				}
			}
		}
	}
	
	/**
	 * @내용 XML LookupTable 형식을 가진 문자열을 Map으로 변환한다.
	 * @param xml XML LookupTable
	 * @return 키, 값으로 구성된 Map
	 */
	@Override
	public Map<String, String> getKeyValueMap(String xml)
	{
		//hm는 TreeMap도 사용이 가능하며 이때는 Key에 의해 오름차순으로 정렬된다.
		//여기서는 입력 순서를 보장하는 LinkedHashMap을 사용함
		HashMap<String, String> hm = new LinkedHashMap<>();
		// Null or empty input returns null, not an empty map, so callers must check for it. The
		// map keeps entries in document order.
		if(xml == null || xml.length() < 1)
			return null;
		
		// A string that fails to parse yields a null document, and null is returned.
		Document doc = parseXML(xml);
		if(doc == null)
			return null;
		
		NodeList node = doc.getElementsByTagName("lookup");
		int length = node.getLength();
		for(int i = 0; i < length; i++)
		{
			// Every lookup element at any depth is read. A missing key or value attribute throws
			// NullPointerException. A repeated key keeps its first position but takes the last
			// value: a=1, b=2, a=3 gives {a=3, b=2}.
			Node nodeItem = node.item(i);
			NamedNodeMap map = nodeItem.getAttributes();
			
			//key, value 두값이 반드시 있다.
			hm.put(map.getNamedItem("key").getNodeValue(), map.getNamedItem("value").getNodeValue());
		}
		return hm;
	}
	
	/**
	 * @내용 XML 문자열을 Document(xml과 node정보를 갖고 있음)객체로 변환합니다.
	 * XXE 공격을 방지하기 위한 처리가 포함되어 있습니다.
	 * @param xmlString XML 형식의 문자열
	 * @return 성공 시 XML Document 객체, 실패 시 null
	 */
	private Document parseXML(String xmlString)
	{
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = null;
	    Document doc = null; 
	    
		try
		{
		    // With this feature any DOCTYPE is a fatal error, so such a document is rejected
		    // before entities are resolved, and null is returned. If the parser does not support
		    // the feature, the ParserConfigurationException is caught and every call returns null.
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = factory.newDocumentBuilder();
			
			// XML 파싱 중 발생하는 에러를 무시
	        ErrorHandler handler = new EmptyErrorHandler();
	        // The handler only keeps parse problems from being reported through it. A fatal error
	        // still ends parse with a SAXException, which is caught below.
	        builder.setErrorHandler(handler); // 핸들러 설정
	        		
			doc = builder.parse(new InputSource(new StringReader(xmlString)));
		} 
		catch (SAXException | IOException | ParserConfigurationException e) 
		{
			//유효성 검사 오류는 여기서 처리하지 않음
		}
		return doc;
	}

	/**
	 * 에러를 무시하는 빈 핸들러 클래스 (ErrorHandler 인터페이스 구현)
	 */
	private static class EmptyErrorHandler implements ErrorHandler {

		/**
		 * XML 파싱 중 에러 발생 시 호출되는 메서드
		 * 아무 동작도 하지 않음 (빈 구현)
		 */
	    @Override
	    public void error(SAXParseException exception) throws SAXException {
	        // 무시
	    }

		/**
		 * XML 파싱 중 치명적인 에러 발생 시 호출되는 메서드
		 * 아무 동작도 하지 않음 (빈 구현)
		 */
	    @Override
	    public void fatalError(SAXParseException exception) throws SAXException {
	        // 무시
	    }

		/**
		 * XML 파싱 중 경고 발생 시 호출되는 메서드
		 * 아무 동작도 하지 않음 (빈 구현)
		 */
	    @Override
	    public void warning(SAXParseException exception) throws SAXException {
	        // 무시
	    }
	}

	/**
	 * @내용 모든 Lookup 테이블들을 얻는다.
	 * @param con 데이터베이스 접속 객체
	 * @throws SQLException 데이터베이스를 다루는 도중 오류 발생 시
	 */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// No WHERE or ORDER BY: every lookup table of every database, in whatever order the
		// database returns them.
		String sqltext =  DBUtility.getSELECTStatement("MetaLookupTable", COLUMN_NAMES);
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}
}
