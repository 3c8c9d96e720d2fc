/*
 * Converts the result of one nested rule expression into a numeric string. init checks that there
 * is exactly one argument, parses that argument's rule text into tokens and compiles them into
 * expr. transform then evaluates expr for each record and formats a Long, Double or numeric String
 * result, using plain or scientific notation depending on its magnitude. setSecondPhase,
 * isAggregation and uninitialize all forward to expr, so init must run before any of them.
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

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class TRTochar implements ITransformRule {
	private String returntype = "String";
	private TRExpression expr = null;
	/**
	 * Used when the value is at or beyond ±1E16, so very large numbers print as a mantissa and an
	 * exponent; for example, 1.5E20 gives "1.5E20".
	 */
	private DecimalFormat sciFormat = new DecimalFormat("#.###############E0");
	/**
	 * Used below ±1E16; every fraction digit is optional, so trailing zeros vanish: 2.50 gives
	 * "2.5" and 12345L gives "12345".
	 */
	private DecimalFormat plainFormat = new DecimalFormat("#.################################################################");
	private int column = 0;
	public TRTochar(){}
	public String getReturnType() {
		return returntype;
	}
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = col;
		// Exactly one argument, the nested expression, is accepted; the error message reports the
		// column counting from 1.
		if (args.length != 1){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument","tochar",column + 1);
			throw new DMTransformerException(msg);
		}
		expr = new TRExpression();
		try {
			// Any parse or compile failure is rethrown as a DMTransformerException carrying the
			// original message.
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token)args[0]).getRuletext());
			expr.initWithToken(column, localArgs,meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}		
	}
	public Object transform(IDMRecord record) throws DMTransformerException {
		// A null column returns null before the expression is evaluated, whereas a null expression
		// result gives an empty string.
		if(ITransformRule.isRecordCulmnNull(column, record))return null;
		Object obj = expr.doExpress(record).getValue();
		if(obj == null) return "";
		if (obj instanceof Long) {
			// The Long becomes a Double only for the range test; the format call still receives
			// the exact Long.
			Double dou = Double.parseDouble((Long)obj+"");
			if(dou>-1E16&&dou<1E16){
				return plainFormat.format((Long)obj);
			}else{
				return sciFormat.format((Long)obj);
			}
		}else if (obj instanceof Double) {
			if(((Double)obj)>-1E16&&((Double)obj)<1E16){
				return plainFormat.format((Double)obj);
			}else{
				return sciFormat.format((Double)obj);
			}
		}else if (obj instanceof String) {
			// An empty string passes through as empty; any other string must parse as a double, so
			// "3.10" gives "3.1", or the rule fails.
			if(((String)obj).equals("")){
				return "";
			}
			try{
			Double dou = Double.parseDouble((String)obj);
			if(dou>-1E16&&dou<1E16){
				return plainFormat.format(dou);
			}else{
				return sciFormat.format(dou);
			}
			}catch(NumberFormatException e){
				throw new DMTransformerException("Transform rule 'tochar' init exception: the input is not numeric data");
			}
		}else{
			// Any other result type is rejected, Integer and Date included.
			throw new DMTransformerException("Transform rule 'tochar' init exception: the input is not numeric data");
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
