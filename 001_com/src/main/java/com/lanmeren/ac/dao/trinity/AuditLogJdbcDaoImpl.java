/*
 * Writes one audit record per call into the auditing table, taking the rest of the columns from an
 * AuditLogDto, and then commits. The first column gets a fresh random UUID.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.AuditLogDto;
import com.lanmeren.ac.metadata.ColumnDefinition;
import com.lanmeren.ac.metadata.trinity.AuditingColumnDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.EnumSet;
import java.util.UUID;

public class AuditLogJdbcDaoImpl extends JdbcDaoImpl
		implements TrinityAuditingDao {
	/**
	 * The statement is built from all auditing columns. EnumSet iterates in declaration order, so
	 * the indices below must be kept in step with that order.
	 */
	private static EnumSet<? extends ColumnDefinition> insertColumns =
			EnumSet.allOf(AuditingColumnDefinition.class);
	private static final String SQL_CREATE_RECORD =
			SqlStmtGenerator.generateInsertSql(TABLE, insertColumns);

	public AuditLogJdbcDaoImpl(Connection connection) {
		super(connection);
	}

	@Override
	public int createAuditLog(AuditLogDto dto) throws AuthenticationDataException {
		try (PreparedStatement pstmt = connection.prepareStatement(SQL_CREATE_RECORD);) {
			pstmt.setString(1, UUID.randomUUID().toString());
			pstmt.setString(2, dto.getModule());
			pstmt.setString(3, dto.getUserid());
			pstmt.setString(4, dto.getAction());
			pstmt.setString(5, dto.getTargetType());
			pstmt.setString(6, dto.getParameteruid());
			pstmt.setString(7, dto.getParameterDescription());
			// Level is stored as its text form.
			pstmt.setString(8, String.valueOf(dto.getLevel()));
			pstmt.setString(9, dto.getIp());
			// updateTimestamp is taken as epoch milliseconds, which the Timestamp constructor
			// expects.
			pstmt.setTimestamp(10, new Timestamp(dto.getUpdateTimestamp()));
			int result = pstmt.executeUpdate();
			commit();

			return result;
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
	}

}
