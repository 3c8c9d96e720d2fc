/*
 * Assignment operator (:=) on the evaluation stack. The first popped entry must be a variable, and
 * the second is evaluated and its value stored in that variable. reflect is then called on the
 * variable, and the value is returned wrapped in a TRNodeObject.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPAssignEqual extends TRNode implements ITRNodeOP
{
	public TRNodeOPAssignEqual()
	{
		nodeType = TYPE_OP_ASSIGNEQUAL; // assignment operator node
	}
	
	public void init( Token s )
	{}
	
	public void init( int column, Token s, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool, Map<String,TRNodeObject> mapVariable ) throws DMTransformerException
	{
		this.column = column;
		this.mapVariable = mapVariable;
	}
	
	public TRNode oper( Deque <Object> stack, IDMRecord record ) throws DMTransformerException
	{
		if ( stack.size() < 2 )
		{
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack",nodeName, (column+1),stack.size());
			throw new DMTransformerException( msg );
		}
		TRNode node1 = (TRNode)stack.pop();
    if( node1 instanceof TRNodeVariable )
    {
      // A variable with no entry in the shared map is first given an empty-string node, and the
      // column check below reads that map entry.
      if( mapVariable.get( ((TRNodeVariable)node1).getName() ) == null )
      {
        TRNodeObject defaultValue = new TRNodeObject( "" );
        ((TRNodeVariable)node1).setValue( defaultValue );
      }
      
      // A variable may be assigned only by the rule of the column that owns it, compared against
      // the column set in init.
      if( mapVariable.get( ((TRNodeVariable)node1).getName() ).column != column )
      {
        String msg = Messages.getString("Error.Transform.ExpressionRuntime",nodeName, (column+1),"cannot assign value to different column rule's variable in := operate !");
  			throw new DMTransformerException( msg );
      }
    }
    else
    {
      String msg = Messages.getString("Error.Transform.ExpressionRuntime",nodeName, (column+1),"the left operand must be a varaible");
			throw new DMTransformerException( msg );
    }
    
		// The right operand is popped after the variable. An operator here is evaluated first and
		// takes its own operands from the stack.
		TRNode node2 = (TRNode)stack.pop();
    if( node2 instanceof ITRNodeOP )			node2 = node2.oper( stack, record );
   
		
   Object n2 = null;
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
		
    ((TRNodeVariable)node1).setValue( n2 );
    ((TRNodeVariable)node1).reflect();
    // The assigned value is also the expression's result, so an assignment can feed an enclosing
    // operator.
    return new TRNodeObject( n2 );
		
	}
}
