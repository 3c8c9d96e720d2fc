/*
 * Evaluates a greater-or-equal test on the two top stack operands and returns a boolean node.
 * Operands are popped left first, and any operator among them is evaluated recursively against the
 * same stack. Column text is parsed as a long, or else as a double, so that numeric columns
 * compare as numbers. Variables yield the raw value of the node they hold. The pair is compared
 * numerically when both are Long or Double, with String.compareTo when both are strings, and by
 * string form otherwise.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPGreaterEqual extends TRNode implements ITRNodeOP {

	public TRNodeOPGreaterEqual() {
		nodeType = TYPE_OP_GREATEREQUAL;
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
		// Two entries must be on the stack; the message shows the one-based column and the stack
		// size.
		if (stack.size() < 2) {
			String msg = Messages.getString(
					"Error.Transform.ExpressionRuntimeStack", nodeName,
					column + 1, stack.size());
			throw new DMTransformerException(msg);
		}
		// Because an operator operand takes its own operands from the stack, the left
		// sub-expression is complete before the right operand is popped.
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

		if (node1.nodeType == TYPE_FUNCTION) {
			// Function results are not parsed from text. They are only unwrapped to their raw
			// value further down.
			n1 = node1.oper(stack, record);
		} else if (node1.nodeType == TYPE_COLUMN) {
			// The column result is cast to TRNodeObject. Text "7" becomes long 7, "7.5" becomes
			// double 7.5, and text that parses as neither keeps the node, which is unwrapped to
			// its string below.
			n1 = node1.oper(stack, record);
			if (((TRNodeObject) n1).isString()) {
				String s = ((String) ((TRNodeObject) n1).getValue());
				try {
					long nlong = Long.parseLong(s);
					n1 = Long.valueOf(nlong);
				} catch (NumberFormatException nefl) {
					try {
						double ndouble = Double.parseDouble(s);
						n1 = Double.valueOf(ndouble);
					} catch (NumberFormatException nefd) {
						// unhandled
					}
				}
			}
		} else if (node1.nodeType == TYPE_VARIABLE) {
			// The variable holds a node, and its getValue gives the raw value.
			n1 = ((TRNode) node1.getValue()).getValue();
		} else {
			n1 = node1.getValue();
		}

		if (node2.nodeType == TYPE_FUNCTION) {
			n2 = node2.oper(stack, record);
		} else if (node2.nodeType == TYPE_COLUMN) {
			n2 = node2.oper(stack, record);
			if (((TRNodeObject) n2).isString()) {
				String s = ((String) ((TRNodeObject) n2).getValue());
				try {
					long nlong = Long.parseLong(s);
					n2 = Long.valueOf(nlong);
				} catch (NumberFormatException nefl) {
					try {
						double ndouble = Double.parseDouble(s);
						n2 = Double.valueOf(ndouble);
					} catch (NumberFormatException nefd) {
						// unhandled
					}
				}
			}
		} else if (node2.nodeType == TYPE_VARIABLE) {
			n2 = ((TRNode) node2.getValue()).getValue();
		} else {
			n2 = node2.getValue();
		}

		// Function results and unparsed column nodes are reduced to raw values here.
		if (n1 instanceof TRNode) {
			n1 = ((TRNode) n1).getValue();
		}
		if (n2 instanceof TRNode) {
			n2 = ((TRNode) n2).getValue();
		}

		// Numeric comparison happens when each side is a Double or a Long.
		if ((n1 instanceof Double) && (n2 instanceof Double)) {
			boolean b = (((Double) n1).doubleValue() >= ((Double) n2)
					.doubleValue());
			TRNodeBoolean retnode = new TRNodeBoolean(Boolean.valueOf(b));
			return retnode;
		}

		if ((n1 instanceof Long) && (n2 instanceof Long)) {
			boolean b = (((Long) n1).longValue() >= ((Long) n2).longValue());
			TRNodeBoolean retnode = new TRNodeBoolean(Boolean.valueOf(b));
			return retnode;
		}
		
		// Example: long 3 against double 3.0 compares 3.0 >= 3.0, giving true.
		if ((n1 instanceof Long || n1 instanceof Double)
				&& (n2 instanceof Long || n2 instanceof Double)) {
			boolean b = (((Number) n1).doubleValue() >= ((Number) n2)
					.doubleValue());
			TRNodeBoolean retnode = new TRNodeBoolean(Boolean.valueOf(b));
			return retnode;
		}

		if ((n1 instanceof String) && (n2 instanceof String)) {
			// Lexicographic order applies, so "abc" >= "abd" is false and equal strings give true.
			boolean b = ((String) n1).compareTo((String) n2) >= 0;
			TRNodeBoolean retnode = new TRNodeBoolean(Boolean.valueOf(b));
			return retnode;
		}

		// Any other pair is compared lexicographically by toString.
		boolean b = n1.toString().compareTo(n2.toString()) >= 0;
		// Example: Boolean false against text "false" prints the same on both sides, so compareTo
		// gives 0 and the result is true.
		TRNodeBoolean retnode = new TRNodeBoolean(Boolean.valueOf(b));
		return retnode;
	}
}
