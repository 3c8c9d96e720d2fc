/*
 * Evaluates one rule expression per record and returns its value as text. The variable scope map
 * must be handed in through setVariableScope before init, because init passes it to the new
 * TRExpression at that point. The phase, aggregation and uninitialize calls delegate to that
 * expression and need init to have run first.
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

public class TREval  implements ITransformRule {

	private String returntype = "String";

	private TRExpression expr = null;

	private int column = 0;

	@Override
	public String getReturnType() {
		return this.returntype;
	}

	protected boolean   bSecondPhase  = false;
	/**
	 * Null until setVariableScope is called; init forwards whatever is held at that moment, and
	 * later changes do not reach an expression already built.
	 */
	protected Map<Token, Integer> mapOfVariableScope =null;  
	
	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> inmeta,Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException  {	

			this.column = col;
			// Exactly one argument, the expression text, is accepted.
			if(args.length!=1) {
				String msg=Messages.getString("Error.Transform.RuleInitialArgument", "eval", this.column+1); //$NON-NLS-1$
				throw new DMTransformerException(msg);
			}

			this.expr = new TRExpression();
			this.expr.setVariableScope(this.mapOfVariableScope);
			try {
				List<Token> localArgs = DMRule
						.parseRuleToTokens(((Token) args[0]).getRuletext());
				this.expr.initWithToken(column, localArgs, inmeta,lookupPool,mapVariable);
				
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}

	}

	@Override
	public Object transform(IDMRecord record)  throws DMTransformerException {

		// A null target column skips evaluation and yields null.
		if(ITransformRule.isRecordCulmnNull(this.column, record)) return null;

		Object obj = this.expr.doExpress(record).getValue();


		// The result is a String, or null when the expression yields null.
		return obj == null ? null : obj.toString();

	}

	public void setVariableScope( Map<Token, Integer> mapScope) {
		this.mapOfVariableScope = mapScope;

	}
	@Override
	public void setSecondPhase(boolean b) {
		// The flag is kept on this rule as well as forwarded to the expression.
		this.bSecondPhase = b;
		this.expr.setSecondPhase(b);

	}

	@Override
	public boolean isAggregation() {

		return this.expr.isAggregation();

		}

	@Override
	public void uninitialize() {
		this.expr.uninitialize();

	}

}
