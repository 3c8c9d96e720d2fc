/*
 * Runs every DBService operation against a JDBC DataSource by handing it to a WebServiceDAO inside
 * its own transaction. Each call opens a connection, turns off auto-commit, runs the DAO method,
 * commits and returns the result, and try-with-resources closes the connection. An SQLException
 * during the work triggers a rollback and a log entry. An SQLException from opening the connection
 * or from the rollback is caught by the outer handler. No SQLException reaches the caller: read
 * methods return null and write methods return false on failure.
 */
package com.lanmeren.trinity.web.management.db;

import com.lanmeren.trinity.web.management.model.WebServiceDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ExternalDBService<T extends WebServiceDTO> implements DBService<T>{
	
	/**
	 * Only used to name the DTO class in log messages; the DAO carries its own reference.
	 */
	private final T typeRef;
	private final WebServiceDAO<T> webServiceDAO;
	private Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Field injection means dataSource stays null until Spring wires the bean, so using an
	 * instance built outside the container throws NullPointerException, which neither catch block
	 * handles.
	 */
	@Autowired
	private DataSource dataSource;
	
	public ExternalDBService(WebServiceDAO<T> webServiceDAO, T typeRef) {
		this.webServiceDAO = webServiceDAO;
		this.typeRef = typeRef;
	}
	
	private Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}
	
	@Override
	public List<T> getByWhereClause(String whereClause, Object... args){
		log.debug("Find {} by sql clause : {}", typeRef.getClass().getSimpleName(), whereClause);
		try (Connection connection = getConnection()){
			try {
				// With auto-commit off, the commit or rollback below decides as one unit whether
				// the DAO's work is kept.
				connection.setAutoCommit(false);
				List<T> result = webServiceDAO.getByWhereClause(whereClause, connection, args);
				connection.commit();
				return result;
			}catch (SQLException e) {
				// If rollback itself throws, the outer catch logs it, and the connection is still
				// closed by try-with-resources.
				connection.rollback();
				log.error("Type : " + typeRef.getClass().getName() + ", getBySQLQuery failed : " + e);
			}
		} catch (SQLException e) {
			log.error("Type : "+ typeRef.getClass().getName() +", getBySQLQuery failed : "+ e);
		}
		// A null result means failure, which a caller can tell apart from an empty list, the
		// result when no rows match.
		return null;
	}
	
	@Override
	public T getByPrimaryKey(String key) {
		try (Connection connection = getConnection()){
			try {
				connection.setAutoCommit(false);
				// The DAO catches its own SQLException here and returns null, so the inner catch
				// only sees failures from setAutoCommit or commit, and null can mean either "not
				// found" or "failed".
				T result = webServiceDAO.getByPrimaryKey(key, connection);
				connection.commit();
				return result;
			}catch (SQLException e) {
				connection.rollback();
				log.error("Type : " + typeRef.getClass().getName() + ", getByPrimaryKey failed : " + e);
			}
		} catch (SQLException e) {
			log.error("Type : "+ typeRef.getClass().getName() +", getByPrimaryKey failed : "+ e);
		}
		return null;
	}

	@Override
	public List<T> getAll() {
		try (Connection connection = getConnection()){
			try {
				connection.setAutoCommit(false);
				List<T> results = webServiceDAO.getAll(connection);
				connection.commit();
				return results;
			}catch (SQLException e) {
				connection.rollback();
				log.error("Type : " + typeRef.getClass().getName() + ", getAll failed : " + e);
			}
		} catch (SQLException e) {
			log.error("Type : "+ typeRef.getClass().getName() +", getAll failed : "+ e);
		}
		return null;
	}

	@Override
	public boolean insert(T dto) {
		try (Connection connection = getConnection()){
			try {
				connection.setAutoCommit(false);
				boolean result = webServiceDAO.insert(dto, connection);
				connection.commit();
				return result;
			}catch (SQLException e) {
				connection.rollback();
				log.error("DTO : " + dto + ", insert failed : " + e);
			}
		} catch (SQLException e) {
			log.error("DTO : " + dto + ", insert failed : "+ e);
		}
		// Returns false both when an exception was logged and when the DAO reported a row count
		// other than one.
		return false;
	}

	@Override
	public boolean update(T dto) {
		try (Connection connection = getConnection()){
			try {
				connection.setAutoCommit(false);
				boolean result = webServiceDAO.update(dto, connection);
				connection.commit();
				return result;
			}catch (SQLException e) {
				connection.rollback();
				log.error("DTO : " + dto + ", update failed : " + e);
			}
		} catch (SQLException e) {
			log.error("DTO : " + dto + ", update failed : "+ e);
		}
		return false;
	}

	@Override
	public boolean deleteByPrimaryKey(String key) {
		try (Connection connection = getConnection()){
			try {
				connection.setAutoCommit(false);
				boolean result = webServiceDAO.deleteByPrimaryKey(key, connection);
				connection.commit();
				return result;
			}catch (SQLException e) {
				connection.rollback();
				log.error("Type : " + typeRef.getClass().getName() + ", deleteByPrimaryKey failed : " + e);
			}
		} catch (SQLException e) {
			log.error("Type : "+ typeRef.getClass().getName() +", deleteByPrimaryKey failed : "+ e);
		}
		return false;
	}

	@Override
	public boolean batchInsert(List<T> dtos) {
		try (Connection connection = getConnection()){
			try {
				connection.setAutoCommit(false);
				// The commit runs whatever the DAO returns, so a false result from a negative
				// batch count still commits the statements the driver applied.
				boolean result = webServiceDAO.batchInsert(dtos, connection);
				connection.commit();
				return result;
			}catch (SQLException e) {
				connection.rollback();
				log.error("Type : " + typeRef.getClass().getName() + ", batchInsert failed : " + e);
			}
		} catch (SQLException e) {
			log.error("Type : "+ typeRef.getClass().getName() +", batchInsert failed : "+ e);
		}
		return false;
	}
}
