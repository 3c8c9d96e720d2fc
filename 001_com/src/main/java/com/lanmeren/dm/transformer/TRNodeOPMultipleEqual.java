/*
 * Implements `*=`. The left operand must be a variable node. Its current value is multiplied by
 * the right operand, the product is stored back into the variable with reflect called, and the
 * product node is returned. init must run before oper, because it records the column and the
 * shared variable map that the ownership check reads. A variable may only be changed by an
 * operator in the same column rule as the variable itself. The operands are converted to numbers
 * in the same way as in plain multiplication.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPMultipleEqual extends TRNode implements ITRNodeOP  {
	
	public TRNodeOPMultipleEqual() {
		this.nodeType = TYPE_OP_MULTIPLEEQUAL;
	}

	@Override
	public void init(Token s) {
	}
	
	@SuppressWarnings("unused")
	@Override
	public void init(int column, Token s, List<DMMetaColumn> columnMetaInput, 
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		// oper compares this column with the column of the variable found in mapVariable.
		this.column = column;
		this.mapVariable = mapVariable;
	}
	
	@Override
	public String toString() {
		return "*=";
	}
	
	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException {
		if (stack.size() < 2) {
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column + 1, stack.size());
			throw new DMTransformerException(msg);
		}
		
		String leftVariableName = "";
		TRNodeVariable leftVariable = null;
		// The left operand is not evaluated as a nested operator. Only a variable node is
		// accepted, so an expression on the left of `*=` is rejected at once.
		TRNode node1 = (TRNode) stack.pop();
		if (node1.nodeType != TYPE_VARIABLE) {// left variable
			String msg = "Transform Expression '" + node1.nodeName + "' runtime exception at column " + (column + 1) + ", unspport left operand data type in *= operator";
			throw new DMTransformerException(msg);
		}
		else {
			// The original variable node is kept here because node1 is reassigned below, and the
			// result must be written back through this reference.
			leftVariable = (TRNodeVariable)node1;
			leftVariableName = leftVariable.getName();
			
			// The node returned here is treated as a variable. Its name is looked up in the shared
			// map, and that entry must belong to this operator's column.
			node1 = node1.oper(stack, record);
			if (mapVariable.get(((TRNodeVariable)node1).getName()).column != column) {
				String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column + 1, "cannot assign value to different column rule's variable in *= operator!");
				throw new DMTransformerException(msg);
			}
		}
		
		TRNode node2 = (TRNode) stack.pop();
		// The right operand, unlike the left, may be a nested operator. It is reduced first and
		// consumes its own operands from the stack.
		if (node2 instanceof ITRNodeOP) {
			node2 = node2.oper(stack, record);
		}
		
		// After reduction, the right operand must be a number, function, column, string or
		// variable node.
		if (node2.nodeType != TYPE_NUMBER_LONG && node2.nodeType != TYPE_NUMBER_DOUBLE && node2.nodeType != TYPE_FUNCTION 
				&& node2.nodeType != TYPE_COLUMN && node2.nodeType != TYPE_STRING && node2.nodeType != TYPE_VARIABLE) {
			String message = "Transform Expression '" + node2.nodeName + "' runtime exception at column " + (column + 1) + ", unspport right operand data type in *= operator";
			throw new DMTransformerException(message);
		}
		
		
		// The variable's value node is swapped in as the left factor, while leftVariable still
		// refers to the variable itself.
		node1 = (TRNode)node1.getValue();// replace with real object for reflect
		if (node2.nodeType == TYPE_FUNCTION) {
			node2 = node2.oper(stack, record);
		}
		else if (node2.nodeType == TYPE_COLUMN) {
			node2 = node2.oper(stack, record);
		}
		else if (node2.nodeType == TYPE_VARIABLE) {
			node2 = (TRNode)node2.getValue();
		}
		
		Number n1 = null;
		Number n2 = null;
		try {
			n1 = (Number)node1.getValue();
		} catch (ClassCastException e) {
			// A string object node is parsed as a long, then as a double. Any other object leaves
			// the factor null, which the checks below report.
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
		try {
			n2 = (Number)node2.getValue();
		} catch (ClassCastException e) {
			if (node2 instanceof TRNodeObject) {// object
				if (node2.isString()) {
					try {
						n2 = node2.parseToLong();
					} catch (NumberFormatException e1) {
						n2 = node2.parseToDouble();
					}
				}
			}
			else {
				throw new DMTransformerException(e);
			}
		}
		// Each side has its own message, so the error shows which operand failed to produce a
		// number.
		if (n1 == null) {
			throw new DMTransformerException("left object is null");
		}
		if (n2 == null) {
			throw new DMTransformerException("right object is null");
		}
		
		// The stored value takes the promoted type. A variable holding 4L, after `*= 2.5`, holds
		// the double 10.0.
		if (n1 instanceof Double || n2 instanceof Double) {
			Double n = n1.doubleValue() * n2.doubleValue();
			TRNodeNumberDouble retnode = new TRNodeNumberDouble(n);
			// setValue comes first, so that reflect acts on the new product rather than the old
			// value.
			leftVariable.setValue(retnode);
			leftVariable.reflect();
			return retnode;
		}
		else {
			Long n = n1.longValue() * n2.longValue();
			TRNodeNumberLong retnode = new TRNodeNumberLong(n);
			leftVariable.setValue(retnode);
			leftVariable.reflect();
			return retnode;
		}
	}
}
