/*
 * For each record, this rule reads the data store collection of one named joiner and hands it,
 * with an optional table name, to another joiner's dsInsert. It returns the count that dsInsert
 * reports. init resolves both joiners from DMWrapper.JoinerPool by their upper-cased names. When
 * more than two arguments are given, init also compiles the last one as the table expression. A
 * null column value returns 0.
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

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class TRDsinsert implements ITransformRule {

	private String returntype = "String";
	/**
	 * Upper-cased name of the joiner that receives the insert.
	 */
	private String join_refname = "";
	/**
	 * Upper-cased name of the joiner whose data store supplies the rows.
	 */
	private String ds_refname = "";
	private TRExpression[] vars = null;
	/**
	 * Stays null when exactly two arguments are given; transform then passes an empty table name.
	 */
	private TRExpression table_value = null;
	private int column = 0;
	private JoinerTransformer joinInsertTransformer = null;
	private JoinerTransformer joinDataStoreTransformer = null;

	@Override
	public String getReturnType() {
		return returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;

		if (args.length < 2) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "dsinsert", column + 1); //$NON-NLS-1$ //$NON-NLS-2$
			throw new DMTransformerException(msg);
		}

		if (!(args[0] instanceof Token)) { // has double quote
			throw new DMTransformerException("Transform rule 'dsinsert' init exception: argument 1 type is not String"); //$NON-NLS-1$
		}

		// Both joiner names must be quoted tokens, and both checks run before any lookup.
		if (!(args[1] instanceof Token)) { // has double quote
			throw new DMTransformerException("Transform rule 'dsinsert' init exception: argument 2 type is not String"); //$NON-NLS-1$
		}

		// Only the last argument becomes the table expression. For example, with three arguments,
		// args[2] is compiled.
		if (args.length == 2) {
			table_value = null;
		} else {

			table_value = new TRExpression();
			try {
				// Tokenize and compile failures are printed and rethrown with only their message.
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[args.length - 1]).getRuletext());
				table_value.initWithToken(col, localArgs, meta, lookupPool, mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}

		String arg1 = DMRule.removeQuote((Token) args[0]);
		join_refname = arg1.toUpperCase();
		// Resolves the insert target first; an unknown name stops init before the source is looked
		// up.
		if (joinInsertTransformer == null) {
			joinInsertTransformer = DMWrapper.JoinerPool.get(join_refname.toUpperCase());
			if (joinInsertTransformer == null) {
				String msg = "Transform rule 'dsinsert' init exception: could not find the joiner reference name '"
						+ join_refname + "'";
				throw new DMTransformerException(msg);
			}
		}

		String arg2 = DMRule.removeQuote((Token) args[1]);
		ds_refname = arg2.toUpperCase();
		// Resolves the joiner whose data store transform reads on every record.
		if (joinDataStoreTransformer == null) {
			joinDataStoreTransformer = DMWrapper.JoinerPool.get(ds_refname.toUpperCase());
			if (joinDataStoreTransformer == null) {
				String msg = "Transform rule 'joininsert' init exception: could not find the joiner reference name '"
						+ ds_refname + "'";
				throw new DMTransformerException(msg);
			}
		}

	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		// The data store is fetched before the null-column check, so it is read even for records
		// that are then skipped.
		Collection<Map<String, String>> ds = joinDataStoreTransformer.getDataStore();

		int count = 0;
		if (ITransformRule.isRecordCulmnNull(column, record))
			return count;

		if (table_value == null) {
			// With no table expression, an empty string is passed as the table name.
			count = joinInsertTransformer.dsInsert("", ds);
		} else {
			Object tvalue = table_value.doExpress(record).getValue();
			// The evaluated table value is converted with toString before being passed on.
			count = joinInsertTransformer.dsInsert(tvalue.toString(), ds);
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

		// Releases the table expression, if one was compiled, before checking vars.
		if (table_value != null)
			table_value.uninitialize();

		if (vars == null)
			return;
		for (TRExpression exp : vars) {
			exp.uninitialize();
		}
	}

}
