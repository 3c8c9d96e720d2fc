/*
 * Evaluates `!=` and returns a boolean node. It pops the left and then the right operand, reducing
 * nested operators first. Each side is then turned into a plain value: functions and columns are
 * evaluated, a variable is read through the node it holds, and object-node wrappers are removed.
 * The two values are then compared by their runtime types. No state from init is used.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPNotEqual extends TRNode implements ITRNodeOP  {
	
	public TRNodeOPNotEqual() {
		this.nodeType = TYPE_OP_NOTEQUAL;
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
			// The result of oper is kept as a node here. If it is an object node, its wrapper is
			// stripped further down.
			n1 = node1.oper(stack, record);
		}
		else if (node1.nodeType == TYPE_COLUMN) {
			n1 = node1.oper(stack, record);
		}
		else if (node1.nodeType == TYPE_VARIABLE) {
			// A variable holds a node, not a raw value, so two getValue calls are needed to reach
			// the value itself.
			n1 = ((TRNode)node1.getValue()).getValue();
		}
		else {
			n1 = node1.getValue();
		}
		
		if (node2.nodeType == TYPE_FUNCTION) {
			n2 = node2.oper(stack, record);
		}
		else if (node2.nodeType == TYPE_COLUMN) {
			n2 = node2.oper(stack, record);
		}
		else if (node2.nodeType == TYPE_VARIABLE) {
			n2 = ((TRNode)node2.getValue()).getValue();
		}
		else {
			n2 = node2.getValue();
		}
        
		// Unwrapping here lets column and function results enter the typed comparisons below as
		// raw Long, Double, String or Boolean values.
		if (n1 instanceof TRNodeObject) {
			n1 = ((TRNodeObject)n1).getValue();
		}
		if (n2 instanceof TRNodeObject) {
			n2 = ((TRNodeObject)n2).getValue();
		}
		
        boolean b;
        
        // Same-type pairs and a Long against a Double compare by value. Other mixed types fall
        // through to string forms.
        if (n1 instanceof Double && n2 instanceof Double) {
        	// This uses primitive comparison, so NaN against NaN counts as different and 0.0
        	// against -0.0 does not.
        	b = ((Double)n1).doubleValue() != ((Double)n2).doubleValue();
        	TRNodeBoolean retnode = new TRNodeBoolean(b);
        	return retnode;
        }
        else if (n1 instanceof Long && n2 instanceof Long) {
        	b = ((Long)n1).longValue() != ((Long)n2).longValue();
        	TRNodeBoolean retnode = new TRNodeBoolean(b);
        	return retnode;
        }
        else if (n1 instanceof String && n2 instanceof String) {
        	b = ! ((String)n1).equals((String)n2);
        	TRNodeBoolean retnode = new TRNodeBoolean(b);
        	return retnode;
        }
        else if (n1 instanceof Boolean && n2 instanceof Boolean) {
        	b = ((Boolean)n1).booleanValue() != ((Boolean)n2).booleanValue();
        	TRNodeBoolean retnode = new TRNodeBoolean(b);
        	return retnode;
        }
        else if ((n1 instanceof Long || n1 instanceof Double) && (n2 instanceof Long || n2 instanceof Double)) {
        	// For example, 3L against 3.0 becomes 3.0 against 3.0, so the result is false.
        	b = ((Number)n1).doubleValue() != ((Number)n2).doubleValue();
        	TRNodeBoolean retnode = new TRNodeBoolean(b);
        	return retnode;
        }
        else {
        	// otherwise compare the string forms
        	b = ! n1.toString().equals(n2.toString());
        	TRNodeBoolean retnode = new TRNodeBoolean(b);
        	return retnode;
        }
	}
}
