/*
 * Encrypts each string in a list with the algorithm and key looked up by encrypt class name.
 * initinal reads and keeps the algorithm and key, and every execute call builds a new runner from
 * them.
 */
package com.lanmeren.dis.datasafety.rule.encyption;

import com.lanmeren.dis.datasafety.dao.DataSafeFactory;
import com.lanmeren.dis.datasafety.exception.DsRuleException;
import com.lanmeren.dis.datasafety.rule.IDsRule;
import com.lanmeren.dis.datasafety.vo.Encryptclass;

import java.util.ArrayList;
import java.util.List;

public class DsEncrypt implements IDsRule{
	private String className;
	private String algorithm;
	private String key;
	
	private boolean isInit = false;
	
	@Override
	public void initinal(String[] parameters) throws DsRuleException {
		// The first parameter names the encrypt class; an unknown name throws before isInit is
		// set.
		className = parameters[0];
		Encryptclass encryptClass = DataSafeFactory.queryEncryptClass(className);
		if(encryptClass == null)
			throw new DsRuleException("Encrypt class not found, class name: " + className);
		algorithm = encryptClass.getAlgorithm();
		key = encryptClass.getKey();
	
		isInit = true;
	}

	@Override
	public boolean isInit() {
		return isInit;
	}

	@Override
	public List<String> execute(List<String> valueList) throws DsRuleException {
		RunnerEncryption runner = null;
		// The runner is picked fresh on every call, and only the names "MD5", "DES" and "AES"
		// match.
		if("MD5".equals(algorithm))
			runner = new MD5();
		else if("DES".equals(algorithm))
			runner = new DES();
		else if("AES".equals(algorithm))
			runner = new AES();
		// set key
		runner.setKey(key);
		
		List<String> list = new ArrayList<String>();
		
		for(String value : valueList) {
			String text = value;
			try {
				// Nulls are copied through as null, so result positions match the input list.
				if(text != null) 
					text = runner.encrypt(text);
			} catch (Exception e) {
				// exception thrown
				String msg = "Encrypt Failed: " + 
						e.getMessage() + ", className: " + className + 
						", algorithm: " + algorithm + ", key: [please check value with administrator]" + 
						", value: " + text;
				// Any failure aborts the call with no partial list; the text shown is the value
				// before encryption.
				throw new DsRuleException(msg, e);
			} 
			
			list.add(text);
		}
		
		return list;
	}
	
	@Override
	public void finish() {
		isInit = false;
	}
}
