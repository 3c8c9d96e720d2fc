/*
 * Left-pads the text of an expression to a target width with a repeating pad string, or with a
 * single space by default. init parses the two or three argument rule texts into TRExpression
 * objects, and transform evaluates them against each record. setSecondPhase, isAggregation and
 * uninitialize forward to whichever expressions exist. carray and paddinglength are rewritten on
 * every transform call, so an instance carries per-record state between calls.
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

public class TRLpad implements ITransformRule {

	private String returntype = "String";

	/**
	 * Pad characters for the current record, cycled by position when there is more than one.
	 */
	private char[] carray = null;

	private int paddinglength = 0;

	private TRExpression arg1 = null;

	private TRExpression arg2 = null;
	
	/**
	 * Optional pad-string expression; it stays null when only two arguments were given, which
	 * selects a single space.
	 */
	private TRExpression arg3 = null;

	// Column to be transformed
	private int column = 0;

	@Override
	public String getReturnType() {

		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 2 && args.length != 3) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "lpad", column + 1);
			throw new DMTransformerException(msg);
		}

		arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}

		arg2 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
			arg2.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		if(args.length == 3){
			arg3 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[2]).getRuletext());
				arg3.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}

	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		Object sourceValue = arg1.doExpress(record).getValue();
		Object lengthValue = arg2.doExpress(record).getValue();
		
		// The length argument must evaluate to a Number. Its int part is the total width wanted,
		// not the count of pad characters to add.
		paddinglength = ((Number)lengthValue).intValue();
		
		if (arg3 != null) {
			Object padValue = arg3.doExpress(record).getValue();
			// A null pad value yields null before the source value is even checked.
			if (padValue == null) {
				return (String) null;
			}
			carray = padValue.toString().toCharArray();
		}else {
			carray = " ".toCharArray();
		}
		

		if (sourceValue == null) {
			return (String) null;
		}
		if (paddinglength < 0) {
			return (String) null;
		}

		try{
			StringBuffer sbuf = new StringBuffer();
			String text = sourceValue.toString();
			// Only the shortfall is padded, so text already at or over the width comes back
			// unchanged and is never truncated. Example: source "ab", width 5 and pad "xy" give
			// three slots, x=0,1,2 -> 'x','y','x', so the result is "xyxab".
			for (int x = 0; x < paddinglength - text.length(); x++) {
				if(carray.length==1){
					sbuf.append(carray[0]);
				}else{
					sbuf.append(carray[x%carray.length]);
				}
			}
			sbuf.append(text);
			return sbuf.toString();
		}catch(Exception e ){
			return (String) null;
		}
		
	}

	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
		if(arg3!=null)
		arg3.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if (arg1.isAggregation())
			return true;
		if (arg2.isAggregation())
			return true;
		if (arg3!=null && arg3.isAggregation())
			return true;
		return false;
	}

	@Override
	public void uninitialize() {
		arg1.uninitialize();
		arg2.uninitialize();
		if(arg3!=null)
		arg3.uninitialize();
	}

}
