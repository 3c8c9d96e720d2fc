/*
 * Strips NUL characters from the string form of a nested rule expression's result. init checks
 * that there is exactly one argument and compiles it into expr. transform evaluates expr for each
 * record and copies all other characters in order. setSecondPhase, isAggregation and uninitialize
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

public class TRTrimNull implements ITransformRule {
	private TRExpression expr = null;
	private int column = 0;
	public TRTrimNull(){}
	public String getReturnType() {
		return "String";
	}
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = col;
		if (args.length != 1){
			// Exactly one argument is accepted; the error message reports the column counting from
			// 1.
			String msg = Messages.getString("Error.Transform.RuleInitialArgument","trimnull",column + 1);
			throw new DMTransformerException(msg);
		}
		expr = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token)args[0]).getRuletext());
			// A parse or compile failure is rethrown as a DMTransformerException carrying the
			// original message.
			expr.initWithToken(column, localArgs,meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}
	public Object transform(IDMRecord record) throws DMTransformerException {
		if(ITransformRule.isRecordCulmnNull(column, record))return null;
		// The expression is evaluated only when the column is not null, and a null result also
		// gives null.
		Object obj = expr.doExpress(record).getValue();
		if(obj != null) {
			String data = obj.toString();
			StringBuffer sbuf = new StringBuffer();
			for (int i = 0; i < data.length(); ++i) {
				char ch = data.charAt(i);
				// Only the NUL character (code 0) is removed, at any position, so "a\0b\0" becomes
				// "ab"; other control characters and whitespace are kept.
				if (ch == 0){
				}else{
					sbuf.append(ch);
				}
			}
			return sbuf.toString();
		}else return (String)null;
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
