/*
 * For each record, this rule evaluates optional key expressions and passes them to the dsLoad
 * method of a named joiner, returning the integer it reports. init compiles every argument after
 * the first into an expression and resolves the joiner once from DMWrapper.JoinerPool by its
 * upper-cased name. transform reuses both on each record. With no key arguments, dsLoad receives a
 * null array. A null column value returns null without calling the joiner.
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

public class TRDsload implements ITransformRule {

	private String returntype = "String"; //$NON-NLS-1$
	private String join_refname = "";
	private TRExpression[] vars = null;
	private int column = 0;
	private JoinerTransformer joinTransfomer = null;

	@Override
	public String getReturnType() {
		return returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;

		// Only the quoted joiner name is required; any further arguments become key expressions.
		if (args.length < 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "getdatastore", column + 1); //$NON-NLS-1$ //$NON-NLS-2$
			throw new DMTransformerException(msg);
		}

		if (!(args[0] instanceof Token)) { // has double quote
			throw new DMTransformerException(
					"Transform rule 'getdatastore' init exception: argument 1 type is not String"); //$NON-NLS-1$
		}

		// vars is left null for a single argument. For example, two arguments give one expression,
		// built from args[1].
		if (args.length >= 2) {

			vars = new TRExpression[args.length - 1];
			for (int i = 0; i < args.length - 1; i++) {
				vars[i] = new TRExpression();
				try {
					// Each key argument is tokenized and compiled on its own; a failure is printed
					// and rethrown with only its message.
					List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1 + i]).getRuletext());
					vars[i].initWithToken(col, localArgs, meta, lookupPool, mapVariable);
				} catch (Exception e) {
					e.printStackTrace();
					throw new DMTransformerException(e.getMessage());
				}
			}
		}

		String arg1 = DMRule.removeQuote((Token) args[0]);
		join_refname = arg1.toUpperCase();
		// Resolved once and kept for all records; an unknown name makes init throw.
		if (joinTransfomer == null) {
			joinTransfomer = DMWrapper.JoinerPool.get(join_refname.toUpperCase());
			if (joinTransfomer == null) {
				String msg = "Transform rule 'dsload' init exception: could not find the joiner reference name '"
						+ join_refname + "'";
				throw new DMTransformerException(msg);
			}
		}

	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		// A null column value returns null and skips the load.
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		Object[] keys = null;
		if (vars != null) {
			keys = new Object[vars.length];
			for (int i = 0; i < vars.length; i++) {
				keys[i] = vars[i].doExpress(record).getValue();
			}
		}

		// The int from dsLoad is boxed into an Integer, while getReturnType still reports
		// "String".
		int value = joinTransfomer.dsLoad(keys);
		return new Integer(value);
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
		// Returns early when no key expressions were compiled.
		if (vars == null)
			return;
		for (TRExpression exp : vars) {
			exp.uninitialize();
		}

	}

}
