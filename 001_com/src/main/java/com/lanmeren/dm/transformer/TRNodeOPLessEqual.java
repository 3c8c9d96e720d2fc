/*
 * Evaluates a less-or-equal comparison on the postfix operand stack and returns a TRNodeBoolean.
 * oper pops the left operand first and then the right, and evaluates any operator node it pops so
 * that nested expressions take their own operands from the same stack. Each side is then reduced
 * to a raw value: functions and columns run against the record, variables give the node they hold,
 * and literals give their value. The kinds of the two raw values decide whether the comparison is
 * numeric, string, or done on the toString text.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

/** 
 *	Less or Equal Operator Class 
 */
public class TRNodeOPLessEqual extends TRNode implements ITRNodeOP {

	
	public TRNodeOPLessEqual(){
		super();
		this.nodeType = TYPE_OP_LESSEQUAL;  //<=
	}
	
	/**
	 * init operator object
	 */
	@Override public void init(Token s) {
		// do nothing
	}
	
	/**
	 * init operator object
	 */
	@Override public void init(int column,Token s, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool,Map<String,TRNodeObject> mapVariable) throws DMTransformerException{
		//do nothing
	}
	
	/**
	 * process operator
	 * @return the instance of TRNode, a boolean node
	 * @throws NullPointerException
	 */
	@Override public TRNode oper(Deque<Object> stack,IDMRecord record) throws DMTransformerException{

		// run operator
		if(stack.size() < 2){
			// The message reports column + 1 along with the operator name and the current stack
			// depth.
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column + 1, stack.size());
			throw new DMTransformerException(msg);
		}
		TRNode node1 = (TRNode)stack.pop();
		if(node1 instanceof ITRNodeOP)
			node1 = node1.oper(stack,record);
		TRNode node2 = (TRNode)stack.pop();
		if(node2 instanceof ITRNodeOP)
			node2 = node2.oper(stack,record);
		//match data type
	    Object n1=null,n2=null;
		if(node1.nodeType == TYPE_FUNCTION){
			n1 = node1.oper(stack,record);
		}else if(node1.nodeType == TYPE_COLUMN){		
			 n1 = node1.oper(stack,record);
			 // Only column text is coerced. Text that parses as a long becomes a Long, otherwise
			 // text that parses as a double becomes a Double, otherwise it stays a TRNodeObject:
			 // "42" gives 42L, "4.2" gives 4.2, and "abc" stays text.
			 if(((TRNodeObject)n1).isString()){
				String s =(String) ((TRNodeObject)n1).getValue();
				try{
					long nlong = Long.parseLong(s);
					n1 = nlong;
				}catch(NumberFormatException nfe1){
				    try{
				    	double ndouble = Double.parseDouble(s);
				    	n1 = ndouble;
				    }catch(NumberFormatException nfe2){
				    	//keep string
				    }
				}
			}
		}else if(node1.nodeType == TYPE_VARIABLE){
			// The variable holds a node rather than a raw value; the instanceof TRNode step below
			// unwraps it.
			n1 = (TRNode)node1.getValue();
		}else{
			n1 = node1.getValue();
		}
		
		if(node2.nodeType == TYPE_FUNCTION){
			n2 = node2.oper(stack,record);
		}else if(node2.nodeType == TYPE_COLUMN){
			n2 = node2.oper(stack,record);
			if(((TRNodeObject)n2).isString()){
				String s =(String) ((TRNodeObject)n2).getValue();
				try{
					long nlong = Long.parseLong(s);
					n2 = nlong;
				}catch(NumberFormatException nfe1){
				    try{
				    	double ndouble = Double.parseDouble(s);
				    	n2 = ndouble;
				    }catch(NumberFormatException nfe2){
				    	//keep string
				    }
				}
			}
		}else if(node2.nodeType == TYPE_VARIABLE){
			n2 = (TRNode)node2.getValue();
		}else{
			n2 = node2.getValue();
		}
		
		// Function results, variable contents and unparsed column objects all arrive here as nodes
		// and are reduced to their raw values.
		if(n1 instanceof TRNode){
			n1 = ((TRNode)n1).getValue();
		}
		if(n2 instanceof TRNode){
			n2 = ((TRNode)n2).getValue();
		}
	
		boolean b;
		
		// A numeric comparison happens when both sides are Long or Double values.
		if(n1 instanceof Double && n2 instanceof Double){
			b = (Double)n1 <= (Double)n2;
			TRNodeBoolean retnode = new TRNodeBoolean(b);
			return retnode;
		}
		if(n1 instanceof Long && n2 instanceof Long){
			b = (Long)n1 <= (Long)n2;
			TRNodeBoolean retnode = new TRNodeBoolean(b);
			return retnode;
		}
		if(n1 instanceof String && n2 instanceof String){
			b = (((String)n1).compareTo((String)n2)) <= 0;
			TRNodeBoolean retnode = new TRNodeBoolean(b);
			return retnode;
		}
		// A Long compared with a Double is compared as doubles: 3L against 2.5 tests 3.0 <= 2.5
		// and yields false.
		if((n1 instanceof Long || n1 instanceof Double) && (n2 instanceof Long || n2 instanceof Double)){
			b = ((Number)n1).doubleValue() <= ((Number)n2).doubleValue();
			TRNodeBoolean retnode = new TRNodeBoolean(b);
			return retnode;
		}
		// Any other pairing compares the toString() text; a
		// null value here throws NullPointerException.
		b = (n1.toString().compareTo(n2.toString())) <= 0;
		TRNodeBoolean retnode = new TRNodeBoolean(b);
		return retnode;
	}
}
