package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaInstance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

/**
 * @내용 JCS 인스턴스데이터를 다루는 클래스
 */
@Repository
public class DBMetaInstance implements IDBMetaInstance
{	

	/**
	 * @내용 데이터베이에 JCS인스턴스를 삽입한다.
	 * @param con 데이터베이스 접속 객체
	 * @param record 삽입될 JCS인스턴스의 정보(Key, Value로 구성)
	 * @return insert 성공 row수
	 * @throws SQLException insert할 때 발생하는 오류
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		// All ten values are bound as strings in COLUMN_NAMES order. A key absent from the record
		// is passed to setString as null.
		String sqltext =  DBUtility.getINSERTStatement("metaman.MetaInstance", COLUMN_NAMES);
	
		PreparedStatement statement = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			
			statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
			statement.setString(2, (String)record.get(COLUMN_NAMES[1]));
			statement.setString(3, (String)record.get(COLUMN_NAMES[2]));
			statement.setString(4, (String)record.get(COLUMN_NAMES[3]));
			statement.setString(5, (String)record.get(COLUMN_NAMES[4]));
			statement.setString(6, (String)record.get(COLUMN_NAMES[5]));
			statement.setString(7, (String)record.get(COLUMN_NAMES[6]));
			statement.setString(8, (String)record.get(COLUMN_NAMES[7]));
			statement.setString(9, (String)record.get(COLUMN_NAMES[8]));
			statement.setString(10, (String)record.get(COLUMN_NAMES[9]));
			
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
	 * @내용 데이터베이에 JCS인스턴스를 업데이트한다.
	 * @param con 데이터베이스 접속 객체
	 * @param uid 업데이트할 JCS인스턴스의 UID
	 * @param record 업데이트될 JCS인스턴스의 정보(Key, Value로 구성)
	 * @return update 성공 row수
	 * @throws SQLException update할 때 발생하는 오류
	 */
	@Override
	public int update(Connection con, String uid, Map<String, Object> record) throws SQLException
	{
		// Only these seven columns change; the UID and every other column keep their values. The
		// keys read below are fixed names, not COLUMN_NAMES entries, and must match the record
		// exactly, including "AudoCompare". A missing key passes null and overwrites the stored
		// value.
		String sqltext =  "UPDATE metaman.metainstance SET instancename = ?, secondname = ?, description = ?, audocompare =?, physicalname = ?, status = ?, extendattribute = ? WHERE instanceuuid = ?";
		PreparedStatement statement = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			
			statement.setString(1, (String)record.get("InstanceName"));
			statement.setString(2, (String)record.get("Secondname"));
			statement.setString(3, (String)record.get("Description"));
			statement.setString(4, (String)record.get("AudoCompare"));
			statement.setString(5, (String)record.get("PhysicalName"));
			statement.setString(6, (String)record.get("Status"));
			statement.setString(7, (String)record.get("ExtendAttribute"));
			statement.setString(8, uid);
						
			// An unknown UID gives 0 rather than an exception, unlike the lookup table update.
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
	 * @내용 데이터베이스로부터 JCS인스턴스를 삭제
	 * @param con 데이터베이스 접속 객체
	 * @param uid 삭제하려는 JCS인스턴스의 UID
	 * @return 삭제 성공한 row 수
	 * @throws SQLException 삭제 시 오류가 발생하면
	 */
	@Override
	public int delete(Connection con, String uid) throws SQLException
	{
		// Only the instance row is removed here. Its metaentityversion rows are left alone;
		// DBMetaEntityVersion.deleteByInstanceUid removes those separately.
		String sqltext =  "DELETE FROM metaman.metainstance WHERE instanceuuid = ?";
		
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
	 * @내용 데이터 베이스로부터 하나(여러개)의 JCS인스턴스 정보를 수집한다.
	 * @param con 데이터베이스 접속 객체
	 * @param records JCS인스턴스 정보를 Key Value로 구성하고 이것이 모여서 결국 List가 된다.
	 * @throws SQLException 처리시 발생하는 오류
	 */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext =  DBUtility.getSELECTStatement("metaman.MetaInstance", COLUMN_NAMES);
		sqltext += " ORDER BY InstanceName";
		try
		{
		    DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	/**
	 * @내용 JCS인스턴스 자신이 가진 UID로부터 그 인스턴스 정보를 얻는다.
	 * @param con 데이터베이스 접속 객체
	 * @param uid 인스턴스의 Primary Key(동시에 JCS인스턴스의 UID)
	 * @param record 인스턴스 정보
	 * @throws SQLException
	 */
	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException 
	{
	    String sqltext =  DBUtility.getSELECTStatement("metaman.MetaInstance", COLUMN_NAMES);
        sqltext += " WHERE instanceuuid = ?";
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
        }
        catch (SQLException e)
        {
            throw e;
        }
	}

	/**
	 * @내용 컬렉션UID로부터 records(소속된 JCS인스턴스 정보)를 모두 얻는다.
	 * @param con 데이터베이스 접속 객체
	 * @param collectionUid 소속된 컬렉션의 UID
	 * @param records 하나 이상의 레코드에 해당하는 Key, Value를 갖는 컬렉션
	 * @throws SQLException 데이터베이스를 다루는 도중 오류 발생 시
	 */
	@Override
    public void getRecordsByCollectionUid(Connection con, String collectionUid, Vector<Map<String, Object>> records) throws SQLException
    {
        String sqltext =  DBUtility.getSELECTStatement("metaman.MetaInstance", COLUMN_NAMES);
        sqltext += (" WHERE collectionuuid = ? ORDER BY InstanceName");
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, collectionUid);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }	

	/**
	 * @내용 JCS인스턴스 UID가 데이터베이스에 존재하는지(즉 UID 중복 검사)
	 * @param con 데이터베이스 접속 객체
	 * @param uid 인스턴스 UID
	 * @return 존재하면 true 아니면 false
	 * @throws SQLException Uid로 인스턴스 레코드를 찾을 때 오류가 발생하면
	 */
	@Override
    public boolean isUidExisting(Connection con, String uid) throws SQLException
	{
		String sqltext =  "SELECT 1 FROM metaman.metainstance WHERE instanceuuid = ?";
		// The query yields 1 only when a row exists. A null result, or one not ending in "1", is
		// reported as not existing.
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		
		if(result != null && result.endsWith("1"))
			return true;
		else
			return false;
	}
}
