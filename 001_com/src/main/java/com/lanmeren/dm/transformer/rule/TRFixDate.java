/*
 * Reformats a date value through FixDate, using either a per-record format expression or the
 * default yyyy-MM-dd. init parses one or two rule arguments into expressions. transform evaluates
 * the first for the date text and, when present, the second for the format, then passes both to
 * fixDate. The format lives in a field, so with two arguments each call overwrites it before use.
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
import com.lanmeren.util.FixDate;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRFixDate implements ITransformRule {

	private String returntype = "String"; //$NON-NLS-1$

	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	/**
	 * Set once in init when there is no second argument; otherwise it is replaced on every
	 * transform call.
	 */
	private String format = null;

	private int column = 0;

	private FixDate fixDate = new FixDate();

	@Override
	public String getReturnType() {
		return this.returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool,
	 Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		this.column = col;

				// One argument means the default format; two means the second argument is
				// evaluated as the format.
				if(args.length<1 || args.length>2) { 
				String msg=Messages.getString("Error.Transform.RuleInitialArgument", "fixdate", this.column+1);//$NON-NLS-1$
				throw new DMTransformerException(msg);
			}

			this.arg1 = new TRExpression();
			try {
				List<Token> localArgs = DMRule
						.parseRuleToTokens(((Token) args[0]).getRuletext());
				this.arg1.initWithToken(column, localArgs,inmeta,lookupPool,mapVariable);

			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}

			if(args.length==2) {
				this.arg2 = new TRExpression();
				 try {
						List<Token> localArgs = DMRule
								.parseRuleToTokens(((Token) args[1]).getRuletext());
						this.arg2.initWithToken(column, localArgs,inmeta,lookupPool,mapVariable);
						
					} catch (Exception e) {
						 throw new DMTransformerException(e.getMessage());
					}

				}

				else { 
					this.format = "yyyy-MM-dd"; //$NON-NLS-1$
				}

	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {

		if(ITransformRule.isRecordCulmnNull(this.column, record)) return null;

		Object obj = this.arg1.doExpress(record).getValue();

		// A null date value is returned as null without evaluating the format expression.
		if(obj == null) {
			return null;
		}

		if(this.arg2 != null) {
			// The format expression is evaluated for every record, so different records may use
			// different formats.
			Object obj2 = this.arg2.doExpress(record).getValue();
			this.format = obj2.toString();

		}

		String newDate = this.fixDate.fixDate(obj.toString(),this.format);
	
		return newDate;

	}

	@Override
	public void setSecondPhase(boolean  b) {

		// The null checks let these run when only one expression was built, since arg2 stays null
		// with a single argument.
		if(arg1!=null) arg1.setSecondPhase(b);
		if(arg2!=null) arg2.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if(arg1!=null && arg1.isAggregation()) return true;
		if(arg2!=null && arg2.isAggregation()) return true;
		return false;
	}

	@Override
	public void uninitialize() { 
		if(this.arg1!=null)  this.arg1.uninitialize();
		if(this.arg2!=null)  this.arg2.uninitialize();
	}


}
