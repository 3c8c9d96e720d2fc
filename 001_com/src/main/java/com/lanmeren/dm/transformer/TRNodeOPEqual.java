/*
 * Evaluates an equality test on the two top stack operands and returns a boolean node. The left
 * operand is popped first. Operator operands are evaluated recursively, functions and columns are
 * evaluated against the record, and any other node gives its value directly. Values of the same
 * type compare by value, a Long with a Double compares numerically, and any other pair compares by
 * its string form.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPEqual extends TRNode implements ITRNodeOP {

	public TRNodeOPEqual() {
		nodeType = TYPE_OP_EQUAL;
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
		// Two operands must be on the stack; the message gives the one-based column and the
		// current size.
		if (stack.size() < 2) {
			String msg = Messages.getString(
					"Error.Transform.ExpressionRuntimeStack", nodeName,
					column + 1, stack.size());
			throw new DMTransformerException(msg);
		}
		
		// An operator operand takes its own operands from the stack, so the left sub-expression is
		// fully evaluated before the right operand is popped.
		TRNode node1 = (TRNode) stack.pop();
		if (node1 instanceof ITRNodeOP) {
			node1 = node1.oper(stack, record);
		}
		TRNode node2 = (TRNode) stack.pop();
		if (node2 instanceof ITRNodeOP) {
			node2 = node2.oper(stack, record);
		}

		Object n1 = null;
		Object n2 = null;

		// Function and column evaluation returns result nodes, which the unwrap step below reduces
		// to raw values.
		if (node1.nodeType == TYPE_FUNCTION) {
			n1 = node1.oper(stack, record);
		} else if (node1.nodeType == TYPE_COLUMN) {
			n1 = node1.oper(stack, record);
		} else {
			n1 = node1.getValue();
		}

		if (node2.nodeType == TYPE_FUNCTION) {
			n2 = node2.oper(stack, record);
		} else if (node2.nodeType == TYPE_COLUMN) {
			n2 = node2.oper(stack, record);
		} else {
			n2 = node2.getValue();
		}

		// Unwraps one level so that the raw values are compared, also the number node that a
		// variable holds.
		if (n1 instanceof TRNode) {
			n1 = ((TRNode) n1).getValue();
		}
		if (n2 instanceof TRNode) {
			n2 = ((TRNode) n2).getValue();
		}

		// Values compare directly when both have the same type. A Long and a Double are compared
		// numerically further below.
		if ((n1 instanceof Double) && (n2 instanceof Double)) {
			boolean b = ((Double) n1).doubleValue() == ((Double) n2)
					.doubleValue();
			TRNodeBoolean retnode = new TRNodeBoolean(Boolean.valueOf(b));
			return retnode;
		}
		if ((n1 instanceof Long) && (n2 instanceof Long)) {
			boolean b = ((Long) n1).longValue() == ((Long) n2).longValue();
			TRNodeBoolean retnode = new TRNodeBoolean(Boolean.valueOf(b));
			return retnode;
		}

		if ((n1 instanceof String) && (n2 instanceof String)) {
			boolean b = ((String) n1).equals((String) n2);
			TRNodeBoolean retnode = new TRNodeBoolean(Boolean.valueOf(b));
			return retnode;
		}
		if ((n1 instanceof Boolean) && (n2 instanceof Boolean)) {
			boolean b = (((Boolean) n1).booleanValue() == ((Boolean) n2)
					.booleanValue());
			TRNodeBoolean retnode = new TRNodeBoolean(Boolean.valueOf(b));
			return retnode;
		}

		// Example: long 2 and double 2.0 fail the same-type checks above and reach here, where 2.0
		// == 2.0 gives true.
		if ((n1 instanceof Long || n1 instanceof Double)
				&& (n2 instanceof Long || n2 instanceof Double)) {
			boolean b = ((Number) n1).doubleValue() == ((Number) n2)
					.doubleValue();
			TRNodeBoolean retnode = new TRNodeBoolean(Boolean.valueOf(b));
			return retnode;
		}

		// Other mixed types fall back to text.
		boolean b = n1.toString().equals(n2.toString());
		// With the string fallback, text "2" equals long 2 because both print as "2". A null value
		// on either side makes toString throw NullPointerException.
		TRNodeBoolean retnode = new TRNodeBoolean(Boolean.valueOf(b));
		return retnode;
	}
}
