/*
 * Formats the numeric result of a nested rule expression as a string with a fixed number of
 * decimal places. init reads the scale from the second argument and builds decimalFormat from it,
 * then compiles the first argument into expr. transform evaluates expr for each record and formats
 * a Long, Double or numeric String value, substituting zero for a null or empty result. The other
 * methods forward to expr, so init must run first.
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

public class TRTodecimal implements ITransformRule {
	private String returntype = "String";
	private TRExpression expr = null;
	/**
	 * Built once in init from the scale and reused for every record.
	 */
	private DecimalFormat decimalFormat = null; 
	private int column = 0;
	public TRTodecimal() {
	}
	public String getReturnType() {
		return returntype;
	}
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = col;
		// Exactly two arguments are accepted: the expression and the scale.
		if (args.length != 2){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "todecimal",column + 1);
			throw new DMTransformerException(msg);
		}
		try{
			String fmat = "";
			// Builds the fraction part of the pattern. A scale of 3 gives ".000" and the pattern
			// "#.000", so 2.5 formats as "2.500". A scale of 0 or less never enters the loop and
			// leaves "#", which rounds to a whole number.
			for(int x = 0; x < Integer.parseInt(((Token)args[1]).getRuletext().toString());x++){
				if(x == 0){
					fmat = ".0";
				}else{
					fmat += "0";
				}
			}
			decimalFormat = new DecimalFormat("#"+fmat);
		}catch(Exception e){
			throw new DMTransformerException("Transform rule 'todecimal' init exception: the scale is not correct");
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
		// A null result is formatted as zero at the configured scale rather than returned as null;
		// only a null column gives null.
		if(obj == null) {
			Double dou = new Double(0);
			return decimalFormat.format(dou);
			}
		if (obj instanceof Long) {
			return decimalFormat.format((Long)obj);
			}
		else if(obj instanceof Double){
			return decimalFormat.format((Double)obj);
		}
		else if(obj instanceof String) {
			if(((String)obj).equals("")){
				Double dou = new Double(0);
				return  decimalFormat.format(dou);
			}
			// Numeric text is parsed as a double before formatting, so "7.4" at scale 2 gives
			// "7.40".
			try{
				Double dou = Double.parseDouble((String)obj);
				return decimalFormat.format(dou);
			}catch(NumberFormatException e){
				String msg = "Transform rule 'todecimal' runtime exception: the return value of first argument is neither Long or Double";
				throw new DMTransformerException(msg);
			}
		}else{
			// Any other type is rejected, Integer included, even though it is numeric.
			String msg = "Transform rule 'todecimal' runtime exception: the return value of first argument is neither Long or Double";
			throw new DMTransformerException(msg);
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
