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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * <p><b>@syntax</b><br>
 * round(&lt;value>)<br>
 * round(&lt;value>,&lt;digits>)<br>
 * 
 * <p><b>@parameter:</b><br>
 *     &lt;value> - The number to round off<br>
 *     &lt;digits> - A negative value is the number of digits to the right of the decimal point to round to,
 *     a positive value the number of digits to the left of it<br>
 *     
 * <p><b>@description:</b><br>
 *     round returns the number rounded to a specified number of digits (accuracy). If no digits are specified, round returns an integral value.
 *     
 * <p><b>@examples:</b><br>
 *     round(1.65) = 2<br>
 *     round(1.65,0) = 2<br>
 *     round(1.65,-1) = 1.7<br>
 *     round(1.65,-2) = 1.65<br>
 *     round(1.6) = 2<br>
 *     round(1455,2) = 1500<br>
 *     round(1454,2) = 1500<br>
 *     round(1345,2) = 1300<br>
 *     round(1234,3) = 1000<br>
 *     round(2445,4) = 0<br>
 *     round(5445,4) = 10000<br>
 */
public class TRRound
	implements ITransformRule {
	
	private TRExpression arg1;
	private TRExpression arg2;
	private int column;
	
	public TRRound() {
		this.arg1 = null;
		this.arg2 = null;
		this.column = 0;
	}

	public String getReturnType() {
		return "Double";
	}

	/**
	 * Takes one or two arguments: the value and, optionally, the digit position.
	 */
	public void init(int column, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {

		this.column = column;

		if (args.length < 1 || args.length > 2) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "round", column + 1);
			throw new DMTransformerException(msg);
		}
		this.arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
			
			if(args.length == 2) {
				List<Token> localArgs2 = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
				this.arg2 = new TRExpression();
				this.arg2.initWithToken(column, localArgs2, meta, lookupPool, mapVariable);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}
	
	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {

		if (ITransformRule.isRecordCulmnNull(column, record)) {
			return null;
		}
		
		Object obj = arg1.doExpress(record).getValue();
		int digit = 0;
		
		// A null digit means 0. A value that is not an Integer is parsed from its text, so "2"
		// works, but "2.0" makes Integer.valueOf throw NumberFormatException.
		if(arg2 != null) {
			Object d = arg2.doExpress(record).getValue();
			if(d == null) {
				digit = 0;
			}
			else if(d instanceof Integer) {
				digit = (Integer)d;
			}
			else {
				digit = Integer.valueOf(d.toString());
			}
		}
		
		// A null value yields 0.0, not null, unlike a null column. The digit expression has
		// already been evaluated by this point.
		if (obj == null) {
			return new Double(0);
		} 
		
		Double value;
		
		if(obj instanceof Number) {
			value = ((Number)obj).doubleValue();
		}
		else {
			// Non-numeric text throws NumberFormatException from Double.valueOf.
			value = Double.valueOf(obj.toString());
		}
		
		return this.round(value, digit);
	}
	
	/**
	 * A more accurate rounding method.
	 */
	public Object round(double d, int digit) {
		
		// If digit <= 0, use BigDecimal
		if(digit <= 0) {
			// Going through Double.toString starts BigDecimal from the shortest decimal text, so
			// 1.65 is rounded as 1.65 rather than as its binary approximation. Scale is -digit, so
			// round(1.65,-1) keeps 1 decimal and gives 1.7. HALF_UP rounds halves away from zero:
			// -2.5 gives -3.
			BigDecimal bd = new BigDecimal(Double.toString(d)).setScale(-digit, RoundingMode.HALF_UP);
	        return bd.doubleValue();
		}
		
        // round(1345,2): factor is 0.01, 13.45 rounds to 13, and 13 / 0.01 gives 1300. Math.round
        // rounds halves toward positive infinity, so negative halves behave differently from the
        // BigDecimal branch.
        double factor = Math.pow(10, -digit);
        return Math.round(d * factor) / factor;
    }
	
	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		if(arg2 != null) arg2.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if (arg1.isAggregation() || (arg2 != null && arg2.isAggregation())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Assumes init succeeded, because arg1 is not null-checked.
	 */
	public void uninitialize() {
		arg1.uninitialize();
		if(arg2 != null) arg2.uninitialize();
	}
}
