/*
 * For each record whose column value is not null, this rule evaluates a table expression and a
 * list of key expressions against the record. It passes them to the dsDelete method of a named
 * joiner from DMWrapper.JoinerPool and returns the count that joiner reports. init must run first:
 * it compiles every expression and resolves the joiner once, and transform reuses them on each
 * record. uninitialize releases the compiled expressions afterwards.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.joiner.JoinerTransformer;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.Token;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRDsdelete implements ITransformRule {

	/**
	 * Reported to the engine as the result type, although transform always hands back an Integer
	 * count.
	 */
	private String returntype = "String";
	private String join_refname = "";
	private TRExpression[] vars = null;
	private TRExpression table_value = null;
	/**
	 * Zero-based index of the column this rule fills; error messages show it as column + 1.
	 */
	private int column = 0;
	/**
	 * Looked up once in init and shared by every later transform call.
	 */
	private JoinerTransformer joinInsertTransformer = null;

	@Override
	public String getReturnType() {
		return returntype;
	}

	/**
	 * Needs at least two arguments, and the first must be a quoted Token naming the joiner. The
	 * second argument is compiled as the table expression, and the arguments from index 2 onward
	 * become the key expressions.
	 */
	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;

		if (args.length < 2) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "dsdelete", column + 1);
			throw new DMTransformerException(msg);
		}

		// The joiner name must arrive as a quoted token; it is unquoted and upper-cased further
		// down.
		if (!(args[0] instanceof Token)) { // has double quote
			throw new DMTransformerException("Transform rule 'dsdelete' init exception: argument 1 type is not String");
		}

		table_value = new TRExpression();
		try {
			// The argument's rule text is tokenized again and compiled into its own expression,
			// bound to the same column, metadata, lookups and variables. Any failure is printed
			// and rethrown as a DMTransformerException that carries only the message.
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
			table_value.initWithToken(col, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}

		// Key count is args.length - 2, so exactly two arguments give an empty vars array and
		// dsDelete gets zero keys. For example, five arguments give three keys compiled from
		// args[2], args[3] and args[4].
		vars = new TRExpression[args.length - 2];
		for (int i = 0; i < args.length - 2; i++) {
			vars[i] = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[2 + i]).getRuletext());
				vars[i].initWithToken(col, localArgs, meta, lookupPool, mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}

		String arg1 = DMRule.removeQuote((Token) args[0]);
		// Lookup uses the upper-cased name, so "orders" and "ORDERS" reach the same pool entry.
		join_refname = arg1.toUpperCase();
		// The null test keeps a joiner that is already resolved if init runs a second time.
		if (joinInsertTransformer == null) {
			joinInsertTransformer = DMWrapper.JoinerPool.get(join_refname.toUpperCase());
			if (joinInsertTransformer == null) {
				String msg = "Transform rule 'dsdelete' init exception: could not find the joiner reference name '"
						+ join_refname + "'";
				throw new DMTransformerException(msg);
			}
		}

	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		int count = 0;
		// A null value in this rule's own column skips the delete and yields 0.
		if (ITransformRule.isRecordCulmnNull(column, record))
			return count;

		Object[] keys = new Object[vars.length];

		// keys[i] is the value of the expression built from args[i + 2], so key order follows
		// argument order.
		for (int i = 0; i < vars.length; i++) {
			keys[i] = vars[i].doExpress(record).getValue();
		}

		if (table_value == null) {
			count = joinInsertTransformer.dsDelete("", keys);
		} else {
			Object tvalue = table_value.doExpress(record).getValue();
			count = joinInsertTransformer.dsDelete(tvalue.toString(), keys);
		}

		return new Integer(count);

	}

	@Override
	public void setSecondPhase(boolean b) {
		// Only for aggregation, do nothing
	}

	@Override
	public boolean isAggregation() {
		return false;
	}

	@Override
	public void uninitialize() {
		// Releases the table expression and then each key expression compiled in init.
		if (table_value != null)
			table_value.uninitialize();
		for (TRExpression exp : vars) {
			exp.uninitialize();
		}
	}

}
