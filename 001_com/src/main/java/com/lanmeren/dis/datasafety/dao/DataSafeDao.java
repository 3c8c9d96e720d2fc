package com.lanmeren.dis.datasafety.dao;

import com.lanmeren.dis.datasafety.vo.Encryptclass;
import com.lanmeren.dis.datasafety.vo.Maskclass;
import com.lanmeren.dis.datasafety.vo.Token;
import com.lanmeren.dis.datasafety.vo.Tokenclass;

import java.util.List;

public interface DataSafeDao {
	/**
	 * Query Encrypt Class by class name
	 * 
	 * @param name
	 * @return Encryptclass
	 */
	Encryptclass queryEncryptclass(String name);
	
	/**
	 * Query Mask Class by class name
	 * 
	 * @param name
	 * @return Maskclass
	 */
	Maskclass queryMaskClass(String name);
	
	/**
	 * Query Token Class by class name
	 * 
	 * @param name
	 * @return Tokenclass
	 */
	Tokenclass queryTokenClass(String name);
	
	/**
	 * Save a token to DB
	 * 
	 * @param token
	 */
	void saveToken(Token token);
	
	/**
	 * Save mutil token to DB
	 * 
	 * @param list
	 */
	void saveTokens(List<Token> list);
	
	String queryBorkerPort();
	
	String queryServerIp();
	
	Boolean isDisableSaveToken();
}
