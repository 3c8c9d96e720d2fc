/*
 * Implements the rpad transform rule. init compiles two or three argument expressions: the text,
 * the target length and an optional pad string. transform right-pads the text to that length for
 * one record. The pad string's characters are repeated in a cycle, and a single space is used when
 * the third argument is absent. setSecondPhase, isAggregation and uninitialize forward to the
 * compiled expressions.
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

/**
 * Right padding, according to the specified 3rd argument (padding string)
 */
public class TRRpad
	implements ITransformRule {

	private String returntype;
	/**
	 * The pad characters and the target length are rewritten on every transform call from the
	 * current record.
	 */
	private char[] carray;
	private int paddinglength;
	private TRExpression arg1;
	private TRExpression arg2;
	private TRExpression arg3;
	private int column;
	
	public TRRpad() {
		this.returntype = "String";
		this.carray = null;
		this.paddinglength = 0;
		this.arg1 = null;
		this.arg2 = null;
		this.arg3 = null;
		this.column = 0;
	}

	@Override
	public String getReturnType() {
		return returntype;
	}

	@Override
	public void init(int column, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {

		this.column = column;

		if (args.length != 2 && args.length != 3) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "rpad", column + 1);
			throw new DMTransformerException(msg);
		}
		this.arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		this.arg2 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
			arg2.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		if(args.length == 3) {
			this.arg3 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[2]).getRuletext());
				arg3.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {

		if (ITransformRule.isRecordCulmnNull(column, record)) {
			return null;
		}
		
		Object obj1 = arg1.doExpress(record).getValue();
		Object obj2 = arg2.doExpress(record).getValue();
		// The length argument must evaluate to a Number. Its int value is the total target length,
		// not the number of pad characters, and this cast sits outside the try below.
		this.paddinglength = ((Number) obj2).intValue();

		if (this.arg3 != null) {
			Object obj3 = this.arg3.doExpress(record).getValue();
			// A null pad string yields null before the text itself is checked.
			if (obj3 == null) {
				return (String) null;
			}
			this.carray = obj3.toString().toCharArray();
		} 
		else {
			this.carray = " ".toCharArray();
		}

		if (obj1 == null) {
			return (String) null;
		} 

		if (paddinglength < 0) {
			return (String) null;
		}
		try
		{
			StringBuffer sbuf = new StringBuffer();
			String text = obj1.toString();
			sbuf.append(text);
			// This is zero or negative when the text is already long enough; the loop then does
			// nothing and the text comes back unchanged, not truncated. Example: "ab" with length
			// 7 and pad "xyz" gives padCount 5 and appends x, y, z, x, y, producing "abxyzxy".
			int padCount = this.paddinglength - text.length();
			for (int x = 0; x < padCount; x++) {
				// Gives the same result as the modulo path for a one-character pad. An empty pad
				// string reaches x % 0 when padding is needed; that throws ArithmeticException,
				// and the catch returns null.
				if (carray.length == 1) {
					sbuf.append(carray[0]);
				} 
				else {
					sbuf.append(carray[x % this.carray.length]);
				}
			}
			return sbuf.toString();
		} 
		catch (Exception e) {
			return (String) null;
		}
	}

	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
		if (this.arg3 != null) {
			this.arg3.setSecondPhase(b);
		}
	}

	@Override
	public boolean isAggregation() {
		if (arg1.isAggregation()) {
			return true;
		}
		if (arg2.isAggregation()) {
			return true;
		}		
		if (arg3 != null && arg3.isAggregation()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The null checks let this run after an init that threw before all expressions were built.
	 */
	public void uninitialize() {
		if(arg1!=null){
			arg1.uninitialize();
		}
		if(arg2!=null){
			arg2.uninitialize();
		}
		if(arg3!=null){
			arg3.uninitialize();
		}
	}
}
