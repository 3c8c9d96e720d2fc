/*
 * Implements `++` on a variable node. It pops a single operand, which must be a variable, reads
 * the variable's current value and adds one. The new value is stored back into the variable,
 * reflect is called, and the new value node is also returned. init records the column used in
 * error messages.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPPlusPlus extends TRNode implements ITRNodeOP  {
	
	public TRNodeOPPlusPlus() {
		this.nodeType = TYPE_OP_PLUSPLUS;
		this.nodeName = "++";
	}

	@Override
	public void init(Token s) {
	}
	
	@SuppressWarnings("unused")
	@Override
	public void init(int column, Token s, List<DMMetaColumn> columnMetaInput, 
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		this.column = column;
		this.mapVariable = mapVariable;
	}
	
	@Override
	public String toString() {
		return "++";
	}
	
	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException {
		// Only one stack entry is needed because `++` has a single operand.
		if (stack.size() < 1) {
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column + 1, stack.size());
			throw new DMTransformerException(msg);
		}
		
		String leftVariableName = "";
		TRNodeVariable leftVariable = null;
		TRNode node1 = (TRNode) stack.pop();
		if (node1.nodeType != TYPE_VARIABLE) {// left variable
			String msg = "Transform Expression '" + node1.nodeName + "' runtime exception at column " + (column + 1) + ", unspport left operand data type in ++ operator";
			throw new DMTransformerException(msg);
		}
		else {
			leftVariable = (TRNodeVariable)node1;
			leftVariableName = leftVariable.getName();
			
			// The node returned here supplies, through getValue, the value node that holds the
			// number.
			node1 = node1.oper(stack, record);
		}
		
		node1 = (TRNode)node1.getValue();// replace with real object for reflect
		
		Number n1 = null;
		Number n2 = null;
		// A string value is parsed: "7" becomes 7L. A non-string object node leaves n1 null, and
		// the increment then throws DMTransformerException.
		try {
			n1 = (Number)node1.getValue();
		} catch (ClassCastException e) {
			if (node1 instanceof TRNodeObject) {// object
				if (node1.isString()) {
					try {
						n1 = node1.parseToLong();
					} catch (NumberFormatException e1) {
						n1 = node1.parseToDouble();
					}
				}
			}
			else {
				throw new DMTransformerException(e);
			}
		}

		if (n1 == null) {
			String msg = "Transform Expression '" + node1.nodeName + "' runtime exception at column " + (column + 1) + ", unsupported operand data type in ++ operator";
			throw new DMTransformerException(msg);
		}

		// A Double stays a Double, so 2.5 becomes 3.5. Any other Number goes through longValue, so
		// 7L becomes 8L and a fractional non-Double value is truncated first. Long.MAX_VALUE wraps
		// to Long.MIN_VALUE.
		if (n1 instanceof Double) {
			n2 = 1L;
			Double n = n1.doubleValue() + n2.doubleValue();
			TRNodeNumberDouble retnode = new TRNodeNumberDouble(n);
			// The variable is updated before reflect, so reflect works with the incremented value.
			leftVariable.setValue(retnode);
			leftVariable.reflect();
			return retnode;
		}
		else {
			n2 = 1L;
			Long n = n1.longValue() + n2.longValue();
			TRNodeNumberLong retnode = new TRNodeNumberLong(n);
			leftVariable.setValue(retnode);
			leftVariable.reflect();
			return retnode;
		}
	}
}
