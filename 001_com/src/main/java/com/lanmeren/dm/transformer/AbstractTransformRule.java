/*
 * A shared base for transform rules. init records the target column, checks the argument count and
 * compiles each argument into a TRExpression. Aggregation checks, the second-phase flag and
 * cleanup are then delegated to those expressions.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractTransformRule implements ITransformRule {

    protected List<TRExpression> expressions = new ArrayList<TRExpression>();

    protected int column = 0;
    protected int requiredArgs = -1; /* -1 stands for no limit */
    protected boolean inited = true;

    public void init(int col, Object[] args, List<DMMetaColumn> meta,
            Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
        column = col;
        // If requiredArgs is set, a wrong count fails with a message that names the rule by its
        // simple class name minus its first two characters and gives the column counted from 1.
        if (requiredArgs != -1 && args.length != requiredArgs) {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument",
            		getClass().getSimpleName().substring(2), column +1);
            throw new DMTransformerException(msg);
        }
        // Expressions are appended in argument order, and the list is never cleared, so a second
        // init adds to the earlier ones.
        for (int i=0; i<args.length; i++) {
        	TRExpression expression = new TRExpression();
        	try {
	        	if (args[i] instanceof String) {
	                List<String> localArgs = DMRule.parseRule((String)args[i]);
	                expression.init(column, localArgs, meta, lookupPool, mapVariable);
	                expressions.add(expression);
	            }
	            else {  
	            	// A non-String argument is cast to Token, and its rule text is re-parsed into
	            	// tokens.
	            	@SuppressWarnings("unchecked")
					List<Token> localArgs = DMRule.parseRuleToTokens(((Token)args[i]).getRuletext());
	            	expression.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
	            	expressions.add(expression);
	            }
        	} catch (Exception e){
        		throw new DMTransformerException(e.getMessage());
        	}
        }
    }

    public boolean isAggregation() {
        for (TRExpression subRule : expressions) {
            if (subRule.isAggregation())
                return true;
        }
        return false;
    }

    public void setSecondPhase(boolean secondPhase) {
        for (TRExpression subRule : expressions) {
            subRule.setSecondPhase(secondPhase);
        }
    }

    public void uninitialize() {
    	// inited starts true, so the first call releases every expression and later calls do
    	// nothing.
    	if (inited) {
	        for (TRExpression subRule : expressions) {
	            subRule.uninitialize();
	        }
	        inited = false;
    	}
    }

}
