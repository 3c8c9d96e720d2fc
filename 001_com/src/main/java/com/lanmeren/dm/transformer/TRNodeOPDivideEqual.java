/*
 * Evaluates the divide-and-assign operator. The left operand popped from the stack must be a
 * variable that belongs to this operator's column rule. The right operand is reduced to a Number
 * the same way as a division operand, and the quotient is stored back into the variable and also
 * returned. init keeps the column and variable map that oper uses for the ownership check, so init
 * has to run before oper. An operand that is left null ends evaluation with
 * DMTransformerException.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPDivideEqual extends TRNode implements ITRNodeOP {

	public TRNodeOPDivideEqual() {
		nodeType = TYPE_OP_DIVIDEEQUAL;
	}

	@Override
	public void init(Token s) {
	}

	@Override
	public void init(int column, Token s, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		// oper compares the variable's owning column with this stored column, using the stored
		// map.
		this.column = column;
		this.mapVariable = mapVariable;
	}

	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord record)
			throws DMTransformerException {
		if (stack.size() < 2) {
			String msg = Messages.getString(
					"Error.Transform.ExpressionRuntimeStack", nodeName,
					column + 1, stack.size());
			throw new DMTransformerException(msg);
		}
		TRNode retnode = null;
		String leftVariableName = "";
		TRNodeVariable leftVariable = null;
		TRNode node1 = (TRNode) stack.pop();
		// Only a variable can be the target. Its node is kept so that the quotient can be set on
		// it and reflected at the end.
		if (node1.nodeType == TYPE_VARIABLE) {
			leftVariable = (TRNodeVariable) node1;
			leftVariableName = leftVariable.getName();
			node1 = node1.oper(stack, record);

			// check if going to assign a value to a different
			// column rule's variable
			if (mapVariable.get(((TRNodeVariable) node1).getName()).column != column) {
				String msg = Messages.getString(
						"Error.Transform.ExpressionRuntime", nodeName,
						column + 1,
						"cannot assign value to different column rule's variable in /= operator!");
				throw new DMTransformerException(msg);
			}
		} else {
			String msg = "Transform Expression '" + node1.nodeName
					+ "' runtime exception at column " + (column + 1)
					+ ", unspport left operand data type in /= operator";
			throw new DMTransformerException(msg);
		}

		// The right operand is popped only after the left variable has passed the check. An
		// operator here is evaluated first and takes its own operands from the stack.
		TRNode node2 = (TRNode) stack.pop();
		if (node2 instanceof ITRNodeOP) {
			node2 = node2.oper(stack, record);
		}

		if (!(node2.nodeType == TYPE_NUMBER_LONG
				|| node2.nodeType == TYPE_NUMBER_DOUBLE
				|| node2.nodeType == TYPE_FUNCTION
				|| node2.nodeType == TYPE_COLUMN
				|| node2.nodeType == TYPE_STRING || node2.nodeType == TYPE_VARIABLE)) {
			String msg = "Transform Expression '" + node2.nodeName
					+ "' runtime exception at column " + (column + 1)
					+ ", unspport right operand data type in /= operator";
			throw new DMTransformerException(msg);
		}
		// The variable's value is the number node it holds, and the getValue call below reads the
		// current Number from that node.
		node1 = (TRNode) node1.getValue();

		if (node2.nodeType == TYPE_FUNCTION) {
			node2 = node2.oper(stack, record);
		} else if (node2.nodeType == TYPE_COLUMN) {
			node2 = node2.oper(stack, record);
		} else if (node2.nodeType == TYPE_VARIABLE) {
			node2 = (TRNode) node2.getValue();
		}

		Number n1 = null;
		Number n2 = null;
		// Text held by a TRNodeObject is parsed as a long, or as a double if parseToLong throws
		// NumberFormatException. A non-Number value from any other node type is wrapped in
		// DMTransformerException.
		try {
			n1 = (Number) node1.getValue();
		} catch (ClassCastException ex) {
			if (node1 instanceof TRNodeObject) {
				if (node1.isString()) {
					try {
						n1 = node1.parseToLong();
					} catch (NumberFormatException nefl) {
						n1 = node1.parseToDouble();
					}
				}
			} else {
				throw new DMTransformerException(ex);
			}
		}

		try {
			n2 = (Number) node2.getValue();
		} catch (ClassCastException ex) {
			if (node2 instanceof TRNodeObject) {
				if (node2.isString()) {
					try {
						n2 = node2.parseToLong();
					} catch (NumberFormatException nefl) {
						n2 = node2.parseToDouble();
					}
				}
			} else {
				throw new DMTransformerException(ex);
			}
		}

		// A non-text TRNodeObject leaves its Number null, and that case is reported here before
		// any division is attempted.
		if (n1 == null) {
			throw new DMTransformerException("left object is null");
		}
		if (n2 == null) {
			throw new DMTransformerException("right object is null");
		}
		// Example: a variable holding long 9 divided by 2 stores and returns long 4, while 9
		// divided by 2.0 stores double 4.5. In both branches the new node is set on the variable
		// before reflect is called.
		if ((n1 instanceof Double) || (n2 instanceof Double)) {
			Double n = new Double(n1.doubleValue() / n2.doubleValue());
			TRNodeNumberDouble d = new TRNodeNumberDouble(n);
			retnode = d;
			leftVariable.setValue(retnode);
			leftVariable.reflect();
		} else {
			Long n = new Long(n1.longValue() / n2.longValue());
			TRNodeNumberLong l = new TRNodeNumberLong(n);
			retnode = l;
			leftVariable.setValue(retnode);
			leftVariable.reflect();
		}
		return retnode;
	}

	@Override
	public String toString() {
		return "/=";
	}
}
