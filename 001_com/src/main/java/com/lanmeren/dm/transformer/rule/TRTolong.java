/*
 * Converts the result of a nested rule expression to a Long. init checks that there is exactly one
 * argument and compiles it into expr. transform evaluates expr for each record and converts the
 * result according to its type, cutting off any fraction toward zero. The remaining methods
 * forward to expr, so init must run first.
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

public class TRTolong implements ITransformRule {
	private TRExpression expr = null;
	private int column = 0;
	public TRTolong() {		
	}
	public String getReturnType() {
		return "Long";
	}
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = col;
		if (args.length != 1){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument","tolong",column + 1);
			throw new DMTransformerException(msg);
		}
		expr = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token)args[0]).getRuletext());
			expr.initWithToken(column, localArgs,meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}
	public Object transform(IDMRecord record) throws DMTransformerException {
		if(ITransformRule.isRecordCulmnNull(column, record))return null;
		Object obj = expr.doExpress(record).getValue();
		// A null result becomes 0 rather than null; only a null column gives null.
		if(obj == null) return new Long((long)0);
		if (obj instanceof Long) {
			return (Long)obj;
		}else if(obj instanceof Integer) {
			return new Long(((Integer)obj).longValue());
		}else if(obj instanceof Double) {
			// longValue truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
			return new Long(((Double)obj).longValue());
		}else if(obj instanceof String) {
			// An empty string counts as 0, the same as a null result.
			if(((String)obj).equals("")){
				return new Long((long)0);
			}
			// Strings go through Double, so "12.7" gives 12; text that is not numeric throws an
			// unchecked NumberFormatException rather than a DMTransformerException.
			return Double.valueOf((String)obj).longValue();
		}else{
			// Any other type is converted through its string form with the same double truncation.
			return Double.valueOf(obj.toString()).longValue();
		}
	}

	@Override
	public void setSecondPhase(boolean b) {
		expr.setSecondPhase(b);
	}
	@Override
	public boolean isAggregation() {
		if(expr.isAggregation())return true;
		return false;
	}
	@Override
	public void uninitialize() {
		expr.uninitialize();
	}
}
