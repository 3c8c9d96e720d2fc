package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Logical AND with short-circuit. Each operand may be a Boolean, a Long (non-zero is true) or a
 * TRNodeObject holding a Boolean; any other type fails.
 */
public class TRNodeOPAnd extends TRNode implements ITRNodeOP
{
	public TRNodeOPAnd()
	{
		nodeType = TYPE_OP_AND; // logical and operator node
	}
	
	@Override
	public void init( Token s )
	{}
	
	public void init( int column, Token s, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool, Map<String,TRNodeObject> mapVariable ) throws DMTransformerException
	{}
	
	public TRNode oper( Deque <Object> stack, IDMRecord record ) throws DMTransformerException
	{
		if ( stack.size() < 2 )
		{
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack",nodeName, (column+1),stack.size());
			throw new DMTransformerException( msg );
		}
		TRNode node1 = (TRNode)stack.pop();
		if ( node1 instanceof ITRNodeOP )
			node1 = node1.oper( stack, record );
		
		Object n1=null, n2=null;
		if ( node1.nodeType == TYPE_FUNCTION )
		{
			// Function and column nodes evaluate to a TRNodeObject, which the Boolean-in-object
			// branch below unwraps.
			n1 = node1.oper( stack, record );
		}
		else if ( node1.nodeType == TYPE_COLUMN )
		{
			n1 = node1.oper( stack, record );
		}
		else
		{
			n1 = node1.getValue();
		}
		boolean b = false;
		if ( n1 instanceof Boolean )
		{
			b = (boolean) n1;
		}
		else if ( n1 instanceof Long )
		{
			// 0L is false and any other Long is true. A Double is rejected.
			b = ((Long)n1).longValue() != 0L;
		}
    else if( n1 instanceof TRNodeObject && (((TRNodeObject)n1).getValue() instanceof Boolean) )
    {
      b = (boolean) ((TRNodeObject)n1).getValue();
    }
		else
		{
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "unspport left operand data type");
			throw new DMTransformerException( msg );
		}
		// When the left side is false, the right operand is taken off the stack together with its
		// own operands but is not evaluated, so a function or column on the right does not run.
		if ( !b ) // A && B, if A is false, skip to calculate B
		{
			TRNodeBoolean retnode = new TRNodeBoolean( b );
			// if node1 exists, node2 should also exist
			// but here we still need to check (just in case), otherwise there would be NPE
			if( !stack.isEmpty() )
				skipOperand( stack );
			return retnode;
		}
		else
		{
			// Reached only when the left side is true, so the result equals the right operand's
			// truth value.
			TRNode node2 = (TRNode)stack.pop();
			if ( node2 instanceof ITRNodeOP )
				node2 = node2.oper( stack, record );
			if ( node2.nodeType == TYPE_FUNCTION )
			{
				n2 = node2.oper( stack, record );
			}
			else if ( node2.nodeType == TYPE_COLUMN )
			{
				n2 = node2.oper( stack, record );
			}
			else
			{
				n2 = node2.getValue();
			}
			if ( n2 instanceof Boolean )
			{
				b = b && (boolean)n2;
			}
			else if ( n2 instanceof Long )
			{
				b = b && ((Long)n2).longValue()!=0L;
			}
      else if( n2 instanceof TRNodeObject && (((TRNodeObject)n2).getValue() instanceof Boolean) )
      {
        Boolean n2o = (boolean) ((TRNodeObject)n2).getValue();
        b = b && n2o;
      }
			else
			{
				String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "unspport right operand data type");
				throw new DMTransformerException( msg );
			}
			TRNodeBoolean retnode = new TRNodeBoolean( b );
			return retnode;
		}
	}

	/**
	 * Takes one operand off the stack with the operands it holds, without evaluating it: two for
	 * an operator, one for a prefix ++ or --, and a postfix ++ or -- for a variable.
	 */
	static void skipOperand( Deque<Object> stack )
	{
		TRNode node = (TRNode)stack.poll();
		if ( node instanceof TRNodeVariable )
		{
			if ( stack.peek() instanceof TRNodeOPPlusPlus || stack.peek() instanceof TRNodeOPMinusMinus )
				stack.pop();
		}
		else if ( node instanceof TRNodeOPPlusPlus || node instanceof TRNodeOPMinusMinus )
			skipOperand( stack );
		else if ( node instanceof ITRNodeOP )
		{
			skipOperand( stack );
			skipOperand( stack );
		}
	}
}
