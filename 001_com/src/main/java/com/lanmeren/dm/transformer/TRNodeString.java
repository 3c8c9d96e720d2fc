/*
 * Holds a literal string as an expression node. The one-argument init stores the token's text
 * after DMRule.removeQuote. oper returns a new node with the same text, so evaluation never hands
 * out this instance.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.List;
import java.util.Map;

public class TRNodeString extends TRNode {
	private String value = null;
	public boolean bKeepNull = false;

	public TRNodeString() {
		nodeType = TYPE_STRING;
	}
	public TRNodeString(Boolean bKeepNull) {
		nodeType = TYPE_STRING;
		this.bKeepNull = bKeepNull;
	}
	public TRNodeString( String text ){
		this.value = text;
	}
	@Override
	public void init(	Token token ) throws DMTransformerException{
		value = DMRule.removeQuote( token );
	}

	@Override
	public void init(	int column, Token token, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
	}

	@Override
	public TRNode oper( java.util.Deque<Object> stack, IDMRecord record) throws DMTransformerException{
		return new TRNodeString( value );
	}

	@Override
	public Object getValue() {
		return value;
	}
	
	public String toString(){
		return value;
	}
	/**
	 * Long.parseLong throws NumberFormatException for text such as "2.5". The increment and
	 * decrement in TRNodeVariable catch that and fall back to parseToDouble.
	 */
	public Long parseToLong(){
		return Long.parseLong( value );
	}
	public Double parseToDouble(){
		return Double.parseDouble( value );
	}
}
