/*
 * Counts records per group key as an aggregation rule. transform reads the key from the record's
 * last field and keeps a running count for it in ncountMap, with hashSet recording which keys have
 * been seen. In the first phase, each record whose optional condition holds raises its key's count
 * by one, and the new count is returned. After setSecondPhase(true), transform only returns the
 * stored total for the key. init must run before transform, because it decides whether a condition
 * expression exists.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNode;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.Token;
import com.lanmeren.dm.util.CompactHashSet;
import com.lanmeren.util.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TRCount implements ITransformRule {
    private String returntype = "Number";
    private TRExpression argCondition = null;
    private Token argument = null;
    private int column = 0;
    private boolean bArgIgnore = false;
    private boolean bSecondPhase = false;
    /**
     * Keys seen so far; a key not yet in this set starts from zero.
     */
    private Set<String> hashSet = new CompactHashSet();
    /**
     * Running count per group key, kept across both phases so the second phase reads the totals
     * the first phase built.
     */
    private Map<String, Long> ncountMap = new HashMap<String, Long>();
    
    public String getReturnType() {
        return returntype;
    }
    
    public void init(int col, Object[] args, List<DMMetaColumn> meta,
            Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
        column = col;
        
        // count takes zero or one argument, and more is an init error. With no argument, or a
        // literal *, argument and argCondition stay null and every record is counted.
        if (args.length > 1) {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", //$NON-NLS-1$
                    "count", column + 1); //$NON-NLS-1$
            throw new DMTransformerException(msg);
        }
        
        if (args.length == 1 && !((Token) args[0]).getRuletext().equals("*")) { //$NON-NLS-1$
            argument = ((Token) args[0]);
            
            int type = TRNode.getNodeType(argument, meta);
            // A column, number or string argument is not a condition, so every record is counted,
            // as with no argument.
            if (type == TRNode.TYPE_COLUMN || type == TRNode.TYPE_NUMBER_LONG || type == TRNode.TYPE_NUMBER_DOUBLE || type == TRNode.TYPE_STRING) {
                // For these node types the argument is not evaluated as a
                // condition, so every record is counted.
            	bArgIgnore = true;
            }
            else {
                // Any other argument is treated as a condition and re-parsed from its rule text
                // into its own expression.
                argCondition = new TRExpression();
                try {
                	List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
                	argCondition.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new DMTransformerException(e.getMessage());
                }
            }
        }
    }

    public Object transform(IDMRecord record) throws DMTransformerException {
        String hashvalue = null;
        Long nCount = new Long(0);     
        // The group key is the record's last field, and records sharing it share one counter.
        hashvalue = record.getData(record.size() - 1);
        if (hashSet.contains(hashvalue)) {
        	nCount = ncountMap.get(hashvalue);
        	if (nCount == null)
        		nCount = new Long(0);
        }
        else {
        	hashSet.add(hashvalue);
            nCount = new Long(0);
        }
        
        if (!bSecondPhase) {

            // A condition that is not Boolean aborts the transform. A false one returns the
            // current count unchanged, so conditions true, false, true on one key give results 1,
            // 1, 2.
            if (argCondition != null && !bArgIgnore) {
                Object obj = argCondition.doExpress(record).getValue();
                if (!(obj instanceof Boolean)) {
                    String msg = "Transform rule 'count' runtime exception: the return value of condition argument is not boolean.\nArgument is '"
                    	+ argument + "'";
                    throw new DMTransformerException(msg);  
                }
                if (!((Boolean) obj)) {
                    return nCount;
                }
            }
        }
        
        // In the second phase no condition is evaluated and nothing is incremented; the total
        // collected in the first phase is returned.
        if (bSecondPhase) {
        	return getValue(hashvalue);
        }
        
        // Count this record and store the new total back under its key.
        nCount++;
        ncountMap.put(hashvalue, nCount);
        return nCount;        
    }
    
    /**
     * Returns the stored total for the key, or zero for a key never counted, such as one whose
     * every record failed the condition.
     */
    private Object getValue(String hashvalue) {
        Long nCount = ncountMap.get(hashvalue);
        if (nCount == null)
        	nCount = new Long(0);
		return nCount;
	}
    
    public void setSecondPhase(boolean b) {
        this.bSecondPhase = b;
    }

    /**
     * Reports the rule as an aggregation whatever its argument.
     */
    public boolean isAggregation() {
        return true;
    }
    
    /**
     * Only a rule built with a condition has an expression to release.
     */
    public void uninitialize() {
        if (argCondition != null)
        	argCondition.uninitialize();
    }
}
