/*
 * Turns a rule string into a flat list of typed DepNode objects in two passes. parse resets all
 * state and calls getNextToken until an empty Token comes back, then calls verify. verify walks
 * the tokens with its own cursor and gives each one a node type. For a parenthesised group or a
 * function call, it gathers the enclosed tokens as that node's parameters through getParameter.
 * getTokens and getNodes return the results of the last parse.
 */
package com.lanmeren.trinity.dependency.parser;

import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DepParser {
	protected boolean bDebug = false;

	protected String rule = "";
	/**
	 * Scan cursor into rule for getNextToken; savedPos records where the current token began.
	 */
	protected int pos = 0;
	protected int savedPos = 0;
	/**
	 * Cursor into listOfToken shared by verify and getParameter; getParameter moves it past every
	 * token it consumes.
	 */
	protected int verifyPos = 0;

	protected List<Token> listOfToken = new ArrayList<Token>();
	protected List<DepNode> listOfNode = new ArrayList<DepNode>();

	/**
	 * These spellings are lowercase and verify lowercases a token before matching, so these words
	 * match in any case. Numbers and strings are checked as written.
	 */
	protected static String[] logical = {"and", "or", "!"};
	protected static String[] logicalOperator = {"=", "!=", "<", ">", ">=", "<="};
	protected static String[] operator = { "+", "-" };
	protected static String[] keyword = { "this", "thistxdt", "thistd", "thistdt", "thistt", "true", "false" };

	protected static String[] function = { "s",  "ls", "f",   "d",   "r",   "w",   "sw",  "dw",   "lw", 
														  "tx",  "txdt", "td",  "tdt", "tt", "ltd", "ltdt", "ltt", "ltx", "ltxdt",
														  "monbegin", "monend",
														  "weekbegin", "weekend", "datediff" };

	protected static Set <String> setOfLogicalOp = null;
	protected static Set <String> setOfFunction = null;
	protected static Set <String> setOfKeyword = null;
	static {
	  // Runs once at class load and copies three of the arrays into hash sets for lookup; logical
	  // and operator are still scanned in a loop.
	  setOfLogicalOp = new HashSet<String>();
	  setOfFunction = new HashSet<String>();
	  setOfKeyword = new HashSet<String>();

	  for( String s : logicalOperator ) {
		  setOfLogicalOp.add(s); 
	  }

	  for( String s : function ) {
		  setOfFunction.add(s); 
	  }
	  for( String s : keyword ) {
		  setOfKeyword.add(s); 
	  }
	}

	public void setDebug(boolean b){
		bDebug = b;
	}

	public static boolean isLogical(String s) {
		for (int n = 0; n < logical.length; n++) {
			if (logical[n].equals(s)) {
				return true;
			}
		}
		return false;
	}
	public static boolean isLogicalOperator(String s) {

		if (setOfLogicalOp.contains(s)) {
			return true;
		}
		return false;

	}
	public static boolean isNotOperator(String s) {

		if ("!".contains(s)) {
			return true;
		}
		return false;

	}

	public static boolean isOperator(String s) {
		for (int n = 0; n < operator.length; n++) {
			if (operator[n].equals(s)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isKeyword(String s) {

		if (setOfKeyword.contains(s)) {
			return true;
		}
		return false;

	}

	public static boolean isFunction(String s) {

		if (setOfFunction.contains(s)) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts anything Double.parseDouble accepts, so -5, 1.5 and 1e3 all count as numbers.
	 */
	public static boolean isNumber(Token t) {
		String s = t.getToken();
		if (s.length() == 0) {
			return false;
		}
		try {
			Double.parseDouble(s);
			return true;
		}
		catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * A token counts as a string when it starts and ends with the same quote character, which is
	 * the form getNextToken gives quoted text.
	 */
	public static boolean isString(Token t) {
		String s = t.getToken();
		if (s.length() == 0) {
			return true;
		}
		char ch1 = s.charAt(0);
		char ch2 = s.charAt(s.length() - 1);
		if ((ch1 == '\'') && (ch2 == '\'')) {
			return true;
		}
		else {
			if ((ch1 == '"') && (ch2 == '"')) {
				return true;
			}
		}
		return false;
	}

	public static boolean isComma(Token t) {
		if (t.getToken().equals(",")) {
			return true;
		}
		return false;
	}

	/**
	 * Clears both cursors and both lists first, so one instance can be reused for another rule.
	 * Syntax errors arrive as DepParseException from verify.
	 */
	public boolean parse(String rule) throws DepParseException 
	{
		this.rule = rule;
		pos = 0;
		savedPos = 0;
		listOfToken.clear();
		listOfNode.clear();

		if(bDebug){
			System.out.println("rule="+rule);
		}

		// Token trims its text, so an empty token means only whitespace or nothing is left.
		while(true){
			Token token = this.getNextToken();
			if(token.isEmpty()){
				break;
			}
			if(bDebug){
				System.out.println("token="+token.toString());
			}
			listOfToken.add(token);
		}

		this.verify();
		return false;
	}

	public void verify() throws DepParseException 
	{
		if(bDebug){
			System.out.println("Verify syntax");
		}

		verifyPos = 0;

		// t2 is a one-token lookahead, used only to spot a function name followed by an opening
		// parenthesis.
		while(verifyPos < listOfToken.size()){

			Token t1 = listOfToken.get(verifyPos++);
			Token t2 = null;

			if(verifyPos < listOfToken.size()){
				t2 = listOfToken.get(verifyPos);
			}

			// Stepping back leaves verifyPos on the opening parenthesis, where getParameter
			// expects it. getParameter returns with the cursor past the matching closing
			// parenthesis.
			if(t1.isLeftParentheses()){
				verifyPos--;
				List<Token> listOfParam = this.getParameter();
				DepNode node = new DepNode(t1, DepNode.NODE_TYPE_BLOCK);
				node.setParameter(listOfParam);
				node.verifyBlock();
				listOfNode.add(node);
				if(bDebug){
					System.out.println(node.toString());
				}

				continue;
			}

			// The tests run in a fixed order, so a token caught by an earlier set never reaches a
			// later test; for example '!' becomes a logical node and never an operator.
			if(this.isLogical(t1.getToken().toLowerCase())){
				DepNode node = new DepNode(t1, DepNode.NODE_TYPE_LOGICAL);
				listOfNode.add(node);
				if(bDebug){
					System.out.println(node.toString());
				}
				continue;
			}
			if(this.isLogicalOperator(t1.getToken().toLowerCase())){
				DepNode node = new DepNode(t1, DepNode.NODE_TYPE_LOGICALOPERATOR);
				listOfNode.add(node);
				if(bDebug){
					System.out.println(node.toString());
				}
				continue;
			}

			if(this.isOperator(t1.getToken().toLowerCase())){
				DepNode node = new DepNode(t1, DepNode.NODE_TYPE_OPERATOR);
				listOfNode.add(node);
				if(bDebug){
					System.out.println(node.toString());
				}
				continue;
			}
			if(this.isKeyword(t1.getToken().toLowerCase())){
				DepNode node = new DepNode(t1, DepNode.NODE_TYPE_KEYWORD);
				listOfNode.add(node);
				if(bDebug){
					System.out.println(node.toString());
				}
				continue;
			}
			if(this.isNumber(t1)){
				DepNode node = new DepNode(t1, DepNode.NODE_TYPE_NUMBER);
				listOfNode.add(node);
				if(bDebug){
					System.out.println(node.toString());
				}
				continue;
			}

			if(this.isString(t1)){
				DepNode node = new DepNode(t1, DepNode.NODE_TYPE_STRING);
				listOfNode.add(node);
				if(bDebug){
					System.out.println(node.toString());
				}
				continue;
			}

			// Here verifyPos already sits on the opening parenthesis. For the tokens f ( a , b ),
			// this gives a function node f with parameters a , b, and the loop resumes after the
			// closing parenthesis.
			if( (t2 != null) && t2.isLeftParentheses() ){
			
					if(this.isFunction(t1.getToken().toLowerCase())){
						List<Token> listOfParam = this.getParameter();
						DepNode node = new DepNode(t1, DepNode.NODE_TYPE_FUNCTION);
						node.setParameter(listOfParam);
						if(bDebug){
							System.out.println(node.toString());
						}
						node.verifyParameter();
						listOfNode.add(node);
						continue;
					}
					else{
						throw new DepParseException("Unknown function: "+t1.toString());						
					}
			}

			if(bDebug){
				System.out.println("Unknown token: "+t1.toString());
			}
			throw new DepParseException("Unknown token: "+t1.toString());
		}
	}

	/**
	 * Consumes tokens from verifyPos, which must be on an opening parenthesis, up to its matching
	 * closing one. The two outer parentheses are dropped and nested pairs are kept, with pcount
	 * tracking the depth. For ( a , ( b ) ) it returns a , ( b ). If there is no match, it
	 * consumes every remaining token.
	 */
	private List<Token> getParameter(){
		List<Token> listParam = new ArrayList<Token>();

		int pcount = 0;
		while(verifyPos < listOfToken.size()){
			Token t = listOfToken.get(verifyPos++);
			if(t.getToken().equals("(")){
				if(pcount > 0){
					listParam.add(t);
				}
				pcount++;
				continue;
			}
			else{
				if(t.getToken().equals(")")){
					pcount--;
					if(pcount == 0){
						break;
					}
					listParam.add(t);
					continue;
				}
				else{
					listParam.add(t);
				}
			}
		}

		return listParam;
	}






	/**
	 * Reads one token starting at pos and leaves pos just after it, returning an empty token at
	 * end of input. Whitespace separates tokens outside quotes. A comma or parenthesis is a token
	 * by itself. An operator character ends any word in progress and is pushed back by
	 * decrementing pos, so the next call starts on it.
	 */
	protected Token getNextToken() {
		StringBuilder sb = new StringBuilder();
		char ch = 0;

		boolean bstart = false;
		boolean bInSingleQuote = false;
		boolean bInDoubleQuote = false;

		for (; pos < rule.length(); ) {
			
			ch = rule.charAt(pos++);

			if (!bstart) {
				if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n')) {
					continue;
				}
				
				bstart = true;
				// pos has already moved past ch, so savedPos is one more than the index of the
				// token's first character.
				savedPos = pos;
			}

			if (!bInSingleQuote && !bInDoubleQuote && ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n'))) {
				break;
			}

			// A quote opens a quoted token only as the first character; a quote inside a word is
			// kept as an ordinary character.
			if ((sb.length() == 0) && (ch == '\'')) {
				bInSingleQuote = true;
				sb.append(ch);
				continue;
			}
			else {
				if ((sb.length() == 0) && (ch == '"')) {
					bInDoubleQuote = true;
					sb.append(ch);
					continue;
				}
			}

			// Inside quotes every character is kept, whitespace included, until the same quote
			// character closes the token.
			if (bInSingleQuote) {
				sb.append(ch);
				if (ch == '\'') {
					break;
				}
				else {
					continue;
				}
			}
			else {
				if (bInDoubleQuote) {
					sb.append(ch);
					if (ch == '"') {
						break;
					}
					else {
						continue;
					}
				}
			}

			// A comma met after other characters is pushed back, so it becomes the next token by
			// itself.
			if (ch == ',') {
				if (sb.length() == 0) {
					sb.append(ch);
				}
				else {
					pos--;
				}
				break;
			}

			if ((ch == '+') || (ch == '-') || (ch == '=') || (ch == '>') || (ch == '<') || (ch == '!')) {
				// Operator as the first character: continue lets the next character join it, while
				// break returns it alone. '!' and '=' continue only before '=' or at end of input.
				// '-' continues unless a letter, parenthesis or quote follows, so -5 stays one
				// token while -x splits into - and x. '+', '>' and '<' continue unless a digit,
				// letter, parenthesis or quote follows, which lets >= combine.
				if (sb.length() == 0) {
					sb.append(ch);
					if (ch == '!') {
						if (pos < rule.length()) {
							char nextch = rule.charAt(pos);
							if (nextch == '=') {
								continue;
							}
						}
						else {
							continue;
						}
					}
					else {
						if (ch == '=') {
							if (pos < rule.length()) {
								char nextch = rule.charAt(pos);
								if (nextch == '=') {
									continue;
								}
							}
							else {
								continue;
							}
						}
						else {
							if (pos < rule.length()) {
								char nextch = rule.charAt(pos);
								if (ch == '-') {
									if (((nextch < 'A') || (nextch > 'Z'))
											&& ((nextch < 'a') || (nextch > 'z'))
											&& (nextch != '(')
											&& (nextch != '"')
											&& (nextch != '\'')) {
										continue;
									}
								}
								else {
									if (((nextch < '0') || (nextch > '9'))
											&& ((nextch < 'A') || (nextch > 'Z'))
											&& ((nextch < 'a') || (nextch > 'z'))
											&& (nextch != '(')
											&& (nextch != '"')
											&& (nextch != '\'')) {
										continue;
									}
								}
							}
							else {
								continue;
							}
						}
					}
					break;
				}

				// An operator character after other text is kept only when it completes !=, >= or
				// <=, or when no input follows. Otherwise it is removed and pos steps back; for
				// example x>=1 yields x, and the next call starts at >.
				sb.append(ch);
				String tempS = sb.toString();

				if (!tempS.equals("!=") && !tempS.equals(">=") && !tempS.equals("<=")
						&& (pos < rule.length())) {
					char nextch = rule.charAt(pos);

					if (nextch == '=') {
						if (sb.length() == 1) {
							pos++;
							sb.append(nextch);
						}
						else {
							pos--;
							sb.setLength(sb.length() - 1);
						}
					}
					else {
						pos--;
						sb.setLength(sb.length() - 1);
					}
				}
				break;
			}

			// Parentheses work like commas: a token alone when first, otherwise pushed back to
			// start the next token.
			if (ch == '(') {
				if (sb.length() == 0) {
					sb.append(ch);
				}
				else {
					pos--;
				}
				break;
			}
			else {
				if (ch == ')') {
					if (sb.length() == 0) {
						sb.append(ch);
					}
					else {
						pos--;
					}
					break;
				}
			}

			sb.append(ch);
		}

		return new Token(sb.toString(), savedPos);
	}

	/**
	 * Both getters return new arrays built from the lists of the most recent parse.
	 */
	public Token[] getTokens() {

		return listOfToken.toArray( new Token[] {});

	}

	public DepNode[] getNodes() {

		return listOfNode.toArray( new DepNode[] {});

	}


}
