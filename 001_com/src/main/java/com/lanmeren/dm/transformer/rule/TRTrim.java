/*
 * Trims the string form of a nested rule expression's result. init checks that there is exactly
 * one argument and compiles it into expr. transform evaluates expr for each record and trims the
 * toString value. setSecondPhase, isAggregation and uninitialize forward to expr, so init must run
 * first.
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

public class TRTrim implements ITransformRule {
	private TRExpression expr = null;
	private int column = 0;
	public TRTrim(){}
	public String getReturnType() {
		return "String";
	}
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = col;
		// Exactly one argument, the expression, is accepted; the error message reports the column
		// counting from 1.
		if (args.length != 1){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument","trim",column + 1);
			throw new DMTransformerException(msg);
		}
		expr = new TRExpression();
		try {
			// Parse or compile failures are rethrown as a DMTransformerException with the original
			// message.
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
		// String.trim strips leading and trailing characters up to U+0020, so tabs and line breaks
		// at the ends go too: "\t ab \n" gives "ab". A non-string result is trimmed through
		// toString, and a null result stays null.
		if(obj != null) return obj.toString().trim();
		else return (String)null;				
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
