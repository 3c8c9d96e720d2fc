/*
 * Reads and writes rows of the objectalias table, where an alias is identified by its parent uid
 * together with its alias name. Inserts take column values from COLUMN_NAMES order. Updates,
 * deletes and the existence check find the row by the parentuid and aliasname pair. The typed
 * lookups (Domain, Agent, Frequency, Connection) return aliases of one type with the given name,
 * owned either by the given entity or by the shared 'global' parent. Every method works on the
 * caller's connection and never commits or closes it.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBObjectAlias;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBObjectAlias extends com.lanmeren.trinity.db.impl.DBObjectAlias implements IDBObjectAlias {

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		// The INSERT is built from the table name and COLUMN_NAMES, so its placeholders line up
		// with the positional bindings below.
		String sqltext = DBUtility.getINSERTStatement("objectalias", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Positions 1 to 5 take COLUMN_NAMES[0] to [4] from the record. A missing key binds
			// null, and a non-String value throws ClassCastException.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			
			// Returns the number of rows inserted.
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// The statement is closed whether the update succeeded or threw. A failure while
			// closing is swallowed, so the caller sees the update count or the original exception.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int update(Connection con, String uid, String name, Map<String, Object> record) throws SQLException {
		// The SET list also writes parentuid and aliasname, so an update can move or rename the
		// alias. For example, uid "P1", name "a" and a record with aliasname "b" rename that row
		// to "b".
		final String sqltext = "UPDATE objectalias SET " 
				+ "parentuid = ?, aliasname = ?, " 
				+ "aliastype = ?, objectuid = ?, " 
				+ "description = ? WHERE " 
				+ "parentuid = ? and " 
				+ "aliasname = ?";

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Values are read by literal column keys here, not through COLUMN_NAMES.
			s.setString(1, (String) record.get("parentuid"));
			s.setString(2, (String) record.get("aliasname"));
			s.setString(3, (String) record.get("aliastype"));
			s.setString(4, (String) record.get("objectuid"));
			s.setString(5, (String) record.get("description"));
			// Placeholders 6 and 7 carry the current key, which is passed separately from the new
			// values in the record.
			s.setString(6, uid);
			s.setString(7, name);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}		
	}
	
    @Override
    public void getRecordsByParentUid(Connection con, String uid, Vector<Map<String, Object>> records)throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
        // Restricts the result to aliases owned directly by the given parent.
        sqltext += " WHERE parentuid = ?";
        
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
        } catch (SQLException e) {
            throw e;
        }       	
    }

	@Override
	public void getDomainRecords(Connection con, String entityUid, String aliasname, 
			Vector<Map<String, Object>> records) throws SQLException {
		// A null entity returns at once without querying, so records is left as the caller passed
		// it.
		if (entityUid == null) {
			return;
		}
		// Trimming lets a uid with surrounding whitespace still match the stored parentuid.
		entityUid = entityUid.trim();

        String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
        // The IN list accepts the entity's own aliases and 'global' ones, so the same alias name
        // can come back twice, once from each owner.
        sqltext += " WHERE aliastype = 'Domain' AND " 
        		+ "parentuid in ( ? , 'global') AND " 
				+ "aliasname = ?" 
        		+ "ORDER BY aliasname ";
        
        try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, entityUid, aliasname);            
        } catch (SQLException e) {
            throw e;
        }		
	}
	
	@Override
	public void getAgentRecords(Connection con, String entityUid, String aliasname, 
			Vector<Map<String, Object>> records) throws SQLException {
		// A null entity returns without querying. Otherwise the uid is trimmed when it is bound.
		if (entityUid == null) {
			return;
		}
        String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
        sqltext += " WHERE aliastype = 'Agent' AND " 
        		+ "parentuid in ( ?, 'global') AND " 
				+ "aliasname = ?" 
        		+ "ORDER BY aliasname ";
        
        try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, entityUid.trim(), aliasname);            
        } catch (SQLException e) {
            throw e;
        }		
	}

	@Override
	public void getFrequencyRecords(Connection con, String entityUid, String aliasname,
			Vector<Map<String, Object>> records) throws SQLException {
		if (entityUid == null) {
			return;
		}
        String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
        sqltext += " WHERE aliastype = 'Frequency' AND " 
        		+ "parentuid in (?, 'global') AND " 
				+ "aliasname = ?" 
        		+ "ORDER BY aliasname ";
        
        try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, entityUid.trim(), aliasname);            
        } catch (SQLException e) {
            throw e;
        }				
	}

	@Override
	public void getConnectionRecords(Connection con, String entityUid, String aliasname,
			Vector<Map<String, Object>> records) throws SQLException {
		if (entityUid == null) {
			return;
		}
        String sqltext = DBUtility.getSELECTStatement("objectalias", COLUMN_NAMES);
        sqltext += " WHERE aliastype = 'Connection' AND " 
        		+ "parentuid in ( ?, 'global') AND " 
				+ "aliasname = ?" 
        		+ "ORDER BY aliasname ";
        
        try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, entityUid.trim(), aliasname);            
        } catch (SQLException e) {
            throw e;
        }		
	}

    @Override
    public int delete(Connection con, String uid, String name) throws SQLException {
        // Returns how many rows matched the parent and name, which is 0 when none did.
        final String sqltext = "DELETE FROM objectalias WHERE " 
        		+ "parentuid = ? And aliasname = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, uid);
            s.setString(2, name);
            
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }

	@Override
	public boolean isNameExisting(Connection con, String uid, String name) throws SQLException {

		final String sqltext = "SELECT 1 FROM objectalias WHERE " 
				+ "parentuid = ? And aliasname = ?";
		
		// The query selects the constant 1 for a matching row. A non-null result ending in "1"
		// counts as existing, and null or any other value gives false.
		String result = DBUtility.executeSystemFunction(con, sqltext, uid, name);
		if (result != null && result.endsWith("1")){
			return true;
		}

		return false;
	}
	
}
