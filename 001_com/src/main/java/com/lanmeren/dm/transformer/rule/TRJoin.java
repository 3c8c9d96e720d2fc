/*
 * Implements the join rule, which fetches a value for a key from a named joiner in the shared
 * DMWrapper.JoinerPool. init resolves the joiner by its upper-cased name and parses the key,
 * return-column and optional default expressions. transform evaluates these for each record,
 * checks the return column against the joiner, and returns the found value, the default, or null.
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

public class TRJoin implements ITransformRule {
	private String returntype = "String";
	private String join_refname = "";
	private boolean default_flag = false;
	private String default_value = "";
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private TRExpression arg4 = null;
	private int column = 0;
		
	private JoinerTransformer joinTransfomer = null;
	
	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// Three or four arguments are accepted: joiner name, key, return column, and an optional
		// default.
		if (args.length < 3 || args.length > 4) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "join", (column + 1));
			throw new DMTransformerException(msg);
		}

		String arg1 = null;
		// The joiner name must be a Token. Its quotes are removed and it is upper-cased, so 'emp'
		// and 'EMP' name the same joiner.
		if (args[0] instanceof Token) {
			arg1 = DMRule.removeQuote((Token) args[0]);
		} else {
			throw new DMTransformerException("Transform rule 'join' init exception: argument 1 type is not String");
		}
		join_refname = arg1.toUpperCase();
		
		// The joiner is looked up only while none is held, so a repeated init on the same instance
		// keeps the first joiner it found.
		if(joinTransfomer == null)
		{
			joinTransfomer = DMWrapper.JoinerPool.get(join_refname.toUpperCase());
			if (joinTransfomer == null)
			{
				String msg = "Transform rule 'join' init exception: could not find the joiner reference name '" + join_refname + "'";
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

		this.arg3 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[2]).getRuletext());
			arg3.initWithToken(column, localArgs, meta, lookupPool,  mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		// A fourth argument switches on the default, which transform returns when no value is
		// found.
		if (args.length == 4) {
			default_flag = true;
			this.arg4 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[3]).getRuletext());
				arg4.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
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
		Object obj2 = arg2.doExpress(record).getValue();
		
		//check return column exist or not
		Object obj3 = arg3.doExpress(record).getValue();		
		// The return column is evaluated per record, so it is checked on every call. An unknown
		// column fails the record with an exception instead of returning null.
		if (!joinTransfomer.isColumnExisting(obj3.toString()))
		{		
			String msg = "The return column '" + obj3.toString() + "' is not in joiner plugin";
			throw new DMTransformerException(msg);
		}
		
		//get default value
		if (default_flag) 
		{
			// While the flag is set, the default expression is evaluated on every call, even when
			// the lookup then succeeds, and its text overwrites the stored default_value.
			Object obj4 = arg4.doExpress(record).getValue();
			default_value = obj4.toString();
		}

		//get value from joiner
		String key = obj2 == null ? null : obj2.toString();
		String column = obj3.toString();
		
		String value = key == null ? null : this.joinTransfomer.findValue(key, column);
		
		//return value
		if (value != null)
		{
			return value;
		}
		else
		{
			// On a miss, the result is the default when a fourth argument was given, and null
			// otherwise.
			if (!default_flag)
			{
				return null;
			}
			else{
				return default_value;	
			}				
		}
	} 

	/**
	 * The null checks let these methods run after a partial init, when only some of the
	 * expressions were created.
	 */
	public void setSecondPhase(boolean b) {
		if (arg2 != null)
			this.arg2.setSecondPhase(b);
		if (arg3 != null)
			this.arg3.setSecondPhase(b);
		if (arg4 != null)
			this.arg4.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if (arg2 != null && this.arg2.isAggregation())
			return true;
		else if (arg3 != null && this.arg3.isAggregation())
			return true;
		else if (arg4 != null && this.arg4.isAggregation())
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
		if (arg4 != null)
			this.arg4.uninitialize();
	}
}
