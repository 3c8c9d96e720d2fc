/*
 * Maps a value to a result through inline search/result pairs. The first argument is the value,
 * the following arguments alternate between a search expression and the result to return when it
 * matches, and an odd argument left over is the default. transform evaluates the searches in order
 * and returns the result of the first matching pair, or else the default expression's value.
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

public class TRDecode implements ITransformRule {

	String returntype = "String"; //$NON-NLS-1$
	private TRExpression arg1 = null;
	/**
	 * Search expressions, index-aligned with the result expressions in exp2.
	 */
	private TRExpression[] exp1 = null;
	private TRExpression[] exp2 = null;
	private int column = 0;
	/**
	 * Holds the default's rule text until it is parsed into defExp at the end of init.
	 */
	private String defval = null;
	private TRExpression defExp = null;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, 
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) 
			throws DMTransformerException {
		column = col;
		// At least the value and one search/result pair are needed.
		if (args.length < 3) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", //$NON-NLS-1$
					"decode", column + 1); //$NON-NLS-1$
			throw new DMTransformerException(msg);
		}

		arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, inmeta, lookupPool, mapVariable);
		} catch (Exception e) {
			throw new DMTransformerException(e.getMessage());
		}

		// For example, five arguments give (5-1)/2 = 2 pairs and no default, while four arguments
		// give 1 pair with args[3] as the default text.
		exp1 = new TRExpression[(args.length - 1) / 2];
		exp2 = new TRExpression[(args.length - 1) / 2];
		
		defval = (args.length - 1) % 2 == 1 ? ((Token) args[args.length - 1]).getRuletext()
				.toString() : null;
		
		int exp1counter = 0;
		int exp2counter = 0;
		
		// When a default exists, its argument is left out of the loop, so odd positions fill exp1
		// and even positions fill exp2.
		for (int x = 1; x < (defval == null ? args.length : args.length - 1); x++) {
			TRExpression arg = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[x]).getRuletext());
				arg.initWithToken(column, localArgs, inmeta, lookupPool, mapVariable);
			} catch (Exception e) {
				throw new DMTransformerException(e.getMessage());
			}

			if (x % 2 == 1) {
				exp1[exp1counter++] = arg;
			} else {
				exp2[exp2counter++] = arg;
			}
				
		}

		// Without a default, the quoted empty rule text is parsed as the default expression, so
		// defExp is always built.
		if (defval == null)
			defval = "''";
		
		try {
			defExp = new TRExpression();
			List<Token> defArgs = DMRule.parseRuleToTokens(defval);
			defExp.initWithToken(column, defArgs, inmeta, lookupPool, mapVariable);
		} catch (Exception e) {
			throw new DMTransformerException(e.getMessage());
		}

	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		Object obj1 = arg1.doExpress(record).getValue();

		for (int index = 0; index < exp1.length; index++) {
			Object exObj = exp1[index].doExpress(record).getValue();
			// Matching uses identity or equals, so null matches null, and values of different
			// types, such as a Long and a Double, never match. Only the matched pair's result
			// expression is evaluated.
			if (obj1 == exObj || (obj1 != null && obj1.equals(exObj))) {
				return exp2[index].doExpress(record).getValue();
			}
		}
		// Reached when no search matched.
		return defExp.doExpress(record).getValue();
	}

	/**
	 * Every built expression, including the default, receives the phase flag.
	 */
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		defExp.setSecondPhase(b);
		
		for (int i = 0; i < exp1.length; i++) {
			exp1[i].setSecondPhase(b);
			exp2[i].setSecondPhase(b);    
		}
	}

	public boolean isAggregation() {
		if (arg1.isAggregation())
			return true;
		if (defExp.isAggregation())
			return true;
		
		for (int i = 0; i < exp1.length; i++) {
			if (exp1[i].isAggregation())
				return true;
			if (exp2[i].isAggregation())
				return true;
		}
		return false;
	}
  
	public void uninitialize() {
	    arg1.uninitialize();
	    defExp.uninitialize();
	    for (int i = 0; i < exp1.length; i++) {
		      exp1[i].uninitialize();
		      exp2[i].uninitialize();
	    }
	}
}
