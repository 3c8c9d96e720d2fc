/*
 * Holds one rule token's text together with the line and index where it was read, which are -1
 * when not given. The parser builds, inserts and renumbers these tokens, and they serve as keys in
 * the variable-scope map.
 */
package com.lanmeren.dm.transformer;

import java.util.Objects;

public class Token {
	String ruletext ;
	Integer line =-1;
	Integer index = -1;
	
	
	public Token (String ruletext, Integer line,Integer index) {
		super();
		this.ruletext = ruletext;
		this.line = line;
		this.index = index;
	}
	public Token(String rultetext) {
		this.ruletext = rultetext;
		this.line = -1;
		this.index = -1;
	}
	
	/**
	 * Takes the position of an existing token, so a replacement token reports the same place.
	 */
	public Token(String rultetext,Token token) {
		this.ruletext = rultetext;
		this.line = token.getLine();
		this.index = token.getIndex();
	}
	
	public Token() {
		this.ruletext = "";
		this.line = -1;
		this.index = -1;
	}	
	
	public String getRuletext() {
		return ruletext;
	}

	public void setRultetext(String rultetext) {
		this.ruletext = rultetext;
	}

	public Integer getLine() {
		return line;
	}

	public void setLine(Integer line) {
		this.line = line;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	/**
	 * Equality and hash use only the text, so tokens from different positions are equal and share
	 * one key in maps such as the variable-scope map. A Token also equals a String with the same
	 * text, ignoring case.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(ruletext);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass()) {
			if (obj instanceof String) {
				return ((String)obj).equalsIgnoreCase(ruletext);
			}										 
			return false;
		}
		Token other = (Token) obj;
		return Objects.equals(ruletext, other.ruletext);
	}
	@Override
	public String toString() {
		return " expression [" + ruletext + "]" + " at line " + line +" , index " + index + "";
	}
	
}
