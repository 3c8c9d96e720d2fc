/*
 * Implements remainder-assign on a variable during postfix expression evaluation. init supplies
 * the column and the variable map, and oper needs both to check that the variable was declared by
 * the same column rule. oper pops the variable, then the right operand, which it evaluates if it
 * is itself an operator. It reduces both sides to Numbers, computes the remainder, stores the
 * result node into the variable and returns it. A left operand that is not a variable raises an
 * error.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPModEqual extends TRNode implements ITRNodeOP {

	
	public TRNodeOPModEqual(){
		super();
		super.nodeType = TYPE_OP_MODEQUAL;  //%=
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
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column + 1,  stack.size());
			throw new DMTransformerException(msg);
		}
		String leftVariableName ="";
		TRNodeVariable leftVariable = null;
		TRNode node1 = (TRNode)stack.pop();
		if(node1.nodeType==TYPE_VARIABLE){		
			leftVariable = (TRNodeVariable)node1;
			leftVariableName = leftVariable.getName();
			// The result is cast to TRNodeVariable for the map lookup, so the variable's oper must
			// return a variable node.
			node1 = node1.oper(stack, record);
			// Writing to a variable owned by another column rule is rejected before the right
			// operand is popped.
			if(mapVariable.get(((TRNodeVariable)node1).getName()).column!= column){
				String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column + 1, "cannot assign value to different column rule's variable in %= operator!");
				throw new DMTransformerException(msg);
			}
			TRNode node2 = (TRNode)stack.pop();
			if(node2 instanceof ITRNodeOP)
				node2 = node2.oper(stack,record);
			
			//match data type
			 if(node2.nodeType != TYPE_NUMBER_LONG && node2.nodeType != TYPE_NUMBER_DOUBLE
				&& node2.nodeType != TYPE_FUNCTION &&  node2.nodeType != TYPE_COLUMN
				&&  node2.nodeType != TYPE_STRING && node2.nodeType != TYPE_VARIABLE){
				String msg = "Transform Expression " + "'" + node2.nodeName + "'" + " runtime exception at column " + (column+1) + ", unspport right operand data type in %= operator"; 
				throw new DMTransformerException(msg);
			}
			 // The variable holds its current value as a node, and that node becomes the dividend.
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
				// String text in a TRNodeObject is parsed, first as a long and then as a double.
				// Other non-numbers either leave n1 null or are wrapped in DMTransformerException.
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
			if(n1==null){
				throw new DMTransformerException("left object is null");
			}
			if(n2==null){
				throw new DMTransformerException("right object is null");
			}
			//match data type
			if(n1 instanceof Double ||n2 instanceof Double){			
				// The remainder is computed in double precision and read back from its text;
				// with x = 7.5, x %= 2 stores 1.5.
				double f = n1.doubleValue() % n2.doubleValue();
				Double n = Double.parseDouble(String.valueOf(f));
				TRNodeNumberDouble retnode = new TRNodeNumberDouble(n);
				// The stored node is the same node that is returned, and reflect() is called only
				// after setValue.
				leftVariable.setValue(retnode);
				leftVariable.reflect();
				return retnode;
			}else{
				// When both sides are integral, x = 17 with x %= 5 stores and returns Long 2. A
				// zero divisor throws ArithmeticException before anything is stored.
				Long n = new Long(n1.longValue() % n2.longValue()); 
				TRNodeNumberLong retnode = new TRNodeNumberLong(n);
				leftVariable.setValue(retnode);
				leftVariable.reflect();
				return retnode;
			}		
		}else{		
			String msg = "Transform Expression " + "'" + node1.nodeName + "'" + " runtime exception at column " + (column+1) + ", unspport left operand data type in %= operator"; 
			throw new DMTransformerException(msg);
		}
	
	}
	
	@Override public String toString(){
		return "%=";
	}
}
