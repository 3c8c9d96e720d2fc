/*
 * Returns the largest of several expression values for a record, and the first non-null value
 * decides how they are compared. init parses every rule argument into the ordered contentList.
 * transform evaluates the expressions in that order, comparing Longs numerically, Doubles
 * numerically and anything else as strings. The other methods loop over the same list.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRGreatest  implements ITransformRule {

	/**
	 * The result type varies: a Long, a Double, the first value as is, or a String when a later
	 * value wins a text comparison.
	 */
	private String returntype = "Var"; //$NON-NLS-1$
	private List<TRExpression> contentList = new ArrayList();
	private int column = 0;
	
	@Override
	public String getReturnType() {
		return this.returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		this.column = col;
		if (args.length < 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "greatest", 
					this.column + 1); //$NON-NLS-1$
			throw new DMTransformerException(msg);
		}
		
		for(int i=0; i< args.length; i++) {
			TRExpression arg1 = new TRExpression();
			try {
				List<Token> localArgs = DMRule
						.parseRuleToTokens(((Token) args[i]).getRuletext());
				arg1.initWithToken(column, localArgs, inmeta,lookupPool,mapVariable);
				this.contentList.add(arg1);

			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
		
	}
	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		Object greatest = null;
		// 0 compares as text, 1 as Long and 2 as Double; the first non-null value fixes it.
		int datatype = 0;
		Object obj;
		if(ITransformRule.isRecordCulmnNull(this.column, record)) return null;
		for(TRExpression arg:this.contentList) {

			// While greatest is still null, each value is taken as the new candidate, so leading
			// nulls are skipped; if every value is null the result is null.
			if(greatest == null)
			{
				greatest = arg.doExpress(record).getValue();
				if(greatest instanceof Long ) datatype = 1;
				else if(greatest instanceof Double) datatype = 2;
				else {
					datatype = 0;
				}
			}
			else
			{
				obj= arg.doExpress(record).getValue();
				if(obj == null) continue;
				if(datatype == 1) {
					if(obj instanceof Long) {
						if(((Long)obj).compareTo((Long) greatest )>0) 
							greatest = obj;
					}
					else {
						try {
							// Values of another type are converted through their text, and ones
							// that do not parse are ignored. With 5L, "12" and 7.5 the result is
							// 12, since "7.5" is not a valid Long.
							Long next = new Long(obj.toString());
							if( next.compareTo((Long)greatest) >0 )
								greatest = next;
						} catch(java.lang.NumberFormatException e) {
							
						}
					}

				}

				else if(datatype == 2)
				{
					if(obj instanceof Double) {
						if(((Double)obj).compareTo((Double) greatest )>0) 
							greatest = obj;
					}
					else {
						try {
							Double next = new Double(obj.toString());
							if( next.compareTo((Double)greatest) >0 )
								greatest = next;
						} catch(java.lang.NumberFormatException e) {
							
						}
					}
				}
				else
				{
					// Text comparison is lexicographic, so "9" beats "10".
					if(obj.toString().compareTo( greatest.toString()) >0 )
					{
						greatest = obj.toString();
					}
				}
			}
		}
		
		return greatest;
	}

	@Override
	public void setSecondPhase(boolean b) {
		for(int i=0; i< this.contentList.size(); i++)
			this.contentList.get(i).setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		for(int i=0; i< this.contentList.size(); i++)
			if(this.contentList.get(i).isAggregation() ) return true;
		return false;
	}

	@Override
	public void uninitialize() {
		for(int i=0; i< this.contentList.size(); i++)
			this.contentList.get(i).uninitialize();
	}

}
