/*
 * Tokenizes a list of strings with a token class's pattern and checksum rule, and records every
 * input-to-token pair. Each execute call makes one RunnerToken, collects one Token record per
 * value, and saves them all in a single batch after the loop, unless the DAO reports saving as
 * disabled.
 */
package com.lanmeren.dis.datasafety.rule.token;

import com.lanmeren.dis.datasafety.dao.DataSafeDao;
import com.lanmeren.dis.datasafety.dao.DataSafeDaoImpl;
import com.lanmeren.dis.datasafety.dao.DataSafeFactory;
import com.lanmeren.dis.datasafety.exception.DsRuleException;
import com.lanmeren.dis.datasafety.rule.IDsRule;
import com.lanmeren.dis.datasafety.vo.Token;
import com.lanmeren.dis.datasafety.vo.Tokenclass;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DsToken implements IDsRule {
	private String className;
	private String pattern;
	private String checksumRule;
	
	private boolean isInit = false;
	
	@Override
	public boolean isInit() {
		return isInit;
	}
	
	@Override
	public void initinal(String[] parameters) throws DsRuleException {
		className = parameters[0];
		
		// Pattern and checksum rule come from the token class named by parameters[0]; an unknown
		// name throws.
		Tokenclass tokenclass = DataSafeFactory.queryTokenClass(className);
		if(tokenclass != null) {
			pattern = tokenclass.getPattern();
			checksumRule = tokenclass.getChecksumrule();
		}
		else
			throw new DsRuleException("Token class not found, class name: " + className);
		
		isInit = true;
	}

	@Override
	public List<String> execute(List<String> valueList) throws DsRuleException {
		RunnerToken runner = new RunnerToken(pattern, checksumRule);
		
		List<String> list = new ArrayList<String>();
		
		//Token table
		DataSafeDao dao;
		List<Token> tokenList = new ArrayList<Token>();
		
		for(String value : valueList) {
			String text = value;
			// Each record gets a random UUID as its id and holds the value before tokenizing,
			// including a null value.
			Token token = new Token();
			token.setId(UUID.randomUUID().toString());			
			token.setTokenclassname(className);
			token.setTokenbefore(text);
			try {
				if(text != null) 
					text = runner.token(text);

			} catch (Exception e) {
				// exception thrown
				String msg = "Token Failed: " + 
						e.getMessage() + ", className: " + className + 
						", pattern: " + pattern + 
						", check sum rule: " + checksumRule +
						", value: " + value;

				// Throwing here skips the batch save, so a failed call records no tokens.
				throw new DsRuleException(msg, e);
			} 
			
			list.add(text);
			token.setTokenafter(text);	
			// mapID and stamp are read from the runner after this value's token call; for a null
			// value the runner was not called, so they keep what the previous value left.
			token.setMapid(runner.mapID);
			token.setStamp(runner.stamp);
			//collect info for the Database Token table
			tokenList.add(token);
		}
		
		// The save happens once per call, after every value has been tokenized.
		dao = new DataSafeDaoImpl();
		if(!dao.isDisableSaveToken()) {
			dao.saveTokens(tokenList);			
		}
		
		return list;
	}
	
	@Override
	public void finish() {
		isInit = false;
		
	}
}
