/*
 * Implements subtract-assign on a variable during postfix expression evaluation. init must run
 * before oper, because it supplies the column and the variable map that oper uses to confirm the
 * variable belongs to the same column rule. oper pops the variable and then the right operand,
 * reduces both to Numbers and subtracts. It stores the resulting number node back into the
 * variable and returns that same node. A left operand that is not a variable is rejected.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPMinusEqual extends TRNode implements ITRNodeOP {

	
	public TRNodeOPMinusEqual(){
		super();
		super.nodeType = TYPE_OP_MINUSEQUAL; //-=
		super.nodeName = "-=";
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
		if(stack.size() < 2){
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column + 1, stack.size());
			throw new DMTransformerException(msg);
		}
		String leftVariableName ="";
	    TRNodeVariable leftVariable = null;
		TRNode node1 = (TRNode)stack.pop();
		if(node1.nodeType==TYPE_VARIABLE){
			leftVariable = (TRNodeVariable)node1;
			leftVariableName = leftVariable.getName();
			// The result of the variable's oper is cast to TRNodeVariable below, so it must be a
			// variable node whose name is a key in mapVariable.
			node1 = node1.oper(stack, record);
			// A rule may modify only variables whose recorded column matches its own column.
			if(mapVariable.get(((TRNodeVariable)node1).getName()).column!= column){
				String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column + 1, "cannot assign value to different column rule's variable in -= operator!");
				throw new DMTransformerException(msg);
			}
			TRNode node2 = (TRNode)stack.pop();
			// The right side may be a whole subexpression; evaluating it here takes its operands
			// from the stack.
			if(node2 instanceof ITRNodeOP)
				node2 = node2.oper(stack,record);
			
			//match data type
			if(node1.nodeType != TYPE_NUMBER_LONG && node1.nodeType != TYPE_NUMBER_DOUBLE
					&& node1.nodeType != TYPE_FUNCTION &&  node1.nodeType != TYPE_COLUMN
					 && node1.nodeType != TYPE_STRING  && node1.nodeType != TYPE_VARIABLE){
				String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column + 1, "unspport left operand data type");
				throw new DMTransformerException(msg);
			}
			if(node2.nodeType != TYPE_NUMBER_LONG && node2.nodeType != TYPE_NUMBER_DOUBLE
						&& node2.nodeType != TYPE_FUNCTION &&  node2.nodeType != TYPE_COLUMN
						&&  node2.nodeType != TYPE_STRING && node2.nodeType != TYPE_VARIABLE){
				String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column + 1, "unspport right operand data type");
				throw new DMTransformerException(msg);
			}
			
		    // The variable node holds its current value as a node, and that node becomes the left
		    // operand.
		    node1 = (TRNode)node1.getValue();
			
		    if(node2.nodeType == TYPE_FUNCTION){
				node2 = node2.oper(stack,record);
			}else if(node2.nodeType == TYPE_COLUMN){
				  node2 = node2.oper(stack,record);
			}else if(node2.nodeType == TYPE_VARIABLE){
				node2 = (TRNode)node2.getValue();
			}	
		    
		    Number n1 = null,n2=null;
			try{
				// String text held in a TRNodeObject is parsed as a long, or failing that as a
				// double. A non-string TRNodeObject value leaves n1 null.
				n1 = (Number)node1.getValue();
			}catch(ClassCastException ce){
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
			try{
				n2 = (Number)node2.getValue();
			}catch(ClassCastException ce){
				if(node2 instanceof TRNodeObject){
					if(node2.isString()){
						try{
							n2 = node2.parseToLong();
						}catch(NumberFormatException lnfe1){
							n2 = node2.parseToDouble();
						}
					}
				}else{
					throw new DMTransformerException(ce);
				}
			}
			// Null here means the value was null, or was a TRNodeObject value that is neither a
			// number nor a string.
			if(n1==null){
				throw new DMTransformerException("left object is null");
			}
			if(n2==null){
				throw new DMTransformerException("right object is null");
			}
			if(n1 instanceof Double || n2 instanceof Double){			
				Double n = new Double(n1.doubleValue() - n2.doubleValue()); 
				TRNodeNumberDouble retnode = new TRNodeNumberDouble(n);
				// The result is stored before reflect() is called, and the returned node is the
				// one the variable now holds. Example: x holding 10 with x -= "2.5" stores and
				// returns Double 7.5.
				leftVariable.setValue(retnode);
				leftVariable.reflect();
				return retnode;
			}else{
				Long n = new Long(n1.longValue() - n2.longValue()); 
				TRNodeNumberLong retnode = new TRNodeNumberLong(n);
				leftVariable.setValue(retnode);
				leftVariable.reflect();
				return retnode;
			}
		}else{	
			String msg = "Transform Expression " + "'" + node1.nodeName + "'" + " runtime exception at column " + (column+1) + ", unspport left operand data type in -= operator"; 
			throw new DMTransformerException(msg);
		}
	}
	
	@Override public String toString(){
		return "-=";
	}
}
