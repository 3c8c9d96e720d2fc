/*
 * Implements the replacestr transform rule. init compiles at least four argument expressions, and
 * transform applies them to one record, rewriting the text of the second argument with each
 * pattern argument in turn. The first argument is a case flag, evaluated once at init with no
 * record. The last argument is the replacement string, and every argument between them is a
 * pattern. In case-insensitive mode each pattern is first rewritten by regexCaseInsensitive and
 * then passed to String.replaceAll. setSecondPhase and isAggregation use arg1 without a null
 * check, so init must have completed before either is called.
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

/**
 * Replace the occurrence of string
 */
public class TRReplacestr
	implements ITransformRule {
	
	private String returntype;
	/**
	 * Evaluated only once, at init, to set isCaseSensitive; kept so uninitialize can release it.
	 */
	private TRExpression caseflag;
	private TRExpression arg1;
	/**
	 * Pattern expressions, one for each argument from index 2 up to the second to last, applied in
	 * that order.
	 */
	private List<TRExpression> replacer;
	private TRExpression newString;
	private boolean isCaseSensitive;
	/**
	 * Zero-based column index, used for the null-column check and shown one-based in the argument
	 * error message.
	 */
	private int column;
	
	public TRReplacestr() {
		this.returntype = "String";
		this.caseflag = null;
		this.arg1 = null;
		this.replacer = new ArrayList<TRExpression>();
		this.newString = null;
		this.isCaseSensitive = false;
		this.column = 0;
	}

	public String getReturnType() {
		return returntype;
	}

	public void init(int column, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {

		this.column = column;

		// Four is the minimum: flag, text, one pattern and the replacement.
		if (args.length < 4) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "replacestr", column + 1);
			throw new DMTransformerException(msg);
		}
		this.caseflag = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			caseflag.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		// Evaluated with a null record, so the flag cannot depend on record data; its string form
		// must be exactly "1" (case-sensitive) or "0".
		Object tempCase = caseflag.doExpress(null);
		String caseStr = tempCase.toString();
		if (!caseStr.equals("1") && !caseStr.equals("0")) {
			throw new DMTransformerException("Transform rule 'replacestr' init exception: case flag is not correct");
		}
		this.isCaseSensitive = caseStr.equals("1") ? true : false;
		
		int x;
		this.arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
			arg1.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
			// Assigned inside the try; because the catch always throws, x is definitely set when
			// the loop starts.
			x = 2;
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
				
		// Stops before the last argument, which is the replacement. With five args, args[2] and
		// args[3] become patterns and args[4] is the replacement.
		while (x < (args.length - 1)) {
			TRExpression tr = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[x]).getRuletext());
				tr.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
				this.replacer.add(tr);
				x++;
			} 
			catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
		
		this.newString = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[args.length - 1]).getRuletext());
			newString.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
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
		
		Object obj1 = arg1.doExpress(record).getValue();
		// The replacement is evaluated before the null check on the text, so it runs even when the
		// result will be null.
		Object obj2 = newString.doExpress(record).getValue();

		if (obj1 == null) {
			return (String) null;
		} 
		
		if (obj1 instanceof String) {
			String text = obj1.toString();
			if (obj2 == null) {
				String msg = "Transform rule 'replacestr' runtime exception: the return value of last argument is null";
				throw new DMTransformerException(msg);
			}
			
			// Each pass works on the output of the previous one, so a later pattern can match text
			// that an earlier replacement produced.
			for (TRExpression tr : this.replacer) {
				Object x = tr.doExpress(record).getValue();
				if (!(x instanceof String)) {
					String msg = "Transform rule 'replacestr' runtime exception: the return value of argument is not String\n" + (x == null ? "null" : x.getClass().getName());
					throw new DMTransformerException(msg);
				}
				
				String rep = x.toString();
				// Both arguments follow String.replaceAll rules: the pattern is a regex, and '$'
				// or '\' in the replacement act as group references or escapes. An empty pattern
				// matches between characters, so "ab" with pattern "" and replacement "-" gives
				// "-a-b-".
				text = text.replaceAll(this.isCaseSensitive ? rep : this.regexCaseInsensitive(rep), obj2.toString());
			}	
			return text;
		} else {
			String msg = "Transform rule 'replacestr' runtime exception: the return value of first argument is not String";
			throw new DMTransformerException(msg);
		}
	}
	
	/**
	 * Make the regex pattern in the given text case insensitive, by changing every alphabetic character
	 * to a character class holding both cases.<br>
	 * For example, "AbcD" will be changed to "[aA][Bb][Cc][dD]"
	 * @param text
	 * The argument must not be null.
	 */
	public String regexCaseInsensitive(String text) {
		
		// Each character becomes its own bracketed class, so regex metacharacters lose their
		// meaning: "a.B" becomes "[aA][.][bB]", which matches a literal dot. Backslash, caret and
		// brackets are escaped because they are special inside a class.
		char[] carray = text.toCharArray();
		String retext = "";
		
		for (char ch : carray) {
			if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
				// The range test has already passed, so ch <= 'Z' means ch is uppercase. The
				// opposite case is placed first, then ch itself.
				retext += "["+(ch <= 'Z' ? (ch+"").toLowerCase() : (ch+"").toUpperCase())+ch+"]";
			}
			else {
				// wrap other characters in a character class of their own
				retext += "["+("\\^[]".indexOf(ch) >= 0 ? "\\" : "")+ch+"]";
			}
		}
		
		return retext;
	}

	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		for (TRExpression tr : this.replacer) {
			tr.setSecondPhase(b);
		}
		newString.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if (arg1.isAggregation()) {
			return true;
		}
		for (TRExpression tr : this.replacer) {
			if (tr.isAggregation()) {
				return true;
			}
		}
		if (newString.isAggregation()) {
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
		for (TRExpression tr : this.replacer) {
			tr.uninitialize();
		}
		if(newString!=null){
			newString.uninitialize();
		}
		if(caseflag!=null){
			caseflag.uninitialize();
		}
	}
}
