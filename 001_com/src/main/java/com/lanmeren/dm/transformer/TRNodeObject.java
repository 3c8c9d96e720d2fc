/*
 * Wraps an arbitrary value as an expression node that other nodes read through getValue and the
 * type checks. Evaluating it with oper yields a fresh node holding the same value reference and
 * the same null-printing flag, so the result is never this instance. How a null value prints
 * depends on bKeepNull, and the parse helpers expect the value to be a String.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeObject extends TRNode {
	protected Object value = null;
	/**
	 * When true, a null value prints as "null"; when false it prints as an empty string.
	 */
	protected boolean bKeepNull = false;

	public TRNodeObject() {
		nodeType = TYPE_OBJECT;
	}
	public TRNodeObject( boolean keepNull) {
		nodeType = TYPE_OBJECT;
		this.bKeepNull = keepNull;
	}
	public TRNodeObject( Object obj ){
		// boolean values get the boolean node type, everything else is a plain object
		if ( obj instanceof TRNodeBoolean || obj instanceof Boolean )
			nodeType = TYPE_BOOLEAN;
		else
			nodeType = TYPE_OBJECT;
		this.value = obj;
	}
	public TRNodeObject( Object obj, boolean keepNull ){
		nodeType = TYPE_OBJECT;
		this.value = obj;
		this.bKeepNull = keepNull;
	}
	
	/**
	 * The value becomes a new Token built from the rule text, not a String, so isString reports
	 * false afterwards.
	 */
	public void init(Token token) throws DMTransformerException{
		value = new Token( token.getRuletext() );
	}

	public void init(	int column, Token token, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> map) throws DMTransformerException{
	}

	@Override
	public TRNode oper( Deque<Object> stack, IDMRecord record) throws DMTransformerException {
		TRNodeObject node = new TRNodeObject( value );
		node.bKeepNull = bKeepNull;
		return node;
	}
	
	@Override
	public Object getValue() throws DMTransformerException {
		return value;
	}
	public String toString(){
		if( value == null ){
			if( bKeepNull )
				return "null";
			else
				return "";
		} else {
			return value.toString();
		}
	}
	public Long parseToLong(){
		return Long.parseLong( (String)value );
	}
	public Double parseToDouble(){
		return Double.parseDouble( (String)value );
	}
	public boolean isString(){
		return value instanceof String;
	}
	public boolean isDouble(){
		return value instanceof Double;
	}
	public boolean isLong(){
		return value instanceof Long;
	}
	public boolean isByteArray(){
		return value instanceof byte[];
	}

}
