/*
 * JDBC access for the data-protection module. Three lookups each load one rule class row by name
 * from Encryptclass, Maskclass or Tokenclass and convert it with that type's parse method. Two
 * writes insert token rows, and three reads fetch single settings from the disconfig table. Each
 * method opens its own connection from ConnectionUtil in try-with-resources, so calls share
 * nothing. Read methods print errors and return a fallback value, while the token writes rethrow
 * SQL errors unchecked.
 */
package com.lanmeren.dis.datasafety.dao;

import com.lanmeren.dis.datasafety.util.ConnectionUtil;
import com.lanmeren.dis.datasafety.vo.Encryptclass;
import com.lanmeren.dis.datasafety.vo.Maskclass;
import com.lanmeren.dis.datasafety.vo.Token;
import com.lanmeren.dis.datasafety.vo.Tokenclass;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DataSafeDaoImpl implements DataSafeDao{
	/**
	 * Query Encrypt Class by class name
	 * 
	 * @param name
	 * @return Encryptclass
	 */
	@Override
	public Encryptclass queryEncryptclass(String name){
		// The outer try catches failures from getConnection, the query and parse alike. On any of
		// them the stack trace is printed and the method falls through to return null, so a caller
		// cannot tell an error from a name with no row.
		try{
			try(Connection conn = ConnectionUtil.getConnection()){
				String sql = "Select * from Encryptclass where name = ?";
				PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ps.setFetchSize(256);
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				// Only the first matching row is used, because the loop returns on its first pass.
				// An empty result skips the loop, and null is returned below.
				while(rs.next()){
					return Encryptclass.parse(rs);
				}
			}
		}catch(SQLException e1){
			e1.printStackTrace();
		}catch(Exception e2){
			e2.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Query Mask Class by class name
	 * 
	 * @param name
	 * @return Maskclass
	 */	
	@Override
	public Maskclass queryMaskClass(String name){
		// Same pattern as queryEncryptclass: the first matching row is parsed, and null comes back
		// for no match or an error.
		try{
			try(Connection conn = ConnectionUtil.getConnection()){
				String sql = "Select * from Maskclass where name = ?";
				PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ps.setFetchSize(256);
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				while(rs.next()){
					return Maskclass.parse(rs);
				}
			}
		}catch(SQLException e1){
			e1.printStackTrace();
		}catch(Exception e2){
			e2.printStackTrace();
		}
		return null;
	}

	/**
	 * Query Token Class by class name
	 * 
	 * @param name
	 * @return Tokenclass
	 */
	@Override
	public Tokenclass queryTokenClass(String name){
		// Same pattern again for Tokenclass: the first row is parsed, otherwise null.
		try{
			try(Connection conn = ConnectionUtil.getConnection()){
				String sql = "Select * from Tokenclass where name = ?";
				PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ps.setFetchSize(256);
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				while(rs.next()){
					return Tokenclass.parse(rs);
				}
			}
		}catch(SQLException e1){
			e1.printStackTrace();
		}catch(Exception e2){
			e2.printStackTrace();
		}
		return null;
	}

	/**
	 * Save a token to DB
	 * 
	 * @param token
	 */
	@Override
	public void saveToken(Token token){
		// A SQLException is rethrown wrapped in RuntimeException, so the caller sees a failed
		// insert. Any other exception, such as a NullPointerException from a null token, is only
		// printed, and the method returns normally.
		try(Connection conn = ConnectionUtil.getConnection()){
			String sql = "INSERT INTO token(id, tokenclassname, tokenbefore, tokenafter, mapid, stamp) VALUES (?, ?, ?, ?, ?, ?);";
			PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ps.setFetchSize(256);
			ps.setString(1, token.getId());
			ps.setString(2, token.getTokenclassname());
			ps.setString(3, token.getTokenbefore());
			ps.setString(4, token.getTokenafter());
			ps.setInt(5, token.getMapid());
			ps.setTimestamp(6, token.getStamp());
			ps.executeUpdate();
		}catch(SQLException e1){
			throw new RuntimeException(e1);
		}catch(Exception e2){
			e2.printStackTrace();
		}
	}

	/**
	 * Save mutil token to DB
	 * 
	 * @param list
	 */
	@Override
	public void saveTokens(List<Token> list){
		// Each token gets its own connection and insert. The first SQLException escapes as a
		// RuntimeException and stops the loop, so tokens after it are not saved. Other exceptions
		// are printed, and the loop moves on to the next token. An empty list does nothing.
		for(Token t : list){
			try(Connection conn = ConnectionUtil.getConnection()){
				String sql = "INSERT INTO token(id, tokenclassname, tokenbefore, tokenafter, mapid, stamp) VALUES (?, ?, ?, ?, ?, ?);";
				PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ps.setFetchSize(256);
				ps.setString(1, t.getId());
				ps.setString(2, t.getTokenclassname());
				ps.setString(3, t.getTokenbefore());
				ps.setString(4, t.getTokenafter());
				ps.setInt(5, t.getMapid());
				ps.setTimestamp(6, t.getStamp());
				ps.executeUpdate();
			}catch(SQLException e1){
				throw new RuntimeException(e1);
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}

	}

	@Override
	public String queryBorkerPort() {
		// Reads the brokerPort setting of the dataprotection module and returns the first row's
		// value. An empty string comes back for a missing row or an error.
		try{
			try(Connection conn = ConnectionUtil.getConnection()){
				String sql = "SELECT value FROM disconfig WHERE module='dataprotection' AND configname='brokerPort'";
				PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ps.setFetchSize(256);
				ResultSet rs = ps.executeQuery();
				while(rs.next()){
					return rs.getString(1);
				}
			}
		}catch(SQLException e1){
			e1.printStackTrace();
		}catch(Exception e2){
			e2.printStackTrace();
		}

		return "";
	}

	@Override
	public String queryServerIp() {
		// Same lookup for the server module's serverIP setting, again returning an empty string
		// when nothing is found.
		try{
			try(Connection conn = ConnectionUtil.getConnection()){
				String sql = "SELECT value FROM disconfig WHERE module='server' AND configname='serverIP'";
				PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ps.setFetchSize(256);
				ResultSet rs = ps.executeQuery();
				while(rs.next()){
					return rs.getString(1);
				}
			}
		}catch(SQLException e1){
			e1.printStackTrace();
		}catch(Exception e2){
			e2.printStackTrace();
		}

		return "";
	}

	@Override
	public Boolean isDisableSaveToken() {
		// Boolean.valueOf gives true only for the text true in any letter case. Any other value, a
		// null column, a missing row or an error all give false, so token saving stays enabled
		// unless the setting says true.
		try{
			try(Connection conn = ConnectionUtil.getConnection()){
				String sql = "SELECT value FROM disconfig WHERE module='datasafety' AND configname='disable.save.token'";
				PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ps.setFetchSize(256);
				ResultSet rs = ps.executeQuery();
				while(rs.next()){
					return Boolean.valueOf(rs.getString(1));
				}
			}
		}catch(SQLException e1){
			e1.printStackTrace();
		}catch(Exception e2){
			e2.printStackTrace();
		}

		return false;
	}
}
