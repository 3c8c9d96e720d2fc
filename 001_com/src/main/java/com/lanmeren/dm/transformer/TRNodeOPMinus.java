/*
 * Evaluates binary subtraction on the postfix operand stack and returns a number node. oper pops
 * the left operand and then the right, evaluating nested operators first, and it rejects any node
 * type other than long, double, function, column, string or variable. Functions and columns run
 * against the record, and variables give the node they hold. Each resulting value is read as a
 * Number, and string text is parsed first as a long and then as a double. The result is a Double
 * node when either side is a Double, and a Long node otherwise.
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
 *	Minus Operator Class
 */
public class TRNodeOPMinus extends TRNode implements ITRNodeOP {
		
	public TRNodeOPMinus(){
		super();
		this.nodeType = TYPE_OP_MINUS;  //-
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
	 * @return the instance of TRNode, a long or double number node
	 * @throws NullPointerException, NumberFormatException
	 */
	@Override public TRNode oper(Deque<Object> stack,IDMRecord record) throws DMTransformerException{
		
		// run operator
		if(stack.size() < 2){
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
		if(node1.nodeType != TYPE_NUMBER_LONG && node1.nodeType != TYPE_NUMBER_DOUBLE
				&& node1.nodeType != TYPE_FUNCTION &&  node1.nodeType != TYPE_COLUMN
				 && node1.nodeType != TYPE_STRING  && node1.nodeType != TYPE_VARIABLE){
			// These type checks run before any function or column is evaluated, so an unsupported
			// operand fails without reading the record.
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column + 1, "unspport left operand data type");
			throw new DMTransformerException(msg);
		}
		if(node2.nodeType != TYPE_NUMBER_LONG && node2.nodeType != TYPE_NUMBER_DOUBLE
				&& node2.nodeType != TYPE_FUNCTION &&  node2.nodeType != TYPE_COLUMN
				   && node2.nodeType != TYPE_STRING && node2.nodeType != TYPE_VARIABLE){
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column + 1, "unspport right operand data type");
			throw new DMTransformerException(msg);
		}
	
		if(node1.nodeType == TYPE_FUNCTION){
			node1 = node1.oper(stack,record);
		}else if(node1.nodeType == TYPE_COLUMN){
			   node1 = node1.oper(stack,record);
		}else if(node1.nodeType == TYPE_VARIABLE){
			node1 = (TRNode)node1.getValue();
		}
		
		if(node2.nodeType == TYPE_FUNCTION){
			node2 = node2.oper(stack,record);
		}else if(node2.nodeType == TYPE_COLUMN){
			node2 = node2.oper(stack,record);
		}else if(node2.nodeType == TYPE_VARIABLE){
			node2 = (TRNode)node2.getValue();
		}
		
		Number n1 = null,n2=null;
		try{
			// A value that is not a Number raises ClassCastException. Only string text inside a
			// TRNodeObject is recovered, by parsing, and any exception from parseToDouble
			// propagates.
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
				// A node that is not a TRNodeObject and holds a non-number is wrapped in
				// DMTransformerException.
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
		// A null value, or a TRNodeObject holding a value that is neither a Number nor a string,
		// leaves n1 or n2 null and ends here.
		if(n1== null || n2 == null ){
				throw new NullPointerException();
		}
		if(n1 instanceof Double || n2 instanceof Double){			
			// Example: "5" parses to 5L, and 5L - 2.5 gives Double 2.5.
			Double n = new Double(n1.doubleValue() - n2.doubleValue()); 
			TRNodeNumberDouble retnode = new TRNodeNumberDouble(n);
			return retnode;
		}else{
			// When both sides are integral, 7 - 3 gives Long 4; overflow wraps as Java long
			// arithmetic does.
			Long n = new Long(n1.longValue() - n2.longValue()); 
			TRNodeNumberLong retnode = new TRNodeNumberLong(n);
			return retnode;
		}
	}
}
