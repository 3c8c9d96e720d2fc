/*
 * Transform rule that stops processing by throwing DMTransformerAbortException whenever it runs on
 * a record whose column is not reported null. init accepts zero or one argument and compiles the
 * optional one into an expression, and transform evaluates that expression and adds its text to
 * the abort message.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerAbortException;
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

public class TRAbort implements ITransformRule {

	private TRExpression arg1 = null;
	private int column = 0;

	public String getReturnType() {
		return "String";
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// More than one argument is rejected; zero arguments are allowed and leave arg1 null.
		if (args.length > 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "abort", column + 1);
			throw new DMTransformerException(msg);
		}
		if (args.length == 1) {
			arg1 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
				arg1.initWithToken(column, localArgs, meta,lookupPool,mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}

	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		Object obj = null;
		String msg = "";

		// A missing argument, or one that evaluates to null or empty text, yields the plain
		// message without the bracketed detail.
		if (arg1 != null && (obj = arg1.doExpress(record).getValue()) != null) {
			msg = obj.toString();
		} 

		if (msg.equals("")) {
			msg = "Terminated due to Abort() was called.";
		} else {
			msg = "Terminated due to Abort() was called. [" + msg + "]";
		}

		// Control never returns normally past this point, so the String named by getReturnType is
		// never produced.
		throw new DMTransformerAbortException(msg);

	}

	@Override
	public void setSecondPhase(boolean b) {
	}
	
	@Override
	public boolean isAggregation(){
		return false ;
	}
	
	public void uninitialize(){
		if (arg1 != null)
			arg1.uninitialize();
	}

}
