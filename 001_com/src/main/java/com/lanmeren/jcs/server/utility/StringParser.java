/*
 * Splits a parameter string into name/value pairs or into a token list, each with its own
 * character-by-character state machine. Values and tokens are either bare, ending at a space or
 * tab, or wrapped in single or double quotes and ending at the matching quote. A backslash before
 * a backslash, quote, double quote, newline or tab inserts that character. The class holds no
 * fields, so calls are independent; parse simply calls parseKeyValuePairs.
 */
package com.lanmeren.jcs.server.utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StringParser {
	/**
	 * States of parseKeyValuePairs; the STATE_TOKEN_ constants below reuse the same numbers and
	 * serve parseTokens only.
	 */
	private static final int STATE_PARA_NAME = 0;
	private static final int STATE_SPLITOR = 1;
	private static final int STATE_PARA_VALUE = 2;
	private static final int STATE_AFTER_VALUE = 3;

	private static final int STATE_TOKEN_START = 0;
	private static final int STATE_IN_TOKEN = 1;
	private static final int STATE_AFTER_TOKEN = 2;

	public Map parseKeyValuePairs(String paraElement){
		Map pairs = new LinkedHashMap();
		if(paraElement==null || paraElement.trim().equals("")){
			return pairs;
		}
		paraElement = paraElement.trim();
		char[] preDocent = paraElement.toCharArray();
		StringBuffer name = new StringBuffer();
		StringBuffer value = new StringBuffer();
		int state = STATE_PARA_NAME;
		char activeQuote = ' ';
		int i=0;
		char token;
		while(i<preDocent.length){
			token = preDocent[i];
			if(state==STATE_PARA_NAME){
				// Everything before the first '=' is the name, spaces and quotes included; it is
				// trimmed when stored.
				if(token=='='){					
					state = STATE_SPLITOR;
				}else{
					name.append(token);
				}
			}else if(state==STATE_SPLITOR){
				if(token=='\''){
					// single quote
					state = STATE_PARA_VALUE;
					activeQuote = '\'';
				}else if(token=='"'){
					state = STATE_PARA_VALUE;
					activeQuote = '"';
				}else{
					// unquoted value; leading blanks are skipped
					if(token!=' ' && token!='\t'){
						state = STATE_PARA_VALUE;
						activeQuote = ' ';
						value.append(token);
					}					
				}				
			}else if(state==STATE_PARA_VALUE){				
				// A bare value (activeQuote is a space) ends at a space or tab, while a quoted one
				// ends only at its own quote and may hold spaces. Example: a=1 b='x y' gives a ->
				// 1 and b -> x y.
				if(token==activeQuote || (activeQuote==' '&&token=='\t')){					
					// A repeated name replaces the earlier value but keeps its first position in
					// the LinkedHashMap.
					pairs.put(name.toString().trim(), value.toString());
					state = STATE_AFTER_VALUE;
					name.setLength(0);
					value.setLength(0);
				}else{
					// An escape consumes both characters; a backslash before anything else, or as
					// the last character, is kept literally.
					if(token=='\\' && i<preDocent.length-1){
						char tokenNext = preDocent[i+1];
						if(tokenNext=='\\'){
							value.append('\\');
							i+=2;
							continue;
						}else if(tokenNext=='\''){
							value.append('\'');
							i+=2;
							continue;
						}else if(tokenNext=='"'){
							value.append('"');
							i+=2;
							continue;
						}else if(tokenNext=='\n'){
							value.append('\n');
							i+=2;
							continue;
						}else if(tokenNext=='\t'){
							value.append('\t');
							i+=2;
							continue;
						}						
					}
					value.append(token);
				}
			}else{				
				// Spaces, tabs and commas separate pairs; the first other character is kept as the
				// start of the next name.
				if(!(token==' ' || token=='\t' || token==',')){
					name.append(token);
					state = STATE_PARA_NAME;
				}
			}
			i++;			
		}
		// Stores the last pair when the text ends inside a name or value: a trailing a=1 gives a
		// -> 1, a bare flag gives flag -> empty string, and an unterminated quote keeps what was
		// read.
		if(name.length()>0){
			pairs.put(name.toString().trim(), value.toString());
		}
		return pairs;
	}
	
	public List parseTokens(String paraElement){
		List pairs = new ArrayList();
		if(paraElement==null || paraElement.trim().equals("")){
			return pairs;
		}
		paraElement = paraElement.trim();
		char[] preDocent = paraElement.toCharArray();
		StringBuffer value = new StringBuffer();
		int state = STATE_TOKEN_START;
		char activeQuote = ' ';
		int i=0;
		char token;
		while(i<preDocent.length){
			token = preDocent[i];
			if(state==STATE_TOKEN_START){					
				if(token=='\''){
					// single quote
					state = STATE_IN_TOKEN;
					activeQuote = '\'';
				}else if(token=='"'){
					state = STATE_IN_TOKEN;
					activeQuote = '"';
				}else{
					// unquoted token
					if(token!=' ' && token!='\t'){
						state = STATE_IN_TOKEN;
						activeQuote = ' ';
						value.append(token);
					}					
				}				
			}else if(state==STATE_IN_TOKEN){				
				if(token==activeQuote || (activeQuote==' '&&token=='\t')){					
					// A closed pair of quotes adds even an empty token, whereas the check after
					// the loop drops an empty one.
					pairs.add(value.toString());
					state = STATE_AFTER_TOKEN;
					value.setLength(0);
				}else{
					if(token=='\\' && i<preDocent.length-1){
						char tokenNext = preDocent[i+1];
						if(tokenNext=='\\'){
							value.append('\\');
							i+=2;
							continue;
						}else if(tokenNext=='\''){
							value.append('\'');
							i+=2;
							continue;
						}else if(tokenNext=='"'){
							value.append('"');
							i+=2;
							continue;
						}else if(tokenNext=='\n'){
							value.append('\n');
							i+=2;
							continue;
						}else if(tokenNext=='\t'){
							value.append('\t');
							i+=2;
							continue;
						}						
					}
					value.append(token);
				}
			}else{				
				// The continue skips i++, so this character is read again in STATE_TOKEN_START and
				// may open a quote: a "b c" gives a and b c.
				if(!(token==' ' || token=='\t')){
					state = STATE_TOKEN_START;
					continue;
				}
			}
			i++;			
		}
		// Adds a token cut off by the end of the text, such as the last bare word of a b.
		if(value.length()>0){
			pairs.add(value.toString());
		}
		
		return pairs;
	}

	/** The key=value pairs of the text (parseKeyValuePairs). */
	public Map parse(String paraElement) {
		return parseKeyValuePairs(paraElement);
	}
}
