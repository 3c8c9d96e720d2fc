/*
 * Evaluates binary remainder on the postfix operand stack and returns a number node. oper pops the
 * left operand and then the right, evaluating nested operators first, and rejects unsupported node
 * types. It runs functions and columns against the record and unwraps variables to the node they
 * hold. Each value is read as a Number, or string text is parsed first as a long and then as a
 * double. A Double on either side gives a Double remainder; otherwise the remainder is a Long.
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
 *	Mod Operator Class
 */
public class TRNodeOPMod extends TRNode implements ITRNodeOP {

	public TRNodeOPMod(){
		super();
		this.nodeType = 13;  //%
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
	 * @return the instance of TRNode, a double node if either operand is a double, otherwise a long node.
	 * @throws NullPointerException, NumberFormatException
	 */
	@Override public TRNode oper(Deque<Object> stack,IDMRecord record) throws DMTransformerException{
		// run operator
		if(stack.size() < 2){
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column + 1,  stack.size());
			throw new DMTransformerException(msg);
		}
		TRNode node1 = (TRNode)stack.pop();
		// A nested operator is evaluated before the right operand is popped, so it takes its own
		// operands from the same stack first.
		if(node1 instanceof ITRNodeOP)
			node1 = node1.oper(stack,record);
		TRNode node2 = (TRNode)stack.pop();
		if(node2 instanceof ITRNodeOP)
			node2 = node2.oper(stack,record);
		//match data type
		if(node1.nodeType != TYPE_NUMBER_LONG && node1.nodeType != TYPE_NUMBER_DOUBLE
				&& node1.nodeType != TYPE_FUNCTION &&  node1.nodeType != TYPE_COLUMN
				 && node1.nodeType != TYPE_STRING && node1.nodeType != TYPE_VARIABLE){
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column + 1, "unspport left operand data type");
			throw new DMTransformerException(msg);
		}
		if(node2.nodeType != TYPE_NUMBER_LONG && node2.nodeType != TYPE_NUMBER_DOUBLE
				&& node2.nodeType != TYPE_FUNCTION &&  node2.nodeType != TYPE_COLUMN
				   && node2.nodeType != TYPE_STRING && node2.nodeType != TYPE_VARIABLE){
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column + 1, "unspport right operand data type");
			throw new DMTransformerException(msg);
		}
		
		// The type checks above run first, so functions and columns are evaluated only when both
		// operand kinds are accepted.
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
			// A string value raises ClassCastException and is parsed instead. A non-string
			// TRNodeObject value leaves n1 null, and any other kind of node is wrapped in
			// DMTransformerException.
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
		// Null means the value was null or could not be read as a number.
		if(n1==null || n2==null){
			throw new NullPointerException();
		}
		if(n1 instanceof Double ||n2 instanceof Double){			
			// With a Double on either side, the remainder is computed in double precision and
			// then read back through its decimal text; 7.5 % 2 gives 1.5. A zero
			// divisor yields NaN.
			double f = n1.doubleValue() % n2.doubleValue();
			Double n = Double.parseDouble(String.valueOf(f));
			TRNodeNumberDouble retnode = new TRNodeNumberDouble(n);
			return retnode;
		}else{
			// A long remainder keeps the sign of the dividend: -7 % 3 gives -2 and 7 % -3 gives 1.
			// A zero divisor throws ArithmeticException.
			Long n = new Long(n1.longValue() % n2.longValue()); 
			TRNodeNumberLong retnode = new TRNodeNumberLong(n);
			return retnode;
		}			
		
	}
}
