/*
 * Tests or extracts text with a regular expression whose mode is fixed at init. init reads the
 * source, pattern and optional mode expressions that super.init prepared, and compiles the pattern
 * once. transform then applies it to each record in one of three ways: a Boolean find for a plain
 * regex or wildcard, one capture group for a numeric third argument, or every match's groups
 * joined by two delimiters for a mode string starting with 'g'. getReturnType reports Boolean or
 * String to match that mode.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.util.WildcardFilter;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TRMatches extends AbstractTransformRule implements ITransformRule {

	private TRExpression source = null;
	
	private String expression = null;
	
	private Pattern pattern;

	/**
	 * m  regular expression;
	 * w  wildcard (*, ?, ...)
	 * e  regular expression & group
	 * g  regular expression & group
	 */
	private char pattenType = 'm';
	
	/**
	 * Separator between groups within one match in 'g' mode. The second and third characters of
	 * the mode string override delim1 and delim2.
	 */
	private char delim1 = '\t';
	
	private char delim2 = '\n';
	
	/**
	 * Group index for 'e' mode; it is set only when the third argument is an Integer or Long.
	 */
	private int groupNum = -1;

	@Override
	public String getReturnType() {
		if(pattenType=='m' || pattenType=='w')
			return "Boolean";
		else
			return "String";
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		super.init(col, args, meta, lookupPool, mapVariable);

		if (args.length < 2) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument",
					getClass().getSimpleName().substring(2), column + 1);
			throw new DMTransformerException(msg);
		}

		try {
			source = this.expressions.get(0);
			TRExpression arg1 = this.expressions.get(1);
			// Evaluated with a null record, so the pattern and mode arguments must not depend on
			// row data.
			expression = ""+arg1.doExpress(null).getValue();
			if (args.length >= 3) {
				TRExpression arg2 = this.expressions.get(2);
				Object exp = arg2.doExpress(null).getValue();
				if(exp instanceof Long || exp instanceof Integer){
					groupNum = ((Number)exp).intValue();
					pattenType ='e';
				}else{
					// Any other mode string keeps plain 'm' matching. An empty string fails on
					// charAt and is reported through the catch below.
					String expS = exp.toString();
					if(expS.charAt(0)=='w'){
						pattenType ='w';
						// The wildcard is rewritten as a regular expression before compilation, so
						// find then behaves as in 'm' mode.
						expression = WildcardFilter.wildcardToRegex(expression);
					}
					else if(expS.charAt(0)=='g'){
						pattenType = 'g';
						if(expS.length()>=2)
							delim1 = expS.charAt(1);
						if(expS.length()>=3)
							delim2 = expS.charAt(2);
					}
				}					
			}
			
			pattern = Pattern.compile(expression);

		} catch (Exception e) {
			throw new DMTransformerException("Unable to start match rule: " + e.getMessage(), e);
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;
		Object sourceValue = this.source.doExpress(record).getValue();
		String value = sourceValue == null ? null : sourceValue.toString();
		try {
			if (value == null && this.pattern == null) {
				return true;
			}
			Matcher m = pattern.matcher(value);
			if(pattenType=='m' || pattenType=='w'){
				return m.find();
			}else if (pattenType=='e'){				
				if (m.find()){
					// An out-of-range group index yields an empty string rather than an error, as
					// does no match at all.
					if(groupNum>m.groupCount() || groupNum < 0)
						return "";
					else
						return m.group(groupNum);
				}else{
					return "";
				}					
			}else if (pattenType=='g'){
				StringBuffer ret = new StringBuffer();
				int i; int matchCount = 0;
				// Example: pattern "(\d)-(\d)" with mode "g,;" on "1-2 3-4" gives "1,2", then ';',
				// then "3,4", so "1,2;3,4". No match at all gives "".
				while (m.find()){
					if (matchCount++ !=0 )
						ret.append(delim2);
					for (i = 1; i<= m.groupCount(); i++){
						ret.append(m.group(i));
						if (i != m.groupCount())
							ret.append(delim1);
					}
				}
				return ret.toString();
			}
		
		} catch (Exception e) {
			String msg = "Transform rule 'matches' runtime exception:\n  source = '" + source + "'\n  value = '" + value
					+ "'\n  expression = '" + expression + "'.";
			throw new DMTransformerException(msg, e);
		}
		// Reached only if pattenType holds a letter that none of the branches handle.
		throw new DMTransformerException( "Rule matches in column "+(column+1)+", unknown operation!");
	}

}
