/*
 * Builds SQL from the reference DTO's table name, column list and primary-key column, runs it on a
 * connection supplied by the caller, and turns result rows into DTOs through typeRef.getDTO. The
 * caller owns the connection and the transaction; nothing here commits or closes it. Most methods
 * pass SQLException upward, but getByPrimaryKey catches it and returns null. Write methods return
 * true only for the exact affected-row count they expect.
 */
package com.lanmeren.trinity.web.management.db;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.util.FortifyUtil;
import com.lanmeren.trinity.web.management.model.WebServiceDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WebServiceDAO<T extends WebServiceDTO> {
	private final T typeRef;

	public WebServiceDAO(T typeRef) {
		this.typeRef = typeRef;
	}
	
	public List<T> getByWhereClause(String whereClause, Connection connection, Object... args) throws SQLException{
		// The whole clause is trimmed and lowercased before a leading "where" is removed, so "
		// WHERE uid = ?" becomes " uid = ?". A null clause throws NullPointerException.
		String clause = whereClause.trim().toLowerCase();
		if(clause.startsWith("where")){
			clause = clause.replaceFirst("where","");
		}
		String sqlStatement = "SELECT * FROM "+typeRef.getTableName()+" WHERE "+ clause;
		try(PreparedStatement ps = connection.prepareStatement(sqlStatement)){	
			// A null varargs array binds nothing, while each supplied argument goes to the next
			// 1-based placeholder.
			if(args != null){
				int i = 1;
				for(Object arg : args) {
					ps.setObject(i++, arg);
				}
			}
			// The ResultSet is closed when the statement closes at the end of the try block, as
			// JDBC requires.
			ResultSet rs = ps.executeQuery();
			if(rs == null)
				return null;
			else{
				List<T> results = new ArrayList<T>();
				while (rs.next()) {
					results.add((T) typeRef.getDTO(rs));
				}
				return results;
			}
		}
	}

	public T getByPrimaryKey(String uid, Connection connection){
		// Only the key is bound; table and column names are concatenated straight from typeRef.
		String statement = DBUtility.getSELECTStatement(typeRef.getTableName(), typeRef.getColumnNames())+ " WHERE " + typeRef.getPrimaryKeyColumnName() + " = ? ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(statement);
			ps.setString(1, uid);
			rs = ps.executeQuery();
			if (null == rs)
				return null;
			else if (rs.next()) {
				return (T) typeRef.getDTO(rs);
			} else
				return null;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public List<T> getAll(Connection connection)throws SQLException {
		String statement = DBUtility.getSELECTStatement(typeRef.getTableName(), typeRef.getColumnNames());
		try(PreparedStatement ps = connection.prepareStatement(statement); ResultSet rs = ps.executeQuery()){
			if (null != rs){
					List<T> results = new ArrayList<T>();
					while (rs.next()) {
						results.add((T) typeRef.getDTO(rs));
					}
					return results;
			}
			else
				return null;
		}
	}

	public boolean update(T dto, Connection connection)throws SQLException {
		String updateClause = DBUtility.getUPDATEStatement(typeRef.getTableName(), typeRef.getColumnNames(), 0);
		// The key parameter goes after every placeholder already in the update clause: with three
		// ? marks, the key binds at index 4.
		int keyIndex = (int) updateClause.chars().filter(c -> c == '?').count() + 1;
		String statement = updateClause + " " + typeRef.getPrimaryKeyColumnName() + " = ?";
		try(PreparedStatement ps = connection.prepareStatement(FortifyUtil.getOriginArg(statement))){
			// parseFields has to bind exactly parameters 1 through keyIndex - 1, or the key
			// binding either collides with a column value or leaves a gap.
			typeRef.parseFields(ps, dto);
			ps.setObject(keyIndex, dto.getPrimaryKey());
			// An update that matches no row, or more than one row, returns false instead of
			// throwing.
			if (ps.executeUpdate() != 1)
				return false;
			else
				return true;
		}
	}

	public boolean insert(T dto, Connection connection)throws SQLException {
		String statement = DBUtility.getINSERTStatement(typeRef.getTableName(), typeRef.getColumnNames());
		try(PreparedStatement ps = connection.prepareStatement(statement)){
			typeRef.parseFields(ps, dto);
			if (ps.executeUpdate() != 1)
				return false;
			else
				return true;
		}
	}

	public boolean deleteByPrimaryKey(String uid, Connection connection)throws SQLException {
		String statement = "DELETE FROM " + typeRef.getTableName() + " WHERE " + typeRef.getPrimaryKeyColumnName()
				+ " = ?";
		try (PreparedStatement ps = connection.prepareStatement(statement)){
			// Deleting a key that does not exist changes zero rows and returns false.
			ps.setString(1, uid);
			if (ps.executeUpdate() != 1)
				return false;
			else
				return true;
		}
	}
	
	/**
	 * No DBService method uses this, so no ExternalDBService wrapper adds a transaction or error
	 * handling to it.
	 */
	public void truncate(Connection connection) throws SQLException{
		String statement = "TRUNCATE TABLE " + typeRef.getTableName();
		try(PreparedStatement ps = connection.prepareStatement(statement)){
			ps.execute();
		}
	}

	public boolean batchInsert(List<T> dtos, Connection connection) throws SQLException{
		// The list size is recorded so it can be checked against the number of counts the driver
		// returns.
		int quantity = dtos.size();
		String statement = DBUtility.getINSERTStatement(typeRef.getTableName(), typeRef.getColumnNames());
		try (PreparedStatement ps = connection.prepareStatement(statement)){
			// One prepared statement is reused: parseFields overwrites the parameters for each DTO
			// before addBatch copies them into the batch.
			for (T dto : dtos) {
				typeRef.parseFields(ps, dto);
				ps.addBatch();
			}
			int[] results = ps.executeBatch();
			if (results.length == quantity) {
				for (int result : results) {
					// Any negative count gives false, which includes Statement.SUCCESS_NO_INFO
					// (-2) as well as EXECUTE_FAILED (-3).
					if (result < 0)
						return false;
				}
				return true;
			}
		}
		// A driver that returns fewer or more counts than the DTOs submitted also gives false.
		return false;
	}
}
