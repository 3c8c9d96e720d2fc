/*
 * Looks up, lists and deletes rows of the JCSAgent table on the caller's JDBC connection. The
 * three readers share one SELECT built from COLUMN_NAMES and differ only in their WHERE or ORDER
 * BY clause. getNameByUids builds an IN list with one placeholder per uid and turns the returned
 * rows into a uid-to-name map.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJCSAgent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBJCSAgent implements IDBJCSAgent {
    
    @Override
    public void getRecords(Connection con,Vector<Map<String,Object>> records) throws SQLException{
        String sqltext = DBUtility.getSELECTStatement("JCSAgent", COLUMN_NAMES);
        sqltext += " ORDER BY AgentName";
        try{
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        }catch(SQLException ex){
            throw ex;
        }
    }

    @Override
    public void getRecord(Connection con, String uid, Map<String,Object> record) throws SQLException{
        String sqltext = DBUtility.getSELECTStatement("JCSAgent", COLUMN_NAMES);
        sqltext += " WHERE AgentUID = ?";
        try{
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES,record, uid);
        }catch(SQLException ex){
            throw ex;
        }
    }

    @Override
    public void getRecordByName(Connection con,String name,Map<String,Object> record) throws SQLException{
        String sqltext = DBUtility.getSELECTStatement("JCSAgent", COLUMN_NAMES);
        sqltext += " WHERE AgentName = ?";
        try{
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES,record, name);
        }catch(SQLException ex){
            throw ex;
        }
    }

    @Override
    public int delete(Connection con, String agentUid) throws SQLException{
        String sqltext = "DELETE FROM JCSAgent WHERE AgentUID = ?";
        PreparedStatement statement = null;
        try{
            statement = con.prepareStatement(sqltext);
            statement.setString(1, agentUid);
            int ret = statement.executeUpdate();
            // The update count is returned, so callers can see 0 when no agent has that uid.
            return ret;
        }catch(SQLException ex){
            throw ex;
        }finally{
            if(statement != null){
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

	@Override
	public void getNameByUids(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {
		// Returning early leaves records untouched and avoids building an empty IN () list, which
		// SQL does not accept.
		if (uidList == null || uidList.size() == 0){
			return;
		}
		
		// one placeholder per uid
		String uids = "";
		// With three uids, the loop builds "? ,? ,? ," and the trim below drops the last comma to
		// give "? ,? ,? ".
		for (String uid : uidList) {
			uids += "? ,";
		}
		if (uids.length() > 0) {
			if (uids.lastIndexOf(",") != -1){
				uids = uids.substring(0, uids.length() - 1);
			}
		}
		
		String sqltext = "SELECT agentuid, agentname " + " FROM JCSAgent WHERE agentuid IN (" + uids + ")";
		try{
			String[] columns = { "agentuid", "agentname" };
			Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
			// uidList is handed to executeSELECT together with the placeholder text, one value for
			// each "?".
			DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
			for(Map<String, Object> map : result){
				// Rows are folded into uid-to-name pairs. Uids with no agent row are absent, and
				// an existing entry with the same uid is overwritten.
				records.put((String) map.get(columns[0]), (String)map.get(columns[1]));
			}
		}catch(SQLException ex){
			throw ex;
		}
	}
}
