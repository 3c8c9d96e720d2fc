/*
 * Evaluates a division node from a stack-based transform expression and returns the quotient as a
 * new number node. oper pops the left operand first and then the right operand from the shared
 * stack. Any operand that is itself an operator, function or column is evaluated against the same
 * stack and record, and a variable is replaced by the node it holds. Both values are then reduced
 * to Numbers, with text parsed as a long, or as a double when that fails. The result is a double
 * node if either side is a Double, and a long node otherwise.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPDivide extends TRNode implements ITRNodeOP {

	public TRNodeOPDivide() {
		nodeType = TYPE_OP_DIVIDE;
	}

	@Override
	public void init(Token s) {
	}

	@Override
	public void init(int column, Token s, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
	}

	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord record)
			throws DMTransformerException {
		// At least two entries must be on the stack; the message reports the one-based column and
		// the actual stack size.
		if (stack.size() < 2) {
			String msg = Messages.getString(
					"Error.Transform.ExpressionRuntimeStack", nodeName,
					column + 1, stack.size());
			throw new DMTransformerException(msg);
		}
		TRNode retnode = null;
		// The left operand must be on top. An operator operand is evaluated here and takes its own
		// operands from the stack before the right operand is popped.
		TRNode node1 = (TRNode) stack.pop();
		if (node1 instanceof ITRNodeOP) {
			node1 = node1.oper(stack, record);
		}
		TRNode node2 = (TRNode) stack.pop();
		if (node2 instanceof ITRNodeOP) {
			node2 = node2.oper(stack, record);
		}

		// reject operand node types that cannot be divided
		if (!(node1.nodeType == TYPE_NUMBER_LONG
				|| node1.nodeType == TYPE_NUMBER_DOUBLE
				|| node1.nodeType == TYPE_FUNCTION
				|| node1.nodeType == TYPE_COLUMN
				|| node1.nodeType == TYPE_STRING || node1.nodeType == TYPE_VARIABLE)) {
			String msg = Messages.getString(
					"Error.Transform.ExpressionRuntime", nodeName, column + 1,
					"unspport left operand data type");
			throw new DMTransformerException(msg);
		}

		if (!(node2.nodeType == TYPE_NUMBER_LONG
				|| node2.nodeType == TYPE_NUMBER_DOUBLE
				|| node2.nodeType == TYPE_FUNCTION
				|| node2.nodeType == TYPE_COLUMN
				|| node2.nodeType == TYPE_STRING || node2.nodeType == TYPE_VARIABLE)) {
			String msg = Messages.getString(
					"Error.Transform.ExpressionRuntime", nodeName, column + 1,
					"unspport right operand data type");
			throw new DMTransformerException(msg);
		}

		// Functions and columns are evaluated only after both operands have been popped and
		// type-checked.
		if (node1.nodeType == TYPE_FUNCTION) {
			node1 = node1.oper(stack, record);
		} else if (node1.nodeType == TYPE_COLUMN) {
			node1 = node1.oper(stack, record);
		} else if (node1.nodeType == TYPE_VARIABLE) {
			node1 = (TRNode) node1.getValue();
		}

		if (node2.nodeType == TYPE_FUNCTION) {
			node2 = node2.oper(stack, record);
		} else if (node2.nodeType == TYPE_COLUMN) {
			node2 = node2.oper(stack, record);
		} else if (node2.nodeType == TYPE_VARIABLE) {
			node2 = (TRNode) node2.getValue();
		}

		Number n1 = null;
		Number n2 = null;
		
			try {
				// A value that is not a Number raises ClassCastException. A text TRNodeObject is
				// then parsed with parseToLong, falling back to parseToDouble on
				// NumberFormatException, and a non-text TRNodeObject leaves n1 null.
				n1 = (Number) node1.getValue();
			} catch (ClassCastException ex) {
				if (node1 instanceof TRNodeObject) {
					if (node1.isString()) {
						try {
							n1 = node1.parseToLong();
						}
						catch (NumberFormatException nefl) {
							n1 = node1.parseToDouble();
						}
					}
				} else {
					// Any other node whose value is not a Number stops evaluation with the cast
					// error wrapped in DMTransformerException.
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
					}
					catch (NumberFormatException nefl) {
						n2 = node2.parseToDouble();
					}
				}
			} else {
				throw new DMTransformerException(ex);
			}
		}
		
		if ((n1 != null) && (n2 != null)) {
			// Example: longs 7 and 2 give long 3, because long division truncates, while 7 and 2.0
			// give double 3.5. A long divisor of 0 makes the division throw ArithmeticException,
			// and a double divisor of 0 gives an infinite or NaN result.
			if ((n1 instanceof Double) || (n2 instanceof Double)) {
				Double n = new Double(n1.doubleValue() / n2.doubleValue());
				TRNodeNumberDouble d = new TRNodeNumberDouble(n);
				retnode = d;
			} else {
				Long n = new Long(n1.longValue() / n2.longValue());
				TRNodeNumberLong l = new TRNodeNumberLong(n);
				retnode = l;
			}
		} else {
			// Reached when either operand could not be reduced to a Number, such as a non-text
			// TRNodeObject.
			throw new NullPointerException();
		}
		return retnode;
	}
}
