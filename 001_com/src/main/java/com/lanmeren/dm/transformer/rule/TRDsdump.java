/*
 * For each record whose column value is not null, this rule asks a named joiner to dump through
 * dsDump, then returns 0. init only resolves the joiner by its upper-cased name from
 * DMWrapper.JoinerPool. No expressions are compiled, so uninitialize has nothing to release.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.joiner.JoinerTransformer;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.Token;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRDsdump implements ITransformRule {

	private String returntype = "String";
	private String join_refname = "";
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

		// Only the first argument, the quoted joiner name, is read by init.
		if (args.length < 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "getdatastore", column + 1); //$NON-NLS-1$ //$NON-NLS-2$
			throw new DMTransformerException(msg);
		}

		if (!(args[0] instanceof Token)) { // has double quote
			throw new DMTransformerException(
					"Transform rule 'getdatastore' init exception: argument 1 type is not String"); //$NON-NLS-1$
		}

		String arg1 = DMRule.removeQuote((Token) args[0]);
		join_refname = arg1.toUpperCase();
		// Resolved once and reused on every transform call; an unknown name makes init throw.
		if (joinTransfomer == null) {
			joinTransfomer = DMWrapper.JoinerPool.get(join_refname.toUpperCase());
			if (joinTransfomer == null) {
				String msg = "Transform rule 'dsdump' init exception: could not find the joiner reference name '"
						+ join_refname + "'";
				throw new DMTransformerException(msg);
			}
		}

	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		// A null column value returns null and skips the dump.
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		joinTransfomer.dsDump();
		// The value returned is the constant 0 on every call where the dump runs.
		return new Integer(0);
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
	}

}
