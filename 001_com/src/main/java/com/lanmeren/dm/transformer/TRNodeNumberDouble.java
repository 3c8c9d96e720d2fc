/*
 * Constant double literal node. Init parses the token text into value, and oper returns a new node
 * holding the same value, so each evaluation gets its own node.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeNumberDouble extends TRNode
{
	/**
	 * Stays 0.0 when the node is built without a value and never initialised.
	 */
	public Double value = new Double( 0d );
	
	public TRNodeNumberDouble()
	{
		nodeType = TYPE_NUMBER_DOUBLE; // double number node
	}
	
	public TRNodeNumberDouble( Double n )
	{
		nodeType = TYPE_NUMBER_DOUBLE; // double number node
		value = n;
	}
	
	@Override
	public void init( Token s ) throws DMTransformerException
	{
		try
		{
			// Any text Double.parseDouble accepts works, for example "2.5" or "1e3". Other text is
			// rethrown as a DMTransformerException.
			value = Double.parseDouble( s.getRuletext() );
		}
		catch (NumberFormatException e)
		{
			String msg = "TRNodeNumer init failed: cannot convert string value to number '"+s+"'";
			throw new DMTransformerException( msg );
		}
	}
	
	/**
	 * Nothing to set up here, because the value comes from init(Token) or the constructor.
	 */
	public void init( int column, Token s, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException
	{}

	@Override
	public TRNode oper( Deque <Object> stack, IDMRecord record ) throws DMTransformerException
	{
		return new TRNodeNumberDouble( this.value );
	}
	
	@Override
	public Object getValue()
	{
	    return value;
	}
	
	@Override
	public String toString() {
		return this.value.toString();
	}

}
