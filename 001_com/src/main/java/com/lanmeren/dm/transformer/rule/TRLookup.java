/*
 * Implements the lookup rule, which maps a key to a value through a named table in the lookup pool
 * passed to init. init resolves the table by its exact unquoted name and parses the key and
 * optional default expressions. transform evaluates these for each record and returns the table
 * value, the default, or null.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.Token;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRLookup implements ITransformRule {
	private String returntype = "String";
	private String lookup_refname = "";
	private boolean default_flag = false;
	private String default_value = "";
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private int column = 0;

	private Map<String, String> lookup_map = null;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// Two or three arguments are accepted: table name, key, and an optional default.
		if (args.length < 2 || args.length > 3) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "lookup", (column + 1));
			throw new DMTransformerException(msg);
		}

		String arg1 = null;
		if (args[0] instanceof Token) {
			arg1 = DMRule.removeQuote((Token) args[0]);
		} else {
			throw new DMTransformerException("Transform rule 'lookup' init exception: argument 1 type is not String");
		}
		// Unlike in join, the name is not upper-cased here, so it must match the pool's key
		// exactly.
		lookup_refname = arg1;
		// A missing pool or an unknown table name fails at init, so transform can use lookup_map
		// without a null check.
		if (lookupPool == null) {
			throw new DMTransformerException("Transform rule 'lookup' init exception: lookup table pool is null");
		} else {
			lookup_map = lookupPool.get(lookup_refname);

			if (lookup_map == null) {
				String msg = "Transform rule 'lookup' init exception: could not find the lookup table reference name '"
						+ lookup_refname + "'";
				throw new DMTransformerException(msg);
			}
		}

		this.arg2 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
			arg2.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}

		// A third argument switches on the default.
		if (args.length == 3) {
			default_flag = true;
			this.arg3 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[2]).getRuletext());
				arg3.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		if(ITransformRule.isRecordCulmnNull(column, record)){
			return null;
		}
		Object obj2 = arg2.doExpress(record).getValue(); // lookup key column

		if (default_flag) {
			// While the flag is set, the default is evaluated on every call, even when the key is
			// then found, and its text replaces the stored default_value.
			Object obj3 = arg3.doExpress(record).getValue();
			default_value = obj3.toString();
		}

		// A null key counts as a miss. Non-string keys are looked up by their text, so a Long 7
		// looks up "7".
		String key = obj2 == null ? null : obj2.toString();
		// The map lookup needs an exact string match, so a key "7 " with a trailing space misses
		// an entry for "7".
		String value = key == null ? null : lookup_map.get(key);

		if (value != null) {
			return value;
		} else {
			// On a miss, the result is the default when a third argument was given, and null
			// otherwise.
			if (!default_flag) {
				return null;
			} else {
				return default_value;
			}
		}
	}

	/**
	 * The null checks cover expressions that init never created, such as arg3 when no default was
	 * given.
	 */
	public void setSecondPhase(boolean b) {
		if (arg2 != null)
			this.arg2.setSecondPhase(b);
		if (arg3 != null)
			this.arg3.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if (arg2 != null && this.arg2.isAggregation())
			return true;
		else if (arg3 != null && this.arg3.isAggregation())
			return true;
		else
			return false;
	}

	@Override
	public void uninitialize() {
		if (arg2 != null)
			this.arg2.uninitialize();
		if (arg3 != null)
			this.arg3.uninitialize();
	}
}
