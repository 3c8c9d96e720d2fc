/*
 * Binary addition operator on the evaluation stack. oper pops two operands and evaluates any that
 * are operators themselves. Function and column nodes are run, and variables give up their value.
 * Both values are then turned into numbers, and the result is a long node, or a double node if
 * either side is a double.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPAdd extends TRNode implements ITRNodeOP
{
	public TRNodeOPAdd()
	{
		nodeType = TYPE_OP_ADD; // add operator node
	}
	
	public void init( Token s )
	{}
	
	public void init( int column, Token s, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool, Map<String,TRNodeObject> mapVariable ) throws DMTransformerException
	{
		this.mapVariable = mapVariable;
	}
	
	public TRNode oper( Deque <Object> stack, IDMRecord record ) throws DMTransformerException
	{
		// One stack entry is needed per operand, so fewer than two means a malformed expression.
		if ( stack.size() < 2 )
		{
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack",nodeName, (column+1),stack.size());
			throw new DMTransformerException( msg );
		}
		// The messages call this first pop the left operand. An operator found here is evaluated
		// recursively, which takes its own operands from the same stack.
		TRNode node1 = (TRNode)stack.pop();
		if ( node1 instanceof ITRNodeOP )
			node1 = node1.oper( stack, record );
		// Popped only after node1 is resolved, so node1's own operands are already off the stack.
		TRNode node2 = (TRNode)stack.pop();
		if ( node2 instanceof ITRNodeOP )
			node2 = node2.oper( stack, record );
		// accepted operands: long, double, function, column, string, variable
		if ( node1.nodeType != TYPE_NUMBER_LONG 
				&& node1.nodeType != TYPE_NUMBER_DOUBLE 
				&& node1.nodeType != TYPE_FUNCTION 
				&& node1.nodeType != TYPE_COLUMN 
				&& node1.nodeType != TYPE_STRING
        && node1.nodeType != TYPE_VARIABLE)
		{
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "unspport left operand data type");
			throw new DMTransformerException( msg );
		}
		if ( node2.nodeType != TYPE_NUMBER_LONG 
				&& node2.nodeType != TYPE_NUMBER_DOUBLE 
				&& node2.nodeType != TYPE_FUNCTION 
				&& node2.nodeType != TYPE_COLUMN 
				&& node2.nodeType != TYPE_STRING
        && node2.nodeType != TYPE_VARIABLE )
			
		{
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "unspport right operand data type");
			throw new DMTransformerException( msg );
		}
		
		if ( node1.nodeType == TYPE_FUNCTION )
		{
			node1 = node1.oper( stack, record );
		}
		else if ( node1.nodeType == TYPE_COLUMN )
		{
			node1 = node1.oper( stack, record );
		}
    else if ( node1.nodeType == TYPE_VARIABLE )
		{
			// The variable's value is cast to TRNode, so what it stores must be a node.
			node1 =(TRNode) node1.getValue();
		}

		if ( node2.nodeType == TYPE_FUNCTION )
		{
			node2 = node2.oper( stack, record );
		}
		else if ( node2.nodeType == TYPE_COLUMN )
		{
			node2 = node2.oper( stack, record );
		}
    else if ( node2.nodeType == TYPE_VARIABLE )
		{
			node2 =(TRNode) node2.getValue();
		}

		
		Number n1 = null;
		Number n2 = null;
		
		try
		{
			// A value that is not a Number falls to the catch. There, text in a TRNodeObject is
			// parsed first as a long and then as a double, so "12" gives 12L and "1.5" gives 1.5.
			n1 = (Number)node1.getValue();
		}
		catch( ClassCastException e )
		{
			if ( node1 instanceof TRNodeObject )
			{
				if ( node1.isString() )
				{
					try
					{
						n1 = node1.parseToLong();
					}
					catch ( NumberFormatException e1 )
					{
						n1 = node1.parseToDouble();
					}
					
				}
			}
			else
			{
				throw new DMTransformerException( e );
			}
		}
		
		try
		{
			n2 = (Number)node2.getValue();
		}
		catch( ClassCastException e )
		{
			if ( node2 instanceof TRNodeObject )
			{
				if ( node2.isString() )
				{
					try
					{
						n2 = node2.parseToLong();
					}
					catch ( NumberFormatException e1 )
					{
						n2 = node2.parseToDouble();
					}
					
				}
			}
			else
			{
				throw new DMTransformerException( e );
			}
		}
		// Reached when a value is null, or is a TRNodeObject holding a value that is neither a
		// Number nor text.
		if ( n1 == null || n2 == null )
		{
			throw new NullPointerException();
		}
	
		// Double wins: 2L + 1.5 gives a double node of 3.5, while 2L + 3L stays a long node of 5.
		// Long addition wraps on overflow, as Java arithmetic does.
		if ( n1 instanceof Double || n2 instanceof Double )
		{
			Double n = n1.doubleValue() + n2.doubleValue();
			TRNodeNumberDouble retnode = new TRNodeNumberDouble( n );
			return retnode;
		}
		else
		{
			Long n = n1.longValue() + n2.longValue();
			TRNodeNumberLong retnode = new TRNodeNumberLong( n );
			return retnode;
		}
	}
}
