/*
 * Adds business-entity lookups to the inherited JobCategory access. The name search goes through
 * the View_BusEntityCategory view using the injected StreamDBUtil, while the single-row read and
 * the existence check call DBUtility directly. Spring registers the class as a repository and
 * injects dbUtil, so it must be obtained as a bean for the name search to work.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobCategory;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBJobCategory extends com.lanmeren.trinity.db.impl.DBJobCategory implements IDBJobCategory {

	@Autowired
	private StreamDBUtil dbUtil;

	/**
	 * Select list for the View_BusEntityCategory name search below.
	 */
	private static final String[] VIEW_BUSENTITY_CATEGORY_COLUMN_NAMES = { "BusEntityUID", "BusEntityName",
			"CategoryUID", "CategoryName", "Description", "Activate", "XMLData" };

	@Override
	public List<Map<String, Object>> getRecordsByBusEntityNameAndCategoryName(Connection connection,
			String busEntityName, String categoryName) throws SQLException {
		StringBuilder builder = dbUtil.getSelectSQLBuilder("View_BusEntityCategory",
				VIEW_BUSENTITY_CATEGORY_COLUMN_NAMES);
		// Both names are matched with LIKE and bound as parameters, so callers supply SQL
		// wildcards such as "%" themselves. A value without wildcards behaves as an exact match.
		builder.append(" WHERE BusEntityName LIKE ? AND CategoryName LIKE ? ;");
		return dbUtil.executeSELECT(connection, builder.toString(), busEntityName, categoryName);
	}

	@Override
	public void getRecordByEntityAndName(Connection con, String entityuid, String pattern, Map<String, Object> record) throws SQLException {
		String sqltext = "SELECT CategoryUID, CategoryName, Description, Activate, XMLData  FROM View_BusEntityCategory"; 
		// Unlike the name search, this lookup matches both the entity UID and the category name
		// exactly.
		sqltext += " WHERE BusEntityUID = ? AND CategoryName = ?";
		
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, entityuid, pattern);
		}
		catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public boolean isUidExisting(Connection con, String categoryuid) throws SQLException {
		String sqltext = "SELECT 1 FROM JobCategory WHERE CategoryUID = ?";
		
		String result = DBUtility.executeSystemFunction(con, sqltext, categoryuid);
		
		// Only a non-null result ending in "1" counts as an existing category.
		if(result != null && result.endsWith("1"))
			return true;
		
		return false;
	}
}
