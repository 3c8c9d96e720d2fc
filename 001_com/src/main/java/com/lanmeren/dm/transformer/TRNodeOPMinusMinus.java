/*
 * Implements decrement on a variable during postfix expression evaluation. It pops a single node,
 * which must be a variable, subtracts one from the variable's current value, writes the result
 * back and returns it. Only one stack entry is required. The value is read as a Number, or else
 * string text is parsed first as a long and then as a double.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPMinusMinus extends TRNode implements ITRNodeOP {
	
	public TRNodeOPMinusMinus(){
		super();
		this.nodeType = TYPE_OP_MINUSMINUS; // -- 
		this.nodeName = "--";
	}
			
	/**
	 * init operator object
	 */
	@Override public void init(Token s) {
		// do nothing
	}
	
	/**
	 * init operator object
	 * keeps the column and the variable map.
	 */
	@Override public void init(int column,Token s, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool,Map<String,TRNodeObject> mapVariable) throws DMTransformerException{
		this.column = column;
		this.mapVariable = mapVariable;
	}
	
	/**
	 * process operator
	 * @return the instance of TRNode, a long or double number node
	 * @throws NullPointerException
	 */
	@Override public TRNode oper(Deque<Object> stack,IDMRecord record) throws DMTransformerException{
		// run operator
		if(stack.size() < 1){
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column + 1,  stack.size());
			throw new DMTransformerException(msg);
		}
		String leftVariableName ="";
	    TRNodeVariable leftVariable = null;
		TRNode node1 = (TRNode)stack.pop();
		if(node1.nodeType==TYPE_VARIABLE){
			leftVariable = (TRNodeVariable)node1;
			leftVariableName = leftVariable.getName();
			node1 = node1.oper(stack, record);
			// The variable's oper result holds the variable's value as a node, and that inner node
			// is the one decremented.
			node1 = (TRNode)node1.getValue();
			
			Number n1 = null,n2=null;
			try{
				n1 = (Number)node1.getValue();
			}catch(ClassCastException ce){
				// String text in a TRNodeObject is recovered by parsing; any other non-number in a
				// TRNodeObject leaves n1 null.
				if(node1 instanceof TRNodeObject){
					if(node1.isString()){
						try{
							n1 = node1.parseToLong();
						}catch(NumberFormatException lnfe1){
							n1 = node1.parseToDouble();
						}
					}
				}else{
					throw new DMTransformerException(ce);
				}
			}
			// Null covers both a null value and a TRNodeObject value that is neither a number nor
			// a string; both are reported as an unsupported left operand.
			if(n1==null){
				String msg = "Transform Expression " + "'" + node1.nodeName + "'" + " runtime exception at column " + (column+1) + ", unspport left operand data type in -- operator"; 
				throw new DMTransformerException(msg);
			}
			//match data type
			if(n1 instanceof Double){			
				n2 = new Long(1);
				Double n = new Double(n1.doubleValue() - n2.doubleValue()); 
				TRNodeNumberDouble retnode = new TRNodeNumberDouble(n);
				// The new value is stored before reflect() and is also returned, so the expression
				// evaluates to the decremented value.
				leftVariable.setValue(retnode);
				leftVariable.reflect();
				return retnode;
			}else{
				n2 = new Long(1);
				Long n = new Long(n1.longValue() - n2.longValue()); 
				TRNodeNumberLong retnode = new TRNodeNumberLong(n);
				leftVariable.setValue(retnode);
				leftVariable.reflect();
				return retnode;
			}
		}else{
			String msg = "Transform Expression " + "'" + node1.nodeName + "'" + " runtime exception at column " + (column+1) + ", unspport left operand data type in -- operator"; 
			throw new DMTransformerException(msg);
		}
	}
	
	@Override public String toString(){
		return "--";
	}
}
