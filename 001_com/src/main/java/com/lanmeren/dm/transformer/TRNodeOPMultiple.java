/*
 * Evaluates a multiplication at runtime by popping two operand nodes from the shared expression
 * stack and returning a new number node. The left operand is popped first. Any operand that is
 * itself an operator is evaluated on the spot, and it consumes its own operands from the same
 * stack. Function and column nodes are evaluated, and variable nodes are replaced by the node they
 * hold. String values are parsed before multiplying. The product is a double node if either factor
 * is a Double, otherwise a long node.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPMultiple extends TRNode implements ITRNodeOP  {
	
	public TRNodeOPMultiple() {
		this.nodeType = TYPE_OP_MULTIPLE;
	}

	@Override
	public void init(Token s) {
	}
	
	@SuppressWarnings("unused")
	@Override
	public void init(int column, Token s, List<DMMetaColumn> columnMetaInput, 
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
	}

	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException {
		// The check only proves that two entries exist on entry, because a nested operator popped
		// below may take more. The message carries the node name, the 1-based column and the
		// actual stack size.
		if (stack.size() < 2) {
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column + 1, stack.size());
			throw new DMTransformerException(msg);
		}
		
		// The left operand is resolved before the right one is popped, so a nested left operator
		// takes its operands first and the right operand is whatever remains on top afterwards.
		TRNode node1 = (TRNode) stack.pop();
		if (node1 instanceof ITRNodeOP) {
			node1 = node1.oper(stack, record);
		}
		
		TRNode node2 = (TRNode) stack.pop();
		if (node2 instanceof ITRNodeOP) {
			node2 = node2.oper(stack, record);
		}
		
		// check nodes data type.
		if (node1.nodeType != TYPE_NUMBER_LONG && node1.nodeType != TYPE_NUMBER_DOUBLE && node1.nodeType != TYPE_FUNCTION 
				&& node1.nodeType != TYPE_COLUMN && node1.nodeType != TYPE_STRING && node1.nodeType != TYPE_VARIABLE) {
			// The left operand must be a number, function, column, string or variable node.
			// Operators were already reduced above, so any other kind ends here.
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column + 1, "unspport left operand data type");
			throw new DMTransformerException(msg);
		}
		if (node2.nodeType != TYPE_NUMBER_LONG && node2.nodeType != TYPE_NUMBER_DOUBLE && node2.nodeType != TYPE_FUNCTION 
				&& node2.nodeType != TYPE_COLUMN && node2.nodeType != TYPE_STRING && node2.nodeType != TYPE_VARIABLE) {
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column + 1, "unspport right operand data type");
			throw new DMTransformerException(msg);
		}
		
		// Only functions, columns and variables need resolving. Number and string nodes already
		// carry their value.
		if (node1.nodeType == TYPE_FUNCTION) {
			node1 = node1.oper(stack, record);
		}
		else if (node1.nodeType == TYPE_COLUMN) {
			node1 = node1.oper(stack, record);
		}
		else if (node1.nodeType == TYPE_VARIABLE) {
			node1 = (TRNode)node1.getValue();
		}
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
			// When the value is not a Number, only a string object node can still supply one: it
			// is parsed as a long, and if that fails, as a double. Any other object node leaves
			// the factor null.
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
		// A null value, or an object node that is not a string, reaches this point with a null
		// factor and ends in NullPointerException.
		if (n1 == null || n2 == null) {
			throw new NullPointerException();
		}
		
		// One Double is enough to promote the result. For example, "3" * 2.5 parses "3" to 3L and
		// gives 7.5.
		if (n1 instanceof Double || n2 instanceof Double) {
			Double n = n1.doubleValue() * n2.doubleValue();
			TRNodeNumberDouble retnode = new TRNodeNumberDouble(n);
			return retnode;
		}
		else {
			// With two integral factors, 3 * 4 gives 12L. Java long multiplication wraps on
			// overflow.
			Long n = n1.longValue() * n2.longValue();
			TRNodeNumberLong retnode = new TRNodeNumberLong(n);
			return retnode;
		}
	}

}
