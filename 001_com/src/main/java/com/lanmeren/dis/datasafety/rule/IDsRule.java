package com.lanmeren.dis.datasafety.rule;

import com.lanmeren.dis.datasafety.exception.DsRuleException;

import java.util.List;

public interface IDsRule {
	/**
	 * init method
	 * @param parameters
	 */
	public void initinal(String[] parameters) throws DsRuleException;

	/**
	 * implement of rule
	 * @param puttext
	 * @return
	 */
	List<String> execute(List<String> puttext) throws DsRuleException;


	/**
	 * check if is initialed
	 * @return
	 */
	boolean isInit();
	
	/**
	 * finish use of rule instance
	 */
	void finish();
}
