/*
 * Reverses tokenization for a list of strings, using the pattern and checksum rule stored under a
 * token class name. initinal loads those two settings once, and each execute call builds a
 * RunnerToken from them and detokenizes every non-null value in order.
 */
package com.lanmeren.dis.datasafety.rule.token;

import com.lanmeren.dis.datasafety.dao.DataSafeFactory;
import com.lanmeren.dis.datasafety.exception.DsRuleException;
import com.lanmeren.dis.datasafety.rule.IDsRule;
import com.lanmeren.dis.datasafety.vo.Tokenclass;

import java.util.ArrayList;
import java.util.List;

public class DsDetoken implements IDsRule {

	private String className;
	private String pattern;
	private String checksumRule;
	
	private boolean isInit = false;
	
	@Override
	public void initinal(String[] parameters) throws DsRuleException {
		// The token class name is parameters[0]; a class that isn't found throws and leaves isInit
		// false.
		className = parameters[0];
		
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
	public boolean isInit() {
		return isInit;
	}

	@Override
	public void finish() {
		isInit = false;
	}

	@Override
	public List<String> execute(List<String> valueList) throws DsRuleException {
		// A new runner is built per call from the fields set by initinal, so initinal must run
		// before execute.
		RunnerToken runner = new RunnerToken(pattern, checksumRule);
		
		List<String> list = new ArrayList<String>();
		
		for(String value : valueList) {
			String text = value;
			try {
				// Null values are kept as null in the same position.
				if(text != null) 
					text = runner.detoken(text);

			} catch (Exception e) {
				// exception thrown
				String msg = "Detoken Failed: " + 
						e.getMessage() + ", className: " + className + 
						", pattern: " + pattern + 
						", check sum rule: " + checksumRule +
						", value: " + value;

				// The first failure ends the call, and the message names the class, pattern, rule
				// and input value.
				throw new DsRuleException(msg, e);
			} 
			
			list.add(text);
		}
		
		return list;
	}

}
