/*
 * Looks up a value through a named joiner, falling back to a default expression when the lookup
 * finds nothing. The first argument names the joiner, which init resolves once from
 * DMWrapper.JoinerPool. The middle arguments become key expressions, and the last argument is the
 * default. transform evaluates the keys in order and passes them to executeQuery.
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

public class TRQuery implements ITransformRule {

	// Return Type of this function
	private String returntype = "String";

	private String join_refname = "";
	/**
	 * Key expressions built from arguments 2 through n-1; with exactly three arguments there is
	 * one key.
	 */
	private TRExpression[] keycols = null;
	private TRExpression default_value = null;

	// Column to be transformed
	private int column = 0;
	
	private JoinerTransformer joinTransfomer = null;

	@Override
	public String getReturnType() {
		return returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;

		if (args.length < 3) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "query", column + 1);
			throw new DMTransformerException(msg);
		}

		Object arg0 = args[0];
		// The joiner name must be a literal token, not an expression.
		if (!(arg0 instanceof Token))
			throw new DMTransformerException("Transform rule 'query' init exception: argument 1 type is not String");

		// Example: five arguments give keycols for args[1], args[2] and args[3], and args[4]
		// becomes the default.
		keycols = new TRExpression[args.length - 2];

		for (int i = 0; i < args.length - 2; i++) {
			keycols[i] = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1 + i]).getRuletext());
				keycols[i].initWithToken(column, localArgs, meta, lookupPool, mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}

		default_value = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[args.length -1]).getRuletext());
			default_value.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}

		String arg1 = DMRule.removeQuote((Token) arg0);
		// The name is upper-cased before lookup, so pool entries are matched by their upper-case
		// form.
		join_refname = arg1.toUpperCase();

		// The joiner is resolved only when not already set. An unknown name fails init rather than
		// the first record.
		if (joinTransfomer == null) {
			joinTransfomer = DMWrapper.JoinerPool.get(join_refname.toUpperCase());

			if (joinTransfomer == null) {
				String msg = "Transform rule 'query' init exception: could not find the joiner reference name '"
						+ join_refname + "'";
				throw new DMTransformerException(msg);
			}
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		// The default is evaluated on every record, even when the lookup succeeds.
		Object dvalue = default_value.doExpress(record).getValue();

		Object[] keys = new Object[keycols.length];
		for (int i = 0; i < keycols.length; i++) {
			keys[i] = keycols[i].doExpress(record).getValue();
		}
		String value = joinTransfomer.executeQuery(keys);
		// Only a null result falls back to the default; an empty string from the joiner is
		// returned as it is.
		if (value != null)
			return value;
		else
			return dvalue;
	}

	@Override
	public void setSecondPhase(boolean b) {
		if(default_value!=null)
		default_value.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if(default_value!=null && default_value.isAggregation())
			return true;
		
		return false;
	}

	@Override
	public void uninitialize() {
		if(default_value!=null)
		default_value.uninitialize();
		
		// The key expressions are released as well as the default.
		for(TRExpression exp: keycols){
			exp.uninitialize();
		}
	}
}
