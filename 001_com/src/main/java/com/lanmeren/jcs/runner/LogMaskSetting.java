/*
 * Masks a keyword in text, optionally together with text that follows it. The constructor trims
 * the pattern and the replacement and strips one pair of matching quotes from each, then init
 * parses the pattern. Without ":::", the keyword is the pattern itself or, for "${NAME}", that
 * environment variable's value. With ":::", the keyword comes before it and bracketed tokens come
 * after, and a trailing numeric token becomes the mask length. replace finds every keyword
 * occurrence first, then picks one of three modes for each occurrence, never searching past the
 * start of the next one.
 */
package com.lanmeren.jcs.runner;

import java.util.ArrayList;
import java.util.List;

public class LogMaskSetting {
	/**
	 * When true, replace searches lowercased copies of the text, keyword and tokens but copies
	 * output from the original text, so unmasked parts keep their case.
	 */
	public boolean ignoreCase = true;
	private String pattern="";
	private String replaceText="";
	private String keyword="";
	/**
	 * Number of characters replaced after the last token; 0 selects one of the other two modes in
	 * replace.
	 */
	private int masklen =0;
	/**
	 * Bracketed tokens from the pattern in order, without the trailing numeric one that was moved
	 * into masklen.
	 */
	List<String> matchToken = new ArrayList<String>();
	
	public LogMaskSetting(String patternArg, String replaceArg) {
		if (patternArg == null) {
			patternArg = "";
		}
		
		if (replaceArg == null) {
			replaceArg = "";
		}
		patternArg = patternArg.trim();
		replaceArg = replaceArg.trim();
		
		// For example, 'abc' or "abc" becomes abc; a quote at one end only is kept.
		if (patternArg.startsWith("'") && patternArg.endsWith("'")) {
			pattern = patternArg.substring(1, patternArg.length()-1);
		}
		else if (patternArg.startsWith("\"") && patternArg.endsWith("\"")) {
			pattern = patternArg.substring(1, patternArg.length()-1);
		}
		else {
		
			pattern = patternArg;
		}
		
		if (replaceArg.startsWith("'") && replaceArg.endsWith("'")) {
			replaceText = replaceArg.substring(1, replaceArg.length()-1);
		}
		else if (replaceArg.startsWith("\"") && replaceArg.endsWith("\"")) {
			replaceText = replaceArg.substring(1, replaceArg.length()-1);
		}
		else {
			replaceText = replaceArg;
		}
		
		init();
	}
	
	private void init() {
		int idx = pattern.indexOf(":::");
		if (idx == -1) {
			// For example, "${ABC}" takes the value of variable ABC; if it is unset, the keyword
			// is empty and replace returns the text unchanged.
			if (pattern.startsWith("${") && pattern.endsWith("}")) {
				String name = pattern.substring(2, pattern.length()-1);
				keyword = System.getenv(name);
				if (keyword == null) {
					keyword = "";
				}
			}
			else {
				keyword = pattern;
			}
			return;
		}
		
		// The keyword is not trimmed, but the option part after ":::" is.
		keyword = pattern.substring(0,idx);
		String option = pattern.substring(idx + 3);
		option = option.trim();
		
		StringBuilder sbBuf = new StringBuilder();
		char[] chs = option.toCharArray();
		for (int n=0; n<chs.length; n++) {
			char ch = chs[n];
			
			// Only text inside brackets counts; characters between groups are skipped. Inside a
			// group, a backslash before \, [, ], ' or " yields that character, and before any
			// other character the backslash is kept.
			if (ch == '[') {
				sbBuf.setLength(0);
				int x=n+1;
				for (; x<chs.length; x++) {
					char ch2 = chs[x];
					if (ch2 == ']') {
						matchToken.add(sbBuf.toString().trim());
						sbBuf.setLength(0);
						break;
					}
					else if (ch2 == '\\' && x+1 < chs.length) {
						char ch3 = chs[x+1];
						if (ch3 == '\\') {
							x++;
						}
						else if (ch3 == '[') {
							ch2 = ch3;
							x++;
						}
						else if (ch3 == ']') {
							ch2 = ch3;
							x++;
						}
						else if (ch3 == '\'') {
							ch2 = ch3;
							x++;
						}
						else if (ch3 == '"') {
							ch2 = ch3;
							x++;
						}
						
						
					}
					sbBuf.append(ch2);
				}
				// An unclosed group still yields a token, so "[(][,][5" gives "(", "," and "5"; a
				// closed group has already cleared the buffer, so it is not added twice.
				if (sbBuf.length() > 0) {
					matchToken.add(sbBuf.toString().trim());
					sbBuf.setLength(0);
				}
				// Leaves n on the closing bracket so the loop's n++ moves past it.
				n = x;
			}
		} // end of for
		
		// For example, "DESENCODE:::[(][,]['][5]" gives keyword DESENCODE, tokens "(", ",", "'"
		// and masklen 5; if the last token is not a number, it goes back on the list and masklen
		// stays 0.
		if (matchToken.size() > 0) {
			String sLen = matchToken.remove(matchToken.size()-1);
			try {
				masklen = Integer.parseInt(sLen);
			}
			catch(NumberFormatException e) {
				matchToken.add(sLen);
			}
		}
	}
	
	/**
	 * Returns the position of the first non-whitespace character after the token, or -1 if the
	 * token is missing or lies past limit. In "(  'x", token "(" at 0 gives 3.
	 */
	private int findMatchTokenEx(String source, int lastpos,String token, int limit) {
		int idx = source.indexOf(token, lastpos);
		if (limit != -1 && idx > limit) {
			return -1;
		}
		
		if (idx != -1) {
			idx += token.length();
			
			for (int n=idx; n<source.length(); n++) {
				char ch = source.charAt(n);
				if (ch != ' ' && ch!= '\t' && ch != '\n' && ch != '\r') {
					idx = n;
					break;
				}
			}
		}
		if (limit != -1 && idx > limit) {
			return -1;
		}
		
		return idx;
	}
	
	/**
	 * Unlike findMatchTokenEx, returns where the token starts, not where it ends.
	 */
	private int findMatchToken(String source, int lastpos,String token, int limit) {
		int idx = source.indexOf(token, lastpos);
		if (limit != -1 && idx > limit) {
			return -1;
		}
		
		return idx;
	}
	
	/**
	 * Leading tokens (all but the last two) are optional guides: each one found moves the search
	 * start, and missing ones are skipped. The last two are the left and right delimiters, and
	 * both must be found or lastpos is returned unchanged. For example, with tokens "(", "'" and
	 * "'", the text "X('abc')" and the keyword X, the result is "X('xxxx')".
	 */
	private int replaceBetweenToken(StringBuilder sbBuf, String text, String source, int lastpos, int limit) {
		int lastpos2 = lastpos;
		
		String tokenLeft = matchToken.get(matchToken.size()-2);
		String tokenRight = matchToken.get(matchToken.size()-1);
		
		for (int mtc=0;mtc<matchToken.size()-2; mtc++) {
			String token = matchToken.get(mtc);
			int tokenpos = -1;
			if (ignoreCase) {
				tokenpos = findMatchTokenEx(source, lastpos2, token.toLowerCase(), limit);
			}
			else {
				tokenpos = findMatchTokenEx(source, lastpos2, token, limit);
			}
			
			if (tokenpos == -1) {
				continue;
			}
			else {
				lastpos2 = tokenpos;
				continue;
			}
		} // end of for
		
		int posTokenLeft = -1;
		int posTokenRight  = -1;
		if (ignoreCase) {
			posTokenLeft = findMatchToken(source, lastpos2, tokenLeft.toLowerCase(), limit);
		}
		else {
			posTokenLeft = findMatchToken(source, lastpos2, tokenLeft, limit);
		}
		if (posTokenLeft == -1) {
			return lastpos;
		}
		
		if (ignoreCase) {
			// The right delimiter is searched from one character after the left one starts, not
			// from after its full length.
			posTokenRight = findMatchToken(source, posTokenLeft + 1, tokenRight.toLowerCase(), limit);
		}
		else {
			posTokenRight = findMatchToken(source, posTokenLeft + 1, tokenRight, limit);
		}
		
		if (posTokenRight == -1) {
			return lastpos;
		}
		
		sbBuf.append(text.substring(lastpos, posTokenLeft + tokenLeft.length()));
		sbBuf.append(replaceText);
		sbBuf.append(text.substring(posTokenRight, posTokenRight + tokenRight.length()));
		lastpos = posTokenRight + tokenRight.length();
		
		return lastpos;
	}
	
	/**
	 * Every token must be found in order, or nothing is appended and lastpos is returned
	 * unchanged. Otherwise the text up to the first non-whitespace character after the last token
	 * is copied, the replacement is added, and masklen characters are skipped, capped at limit.
	 * For " desencode(col1,    'A1234')" with tokens "(", ",", "'" and masklen 5, the output is "
	 * desencode(col1,    'xxxx')".
	 */
	private int replaceWithLength(StringBuilder sbBuf, String text, String source, int lastpos, int limit) {
		boolean bFoundToken = true;
		int lastpos2 = lastpos;
		for (String token : matchToken) {
			int tokenpos = -1;
			if (ignoreCase) {
				tokenpos = findMatchTokenEx(source, lastpos2, token.toLowerCase(), limit);
			}
			else {
				tokenpos = findMatchTokenEx(source, lastpos2, token, limit);
			}
			
			if (tokenpos == -1) {
				bFoundToken = false;
				break;
			}
			else {
				lastpos2 = tokenpos;
				continue;
			}
		} // end of for
		
		if (bFoundToken) {
			if (lastpos2 > lastpos) {
				sbBuf.append(text.substring(lastpos, lastpos2));
				lastpos = lastpos2;
			}
			sbBuf.append(replaceText);
			lastpos += masklen;
			if (limit != -1 && lastpos > limit) {
				lastpos = limit;
			}
		}
		return lastpos;
	}
	
	/**
	 * Returns the text unchanged when the keyword is empty or never found.
	 */
	public String replace(String text) {
		if (keyword == null || keyword.equals("")) {
			return text;
		}
		
		StringBuilder sbBuf = new StringBuilder();
		String source = null;
		String searchKeyword = null;
		
		if (ignoreCase) {
			source = text.toLowerCase();
			searchKeyword = keyword.toLowerCase();
		}
		else {
			source = text;
			searchKeyword = keyword;
		}
		
		// Collects the start of every non-overlapping occurrence before any output is built, so
		// each occurrence can use the next one's start as its limit.
		List<Integer> listOfIdx = new ArrayList<Integer>();
		int idx = 0;
		while (true) {
			
			idx = source.indexOf(searchKeyword,idx);
			if (idx == -1) {
				
				break;
			}
			
			listOfIdx.add(new Integer(idx));
			idx += keyword.length();
		}
		
		if (listOfIdx.size() ==0) {
			return text;
		}
		
		int lastpos=0;
		
		for (int mcnt=0; mcnt<listOfIdx.size(); mcnt++) {
			int matchIdx = listOfIdx.get(mcnt);
			// The last occurrence gets -1, meaning its token searches may run to the end of the
			// text.
			int limit = -1;
			
			if (mcnt < listOfIdx.size() - 1) {
				limit = listOfIdx.get(mcnt+1);
			}
			
			// Copies the unmasked text between the end of the previous match and this one.
			sbBuf.append(text.substring(lastpos, matchIdx));
			lastpos = matchIdx;
			
			// With no tokens and no masklen, only the keyword is replaced, so "'A1234'" becomes
			// "'xxxx'". A single token with masklen 0 goes to the length branch, which inserts the
			// replacement without removing any characters.
			if (masklen == 0 && matchToken.size() == 0) {
				sbBuf.append(replaceText);
				lastpos+=keyword.length();
			}
			else if (masklen == 0 && matchToken.size() >= 2) {
				sbBuf.append(text.substring(lastpos, lastpos + keyword.length()));
				lastpos += keyword.length();
				lastpos = replaceBetweenToken(sbBuf, text, source, lastpos,limit);
			}
			else {
				sbBuf.append(text.substring(lastpos, lastpos + keyword.length()));
				lastpos += keyword.length();
				lastpos = replaceWithLength(sbBuf, text, source, lastpos,limit);
			}
		}
		
		// Appends whatever follows the last masked region.
		if (lastpos < text.length()) {
			sbBuf.append(text.substring(lastpos));
		}
		
		return sbBuf.toString();
	}
	
	public boolean getIgnoreCase() {
		return ignoreCase;
	}
	
	public void setIgnoreCase(boolean b) {
		ignoreCase = b;
	}
	
	/**
	 * Lists the parsed keyword, replacement, mask length and tokens, one per line.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("keyword='" + keyword + "', replace='" + replaceText + "'").append("\n");
	
		sb.append("mask len=" + masklen +"\n");

		int n=1;
		for (String s: matchToken) {
			sb.append("match token[" + n++ + "]='" + s + "'\n"); 
		}
		return sb.toString();
	}
	
	/**
	 * Demo: builds sample settings and prints the sample text before and after masking, applying
	 * lms3 and then lms6 in sequence.
	 */
	public static void main(String[] args) {
		LogMaskSetting lmsvar = new LogMaskSetting("${ABC}", "xxxx");
		System.out.println(lmsvar.toString());
		
		LogMaskSetting lms1 = new LogMaskSetting("A1234", "xxxx");
		
		new LogMaskSetting("DESENCODE:::[(][7]", "xxxx");
		
		LogMaskSetting lms3 = new LogMaskSetting("DESENCODE:::[(][,]['][5]", "xxxx");
		
		LogMaskSetting lms5 = new LogMaskSetting("DESENCODE:::[(][,][5", "xxxx");
		
		LogMaskSetting lms4 = new LogMaskSetting("DESENCODE:::[(][,][\\[ ][8]", "xxxx");
		
		LogMaskSetting lms6 = new LogMaskSetting("\"DESENCODE:::[(][/*][*/][,] ['][']\"", "xxxx");
		System.out.println(lms6.toString());
		
		
		String text ="this is trinity test\n"
		+ "keyword is here 'A1234'\n"
		+ "And here is another line\n"
		
		+ "  desencode (  '  A1234  '   )\n"
		+ " desencode(col1,    'A1234')\n"
		+ " desencode( 'A1234',"
		+ "\n'A1234', 'A1234')\n";

		System.out.println(text);
		System.out.println(lmsvar.replace(text));
		System.out.println(lms1.replace(text));
		text = lms3.replace(text);
		System.out.println(text);
		text = lms6.replace(text);
		System.out.println(text);
	}
}
