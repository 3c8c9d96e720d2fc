/*
 * Holds a boolean literal: init sets the value from the token's rule text, and oper yields a fresh
 * node with the same value, ignoring the operand deque and the record.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeBoolean extends TRNode{
	/**
	 * Defaults to false, so a node that is never initialised reads false.
	 */
	private  Boolean value = new Boolean(false);
	
	public TRNodeBoolean() {
		nodeType = TYPE_BOOLEAN;
	}
	
	public TRNodeBoolean(Boolean b) {
		nodeType = TYPE_BOOLEAN;
		value = b; 
	}
	
	/**
	 * Matching is case-insensitive, so "TRUE" sets true; any other text leaves the current value
	 * as it is.
	 */
	public void init(Token s) throws DMTransformerException { // true or false
		String str = s.getRuletext().toLowerCase();
		if(str.equals("true")) value = true;
	}
	
	@Override
	public void init(int column, Token s, List<DMMetaColumn> columnMetaInput, Map<String,Map<String,String> > lookupPool,  Map<String, TRNodeObject> mapVariable) throws DMTransformerException {

	}

	public TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException {		
		return new TRNodeBoolean(value);
	}

	public Object getValue() {
		return value;
	}
	
	public String toString() {
		return value.toString();
	}
	
	public boolean getBoolean() {
		return value;
	}
}
