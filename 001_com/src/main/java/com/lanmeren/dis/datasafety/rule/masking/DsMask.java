/*
 * Masks strings using a pattern whose first letter picks one of four methods (M, R, D or T) and
 * whose body holds that method's arguments. initinal loads the pattern and mask symbols for a
 * class name. Each execute call strips the pattern down to its body into shared fields, and
 * MaskFunc then dispatches to a static helper that reads the current value and arguments from
 * those fields. Because the helpers read this.text and this.pattern, calls on one instance must
 * not overlap.
 */
package com.lanmeren.dis.datasafety.rule.masking;

import com.lanmeren.dis.datasafety.dao.DataSafeFactory;
import com.lanmeren.dis.datasafety.exception.DsRuleException;
import com.lanmeren.dis.datasafety.rule.IDsRule;
import com.lanmeren.dis.datasafety.vo.Maskclass;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * data mask class
 *
 */
public class DsMask implements IDsRule{
	/**
	 * mask pattern
	 * Example:
	 * M={(64*8),(SID,*),(Hobby,O),(Value2,R*)},Symbol={*}
	 * D={(A,365)},Symbol={*}
	 * T={(-6),（王,李,赵）},Symbol={*}
	 */
	private String pattern;
	/**
	 * symbolA replaces characters that are not Chinese; symbolB replaces Chinese characters and
	 * equals symbolA unless two symbols were given.
	 */
	private String symbolA;
	private String symbolB;
	private char methodChar;
	private String text;
	
	private boolean isInit = false;
	
	@Override
	public boolean isInit() {
		return isInit;
	}
	
	@Override
	public void initinal(String[] parameters) throws DsRuleException {
		// get mask class info
		Maskclass maskClass = DataSafeFactory.queryMaskClass(parameters[0]);
		if(maskClass == null)
			throw new DsRuleException("Mask class not found, class name: " + parameters[0]);

		setPattern(maskClass.getPattern());
		setSymbol(maskClass.getSymbol());
		
		isInit = true;
	}
	
	protected void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	protected void setSymbol(String symbol) {
		// The lookahead split cuts between every pair of characters, so "*#" gives symbolA "*" and
		// symbolB "#"; with three or more characters, symbolB stays equal to symbolA.
		String[] symbols = symbol.split("(?!^)");
		this.symbolA = symbols[0];
		this.symbolB = symbolA;
		if(symbols.length == 2)
			this.symbolB = symbols[1]; 
	}
	
	@Override
	public List<String> execute(List<String> value) throws DsRuleException {
		// executePattern overwrites pattern with its stripped body, so the full pattern is
		// restored in finally; without this, the next call would strip the body again.
		String p = pattern;
		try {
			return executePattern(p, symbolA, symbolB, value);
		} finally {
			pattern = p;
		}
	}
	
	/**
	 * execute ds mask rule with given pattern and symbols
	 * @param pattern
	 * @param symbolA
	 * @param symbolB
	 * @param valueList
	 * @return
	 */
	public List<String> executePattern(String pattern, String symbolA, String symbolB, List<String> valueList) throws DsRuleException {
		this.pattern = pattern.trim();
		
		// The first character picks the method, and the substring drops the first two characters
		// and the last one: "D(A,365)" becomes body "A,365".
		this.methodChar = this.pattern.charAt(0);

		this.pattern = this.pattern.substring(2, this.pattern.length() - 1);
		
		this.symbolA = symbolA;
		this.symbolB = symbolB;
		
		//"(64*8),(SID,*),(Hobby,O),(Value2,R*)"
		//"(A,365)"
		//"(1),（Sam,James,Amy）"
		
		// mask values
		
		MaskFunc func = MaskFunc.valueOf(String.valueOf(methodChar));
		
		List<String> list = new ArrayList<String>();
		
		try {
			for(String value : valueList) {
				text = value; //store text for error log;
				if(text == null) {
					list.add(null);
					continue;
				}	

				// The helper reads the current value from this.text and the body from
				// this.pattern, not from arguments.
				String str = func.mask(this);				
				
				if(MASK_FAILE.equals(str))
					throw new DsRuleException(MASK_FAILE + 
							":, mask data: " + this.text + 
							", mask pattern: " + pattern);
				
				list.add(str);
			}
		} catch (Exception e) {
			// This catch also catches the DsRuleException thrown just above for a MASK_FAILE
			// result, so that case is wrapped a second time. A method letter other than M, R, D or
			// T fails earlier, in valueOf, as an IllegalArgumentException.
			String msg = MASK_FAILE + ":" + 
					e.getMessage() + ", mask data: " + this.text + 
					", mask pattern: " + pattern;
			throw new DsRuleException(msg, e);
		}
		
		return list;
	}

	private static String MASK_FAILE = "Mask Failed";

	enum MaskFunc {
		/**
		 * mask symboles
		 */
		M {	String mask(DsMask context) {return maskMask(context, false); } },
		/**
		 * reverse symboles, hide unlisted symboles
		 */
		R {	String mask(DsMask context) {return maskMask(context, true); } },
		/**
		 * process datetime mask
		 */
		D {	String mask(DsMask context) {return maskDateTime(context); } },
		/**
		 * mask texts
		 */
		T {	String mask(DsMask context) {return maskText(context); } };
		
		/**
		 * mask
		 * @param context
		 * @return
		 */
		abstract String mask(DsMask context);
	}
	
	@Override
	public void finish() {
		isInit = false;
	}
	
	/**
	 * Input dates for the A and F methods must be in this form; on a parse failure, A and F use
	 * the current time instead.
	 */
	static DateFormat srcFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	static Random r = new Random();
	private static String maskDateTime(DsMask context) {
		// "(A,365)"
		// "(F,yyyyMMddHHmm,+365)"
		String[] paras = context.pattern.trim().split(",");
		if(paras.length < 2)
			return MASK_FAILE;
		
		DateFormat retFormat = new SimpleDateFormat(paras[1].trim());
		char mathod = paras[0].charAt(0);
		
		Date now = new Date();
		switch(mathod) {
			//	(A,365)
			case'A':
				try {
					Date inputTime = srcFormat.parse(context.text);
					int years = Integer.valueOf(paras[1].trim());
					// For 1 year, value is 31,536,000,000 ms. The signed remainder of a random
					// long moves the input either way by less than that span. A count of 0 makes %
					// throw ArithmeticException, which executePattern wraps.
					long value = years * 365L * 24 * 60 * 60 * 1000L;
					long n = r.nextLong();
					value = n % value;
					inputTime.setTime(inputTime.getTime() - value);
					
					return srcFormat.format(inputTime);
				} catch (ParseException e) {
					return srcFormat.format(now);
				}
			//	(R,5)
			case'R':{
					int years = Integer.valueOf(paras[1].trim());
					long value = years * 365L * 24 * 60 * 60 * 1000L;
					// Math.abs makes the offset non-negative, so R gives a random time in the
					// past, within the given number of years from now, and ignores the input
					// value.
					value = Math.abs(r.nextLong() % value);
					now.setTime(now.getTime() - value);
					
					return srcFormat.format(now);
				}
			//	(F,yyyyMMddHHmm,+365)
			case'F':
				try {
					Date inputTime = srcFormat.parse(context.text);
					return retFormat.format(inputTime);
				} catch (ParseException e) {
				}
			//	(N,yyyy-MM-dd)
			case'N':
			default:
				return retFormat.format(now);
		}
	}
	
	private static String maskMask(DsMask context, boolean reverse) {
		String pattern = context.pattern;
		String text  = context.text; 
		String symbolA = context.symbolA;
		String symbolB = context.symbolB; 
		
		//"64*8",SID,Hobby,R*"
		List<Integer> indexs = parseIdx(pattern.split(","), text);
		
		StringBuffer sb = new StringBuffer();
		
		// Positions are 1-based: text "13812345678" with body "4~7" gives "138****5678", and with
		// R every other position is masked instead. Positions past the end never match.
		for(int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if(indexs.contains(i + 1) ^ reverse) {
				sb.append(isChinese(ch)?symbolB:symbolA);
			} else
				sb.append(ch);
		}
		
		return sb.toString();
	}
	
	private static String maskText(DsMask context) {
		String text = context.text;
		
		// "（1),（Sam,James,Amy）"
		String[] paras = context.pattern.split(",");
		if(paras.length < 2)
			return MASK_FAILE;
		
		// paras[0] is parsed without trimming. A positive n becomes 0-based n-1. A negative n
		// becomes n+length-1, so -1 on a 5-character text gives 3, and -6 gives -1.
		int defLoc = Integer.parseInt(paras[0]);
		if(defLoc < 0)
			defLoc = Math.abs(defLoc) > text.length()? -1 : defLoc + (text.length() - 1);
		else
			defLoc--;

		int loc = -1;
		List<Integer> idx = new LinkedList<Integer>();
		idx.add(defLoc);
		// Candidate positions alternate outward from defLoc (defLoc, -1, +1, -2, +2, ...) and stay
		// within the text, so the match nearest the default position wins.
		int end = Math.max(text.length(), defLoc + 1);
		for(int i = 1; i < end; i++) {
			if(defLoc -i >= 0)
				idx.add(defLoc - i);
			if(defLoc + i < text.length())
				idx.add(defLoc + i);
		}

		// search positions nearest to the default location first; stop at the first token match
		for (int i: idx) {
			int t;
			for(t = 1; t < paras.length; t++) {
				String token = paras[t].trim();
				// At one position, tokens are tried in pattern order; startsWith returns false for
				// the offset -1, so that start simply never matches.
				if(text.startsWith(token, i)) {
					loc = i + token.length();
					break;
				}
			}
			if(t < paras.length)
				break;
		}
		// With no token found, everything after the default position is masked. Body "1,Sam,Amy"
		// on "Amy Lee" matches "Amy" at 0 and gives "Amy****".
		if(loc < 0)
			loc = defLoc + 1;

		StringBuffer sb = new StringBuffer(text);	
		for(int i = loc; i < sb.length(); i++) {
			char ch = sb.charAt(i);
			if(isChinese(ch))
				sb.setCharAt(i, context.symbolB.charAt(0));
			else
				sb.setCharAt(i, context.symbolA.charAt(0));
		}
		
		return sb.toString();
	}
	
	/**
	 * is chinese character
	 * @param ch
	 * @return
	 */
	private static boolean isChinese(char ch) {
		// Counts the range U+FE30 to U+FFA0 and the CJK unified ideographs U+4E00 to U+9FA5 as
		// Chinese.
		return ('\uFE30' <= ch && ch <='\uFFA0')
					|| ('一' <= ch && ch <= '龥');
	}
	
	/**
	 * parse index string list ["64", "8~9", "-4~-3"]
	 * @param indexs
	 * @param text
	 * @return
	 */
	private static List<Integer> parseIdx(String[] indexs, String text) {
		List<Integer> list = new ArrayList<Integer>();
		
		for(String str : indexs) {
			if(str.contains("~")) {
				String[] idxs = str.split("~");
				//start
				int i = Integer.parseInt(idxs[0].trim());
				// A negative index counts from the end: -1 is the last character, so on an
				// 11-character text "-4~-1" gives positions 8 to 11. Ranges include both ends.
				if(i < 0)
					i = i + text.length() + 1;
				//end
				int j = Integer.parseInt(idxs[1].trim());
				if(j < 0)
					j = j + text.length() + 1;
				
				for(; i <= j; i++)
					list.add(i);
			} else {
				int i = Integer.parseInt(str.trim());
				if(i < 0)
					i = i + text.length() + 1;
				
				list.add(i);
			}
		}
		
		Collections.sort(list);
		
		return list;
	}
}
