/*
 * Generates random text from a bracket pattern held in an expression, such as [a-c0-9]{2,4}.
 * transform evaluates the pattern per record and loops over it. Each pass takes the first
 * bracketed cell, turns it into code-point ranges with parseCell and reads an optional {n} or
 * {min,max} count with parseCount. It then appends that many characters picked by parseRegular and
 * continues on the rest of the pattern. All randomness comes from one SecureRandom per rule
 * instance.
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

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TRGendata implements ITransformRule {
	
	private final Random RANDOM = new SecureRandom();
	
	private  String returntype = "String";
	private  TRExpression arg1 = null;

	private int column=0;

	@Override
	public String getReturnType() {

		return this.returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException  {
	
		if(args.length!=1) {
			String msg=Messages.getString("Error.Transform.RuleInitialArgument", "gendata", col+1); //$NON-NLS-1$
			throw new DMTransformerException(msg);
		}
		
		this.column = col;
		

		this.arg1 = new TRExpression();
		 try {
			 
				List<Token> localArgs = DMRule
							.parseRuleToTokens(((Token) args[0]).getRuletext());
					this.arg1.initWithToken(column, localArgs, meta,lookupPool,mapVariable);
				
				}
				catch (Exception e) {
					e.printStackTrace();
					throw new DMTransformerException(e.getMessage());
				}

	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {

		if(ITransformRule.isRecordCulmnNull(this.column, record)) return null;
		Object obj1 = this.arg1.doExpress(record).getValue();
		// The pattern is read fresh for each record, so the argument may vary by row.
		String pattern = obj1.toString();
		
		StringBuffer result = new StringBuffer();
		List<int[]> unit = new ArrayList();
		
		try{
		while(true){
			unit.clear();
			// Text left with no bracket at all, such as a trailing literal, ends generation.
			if(pattern.indexOf("[") == -1 && pattern.indexOf("]") == -1){
				break;
			}
			// Only text inside the brackets is used; characters before the first '[' or between
			// ']' and the next '[' are not appended.
			String cell = pattern.substring(pattern.indexOf("[")+1, pattern.indexOf("]"));
			String next= pattern.substring(pattern.indexOf("]")+1);
			 
			unit = parseCell(cell, unit);
			int count =1;
			// Without a following brace the cell produces exactly one character.
			if(0!=next.length() && next.charAt(0)=='{'){
				int i= next.indexOf("}");
				String  nums =next.substring(1, i);
				count =parseCount(nums);
				next = next.substring(i+1);
			}
			
			for(int j=0; j<count;j++){
				char ch = parseRegular(unit);
				result.append(ch);
			}
			
			if(0==next.length()){
				break;
			}else{
				pattern = next;
			}

		}
		}catch(Exception ex){
			// Malformed patterns, such as an unmatched bracket or a non-numeric count, surface
			// here as index or number errors and are rethrown with only their message.
			throw new DMTransformerException(ex.getMessage());
		} 

		return result.toString();
	}

	@Override
	public void setSecondPhase(boolean b) {
		this.arg1.setSecondPhase(b);
		
	}

	@Override
	public boolean isAggregation() {
	
		return this.arg1.isAggregation();
	}

	/**
	 * Reads the cell left to right: 'x-y' becomes the range [x,y] and a lone character c becomes
	 * [c,c]. For "a-c0-9" it adds [97,99] and then [48,57].
	 */
	private List<int[]>  parseCell(String text, List<int[]> unit){
		
		int gap = 0;
		for(int i=0; i<text.length(); i+=gap)
		{
			int[] v= new int[2];
			char current = text.charAt(i);
			v[0] = (int)current;
			if(i==text.length()-1){
				v[1] = (int)current;
				unit.add(v);
				break;
			}
			char next = text.charAt(i+1);
			if('-' == next ){
				current = text.charAt(i+2);
				v[1] = (int)current;
				gap=3;
			}else{
				v[1] = (int)current;
				gap=1;
			}
			unit.add(v);
		}
		return unit;
	}
	
	/**
	 * "3" gives 3. "2,5" gives 2 + nextInt(4), which is 2 to 5 inclusive. An end below the start
	 * makes nextInt throw, which fails the transform.
	 */
	private int  parseCount(String text){

		String[] n = text.split(",");
		int count = 0;
		if(n.length==1)  count = Integer.parseInt(n[0]);
		else{
			int start = Integer.parseInt(n[0]);
			int end = Integer.parseInt(n[1]);
			int gap =end-start+1;
			count=start+RANDOM.nextInt(gap);
		}
		return count;
	}
	
	private char parseRegular( List<int[]> unit){
		
		int gap =0;
		int size = unit.size();
		// A range is picked uniformly first, then a code point within it, so a small range is
		// chosen as often as a large one. With [a-c] and [0-9], each letter has chance 1/6 and
		// each digit 1/20.
		int index =  RANDOM.nextInt(size);

		int start = unit.get(index)[0];
		int end = unit.get(index)[1];
		gap =end-start+1;
		return (char) (start+RANDOM.nextInt(gap));
	}

	@Override
	public void uninitialize() {
		this.arg1.uninitialize();
		
	}


}
