/*
 * Holds one piece of rule text from the tokenizer and the scan position where it started. The text
 * is trimmed when the token is built, and the empty and parenthesis tests compare that trimmed
 * text; an empty token marks end of input.
 */
package com.lanmeren.trinity.dependency.parser;

public class Token
{
	private String token    = "";
	private int	   pos      = 0;

	public Token(String text, int pos){
		token = text;
		this.pos = pos;
		if(token != null){
			token = token.trim();
		}
	}

	public boolean isEmpty(){
		if((token == null) || token.equals("")){
			return true;
		}
		return false;
	}

	public boolean isLeftParentheses(){
		if((token != null) && token.equals("(")){
			return true;
		}
		return false;
	}

	public boolean isRightParentheses(){
		if((token != null) && token.equals(")")){
			return true;
		}
		return false;
	}



	public String getToken(){
			return token;
	}

	public int getLength(){
		return token.length();
	}

	public int getPosition(){
		return pos;
	}

	public String toString(){
		return token+" at position "+pos;
	}
}
