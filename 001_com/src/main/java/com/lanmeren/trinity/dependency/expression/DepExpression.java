/*
 * Evaluates a pre-parsed dependency rule, given as an array of DepNode tokens, to a boolean
 * against a DepObject, and records a readable explanation of that evaluation. build stores the
 * nodes and lets each one prepare itself, and setDependencyObject supplies the object handed to
 * the nodes when they execute. execute then walks the nodes left to right with an operator stack
 * and a data stack. Operand nodes push their own values, a pending comparison runs as soon as its
 * right operand arrives, and and/or short-circuit on the left operand. Operators still pending at
 * the end are applied by eval, and parenthesised blocks are evaluated recursively by executeBlock
 * on fresh stacks.
 */
package com.lanmeren.trinity.dependency.expression;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.parser.DepParser;

import java.util.EmptyStackException;
import java.util.Stack;

public class DepExpression {
	/**
	 * When true, building, each executed node, stack tops and NOT steps are printed to standard
	 * output.
	 */
	public boolean bDebug = false;

	/**
	 * Passed to every operand node's execute. It stays null until setDependencyObject is called.
	 */
	protected DepObject depobj = null;

	/**
	 * Token sequence set by build. execute reads nodes.length, so build must run before execute or
	 * the call fails with a NullPointerException.
	 */
	protected DepNode nodes[] = null;

	/**
	 * Cleared at the start of each execute call, so it describes the latest evaluation.
	 */
	protected StringBuilder sbExplain = new StringBuilder();

	public DepExpression() {
	}

	public void setDebug(boolean b) {
		bDebug = b;
	}

	/**
	 * Keeps the given array itself and calls build on each node in order. The field is replaced
	 * before the loop, so a DepParseException from a later node still leaves nodes pointing at the
	 * new array.
	 */
	public void build(DepNode n[]) throws DepParseException {
		nodes = n;
		for (DepNode node : n) {
			if (bDebug)
				System.out.println("Build: " + node.toString());
			node.build();
		}
	}

	/**
	 * Only stored here. The object is read when nodes execute.
	 */
	public void setDependencyObject(DepObject dport) {
		depobj = dport;
	}

	/**
	 * Returns the text from the latest execute. An early and/or return leaves only the part
	 * evaluated up to that point.
	 */
	public String getExplain() {
		return sbExplain.toString();
	}

	/**
	 * Returns the rule's truth value, or throws DepExecuteException when an operand is missing or
	 * of the wrong type, or when the final value is not a Boolean. Example for "x > 5" with a
	 * keyword node pushing Long 7: x pushes 7, ">" waits on the operator stack, the number node
	 * pushes Long 5 and finds ">" pending, so evalGREATER pops 5 and then 7 and pushes true, which
	 * is returned.
	 */
	public boolean execute() throws DepExecuteException {
		if (bDebug)
			System.out.println("Execute dependency rule");
		sbExplain.setLength(0);

		// Both stacks are local to the call, so only sbExplain and the block results stored on
		// nodes carry over between executions.
		Stack<String> stackOP = new Stack<String>();
		Stack<Object> stackData = new Stack<Object>();

		DepNode node = null;
		int n = 0;

		// evaluate
		while (n < nodes.length) {
			node = nodes[n++];

			if (bDebug)
				System.out.println("Execute NODE=" + node.toString());

			// A block is evaluated on its own stacks and contributes a single Boolean here,
			// written as "(...):result" in the explanation.
			if (node.getType() == DepNode.NODE_TYPE_BLOCK) {
				sbExplain.append("(");
				boolean b = executeBlock(node.getNodes());
				// The result is stored on the node and then read back, so the pushed value and the
				// explanation both use the node's stored value.
				node.setBlockResult(b);
				stackData.push(new Boolean(node.getBlockResult()));
				sbExplain.append("):" + node.getBlockResult());
				// check not operator
				if (!stackOP.empty() && DepParser.isNotOperator(stackOP.peek())
						&& (stackData.peek() instanceof java.lang.Boolean)) {
					// A NOT waiting before the block applies to the block's result at once, so a
					// "!" before a block that yields true leaves false.
					stackOP.pop();
					evalNOT(stackData);
				}
			} else if (node.getType() == DepNode.NODE_TYPE_LOGICAL) {
				// and, or and ! are all pushed as text below. The left operand is only peeked, so
				// it stays on the stack for eval to combine with the right operand.
				if (node.isOpAND()) {
					sbExplain.append(node.getExpain() + " ");
					Object obj = stackData.peek();
					// check type
					if (obj instanceof Boolean) {
						// Short-circuit: a false left operand ends the whole evaluation with false
						// and skips all remaining nodes.
						if (!((Boolean) obj).booleanValue())
							return false;
					} else
						throw new DepExecuteException(
								"Left operand in AND is not a boolean value.");
				} else if (node.isOpOR()) {
					Object obj = stackData.peek();
					// check type
					if (obj instanceof Boolean) {
						// A true left operand likewise ends the whole evaluation with true.
						if (((Boolean) obj).booleanValue())
							return true;
					} else
						throw new DepExecuteException(
								"Left operand in OR is not a boolean value.");
				} else if (node.isOpNOT())
					sbExplain.append("!");
				// For "!" nothing is evaluated yet. It is resolved once a later operand,
				// comparison or block leaves a Boolean on top, or else by eval.
				stackOP.push(node.getText());
			} else if (node.getType() == DepNode.NODE_TYPE_LOGICALOPERATOR) {
				// Operator nodes only record their text. The comparison runs when a later operand
				// node finds it on top and DepParser classes it as a logical operator.
				sbExplain.append(node.getExpain() + " ");
				stackOP.push(node.getText());
			} else if (node.getType() == DepNode.NODE_TYPE_KEYWORD) {
				// The node pushes its own value onto stackData, using depobj as it needs.
				node.execute(stackData, depobj);
				if (bDebug)
					System.out.println("Stack[" + stackData.size() + "]="
							+ stackData.peek());
				sbExplain.append(node.getExpain() + " ");
				// A pending comparison takes this value as its right operand and the value pushed
				// before it as its left, leaving one Boolean.
				if (!stackOP.empty() && DepParser.isLogicalOperator(stackOP.peek())) {
					evalLogicalOperator(stackOP.pop(), stackData);
				}
				// Trace for "! x = 5" with x pushing Long 5: after x the top is a Long, so the "!"
				// is skipped. After 5 the "=" yields true, and only then is the "!" applied,
				// leaving false.
				if (!stackOP.empty() && DepParser.isNotOperator(stackOP.peek())
						&& (stackData.peek() instanceof java.lang.Boolean)) {
					stackOP.pop();
					evalNOT(stackData);
				}
			} else if (node.getType() == DepNode.NODE_TYPE_FUNCTION) {
				// Function nodes are handled exactly like keywords, including the explanation
				// text.
				node.execute(stackData, depobj);
				if (bDebug)
					System.out.println("Stack[" + stackData.size() + "]="
							+ stackData.peek());
				sbExplain.append(node.getExpain() + " ");
				if (!stackOP.empty() && DepParser.isLogicalOperator(stackOP.peek())) {
					evalLogicalOperator(stackOP.pop(), stackData);
				}
				if (!stackOP.empty() && DepParser.isNotOperator(stackOP.peek())
						&& (stackData.peek() instanceof java.lang.Boolean)) {
					stackOP.pop();
					evalNOT(stackData);
				}
			} else if (node.getType() == DepNode.NODE_TYPE_OPERATOR) {
				stackOP.push(node.getText());
			} else if (node.getType() == DepNode.NODE_TYPE_NUMBER) {
				// Unlike keywords and functions, numbers and strings add nothing to the
				// explanation.
				node.execute(stackData, depobj);
				if (bDebug)
					System.out.println("Stack[" + stackData.size() + "]="
							+ stackData.peek());
				// Numbers and strings resolve a pending comparison, then a pending NOT on its result.
				if (!stackOP.empty() && DepParser.isLogicalOperator(stackOP.peek())) {
					evalLogicalOperator(stackOP.pop(), stackData);
				}
				if (!stackOP.empty() && DepParser.isNotOperator(stackOP.peek())
						&& (stackData.peek() instanceof java.lang.Boolean)) {
					stackOP.pop();
					evalNOT(stackData);
				}
			} else if (node.getType() == DepNode.NODE_TYPE_STRING) {
				node.execute(stackData, depobj);
				if (bDebug)
					System.out.println("Stack[" + stackData.size() + "]="
							+ stackData.peek());
				if (!stackOP.empty() && DepParser.isLogicalOperator(stackOP.peek())) {
					evalLogicalOperator(stackOP.pop(), stackData);
				}
				if (!stackOP.empty() && DepParser.isNotOperator(stackOP.peek())
						&& (stackData.peek() instanceof java.lang.Boolean)) {
					stackOP.pop();
					evalNOT(stackData);
				}
			}
		}
		// do logical
		eval(stackOP, stackData);
		// return result
		if (stackData.size() == 0)
			throw new DepExecuteException("Return stack size is empty.");
		// Only the top value is returned. After eval has combined the pairs, for example a and b
		// into one Boolean, that value is the rule's result.
		Object result = stackData.pop();
		if (result instanceof java.lang.Boolean)
			return ((Boolean) result).booleanValue();
		else
			throw new DepExecuteException("Return type is not a Boolean. "
					+ result.toString());
	}

	/**
	 * Evaluates a block's nodes with the same rules as execute, except that NOT is deferred to eval
	 * unless an and/or follows its operand.
	 */
	private boolean executeBlock(DepNode n[]) throws DepExecuteException {
		// Each block gets fresh stacks, so it cannot see operands or operators pending outside it.
		// An and/or short-circuit here returns only from this block and becomes the block's
		// result.
		Stack<String> stackOP = new Stack<String>();
		Stack<Object> stackData = new Stack<Object>();
		DepNode node = null;
		int n_index = 0;

		// evaluate
		while (n_index < n.length) {
			node = n[n_index++];

			if (bDebug)
				System.out.println("Block NODE=" + node.toString());

			if (node.getType() == DepNode.NODE_TYPE_BLOCK) {
				boolean b = executeBlock(node.getNodes());
				node.setBlockResult(b);
				// Nested blocks push their result without touching the explanation, so only a
				// block at the top level adds parentheses.
				stackData.push(new Boolean(node.getBlockResult()));
			} else if (node.getType() == DepNode.NODE_TYPE_LOGICAL) {
				sbExplain.append(node.getExpain() + " ");
				// Before an and/or tests its left operand, a pending NOT is applied to it, so "! a
				// and b" with a true stops here with false. Two NOTs in a row both stay pending.
				if (!node.isOpNOT() && !stackOP.empty() && DepParser.isNotOperator(stackOP.peek())
						&& (stackData.peek() instanceof java.lang.Boolean)) {
					stackOP.pop();
					evalNOT(stackData);
				}
				if (node.isOpAND()) {
					Object obj = stackData.peek();
					// check type
					if (obj instanceof Boolean) {
						// Returns false as this block's result. execute then continues with the
						// nodes after the block.
						if (!((Boolean) obj).booleanValue())
							return false;
					} else
						throw new DepExecuteException(
								"Left operand in AND is not a boolean value.");
				} else if (node.isOpOR()) {
					Object obj = stackData.peek();
					// check type
					if (obj instanceof Boolean) {
						if (((Boolean) obj).booleanValue())
							return true;
					} else
						throw new DepExecuteException(
								"Left operand in OR is not a boolean value.");
				}
				// Otherwise a "!" waits for eval and then negates whatever is on top of the data
				// stack at that point.
				stackOP.push(node.getText());
			} else if (node.getType() == DepNode.NODE_TYPE_LOGICALOPERATOR) {
				sbExplain.append(node.getExpain() + " ");
				stackOP.push(node.getText());
			} else if (node.getType() == DepNode.NODE_TYPE_KEYWORD) {
				node.execute(stackData, depobj);
				if (bDebug)
					System.out.println("Stack[" + stackData.size() + "]="
							+ stackData.peek());
				sbExplain.append(node.getExpain() + " ");
				// Unlike execute, no pending NOT is applied after an operand here. It is resolved
				// by the next and/or or by eval.
				if (!stackOP.empty() && DepParser.isLogicalOperator(stackOP.peek())) {
					evalLogicalOperator(stackOP.pop(), stackData);
				}
			} else if (node.getType() == DepNode.NODE_TYPE_FUNCTION) {
				node.execute(stackData, depobj);
				if (bDebug)
					System.out.println("Stack[" + stackData.size() + "]="
							+ stackData.peek());
				sbExplain.append(node.getExpain() + " ");
				if (!stackOP.empty() && DepParser.isLogicalOperator(stackOP.peek())) {
					evalLogicalOperator(stackOP.pop(), stackData);
				}
			} else if (node.getType() == DepNode.NODE_TYPE_OPERATOR) {
				stackOP.push(node.getText());
			} else if (node.getType() == DepNode.NODE_TYPE_NUMBER) {
				node.execute(stackData, depobj);
				if (bDebug)
					System.out.println("Stack[" + stackData.size() + "]="
							+ stackData.peek());
				if (!stackOP.empty() && DepParser.isLogicalOperator(stackOP.peek())) {
					evalLogicalOperator(stackOP.pop(), stackData);
				}
			} else if (node.getType() == DepNode.NODE_TYPE_STRING) {
				node.execute(stackData, depobj);
				if (bDebug)
					System.out.println("Stack[" + stackData.size() + "]="
							+ stackData.peek());
				if (!stackOP.empty() && DepParser.isLogicalOperator(stackOP.peek())) {
					evalLogicalOperator(stackOP.pop(), stackData);
				}
			}
		}
		// do logical
		eval(stackOP, stackData);
		// return result
		if (stackData.size() == 0)
			throw new DepExecuteException("Block return stack size is empty.");
		Object result = stackData.pop();
		if (result instanceof java.lang.Boolean)
			return ((Boolean) result).booleanValue();
		else
			throw new DepExecuteException("Block return type is not a Boolean. "
					+ result.toString());
	}

	/**
	 * Applies the remaining operators in last-in-first-out order, each to the current top of the
	 * data stack. For example, operators [and, !] with data [true, true] first negate to [true,
	 * false], and then and gives false. Any text other than and, or and ! throws, such as a
	 * comparison that never got a right operand.
	 */
	private void eval(Stack<String> stackOp, Stack<Object> stackData)
			throws DepExecuteException {
		// do logical
		int op_size = stackOp.size();
		String key;
		for (int n = op_size; n > 0; n--) {
			key = stackOp.pop();
			if ("and".equals(key)) {
				evalAND(stackData);
			} else if ("or".equals(key)) {
				evalOR(stackData);
			} else if ("!".equals(key)) {
				evalNOT(stackData);
			} else
				throw new DepExecuteException("Unknow logical: " + key);
		}
	}

	/**
	 * Replaces the top Boolean with its negation. An empty stack is reported as
	 * DepExecuteException rather than EmptyStackException.
	 */
	private void evalNOT(Stack<Object> stackData) throws DepExecuteException {
		Object obj1;
		try {
			obj1 = stackData.pop();
			if (bDebug)
				System.out.println("Eval NOT, condition=" + obj1.toString());
			if (obj1 instanceof java.lang.Boolean) {
				if (((java.lang.Boolean) obj1).booleanValue())
					stackData.push(new Boolean(false));
				else
					stackData.push(new Boolean(true));
			} else {
				throw new DepExecuteException("NOT right operand must be boolean value");
			}
		} catch (EmptyStackException ee) {
			throw new DepExecuteException("NOT need one operand");
		}
	}

	/**
	 * Pops the right operand first, since it was pushed last, then the left. Both must be Boolean,
	 * and one Boolean result takes their place.
	 */
	private void evalAND(Stack<Object> stackData) throws DepExecuteException {
		Object obj1, obj2;
		// get condition 1
		try {
			obj1 = stackData.pop();
			obj2 = stackData.pop();
			if (!(obj1 instanceof java.lang.Boolean))
				throw new DepExecuteException("AND right operand must be boolean value");
			else if (!(obj2 instanceof java.lang.Boolean))
				throw new DepExecuteException("AND left operand must be boolean value");
			else if (((java.lang.Boolean) obj2).booleanValue() && ((java.lang.Boolean) obj1).booleanValue())
				stackData.push(new Boolean(true));
			else
				stackData.push(new Boolean(false));
		} catch (EmptyStackException ee) {
			throw new DepExecuteException("AND need two operands");
		}
	}

	private void evalOR(Stack<Object> stackData) throws DepExecuteException {
		Object obj1, obj2;
		// get condition 1
		try {
			obj1 = stackData.pop();
			obj2 = stackData.pop();
			if (!(obj1 instanceof java.lang.Boolean))
				throw new DepExecuteException("OR right operand must be boolean value");
			else if (!(obj2 instanceof java.lang.Boolean))
				throw new DepExecuteException("OR left operand must be boolean value");
			else if (((java.lang.Boolean) obj2).booleanValue()
					|| ((java.lang.Boolean) obj1).booleanValue())
				stackData.push(new Boolean(true));
			else
				stackData.push(new Boolean(false));
		} catch (EmptyStackException ee) {
			throw new DepExecuteException("OR need two operands");
		}
	}

	/**
	 * Dispatches on the exact operator text. Each handler pops the right operand and then the
	 * left, and pushes one Boolean.
	 */
	private void evalLogicalOperator(String key, Stack<Object> stackData)
			throws DepExecuteException {
		if ("=".equals(key)) {
			evalEQUAL(stackData);
		} else if (">=".equals(key)) {
			evalGREATEREQUAL(stackData);
		} else if (">".equals(key)) {
			evalGREATER(stackData);
		} else if ("<=".equals(key)) {
			evalLESSEQUAL(stackData);
		} else if ("<".equals(key)) {
			evalLESS(stackData);
		} else if ("!=".equals(key)) {
			evalNOTEQUAL(stackData);
		} else
			throw new DepExecuteException("Unknown logical operator: " + key);
		if (bDebug)
			System.out.println("Stack[" + stackData.size() + "]="
					+ stackData.peek());
	}

	/**
	 * Uses the left operand's equals, so the types must match: Long 5 equals Long 5, but a Long
	 * never equals the String "5".
	 */
	private void evalEQUAL(Stack<Object> stackData) throws DepExecuteException {
		Object obj1, obj2;
		// get condition 1
		try {
			obj1 = stackData.pop();
			obj2 = stackData.pop();
			if (obj2.equals(obj1)) {
				stackData.push(new Boolean(true));
			} else {
				stackData.push(new Boolean(false));
			}
		} catch (EmptyStackException ee) {
			throw new DepExecuteException("= need two operands");
		}
	}

	/**
	 * Ordering comparisons accept only Long operands. For example, left 7 and right 5 give true
	 * for >= and >, and false for <= and <.
	 */
	private void evalGREATEREQUAL(Stack<Object> stackData) throws DepExecuteException {
		Object obj1, obj2;
		// get condition 1
		try {
			obj1 = stackData.pop();
			obj2 = stackData.pop();
			if (!(obj1 instanceof Long))
				throw new DepExecuteException(">= right operand must be long value");
			if (!(obj2 instanceof Long))
				throw new DepExecuteException(">= left operand must be long value");
			if (((Long) obj2).longValue() >= ((Long) obj1).longValue()) {
				stackData.push(new Boolean(true));
			} else {
				stackData.push(new Boolean(false));
			}
		} catch (EmptyStackException ee) {
			throw new DepExecuteException(">= need two operands");
		}
	}

	private void evalGREATER(Stack<Object> stackData) throws DepExecuteException {
		Object obj1, obj2;
		// get condition 1
		try {
			obj1 = stackData.pop();
			obj2 = stackData.pop();
			if (!(obj1 instanceof Long))
				throw new DepExecuteException("> right operand must be long value");
			if (!(obj2 instanceof Long))
				throw new DepExecuteException("> left operand must be long value");
			if (((Long) obj2).longValue() > ((Long) obj1).longValue()) {
				stackData.push(new Boolean(true));
			} else {
				stackData.push(new Boolean(false));
			}
		} catch (EmptyStackException ee) {
			throw new DepExecuteException("> need two operands");
		}
	}

	private void evalLESSEQUAL(Stack<Object> stackData) throws DepExecuteException {
		Object obj1, obj2;
		// get condition 1
		try {
			obj1 = stackData.pop();
			obj2 = stackData.pop();
			if (!(obj1 instanceof Long))
				throw new DepExecuteException("<= right operand must be long value");
			if (!(obj2 instanceof Long))
				throw new DepExecuteException("<= left operand must be long value");
			if (((Long) obj2).longValue() <= ((Long) obj1).longValue()) {
				stackData.push(new Boolean(true));
			} else {
				stackData.push(new Boolean(false));
			}
		} catch (EmptyStackException ee) {
			throw new DepExecuteException("<= need two operands");
		}
	}

	private void evalLESS(Stack<Object> stackData) throws DepExecuteException {
		Object obj1, obj2;
		// get condition 1
		try {
			obj1 = stackData.pop();
			obj2 = stackData.pop();
			if (!(obj1 instanceof Long))
				throw new DepExecuteException("< right operand must be long value");
			if (!(obj2 instanceof Long))
				throw new DepExecuteException("< left operand must be long value");
			if (((Long) obj2).longValue() < ((Long) obj1).longValue()) {
				stackData.push(new Boolean(true));
			} else {
				stackData.push(new Boolean(false));
			}
		} catch (EmptyStackException ee) {
			throw new DepExecuteException("< need two operands");
		}
	}

	/**
	 * The exact negation of evalEQUAL, under the same equals-based rule.
	 */
	private void evalNOTEQUAL(Stack<Object> stackData) throws DepExecuteException {
		Object obj1, obj2;
		// get condition 1
		try {
			obj1 = stackData.pop();
			obj2 = stackData.pop();
			if (!obj2.equals(obj1)) {
				stackData.push(new Boolean(true));
			} else {
				stackData.push(new Boolean(false));
			}
		} catch (EmptyStackException ee) {
			throw new DepExecuteException("!= need two operands");
		}
	}

}
