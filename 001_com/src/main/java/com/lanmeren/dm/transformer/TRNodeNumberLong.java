/*
 * Constant long literal node. Init parses the token text into value, and oper returns a new node
 * holding the same value, so each evaluation gets its own node.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeNumberLong extends TRNode
{
	/**
	 * Stays 0 when the node is built without a value and never initialised.
	 */
	public Long value = new Long( 0 );
	
	public TRNodeNumberLong()
	{
		nodeType = TYPE_NUMBER_LONG; // long number node
	}
	
	public TRNodeNumberLong( Integer n )
	{
		nodeType = TYPE_NUMBER_LONG; // long number node
		// Widens the int to a long, so 7 becomes 7L.
		value = new Long( n.intValue() );
	}
	
	public TRNodeNumberLong( Long n )
	{
		nodeType = TYPE_NUMBER_LONG; // long number node
		value = n;
	}
	
	@Override
	public void init( Token s ) throws DMTransformerException
	{
		try
		{
			// Only whole numbers within long range parse. "2.5", or a value beyond Long.MAX_VALUE,
			// is rethrown as a DMTransformerException.
			value = Long.parseLong( s.getRuletext() );
		}
		catch (NumberFormatException e)
		{
			String msg = "TRNodeNumer init failed: cannot convert string value to number '"+s+"'";
			throw new DMTransformerException( msg );
		}
	}
	
	/**
	 * Nothing to set up here, because the value comes from init(Token) or a constructor.
	 */
	public void init( int column, Token s, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException
	{}

	@Override
	public TRNode oper( Deque <Object> stack, IDMRecord record ) throws DMTransformerException
	{
		return new TRNodeNumberLong( this.value );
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
