/*
 * Removes the metadata that hangs off diagrams, entities and instances in the metaman schema:
 * lineage, relations and their mappings, business-rule links, ER diagrams and their entries, and
 * node data. Each method runs one statement on the caller's connection and never commits or closes
 * it, so the caller controls the transaction and the order of deletes. Delete methods return the
 * affected row count. Query methods pass the caller's records vector to DBUtility.executeSELECT.
 * queryAllUidByParentUidOrChildUid yields integrityuuid values that deleteMappingByRelationUid and
 * deleteRelationByUid filter on, and queryERModelByDiagramUid yields the diagram/entity pairs that
 * deleteERModelByPKs takes.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetamanAllDiagramForDelete;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMetamanAllDiagramForDelete implements IDBMetamanAllDiagramForDelete{
	@Override
	public int deleteLineageBySourceOrTarget(Connection con, String entityUid)
			throws SQLException {
		// Both placeholders get the same uid, so every lineage row where the entity is either end
		// goes. A row whose source and target are both this entity is counted once.
		String sqltext = "Delete FROM " + "metaman.Metaentitylineage"
		+ " WHERE " + "sourceentityuuid = ?" + " Or " + "targetentityuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, entityUid);
			s.setString(2, entityUid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			// The rethrow changes nothing; the try exists so the finally block always closes the
			// statement.
			throw e;
		} finally {
			// s is still null when prepareStatement itself threw. An exception from close is
			// ignored so it cannot replace the delete result or the original SQLException.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public void queryAllUidByParentUidOrChildUid(Connection con, String entityUid,
			Vector<Map<String, Object>> records) throws SQLException {
		// Only integrityuuid is selected, because callers need just the relation keys to delete
		// mappings and relations.
		final String TABLE_NAME = "metaman.metaentityrelation";
		final String[] COLUMN_NAMES = { "integrityuuid" };
		String sqltext = DBUtility.getSELECTStatement(TABLE_NAME, COLUMN_NAMES);
		sqltext += " WHERE parententityuuid = ? OR childentityuuid = ?";
		try {
			// entityUid is bound twice, once for the parent test and once for the child test.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, entityUid, entityUid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public int deleteMappingByRelationUid(Connection con, String relationUid) throws SQLException {
		// Mapping rows are keyed by the same integrityuuid as their relation row, so this takes
		// the uids returned by queryAllUidByParentUidOrChildUid.
		String sqltext = "Delete FROM " + "metaman.Metaentityrelationmapping"
		+ " WHERE " + "integrityuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, relationUid);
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
	public int deleteRelationByUid(Connection con, String integrityuuid) throws SQLException {
		// Removes one relation by its integrityuuid; its mapping rows are handled separately by
		// deleteMappingByRelationUid.
		String sqltext = "Delete FROM " + "metaman.metaentityrelation"
		+ " WHERE " + "integrityuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, integrityuuid);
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
	public int deleteBusRuleToMetaByEntityUid(Connection con, String entityUid) throws SQLException {
		// Removes every business-rule link for the entity; the result is 0 when it had none.
		String sqltext = "DELETE FROM " + "metaman.Metabusruletometa" + " WHERE " + "entityuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, entityUid);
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
	public int deleteBusRuleToMetaVersionByEntityUid(Connection con, String entityUid) throws SQLException {
		// Same filter as deleteBusRuleToMetaByEntityUid, applied to the version table.
		String sqltext = "DELETE FROM " + "metaman.metabusruletometaversion" + " WHERE " + "entityuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, entityUid);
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
	public void queryDiagramByInstanceUid(Connection con, String instanceUid,
			Vector<Map<String, Object>> records) throws SQLException {
		final String TABLE_NAME = "metaman.metaermodeldiagram";
		final String[] COLUMN_NAMES = { "diagramuuid", "instanceuuid", "diagramname", "secondname", "description" };
		String sqltext = DBUtility.getSELECTStatement(TABLE_NAME, COLUMN_NAMES);
		// Rows come back sorted by diagram name for all diagrams of the instance.
		sqltext += " WHERE instanceuuid = ? order by diagramname";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, instanceUid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int deleteDiagramByDiagramUid(Connection con, String diagramUid) throws SQLException {
		String sqltext = "DELETE FROM " + "metaman.metaermodeldiagram" + " WHERE " + "diagramuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, diagramUid);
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
	public boolean isDiagramUidExisting(Connection con, String diagramUid)
			throws SQLException {
		// Selects the constant 1 for a matching diagram, so a hit is told apart by its value
		// rather than by row data.
		String sqltext = "SELECT 1 FROM " + "metaman.metaermodeldiagram" + " WHERE " + "diagramuuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, diagramUid);
		// A null result gives false; otherwise the string returned by executeSystemFunction must
		// end in "1".
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void queryERModelByDiagramUid(Connection con, String diagramUid,
			Vector<Map<String, Object>> records) throws SQLException {
		final String TABLE_NAME = "metaman.metaermodel";
		final String[] COLUMN_NAMES = { "diagramuuid", "entityuuid", "type" };
		// Each row gives a diagramuuid and entityuuid pair that can be passed straight to
		// deleteERModelByPKs.
		String sqltext = DBUtility.getSELECTStatement(TABLE_NAME, COLUMN_NAMES);
		sqltext += " WHERE diagramuuid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, diagramUid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int deleteERModelByPKs(Connection con, String pk1, String pk2)
			throws SQLException {
		// pk1 binds diagramuuid and pk2 binds entityuuid, so swapping the arguments matches
		// nothing and returns 0.
		String sqltext = "DELETE FROM " + "metaman.metaermodel" + " WHERE " + "diagramuuid = ? And entityuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, pk1);
			s.setString(2, pk2);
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
	public int deleteNoteDataByNodeDataUid(Connection con, String nodedataUid) throws SQLException {
		// Rows are matched on nodeuuid, the value passed as nodedataUid.
		String sqltext = "Delete FROM " + "metaman.nodedata" + " WHERE " + "nodeuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, nodedataUid);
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
	public int deleteBusRuleByInstanceUid(Connection con, String instanceUid)
			throws SQLException {
		// Removes every business rule of the instance in one statement.
		String sqltext = "DELETE FROM " + "metaman.metabusrule" + " WHERE " + "instanceuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, instanceUid);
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
	public int deleteBusRuleVersionByInstanceUid(Connection con, String instanceUid)
			throws SQLException {
		// Same instance filter as deleteBusRuleByInstanceUid, on the version table.
		String sqltext = "DELETE FROM " + "metaman.metabusruleversion" + " WHERE " + "instanceuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, instanceUid);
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
	public int deleteERModelByEntityUid(Connection con, String entityUid)
			throws SQLException {
		// Drops the entity from every diagram at once, whereas deleteERModelByPKs removes a single
		// diagram/entity pair.
		String sqltext = "DELETE FROM " + "metaman.metaermodel" + " WHERE " + "entityuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, entityUid);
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
}
