/*
 * Evaluates `||` with short-circuiting and returns a boolean node. The left operand is popped,
 * reduced if it is a nested operator, and turned into a truth value. A Boolean counts as itself, a
 * Long counts as true when it is non-zero, and an object node counts only if it wraps a Boolean.
 * Any other value, including a Double, is rejected with an exception. The right operand is
 * evaluated under the same rules only when the left one is false.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPOr extends TRNode implements ITRNodeOP  {
	
	public TRNodeOPOr() {
		this.nodeType = TYPE_OP_OR;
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
		if (stack.size() < 2) {
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column + 1, stack.size());
			throw new DMTransformerException(msg);
		}
		
		// The left operand must be popped and judged before the right one, because the
		// short-circuit decides whether the right operand is evaluated at all.
		TRNode node1 = (TRNode) stack.pop();
		if (node1 instanceof ITRNodeOP) {
			node1 = node1.oper(stack, record);
		}
		
		Object n1 = null;
		Object n2 = null;
		if (node1.nodeType == TYPE_FUNCTION) {
			n1 = node1.oper(stack, record);
		}
		else if (node1.nodeType == TYPE_COLUMN) {
			n1 = node1.oper(stack, record);
		}
		else {
			n1 = node1.getValue();
		}
		
		
		boolean b = false;
		if (n1 instanceof Boolean) {
			// For example, a left value of 5L counts as true and returns at once, while 0L falls
			// through to the right operand.
			b = (Boolean) n1;
		}
		else if (n1 instanceof Long) {
			b = (Long)n1 != 0;
		}
		else if (n1 instanceof TRNodeObject && ((TRNodeObject)n1).getValue() instanceof Boolean) {
			b = (Boolean) ((TRNodeObject)n1).getValue();
		}
		else {
			String msg = "Unspport left data type for || operator: '" + n1.toString() + "'";
			throw new DMTransformerException(msg);
		}
		
		// The right operand is taken off the stack with its own operands but never evaluated, so
		// nothing it would compute runs. The empty check guards the pop.
		if (b) {// first is true, don't cal second parameter
			TRNodeBoolean retnode = new TRNodeBoolean(b);
			if ( ! stack.isEmpty()) {
				TRNodeOPAnd.skipOperand(stack);
			}
        	return retnode;
		}
		
		// if first false, calculate second parameter
		TRNode node2 = (TRNode) stack.pop();
		if (node2 instanceof ITRNodeOP) {
			node2 = node2.oper(stack, record);
		}
		
		if (node2.nodeType == TYPE_FUNCTION) {
			n2 = node2.oper(stack, record);
		}
		else if (node2.nodeType == TYPE_COLUMN) {
			n2 = node2.oper(stack, record);
		}
		else {
			n2 = node2.getValue();
		}
		
		// check node's data type
		if (n2 instanceof Boolean) {
			// b is always false here, so the result equals the right value. For example, 0L || 5L
			// gives true.
			b = b || (Boolean) n2;
		}
		else if (n2 instanceof Long) {
			b = b || ((Long)n2).longValue() != 0;
		}
		else if (n2 instanceof TRNodeObject && ((TRNodeObject)n2).getValue() instanceof Boolean) {
			Boolean n2o = (Boolean) ((TRNodeObject)n2).getValue();
			b = b || n2o;
		}
		else {
			String msg = "Unspport right data type for || operator: '" + n2.toString() + "'";
			throw new DMTransformerException(msg);
		}
		
		TRNodeBoolean retnode = new TRNodeBoolean(b);
        return retnode;
	}
}
