/*
 * Reformats a date, or a date string, produced by a nested rule expression into a string in an
 * output date pattern. init needs two or three arguments: the expression, an input pattern used to
 * parse string results, and an optional output pattern that defaults to the input pattern.
 * transform evaluates the expression for each record. A Date result is formatted directly, while a
 * string result is first parsed with the input pattern and then formatted. The remaining methods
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TRTodate implements ITransformRule {
	private String returntype = "Date";
	private TRExpression expr = null;
	private SimpleDateFormat sdf_in = null;
	private SimpleDateFormat sdf_out = null;
	private int column = 0;
	/**
	 * The instant at zero milliseconds is formatted in place of a null or empty result, so those
	 * cases still produce text in the output pattern.
	 */
	private Date dt_null = new Date(0);
	public TRTodate(){}
	public String getReturnType() {
		return returntype;
	}
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = col;
		// Two or three arguments are required; the error message reports the column counting from
		// 1.
		if (!(args.length>=2&&args.length<=3)){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument","todate",column + 1);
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
		try{
			// The pattern text is taken from the token through DMRule.removeQuote; a pattern that
			// SimpleDateFormat rejects, such as one using the unknown letter 'q', aborts init.
			sdf_in = new SimpleDateFormat(DMRule.removeQuote((Token)args[1]));
		}catch(IllegalArgumentException e){
			throw new DMTransformerException("Transform rule 'todate' init exception: the input date format is not correct '"+args[1]+"'");
		}
		if(args.length==3){
			try{
				sdf_out = new SimpleDateFormat(DMRule.removeQuote((Token)args[2]));
			}catch(IllegalArgumentException e){
				throw new DMTransformerException("Transform rule 'todate' init exception: the output date format is not correct '"+args[2]+"'");
			}
		}else{
			// Without a third argument the output pattern equals the input pattern, so string
			// values keep the same layout; a bad pattern was already rejected above.
			try{
				sdf_out = new SimpleDateFormat(DMRule.removeQuote((Token)args[1]));
			}catch(IllegalArgumentException e){
			}
		}
	}
	public Object transform(IDMRecord record) throws DMTransformerException {
		// A null column gives null, but a null or empty expression result gives the formatted
		// placeholder instant.
		if(ITransformRule.isRecordCulmnNull(column, record))return null;
		Object obj = expr.doExpress(record).getValue();
		if(obj == null) return sdf_out.format(dt_null);
		if (obj instanceof Date) {
			return sdf_out.format(obj);
		}else if(obj instanceof String) {
			if(((String)obj).equals("")){
				return sdf_out.format(dt_null);
			}
			try {
				// With input "yyyyMMdd" and output "yyyy-MM-dd", a string is parsed and laid out
				// again; text that the input pattern cannot parse from its start becomes a
				// DMTransformerException that names the value.
				return sdf_out.format(sdf_in.parse((String)obj));
			} catch (ParseException e) {
				String msg = "Transform rule 'todate' runtime exception: the return value of first argument is not Date format:"+obj.toString();
				throw new DMTransformerException(msg);
			}
		}else{
			// A result that is neither a Date nor a String, such as a number, is rejected.
			String msg = "Transform rule 'todate' runtime exception: the return value of first argument is not Date";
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
